/*
 * Holds one installation's object tree (controllers, scripts, access-control lists, users,
 * permissions) and answers access-control report requests. The constructor registers itself as
 * ctx.cfg and builds the lists, but leaves scripts, db and acdb null. So scripts must be set
 * before start(), and acdb before any report method runs. Each report method reads its parameters
 * from the context's current incoming message and runs one SQL query on acdb. It then writes CR_OK
 * followed by a fixed group of fields per row, with no row count, so rows run to the end of the
 * message. getPathItem resolves short path names to the controllers or the scripts.
 */
package autocenter.base;

import autocenter.accesscontrol.ACGroups;
import autocenter.accesscontrol.Persons;
import autocenter.accesscontrol.Zones;
import autocenter.db.Database;
import autocenter.devices.Controllers;
import autocenter.scripting.ClientScripts;
import autocenter.scripting.Scripts;
import autocenter.security.Permissions;
import autocenter.security.Users;

import java.io.File;
import java.io.FileFilter;
import java.sql.ResultSet;
import java.util.ArrayList;

public class Configuration extends BaseObject {
	public ClientScripts clientscripts;
	public Scripts scripts;
	public Database db;
	public Persons persons;
	public Database acdb;
	public ACGroups acgroups;
	public Zones zones;
	public Controllers ctrls;
	public Permissions perms;
	public Users users;
	public BaseList<? extends BaseObject> videodevices;
	public BaseList<? extends BaseObject> computers;
	public BaseList<? extends BaseObject> network;
	public BaseList<? extends BaseObject> logger;
	public File basePath;

	public ArrayList<IPropertyObject> propertyObjects;
	
	/**
	 * The initial null assignments are overwritten below for basePath and the lists; scripts stays
	 * null here.
	 */
	public Configuration(File baseFolder, Context ctx) {
		super(ctx, null);
		
		scripts = null;
		persons = null;
		acgroups = null;
		zones = null;
		ctrls = null;
		perms = null;
		users = null;
		basePath = null;
		videodevices = null;
		computers = null;
		network = null;
		logger = null;
				
		basePath = baseFolder;

		propertyObjects = new ArrayList<IPropertyObject>();

		// Assigned before the lists are created, so ctx.cfg already refers to this object when
		// they are constructed with ctx.
		ctx.cfg = this;

		acgroups = new ACGroups(ctx, null, null);
		zones = new Zones(ctx, null, null);
		persons = new Persons(ctx, null, null);
		perms = new Permissions(ctx, null);
		users = new Users(ctx, null);

		ctrls = new Controllers(ctx, null);
		clientscripts = new ClientScripts(ctx, null);
	}

	/**
	 * Class.forName also loads and initializes the class when it is found; only
	 * ClassNotFoundException is turned into false.
	 */
	public static boolean isClass(String className)
	{
		boolean exist = true;
		try
		{
			Class.forName(className);
		}
		catch(java.lang.ClassNotFoundException e)
		{
			exist = false;
		}
		return exist;
	}

	@Override
	public void start() {
		// Controllers start before scripts; scripts must be non-null by now, which
		// ClientConfiguration ensures by assigning it in its constructor.
		super.start();

		Log("Starting controllers");
		ctrls.start();

		scripts.start();
	}
	
	public void addPropertyObject(IPropertyObject o) {
		synchronized (propertyObjects) {
			// indexOf uses equals, so equal objects are not added twice; holding the list lock
			// makes the check and the add one step for concurrent callers.
			if (propertyObjects.indexOf(o) == -1) {
				propertyObjects.add(o);
			}
		}
	}
	
	@Override
	public BaseObject getPathItem(String sz) {
		// "c" and "devices" both resolve to ctrls, and "s" and "scripts" both resolve to scripts;
		// any other name, including null, gives null.
		if ("c".equals(sz))
			return ctrls;
		else if ("s".equals(sz))
			return scripts;
		else if ("devices".equals(sz))
			return ctrls;
		else if ("scripts".equals(sz))
			return scripts;
		else
			return null;
	}

