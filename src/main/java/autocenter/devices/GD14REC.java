/*
 * Drives a controller with six analog inputs (four T inputs and two 0-10 inputs), three on/off
 * inputs, three relays, an external power switch, a 0-10 output and a PLC run flag. processStatus
 * reads six 16-bit analog values, a digital byte handed to digitalProcess, the output level and a
 * flag byte, in that fixed order. outputOutput turns output changes into read-modify-write
 * register writes so neighbouring bits are kept. getTime converts the device clock into text.
 */
package autocenter.devices;

import autocenter.inout.InputOutput;
import autocenter.inout.inputs.Analog10Input;
import autocenter.inout.inputs.OnOffInput;
import autocenter.inout.outputs.DimmerOutput;
import autocenter.inout.outputs.OnOffOutput;

import java.io.ByteArrayInputStream;
import java.util.Date;

public class GD14REC extends Controller
{
	private Analog10Input[] ads = new Analog10Input[6];
	private OnOffInput[] inoo = new OnOffInput[3];
	private OnOffOutput[] rls = new OnOffOutput[3];
	private DimmerOutput dim;
	private OnOffOutput plc;
	public OnOffOutput extpower;

	
	@Override
	public void init()
	{
		super.init();
		for(int i = 1; i <= 4; i++)
			inputs.add(ads[i-1] = Analog10Input.create(Analog10Input.class, ctx, inputs, "T"+i, this));
		for(int i = 1; i <= 2; i++)
			inputs.add(ads[4 + i - 1] = Analog10Input.create(Analog10Input.class, ctx, inputs, "In 0-10 "+i, this));
		for(int i = 1; i <= 3; i++)
			inputs.add(inoo[i-1] = OnOffInput.create(OnOffInput.class, ctx, inputs, "IN"+i, this));
		
		outputs.add(extpower = OnOffOutput.create(OnOffOutput.class, ctx, outputs, "Ext Power", this));
		
		for(int i = 1; i <= 3; i++)
			outputs.add(rls[i-1] = OnOffOutput.create(OnOffOutput.class, ctx, outputs, "RL"+i, this));
		
		outputs.add(dim = DimmerOutput.create(DimmerOutput.class, ctx, outputs, "Out 0-10", this));
		
		outputs.add(plc = OnOffOutput.create(OnOffOutput.class, ctx, outputs, "PLC Run", this));
	}
	
	@Override
	public void SetOutputTimeout(int iOutput, int iSeconds)
	{
		// Only output 0 is accepted, and the seconds are cut to the low byte, so 300 becomes 44.
		if(iOutput != 0) throw new RuntimeException("Unknown output: "+iOutput);
		writePC(0x49, (byte) (iSeconds & 0xFF));
	}
	
	@Override
	public void processStatus(ByteArrayInputStream r) throws Throwable
	{
		super.processStatus(r);
		
		// Values are little-endian 16-bit and arrive in the order T2, T3, T4, T1, In 0-10 1, In
		// 0-10 2, which is why the array indexes are not sequential.
		int d = r.read() | r.read() << 8;
		ads[1].stateInput(d);

		d = r.read() | r.read() << 8;
		ads[2].stateInput(d);

		d = r.read() | r.read() << 8;
		ads[3].stateInput(d);

		d = r.read() | r.read() << 8;
		ads[0].stateInput(d);

		d = r.read() | r.read() << 8;
		ads[4].stateInput(d);
		
		d = r.read() | r.read() << 8;
		ads[5].stateInput(d);

		digitalProcess(r.read());
		
		d = r.read();
		// The level byte 0 to 255 becomes a percentage: 128 gives round(50.2) = 50.
		dim.stateInput(Math.round(d / 255.0 * 100.0));
		
		// One byte is skipped; PLC Run is bit 2 of the byte after it.
		r.read();
		plc.stateInput((r.read() & 4) != 0 ? 1 : 0);
	}
	
