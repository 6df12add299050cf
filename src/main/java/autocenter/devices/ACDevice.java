/*
 * Base class for access-control devices. Each device keeps the persons and groups assigned to it,
 * and each entry has an ACPeriod of validity at the same list index. It loads these from XML or
 * from the ac_personaccess and ac_groupaccess tables, and answers network commands that read or
 * write one period. It also checks a card against them. init() must run before any other use,
 * because it creates the lists and, on the server, attaches the handlers that keep database rows
 * and period lists in step. The rule everywhere is that personsPeriods.get(i) belongs to
 * persons.items.get(i), and groupsPeriods.get(i) belongs to groups.items.get(i).
 */
package autocenter.devices;

import autocenter.accesscontrol.ACGroup;
import autocenter.accesscontrol.ACGroups;
import autocenter.accesscontrol.ACPeriod;
import autocenter.accesscontrol.Person;
import autocenter.accesscontrol.Persons;
import autocenter.base.BaseList;
import autocenter.base.BaseObject;
import autocenter.base.Context;
import autocenter.base.DB;
import autocenter.base.IEvent;
import autocenter.base.IListEvents;
import autocenter.base.MemoryStream;
import autocenter.base.Network;
import autocenter.base.ServerConfiguration;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;

import org.w3c.dom.Element;

public abstract class ACDevice extends Device
{
	/**
	 * Lock type. It travels in serialize/deserialize, in the XML attribute "locktype" and in the
	 * LockType column.
	 */
	public int iLockType;
	public Persons persons;
	/**
	 * Parallel to persons.items. Any add or remove on one list must be matched on the other, or
	 * getPeriod returns another entry's period.
	 */
	public ArrayList<ACPeriod> personsPeriods;
	public ACGroups groups;
	public ArrayList<ACPeriod> groupsPeriods;

	public int getLockType() {
		return iLockType;
	}
	public void setLockType(int value) {
		iLockType=value;
	}

	public Persons getPersons() {
		return persons;
	}
	public void setPersons(Persons value) {
		persons=value;
	}
	public ACGroups getGroups() {
		return groups;
	}
	public void setGroups(ACGroups value) {
		groups=value;
	}

	public ACDevice() 
	{
	}

	/**
	 * Wire layout is the superclass data, then the lock type, then two reserved ints written as
	 * zero. deserialize must read the same three ints in the same order.
	 */
	public void serialize(MemoryStream mem)
	{
		super.serialize(mem);
		mem.writeInt(getLockType()); //lock type
		mem.writeInt(0);			//reserved
		mem.writeInt(0);			//reserved
	}
	public void deserialize(MemoryStream mem) throws Throwable
	{
		super.deserialize(mem);
		setLockType(mem.readInt());
		// The reserved ints are read and discarded only to keep the stream position aligned.
		mem.readInt();
		mem.readInt();
	}

	public Element saveToXML(Element el, boolean full) 
	{
		Element xml = super.saveToXML(el, full);
		// Lock type and membership are exported only for a full save.
		if (full)
		{
			xml.setAttribute("locktype", getLockType() + "");
			persons.saveToXML(xml, false);
			groups.saveToXML(xml, false);
		}
		return xml;
	}

	public void init(Element el) 
	{
		super.init(el);
		if (el.hasAttribute("locktype"))
			iLockType = Integer.parseInt(el.getAttribute("locktype"));
		// Membership is resolved against the configuration's person and group lists.
		persons.load(el, ctx.cfg.persons);
		groups.load(el, ctx.cfg.acgroups);
		// XML carries no periods, so each loaded person and group gets a default ACPeriod. This
		// keeps the indexes aligned.
		for(int i=0;i< persons.items.size();i++)
			personsPeriods.add(new ACPeriod());
		for(int i=0;i< groups.items.size();i++)
			groupsPeriods.add(new ACPeriod());		
	}

