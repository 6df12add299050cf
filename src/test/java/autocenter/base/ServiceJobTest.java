/*
 * Runs the server and the NTP client in child JVMs and checks their console output, their sockets
 * and the files they save. java() builds the child command from the current JVM's java binary and
 * classpath and merges its error stream into its output. waitFor() scans that output for a marker
 * line. The service tests write a config.xml into a new temp folder and pass that folder as the
 * only argument, then probe TCP 2020 and the configured HTTP port. The NTP test starts chronyd on
 * loopback port 23123 first and stops it last, so every client run in it queries that local
 * server.
 */
package autocenter.base;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/** Jobs S1 and S2 (the server as started from the README), N1 (NTPClientTest) and S14 against chrony. */
public class ServiceJobTest {

	/**
	 * The first four slots are always java, -cp, the classpath and the first argument. Because
	 * that argument lands right after the classpath, a -D option can be passed there with the real
	 * main class moved into args, as the Sydney run does.
	 */
	static Process java(String main, String... args) throws Throwable {
		String[] cmd = new String[4 + args.length];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		cmd[1] = "-cp";
		cmd[2] = System.getProperty("java.class.path");
		cmd[3] = main;
		System.arraycopy(args, 0, cmd, 4, args.length);
		// With the error stream merged, one reader sees every line the child prints, and the
		// caller has to keep reading it.
		return new ProcessBuilder(cmd).redirectErrorStream(true).start();
	}

	/** Reads lines until one contains sz; all lines read are appended to out. */
	static void waitFor(BufferedReader in, String sz, StringBuilder out) throws Throwable {
		// Matching uses contains, so the marker may sit anywhere in a line; the method returns at
		// the first match and leaves later lines unread for the caller.
		String l;
		while ((l = in.readLine()) != null) {
			out.append(l).append('\n');
			if (l.contains(sz))
				return;
		}
		// This is reached only when the child closes its output, normally by exiting, without
		// printing the marker; the message carries everything read.
		fail("no [" + sz + "] in:\n" + out);
	}

	@Test
	public void serverStartsServesAndSavesOnExit() throws Throwable {
		// The config sets only the HTTP port 23080, so the check after exit shows that the service
		// wrote out sections it was never given.
		File dir = Files.createTempDirectory("srv").toFile();
		FileOutputStream f = new FileOutputStream(new File(dir, "config.xml"));
		f.write("<config><http><option name='port' value='23080'/></http></config>".getBytes());
		f.close();
		Process p = java("autocenter.base.Service", dir.getPath());
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		StringBuilder out = new StringBuilder();
		try {
			// The ports may not be open before this line is logged, so every probe waits for it.
			waitFor(in, "Service: Started", out);
			// A refused connection throws here, which fails the test, so this proves a listener on
			// 2020.
			new Socket("127.0.0.1", 2020).close();
			BufferedReader http = new BufferedReader(new InputStreamReader(
					new URL("http://127.0.0.1:23080/?target=c&action=list&ver=1").openStream()));
			assertEquals("target=c", http.readLine());

			OutputStream console = p.getOutputStream();
			// The commands go to the service console on stdin; exit must end the process within
			// the 10 seconds checked below.
			console.write("persons\nacgroups\naczones\nexit\n".getBytes());
			console.flush();
			assertTrue(p.waitFor(10, TimeUnit.SECONDS));
			// Draining the rest of the output after exit collects the dump lines printed after
			// startup.
			for (String l; (l = in.readLine()) != null;)
				out.append(l).append('\n');
			assertTrue(out.toString(), out.indexOf("Dumping: Persons") > 0 && out.indexOf("Dumping: ACGroups") > 0);
			// The file is read only after the process has ended, so it holds what the service
			// saved on exit.
			String saved = new String(Files.readAllBytes(new File(dir, "config.xml").toPath()));
			assertTrue(saved, saved.contains("<controllers") && saved.contains("<http>"));
		} finally {
			// This runs on failure as well, so no leftover service holds ports 23080 or 2020 for
			// the next test.
			p.destroyForcibly().waitFor();
		}
	}

