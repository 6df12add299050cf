package autocenter.devices;

import static org.junit.Assert.assertTrue;

import autocenter.base.Context;
import autocenter.base.MemoryStream;
import autocenter.base.ServerConfiguration;
import autocenter.inout.InputOutput;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

/**
 * Test fixture: a server configuration started in-process as Service starts it, from a
 * config.xml (or one holding just the given controllers) (virtual boards on loopback), without the TCP 2020
 * listener; client-protocol requests go through the same netCommand ClientServerThread calls.
 */
public class Boards {
	public final File dir;
	public final ServerConfiguration cfg;

	public Boards(File dir, String controllers) throws Throwable {
		this.dir = dir;
		if (controllers != null)
			Files.writeString(new File(dir, "config.xml").toPath(),
					controllers.startsWith("<config>") ? controllers : "<config><controllers>" + controllers + "</controllers></config>");
		cfg = new ServerConfiguration(dir, new Context(Context.TYPE_SERVER, null));
		cfg.start();
	}

	public Boards(String controllers) throws Throwable {
		this(Files.createTempDirectory("h4").toFile(), controllers);
	}

	public Device dev(int id) {
		return cfg.ctrls.getByID(id);
	}

	public InputOutput in(int id, String name) {
		return dev(id).inputs.get(name);
	}

	public InputOutput out(int id, String name) {
		return dev(id).outputs.get(name);
	}

	public static void await(String what, Callable<Boolean> c) throws Exception {
		for (int i = 0; i < 150 && !c.call(); i++)
			Thread.sleep(100);
		assertTrue(what, c.call());
	}

	/** One request to the controllers list (client command 131); returns the reply, status byte first. */
	public MemoryStream request(MemoryStream m) throws Throwable {
		Context c = new Context(Context.TYPE_SERVER, cfg);
		m.buf.flip();
		c.memin = m;
		cfg.ctrls.netCommand(c, cfg.ctrls);
		c.memout.buf.flip();
		return c.memout;
	}

	/** A request addressed to device id, then the sub-list/item path: [2][id] per level. */
	public static MemoryStream to(int... ids) {
		MemoryStream m = new MemoryStream();
		for (int i = 0; i < ids.length; i++) {
			if (i > 0)
				m.writeByte(ids[i++]);
			m.writeByte(2);
			m.writeInt(ids[i]);
		}
		return m;
	}

	public void stop() {
		for (Device d : cfg.ctrls.getList())
			d.setMonitor(false);
	}
}
