/*
 * Renders script-driven graphics. A Rhino ScriptableObject exposes drawing, image, font,
 * orientation and touch-handler functions, and these draw into an off-screen bitmap that onDraw
 * copies to the screen. onMeasure creates that bitmap at the laid-out size and runs the onMeasured
 * callback. setScope registers every @JSFunction method on a script scope and supplies the Handler
 * that receives redraw requests and touch callbacks. Coordinates given as strings are resolved
 * against the bitmap size and a scale derived from a design dimension the script sets, with bitmap
 * access guarded by the js object's monitor.
 */
package com.allalin.gd14rec.scripting;

import android.app.ActionBar;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.FontMetrics;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.allalin.gd14rec.common.MainForm;

import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;

public class ScriptView extends View implements Handler.Callback {
	public int dwidth = 0;
	public int dheight = 0;
	/**
	 * Pixels per design unit; it stays 0 until setDesignDimension runs calcScale, so plain numbers
	 * passed to parseSize give 0 before then.
	 */
	public float scale = 0;
	/**
	 * Off-screen image that every draw call writes to; onMeasure replaces it, and it is guarded by
	 * the js monitor.
	 */
	protected Bitmap bmp;
	public Canvas c;
	/**
	 * One paint is shared by all shape and text calls, so color, fill, text size, font and
	 * anti-aliasing carry over from call to call.
	 */
	private Paint cp = new Paint();
	/**
	 * Directory against which loadFont and loadImage resolve file names.
	 */
	private File content;
	public Scriptable scope;
	public Context cx;
	private Function fonclick, fondown, fonup, fonmove;
	private Handler hs;
	/**
	 * Height of the action bar hidden in onMeasure, added to the bitmap so the bitmap covers the
	 * space the bar took.
	 */
	public int addheight;
	private MainForm app;
	private Runnable onMeasured;
	/**
	 * Set while a repaint request is pending, so setRedraw sends at most one message until that
	 * request runs.
	 */
	public boolean needredraw;
	/**
	 * When true, onMeasure leaves the action bar alone and addheight stays 0.
	 */
	public boolean hasTitle;

