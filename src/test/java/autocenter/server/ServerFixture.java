package autocenter.server;

import static org.junit.Assert.assertEquals;

import autocenter.base.ClientConfiguration;
import autocenter.base.Context;
import autocenter.base.ServerConfiguration;
import autocenter.client.ClientThread;
import autocenter.client.Message;
import autocenter.client.MessageQueue;
import autocenter.http.HTTPListener;

import java.io.File;
import java.io.FileOutputStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.concurrent.Callable;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Test helper: a server as Service starts one (client listener on 2020, HTTP on 25080) on a new
 * base folder with a Dummy device, a script and a client script, and clients built as the app
 * builds them (TfrmGD14REC.openServer).
 */
public class ServerFixture {
	public static final String CONFIG = "<config><http><option name='port' value='25080'/></http>"
			// password "secret": the hash is MD5 of "52863secret93245"
			+ "<users><user id='1' szName='Bob' szUsername='bob' szHash='07FC4CBA985F31D14C9D01B8A5CA53ED'/></users>"
			+ "<controllers><dummy id='1' name='D1' monitor='true'><inputs><onoffinput id='1' name='IN1'/></inputs>"
			+ "<outputs><onoffoutput id='1' name='RL1'/></outputs></dummy></controllers>"
			+ "<scripts><script id='1' name='loop' autostart='false'/></scripts></config>";
	public final File dir;
	public final ServerConfiguration cfg;
	private final ListenerThread l;
	private final HTTPListener http;
	private final ArrayList<ClientThread> clients = new ArrayList<ClientThread>();

	public ServerFixture() throws Throwable {
		this(CONFIG);
	}

	/** The same on a config.xml of the caller's (it must set the HTTP port). */
	public ServerFixture(String config) throws Throwable {
		dir = Files.createTempDirectory("srv").toFile();
		new File(dir, "Scripts").mkdir();
		new File(dir, "ClientScripts").mkdir();
		Files.writeString(new File(dir, "config.xml").toPath(), config);
		Files.writeString(new File(dir, "Scripts/loop.dat").toPath(), "while (true) sleep(100);");
		zip(new File(dir, "ClientScripts/lights.zip"), "writeln('hi')");
		cfg = new ServerConfiguration(dir, new Context(Context.TYPE_SERVER, null));
		cfg.start();
		l = new ListenerThread(cfg);
		http = new HTTPListener(cfg);
	}

	/** A zip holding lights.js. */
	public static void zip(File f, String js) throws Throwable {
		ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f));
		z.putNextEntry(new ZipEntry("lights.js"));
		z.write(js.getBytes());
		z.close();
	}

	public ClientConfiguration client() throws Throwable {
		ClientConfiguration c = new ClientConfiguration(Files.createTempDirectory("cli").toFile(), new Context(Context.TYPE_CLIENT, null));
		c.srv.remoteAddress = "127.0.0.1";
		c.srv.remotePort = 2020;
		MessageQueue q = new MessageQueue();
		clients.add(new ClientThread(c, q));
		assertEquals(Message.MC_CONNECT, q.getMessage().wparam);
		return c;
	}

	public static void await(Callable<Boolean> c) throws Throwable {
		for (int i = 0; i < 100 && !c.call(); i++)
			Thread.sleep(50);
		assertEquals(true, c.call());
	}

	public void stop() throws Throwable {
		for (ClientThread c : clients)
			c.stop();
		l.stop();
		java.lang.reflect.Field f = HTTPListener.class.getDeclaredField("s");
		f.setAccessible(true);
		((ServerSocket) f.get(http)).close();
	}
}
