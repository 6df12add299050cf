/*
 * Covers the board protocol with one virtual board and one controller on loopback port 24131,
 * started once and shared by every test. A request is Boards.to(2) plus a command byte, run
 * through Boards.request; the first reply byte is the status, 1 on success. The tests share the
 * board, so writes by one stay visible to later ones; the card tests each rewrite their sectors
 * first. Some tests create unconnected controllers and feed them bytes directly.
 * versionMarkersPickClass answers on its own UDP port 24139.
 */
package autocenter.devices;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import autocenter.base.MemoryStream;
import autocenter.inout.InputOutput;

import java.io.ByteArrayInputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.text.SimpleDateFormat;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The board protocol rules S5 rests on, against a virtual board: sectors, config, clock, raw, properties, cards, markers, XML. */
public class ControllerProtocolTest {
	static Boards b;
	static Controller c;

	@BeforeClass
	public static void start() throws Throwable {
		b = new Boards("<vgd14rec id='1' name='B' monitor='true' IP='127.0.0.1:24131'/><gd14rec id='2' name='C' monitor='true' IP='127.0.0.1:24131'/>");
		c = (Controller) b.dev(2);
		Boards.await("online", () -> c.getDeviceState() == Device.ONLINE);
		// The rest of the 512-byte block after "LOGFILE" stays zero.
		byte[] log = new byte[512];
		System.arraycopy("LOGFILE".getBytes(), 0, log, 0, 7);
		c.writeSector(21, log); // card layout with the config block in sector 0
	}

	@AfterClass
	public static void stop() {
		b.stop();
	}

	/**
	 * The request is [2][int 2][cmd], so every command here goes to controller 2.
	 */
	static MemoryStream cmd(int cmd) {
		MemoryStream m = Boards.to(2);
		m.writeByte(cmd);
		return m;
	}

	@Test
	public void configSectorWrittenAndRead() throws Throwable {
		byte[] cfg = new byte[512];
		System.arraycopy("CONFIG".getBytes(), 0, cfg, 0, 6);
		// Bytes inside and past the header are set so the whole 512-byte block must come back
		// unchanged, both by command 47 and straight from sector 0.
		cfg[6] = 127; cfg[9] = 1; cfg[200] = 55;
		MemoryStream m = cmd(48);
		m.write(cfg);
		assertEquals(1, b.request(m).readByte());
		MemoryStream r = b.request(cmd(47));
		assertEquals(1, r.readByte());
		byte[] back = new byte[512];
		r.readBuf(back, 0, 512);
		assertArrayEquals(cfg, back);
		assertArrayEquals(cfg, c.readSector(0));
	}

	@Test
	public void clockReachesBoard() throws Throwable {
		// The board's clock is read back until it is within 3 s of this machine's time.
		assertEquals(1, b.request(cmd(15)).readByte());
		final SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		Boards.await("clock", () -> Math.abs(f.parse(c.getTime()).getTime() - System.currentTimeMillis()) < 3000);
	}

	@Test
	public void rawCommandAnswered() throws Throwable {
		MemoryStream m = cmd(50);
		// Two byte arrays go out, the raw command text and empty data; the reply must start with
		// the board's version string, including its trailing space and NUL.
		m.writeByteArray("V".getBytes());
		m.writeByteArray(new byte[0]);
		MemoryStream r = b.request(m);
		assertEquals(1, r.readByte());
		assertTrue(new String(r.readBytes()).startsWith("V2.32  CNT CLK V14 \0"));
	}

	@Test
	public void propertiesKeptInConfig() throws Throwable {
		MemoryStream r = b.request(cmd(36));
		assertEquals(1, r.readByte());
		c.properties.deserialize(r);
		c.properties.add("debug", "1");
		MemoryStream m = cmd(37);
		c.properties.serialize(m);
		// Setting debug back to 0 after serializing means a true debug flag can only have come
		// from the request.
		c.properties.add("debug", "0");
		assertEquals(1, b.request(m).readByte());
		assertTrue(c.debug);
		// Saving with a null element writes config.xml, which must keep the property under the
		// controller's object entry.
		b.cfg.saveToXML((org.w3c.dom.Element) null);
		String xml = Files.readString(b.dir.toPath().resolve("config.xml"));
		assertTrue(xml, xml.contains("<object id=\"c.2\">") && xml.contains("<property name=\"debug\" value=\"1\">"));
	}

	@Test
	public void cardsSavedAsTenHexDigits() throws Throwable {
		// Each card becomes ten zero-padded hex digits: 0x12AB gives "00000012AB" and 0xFFFFFFFFFF
		// gives "FFFFFFFFFF", 20 characters in sector 1.
		c.saveCards(new long[] {0x12AB, 0xFFFFFFFFFFL}, 2);
		assertEquals("00000012ABFFFFFFFFFF", new String(c.readSector(1), 0, 20));
		assertArrayEquals(new long[] {0x12AB, 0xFFFFFFFFFFL}, c.readCards());
	}

