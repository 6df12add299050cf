/*
 * A named list of access-control groups with the network id CT_ACGROUPS, loaded from the database
 * one group per row in name order.
 */
package autocenter.accesscontrol;

import autocenter.base.BaseList;
import autocenter.base.BaseObject;
import autocenter.base.Context;
import autocenter.base.NamedList;
import autocenter.base.Network;
import autocenter.db.Database;

import java.sql.ResultSet;

public class ACGroups extends NamedList<ACGroup>
{

	public ACGroups(Context ctx, BaseObject parent, BaseList<? extends BaseObject> sourceList)
	{
		super(ctx, new Class<?>[] { ACGroup.class }, parent, sourceList);
	}
	
	@Override
	protected void init()
	{
		super.init();
	}
	
	@Override
	public int getListNetID()
	{
		return Network.CT_ACGROUPS;
	}

	@Override
	public void load(Database db)
	{
		try
		{
			// Each row becomes an ACGroup through ACGroup.create; any SQL or row failure is
			// rethrown unchecked and leaves the groups read so far in the list.
			ResultSet rs = db.addHigh("SELECT id, name, description FROM ac_groups ORDER BY name", true).result;
			while (rs.next())
				add(ACGroup.create(ctx, this, rs));
		}
		catch (Throwable t)
		{
			throw new RuntimeException(t);
		}
	}

}