	public void getACSummary(Context ctx) throws Throwable {
	String szSQL;
	String szZone, szJoinFilter, szFilter;
	int iGroup, iPerson, dtTo, dtFrom;
	ResultSet rs;

		if (acdb == null)
			throw new Exception("Missing database");

		// Request fields are read in this order: from-day, to-day, zone, person id, group id; days
		// are whole day numbers.
		dtFrom = ctx.readInt();
		dtTo = ctx.readInt();

		szZone = ctx.readString();
		iPerson = ctx.readInt();
		iGroup = ctx.readInt();

		szFilter = "";
		szJoinFilter = "";
		// A group id of -1 means no group restriction; otherwise only persons in that group
		// survive the join. An empty zone means every zone.
		if (iGroup != -1)
			szJoinFilter += "STRAIGHT_JOIN ac_persongroups pg ON p.id = pg.personid AND pg.acgroupid = " + iGroup + " ";
		if (!szZone.equals(""))
			szFilter += "AND l.zone = " + DB.SQLString(szZone, true) + " ";

		// The inner query groups status-1 log rows by day, zone and person. For each group it
		// takes the smallest id among readers 32 and above and the largest id among readers below
		// 32, and the outer joins fetch those two rows. The range ends at the start of the day
		// after dtTo, so from = to = D covers the whole of day D. A person id of -1 matches
		// everyone.
		szSQL = "SELECT l.zone, p.id, p.name, p.surname, p.familyname, "
				+ "l.eventdate AS date, firstin.eventdate AS firstin, lastout.eventdate AS lastout, firstin.controllerid AS cfirstin, lastout.controllerid AS clastout "
				+ "FROM "
				+ " (SELECT DATE(eventdate) AS eventdate, l.zone, l.personid, "
				+ "  MIN(CASE WHEN readerid >= 32 THEN l.id ELSE NULL END) AS firstid, "
				+ "  MAX(CASE WHEN readerid < 32 THEN l.id ELSE NULL END) AS lastid "
				+ "  FROM ac_log l \t"
				+ " WHERE l.eventdate BETWEEN " + DB.SQLDelphiDate(dtFrom) + " AND "
				+ DB.SQLDelphiDate(dtTo + 1) + 
				" AND status = 1 AND "
				+ "  (l.personid = " + iPerson + " OR " + iPerson + " = -1) "
				+ "  GROUP BY DATE(eventdate), l.zone, l.personid) l "
				+ "LEFT JOIN ac_log firstin ON firstin.id = l.firstid "
				+ "LEFT JOIN ac_log lastout ON lastout.id = l.lastid "
				+ "STRAIGHT_JOIN ac_persons p on l.personid = p.id "
				+ szJoinFilter
				+ "WHERE (1 = 1)" + szFilter;

		rs = acdb.addLow(szSQL, true).result;
		if (rs == null)
			throw new Exception("Missing result");

		ctx.writeByte(Network.CR_OK);
		while (rs.next()) {
			ctx.writeString(rs.getString("zone"));
			ctx.writeInt(rs.getInt("id"));
			ctx.writeString(rs.getString("name"));
			ctx.writeString(rs.getString("surname"));
			ctx.writeString(rs.getString("familyname"));
			// The grouped date is a whole day, so the cast keeps the day number; a missing first
			// or last event is sent as -1.
			ctx.writeInt((int)Compat.toDelphiDate(rs.getTimestamp("date")));
			if (rs.getDate("firstin") == null)
				ctx.writeDouble(-1);
			else
				ctx.writeDouble(Compat.toDelphiDate(rs.getTimestamp("firstin")));
			
			if (rs.getDate("lastout") == null)
				ctx.writeDouble(-1);
			else
				ctx.writeDouble(Compat.toDelphiDate(rs.getTimestamp("lastout")));

			ctx.writeInt(rs.getInt("cfirstin"));
			ctx.writeInt(rs.getInt("clastout"));
		}
	}
	
	public void getSecOverview(Context ctx) throws Throwable {
		ResultSet rs;
		String szSQL;
		
		if (acdb == null)
			throw new Exception("Missing database");
		
		// The inner joins keep only persons with at least one card and one group; distinct cards
		// and name-sorted group names are each joined with ", " into one string.
		szSQL =	
				"SELECT p.id, GROUP_CONCAT(DISTINCT c.card SEPARATOR ', ') AS cards, GROUP_CONCAT(DISTINCT g.name ORDER BY g.name SEPARATOR ', ') AS groups FROM ac_persons p "+
				"INNER JOIN ac_personcards c on p.id = c.personid "+
				"INNER JOIN ac_persongroups pg on p.id = pg.personid "+
				"INNER JOIN ac_groups g on pg.acgroupid = g.id "+
				"GROUP BY p.id ORDER BY MAX(p.name), MAX(p.familyname)";

		rs = acdb.addLow(szSQL, true).result;
		if (rs == null)
			throw new Exception("Missing result");

		ctx.writeByte(Network.CR_OK);
		while (rs.next()) {
			ctx.writeInt(rs.getInt("id"));
			ctx.writeString(rs.getString("cards"));
			ctx.writeString(rs.getString("groups"));	
		}
	}