	/**
	 * Inside this object, synchronized(this) locks the object itself, which is the same monitor
	 * the view takes with synchronized(js).
	 */
	private final ScriptableObject js = new ScriptableObject() {
		@Override
		public String getClassName() {
			return "JSView";
		}

		@JSFunction("getWidth")
		public int getWidth() {
			synchronized (this) {
				// Before the first measure there is no bitmap, so both getters report 0.
				return bmp == null ? 0 : bmp.getWidth();
			}
		}

		@JSFunction("getHeight")
		public int getHeight() {
			synchronized (this) {
				return bmp == null ? 0 : bmp.getHeight();
			}
		}

		@JSFunction("setDesignDimension")
		public void setDesignDimension(int width, int height) throws Throwable {
			synchronized (this) {
				// The design size needs the bitmap because calcScale divides the bitmap's size by
				// it; width wins over height when both are nonzero.
				if (bmp == null)
					throw new Throwable("Not displayed yet");
				dwidth = width;
				dheight = height;
				calcScale();
			}
		}

		@JSFunction("setColor")
		public void setColor(int r, int g, int b) {
			cp.setARGB(255, r, g, b);
		}

		@JSFunction("setFill")
		public void setFill(boolean b) {
			if (b) {
				cp.setStyle(Paint.Style.FILL_AND_STROKE);
			} else {
				cp.setStyle(Paint.Style.STROKE);
			}
		}

		@JSFunction("setColor")
		public void setColor(String s) {
			// A leading # means hex, otherwise decimal. For example, "#00ff00" gives 0x00ff00,
			// whose alpha byte is 0, so alpha is forced to 255 afterwards; eight hex digits above
			// 7fffffff throw NumberFormatException.
			if (s != null) {
				int c;
				if (s.startsWith("#")) {
					c = Integer.parseInt(s.substring(1), 16);
				} else {
					c = Integer.parseInt(s);
				}
				cp.setColor(c);
				cp.setAlpha(255);
			}
		}

		@JSFunction("parseSize")
		public int parseSize(String s) {
			// The suffix selects the unit: with a 400x300 bitmap, "25%w" gives 100 and "50%h"
			// gives 150, and a plain "10" with scale 3 gives 30.
			int i = 0;
			// A bare % uses the width when a design width is set, otherwise the height when a
			// design height is set, and gives 0 when neither is set. Strings ending in %w or %h
			// end in a letter, so they skip this branch.
			if (s.endsWith("%")) {
				float r = Float.parseFloat(s.substring(0, s.length() - 1)) / 100;
				if (dwidth != 0) {
					i = (int) (bmp.getWidth() * r);
				} else if (dheight != 0) {
					i = (int) (bmp.getHeight() * r);
				}
			} else if (s.endsWith("%w")) {
				float r = Float.parseFloat(s.substring(0, s.length() - 2)) / 100;
				i = (int) (bmp.getWidth() * r);
			} else if (s.endsWith("%h")) {
				float r = Float.parseFloat(s.substring(0, s.length() - 2)) / 100;
				i = (int) (bmp.getHeight() * r);
			} else
				i = (int) (Float.parseFloat(s) * scale);
			return i;
		}

		@JSFunction("parseRad")
		public float parseRad(String s) {
			float r = 0;
			// A trailing d marks a diameter: the d is dropped, the rest is parsed as a size and
			// halved by integer division, so "15d" at scale 1 gives 7 and "50%d" is read as "50%"
			// halved.
			if (s.endsWith("d")) {
				r = parseSize(s.substring(0, s.length() - 1)) / 2;
			} else {
				if (s.endsWith("%d")) {
					r = parseSize(s.substring(0, s.length() - 2)) / 2;
				} else {
					r = parseSize(s);
				}
			}
			return r;
		}

		@JSFunction("drawBitmap")
		public Object drawBitmap(Object obmp, String sx, String sy) {
			synchronized (this) {
				CSRect r = null;
				if (bmp != null) {
					Bitmap lbmp = (Bitmap) obmp;
					float x = parseSize(sx);
					float y = parseSize(sy);
					// Negative positions count back from the right or bottom edge: x = -50 on a
					// 400-wide bitmap lands at 350.
					if (x < 0) {
						x += bmp.getWidth();
					}
					if (y < 0) {
						y += bmp.getHeight();
					}
					c.drawBitmap(lbmp, x, y, null);
					setRedraw();
					// The returned bounds let the script hit-test with contains; null means
					// nothing was drawn.
					r = new CSRect(x, y, lbmp.getWidth(), lbmp.getHeight());
				}
				return r;
			}
		}

		@JSFunction("drawABitmap")
		public void drawABitmap(Object obmp, int x, int y) {
			synchronized (this) {
				if (bmp != null) {
					// The integer variants take pixel coordinates directly, with no parsing or
					// scaling.
					Bitmap lbmp = (Bitmap) obmp;
					c.drawBitmap(lbmp, x, y, null);
					setRedraw();
				}
			}
		}

		@JSFunction("drawCircle")
		public Object drawCircle(String sx, String sy, String sr) {
			synchronized (this) {
				if (bmp == null)
					return null;
				float x = parseSize(sx);
				float y = parseSize(sy);
				if (x < 0) {
					x += bmp.getWidth();
				}
				if (y < 0) {
					y += bmp.getHeight();
				}
				float r = parseRad(sr);
				c.drawCircle(x, y, r, cp);
				setRedraw();
				return new CSCircle(x, y, r);
			}
		}

		@JSFunction("drawACircle")
		public Object drawACircle(int x, int y, int r) {
			synchronized (this) {
				if (bmp == null)
					return null;
				c.drawCircle(x, y, r, cp);
				setRedraw();
				return new CSCircle(x, y, r);
			}
		}

		@JSFunction("drawARect")
		public void drawARect(int x, int y, int w, int h) {
			synchronized (this) {
				if (bmp == null)
					return;
				c.drawRect(x, y, x + w, y + h, cp);
				setRedraw();
			}
		}

		@JSFunction("drawRect")
		public Object drawRect(String sx, String sy, String swidth, String sheight) {
			synchronized (this) {
				if (bmp == null)
					return null;
				float x = parseSize(sx);
				float y = parseSize(sy);
				if (x < 0) {
					x += bmp.getWidth();
				}
				if (y < 0) {
					y += bmp.getHeight();
				}
				float width = parseSize(swidth);
				float height = parseSize(sheight);
				c.drawRect(x, y, x + width, y + height, cp);
				setRedraw();
				return new CSRect(x, y, width, height);
			}
		}

		@JSFunction("setTextSize")
		public void setTextSize(String s) {
			cp.setTextSize(parseSize(s));
		}

		@JSFunction("drawText")
		public void drawText(String text, String sx, String sy, String swidth, String sheight, String halign,
				String valign) {
			// Same as the longer drawText with needback false, so the copied background is
			// discarded.
			drawText(text, sx, sy, swidth, sheight, halign, valign, false);
		}

		@JSFunction("drawAText")
		public Object drawAText(String text, int x, int y, int width, int height, String halign, String valign,
				boolean needback) {
			synchronized (this) {
				if (bmp == null)
					return null;
				// Same edge wrap as the string variants; the centering below adds a float to an
				// int, so x and y are truncated.
				if (x < 0)
					x += bmp.getWidth();
				if (y < 0)
					y += bmp.getHeight();
				FontMetrics fm = cp.getFontMetrics();
				// The text box height is descent minus ascent; ascent is negative, so drawing at y
				// - ascent puts the top of the glyphs at y.
				float th = fm.descent - fm.ascent;
				float tw = cp.measureText(text);
				// Centering: with a box 200 wide and text 80 wide, x moves by 60; any other
				// alignment leaves the text at the box's left or top.
				if ("center".equals(halign))
					x += (width - tw) / 2;
				if ("center".equals(valign))
					y += (height - th) / 2;
				Bitmap res = null;
				// Copies the pixels the text is about to cover and returns them; the region must
				// lie inside the bitmap or createBitmap throws.
				if (needback) {
					res = Bitmap.createBitmap(bmp, x, y, (int) tw, (int) th);
				}
				c.drawText(text, x, y - fm.ascent, cp);
				setRedraw();
				return res;
			}
		}

		@JSFunction("drawText")
		public Object drawText(String text, String sx, String sy, String swidth, String sheight, String halign,
				String valign, boolean needback) {
			synchronized (this) {
				if (bmp == null)
					return null;
				float x = parseSize(sx);
				float y = parseSize(sy);
				if (x < 0) {
					x += bmp.getWidth();
				}
				if (y < 0) {
					y += bmp.getHeight();
				}
				float width = parseSize(swidth);
				float height = parseSize(sheight);
				FontMetrics fm = cp.getFontMetrics();
				float th = fm.descent - fm.ascent;
				float tw = cp.measureText(text);
				if ("center".equals(halign))
					x += (width - tw) / 2;
				if ("center".equals(valign))
					y += (height - th) / 2;
				Bitmap res = null;
				if (needback) {
					res = Bitmap.createBitmap(bmp, (int) x, (int) y, (int) tw, (int) th);
				}
				c.drawText(text, x, y - fm.ascent, cp);
				setRedraw();
				return res;
			}
		}

		@JSFunction("setOnClick")
		public void setOnClick(Function f) {
			// The handlers are only stored here; onTouchEvent reads them and posts their calls to
			// hs.
			fonclick = f;
		}

		@JSFunction("setOnDown")
		public void setOnDown(Function f) {
			fondown = f;
		}

		@JSFunction("setOnMove")
		public void setOnMove(Function f) {
			fonmove = f;
		}

		@JSFunction("setOnUp")
		public void setOnUp(Function f) {
			fonup = f;
		}

		@JSFunction("setAntiAlias")
		public void setAntiAlias(boolean b) {
			cp.setAntiAlias(b);
		}

		@JSFunction("loadFont")
		public Object loadFont(String name) {
			return Typeface.createFromFile(new File(content, name));
		}

		@JSFunction("setFont")
		public void setFont(Object f) {
			// Values that are not a Typeface, such as null, are ignored.
			if (Typeface.class.isInstance(f))
				cp.setTypeface((Typeface) f);
		}

		@JSFunction("loadImage")
		public Object loadImage(String name) {
			// This local bmp hides the view's bitmap, so nothing here takes the lock.
			Bitmap bmp = null;
			try {
				BitmapFactory.Options opt = new BitmapFactory.Options();
				// The first pass reads only the file's dimensions; the target size is those
				// dimensions times scale.
				opt.inJustDecodeBounds = true;
				FileInputStream in = new FileInputStream(new File(content, name));
				try {
					BitmapFactory.decodeStream(in, null, opt);
				} finally {
					in.close();
				}
				int width = (int) (scale * opt.outWidth);
				int height = (int) (scale * opt.outHeight);
				// The same options decode the pixels, so outWidth and outHeight are still the file's.
				opt.inJustDecodeBounds = false;
				opt.inPurgeable = true;
				if (opt.outHeight > width || opt.outWidth > height) {
					// inSampleSize is 2 to the power ceil(log(dscale)/log(0.5)). For example, a
					// 1000x800 file at scale 0.3 targets 300x240, dscale is 0.3 and the exponent
					// is ceil(1.74) = 2, so the decoder samples by 4 and yields 250x200.
					double dscale = Math.max(height / (double) opt.outHeight, width / (double) opt.outWidth);
					int iscale = (int) Math.ceil(Math.log(dscale) / Math.log(0.5));
					opt.inSampleSize = (int) Math.pow(2.0, iscale);
				}
				Bitmap decoded;
				in = new FileInputStream(new File(content, name));
				try {
					decoded = BitmapFactory.decodeStream(in, null, opt);
				} finally {
					in.close();
				}
				// The decoded image is then scaled to the exact target size; any failure is
				// printed and null is returned.
				bmp = Bitmap.createScaledBitmap(decoded, width, height, true);
			} catch (Throwable e) {
				e.printStackTrace();
			}
			return bmp;
		}

		@JSFunction("getBitmap")
		public Object getBitmap(int x, int y, int w, int h) {
			synchronized (this) {
				if (bmp == null)
					return null;
				// The region must lie within the bitmap, or createBitmap throws.
				return Bitmap.createBitmap(bmp, x, y, w, h);
			}
		}

		@JSFunction("setOrientation")
		public void setOrientation(int orientation) {
			// 1 selects sensor portrait, 2 sensor landscape and 3 any sensor orientation; other
			// values change nothing.
			if (orientation == 1) {
				app.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);
			} else if (orientation == 2) {
				app.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			} else if (orientation == 3) {
				app.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			}
		}
	};

	/**
	 * content is the directory for script assets; onMeasured runs each time onMeasure creates a
	 * new bitmap.
	 */
	public ScriptView(MainForm app, File content, Runnable onMeasured) {
		super(app, null, 0);
		this.app = app;
		this.content = content;
		this.onMeasured = onMeasured;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int heightMode = MeasureSpec.getMode(heightMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		// UNSPECIFIED mode yields a size of 0.
		width = (widthMode == MeasureSpec.EXACTLY) ? width
				: (widthMode == MeasureSpec.AT_MOST) ? width : 0;
		height = (heightMode == MeasureSpec.EXACTLY) ? height
				: (heightMode == MeasureSpec.AT_MOST) ? height : 0;
		synchronized (js) {
			// The bitmap is rebuilt only when the measured size differs. The old bitmap is
			// recycled and the canvas dropped first, so the new bitmap starts blank.
			if (bmp == null || width != bmp.getWidth() || height != bmp.getHeight()) {
				if (bmp != null) {
					c = null;
					bmp.recycle();
					bmp = null;
					System.gc();
				}
				if (!hasTitle) {
					// Below Honeycomb this block is skipped, and addheight keeps its last value.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						ActionBar a = app.getActionBar();
						if (a != null) {
							if (a.isShowing()) {
								a.hide();
								addheight = a.getHeight();
							} else {
								addheight = 0;
							}
						} else {
							addheight = 0;
						}
					}
				} else {
					addheight = 0;
				}
				bmp = Bitmap.createBitmap(width, height + addheight, Bitmap.Config.ARGB_8888);
				c = new Canvas(bmp);
				if (onMeasured != null) {
					onMeasured.run();
				}
			}
		}
		// The reported size comes from the bitmap, so it includes addheight, plus one extra pixel
		// row of height.
		if (bmp != null) {
			width = bmp.getWidth();
			height = bmp.getHeight();
		}
		setMeasuredDimension(width, height + 1);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		System.out.println("On size changed: " + w + "x" + h + ", " + oldw + "x" + oldh);
		// The parent's layout is requested from a posted runnable, after the current pass returns.
		post(new Runnable() {
			public void run() {
				getParent().requestLayout();
			}
		});
	}

	@Override
	protected void onDraw(Canvas c) {
		super.onDraw(c);
		// Holding the js monitor keeps the copy from interleaving with a script call that is
		// drawing into the bitmap.
		synchronized (js) {
			if (bmp != null) {
				System.out.println("onDraw bmp is OK");
				c.drawBitmap(bmp, 0, 0, null);
			}
		}
	}

	/**
	 * A 1080-wide bitmap with design width 360 gives scale 3; the height is used only when no
	 * design width is set, and with neither set, scale is unchanged.
	 */
	private void calcScale() {
		synchronized (js) {
			if (bmp != null) {
				if (dwidth != 0) {
					scale = (float) bmp.getWidth() / dwidth;
				} else if (dheight != 0) {
					scale = (float) bmp.getHeight() / dheight;
				}
			}
		}
	}

	/**
	 * Set on ACTION_DOWN; up and move events reach scripts only after a down was seen here.
	 */
	boolean touchdown;

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean flag = true;
		final float x = event.getX();
		final float y = event.getY();
		if (event.getAction() == MotionEvent.ACTION_DOWN) {
			touchdown = true;
			if (fondown != null) {
				// Script callbacks receive the touch x and y and are posted to hs rather than
				// called on the thread delivering the event.
				hs.post(new Runnable() {
					public void run() {
						fondown.call(cx, scope, scope, new Object[] { x, y });
					}
				});
			}
		} else if (event.getAction() == MotionEvent.ACTION_UP && touchdown) {
			touchdown = false;
			if (fonup != null) {
				ResultRunnable p = new ResultRunnable() {
					public Object doRun() {
						return fonup.call(cx, scope, scope, new Object[] { x, y });
					}
				};
				hs.post(p);
				// The event thread waits for the up handler's result; a Boolean true consumes the
				// event and suppresses the click callback.
				Object r = p.waitFor();
				if (Boolean.class.isInstance(r) && (Boolean) r)
					return true;
			}
			if (fonclick != null) {
				hs.post(new Runnable() {
					public void run() {
						fonclick.call(cx, scope, scope, new Object[] { x, y });
					}
				});
			}
		} else if (event.getAction() == MotionEvent.ACTION_MOVE && touchdown) {
			if (fonmove != null) {
				hs.post(new Runnable() {
					public void run() {
						fonmove.call(cx, scope, scope, new Object[] { x, y });
					}
				});
			}
		} else
			flag = super.onTouchEvent(event);
		return flag;
	}

	public void setScope(ScriptableObject scope, Handler hs) {
		this.scope = scope;
		this.hs = hs;
		// Each public method carrying @JSFunction becomes a non-enumerable scope property wrapping
		// a FunctionObject bound to js. setColor and drawText are each defined twice, and the
		// later definition replaces the earlier one in whatever order getMethods lists them. Call
		// this before any drawing, since setRedraw and onTouchEvent post to hs.
		Method ms[] = js.getClass().getMethods();
		for (Method m : ms) {
			JSFunction f = m.getAnnotation(JSFunction.class);
			if (f != null) {
				scope.defineProperty(f.value(), new FunctionObject(f.value(), m, js), ScriptableObject.DONTENUM);
			}
		}
	}

	/**
	 * Only the first draw since the last repaint sends message 1001. Its runnable clears
	 * needredraw and invalidates the view, and draws that come before it runs only keep the flag
	 * set.
	 */
	private void setRedraw() {
		if (!needredraw) {
			hs.sendMessage(hs.obtainMessage(1001, new GUIRunnable() {
				public void run() {
					needredraw = false;
					invalidate();
				}
			}));
		}
		needredraw = true;
	}

	public static class CSRect {
		public float x, y, w, h;

		public boolean contains(float sx, float sy) {
			// Edges are inclusive: a rect at 10,10 sized 20x20 contains 30,30.
			return sx >= this.x && sx <= this.x + this.w && sy >= this.y && sy <= this.y + this.h;
		}

		public CSRect(float x, float y, float w, float h) {
			super();
			this.x = x;
			this.y = y;
			this.w = w;
			this.h = h;
		}
	}

	public static class CSCircle {
		float x, y, r;

		public boolean contains(float sx, float sy) {
			// A point on the circle itself counts as inside.
			return Math.pow(sx - this.x, 2) + Math.pow(sy - this.y, 2) <= r * r;
		}

		public CSCircle(float x, float y, float r) {
			super();
			this.x = x;
			this.y = y;
			this.r = r;
		}
	}

	/**
	 * Returns false for every message, so a Handler using this callback goes on to its own
	 * handleMessage.
	 */
	@Override
	public boolean handleMessage(Message msg) {
		return false;
	}

}
