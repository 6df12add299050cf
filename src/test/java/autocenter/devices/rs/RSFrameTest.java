/*
 * Checks the bytes RS devices put on the bus and how they parse answers, with no network involved.
 * Boards is built from an inline config of six RS devices under one gd08ac controller. Each test
 * wraps one device in a Bus, which replaces the device's rss link and records every outgoing frame
 * as hex text. If the Bus's answer function returns bytes, they reach the device's receive after
 * 20 ms on a separate thread. Frames are compared as space-separated lowercase hex, made by hex
 * and parsed by bytes. AES payloads are decrypted locally with the shared key.
 */
package autocenter.devices.rs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import autocenter.base.Context;
import autocenter.base.MemoryStream;
import autocenter.base.ServerConfiguration;
import autocenter.devices.Boards;
import autocenter.devices.Controller;
import autocenter.devices.ICommandSent;
import autocenter.inout.InputOutput;
import autocenter.inout.outputs.Output;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.Function;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** S7 frame rules on the bus side: GD checksum, AES blocks and plain bit, AC208/LG checksums, Modbus CRC16 and register mapping. */
public class RSFrameTest {
	/**
	 * One hex key for every device in the config and for aes; savedDevicesLoadAgain expects
	 * getAuthKey to give it back.
	 */
	static final String KEY = "000102030405060708090A0B0C0D0E0F";
	static File dir;
	static Boards b;

	/** Stands where the controller is: records frames, answers after 20 ms as the controller passes a bus frame on. */
	static class Bus implements RSNetwork {
		final Vector<String> sent = new Vector<String>();
		/**
		 * By default nothing is answered, so the device sees only its own outgoing frame.
		 */
		Function<byte[], byte[]> answer = f -> null;
		final RSDevice to;

		Bus(int id) {
			to = ((Controller) b.dev(1)).rsdevices.getByID(id);
			// Setting rss sends all of this device's bus traffic into this Bus. Each test creates
			// a fresh Bus, so the last one created owns the device.
			to.rss = this;
		}

		public void sendRS(byte[] buf, int speed, ICommandSent s) {
			sent.add(hex(buf));
			// commandSent runs before any answer thread starts, so the device learns the frame is
			// out before a reply can arrive.
			if (s != null)
				s.commandSent();
			final byte[] a = answer.apply(buf);
			if (a != null)
				new Thread(() -> { try { Thread.sleep(20); } catch (InterruptedException e) { } if (to.receive(a)) to.answered(); }).start();
		}

		public void cancelRS() { }
		public boolean registerRSSink(RSReceiver r) { return true; }
		public void unregisterRSSink(RSReceiver r) { }
	}

	static String hex(byte[] b) {
		String s = "";
		for (byte x : b)
			s += String.format(" %02x", x);
		// substring(1) drops the leading space before the first byte.
		return s.substring(1);
	}

	static byte[] bytes(String hex) {
		String[] h = hex.split(" ");
		byte[] r = new byte[h.length];
		for (int i = 0; i < h.length; i++)
			r[i] = (byte) Integer.parseInt(h[i], 16);
		return r;
	}

	static byte[] aes(int mode, byte[] b, int off, int len) throws Throwable {
		Cipher c = Cipher.getInstance("AES/ECB/NoPadding");
		// The key is split into space-separated pairs so bytes can parse it. ECB without padding
		// needs len to be a multiple of 16, which the 80-byte payload is.
		c.init(mode, new SecretKeySpec(bytes(KEY.replaceAll("(..)", "$1 ").trim()), "AES"));
		return c.doFinal(b, off, len);
	}

	@BeforeClass
	public static void start() throws Throwable {
		dir = Files.createTempDirectory("h8f").toFile();
		new File(dir, "modbus").mkdir();
		Files.copy(Paths.get("src/main/resources/modbus/example.xml"), new File(dir, "modbus/example.xml").toPath());
		// Every device has monitor='false', so the frames each test sees come from its own query
		// or setValue calls.
		String k = " monitor='false' key='" + KEY + "'/>";
		// The two rsmodbus devices, ids 5 and 6, share MAC 05, and each gets modbustype example.
		b = new Boards(dir, "<config><controllers><gd08ac id='1' name='B' monitor='false' IP='127.0.0.1:29102'><rsdevices>"
				+ "<gd09imd id='1' name='d' MAC='800000000002'" + k + "<gd12dm id='2' name='m' MAC='000000000006'" + k
				+ "<ac208 id='3' name='a' MAC='0102'" + k + "<lgvent id='4' name='v' MAC='10'" + k + "<rsmodbus id='5' name='p' MAC='05'" + k
				+ "<rsmodbus id='6' name='q' MAC='05'" + k + "</rsdevices></gd08ac></controllers><properties><object id='c.1.r.5'>"
				+ "<property name='modbustype' value='example'/></object><object id='c.1.r.6'><property name='modbustype' value='example'/>"
				+ "</object></properties></config>");
	}

	@AfterClass
	public static void stop() {
		b.stop();
	}

