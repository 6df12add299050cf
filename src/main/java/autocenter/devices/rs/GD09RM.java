/*
 * Drives ten relays on a GD-series module. outputOutput only records the new set state and flags
 * needoutputs. The next query then sends one setOutputs command with all ten relay bits instead of
 * polling. Otherwise query polls, and processS copies the reported bits into the relays' states.
 * statelock serializes these paths.
 */
package autocenter.devices.rs;

import autocenter.base.Network;
import autocenter.inout.InputOutput;
import autocenter.inout.outputs.OnOffOutput;

public class GD09RM extends GDRSDevice
{
	OnOffOutput[] rl = new OnOffOutput[10];
	private Object statelock = new Object();
	Object processSLock;
	boolean isProcessSLocked;
	private boolean needoutputs;

	public GD09RM()
	{
		super();
		setType( GD_09RM );
		processSLock = new Object();
		isProcessSLocked = false;
		needoutputs = false;
	}

	public void init()
	{
		super.init();
		for ( int i = 0; i < 10; i++ )
		{
			rl[i] = OnOffOutput.create( OnOffOutput.class, ctx, outputs, "" + ( i + 1 ), this );
			outputs.add( rl[i] );
		}
	}

	@Override
	public void processS( byte[] data ) throws Throwable
	{
		synchronized ( statelock )
		{
			boolean bNeedReset = false;
			String reset = "";
			if ( data.length > 0 )
				for ( int i = 0; i < 8; i++ )
					if ( !rl[i].stateInput( ( ( data[0] & ( 1 << i ) ) >> i ) ) )
					{
						bNeedReset = true;
						if ( reset.length() > 0 )
							reset += ", ";
						reset += rl[i].szName;
					}
			if ( data.length > 1 )
				for ( int i = 0; i < 2; i++ )
					if ( !rl[i + 8].stateInput( ( ( data[1] & ( 1 << i ) ) >> i ) ) )
					{
						bNeedReset = true;
						if ( reset.length() > 0 )
							reset += ", ";
						reset += rl[i + 8].szName;
					}
			if ( bNeedReset )
				Log( reset + " reset" );
		}
	}

	@Override
	public byte[] query() throws Throwable
	{
		synchronized ( statelock )
		{
			if ( needoutputs )
			{
				int iState = 0;
				for ( int i = 0; i < rl.length; i++ )
					if ( rl[i].dSetState == 1 )
						iState += 1 << i;
				// For example, relays 1 and 9 on give 1 + 256 = 257, sent as low byte 0x01 and
				// then high byte 0x01.
				GDRSCommand cmd = new GDRSCommand( "setOutputs", "P", new byte[] { (byte) ( iState & 0xff ), (byte) ( iState >> 8 ) }, 250 );
				send( cmd );
				for ( OnOffOutput output : rl )
					output.stateInput( output.dSetState );
				needoutputs = false;
				return null;
			}
			else
			{
				processS( super.query() );
				return null;
			}
		}
	}

	@Override
	public void outputOutput( InputOutput io, double state )
	{
		if ( io.dSetState != state )
		{
			io.dSetState = state;
			io.notifyChange( Network.CC_STATUS );
		}
		synchronized ( statelock )
		{
			// Several changes before the next query collapse into one command. When rst is null,
			// the flag simply waits for the next query.
			needoutputs = true;
			if ( rst != null )
				rst.wakeup();
		}
	}

	@Override
	public String getTypeString()
	{
		return "GD09RM";
	}

	@Override
	public void propertiesChanged()
	{
		super.propertiesChanged();
	}
}
