/*
 * A person known to access control, with name fields, cards, group memberships and a current zone.
 * It is filled from XML, from a database row plus its card and group rows, or from the stream, and
 * it writes back to XML and to the stream. On the server, adding or removing cards and groups
 * through its lists writes the matching ac_personcards and ac_persongroups rows when an
 * access-control database is configured. It also answers network commands for its card and group
 * lists and for getting and storing its photo file.
 */
package autocenter.accesscontrol;

import autocenter.base.BaseObject;
import autocenter.base.Context;
import autocenter.base.IListEvents;
import autocenter.base.MemoryStream;
import autocenter.base.NamedObject;
import autocenter.base.Network;
import autocenter.base.ServerConfiguration;
import autocenter.base.XMLTools;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.sql.ResultSet;
import java.sql.Statement;

import org.w3c.dom.Element;

public class Person extends NamedObject
{
	public String szFamilyName;
	public String szSurname;
	public String szEGN;
	public String szPosition;
	public String szComputerName;
	public String szUserName;
	private ACCards cards;
	public ACGroups groups;
	private Zone zone;
	
	public boolean hasCard(String card)
	{
		// True when a card of that name is in this person's card list.
		return cards.get(card) != null;
	}
	
	/**
	 * Null becomes empty, and backslashes and single quotes are doubled, so a'b becomes a''b for
	 * use inside a quoted SQL literal.
	 */
	private static String escapeSQLString(String s)
	{
		if (s == null)
			return "";
		return s.replace("\\", "\\\\").replace("'", "''");
	}
	
	@Override
	public void init(Element el)
	{
		super.init(el);
		szFamilyName = XMLTools.getAttrib(el, "FamilyName");
		szSurname = XMLTools.getAttrib(el, "Surname");
		szEGN = XMLTools.getAttrib(el, "EGN");
		szPosition = XMLTools.getAttrib(el, "Position");
		szComputerName = XMLTools.getAttrib(el, "ComputerName");
		szUserName = XMLTools.getAttrib(el, "UserName");
		// Group references are resolved against the configured group list.
		groups.load(el, ctx.cfg.acgroups);
		cards.load(el);
	}
	
	@Override
	public Element saveToXML(Element el, boolean full)
	{
		Element element = super.saveToXML(el, full);
		if (full)
		{
			element.setAttribute("FamilyName", szFamilyName);
			element.setAttribute("Surname", szSurname);
			element.setAttribute("EGN", szEGN);
			element.setAttribute("Position", szPosition);
			element.setAttribute("ComputerName", szComputerName);
			element.setAttribute("UserName", szUserName);
			// Groups are saved in short form and cards in full.
			groups.saveToXML(element, false);
			cards.saveToXML(element, true);
		}
		return element;
	}
	
	@Override
	protected void init()
	{
		super.init();
		szFamilyName = "";
		szSurname = "";
		szEGN = "";
		szPosition = "";
		szComputerName = "";
		szUserName = "";
		// The events below are set only on the server, so list changes on a client touch no
		// database.
		cards = new ACCards(ctx, this);
		groups = new ACGroups(ctx, this, ctx.cfg.acgroups);
		if (isServer())
		{
			ServerConfiguration cfg = (ServerConfiguration)ctx.cfg;
			cards.events = new IListEvents()
			{
				
				public void onAdd(BaseObject source)
				{
					try
					{
						ServerConfiguration cfg = (ServerConfiguration)ctx.cfg;
						// Without an access-control database the card stays in memory only and
						// keeps its current id.
						if (cfg.acdb != null)
						{
							ACCard c = (ACCard)source;
							Log("Add card [" + c.getName() + "] to [" + getID() + " / " + getName() + "]");
							cfg.acdb.addHigh("INSERT INTO ac_personcards (personid, card) VALUES (" + Person.this.getID() + ", '" + escapeSQLString(c.getName()) + "')", true);
							// Reads back the id of the row just inserted
							ResultSet qry = ctx.cfg.acdb.addHigh("SELECT id FROM ac_personcards WHERE id IS NULL", true).result;
							if (qry.next())
								c.iID = qry.getInt("id");
							else
								throw new Throwable("No result");
						}
					}
					catch (Throwable t)
					{
						throw new RuntimeException(t);
					}
						
				}
				
				
				public void onUpdate(BaseObject source)
				{
					throw new RuntimeException(this.getClass().getEnclosingClass().getSimpleName() + ", " + source.getClass().getSimpleName() + ", onUpdate not implemented");		
				}
				
				
				public void onRemove(BaseObject source)
				{
					try
					{					
						ServerConfiguration cfg = (ServerConfiguration)ctx.cfg;
						if (cfg.acdb != null)
							cfg.acdb.addLow("DELETE FROM ac_personcards WHERE id = " + source.getID(), false);
					}
					catch (Throwable t)
					{
						throw new RuntimeException(t);
					}
				}
			};
			groups.events = new IListEvents()
			{
				
				// Links are stored as rows of person id and group id; onRemove deletes exactly
				// that pair, and both skip the database when none is configured.
				public void onAdd(BaseObject source)
				{
					try
					{
						ServerConfiguration cfg = (ServerConfiguration)ctx.cfg;
						if (cfg.acdb != null)
							cfg.acdb.addLow("INSERT INTO ac_persongroups (personid, acgroupid) VALUES (" + Person.this.getID() + ", " + source.getID() + ")", false);
					}
					catch (Throwable t)
					{
						throw new RuntimeException(t);
					}
				}
				
				
				public void onUpdate(BaseObject source)
				{
					throw new RuntimeException(this.getClass().getEnclosingClass().getSimpleName() + ", " + source.getClass().getSimpleName() + ", onUpdate not implemented");		
				}
				
				
				public void onRemove(BaseObject source)
				{
					try
					{
						ServerConfiguration cfg = (ServerConfiguration)ctx.cfg;
						if (cfg.acdb != null)
							cfg.acdb.addLow("DELETE FROM ac_persongroups WHERE acgroupid = " + source.getID() + 
									" AND personid = " + Person.this.getID(), false);
					}
					catch (Throwable t)
					{
						throw new RuntimeException(t);
					}
				}
			};
		}
	}
	
