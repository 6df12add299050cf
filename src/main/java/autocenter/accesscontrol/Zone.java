/*
 * A named zone with a description and a require-state flag, read from a database row and streamed
 * between server and client.
 */
package autocenter.accesscontrol;

import autocenter.base.Context;
import autocenter.base.MemoryStream;
import autocenter.base.NamedObject;
import autocenter.base.XMLPersist;

import java.sql.ResultSet;

public class Zone extends NamedObject
{
	/**
	 * A shared placeholder zone created with no context and no list.
	 */
	public static final Zone nozone = create(Zone.class, null, null);
	
	@XMLPersist
	public String szDescription = "";
	@XMLPersist
	public boolean bRequireState = false;
		
	public static Zone create(Context ctx, Zones list, ResultSet rs)
	{
		try
		{
			Zone r = create(Zone.class, ctx, list);
			r.setID(rs.getInt("id"));
			r.setName(rs.getString("name"));
			r.szDescription = rs.getString("description");
			r.bRequireState = rs.getInt("requirestate") != 0;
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
		mem.writeBoolean(bRequireState);
		// The server writes an extra int 0 that only the client reads and discards, so the two
		// sides must stay in step.
		if (ctx.isServer())
			mem.writeInt(0);
	}

	@Override
	public void deserialize(MemoryStream mem) throws Throwable
	{
		super.deserialize(mem);
		szDescription = mem.readString();
		bRequireState = mem.readBoolean();
		if (ctx.isClient())
			mem.readInt();
	}

}
