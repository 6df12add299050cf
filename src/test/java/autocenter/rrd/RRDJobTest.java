/*
 * Exercises the round-robin databases of a dummy board. One test adds a database through the
 * board's request channel, sets the watched output, waits for the data file to grow, then lists
 * and reads points, also from a board reloaded from the same folder. The other builds a database
 * directly, deserializes a state-time definition and feeds timed on/off values to check the
 * seconds counted as on.
 */
package autocenter.rrd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import autocenter.base.Compat;
import autocenter.base.Context;
import autocenter.base.MemoryStream;
import autocenter.devices.Boards;
import autocenter.inout.outputs.Output;

import java.io.File;
import java.util.Date;

import org.junit.Test;

/** S9: a round-robin database added over the client protocol (165), filled as values come in, listed (163) and read (156). */
public class RRDJobTest {
	/**
	 * Asserts status 1 and a count of exactly one, so it only fits a board holding a single
	 * database.
	 */
	static String names(Boards b) throws Throwable {
		MemoryStream m = Boards.to(1, 152, 1);
		m.writeByte(163);
		MemoryStream r = b.request(m);
		assertEquals(1, r.readByte());
		assertEquals(1, r.readInt());
		return r.readString();
	}

	@Test
	public void recordsListsAndReturnsPoints() throws Throwable {
		final Boards b = new Boards("<dummy id='1' name='D' monitor='true'><outputs><output id='1' name='Level'/></outputs></dummy>");
		MemoryStream m = Boards.to(1, 152, 1);
		m.writeByte(165); m.writeByte(3); m.writeByte(0); // add, item type 0
		// After the command bytes: an int 0, the name, three ints and the aggregation RRDA_MAX.
		m.writeInt(0); m.writeString("hist"); m.writeInt(3); m.writeInt(1); m.writeInt(600); m.writeInt(RRDatabase.RRDA_MAX);
		assertEquals(1, b.request(m).readByte());
		((Output) b.out(1, "Level")).setValue("7");
		final File f = new File(b.dir, "rrd/c.1.o.1.dat");
		// Waits until the file is longer than 89 + 8 bytes.
		Boards.await("slots written", () -> f.length() > 89 + 8);
		assertEquals("hist", names(b));

		m = Boards.to(1, 152, 1);
		// Command 156 with two zero doubles and a zero int; the reply holds a count, a first date,
		// the time step, a flag, then count doubles.
		m.writeByte(156); m.writeDouble(0); m.writeDouble(0); m.writeInt(0);
		MemoryStream r = b.request(m);
		assertEquals(1, r.readByte());
		int n = r.readInt();
		r.buf.getLong(); // first date, seconds
		assertEquals(1, r.readInt()); // time step
		r.readBoolean();
		boolean seen = false;
		// Only one of the n points has to equal 7.
		for (int i = 0; i < n; i++)
			seen |= r.readDouble() == 7;
		assertTrue(seen);
		// A Boards built on the same folder must list it again, so the definition was stored on
		// disk.
		assertEquals("hist", names(new Boards(b.dir, null)));
	}

	@Test
	public void stateTimeCountsOnTime() throws Throwable {
		final Boards b = new Boards("<dummy id='1' name='D' monitor='true'><outputs><output id='1' name='Level'/></outputs></dummy>");
		Context ctx = new Context(Context.TYPE_SERVER, b.cfg);
		RRDatabase r = RRDatabase.create(ctx, new RRDatabases(ctx, b.out(1, "Level")));
		MemoryStream m = new MemoryStream();
		m.writeInt(0); m.writeString("on"); m.writeInt(0); m.writeInt(3600); m.writeInt(36000); m.writeInt(RRDatabase.RRDA_STATETIME);
		// flip sets the limit to what was written, so deserialize reads these fields from the
		// start.
		m.buf.flip();
		r.deserialize(m);
		r.updated();
		// Delphi dates count days, so s is one second as 1/86400 day; t is 60 s ago, putting the
		// three values at −60, −50 and −30 s.
		double s = 1 / 86400d, t = Compat.toDelphiDate(new Date()) - 60 * s;
		r.putValue(1, t); // on for 10 s, off for 20 s, on again
		r.putValue(0, t + 10 * s);
		r.putValue(1, t + 30 * s);
		// The finished on-interval: from t to t + 10 s.
		assertEquals(10, r.dValue, 0.01);
		r.timerEvent(); // stores the 10 s and the 30 s on since
		assertEquals(0, r.dValue, 0);
		// 40 = the 10 s plus the 30 s still on from t + 30 s to now, within 1 s.
		assertEquals(40, r.GetValues(0, 0, 0).values[0], 1);
	}
}
