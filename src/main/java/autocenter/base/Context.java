/*
 * Frames and exchanges messages over one socket: each message is a 4-byte little-endian length, a
 * one-byte flag (1 for a response, 0 for a command) and the payload. Outgoing messages are built
 * in memout between startSend and endSend, which hold sendLock for that whole span. A sender that
 * expects a reply gets a NetResponse queued in responses, and receive() hands each incoming
 * response to the oldest queued one, so replies must arrive in request order. Incoming commands
 * stay in memin for the read methods, and stop() releases every waiter.
 */
package autocenter.base;

import autocenter.security.User;
import autocenter.server.ClientSenderThread;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.LinkedList;
import java.util.concurrent.locks.ReentrantLock;

public class Context {
	public static int TYPE_SERVER = 1;
	public static int TYPE_CLIENT = 2;
	public Socket s;
	public ClientSenderThread sender = null;
	private InputStream sockin;
	private OutputStream sockout;
	public MemoryStream memin;
	public MemoryStream memout;
	public ByteArrayOutputStream lastcmd;
	private ReentrantLock sendLock;
	private LinkedList<NetResponse> responses;
	private boolean stopped;
	public int iCommandID;

	public int iConnectionType;
	public Configuration cfg;
	public LogEntries log;

	public User user;

	public Context(int iConnectionType, Configuration cfg) {
		s = null;
		sockin = null;
		sockout = null;
		memin = null;
		memout = new MemoryStream();
		lastcmd = new ByteArrayOutputStream();

		sendLock = new ReentrantLock();
		responses = new LinkedList<NetResponse>();

		this.iConnectionType = iConnectionType;
		this.cfg = cfg;

		log = new LogEntries(this, null);
	}

	public void recvBytes(byte[] buf) throws Throwable {
		recvBytes(buf, buf.length);
	}

	/**
	 * Takes sendLock, which is released only in endSend's finally block, so every startSend must
	 * be followed by an endSend on the same thread.
	 */
	public void startSend() {
		sendLock.lock();
		memout.rewind();
	}

	public void writeByte(byte b) {
		// Masking keeps the low 8 bits as a value from 0 to 255; writeByte(int) casts first, so
		// 256 is sent as 0.
		memout.writeByte(b & 0xff);
	}

	public void writeByte(int b) {
		writeByte((byte)b);
	}

	public void writeBoolean(boolean b) {
		if (b) {
			// Written as an int via writeInt, not as the single byte that recvBoolean reads for
			// the socket-level flag.
			memout.writeInt(1);
		} else {
			memout.writeInt(0);
		}
	}

	public void writeInt(long i) {
		memout.writeInt(i);
	}

	public void writeInt(int i) {
		memout.writeInt(i);
	}

	public void writeDouble(double d) {
		memout.writeDouble(d);
	}

	public void writeString(String s) {
		memout.writeString(s);
	}

	public void write(byte[] buf) {
		memout.write(buf);
	}

	public void writeBytes(byte[] buf) {
		memout.writeByteArray(buf);
	}

	public void recvBytes(byte[] buf, int len) throws Throwable {
		int br;
		int length = len;
		while (len > 0) {
			// read may return fewer bytes than asked for; the offset length - len continues where
			// the previous read stopped, and end of stream throws.
			br = sockin.read(buf, length - len, len);
			if (br == -1)
				throw new Throwable("Disconnected");

			len -= br;
		}
	}

	public boolean recvBoolean() throws Throwable {
		int c = sockin.read();
		if (c == -1)
			throw new Throwable("Disconnected");
		else
			return c != 0;
	}

	public int readByte() {
		return memin.readByte();
	}

	public int left() {
		return memin.remaining();
	}

	public int readInt() {
		return memin.readInt();
	}

	public void sendInt(int i) throws Throwable {
		byte[] c = new byte[4];
		// Little-endian order: 300 (0x12C) goes out as 2C 01 00 00, and recvInt rebuilds it the
		// same way.
		c[0] = (byte) ((i >> 0) & 0xff);
		c[1] = (byte) ((i >> 8) & 0xff);
		c[2] = (byte) ((i >> 16) & 0xff);
		c[3] = (byte) ((i >> 24) & 0xff);
		sockout.write(c);
	}

