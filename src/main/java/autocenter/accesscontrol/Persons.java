/*
 * A named list of persons with the network id CT_PERSONS, its own selection query and lookup of a
 * person by card.
 */
package autocenter.accesscontrol;

import autocenter.base.BaseList;
import autocenter.base.BaseObject;
import autocenter.base.Context;
import autocenter.base.NamedList;
import autocenter.base.Network;

public class Persons extends NamedList<Person>
{
	public Persons(Context ctx, BaseObject parent, BaseList<? extends BaseObject> sourceList)
	{
		super(ctx, new Class<?>[] { Person.class }, parent, sourceList);
	}
	
	@Override
	public int getListNetID()
	{
		return Network.CT_PERSONS;
	}
	
	@Override
	public String getQuery()
	{
		return "SELECT id, name, familyname, surname, egn, position, computername, username, active, inzoneid FROM ac_persons ORDER BY name";
	}
	
	/**
	 * Scans persons in list order under the items lock and returns the first one holding the card,
	 * or null when none does.
	 */
	public Person getByCard(String card)
	{
		Person r = null;
		synchronized (items)
		{
			for (int i = 0; i < items.size(); i++)
				if (items.get(i).hasCard(card))
				{
					r = items.get(i);
					break;
				}
		}
		return r;
	}
	
	
}
