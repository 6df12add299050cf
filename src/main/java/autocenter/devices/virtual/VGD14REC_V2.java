/*
 * Simulates a controller board by mapping named outputs onto bytes of an emulated memory image
 * kept by the VController base class. A change requested on an output arrives in outputOutput,
 * which writes the matching bits or scaled values into memory. Writes by the emulated program
 * arrive in onRamChanged, which decodes those same bits back into output states. Bit 0x4 of
 * xplflags links the PLC Run output to starting and stopping an i2lmachine. getStatusData appends
 * a fixed run of memory bytes after the base class's status.
 */
package autocenter.devices.virtual;

import autocenter.base.MemoryStream;
import autocenter.i2l.i2lmachine;
import autocenter.inout.InputOutput;
import autocenter.inout.outputs.DimmerOutput;
import autocenter.inout.outputs.OnOffOutput;
import autocenter.inout.outputs.Output;

public class VGD14REC_V2 extends VController{
	
	/**
	 * ads holds the five T channels at indices 0-4 and the single 0-10 input at index 5; init
	 * fills it.
	 */
	private Output[] ads = new Output[6];
	private OnOffOutput[] inoo = new OnOffOutput[3];
	private OnOffOutput[] rls = new OnOffOutput[3];
	
	private DimmerOutput dim;
	private OnOffOutput plc;
	public OnOffOutput extpower;
	
	private i2lmachine i2l;

	@Override
	protected void getStatusData(MemoryStream m) {
		// The base status comes first, and the bytes below follow in a fixed order that any reader
		// of the stream must match: twelve bytes upward from a_ADC_Base, then lastinputs, CCPR4L,
		// a constant zero byte and xplflags.
		super.getStatusData(m);
		m.writeByte( readPC(a_ADC_Base + 0));
		m.writeByte( readPC(a_ADC_Base + 1));
		m.writeByte( readPC(a_ADC_Base + 2));
		m.writeByte( readPC(a_ADC_Base + 3));
		m.writeByte( readPC(a_ADC_Base + 4));
		m.writeByte( readPC(a_ADC_Base + 5));
		m.writeByte( readPC(a_ADC_Base + 6));
		m.writeByte( readPC(a_ADC_Base + 7));
		m.writeByte( readPC(a_ADC_Base + 8));
		m.writeByte( readPC(a_ADC_Base + 9));
		m.writeByte( readPC(a_ADC_Base + 10));
		m.writeByte( readPC(a_ADC_Base + 11));
		
		m.writeByte( readPC(a_lastinputs));
		m.writeByte( readPC(a_CCPR4L));
	
		m.writeByte( 0);
		
		m.writeByte( readPC(a_xplflags));
	
	
	}
	@Override
	public void init() {
		super.init();
		
		// Magic Version String
		setVersion( "V2.32  CNT CLK V14b \0"); 

		
		// Values RAM
		for (int i = 1; i <= 5; i++)
			outputs.add( ads[i-1] = Output.create(Output.class,ctx, outputs, "T"+i, this));
		
		// Properties NTC
		for (int i = 0; i < 5; i++) {
			// Only the five T channels get these five properties, each with an empty value; this
			// loop must run after the T outputs are created, or ads[i] is still null.
			ads[i].properties.add( "type", "" );
			ads[i].properties.add( "beta", "" );
			ads[i].properties.add( "r0","" );
			ads[i].properties.add( "t0", "" );
			ads[i].properties.add( "r", "" );
		}
		
		// Values In/0-10
		for (int i = 1; i <= 1; i++)
			outputs.add( ads[i+5-1] = Output.create(Output.class,ctx, outputs, "In 0-10 "+i, this));

		// IN/OUT
		for (int i = 1; i <= 3; i++)
			outputs.add( inoo[i-1] = OnOffOutput.create(OnOffOutput.class, ctx, outputs,"IN"+i , this));
		
		// ExtPower
		outputs.add( extpower = OnOffOutput.create(OnOffOutput.class, ctx, outputs, "Ext Power", this));
				
		// RLS
		for (int i = 1; i <= 3; i++)
			outputs.add( rls[i-1] = OnOffOutput.create(OnOffOutput.class, ctx, outputs, "RL"+i, this));
				
		// Out 0-10
		outputs.add( dim = DimmerOutput.create(DimmerOutput.class, ctx, outputs, "Out 0-10", this));
						
		// PLC RUn
		outputs.add( plc = OnOffOutput.create(OnOffOutput.class, ctx, outputs, "PLC Run", this));
	}
	
