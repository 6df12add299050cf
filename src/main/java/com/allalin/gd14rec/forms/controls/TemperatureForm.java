/*
 * Shows a dialog for picking a numeric setting of an InputOutput and hands the chosen number back
 * to a caller. execute builds the form, attaches io and the answer callback, and then calls show.
 * show parses the starting value from io and opens the dialog. The Min and Max buttons load bounds
 * from io's properties, and Plus and Minus step the value; each button updates the label through
 * io's own formatting. Pressing OK sends the value as text to the callback.
 */
package com.allalin.gd14rec.forms.controls;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import autocenter.inout.InputOutput;

import com.allalin.gd14rec.R;
import com.allalin.gd14rec.common.Alert;
import com.allalin.gd14rec.common.AnswerSelected;
import com.allalin.gd14rec.forms.BaseForm;

public class TemperatureForm extends BaseForm implements
        View.OnClickListener
{
    private AlertDialog dialog;

    public TemperatureForm(Context ctx)
    {
        super(ctx);

        // This empty listener is replaced in show by this form's onClick, so pressing OK does not
        // dismiss the dialog by itself.
        super.dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        super.dlg.setNegativeButton("Cancel", null);
        super.dlg.setTitle("Set temperature");
        super.dlg.setCancelable(true);

        LayoutInflater li = LayoutInflater.from(ctx);
        View v = li.inflate(R.layout.temperatureoutput, null);
        lblTemp = (TextView) v.findViewById(R.id.lblTemp);
        Button btnMin = (Button) v.findViewById(R.id.btnMin);
        Button btnMax = (Button) v.findViewById(R.id.btnMax);
        Button btnPlus = (Button) v.findViewById(R.id.btnPlus);
        Button btnMinus = (Button) v.findViewById(R.id.btnMinus);

        btnMin.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    // The value changes only if parsing succeeds; any failure is swallowed and the
                    // value and label stay as they were.
                    value = Double.parseDouble(io.properties.getValue("min"));
                    updateLabel();
                } catch (Throwable t) {
                }
            }
        });
        btnMax.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    value = Double.parseDouble(io.properties.getValue("max"));
                    updateLabel();
                } catch (Throwable t) {
                }
            }
        });
        btnPlus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Steps by exactly one unit, for example 21.5 becomes 22.5, with no check
                    // against min or max.
                    value++;
                    updateLabel();
                } catch (Throwable t) {
                }
            }
        });
        btnMinus.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                try {
                    value--;
                    updateLabel();
                } catch (Throwable t) {
                }
            }
        });

        super.dlg.setView(v);
        dialog = super.dlg.create();
    }

    private void show()
    {
        // Throws if io's current value does not parse. execute then reports the error and the
        // dialog is never shown.
        value = Double.parseDouble(io.getValue(false));
        updateLabel();
        dialog.show();
        // getButton only returns the button once the dialog has been shown, so this must follow
        // dialog.show().
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(this);
    }

    private void updateLabel()
    {
        lblTemp.setText(io.getValue(value, true));
    }

    public static void execute(Context ctx, InputOutput io, AnswerSelected answer)
    {
        try
        {
            TemperatureForm frm = new TemperatureForm(ctx);
            // io and answer must be set before show, because show and updateLabel read io.
            frm.io = io;
            frm.answer = answer;
            frm.dialog.setTitle(io.szName + " setting");
            frm.show();
        }
        catch (Throwable t)
        {
            Alert.showError(ctx, t, true);
        }
    }

    private InputOutput io;
    private AnswerSelected answer;
    private TextView lblTemp;
    private double value;

    @Override
    public void onClick(View v)
    {
        try
        {
            if (answer != null)
            {
                // The value is sent as Java's double text, for example 21.0 becomes "21.0". The
                // dialog stays open here and is passed to answer.
                answer.answer("" + value, dialog);
            }
            else
            {
                dialog.dismiss();
            }
        }
        catch (Throwable t)
        {
            Alert.showError(dialog.getContext(), t, false);
        }
    }
}
