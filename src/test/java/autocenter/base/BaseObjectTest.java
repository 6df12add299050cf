/*
 * Loads a small server configuration from a temporary config.xml and checks object creation, XML
 * round trips, id numbering, stream symmetry and paths. The list commands are checked through
 * requests fed straight into the controllers list, and pushed notifications are checked through a
 * real socket.
 */
package autocenter.base;

import static org.junit.Assert.*;

import autocenter.devices.Device;
import autocenter.devices.Dummy;
import autocenter.inout.InputOutput;
import autocenter.inout.inputs.OnOffInput;
import autocenter.inout.inputs.TemperatureInput;
import autocenter.inout.outputs.DiscreteOutput;
import autocenter.inout.outputs.OnOffOutput;
import autocenter.server.ClientSenderThread;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;

/** The BaseObject and BaseList rules the server's jobs rest on, through a server configuration. */
public class BaseObjectTest {
	/**
	 * One Dummy controller with inputs and outputs of different types, and one user; the tag names
	 * choose the item classes.
	 */
	static final String CONFIG = "<config><controllers>"
			+ "<dummy id='1' name='Room' monitor='false'>"
			+ "<inputs><onoffinput id='1' name='Door'/><temperatureinput id='2' name='T1'/></inputs>"
			+ "<outputs><onoffoutput id='1' name='Relay'/><discreteoutput id='2' name='Mode'/></outputs>"
			+ "</dummy></controllers>"
			+ "<users><user id='3' szName='Ann' szUsername='ann'/></users></config>";

	File dir;
	ServerConfiguration cfg;

	@Before
	public void setUp() throws Throwable {
		dir = Files.createTempDirectory("base").toFile();
		FileOutputStream f = new FileOutputStream(new File(dir, "config.xml"));
		f.write(CONFIG.getBytes("UTF-8"));
		f.close();
		cfg = new ServerConfiguration(dir, new Context(Context.TYPE_SERVER, null));
	}

	@Test
	public void createRunsInitAfterFieldInitialisers() {
		// create sets the parent link but doesn't add the object to that list.
		Dummy d = BaseObject.create(Dummy.class, cfg.ctx, cfg.ctrls);
		assertSame(cfg.ctrls, d.parent);
		assertNotNull(d.getInputs());
		assertEquals("Not monitored", d.getStatus());
		assertFalse(cfg.ctrls.items.contains(d));
	}

	@Test
	public void xmlKeepsItemsOfSeveralTypesAndPersistFields() throws Throwable {
		Device d = cfg.ctrls.getByID(1);
		assertTrue(d instanceof Dummy);
		assertTrue(d.getInputs().getByID(1) instanceof OnOffInput);
		assertTrue(d.getInputs().getByID(2) instanceof TemperatureInput);
		assertTrue(d.getOutputs().getByID(2) instanceof DiscreteOutput);
		assertEquals("ann", cfg.users.getByID(3).getUsername());

		// The configuration writes itself back, and a fresh one is then loaded from the same
		// directory.
		cfg.saveToXML((org.w3c.dom.Element) null);
		ServerConfiguration again = new ServerConfiguration(dir, new Context(Context.TYPE_SERVER, null));
		Device d2 = again.ctrls.getByID(1);
		assertEquals("Room", d2.getName());
		assertEquals("Relay", d2.getOutputs().getByID(1).getName());
		assertTrue(d2.getOutputs().getByID(1) instanceof OnOffOutput);
		assertEquals("Ann", again.users.getByID(3).getName());
		assertEquals(1, again.ctrls.items.size());
	}

	@Test
	public void addNumbersItemsWithoutId() {
		assertEquals(8, cfg.perms.items.size());
		// The eighth item has id 8, since add numbers an item without an id one above the highest
		// present.
		assertEquals(8, cfg.perms.items.get(7).getID());
	}

	@Test
	public void serializeAndDeserializeAreSymmetric() throws Throwable {
		InputOutput io = cfg.ctrls.getByID(1).getInputs().getByID(2);
		MemoryStream m = new MemoryStream();
		io.serialize(m);
		m.rewind();
		TemperatureInput copy = BaseObject.create(TemperatureInput.class, cfg.ctx, null);
		copy.deserialize(m);
		assertEquals(2, copy.getID());
		assertEquals("T1", copy.getName());
	}

	@Test
	public void streamStringsAndEndOfData() throws Throwable {
		MemoryStream m = new MemoryStream();
		m.writeString("a\uD83D\uDE00b"); // a character outside the basic plane
		m.writeInt(7);
		m.rewind();
		// A character outside the basic plane comes back as a single ?, and the int written after
		// it still reads 7.
		assertEquals("a?b", m.readString());
		assertEquals(7, m.readInt());

		m = new MemoryStream();
		m.limit(3);
		m.put(new byte[] { 1, 2, 3 }, 0, 3);
		m.rewind();
		byte[] b = new byte[4];
		// Only 3 bytes are available, so the first read returns 3 and the next returns -1 for end
		// of data.
		assertEquals(3, m.read(b));
		assertEquals(-1, m.read(b));
	}

