/*
 * Extends the door controller with three pulse-counter channels, each with a count and a timing
 * value, plus a siren output driven by play. processStatus lets the parent consume its part of the
 * report first. It then reads a 27-byte block of three 9-byte channel records and turns counter
 * changes into running impulse totals.
 */
package autocenter.devices;

import autocenter.inout.inputs.DeltaInput;
import autocenter.inout.inputs.ImpulseInput;
import autocenter.inout.inputs.OnOffInput;
import autocenter.inout.outputs.OnOffOutput;
import autocenter.inout.outputs.PlayerOutput;

import java.io.ByteArrayInputStream;

public class GD09ACEM extends GD08AC
{
	private OnOffOutput relay;
	private OnOffInput tamper;
	private ImpulseInput[] imp = new ImpulseInput[3];
	private DeltaInput[] delta = new DeltaInput[3];
	/**
	 * -1 marks a channel whose counter has not been seen yet, so the first reading only sets the
	 * baseline.
	 */
	private int[] iLastImp = new int[] {-1, -1, -1};
	
	@Override
	public void init()
	{
		super.init();
		for(int i = 1; i <= 3; i++)
		{
			inputs.add(imp[i-1] = ImpulseInput.create(ImpulseInput.class, ctx, inputs, "Impulse "+i, this));
			inputs.add(delta[i-1] = DeltaInput.create(DeltaInput.class, ctx, inputs, "Delta "+i, this));
		}
		// Tamper and Relay are the ones GD08AC made (its third input, second output)
		tamper = (OnOffInput) inputs.items.get(2);
		
		relay = (OnOffOutput) outputs.items.get(1);
		outputs.add(PlayerOutput.create(PlayerOutput.class, ctx, outputs, "Siren", this));
	}
	
	@Override
	protected void digitalProcess(int inputs) throws Throwable
	{
		tamper.stateInput(inputs & 1);
		super.digitalProcess(inputs);
	}

	@Override
	public void processStatus(ByteArrayInputStream r) throws Throwable
	{
		super.processStatus(r);
		
		// Each record is a 16-bit little-endian counter, one skipped byte, three timing bytes and
		// three trailing bytes; with fewer than 27 bytes left nothing is read.
		if(r.available() < 27) return;
		for(int i = 0; i < 3; i++)
		{
			int iImp = r.read() + (r.read() << 8);
			if(iImp != iLastImp[i])
			{
				r.skip(1);
				// The two low bytes are a fraction of 32768 and the third is the whole part, so
				// bytes 0x00, 0x40, 0x02 give 0x4000 / 32768 + 2 = 2.5.
				double dTime = (r.read() + (r.read() << 8)) / 32768.0 + r.read();
				delta[i].stateInput(dTime);
				
				if(iLastImp[i] != -1)
				{
					int iDelta;
					// The counter is 16 bits and wraps: going from 0xFFF0 to 0x0010 gives 0x10000
					// - 0xFFF0 + 0x10 = 32.
					if(iLastImp[i] > iImp)
						iDelta = 0x10000 - iLastImp[i] + iImp;
					else
						iDelta = iImp - iLastImp[i];
					imp[i].stateInput(imp[i].dState + iDelta);
				}
				
				iLastImp[i] = iImp;

				r.skip(3);
			}
			else r.skip(7);
		}
	}
	
	public void play(String sz)
	{
		// Input is "note,delay" pairs separated by semicolons; parsing stops at the first pair
		// with fewer than two fields, and a non-numeric field throws NumberFormatException.
		String[] notes = sz.split(";");
		byte[] param = new byte[notes.length * 2 + 4];
		int pos = 0;
		param[pos++] = 1;
		param[pos++] = 1;
		for(String s : notes)
		{
			String[] args = s.split(",");
			if(args.length < 2) break;
			int iNote = Integer.parseInt(args[0].trim()),
					iDelay = Integer.parseInt(args[1].trim());

			if(iNote > 0)
				iNote = (int) ((1.0E6 / iNote - 17.6) / 17.6);
			else iNote = 255;
			
			param[pos++] = (byte) iNote;
			param[pos++] = (byte) iDelay;
		}
		// Two zero bytes close the sequence after the two leading 1 bytes and the pairs; pos
		// counts only the bytes filled, so a sequence cut short sends just that part.
		param[pos++] = 0;
		param[pos++] = 0;
		
		try
		{
			sendCommand("play", new byte[]
					{ 0x6E, 0, (byte) pos }, param,
					pos, 0);
		}
		catch (Throwable e) { throw new RuntimeException(e); }
	}

	@Override
	public String getTypeString()
	{
		return "GD09ACEM";
	}
}