	public void init(ResultSet rs)throws Throwable
	{
		super.init(rs);
		iLockType = rs.getInt("LockType");
		Statement qry =rs.getStatement().getConnection().createStatement();
		try
		{
			// Only rows whose id resolves in the configuration are kept, and the person and its
			// period are added together. An unknown personid therefore skips the whole row instead
			// of shifting the indexes.
			ResultSet rs2 = qry.executeQuery("SELECT personid, fromdate, todate, fromtime, totime, weekdef FROM ac_personaccess WHERE controllerid = " + getID());
			try
			{
				while(rs2.next())
				{
					Person p= ctx.cfg.persons.getByID(rs2.getInt("personid"));
					if (p!=null)
					{
						persons.add(p);
						personsPeriods.add(ACPeriod.create(rs2));
					}
				}
			}
			finally
			{
				rs2.close();
			}
			
			rs2 = qry.executeQuery("SELECT acgroupid, fromdate, todate, fromtime, totime, weekdef FROM ac_groupaccess WHERE controllerid = " + getID());
			try
			{
				while(rs2.next())
				{
					ACGroup g= ctx.cfg.acgroups.getByID(rs2.getInt("acgroupid"));
					if (g!=null)
					{
						groups.add(g);
						groupsPeriods.add(ACPeriod.create(rs2));
					}
				}
			}
			finally
			{
				rs2.close();
			}
		}
		finally
		{
			qry.close();
		}
	}
	public void init() 
	{
		super.init();
		// The lists are created here, and both the other init overloads and the listeners below
		// add to them.
		personsPeriods=new ArrayList<ACPeriod>();
		groupsPeriods=new ArrayList<ACPeriod>();
		persons=new Persons(ctx,this, ctx.cfg.persons);
		groups=new ACGroups(ctx,this, ctx.cfg.acgroups);

		// Runs on client and server. When a person is deleted from the configuration, both the
		// person and its period are dropped at the same index under the persons lock. The events
		// handler is then told about the removal.
		ctx.cfg.persons.addRemoveListener(new IEvent() 
		{
			public void onEvent(BaseObject source) 
			{
				int i= persons.items.indexOf(source);
				if (i!=-1)
				{
					synchronized (persons) 
					{
						persons.items.remove(i);
						personsPeriods.remove(i);
						if (persons.events!=null)
							persons.events.onRemove(source);
					}
				}
			}
		});

		// Group removal tracking and the database-backed list handlers are attached only on the
		// server.
		if (isServer())
		{
			ServerConfiguration cfg=(ServerConfiguration)ctx.cfg;
			cfg.acgroups.addRemoveListener(new IEvent() 
			{
				public void onEvent(BaseObject source) 
				{
					int i= groups.items.indexOf(source);
					if (i!=-1)
					{
						synchronized (groups) 
						{
							groups.items.remove(i);
							groupsPeriods.remove(i);
							if (groups.events!=null)
								groups.events.onRemove(source);
						}
					}
				}
			});
			persons.events=acPersonEvents;
			groups.events=acGroupEvents;
		}
	}
	/**
	 * Server-side handler that mirrors person list changes into ac_personaccess and keeps
	 * personsPeriods the same length. onAdd inserts a row holding only the two ids and appends a
	 * default period. The real period columns are written later by CC_PERIODSET.
	 */
	private IListEvents acPersonEvents=new IListEvents()
	{
		public void onAdd(BaseObject source) 
		{
			try 
			{
				ServerConfiguration cfg=(ServerConfiguration)ctx.cfg; 
				if (cfg.bUseDB)
					ctx.cfg.db.addLow("INSERT INTO ac_personaccess (personid, controllerid) VALUES ("+source.getID()+", "+getID()+")", false); 
				personsPeriods.add(new ACPeriod()); //server
			}
			catch (Throwable t)
			{
				// Any failure, including a database error, reaches the code that changed the list
				// as an unchecked RuntimeException.
				throw new RuntimeException(t);
			}
		}
		public void onUpdate(BaseObject source) 
		{
			// Updates are not supported, and every call throws.
			throw new RuntimeException(ACDevice.class.getSimpleName()+", "+source.getClass().getSimpleName()+", onUpdate not implemented");
		}
		// The period at the person's index goes with it; when the configuration's remove listener
		// in init() calls this, it has already dropped both.
		public void onRemove(BaseObject source) 
		{
			try
			{
				int i= persons.items.indexOf(source);
				if (i!=-1)
					personsPeriods.remove(i);
				ServerConfiguration cfg=(ServerConfiguration)ctx.cfg; 
				if (cfg.bUseDB)
					cfg.db.addLow("DELETE FROM ac_personaccess WHERE controllerid = "+getID()+" AND personid = "+source.getID(), false); 
			}
			catch (Throwable t)
			{
				throw new RuntimeException(t);
			}
		}
	};

