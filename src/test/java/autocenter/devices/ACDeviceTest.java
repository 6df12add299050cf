/*
 * Checks a door's access rules in XML mode through DbServerFixture. The test makes three groups,
 * four persons named A to D each with one card, a zone and a door, and links them with requests.
 * It then asks the live door who may pass, removes links and checks that the remaining periods and
 * counts hold. Last, it reloads the folder into a new ServerConfiguration.
 */
package autocenter.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import autocenter.accesscontrol.ACPeriod;
import autocenter.base.Compat;
import autocenter.base.Context;
import autocenter.base.ServerConfiguration;
import autocenter.db.DbServerFixture;

import java.util.Date;

import org.junit.Test;

/**
 * A door's rules in XML mode: card lookup and who may pass, periods staying with their persons and
 * groups through list removals, and the lists kept across a restart.
 */
public class ACDeviceTest
{
	/**
	 * Gives the granted person's name, or the first word of the refusal message, so results
	 * compare as single words such as "Access".
	 */
	private static String auth(ACDevice door, String card)
	{
		try
		{
			return door.authenticate(card, 8).getName();
		}
		catch (Throwable t)
		{
			return t.getMessage().replaceAll(" .*", "");
		}
	}

	@Test
	public void whoMayPass() throws Throwable
	{
		DbServerFixture s = new DbServerFixture("");
		try
		{
			long g = s.add(130, 3, 0, 0L, "G", ""), h = s.add(130, 3, 0, 0L, "H", ""), g2 = s.add(130, 3, 0, 0L, "G2", "");
			long[] p = new long[4];
			for (int i = 0; i < 4; i++)
			{
				// Person i gets name "ABCD".charAt(i) and card "000000000" + i, for example D with
				// "0000000003".
				p[i] = s.add(129, 3, 0, 0L, "ABCD".substring(i, i + 1), "", "", "", "", "", "", 0L);
				s.add(129, 2, p[i], 0x87, 3, 0, 0L, "000000000" + i);
			}
			// Setup: B joins G, C joins H, and D joins G, while A and D are put on the door
			// directly and G and G2 are linked to it; H is never linked.
			s.call(129, 2, p[1], 0x82, 3, 0, g);
			s.call(130, 2, h, 0x81, 3, 0, p[2]);
			s.call(130, 2, g, 0x81, 3, 0, p[3]);
			s.add(149, 3, 0, 0L, "Hall", "front", true);
			long cid = s.add(131, 3, 2, 0L, "Door", false, "", 4L, 0L, 0L, "", "127.0.0.1:27001", false, false);
			s.call(131, 2, cid, 0x81, 3, 0, p[0]);
			s.call(131, 2, cid, 0x81, 3, 0, p[3]);
			s.call(131, 2, cid, 0x82, 3, 0, g);
			s.call(130, 2, g2, 0x83, 3, 0, cid);
			ACPeriod out = new ACPeriod();
			// A Delphi date counts days, so the fraction is the time of day; adding 2/24 moves it
			// two hours on, and % 1 wraps past midnight. At 23:00, 0.9583 + 0.0833 = 1.0417
			// becomes 0.0417 (01:00), and dayTo is then 0.0833.
			out.dayFrom = (Compat.toDelphiDate(new Date()) + 2 / 24.0) % 1;
			out.dayTo = (out.dayFrom + 1 / 24.0) % 1;
			s.call(131, 2, cid, 0x14, 0x81, p[3], out);
			ACPeriod week = new ACPeriod();
			week.bPerDay = true;
			s.call(131, 2, cid, 0x14, 0x82, g2, week);

			// getByID returns the server's own door, so later requests change the object asserted
			// on.
			ACDevice door = (ACDevice)s.cfg.ctrls.getByID((int)cid);
			assertEquals("A", auth(door, "0000000000"));
			assertEquals("B", auth(door, "0000000001"));
			// C is only in H, which the door never got, and is refused; D's own period starts two
			// hours from now and D is refused too.
			assertEquals("Access", auth(door, "0000000002"));
			assertEquals("Person", auth(door, "0000000003"));
			assertEquals("Card", auth(door, "0000000009"));

			// Removing G and A from the door must leave the periods of G2 and D in place and
			// refuse A.
			s.call(131, 2, cid, 0x82, 4, g);
			s.call(131, 2, cid, 0x81, 4, p[0]);
			assertTrue(door.getPeriod(s.cfg.acgroups.getByID((int)g2)).bPerDay);
			assertEquals(out.dayFrom, door.getPeriod(s.cfg.persons.getByID((int)p[3])).dayFrom, 0);
			assertEquals("Access", auth(door, "0000000000"));
			// G still has B and D; after the removal it is linked to no door, while G2 still has
			// one.
			assertEquals(2, s.call(130, 2, g, 0x81, 1).readInt());
			assertEquals("0 1", s.call(130, 2, g, 0x83, 1).readInt() + " " + s.call(130, 2, g2, 0x83, 1).readInt());

			// The one-byte request comes before the reload, which must then find persons, groups,
			// the zone, the lock type and the door's remaining links.
			s.call(3);
			ServerConfiguration r = new ServerConfiguration(s.dir, new Context(Context.TYPE_SERVER, null));
			assertEquals("B", r.persons.getByCard("0000000001").getName());
			assertEquals("G", r.persons.getByCard("0000000001").groups.items.get(0).getName());
			assertEquals("Hall", r.zones.items.get(0).getName());
			ACDevice d = (ACDevice)r.ctrls.items.get(0);
			assertEquals(4, d.getLockType());
			assertEquals("D G2", d.persons.items.get(0).getName() + " " + d.groups.items.get(0).getName());
		}
		finally
		{
			s.stop();
		}
	}
}
