/*
 * Adds a name to the base object. The name is read from a name column or an XML attribute,
 * serialized after the base fields and read back in that order, and included in log lines and full
 * XML saves.
 */
package autocenter.base;

import java.sql.ResultSet;

import org.w3c.dom.Element;

public class NamedObject extends BaseObject
{
	public String szName = "";

	public NamedObject()
	{
	}

	public String getName()
	{
		return szName;
	}

	public void setName(String v)
	{
		szName = v;
	}

	public String describe()
	{
		return getID() + " " + getName();
	}

	@Override
	public void init(ResultSet rs) throws Throwable
	{
		super.init(rs);
		// The column is optional, and if it is absent the name stays empty.
		if(RSTools.columnExists(rs, "name"))
			setName(rs.getString("name"));
	}

	@Override
	public void init(Element el)
	{
		super.init(el);
		setName(XMLTools.getAttrib(el, "name"));
	}

	@Override
	public void serialize(MemoryStream mem)
	{
		super.serialize(mem);
		mem.writeString(getName());
	}

	@Override
	public void deserialize(MemoryStream mem) throws Throwable
	{
		super.deserialize(mem);
		setName(mem.readString());
	}

	@Override
	public void Log(Throwable t)
	{
		String sz = t.getMessage();
		// A throwable without a message logs only the class and name prefix.
		if(sz == null)
			sz = "";
		Log(sz);
	}

	@Override
	public void Log(String sz)
	{
		// Log lines go to the context's log list and carry the class name and the object name.
		ctx.log.Log(getClass().getSimpleName() + " [" + getName() + "]: " + sz);
	}

	public static NamedObject create(Class<? extends BaseObject> c, Context ctx, BaseObject list, String szName)
	{
		NamedObject r = (NamedObject)create(c, ctx, list);
		r.setName(szName);
		return r;
	}

	@Override
	public Element saveToXML(Element el, boolean full)
	{
		Element r = super.saveToXML(el, full);
		// The name is written only on full saves.
		if(full)
			r.setAttribute("name", getName());

		return r;
	}

	@Override
	public void dump()
	{
		Log(getName() + " / " + getID());
	}
}
