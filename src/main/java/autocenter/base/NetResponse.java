/*
 * Lets one thread wait in waitReady until another fills mem and calls ready. The while loop keeps
 * it waiting through spurious wakeups.
 */
package autocenter.base;

public class NetResponse
{
	public NetResponse(boolean willProcessResponse)
	{
		this.willProcessResponse = willProcessResponse;
	}

	public MemoryStream mem;
	boolean isReady = false;
	boolean willProcessResponse;

	public String readString()
	{
		return mem.readString();
	}

	public void ready()
	{
		synchronized(this)
		{
			isReady = true;
			notify();
		}
	}

	public void waitReady() throws Throwable
	{
		synchronized(this)
		{
			while(!isReady)
				wait();
		}
	}

	public int readByte()
	{
		return mem.readByte();
	}
}
