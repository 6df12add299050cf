/*
 * Reads eight analog inputs from a GD-series module. query sends two 's' queries with parameter 0
 * and 1 and timeout 250, copies up to 12 bytes of each reply into a 24-byte buffer, and processS
 * converts the buffer.
 */
package autocenter.devices.rs;

import autocenter.inout.inputs.Analog10Input;

public class GD09IMA extends GDRSDevice
{
	
	Analog10Input[] in = new Analog10Input[8];

	public GD09IMA()
	{
		super();
		setType( GD_09IM_A );
	}
	
	@Override
	public void processS( byte[] data ) throws Throwable
	{
		if ( data.length == 24 )
		{
			for ( int i = 0; i < 8; i++ )
				in[i].stateInput( ( ( data[i * 2 + 1] & 0xff ) + ( ( data[i * 2] & 0xff ) << 8 ) ) );
		}
		else
		{
			Log( "Bad data length [" + data.length + "]" );
		}
	}
	
	@Override
	public byte[] query() throws Throwable
	{
		byte[] buf = new byte[24];
		for ( int i = 0; i < 2; i++ )
		{
			GDRSCommand cmd = new GDRSCommand( "query", "s", new byte[] { (byte) i } , 250 );
			send( cmd );
			System.arraycopy( cmd.result, 0, buf, i * 12, Math.min( cmd.result.length, 12 ) );
		}
		processS( buf );
		return null;
	}
	
	@Override
	public void init()
	{
		super.init();
		for ( int i = 1; i <= 8; i++ )
			inputs.add( in[ i - 1 ] = Analog10Input.create( Analog10Input.class, ctx, inputs, "" + i, this ) );
	}
	
	@Override
	public String getTypeString()
	{
		return "GD09IMA";
	}
	
}
