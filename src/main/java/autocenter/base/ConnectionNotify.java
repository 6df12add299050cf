/*
 * Callbacks told when a ClientConfiguration connects or disconnects, passed the caller's data
 * object.
 */
package autocenter.base;

public interface ConnectionNotify {
	public void connected(ClientConfiguration cfg, Object data);

	public void disconnected(ClientConfiguration cfg, Object data);
}
