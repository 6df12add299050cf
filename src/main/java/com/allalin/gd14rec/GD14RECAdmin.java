/*
 * Builds a scrolling Android admin screen for one controller: a status line, temperature and
 * humidity readouts, input indicators, relay and PLC toggles, a 0–100 slider for a dimmer output,
 * and one editable row per PLC parameter with Read and Write buttons. The constructor creates each
 * view, stores its input or output object in the view's tag and registers this form for
 * notifications. notify() posts the sender to a Handler, so handleMessage() updates the matching
 * view on the Handler's thread. User actions call the controller on new threads, and monitoring
 * runs from the end of construction until close().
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
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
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
import autocenter.scripting.PLCParam;

import com.allalin.gd14rec.common.IForm;
import com.allalin.gd14rec.common.MainForm;

import java.nio.ByteBuffer;

public class GD14RECAdmin implements IForm, INotify, Handler.Callback
{
	/**
	 * Slots for inputs T1..T5; a slot stays null when the controller has no such input, which is
	 * why handleMessage checks for null.
	 */
	private TextView[] tvT = new TextView[5];
    private TextView[] tvI = new TextView[1];
    /**
     * StaticToggleButton instances, so taps cannot flip these indicators; only handleMessage sets
     * them.
     */
    private ToggleButton[] btnI = new StaticToggleButton[3];
    /**
     * Slots 0–2 hold relays RL1..RL3 and slot 3 holds the PLC Run button.
     */
    private ToggleButton[] btnR = new ToggleButton[4];    
    /**
     * The Handler uses the looper of the thread that runs the constructor and delivers every
     * message to handleMessage().
     */
    private Handler h = new Handler(this); 
    /**
     * Shared by the relay and PLC buttons: the output comes from the button's tag, and the set or
     * clear call runs on its own thread so the UI thread does not wait on the controller.
     */
    private android.widget.CompoundButton.OnCheckedChangeListener rlChecked 
    	= new CompoundButton.OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton btn, final boolean isChecked) {
			try
			{
				final OnOffOutput io = (OnOffOutput)btn.getTag();
				Thread t = new Thread(new Runnable() {					
					public void run() {
						try
						{
							if (isChecked)
								io.setOutput();
							else
								io.clearOutput();							
						}
						catch (Throwable t) {}
					}
				});
				t.start();				
			}
			catch (Throwable t)
			{
				frmMain.toastError(t);
			}
		}
	};
	private final OnClickListener readParams = new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try
				{
					Thread t = new Thread(new Runnable() {
						
						@Override
						public void run() {
							try
							{
								// Each parameter is a 16-bit little-endian word at byte offset
								// addr*2 of sector 1; for example, addr 3 with bytes[6]=0x34 and
								// bytes[7]=0x12 gives 0x1234 = 4660.
								byte[] b = ctrl.readSector(1);
								for (int i = 0; i < PLCParams.params.length; i++)
								{
									// Masking with 0xff stops sign extension: without it, byte
									// 0x80 would add -128.
									int low = b[PLCParams.params[i].addr*2] & 0xff;
									PLCParams.params[i].value =  low + ((b[PLCParams.params[i].addr*2+1] & 0xff) << 8);
								}
								// The fields are filled on the UI thread once the read has finished.
								frmMain.runOnUiThread(() -> {
									for (int i = 0; i < PLCParams.params.length; i++)
									{
										((EditText)PLCParams.params[i].tag).setText("" + PLCParams.params[i].value);
									}
								});
							}
							catch (Throwable t)
							{
								frmMain.runOnUiThread(() -> frmMain.alertError(t, true));
							}
							
						}
					});
					t.start();
				}
				catch (Throwable t)
				{
					frmMain.alertError(t, true);
				}							
			}
		}; 	
	private final OnClickListener writeParams = new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				try
				{
					// The whole 512-byte sector is written, and bytes not covered by a parameter
					// stay zero. Parsing runs on the UI thread before the thread starts, so an
					// empty or non-numeric field throws here and nothing is written.
					final byte[] b = new byte[512];
					for (int i = 0; i < PLCParams.params.length; i++)
					{
						int v = Integer.parseInt(((EditText)PLCParams.params[i].tag).getText().toString());
						// Splits the value into low and high bytes; 300 becomes 0x2C, 0x01. Only
						// the low 16 bits of the value are kept.
						b[PLCParams.params[i].addr*2] = (byte)(v & 0xff);
						b[PLCParams.params[i].addr*2+1] = (byte)((v >> 8)&0xff);
					}
					Thread t = new Thread(new Runnable() {
						
						@Override
						public void run() {
							try
							{								
								ctrl.writeSector(1, b);
							}
							catch (Throwable t)
							{
								frmMain.runOnUiThread(() -> frmMain.alertError(t, true));
							}
							
						}
					});
					t.start();
				}
				catch (Throwable t)
				{
					frmMain.alertError(t, true);
				}							
			}
		};

	TfrmGD14REC.UIController ctrlcfg;
	ScrollView sv;
	LinearLayout ll;
	Controller ctrl;
	Configuration cfg;
	/**
	 * Default text colors taken from the status view, restored after a reading was shown in red.
	 */
	private ColorStateList orgcolors;
	private TextView tvctrl;
	private SeekBar sbpwm;
	private TextView tvpwm;
	MainForm frmMain;
	
	public GD14RECAdmin(final TfrmGD14REC frmMain, TfrmGD14REC.UIController uictrl) {		
		
		try
		{
			this.frmMain = frmMain;
			this.ctrlcfg = uictrl;
			this.ctrl = uictrl.ctrl;	
			try
			{
				// Caches the name; a failure only raises an alert, and the screen is still built.
				ctrl.szName = ctrl.getName();
			}
			catch (Throwable t)
			{
				frmMain.alertError(t, true);
			}
			sv = new ScrollView(frmMain);		
			ll = new LinearLayout(frmMain);
			ll.setOrientation(LinearLayout.VERTICAL);
			ll.setPadding(10, 10, 10, 10);
			sv.addView(ll);
			// Shared by most rows: full width with weight 1, so views in a row split it evenly.
			LayoutParams lp = new LinearLayout.LayoutParams(
					LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT
					);
		
			lp.weight = 1;
			lp.setMargins(5, 5, 5, 5);
		
			LinearLayout llrow = new LinearLayout(frmMain);
			llrow.setOrientation(LinearLayout.HORIZONTAL);
			ll.addView(llrow);
		
			TextView tv = new TextView(frmMain);
			tv.setText("Status: UNKNWON");
			tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);	
			llrow.addView(tv, lp);
			orgcolors = tv.getTextColors();
			tvctrl = tv;
			// Controller status changes arrive in handleMessage with the controller itself as the
			// sender.
			ctrl.addNotify(this);		
		
			llrow = new LinearLayout(frmMain);
			llrow.setOrientation(LinearLayout.HORIZONTAL);
			ll.addView(llrow);
			for (int i = 0; i < tvT.length; i++) {
				InputOutput io = ctrl.inputs.get("T" + (i+1));
				if (io != null) {
					tv = new TextView(frmMain);
					tv.setText("T" + (i+1) + ": N/A");
					tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);			
					llrow.addView(tv, lp);
					// The tag links the view to its input; handleMessage finds the view by
					// comparing the sender's identity with this tag.
					tv.setTag(io);
					tvT[i] = tv;
					io.addNotify(this);
				}
			} 
		
			llrow = new LinearLayout(frmMain);
			llrow.setOrientation(LinearLayout.HORIZONTAL);
			ll.addView(llrow);
			for (int i = 0; i < tvI.length; i++) {
				InputOutput io = ctrl.inputs.get("In 0-10 " + (i+1));
				if (io != null) {
					tv = new TextView(frmMain);
					tv.setText("In 0-10 " + (i+1) + ": N/A");
					tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);			
					llrow.addView(tv, lp);
					tv.setTag(io);
					tvI[i] = tv;
					io.addNotify(this);
				}
			} 
		
			llrow = new LinearLayout(frmMain);
			llrow.setOrientation(LinearLayout.HORIZONTAL);
			ll.addView(llrow);
			for (int i = 0; i < btnI.length; i++) {
				InputOutput io = ctrl.inputs.get("IN" + (i+1));
				if (io != null) {
					ToggleButton btn = new StaticToggleButton(frmMain);					
					btn.setText("IN" + (i+1));
					btn.setTextOn("IN" + (i+1));
					btn.setTextOff("IN" + (i+1));				
					llrow.addView(btn, lp);
					btn.setTag(io);
					btnI[i] = btn; 				
					io.addNotify(this);
				}
			} 	
		
			// relays RL1..RL3; the last slot of btnR holds the PLC Run button
			llrow = new LinearLayout(frmMain);
			llrow.setOrientation(LinearLayout.HORIZONTAL);
			ll.addView(llrow);
			// Runs only three times because slot 3 of btnR is filled by the PLC block below.
			for (int i = 0; i < 3; i++) {
				InputOutput io = ctrl.outputs.get("RL" + (i+1));
				if (io != null) {
					ToggleButton btn = new ToggleButton(frmMain);
					btn.setText("RL" + (i+1));
					btn.setTextOn("RL" + (i+1));
					btn.setTextOff("RL" + (i+1));
					btn.setOnCheckedChangeListener(rlChecked);
					llrow.addView(btn, lp);
					btn.setTag(io);
					btnR[i] = btn; 				
					io.addNotify(this);
				}
			}
			
			{
				// The PLC button is created unconditionally and placed in the relay row.
				ToggleButton btn = new ToggleButton(frmMain);
				InputOutput io = ctrl.outputs.get("PLC Run");
				btn.setText("PLC");
				btn.setTextOn("PLC");
				btn.setTextOff("PLC");
				btn.setOnCheckedChangeListener(rlChecked);
				llrow.addView(btn, lp);
				btn.setTag(io);
				btnR[3] = btn; 				
				io.addNotify(this);				
			}
			
			sbpwm = new SeekBar(frmMain);
			sbpwm.setPadding(10, 10, 10, 10);
			ll.addView(sbpwm);
			// The slider is tagged only when this output exists; otherwise its tag stays null.
			final DimmerOutput pwm =
					(DimmerOutput)ctrl.outputs.get("Out 0-10");
			if (pwm != null) {
				sbpwm.setTag(pwm);
				pwm.addNotify(this);
			}
			tvpwm = new TextView(frmMain);
			tvpwm.setGravity(Gravity.CENTER_HORIZONTAL);
			sbpwm.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					// The output is written once, when the finger is lifted, rather than on every
					// progress step, using the progress 0..100 as the value.
					Thread t = new Thread(new Runnable() {
					
						@Override
						public void run() {
							try
							{
								pwm.setOutputState(1.0*sbpwm.getProgress(), true);
							}
							catch (Throwable t) {}
						}
					});
					t.start();
				}
			
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				
				}
			
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {	
					// Also fires for programmatic setProgress calls, so the label follows updates
					// from handleMessage too.
					tvpwm.setText(progress + " %");
				}
			});
			sbpwm.setMax(100);
			tvpwm.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
			ll.addView(tvpwm);
		
			// Width 1 with weights 2 and 1 gives edit fields about two thirds of the row and
			// labels one third.
			LinearLayout.LayoutParams lpedt =
					new LinearLayout.LayoutParams(1, LayoutParams.WRAP_CONTENT);
			lpedt.weight = 2;		
		
			LinearLayout.LayoutParams lplbl =
					new LinearLayout.LayoutParams(1, LayoutParams.WRAP_CONTENT);
			lplbl.weight = 1;
			lplbl.setMargins(5, 5, 5, 5);
		
			lpedt.setMargins(5, 5, 5, 5);
			for (int i = 0; i < PLCParams.params.length; i++) {
				LinearLayout llrow2 = new LinearLayout(frmMain);
				llrow2.setOrientation(LinearLayout.HORIZONTAL);
				ll.addView(llrow2);			
				TextView lbl = new TextView(frmMain);
				lbl.setText(PLCParams.params[i].name + " (" + PLCParams.params[i].addr + "): ");
				llrow2.addView(lbl, lplbl);
				EditText edt = new EditText(frmMain);
				edt.setInputType(InputType.TYPE_CLASS_NUMBER);
				// The edit field is stored in the parameter's tag so the Read and Write listeners
				// can find it.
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
			// Monitoring is switched on for the life of this form and switched off again in
			// close(); last, so the first readings reach views already registered.
			ctrl.setMonitor(true);
		}
		catch (Throwable t)
		{
			frmMain.alertError(t, true);
		}
	}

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
		// Ends the monitoring switched on at the end of the constructor.
		this.ctrl.setMonitor(false);
		return true;
	}

	@Override
	public boolean showMenu(Menu menu) {		
		return false;
	}

	@Override
	public boolean menuOption(String szMenu) {		
		return false;
	}

	@Override
	public String getCaption() {
		return ctrl.getName();
	}
	
	@Override
	public boolean hasTitleBar() {		
		return true;
	}

	@Override
	public boolean backPressed() {	
		return false;
	}
	

	@Override
	public void shown() {}

	@Override
	public boolean notify(BaseObject from, ByteBuffer buf) {
		// May be called off the UI thread; only the sender is forwarded, the buffer is not used.
		h.sendMessage(h.obtainMessage(1, from));		
		return true;
	}

	@Override
	public void added(BaseObject item) {}

	@Override
	public boolean handleMessage(Message msg) {
		try
		{			
			if (msg.what == 1)
			{
				// Checks run in this order: controller, temperatures, analog input, digital
				// inputs, outputs, slider; the first match returns.
				if (msg.obj == this.ctrl) {
					if (ctrl.DeviceState == Device.UNKNOWN) {
						tvctrl.setText("Status: Unknown");			
					}
					else if (ctrl.DeviceState == Device.OFFLINE) {
						tvctrl.setText("Status: Offline");
					}
					else if (ctrl.DeviceState == Device.ONLINE) {
						tvctrl.setText("Status: Online. " + ctrl.getTime());
					}
					return true;
				}
				for (TextView tv: tvT)
				{
					if (tv != null && msg.obj == tv.getTag())
					{
						// thermistor reading converted with the Beta equation
						double adc = ((Analog10Input)msg.obj).dState;
						final double dR = 10.0;
						final double dR0 = 10.0;
						final double dT0 = 25.0;
						final double dBeta = 3435.0;
           
						// Shows the raw ADC value when no valid temperature can be computed.
						String sz = "(" + adc + ")";
						// dR1/dR2/dR0 reduces to adc/(1023-adc); at adc 511.5 the ratio is 1, its
						// log is 0, and the result is exactly dT0, 25°C.
						double dR1 = adc * dR;
						double dR2 = (1023.0 - adc);
            
						try
						{
							double dTt = 1.0 / (Math.log(dR1 / dR2 / dR0) / dBeta + (1.0/ (273.15 + dT0)));
							dTt -= 273.15;
							// At adc 0 or 1023 the log is infinite and the result is -273.15, so
							// the reading is rejected and shown in red.
							if (dTt < -40 | dTt > 200)
								throw new Throwable("Bad ADC");
					
							sz = String.format("%.1f°C", dTt);
							tv.setTextColor(orgcolors);
						}
						catch (Throwable t)
						{
							tv.setTextColor(Color.RED);
						}
            
						tv.setText(((Analog10Input)msg.obj).szName + ": " + sz);
						return true;
					}
				}
				
				for (int i = 0; i < tvI.length; i++)
				{
					if (tvI[i] != null && msg.obj == tvI[i].getTag())
					{
						if (i == 0)
						{
							double adc = ((Analog10Input)msg.obj).dState;
							// Traced: adc 1023 gives v = 3.28*27.5/7.5 ≈ 12.03 and rh ≈
							// (2+12.03)*7.5 ≈ 105; adc 0 gives rh = 15.
							double v = (adc / 1023.0) * 3.280 * (20 + 7.5) / 7.5;
							double rh = (2.0 + v)*75/10;
							try
							{
								tvI[i].setText(String.format("RH: %.0f %%", rh));
								tvI[i].setTextColor(orgcolors);
							}
							catch (Throwable t)
							{
								tvI[i].setTextColor(Color.RED);
								tvI[i].setText("RH: (" + adc + ")");
							}
						}
						else
						{
							tvI[i].setText("In 0-10 " + (i+1) + ": " + 
									((Analog10Input)msg.obj).dState);
						}
						return true;
					}
				}
				
				for (int i = 0; i < btnI.length; i++)
				{
					if (btnI[i] != null && msg.obj == btnI[i].getTag())
					{
						// Any non-zero state counts as on.
						if (((OnOffInput)msg.obj).dState != 0)
							btnI[i].setChecked(true);
						else
							btnI[i].setChecked(false);
						return true;
					}
				}
				
				for (int i = 0; i < btnR.length; i++)
				{
					if (msg.obj == btnR[i].getTag())
					{
						// Buttons follow the requested state dSetState, not a read-back state. The
						// listener is off meanwhile, so a reported state is not written back.
						btnR[i].setOnCheckedChangeListener(null);
						if (((OnOffOutput)msg.obj).dSetState != 0)
							btnR[i].setChecked(true);
						else
							btnR[i].setChecked(false);
						btnR[i].setOnCheckedChangeListener(rlChecked);
						return true;
					}
				}
				
				if (msg.obj == sbpwm.getTag())
				{
					// Rounds the requested output value to the slider's whole-number position.
					int p = (int)Math.round(((DimmerOutput)sbpwm.getTag()).dSetState);
					sbpwm.setProgress(p);
					tvpwm.setText(sbpwm.getProgress() + " %");
				}
			}
		}
		catch (Throwable t)
		{
			frmMain.toastError(t);
		}
		// Every message counts as handled, including unmatched ones.
		return true;
	}
	
	/**
	 * Linear search by address; returns the first match, or null when no parameter has that
	 * address.
	 */
	public static PLCParam getParam(int addr) {
		for (PLCParam p: PLCParams.params) 
			if (p.addr == addr) return p;
		return null;
	}
	
	// toggle button that only reflects the input state and ignores clicks
	private static class StaticToggleButton extends ToggleButton {
		public StaticToggleButton(Context context)
		{
			super(context);
		}
		
		/**
		 * CompoundButton's click handling calls toggle(), so doing nothing here ignores taps while
		 * setChecked still works.
		 */
		@Override
		public void toggle()
		{
			return;
		}
	}

}
