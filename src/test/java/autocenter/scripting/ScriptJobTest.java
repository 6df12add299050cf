/*
 * Writes a base folder with a config.xml (HTTP on 26180, controller d1 with input in1 and output
 * out1, script "demo") plus the script source, then drives server scripts. The first test runs the
 * Service in a child JVM and starts and stops the script from its console, over HTTP and from a
 * network client, matching lines of the process output. The other two run a ServerConfiguration
 * in-process and use a parameter's value as a counter of how often script code and change handlers
 * ran.
 */
package autocenter.scripting;

import static org.junit.Assert.*;

import autocenter.base.ClientConfiguration;
import autocenter.base.Context;
import autocenter.base.ServerConfiguration;
import autocenter.client.ClientThread;
import autocenter.client.MessageQueue;
import autocenter.inout.InputOutput;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Test;

/** Job S10: server scripts (Rhino) run, driven from the console, a client and HTTP. */
public class ScriptJobTest {
	/**
	 * Mirrors in1 onto out1 and prints out1's state on each change; after 100 ms it prints the
	 * limit parameter, so "timer 5" or "timer 7" shows which stored value a run picked up.
	 */
	static final String DEMO = "var d = ac.controller('d1'), inp = d.input('in1'), out = d.output('out1');\n"
			+ "params.addParam('limit', '5', '5', 'a limit', 'lim');\n"
			+ "inp.onChange = function(io, v) { if (io.iState) out.SetOutput(); else out.ClearOutput(); writeln('out1=' + out.iState); };\n"
			+ "setTimeout(\"writeln('timer ' + params.getParam('limit').value)\", 100);\n";

	/**
	 * auto becomes the script's autostart attribute; each call gets a new folder.
	 */
	static File base(String script, boolean auto) throws Throwable {
		File dir = Files.createTempDirectory("scr").toFile();
		new File(dir, "Scripts").mkdir();
		Files.write(new File(dir, "config.xml").toPath(), ("<config><http><option name='port' value='26180'/></http>"
				+ "<controllers><dummy id='1' name='d1'><inputs><onoffinput id='1' name='in1'/></inputs>"
				+ "<outputs><onoffoutput id='1' name='out1'/></outputs></dummy></controllers>"
				+ "<scripts><script id='1' name='demo' autostart='" + auto + "'/></scripts></config>").getBytes());
		Files.write(new File(dir, "Scripts/demo.dat").toPath(), script.getBytes());
		return dir;
	}

	/**
	 * Matches against all output read so far, so the text may span lines; fails with the whole
	 * output if the stream ends. readLine blocks, so a hung child is only ended by the killer
	 * thread.
	 */
	static void waitFor(BufferedReader in, String sz) throws Throwable {
		StringBuilder out = new StringBuilder();
		for (String l; (l = in.readLine()) != null;)
			if (out.append(l).append('\n').indexOf(sz) >= 0)
				return;
		fail("no [" + sz + "] in:\n" + out);
	}

	/**
	 * Up to 100 checks 50 ms apart, about 5 s, then one final assertion.
	 */
	static void until(BooleanSupplier b) throws Throwable {
		for (int i = 0; i < 100 && !b.getAsBoolean(); i++)
			Thread.sleep(50);
		assertTrue(b.getAsBoolean());
	}

	static void console(Process p, String sz) throws Throwable {
		p.getOutputStream().write((sz + "\n").getBytes());
		p.getOutputStream().flush();
	}

	static void http(String q) throws Throwable {
		new URL("http://127.0.0.1:26180/?" + q).openStream().readAllBytes();
	}

