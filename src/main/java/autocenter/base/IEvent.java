/*
 * Single callback, handed the BaseObject that an event concerns.
 */
package autocenter.base;

public interface IEvent {
	public void onEvent(BaseObject o);
}