	@Override
	protected void onRamChanged(int addr, int val) {
		// Bits 0x20, 0x10 and 0x08 of PORTE drive rls[0..2] and are mirrored into lastinputs bits
		// 0x10, 0x20 and 0x40. For example, val 0x28 turns rls[0] and rls[2] on and rls[1] off,
		// and leaves lastinputs with 0x10 and 0x40 set and 0x20 clear.
		if (addr == a_PORTE) {
			if ((val & 0x20) != 0) {
				ram[a_lastinputs] |= 0x10;
				rls[0].stateInput( 1 );
			} else {
				ram[a_lastinputs] &= ~0x10;
				rls[0].stateInput( 0 );
			}
			if ((val & 0x10) != 0) {
				ram[a_lastinputs] |= 0x20;
				rls[1].stateInput( 1 );
			} else {
				ram[a_lastinputs] &= ~0x20;
				rls[1].stateInput( 0 );
			}
			if ((val & 0x08) != 0) {
				ram[a_lastinputs] |= 0x40;
				rls[2].stateInput( 1 );
			} else {
				ram[a_lastinputs] &= ~0x40;
				rls[2].stateInput( 0 );
			}
		} else if (addr == a_CCPR4L) {
				// Reads the register as unsigned 0..255 and scales it to a percentage: 128 gives
				// 128/255*100 = 50.2, which rounds to 50.
				dim.stateInput( Math.round((ram[a_CCPR4L] & 0xFF) / 255.0 * 100.0) );
		} else if (addr == a_xplflags) {
			// When bit 0x4 is clear, PLC Run goes off and any running i2l is stopped and dropped.
			// When it is set, PLC Run goes on and an i2lmachine is created only if none is held,
			// so repeated writes with the bit set keep the same instance.
			if ((val & 0x4) == 0) {
				plc.stateInput( 0 );
				if (i2l != null) {
					i2l.stop();
					i2l = null;
				}
			} else {
				plc.stateInput( 1 );
				if (i2l == null ) 
					i2l = new i2lmachine(this);
			}
		}
		// This class decodes the write before the base class handles the same address.
		super.onRamChanged(addr, val);
	}
	
	@Override
	public void outputOutput(InputOutput io) {
		int b;
		
		// The requested state is echoed back as the output's current state before memory is
		// touched, for every io, including those passed on to super.
		io.stateInput(io.dSetState);

		if (io == extpower) {
			// Clears bit 0x10 at address 0x0F96, then sets or clears PORTE bit 0x4 to match the
			// requested state.
			b = readPC(0x0F96);
			writePC(0x0F96, (byte) (b & ~0x10));
			b = readPC(a_PORTE);
			if (io.dSetState != 0)
				b |= 0x4;
			else
				b &= ~0x4;
			writePC(a_PORTE, (byte) (b & 0xFF));
		} else if (io == rls[0]) {
			// The PORTE bits used for rls[0..2] here are the same ones onRamChanged decodes, so a
			// request and its read-back agree.
			b = readPC(a_PORTE);
			if (io.dSetState != 0)
				writePC(a_PORTE, (byte) (b | 0x20));
			else
				writePC(a_PORTE, (byte) (b & ~0x20));
		} else if (io == rls[1]) {
			b = readPC(a_PORTE);
			if (io.dSetState != 0)
				writePC(a_PORTE, (byte) (b | 0x10));
			else
				writePC(a_PORTE, (byte) (b & ~0x10));
		} else if (io == rls[2]) {
			b = readPC(a_PORTE);
			if (io.dSetState != 0)
				writePC(a_PORTE, (byte) (b | 0x08));
			else
				writePC(a_PORTE, (byte) (b & ~0x08));
		} else if (io == inoo[0]) {
			// inoo[0], inoo[1] and inoo[2] map to lastinputs bits 0x04, 0x02 and 0x08
			// respectively.
			if (io.dSetState != 0)
				writePC(a_lastinputs, (byte) (readPC(a_lastinputs) | 0x04));
			else
				writePC(a_lastinputs, (byte) (readPC(a_lastinputs) & ~0x04));
		} else if (io == inoo[1]) {
			if (io.dSetState != 0)
				writePC(a_lastinputs, (byte) (readPC(a_lastinputs) | 0x02));
			else
				writePC(a_lastinputs, (byte) (readPC(a_lastinputs) & ~0x02));
		} else if (io == inoo[2]) {
			if (io.dSetState != 0)
				writePC(a_lastinputs, (byte) (readPC(a_lastinputs) | 0x08));
			else
				writePC(a_lastinputs, (byte) (readPC(a_lastinputs) & ~0x08));
		} else if (io == dim) {
			// Inverse of the CCPR4L decoding: 50 percent gives round(0.5*255) = round(127.5) =
			// 128.
			writePC(a_CCPR4L, (short) (Math.round( (dim.dSetState/100.0) * 255.0 )));
		} else if (io == plc) {
			b = readPC(a_xplflags);
			// Turning PLC Run on sets bit 0x4 and clears bit 0x8 in one write; turning it off
			// clears only bit 0x4.
			if (io.dSetState != 0)
				writePC(a_xplflags, (byte) ((b | 0x4) & ~0x8) );
			else
				writePC(a_xplflags, (byte) (b & ~0x4));
		} else if (io == ads[1]) {
			// ADC channels start at even offsets, but not in index order: ads[1..3] take 0, 2 and
			// 4, ads[0] (T1) takes 6, ads[4] takes 8 and ads[5] takes 10.
			writePC(a_ADC_Base + 0, (adcValue(io)));
		} else if (io == ads[2]) {
			writePC(a_ADC_Base + 2, (adcValue(io)));
		} else if (io == ads[3]) {
			writePC(a_ADC_Base + 4, (adcValue(io)));
		} else if (io == ads[0]) {
			writePC(a_ADC_Base + 6, (adcValue(io)));
		} else if (io == ads[4]) {
			writePC(a_ADC_Base + 8, (adcValue(io)));
		} else if (io == ads[5]) {
			writePC(a_ADC_Base + 10, (adcValue(io)));
		} else
			super.outputOutput(io);
 	}
	
	@Override
	public void PRGStopped() {
		// Only the PLC Run state is reset; xplflags and any i2l instance are left as they are.
		plc.stateInput(0);
	}
}