	@Override
	protected void digitalProcess(int inputs) throws Throwable
	{
		// Bit 0 is external power, bits 1 to 3 map to IN2, IN1 and IN3, and bits 4 to 6 to RL1 to
		// RL3, so the power and relay outputs get their feedback from this byte.
		extpower.stateInput((inputs & 1) != 0 ? 1 : 0);
		inoo[1].stateInput((inputs & 2) != 0 ? 1 : 0);
		inoo[0].stateInput((inputs & 4) != 0 ? 1 : 0);
		inoo[2].stateInput((inputs & 8) != 0 ? 1 : 0);
		
		rls[0].stateInput((inputs & 0x10) != 0 ? 1 : 0);
		rls[1].stateInput((inputs & 0x20) != 0 ? 1 : 0);
		rls[2].stateInput((inputs & 0x40) != 0 ? 1 : 0);
	}

	@Override
	public void outputOutput(InputOutput io)
	{
		if(io == extpower)
		{
			// Bit 4 of register 0xF96 is cleared first, then bit 2 of register 0xF84 is set or
			// cleared for the power state.
			int b = readPC(0xF96);
			writePC(0xF96, (byte) ((b & ~0x10) & 0xff));
			b = readPC(0xF84);
			if(io.dSetState != 0)
			{
				b |= 4;
			}
			else 
			{
				b &= ~4;
			}
			
			writePC(0xF84, (byte) (b & 0xff));
		}
		else if(io == rls[0])
		{
			// RL1, RL2 and RL3 use bits 0x20, 0x10 and 0x08 of the same register 0xF84, so each
			// branch reads it back before writing.
			int b = readPC(0xF84);
			if(io.dSetState != 0)
			{
				writePC(0xF84, (byte) (b | 0x20));
			}
			else
				writePC(0xF84, (byte) (b & ~0x20));
		}
		else if(io == rls[1])
		{
			int b = readPC(0xF84);
			if(io.dSetState != 0)
			{
				writePC(0xF84, (byte) (b | 0x10));
			}
			else
				writePC(0xF84, (byte) (b & ~0x10));
		}
		else if(io == rls[2])
		{
			int b = readPC(0xF84);
			if(io.dSetState != 0)
			{
				writePC(0xF84, (byte) (b | 0x08));
			}
			else
				writePC(0xF84, (byte) (b & ~0x08));
		}
		
		else if(io == dim)
		{
			// The percentage goes back to the byte range, so 50 gives round(127.5) = 128; the
			// input then takes the requested level at once instead of waiting for the next status.
			writePC(0xF74, (short) Math.round(dim.dSetState / 100.0 * 0xFF));
			try { dim.stateInput(dim.dSetState); } catch (Throwable e) { }
		}
		
		else if(io == plc)
		{
			// Turning PLC Run on sets bit 0x04 and clears bit 0x08 of register 0x4D; turning it
			// off clears only 0x04.
			int b = readPC(0x4d);
			if(io.dSetState != 0)
				writePC(0x4d, (byte) ((b | 0x04) & ~0x08));
			else
				writePC(0x4d, (byte) (b & ~0x04));
		}
		
		else
			super.outputOutput(io);
	}
	
	@Override
	public String getTime()
	{
		// The deprecated Date constructor takes years since 1900 and a zero-based month in local
		// time; state.clock counts seconds from that moment, and the result is formatted as
		// yyyy-MM-dd HH:mm:ss.
		Date dC = new Date(108, 0, 1, 0, 0, 0);
		Date d = new Date(state.clock * 1000L + dC.getTime());
		return String.format("%04d-%02d-%02d %02d:%02d:%02d",
				d.getYear()+1900, d.getMonth()+1, d.getDate(),
				d.getHours(), d.getMinutes(), d.getSeconds());
	}
	
	@Override
	public String getTypeString()
	{
		return "GD14REC";
	}
}
