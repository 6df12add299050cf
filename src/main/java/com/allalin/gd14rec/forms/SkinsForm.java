/*
 * Shows a dialog listing the skin scripts from the client configuration and downloads, updates or
 * deletes each script's folder through a remote server. show opens the list and, with a network,
 * getScripts fetches names on a ProgressThread and adds unknown ones to the shared lst when
 * message 1002 arrives. The action icon, or a tap on a row whose script is absent, runs
 * updateScript, which unzips a downloaded archive into the script's folder; the delete icon
 * removes that folder. Row taps on present scripts, and downloads started from a row tap once they
 * finish, go to the caller's AnswerSelected together with the dialog. Message 1001 carries an
 * error to alertError.
 */
package com.allalin.gd14rec.forms;

import android.app.Dialog;
import android.os.Message;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;

import autocenter.ZipTools;
import autocenter.base.ClientConfiguration;
import autocenter.scripting.ClientScript;

import com.allalin.gd14rec.R;
import com.allalin.gd14rec.common.AnswerSelected;
import com.allalin.gd14rec.common.MainForm;
import com.allalin.gd14rec.common.ProgressRunnable;
import com.allalin.gd14rec.common.ProgressThread;
import com.allalin.gd14rec.common.Server;
import com.allalin.gd14rec.controls.ScriptItem;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Stack;

import org.apache.http.client.HttpClient;

public class SkinsForm extends Dialog implements android.widget.AdapterView.OnItemClickListener {

	/**
	 * Adapts lst to rows, reusing a ScriptItem when the list passes one back and refreshing its
	 * icons from the script each time.
	 */
	private final static class SkinAdapter extends BaseAdapter {

		ArrayList<ClientScript> lst;
		MainForm ctx;
		AnswerSelected imclick,imdelclick;
		public SkinAdapter(MainForm ctx,ArrayList<ClientScript> lst,AnswerSelected imclick,AnswerSelected imdelclick) {
			this.lst=lst;
			this.ctx=ctx;
			this.imclick=imclick;
			this.imdelclick=imdelclick;
		}
		
		@Override
		public int getCount() {
			return lst.size();
		}

		@Override
		public Object getItem(int ix) {
			return lst.get(ix);
		}

		@Override
		public long getItemId(int ix) {
			// Every id is 0, so rows are told apart by position only.
			return 0;
		}

		@Override
		public View getView(int ix, View v, ViewGroup parent) {
			ClientScript s=(ClientScript) getItem(ix);
			ScriptItem si=(ScriptItem) v;
			if (si==null) si=new ScriptItem(ctx,imclick,imdelclick);
			si.setScript(s);
			return si;
		}
		
	}
	
