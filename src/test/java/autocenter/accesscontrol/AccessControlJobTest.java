/*
 * Runs a door job end to end against the fixture database server and a board stub process. The
 * configuration is built through server requests, card reads are typed into the stub, and the test
 * checks the door status, the ac_log rows, two reports and a photo round trip.
 */
package autocenter.accesscontrol;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import autocenter.base.Compat;
import autocenter.base.MemoryStream;
import autocenter.db.DbServerFixture;
import autocenter.devices.Device;

import java.io.OutputStream;
import java.util.Date;

import org.junit.Test;

/**
 * S13: a card read at a GD08AC (the board stand-in) inside and outside the group's period, the
 * unlock, ac_log and the reports; the person's photo.
 */
public class AccessControlJobTest
{
	private static void waitFor(Device d, String status) throws InterruptedException
	{
		// Polls up to 100 times, 100 ms apart, so about ten seconds, and then asserts, so a
		// timeout shows the last status.
		for (int i = 0; i < 100 && !d.getStatus().equals(status); i++)
			Thread.sleep(100);
		assertEquals(status, d.getStatus());
	}

	@Test
	public void cardAtTheDoor() throws Throwable
	{
		DbServerFixture s = new DbServerFixture("db");
		Process board = new ProcessBuilder("python3", "stubs/board/board.py", "GD08AC", "27101")
				.redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		OutputStream typed = board.getOutputStream();
		try
		{
			long gid = s.add(130, 3, 0, 0L, "Staff", "");
			long pid = s.add(129, 3, 0, 0L, "Ann", "Smith", "", "", "", "", "", 0L);
			s.add(129, 2, pid, 0x87, 3, 0, 0L, "0001234567");
			s.call(130, 2, gid, 0x81, 3, 0, pid);
			long cid = s.add(131, 3, 2, 0L, "Door", true, "", 4L, 0L, 0L, "", "127.0.0.1:27101", false, false);
			s.call(131, 2, cid, 0x82, 3, 0, gid);
			// The fractional part of the Delphi date is the time of day, and adding 23/24 then
			// taking % 1 gives an hour earlier: at noon, 0.5, the window runs from about 0.458
			// (11:00) to 0.542 (13:00).
			double now = Compat.toDelphiDate(new Date()) % 1;
			ACPeriod p = new ACPeriod();
			p.dayFrom = (now + 23 / 24.0) % 1;
			p.dayTo = (now + 1 / 24.0) % 1;
			s.call(131, 2, cid, 0x14, 0x82, gid, p);
			Device door = s.cfg.ctrls.getByID((int)cid);
			waitFor(door, "Locked");

			typed.write("ID 0001234567 8\n".getBytes());
			typed.flush();
			waitFor(door, "Unlocked");
			waitFor(door, "Locked");
			// The window moves to two to three hours ahead, so the next reads fall outside it.
			p.dayFrom = (now + 2 / 24.0) % 1;
			p.dayTo = (now + 3 / 24.0) % 1;
			s.call(131, 2, cid, 0x14, 0x82, gid, p);
			typed.write("ID 0001234567 8\nID 0009999999 9\n".getBytes());
			typed.flush();
			Thread.sleep(1000);
			assertEquals("Locked", door.getStatus());
			// Three rows in order: the accepted read with status 1, the refused read of the known
			// card with status 2, and the unknown card with person 0 and status 2.
			assertEquals(cid + " " + pid + " 1," + cid + " " + pid + " 2," + cid + " 0 2",
					s.q("SELECT controllerid, personid, status FROM ac_log ORDER BY id"));

			long today = (long)Compat.toDelphiDate(new Date());
			MemoryStream r = s.call(144, today, today, "", -1L, -1L, -1L, 0L);
			String rows = "";
			// Reads each report row field by field and keeps only the fields compared below.
			while (r.remaining() > 0)
			{
				r.readString();
				rows += r.readInt() + " " + r.readString() + " ";
				r.readString();
				r.readString();
				r.readDouble();
				rows += r.readByte() + " " + r.readByte() + " " + r.readInt() + " " + r.readString() + ",";
			}
			assertEquals(pid + " Ann 8 1 " + cid + " 0001234567," + pid + " Ann 8 2 " + cid + " 0001234567,0  9 2 " + cid + " 0009999999,", rows);
			r = s.call(137, today, today, "", -1L, -1L);
			r.readString();
			assertEquals(pid, r.readInt());
			r.readString();
			r.readString();
			r.readString();
			assertEquals(today, r.readInt());
			assertEquals(-1, r.readDouble(), 0);
			r.readDouble();
			r.readInt();
			assertEquals(cid, r.readInt());
			assertEquals(0, r.remaining());
			r = s.call(169);
			assertEquals(pid + " 0001234567 Staff", r.readInt() + " " + r.readString() + " " + r.readString());

			byte[] photo = { 1, 2, 3 };
			s.call(129, 2, pid, 0x16, photo);
			r = s.call(129, 2, pid, 0x15);
			byte[] back = new byte[r.remaining()];
			r.readBuf(back, 0, back.length);
			assertArrayEquals(photo, back);
		}
		finally
		{
			// The stub is killed before the server stops, even when an assertion fails.
			board.destroy();
			s.stop();
		}
	}
}
