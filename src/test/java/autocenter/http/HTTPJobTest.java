/*
 * Exercises the HTTP query interface on port 25080 against a ServerFixture. Each request is a GET
 * with query parameters such as target and action, and the reply is read line by line. The test
 * covers target lookup, listing outputs, setting a value and a property, and saving the property.
 * It also starts and stops a script and opens a notify stream that reports a later state change
 * and then a keep-alive line.
 */
package autocenter.http;

import static autocenter.server.ServerFixture.await;
import static org.junit.Assert.*;

import autocenter.devices.Device;
import autocenter.inout.outputs.OnOffOutput;
import autocenter.scripting.Script;
import autocenter.server.ServerFixture;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;

import org.junit.Test;

/** Job S4: the HTTP interface, as curl uses it. */
public class HTTPJobTest {
	static BufferedReader get(String q) throws Throwable {
		URLConnection u = new URL("http://127.0.0.1:25080/?" + q).openConnection();
		// The 8 s read timeout stops a missing line from blocking the test forever.
		u.setReadTimeout(8000);
		return new BufferedReader(new InputStreamReader(u.getInputStream()));
	}

	static String line(String q) throws Throwable {
		// Only the first line is read; null means the reply body was empty.
		return get(q).readLine();
	}

	@Test
	public void targetsAreListedSetStartedAndStreamed() throws Throwable {
		ServerFixture srv = new ServerFixture();
		try {
			Device d = srv.cfg.ctrls.getByID(1);
			OnOffOutput o = (OnOffOutput) d.getOutputs().getByID(1);
			assertEquals("1,D1", line("target=c.1"));
			assertEquals("Target [c.9] not found", line("target=c.9"));
			BufferedReader r = get("target=c.1.o&action=list&ver=1");
			assertEquals("target=c.1.o", r.readLine());
			assertEquals("1,RL1,2,0,", r.readLine());

			// A set returns an empty body, and the output's dState has already changed when the
			// call returns.
			assertNull(line("target=c.1.o.1&action=set&value=1"));
			assertEquals(1, o.dState, 0);
			assertEquals("r1,1", line("target=c.1.o.1&action=formatValue&resultid=r1"));
			// With name=inverted, set changes a property instead of the value.
			assertNull(line("target=c.1.o.1&action=set&name=inverted&value=1"));
			assertTrue(o.isInverted());
			srv.cfg.saveToXML((org.w3c.dom.Element) null);
			String saved = java.nio.file.Files.readString(srv.dir.toPath().resolve("config.xml"));
			// The saved file must hold the property under an object element keyed by the output's
			// path c.1.o.1.
			assertTrue(saved, saved.matches("(?s).*<object id=\"c.1.o.1\">\\s*<property name=\"inverted\" value=\"1\">.*"));

			Script s = srv.cfg.scripts.getByID(1);
			assertEquals("script started", line("target=s.1&action=start"));
			assertNotEquals("Stopped", s.szStatus);
			assertEquals("script stopped", line("target=s.1&action=stop"));
			// stop only requests the stop, so await polls until the status reads Stopped.
			await(() -> "Stopped".equals(s.szStatus));

			// The notify stream is opened first and given 300 ms, so it is in place before the
			// state change it must report.
			r = get("target=c.1.i.1&action=notify&hint=in1");
			Thread.sleep(300);
			assertNull(line("target=c.1.i.1&action=stateFeedback&value=1"));
			assertEquals(1, d.getInputs().getByID(1).dState, 0);
			// The line gives the hint, the value, then the state as a double.
			assertEquals("in1,1,1.0", r.readLine());
			assertEquals("keep-alive", r.readLine());
			assertEquals("Bad action: bogus", line("target=c.1.o.1&action=bogus"));
		} finally {
			srv.stop();
		}
	}
}
