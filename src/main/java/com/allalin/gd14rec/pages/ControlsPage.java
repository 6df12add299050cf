/*
 * Shows a device's inputs and outputs as one list of text rows, loads both from the network on a
 * progress thread, and lets a tap on an output change its value. The constructor builds the list
 * and starts the load. When both lists arrive, the form is shown and the adapter refreshed. Each
 * loaded item registers this page for notifications, which are posted through a Handler and
 * repaint only the matching visible row. Writes to outputs run on new threads, and failures come
 * back to the UI thread as a toast.
 */
package com.allalin.gd14rec.pages;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import autocenter.base.BaseObject;
import autocenter.base.INotify;
import autocenter.devices.Device;
import autocenter.inout.InputOutput;
import autocenter.inout.outputs.DiscreteOutput;
import autocenter.inout.outputs.OnOffOutput;
import autocenter.inout.outputs.TemperatureOutput;

import com.allalin.gd14rec.common.AnswerSelected;
import com.allalin.gd14rec.common.CustomTags;
import com.allalin.gd14rec.common.IForm;
import com.allalin.gd14rec.common.InputQuery;
import com.allalin.gd14rec.common.MainForm;
import com.allalin.gd14rec.common.Popup;
import com.allalin.gd14rec.common.ProgressRunnable;
import com.allalin.gd14rec.common.ProgressThread;
import com.allalin.gd14rec.forms.controls.TemperatureForm;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class ControlsPage implements IForm, INotify, Handler.Callback {
	MainForm app;
	ListView lv;
	/**
	 * Created in the field initializer, so the Handler binds to the looper of the thread that
	 * builds the page, and handleMessage runs there.
	 */
	private Handler handler = new Handler(this);
	/**
	 * Stays null until the background load assigns it, and getCount reports zero rows until then.
	 */
	ArrayList<InputOutput>	inputs;
	ArrayList<InputOutput>	outputs;
	Device					dev;
	/**
	 * Set by close or by a load failure; once set, notify declines further updates.
	 */
	boolean					stopped;
	/**
	 * Self reference for the anonymous classes, where this would mean the inner object.
	 */
	ControlsPage		page;
	final CustomTags		tags;
	
	public ControlsPage(MainForm app,Device dev) {
		this.dev = dev;
		this.app = app;
		page = this;
		tags = new CustomTags(app);
		init();
	}
	
	/**
	 * With a null view, searches the list's current child views for the one tagged with io. A row
	 * scrolled out of view has no child, so nothing is updated here and getView draws it fresh
	 * later. The row shows the bold name and value, and while io is not set, the pending set value
	 * follows in red tags.
	 */
	private void updateItem(TextView tv,InputOutput io) {
		if (tv == null) {
			for (int i = 0;i < lv.getChildCount();i++)
				if (lv.getChildAt(i).getTag() == io) {
					tv = (TextView)lv.getChildAt(i);
					break;
				}
		}
		if (tv != null) {
			String value = io.getValue(true);
			if (!io.isSet())
				value += " <red>("+io.getSetValue(true)+")</red>";
			tv.setText(Html.fromHtml("<b>" + io.szName + ": </b> " + value,null,tags));
		}
	}
	
	private void init() {
		lv = new ListView(app);
		lv.setAdapter(new BaseAdapter() {
			
			@Override
			public View getView(int ix, View view, ViewGroup parent) {
				InputOutput io = (InputOutput)getItem(ix);
				TextView tv = (TextView)view;
				if (tv == null) {
					tv = new TextView(app);
					// Only new rows get size and padding; recycled views keep theirs.
					tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);
					tv.setPadding(3, 10, 3, 10);
				}
				// The tag ties the row to its item so updateItem can find it when a notification
				// arrives.
				tv.setTag(io);
				updateItem(tv, io);
				return tv;
			}
			
			@Override
			public long getItemId(int position) {
				// Every item reports id 0, so the click handler works from the position alone.
				return 0;
			}
			
			@Override
			public Object getItem(int ix) {
				// Inputs come first, then outputs: with 3 inputs, position 4 is outputs index 1.
				return (ix >= inputs.size()) ? outputs.get(ix - inputs.size()) : inputs.get(ix);
			}
			
			@Override
			public int getCount() {
				return ((inputs == null) || (outputs == null)) ? 0 : inputs.size() + outputs.size();
			}
		});
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int ix, long id) {
				// Uses the same split of positions as getItem.
				if (ix >= inputs.size()) {
					InputOutput io = outputs.get(ix - inputs.size());
					outputClick(io);
				} else {
					InputOutput io = inputs.get(ix);
					inputClick(io);
				}
			}
		});
		new ProgressThread(app,false,new ProgressRunnable() {
			
			@Override
			public void run() {
				try {
					progress( ProgressThread.TITLE, "Loading inputs");
					Thread.sleep(300);
					dev.inputs.loadFromNetwork();
					inputs = dev.inputs.getList();
					//Get notifications
					for (InputOutput io : inputs)
						io.addNotify(page);
					
					progress( ProgressThread.TITLE, "Loading outputs");
					Thread.sleep(300);
					dev.outputs.loadFromNetwork();
					outputs = dev.outputs.getList();

					//Get notifications
					for (InputOutput io : outputs)
						io.addNotify(page);
					
					progress(ProgressThread.DISMISS);
					// Codes 1002 (loaded) and 1001 (failed) are handled by customMessage below.
					progress(1002,dev);
				} catch (Throwable t) {
					progress(1001,t);
					progress(ProgressThread.DISMISS);
				}
			}
			
			@Override
			public void customMessage(Message msg) {
				// On success the page is shown and the adapter told that both lists now exist. On
				// failure the page is marked stopped and the error shown.
				if (msg.arg1 == 1002) {
					app.showForm(page);
					((BaseAdapter)lv.getAdapter()).notifyDataSetChanged();
				} else if (msg.arg1 == 1001) {
					stopped = true;
					app.alertError((Throwable)msg.obj,false);
				}
			}
		});	
	}

	/**
	 * Tapping an input does nothing.
	 */
	protected void inputClick(InputOutput io) {
	}
	
	/**
	 * Picks an editor by runtime type, checked in this order, first match wins: discrete,
	 * temperature, on/off, then free text.
	 */
	protected void outputClick(final InputOutput io) {
		if (DiscreteOutput.class.isInstance(io)) {
			// Maps keys to labels; the popup lists labels, and the answer is mapped back to its
			// key.
			final HashMap<Integer, String> v = ((DiscreteOutput)io).values;
			
			Popup.show(app,v.values().toArray(new CharSequence[0]),io.szName + " setting",new AnswerSelected() {
				
				@Override
				public void answer(Object o) {
					if (String.class.isInstance(o)) {
						String key = null;
						// If two keys share the chosen label, the last one met in iteration wins.
						for (Map.Entry<Integer, String> e : v.entrySet()) {
							if (e.getValue().equals(o))
								key = "" + e.getKey();
						}
						final String s = key;
						// If no label matched, nothing is written.
						if (s != null)
							new Thread(new Runnable() {
								
								@Override
								public void run() {
									try {
										// The write runs on its own thread, and any failure is
										// posted back to the UI thread as a toast.
										io.setValue(s);
									} catch (final Throwable t) {
										app.runOnUiThread(new Runnable() {
											
											@Override
											public void run() {
												app.toastError(t);
											}
										});
									}
								}
							}).start();
					}
				}
			});
		} else if (TemperatureOutput.class.isInstance(io)) {
			TemperatureForm.execute(app, io, new AnswerSelected() {
				
				@Override
				public void answer(final Object o, final DialogInterface d) {
					// An empty or non-string answer leaves the dialog open. Otherwise the dialog
					// closes right after the write starts, without waiting for its result.
					if (String.class.isInstance(o) && !"".equals(o)) {
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								try {
									io.setValue(o.toString());
								} catch (final Throwable t) {
									app.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											app.toastError(t);
										}
									});
								}
							}
						}).start();
						d.dismiss();
					}
				}
			});
		} else if (OnOffOutput.class.isInstance(io)) {
			new Thread(new Runnable() {
				
				@Override
				public void run() {
					try {
						((OnOffOutput)io).toggleOutput();
					} catch (final Throwable t) {
						app.runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								app.toastError(t);
							}
						});
					}
				}
			}).start();
		} else {
			new InputQuery(app,"Set value",new AnswerSelected() {
				
				@Override
				public void answer(Object o) {
					// The entered text arrives in the Message's obj; empty input sends nothing.
					final String s = ((Message)o).obj.toString();
					if (!"".equals(s)) {
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								try {
									io.setValue(s);
								} catch (final Throwable t) {
									app.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											app.toastError(t);
										}
									});
								}
							}
						}).start();
					}
				}
			});
		}
	}
	
	@Override
	public View getView() {
		return lv;
	}

	@Override
	public boolean show() {
		return true;
	}

	@Override
	public boolean close() {
		// Stops notify from posting updates; this page does not remove its registrations here.
		stopped = true;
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
		return dev.szName + " Controls";
	}

	@Override
	public boolean backPressed() {
		return false;
	}

	@Override
	public void shown() {
	}

	@Override
	public boolean hasTitleBar() {
		return true;
	}

	@Override
	public boolean notify(BaseObject source, ByteBuffer text) {
		// Only the source is forwarded as message 1; the text buffer is ignored.
		if (!stopped) {
			handler.sendMessage(handler.obtainMessage(1, source));
			return true;
		} else return false;
	}

	@Override
	public void added(BaseObject source) {
	}

	@Override
	public boolean handleMessage(Message msg) {
		try {
			// Other messages or non-item sources are ignored but still reported as handled.
			if ((msg.what == 1) && InputOutput.class.isInstance(msg.obj)) {
				InputOutput io = (InputOutput)msg.obj;
				updateItem(null, io);
			}
			return true;
		} catch (Throwable t) {
			app.toastError(t);
			return false;
		}
	}

}
