/*
 * Callbacks, each handed the BaseObject that was added, updated or removed.
 */
package autocenter.base;

public interface IListEvents {
	public void onAdd(BaseObject o);
	
	public void onUpdate(BaseObject o);
	
	public void onRemove(BaseObject o);
}
