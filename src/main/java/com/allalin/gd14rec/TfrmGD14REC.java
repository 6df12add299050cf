/*
 * Runs the app's main screen: a list of locally saved GD controllers followed by saved remote
 * servers, with actions to scan the Wi-Fi subnet by UDP broadcast and to add, edit, delete,
 * configure and open entries. Controllers and servers are serialized to controllers.dat and
 * servers.dat in the app files directory. They are loaded in onCreate and saved in onPause.
 * Network work runs inside ProgressThread workers, whose results come back through customMessage
 * as code 1002 for a result and 1001 for an error. A static map of form stacks, keyed by what the
 * launching intent asks for, lets onResume return to the form last shown for the same device,
 * server or script, and an optional app password gates the main list.
 */
package com.allalin.gd14rec;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.DhcpInfo;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.text.Html;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import autocenter.base.ClientConfiguration;
import autocenter.base.Context;
import autocenter.base.ServerConfiguration;
import autocenter.client.ClientThread;
import autocenter.client.MessageQueue;
import autocenter.devices.Controller;
import autocenter.devices.Device;
import autocenter.devices.DeviceConfig;
import autocenter.devices.GD14REC;
import autocenter.devices.GD14REC_V2;
import autocenter.devices.GD14REC_V3;
import autocenter.scripting.ClientScript;

import com.allalin.gd14rec.common.Alert;
import com.allalin.gd14rec.common.AnswerSelected;
import com.allalin.gd14rec.common.Client;
import com.allalin.gd14rec.common.IAnswerSelected;
import com.allalin.gd14rec.common.IForm;
import com.allalin.gd14rec.common.InputQuery;
import com.allalin.gd14rec.common.MainForm;
import com.allalin.gd14rec.common.Popup;
import com.allalin.gd14rec.common.ProgressRunnable;
import com.allalin.gd14rec.common.ProgressThread;
import com.allalin.gd14rec.common.Server;
import com.allalin.gd14rec.forms.DeviceConfigForm;
import com.allalin.gd14rec.forms.DeviceEditForm;
import com.allalin.gd14rec.forms.ServerEditForm;
import com.allalin.gd14rec.forms.SkinsForm;
import com.allalin.gd14rec.pages.ClientScriptPage;
import com.allalin.gd14rec.pages.ControllersPage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;

import org.apache.http.client.HttpClient;

public class TfrmGD14REC extends MainForm implements IForm {
	
	/**
	 * Form stacks shared by every instance of this activity, keyed "main", "<device>_<server>" or
	 * "script_<name>" as built in onResume; access is synchronized on the map itself, and
	 * onBackPressed drops the entry whose stack has emptied.
	 */
	private static final HashMap<String, Stack<IForm>> acts = new HashMap<String, Stack<IForm>>();
	
	/**
	 * Empty layout created in onResume and installed as the content view in onPause.
	 */
	LinearLayout lltemp;	
	private ListView lv = null;
	private UIControllers ctrls;
	/**
	 * Remote server connections, listed after all controllers in the adapter and persisted in
	 * servers.dat.
	 */
	private ArrayList<ClientConfiguration.Server> srvs;
	private TfrmGD14REC frmMain;
	private Intent intent;
    /**
     * Files directory path ending in a separator, set in onCreate and used to build the
     * appperms.dat and update file paths.
     */
    String path= "";
    /**
     * App password read from pass.dat; empty means no lock, and it also decides whether the menu
     * shows Lock or Unlock.
     */
    private String appPass = "";
	private boolean unlocked;
	private Server server;
	/**
	 * Server-side configuration created in onCreate; UIController.readConfig, saveConfig and
	 * readVersion reach it through this static, so they depend on onCreate having run.
	 */
	protected static ServerConfiguration cfg;
	/**
	 * Set only by refreshPerms when the permission list holds "client" and never cleared, so once
	 * granted it stays on for this instance; it gates the Server add menu entry.
	 */
	private boolean clientConnect;

	/**
	 * Any failure leaves an empty list, including a missing file on first run or a stream whose
	 * class no longer matches, so ctrls and srvs are never null afterwards. Each file is read on
	 * its own, so a broken servers.dat does not lose the controllers.
	 */
	private void loadControllers() {
		try {			
			ObjectInputStream oi = new ObjectInputStream(new FileInputStream(new File(frmMain.getFilesDir(), "controllers.dat")));
			ctrls = (UIControllers)oi.readObject();				
			if (ctrls==null) {
				ctrls = new UIControllers();
			}
		} catch (Throwable t) {					
			ctrls = new UIControllers();
			t.printStackTrace();
		}	
		try {			
			ObjectInputStream oi = new ObjectInputStream(new FileInputStream(new File(frmMain.getFilesDir(), "servers.dat")));
			srvs = (ArrayList<ClientConfiguration.Server>)oi.readObject();				
			if (srvs==null) {
				srvs = new ArrayList<ClientConfiguration.Server>();
			}
		} catch (Throwable t) {					
			srvs = new ArrayList<ClientConfiguration.Server>();
			t.printStackTrace();
		}		
	}

