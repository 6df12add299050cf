package autocenter.accesscontrol;

import autocenter.base.Context;
import autocenter.base.MemoryStream;
import autocenter.base.NamedObject;
import autocenter.base.XMLTools;
import autocenter.devices.Controllers;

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
		boolean b = true;
		if (cmd == 0x81)
			persons.netCommand(ctx, this);
		else if (cmd == 0x83)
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
		persons = new Persons(ctx, this, ctx.isServer() ? ctx.cfg.persons : null);
		controllers = new Controllers(ctx, this, ctx.cfg.ctrls);
	}

	public static ACGroup create(Context ctx, ACGroups list, ResultSet rs)
	{
		try
		{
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
