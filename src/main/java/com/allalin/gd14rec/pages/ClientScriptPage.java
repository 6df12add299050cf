/*
 * Hosts a Rhino JavaScript client script as an app page, backed by a ScriptView. The constructor
 * starts initScript on a progress thread. If the script file is absent, that thread downloads it,
 * then starts a dedicated script thread and waits on the ready event. The script thread makes this
 * page the global scope and publishes view, cfg, dev, the AX classes and every @JSFunction method.
 * It then evaluates the file, asks the UI handler h to show the page, and runs its own looper
 * behind hs. Messages use four codes: 1001 runs a runnable, 1002 shows the page, 1003 reports an
 * error and 1004 reports a fatal one.
 */
package com.allalin.gd14rec.pages;

import android.app.ActionBar;
import android.app.ProgressDialog;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.View;

import autocenter.base.ClientConfiguration;
import autocenter.devices.Device;
import autocenter.scripting.ClientScript;
import autocenter.scripting.ClientScripts;
import autocenter.scripting.ControllerAX;
import autocenter.scripting.DeviceAX;
import autocenter.scripting.IPostRunnable;
import autocenter.scripting.InOutAX;

import com.allalin.gd14rec.common.Alert;
import com.allalin.gd14rec.common.IAnswerSelected;
import com.allalin.gd14rec.common.IForm;
import com.allalin.gd14rec.common.MainForm;
import com.allalin.gd14rec.common.ProgressRunnable;
import com.allalin.gd14rec.common.ProgressThread;
import com.allalin.gd14rec.scripting.GUIRunnable;
import com.allalin.gd14rec.scripting.ResultRunnable;
import com.allalin.gd14rec.scripting.ScriptView;

import java.io.File;
import java.io.FileReader;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.annotations.JSFunction;

public class ClientScriptPage extends ScriptableObject implements IForm, Handler.Callback, IPostRunnable
{
    final Event ready = new Event();
    private boolean bHasTitleBar = true;
    /**
     * An auto-resetting signal. A set that happens before waitFor is not lost, and each waitFor
     * consumes one set.
     */
    private class Event
    {
        private boolean bSet;
        public synchronized void set()
        {
            bSet = true;
            notify();
        }

        public synchronized void waitFor() throws Throwable
        {
            while (!bSet)
            {
                wait();
            }
            bSet = false;
        }
    };

