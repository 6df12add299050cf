package autocenter.devices.virtual;

import autocenter.base.MemoryStream;
import autocenter.i2l.i2lmachine;
import autocenter.inout.InputOutput;
import autocenter.inout.outputs.DimmerOutput;
import autocenter.inout.outputs.OnOffOutput;
import autocenter.inout.outputs.Output;

/**
 * Variant with four relays, three 0-10 outputs, two 0-10 inputs and two DAC channels, each held as
 * a high/low byte pair.
 */
public class VGD14REC_V3 extends VController{
	
	private Output[] ads = new Output[7];
	private OnOffOutput[] inoo = new OnOffOutput[3];
	private DimmerOutput[] dim = new DimmerOutput[3];
	private OnOffOutput[] rls = new OnOffOutput[4];
	private OnOffOutput plc;
	public OnOffOutput extpower;
	
	private i2lmachine i2l;
	private static final int a_dac_1h= 0x0060;
	private static final int a_dac_1l = 0x0061;
	private static final int a_dac_2h = 0x0062;
	private static final int a_dac_2l = 0x0063;
	
	@Override
	protected void getStatusData(MemoryStream m) {
		super.getStatusData(m);
		m.writeByte( readPC(0x0B81));
		m.writeByte( readPC(0x0B82));
		m.writeByte( readPC(0x0B83));
		m.writeByte( readPC(0x0B84));
		m.writeByte( readPC(0x0B85));
		m.writeByte( readPC(0x0B86));
		m.writeByte( readPC(0x0B87));
		m.writeByte( readPC(0x0B88));
		m.writeByte( readPC(0x0B89));
		m.writeByte( readPC(0x0B8A));
		m.writeByte( readPC(0x0B8B));
		m.writeByte( readPC(0x0B8C));
		m.writeByte( readPC(0x0B8D));
		m.writeByte( readPC(0x0B8E));
		
		
		// Follows the fourteen ADC bytes, two per channel for seven channels.
		m.writeByte( readPC(0x46));
		m.writeByte( readPC(0x0F74));
	
		m.writeByte( (byte) 0);
		
		// DAC bytes go high then low for each channel. The int zero after them keeps 0x4D at its
		// position.
		m.writeByte( readPC( a_dac_1h));
		m.writeByte( readPC( a_dac_1l));
		m.writeByte( readPC( a_dac_2h));
		m.writeByte( readPC( a_dac_2l));
		
		m.writeInt(  0 );
	
	
		m.writeByte( readPC(0x4D));
			
	}
	@Override
	public void init() {
		super.init();
		
		// Magic Version String
		setVersion( "V2.32  CNT CLK V14_2\0"); 

		
		// Values RAM
		for (int i = 1; i <= 5; i++)
			outputs.add( ads[i-1] = (Output) Output.create(Output.class,ctx, outputs, "T"+i, this));
		

		
		// Values In/0-10
		for (int i = 1; i <= 2; i++)
			outputs.add( ads[i+5-1] = (Output) Output.create(Output.class,ctx, outputs, "In 0-10 "+i, this));
		
		// Properties NTC
		for (int i = 0; i < 5; i++) {
			ads[i].properties.add( "type", "" );
			ads[i].properties.add( "beta", "" );
			ads[i].properties.add( "r0","" );
			ads[i].properties.add( "t0", "" );
			ads[i].properties.add( "r", "" );
		}	
		
		// IN/OUT
		for (int i = 1; i <=inoo.length; i++)
			outputs.add( inoo[i-1] = (OnOffOutput)OnOffOutput.create(OnOffOutput.class, ctx, outputs,"IN"+i , this));
		
		// ExtPower
		outputs.add( extpower = (OnOffOutput)OnOffOutput.create(OnOffOutput.class, ctx, outputs, "Ext Power", this));
				
		// RLS
		for (int i = 1; i <= rls.length; i++)
			outputs.add( rls[i-1] = (OnOffOutput)OnOffOutput.create(OnOffOutput.class, ctx, outputs, "RL"+i, this));
			
		// Out 0-10
		for (int i = 1; i <= this.dim.length; i++)
			outputs.add( dim[i-1] = (DimmerOutput)DimmerOutput.create(DimmerOutput.class, ctx, outputs, "Out 0-10 "+i, this));
			
						
		// PLC RUn
		outputs.add( plc = (OnOffOutput) OnOffOutput.create(OnOffOutput.class, ctx, outputs, "PLC Run", this));
	}
	
