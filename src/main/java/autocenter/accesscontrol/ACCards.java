/*
 * A named list of cards that reports itself to the network layer as CT_CARDS and has no source
 * list.
 */
package autocenter.accesscontrol;

import autocenter.base.BaseObject;
import autocenter.base.Context;
import autocenter.base.NamedList;
import autocenter.base.Network;

public class ACCards extends NamedList<ACCard>
{
	@Override
	public int getListNetID()
	{
		return Network.CT_CARDS;
	}
	
	public ACCards(Context ctx, BaseObject parent)
	{
		super(ctx, new Class<?>[] { ACCard.class }, parent, null);
	}
}
