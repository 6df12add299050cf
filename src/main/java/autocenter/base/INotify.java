/*
 * notify takes an object and a ByteBuffer and returns a boolean; added takes an object.
 */
package autocenter.base;

import java.nio.ByteBuffer;

public interface INotify {
	public boolean notify(BaseObject o, ByteBuffer b);
	public void added(BaseObject o);
}