	@Test
	public void pathsLeadBackToTheirObjects() {
		InputOutput io = cfg.ctrls.getByID(1).getInputs().getByID(2);
		assertEquals("c.1.i.2", io.getPath());
		assertSame(io, cfg.getFromPath("c.1.i.2"));
		// An unknown id or an unknown first segment gives null rather than an exception.
		assertNull(cfg.getFromPath("c.1.i.9"));
		assertNull(cfg.getFromPath("x.1"));
	}

	/** Runs one request on the server side and returns the reply. */
	private MemoryStream request(Context ctx, byte... cmd) throws Throwable {
		ctx.memin = new MemoryStream();
		// The request is limited to its own length, so reading can't run past it.
		ctx.memin.write(cmd);
		ctx.memin.limit(cmd.length);
		ctx.memin.rewind();
		ctx.startSend(); // as the server does: notifications wait for the reply
		MemoryStream r = new MemoryStream();
		try {
			// The first byte is the list's address byte; the rest goes to the list's netCommand.
			assertEquals(131, ctx.readByte());
			cfg.ctrls.netCommand(ctx, cfg.ctrls);
			// Only the bytes written so far are copied as the reply.
			r.write(bytes(ctx.memout));
			r.rewind();
		} finally {
			ctx.writeReset();
			ctx.endSend(false, true);
		}
		return r;
	}

	private static byte[] bytes(MemoryStream m) {
		byte[] b = new byte[m.position()];
		// A duplicate is read, so the stream's own position is left alone.
		ByteBuffer d = m.buf.duplicate();
		d.rewind();
		d.get(b);
		return b;
	}

	@Test
	public void listCommandsAnswerAllItemsAndItemCommands() throws Throwable {
		Context ctx = new Context(Context.TYPE_SERVER, cfg);
		MemoryStream r = request(ctx, (byte) 131, (byte) 1);
		assertEquals(1, r.readByte());
		// A count of 1, then the item: its type byte, id 1 and name.
		assertEquals(1, r.readInt());
		assertEquals(9, r.readByte()); // Dummy's place in Controllers' item types
		assertEquals(1, r.readInt());
		assertEquals("Room", r.readString());

		// [2][id] then the device's own command 7 (status)
		r = request(ctx, (byte) 131, (byte) 2, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 7);
		assertEquals(1, r.readByte());
		assertEquals(131, r.readByte());

		try {
			// The id is four little-endian bytes, so 5, 0, 0, 0 names item 5, which doesn't exist,
			// and the server throws.
			request(ctx, (byte) 131, (byte) 2, (byte) 5, (byte) 0, (byte) 0, (byte) 0, (byte) 7);
			fail("unknown id");
		} catch (Throwable t) {
			assertTrue(t.getMessage().contains("not found"));
		}
	}

	@Test
	public void subscribedListenerGetsStateThenChanges() throws Throwable {
		// A real socket pair lets the sender thread write pushed frames that the test reads from
		// the client end.
		ServerSocket ss = new ServerSocket(0);
		Socket client = new Socket("127.0.0.1", ss.getLocalPort());
		Context ctx = new Context(Context.TYPE_SERVER, cfg);
		ctx.s = ss.accept();
		ctx.sender = new ClientSenderThread(cfg.ctx.log, ctx, 1);
		try {
			// [131][2][1] device 1, [151] inputs, [2][2] input 2, [12] subscribe
			MemoryStream r = request(ctx, (byte) 131, (byte) 2, (byte) 1, (byte) 0, (byte) 0, (byte) 0,
					(byte) 151, (byte) 2, (byte) 2, (byte) 0, (byte) 0, (byte) 0, (byte) 12);
			assertEquals(1, r.readByte());
			InputOutput io = cfg.ctrls.getByID(1).getInputs().getByID(2);
			assertTrue(io.notifyList.contains(ctx.sender));

			DataInputStream in = new DataInputStream(client.getInputStream());
			ByteBuffer full = frame(in);
			// The address takes 12 bytes (131, 2, four id bytes, 151, 2 and four more), so byte 12
			// is the command code.
			assertEquals(3, full.get(12)); // full state after the address
			assertEquals(7, frame(in).get(12)); // then the status

			io.stateInput(21.5);
			ByteBuffer change = frame(in);
			assertEquals(7, change.get(12));
			// The payload starts at 13, after the code; the first double is skipped and the second
			// holds the new value.
			change.position(13);
			change.getDouble();
			assertEquals(21.5, change.getDouble(), 0);
		} finally {
			ctx.sender.push(1);
			client.close();
			ss.close();
		}
	}

	private static ByteBuffer frame(DataInputStream in) throws Throwable {
		byte[] len = new byte[4];
		in.readFully(len);
		// Each frame is a 4-byte little-endian length, a marker byte of 0, then that many bytes.
		int n = ByteBuffer.wrap(len).order(ByteOrder.LITTLE_ENDIAN).getInt();
		assertEquals(0, in.readByte()); // a notification, not a response
		byte[] b = new byte[n];
		in.readFully(b);
		return ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
	}
}
