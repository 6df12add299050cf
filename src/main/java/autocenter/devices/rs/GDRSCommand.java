/*
 * Holds one request to a GD-series RS device and lets a thread wait for its reply. A reply packet
 * is offered to ack, which matches it against iSequence and szCMD. The waiting thread blocks in
 * waitAck until ack or cancel notifies it or the timeout passes. With the default timeout of -1,
 * waitAck returns at once.
 */
package autocenter.devices.rs;

import autocenter.devices.CommandTimeoutException;

public class GDRSCommand
{
	public byte iSequence;
	private boolean bProcessed;
	public int iTimeout;

	public String szCMD;
	public byte[] params;
	public String szName;
	public byte[] result;
	
	
	public GDRSCommand( String szName, String szCMD )
	{
		iTimeout = -1;
		this.szName = "";
		this.szCMD = "";
		params = new byte[0];
		this.bProcessed = false;
		this.szCMD = szCMD;
		this.szName = szName;
	}
	
	public GDRSCommand( String szName, String szCMD, int iTimeout )
	{
		this.iTimeout = -1;
		this.szName = "";
		this.szCMD = "";
		params = new byte[0];
		this.bProcessed = false;
		this.szCMD = szCMD;
		this.iTimeout = iTimeout;
		this.szName = szName;
	}
	
	public GDRSCommand( String szName, String szCMD, byte abyParams[] )
	{
		iTimeout = -1;
		this.szName = "";
		this.szCMD = "";
		params = new byte[0];
		this.bProcessed = false;
		this.szCMD = szCMD;
		params = abyParams;
		this.szName = szName;
	}
	
	public GDRSCommand( String szName, String szCMD, byte abyParams[], int iTimeout )
	{
		this.iTimeout = -1;
		this.szName = "";
		this.szCMD = "";
		params = new byte[0];
		this.bProcessed = false;
		this.szCMD = szCMD;
		params = abyParams;
		this.iTimeout = iTimeout;
		this.szName = szName;
	}
	
	public void cancel()
	{
		synchronized ( this )
		{
			bProcessed = true;
			notify();
		}
	}
	
	public boolean ack( byte[] packet )
	{
		boolean result = false;
		
		// A reply matches when byte 0 equals iSequence and byte 2 equals the first byte of szCMD.
		// Byte 1 counts the command byte plus the data, so {5, 3, 'P', 0x10, 0x20} yields result
		// {0x10, 0x20}.
		if ( packet.length >= 3 && packet[ 0 ] == iSequence && packet[ 2 ] == szCMD.getBytes()[ 0 ] )
		{
			int length = packet[ 1 ] - 1;
			if ( length < 0 || length > packet.length - 3 )
				return false;
			this.result = new byte[ length ];
			System.arraycopy( packet, 3, this.result, 0, this.result.length );
			
			synchronized ( this )
			{
				bProcessed = true;
				notify();
			}
			result = true;
		}
		return result;
	}

	public void waitAck( int iTimeout ) throws Throwable
	{
		if( iTimeout >= 0 )
		synchronized ( this )
		{
			wait( iTimeout );
			// cancel marks the command processed without a result, which surfaces as "Command
			// failed". A timeout of 0 waits until notified.
			if ( !bProcessed )
				throw new CommandTimeoutException( szName + "[" + iTimeout + " ms]");
			
			if( result == null )
				throw new Throwable( "Command failed: " + szName );
		}
	}

}