    /**
     * Runs once the view has been measured. The script's global displayed is called, on the script
     * thread, only if it is a function. Ready is signalled after it, even when displayed throws,
     * and at once when there is none.
     */
    protected Runnable onMeasured = new Runnable() {
        @Override
        public void run() {
            Object o = scope.get("displayed", scope);
            if (Function.class.isInstance(o)) {
                final Function sfdisplayed = (Function)o;

                // displayed is posted to hs because the Rhino context cx was entered on the script
                // thread, and script calls must run there.
                hs.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            sfdisplayed.call(cx, scope, scope, new Object[] {});
                        } catch (Throwable t) {
                            app.alertError(t, true);
                        }
                        ready.set();
                    }
                });
            } else
                ready.set();
        }
    };


    private Device dev;

    private ClientScript s;
    private Handler h;

    ArrayList<Thread> timeouts = new ArrayList<Thread>();
    public int iTimeouts;
    private Context cx;
    private Handler hs;
    private ClientScriptPage page;
    private ScriptableObject scope;
    private ClientConfiguration cfg;
    private MainForm app;
    private boolean shown;
    private ScriptView view;
    private String caption;
    boolean done;
    ProgressDialog progress;

    public ClientScriptPage(MainForm frm, ClientScript s, Device dev) {
        init(frm, s, dev);
    }

    private void init(MainForm frm, ClientScript s, Device dev) {
        this.app = frm;
        this.dev = dev;
        this.page = this;
        this.cfg = (ClientConfiguration) s.ctx.cfg;
        this.caption = cfg.srv.getName() + " / " + s.getName();
        h = new Handler(this);
        this.s = s;
        this.view = new ScriptView(app, new File(s.ctx.cfg.basePath,
                "ClientScripts" + File.separator + s.getName()), onMeasured);
        initScript();
    }

    public ClientScriptPage(MainForm app, String strName, ClientConfiguration cfg, Device dev) {
        ClientScript s = cfg.clientscripts.get(strName);
        if (s == null) s = cfg.clientscripts.create(cfg.ctx, strName); // a theme not downloaded yet: fetched in initScript
        init(app, s, dev);
    }

    private void initScript()
    {
        new ProgressThread(app, false, new ProgressRunnable() {
            @Override
            public void run() {
                try {
                    progress(ProgressThread.TITLE, "Initializing...");
                    if (!s.exists() && s.ctx.s != null) {
                        // The script is fetched by the id that the server's list (166) gives its name.
                        ClientScripts l = new ClientScripts(s.ctx, null);
                        l.loadFromNetwork();
                        ClientScript onServer = l.get(s.getName());
                        if (onServer == null) throw new Exception("No client script " + s.getName() + " on the server");
                        s.setID(onServer.getID());
                        s.loadFromNetwork();
                    }
                    Thread t = new Thread(null, new Runnable() {
                        public void run() {
                            try {
                                // Binds cx to this thread. Script code must run on this thread
                                // afterwards, which is why script calls are routed through hs.
                                cx = Context.enter();
                                s.cx = cx;
                                s.post = page;
                                cx.setLanguageVersion(Context.VERSION_1_7);
                                // Level -1 makes Rhino interpret scripts instead of generating JVM
                                // classes.
                                cx.setOptimizationLevel(-1);
                                // The page itself is the global object, so its properties and
                                // @JSFunction methods become script globals.
                                scope = page;

                                cx.initStandardObjects(page);
                                s.scope = scope;

                                progress(ProgressThread.TITLE, "Preparing globals...");

                                // A Looper must be prepared before hs is created, so that hs is
                                // bound to this script thread.
                                Looper.prepare();
                                hs = new Handler(page);

                                view.setScope(scope, hs);
                                view.cx = cx;
                                Object wo = Context.javaToJS(view, scope);
                                ScriptableObject.putProperty(scope, "view", wo);

                                wo = Context.javaToJS(cfg, scope);
                                ScriptableObject.putProperty(scope, "cfg", wo);

                                // getMethods includes public inherited methods. Each annotated one
                                // becomes a non-enumerable global under its annotation name, for
                                // example setTimeout.
                                Method ms[] = page.getClass().getMethods();
                                for (Method m : ms) {
                                    JSFunction f = m.getAnnotation(JSFunction.class);
                                    if (f != null) {
                                        scope.defineProperty(f.value(), new FunctionObject(f.value(), m, page),
                                                ScriptableObject.DONTENUM);
                                    }
                                }
                                progress(ProgressThread.TITLE, "Defining classes...");
                                // ControllerAX has to be defined here so that newObject can create
                                // it by name below.
                                ScriptableObject.defineClass(scope, DeviceAX.class, true, true);
                                ScriptableObject.defineClass(scope, ControllerAX.class, true, true);
                                ScriptableObject.defineClass(scope, InOutAX.class, true, true);

                                DeviceAX axdev = null;
                                if (dev != null) {
                                    axdev = (ControllerAX) cx.newObject(scope, "ControllerAX");
                                    axdev.setDevice(dev);
                                    axdev.setScript(s);
                                }
                                // When there is no device, the script's dev global is null.
                                ScriptableObject.putProperty(scope, "dev", axdev);

                                if (dev != null && dev.isServer())
                                    dev.setMonitor(true);

                                progress(ProgressThread.TITLE, "Initializing script...");

                                cx.evaluateReader(scope, new FileReader(s.getFile()), "Main", 1, null);

                                progress(ProgressThread.TITLE, "Preparing display...");
                                // 1002 goes to h, so the page is shown on the thread that
                                // constructed it.
                                h.sendMessage(h.obtainMessage(1002));

                                // Blocks and runs hs messages until a handled runnable throws.
                                // close relies on this to end the thread.
                                Looper.loop();
                            }
                            catch (Throwable t) {
                                // The "abort" exception comes from close and is not reported.
                                // ready is still set so the waiting progress thread cannot block
                                // forever.
                                if (!"abort".equals(t.getMessage()))
                                    h.sendMessage(h.obtainMessage(1004, t));
                                System.out.println(t);
                                ready.set();
                                System.out.println("Exit");
                            }
                            Context.exit();
                        }
                    }, "", 20*1024);

                    t.start();

                    // Keeps the progress dialog up until displayed has run, or until the script
                    // thread fails.
                    ready.waitFor();
                }
                catch (Throwable t)
                {
                    // Errors from the download or thread start are fatal. The dismiss below is
                    // outside the try, so it still runs.
                    h.sendMessage(h.obtainMessage(1004, t));
                }
                progress(ProgressThread.DISMISS);
            }
        });
    }

    @Override
    public View getView()
    {
        return view;
    }

    @Override
    public boolean show()
    {
        return true;
    }

    @Override
    public boolean close()
    {
        // Once done is set, handleMessage drops any further 1001 runnables, such as a timeout that
        // is still pending.
        done = true;
        shown = false;
        // The exception thrown here escapes Looper.loop on the script thread and ends it in that
        // thread's catch block.
        hs.post(new Runnable() {
            @Override
            public void run() {
                throw new RuntimeException("abort");
            }
        }); // Stop the JS thread
        if (dev != null && dev.isServer())
            dev.setMonitor(false);
        app.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        return true;
    }

    @Override
    public boolean showMenu(Menu menu)
    {
        return false;
    }

    @Override
    public boolean menuOption(String menuItem)
    {
        return false;
    }

    @Override
    public String getCaption()
    {
        return caption;
    }

    @Override
    public boolean backPressed()
    {
        return false;
    }

    @Override
    public void shown()
    {

    }

    @Override
    public boolean hasTitleBar()
    {
        // On Honeycomb and later the answer follows the action bar's visibility. Otherwise, or
        // when there is no action bar, it is true.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            ActionBar a = app.getActionBar();
            if (a != null)
                return a.isShowing();
        }
        return true;
    }

    @Override
    public boolean handleMessage(Message msg)
    {
        // Both h and hs use this callback. A 1001 posted through hs runs on the script thread,
        // while GUIRunnable instances are forwarded to h to run on the UI thread.
        if (msg.what == 1001) {
            if (done) {
                return true;
            }
            Runnable r;
            if (GUIRunnable.class.isInstance(msg.obj))
                h.post((Runnable) msg.obj);
            else {
                r = (Runnable) msg.obj;
                try {
                    r.run();
                } catch (Throwable t) {
                    // A failing runnable leaves the script thread alive and is reported as a
                    // non-fatal 1003.
                    h.sendMessage(h.obtainMessage(1003, t));
                }
            }
        }
        else if (msg.what == 1002)
        {
            app.showForm(this);
            shown = true;
        }
        else if (msg.what == 1003)
        {
            app.alertError((Throwable)msg.obj, true);
        }

        // 1004 is fatal: the page, if it was shown, is hidden after the user acknowledges the error.
        if (msg.what == 1004)
        {
            // The page is hidden only if 1002 had already shown it.
            app.alertError((Throwable)msg.obj, false, new IAnswerSelected() {
                @Override
                public boolean answerSelected(Message answer) {
                    if (shown) app.hideForm();
                    return true;
                }
            });
        }
        return true;
    }

    @Override
    public void postRunnable(Runnable r)
    {
        // The script object reaches this through s.post, so its runnables run on the script
        // thread.
        hs.sendMessage(hs.obtainMessage(1001, r));
    }

    @JSFunction("progress")
    public void progress(final String s) {
        if (progress != null) {
            ResultRunnable r = new ResultRunnable() {
                @Override
                public Object doRun() {
                    progress.setMessage(s);
                    return null;
                }
            };
            h.post(r);
            r.waitFor();
        } else {
            ProgressThread p = ProgressThread.pt;
            if (p != null) p.progress(ProgressThread.TITLE, s);
        }
    }

    @JSFunction("sleep")
    public void sleep(int timeout) {
        try {
            // Blocks the script thread, so timeouts and other hs messages wait until the sleep
            // ends. An interruption only ends the sleep early.
            Thread.sleep(timeout);
        } catch (Throwable e) {
        }
    }

    @JSFunction("hideProgress")
    public void hideProgress() {
        if (progress != null) {
            ResultRunnable r = new ResultRunnable() {
                @Override
                public Object doRun() {
                    progress.dismiss();
                    return null;
                }
            };
            h.post(r);
            r.waitFor();
        }
    }

    @JSFunction("showProgress")
    public void showProgress(final String title, final String message) {
        ResultRunnable r = new ResultRunnable() {
            @Override
            public Object doRun() {
                // Each call creates a new dialog and replaces the reference held in progress.
                progress = new ProgressDialog(app);
                progress.setCancelable(false);
                progress.setTitle(title);
                progress.setMessage(message);
                progress.show();
                return null;
            }
        };
        h.post(r);
        r.waitFor();
    }

    @JSFunction("toast")
    public void toast(final String s) {
        h.post(new Runnable() {
            @Override
            public void run() {
                app.toast(s);
            }
        });
    }

    @JSFunction("alert")
    public void alert(final String s) {
        // A fresh Event per call makes the script thread block until this particular alert is
        // answered.
        final Event o = new Event();
        h.post(new Runnable() {
            @Override
            public void run() {
                Alert.show(app, "Script message", s, new IAnswerSelected() {
                    @Override
                    public boolean answerSelected(Message answer) {
                        o.set();
                        return true;
                    }
                });
            }
        });
        try {
            o.waitFor();
        } catch (Throwable t) {
        }
    }

    @JSFunction("setHasTitle")
    public void setHasTitle(boolean b)
    {
        bHasTitleBar = b;
        view.hasTitle = b;
    }

    @Override
    public String getClassName() {
        return "ScriptPage";
    }

    @JSFunction("clearTimeout")
    public void clearTimeout(int id) {
        // Timer threads are named "to" plus their id. An unknown or already fired id finds no
        // match and does nothing.
        final String name = "to" + id;

        synchronized (timeouts) {
            for (Thread t : timeouts) {
                if (name.equals(t.getName())) {
                    // Interrupting the sleeping timer makes Thread.sleep throw, which is caught,
                    // so the callback is never sent.
                    t.interrupt();
                    timeouts.remove(t);
                    break;
                }
            }
        }
    }

    @JSFunction("setTimeout")
    public int setTimeout(final int timeout, final Function f) {
        // Ids start at 1 and grow with each call. The thread name and the return value share the
        // same number, for example the first call returns 1 with thread "to1".
        iTimeouts++;
        Thread t = new Thread(new Runnable() {
            public void run() {
                try {
                    Thread.sleep(timeout);
                    synchronized (ClientScriptPage.this.timeouts) {
                        // The thread removes itself before posting, so a clearTimeout after the
                        // timer fires finds nothing.
                        ClientScriptPage.this.timeouts.remove(Thread.currentThread());
                    }
                    // The callback is delivered as a 1001 message, so it runs on the script thread
                    // and its errors arrive as 1003.
                    hs.sendMessage(hs.obtainMessage(1001, new Runnable() {
                        @Override
                        public void run() {
                            f.call(cx, scope, scope, new Object[]{});
                        }
                    }));
                } catch (Throwable t) {

                }
            }
        }, "to" + iTimeouts);
        timeouts.add(t);
        t.start();

        return iTimeouts;
    }
}
