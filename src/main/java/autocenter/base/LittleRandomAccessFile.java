/*
 * Reads and writes ints, longs, floats and doubles in little-endian byte order over a
 * RandomAccessFile, which is itself big-endian. Floats and doubles go through their raw bit
 * patterns, so they share the int and long paths. Strings are raw bytes in the platform default
 * charset with no length prefix, so readString needs the length from elsewhere.
 */
package autocenter.base;

import java.io.EOFException;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;

public class LittleRandomAccessFile
{
	private RandomAccessFile f;

	public LittleRandomAccessFile(File file, String mode) throws FileNotFoundException
	{
		f = new RandomAccessFile(file, mode);
	}

	public LittleRandomAccessFile(String file, String mode) throws FileNotFoundException
	{
		f = new RandomAccessFile(file, mode);
	}

	public double readDouble() throws Throwable
	{
		return Double.longBitsToDouble(readLong());
	}

	public float readFloat() throws Throwable
	{
		return Float.intBitsToFloat(readInt());
	}

	public int readInt() throws Throwable
	{
		byte b [] = new byte[4];
		// Any short read, including -1 at end of file, raises EOFException, even though the file
		// pointer may already have moved past the bytes that were read.
		if(f.read(b) != 4)
			throw new EOFException("readInt");

		// Byte 0 is least significant: bytes 01 02 00 00 give 0x0201, which is 513.
		return (0xFF & b[0]) + ((0xFF & b[1])<<8) + ((0xFF & b[2])<<16) + ((0xFF & b[3])<<24);
	}

	public long readLong() throws Throwable
	{
		byte b [] = new byte[8];
		if(f.read(b) != 8)
			throw new EOFException("readLong");

		return
			((long)(b[0] & 0xFF)) +
			((long)(b[1] & 0xFF)<<8) +
			((long)(b[2] & 0xFF)<<16) +
			((long)(b[3] & 0xFF)<<24) +
			((long)(b[4] & 0xFF)<<32) +
			((long)(b[5] & 0xFF)<<40) +
			((long)(b[6] & 0xFF)<<48) +
			((long)(b[7] & 0xFF)<<56);
	}

	public String readString(int length) throws Throwable
	{
		byte[] buf = new byte[length];
		if(f.read(buf, 0, length) != length)
			throw new EOFException();

		return new String(buf);
	}

	/**
	 * Counts the bytes between the file pointer and the end of the file.
	 */
	public long available() throws Throwable
	{
		return f.length() - f.getFilePointer();
	}

	public void writeString(String string) throws Throwable
	{
		f.write(string.getBytes());
	}

	public long getFilePointer() throws Throwable
	{
		return f.getFilePointer();
	}

	public void seek(long pos) throws Throwable
	{
		f.seek(pos);
	}

	public void write(byte[] b) throws Throwable
	{
		f.write(b);
	}

	public void writeDouble(double v) throws Throwable
	{
		writeLong(Double.doubleToLongBits(v));
	}

	public void writeFloat(float v) throws Throwable
	{
		writeInt(Float.floatToIntBits(v));
	}

	public void writeInt(int v) throws Throwable
	{
		byte b [] = new byte[4];
		// Writes the low byte first, so 513 becomes 01 02 00 00, which readInt reads back.
		b[0] = (byte)((v >> 0) & 0xFF);
		b[1] = (byte)((v >> 8) & 0xFF);
		b[2] = (byte)((v >> 16) & 0xFF);
		b[3] = (byte)((v >> 24) & 0xFF);
		f.write(b);
	}

	public void writeLong(long v) throws Throwable
	{
		byte b [] = new byte[8];
		b[0] = (byte)((v >> 0) & 0xFF);
		b[1] = (byte)((v >> 8) & 0xFF);
		b[2] = (byte)((v >> 16) & 0xFF);
		b[3] = (byte)((v >> 24) & 0xFF);
		b[4] = (byte)((v >> 32) & 0xFF);
		b[5] = (byte)((v >> 40) & 0xFF);
		b[6] = (byte)((v >> 48) & 0xFF);
		b[7] = (byte)((v >> 56) & 0xFF);
		f.write(b);
	}

	public void close() throws Throwable
	{
		try
		{
			f.close();
		}
		finally
		{
			// After close, every other method fails with NullPointerException.
			f = null;
		}
	}
}