	@Test
	public void gdFrameChecksumAndAesBlocks() throws Throwable {
		Bus m = new Bus(2);
		((Output) m.to.outputs.get("Text")).setValue("Hello\nWorld\nThree\nFour");
		// The first recorded frame is the display write.
		byte[] f = bytes(m.sent.get(0));
		// "UUUU", to (device MAC), from (master), whole AES blocks: [seq][1+64]['P'][text] padded to 80, checksum
		assertEquals("55 55 55 55 00 00 00 00 00 06 00 00 00 00 00 00", hex(Arrays.copyOf(f, 16)));
		// 4 sync bytes + 6 destination + 6 source + 80 AES bytes (five 16-byte blocks) + 1
		// checksum = 97.
		assertEquals(4 + 6 + 6 + 80 + 1, f.length);
		int sum = 0;
		// The sum runs from index 10 (the source address) through the checksum byte itself, and
		// its low byte must be zero.
		for (int i = 10; i < f.length; i++)
			sum += f[i];
		assertEquals(0, sum & 0xFF);
		// The encrypted part starts at index 16, after the sync, destination and source fields.
		byte[] p = aes(Cipher.DECRYPT_MODE, f, 16, 80);
		assertEquals(65, p[1]);
		// Rows come out in the order 1, 3, 2, 4: the input's second line, World, lands in the
		// third row. Each row is padded with spaces to 16 characters, giving the 64 text bytes.
		assertEquals("PHello           Three           World           Four            ", new String(p, 2, 65));

		// MAC[0] bit 0x80: plain block, the master's address carries the bit; the answer's block at 16, device MAC at 10
		Bus d = new Bus(1);
		d.answer = q -> {
			// The reply's destination is the request's source (bytes 10 to 15), and its source is
			// the device MAC with 0x80. It echoes request byte 16, hex characters 48 to 50, as its
			// sequence byte.
			byte[] r = bytes("55 55 55 55 " + hex(Arrays.copyOfRange(q, 10, 16)) + " 80 00 00 00 00 02 " + hex(q).substring(48, 50)
					+ " 03 73 05 02 00 00 00 00 00 00 00 00 00 00 00 00");
			// r[32] starts at 0 and has bytes 10 to 31 subtracted from it, so bytes 10 through 32
			// sum to zero mod 256, the same rule the outgoing frame keeps.
			for (int i = 10; i < 32; i++)
				r[32] -= r[i];
			return r;
		};
		d.to.query();
		// With the plain bit set, the request's source address starts with 80 and the payload is
		// sent unencrypted. That leaves command byte 73 readable at byte 18 (hex characters 54 to
		// 56).
		assertEquals("55 55 55 55 80 00 00 00 00 02 80 00 00 00 00 00", d.sent.get(0).substring(0, 47));
		assertEquals("73", d.sent.get(0).substring(54, 56));
		assertEquals("1.0 0.0 1.0 1.0", d.to.inputs.get("1").dState + " " + d.to.inputs.get("2").dState + " "
				+ d.to.inputs.get("3").dState + " " + d.to.inputs.get("10").dState);
	}

	@Test
	public void ac208AndLgChecksums() throws Throwable {
		Bus a = new Bus(3);
		// The answer's last byte is its checksum.
		a.answer = q -> bytes("a0 02 01 15 fe 18 16 41");
		a.to.query();
		assertEquals("a0 02 01 00 00 00 00 06", a.sent.get(0));
		assertEquals(20.0, a.to.inputs.get("T ambient").dState, 0); // 0x16 + calibration -2
		assertEquals(1.0, a.to.outputs.get("Off/on").dState, 0);
		// The same answer with 16 changed to 17 and the checksum left as it was must be rejected.
		assertFalse(a.to.receive(bytes("a0 02 01 15 fe 18 17 41")));

		Bus v = new Bus(4);
		v.answer = q -> bytes("0a 05 a0 70 10 00 23 80 00 27");
		v.to.query();
		assertEquals("80 70 a0 10 00 00 00 f5", v.sent.get(0));
		assertEquals("1.0 1.0 2.0 3.0 1.0", v.to.outputs.get("On/off").dState + " " + v.to.outputs.get("Lock").dState + " "
				+ v.to.outputs.get("Fan speed").dState + " " + v.to.outputs.get("Mode").dState + " " + v.to.outputs.get("Heater").dState);
		// The 10 is changed to 11 without updating the final checksum byte, so receive must return
		// false.
		assertFalse(v.to.receive(bytes("0a 05 a0 70 11 00 23 80 00 27")));
	}

