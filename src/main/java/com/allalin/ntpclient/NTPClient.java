/*
 * Periodically asks an NTP server for the time over UDP and, when the local clock differs from the
 * server's by more than minoffset seconds, sets the system date and time through an external
 * command. start() runs run() on its own thread. Each round builds a 48-byte request with NTPData,
 * sends it with a random transmit timestamp, and reads replies until one echoes that timestamp. It
 * then converts the server's transmit seconds to a Date and compares it with the local clock. host
 * and port are read at the start of every round, so setAddress changes take effect on the next
 * one.
 */
package com.allalin.ntpclient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.security.SecureRandom;
import java.util.Date;

public class NTPClient implements Runnable {

	private String host;
	private int port;
	private Thread t;
	private int os;
	private int period;
	/**
	 * minoffset is in seconds and period in minutes; os picks how the clock is set: 1 uses cmd, 2
	 * uses date, anything else only logs.
	 */
	private int minoffset;

	public NTPClient(String host, int port, int minoffset, int period, int os)
	{
		this.os = os;
		this.period = period;
		this.minoffset = minoffset;
		setAddress(host, port);
	}

	@Override
	public void run() 
	{
		System.out.println("NTP Client start");
		try
		{
			SecureRandom random = new SecureRandom();
			do {
				DatagramSocket           s  = new DatagramSocket(null);
				NTPData                  d  = new NTPData();

				// leap indicator, version and mode (3, client) packed into the first byte
				d.flags=(byte)0xDB;
				// the server echoes the transmit timestamp back as the originate timestamp
				int htx = random.nextInt();
				// The two random words together form the 64-bit transmit timestamp, so a stale or
				// foreign reply is unlikely to match both halves.
				int ltx = random.nextInt();
				d.htransmittimestamp = htx;
				d.ltransmittimestamp = ltx;
				byte[] data = d.toByteArray();

				try
				{
					InetSocketAddress server = new InetSocketAddress(host, port);
					s.connect(server);
					DatagramPacket p = new DatagramPacket(data, data.length, server);
					s.send(p);
					// Each receive call waits up to 2 seconds; a timeout throws
					// SocketTimeoutException, which is caught below.
					s.setSoTimeout(2000);
					do {
						// receive shrinks the packet length to the size of the last datagram, so
						// the length is restored to the 48-byte buffer before each call.
						p.setLength(data.length);
						s.receive(p);

						data = p.getData();

						d.parse(data);
					} while (p.getLength() < 48 || d.horiginatetimestamp != htx || d.loriginatetimestamp != ltx);

					// NTP timestamps count seconds since 1900-01-01
					long time = (d.htransmittimestamp & 0xFFFFFFFFL) * 1000L;
					// Date.UTC(0,0,1,0,0,0) is the UTC instant of midnight on 1900-01-01.
					long otime = Date.UTC(0,0,1,0,0,0);
					Date cdate = new Date();
					Date sdate = new Date(time + otime);
					System.out.println
					(
						"System: " + cdate + "\n" +
						"Server: " + sdate + "\t" +
						"Offset: " + (cdate.getTime() - sdate.getTime())
					);
					// With minoffset 5 the threshold is 5000 ms; an offset of -7200 ms gives 7200,
					// which exceeds it, so the clock is set.
					if (Math.abs(cdate.getTime() - sdate.getTime()) > minoffset * 1000L) {
						if (os == 1) {
							Runtime.getRuntime().exec("cmd /C date " + String.format("%1$td-%1$tm-%1$ty", sdate));
							Runtime.getRuntime().exec("cmd /C time " + String.format("%1$tH:%1$tM:%1$tS", sdate));
							System.out.println("Changing system time " + String.format("%1$td-%1$tm-%1$ty", sdate) + " " +  String.format("%1$tH:%1$tM:%1$tS", sdate));
						} else if (os == 2) {
							// Argument layout is month, day, hour, minute, four-digit year, then
							// seconds after a dot.
							Runtime.getRuntime().exec("date " + String.format("%1$tm%1$td%1$tH%1$tM%1$tY.%1$tS", sdate));
							System.out.println("Changing system time " + String.format("%1$tm%1$td%1$tH%1$tM%1$tY.%1$tS", sdate));
						} else {
							System.out.println("Bad OS definition for changing date/time");
						}
					}
				}
				catch (SocketTimeoutException e)
				{
					System.out.println("NTP Server timeout");
					// The continue jumps to the always-true loop condition, so a failed round is
					// retried after 5 seconds even when period is 0 or less.
					Thread.sleep(5000);
					continue;
				}
				catch (Throwable t)
				{
					t.printStackTrace();
					Thread.sleep(5000);
					continue;
				}
				finally
				{
					s.close();
				}
				// A non-positive period makes this a single successful query.
				if (period <= 0) break;
				Thread.sleep(period * 60 * 1000);
			} while (true);
		}
		catch (Throwable t)
		{
			// Reached only by failures outside the inner try, such as an interrupted sleep, and
			// ends the thread.
			t.printStackTrace();
		}
		System.out.println("NTP Client done");
	}