	@Test
	public void startWithoutFolderSaysSo() throws Throwable {
		try {
			// Called in this JVM with no arguments, and expected to throw rather than exit.
			Service.main(new String[0]);
			fail();
		} catch (RuntimeException e) {
			assertEquals("Expected base path parameter. None given.", e.getMessage());
		}
	}

	@Test
	public void emptyFolderGetsConfigAndClosedConsoleKeepsServing() throws Throwable {
		File dir = Files.createTempDirectory("srv").toFile();
		Process p = java("autocenter.base.Service", dir.getPath());
		BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
		try {
			// Closing stdin before startup checks that the end of console input does not stop the
			// service; it must still be alive 300 ms later and accept on 2020.
			p.getOutputStream().close();
			waitFor(in, "Service: Started", new StringBuilder());
			assertTrue(new File(dir, "config.xml").exists());
			Thread.sleep(300);
			assertTrue(p.isAlive());
			new Socket("127.0.0.1", 2020).close();
		} finally {
			p.destroy();
			p.waitFor(10, TimeUnit.SECONDS);
		}
	}

	@Test
	public void ntpClientTestPrintsServerTimeAndOffset() throws Throwable {
		// The config serves time on port 23123 as a local stratum-8 source for loopback only,
		// turns off the command port and keeps the pid and drift files beside the temp config.
		File conf = File.createTempFile("chrony", ".conf");
		Files.write(conf.toPath(), ("port 23123\nlocal stratum 8\nallow 127.0.0.1\ncmdport 0\n"
				+ "pidfile " + conf.getPath() + ".pid\ndriftfile " + conf.getPath() + ".drift\n").getBytes());
		// -x keeps chronyd from adjusting the system clock and -d keeps it in the foreground, so
		// destroy() can stop it.
		Process chrony = new ProcessBuilder("/usr/sbin/chronyd", "-x", "-d", "-f", conf.getPath())
				.redirectErrorStream(true).start();
		try {
			// A fixed one-second wait stands in for a readiness check while chronyd binds its
			// port.
			Thread.sleep(1000);
			Process p = java("NTPClientTest", "127.0.0.1", "23123");
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			StringBuilder out = new StringBuilder();
			waitFor(in, "NTP Client done", out);
			assertTrue(out.toString(), out.toString().contains("Offset"));
			// in a zone observing daylight saving time (Sydney, from October to April) the offset stays small
			p = java("-Duser.timezone=Australia/Sydney", "NTPClientTest", "127.0.0.1", "23123");
			// If the client does not exit within 10 seconds, o becomes "still running", so the
			// match below fails with that text as its message.
			String o = p.waitFor(10, TimeUnit.SECONDS) ? new String(p.getInputStream().readAllBytes()) : "still running";
			p.destroy();
			// (?s) lets .* span lines; the offset must be an optional minus and one to four digits
			// ending its line, for example "Offset: -37".
			assertTrue(o, o.matches("(?s).*Offset: -?\\d{1,4}\n.*"));
			// a host that can't be resolved is retried; the client does not end
			p = java("NTPClientTest", "nohost.invalid", "23123");
			// The client must still be running after 7 seconds of failed lookups.
			assertFalse(p.waitFor(7, TimeUnit.SECONDS));
			p.destroy();

			// S14: the server's <ntp> options start the same client
			File dir = Files.createTempDirectory("srv").toFile();
			// Port 23123 points the server's own client at the same chronyd; the test passes once
			// the service prints a line containing Offset.
			Files.write(new File(dir, "config.xml").toPath(), ("<config><ntp><option name='host' value='127.0.0.1'/>"
					+ "<option name='port' value='23123'/><option name='minoffset' value='5'/>"
					+ "<option name='period' value='0'/><option name='os' value='1'/></ntp></config>").getBytes());
			Process srv = java("autocenter.base.Service", dir.getPath());
			try {
				waitFor(new BufferedReader(new InputStreamReader(srv.getInputStream())), "Offset", new StringBuilder());
			} finally {
				srv.destroy();
				srv.waitFor(10, TimeUnit.SECONDS);
			}
		} finally {
			// chronyd is stopped only after every client and the service have finished with it.
			chrony.destroy();
			chrony.waitFor();
		}
	}
}