	@Test
	public void modbusCrc16AndRegisterMapping() throws Throwable {
		Bus m = new Bus(5);
		// Answers by Modbus function code. Code 4 (read input registers) and code 3 (read holding
		// registers) get fixed replies; any other code gets exception reply 0x85 with code 02.
		m.answer = q -> q[1] == 4 ? bytes("05 04 08 41 9a 00 00 00 37 00 03 3f 07") : q[1] == 3 ? bytes("05 03 04 00 01 00 00 ee 33")
				: bytes("05 85 02 82 90");
		m.to.query();
		// The poll reads four input registers from 0 and two holding registers from 0x10. Each
		// frame ends in its CRC16, low byte first.
		assertEquals("[05 04 00 00 00 04 f0 4d, 05 03 00 10 00 02 c4 4a]", m.sent.toString());
		// Registers 41 9a 00 00 form the float 19.25, 0x0037 gives Humidity 55, and holding
		// register 0x10 = 1 sets Pump.
		assertEquals("19.25 55.0 1.0 1.0 0.0", m.to.inputs.get("Temperature").dState + " " + m.to.inputs.get("Humidity").dState + " "
				+ m.to.inputs.get("Alarm").dState + " " + m.to.outputs.get("Pump").dState + " " + m.to.outputs.get("Fan").dState);
		// Now only frames whose byte 2 is 0 get the exception reply, and the Fan write to 0x0011
		// is one of them.
		m.answer = q -> q[2] == 0 ? bytes("05 85 02 82 90") : null;
		try {
			((Output) m.to.outputs.get("Fan")).setValue("0");
			fail("exception answer taken");
		} catch (RuntimeException e) {
			assertEquals("Exception 5", e.getMessage());
		}
		// Fan is written with function 5 (write single coil) at address 0x11 with value 0000.
		assertEquals("05 05 00 11 00 00 9c 4b", m.sent.lastElement());
	}

	@Test
	public void modbusClientCommandWaitsForPolling() throws Throwable {
		Bus m = new Bus(5);
		final MemoryStream[] reply = new MemoryStream[1];
		final Thread client = new Thread(() -> {
			// The client's command is built from Boards.to, byte 50 and the raw bytes 03 00 02 00
			// 01, then sent with b.request.
			MemoryStream r = Boards.to(1, 160, 5);
			r.writeByte(50);
			r.writeByteArray(bytes("03 00 02 00 01"));
			try { reply[0] = b.request(r); } catch (Throwable t) { }
		});
		m.answer = q -> {
			if (q[1] == 4) { // the client's command comes in while the poll waits for this answer
				client.start();
				// Holds the poll's answer back for up to 400 ms. The wait ends early once a second
				// frame has been recorded.
				for (int i = 0; i < 40 && m.sent.size() < 2; i++)
					try { Thread.sleep(10); } catch (InterruptedException e) { }
				return bytes("05 04 08 41 9a 00 00 00 37 00 03 3f 07");
			}
			// q[3] == 0x10 picks the poll's holding-register read. Any other frame, such as the
			// client's read at address 2, gets a one-register reply of 0007.
			return q[3] == 0x10 ? bytes("05 03 04 00 01 00 00 ee 33") : bytes("05 03 02 00 07 08 46");
		};
		m.to.query();
		client.join();
		assertEquals("19.25 55.0 1.0", m.to.inputs.get("Temperature").dState + " " + m.to.inputs.get("Humidity").dState + " "
				+ m.to.inputs.get("Alarm").dState);
		// The reply carries status byte 1 and then the raw answer frame for the client's command.
		assertEquals(1, reply[0].readByte());
		assertEquals("05 03 02 00 07 08 46", hex(reply[0].readBytes()));
	}

	@Test
	public void modbusTypeChangedAgain() throws Throwable {
		// A second definition, level, maps one word input at address 5 that is read with function
		// 4.
		Files.writeString(new File(dir, "modbus/level.xml").toPath(), "<modbus><inputs>"
				+ "<input name='Level' address='5' command='4' valuetype='word' type='analog'/></inputs></modbus>");
		Bus m = new Bus(6);
		m.answer = q -> bytes("05 04 02 00 2a c9 2f");
		// Device 6 switches from example to level while running. After propertiesChanged, the poll
		// sends only the single read of register 5.
		m.to.properties.add("modbustype", "level");
		m.to.propertiesChanged();
		m.to.query();
		assertEquals("[05 04 00 05 00 01 20 4f]", m.sent.toString());
		// Register value 0x002a is 42.
		assertEquals(42, m.to.inputs.get("Level").dState, 0);
	}

	@Test
	public void savedDevicesLoadAgain() throws Throwable {
		// Saves the live configuration, then loads a separate ServerConfiguration from the same
		// directory.
		b.cfg.saveToXML((org.w3c.dom.Element) null);
		ServerConfiguration c = new ServerConfiguration(dir, new Context(Context.TYPE_SERVER, null));
		RSDevices l = ((Controller) c.ctrls.getByID(1)).rsdevices;
		assertEquals("000000000006 " + KEY, l.getByID(2).getMAC() + " " + l.getByID(2).getAuthKey());
		String n = l.getByID(5).properties.getValue("modbustype");
		for (InputOutput io : l.getByID(5).inputs.getList())
			n += " " + io.getName();
		// Device 5 keeps its modbustype, and its inputs come back in the order of the example
		// definition.
		assertEquals("example Temperature Humidity Alarm", n);
	}
}