	public void start() {
		t = new Thread(this, "NTP Client " + host + ":" + port);
		t.start();
	}

	public void setAddress(String host, int port)
	{
		this.host = host;
		this.port = port;
	}	

	/**
	 * Mirrors the 48-byte NTP header: four single bytes, then eleven 32-bit words in big-endian
	 * order.
	 */
	private final class NTPData {
		byte flags;
		byte peerclockstratum;
		byte peerpollinginterval;
		byte peerclockprecision;
		int rootdelay;
		int rootdispersion;
		int referenceclockid;
		int hreferenceclockupdate;
		int lreferenceclockupdate;
		int horiginatetimestamp;
		int loriginatetimestamp;
		int hreceivetimestamp;
		int lreceivetimestamp;
		int htransmittimestamp;
		int ltransmittimestamp;

		public byte[] toByteArray()
		{
			ByteArrayOutputStream b = new ByteArrayOutputStream(48);
			
			b.write(flags);
			b.write(peerclockstratum);
			b.write(peerpollinginterval);
			b.write(peerclockprecision);
			writeInt(b, rootdelay);
			writeInt(b, rootdispersion);
			writeInt(b, referenceclockid);
			writeInt(b, hreferenceclockupdate);
			writeInt(b, lreferenceclockupdate);
			writeInt(b, horiginatetimestamp);
			writeInt(b, loriginatetimestamp);
			writeInt(b, hreceivetimestamp);
			writeInt(b, lreceivetimestamp);
			writeInt(b, htransmittimestamp);
			writeInt(b, ltransmittimestamp);

			return b.toByteArray();
		}

		private void writeInt(ByteArrayOutputStream b, int i)
		{
			b.write(i >> 24 & 0xFF);
			b.write(i >> 16 & 0xFF);
			b.write(i >> 8 & 0xFF);
			b.write(i >> 0 & 0xFF);
		}

		public void parse(byte[] data)
		{
			ByteArrayInputStream 	b 	= new ByteArrayInputStream(data);
			flags = (byte)b.read();
			peerclockstratum = (byte)b.read();
			peerpollinginterval = (byte)b.read();
			peerclockprecision = (byte)b.read();
			rootdelay = readInt(b);
			rootdispersion = readInt(b);
			referenceclockid = readInt(b);
			hreferenceclockupdate = readInt(b);
			lreferenceclockupdate = readInt(b);
			horiginatetimestamp = readInt(b);
			loriginatetimestamp = readInt(b);
			hreceivetimestamp = readInt(b);
			lreceivetimestamp = readInt(b);
			htransmittimestamp = readInt(b);
			ltransmittimestamp = readInt(b);
		}

		private int readInt(ByteArrayInputStream b)
		{
			// Each read returns 0 to 255, so adding the shifted bytes reassembles the signed int
			// written by writeInt.
			return (b.read() << 24) + (b.read() << 16) + (b.read() << 8) + b.read();
		}
	}

}
