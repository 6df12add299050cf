/*
 * Tag handler for Html.fromHtml that colours text inside blue, red and green tags with text
 * appearances resolved from the current theme. An opening tag leaves a zero-width marker span at
 * the end of the output. The closing tag finds the latest marker and removes it, and if text was
 * added in between it applies the themed style over that range.
 */
package com.allalin.gd14rec.common;

import android.content.Context;
import android.content.res.Resources;
import android.text.Editable;
import android.text.Html;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.TextAppearanceSpan;
import android.util.TypedValue;

import com.allalin.gd14rec.R;

import org.xml.sax.XMLReader;

public class CustomTags implements Html.TagHandler {
	final Context ctx;
	
	public CustomTags(Context c) {
		ctx = c;
	}

	/**
	 * Resolves a theme attribute to its data value, here a style resource id, and returns 0 when
	 * the attribute does not resolve.
	 */
	public static int getThemedStyle (Context context, int attr) {
	      Resources.Theme theme = context.getTheme();
	      TypedValue outValue = new TypedValue();
	      boolean b = theme.resolveAttribute(attr, outValue, true);
	      if (b)
	          return outValue.data;
	      return 0;
	}
	
	public void handleTag(boolean bOpening, String tag, Editable output, XMLReader xmlReader) {
			int iStyle = 0;
			if (tag.equals("blue")) iStyle = R.attr.textBlue;
			else if (tag.equals("red")) iStyle = R.attr.textRed;
			else if (tag.equals("green")) iStyle = R.attr.textGreen;
			// Any other tag leaves iStyle at 0 and is ignored.
			if (iStyle != 0) {
	            int len = output.length();
	            if (bOpening) {
	                output.setSpan(new TextAppearanceSpan(ctx, 0), len, len, 
	                      Spanned.SPAN_MARK_MARK);
	            } else {
			        Object obj = getLast(output, TextAppearanceSpan.class);
			        int start = output.getSpanStart(obj);
			        output.removeSpan(obj);
			        // An empty range, as in "<red></red>", gets no span.
			        if (start != len) {

		                output.setSpan(new TextAppearanceSpan(ctx, getThemedStyle(ctx, iStyle)), start, len,
			                                 Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			        }
	            }
			}
	}

	private Object getLast(Editable text, Class kind) {
	        /*
	         * This knows that the last returned object from getSpans() will be the most recently added.
	         */
	        Object objs[] = text.getSpans(0, text.length(), kind);

	        if (objs.length == 0) {
	            return null;
	        } else {
	            // Walks backward so the most recently added marker wins, which makes nested tags
	            // close inner first.
	            for(int i = objs.length;i>0;i--) {
	                if(text.getSpanFlags(objs[i-1]) == Spanned.SPAN_MARK_MARK) {
	                    return objs[i-1];
	                }
	            }
	            return null;
	        }
	    }

}