	/**
	 * Group counterpart of acPersonEvents, using ac_groupaccess and groupsPeriods.
	 */
	private IListEvents acGroupEvents=new IListEvents()
	{
		public void onAdd(BaseObject source) 
		{
			try {
				ServerConfiguration cfg=(ServerConfiguration)ctx.cfg; 
				if (cfg.bUseDB)
					cfg.db.addLow("INSERT INTO ac_groupaccess (acgroupid, controllerid) VALUES ("+source.getID()+", "+getID()+")", false);
				groupsPeriods.add(new ACPeriod()); //server
			} catch (Throwable t) {
				throw new RuntimeException(t);
			}
		}
		public void onUpdate(BaseObject source) 
		{
			throw new RuntimeException(ACDevice.class.getSimpleName()+", "+source.getClass().getSimpleName()+", onUpdate not implemented");
		}
		public void onRemove(BaseObject source) 
		{
			try {
				int i= groups.items.indexOf(source);
				if (i!=-1)
					groupsPeriods.remove(i);
				ServerConfiguration cfg=(ServerConfiguration)ctx.cfg; 
				if (cfg.bUseDB)
					cfg.db.addLow("DELETE FROM ac_groupaccess WHERE controllerid = "+getID()+" AND acgroupid = "+source.getID(), false); 
			} catch (Throwable t) {
				throw new RuntimeException(t);
			} 
		}
	};


	/**
	 * The superclass gets the command first. This method returns false only when neither handles
	 * it.
	 */
	protected boolean processCommand(Context ctx, int cmd) throws Throwable 
	{
		boolean bHandled=true;
		if (!super.processCommand(ctx, cmd)) switch (cmd)
		{
		case Network.CT_PERSONS: //list of persons
			persons.netCommand(ctx, persons);
			break;
		case Network.CT_ACGROUPS: //list of groups
			groups.netCommand(ctx, groups);
			break;
		// The request is a destination byte (CT_PERSONS or CT_ACGROUPS), an int id and a
		// serialized period. An id not assigned to this device gives index -1 and throws. On
		// success the reply is CR_OK.
		case Network.CC_PERIODSET: //set period: destination (person, group)
		{
			int iDestination=ctx.readByte();
			ACPeriod period;
			if (iDestination==Network.CT_PERSONS) 
			{
				Person p=persons.getByID(ctx.readInt());
				int i=persons.items.indexOf(p);
				if (i==-1)
					throw new Exception("Person not found");
				period=personsPeriods.get(i);
				// The period is overwritten in memory before store runs. If store throws, the
				// in-memory period already holds the new values.
				period.deserialize(ctx.memin);
				period.store(ctx.cfg.db, "ac_personaccess", "controllerid = "+getID()+" AND personid = "+p.getID());
			}
			else if (iDestination==Network.CT_ACGROUPS) 
			{
				ACGroup g= groups.getByID(ctx.readInt());
				int i=groups.items.indexOf(g);
				if (i==-1)
					throw new Exception("Group not found");
				period=groupsPeriods.get(i);
				period.deserialize(ctx.memin);
				period.store(ctx.cfg.db, "ac_groupaccess", "controllerid = "+getID()+" AND acgroupid = "+g.getID());
			}
			else
				throw new Exception("Bad destination");
			ctx.writeByte(Network.CR_OK); //notify ok
		}
		break;
		// Same destination scheme as CC_PERIODSET; replies 1, then the serialized period.
		case Network.CC_PERIODGET: //get period: destination (person, group)
		{		
			ACPeriod period;
			int iDestination=ctx.readByte();
			if (iDestination==Network.CT_PERSONS) 
			{
				Person p=persons.getByID(ctx.readInt());
				if (p==null)
					throw new Exception("Bad person specified");
				int i= persons.items.indexOf(p);
				if (i==-1)
					throw new Exception("Missing person period");
				period=personsPeriods.get(i);
				ctx.writeByte(Network.CR_OK); //ok
				period.serialize(ctx.memout);
			}
			else if (iDestination==Network.CT_ACGROUPS) 
			{
				ACGroup g=groups.getByID(ctx.readInt());
				if (g==null)
					throw new Exception("Bad person specified");
				int i= groups.items.indexOf(g);
				if (i==-1)
					throw new Exception("Missing group period");
				period=groupsPeriods.get(i);
				ctx.writeByte(Network.CR_OK); //ok
				period.serialize(ctx.memout);
			}
			else
				throw new Throwable("Bad period get destination");
		}
		break;
		default:
			// Unknown commands fall through so the caller can try other handlers.
			bHandled=false;
		}
		return bHandled;
	}
	
