/*
 * Shares one server fixture and one logged-in client across the class, with the first controller's
 * inputs and outputs loaded up front, plus the server-side device sd to compare with. Most tests
 * work through the client objects; framesAnswerInOrderWithStatusBytes talks to port 2020 with raw
 * frames: a little-endian int payload length, a flag byte (0 request, 1 response), then the
 * payload, whose first reply byte is a status. Seen records which objects a notification reached
 * so tests can poll for them. Tests that add items on the server remove them in finally, so the
 * next test sees the same single device output and user.
 */
package autocenter.server;

import static autocenter.server.ServerFixture.await;
import static org.junit.Assert.*;

import autocenter.Version;
import autocenter.base.BaseObject;
import autocenter.base.ClientConfiguration;
import autocenter.base.Context;
import autocenter.base.INotify;
import autocenter.base.ServerConfiguration;
import autocenter.devices.Device;
import autocenter.devices.Dummy;
import autocenter.inout.InputOutput;
import autocenter.inout.outputs.OnOffOutput;
import autocenter.scripting.ClientScript;
import autocenter.scripting.Script;
import autocenter.security.User;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Job S3 (a client of the TCP protocol on 2020) and the protocol rules it rests on. */
public class ClientProtocolJobTest {
	static ServerFixture srv;
	static ClientConfiguration c;
	/**
	 * The server's own device with id 1, used to set and read states directly on the server side.
	 */
	static Device sd;

	@BeforeClass
	public static void start() throws Throwable {
		srv = new ServerFixture();
		sd = srv.cfg.ctrls.getByID(1);
		c = srv.client();
		assertTrue(c.authenticate("bob", "secret"));
		c.ctrls.loadFromNetwork();
		c.ctrls.getList().get(0).outputs.loadFromNetwork();
		c.ctrls.getList().get(0).inputs.loadFromNetwork();
	}

	@AfterClass
	public static void stop() throws Throwable {
		srv.stop();
	}

	/**
	 * Synchronized because notifications arrive on the client thread while tests read on theirs;
	 * notify returns add's result, true for a list.
	 */
	static class Seen extends ArrayList<BaseObject> implements INotify {
		public synchronized boolean notify(BaseObject o, ByteBuffer b) {
			return add(o);
		}

		public synchronized boolean contains(Object o) {
			return super.contains(o);
		}

		public void added(BaseObject o) {
		}
	}

	@Test
	public void clientLogsInListsDrivesOutputsSeesInputsAndSaves() throws Throwable {
		ClientConfiguration c = srv.client();
		assertEquals(Version.code, c.getVersion());
		assertFalse(c.authenticate("bob", "wrong"));
		// admin/admin is refused once users exist, unlike the user-less case tested below.
		assertFalse(c.authenticate("admin", "admin"));
		assertTrue(c.authenticate("bob", "secret"));
		assertEquals("Bob", c.ctx.user.getName());

		c.ctrls.loadFromNetwork();
		Device d = c.ctrls.getList().get(0);
		assertTrue(d instanceof Dummy);
		d.loadProperties();
		d.inputs.loadFromNetwork();
		d.outputs.loadFromNetwork();
		InputOutput in = d.inputs.getList().get(0);
		OnOffOutput o = (OnOffOutput) d.outputs.getList().get(0);
		assertEquals("IN1", in.getName());
		assertEquals("RL1", o.getName());
		c.scripts.loadFromNetwork();
		assertEquals("loop", c.scripts.getList().get(0).getName());
		c.clientscripts.loadFromNetwork();
		assertEquals("lights", c.clientscripts.getList().get(0).getName());
		c.users.loadFromNetwork();
		assertEquals("Bob", c.users.getList().get(0).getName());
		c.perms.loadFromNetwork();
		assertEquals("Edit users", c.perms.getByID(8).getName());
		c.ctx.log.loadFromNetwork();
		// Loaded twice; a set of the items must be as large as the list, so the second load added
		// no duplicates.
		c.ctx.log.loadFromNetwork();
		assertTrue(c.ctx.log.items.size() > 1);
		assertEquals(c.ctx.log.items.size(), new java.util.HashSet<Object>(c.ctx.log.items).size());

		Seen seen = new Seen();
		in.addNotify(seen);
		o.addNotify(seen);
		InputOutput so = sd.getOutputs().getByID(1), si = sd.getInputs().getByID(1);
		o.setOutput();
		// The server output changes before the call returns; the client copy o only follows once
		// its notification arrives, hence await.
		assertEquals(1, so.dState, 0);
		await(() -> o.dState == 1);
		o.clearOutput();
		assertEquals(0, so.dState, 0);
		await(() -> o.dSetState == 0);
		o.toggleOutput();
		assertEquals(1, so.dState, 0);
		// The opposite of the current input state, so a change always happens: 0 gives 1, 1 gives
		// 0.
		double v = 1 - si.dState;
		si.stateInput(v);
		await(() -> in.dState == v);

		File f = new File(srv.dir, "config.xml");
		// Deleting config.xml first means its content after command 3 can only come from the
		// server saving it.
		f.delete();
		c.ctx.startSend();
		c.ctx.writeByte(3);
		c.ctx.endSendWaitResponse();
		assertTrue(Files.readString(f.toPath()).contains("szUsername=\"bob\""));
	}

