/*
 * Maps a GD-series RS module with three digital inputs, a temperature input and two switchable
 * outputs. query fetches the status packet through GDRSDevice.query, and processS decodes it.
 * outputOutput sends a setOutputs command with both relay bits whenever OUT1 or OUT2 changes. OUT3
 * and Remote are registered in init but not kept in fields, so outputOutput does nothing for them.
 */
package autocenter.devices.rs;

import autocenter.inout.InputOutput;
import autocenter.inout.inputs.OnOffInput;
import autocenter.inout.inputs.TemperatureInput;
import autocenter.inout.outputs.OnOffOutput;
import autocenter.inout.outputs.Output;
import autocenter.inout.outputs.RemoteOutput;

public class GD09AM extends GDRSDevice
{
	OnOffInput in1;
	OnOffInput in2;
	OnOffInput in3;
	
	OnOffOutput out1;
	OnOffOutput out2;
	
	public GD09AM()
	{
		super();
		setType( GD_09AM );
	}
	
	@Override
	public void processS( byte[] data ) throws Throwable
	{
		// Only a 10-byte answer is decoded. The inputs are bits 0-2 of byte 0, and the outputs'
		// reported states are bits 0-1 of byte 3.
		if ( data.length != 10 ) throw new Exception( "Bad answer length: " + data.length );
		in1.stateInput( data[ 0 ] & 1 );
		in2.stateInput( ( data[ 0 ] >> 1 ) & 1 );
		in3.stateInput( ( data[ 0 ] >> 2 ) & 1 );
		// Byte 1, signed, shifted left once, plus the top bit of byte 2, then divided by coeff.
		// For example, 0x19 and 0x80 give 25 × 2 + 1 = 51 before the division.
		temperature.stateInput( ( ( data[ 1 ] << 1 ) + ( ( data[ 2 ] & 0xff ) >> 7 ) ) / temperature.coeff );
		out1.stateInput( data[ 3 ] & 1 );
		out2.stateInput( ( data[ 3 ] >> 1 ) & 1 );
	}
	
	@Override
	public byte[] query() throws Throwable
	{
		processS( super.query() );
		return null;
	}
	
	TemperatureInput temperature;
	
	public void init()
	{
		super.init();
		outputs.add( out1 = OnOffOutput.create( OnOffOutput.class, ctx, outputs, "OUT1", this ) );
		outputs.add( out2 = OnOffOutput.create( OnOffOutput.class, ctx, outputs, "OUT2", this ) );
		outputs.add( Output.create( Output.class, ctx, outputs, "OUT3", this ) );
		outputs.add( RemoteOutput.create( RemoteOutput.class, ctx, outputs, "Remote", this ) );
		inputs.add( in1 = OnOffInput.create( OnOffInput.class, ctx, inputs, "IN1", this ) );
		inputs.add( in2 = OnOffInput.create( OnOffInput.class, ctx, inputs, "IN2", this ) );
		inputs.add( in3 = OnOffInput.create( OnOffInput.class, ctx, inputs, "IN3", this ) );
		inputs.add( temperature = TemperatureInput.create( TemperatureInput.class, ctx, inputs, "Temperature", this ) );
	}
	
	public void outputOutput( InputOutput io )
	{
		if ( io == out1 || io == out2 )
		{
			int iState = 0;
			if ( out1.dSetState == 1 )
				iState |= 1;
			if ( out2.dSetState == 1 )
				iState |= 2;
			// One byte carries OUT1 in bit 0 and OUT2 in bit 1; a send failure is rethrown
			// unchecked.
			GDRSCommand cmd = new GDRSCommand( "setOutputs", "P", new byte[] { (byte) ( iState & 0xff ) } );
			try
			{
				send( cmd );
			}
			catch ( Throwable e )
			{
				throw new RuntimeException( e );
			}
		}
	}
	
	@Override
	public String getTypeString()
	{
		return "GD09AM";
	}
}
