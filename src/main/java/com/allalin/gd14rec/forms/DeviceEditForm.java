/*
 * Edits a controller's name, address and MAC in a dialog. execute fills the three fields from the
 * UIController and shows it, and the positive button's DialogInterface listener validates the name
 * and writes all three back, then calls answer with "OK". Unlike DeviceConfigForm, this form keeps
 * the stock button handler, so AlertDialog also closes the dialog after onClick returns, including
 * when an error was shown.
 */
package com.allalin.gd14rec.forms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import com.allalin.gd14rec.R;
import com.allalin.gd14rec.TfrmGD14REC;
import com.allalin.gd14rec.common.Alert;
import com.allalin.gd14rec.common.AnswerSelected;

public class DeviceEditForm extends BaseForm implements DialogInterface.OnClickListener {
	AlertDialog dialog;
	EditText edtAddress;
	EditText edtMAC;
	EditText edtName;
	
	private TfrmGD14REC.UIController ctrl;
	private AnswerSelected answer;
	
	private DeviceEditForm(Context context) {
		super(context);
		
        dlg.setPositiveButton("OK", this);
        dlg.setNegativeButton("Cancel", null);
        dlg.setTitle("Edit device");
        dlg.setCancelable(false);
        
        View v=LayoutInflater.from(context).inflate(R.layout.deviceedit,null);
        
        edtName=(EditText) v.findViewById(R.id.edtName);
        edtMAC=(EditText) v.findViewById(R.id.edtMACAddress);
        edtAddress=(EditText) v.findViewById(R.id.edtAddress);
        
        dlg.setView(v);
        dialog=dlg.create();
		
	}
	
	private void show() {
		dialog.show();	
	}
	
	/**
	 * Name, address and MAC are read back; an empty MAC leaves the controller without one.
	 */
	public static void execute(Context context,TfrmGD14REC.UIController ctrl,AnswerSelected answer) {
		DeviceEditForm frm=new DeviceEditForm(context);
		frm.ctrl=ctrl;
		frm.answer=answer;
		
		frm.edtName.setText(ctrl.getName());		
		frm.edtAddress.setText(ctrl.getAddr());
		frm.edtMAC.setText(ctrl.getMAC());
		frm.show();
	}
	@Override
	public void onClick(DialogInterface arg0, int arg1) {
		try {
			String szName = edtName.getText().toString().trim();
			// A blank or whitespace-only name stops here before the controller is touched; the
			// address is passed untrimmed while the MAC is trimmed.
			if (szName.equals("")) throw new Throwable("Name cannot be empty");
			ctrl.setName(szName);
			ctrl.setAddress(edtAddress.getText().toString());			
			ctrl.setMAC(edtMAC.getText().toString().trim());
			// dismiss runs before answer, so the callback sees the dialog already closed.
			dialog.dismiss();
			if (answer!=null) answer.answer("OK");
		}
		catch (Throwable t) {
			Alert.showError(dialog.getContext(), t, false);
		}
	}

}
