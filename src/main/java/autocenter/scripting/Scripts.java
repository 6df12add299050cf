/*
 * Holds the named list of Script objects under network list id CT_SCRIPTS. On a client, every
 * lookup by ID first reloads the list from the network.
 */
package autocenter.scripting;

import autocenter.base.BaseObject;
import autocenter.base.Context;
import autocenter.base.NamedList;
import autocenter.base.Network;

public class Scripts extends NamedList<Script> {
	public Scripts(Context ctx, BaseObject parent) {
		super(ctx, new Class[] { Script.class }, parent, null);
	}

	@Override
	public int getListNetID() {
		return Network.CT_SCRIPTS;
	}

	@Override
	public String getPath(String separator) {
		// With parent path "a" and separator "/", this gives "a/s".
		return (parent != null ? parent.getPath(separator) + separator + "s"
		        : "s");
	}

	@Override
	public Script getByID(int iID) {
		if (isClient()) {
			try {
				// Any load failure is rethrown unchecked, so callers get an exception instead of a
				// stale lookup.
				loadFromNetwork();
			} catch (Throwable t) {
				throw new RuntimeException(t);
			}
		}
		return super.getByID(iID);
	}
}
