/*
 * Checks the database modes of the server through DbServerFixture. Requests go from the fixture's
 * client with call() and add(); add returns the new item's id, which later requests use to address
 * the item. q() waits for queued writes and then reads the tables directly. In "db" mode the test
 * changes and removes items, checks the rows, then builds a second ServerConfiguration on the same
 * folder to load them back. In "acdb" mode persons must reach the tables while controllers stay in
 * config.xml.
 */
package autocenter.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import autocenter.accesscontrol.ACPeriod;
import autocenter.accesscontrol.Person;
import autocenter.base.Context;
import autocenter.base.ServerConfiguration;
import autocenter.devices.ACDevice;
import autocenter.devices.GD08AC;

import org.junit.Test;

/** S12: a client's adds, changes and removals go to the tables, and a restart loads them back. */
public class DatabaseJobTest
{
	@Test
	public void databaseMode() throws Throwable
	{
		DbServerFixture s = new DbServerFixture("db");
		try
		{
			// Integer arguments go out as one byte and Long as a four-byte int, so the Long values
			// fill int fields.
			s.add(133, 3, 0, 0L, "Admin", "admin", "pw", 0L, 0L);
			long gid = s.add(130, 3, 0, 0L, "Staff", "day");
			long zid = s.add(149, 3, 0, 0L, "Hall", "front", true);
			long pid = s.add(129, 3, 0, 0L, "Ann", "Smith", "S", "1", "clerk", "pc1", "ann", 0L);
			s.add(129, 2, pid, 0x87, 3, 0, 0L, "0001234567");
			s.call(129, 2, pid, 0x82, 3, 0, gid);
			long cid = s.add(131, 3, 2, 0L, "Door", false, "", 4L, 0L, 0L, "", "127.0.0.1:27001", false, false);
			s.call(131, 2, cid, 0x81, 3, 0, pid);
			ACPeriod p = new ACPeriod();
			p.bPerDay = true;
			p.days[0].bActive = true;
			s.call(131, 2, cid, 0x14, 0x81, pid, p);
			// This is checked before the zone is removed below; the boolean true reads back as 1.
			assertEquals("Hall front 1", s.q("SELECT name, description, requirestate FROM ac_zones"));
			s.call(130, 3, 0, gid, "Staff A", "day");
			s.call(129, 3, 0, pid, "Anna", "Smith", "S", "1", "clerk", "pc1", "ann", 0L);
			s.call(149, 4, zid);

			assertEquals("admin pw", s.q("SELECT username, password FROM ac_users"));
			assertEquals("Staff A", s.q("SELECT name FROM ac_groups"));
			// q returns "" when there are no rows, so this shows the removal reached the table.
			assertEquals("", s.q("SELECT name FROM ac_zones"));
			assertEquals("Anna 0001234567 Staff A", s.q("SELECT p.name, c.card, g.name FROM ac_persons p JOIN ac_personcards c ON c.personid = p.id "
					+ "JOIN ac_persongroups pg ON pg.personid = p.id JOIN ac_groups g ON g.id = pg.acgroupid"));
			assertEquals("Door 4 127.0.0.1:27001", s.q("SELECT name, locktype, ip FROM ac_controllers"));

			// This configuration is not started; it only loads from the same folder and database,
			// proving the rows are enough to rebuild persons, groups, the controller and its
			// period.
			ServerConfiguration r = new ServerConfiguration(s.dir, new Context(Context.TYPE_SERVER, null));
			Person ann = r.persons.getByCard("0001234567");
			assertEquals("Anna", ann.getName());
			assertEquals("Staff A", ann.groups.items.get(0).getName());
			ACDevice door = (ACDevice)r.ctrls.items.get(0);
			assertTrue(door instanceof GD08AC);
			ACPeriod loaded = door.getPeriod(ann);
			// Only day 0 was set active, so day 1 must still be inactive after the round trip.
			assertTrue(loaded.bPerDay && loaded.days[0].bActive && !loaded.days[1].bActive);
			assertEquals(1, r.users.items.size());
		}
		finally
		{
			s.stop();
		}
	}

	@Test
	public void acdbKeepsUsersAndControllersInXml() throws Throwable
	{
		DbServerFixture s = new DbServerFixture("acdb");
		try
		{
			s.add(129, 3, 0, 0L, "Ann", "", "", "", "", "", "", 0L);
			s.add(129, 3, 0, 0L, "Bob", "", "", "", "", "", "bob", 0L);
			// The client's copy is reloaded so that the user name set by the add can be read back.
			s.c.cfg.persons.loadFromNetwork();
			assertEquals("bob", s.c.cfg.persons.get("Bob").szUserName);
			s.add(131, 3, 2, 0L, "Door", false, "", 4L, 0L, 0L, "", "127.0.0.1:27001", false, false);
			// After this one-byte request config.xml is read and must hold the controller but no
			// person element.
			s.call(3);
			assertEquals("Ann,Bob", s.q("SELECT name FROM ac_persons"));
			// In this mode the controller row must not be written to the table.
			assertEquals("", s.q("SELECT name FROM ac_controllers"));
			String xml = new String(java.nio.file.Files.readAllBytes(new java.io.File(s.dir, "config.xml").toPath()));
			assertTrue(xml.contains("<gd08ac") && !xml.contains("<person "));
		}
		finally
		{
			s.stop();
		}
	}
}
