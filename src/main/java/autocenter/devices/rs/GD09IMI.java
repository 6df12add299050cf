/*
 * Reads eight impulse counters from a GD-series module. query gathers three replies to 's' with
 * parameter 0, 1 and 2, up to 12 bytes each, into 36 bytes, and processS turns them into counter
 * values.
 */
package autocenter.devices.rs;

import autocenter.inout.inputs.ImpulseInput;

public class GD09IMI extends GDRSDevice
{
	
	ImpulseInput[] in = new ImpulseInput[8];

	public GD09IMI()
	{
		super();
		setType( GD_09IM_I );
	}
		
	public void init()
	{
		super.init();
		for ( int i = 0; i < 8; i++ )
		{
			inputs.add( in[ i ] = ImpulseInput.create( ImpulseInput.class, ctx, inputs, "" + ( i + 1 ), this ) );
			in[i].isDiff = false;
		}
	}

	@Override
	public void processS( byte[] data ) throws Throwable
	{
		if ( data.length == 36 )
		{
			for ( int i = 0; i < 8; i++ )
			{
				// Each counter is a little-endian 32-bit value from bytes 4i to 4i+3; for example,
				// 0x10, 0x27, 0, 0 give 10000. Bytes 32-35 are not read.
				in[i].stateInput( ( ( data[i * 4] & 255 ) + ( ( ( data[i * 4 + 1] & 0xff ) << 8 ) + ( ( ( data[i * 4 + 2] & 0xff ) << 16 ) + ( ( data[i * 4 + 3] & 0xff ) << 24 ) ) ) ) );
			}
		}
		else
		{
			Log( "Bad data length [" + data.length + "]" );
		}
	}
	
	@Override
	public byte[] query() throws Throwable
	{
		byte[] buf = new byte[36];
		for ( int i = 0; i < 3; i++ )
		{
			GDRSCommand cmd = new GDRSCommand( "query", "s", new byte[] { (byte) i } , 250 );
			send( cmd );
			System.arraycopy( cmd.result, 0, buf, i * 12, Math.min( cmd.result.length, 12 ) );
		}
		processS( buf );
		return null;
	}
	
	@Override
	public String getTypeString()
	{
		return "GD09IMI";
	}
	
}
