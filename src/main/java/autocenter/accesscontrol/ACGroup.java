/*
 * An access-control group with a description. Its members and controllers are kept on the persons'
 * and door devices' own groups lists rather than on the group. On a network request for either
 * list, the server rebuilds the group's list from those owners before handing it to the list's
 * netCommand. On the server, adding or removing through the group's lists updates the owner's
 * groups list through Join. The description is streamed after the base fields and written to XML
 * only in full saves.
 */
package autocenter.accesscontrol;

import autocenter.base.BaseObject;
import autocenter.base.Context;
import autocenter.base.IListEvents;
import autocenter.base.MemoryStream;
import autocenter.base.NamedObject;
import autocenter.base.Network;
import autocenter.base.XMLTools;
import autocenter.devices.ACDevice;
import autocenter.devices.Controllers;
import autocenter.devices.Device;

import java.sql.ResultSet;

import org.w3c.dom.Element;

public class ACGroup extends NamedObject
{
	public String szDescription = "";
	Persons persons;
	private Controllers controllers;

	@Override
	protected boolean processCommand(Context ctx, int cmd) throws Throwable
	{
		// b stays true for the two list commands; any other command returns the base class's
		// result.
		boolean b = true;
		if (cmd == Network.CT_PERSONS || cmd == Network.CT_CONTROLLERS)
			members();
		if (cmd == Network.CT_PERSONS)
			persons.netCommand(ctx, this);
		else if (cmd == Network.CT_CONTROLLERS)
			controllers.netCommand(ctx, this);
		else
			b = super.processCommand(ctx, cmd);
		return b;
	}

	@Override
	public void deserialize(MemoryStream mem) throws Throwable
	{
		super.deserialize(mem);
		szDescription = mem.readString();
	}
	
	@Override
	public void init(Element el)
	{
		super.init(el);
		szDescription = XMLTools.getAttrib(el, "Description");
	}
	
	@Override
	public Element saveToXML(Element el, boolean full)
	{
		Element element = super.saveToXML(el, full);
		if (full)
			element.setAttribute("Description", szDescription);
		return element;
	}
	
	@Override
	public void init()
	{
		super.init();
		// Only the server gives the persons list a source list; controllers always draw on the
		// configured controllers.
		persons = new Persons(ctx, this, ctx.isServer() ? ctx.cfg.persons : null);
		controllers = new Controllers(ctx, this, ctx.cfg.ctrls);
		if (isServer())
		{
			persons.events = new Join();
			controllers.events = new Join();
		}
	}

	/**
	 * The members (CT_PERSONS) and controllers (CT_CONTROLLERS) of the group, read from the persons' groups and
	 * the door controllers' groups, which hold them.
	 */
	private void members()
	{
		if (!isServer())
			return;
		// Clearing and refilling under the list's lock keeps other threads that lock items from
		// seeing a half-built list.
		synchronized (persons.items)
		{
			persons.items.clear();
			for (Person p : ctx.cfg.persons.getList())
				if (p.groups.items.contains(this))
					persons.items.add(p);
		}
		synchronized (controllers.items)
		{
			controllers.items.clear();
			for (Device d : ctx.cfg.ctrls.getList())
				if (d instanceof ACDevice && ((ACDevice)d).groups.items.contains(this))
					controllers.items.add(d);
		}
	}

	/** Adding or removing a member or controller here joins or leaves its groups list. */
	private class Join implements IListEvents
	{
		public void onAdd(BaseObject o)
		{
			// Anything that is not a Person is cast to ACDevice.
			ACGroups list = o instanceof Person ? ((Person)o).groups : ((ACDevice)o).groups;
			if (!list.items.contains(ACGroup.this))
			{
				// The owner list's events run before the group is added, so for a person the
				// database link row is written first.
				if (list.events != null)
					list.events.onAdd(ACGroup.this);
				list.add(ACGroup.this);
			}
		}

		public void onUpdate(BaseObject o)
		{
		}

		public void onRemove(BaseObject o)
		{
			ACGroups list = o instanceof Person ? ((Person)o).groups : ((ACDevice)o).groups;
			if (list.items.contains(ACGroup.this))
			{
				if (list.events != null)
					list.events.onRemove(ACGroup.this);
				synchronized (list.items)
				{
					list.items.remove(ACGroup.this);
				}
			}
		}
	}

	public static ACGroup create(Context ctx, ACGroups list, ResultSet rs)
	{
		try
		{
			// Any failure while reading the row is rethrown unchecked.
			ACGroup r = create(ACGroup.class, ctx, list);
			r.setID(rs.getInt("id"));
			r.setName(rs.getString("name"));
			r.szDescription = rs.getString("description");
			return r;
		}
		catch (Throwable t)
		{
			throw new RuntimeException(t);
		}
	}
	
	@Override
	public void serialize(MemoryStream mem)
	{
		super.serialize(mem);
		mem.writeString(szDescription);
	}

}
