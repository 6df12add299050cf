/*
 * Builds a card string from characters that arrive one at a time as numeric codes, and publishes
 * it as the string status with a status-change notice.
 */
package autocenter.inout.inputs;

import autocenter.base.Network;
import autocenter.inout.InputOutput;

public class CardReaderInput extends Input {

	public void init()
	{
		super.init();
		iSubType=InputOutput.INPUT_TYPE_CARDREADER;
	}
	
	/**
	 * Legge la tessera
	 * @param szCard
	 */
	public void stateInput(String szCard)
	{
		szState=szCard;
		notifyChange(Network.CC_STATUS);
	}

	int keys=0;
	@Override
	protected boolean isStringStatus()
	{
		return true;
	}
	
	public boolean stateInput(double _dState)
	{
		char c=(char)(int)_dState;
		// The first character after a reset starts a new string, ':' clears it and ';' publishes
		// it; the codes for "A", "B", ";" publish "AB".
		if(keys==0)
		{
			szState=""+c;
			keys=1;
		} else
		if(c==':')
		{
			szState="";
			keys=0;
		} else
		if(c==';')
		{
			stateInput(szState);
			keys=0;
		} else
		{
			szState+=c;
		}
		return true;
	}

	
}
