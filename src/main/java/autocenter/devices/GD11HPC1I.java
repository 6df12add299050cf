/*
 * Adds one on/off input and one pulse-counter channel to the GDHPC11Controller base. After the
 * base has read its part of the status, processStatus skips 9 bytes and reads a 16-bit counter
 * plus a timing value. digitalProcess takes bit 2 of the digital byte for the input before passing
 * the byte on.
 */
package autocenter.devices;

import autocenter.inout.inputs.DeltaInput;
import autocenter.inout.inputs.ImpulseInput;
import autocenter.inout.inputs.OnOffInput;

import java.io.ByteArrayInputStream;

public class GD11HPC1I extends GDHPC11Controller
{
	private OnOffInput input;
	private ImpulseInput imp;
	private DeltaInput delta;
	private int iLastImp = -1;
	
	@Override
	public void init()
	{
		super.init();
		iType = 2;
		
		inputs.add(input = OnOffInput.create(OnOffInput.class, ctx, inputs, "Input", this));
		inputs.add(imp = ImpulseInput.create(ImpulseInput.class, ctx, inputs, "Impulse", this));
		inputs.add(delta = DeltaInput.create(DeltaInput.class, ctx, inputs, "Delta", this));
	}

	@Override
	protected void digitalProcess(int inputs) throws Throwable
	{
		input.stateInput((inputs & 4) != 0 ? 1 : 0);
		super.digitalProcess(inputs);
	}
	
	@Override
	public void processStatus(ByteArrayInputStream r) throws Throwable
	{
		super.processStatus(r);
		// At least 18 bytes must remain: 9 skipped, 2 counter bytes, 1 skipped and 3 timing bytes;
		// anything after them is left unread.
		if(r.available() < 0x12) return;
		r.skip(9);
		
		int iImp = r.read() + (r.read() << 8);
		if(iImp != iLastImp)
		{
			r.skip(1);
			double dTime = (r.read() + (r.read() << 8)) / 32768.0 + r.read();
			delta.stateInput(dTime);
			
			if(iLastImp != -1)
			{
				int iDelta;
				if(iLastImp > iImp)
					iDelta = 0x10000 - iLastImp + iImp;
				else
					iDelta = iImp - iLastImp;
				// The impulse input gets the count difference since the previous report, with
				// 16-bit wrap handled; the first report after start only stores the baseline.
				imp.stateInput(iDelta);
			}
			
			iLastImp = iImp;
		}
	}

	@Override
	public String getTypeString()
	{
		return "GD11HPC1I";
	}
}
