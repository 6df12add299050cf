/*
 * Lists a server's devices, or the RS devices behind a controller, and opens a chosen device
 * either as its theme script or as its controls page. The main constructor copies the device list
 * and builds a list view. A tap opens the first non-empty entry of the device's
 * semicolon-separated "themes" property, or ControlsPage when there is none, and a long press
 * offers every theme plus further options. Loading RS devices runs in a ProgressThread and opens a
 * nested ControllersPage over the loaded list. openDevice applies the same theme-or-controls rule
 * to a single device without building a list.
 */
package com.allalin.gd14rec.pages;

import android.content.Intent;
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

import autocenter.base.ClientConfiguration;
import autocenter.base.Property;
import autocenter.client.ClientThread;
import autocenter.devices.Controller;
import autocenter.devices.Device;
import autocenter.devices.Devices;

import com.allalin.gd14rec.R;
import com.allalin.gd14rec.TfrmGD14REC;
import com.allalin.gd14rec.common.AnswerSelected;
import com.allalin.gd14rec.common.IForm;
import com.allalin.gd14rec.common.MainForm;
import com.allalin.gd14rec.common.Popup;
import com.allalin.gd14rec.common.ProgressRunnable;
import com.allalin.gd14rec.common.ProgressThread;

import java.util.ArrayList;

public class ControllersPage implements IForm {
    ArrayList<Device> devs;

    ListView lv;
    MainForm app;
    /**
     * Closed in close(); it is null for nested RS device pages, so closing one of those leaves the
     * connection open.
     */
    ClientThread ct;

    String caption;
    private ClientConfiguration cfg;

    public ControllersPage(MainForm frm, ClientThread ct, Devices devs, String caption) {
        this.app = frm;
        this.ct = ct;
        this.caption = caption;
        // The cast expects the devices' context to hold a ClientConfiguration; cfg is later passed
        // to theme pages and to the client scripts page.
        this.cfg = (ClientConfiguration)devs.ctx.cfg;
        // Cloning under the items lock gives a fixed snapshot, so later changes to devs.items do
        // not shift rows or indexes while this page is shown.
        synchronized (devs.items) {
            //force copy of list
            this.devs = (ArrayList<Device>) devs.items.clone();
        }
        init();
    }

    /**
     * Sets only app, so lv, devs, cfg and caption stay null; such an instance serves only for
     * calling deviceControls, as openDevice does.
     */
    public ControllersPage(MainForm app) {
        this.app = app;
    }

