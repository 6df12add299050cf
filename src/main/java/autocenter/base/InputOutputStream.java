/*
 * Connects a writing thread to a reading thread through a 2048-byte circular buffer that the in
 * and out streams share. Both sides synchronize on one lock, wait while the buffer is empty or
 * full, and notify after each transfer.
 */
package autocenter.base;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class InputOutputStream
{
	private Object lock = new Object();

	private byte[] buf = new byte[2048];
	private int rdPos = 0;
	private int wrPos = 0;

	public InputStream in = new InputStream()
	{
		public int read() throws IOException
		{
			try
			{
				synchronized(lock)
				{
					// Equal positions mean empty. Both sides advance the index before touching the
					// slot, so one slot always stays unused and at most 2047 bytes are held.
					while(rdPos == wrPos)
						lock.wait();

					rdPos++;
					if(rdPos >= buf.length)
						rdPos = 0;

					lock.notify();

					return buf[rdPos] & 0xFF;
				}
			}
			catch(Throwable t)
			{
				throw new IOException(t);
			}
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException
		{
			try
			{
				synchronized(lock)
				{
					while(rdPos == wrPos)
						lock.wait();

					int n = 0;
					while((rdPos != wrPos) && (len > 0))
					{
						rdPos++;
						if(rdPos >= buf.length)
							rdPos = 0;

						n++;
						b[off++] = buf[rdPos];
						len--;
					}

					lock.notify();

					return n;
				}
			}
			catch(Throwable t)
			{
				throw new IOException(t);
			}
		}
	};

	public OutputStream out = new OutputStream()
	{
		@Override
		public void write(int b) throws IOException
		{
			try
			{
				synchronized(lock)
				{
					while(true)
					{
						int w = wrPos + 1;
						if(w >= buf.length)
							w = 0;

						// The buffer is full when advancing would land on rdPos; the writer waits
						// and then retries the whole check.
						if(w == rdPos)
							lock.wait();
						else
						{
							wrPos = w;
							buf[wrPos] = (byte)b;
							lock.notify();
							break;
						}
					}
				}
			}
			catch(Throwable t)
			{
				throw new IOException(t);
			}
		}
	};
}
