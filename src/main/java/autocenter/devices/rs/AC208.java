/*
 * Talks to a device over an RS line using 8-byte frames: a command byte, the two MAC bytes in
 * swapped order, four data bytes and a checksum from crc. query sends either a status request or,
 * after an output changed, a control frame built from every output's set state, then waits for the
 * reply. receive validates the reply, and processS spreads its bits into the inputs and outputs.
 * The ctrl lock guards nocontrol and needcontrol, so sendControl defers instead of building a
 * frame while a response is being applied.
 */
package autocenter.devices.rs;

import autocenter.inout.InputOutput;
import autocenter.inout.inputs.TemperatureInput;
import autocenter.inout.outputs.DiscreteOutput;
import autocenter.inout.outputs.OnOffOutput;
import autocenter.inout.outputs.TemperatureOutput;

public class AC208 extends RSDevice
{
	public static final class AC208Command
	{
	private int					state			= 0;
	private byte[]				result			= null;
	
	}
	
	private OnOffOutput lock;
	private OnOffOutput onoff;
	private OnOffOutput valve;
	private DiscreteOutput mode;
	private TemperatureOutput calibration;
	private DiscreteOutput fanspeed;
	private TemperatureOutput setting;
	private TemperatureInput ambient;
	
	private Object ctrl;
	
	/**
	 * True while processS applies a response; query then skips its cycle, and sendControl only
	 * marks the control as pending.
	 */
	boolean nocontrol;
	/**
	 * Set by outputOutput or by a deferred sendControl; cleared when sendControl goes ahead with
	 * the frame.
	 */
	boolean needcontrol;
	
	public AC208()
	{
		super();
		setType( AC208_2 );
		ctrl = new Object();
		nocontrol = false;
		needcontrol = false;
	}

	public boolean receive( byte[] buf )
	{
		boolean result = false;
		// Accepts only a frame of exactly 8 bytes whose checksum matches and whose bytes 1 and 2
		// carry this device's MAC. A parse error is logged, but the frame still counts as
		// received.
		if ( buf.length == 8 )
			if ( crc( buf, 0, 7 ) == buf[7] )
				if ( buf[1] == MAC[1] && buf[2] == MAC[0] )
				{
					byte[] response = new byte[4];
					System.arraycopy( buf, 3, response, 0, 4 );
					try
					{
						processS( response );
					}
					catch ( Throwable e )
					{
						Log( e );
					}
					result = true;
				}
		return result;
	}
	
	public byte[] query() throws Throwable 
	{
		synchronized( rssLock )
		{
			if ( rss == null )
				Log( "Device not monitored." );
			else
			{
				synchronized( ctrl )
				{
					if ( this.nocontrol )
						return null;
				}
				if ( this.needcontrol )
				{
					sendControl();
				}
				else
				{
					byte[] buf = new byte[8];
					buf[0] = (byte) 0xa0;
					buf[1] = MAC[1];
					buf[2] = MAC[0];
					// Bytes 3 to 6 stay zero. For example, MAC[1] = 0x12 and MAC[0] = 0x34 give
					// 0xa0 + 0x12 + 0x34 = 0xe6, and XOR 0xa5 gives 0x43.
					buf[7] = crc( buf, 0, 7 );
					sendRS( buf );
				}
				waitAnswer( 500 );
			}
		}
		return null;
	}
	