    private void init() {
        lv = new ListView(app);
        lv.setAdapter(new BaseAdapter() {
            public Object getItem(int ix) {
                return devs.get(ix);
            }
            public long getItemId(int position) {
                return 0;
            }
            @Override
            public int getCount() {
                // No null check here, since the main constructor always sets devs before calling
                // init.
                return devs.size();
            }

            @Override
            public View getView(int ix, View v, ViewGroup arg2) {
                final Device ctrl = (Device)getItem(ix);
                TextView tv = (TextView) v;
                if (tv == null) {
                    tv = new TextView(app);
                    tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                    tv.setPadding(3, 10, 3, 10);
                }
                // Each row shows the name in bold with the id in brackets, then the type on a
                // second line; for example, name Pump and id 5 give "Pump [5]" above "Type: " and
                // the type string.
                tv.setText(Html.fromHtml(
                        "<b>" + ctrl.szName + "</b> [" + ctrl.iID + "]<br>" +
                        "<b>" +"Type:" + "</b> " + ctrl.getTypeString()));
                return tv;
            }
        });
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int ix, long id) {
                final Device dev = devs.get(ix);
                Property theme = dev.properties.get("themes");
                // An empty "themes" value counts as no theme. Empty entries are skipped, so ";x"
                // opens "x".
                if (theme != null && !theme.value.equals("")) {
                    String[] themes = theme.value.split(";", -1);
                    for (String t: themes) {
                        if (!t.equals("")) {
                            new ClientScriptPage(app, t, cfg, dev);
                            break;
                        }
                    }
                } else {
                    deviceControls(dev);
                }
            }
        });
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int ix, long id) {
                final Device dev = devs.get(ix);

                ArrayList<CharSequence> items = new ArrayList<>();

                Property theme = dev.properties.get("themes");
                if (theme != null && !theme.value.equals("")) {
                    // "a;b;" yields three entries; the empty one gets no menu item.
                    String[] themes = theme.value.split(";", -1);
                    for (String t: themes) {
                        if (!t.equals(""))
                            items.add("Theme: "+t);
                    }
                }
                items.add("To home screen");
                items.add("Controls");
                // RS Devices is offered only for Controller instances, because deviceOption casts
                // dev to Controller for that option.
                if (Controller.class.isInstance(dev)) {
                    items.add("RS Devices");
                }
                Popup.show(app, items.toArray(new CharSequence[0]), dev.getName(), new AnswerSelected() {
                    @Override
                    public void answer(Object a) {
                        if (String.class.isInstance(a)) {
                            deviceOption(dev, a.toString());
                        }
                    }
                });
                return true;
            }
        });
    }

    private void addToHomeScreen(Device d) {
        Intent shortcutIntent = new Intent(app.getApplicationContext(), TfrmGD14REC.class);
        shortcutIntent.putExtra("device", d.getPath());
        shortcutIntent.putExtra("server", ((ClientConfiguration)d.ctx.cfg).srv.getName());
        shortcutIntent.setAction("android.intent.action.MAIN");

        Intent addIntent = new Intent();
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, shortcutIntent);
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, d.getName());
        addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, Intent.ShortcutIconResource.fromContext(app.getApplicationContext(), R.drawable.ic_launcher));
        addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");

        app.getApplicationContext().sendBroadcast(addIntent);
    }

    private void deviceOption(final Device dev, String o) {
        if ("To home screen".equals(o)) {
            addToHomeScreen(dev);
        } else if (o.startsWith("Theme: ")) {
            new ClientScriptPage(app, o.substring(7), cfg, dev);
        } else if ("Controls".equals(o)) {
            deviceControls(dev);
        } else if ("RS Devices".equals(o)) {
            final Controller ctrl = (Controller)dev;
            // run loads the RS device list and then each device's properties, so the nested page's
            // rows and themes are ready; success sends 1002 with the controller, and failure sends
            // 1001 with the Throwable.
            new ProgressThread(app, false, new ProgressRunnable() {
                @Override
                public void customMessage(Message msg) {
                    if (msg.arg1 == 1002) {
                        // The nested page gets no ClientThread, and its caption is the controller
                        // name followed by " RS Devices".
                        ControllersPage p = new ControllersPage(app, null, ((Controller)msg.obj).rsdevices, ctrl.szName + " RS Devices");
                        app.showForm(p);
                    } else if (msg.arg1 == 1001) {
                        app.alertError((Throwable)msg.obj, false);
                    }
                }

                @Override
                public void run() {
                    try {
                        progress(ProgressThread.TITLE, "Loading RS Devices");
                        Thread.sleep(100);
                        ctrl.rsdevices.loadFromNetwork();
                        for (Device d:ctrl.rsdevices.getList()) {
                            d.loadProperties();
                        }
                        progress(ProgressThread.DISMISS);
                        progress(1002, ctrl);
                    } catch (Throwable t) {
                        progress(1001, t);
                        progress(ProgressThread.DISMISS);
                    }
                }
            });
        }
    }

    /**
     * Needs only app, which is why openDevice can call it on an instance built by the one-argument
     * constructor.
     */
    protected void deviceControls(Device dev) {
        new ControlsPage(app, dev);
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
        // Errors while closing the client thread are ignored, so close always returns true.
        try {
            if (ct != null) {
                ct.close();
            }
        } catch (Throwable t) {}
        return true;
    }

    @Override
    public boolean showMenu(Menu menu) {
        // menuOption matches this exact text.
        menu.add("Client Scripts");
        return true;
    }

    @Override
    public boolean menuOption(String m) {
        if ("Client Scripts".equals(m)) {
            // Uses this page's cfg; the new page shows itself only after its script list has
            // loaded.
            new ClientScriptsPage(app, cfg);
        }
        return true;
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

    /**
     * Follows the same rule as a row click: the first non-empty theme opens as a ClientScriptPage,
     * otherwise the device's controls open. The configuration is taken from the device's own
     * context instead of from a page's cfg.
     */
    static public void openDevice(MainForm app, ClientThread clientThread, Device dev) {
        ControllersPage p = new ControllersPage(app);
        Property theme = dev.properties.get("themes");
        if (theme != null && !theme.value.equals("")) {
            String[] themes = theme.value.split(";", -1);
            for (String t: themes) {
                if (!t.equals("")) {
                    new ClientScriptPage(app, t, (ClientConfiguration)dev.ctx.cfg, dev);
                    break;
                }
            }
        } else {
            p.deviceControls(dev);
        }
    }
}