	@Test
	public void cardsPastOneSectorThenFewer() throws Throwable {
		// 60 cards take 600 characters, more than one 512-byte sector; saving one card afterwards
		// must read back exactly one, not leftovers of the 60.
		long[] many = new long[60];
		for (int i = 0; i < many.length; i++)
			many[i] = 0x100 + i;
		c.saveCards(many, many.length);
		assertArrayEquals(many, c.readCards());
		c.saveCards(new long[] {0x12AB}, 1);
		assertArrayEquals(new long[] {0x12AB}, c.readCards());
	}

	@Test
	public void terStatusNeedsNineBytes() throws Throwable {
		// An eight-byte frame must leave T3 non-negative, while the nine-byte frame sets it to
		// 35.6.
		GD14TERWiFi t = Controller.create(GD14TERWiFi.class, b.cfg.ctx, b.cfg.ctrls);
		t.processStatus(new ByteArrayInputStream(new byte[] {1, 1, 16, (byte) 235, 0, (byte) 235, 0, 100}));
		assertTrue(t.inputs.get("T3").dState >= 0);
		t.processStatus(new ByteArrayInputStream(new byte[] {1, 1, 16, (byte) 235, 0, (byte) 235, 0, 100, 1}));
		assertEquals(35.6, t.inputs.get("T3").dState, 0.001);
	}

	@Test
	public void acemTamperAndRelayOnce() throws Throwable {
		GD09ACEM em = Controller.create(GD09ACEM.class, b.cfg.ctx, b.cfg.ctrls);
		String names = "";
		for (InputOutput io : em.inputs.getList())
			names += io.getName() + ",";
		for (InputOutput io : em.outputs.getList())
			names += io.getName() + ",";
		// split with limit -1 keeps empty trailing pieces, so pieces minus one counts the names;
		// each must occur exactly once among inputs and outputs together.
		assertEquals(1, names.split("Tamper,", -1).length - 1);
		assertEquals(1, names.split("Relay,", -1).length - 1);
		em.digitalProcess(1);
		assertEquals(1, em.inputs.get("Tamper").dState, 0);
		em.digitalProcess(2);
		assertEquals(0, em.inputs.get("Tamper").dState, 0);
	}

	@Test
	public void versionMarkersPickClass() throws Throwable {
		// The thread fakes a board: each "V1" request gets "V1", an answer and a NUL. The first
		// six answers must map to the classes in order; the last two must be refused with a
		// "Version: [" message. Errors in the thread are ignored and it stops after eight answers.
		final DatagramSocket s = new DatagramSocket(24139, InetAddress.getByName("127.0.0.1"));
		final String[] answers = {"SCPlug 1.0", "GD09RMWiFi 1.0", "GD14TERWiFi 1.0", "V2.32  CNT CLK GD08AC",
				"V2.32  CNT CLK GD09ACEM", "V2.32  GD11HPC2I", "V2.32  CNT CLK V15", "X"};
		Class<?>[] classes = {SCPlug.class, GD09RMWiFi.class, GD14TERWiFi.class, GD08AC.class, GD09ACEM.class, GD11HPC2I.class};
		new Thread(() -> {
			try {
				for (String a : answers) {
					DatagramPacket p = new DatagramPacket(new byte[16], 16);
					s.receive(p);
					byte[] out = ("V1" + a + "\0").getBytes();
					assertEquals("V1", new String(p.getData(), 0, p.getLength()));
					s.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
				}
			} catch (Throwable t) {
			}
		}).start();
		try {
			for (Class<?> k : classes)
				assertEquals(k, Controller.fromAddr(b.cfg, null, InetAddress.getByName("127.0.0.1"), 24139).getClass());
			for (int i = 0; i < 2; i++)
				try {
					Controller.fromAddr(b.cfg, null, InetAddress.getByName("127.0.0.1"), 24139);
					fail("unsupported version accepted");
				} catch (Throwable t) {
					assertTrue(t.getMessage().startsWith("Version: ["));
				}
		} finally {
			s.close();
		}
	}

	@Test
	public void timeAndLogFormats() throws Throwable {
		// Controller time counts seconds from 2008-01-01 00:00:00, so 61 gives one minute and one
		// second past it.
		assertEquals("2008-01-01 00:01:01", Controller.getTime(61));
		// The event's time bytes stay zero, so its description starts at 2008-01-01 00:00:00.
		byte[] ev = new byte[16];
		ev[4] = 8;
		System.arraycopy("0000ABCDEF".getBytes(), 0, ev, 6, 10);
		assertEquals("2008-01-01 00:00:00 Access granted for card 0000ABCDEF on reader 1", new Controller.LogEvent(ev).describe());
	}
}
