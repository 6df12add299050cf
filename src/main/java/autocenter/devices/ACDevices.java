/*
 * Generic list base for access-control devices, passing construction straight through to Devices.
 */
package autocenter.devices;

import autocenter.base.BaseObject;
import autocenter.base.Context;

public abstract class ACDevices<E extends ACDevice> extends Devices<E>
{
	public ACDevices(Context ctx, Class<? extends ACDevice>[] classes, BaseObject parent)
	{
		super(ctx, classes, parent);
	}
}
