/*
 * Edits a ClientConfiguration.Server in a dialog, for both new and existing entries, which
 * srv.bNew tells apart. execute fills the name, address and user, but never the password, and
 * shows the dialog. The positive button is rewired after show so that validation errors keep the
 * dialog open. On success the trimmed values go into srv, bNew is cleared, and answer receives srv
 * and the dialog, leaving dismissal to it.
 */
package com.allalin.gd14rec.forms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;

import autocenter.base.ClientConfiguration;

import com.allalin.gd14rec.R;
import com.allalin.gd14rec.common.Alert;
import com.allalin.gd14rec.common.AnswerSelected;

public class ServerEditForm extends BaseForm implements  View.OnClickListener {
	private EditText edtName;
	private EditText edtUser; 
	private EditText edtAddress;
	private EditText edtPassword;
	private ClientConfiguration.Server srv;
	private AnswerSelected answer;
	
	private AlertDialog dialog;
	
	public ServerEditForm(Context context) {
		super(context);		
		
        // The positive button's click is handled in onClick(View) so the dialog stays open on errors
        dlg.setPositiveButton("OK",new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
							
			}
        	
        });
        dlg.setNegativeButton("Cancel", null);
        dlg.setTitle("Server");
        dlg.setCancelable(false);
        
        View v=LayoutInflater.from(context).inflate(R.layout.server,null);
        edtName=(EditText) v.findViewById(R.id.edtName);
        edtAddress=(EditText) v.findViewById(R.id.edtAddress);
        edtUser=(EditText) v.findViewById(R.id.edtUser);
       
        edtPassword=(EditText) v.findViewById(R.id.edtPassword);
        dlg.setView(v);
        dialog=dlg.create();		
	}

	private void show() {
		dialog.show();
		// The button exists only after show, and this listener replaces the default one, which
		// would dismiss the dialog.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(this);
	}	

	
	
	public static void execute(Context context, ClientConfiguration.Server srv, AnswerSelected answer) {
		try {
			ServerEditForm frm=new ServerEditForm(context);
			frm.srv=srv;
			frm.answer=answer;
			// A null srv leaves every field empty, and a null name leaves the name field as the
			// layout has it.
			if (srv!=null) {
				if (srv.name!=null) frm.edtName.setText(srv.name);
				frm.edtAddress.setText(srv.remoteAddress);
				frm.edtUser.setText(srv.user);
			}
			frm.dialog.setTitle("Server");			
			frm.show();
			
		}
		catch (Throwable t) {
			Alert.showError(context, t, true);
		}

	}

	@Override
	public void onClick(View v) {
		try {
			// Without an answer nothing is validated or stored, and the button just closes the
			// dialog.
			if (answer!=null) {
				String pass=edtPassword.getText().toString().trim();
				if (edtAddress.getText().toString().trim().equals("")) throw new Throwable("Server address cannot be empty");
				if (edtUser.getText().toString().trim().equals("")) throw new Throwable("User name cannot be empty");
				// A blank password is refused only when srv.bNew is set; for an existing server a
				// blank entry leaves srv.password unchanged.
				if (pass.equals("") && srv.bNew) throw new Throwable("Password cannot be empty");
				srv.remoteAddress=edtAddress.getText().toString().trim();
				srv.user=edtUser.getText().toString().trim();
				if (!pass.equals("")) srv.password=edtPassword.getText().toString().trim();
				srv.name=edtName.getText().toString().trim();
				// This check runs after address, user and password were already written into srv,
				// so a blank name keeps those changes while the dialog stays open.
				if (srv.name.length() == 0) throw new Throwable("Server name cannot be empty");
				// Once bNew is cleared, a later edit of the same server accepts an empty password.
				srv.bNew=false;
				answer.answer(srv,dialog);
			}
			else dialog.dismiss();
		}
		catch (Throwable t) {
			Alert.showError(dialog.getContext(), t, false);
		}
		
	}

}