    /**
     * The action icon downloads the script again, then refreshes the rows so each icon reflects
     * the folder's new state.
     */
    private AnswerSelected imclick= new AnswerSelected() {
		@Override
		public void answer(Object o) {
			updateScript(ctx,(ClientScript) o,new Runnable() {				
				@Override
				public void run() {
					((BaseAdapter)lv.getAdapter()).notifyDataSetChanged();					
				}
			});
		}
	};		
	// Deletes the script folder depth-first without recursion
	private AnswerSelected imdelclick= new AnswerSelected() {
		@Override
		public void answer(Object o) {
			File dir = ((ClientScript) o).getFolder();
			 Stack<File> dirlist= new Stack<File>();
			 dirlist.push(dir);
			 while (!dirlist.isEmpty()) {
			    // lastElement peeks without removing, so a directory stays on the stack until its
			    // children are gone and it is visited again empty.
			    File dirCurrent = dirlist.lastElement();
			    if (dirCurrent.isDirectory()) {
			        File[] fileList = dirCurrent.listFiles();
			        // Example: for folder A holding file f, A is peeked and f pushed, f is popped
			        // and deleted, then A is peeked again, found empty, popped and deleted.
			        if (fileList.length > 0) {
			            for (File file : fileList) {
			            	dirlist.push(file);
			            }
			        } else {
			            dirlist.pop().delete();
			        }
			    } else {
			        dirlist.pop().delete();
			    }
			}							
			((BaseAdapter)lv.getAdapter()).notifyDataSetChanged();	
			
		}
	};			
	ListView lv; 
	MainForm ctx;
	ArrayList<ClientScript> lst;
	private ClientConfiguration cfg;
	AnswerSelected itemclick;
	public SkinsForm(MainForm ctx, ClientConfiguration cfg,AnswerSelected a) {
		super(ctx);		
		this.ctx=ctx;
		this.cfg = cfg;
		this.itemclick=a;
		setCancelable(true);
		setCanceledOnTouchOutside(true);
		lv=new ListView(ctx);
		// The list background comes from the theme's dlgBackground attribute, resolved to a
		// resource id.
		TypedValue typedValue = new TypedValue();        
		ctx.getTheme().resolveAttribute(R.attr.dlgBackground, typedValue, true);                
		lv.setBackgroundResource(typedValue.resourceId);
		// lst is shared by the adapter, getScripts and onItemClick, and rows are looked up in it
		// by position.
		lst=cfg.clientscripts.getList();	
		lv.setAdapter(new SkinAdapter(ctx, lst,imclick,imdelclick));		
		lv.setOnItemClickListener(this);
		setTitle("Skins");
		setContentView(lv);
	}

	
	/**
	 * Fails at once with an alert when there is no network. Otherwise the worker reports each
	 * step, pauses briefly so each title can be read, and dismisses the progress before sending
	 * 1002 or 1001, which customMessage turns into running run or showing the error.
	 */
	public static void updateScript(final MainForm ctx,final ClientScript s,final Runnable run) {
		try {
			if (!ctx.hasNetwork()) throw new Throwable((String) ctx.getText(R.string.szNoDataConnection));
		
			final Server srv=(Server)ctx.getObject("server");
			new ProgressThread(ctx, false, new ProgressRunnable() {

				@Override
				public void run() {
					try {						
						progress(ProgressThread.TITLE, "Downloading skin\nConnecting...");						
					    HttpClient client = srv.connect(ctx.getApplicationContext().getResources().openRawResource(R.raw.bemedia));
					    Thread.sleep(300);
					    progress(ProgressThread.TITLE, "Sending request");
					    // The name is URL-encoded as UTF-8 so spaces and symbols survive in the
					    // query string.
					    InputStream r = srv.process(client, "?async=downloadScript&name="+URLEncoder.encode(s.getName(), "UTF-8"));
					    Thread.sleep(300);
					    File folder = s.getFolder();
					    // mkdirs creates the folder and any missing parents before the archive is
					    // unpacked into it.
					    folder.mkdirs();
					    
					    progress(ProgressThread.TITLE, "Decompressing");
					    new ZipTools(r, folder).unzip();
					    Thread.sleep(300);
						progress(ProgressThread.TITLE, "Skin downloaded");
						Thread.sleep(1000);
						progress(ProgressThread.DISMISS);
						progress(1002);

					}
					catch (Throwable t) {
						progress(1001, t);
						progress(ProgressThread.DISMISS);
					}
				}
				@Override
				public void customMessage(Message msg) {
					// run may be null, in which case success only closes the progress.
					if (msg.arg1 == 1002 && run!=null) run.run();
					if (msg.arg1 == 1001) ctx.alertError((Throwable) msg.obj,false);
				}
				
			});
		}
		catch (Throwable t) {
			ctx.alertError(t, false);
		}
	}
	@SuppressWarnings("deprecation")
	private void getScripts() {
		try {
			final Server srv=(Server)ctx.getObject("server");
			new ProgressThread(ctx, true, new ProgressRunnable() {

				@Override
				public void run() {
					try {
						
						progress(ProgressThread.TITLE, "Connecting");
						
					    HttpClient client = srv.connect(ctx.getApplicationContext().getResources().openRawResource(R.raw.bemedia));
					    Thread.sleep(300);
					    progress(ProgressThread.TITLE, "Sending request");
					    InputStream in = srv.process(client, "?async=getScripts");
						BufferedReader r=new BufferedReader(new InputStreamReader(in));
						// Each line from the server is a candidate script name; they reach lst on
						// the UI thread with message 1002.
						final ArrayList<String> names = new ArrayList<String>();
						while (true) {
							final String sz = r.readLine();
							if (sz == null) break;
							else names.add(sz);
						}
						Thread.sleep(300);
						progress(ProgressThread.TITLE, "Skin list downloaded");
						Thread.sleep(1000);
						progress(ProgressThread.DISMISS);
						progress(1002, names);
					}
					catch (Throwable t) {
						progress(1001, t);
						progress(ProgressThread.DISMISS);
					}
				}
				@Override
				@SuppressWarnings("unchecked")
				public void customMessage(Message msg) {
					if (msg.arg1 == 1002) {
						// Names already in lst, and names that are not a single folder name, are
						// skipped.
						for (final String sz : (ArrayList<String>) msg.obj)
							if (!scriptExists(sz) && isFolderName(sz)) lst.add(new ClientScript() {
								{
									ctx = SkinsForm.this.cfg.ctx;
									szName = sz;
								}
							});
						((BaseAdapter) lv.getAdapter()).notifyDataSetChanged();
					}
					if (msg.arg1 == 1001) ctx.alertError((Throwable) msg.obj,false);
				}
				
			});
	     }
	     catch (Throwable t) {
	          ctx.alertError(t, false);            
	     }
	     
	}	
	/**
	 * Accepts a name only when File sees it as a single path element: "a/b" has getName "b" and is
	 * refused, as are empty, "." and "..".
	 */
	private static boolean isFolderName(String sz) {
		return sz.length() > 0 && !sz.equals(".") && !sz.equals("..") && new File(sz).getName().equals(sz);
	}
	/**
	 * Linear search of lst by szName; an empty list gives false.
	 */
	protected boolean scriptExists(String sz) {
		boolean b=false;
		for (ClientScript s: lst) if (s.szName.equals(sz)) {
			b=true; break;
		}
		return b;
	}
	public static void show(MainForm ctx,ClientConfiguration cfg,AnswerSelected a) {
		SkinsForm frm=new SkinsForm(ctx, cfg,a);
		frm.show();		
		// Local scripts show at once, and the server list is merged in only when a network is
		// present.
		if (ctx.hasNetwork()) frm.getScripts();
	}


	@Override
	public void onItemClick(AdapterView<?> arg0, View v, final int ix, long arg3) {
		final ClientScript s=lst.get(ix);
		// A present script goes straight to itemclick; an absent one is downloaded first and
		// handed over only after success, through message 1002.
		if (s.exists()) {
			if (itemclick!=null) itemclick.answer(s,SkinsForm.this);
		}
		else
			updateScript(ctx, s, new Runnable() {
				@Override
				public void run() {
					itemclick.answer(s,SkinsForm.this);
				}
				

			});

	}

}
