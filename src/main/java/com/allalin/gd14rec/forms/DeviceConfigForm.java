/*
 * Edits a DeviceConfig in a dialog. execute copies the address, SSID, Wi-Fi and PLC autostart
 * flags and security type into the widgets, then shows the dialog. The positive button writes the
 * values back. Its listener is replaced after show because the button exists only once the dialog
 * is shown, and the replacement keeps the dialog open when a value fails. On success the answer
 * callback receives "OK" and the dialog, which leaves dismissal to it; without a callback the form
 * dismisses itself. execute puts nothing into the password field, yet onClick always writes its
 * text back.
 */
package com.allalin.gd14rec.forms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import autocenter.devices.DeviceConfig;
import autocenter.devices.MRF24WG;

import com.allalin.gd14rec.R;
import com.allalin.gd14rec.TfrmGD14REC;
import com.allalin.gd14rec.common.Alert;
import com.allalin.gd14rec.common.AnswerSelected;

import java.net.InetAddress;

public class DeviceConfigForm extends BaseForm  implements View.OnClickListener {
	EditText edtAddress;
	EditText edtSSID;
	EditText edtPassword;
	Spinner cbSecurity;
	CheckBox chkWifi;
	CheckBox chkPLCAutoStart;	
	AlertDialog dialog;
	
	private DeviceConfig cfg;
	private AnswerSelected answer;
	
	/**
	 * Only execute builds the form, so cfg and answer are set before onClick can run.
	 */
	private DeviceConfigForm(Context context) {
		super(context);
		
        // The positive button's click is handled in onClick(View) so the dialog stays open on errors
        dlg.setPositiveButton("OK",new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
        	
        });
        dlg.setNegativeButton("Cancel", null);
        dlg.setTitle("Edit device");
        dlg.setCancelable(false);
        
        View v=LayoutInflater.from(context).inflate(R.layout.deviceconfig,null);
        
        edtAddress=(EditText)v.findViewById(R.id.edtAddress);
        edtPassword=(EditText)v.findViewById(R.id.edtPassword);
        edtSSID=(EditText)v.findViewById(R.id.edtSSID);
        cbSecurity=(Spinner)v.findViewById(R.id.cbSecurity);
        chkWifi=(CheckBox)v.findViewById(R.id.chkWifi);
        chkPLCAutoStart=(CheckBox)v.findViewById(R.id.chkPLCAutoStart);
        dlg.setView(v);
        dialog=dlg.create();				
    
	}
	
	/**
	 * getButton returns the button only after dialog.show(), so the listener has to be attached in
	 * this order.
	 */
	private void show() {
		dialog.show();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(this);
	}	

	/**
	 * Any failure while building or filling the form is caught and shown with Alert.showError
	 * instead of reaching the caller.
	 */
	public static void execute(Context context,TfrmGD14REC.UIController ctrl,DeviceConfig cfg,AnswerSelected answer) {
		try {
			DeviceConfigForm frm=new DeviceConfigForm(context);
			frm.cfg=cfg;
			frm.answer=answer;			
			frm.edtAddress.setText(cfg.getAddr());
			frm.edtSSID.setText(cfg.wf.getSSID());
			frm.chkWifi.setChecked(cfg.wifienable);
			frm.chkPLCAutoStart.setChecked(cfg.plcautostart);
			// Type 0 selects entry 0, types 1 and 2 entry 1, any other type entry 2. onClick maps
			// back 1 to 1, 2 to 7 and anything else to 0.
			int sec=cfg.wf.securityType==MRF24WG.WF_SECURITY_OPEN?0:(cfg.wf.securityType==MRF24WG.WF_SECURITY_WEP_104 || cfg.wf.securityType==MRF24WG.WF_SECURITY_WEP_40)?1:2;
			frm.cbSecurity.setSelection(sec);
			frm.dialog.setTitle(ctrl.getName()+" config");			
			frm.show();
		}
		catch (Throwable t) {
			Alert.showError(context, t, true);
		}
		
	}

	@Override
	public void onClick(View v) {
		try {
			// Text that getByName cannot turn into an address throws here, before anything in cfg
			// is changed, and the catch below shows the error.
			InetAddress addr = InetAddress.getByName(edtAddress.getText().toString());
			cfg.setAddress(addr);
			int s=cbSecurity.getSelectedItemPosition();
			
			if (s == 1) cfg.wf.securityType=MRF24WG.WF_SECURITY_WEP_40;
			else
				if (s==2) cfg.wf.securityType=MRF24WG.WF_SECURITY_WPA_AUTO_WITH_KEY;
				else cfg.wf.securityType=MRF24WG.WF_SECURITY_OPEN;
			cfg.wifienable=chkWifi.isChecked();
			cfg.plcautostart=chkPLCAutoStart.isChecked();
			
			cfg.wf.setSSID(edtSSID.getText().toString());
			cfg.wf.setPassword(edtPassword.getText().toString());
			// The callback gets the dialog so it can decide when to close it, for example after
			// saving succeeds.
			if (answer!=null) answer.answer("OK",dialog);
			else dialog.dismiss();
			
		}
		catch (Throwable t) {
			// Errors use the dialog's context, and since this listener replaced the default one
			// the dialog stays open for correction.
			Alert.showError(dialog.getContext(), t, false);
		}
		
	}	

}
