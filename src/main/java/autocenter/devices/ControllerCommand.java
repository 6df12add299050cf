/*
 * Represents one pending controller request: a header with the command number in byte 1, plus
 * optional parameters. The sender blocks in waitAck on a monitor object, and the network thread
 * calls ack for each incoming packet. Either ack or cancel sets the processed flag and wakes the
 * waiter.
 */
package autocenter.devices;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Date;

public class ControllerCommand
{
	public long created;
	public String szName;
	private byte[] cmd;
	private boolean bProcessed;
	private byte[] result;
	public byte commandNumber;
	private Object event;
	private byte[] params;
	private int length;
	
	public ControllerCommand(String szName, byte[] cmd, byte[] params, int length, byte commandNumber, Object event)
	{
		// The header must be at least two bytes, with the command number at index 1 so replies can
		// be matched. A one-byte header is widened into a new array. A longer one is changed in
		// the caller's own array.
		if (cmd.length<2)
			cmd = new byte []{ cmd[0], commandNumber};
		else
			cmd[1]=commandNumber;
		this.szName=szName;
		this.cmd=cmd;
		this.params=params;
		this.length=length;
		this.commandNumber=commandNumber;
		created=new Date().getTime();
		this.event=event;
		// Without a shared event object, the command itself serves as the monitor.
		if (this.event==null)
			this.event=this;
		bProcessed=false;
	}
	public byte[] getBytes()
	{
		ByteArrayOutputStream w = new ByteArrayOutputStream();
		w.write(cmd, 0, cmd.length);
		if (params != null && length>0)
			w.write(params, 0, length);
		return w.toByteArray();
	}
	public void cancel()
	{
		synchronized(event)
		{
			bProcessed=true;
			event.notify(); //interupt
		}
	}
	/**
	 * Compares the first cmd.length bytes of the reply with the header. The payload is always
	 * taken from byte 2 onward. For example, a 5-byte reply with a matching 2-byte header leaves a
	 * 3-byte result.
	 */
	public boolean ack(byte[] recv, int ln)
	{
		boolean bOK=true;
		byte[] c=new byte[cmd.length];
		System.arraycopy(recv, 0, c, 0, cmd.length);
		if (Arrays.equals(cmd, c))
		{
			if (ln>2)
			{
				result=new byte[ln-2];
				System.arraycopy(recv, 2, result, 0, result.length);
			}
			else
				result=new byte[0];
			
			synchronized(event)
			{
				bProcessed=true;
				event.notify();
			}
		}
		else
			bOK=false;
		return bOK;
	}
	public byte[] getResult()
	{
		return result;
	}
	public void waitAck(int timeout) throws Throwable
	{
		synchronized(event)
		{
			// Waits once, for up to timeout ms. A command marked processed but still without a
			// result was cancelled, and it fails.
			if (!bProcessed)
				event.wait(timeout);		
			if (!bProcessed)
				throw new CommandTimeoutException(szName+" ["+timeout+" ms]");
			if (result==null)
				throw new CommandFailedException(szName);
		}
	}
}
