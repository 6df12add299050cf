/*
 * Turns a raw reading into a rate by dividing the timebase by it and then by the coefficient, both
 * kept as properties.
 */
package autocenter.inout.inputs;

public class DeltaInput extends Input
{

	public int getRRDDataType()
	{
		return 2; //delta input
	}

	
	/**
	 * Time base
	 */
	private int timebase;
	
	/**
	 * Coefficient
	 */
	private double coeff;
	
	/**
	 * Configuration properties changed
	 */
	@Override
	public void propertiesChanged()
	{
		try
		{
			// The stored state is turned back into the raw reading with the old settings before
			// they are re-read: timebase 3600 and coeff 1 turn a state of 36 back into 100.
			double _dState=dState;
			if(!(timebase==0 || coeff==0))
			{
				_dState=(timebase/dState)/coeff;
			}
			
			try
			{
				timebase=Integer.parseInt(properties.getValue("timebase"));
			} catch(Throwable t)
			{
				// An unparsable value is written back with the setting still in use.
				properties.add("timebase",""+timebase);
			}

			try
			{
				coeff=Double.parseDouble(properties.getValue("coeff"));
			} catch(Throwable t)
			{
				properties.add("coeff",""+coeff);
			}

			
			super.stateInput(_dState);
			
		} catch(Throwable t)
		{
			Log(t);
		}
	}
	
	@Override
	public double processRaw(double _dState)
	{
		// Example: timebase 3600, coeff 1 and a raw 100 give 36; a zero timebase or coeff returns
		// the raw reading unchanged.
		if(!(timebase==0 || coeff==0))
		{
			_dState=(timebase/_dState)/coeff;
		}
		
		return _dState;
	}
	
	
	public void init()
	{
		super.init();
		iSubType=INPUT_TYPE_DELTA;
		timebase=3600;
		coeff=1;
		
		properties.add("timebase",""+timebase);
		properties.add("coeff",""+coeff);

	}

	

	
	
}
