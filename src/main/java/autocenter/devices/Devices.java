/*
 * Holds devices of one type by name and ID. On a client, each name or ID lookup first reloads the
 * list from the network, and a failed load is rethrown as a RuntimeException. A CC_NOTIFY request
 * makes every device send its status to the sender.
 */
package autocenter.devices;

import autocenter.base.BaseList;
import autocenter.base.BaseObject;
import autocenter.base.Context;
import autocenter.base.NamedList;
import autocenter.base.Network;

public abstract class Devices<E extends Device> extends NamedList<E> {

	public Devices(Context ctx, Class<? extends Device>[] itemTypes, BaseObject parent) {
		this(ctx, itemTypes, parent, null);
	}

	public Devices(Context ctx, Class<? extends Device>[] itemTypes, BaseObject parent,
			BaseList<? extends BaseObject> sourceList) {
		super(ctx, itemTypes, parent, sourceList);
	}

	@Override
	protected boolean processCommand(Context ctx, int cmd) {
		// Each device pushes its own CC_STATUS to the sender while the list is locked, yet the
		// method still returns false, so the command is not counted as handled here.
		if (cmd == Network.CC_NOTIFY) { // all status
			synchronized (items) {
				for (Device d : items) {
					d.doNotify(Network.CC_STATUS, ctx.sender);
				}
			}
			return false;
		}
		return false;
	}

	@Override
	@SuppressWarnings("unchecked")
	public E get(String szName) {
		// On a client, every lookup reloads the list before searching, so each call costs a
		// network round trip.
		if (isClient())
			try {
				loadFromNetwork();
			} catch (Throwable t) {
				throw new RuntimeException(t);
			}
		return (E) super.get(szName);
	}

	@Override
	@SuppressWarnings("unchecked")
	public E getByID(int iID) {
		if (isClient())
			try {
				loadFromNetwork();
			} catch (Throwable t) {
				throw new RuntimeException(t);
			}
		return (E) super.getByID(iID);
	}


}
