/*
 * Serves as the meter-account program, run in a child JVM, and as the tests that drive it. main()
 * fills in an account, attaches a listener that prints EVENT lines and returns. Each test starts a
 * ServerFixture in this JVM, runs the relay from its source file and waits for "Relay listening"
 * before starting the client. The client is given the relay's hosts file and trust store on its
 * command line. The tests read the client's output with waitFor, so they depend on the exact EVENT
 * text.
 */
package autocenter.client;

import static org.junit.Assert.fail;

import autocenter.base.ClientConfiguration;
import autocenter.base.ConnectionNotify;
import autocenter.server.ServerFixture;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;

/**
 * Job S16: a meter account reaches the server through the relay stand-in (stubs/relay) over TLS,
 * logs in with 167 and reconnects after a drop. The account runs in a JVM of its own, started as
 * the README says, since the host name setting is read when the JVM starts.
 */
public class MeterAccountJobTest {
	public static void main(String[] a) throws Throwable {
		ClientConfiguration.MeterAccount ma = new ClientConfiguration.MeterAccount();
		ma.user = "bob";
		// The refused-login test passes "wrong" here; with no argument the account uses "secret".
		ma.password = a.length > 0 ? a[0] : "secret";
		ma.site = "home";
		ma.attach(new ConnectionNotify() {
			public void connected(ClientConfiguration cfg, Object data) {
				try {
					// Each connect reloads the controllers, then prints the user name and the
					// first controller name; the success test expects "Bob D1". An exception is
					// printed instead, so the EVENT line never appears and waitFor fails.
					cfg.ctrls.loadFromNetwork();
					System.out.println("EVENT connected " + cfg.ctx.user.getName() + " " + cfg.ctrls.items.get(0).getName());
				} catch (Throwable t) {
					t.printStackTrace();
				}
			}

			public void disconnected(ClientConfiguration cfg, Object data) {
				System.out.println("EVENT disconnected");
			}
		}, null);
	}

	/**
	 * Unlike the service test's helper, this adds no classpath or main class; a caller gives
	 * either -cp and a class or a single .java file for the launcher to run.
	 */
	static Process java(String... args) throws Throwable {
		String[] cmd = new String[args.length + 1];
		cmd[0] = System.getProperty("java.home") + "/bin/java";
		System.arraycopy(args, 0, cmd, 1, args.length);
		return new ProcessBuilder(cmd).redirectErrorStream(true).start();
	}

	static BufferedReader out(Process p) {
		return new BufferedReader(new InputStreamReader(p.getInputStream()));
	}

	/**
	 * Lines must start with the marker, so indented or prefixed text does not match.
	 */
	static void waitFor(BufferedReader in, String sz) throws Throwable {
		for (String l; (l = in.readLine()) != null;)
			if (l.startsWith(sz))
				return;
		fail("no " + sz);
	}

	@Test(timeout = 60000)
	public void aRefusedLoginClosesItsConnection() throws Throwable {
		ServerFixture srv = new ServerFixture();
		// client stays null until it has started, so the finally block can tell whether to stop
		// it.
		Process relay = java("stubs/relay/Relay.java"), client = null;
		try {
			waitFor(out(relay), "Relay listening");
			client = java("-Djdk.net.hosts.file=stubs/relay/hosts", "-Djavax.net.ssl.trustStore=stubs/relay/relay-trust.p12",
					"-Djavax.net.ssl.trustStorePassword=changeit", "-cp", System.getProperty("java.class.path"), MeterAccountJobTest.class.getName(), "wrong");
			// The TimerTask needs a variable that is not reassigned, hence this copy. After 20 s
			// the daemon timer kills the client, which ends its output, so a client that kept the
			// connection fails on "no [Client ] stopped" instead of running into the 60 s timeout.
			Process p = client; // its output ends if the connection is kept
			new java.util.Timer(true).schedule(new java.util.TimerTask() { public void run() { p.destroy(); } }, 20000);
			waitFor(out(client), "[Client ] stopped");
		} finally {
			relay.destroyForcibly().waitFor();
			if (client != null)
				client.destroyForcibly().waitFor();
			srv.stop();
		}
	}

	@Test(timeout = 60000)
	public void meterAccountLogsInThroughTheRelayAndReconnects() throws Throwable {
		ServerFixture srv = new ServerFixture();
		Process relay = java("stubs/relay/Relay.java"), client = null;
		try {
			waitFor(out(relay), "Relay listening");
			client = java("-Djdk.net.hosts.file=stubs/relay/hosts", "-Djavax.net.ssl.trustStore=stubs/relay/relay-trust.p12",
					"-Djavax.net.ssl.trustStorePassword=changeit", "-cp", System.getProperty("java.class.path"), MeterAccountJobTest.class.getName());
			BufferedReader events = out(client);
			waitFor(events, "EVENT connected Bob D1");
			// Killing the relay drops the client's connection; the client must report the drop and
			// reconnect by itself once a new relay is started.
			relay.destroy();
			waitFor(events, "EVENT disconnected");
			// The new relay replaces the variable, so the finally block kills this second one.
			relay = java("stubs/relay/Relay.java");
			waitFor(events, "EVENT connected Bob D1");
		} finally {
			relay.destroyForcibly();
			if (client != null)
				client.destroyForcibly();
			srv.stop();
		}
	}
}
