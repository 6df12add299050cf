/*
 * Adds two pulse-counter channels, each with an impulse and a timing input, to the
 * GDHPC11Controller base. processStatus reads two 9-byte records after the base's part. A channel
 * whose 16-bit counter changed updates its timing input and, after its first report, gets the
 * difference since the previous count.
 */
package autocenter.devices;

import autocenter.inout.inputs.DeltaInput;
import autocenter.inout.inputs.ImpulseInput;

import java.io.ByteArrayInputStream;

public class GD11HPC2I extends GDHPC11Controller
{
	private ImpulseInput[] imp = new ImpulseInput[2];
	private DeltaInput[] delta = new DeltaInput[2];
	private int[] iLastImp = new int[] {-1, -1};
	
	@Override
	public void init()
	{
		super.init();
		iType = 3;
		inputs.add(imp[0] = ImpulseInput.create(ImpulseInput.class, ctx, inputs, "Impulse 1", this));
		inputs.add(delta[0] = DeltaInput.create(DeltaInput.class, ctx, inputs, "Delta 1", this));
		inputs.add(imp[1] = ImpulseInput.create(ImpulseInput.class, ctx, inputs, "Impulse 2", this));
		inputs.add(delta[1] = DeltaInput.create(DeltaInput.class, ctx, inputs, "Delta 2", this));
	}
	
	@Override
	public void processStatus(ByteArrayInputStream r) throws Throwable
	{
		super.processStatus(r);
		// Each record has 2 counter bytes, 1 skipped, 3 timing bytes and 3 skipped; an unchanged
		// counter skips the remaining 7 so the next record stays aligned.
		if(r.available() < 18) return;
		for(int i = 0; i < 2; i++)
		{
			int iImp = r.read() + (r.read() << 8);
			if(iImp != iLastImp[i])
			{
				r.skip(1);
				double dTime = (r.read() + (r.read() << 8)) / 32768.0 + r.read();
				delta[i].stateInput(dTime);
				
				if(iLastImp[i] != -1)
				{
					int iDelta;
					// On wraparound, for example from 0xFFFE to 0x0003, the delta is 0x10000 -
					// 0xFFFE + 3 = 5.
					if(iLastImp[i] > iImp)
						iDelta = 0x10000 - iLastImp[i] + iImp;
					else
						iDelta = iImp - iLastImp[i];
					imp[i].stateInput(iDelta);
				}
				
				iLastImp[i] = iImp;

				r.skip(3);
			}
			else r.skip(7);
		}
	}

	@Override
	public String getTypeString()
	{
		return "GD11HPC2I";
	}
}
