/*
 * Controls a device with water and tank setpoints over the RS bus using 8-byte frames whose last
 * byte is a checksum. query sends a control frame when an output has changed, and a poll frame
 * otherwise. It then waits up to 500 ms for an answer. receive checks a 16-byte status frame and
 * feeds its fields into the inputs and outputs. The flags nocontrol and needcontrol, guarded by
 * ctrl, stop a control frame from going out while a status frame is being applied and defer it
 * until afterwards.
 */
package autocenter.devices.rs;

import autocenter.inout.InputOutput;
import autocenter.inout.inputs.DiscreteInput;
import autocenter.inout.inputs.TemperatureInput;
import autocenter.inout.outputs.DiscreteOutput;
import autocenter.inout.outputs.OnOffOutput;
import autocenter.inout.outputs.TemperatureOutput;

public class LGThermaV extends RSDevice {
	private TemperatureInput waterin;
	private TemperatureInput waterout;
	private DiscreteInput error;
	private OnOffOutput run;
	private OnOffOutput userlock;
	private TemperatureOutput watersp;
	private TemperatureOutput tanksp;
	private DiscreteOutput mode;
	/**
	 * Lock for nocontrol and needcontrol, shared by receive, query, outputOutput and sendControl.
	 */
	private Object ctrl;
	/**
	 * True while a received status frame is being applied; query and sendControl back off during
	 * that time.
	 */
	boolean nocontrol;
	/**
	 * Set when an output has changed and a control frame is owed; cleared only when sendControl
	 * actually builds one.
	 */
	boolean needcontrol;
	
	public LGThermaV() {
		super();
		setType(LG_ThermaV);
		ctrl=new Object();
		nocontrol=false;
		needcontrol=false;
	}
	@Override
	public String getTypeString() {
		return "LG Therma V";
	}

	@Override
	public boolean receive(byte[] buff) {
		try {
			// Takes only 16-byte frames with 0x10, 0xA0 and 0x80 at positions 0, 2 and 3, and with
			// position 4 equal to MAC[0].
			if ((buff.length!=16 ) || (buff[0]!=0x10) || ((buff[2]&0xFF)!=0xA0) || ((buff[3]&0xFF)!=0x80)) return false;
			if (MAC[0]!=buff[4]) return false;
			synchronized(ctrl) { nocontrol=true; }
			try {
				// Byte 1 holds run in bit 0 and lock in bit 2, so 0x05 sets both; temperatures are
				// the unsigned bytes 10 and 11, and setpoints are the low 7 bits of bytes 7 and 8.
				run.stateInput((buff[1]&0x01)>>0);
				userlock.stateInput((buff[1]&0x04)>>2);
				waterin.stateInput(buff[10]&0xFF);
				waterout.stateInput(buff[11]&0xFF);
				watersp.stateInput(buff[7]&0x7F);
				tanksp.stateInput(buff[8]&0x7F);
				mode.stateInput(buff[6]);
				error.stateInput(buff[5]);
			} finally {
				synchronized(ctrl) {
					nocontrol=false;
					// A control request that arrived meanwhile was deferred, so rst is woken to
					// send it now.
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
	public void init() {
		super.init();
		inputs.add(waterin=TemperatureInput.create(TemperatureInput.class,ctx,inputs,"Water in",this));
		inputs.add(waterout=TemperatureInput.create(TemperatureInput.class,ctx,inputs,"Water out",this));
		inputs.add(error=DiscreteInput.create(DiscreteInput.class,ctx,inputs,"Error",this));
		error.properties.add("values", "0,No error;1,Remote Room Air sensor;2,Refr. sensor (inlet);6,Refr. sensor (outlet);8,Water tank sensor;13,Solar-thermal sensor;16,Sensors;17,Water-inlet sensor;18,Water-outlet sensor;19,Water-interlim sensor;3,Indoor to control panel connection;5,Indoor to outdoor connection;53,Indoor to outdoor connection;9,EEPROM;14,Flow switch;15,Water pipe overheat;20,Thermal fuse;44,Outdoor temp sensor;");

		outputs.add(run=OnOffOutput.create(OnOffOutput.class,ctx,outputs,"On/off",this));
		outputs.add(userlock=OnOffOutput.create(OnOffOutput.class,ctx,outputs,"Lock",this));
		outputs.add(watersp=TemperatureOutput.create(TemperatureOutput.class,ctx,outputs,"Water SP",this));
		watersp.properties.add("min", "6"); watersp.properties.add("max", "55");
		outputs.add(tanksp=TemperatureOutput.create(TemperatureOutput.class,ctx,outputs,"Tank SP",this));
		tanksp.properties.add("min", "30"); tanksp.properties.add("max", "80");
		outputs.add(mode=DiscreteOutput.create(DiscreteOutput.class,ctx,outputs,"Mode",this));
		mode.properties.add("values", "3,Auto;0,Cooling;4,Heating;");
	}
	/**
	 * Sums every byte but the last, XORs the sum with 0x55 and keeps the low byte; a poll to
	 * MAC[0]=0x01 sums to 0x1A1 and gives 0xF4.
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
				// Returns null without waiting while a status frame is being applied.
				if (nocontrol) return null;
			}
			if (needcontrol) sendControl(); else {
				byte buff[]=new byte[8];
				buff[0]=(byte)0x80;
				buff[1]=(byte)0x80;
				buff[2]=(byte)0xA0;
				buff[3]=MAC[0];
				buff[4]=0;
				buff[5]=0;
				buff[6]=0;
				buff[7]=calccrc(buff);
				sendRS(buff);
			}
		} catch (Throwable t) { Log(t); }
		// Send errors are only logged; waitAnswer then throws CommandTimeoutException if nothing
		// was taken within 500 ms. State arrives through receive, so the result is always null.
		waitAnswer(500);
		return null;
	}
	@Override
	public void outputOutput(InputOutput io) {
		synchronized(ctrl) {
			needcontrol=true;
			rst.wakeup();
		}
	}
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
			buff[1] = (byte)0x80;
			buff[2] = (byte)0xa0;
			buff[3] = MAC[0];
			buff[4] = 2;
			// Byte 4 is 0x02 plus mode in bits 5-7, lock in bit 2 and run in bit 0; Heating (4),
			// unlocked and on gives 0x83.
			buff[4] |= (byte)(((int)mode.dSetState&0x07)<<5);
			buff[4] |= (byte)(((int)userlock.dSetState&0x01)<<2);
			buff[4] |= (byte)(((int)run.dSetState&0x01)<<0);
			buff[5] = 0;
			// Bit 7 of byte 5 is always set and the water setpoint fills its low 7 bits, so 45
			// gives 0xAD; set states are truncated to int first.
			buff[5] |= 0x80;
			buff[5] |= (byte)(((int)watersp.dSetState&0x7f)<<0);
			buff[6] = 0;
			buff[6] |= (byte)(((int)tanksp.dSetState&0x7f)<<0);
			buff[7] = calccrc(buff);
			sendRS(buff,null);
		} catch (Throwable t) { Log(t); }
	}
	@Override
	public int getRSSpeed() {
		// Fixed speed; this device ignores the rsspeed property.
		return 4800;
	}

}
