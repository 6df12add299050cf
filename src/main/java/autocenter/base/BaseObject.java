/*
 * Base for every object of the configuration tree: each has an id, a context and a parent, and the
 * parent chain yields both its dotted path and its network address. Fields marked XMLPersist are
 * written to and read from XML attributes by reflection, while the byte stream carries only the id
 * unless a subclass adds more. A request reaches netCommand, which reads one code byte and offers
 * it to processCommand before standardCommand. Listeners registered with addNotify receive
 * messages built by getNotifyMessage, and doNotify also reaches the listeners of every list above
 * the object.
 */
package autocenter.base;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.ByteBuffer;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Root of every configuration object: identity, parent link, XML and stream persistence, the
 * network command dispatch and change notification.
 */
public class BaseObject {
	public Context ctx;
	public BaseObject parent;
	public int iID = 0;
	public final ArrayList<INotify> notifyList = new ArrayList<INotify>();
	protected boolean bStarted = false;

	public BaseObject() {
	}

	public BaseObject(Context ctx) {
		this.ctx = ctx;
	}

	public BaseObject(Context ctx, BaseObject parent) {
		this.ctx = ctx;
		this.parent = parent;
	}

	/**
	 * Builds through the no-argument constructor, then sets ctx and parent before init(), so init
	 * runs after the field initialisers and already sees both; any construction failure becomes an
	 * unchecked exception.
	 */
	public static <T extends BaseObject> T create(Class<T> c, Context ctx, BaseObject parent) {
		T r;
		try {
			r = c.getDeclaredConstructor().newInstance();
		} catch (Throwable t) {
			throw new RuntimeException(t);
		}
		r.ctx = ctx;
		r.parent = parent;
		r.init();
		return r;
	}

	public static <T extends BaseObject> T create(Class<T> c, Context ctx) {
		return create(c, ctx, null);
	}

	public int getID() {
		return iID;
	}

	public void setID(int iID) {
		this.iID = iID;
	}

	public boolean isServer() {
		return ctx != null && ctx.isServer();
	}

	public boolean isClient() {
		return ctx != null && ctx.isClient();
	}

	public void Log(String sz) {
		if (ctx != null && ctx.log != null)
			ctx.log.Log(getClass().getSimpleName() + ": " + sz);
		else
			Logger.Log(getClass().getSimpleName() + ": " + sz);
	}

	public void Log(Throwable t) {
		Log(t.getClass().getSimpleName() + ": " + t.getMessage());
	}

	protected void init() {
	}

	public void init(ResultSet rs) throws Throwable {
		iID = rs.getInt("id");
	}

	public void init(Element el) {
		// A missing or empty id attribute leaves the current id.
		String sz = el.getAttribute("id");
		if (sz.length() > 0)
			iID = Integer.parseInt(sz);
		// Only attributes that are present are applied; fields of types other than String, int,
		// long, double and boolean are left alone, and a malformed number aborts with an unchecked
		// exception.
		for (Field f : persistFields()) {
			if (!el.hasAttribute(f.getName()))
				continue;
			String v = el.getAttribute(f.getName());
			try {
				Class<?> t = f.getType();
				if (t == String.class)
					f.set(this, v);
				else if (t == int.class)
					f.setInt(this, Integer.parseInt(v));
				else if (t == long.class)
					f.setLong(this, Long.parseLong(v));
				else if (t == double.class)
					f.setDouble(this, Double.parseDouble(v));
				else if (t == boolean.class)
					f.setBoolean(this, Boolean.parseBoolean(v));
			} catch (Throwable e) {
				throw new RuntimeException(e);
			}
		}
	}