	private void processS( byte[] abyResponse ) throws Throwable
	{
		synchronized( ctrl )
		{
			nocontrol = true;
		}
		try
		{
			if ( abyResponse.length == 4 )
			{
				// Byte 0 packs fan speed in bits 0-1, lock in bit 2, on/off in bit 4, mode in bit
				// 5 and valve in bit 6. Bytes 1 to 3 are calibration, setting and the ambient
				// reading.
				fanspeed.stateInput( abyResponse[0] & 3 );
				lock.stateInput( ( abyResponse[0] & 4 ) >> 2 );
				onoff.stateInput( ( abyResponse[0] & 0x10 ) >> 4 );
				mode.stateInput( ( abyResponse[0] & 0x20 ) >> 5 );
				valve.stateInput( ( abyResponse[0] & 0x40 ) >> 6 );
				calibration.stateInput( abyResponse[1] );
				setting.stateInput( abyResponse[2] );
				// The reported ambient value is byte 3 plus the calibration byte, both taken as
				// signed bytes.
				ambient.stateInput( abyResponse[3] + abyResponse[1] );
			}
			else
				throw new Throwable( "Bad response length: " + abyResponse.length );
		}
		finally
		{
			synchronized( ctrl )
			{
				nocontrol = false;
				// A control requested while this response was being applied was deferred, so rst
				// is woken to let query send it now.
				if ( needcontrol )
					rst.wakeup();
			}
		}
	}
	
	public void outputOutput( InputOutput io)
	{
		synchronized( ctrl )
		{
			// Only flags the change. The frame is built in sendControl from the set state of all
			// outputs, so several changes before the next cycle go out as one frame.
			needcontrol = true;
			rst.wakeup();
		}
	}
	
	private void sendControl()
	{
		synchronized( ctrl )
		{
			if ( nocontrol )
			{
				needcontrol = true;
				return;
			}
			needcontrol = false;
		}
			
		byte[] buf = new byte[8];
		buf[0] = (byte) 0xa1;
		buf[1] = MAC[1];
		buf[2] = MAC[0];
		// Uses the same bit layout that processS decodes. Bytes 4 and 5 carry calibration and
		// setting truncated to a byte, and byte 6 stays zero.
		buf[3] |= (byte) ( (int) fanspeed.dSetState & 3);
		buf[3] |= lock.dSetState == 1 ? 4 : 0;
		buf[3] |= onoff.dSetState == 1 ? 0x10 : 0;
		buf[3] |= mode.dSetState == 1 ? 0x20 : 0;
		buf[3] |= valve.dSetState == 1 ? 0x40 : 0;
		buf[4] = (byte) calibration.dSetState;
		buf[5] = (byte) setting.dSetState;
		buf[7] = crc( buf, 0, 7 );
		try
		{
			sendRS( buf );
		}
		catch ( Throwable e )
		{
			Log( e );
		}
	}
	
	public byte crc( byte[] data, int offset, int length)
	{
		int crc = 0;
		for ( int i = offset; i < offset + length; i++ )
			crc += data[i] & 0xff;
		// The checksum is the byte sum modulo 256, XORed with 0xa5. The & 0xff makes bytes above
		// 0x7f count as 128 to 255 rather than as negative.
		crc ^= 0xa5;
		return (byte) ( crc & 0xff );
	}
	
	@Override
	public void init()
	{
		super.init();
		outputs.add( fanspeed = DiscreteOutput.create( DiscreteOutput.class, ctx, outputs, "Fan speed", this ) );
		fanspeed.properties.add( "values", "0,Auto;1,High;2,Medium;3,Low;" );
		outputs.add( onoff = OnOffOutput.create( OnOffOutput.class, ctx, outputs, "Off/on", this ) );
		outputs.add( lock = OnOffOutput.create( OnOffOutput.class, ctx, outputs, "Lock", this ) );
		outputs.add( mode = DiscreteOutput.create( DiscreteOutput.class, ctx, outputs, "Mode", this ) );
		mode.properties.add( "values", "0,Cooling;1,Heating;" );
		outputs.add( valve = OnOffOutput.create( OnOffOutput.class, ctx, outputs, "Valve off/on", this ) );
		outputs.add( calibration = TemperatureOutput.create( TemperatureOutput.class, ctx, outputs, "T calibration", this ) );
		outputs.add( setting = TemperatureOutput.create( TemperatureOutput.class, ctx, outputs, "T setting", this ) );
		inputs.add( ambient = TemperatureInput.create( TemperatureInput.class, ctx, inputs, "T ambient", this ) );
	}
	
	@Override
	public String getTypeString()
	{
		return "AC208";
	}
	
	public int getRSSpeed()
	{
		return 9600;
	}

}
