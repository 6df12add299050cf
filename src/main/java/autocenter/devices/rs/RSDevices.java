/*
 * Holds the collection of RS devices: it registers the device classes it may create, reports list
 * ID 160, and builds its path by appending "r" to the parent's path, or "r" alone when there is no
 * parent.
 */
package autocenter.devices.rs;

import autocenter.base.BaseObject;
import autocenter.base.Context;
import autocenter.devices.ACDevices;

@SuppressWarnings("serial")
public class RSDevices extends ACDevices<RSDevice>
{
	public RSDevices(Context ctx, BaseObject parent) 
	{
		super(ctx, new Class[] { 
				RSDevice.class, GD09RM.class, GD09IMA.class, GD09IMI.class, GD09IMD.class, GD09AM.class, 
				AC208.class, RSModbus.class, LGThermaV.class, LGVent.class, GD12DM.class
				}, parent);
	}
	
	@Override
	public int getListNetID() 
	{
		return 160;
	}
	
	@Override
	public String getPath(String separator)
	{
		return parent != null ? parent.getPath(separator)+separator+"r" : "r";
	}
}