	@Override
	public void init(ResultSet rs) throws Throwable
	{
		setID(rs.getInt("id"));
		setName(rs.getString("name"));
		szFamilyName = rs.getString("familyname");
		szSurname = rs.getString("surname");
		szEGN = rs.getString("egn");
		szPosition = rs.getString("position");
		szComputerName = rs.getString("computername");
		szUserName = rs.getString("username");
		zone = ctx.cfg.zones.getByID(rs.getInt("inzoneid"));
		// A second statement on the row's connection reads the card and group rows so the caller's
		// result set stays open; each result set and the statement are closed in finally blocks.
		Statement qry = rs.getStatement().getConnection().createStatement();
		try
		{
			{
				ResultSet rsCards = qry.executeQuery("SELECT id, card FROM ac_personcards WHERE personid = " + getID());
				try
				{
					while (rsCards.next())
					{
						ACCard c = (ACCard)create(ACCard.class, ctx, cards, rsCards.getString("card"));
						c.setID(rsCards.getInt("id"));
						cards.add(c);
					}
				}
				finally
				{
					rsCards.close();
				}
			}
			{
				ResultSet rsGroups = qry.executeQuery("SELECT acgroupid FROM ac_persongroups WHERE personid = " + getID());
				try
				{
					while (rsGroups.next())
					{
						ACGroup g = ctx.cfg.acgroups.getByID(rsGroups.getInt("acgroupid"));
						// Group ids not found among the configured groups are skipped; a found
						// group is linked both ways, into this person's groups and this person
						// into the group's persons.
						if (g != null)
						{
							groups.add(g);
							g.persons.add(this);
						}
					}
				}
				finally
				{
					rsGroups.close();
				}
			}
		}
		finally
		{
			qry.close();
		}
	}

	@Override
	public void deserialize(MemoryStream mem) throws Throwable
	{
		super.deserialize(mem);
		szFamilyName = mem.readString();
		szSurname = mem.readString();
		szEGN = mem.readString();
		szPosition = mem.readString();
		szComputerName = mem.readString();
		szUserName = mem.readString();
		zone = ctx.cfg.zones.getByID(mem.readInt());
	}
	
	@Override
	public void serialize(MemoryStream mem)
	{
		super.serialize(mem);
		mem.writeString(szFamilyName);
		mem.writeString(szSurname);
		mem.writeString(szEGN);
		mem.writeString(szPosition);
		mem.writeString(szComputerName);
		mem.writeString(szUserName);
		// No zone is written as id 0, which deserialize reads back and looks up like any other id.
		if (zone == null)
			mem.writeInt(0);
		else
			mem.writeInt(zone.getID());
	}
	
	@Override
	protected boolean processCommand(Context ctx, int cmd) throws Throwable
	{
		boolean b = true;
		// The base class gets the command first; only a command it leaves unhandled is tried here,
		// and false is returned when nothing matches.
		if (!super.processCommand(ctx, cmd))
		{
			if (cmd == Network.CT_CARDS)
				cards.netCommand(ctx, cards);
			else if (cmd == Network.CT_ACGROUPS)
				groups.netCommand(ctx, groups);
			else if (cmd == Network.CC_PHOTOGET && isServer())
			{
				// Send the person's photo
				ctx.writeByte(Network.CR_OK);
				// The reply is OK even when no photo file exists, and then no bytes follow; the
				// file is Photos/<id>.jpg under the base path.
				File f = new File(ctx.cfg.basePath, "Photos" + File.separator + String.valueOf(getID()) + ".jpg");
				if (f.exists())
				{
					RandomAccessFile in = new RandomAccessFile(f, "r");
					try
					{
						byte[] buf = new byte[1024];
						while (true)
						{
							int br = in.read(buf);
							if (br <= -1)
								break;
							ctx.memout.put(buf, 0, br);
						}
					}
					finally
					{
						in.close();
					}
				}
			}
			else if (cmd == Network.CC_PHOTOSET && isServer())
			{
				// Store the received photo
				ctx.writeByte(Network.CR_OK);
				// Creates the Photos folder if needed and overwrites the file with every byte left
				// in the request, copied 1024 at a time.
				File f = new File(ctx.cfg.basePath, "Photos" + File.separator + String.valueOf(getID()) + ".jpg");
				f.getParentFile().mkdirs();
				FileOutputStream out = new FileOutputStream(f); 
				try
				{
					byte[] buf = new byte[1024];
					while (true)
					{
						int br = Math.min(1024, ctx.memin.remaining());
						if (br == 0)
							break;
						ctx.memin.readBuf(buf, 0, br);
						out.write(buf, 0, br);
					}
				}
				finally
				{
					out.close();
				}
			}
			else
				b = false;
		}
		return b;
	}

	public String getFullName()
	{
		// Example: name A and family name B give "A B"; if either one is empty, only the other is
		// returned.
		return szName.equals("") ? szFamilyName : (szFamilyName.equals("") ? szName : (szName + " " + szFamilyName));
	}

}
