/*
 * Runs a background thread that polls an RSDevice in a loop, marking it online after each
 * successful query and offline whenever an error cycle ends. The constructor starts the thread at
 * once. wakeup cuts the current 5 s pause short, and stop sets a flag, notifies and joins the
 * thread. Both talk to the loop only through the stopEvent monitor and the bWakeUp and bStop
 * flags, which the private sleep checks and clears.
 */
package autocenter.devices.rs;

import autocenter.devices.StopException;

public class RSDeviceMonitorThread implements Runnable
{
	private Thread rst;
	private RSDevice rs;
	private Integer stopEvent = new Integer(0);
	private boolean bWakeUp = false;
	private boolean bStop = false;

	public RSDeviceMonitorThread(RSDevice rs)
	{
		this.rs = rs;
		rst = new Thread(this, "RS Monitor " + rs.describe());
		rst.start();
	}


	private void Log(String sz)
	{
		rs.Log("Monitor: " + sz);
	}
	
	/**
	 * Waits up to timeout ms. A pending wakeup is used up without waiting, and a stop request
	 * becomes StopException so that run unwinds out of whichever loop it is in.
	 */
	private void sleep(long timeout) 
	{
		synchronized(stopEvent)
		{
			if( bStop )
				throw new StopException();
			
			if( bWakeUp )
				bWakeUp = false;	
			else
				try {
					stopEvent.wait(timeout);
					if( bWakeUp )
						bWakeUp = false;	
					else if( bStop )
						throw new StopException();
				} catch (InterruptedException intr) {
					throw new RuntimeException("Wait interrupted");
				}
		}
	}


	@Override
	public void run()
	{
	    try 
	    {
		String szLastError = "";
		boolean bStopping = false;
		while(!bStopping) {
			rs.setOffline();
			int iErrors = 0;
			while(true) {
				try {
					while(true) {
						rs.query();
						iErrors = 0;
						rs.setOnline();
						szLastError = "";
						sleep(5000);
					}
				}
				catch( StopException e )
				{
					// stop requested: checked below
				}
				catch( Throwable t)
				{
					String szError = t.getMessage();
					if( szError == null )
						szError = "NULL";
					// Logs only when the message changes, so a device failing the same way every 5
					// s writes one log line.
					if( !szLastError.equals(szError) ) {
						Log("" + t);
						szLastError = szError;
					}
					try {
						iErrors++;
						sleep(5000);
						// Up to five errors in a row retry after 5 s. The sixth falls through to
						// the break, so the outer loop sets the device offline and resets the
						// count.
						if( iErrors <= 5 )
							continue;
					}
					catch( StopException e )
					{
						// stop requested: checked below
					}
				}
				// Too many errors restart the monitor cycle (device goes offline)
				if( bStop )
					bStopping = true;
				break;
			}
		}
	}
	    catch(Throwable t)
	    {
		Log("" + t);
    	    }
	    Log("Stopped");
	}


	public void wakeup()
	{
		synchronized(stopEvent)
		{
			bWakeUp = true;
			stopEvent.notify();
		}
	}
	public void stop()
	{
		synchronized(stopEvent)
		{
			bStop = true;
			stopEvent.notify();
		}
		try {
			rst.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	public boolean isAlive()
	{
		return rst.isAlive();
	}
}
