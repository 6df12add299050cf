/*
 * Simulates a controller board by mapping named outputs onto bytes of an emulated memory image
 * kept by the VController base class. outputOutput turns a requested output state into bits or
 * scaled values in memory, and onRamChanged decodes memory writes back into output states. Relay
 * bits sit in a_outputs, and two 12-bit values are held in the register pairs at 0x60-0x63
 * alongside the 8-bit CCPR4L value. Bit 0x4 of xplflags links PLC Run to starting and stopping an
 * i2lmachine. getStatusData appends a fixed byte layout after the base status.
 */
package autocenter.devices.virtual;

import autocenter.base.MemoryStream;
import autocenter.i2l.i2lmachine;
import autocenter.inout.InputOutput;
import autocenter.inout.outputs.DimmerOutput;
import autocenter.inout.outputs.OnOffOutput;
import autocenter.inout.outputs.Output;

public class VGD14REC_V3 extends VController{
	
	/**
	 * ads holds T1..T5 at indices 0-4 and the two 0-10 inputs at indices 5 and 6.
	 */
	private Output[] ads = new Output[7];
	private OnOffOutput[] inoo = new OnOffOutput[3];
	private DimmerOutput[] dim = new DimmerOutput[3];
	private OnOffOutput[] rls = new OnOffOutput[4];
	private OnOffOutput plc;
	public OnOffOutput extpower;
	
	private i2lmachine i2l;
	/**
	 * Two register pairs, each with the high byte at the even address and the low byte at the next
	 * one, as onRamChanged combines them.
	 */
	private static final int a_dac_1h= 0x0060;
	private static final int a_dac_1l = 0x0061;
	private static final int a_dac_2h = 0x0062;
	private static final int a_dac_2l = 0x0063;
	
	@Override
	protected void getStatusData(MemoryStream m) {
		// After the base status come fourteen bytes from a_ADC_Base, then lastinputs, CCPR4L, a
		// zero byte, the four pair bytes in high/low order, a zero int and finally xplflags;
		// readers depend on this exact order.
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
		m.writeByte( readPC(a_ADC_Base + 12));
		m.writeByte( readPC(a_ADC_Base + 13));
		
		
		m.writeByte( readPC(a_lastinputs));
		m.writeByte( readPC(a_CCPR4L));
	
		m.writeByte( 0);
		
		m.writeByte( readPC( a_dac_1h));
		m.writeByte( readPC( a_dac_1l));
		m.writeByte( readPC( a_dac_2h));
		m.writeByte( readPC( a_dac_2l));
		
		m.writeInt(  0 );
	
	
		m.writeByte( readPC(a_xplflags));
			
	}
	@Override
	public void init() {
		super.init();
		
		// Magic Version String
		setVersion( "V2.32  CNT CLK V14_2\0"); 

		
		// Values RAM
		for (int i = 1; i <= 5; i++)
			outputs.add( ads[i-1] = Output.create(Output.class,ctx, outputs, "T"+i, this));
		

		
		// Values In/0-10
		for (int i = 1; i <= 2; i++)
			outputs.add( ads[i+5-1] = Output.create(Output.class,ctx, outputs, "In 0-10 "+i, this));
		
		// Properties NTC
		for (int i = 0; i < 5; i++) {
			// Properties go only to the five T channels, and only after every ads entry has been
			// created.
			ads[i].properties.add( "type", "" );
			ads[i].properties.add( "beta", "" );
			ads[i].properties.add( "r0","" );
			ads[i].properties.add( "t0", "" );
			ads[i].properties.add( "r", "" );
		}	
		
		// IN/OUT
		for (int i = 1; i <=inoo.length; i++)
			outputs.add( inoo[i-1] = OnOffOutput.create(OnOffOutput.class, ctx, outputs,"IN"+i , this));
		
		// ExtPower
		outputs.add( extpower = OnOffOutput.create(OnOffOutput.class, ctx, outputs, "Ext Power", this));
				
		// RLS
		for (int i = 1; i <= rls.length; i++)
			outputs.add( rls[i-1] = OnOffOutput.create(OnOffOutput.class, ctx, outputs, "RL"+i, this));
			
		// Out 0-10
		for (int i = 1; i <= this.dim.length; i++)
			outputs.add( dim[i-1] = DimmerOutput.create(DimmerOutput.class, ctx, outputs, "Out 0-10 "+i, this));
			
						
		// PLC RUn
		outputs.add( plc = OnOffOutput.create(OnOffOutput.class, ctx, outputs, "PLC Run", this));
	}
	
