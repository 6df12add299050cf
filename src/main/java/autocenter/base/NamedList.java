/*
 * Adds lookup by name and a dump that logs each item. Both walk the items under the list lock; get
 * returns the first match or null.
 */
package autocenter.base;

public abstract class NamedList<E extends NamedObject> extends BaseList<E>
{
	public NamedList(Context ctx, Class<?>[] itemTypes, BaseObject parent, BaseList<? extends BaseObject> sourceList)
	{
		super(ctx, itemTypes, parent, sourceList);
	}

	public E get(String szName)
	{
		E r = null;
		synchronized(items)
		{
			for(int i = 0; i < items.size(); i++)
				if(items.get(i).getName().equals(szName))
				{
					r = items.get(i);
					break;
				}
		}

		return r;
	}

	@Override
	public void dump()
	{
		Log("Dumping: " + getClass().getSimpleName());
		synchronized (items)
		{
			for(int i = 0; i < items.size(); i++)
				items.get(i).dump();
		}
	}
}
