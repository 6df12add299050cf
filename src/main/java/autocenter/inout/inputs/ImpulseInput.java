/*
 * Counts impulses into a total scaled by a coefficient: each raw value is divided by coeff and,
 * while isDiff is set, added to the current state. When the coefficient changes, the total is
 * rescaled so the raw impulse count is kept. On start, the last nonzero value from the round-robin
 * database with the finest step is restored.
 */
package autocenter.inout.inputs;

import autocenter.base.Compat;
import autocenter.base.Network;
import autocenter.rrd.RRDatabase;

public class ImpulseInput extends Input 
{
	private double coeff=0;
	
	public void init()
	{
		super.init();
		iSubType=INPUT_TYPE_IMPULS;
		properties.add("coeff",""+coeff);
	}

	
	/**
	 * Configuration properties changed
	 */
	@Override
	public void propertiesChanged()
	{
		try
		{
			double _dState=0;
			// The state is turned back into raw impulses with the old coeff and then divided by
			// the new one: changing coeff from 2 to 4 turns 5 into 10, then 2.5.
			if(coeff==0) _dState=dState; else
				_dState=dState*coeff;
			
			try
			{
				coeff=Double.parseDouble(properties.getValue("coeff"));
			} catch(Throwable t)
			{
				properties.add("coeff",""+coeff);
			}

			if(coeff!=0) dState=_dState/coeff;

			dSetState=dState;
			dValue=getValue();
	
			super.stateInput(0);
			notifyChange(Network.CC_STATUS);			
			
		} catch(Throwable t)
		{
			Log(t);
		}
	}

	
	public boolean isDiff=true;

	/**
	 * Converte in valore misurato
	 */
	@Override
	public double processRaw(double _dState)
	{
		// With isDiff, raw values are increments: coeff 10, state 3 and raw 20 give 5.
		if(isDiff)
		{
			if(coeff!=0)
				_dState=dState+(_dState/coeff); else
				_dState=dState+(_dState); 
		} else
		{
			if(coeff!=0)
				_dState=(_dState/coeff); else
				_dState=(_dState); 
		}
		return _dState;
	}
	
	public void start()
	{
		super.start();
		double dValue=0;
		long lastDate=0;
		double minStep=-1;
		for(RRDatabase r:rrd.items)
		{
			// Keeps the database with the smallest time step among those holding a nonzero value.
			if(r.dValue!=0 && (r.timeStep<minStep || minStep==-1))
			{
				minStep=r.timeStep;
				dValue=r.dValue;
				lastDate=r.iLastDate;
			}
		}
		
		if(dValue!=0)
		{
			dState=dValue;
			dSetState=dState;
			Log("Recovered last value "+dValue+" from "+Compat.fromDelphiDate(((double)lastDate)/86400));
		}
	}



}
