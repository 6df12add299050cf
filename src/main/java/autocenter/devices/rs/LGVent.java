/*
 * Controls a ventilation unit with on/off, lock, mode, fan speed, heater, quick and power-save
 * outputs over the RS bus. query sends an 8-byte control frame when an output has changed, and an
 * 8-byte poll frame otherwise, then waits up to 500 ms for an answer. receive applies a 10-byte
 * status frame to the outputs. nocontrol and needcontrol, guarded by ctrl, defer any control frame
 * until a status frame has been fully applied.
 */
package autocenter.devices.rs;

import autocenter.inout.InputOutput;
import autocenter.inout.outputs.DiscreteOutput;
import autocenter.inout.outputs.OnOffOutput;

public class LGVent extends RSDevice {

	private Object ctrl;
	boolean nocontrol;
	boolean needcontrol;
	OnOffOutput run;
	OnOffOutput userlock;
	private DiscreteOutput mode;
	private DiscreteOutput fanspeed;
	private OnOffOutput heater;
	private OnOffOutput quick;
	private OnOffOutput powersave;
	
	public LGVent() {
		setType(LG_EcoV);
		ctrl=new Object();
		nocontrol=false;
		needcontrol=false;
	}
	@Override
	public void init() { 
		super.init();
		outputs.add(run=OnOffOutput.create(OnOffOutput.class,ctx, outputs,"On/off",this));
		outputs.add(userlock=OnOffOutput.create(OnOffOutput.class,ctx, outputs,"Lock",this));
		outputs.add(mode=DiscreteOutput.create(DiscreteOutput.class,ctx, outputs,"Mode",this));
		mode.properties.add("values","0,Heat Exchange;2,Normal;1,Auto;");
		outputs.add(fanspeed=DiscreteOutput.create(DiscreteOutput.class,ctx, outputs,"Fan speed",this));
		fanspeed.properties.add("values","1,Low;2,High;3,Super High;4,Auto;");
		outputs.add(heater=OnOffOutput.create(OnOffOutput.class,ctx, outputs,"Heater",this));
		outputs.add(quick=OnOffOutput.create(OnOffOutput.class,ctx, outputs,"Quick",this));
		outputs.add(powersave=OnOffOutput.create(OnOffOutput.class,ctx, outputs,"Power Save",this));
	}
	@Override
	public boolean receive(byte[] buff) {
		try {
			// Only 10-byte frames with 0x0A, 0xA0 and 0x70 at positions 0, 2 and 3, and with
			// MAC[0] at position 4, are taken.
			if ((buff.length!=10 ) || (buff[0]!=0x0a) || ((buff[2]&0xFF)!=0xA0) || (buff[3]!=0x70)) return false;
			if (MAC[0]!=buff[4]) return false;
			// While this is set, query returns early and sendControl defers, so no control frame
			// goes out mid-update.
			synchronized(ctrl) { nocontrol=true; }
			try {
				run.stateInput((buff[1]&0x01)>>0);
				userlock.stateInput((buff[1]&0x04)>>2);
				// Byte 7 carries heater in bit 7, power save in bit 6 and quick in bit 4.
				heater.stateInput((buff[7]&0x80)>>7);
				powersave.stateInput((buff[7]&0x40)>>6);
				quick.stateInput((buff[7]&0x10)>>4);
				// Byte 6 packs mode in its low nibble and fan speed in its high one; 0x21 means
				// Auto mode at High speed.
				mode.stateInput(buff[6]&0x0f);
				fanspeed.stateInput((buff[6]&0xf0)>>4);
			} finally {
				synchronized(ctrl) {
					nocontrol=false;
					// Sends a control request deferred during the update by waking rst.
					if (needcontrol) rst.wakeup();
				}
			}
			return true;
		} catch (Throwable t) {
			Log("Receive data error: "+t);
		}
		return false;
	}
	@Override
	public void outputOutput(InputOutput io) {
		// An output change only marks a control frame as owed; query sends it on its next call.
		synchronized(ctrl) {
			needcontrol=true;
			rst.wakeup();
		}
	}
	/**
	 * Called only from query; builds the frame from the outputs' set states.
	 */
	private void sendControl() {
		try {
			synchronized(ctrl) {
				if (nocontrol) {
					needcontrol=true;
					return;
				}
				needcontrol=false;
			}
			byte[] buff=new byte[8];
			buff[0] = (byte)0x80;
			buff[1] = (byte)0x70;
			buff[2] = (byte)0xa0;
			buff[3] = MAC[0];
			buff[4] = 2;
			// Byte 4 is 0x02 plus heater in bit 7, power save in bit 6, quick in bit 5, lock in
			// bit 2 and run in bit 0.
			buff[4] |= (byte)(((int)heater.dSetState&0x01)<<7);
			buff[4] |= (byte)(((int)powersave.dSetState&0x01)<<6);
			buff[4] |= (byte)(((int)quick.dSetState&0x01)<<5);
			buff[4] |= (byte)(((int)userlock.dSetState&0x01)<<2);
			buff[4] |= (byte)(((int)run.dSetState&0x01)<<0);
			buff[5] = 0;
			// Byte 5 holds fan speed in bits 4-6 and mode in bits 0-2; fan Auto (4) with Normal
			// mode (2) gives 0x42.
			buff[5] |= (byte)(((int)fanspeed.dSetState&0x07)<<4);
			buff[5] |= (byte)(((int)mode.dSetState&0x07)<<0);
			buff[6] = 0;
			buff[7] = calccrc(buff);
			sendRS(buff,null);
		} catch (Throwable t) { Log(t); }
	}
	
	/**
	 * Leaves out the last byte, the slot that receives the result.
	 */
	private byte calccrc(byte[] data) {
		int s=0;
		for (int i=0;i<data.length-1;i++)
			s+=(data[i]&0xFF);
		
		return (byte)(s^0x55);
	}
	@Override
	public byte[] query() throws Throwable {
		try {
			synchronized(ctrl) {
				if (nocontrol) return null;
			}
			if (needcontrol) sendControl(); else {
				byte buff[]=new byte[8];
				buff[0]=(byte)0x80;
				buff[1]=(byte)0x70;
				buff[2]=(byte)0xA0;
				buff[3]=MAC[0];
				buff[4]=0;
				buff[5]=0;
				buff[6]=0;
				buff[7]=calccrc(buff);
				sendRS(buff);
			}
		} catch (Throwable t) { Log(t); }
		// Throws CommandTimeoutException when no frame was taken within 500 ms; the result is
		// always null because state arrives through receive.
		waitAnswer(500);
		return null;
	}
	@Override
	public int getRSSpeed() {
		return 4800;
	}
	@Override
	public String getTypeString() { return "LGVent"; }
}
