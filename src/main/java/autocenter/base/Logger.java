/*
 * Queues timestamped text from any thread and prints it to standard output on a background thread
 * named Logger, which starts when the class is initialized. Log adds a line under the queue lock
 * and notifies; the thread waits while the queue is empty and then prints and removes lines in
 * order. DumpBuf and UnDump convert between bytes and hex text.
 */
package autocenter.base;

import java.util.ArrayList;
import java.util.Date;

public class Logger
{
	private static ArrayList<String> queue = new ArrayList<String>();

	private static Thread t = new LoggerThread(new Runnable(){
			public void run()
			{
				try
				{
					while(true)
					{
						synchronized(queue)
						{
							// Printing happens while the lock is held, so callers of Log block
							// until the batch is written.
							if(queue.isEmpty()) queue.wait();
							while(queue.size() > 0)
							{
								System.out.println(queue.get(0));
								queue.remove(0);
							}
						}
					}
				}
				catch(Throwable t)
				{
					System.out.println("Logger stopping due to error");
					System.out.println(t);
				}
			}
		});

	static class LoggerThread extends Thread
	{
		public LoggerThread(Runnable r)
		{
			super(r, "Logger");
			start();
		}
	}

	public static void Log(Object o, String sz)
	{
		Log(o.getClass().getSimpleName() + ": " + sz);
	}

	public static void Log(String sz)
	{
		Date d = new Date();
		synchronized(queue)
		{
			queue.add(String.format("%04d-%02d-%02d %02d:%02d:%02d: %s", 1900+d.getYear(), d.getMonth()+1, d.getDate(), d.getHours(), d.getMinutes(), d.getSeconds(), sz));
			queue.notify();
		}
	}

	public static byte[] UnDump(String s)
	{
		// Reads two hex digits per byte: "0AFF" gives {10, -1}, and an odd trailing character is
		// ignored.
		byte []r = new byte[s.length()/2];
		for(int i = 0; i < s.length()/2; i++)
			r[i] = (byte)Integer.parseInt(s.substring(i * 2, i * 2 + 2), 16);

		return r;
	}

	public static String DumpBuf(byte[] buf)
	{
		return DumpBuf(buf, " ");
	}

	public static String DumpBuf(byte[] buf, String separator)
	{
		return DumpBuf(buf, 0, buf.length, separator);
	}

	public static String DumpBuf(byte[] buf, int offset, int length, String separator)
	{
		StringBuilder sb = new StringBuilder();
		for(int i = offset; i < offset + length; i++)
			sb.append(String.format("%02X%s", buf[i], separator));

		return sb.toString();
	}
}