	/**
	 * Writes both lists with Java serialization; errors are only printed, and the second file is
	 * still attempted when the first fails.
	 */
	private void saveControllers() {
		try {
			ObjectOutputStream oo = new ObjectOutputStream(new FileOutputStream(new File(frmMain.getFilesDir(), "controllers.dat")));
			oo.writeObject(ctrls);			
		} catch (Throwable t) {
			t.printStackTrace();
		}
		try {
			ObjectOutputStream oo = new ObjectOutputStream(new FileOutputStream(new File(frmMain.getFilesDir(), "servers.dat")));
			oo.writeObject(srvs);			
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}		
	     
	@Override protected void onPause() {
		super.onPause();
		// lltemp is built in onResume, which always runs before onPause, so it is not null here.
		setContentView(lltemp);
		saveControllers();
	}

		
	/**
	 * One locally known controller: display name, IPv4 address, UDP port (773 unless set
	 * otherwise) and optional 6-byte MAC. Only these four are persisted; the live Controller and
	 * the admin-password flag are transient.
	 */
	public static class UIController implements Serializable {

		private static final long serialVersionUID = 1L;
		String szName			= "";
		InetAddress addr		= null;
		int iPort				= 773;
		byte[] mac				= null;
		public transient Controller ctrl;
		private transient boolean passwordRequired = true;

		/**
		 * Setting iPort before defaultReadObject gives 773 to objects from streams that lack the
		 * field. Field initializers do not run on deserialization, so passwordRequired would
		 * otherwise be false; resetting it makes every restored controller ask for the admin
		 * password again.
		 */
		private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
			iPort = 773;
			in.defaultReadObject();
			passwordRequired = true;
		}

		public String getName() {
			return toString();
		}

		/**
		 * Rendered through Html.fromHtml by the list adapter: name in bold, then address and MAC
		 * on separate lines.
		 */
		public String toHTML() {
			return "<b>" + getName() + "</b><br>" + "Address: " + getAddr() + "<br>MAC: " + getMAC();
		}

		@Override
		public String toString() {
			// Falls back to the formatted MAC when no name is set, for example "(not specified)"
			// for a controller with neither.
			return szName.length() > 0 ? szName : getMAC();
		}

		/**
		 * Two controllers match only by identical MAC bytes. When both MACs are null, only the
		 * same object matches, and a null MAC never equals a set one. The scan's duplicate check
		 * uses this through ArrayList.contains, and the delete option uses it through
		 * ArrayList.remove.
		 */
		@Override
		public boolean equals(Object e) {
			if (e != null && UIController.class.isInstance(e)) {
				UIController ec = (UIController)e;
				if (mac == null && ec.mac == null) {
					return this == ec;
				} else if (mac != null && ec.mac != null) {
					if (mac.length == ec.mac.length) {
						for (int i = 0; i < mac.length; i++) {
							if (mac[i] != ec.mac[i]) return false;
						}
						return true;
					}
				}
			}
			return false;
		}

		public String getMAC() {
			// Formatter prints each byte as two unsigned hex digits, so the bytes 00 1A 2B 3C 4D
			// and (byte)0xEE give "00-1A-2B-3C-4D-EE"; an array of any length other than 6 shows
			// "Invalid".
			return mac == null ? "(not specified)" :
				mac.length != 6 ? "Invalid" :
				String.format("%02X-%02X-%02X-%02X-%02X-%02X",
					mac[0], mac[1], mac[2], mac[3], mac[4], mac[5]);
		}

		public CharSequence getAddr() {
			return addr.getHostAddress() + (iPort != 773 ? ":" + iPort : "");
		}

		public void setName(String name) {
			szName = name;
		}

		public void setAddress(String addr) throws Throwable {
			String[] parts = addr.split(":");
			if (parts.length > 2) throw new Throwable("Bad address specified");
			if (parts.length == 2) iPort = Integer.parseInt(parts[1]);
			setAddress(Inet4Address.getByName(parts[0]));
		}

		/**
		 * Re-entering the text getMAC shows is a no-op, so "(not specified)" or "Invalid" leave
		 * mac untouched. Otherwise dashes, colons and spaces are dropped, so "00:1a-2B 3c4d5e"
		 * becomes "001a2B3c4d5e" and is parsed two hex digits per byte. Empty text clears the MAC,
		 * and anything other than exactly 12 hex digits throws.
		 */
		public void setMAC(String s) throws Throwable {
			if (s.equals(getMAC())) return;
			String h = s.replaceAll("[-: ]", "");
			if (h.length() == 0) { mac = null; return; }
			if (!h.matches("[0-9A-Fa-f]{12}")) throw new Throwable("Bad MAC address specified");
			mac = new byte[6];
			for (int i = 0; i < 6; i++) mac[i] = (byte)Integer.parseInt(h.substring(i * 2, i * 2 + 2), 16);
		}

		public void setAddress(InetAddress addr) {
			this.addr = addr;
		}

		/**
		 * Builds a throwaway Controller on the static server configuration, points it at this
		 * address and MAC, and reads the device configuration via the subnet broadcast address;
		 * saveConfig below does the same for writing.
		 */
		public DeviceConfig readConfig(InetAddress broadcast) throws Throwable {
			Controller c = Controller.create(Controller.class, cfg.ctx, cfg.ctrls);
			c.addrto = addr;
			c.setMAC(mac);
			return c.readConfig(broadcast);
		}

		public void saveConfig(InetAddress broadcast, DeviceConfig dcfg) throws Throwable {
			Controller c = Controller.create(Controller.class, cfg.ctx, cfg.ctrls);
			c.addrto = addr;
			c.setMAC(mac);
			c.saveConfig(broadcast, dcfg);
		}
	}

	/**
	 * Concrete list type, so the whole controller list serializes as one object and casts back in
	 * loadControllers.
	 */
	private static final class UIControllers extends ArrayList<UIController> {		
		private static final long serialVersionUID = 1L;
	}