	@Test
	public void passwordsStayOnTheServer() throws Throwable {
		srv.cfg.users.add(User.create(srv.cfg.ctx, srv.cfg.users, "Carol", "carol", "pw"));
		try {
			ClientConfiguration c = srv.client();
			assertTrue(c.authenticate("carol", "pw"));
			// The password comes back empty, both for the logged-in user and in the user list.
			assertEquals("", c.ctx.user.getPassword());
			c.users.loadFromNetwork();
			assertEquals("", c.users.getList().get(1).getPassword());
		} finally {
			// Carol sits at index 1 after Bob; removing her leaves the shared server with one
			// user.
			srv.cfg.users.items.remove(1);
		}
	}

	@Test
	public void clientScriptWithFilesInFoldersIsUnpacked() throws Throwable {
		File f = new File(srv.dir, "ClientScripts/pics.zip");
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f));
		z.putNextEntry(new ZipEntry("pics.js"));
		z.putNextEntry(new ZipEntry("img/a.txt")); // no entry of its own for img/
		z.write("a".getBytes());
		z.close();
		ClientScript ss = srv.cfg.clientscripts.create(srv.cfg.ctx, "pics");
		try {
			c.clientscripts.loadFromNetwork();
			ClientScript s = c.clientscripts.get("pics");
			s.loadFromNetwork();
			assertEquals("a", Files.readString(new File(s.getFolder(), "img/a.txt").toPath()));
		} finally {
			srv.cfg.clientscripts.items.remove(ss);
			f.delete();
		}
	}

	@Test
	public void withoutUsersOnlyAdminAdminLogsIn() throws Throwable {
		// A new empty folder holds no config, so there are no users.
		ServerConfiguration cfg = new ServerConfiguration(Files.createTempDirectory("srv").toFile(), new Context(Context.TYPE_SERVER, null));
		assertNotNull(cfg.users.auth("admin", "admin"));
		assertNull(cfg.users.auth("admin", "secret"));
	}

	static void send(OutputStream out, byte... b) throws Throwable {
		// Example: send(out, 157) writes 01 00 00 00, flag 00, then 9D.
		out.write(ByteBuffer.allocate(5 + b.length).order(ByteOrder.LITTLE_ENDIAN).putInt(b.length).put((byte) 0).put(b).array());
	}

	/** The payload of the next frame, which must be flagged as a response. */
	static ByteBuffer reply(DataInputStream in) throws Throwable {
		byte[] h = new byte[5];
		in.readFully(h);
		// The fifth header byte is the flag; 1 marks a response.
		assertEquals(1, h[4]);
		byte[] p = new byte[ByteBuffer.wrap(h).order(ByteOrder.LITTLE_ENDIAN).getInt()];
		in.readFully(p);
		return ByteBuffer.wrap(p).order(ByteOrder.LITTLE_ENDIAN);
	}

	/**
	 * An int length, then that many bytes, decoded with the platform charset.
	 */
	static String string(ByteBuffer b) {
		byte[] s = new byte[b.getInt()];
		b.get(s);
		return new String(s);
	}

	@Test
	public void framesAnswerInOrderWithStatusBytes() throws Throwable {
		try (Socket s = new Socket("127.0.0.1", 2020)) {
			s.setSoTimeout(5000);
			DataInputStream in = new DataInputStream(s.getInputStream());
			OutputStream out = s.getOutputStream();
			// All four frames go out before any read, so the replies must come back in the same
			// order: 148 with 1 gives status 1 and the version, 200 is unknown and gets status 3,
			// 131 names missing item 9, 157 gives status 1 and no payload.
			send(out, (byte) 148, (byte) 1);
			send(out, (byte) 200);
			send(out, (byte) 131, (byte) 2, (byte) 9, (byte) 0, (byte) 0, (byte) 0, (byte) 7);
			send(out, (byte) 157);
			ByteBuffer r = reply(in);
			assertEquals(1, r.get());
			assertEquals(Version.code, string(r));
			r = reply(in);
			assertEquals(3, r.get());
			assertTrue(string(r).contains("Unsupported command"));
			r = reply(in);
			assertEquals(3, r.get());
			assertTrue(string(r).contains("Item not found: 9"));
			r = reply(in);
			assertEquals(1, r.get());
			assertFalse(r.hasRemaining());
		}
	}

	@Test
	public void responseNotWaitedForIsNotReadAsACommand() throws Throwable {
		Seen seen = new Seen();
		InputOutput in = c.ctrls.getList().get(0).inputs.getList().get(0);
		in.addNotify(seen);
		in.removeNotify(seen); // 13 sent without waiting: its reply [1] is dropped
		// If the dropped reply were taken as a command or as getVersion's answer, this check would
		// fail.
		assertEquals(Version.code, c.getVersion());
	}

	@Test
	public void reloadKeepsObjectsByIdAndFollowsTheServer() throws Throwable {
		Device d = c.ctrls.getList().get(0);
		InputOutput o = d.outputs.getList().get(0);
		// Adds RL2 on the server; reloads must keep the same client instances and add RL2 under id
		// 2.
		sd.getOutputs().add(OnOffOutput.create(OnOffOutput.class, srv.cfg.ctx, sd.getOutputs(), "RL2", sd));
		try {
			c.ctrls.loadFromNetwork();
			assertSame(d, c.ctrls.getList().get(0));
			d.outputs.loadFromNetwork();
			assertSame(o, d.outputs.getList().get(0));
			assertEquals("RL2", d.outputs.getByID(2).getName());
		} finally {
			sd.getOutputs().items.remove(1);
		}
		// After removal on the server, a reload must drop RL2 again.
		d.outputs.loadFromNetwork();
		assertEquals(1, d.outputs.items.size());
	}

	@Test
	public void notificationsReachTheAddressedObjectAndListListeners() throws Throwable {
		Device d = c.ctrls.getList().get(0);
		Seen seen = new Seen();
		// The listener sits on the input list, not the input, yet must hear of the input's change.
		d.inputs.addNotify(seen);
		InputOutput in = d.inputs.getList().get(0);
		sd.getInputs().getByID(1).stateInput(in.dState == 1 ? 0 : 1);
		await(() -> seen.contains(in));

		c.scripts.loadFromNetwork();
		Script s = c.scripts.getList().get(0);
		s.addNotify(seen);
		// Changed on the server only; the client script's status must follow through a
		// notification.
		srv.cfg.scripts.getByID(1).setStatus("Paused");
		await(() -> "Paused".equals(s.szStatus));
	}
}
