package autocenter.accesscontrol;

import autocenter.base.BaseObject;
import autocenter.base.Context;
import autocenter.base.NamedList;

public class ACCards extends NamedList<ACCard>
{
	@Override
	public int getListNetID()
	{
		return 135;
	}
	
	public ACCards(Context ctx, BaseObject parent)
	{
		super(ctx, new Class<?>[] { ACCard.class }, parent, null);
	}
}