	/**
	 * frmMain must be set before loadControllers, which uses it for the files directory, and the
	 * adapter reads ctrls and srvs, so they are loaded before the list is built. Any failure shows
	 * an error whose answer finishes the activity.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		try {			
			super.onCreate(savedInstanceState);
			frmMain = this;			
			loadControllers();
			appPass = readPass();
			if (appPass==null) appPass = "";
			// With no stored password, the main list opens without a prompt in onResume.
			unlocked = appPass.length() == 0;

	        path = getFilesDir().getPath()+File.separator;
	        File f = new File(path+"appperms.dat");
	        if (f.exists()) {
	        	try {
	        		FileInputStream in = new FileInputStream(f);
	        		// Only the first read, of at most 1024 bytes, is used; the file holds the
	        		// comma-separated permission field last saved by updateCheck.
	        		byte[] buf = new byte[1024];
	        		int n = in.read(buf);
	        		if (n>0) refreshPerms(new String(buf, 0, n));
	        	} catch (Throwable t) {
	        		t.printStackTrace();
	        	}
	        }			
			lv = new ListView(this);
			// Update endpoint used by updateCheck and exposed through getObject("server").
			server = new Server("GD", "www.vendor-site.example", "", "", "");
			// Assigns the static cfg that UIController and readVersion rely on.
			cfg = new ServerConfiguration(frmMain.getFilesDir(), new Context(Context.TYPE_SERVER, null)); 
			lv.setAdapter(new BaseAdapter() {
				int p = frmMain.dipToPixels(16);
				@Override
				public int getCount() {
					// Controllers and servers share one list. When both are empty, one row is
					// reported so that getView can draw the setup panel.
					int size = ctrls.size() + srvs.size();
					if (size == 0) size = 1;
					return size;
				}
				@Override
				public long getItemId(int position) {
					return 0;
				}
				@Override
				public Object getItem(int ix) {				
					// Controllers come first, then servers: with 2 controllers and 1 server, index
					// 2 maps to srvs.get(0). Returns null only for the setup row.
					return ctrls.isEmpty() && srvs.isEmpty() ? null :
						ix >= ctrls.size() ? srvs.get(ix - ctrls.size()) : ctrls.get(ix);
				}
				@Override public View getView(final int ix, View convertView, ViewGroup parent) {
					final View view;
					Object item = getItem(ix);
					// The setup panel is rebuilt on every call, never recycled. Its buttons go
					// through menuOption with the same titles as the options menu.
					if (item == null) {
						final LinearLayout layout = new LinearLayout(frmMain);
						view = layout;
						layout.setOrientation(LinearLayout.VERTICAL);
						LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
						lp.setMargins(p, p, p, 0);
						layout.addView(new TextView(frmMain) {{
							setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
							setText("Initial setup");
						}}, lp);
						layout.addView(new Button(frmMain) {{
							setText("Scan");
							setOnClickListener(new OnClickListener() {
								@Override public void onClick(View v) {
									menuOption("Scan");
								}
							});
						}}, lp);
						layout.addView(new Button(frmMain) {{
							setText("Add controller");
							setOnClickListener(new OnClickListener() {
								@Override public void onClick(View v) {
									menuOption("Manual add");
								}
							});
						}}, lp);
						layout.addView(new Button(frmMain) {{
							setText("Add server");
							setOnClickListener(new OnClickListener() {
								@Override public void onClick(View v) {
									menuOption("Server add");
								}
							});
						}}, lp);
						layout.addView(new Button(frmMain) {{
							setText("Skins");
							setOnClickListener(new OnClickListener() {
								@Override public void onClick(View v) {
									menuOption("Skins");
								}
							});
						}}, lp);
					} else {
						// Only a TextView is recycled; a recycled setup panel is a LinearLayout,
						// so a new TextView is made instead.
						TextView tv = TextView.class.isInstance(convertView) ? (TextView) convertView : null;						
						if (tv == null) {							
							(tv = new TextView(frmMain)).setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
							tv.setPadding(p, p, p, p);
						}
						if (UIController.class.isInstance(item)) {
							final UIController ctrl = (UIController)item;
							tv.setText(Html.fromHtml(ctrl.toHTML()));
						} else if (ClientConfiguration.Server.class.isInstance(item)) {
							final ClientConfiguration.Server srv = (ClientConfiguration.Server)item;
							// Server rows show the name in bold and the user@address pair below
							// it.
							tv.setText(Html.fromHtml("<b>" + srv.getName() + "</b><br>" + srv.user + "@" + srv.remoteAddress));
						} else {
							tv.setText("");
						}
						view = tv;
					}
					return view;
				}
			});
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// Same index mapping as getItem: positions below ctrls.size() are controllers,
					// and the rest are servers.
					Object item = position >= ctrls.size() ? srvs.get(position - ctrls.size()) : ctrls.get(position);
					if (UIController.class.isInstance(item)) {
						openDevice((UIController)item);
					} else if (ClientConfiguration.Server.class.isInstance(item)) {
						openServer((ClientConfiguration.Server)item);
					}
				}
			});
			lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override public boolean onItemLongClick(AdapterView<?> parent, View view, final int position, long id) {
					Object item = position >= ctrls.size() ? srvs.get(position - ctrls.size()) : ctrls.get(position);
					if (UIController.class.isInstance(item)) {
						final UIController ctrl = (UIController)item;
						ArrayList<CharSequence> items = new ArrayList<CharSequence>();
						items.add("View");
						items.add("Admin");
						items.add("Edit");
						items.add("Delete");
						// Config is offered only when a MAC is known, since readConfig and
						// saveConfig address the device by its MAC.
						if (ctrl.mac != null) {
							items.add("Config");
						}
						Popup.show(frmMain, items.toArray(new CharSequence[0]), new AnswerSelected() {
							@Override public void answer(Object o) {
								if (String.class.isInstance(o)) {
									deviceOption(ctrl, o.toString());
								}
							}
						});
					} else if (ClientConfiguration.Server.class.isInstance(item)) {
						final ClientConfiguration.Server srv = (ClientConfiguration.Server)item;
						ArrayList<CharSequence> items = new ArrayList<CharSequence>();
						items.add("Connect");
						items.add("Edit");
						items.add("Delete");						
						Popup.show(frmMain, items.toArray(new CharSequence[0]), srv.getName(), new AnswerSelected() {
							@Override public void answer(Object o) {
								if (String.class.isInstance(o)) {
									serviceOption(srv, o.toString());
								}
							}
						});
					}
					// Returning true consumes the long press, so the normal item click does not
					// also fire.
					return true;
				}
			});
		} catch (Throwable t) {
			alertError(t, true, new IAnswerSelected() {
				@Override
				public boolean answerSelected(Message answer) {
					finish();
					return true;
				}
			});
		}		
	}

	/**
	 * Handles the server popup choices. Delete asks for confirmation first, and Edit works on a
	 * copy, so closing the form without an answer leaves the stored entry unchanged.
	 */
	private void serviceOption(final ClientConfiguration.Server srv, String opt) {
		if ("Delete".equals(opt)) {
			Alert.confirm(this, "Confirmation", "Delete this server connection?", new IAnswerSelected() {
				@Override
				public boolean answerSelected(Message answer) {
					srvs.remove(srv);
					((BaseAdapter)lv.getAdapter()).notifyDataSetChanged();
					return true;
				}
			});
		} else if ("Edit".equals(opt)) {
			final ClientConfiguration.Server edsrv = new ClientConfiguration.Server(srv);
			ServerEditForm.execute(this, edsrv, new AnswerSelected() {
				@Override
				public void answer(Object o, DialogInterface d) {
					for (ClientConfiguration.Server s : srvs) {
						// The new name is checked against every other server. On a clash the
						// dialog stays open and nothing is copied back, which keeps names unique
						// for the by-name lookup in onResume.
						if (s != srv && edsrv.getName().equals(s.name)) {
							Alert.show(frmMain, "Error", "The specified server name already exists");							
							return;
						}
					}
					// Only after the check passes are the edited fields copied into the stored
					// entry, and the dialog is dismissed.
					srv.copyFrom(edsrv);
					((BaseAdapter)lv.getAdapter()).notifyDataSetChanged();
					d.dismiss();
				}
			});
		} else if ("Connect".equals(opt)) {
			openServer(srv);
		}
	}

