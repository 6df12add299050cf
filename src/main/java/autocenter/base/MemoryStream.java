/*
 * Serves as a growable little-endian byte buffer for serializing objects. Writes append at the
 * position and grow the direct buffer when space runs short; reads take bytes from the position,
 * after the caller has rewound the buffer or set its limit. Strings and byte arrays are stored as
 * an int length followed by the bytes, strings in cp1251. It also works as an InputStream over the
 * remaining bytes.
 */
package autocenter.base;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class MemoryStream extends InputStream
{
	public ByteBuffer buf = ByteBuffer.allocateDirect(1024).order(ByteOrder.LITTLE_ENDIAN);
	public boolean bLog;

	private void grow()
	{
		grow(1);
	}

	/**
	 * Keeps only the bytes before the position: it sets the limit there, rewinds, and copies them
	 * into the larger buffer, which leaves the new position just after them. With capacity 1024,
	 * grow(5) gives 2048.
	 */
	private void grow(int size)
	{
		((Buffer)buf).limit(buf.position());
		((Buffer)buf).rewind();
		// enlarge by the requested size rounded up to whole kilobytes
		buf = ByteBuffer.allocateDirect(buf.capacity() + ((size + 1023) / 1024) * 1024).order(ByteOrder.LITTLE_ENDIAN).put(buf);
	}

	public void writeString(String s)
	{
		if(s == null)
			s = "";
		// Reserves one byte per character plus the prefix, which is enough because cp1251 is a
		// single-byte charset.
		if(buf.remaining() < s.length() + 4)
			grow(s.length() + 4);

		try
		{
			// The length prefix counts the bytes, which readString expects: a character
			// outside the basic plane (two chars) becomes one '?'.
			byte[] b = s.getBytes("cp1251");
			buf.putInt(b.length);
			buf.put(b);
		}
		catch(Throwable e)
		{
			throw new RuntimeException("writeString failed");
		}
	}

	public void writeShort(int s)
	{
		if(buf.remaining() < 2)
			grow(2);

		buf.putShort((short)s);
	}

	public void writeInt(int i)
	{
		if(buf.remaining() < 4)
			grow(4);

		buf.putInt(i);
	}

	/**
	 * Despite its name, this writes a full 8-byte long.
	 */
	public void writeInt(long i)
	{
		if(buf.remaining() < 8)
			grow(8);

		buf.putLong(i);
	}

	public void writeByte(int i)
	{
		if(buf.remaining() < 1)
			grow(1);

		buf.put((byte)i);
	}

	/**
	 * Writes the low byte first, which gives the same result as writeShort on this little-endian
	 * buffer.
	 */
	public void writeWord(int i)
	{
		if(buf.remaining() < 2)
			grow(2);
		buf.put((byte)(i & 0xFF));
		buf.put((byte)((i >> 8) & 0xFF));
	}

	public void writeDouble(double i)
	{
		if(buf.remaining() < 8)
			grow(8);

		buf.putDouble(i);
	}

	public double readDouble()
	{
		return buf.getDouble();
	}

	/**
	 * A boolean takes four bytes. readBoolean tests only the low byte, so a stored 256 reads back
	 * as false.
	 */
	public void writeBoolean(boolean b)
	{
		if(b)
			writeInt(1);
		else
			writeInt(0);
	}

	public void writeByteArray(byte[] bytebuf)
	{
		if(bytebuf == null)
			writeInt(0);
		else
		{
			writeInt(bytebuf.length);
			this.put(bytebuf, 0, bytebuf.length);
		}
	}

	public void write(byte[] bytebuf)
	{
			this.put(bytebuf, 0, bytebuf.length);
	}

	public void rewind()
	{
		((Buffer)buf).rewind();
	}

	/**
	 * A limit larger than the capacity replaces the buffer with an empty one, which discards the
	 * old contents and sets the position to 0.
	 */
	public void limit(int len)
	{
		if(len > buf.capacity())
			buf = ByteBuffer.allocateDirect(len).order(ByteOrder.LITTLE_ENDIAN);
		((Buffer)buf).limit(len);
	}

	public void put(byte[] buf, int ofs, int len)
	{
		if(this.buf.remaining() < len)
			grow(len);
		this.buf.put(buf, ofs, len);
	}

	public int remaining()
	{
		return buf.remaining();
	}

	public int position()
	{
		return buf.position();
	}

	public int readInt()
	{
		return buf.getInt();
	}

	public int readByte()
	{
		return (buf.get() & 0xFF);
	}

	public boolean readBoolean()
	{
		int i = readInt();
		return ((i & 0xFF) != 0);
	}

	public void readBuf(byte[] buf, int ofs, int len)
	{
		this.buf.get(buf, ofs, len);
	}

	public byte[] readBytes()
	{
		int n = readInt();
		// Rejects a negative length or one that exceeds the remaining bytes before allocating the
		// array.
		if(n < 0 || n > this.buf.remaining())
			throw new BufferUnderflowException();
		byte []buf = new byte[n];
		readBuf(buf, 0, n);
		return buf;
	}

	public String readString()
	{
		String s;
		byte []buf = readBytes();
		try
		{
			s = new String(buf, "cp1251");
		}
		catch(Throwable e)
		{
			// Falls back to the platform default charset if cp1251 decoding fails.
			s = new String(buf);
		}

		return s;
	}

	@Override
	public int read() throws IOException
	{
		return buf.hasRemaining() ? readByte() : -1;
	}

	@Override
	public int read(byte[] b) throws IOException
	{
		return read(b, 0, b.length);
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException
	{
		// At the end of data this returns -1.
		if(len > 0 && !buf.hasRemaining())
			return -1;
		if(len > buf.remaining())
			len = buf.remaining();

		readBuf(b, off, len);
		return len;
	}
}