	public void getExtACSummary(Context ctx) throws Throwable {
		String szSQL;
		String szZone, szJoinFilter, szFilter;
		int iGroup, iPerson, dtTo, dtFrom, iController, iStatus;
		ResultSet rs;

		if (acdb == null)
			throw new Exception("Missing database");

		dtFrom = ctx.readInt();
		dtTo = ctx.readInt();

		szZone = ctx.readString();
		iPerson = ctx.readInt();
		iGroup = ctx.readInt();
		iController = ctx.readInt();
		// status filter is optional in the request
		iStatus = 0;
		// The status filter is read only when at least 4 bytes (one int) remain, so a request that
		// ends after the controller id gets no status filter.
		if (ctx.left() > 3)
			iStatus = ctx.readInt();
		szFilter = "";
		if (!szZone.equals(""))
			szFilter += " AND l.zone = " + DB.SQLString(szZone, true) + " ";

		szJoinFilter = "";
		if (iGroup != -1)
			szJoinFilter += "STRAIGHT_JOIN ac_persongroups pg ON p.id = pg.personid AND pg.acgroupid = " + iGroup + " ";

		// Status codes: 1 keeps status 1; 2 keeps status 2 with a known person; 3 keeps status 2
		// with personid 0; 4 keeps status 3; 0 or any other value adds no condition.
		if (iStatus == 1)
			szFilter += " AND l.status = 1 ";
		else if (iStatus == 2)
			szFilter += " AND l.status = 2 AND l.personid <> 0 ";
		else if (iStatus == 3)
			szFilter += " AND l.status = 2 AND l.personid = 0 ";
		else if (iStatus == 4)
			szFilter += " AND l.status = 3 ";

		// Persons and controllers are left-joined, so events without a matching person still
		// appear with null names, unless a group filter is set, in which case its join drops them.
		// Person -1 and controller -1 each mean all.
		szSQL = "SELECT l.zone, l.personid, l.controllerid, p.name, p.surname, p.familyname, c.name AS controllername, l.card, l.status, l.readerid, l.eventdate "
				+ "FROM ac_log l "
				+ "LEFT JOIN ac_persons p ON l.personid = p.id "
				+ szJoinFilter
				+ "LEFT JOIN ac_controllers c ON l.controllerid = c.id "
				+ "WHERE l.eventdate BETWEEN "
				+ DB.SQLDelphiDate(dtFrom)
				+ " AND "
				+ DB.SQLDelphiDate(dtTo + 1)
				+ " AND "
				+ "(l.personid = " + iPerson + " OR " + iPerson + " = -1) AND "
				+ "(l.controllerid = " + iController + " OR " + iController + " = -1) "
				+ szFilter
				+ "ORDER BY l.eventdate";

		rs = acdb.addLow(szSQL, true).result;
		if (rs == null)
			throw new Exception("Missing result");

		ctx.writeByte(Network.CR_OK);
		while (rs.next()) {
			ctx.writeString(rs.getString("zone"));
			ctx.writeInt(rs.getInt("personid"));
			ctx.writeString(rs.getString("name"));
			ctx.writeString(rs.getString("surname"));
			ctx.writeString(rs.getString("familyname"));
			ctx.writeDouble(Compat.toDelphiDate(rs.getTimestamp("eventdate")));
			// readerid and status are sent as single bytes, so only their low 8 bits go out.
			ctx.writeByte(rs.getInt("readerid"));
			ctx.writeByte(rs.getInt("status"));
			ctx.writeInt(rs.getInt("controllerid"));
			ctx.writeString(rs.getString("card"));
		}
	}
	
	public void getModbusTypes(Context ctx) {
		// Throws before anything is written when isClient() is true.
		if (this.isClient())
			throw new RuntimeException("getModbusTypes not implemented");
		
		ctx.writeByte(Network.CR_OK);

		// Reads the folder from ctx.cfg rather than from this object; a missing folder makes
		// listFiles return null, and the count sent is 0.
		File folder = new File(ctx.cfg.basePath, "modbus");
		File[] fs = folder.listFiles(new FileFilter() {
			@Override
			public boolean accept(File f) {
				return f.isFile() && f.getName().endsWith(".xml");
			}
		});
		if (fs == null) {
			ctx.writeInt(0);
		} else {
			ctx.writeInt(fs.length);
			for (File f: fs) {
				String name = f.getName();
				// Strips the four characters of ".xml", e.g. "meter.xml" becomes "meter".
				ctx.writeString(name.substring(0, name.length() - 4));
			}
		}
	}

}
