/*
 * Builds a scrolling admin form for one controller and keeps it live: a status line, temperature
 * and 0-10 V readouts, input indicators, relay and PLC toggles, three percent sliders and PLC
 * parameter fields with Read and Write buttons. Each view is tagged with its InputOutput, and the
 * form registers for notifications from the controller and from each channel it found. notify()
 * only posts the source to a Handler, so handleMessage matches it against the tags by identity and
 * updates views on the Handler's thread. Output writes and sector reads and writes run on new
 * threads. Monitoring is switched on when construction ends and off in close().
 */
package com.allalin.gd14rec;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import autocenter.base.BaseObject;
import autocenter.base.Configuration;
import autocenter.base.INotify;
import autocenter.devices.Controller;
import autocenter.devices.Device;
import autocenter.inout.InputOutput;
import autocenter.inout.inputs.Analog10Input;
import autocenter.inout.inputs.OnOffInput;
import autocenter.inout.outputs.DimmerOutput;
import autocenter.inout.outputs.OnOffOutput;

import com.allalin.gd14rec.common.IForm;
import com.allalin.gd14rec.common.MainForm;

import java.nio.ByteBuffer;

public class GD14REC_V3Admin implements IForm, INotify, Handler.Callback{
	/**
	 * Slot i holds channel i+1, or null when the controller has no channel of that name.
	 */
	private TextView[] tvT = new TextView[5];
	private TextView[] tvI = new TextView[2];
	private ToggleButton[] btnI = new StaticToggleButton[3];
	/**
	 * Slots 0-3 are RL1-RL4 and slot 4 is the PLC Run output, so handleMessage treats PLC Run like
	 * a relay.
	 */
	private ToggleButton[] btnR = new ToggleButton[5];
	private SeekBar[] sbpwm = new SeekBar[3];
	TfrmGD14REC.UIController ctrlcfg;
	Controller ctrl;
	MainForm frmMain;
	ScrollView sv;
	LinearLayout ll;
	Configuration cfg;
	private TextView tvctrl;
	/**
	 * Created with this as callback, so posted messages reach handleMessage on the looper of the
	 * thread that built the form.
	 */
	private Handler h = new Handler(this);
	private ColorStateList orgcolors;

