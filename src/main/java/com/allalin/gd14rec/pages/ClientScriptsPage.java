/*
 * Shows one server's client scripts as a list and lets the user run them, download them or put
 * them on the home screen. Construction builds the list view and starts a ProgressThread that
 * loads the script list from the network. Only when that load reports success is the page passed
 * to app.showForm and the adapter refreshed, so a failed load ends in an error alert and the page
 * is never shown. A tap and a long-press popup both lead to scriptOption. That method downloads a
 * script that is not yet present before starting it.
 */
package com.allalin.gd14rec.pages;

import android.content.Intent;
import android.os.Message;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import autocenter.base.ClientConfiguration;
import autocenter.scripting.ClientScript;

import com.allalin.gd14rec.R;
import com.allalin.gd14rec.TfrmGD14REC;
import com.allalin.gd14rec.common.AnswerSelected;
import com.allalin.gd14rec.common.CustomTags;
import com.allalin.gd14rec.common.IForm;
import com.allalin.gd14rec.common.MainForm;
import com.allalin.gd14rec.common.Popup;
import com.allalin.gd14rec.common.ProgressRunnable;
import com.allalin.gd14rec.common.ProgressThread;

import java.util.ArrayList;

public class ClientScriptsPage implements IForm {
    private ClientConfiguration cfg;
    MainForm app;
    final CustomTags tags;

    public ClientScriptsPage(MainForm app, ClientConfiguration cfg) {
        this.cfg = cfg;
        this.app = app;
        // page holds this so that the anonymous ProgressRunnable in init can hand the page itself
        // to app.showForm.
        page = this;
        // The caption joins the server name and a fixed label, so a server named "garage" gives
        // "garage client scripts".
        caption = cfg.srv.getName() + " " + "client scripts";
        tags = new CustomTags(app);
        // init must run after cfg and app are set, because it builds views with app and starts the
        // load through cfg.
        init();
    }

    /**
     * Stays null until the load in init succeeds; the adapter reads this field on every call, so
     * the rows change once notifyDataSetChanged runs.
     */
    ArrayList<ClientScript> scripts;
    private ListView lv;
    private ClientScriptsPage page;
    private String caption;

    private void init() {
        lv = new ListView(app);
        lv.setAdapter(new BaseAdapter() {
            public Object getItem(int ix) {
                return scripts.get(ix);
            }
            // Every row reports id 0; the listeners below find the script by position ix, never by
            // id.
            public long getItemId(int position) {
                return 0;
            }
            @Override
            public int getCount() {
                // Zero rows while scripts is still null, that is, before the network load finishes
                // or after it fails.
                return scripts==null?0:scripts.size();
            }

            @Override
            public View getView(int ix, View v, ViewGroup parent) {
                final ClientScript s = (ClientScript)getItem(ix);
                // A recycled row is always a TextView created below, so the cast holds; a row is
                // styled only when it is new, and later calls just replace its text.
                TextView tv = (TextView) v;
                if (tv == null) {
                    tv = new TextView(app);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                    tv.setPadding(3, 10, 3, 10);
                }

                tv.setText(s.szName);
                return tv;
            }
        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int ix, long id) {
                final ClientScript s = scripts.get(ix);
                scriptOption(s, "Run");
            }
        });
        // Returning true marks the long press as handled, so Android does not also deliver a click
        // that would run the script.
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int ix, long id) {
                final ClientScript s = scripts.get(ix);

                ArrayList<CharSequence> items = new ArrayList<>();
                items.add("Run");
                items.add("Download");
                items.add("To dashboard");
                items.add("To home screen");

                Popup.show(app, items.toArray(new CharSequence[0]), s.getName(), new AnswerSelected() {
                    @Override
                    public void answer(Object a) {
                        // Only String answers are acted on; scriptOption compares the text exactly
                        // against its labels.
                        if (String.class.isInstance(a)) {
                            scriptOption(s, a.toString());
                        }
                    }
                });
                return true;
            }
        });

        // run reports through progress codes: 1002 after the list is stored in scripts, and 1001
        // with the Throwable on any failure. customMessage turns those codes into showing the page
        // or an error alert, and the dialog is dismissed in both cases.
        new ProgressThread(app, false, new ProgressRunnable() {
                        @Override
                        public void run() {
                            try {
                                progress(ProgressThread.TITLE, "Loading scripts");
                                Thread.sleep(300);
                                cfg.clientscripts.loadFromNetwork();
                                scripts = cfg.clientscripts.getList();
                                Thread.sleep(300);
                                progress(ProgressThread.DISMISS);
                                progress(1002, null);
                            } catch (Throwable t) {
                                progress(1001, t);
                                progress(ProgressThread.DISMISS);
                            }
                        }

                        @Override
                        public void customMessage(Message msg) {
                            // notifyDataSetChanged makes the list read scripts again, which the
                            // runnable has just replaced.
                            if (msg.arg1 == 1002) {
                                app.showForm(page);
                                ((BaseAdapter) lv.getAdapter()).notifyDataSetChanged();
                            } else if (msg.arg1 == 1001) {
                                app.alertError((Throwable) msg.obj, false);
                            }
                        }
                    });
    }

    private void scriptOption(final ClientScript s, String o) {
        // A missing script is started from the download callback, so it runs only after a
        // successful download; a failed download shows an error and the script is not started.
        if ("Run".equals(o)) {
            if (!s.exists()) {
                downloadScript(s, new AnswerSelected() {
                    @Override
                    public void answer(Object a) {
                        startScript(s);
                    }
                });
            } else {
                startScript(s);
            }
        }
        if ("Download".equals(o)) {
            downloadScript(s, null);
        } else if ("To home screen".equals(o)) {
            addToHomeScreen(s);
        }
    }

    private void addToHomeScreen(ClientScript s) {
        // The shortcut reopens the main activity with the script name in the "script" extra, and
        // the install request goes out as a launcher broadcast, so the result depends on the
        // launcher handling that action.
        Intent shortcutIntent = new Intent(app.getApplicationContext(), TfrmGD14REC.class);
        shortcutIntent.putExtra("script", s.getName());
        shortcutIntent.setAction("android.intent.action.MAIN");

        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, s.getName());
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(app.getApplicationContext(), R.drawable.ic_launcher));
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

        app.getApplicationContext().sendBroadcast(addIntent);
    }

    /**
     * callback may be null for a plain download; when given, it is called only on success, with
     * msg.obj, which is null here.
     */
    private void downloadScript(final ClientScript s, final AnswerSelected callback) {
        new ProgressThread(app, false, new ProgressRunnable() {
            @Override
            public void customMessage(Message msg) {
                if (msg.arg1 == 1002) {
                    if (callback != null) callback.answer(msg.obj);
                } else if (msg.arg1 == 1001) {
                    app.alertError((Throwable)msg.obj, false);
                }
            }

            @Override
            public void run() {
                try {
                    progress(ProgressThread.TITLE, "Downloading script");
                    Thread.sleep(300);
                    s.loadFromNetwork();
                    Thread.sleep(300);
                    progress(ProgressThread.DISMISS);
                    progress(1002, null);
                } catch (Throwable t) {
                    progress(1001, t);
                    progress(ProgressThread.DISMISS);
                }
            }
        });
    }

    private void startScript(ClientScript s) {
        new ClientScriptPage(app, s, null);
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
        return false;
    }

    @Override
    public boolean showMenu(Menu menu) {
        return false;
    }

    @Override
    public boolean menuOption(String m) {
        return false;
    }

    @Override
    public String getCaption() {
        return caption;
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
}
