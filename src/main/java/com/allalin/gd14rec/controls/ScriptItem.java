/*
 * A horizontal row for one ClientScript, with the script name filling the free width, followed by
 * a delete icon and an action icon. setScript must run before a click is handled, because onClick
 * passes the stored script to the delete callback or, when one was given, to the action callback.
 */
package com.allalin.gd14rec.controls;

import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import autocenter.scripting.ClientScript;

import com.allalin.gd14rec.R;
import com.allalin.gd14rec.common.AnswerSelected;
import com.allalin.gd14rec.common.MainForm;

public class ScriptItem extends LinearLayout implements View.OnClickListener {

	TextView tv;
	ImageView im;
	ImageView imdel;
	AnswerSelected imclick,imdelclick;
	MainForm ctx;
	ClientScript sc;
	
	public ScriptItem(MainForm ctx, AnswerSelected imclick,AnswerSelected imdelclick) {
		super(ctx);
		this.ctx=ctx;
		this.imclick=imclick;
		this.imdelclick=imdelclick;
		
		int p=ctx.dipToPixels(16);
		setPadding(p,p,p,p);
		tv=new TextView(ctx);
		tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
		im=new ImageView(ctx);
		imdel=new ImageView(ctx);
		imdel.setImageResource(R.drawable.delete);
		// A width of 1 with weight 1 lets the name take whatever space the two icons leave.
		LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(1,LayoutParams.MATCH_PARENT,1);
		tv.setGravity(Gravity.CENTER_VERTICAL);
		im.setOnClickListener(this);
		imdel.setOnClickListener(this);
		addView(tv,lp);
		addView(imdel);
		addView(im);
	}

	public void setScript(ClientScript s) {
		this.sc=s;
		tv.setText(s.getName());
		// When the script's file exists, the action icon shows update and delete is offered;
		// otherwise it shows download and delete is hidden.
		if (s.getFile().exists()) {
			im.setImageResource(R.drawable.update);
			imdel.setVisibility(VISIBLE);
		}
		else {
			im.setImageResource(R.drawable.download);
			imdel.setVisibility(GONE);			
		}
	}

	@Override
	public void onClick(View v) {
		// A click on anything other than the delete icon goes to imclick, and only when one was
		// supplied.
		if (v==imdel)
			imdelclick.answer(sc);
		else			
			if (imclick!=null) imclick.answer(sc);
		
	}

}
