/*
 * Reads ten on/off inputs from the status packet of a GD-series module, fetched by
 * GDRSDevice.query.
 */
package autocenter.devices.rs;

import autocenter.inout.inputs.OnOffInput;

public class GD09IMD extends GDRSDevice
{
	
	OnOffInput in[] = new OnOffInput[10];

	public GD09IMD()
	{
		super();
		setType( GD_09IM_D );
	}
	
	@Override
	public void processS( byte[] data ) throws Throwable
	{
		// Bits 0-7 of byte 0 feed inputs 1-8, and bits 0-1 of byte 1 feed inputs 9-10. A shorter
		// packet updates only the inputs it covers, and an empty one updates none.
		if ( data.length > 0 )
		{
			for ( int i = 0; i < 8; i++ )
				in[i].stateInput( ( ( data[0] & ( 1 << i ) ) >> i ) );
		}
		if ( data.length > 1 )
		{
			for ( int i = 0; i < 2; i++ )
				in[i + 8].stateInput( ( ( data[1] & ( 1 << i ) ) >> i ) );
		}
	}
	
	@Override
	public byte[] query() throws Throwable
	{
		processS( super.query() );
		return null;
	}

	public void init()
	{
		super.init();

		for ( int i = 1; i <= 10; i++ )
			inputs.add( in[ i - 1 ] = OnOffInput.create( OnOffInput.class, ctx, inputs, "" + i, this ) );
	}

	@Override
	public String getTypeString()
	{
		return "GD09IMD";
	}
	
}
