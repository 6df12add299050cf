/*
 * Runs one script on its own thread with Rhino. The constructor starts the thread. run() builds a
 * context and scope holding the host objects, installs a debugger that can abort on the next line
 * or dump variables, and evaluates the helper functions and then the script file. It then drains
 * eventQueue: WaitObjects are evaluated as code and then re-armed or cleared, and Runnables run in
 * place. The loop ends when the queue is empty and inuse is zero, or when stop() posts the iID -1
 * marker. Other threads post work with pushEvent, and WaitObject timers post themselves after
 * sleeping.
 */
package autocenter.scripting;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Queue;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.debug.DebugFrame;
import org.mozilla.javascript.debug.DebuggableScript;
import org.mozilla.javascript.debug.Debugger;

public class ScriptThread implements Runnable {
	/**
	 * Set inside run() on the script thread, so these stay null until that thread has started.
	 */
	public Context			cx;
	public ScriptableObject	scope;

	// While nonzero, the event loop keeps waiting for new events
	private int				inuse			= 0;

	/**
	 * Set by stop(); the debug frame checks it on every line change and throws to unwind the
	 * running script.
	 */
	private boolean			bStop			= false;
	public ArrayList<WaitObject> waitList = new ArrayList<WaitObject>();
	/**
	 * Shared between poster threads and the script thread; every access in this class synchronizes
	 * on the queue itself.
	 */
	public Queue<Object>	eventQueue		= new LinkedList<Object>();
	private Script			scr;

	private Thread			t;

	public ScriptThread(Script scr) {
		this.scr = scr;
		t = new Thread(this, "Script " + scr.describe());
		// Set before the thread starts: the script's first lines reach it through scr.st.
		scr.st = this;
		t.start();
	}

	/**
	 * Each addInUse needs a matching removeInUse, or the loop never sees inuse == 0 and keeps
	 * waiting.
	 */
	public void addInUse() {
		inuse++;
	}

	public void removeInUse() {
		inuse--;
	}

	public void Log(String sz) {
		scr.ctx.cfg.Log("ScriptThread [" + scr.getName() + "]: " + sz);
	}

	protected void pushEvent(Object wo) {
		pushEvent(wo, false);
	}

	/**
	 * bClear drops pending events so the new one is polled next; notify wakes the loop from its
	 * one-second wait.
	 */
	protected void pushEvent(Object wo, boolean bClear) {
		synchronized (eventQueue) {
			if (bClear) {
				eventQueue.clear();
			}
			eventQueue.add(wo);
			eventQueue.notify();
		}
	}