	@Override
	protected void onRamChanged(int addr, int val) {
		// Relays now live in 0x51 with bits 0x10, 0x20, 0x80, 0x40 for RL1 to RL4. They are
		// mirrored into 0x46 as 0x10 up to 0x80. outputOutput must use the same bits.
		if (addr == 0x51) {
			if ((val & 0x10) != 0) {
				ram[0x46] |= 0x10;
				rls[0].stateInput( 1 );
			} else {
				ram[0x46] &= ~0x10;
				rls[0].stateInput( 0 );
			}
			if ((val & 0x20) != 0) {
				ram[0x46] |= 0x20;
				rls[1].stateInput( 1 );
			} else {
				ram[0x46] &= ~0x20;
				rls[1].stateInput( 0 );
			}
			if ((val & 0x80) != 0) { 
				ram[0x46] |= 0x40;
				rls[2].stateInput( 1 );
			} else {
				ram[0x46] &= ~0x40;
				rls[2].stateInput( 0 );
			}
			if ((val & 0x40) != 0) { 
				ram[0x46] |= 0x80;
				rls[3].stateInput( 1 );
			} else {
				ram[0x46] &= ~0x80;
				rls[3].stateInput( 0 );
			}
		} else if (addr == 0x0F74) {
				dim[0].stateInput( Math.round((ram[0x0F74] & 0xFF) / 255.0 * 100.0) );
		} else if (addr == 0x61 ) { // dac_1
			// Only a write to the low byte refreshes the value, from (high << 8) + low over 4095.
			// For example, 0x08 and 0x00 give 2048, which is 50 percent.
			dim[1].stateInput(  Math.round( (((ram[0x61] & 0xFF) + ((ram[0x60] & 0xFF) << 8)) / 4095.0) * 100.0) );
		} else if (addr == 0x63) { // dac_2
			dim[2].stateInput( Math.round( (((ram[0x63] & 0xFF) + ((ram[0x62] & 0xFF) << 8)) / 4095.0 ) * 100.0) );
		} else if (addr == 0x4D) {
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
		
		io.stateInput(io.dSetState);

		if (io == extpower) {
			b = readPC(0x0F96);
			writePC(0x0F96, (byte) (b & ~0x10));
			b = readPC(0x0F84);
			if (io.dSetState != 0)
				b |= 0x4;
			else
				b &= ~0x4;
			writePC(0x0F84, (byte) (b & 0xFF));
		} else if (io == inoo[0]) {
			// Input bits differ from the V2 layout: IN1 is 0x02, IN2 is 0x08, IN3 is 0x04.
			if (io.dSetState != 0)
				writePC(0x46, (byte) (readPC(0x46) | 0x02));
			else
				writePC(0x46, (byte) (readPC(0x46) & ~0x02));
		} else if (io == inoo[1]) {
			if (io.dSetState != 0)
				writePC(0x46, (byte) (readPC(0x46) | 0x08));
			else
				writePC(0x46, (byte) (readPC(0x46) & ~0x08));
		} else if (io == inoo[2]) {
			if (io.dSetState != 0)
				writePC(0x46, (byte) (readPC(0x46) | 0x04));
			else
				writePC(0x46, (byte) (readPC(0x46) & ~0x04));
		} else if (io == rls[0]) {
			b = readPC(0x51);
			if (io.dSetState != 0)
				writePC(0x51, (byte) (b | 0x10));
			else
				writePC(0x51, (byte) (b & ~0x10));
		} else if (io == rls[1]) {
			b = readPC(0x51);
			if (io.dSetState != 0)
				writePC(0x51, (byte) (b | 0x20));
			else
				writePC(0x51, (byte) (b & ~0x20));
		} else if (io == rls[2]) {
			b = readPC(0x51);
			if (io.dSetState != 0)
				writePC(0x51, (byte) (b | 0x80));
			else
				writePC(0x51, (byte) (b & ~0x80));
		} else if (io == rls[3]) {
			b = readPC(0x51);
			if (io.dSetState != 0)
				writePC(0x51, (byte) (b | 0x40));
			else
				writePC(0x51, (byte) (b & ~0x40));
		} else if (io == dim[0]) {
			writePC(0x0F74, (byte) (Math.round( (dim[0].dSetState/100.0) * 255.0 )));
		} else if (io == dim[1]) {
			// Percentage to 0..4095 with the lowest bit always set. For example, 50 gives 2048,
			// then 2049. Read back, that still rounds to 50.
			writePCInv(a_dac_1h, (short) (Math.round( (dim[1].dSetState/100.0) * 4095.0 ) | (short)0x0001));
		} else if (io == dim[2]) {
			writePCInv(a_dac_2h, (short) (Math.round( (dim[2].dSetState/100.0) * 4095.0 ) | (short)0x0001));
		} else if (io == plc) {
			b = readPC(0x4D);
			if (io.dSetState != 0)
				writePC(0x4D, (byte) ((b | 0x4) & ~0x8) );
			else
				writePC(0x4D, (byte) (b & ~0x4));
		} else if (io == ads[1]) {
			writePC(0x0B81, (adcValue(io)));
		} else if (io == ads[2]) {
			writePC(0x0B83, (adcValue(io)));
		} else if (io == ads[3]) {
			writePC(0x0B85, (adcValue(io)));
		} else if (io == ads[0]) {
			writePC(0x0B87, (adcValue(io)));
		} else if (io == ads[4]) {
			writePC(0x0B89, (adcValue(io)));
		} else if (io == ads[5]) {
			writePC(0x0B8B, (adcValue(io)));
		} else if (io == ads[6]) {
			// The second 0-10 input goes to 0x0B8D, after the V2 channel layout.
			writePC(0x0B8D, (adcValue(io)));
		} else
			super.outputOutput(io);
 	}
	
	@Override
	public void PRGStopped() {
		plc.stateInput(0);
	}
}
