/*
 * Drives a Controller-based plug with one switchable output and four text readings. init registers
 * the GPIO1 output and the Energy, Voltage, Current and Frequency inputs. outputOutput turns a
 * GPIO1 set state into a 1 or 0 written through writePC. processStatus parses the status stream
 * back into those inputs and into the output's reported state.
 */
package autocenter.devices;

import autocenter.inout.InputOutput;
import autocenter.inout.inputs.StringInput;
import autocenter.inout.outputs.OnOffOutput;

import java.io.ByteArrayInputStream;

public class SCPlug extends Controller
{
	OnOffOutput gpio1;
	private StringInput energy;
	private StringInput voltage;
	private StringInput current;
	private StringInput frequency;
	
	public SCPlug(  )
	{
		super();
	}
	
	public void init()
	{
		super.init();
		outputs.add( gpio1 = OnOffOutput.create( OnOffOutput.class, ctx, outputs, "GPIO1", this ) );
		inputs.add( energy = (StringInput) StringInput.create( StringInput.class, ctx, inputs, "Energy" ) );
		inputs.add( voltage = (StringInput) StringInput.create( StringInput.class, ctx, inputs, "Voltage" ) );
		inputs.add( current = (StringInput) StringInput.create( StringInput.class, ctx, inputs, "Current" ) );
		inputs.add( frequency = (StringInput) StringInput.create( StringInput.class, ctx, inputs, "Frequency" ) );
	}

	public void outputOutput( InputOutput io )
	{
		if ( io == gpio1 )
		{
			if ( io.dSetState != 0 )
				this.writePC( 1, (byte) 1 );
			else
				this.writePC( 1, (byte) 0 );
		}
	}
	
	protected void processStatus( ByteArrayInputStream data) throws Throwable 
	{
		
		byte[] tmp = new byte[6];
		// The status block is four 6-byte text fields plus one GPIO byte, 4 × 6 + 1 = 25 bytes; a
		// shorter block is ignored, so each read below fills tmp completely.
		if ( data.available() < 25 ) 
			return;
		data.read( tmp );
		energy.stateInput( new String( tmp ) );
		data.read( tmp );
		voltage.stateInput( new String( tmp ) );
		data.read( tmp );
		current.stateInput( new String( tmp ) );
		data.read( tmp );
		frequency.stateInput( new String( tmp ) );
		gpio1.stateInput( data.read() );
	}
}
