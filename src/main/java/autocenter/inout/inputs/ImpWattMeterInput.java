package autocenter.inout.inputs;

import autocenter.base.MemoryStream;

public class ImpWattMeterInput extends Input{

	/**
	 * Reads past two doubles and an int so that later reads from the stream stay aligned.
	 */
	@Override
	protected void deserializeStatus(MemoryStream mem)
	{
		//Status fields are read and discarded
		mem.readDouble();
		mem.readDouble();
		mem.readInt();
	}
	
}