	@Test
	public void scriptRunsAndIsStartedAndStoppedEverywhere() throws Throwable {
		File dir = base(DEMO, false);
		// The same JVM and class path as the test, so the Service runs from this build.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "autocenter.base.Service", dir.getPath())
				.redirectErrorStream(true).start();
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		// Destroys the child after 60 s at most, which closes its output and unblocks a waitFor
		// stuck in readLine.
		new Thread(() -> {
			try {
				p.waitFor(60, TimeUnit.SECONDS);
			} catch (InterruptedException e) {
			}
			p.destroy();
		}).start();
		ClientThread ct = null;
		try {
			waitFor(in, "Service: Started");
			console(p, "script start");
			waitFor(in, "timer 5");
			// State 1 for controller 1, input 1; the onChange handler then sets out1.
			http("target=c.1.i.1&action=stateFeedback&value=1");
			waitFor(in, "out1=1");

			ClientConfiguration cfg = new ClientConfiguration(dir, new Context(Context.TYPE_CLIENT, null));
			cfg.srv.remoteAddress = "127.0.0.1";
			cfg.srv.remotePort = 2020;
			MessageQueue q = new MessageQueue();
			ct = new ClientThread(cfg, q);
			// The first queue message only comes once the client thread has connected.
			q.getMessage();
			cfg.scripts.loadFromNetwork();
			Script s = cfg.scripts.items.get(0);
			s.readParams();
			assertEquals("5", s.params.getValue("limit"));
			s.params.get("limit").setValue("7");
			s.storeParams();
			// The stored file on the server must hold the new value 7.
			assertTrue(new String(Files.readAllBytes(new File(dir, "Scripts/demo.params.xml").toPath())).contains("value=\"7\""));

			// From here each stop and start goes through a different path, and every start must
			// print "timer 7", the stored value.
			s.stopScript();
			waitFor(in, "[demo]: Stopped");
			http("target=s.1&action=start");
			waitFor(in, "timer 7");
			console(p, "script stop");
			waitFor(in, "[demo]: Stopped");
			s.startScript();
			waitFor(in, "timer 7");
			http("target=s.1&action=stop");
			waitFor(in, "[demo]: Stopped");
		} finally {
			if (ct != null)
				ct.stop();
			p.destroy();
			p.waitFor(10, TimeUnit.SECONDS);
		}
	}

	@Test
	public void restartedScriptGetsEachChangeOnce() throws Throwable {
		// The script sets n to "r" when it loads and appends "x" on each in1 change.
		ServerConfiguration cfg = new ServerConfiguration(base("var p = params.addParam('n', '', '', '', '');\n"
				+ "ac.controller('d1').input('in1').onChange = function(io, v) { p.Value += 'x'; };\np.Value = 'r';\n", true),
				new Context(Context.TYPE_SERVER, null));
		cfg.start();
		Script s = cfg.scripts.items.get(0);
		InputOutput in1 = cfg.ctrls.items.get(0).inputs.items.get(0);
		try {
			until(() -> "r".equals(s.params.getValue("n")));
			s.stopScript();
			// A null st marks the run as ended, so the restart does not overlap the old run.
			until(() -> s.st == null);
			// Clearing n means the next "r" can only come from the new run.
			s.params.get("n").setValue("");
			s.startScript();
			until(() -> "r".equals(s.params.getValue("n")));
			in1.stateInput(1);
			until(() -> s.params.getValue("n").startsWith("rx"));
			// Waits past the first "x", so a handler left from the first run would have added a
			// second one.
			Thread.sleep(300);
			assertEquals("rx", s.params.getValue("n"));
		} finally {
			s.stopScript();
		}
	}

	@Test
	public void scriptStartedRepeatedlyRunsEachTime() throws Throwable {
		// Each run appends one "x" and ends, so 100 starts must leave exactly 100 characters.
		ServerConfiguration cfg = new ServerConfiguration(base("ac.controller('d1');\n"
				+ "var p = params.addParam('n', '', '', '', '');\np.Value += 'x';\n", false), new Context(Context.TYPE_SERVER, null));
		cfg.start();
		Script s = cfg.scripts.items.get(0);
		for (int i = 0; i < 100; i++) {
			s.startScript();
			// Each run must finish before the next start.
			until(() -> s.st == null);
		}
		assertEquals(100, s.params.getValue("n").length());
	}
}
