package autocenter.devices;

public class ControllerMonitorThread implements Runnable
{
	private Thread cmt;
	private Controller ctrl;
	private final Object stopEvent = new Object();
	private boolean bStop = false;

	public ControllerMonitorThread(Controller ctrl)
	{
		this.ctrl = ctrl;
		cmt = new Thread(this, "Monitor " + ctrl.describe());
		cmt.start();
	}

	private void Log(String sz)
	{
		ctrl.Log("Monitor: " + sz);
	}

	/**
	 * Waits up to timeout ms; a stop request throws StopException, both before and after the wait.
	 */
	private void sleep(long timeout)
	{
		synchronized(stopEvent)
		{
			if( bStop )
				throw new StopException();
			try {
				stopEvent.wait(timeout);
			} catch (InterruptedException intr) {
				throw new RuntimeException("Wait interrupted");
			}
			if( bStop )
				throw new StopException();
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
			ctrl.setOffline();
			int iErrors = 0;
			boolean bStarted = false;
			while(true) {
				try {
					// Version and clock once per cycle, then the status is polled every second. A
					// board that does not take the clock is still monitored.
					if( !bStarted ) {
						ctrl.readVersion();
						if( ctrl.hasClock() )
							try { ctrl.adjustClock(); } catch( CommandTimeoutException t ) { Log("" + t); }
						bStarted = true;
					}
					while(true) {
						ctrl.readStatus();
						iErrors = 0;
						ctrl.setOnline();
						szLastError = "";
						sleep(1000);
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
					if( !szLastError.equals(szError) ) {
						Log("" + t);
						szLastError = szError;
					}
					try {
						iErrors++;
						sleep(1000);
						// Failures 1 to 5 retry; the 6th sets the controller offline and starts over.
						if( iErrors <= 5 )
							continue;
					}
					catch( StopException e )
					{
						// stop requested: checked below
					}
				}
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

	public void stop()
	{
		synchronized(stopEvent)
		{
			bStop = true;
			stopEvent.notify();
		}
		try {
			cmt.join();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
