/*
 * Wakes one thread waiting on this object's monitor whenever a change is reported, and always
 * returns true. A notify that arrives when no thread is already waiting is lost.
 */
package autocenter.scripting;

import autocenter.base.BaseObject;
import autocenter.base.INotify;

import java.nio.ByteBuffer;

public class EventNotify implements INotify {

	@Override
	public void added(BaseObject o) {
	}

	@Override
	public boolean notify(BaseObject o, ByteBuffer buf) {
		synchronized (this) {
			notify();
		}
		return true;
	}

}