	@Override
	protected void onRamChanged(int addr, int val) {
		// a_outputs bits 0x10, 0x20, 0x80 and 0x40 drive rls[0..3] and are mirrored into
		// lastinputs bits 0x10, 0x20, 0x40 and 0x80. The top two bits are crossed: val 0x80 turns
		// on only rls[2] and sets lastinputs 0x40.
		if (addr == a_outputs) {
			if ((val & 0x10) != 0) {
				ram[a_lastinputs] |= 0x10;
				rls[0].stateInput( 1 );
			} else {
				ram[a_lastinputs] &= ~0x10;
				rls[0].stateInput( 0 );
			}
			if ((val & 0x20) != 0) {
				ram[a_lastinputs] |= 0x20;
				rls[1].stateInput( 1 );
			} else {
				ram[a_lastinputs] &= ~0x20;
				rls[1].stateInput( 0 );
			}
			if ((val & 0x80) != 0) { 
				ram[a_lastinputs] |= 0x40;
				rls[2].stateInput( 1 );
			} else {
				ram[a_lastinputs] &= ~0x40;
				rls[2].stateInput( 0 );
			}
			if ((val & 0x40) != 0) { 
				ram[a_lastinputs] |= 0x80;
				rls[3].stateInput( 1 );
			} else {
				ram[a_lastinputs] &= ~0x80;
				rls[3].stateInput( 0 );
			}
		} else if (addr == a_CCPR4L) {
				dim[0].stateInput( Math.round((ram[a_CCPR4L] & 0xFF) / 255.0 * 100.0) );
		} else if (addr == a_dac_1l ) { // dac_1
			// Only a write to the low byte updates the output, combining it with whatever high
			// byte is already in ram on a 0..4095 scale. For example, high 0x08 and low 0x00 give
			// 2048/4095*100 = 50.01, which rounds to 50. A write to the high byte alone changes
			// nothing until the low byte is written.
			dim[1].stateInput(  Math.round( (((ram[a_dac_1l] & 0xFF) + ((ram[a_dac_1h] & 0xFF) << 8)) / 4095.0) * 100.0) );
		} else if (addr == a_dac_2l) { // dac_2
			dim[2].stateInput( Math.round( (((ram[a_dac_2l] & 0xFF) + ((ram[a_dac_2h] & 0xFF) << 8)) / 4095.0 ) * 100.0) );
		} else if (addr == a_xplflags) {
			// When bit 0x4 is clear, PLC Run goes off and any i2l is stopped and dropped. When it
			// is set, PLC Run goes on and an i2lmachine is created only if none is held.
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
		super.onRamChanged(addr, val);
	}
	
	@Override
	public void outputOutput(InputOutput io) {
		int b;
		
		// The requested state is echoed as the current state for every io before any memory write.
		io.stateInput(io.dSetState);

		if (io == extpower) {
			// Clears bit 0x10 at address 0x0F96, then sets or clears PORTE bit 0x4 to match the
			// request.
			b = readPC(0x0F96);
			writePC(0x0F96, (byte) (b & ~0x10));
			b = readPC(a_PORTE);
			if (io.dSetState != 0)
				b |= 0x4;
			else
				b &= ~0x4;
			writePC(a_PORTE, (byte) (b & 0xFF));
		} else if (io == inoo[0]) {
			// inoo[0], inoo[1] and inoo[2] map to lastinputs bits 0x02, 0x08 and 0x04
			// respectively.
			if (io.dSetState != 0)
				writePC(a_lastinputs, (byte) (readPC(a_lastinputs) | 0x02));
			else
				writePC(a_lastinputs, (byte) (readPC(a_lastinputs) & ~0x02));
		} else if (io == inoo[1]) {
			if (io.dSetState != 0)
				writePC(a_lastinputs, (byte) (readPC(a_lastinputs) | 0x08));
			else
				writePC(a_lastinputs, (byte) (readPC(a_lastinputs) & ~0x08));
		} else if (io == inoo[2]) {
			if (io.dSetState != 0)
				writePC(a_lastinputs, (byte) (readPC(a_lastinputs) | 0x04));
			else
				writePC(a_lastinputs, (byte) (readPC(a_lastinputs) & ~0x04));
		} else if (io == rls[0]) {
			// Requests use the same a_outputs bits that onRamChanged decodes, so rls[2] uses 0x80
			// and rls[3] uses 0x40.
			b = readPC(a_outputs);
			if (io.dSetState != 0)
				writePC(a_outputs, (byte) (b | 0x10));
			else
				writePC(a_outputs, (byte) (b & ~0x10));
		} else if (io == rls[1]) {
			b = readPC(a_outputs);
			if (io.dSetState != 0)
				writePC(a_outputs, (byte) (b | 0x20));
			else
				writePC(a_outputs, (byte) (b & ~0x20));
		} else if (io == rls[2]) {
			b = readPC(a_outputs);
			if (io.dSetState != 0)
				writePC(a_outputs, (byte) (b | 0x80));
			else
				writePC(a_outputs, (byte) (b & ~0x80));
		} else if (io == rls[3]) {
			b = readPC(a_outputs);
			if (io.dSetState != 0)
				writePC(a_outputs, (byte) (b | 0x40));
			else
				writePC(a_outputs, (byte) (b & ~0x40));
		} else if (io == dim[0]) {
			// Converts 0..100 percent to a 0..255 byte: 50 gives round(127.5) = 128.
			writePC(a_CCPR4L, (byte) (Math.round( (dim[0].dSetState/100.0) * 255.0 )));
		} else if (io == dim[1]) {
			// Scales the percentage to 0..4095 and forces bit 0 on: 50 gives round(2047.5) = 2048,
			// OR 1 = 2049, and 0 gives 1, so the value is never zero. The whole short is passed to
			// writePCInv at the high-byte address.
			writePCInv(a_dac_1h, (short) (Math.round( (dim[1].dSetState/100.0) * 4095.0 ) | 0x0001));
		} else if (io == dim[2]) {
			writePCInv(a_dac_2h, (short) (Math.round( (dim[2].dSetState/100.0) * 4095.0 ) | 0x0001));
		} else if (io == plc) {
			b = readPC(a_xplflags);
			// Turning PLC Run on sets bit 0x4 and clears bit 0x8 together; turning it off clears
			// only 0x4.
			if (io.dSetState != 0)
				writePC(a_xplflags, (byte) ((b | 0x4) & ~0x8) );
			else
				writePC(a_xplflags, (byte) (b & ~0x4));
		} else if (io == ads[1]) {
			// ADC offsets are even and out of index order: ads[1..3] take 0, 2 and 4, ads[0] takes
			// 6, and ads[4], ads[5] and ads[6] take 8, 10 and 12.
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
		} else if (io == ads[6]) {
			writePC(a_ADC_Base + 12, (adcValue(io)));
		} else
			super.outputOutput(io);
 	}
	
	@Override
	public void PRGStopped() {
		// Only the PLC Run state is reset; xplflags and any i2l instance stay unchanged.
		plc.stateInput(0);
	}
}