	private ArrayList<Field> persistFields() {
		ArrayList<Field> r = new ArrayList<Field>();
		// Walks from the runtime class up to Object, so subclass fields come before inherited
		// ones; static fields are skipped and non-public ones are made accessible.
		for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass())
			for (Field f : c.getDeclaredFields())
				if (f.isAnnotationPresent(XMLPersist.class) && !Modifier.isStatic(f.getModifiers())) {
					f.setAccessible(true);
					r.add(f);
				}
		return r;
	}

	public void start() {
		bStarted = true;
	}

	public boolean isStarted() {
		return bStarted;
	}

	/** Called after the object was added or changed over the network. */
	public void updated() {
	}

	/** Called after the object was deleted over the network. */
	public void deleted() {
	}

	public void dump() {
		Log(getClass().getSimpleName() + " / " + getID());
	}

	public void copyTo(BaseObject item) {
	}

	public void serialize(MemoryStream mem) {
		mem.writeInt(iID);
	}

	public void deserialize(MemoryStream mem) throws Throwable {
		iID = mem.readInt();
	}

	public Element saveToXML(Element el) {
		return saveToXML(el, true);
	}

	public Element saveToXML(Element el, boolean full) {
		// The tag is the lowercase simple class name, the same name that BaseList.load(Element)
		// and loadFromXML match on.
		Element r = el.getOwnerDocument().createElement(getClass().getSimpleName().toLowerCase());
		el.appendChild(r);
		r.setAttribute("id", "" + iID);
		for (Field f : persistFields()) {
			try {
				// Values are written with toString and null fields are left out; booleans come out
				// as true or false, which init's parseBoolean reads back.
				Object v = f.get(this);
				if (v != null)
					r.setAttribute(f.getName(), v.toString());
			} catch (Throwable e) {
				throw new RuntimeException(e);
			}
		}
		return r;
	}

	public void saveToXML(File f) throws Throwable {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("config");
		doc.appendChild(root);
		saveToXML(root);
		// The whole document is built before the file is opened, and the stream is closed even
		// when writing fails.
		FileOutputStream fout = new FileOutputStream(f);
		try {
			XMLTools.saveToStream(root, fout);
		} finally {
			fout.close();
		}
	}

	public void loadFromXML(File f) throws Throwable {
		Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f).getDocumentElement();
		loadFromXML(root);
	}

	protected void loadFromXML(Element root) {
		// Only the first matching child is read; any further ones are ignored.
		for (Element el : XMLTools.getChildrenByTagName(root, getClass().getSimpleName().toLowerCase())) {
			init(el);
			break;
		}
	}

	public String getPath() {
		return getPath(".");
	}

	public String getPath(String separator) {
		// Ids are joined from the root down, the root's own id included: id 2 under id 1 under a
		// root with id 0 gives 0.1.2.
		return (parent != null ? parent.getPath(separator) + separator : "") + iID;
	}

	public BaseObject getPathItem(String sz) {
		return null;
	}

	public BaseObject getFromPath(String path) {
		BaseObject o = this;
		// Dots and slashes both separate; empty segments from doubled or leading separators are
		// skipped, and the first unknown segment gives null.
		for (String sz : path.split("[./]")) {
			if (sz.length() == 0)
				continue;
			o = o.getPathItem(sz);
			if (o == null)
				return null;
		}
		return o;
	}

	// ////////////////////////////////////////////////////////////////////////
	// Network
	// ////////////////////////////////////////////////////////////////////////

	/** Writes the address of this object: the parent's address, then [2][id]. */
	public void startCommand(MemoryStream mem) {
		// The root writes nothing, and the recursion writes the outermost level first, so the
		// address reads from the root down.
		if (parent != null) {
			parent.startCommand(mem);
			mem.writeByte(Network.CC_ITEMCOMMAND);
			mem.writeInt(iID);
		}
	}

	public void startCommand() {
		startCommand(ctx.memout);
	}

	public NetResponse sendCommand(int cmd) throws Throwable {
		return sendCommand(cmd, true);
	}

	public NetResponse sendCommand(int cmd, boolean wait) throws Throwable {
		ctx.startSend();
		startCommand();
		ctx.writeByte(cmd);
		// Without waiting, the message is sent and null is returned, so callers get no response to
		// read.
		if (wait)
			return ctx.endSendWaitResponse();
		ctx.endSend(true, false, false);
		return null;
	}

	public void loadFromNetwork() throws Throwable {
	}

	public void netCommand(Context ctx, BaseObject src) throws Throwable {
		int cmd = ctx.readByte();
		// processCommand lets a subclass claim the code first; any code it declines goes to the
		// standard codes.
		if (!processCommand(ctx, cmd))
			standardCommand(ctx, cmd);
	}

	protected boolean processCommand(Context ctx, int cmd) throws Throwable {
		return false;
	}

	/** The codes every object answers: 3 (full state, on a client), 12 and 13 (subscribe). */
	protected void standardCommand(Context ctx, int cmd) throws Throwable {
		// An update is applied only on a client; any other code fails the request on the server
		// and is only logged on a client.
		if (cmd == Network.CC_NOTIFY) {
			addNotify(ctx.sender);
			// A list only registers the listener; any other object also sends its full state to it
			// at once.
			if (!BaseList.class.isInstance(this))
				doNotify(ctx.sender);
			ctx.writeByte(Network.CR_OK);
		} else if (cmd == Network.CC_NO_NOTIFY) {
			removeNotify(ctx.sender);
			ctx.writeByte(Network.CR_OK);
		} else if (cmd == Network.CC_UPDATE && ctx.isClient()) {
			deserialize(ctx.memin);
			doNotify(Network.CC_UPDATE);
		} else if (ctx.isServer())
			throw new Throwable("Unsupported command " + cmd + " for " + getClass().getSimpleName());
		else
			Log("Ignored command " + cmd);
	}

	// ////////////////////////////////////////////////////////////////////////
	// Notification
	// ////////////////////////////////////////////////////////////////////////

	/**
	 * Registers a listener once. On a client the first listener subscribes this object at the
	 * server (command 12), so that its changes are pushed.
	 */
	public void addNotify(INotify n) throws Throwable {
		if (n == null)
			return;
		boolean first;
		synchronized (notifyList) {
			// A listener already present is ignored, so each is registered once.
			if (notifyList.contains(n))
				return;
			first = notifyList.isEmpty();
			notifyList.add(n);
		}
		n.added(this);
		// Only the first listener of a client-side object subscribes at the server; added() is
		// called outside the lock.
		if (first && isClient() && ctx.s != null)
			sendCommand(Network.CC_NOTIFY);
	}

	public void removeNotify(INotify n) {
		boolean last;
		synchronized (notifyList) {
			if (!notifyList.remove(n))
				return;
			last = notifyList.isEmpty();
		}
		// When the last listener leaves, the client unsubscribes without waiting for a reply; a
		// failure there is only logged.
		if (last && isClient() && ctx.s != null)
			try {
				sendCommand(Network.CC_NO_NOTIFY, false);
			} catch (Throwable t) {
				Log(t);
			}
	}

	public MemoryStream getNotifyMessage(int cmd) throws Throwable {
		MemoryStream m = new MemoryStream();
		startCommand(m);
		m.writeByte(cmd);
		// Only the update message carries the serialized state; other codes send the address and
		// code alone.
		if (cmd == Network.CC_UPDATE)
			serialize(m);
		return m;
	}

	/** Sends message cmd to one listener, which is dropped when it refuses it. */
	public void doNotify(int cmd, INotify n) {
		try {
			ByteBuffer buf = getNotifyMessage(cmd).buf;
			// A false return from the listener unregisters it from this object.
			if (!n.notify(this, buf))
				removeNotify(n);
		} catch (Throwable t) {
			Log(t);
		}
	}

	/** Sends the full state to a new listener. */
	public void doNotify(INotify n) {
		doNotify(Network.CC_UPDATE, n);
	}

	/** Sends message cmd to the listeners of this object and of the lists above it. */
	public void doNotify(int cmd) {
		LinkedHashSet<INotify> all = new LinkedHashSet<INotify>();
		// Collects the listeners of this object and of each list ancestor, skipping ancestors that
		// aren't lists; the set drops duplicates, so a listener on several levels gets one
		// message, in order from this object upward.
		for (BaseObject o = this; o != null; o = o.parent)
			if (o == this || BaseList.class.isInstance(o))
				synchronized (o.notifyList) {
					all.addAll(o.notifyList);
				}
		for (INotify n : all)
			doNotify(cmd, n);
	}

	public void notifyChange(int cmd) {
		doNotify(cmd);
	}
}
