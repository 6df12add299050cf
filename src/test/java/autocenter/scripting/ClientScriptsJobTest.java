/*
 * Starts a server fixture, logs a client in, downloads the "lights" client script and checks its
 * text, then uploads a new zip with command 22 and checks that the server's stored file matches it
 * byte for byte. The fixture is stopped whether or not the checks pass.
 */
package autocenter.scripting;

import static org.junit.Assert.*;

import autocenter.base.ClientConfiguration;
import autocenter.server.ServerFixture;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Job S15: client scripts listed (166), downloaded (21) and stored (22). */
public class ClientScriptsJobTest {
	@Test
	public void clientScriptsAreListedDownloadedAndStored() throws Throwable {
		ServerFixture srv = new ServerFixture();
		try {
			ClientConfiguration c = srv.client();
			assertTrue(c.authenticate("bob", "secret"));
			c.clientscripts.loadFromNetwork();
			ClientScript s = c.clientscripts.get("lights");
			s.loadFromNetwork();
			assertEquals("writeln('hi')", Files.readString(s.getFile().toPath()));

			File z = new File(c.basePath, "new.zip");
			ServerFixture.zip(z, "writeln('new')");
			c.ctx.startSend();
			// Called between startSend and the command byte 22, so the frame is addressed to this
			// script.
			s.startCommand();
			c.ctx.writeByte(22);
			c.ctx.write(Files.readAllBytes(z.toPath()));
			c.ctx.endSendWaitResponse();
			assertArrayEquals(Files.readAllBytes(z.toPath()), Files.readAllBytes(new File(srv.dir, "ClientScripts/lights.zip").toPath()));
		} finally {
			srv.stop();
		}
	}
}
