/*
 * Drives a GD-series display module with a four-line text output, backlight and contrast dimmers
 * and a keyboard input. query polls through GDRSDevice.query, and processS maps the first three
 * status bytes to keys, backlight and contrast. outputOutput builds one setOutputs command per
 * change under statelock and sends it after releasing the lock.
 */
package autocenter.devices.rs;

import autocenter.base.Network;
import autocenter.inout.InputOutput;
import autocenter.inout.inputs.KeysInput;
import autocenter.inout.outputs.DimmerOutput;
import autocenter.inout.outputs.StringOutput;

public class GD12DM extends GDRSDevice
{
	
	StringOutput text;
	DimmerOutput backlight;
	DimmerOutput contrast;
	KeysInput keys;
	private Object statelock = new Object();
	Object processSLock;
	boolean isProcessSLocked;
	
	public GD12DM()
	{
		super();
		processSLock = new Object();
		isProcessSLocked = false;
		setType( GD_12DM );
	}
	
	public void init()
	{
		super.init();
		outputs.add( text = StringOutput.create( StringOutput.class, ctx, outputs, "Text", this ) );
		outputs.add( backlight = DimmerOutput.create( DimmerOutput.class, ctx, outputs, "Backlight", this ) );
		outputs.add( contrast = DimmerOutput.create( DimmerOutput.class, ctx, outputs, "Contrast", this ) );
		inputs.add( keys = KeysInput.create( KeysInput.class, ctx, inputs, "Keyboard", this ) );
	}
	
	@Override
	public void processS( byte[] data ) throws Throwable
	{
		synchronized ( statelock )
		{
			boolean bNeedReset = false;
			String reset = "";
			// Byte 0 is the key value. Bytes 1 and 2 are backlight and contrast on a 0-255 scale,
			// converted to 0-100.
			keys.stateInput( data[0] );
			// keep the set value when the device reports exactly what was sent
			double rstate = ( backlight.dSetState / 100.0 ) * 255.0;
			// Comparing against the truncated byte that outputOutput sends keeps a fractional set
			// value. For example, 12.5 goes out as 31, and 31 read back would round to 12, so 12.5
			// is kept.
			double value = data[1] == (byte) rstate ? backlight.dSetState : Math
					.round( ( ( data[1] & 255 ) / 255.0 ) * 100.0 );
			backlight.stateInput( value );
			rstate = ( contrast.dSetState / 100.0 ) * 255.0;
			value = data[2] == (byte) rstate ? contrast.dSetState : Math
					.round( ( ( data[2] & 255 ) / 255.0 ) * 100.0 );
			contrast.stateInput( value );
			if ( bNeedReset )
				Log( reset + " reset" );
		}
	}
	
	@Override
	public byte[] query() throws Throwable
	{
		processS( super.query() );
		return null;
	}
	
	@Override
	public void outputOutput( InputOutput io, double state )
	{
		GDRSCommand cmd = null;
		synchronized( statelock )
		{
			if ( io == text )
			{
				String[] s = io.szState.split("\n");
				String sz = String.format("%-16.16s%-16.16s%-16.16s%-16.16s", s[0], s.length > 2 ? s[2] : "", s.length > 1 ? s[1] : "",
						s.length > 3 ? s[3] : "" );
				try
				{
					cmd = new GDRSCommand("setOutputs", "P", sz.substring(0, 64 ).getBytes("ISO-8859-1") );
				}
				catch (Throwable e)
				{
					throw new RuntimeException( e );
				}
				
			}
			else
			{
				double oldstate = io.dSetState;
				
				if ( io.dSetState != state )
				{
					io.dSetState = state;
					io.notifyChange( Network.CC_STATUS );
				}
				
				if ( state < 0 || state > 100 )
					throw new RuntimeException( "Out of range value " + state + " for " + io.getName() );
				// Percent is scaled to a byte; for example, 50 becomes 127.5 and is sent as 127.
				// The first parameter byte selects backlight (1) or contrast (2).
				double rstate = ( state / 100.0 ) * 255.0;
				int addr;
				if ( io == backlight )
					addr = 1;
				else if ( io == contrast )
					addr = 2;
				else
					throw new RuntimeException( "Don't know how to set output " + io.getName() );
				
				cmd = new GDRSCommand( "setOutputs", "P", new byte[] { (byte)addr, (byte) rstate } );
				// The new value has already been announced through notifyChange. dSetState is
				// restored here and set to state again in the finally block below, once the send
				// has finished or failed.
				io.dSetState = oldstate;
			}
		}
		if ( cmd != null )
			try
			{
				send( cmd );
			}
			catch ( Throwable e )
			{
				throw new RuntimeException( e );
			}
			finally
			{
				synchronized( statelock )
				{
					io.dSetState = state;
				}
			}
	}
	
	@Override
	public String getTypeString()
	{
		return "GD12DM";
	}

	@Override
	public void propertiesChanged()
	{
		super.propertiesChanged();
	}
	
}
