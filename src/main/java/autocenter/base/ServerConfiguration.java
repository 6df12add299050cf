/*
 * Loads and saves the server configuration, keeping users, controllers, access groups, zones and
 * persons either in config.xml or in a database. The constructor attaches a change handler to each
 * of the five lists, creates config.xml if it is missing, and picks one of three storage modes
 * from the db and acdb options. It then loads every list from the matching source and applies the
 * saved per-object properties. The handlers mirror adds, updates and removes into database tables
 * when the matching flag is set. saveToXML writes back into the same DOM only the lists that no
 * database holds, plus scripts and properties.
 */
package autocenter.base;

import autocenter.accesscontrol.ACGroup;
import autocenter.accesscontrol.Person;
import autocenter.accesscontrol.Zone;
import autocenter.db.Database;
import autocenter.devices.Controller;
import autocenter.devices.Device;
import autocenter.mail.Mailer;
import autocenter.scripting.Scripts;
import autocenter.security.User;

import java.io.File;
import java.io.FileOutputStream;
import java.sql.ResultSet;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ServerConfiguration extends Configuration {

	/**
	 * Mirrors access groups into ac_groups. Every handler here wraps any failure in a
	 * RuntimeException, so the error propagates out of the handler call.
	 */
	private IListEvents acGroupEvents = new IListEvents() {
		@Override
		public void onAdd(BaseObject source) {
			try {
				// Unlike update and remove, the insert is gated on acdb being non-null rather than
				// on bUseACDB. After the insert, the first row of the id-IS-NULL query gives the
				// new id, which is stored in iID; an empty result raises an error.
				if(acdb != null) {
					ACGroup g = (ACGroup)source;
					acdb.addHigh("INSERT INTO ac_groups (name, description) VALUES (" + DB.SQLString(g.szName,true) + ", " + DB.SQLString(g.szDescription, true) + ")", true);
					ResultSet qry = ctx.cfg.acdb.addHigh("SELECT id FROM ac_groups WHERE id IS NULL", true).result;
					if(!qry.next()) throw new Throwable("Failed to add person");
					g.iID = qry.getInt("id");
				}
			}catch (Throwable t) {
				throw new RuntimeException(t);
			}
		}

		@Override
		public void onRemove(BaseObject source) {
			try {
				// The delete is skipped when bUseACDB is false, and the row is matched by getID.
				if(bUseACDB)
					acdb.addLow("DELETE FROM ac_groups WHERE id = " + source.getID(), false);
			}catch (Throwable t) {
				throw new RuntimeException(t);
			}
		}

		@Override
		public void onUpdate(BaseObject source) {
			try {
				ACGroup g = (ACGroup)source;
				// Bound values follow the placeholders in order: name, description, then the id
				// from iID.
				if(bUseACDB)
					acdb.addLow("UPDATE ac_groups SET name = ?, description = ? WHERE id = ?", false, g.szName, g.szDescription, g.iID);
			}catch (Throwable t) {
				throw new RuntimeException(t);
			}
		}
	};

	/** Zones go to ac_zones when bUseACDB is set, as groups do. */
	private IListEvents zoneEvents = new IListEvents() {
		@Override
		public void onAdd(BaseObject source) {
			try {
				if(bUseACDB) {
					Zone z = (Zone)source;
					// requirestate is written as 1 or 0, and the new id is then read back the same
					// way as for groups.
					acdb.addHigh("INSERT INTO ac_zones (name, description, requirestate) VALUES (?, ?, ?)", true, z.szName, z.szDescription, z.bRequireState ? 1 : 0);
					ResultSet qry = acdb.addHigh("SELECT id FROM ac_zones WHERE id IS NULL", true).result;
					if(!qry.next()) throw new Throwable("Failed to add zone");
					z.iID = qry.getInt("id");
				}
			}catch (Throwable t) {
				throw new RuntimeException(t);
			}
		}

		@Override
		public void onUpdate(BaseObject source) {
			try {
				Zone z = (Zone)source;
				// The row is matched by iID, so the zone must already have an id from onAdd or
				// from loading.
				if(bUseACDB)
					acdb.addLow("UPDATE ac_zones SET name = ?, description = ?, requirestate = ? WHERE id = ?", false, z.szName, z.szDescription, z.bRequireState ? 1 : 0, z.iID);
			}catch (Throwable t) {
				throw new RuntimeException(t);
			}
		}

		@Override
		public void onRemove(BaseObject source) {
			try {
				if(bUseACDB)
					acdb.addLow("DELETE FROM ac_zones WHERE id = ?", false, source.getID());
			}catch (Throwable t) {
				throw new RuntimeException(t);
			}
		}
	};

	private IListEvents acPersonEvents = new IListEvents() {
		@Override
		public void onAdd(BaseObject source) {
			try {
				// All seven text fields go into one insert, and the new id is read back into iID.
				if(bUseACDB) {
					Person p = (Person)source;
					acdb.addHigh("INSERT INTO ac_persons (name, familyname, surname, egn, position, computername, username) VALUES (" + 
							DB.SQLString(p.szName,true) + ", " +
							DB.SQLString(p.szFamilyName, true) + ", " +
							DB.SQLString(p.szSurname, true) + ", " +
							DB.SQLString(p.szEGN, true) + ", " +
							DB.SQLString(p.szPosition, true) + ", " +
							DB.SQLString(p.szComputerName, true) + ", " +
							DB.SQLString(p.szUserName, true) + ")", true);
					ResultSet qry = ctx.cfg.acdb.addHigh("SELECT id FROM ac_persons WHERE id IS NULL", true).result;
					if(!qry.next()) throw new Throwable("Failed to add person");
					p.iID = qry.getInt("id");
				}
			} catch (Throwable t) {
				throw new RuntimeException(t);
			}
		}

		@Override
		public void onUpdate(BaseObject source) {
			try {
				if(bUseACDB) {
					Person p = (Person)source;
					// Rewrites every column of the row matched by iID, using addHigh, while the
					// other updates here use addLow.
					acdb.addHigh("UPDATE ac_persons SET name = " + DB.SQLString(p.szName,true) + ", " +
							"familyname = " + DB.SQLString(p.szFamilyName, true) + ", " +
							"surname = " + DB.SQLString(p.szSurname, true) + ", " +
							"egn = " + DB.SQLString(p.szEGN, true) + ", " +
							"position = " + DB.SQLString(p.szPosition, true) + ", " + 
							"computername = " + DB.SQLString(p.szComputerName, true) + ", " +
							"username = " + DB.SQLString(p.szUserName, true) + " " +
							"WHERE id = " + p.iID, false);
				}				
			} catch (Throwable t) {
				throw new RuntimeException(t);
			}
		}

		@Override
		public void onRemove(BaseObject source) {
			try {
				if(bUseACDB)
					acdb.addLow("DELETE FROM ac_persons WHERE id = " + source.getID(),false);
			} catch (Throwable t) {
				throw new RuntimeException(t);
			}
		}
	};

	/**
	 * Controllers are written only when bUseDB is set, and they use db rather than acdb.
	 */
	private IListEvents ctrlEvents = new IListEvents() {
		@Override
		public void onAdd(BaseObject source) {
			try {
				// zone1 and zone2 must be non-null because their iIDs are written; a null zone
				// ends in a RuntimeException. Boolean fields are stored as 1 or 0.
				Controller c = (Controller)source;
				if(bUseDB) {
					db.addHigh("INSERT INTO ac_controllers (name, mac, ip, locktype, monitor, zone1id, zone2id, acautoupdate) VALUES (" +
							DB.SQLString(c.szName, true) + ", " + 
							DB.SQLString(c.getMAC(), true) + ", " + 
							DB.SQLString(c.getIP(), true) + ", " +
							c.iLockType + ", " +
							(c.isMonitor() ? "1" : "0") + ", " +
							c.zone1.iID + ", " +
							c.zone2.iID + ", " +
							(c.bACAutoUpdate ? "1" : "0") +
							")", true);
					ResultSet qry = db.addHigh("SELECT id FROM ac_controllers WHERE id IS NULL", true).result;
					if(!qry.next()) throw new Throwable("Failed to add controller");
					c.iID = qry.getInt("id");
				}
			} catch (Throwable t) {
				throw new RuntimeException(t);
			}
		}

		@Override
		public void onUpdate(BaseObject source) {
			try {
				Controller c = (Controller)source;
				if(bUseDB) {
					// Rewrites all columns of the row matched by getID, with the same encoding as
					// the insert.
					db.addLow("UPDATE ac_controllers SET " +
							"name = " + DB.SQLString(c.szName, true) + ", " + 
							"mac = " + DB.SQLString(c.getMAC(), true) + ", " + 
							"ip = " + DB.SQLString(c.getIP(), true) + ", " +
							"locktype = " + c.iLockType + ", " +
							"monitor = " + (c.isMonitor() ? "1" : "0") + ", " +
							"zone1id = " + c.zone1.iID + ", " +
							"zone2id = " + c.zone2.iID + ", " +
							"acautoupdate = " + (c.bACAutoUpdate ? "1" : "0") + " " +
							"WHERE id = " + c.getID(), false);
				}
			} catch (Throwable t) {
				throw new RuntimeException(t);
			}
		}

		@Override
		public void onRemove(BaseObject source) {
			try {
				// Monitoring is switched off before the delete, even when no database is in use.
				Device d = (Device)source;
				d.setMonitor(false);
				if(bUseDB)
					db.addLow("DELETE FROM ac_controllers WHERE id = " + source.getID(), true);
			} catch (Throwable t) {
				throw new RuntimeException(t);
			}
		}
	};
	/**
	 * Users go to ac_users only when bUseDB is set.
	 */
	private IListEvents userEvents = new IListEvents() {
		@Override
		public void onAdd(BaseObject source) {
			try {
				if(bUseDB) {
					User u = (User)source;
					// The insert takes the name, username and password from a SELECT of literal
					// values, and the new id is then read back into iID.
					db.addLow("INSERT INTO ac_users (name, username, password) SELECT " +
							DB.SQLString(u.getName() ,true) + 
							", " + DB.SQLString(u.getUsername(), true) +
							"," + DB.SQLString(u.getPassword(), true), true);
					ResultSet qry = db.addHigh("SELECT id FROM ac_users WHERE id IS NULL", true).result;
					if(!qry.next()) throw new Throwable("Failed to add user");
					u.iID = qry.getInt("id");
				}
			} catch (Throwable t) {
				throw new RuntimeException(t);
			}
		}

		@Override
		public void onUpdate(BaseObject source) {
			try{
				if(bUseDB) {
					User u = (User)source;
					// The password column is written with exactly what getPassword returns.
					db.addLow("UPDATE ac_users SET name = " + DB.SQLString(u.getName(),true) + ", " +
							"username = " + DB.SQLString(u.getUsername(),true) + ", " +
							"password = " + DB.SQLString(u.getPassword(), true) +
							" WHERE id = " + u.getID(), false);
				}
			} catch(Throwable t) {
				throw new RuntimeException(t);
			}
		}

		@Override
		public void onRemove(BaseObject source) {
			try {
				if(bUseDB)
					db.addLow("DELETE FROM ac_users WHERE id = " + source.getID(), true);
			} catch (Throwable t) {
				throw new RuntimeException(t);
			}
		}
	};

	/**
	 * Parsed from config.xml. saveToXML creates its new elements from this document, so they can
	 * be appended under config.
	 */
	private Document doc;
	/**
	 * Root element of config.xml, which Service also reads for its ntp options.
	 */
	public Element config;

	/**
	 * Set only in the constructor. When bUseDB is true, bUseACDB is also true; the acdb mode sets
	 * only bUseACDB.
	 */
	public boolean bUseDB;
	public boolean bUseACDB;

	public ServerConfiguration(File baseFolder, Context ctx) {
		super(baseFolder, ctx);

		acgroups.events = acGroupEvents;
		zones.events = zoneEvents;
		persons.events = acPersonEvents;
		ctrls.events = ctrlEvents;
		users.events = userEvents;

		scripts = new Scripts(ctx, null);

		try {
			DocumentBuilder builder = DocumentBuilderFactory.newInstance().newDocumentBuilder();

			File fconfig = new File(baseFolder, "config.xml");
			// A missing config.xml is created with an empty config root, so the parse below always
			// has a file to read.
			if(!fconfig.exists()) {
				FileOutputStream fout = new FileOutputStream(fconfig);
				fout.write("<?xml version=\"1.0\" encoding=\"UTF-8\"?><config></config>".getBytes("UTF8"));
				fout.close();
			}

			doc = builder.parse(fconfig);

			config = doc.getDocumentElement();

			// Mail settings are read only when isClass reports that javax.mail.Message is
			// available.
			if(isClass("javax.mail.Message"))
				Mailer.loadConfig(config);

			// Modes are tested in order. With db usedb "-1", all five lists come from one
			// database. With acdb usedb "-1", groups, zones and persons come from the database,
			// while users and controllers stay in XML. Otherwise all five lists come from XML. A
			// db setting wins even if acdb is also set.
			if(XMLTools.getOption(config, new String[] {"db"}, "usedb").equals("-1")) {
				bUseDB = true;
				bUseACDB = true;

				String szConnectionString = XMLTools.getOption(config, new String[] {"db"}, "jconnectionstring");
				String szUser = XMLTools.getOption(config, new String[] {"db"}, "user");
				String szPass = XMLTools.getOption(config, new String[] {"db"}, "password");
				// An empty connection string aborts construction. The log masks the password as
				// ***.
				if(szConnectionString.equals("")) 
					throw new RuntimeException("Unable to use database. Missing connection string option.");
				Log("Trying to use database: [" + szConnectionString + "] [" + szUser + "] [***]");
				// One Database object is assigned to both db and acdb, so the main and AC handlers
				// share it.
				this.db = acdb = new Database(ctx, szConnectionString, szUser, szPass);
				Log("Connected to Database");
				users.load(this.db);
				acgroups.load(this.db);
				zones.load(this.db);
				persons.load(this.db);
				ctrls.load(this.db);
			}else if(XMLTools.getOption(config, new String[] {"acdb"}, "usedb").equals("-1")) {
				bUseACDB = true;

				String szConnectionString = XMLTools.getOption(config, new String[] {"acdb"}, "jconnectionstring");
				String szUser = XMLTools.getOption(config, new String[] {"acdb"}, "user");
				String szPass = XMLTools.getOption(config, new String[] {"acdb"}, "password");
				if(szConnectionString.equals("")) 
					throw new RuntimeException("Unable to use database. Missing connection string option.");
				Log("Trying to use AC database: [" + szConnectionString + "] [" + szUser + "] [***]");
				acdb = new Database(ctx, szConnectionString, szUser, szPass);
				Log("Connected to AC Database");
				users.load(config);
				acgroups.load(acdb);
				zones.load(acdb);
				persons.load(acdb);
				ctrls.load(config);
			}else {
				Log("Not using database");
				users.load(config);
				acgroups.load(config);
				zones.load(config);
				persons.load(config);
				ctrls.load(config);
			}

			// Scripts always load from XML, whatever the storage mode.
			scripts.load(config);

			// Only the first properties element is read. Example: <object id="x"><property
			// name="a" value="1"/></object> resolves x with getFromPath and adds a=1 to that
			// object's Properties. Wrong tags, unknown paths and objects that are not
			// IPropertyObject are logged and skipped.
			Element psel = (Element)config.getElementsByTagName("properties").item(0);
			if(psel != null) {
				// Non-element children, such as whitespace text, are ignored.
				for(int i = 0; i < psel.getChildNodes().getLength(); i++)
					if(psel.getChildNodes().item(i).getNodeType() == Node.ELEMENT_NODE) {
						Element poel = (Element)psel.getChildNodes().item(i);
						if(!poel.getTagName().equals("object")) 
							Log("Bad PropertyObject tag: " + poel.getTagName());
						else {
							String path = poel.getAttribute("id");
							BaseObject o = getFromPath(path);
							if(o == null) 
								Log("Failed to find item from path [" + path + "]");
							else {
								if(!IPropertyObject.class.isInstance(o))
									Log("Object [" + o.getClass().getSimpleName() + "] does not support properties");
								else {
									IPropertyObject po = (IPropertyObject)o;
									for(int j = 0; j < poel.getChildNodes().getLength(); j++)
										if(poel.getChildNodes().item(j).getNodeType() == Node.ELEMENT_NODE) {
											Element pel = (Element)poel.getChildNodes().item(j);
											if(!pel.getTagName().equals("property"))
												Log("Bad property tag: " + pel.getTagName());
											else {
												Properties p = po.getProperties();
												p.add(pel.getAttribute("name"), pel.getAttribute("value"));
											}
										}
									// propertiesChanged runs once per object, after all its
									// properties are added. The object is then registered so
									// saveToXML writes it back.
									po.propertiesChanged();
									addPropertyObject(po);
								}
							}
						}
					}
			}
		}catch (Throwable t) {
			// Any failure is printed and aborts construction with a RuntimeException.
			t.printStackTrace();
			throw new RuntimeException("Error loading configuration: " + t);
		}
	}
	
	@Override
	public Element saveToXML(Element el) {
		Element config;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.newDocumentBuilder();

			config = this.config;

			// Users and controllers are written here only when they are not kept in the main
			// database. Persons, groups and zones follow the same rule with the AC database.
			if(!bUseDB) {
				users.saveToXML(this.config);
				ctrls.saveToXML(this.config);
			}

			if(!bUseACDB) {
				persons.saveToXML(this.config);
				acgroups.saveToXML(this.config);
				zones.saveToXML(this.config);
			}

			scripts.saveToXML(this.config);

			// The old properties element is removed first, so repeated saves do not stack copies.
			XMLTools.removeElements(config, "properties");
			Element psel = doc.createElement("properties");
			this.config.appendChild(psel);
			// Iteration holds the monitors of propertyObjects and of each item list.
			synchronized(propertyObjects) {
				for(int i = 0; i < propertyObjects.size(); i++) { 
					IPropertyObject o = propertyObjects.get(i);
					Properties<Property> ps = o.getProperties();
					if(ps != null) {
						Element poel = doc.createElement("object");
						poel.setAttribute("id", o.getKey());
						synchronized(ps.items) {
							for(int j = 0; j < ps.items.size(); j++) {
								Property p = ps.items.get(j);
								// Only non-default values are saved. An object whose properties
								// are all default gets no object element, because of the check
								// below.
								if(!p.isDefault()) {
									Element pel = doc.createElement("property");
									pel.setAttribute("name", p.getName());
									pel.setAttribute("value", p.value);
									poel.appendChild(pel);
								}
							}
						}
						if(poel.getChildNodes().getLength() > 0)
							psel.appendChild(poel);
					}
				}
			}

			// Only a server writes the file; otherwise just the DOM changes. The stream is closed
			// even when writing fails.
			if(isServer()) {
				FileOutputStream fconfig = new FileOutputStream(new File(basePath, "config.xml"));
				try {
					XMLTools.saveToStream(config, fconfig);
				} finally {
					fconfig.close();
				}
			}
		} catch(Throwable t) {
			// On failure the error is logged and null is returned instead of an exception being
			// thrown.
			Log("Faled to save configuration: " + t);
			config = null;
		}
		return config;
	}

}