	private void deviceOption(final UIController ctrl, String opt) {
		if ("View".equals(opt)) {
			openDevice(ctrl);
		} else if ("Admin".equals(opt)) {
			// passwordRequired is transient and reset on load, so the admin password is asked once
			// per controller object per run; a wrong or empty answer does nothing.
			if (ctrl.passwordRequired) {
				new InputQuery(frmMain, "Password", new AnswerSelected() {
					@Override
					public void answer(Object o) {
						Message answer = (Message)o;
						// Compared with a fixed string in the code; a match clears the flag for
						// this controller before opening the admin form.
						if (answer.obj != null && answer.obj.equals("ADMIN_PASSWORD_PLACEHOLDER")) {
							ctrl.passwordRequired = false;
							deviceAdmin(ctrl);
						}
					}
				}, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
			} else {			
				deviceAdmin(ctrl);	
			}
		} else if ("Edit".equals(opt)) {
			// The answer only refreshes the list; the controllers are written to disk with the
			// rest at the next onPause.
			DeviceEditForm.execute(this, ctrl, new AnswerSelected() {
				@Override
				public void answer(Object o) {
					((BaseAdapter)lv.getAdapter()).notifyDataSetChanged();
				}
			});
		} else if ("Delete".equals(opt)) {
			Alert.confirm(this, "Confirmation", "Delete this controller?", new IAnswerSelected() {
				@Override
				public boolean answerSelected(Message answer) {
					// ArrayList.remove uses UIController.equals, so this drops the first
					// controller with the same MAC, or this very object when it has none.
					ctrls.remove(ctrl);
					((BaseAdapter)lv.getAdapter()).notifyDataSetChanged();
					return true;
				}
			});
		} else if ("Config".equals(opt)) {
			// Three steps in sequence: read the configuration over the network, show it in
			// DeviceConfigForm, then save the same DeviceConfig object. The form's dialog is
			// dismissed only when the save reports success, so a failed save leaves it open.
			final TfrmGD14REC rec = this;
			readDeviceConfig(ctrl, new AnswerSelected() {
				@Override public void answer(Object o) {
					final DeviceConfig cfg = (DeviceConfig)o;					
					DeviceConfigForm.execute(rec, ctrl, cfg, new AnswerSelected() {
						@Override public void answer(Object o, final DialogInterface d) {
							saveDeviceConfig(ctrl, cfg, new AnswerSelected() {
								@Override public void answer(Object o) {
									d.dismiss();
								}
							});
						}
					});
				}
			});
		}
	}
	
	/**
	 * Opens one device on a remote server for an intent-launched session. It connects a
	 * ClientThread, waits for its first queue message, authenticates, finds the device by path and
	 * loads its properties. On success it hands the client and device to
	 * ControllersPage.openDevice.
	 */
	protected void openDevice(final ClientConfiguration.Server srv, final String devicePath) {
		final MessageQueue q = new MessageQueue();
		new ProgressThread(frmMain, false, true, new ProgressRunnable() {
			@Override public void run() {
				try {
					progress(1, "Connecting to server");
					ClientConfiguration cfg = new ClientConfiguration(frmMain.getFilesDir(), new Context(Context.TYPE_CLIENT, null));
					// Port 2020 is written onto the stored server entry itself, not onto a copy.
					srv.remotePort = 2020;
					cfg.srv = srv;
					ClientThread c = new ClientThread(cfg, q);
					Device dev;
					try {
						// The first queue message decides the outcome: connect proceeds, cancel
						// closes quietly with no error, and disconnect or any other message
						// becomes an error.
						autocenter.client.Message m = q.getMessage();
						if (m.code == autocenter.client.Message.WM_NOTIFYING) {
							if (m.wparam == autocenter.client.Message.MC_CONNECT) {
								progress(1, "Connected to: " + m.o.toString());
								progress(1, "Version: " + cfg.getVersion());
								progress(1, "Authenticating");
								if (cfg.authenticate()) {
									progress(1, "Loading controllers");
									dev = (Device) cfg.getFromPath(devicePath);
									if (dev != null) {
										dev.loadProperties();
									} else {
										throw new Throwable("Device not found: " + devicePath);
									}
								} else {
									throw new Throwable("Authentication failure");
								}
							} else if (m.wparam == autocenter.client.Message.MC_CANCEL) {
								c.close();
								Thread.sleep(500);
								progress(6);
								return;
							} else if (m.wparam == autocenter.client.Message.MC_DISCONNECT) {
								throw new Throwable(m.o.toString());
							} else {
								throw new Throwable("Unknown message wparam: " + m.wparam);
							}
						} else {
							throw new Throwable("Unknown message code: " + m.code);
						}
					} catch (Throwable t) {
						c.close();
						throw t;
					}
					// On success the client stays open and travels with the device through code
					// 1002.
					Thread.sleep(1000);
					progress(6);
					progress(1002, new Object[] { c, dev });
				} catch (Throwable t) {				
					progress(1001, t);
					progress(6);
				}
			}

			@Override public void customMessage(Message msg) {
				if (msg.arg1 == 1002) {
					Object[] a = (Object[])msg.obj;
					ControllersPage.openDevice(frmMain, (ClientThread)a[0], (Device)a[1]);
				} else if (msg.arg1 == 1001) {
					frmMain.alertError((Throwable)msg.obj, false);
				} else if (msg.arg1 == 7) {
					q.postMessage(autocenter.client.Message.WM_NOTIFYING, autocenter.client.Message.MC_CANCEL);
				}
			}
		});
	}

	/**
	 * Same connection sequence as openDevice(srv, path). After authenticating, it loads the
	 * server's full controller list and each device's properties, then shows a ControllersPage
	 * titled with the server name.
	 */
	protected void openServer(final ClientConfiguration.Server srv) {
		final MessageQueue q = new MessageQueue();
		new ProgressThread(frmMain, false, true, new ProgressRunnable() {
			@Override public void run() {
				try {
					progress(1, "Connecting to server");
					Thread.sleep(300);
					ClientConfiguration cfg = new ClientConfiguration(frmMain.getFilesDir(), new Context(Context.TYPE_CLIENT, null));
					srv.remotePort = 2020;
					cfg.srv = srv;
					ClientThread c = new ClientThread(cfg, q);
					try {
						autocenter.client.Message m = q.getMessage();
						if (m.code == autocenter.client.Message.WM_NOTIFYING) {
							if (m.wparam == autocenter.client.Message.MC_CONNECT) {
								progress(1, "Connected to: " + m.o.toString());
								Thread.sleep(100);
								progress(1, "Version: " + cfg.getVersion());
								Thread.sleep(300);
								progress(1, "Authenticating");
								if (cfg.authenticate()) {
									progress(1, "Loading controllers");
									cfg.ctrls.loadFromNetwork();
									for (Device dev : cfg.ctrls.getList()) {
										dev.loadProperties();
									}
								} else {
									throw new Throwable("Authentication failure");
								}
							} else if (m.wparam == autocenter.client.Message.MC_CANCEL) {
								c.close();
								Thread.sleep(500);
								progress(6);
								return;
							} else if (m.wparam == autocenter.client.Message.MC_DISCONNECT) {
								throw new Throwable(m.o.toString());
							} else {
								throw new Throwable("Unknown message wparam: " + m.wparam);
							}
						} else {
							throw new Throwable("Unknown message code: " + m.code);
						}
					} catch (Throwable t) {
						c.close();
						throw t;
					}
					Thread.sleep(1000);
					progress(6);
					progress(1002, new Object[] { c, cfg });
				} catch (Throwable t) {				
					progress(1001, t);
					progress(6);
				}
			}

			@Override public void customMessage(Message msg) {
				if (msg.arg1 == 1002) {
					Object[] a = (Object[])msg.obj;
					// The configuration carries both the loaded controllers and the server whose
					// name forms the page title.
					ClientConfiguration cfg = (ClientConfiguration)a[1];					
					showForm(new ControllersPage(frmMain, (ClientThread)a[0], cfg.ctrls, cfg.srv.getName() + " controllers"));
				} else if (msg.arg1 == 1001) {
					frmMain.alertError((Throwable)msg.obj, false);
				} else if (msg.arg1 == 7) {
					q.postMessage(autocenter.client.Message.WM_NOTIFYING, autocenter.client.Message.MC_CANCEL);
				}
			}
		});
	}

	/**
	 * Opens a controller through the client script named "Tangra". When the script exists and its
	 * file is present, readVersion runs first, so ctrl.ctrl is set before ClientScriptPage
	 * receives it. Otherwise the script is created if absent and handed to SkinsForm.updateScript,
	 * whose callback calls this method again.
	 */
	private void openDevice(final UIController ctrl) {
		ClientConfiguration cfg = new ClientConfiguration(getFilesDir(), new Context(Context.TYPE_CLIENT, null));
    	ClientScript s = cfg.clientscripts.get("Tangra");
    	if (s != null && s.getFile().exists()) {
    		final ClientScript fs = s;
			readVersion(ctrl, new IAnswerSelected() {
				@Override
				public boolean answerSelected(Message a) {
		    		new ClientScriptPage(frmMain, fs, ctrl.ctrl);
		    		return true;					
				}
			});
    	} else {
    		if (s == null) s = cfg.clientscripts.create(cfg.ctx, "Tangra");
    		final ClientScript fs = s;
    		SkinsForm.updateScript(frmMain, fs, new Runnable() {
				@Override
				public void run() {
					openDevice(ctrl);
				}
			});
    	}
	}

	/**
	 * Reads the configuration on a worker; the DeviceConfig reaches answer through code 1002, and
	 * errors are shown through code 1001.
	 */
	private void readDeviceConfig(final UIController ctrl, final AnswerSelected answer) {
		new ProgressThread(this, false, new ProgressRunnable() {
			@Override public void run() {
				try {
					progress(1, "Reading device configuration");
					Thread.sleep(300);
					DeviceConfig cfg = ctrl.readConfig(getBroadcastAddress());
					progress(6);
					progress(1002, cfg);
				} catch (Throwable t) {				
					progress(1001, t);
					progress(6);
				}
			}

			@Override public void customMessage(Message msg) {
				if (msg.arg1 == 1002) {
					if (answer != null) answer.answer(msg.obj);
				} else if (msg.arg1 == 1001) {
					frmMain.alertError((Throwable)msg.obj, true);
				}
			}
		});
	}

	protected void saveDeviceConfig(final UIController ctrl, final DeviceConfig cfg, final AnswerSelected answer) {
		new ProgressThread(this, false, new ProgressRunnable() {
			@Override public void run() {
				try {
					progress(1, "Saving device configuration");
					Thread.sleep(300);
					// Writes the edited configuration back through a fresh Controller; answer
					// receives "OK" only after this returns without throwing.
					ctrl.saveConfig(getBroadcastAddress(), cfg);
					progress(6);
					progress(1002);
				} catch (Throwable t) {				
					progress(1001, t);
					progress(6);
				}
			}

			@Override public void customMessage(Message msg) {
				if (msg.arg1 == 1002) {
					if (answer != null) answer.answer("OK");
				} else if (msg.arg1 == 1001) {
					frmMain.alertError((Throwable)msg.obj, false);
				}
			}
		});
	}

	/**
	 * Refreshes ctrl.ctrl through readVersion, then picks the admin form by the class it produced.
	 * V3 gets its own form, V2 and the base type share GD14RECAdmin, and any other class is
	 * reported by its simple name.
	 */
	private void deviceAdmin(final UIController ctrl) {
		readVersion(ctrl, new IAnswerSelected() {
			@Override public boolean answerSelected(Message a) {
				if (GD14REC_V3.class.isInstance(ctrl.ctrl)) {
		    		showForm(new GD14REC_V3Admin(frmMain, ctrl));
				} else if (GD14REC_V2.class.isInstance(ctrl.ctrl) || GD14REC.class.isInstance(ctrl.ctrl)) {
		    		showForm(new GD14RECAdmin(frmMain, ctrl));
				} else {
		    		Alert.show(frmMain, "Error", "No suitable version found:\n" + ctrl.ctrl.getClass().getSimpleName());
				}			
				return true;					
			}
		});
	}

	/**
	 * Replaces ctrl.ctrl with a Controller built from the stored address and port using the static
	 * cfg. The found version stays on the dialog for a second before it closes. Any error is
	 * reported as a generic no-connection message, and answer is not called.
	 */
	private void readVersion(final UIController ctrl, final IAnswerSelected answer) {
		new ProgressThread(frmMain, false, new ProgressRunnable() {
			@Override public void run() {
				try {
					progress(1, "Reading device version");
					Thread.sleep(300);
					ctrl.ctrl = Controller.fromAddr(cfg, null, ctrl.addr, ctrl.iPort);
					progress(1, "Found version: " + ctrl.ctrl.getVersion());
					Thread.sleep(1000);
					progress(6);
					progress(1002);
				} catch (Throwable t) {
					progress(1001, t);
					progress(6);
				}
			}

			@Override public void customMessage(Message msg) {
				if (msg.arg1 == 1002) {
					if (answer != null) answer.answerSelected(null);
				} else if (msg.arg1 == 1001) {
					frmMain.alertError(new Throwable("No connection with the selected device"), false);
				}
			}
		});
	}

	@Override
	public View getView() {
		return lv;
	}
	@Override	public boolean show() {
		return true;
	}

	@Override	public boolean close() {
		return true;
	}

	@Override
	public boolean showMenu(Menu menu) {
		menu.add("Scan");
		menu.add("Manual add");
		// Server add appears only after refreshPerms has seen the "client" permission.
		if (clientConnect) {
			menu.add("Server add");
		}
		menu.add("Skins");
		// With a password set, the menu offers Unlock, otherwise Lock; setPass rebuilds the menu,
		// so this flips after each change.
		if (appPass.length() > 0) {
			menu.add("Unlock");
		} else {
			menu.add("Lock");
		}
		menu.add("Test");
		menu.add("Update");
		return true;
	}

	InetAddress getBroadcastAddress() throws Throwable {
		WifiManager wifi = (WifiManager)getSystemService(android.content.Context.WIFI_SERVICE);		
	    DhcpInfo dhcp = wifi.getDhcpInfo();

	    int broadcast = (dhcp.ipAddress & dhcp.netmask) | ~dhcp.netmask;
	    byte[] quads = new byte[4];
	    for (int k = 0; k < 4; k++)
	      quads[k] = (byte) ((broadcast >> k * 8) & 0xFF);
	    return InetAddress.getByAddress(quads);
	}

	/**
	 * Returns the first line of pass.dat, "" when the file is missing, and null when the file is
	 * empty, which onCreate turns into "".
	 */
	private String readPass() throws Throwable {
		File f = new File(getFilesDir(), "pass.dat");
		if (!f.exists()) return "";
		BufferedReader r = new BufferedReader(new FileReader(f));
		try {
			return r.readLine();
		} finally {
			r.close();
		}
	}

	/**
	 * Writing an empty string is how Unlock removes the lock. On API 11 and later the menu is
	 * invalidated, so showMenu runs again and swaps Lock and Unlock.
	 */
	private void setPass(final String s) {
		try {
			new FileWriter(new File(getFilesDir(), "pass.dat")) {{
				write(s);
				close();
			}};
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) invalidateOptionsMenu();
		} catch (Throwable t) {
			alertError(t, false);
		}
	}