	@Override
	public void run() {
		try {
			// Rhino binds the context to the calling thread, so this must run on the script
			// thread.
			cx = Context.enter();
			cx.setLanguageVersion(Context.VERSION_1_7);
			cx.setGeneratingDebug(true);
			// Level -1 makes Rhino interpret the script, which the debugger's line callbacks need.
			cx.setOptimizationLevel(-1);
			scope = cx.initStandardObjects();
			Object so = Context.javaToJS(scr, scope);
			ScriptableObject.putProperty(scope, "ac", so);

			// Create mailer
			so = Context.javaToJS(new MailerAX(scr), scope);
			ScriptableObject.putProperty(scope, "mailer", so);

			// The class must be defined in the scope before newObject can build it by name.
			ScriptableObject.defineClass(scope,
			        ScriptParametersAX.class, true, true);
			ScriptParametersAX sp = (ScriptParametersAX) cx.newObject(scope,
			        "ScriptParametersAX");
			sp.sps = scr.params;
			ScriptableObject.putProperty(scope, "params", sp);

			ScriptableObject.defineClass(scope, DateAX.class, true, true);
			Scriptable so1 = cx.newObject(scope, "DateAX");
			// The DateAX instance replaces the standard global Date for this script.
			ScriptableObject.putProperty(scope, "Date", so1);

			ScriptableObject.defineClass(scope, ControllerAX.class, true, true);
			ScriptableObject.defineClass(scope, DeviceAX.class, true, true);
			ScriptableObject.defineClass(scope, InOutAX.class, true, true);
			ScriptableObject.defineClass(scope, ScriptParamAX.class, true, true);

			cx.setDebugger(new Debugger() {
				private DebugFrame	df	= null;

				@Override
				public void handleCompilationDone(Context cx, DebuggableScript scr,
				        String s) {
				}

				@Override
				public DebugFrame getFrame(final Context cx, final DebuggableScript dscr) {
					// One frame is created lazily and handed out for every script and function, so
					// its callbacks fire for all executed code.
					if (df == null) {
						df = new DebugFrame() {

							@Override
							public void onLineChange(Context cx, int lineNumber) {
								// The exception unwinds the current evaluation; the per-event
								// catch or the outer catch in run() logs it.
								if (bStop)
									throw new RuntimeException("Aborted");
								// One-shot dump of the global scope: functions are skipped,
								// Debuggable values print their own debug value, and the flag is
								// cleared afterwards.
								if (scr.bDumpVars) {
									Object ao[] = scope.getIds();
									for (Object o : ao) {
										Object b = scope.get(o);
										if (b == null) {
											Log(o + ": null");
										} else if (Function.class.isInstance(b)) {

										} else if (Debuggable.class.isInstance(b)) {
											Log(o + ": "
											        + ((Debuggable) b).getDebugValue());
										} else {
											Log(o + ": " + b.getClass().getName() + " = "
											        + b.toString());
										}
									}
									scr.bDumpVars = false;
								}
							}

							@Override
							public void onExit(Context cx, boolean byThrow,
							        Object resultOrException) {
							}

							@Override
							public void onExceptionThrown(Context cx, Throwable t) {
								// Only script-level exceptions carry a line and column; other
								// throwables are not logged here.
								if (JavaScriptException.class.isInstance(t)) {
									JavaScriptException ex = (JavaScriptException) t;
									Log("Exception at line " + ex.lineNumber()
											+ " char " + ex.columnNumber());
									Log("Source: " + ex.lineSource());
								}
							}

							@Override
							public void onEnter(Context cx, Scriptable activation,
							        Scriptable thisObj, Object[] args) {
							}

							@Override
							public void onDebuggerStatement(Context cx) {
								System.out.println("onDebuggerStatement");

							}
						};
					}

					return df;
				}
			}, new Integer(0));
			// JavaScript wrappers give the script browser-like globals backed by ac methods; exec
			// passes false when wait is omitted.
			String szInline = "function writeln(sz) {return ac.Log(sz);}" +
			        "function sleep(n) {return ac.Sleep(n);}" +
			        "function setTimeout(code, n) {return ac.setTimeout(code, n);}" +
			        "function clearTimeout(n) {return ac.clearTimeout(n);}" +
			        "function setInterval(code, n) {return ac.setInterval(code, n);}" +
			        "function clearInterval(n) {return ac.clearInterval(n);}" +
			        "function popup(sz) {return ac.popup(sz);}" +
			        "function exec(sz, wait) {if (!wait) wait = false; return ac.exec(sz, wait);}";
			// Evaluated before the script file so the script can call these wrappers from its
			// first line.
			cx.evaluateString(scope, szInline, "regfunctions", 1, null);
			// The file is decoded as windows-1251, and try-with-resources closes the reader even
			// if evaluation throws.
			try (InputStreamReader rd = new InputStreamReader(new FileInputStream(
			        scr.getFile()), "cp1251")) {
				cx.evaluateReader(scope, rd, scr.getName(), 1, null);
			}
			while (true) {
				Object o = null;
				synchronized (eventQueue) {
					o = eventQueue.poll();
					if (o == null) {
						// Exit only when nothing is queued and no user is registered; otherwise
						// wait up to one second, so a missed notify costs at most one second.
						if (inuse == 0) {
							Log("Terminated. Nothing else to do.");
							break;
						}
						eventQueue.wait(1000);
						continue;
					}
				}
				if (WaitObject.class.isInstance(o)) {
					WaitObject wo = (WaitObject) o;
					try {
						// Empty code is skipped; a failing snippet is logged and the loop keeps
						// running.
						if (wo.szCode.length() > 0)
							cx.evaluateString(scope, wo.szCode, "Wait object ["
									+ wo.iID + "]", 1, null);
					} catch (Throwable t) {
						Log(wo.szCode + " failed [" + t + "]");
					}
					// iID -1 is the stop marker from stop(). A periodic object is re-armed after
					// its code runs, so the interval counts from the end of each run; a one-shot
					// object is cleared.
					if (wo.iID != -1) {
						if (wo.iperiodic > 0) {
							wo.setup();
						} else
							scr.clearTimeout(wo.iID);
					} else
						break;
				} else if (Runnable.class.isInstance(o)) {
					// Runnables run on the script thread, where cx and scope are usable.
					try {
						((Runnable) o).run();
					} catch (Throwable t) {
						Log("" + t);
					}
				}
			}

		} catch (Throwable t) {
			// Setup errors, unreadable files, aborted scripts and an interrupted wait all end up
			// here.
			Log("" + t);
		}
		// Reached on both normal and failed exits.
		scr.finished();
	}

	/**
	 * Order matters: clear the queue and post the marker, set bStop so running code aborts on its
	 * next line, interrupt any wait or sleep, then join until run() returns; errors are ignored.
	 */
	public void stop() {
		try {
			WaitObject wo = new WaitObject();
			wo.iID = -1;
			this.pushEvent(wo, true);
			bStop = true;
			t.interrupt();
			t.join();
		} catch (Throwable t) {
		}
	}

	/**
	 * A timer entry: setup() starts a helper thread that sleeps iTimeout ms and then posts the
	 * object to st's queue.
	 */
	public static class WaitObject {
		public ScriptThread			st;
		Thread			t;
		public int						iID			= 0;
		public int						iTimeout	= 0;
		public int						iperiodic	= 0;
		public String					szCode		= "";

		/**
		 * A negative iTimeout marks a cleared object, so no thread is started; each call starts a
		 * new thread.
		 */
		public void setup() {
			if (iTimeout >= 0) {
				t = new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							// An interrupt during the sleep throws, and the catch swallows it, so
							// no event is posted; clear() relies on this.
							Thread.sleep(iTimeout);
							st.pushEvent(WaitObject.this);
						} catch (Throwable t) {
						}
					}
				}, "Script wait object [" + iID + "]");
				t.start();
			}
		}

		public void clear() {
			// Set before the interrupt so a later setup() starts nothing.
			iTimeout = -1;
			t.interrupt();
		}
	}
}