	/**
	 * Unknown card fails. A directly assigned person must have a valid period, and so must every
	 * group of the person that is assigned here. Access needs the person or at least one of those
	 * groups. Each outcome is logged: status 1 allowed, 2 denied (person 0 only
	 * for an unknown card, as report 144 tells them apart).
	 */
	public Person authenticate(String szCard, int iReaderID) throws Throwable 
	{
		ServerConfiguration cfg=(ServerConfiguration)ctx.cfg;
		Person p= cfg.persons.getByCard(szCard);
		Person pRes=null;
		ACGroup g=null; //in order to see it in the exception
		try
		{
			if (p==null)
				throw new Exception("Card unknown ["+szCard+"]");
			// pRes is non-null only when the person is assigned directly to this device.
			pRes=persons.getByID(p.iID);

			// Only those of the person's groups that are assigned to this device are checked.
			BaseList<ACGroup> personGroups=groups.getByIDs(p.groups);

			if (pRes!=null)
			{			
				ACPeriod period=getPeriod(pRes);
				// validate returns 0 for valid, 1 for not yet valid, 2 for no longer valid, and
				// any other value for currently not valid.
				int iValid=period.validate(new Date());
				if (iValid==1)
					throw new Exception("Person access ["+p.getFullName() +"] is not yet valid");
				else if (iValid==2)
					throw new Exception("Person access ["+p.getFullName() +"] is no longer valid");
				else if (iValid!=0)
					throw new Exception("Person access ["+p.getFullName() +"] currently not valid");
			}
			// Every assigned group must be valid, so one failing group denies the card even for a
			// directly assigned person.
			for(int i=0;i< personGroups.items.size();i++)
			{
				g=personGroups.items.get(i);
				ACPeriod period=getPeriod(g);
				int iValid=period.validate(new Date());
				if (iValid==1)
					throw new Exception("Group access ["+g.getName() +"] is not yet valid");
				else if (iValid==2)
					throw new Exception("Group access ["+g.getName()+"] is no longer valid");
				else if (iValid!=0)
					throw new Exception("Group access ["+g.getName() +"] currently not valid");
			}
			// g is still null only when the person has no group assigned here. For example, an
			// unassigned person whose group A is assigned leaves g = A, and access is allowed.
			if (pRes==null && g==null)
				throw new Exception("Access denied for card ["+szCard+"] person ["+ p.getFullName() +"]");
			
			
			// For group-only access, the log names the last group checked.
			Log("Access allowed for card ["+szCard+"] "+ (pRes!=null ? "person ["+p.getFullName() +"] " :  "person ["+p.getFullName() +"] group ["+g.getName()+"]")); 
			// Logging is skipped when acdb is null. Status 1 records the last group checked, or 0
			// when there is none.
			if (cfg.acdb!=null) 
				cfg.acdb.addLow("INSERT INTO ac_log (controllerid, personid, acgroupid, card, readerid, eventdate, status) VALUES ("+getID()+", "+p.getID()+", "+ (g!=null ? g.getID() : 0) + ", "+DB.SQLString(szCard, true)+", "+iReaderID+", NOW(), 1)",false);
		}
		catch (Throwable t)
		{
			// Status 2 records whatever was known at the failure: person id or 0, and the group
			// that failed or was last checked, or 0. The original error is then rethrown.
			if (cfg.acdb!=null)
				cfg.acdb.addLow("INSERT INTO ac_log (controllerid, personid, acgroupid, card, readerid, eventdate, status) VALUES ("+getID()+", "+ (p!=null ? p.getID() : 0) + ", "+ (g!=null ? g.getID() : 0) + ", "+DB.SQLString(szCard, true)+", "+iReaderID+", NOW(), 2)",false);
			throw t;
		}
		// Returns the configuration's Person for the card, not this device's list entry.
		return p;
	}
	
	/**
	 * The runtime type picks the list. The object's index in this device's list selects its
	 * period. An object not assigned here, or of another type, throws.
	 */
	public ACPeriod getPeriod(BaseObject p) throws Throwable 
	{
		ACPeriod period;
		if (Person.class.isInstance(p))
		{
			int i= persons.items.indexOf(p);
			if (i==-1)
				throw new Exception("Missing person period");
			period=personsPeriods.get(i);
		}
		else if (ACGroup.class.isInstance(p))
		{
			int i= groups.items.indexOf(p);
			if (i==-1)
				throw new Exception("Missing group period");
			period=groupsPeriods.get(i);
		}
		else
			throw new Exception("Bad type");
		return period;
	}
	
	public String getTypeString() 
	{
		return "ACDevice";
	}

	/**
	 * Does nothing by default. Subclasses can override it.
	 */
	public void clearCards() throws Throwable 
	{
   	 //not supported
	}
	/**
	 * Final convenience overload that saves the whole array.
	 */
	public final void saveCards(long[] cards) throws Throwable 
	{
		saveCards(cards, cards.length);
	}
	/**
	 * Does nothing by default. Subclasses can override it.
	 */
	public void saveCards(long[] cards, int len) throws Throwable 
	{
   	 //not supported
	}
	public abstract long[] readCards() throws Throwable;
}