	public int recvInt() throws Throwable {
		byte[] c = new byte[4];
		recvBytes(c);
		return ((c[0] & 0xff) << 0) + ((c[1] & 0xff) << 8) + ((c[2] & 0xff) << 16) + ((c[3] & 0xff) << 24);
	}

	public void stop() {
	NetResponse r;
	
		synchronized (responses) {
			sockin = null;
			sockout = null;
	
			// Eliberez raspunsurile care inca se asteapta
			stopped = true;
			while (!responses.isEmpty()) {
				r = responses.remove();
				r.ready();
			}
		}
	}

	public boolean receive() throws Throwable {
	int len;
	int br;
	boolean isResponse;

		sockin = s.getInputStream();
		sockout = s.getOutputStream();

		if (memin == null)
			memin = new MemoryStream();

		len = recvInt();
		if (len < 0)
			throw new Throwable("Invalid message length");
		br = 0;
		isResponse = recvBoolean();
		memin.rewind();
		memin.limit(len);
		byte[] buf = new byte[1024];

		// Copies the payload in chunks of up to 1024 bytes; the rewind afterwards makes reads
		// start at the first byte.
		while (len > 0) {
			br = Math.min(len, buf.length);
			recvBytes(buf, br);
			len -= br;
			memin.put(buf, 0, br);
		}
		memin.rewind();

		// A response goes to the oldest waiting request. When that request wants the payload,
		// memin is handed over and set to null, so the next receive allocates a fresh buffer. In
		// both cases false tells the caller that no command needs handling.
		if (isResponse) {
		NetResponse r;
			synchronized (responses) {
				r = responses.remove();
			}
			if (r.willProcessResponse) {
				// return the buffer as response
				r.mem = memin;
				memin = null;
				r.ready();
				return false;
			} else { // ignore response
				return false;
			}
		}

		// Only incoming commands are counted.
		iCommandID++;

		return true;
	}

	public void writeReset() {
		memout.rewind();
	}

	public Double readDouble() {
		return memin.readDouble();
	}

	public String readString() {
		return memin.readString();
	}

	public byte[] readBytes() {
		return memin.readBytes();
	}

	public boolean isServer() {
		return iConnectionType == TYPE_SERVER;
	}

	public boolean isClient() {
		return iConnectionType == TYPE_CLIENT;
	}

	public NetResponse endSend(boolean needResponse, boolean isResponse) throws Throwable {
		return endSend(needResponse, isResponse, true);
	}
	public NetResponse endSend(boolean needResponse, boolean isResponse, boolean willProcessResponse) throws Throwable {
	NetResponse result = null;
	int len;
	
		try {
			len = memout.position();
			// An empty message sends nothing and returns null, but the finally block still
			// releases the lock.
			if (len == 0)
				return null;
		
			// The NetResponse is queued before any byte is sent, so even a fast reply finds it
			// waiting.
			if (needResponse) {
				result = new NetResponse(willProcessResponse);
				synchronized (responses) {
					if (stopped)
						throw new Throwable("Not connected");

					responses.add(result);
				}
			}
		
			// The stream is taken from the socket on every send, so sending does not depend on
			// receive() having set it.
			sockout = s.getOutputStream();
		
			sendInt(len);
			if (isResponse)
				sockout.write(new byte[] { 1 });
			else
				sockout.write(new byte[1]);
			memout.rewind();

			// lastcmd keeps a copy of the last payload sent.
			lastcmd.reset();
			byte buf[] = new byte[1024];
			while (len > 0) {
				int br = Math.min(1024, len);
				memout.readBuf(buf, 0, br);
				len -= br;
				lastcmd.write(buf, 0, br);
				sockout.write(buf, 0, br);
			}
		} finally {
			sendLock.unlock();
		}
		
		return result;
	}

	public NetResponse endSendWaitResponse() throws Throwable {
	NetResponse nr;
	int r;
	
		nr = endSend(true, false);
		nr.waitReady();
		if (nr.mem == null)
			throw new Throwable("Error processing command [NULL]");

		// Consumes the status byte; callers read the payload fields that follow it.
		r = nr.readByte();
		if (r == Network.CR_ERROR)
			throw new Throwable("Error processing command [ERROR]");
		else if (r == Network.CR_ERROR_MSG)
			throw new Throwable("Error processing command: " + nr.readString());
		return nr;
	}
}
