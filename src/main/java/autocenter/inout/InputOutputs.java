/*
 * Named list of one parent's InputOutput items. On a client it reloads from the network before
 * each name lookup, and it answers a notify request by sending every item's status.
 */
package autocenter.inout;

import autocenter.base.BaseObject;
import autocenter.base.Context;
import autocenter.base.NamedList;
import autocenter.base.Network;

public abstract class InputOutputs<E extends InputOutput> extends NamedList<E> {
	
	@Override
protected boolean processCommand(Context ctx, int cmd) {
		boolean result = false;
		// Sends the status of every item to the requesting sender
		if (cmd == Network.CC_NOTIFY){
			// The flag stays false even after the statuses are sent.
			result = false;
			synchronized(items) {
			  	for (InputOutput d : items) {
					d.doNotify(Network.CC_STATUS, ctx.sender);
			  	}
			}
		}
		return result;
	}
	
	
	@Override
public E get(String szName) {
        // A load failure is rethrown unchecked, so callers see it instead of a stale item.
        if (isClient()) {
            try {
                loadFromNetwork();
            } catch (Throwable t) {
            	 throw new RuntimeException(t);
            }
        }
		return super.get(szName);
	}
	

	public InputOutputs(Context ctx, Class[] c, BaseObject parent) {
		super(ctx, c, parent, null);
	}
}