	/**
	 * Handles both the options menu and the setup panel's buttons by title. Test sits outside the
	 * else-if chain, but no later branch matches it. Always returns false.
	 */
	@Override	public boolean menuOption(String menu) {		
		if ("Test".equals(menu)) {
			startActivity(new Intent(this, Startup.class));
		}
		if (menu.equals("Lock")) {
			new InputQuery(frmMain, "Password", new AnswerSelected() {
				@Override
				public void answer(Object o) {
					Message answer = (Message)o;
					// A null answer leaves the password unchanged; any non-null text is stored and
					// becomes the new appPass.
					if (answer.obj != null) {
						appPass = answer.obj.toString();
						setPass(appPass);
					}
				}
			}, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		} else if (menu.equals("Unlock")) {
			appPass = "";
			setPass(appPass);
		} else if (menu.equals("Server add")) {
			// The entry joins srvs only from the edit form's answer callback, which also closes
			// the dialog.
			final ClientConfiguration.Server srv = new ClientConfiguration.Server();
			srv.bNew = true;
			ServerEditForm.execute(this, srv, new AnswerSelected() {
				@Override public void answer(Object o, DialogInterface d) {
					srvs.add(srv);
					((BaseAdapter)lv.getAdapter()).notifyDataSetChanged();
					d.dismiss();
				}
			});
		} else if ("Skins".equals(menu)) {
			ClientConfiguration cfg = new ClientConfiguration(getFilesDir(), new Context(Context.TYPE_CLIENT, null));
			SkinsForm.show(this, cfg, new AnswerSelected() {
				@Override public void answer(Object o, DialogInterface d) {
					new ClientScriptPage(frmMain, (ClientScript)o, null);
					d.dismiss();
				}
			});
		} else if (menu.equals("Scan")) {
			searchControllers();
		} else if (menu.equals("Update")) {
			updateCheck();
		} else if (menu.equals("Manual add")) {
			final UIController ctrl = new UIController();
			ctrl.szName = "New device";
			try { ctrl.addr = Inet4Address.getByName("0.0.0.0"); } catch (Throwable t) { }
			DeviceEditForm.execute(this, ctrl, new AnswerSelected() {
				@Override
				public void answer(Object o) {
					// Added only from the edit form's answer callback, and the new row appears
					// after the adapter is notified.
					ctrls.add(ctrl);
					((BaseAdapter)lv.getAdapter()).notifyDataSetChanged();
				}
			});
		}
		return false;
	}

	@Override	public String getCaption() {
		return getText(R.string.app_name).toString();
	}

	@Override	public void shown() {

	}

	/**
	 * Once this activity's form stack is empty, its entry is removed from acts by identity. The
	 * activity finishes only when no other keyed session remains, and the task is moved to the
	 * background in either case.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		if (forms == null || forms.isEmpty()) {
			synchronized (acts) {
				for (Map.Entry<String, Stack<IForm>> e : acts.entrySet()) {
					if (e.getValue() == forms) {
						acts.remove(e.getKey());
						break;
					}
				}
				if (acts.isEmpty()) finish();
			}
			moveTaskToBack(true);
		}
	}

	@Override	public boolean backPressed() {
		return false;
	}

	/**
	 * Two stages: a ProgressThread asks the update server for the version and permission string,
	 * then the syncComplete handler compares versions. When they differ, it offers to download the
	 * new package with a progress dialog and launch the installer.
	 */
	private void updateCheck() {
		try {
			ConnectivityManager cm = (ConnectivityManager) this.getSystemService(frmMain.CONNECTIVITY_SERVICE);
			NetworkInfo ni = cm.getActiveNetworkInfo();
			// Only the negative case acts: without an active, connected network it throws, and the
			// outer catch shows the message.
			if (ni != null && ni.isConnected()) {
			} else {
				throw new Throwable((String)getText(R.string.szNoDataConnection));
			}


			// The Android ID and the Wi-Fi MAC with colons removed are sent with both the version
			// and the download requests; MACNULL, MACNA or SVCNA mark which step could not supply
			// a MAC.
			final String androidid = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
			WifiManager wm = (WifiManager) getSystemService(this.WIFI_SERVICE);
			String twifi;
			if (wm!=null) {
				WifiInfo wi = wm.getConnectionInfo();
				if (wi!=null) {
					twifi = wi.getMacAddress();
					if (twifi==null) {
						twifi = "MACNULL";
					}
				} else {
					twifi = "MACNA";
				}
			} else {
				twifi = "SVCNA";
			}

			final String wifi = twifi.replace(":", "");
			// Filled by the worker as [server version, installed version]. The handler compares
			// only when both are present, so a "cmd-" reply leaves it empty and shows nothing.
			final ArrayList<Float> version = new ArrayList<Float>();
			final Handler syncComplete = new Handler(new Handler.Callback() {
				@SuppressWarnings("deprecation")
				@Override
				public boolean handleMessage(Message msg) {
					try {
						// arg1 1 carries the worker's Throwable, and the success message uses arg1
						// 2.
						if (msg.arg1==1) {
							alertError((Throwable)msg.obj, false);
							return true;
						}
						if (version.size()==2) {
							// Both versions are floats divided by 100, so any difference, newer or
							// older, offers the download; equal values report up to date with two
							// decimals.
							if (version.get(1).equals(version.get(0))==false) {
								AlertDialog alertDialog = new AlertDialog.Builder(frmMain).create();
								alertDialog.setTitle(getText(R.string.szUpdate));
								alertDialog.setMessage(frmMain.getText(R.string.szUpdateFound)+ "\n"+ frmMain.getText(R.string.szUpdateCurrent)+ ": "+ String.format("%.2f", version.get(1))+ "\n"+ frmMain.getText(R.string.szUpdateNew)+ ": "+ String.format("%.2f", version.get(0)));
								alertDialog.setCancelable(false);
								alertDialog.setButton(AlertDialog.BUTTON_NEUTRAL, frmMain.getText(R.string.szDoUpdate), new android.content.DialogInterface.OnClickListener() {
									@SuppressWarnings("deprecation")
									public void onClick(DialogInterface dialog, int which) {
										FileOutputStream f = null;
										(new File(path+ "GD14REC.apk")).delete();
										try {											
											f = frmMain.openFileOutput("update.tmp", android.content.Context.MODE_WORLD_READABLE);
										} catch (Exception ex) {
											Alert.show(frmMain, (String)frmMain.getText(R.string.szError), "Error creating update file\n" + ex.getMessage());
											return;
										}
										final ProgressDialog progress = new ProgressDialog(frmMain);
										progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
										progress.setTitle(frmMain.getText(R.string.szPleaseWait));
										progress.setMessage(frmMain.getText(R.string.szDownloadingUpdate));
										progress.setCancelable(false);
										progress.show();

										// This handler only reacts to arg2 3, closing the progress
										// dialog and showing the error text.
										Client client = new Client(server, server.password, new Handler() {
											@Override
											public void handleMessage(Message msg) {
												if (msg.arg2==3) {
													progress.dismiss();
													Alert.show(frmMain, (String)frmMain.getText(R.string.szError), msg.obj.toString());
												}												
											}
										}, frmMain.getApplicationContext().getResources().openRawResource(R.raw.bemedia));
										// Download messages use arg2 codes: 1 sets the bar
										// maximum, 3001 sets the position, 3 reports an error, and
										// 4 means finished. On 4, update.tmp is renamed and opened
										// through ACTION_VIEW with the package-archive type; 3001
										// is also passed as the last argument here.
										client.process("", "async=getUpdate&androidid="+ androidid+ "&wifimac="+ wifi, f, new Handler() {
											@SuppressWarnings("deprecation")	
											@Override
											public void handleMessage(Message msg) {	
												try {										
													if (msg.arg1==Client.MESSAGE) {
														if (msg.arg2==1) {
															int i = (Integer)msg.obj;
															progress.setMax(i);
														} else if (msg.arg2==3001) {
															int i = (Integer)msg.obj;
															progress.setProgress(i);
														}
														if (msg.arg2==3) {
															progress.dismiss();
															Alert.show(frmMain, (String)frmMain.getText(R.string.szError), msg.obj.toString());
														}
														if (msg.arg2==4) {
															progress.dismiss();
															File f = new File(path+"update.tmp");
															f.renameTo(new File(path+"IAGalluxy.apk"));
															Intent intent = new Intent(Intent.ACTION_VIEW);
															intent.setDataAndType(Uri.fromFile(new File(path+"IAGalluxy.apk")), "application/vnd.android.package-archive");
															frmMain.startActivity(intent);
														}												
													}		        					
												} catch (Exception ex) {
													ex.printStackTrace();	        					
													progress.dismiss();
													Alert.show(frmMain, (String)frmMain.getText(R.string.szError), "Download error: "+ ex.getMessage());
												}						
											}							
										}, 3001);
									}
								});
								alertDialog.setButton(AlertDialog.BUTTON_NEGATIVE, frmMain.getText(R.string.szCancel), new android.content.DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										dialog.dismiss();
										return;
									}
								});
								alertDialog.show();	
							} else {
								Alert.show(frmMain, (String)getText(R.string.szUpdate), "The application is up to date (" + String.format("%.2f", version.get(1)) + ")");
							}
						}
					} catch (Throwable t) {
						frmMain.alertError(t, false);
					}
					return true;
				}
			});
			// Progress codes 2 and 3 with numbers drive the dialog's bars; the outcome always goes
			// to syncComplete rather than through customMessage.
			new ProgressThread(frmMain, true, new ProgressRunnable() {
				@Override 
				public void run() {	
					try {	
						progress(2, 100);
						progress(1, frmMain.getText(R.string.szConnecting));
						final HttpClient client = server.connect(frmMain.getApplicationContext().getResources().openRawResource(R.raw.bemedia));
						progress(3, 10);
						progress(1, frmMain.getText(R.string.szUpdateCheck));
						// The reply is split on ";" keeping trailing empty fields. Field 0 is the
						// version or a "cmd-" command, and field 1, if present, is the permission
						// list. For "215;client", "client" is saved to appperms.dat and applied,
						// and 215 becomes 2.15.
						String[] sz = server.processForString(client, "?async=getVersion&androidid="+ androidid+ "&wifimac="+ wifi).split(";", -1);
						if (sz.length>1) {
							FileOutputStream fout = new FileOutputStream(path+"appperms.dat");							
							try {
								fout.write(sz[1].getBytes());	
							} finally {
								fout.close();
							}
							refreshPerms(sz[1]);
						}
						String szVersion = sz[0];
						if (szVersion.startsWith("cmd-")==false) {									
							PackageInfo p = frmMain.getPackageManager().getPackageInfo(frmMain.getPackageName(), 0);
							// A versionCode of 214 gives 2.14, so against 2.15 the update dialog
							// appears; a non-numeric version throws and is reported through arg1
							// 1.
							version.add((float)(Integer.parseInt(szVersion)/100.0));
							version.add((float)(p.versionCode/100.0));
						}
						progress(2, 100);
						progress(3, 100);
						progress(6);
						Message m = syncComplete.obtainMessage();
						m.obj = szVersion;
						m.arg1 = 2;
						syncComplete.sendMessage(m);							
					} catch (Throwable t) {
						progress(6);	    						    				
						Message m = syncComplete.obtainMessage();
						m.arg1 = 1;
						m.obj = t;
						syncComplete.sendMessage(m);							
					}    					    					
				}
			});				
		} catch (Throwable t) {
			frmMain.alertError(t, false);
		}
	}

	/**
	 * Looks for the exact token "client" in a comma-separated list: "gps,client" turns
	 * clientConnect on, while " client" with a leading space does not. No token turns it off.
	 */
	protected void refreshPerms(String sz) {
		String[] s = sz.split(",");
		for (int i=0; i<s.length; i++) {
			String p = s[i];
			if ("client".equals(p)) {
				clientConnect = true;
			}			
		}
	}

	/**
	 * Discovers controllers by UDP broadcast on port 773 and adds each new one to ctrls through
	 * searchComplete, so the list and adapter change inside the handler rather than on the worker.
	 */
	private void searchControllers() {
		final Handler searchComplete = new Handler(new Handler.Callback() {
			@Override
			public boolean handleMessage(Message msg) {
				// what 1 carries a newly found controller; arg1 1 carries the worker's error.
				if (msg.what == 1) {
					ctrls.add((UIController)msg.obj);
					((BaseAdapter)lv.getAdapter()).notifyDataSetChanged();
				} else if (msg.arg1 == 1) {
					alertError((Throwable)msg.obj, false);
				}
				return true;
			}
		});
		// The worker checks its finds against this copy; the list itself changes on the UI thread.
		final ArrayList<UIController> scanned = new ArrayList<UIController>(ctrls);
		try {
			new ProgressThread(this, false, true, new ProgressRunnable() {
				@Override public void run() {
					try {
						final ProgressThread pt = progressThread;
						progress(1, "Preparing");
						InetAddress broadcast = getBroadcastAddress();
						progress(1, "Scanning for GD controllers");
						DatagramSocket socket = new DatagramSocket();
						socket.setSoTimeout(2000);
						socket.setBroadcast(true);
						String data = "GD Discovery";
						// The probe goes to the subnet broadcast address. It is sent twice up
						// front and again after every 2-second receive timeout.
						DatagramPacket send = new DatagramPacket(data.getBytes(), data.length(), broadcast, 773);
						socket.send(send);
						int i = 0, found = 0, iBad = 0;
						socket.send(send);
						// Stops after 5 timeouts in total, after 5 wrong-length replies in a row,
						// or when stop is set. A valid reply resets the bad count but not the
						// timeout count.
						while (i < 5 && iBad < 5 && ! pt.stop) {
							byte[] buf = new byte[1024];
							DatagramPacket recv = new DatagramPacket(buf, buf.length);
							try {
								if (pt.stop) break;
								socket.receive(recv);
								// A reply must be exactly 10 bytes: 6 of MAC, then 4 of IPv4
								// address. For example, 00 1A 2B 3C 4D 5E C0 A8 01 17 gives MAC
								// 00-1A-2B-3C-4D-5E at 192.168.1.23.
								if (recv.getLength() != 10) {
									iBad++;
									continue;
								}
								iBad = 0;
								final UIController c = new UIController();
								c.mac = new byte[6];
								System.arraycopy(buf, 0, c.mac, 0, 6);
								byte[] ip = new byte[4];
								System.arraycopy(buf, 6, ip, 0, 4);
								c.addr = Inet4Address.getByAddress(ip);
								// Controllers with a MAC already saved or seen earlier in this
								// scan are skipped and not counted, and a known controller found
								// again gets no address update.
								if (!scanned.contains(c)) {
									scanned.add(c);
									searchComplete.sendMessage(searchComplete.obtainMessage(1, c));
								} else {
									continue;
								}
								found++;
								progress(1, "Found " + c.addr.getHostAddress() + "\n(" + c.getMAC() + ")\n\nTotal: " + found + " controllers.");
							} catch (InterruptedIOException e) {
								i++;					
								socket.send(send);
							}
						}
						progress(6);
					} catch (Throwable t) {
						progress(6);
						Message m = searchComplete.obtainMessage();
						m.arg1 = 1;
						m.obj = t;
						searchComplete.sendMessage(m);							
					}
				}
			});
		} catch (Throwable t) {
			alertError(t, false);
		}
	}

	@Override
	public boolean hasTitleBar() {
		return true;
	}	

	@Override
	protected void onNewIntent(Intent intent) {
		// getIntent keeps returning the first intent, so the latest one is kept here for onResume
		// to read.
		this.intent = intent;
		super.onNewIntent(intent);
	}

	/**
	 * Chooses which form stack to show from the intent: device and server extras select
	 * "<device>_<server>", a script extra selects "script_<name>", and otherwise "main". An
	 * existing non-empty stack for the key resumes at its top form; otherwise a new stack is
	 * registered and the session's first form is opened.
	 */
	@Override	protected void onResume() {
		super.onResume();
		if (lltemp==null) {
			lltemp = new LinearLayout(this);
		}	
		String key = "main";
		try { 						
			if (intent == null) intent = getIntent();				
			Bundle extras = intent.getExtras();
			if (extras != null) {
				Object odevice = extras.get("device");
				Object oserver = extras.get("server");
				Object script = extras.get("script");								
				// Both extras must be strings. The server is matched by exact name among the saved
				// servers, and the device is then opened by path on it.
				if (String.class.isInstance(odevice) && String.class.isInstance(oserver)) {
					final String device = (String)odevice;
					final String server = (String)oserver;
					key = device + "_" + server;
					synchronized (acts) {
						if (acts.containsKey(key)) {
							forms = acts.get(key);
							// An existing but empty stack falls through and connects again.
							if (!forms.isEmpty()) {
								showForm(forms.peek());
								return;						
							}
						} else {
							forms = new Stack<IForm>();
							acts.put(key, forms);
						}
					}
					ClientConfiguration.Server srv = null;
					for (ClientConfiguration.Server s : srvs) {
						if (s.getName().equals(server)) {
							srv = s;
							break;
						}
					}					
					if (srv == null) {
						throw new Throwable("Failed to find server: " + server);
					}
					openDevice(srv, device);
				} else if (String.class.isInstance(script)) {
					key = "script_" + script;
					synchronized (acts) {
						if (acts.containsKey(key)) {
							forms = acts.get(key);
							showForm(forms.peek());
							return;						
						} else {
							forms = new Stack<IForm>();
							acts.put(key, forms);
						}
					}
					// The page gets a new ClientScript holding only the client context and the
					// requested name, not one taken from cfg.clientscripts.
					ClientConfiguration cfg = new ClientConfiguration(getFilesDir(), new Context(Context.TYPE_CLIENT, null));
					ClientScript s = new ClientScript();
					s.ctx = cfg.ctx;
					s.szName = script.toString();
					new ClientScriptPage(this, s, null);
				}
				// When forms has been set, as both branches above do, the main-key handling below
				// is skipped.
				if (forms != null) return;
			}
		} catch (Throwable t) {
			alertError(t, true, new IAnswerSelected() {
				@Override public boolean answerSelected(Message answer) {
					finish();
					return true;
				}
			});
		}
		synchronized (acts) {
			if (acts.containsKey(key) && acts.get(key).size() > 0) {
				forms = acts.get(key);
				showForm(forms.peek());
				return;
			} else {
				forms = new Stack<IForm>();
				acts.put(key, forms);
				// The password prompt guards only the main list and only on a fresh stack. A wrong
				// answer sends the task back while the registered stack stays empty, so the next
				// resume prompts again.
				if ("main".equals(key) && ! unlocked) {
					new InputQuery(frmMain, "Password", new AnswerSelected() {
						@Override
						public void answer(Object o) {
							Message answer = (Message)o;
							if (answer.obj != null && answer.obj.equals(appPass)) {
								unlocked = true;
								showForm(frmMain);
							} else {
								moveTaskToBack(true);							
							}
						}
					}, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
					return;
				} else {
					showForm(this);
				}				
			}
		}
		System.out.println("Forms is " + forms);
	}

	@Override public Object getObject(String name) {
		// Only the name "server" is answered, with the update endpoint; every other name gives
		// null.
		return "server".equals(name) ? server : null;
	}
}
