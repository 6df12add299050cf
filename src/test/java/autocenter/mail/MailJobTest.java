/*
 * Starts a local SMTP server as a Python child process on port 26125 before each test, copies its
 * output into a shared buffer from a reader thread, and destroys it after each test. Each test
 * sends one message through the mail code and polls the buffer until the expected subject line
 * shows. The second test points the global config at 26126, where nothing listens, so its mail
 * only arrives if MailerAX uses its own port.
 */
package autocenter.mail;

import static org.junit.Assert.*;

import autocenter.base.Context;
import autocenter.base.ServerConfiguration;
import autocenter.scripting.MailerAX;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Job S11: mail over SMTP to Debian's aiosmtpd, which prints what it receives. */
public class MailJobTest {
	/**
	 * The %d takes the SMTP port, so one template can name the running server or an unused port.
	 */
	static final String MAILER = "<mailer><option name='mail.smtp.host' value='127.0.0.1'/><option name='mail.smtp.port' value='%d'/></mailer>";
	Process smtp;
	/**
	 * StringBuffer has synchronized methods, which matters because the reader thread appends while
	 * the test thread searches it.
	 */
	final StringBuffer received = new StringBuffer();

	@Before
	public void startSmtp() throws Throwable {
		// -u makes Python's output unbuffered, and the merged error stream means each printed line
		// reaches the reader promptly.
		smtp = new ProcessBuilder("/usr/bin/python3", "-u", "-m", "aiosmtpd", "-n", "-l", "127.0.0.1:26125")
				.redirectErrorStream(true).start();
		new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(smtp.getInputStream()))) {
				for (String l; (l = in.readLine()) != null;)
					received.append(l).append('\n');
			} catch (Throwable t) {
			}
		}).start();
		// Polls until a connection succeeds, 100 ms apart; after about 52 failed tries it
		// rethrows, so setup fails instead of tests mailing to nothing.
		for (int i = 0;; i++)
			try {
				new Socket("127.0.0.1", 26125).close();
				break;
			} catch (Throwable t) {
				if (i > 50)
					throw t;
				Thread.sleep(100);
			}
	}

	@After
	public void stopSmtp() throws Throwable {
		smtp.destroy();
		// Waiting for the process lets it end before the next test's server binds the same port.
		smtp.waitFor();
	}

	void waitReceived(String sz) throws Throwable {
		// Gives up after 100 tries of 100 ms, about 10 s; the assertion message is everything
		// received, so a failure shows what did arrive.
		for (int i = 0; i < 100 && received.indexOf(sz) < 0; i++)
			Thread.sleep(100);
		assertTrue(received.toString(), received.indexOf(sz) >= 0);
	}

	@Test
	public void mailerOptionsSendOverSmtp() throws Throwable {
		File dir = Files.createTempDirectory("mail").toFile();
		Files.write(new File(dir, "config.xml").toPath(), ("<config>" + String.format(MAILER, 26125) + "</config>").getBytes());
		// The configuration is built only for its effect of loading the mailer options.
		new ServerConfiguration(dir, new Context(Context.TYPE_SERVER, null));
		Mailer.MailItem mi = new Mailer.MailItem("AC", "ac@localhost", "me@localhost", "job mail");
		mi.message = "hello";
		Mailer.mail(mi);
		waitReceived("Subject: job mail");
		assertTrue(received.toString(), received.indexOf("hello") > 0);
	}

	@Test
	public void scriptMailerUsesItsOwnHostAndPort() throws Throwable {
		Mailer.loadConfig(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new java.io.ByteArrayInputStream(
				("<config>" + String.format(MAILER, 26126) + "</config>").getBytes())).getDocumentElement());
		MailerAX m = new MailerAX(null);
		// Overrides the loaded port 26126 with the port the server listens on.
		m.port = 26125;
		m.fromaddress = "ac@localhost";
		m.toaddress = "me@localhost";
		m.send("own port", "body");
		waitReceived("Subject: own port");
	}
}
