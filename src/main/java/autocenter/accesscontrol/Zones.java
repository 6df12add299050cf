/*
 * A named list of zones with the network id CT_ZONES, loaded from the database in name order.
 */
package autocenter.accesscontrol;

import autocenter.base.BaseList;
import autocenter.base.BaseObject;
import autocenter.base.Context;
import autocenter.base.NamedList;
import autocenter.base.Network;
import autocenter.db.Database;

import java.sql.ResultSet;

public class Zones extends NamedList<Zone>
{
	public Zones(Context ctx, BaseObject parent, BaseList<?extends BaseObject> sourceList)
	{
		super(ctx, new Class[] { Zone.class }, parent, sourceList);
	}

	@Override
	public void load(Database db)
	{
		try
		{
			// Each row becomes a Zone through Zone.create; any failure is rethrown unchecked and
			// leaves the zones added so far in the list.
			ResultSet rs = db.addHigh("SELECT id, name, description, requirestate FROM ac_zones ORDER BY name", true).result;
			while (rs.next())
				add(Zone.create(ctx, this, rs));
		}
		catch (Throwable t)
		{
			throw new RuntimeException(t);			
		}
	}

	@Override
	public int getListNetID()
	{
		return Network.CT_ZONES;
	}
	
}
