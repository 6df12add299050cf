/*
 * Device list for controllers. It gives Devices the concrete classes it can build, reports
 * CT_CONTROLLERS as its network list id, and loads rows with the query below. Its path is the
 * parent's path plus "c".
 */
package autocenter.devices;

import autocenter.base.BaseList;
import autocenter.base.BaseObject;
import autocenter.base.Context;
import autocenter.base.MemoryStream;
import autocenter.base.Network;

public class Controllers extends Devices<Device>
{
	
	public Controllers(Context ctx, BaseObject parent, BaseList<? extends BaseObject> source) 
	{
		super(ctx,  new Class[]
		{
				Controller.class,
				Controller.class,
				GD08AC.class,
				GD11HPC1I.class,
				GD11HPC2I.class,
				GD09ACEM.class,
				GD14REC.class,
				GD14REC_V2.class,
				GD14REC_V3.class,
				Dummy.class
		}, parent, source);
	}
	public Controllers(Context ctx, BaseObject parent) 
	{
		this(ctx, parent, null);
	}

	public void serialize(MemoryStream mem)
	{
		super.serialize(mem);
	}

	public int getListNetID() 
	{
		return Network.CT_CONTROLLERS;
	}
	public String getQuery()
	{
		// The left join adds the property row with id 999 for each controller as rssilence, which
		// is null when the row is missing. Rows are ordered by parentid, then id.
		return "SELECT c.id, c.name, c.MAC, c.Key, c.IP, c.LockType, c.Monitor, c.Zone1ID, c.Zone2ID, c.ACAutoUpdate, rss.value AS rssilence, c.parentid FROM ac_controllers c "
		+"LEFT JOIN ac_inoutproperties rss ON c.id = rss.controllerid AND rss.id = 999 ORDER BY c.parentid, c.id";
	}
	public String getPath(String separator) 
	{
		// For example, a parent path "x" with separator "/" gives "x/c". Without a parent, the
		// path is just "c".
		return (parent!=null ? parent.getPath(separator)+separator : "") + "c";
	}
}