	public GD14REC_V3Admin(TfrmGD14REC frmMain, TfrmGD14REC.UIController uictrl) {
		try {
			this.frmMain = frmMain;
			ctrlcfg = uictrl;
			ctrl = uictrl.ctrl;

			// This has its own try so that a failed name fetch is reported while the form is still
			// built.
			try {
				ctrl.szName = ctrl.getName();
			} catch (Throwable e) {
				frmMain.alertError(e, true);
			}

			sv = new ScrollView(frmMain);
			ll = new LinearLayout(frmMain);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setPadding(10, 10, 10, 10);
			sv.addView(ll);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lp.weight = 1;
			lp.setMargins(5, 5, 5, 5);
			LinearLayout llrow = new LinearLayout(frmMain);
			llrow.setOrientation(LinearLayout.HORIZONTAL);
			ll.addView(llrow);
			
			TextView tv = new TextView(frmMain);
			tv.setText("Status: UNKNWON");
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			llrow.addView(tv, lp);
			// Saved before anything turns red, so readings that become valid again can get their
			// default colors back.
			orgcolors = tv.getTextColors();
			tvctrl = tv;
			// Controller notifications drive the status line.
			ctrl.addNotify(this);
			
			LinearLayout llrow1 = new LinearLayout(frmMain);
			llrow1.setOrientation(LinearLayout.HORIZONTAL);
			ll.addView(llrow1);
			
			// Channels are found by name ("T1" to "T5"); a missing one gets no view.
			for (int i = 0; i < tvT.length; i++) {
				InputOutput io = ctrl.inputs.get("T" + (i + 1));
				if (io == null)
					continue;
				tv = new TextView(frmMain);
				tv.setText("T" + (i + 1) + ": N/A");
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
				llrow1.addView(tv, lp);
				tv.setTag(io);
				tvT[i] = tv;
				io.addNotify(this);
			}
			llrow1 = new LinearLayout(frmMain);
			llrow1.setOrientation(LinearLayout.HORIZONTAL);
			ll.addView(llrow1);
			for (int i = 0; i < 2; i++) {
				InputOutput io = ctrl.inputs.get("In 0-10 " + (i + 1));
				if (io == null)
					continue;
				tv = new TextView(frmMain);
				tv.setText("In 0-10 " + (i + 1) + ": N/A");
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
				llrow1.addView(tv, lp);
				tv.setTag(io);
				tvI[i] = tv;
				io.addNotify(this);
			}
			llrow1 = new LinearLayout(frmMain);
			llrow1.setOrientation(LinearLayout.HORIZONTAL);
			ll.addView(llrow1);
			for (int i = 0; i < 3; i++) {
				InputOutput io = ctrl.inputs.get("IN" + (i + 1));
				if (io == null)
					continue;
				ToggleButton btn = new StaticToggleButton(frmMain);
				btn.setText("IN" + (i + 1));
				btn.setTextOn("IN" + (i + 1));
				btn.setTextOff("IN" + (i + 1));
				llrow1.addView(btn, lp);
				btn.setTag(io);
				btnI[i] = btn;
				io.addNotify(this);
			}

			llrow1 = new LinearLayout(frmMain);
			llrow1.setOrientation(LinearLayout.HORIZONTAL);
			ll.addView(llrow1);
			for (int i = 0; i < 4; i++) {
				InputOutput io = ctrl.outputs.get("RL" + (i + 1));
				if (io == null)
					continue;
				ToggleButton btn = new ToggleButton(frmMain);
				btn.setText("RL" + (i + 1));
				btn.setTextOn("RL" + (i + 1));
				btn.setTextOff("RL" + (i + 1));
				btn.setOnCheckedChangeListener(rlChecked);
				llrow1.addView(btn, lp);
				btn.setTag(io);
				btnR[i] = btn;
				io.addNotify(this);
			}

			// Shares the relay row and goes into the extra fifth slot.
			ToggleButton btn = new ToggleButton(frmMain);
			InputOutput io = ctrl.outputs.get("PLC Run");
			btn.setText("PLC");
			btn.setTextOn("PLC");
			btn.setTextOff("PLC");
			btn.setOnCheckedChangeListener(rlChecked);
			llrow1.addView(btn, lp);
			btn.setTag(io);
			btnR[4] = btn;
			io.addNotify(this);

			// Each slider is tagged with {dimmer output, percent label}; the output may be null,
			// and then the slider only moves its label.
			for (int i = 0; i < sbpwm.length; i++) {
				LinearLayout llpwm = new LinearLayout(frmMain);
				ll.addView(llpwm);
				SeekBar sb = new SeekBar(frmMain);
				sbpwm[i] = sb;
				llpwm.addView(sb, new LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
				DimmerOutput pwm = (DimmerOutput) ctrl.outputs.get("Out 0-10 "
						+ (i + 1));
				TextView tvp = new TextView(frmMain);
				llpwm.addView(tvp);
				sb.setTag(new Object[] { pwm, tvp });
				if (pwm != null)
					pwm.addNotify(this);
				tvp.setGravity(Gravity.CENTER_HORIZONTAL);
				sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					// The value is sent only when the finger lifts, on a new thread, with errors
					// ignored; progress 40 becomes setOutputState(40.0, true).
					public void onStopTrackingTouch(final SeekBar sb) {
						new Thread(new Runnable() {
							@Override
							public void run() {
								try {
									DimmerOutput pwm = (DimmerOutput) ((Object[]) sb.getTag())[0];
									if (pwm != null)
										pwm.setOutputState(1.0 * sb.getProgress(), true);
								} catch (Throwable e) {
								}
							}
						}).start();
					}

					public void onStartTrackingTouch(SeekBar seekBar) {
					}

					// Runs for user drags and also for setProgress calls from handleMessage.
					public void onProgressChanged(SeekBar sb, int progress,
							boolean fromUser) {
						TextView tv = (TextView) ((Object[]) sb.getTag())[1];
						tv.setText(progress + " %");

					}
				});
				// A maximum of 100 makes progress a percent.
				sb.setMax(100);
				tvp.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			}
			
			// Both parts have a base width of 1 and share the row by weight, so the edit field
			// gets about two thirds and the label one third.
			LinearLayout.LayoutParams lpedt = new LinearLayout.LayoutParams(1,LinearLayout.LayoutParams.WRAP_CONTENT, 2);
			LinearLayout.LayoutParams lplbl = new LinearLayout.LayoutParams(1,LinearLayout.LayoutParams.WRAP_CONTENT, 1);
			lplbl.setMargins(5, 5, 5, 5);
			lpedt.setMargins(5, 5, 5, 5);
			for(int i=0;i<PLCParams.params.length;i++){
				LinearLayout llrow2 = new LinearLayout(frmMain);
				llrow2.setOrientation(LinearLayout.HORIZONTAL);
				ll.addView(llrow2);
				TextView lbl = new TextView(frmMain);
				lbl.setText(PLCParams.params[i].name + " (" + PLCParams.params[i].addr +"): ");
				llrow2.addView(lbl, lplbl);
				EditText edt = new EditText(frmMain);
				edt.setInputType(InputType.TYPE_CLASS_NUMBER);
				// The shared static table keeps the field, and Read and Write find it there, so
				// the fields of the most recently built form are the ones used.
				PLCParams.params[i].tag = edt;
				llrow2.addView(edt, lpedt);
			}
			
			LinearLayout llrow2 = new LinearLayout(frmMain);
			llrow2.setOrientation(LinearLayout.HORIZONTAL);
			ll.addView(llrow2, lp);
			
			Button btnRead = new Button(frmMain);
			btnRead.setText("Read");
			btnRead.setOnClickListener(readParams);
			llrow2.addView(btnRead);
			
			Button btnApply = new Button(frmMain);
			btnApply.setText("Write");
			btnApply.setOnClickListener(writeParams);
			llrow2.addView(btnApply);
			// Last, so the first readings reach views already registered; close() switches
			// monitoring off again.
			ctrl.setMonitor(true);
		} catch (Throwable e) {
			frmMain.alertError(e, true);
		}
	}

	/**
	 * toggle() does nothing, so a tap cannot change the indicator; setChecked still works, so only
	 * reported input states show.
	 */
	private static class StaticToggleButton extends ToggleButton {
		public StaticToggleButton(Context context) {
			super(context);
		}

		@Override
		public void toggle() {
		}
	}

	/**
	 * Fires on a tap; handleMessage takes it off while it shows a reported state, so that state is
	 * not written back to the output.
	 */
	private CompoundButton.OnCheckedChangeListener rlChecked = new CompoundButton.OnCheckedChangeListener() {

		// The cast to OnOffOutput runs on the tapping thread and is reported by toast. The set or
		// clear runs on its own thread, and its errors are dropped.
		public void onCheckedChanged(CompoundButton btn,
				final boolean isChecked) {
			try {
				final OnOffOutput io = (OnOffOutput) btn.getTag();
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							if (isChecked)
								io.setOutput();
							else
								io.clearOutput();
						} catch (Throwable e) {
						}
					}
				}).start();
			} catch (Throwable e) {
				frmMain.toastError(e);
			}
		}
	};

	/**
	 * Reads sector 1 and decodes each parameter as an unsigned 16-bit little-endian word at byte
	 * addr*2. For addr 9, bytes 18 and 19 holding 0x34 and 0x12 give 0x1234 = 4660.
	 */
	private final View.OnClickListener readParams = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			try{
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						try{
							byte[] b = ctrl.readSector(1);
							for(int i=0;i<PLCParams.params.length;i++){
								// The sector must hold at least 30 bytes, since the highest
								// address in the table is 14.
								int low = b[PLCParams.params[i].addr*2]&0xFF;
								PLCParams.params[i].value = ((b[PLCParams.params[i].addr*2+1]&0xFF)<<8)+low;
							}
							// The fields are filled on the UI thread once the read has finished; if
							// it fails, they keep what they show.
							frmMain.runOnUiThread(() -> {
								for(int i=0;i<PLCParams.params.length;i++)
									((EditText)PLCParams.params[i].tag).setText(""+PLCParams.params[i].value);
							});
						}catch(Throwable t){
							frmMain.runOnUiThread(() -> frmMain.alertError(t,true));
						}
					}
				});
				t.start();
			}catch(Throwable t){
				frmMain.alertError(t,true);
			}
		}
	};
	
	/**
	 * Each field is parsed on the UI thread before the thread starts. A blank or non-numeric field
	 * throws, the outer catch alerts, and nothing is written.
	 */
	private final View.OnClickListener writeParams = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			try {
				// Every byte not covered by a table address, word 13 included, is sent as zero.
				final byte[] b = new byte[512];
				for(int i=0;i<PLCParams.params.length;i++){
					int v = Integer.parseInt(((EditText)PLCParams.params[i].tag).getText().toString());
					// Only the low 16 bits are kept: 300 becomes 0x2C, 0x01, and 70000 becomes
					// 0x70, 0x11, which reads back as 4464.
					b[PLCParams.params[i].addr*2] = (byte) (v & 0xFF);
					b[PLCParams.params[i].addr*2+1] = (byte) ((v >> 8) & 0xFF);
				}
				Thread t = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							ctrl.writeSector(1, b);
						} catch (Throwable t) {
							frmMain.runOnUiThread(() -> frmMain.alertError(t, true));
						}
					}
				});
				t.start();
			} catch (Throwable t) {
				frmMain.alertError(t, true);
			}
		}
	};
	
	@Override
	public View getView() {
		return sv;
	}

	@Override
	public boolean show() {
		return true;
	}

	@Override
	public boolean close() {
		ctrl.setMonitor(false);
		return true;
	}

	@Override
	public boolean showMenu(Menu menu) {
		return false;
	}

	@Override
	public boolean menuOption(String menu) {
		return false;
	}

	@Override
	public String getCaption() {
		return ctrlcfg.getName();
	}

	@Override
	public boolean backPressed() {
		return false;
	}

	@Override
	public void shown() {

	}

	/**
	 * Can be called from any thread. Only the source is passed on as message 1; the buffer is
	 * ignored.
	 */
	@Override
	public boolean notify(BaseObject source, ByteBuffer buf) {
		h.sendMessage(h.obtainMessage(1, source));
		return true;
	}

	@Override
	public void added(BaseObject source) {
	}

	@Override
	public boolean handleMessage(Message msg) {
		try {
			if (msg.what == 1) {
				// Any other DeviceState leaves the status text as it was.
				if(msg.obj == ctrl){
					if (ctrl.DeviceState == Device.UNKNOWN)
						tvctrl.setText("Status: Unknown");
					else if (ctrl.DeviceState == Device.OFFLINE)
						tvctrl.setText("Status: Offline");
					else if (ctrl.DeviceState == Device.ONLINE)
						tvctrl.setText("Status: Online. "+ctrl.getTime());
				}else{					
					// Tags are matched by reference, and the first matching view handles the
					// message and returns.
					for (final TextView tv : tvT) {
						if (tv != null && msg.obj == tv.getTag()) {
							double adc = ((Analog10Input) msg.obj).dState;
							String sz = "(" + adc + ")";
							double R0 = 10;
							double R1 = 10;
							double T0 = 25;
							double beta = 3435;
							try {
								// With R0 = R1 these reduce to r = adc/(1023 - adc) and 1/T =
								// 1/298.15 + ln(r)/3435. For adc 511.5, r = 1, so T = 298.15 K,
								// shown as 25.0°C.
								double r = adc * R1 / (1023.0 - adc) / R0; // NTC resistance relative to R0
								double T = 1.0 / ((1.0 / (T0 + 273.15)) + (Math.log(r) / beta)); // Calculate temperature in Kelvin
								double tempC = T - 273.15; // Convert Kelvin to Celsius
								// At adc 0 or 1023 the result is -273.15, out of range, so the
								// text turns red and shows the raw value, such as "(1023.0)".
								if (tempC < -40 | tempC > 200)
									throw new Throwable("Bad ADC");
								sz = String.format("%.1f°C", tempC);
								tv.setTextColor(orgcolors);
							} catch (Throwable e) {
								tv.setTextColor(Color.RED);
							}
							tv.setText(((Analog10Input) msg.obj).szName + ": "
									+ sz);
							return true;
						}
					}
					for (int i = 0; i < tvI.length; i++) {
						TextView tv = tvI[i];
						if (tv != null && msg.obj == tv.getTag()) {
							// Only the first 0-10 input is converted to RH. For adc 1023: 3.28 V,
							// then chip = 12.03, then rh = (2 + 12.03) * 7.5 ≈ 105, shown as "RH:
							// 105 %". For adc 0 it shows 15.
							if(i == 0){
								double adc = ((Analog10Input) msg.obj).dState;
								double voltage = adc / 1023.0 * 3.28;
								double chip = voltage*27.5/7.5;
								double rh = (2.0 + chip)* 75.0/10;
								try {
									tvI[0].setText(String.format("RH: %.0f %%",rh));
									tvI[0].setTextColor(orgcolors);
								} catch (Throwable e) {
									tvI[0].setTextColor(Color.RED);
									tvI[0].setText("RH: ("+adc+")");
								}
							}else{
								// The second input shows its raw state without conversion.
								tvI[i].setText("In 0-10 " + (i + 1) + ": "
										+ ((Analog10Input) msg.obj).dState);
							}
							return true;
						}
					}
					for (final ToggleButton btn : btnI) {
						if (btn != null && msg.obj == btn.getTag()) {
							// Any nonzero state counts as on.
							if (((OnOffInput) msg.obj).dState != 0) {
								btn.setChecked(true);
							} else {
								btn.setChecked(false);
							}
							return true;
						}
					}
					for (final ToggleButton btn : btnR) {
						if (btn != null && msg.obj == btn.getTag()) {
							btn.setOnCheckedChangeListener(null);
							if (((OnOffOutput) msg.obj).dSetState != 0) {
								btn.setChecked(true);
							} else {
								btn.setChecked(false);
							}
							btn.setOnCheckedChangeListener(rlChecked);
							return true;
						}
					}
					// There is no early return, so every slider tagged with this output is
					// updated. For dSetState 42.6 the progress becomes 43.
					for (final SeekBar sb: sbpwm) {
						Object[] o = (Object[]) sb.getTag();
						if (msg.obj == o[0]) {
							int progress = (int) Math.round(((DimmerOutput) o[0]).dSetState);
							sb.setProgress(progress);
							((TextView)o[1]).setText(sb.getProgress() + " %");
						}
					}
					return true;
			    }
			}
		} catch (Throwable e) {
			frmMain.toastError(e);
		}
		// Returns true on every path; errors only raise a toast.
		return true;
	}

	@Override
	public boolean hasTitleBar() {
		return true;
	}
}
