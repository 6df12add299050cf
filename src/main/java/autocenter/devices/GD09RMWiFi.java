/*
 * Drives a board of ten on/off relays named RL1 to RL10. Each relay change is written as one byte
 * to register 0 to 9, and each status report carries one byte per relay in the same order.
 */
package autocenter.devices;

import autocenter.inout.InputOutput;
import autocenter.inout.outputs.OnOffOutput;

import java.io.ByteArrayInputStream;

public class GD09RMWiFi extends Controller
{
	OnOffOutput[] rl = new OnOffOutput[10];
	
	@Override
	public void init()
	{
		super.init();
		for(int i = 0; i < 10; i++)
		{
			rl[i] = OnOffOutput.create(OnOffOutput.class, ctx, outputs, "RL"+(i+1), this);
			outputs.add(rl[i]);
		}
	}
	
	@Override
	public void outputOutput(InputOutput io)
	{
		
		// Outputs that are not one of the ten relays are ignored here.
		for(int i = 0; i < rl.length; i++)
			if(io == rl[i])
			{ 
				writePC(i, (byte) io.dSetState);
				break;
			}
	}
	
	@Override
	protected void processStatus(ByteArrayInputStream r) throws Throwable
	{
		// A status shorter than ten bytes is ignored whole, and the base status parsing is not
		// called.
		if(r.available() < rl.length) return;
		for(int i = 0; i < rl.length; i++)
		{
			int d = r.read();
			rl[i].stateInput(d);
		}
	}
	
	@Override
	public boolean hasClock()
	{
		return false;
	}
}
