/*
 * Keeps an ordered, lock-guarded list of child objects whose classes come from itemTypes, and
 * moves that list between XML, database rows, byte streams and the network. Items enter through
 * add, which numbers items without an id and adopts items without a parent; the loaders and the
 * update command go through it. The list's network address is its parent's address plus the byte
 * from getListNetID. Incoming list commands reach standardCommand, which answers the full list,
 * forwards an item's command, adds or updates, or deletes and then tells the events object and the
 * remove listeners.
 */
package autocenter.base;

import autocenter.db.Database;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * A list of objects of the types in itemTypes. It loads and saves its items (XML, database,
 * stream) and answers the list commands: 1 all items, 2 an item's command, 3 add or update,
 * 4 delete.
 */
public class BaseList<T extends BaseObject> extends BaseObject {
	/**
	 * Reads and writes here happen under this list's own lock; getList hands out a copy for
	 * iteration outside it.
	 */
	public ArrayList<T> items = new ArrayList<T>();
	/**
	 * Order matters: index 0 is the type used for database rows and stream input, and an item's
	 * index is the type byte in the full-list reply and in the update command.
	 */
	public Class<?>[] itemTypes;
	public IListEvents events;
	/**
	 * When set, the update command only links in objects that this source already holds, looked up
	 * by id, instead of building new ones.
	 */
	public BaseList<? extends BaseObject> sourceList;
	private final ArrayList<IEvent> removeListeners = new ArrayList<IEvent>();

	public BaseList(Context ctx, Class<?>[] itemTypes, BaseObject parent, BaseList<? extends BaseObject> sourceList) {
		super(ctx, parent);
		this.itemTypes = itemTypes;
		this.sourceList = sourceList;
		init();
	}

	/** Inserts o; it gets the next free id when it has none, and this list as parent when it has none. */
	public void add(T o) {
		synchronized (items) {
			if (o.parent == null)
				o.parent = this;
			// An id of zero or below counts as none: the new id is one above the highest present,
			// so ids 1, 2 and 5 give 6, and an empty list gives 1.
			if (o.iID <= 0) {
				int max = 0;
				for (T i : items)
					max = Math.max(max, i.iID);
				o.iID = max + 1;
			}
			items.add(o);
		}
	}

	public T getByID(int iID) {
		return findItem(iID);
	}

	private T findItem(int iID) {
		synchronized (items) {
			for (T o : items)
				if (o.iID == iID)
					return o;
		}
		return null;
	}

	/** The items of this list whose ids are in list. */
	public BaseList<T> getByIDs(BaseList<? extends BaseObject> list) {
		// The result shares the item objects with this list, has no parent and no source list, and
		// follows the order of the ids in list; ids without a match are skipped.
		BaseList<T> r = new BaseList<T>(ctx, itemTypes, null, null);
		synchronized (list.items) {
			for (BaseObject b : list.items) {
				T o = findItem(b.iID);
				if (o != null)
					r.items.add(o);
			}
		}
		return r;
	}

	public ArrayList<T> getList() {
		synchronized (items) {
			// A snapshot: later changes to the list don't reach it, and callers may iterate it
			// without holding the lock.
			return new ArrayList<T>(items);
		}
	}

	public void addRemoveListener(IEvent e) {
		synchronized (removeListeners) {
			removeListeners.add(e);
		}
	}

	public int getListNetID() {
		return 0;
	}

	public String getQuery() {
		return null;
	}

	@Override
	public BaseObject getPathItem(String sz) {
		try {
			return getByID(Integer.parseInt(sz));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	@Override
	public void startCommand(MemoryStream mem) {
		// Unlike an item, a list adds no [2][id] pair; its address is the parent's address plus
		// one list byte.
		if (parent != null)
			parent.startCommand(mem);
		mem.writeByte(getListNetID());
	}

	@Override
	public void start() {
		super.start();
		for (T o : getList())
			o.start();
	}

	@Override
	public void dump() {
		for (T o : getList())
			o.dump();
	}

	// ////////////////////////////////////////////////////////////////////////
	// Loading and saving
	// ////////////////////////////////////////////////////////////////////////

	private Method factory(Class<?> source) {
		try {
			// Looks for a public static init(Class, Context, BaseObject, source) on the first item
			// type; when found, the loaders let it build each item, and a null result adds
			// nothing.
			Method m = itemTypes[0].getMethod("init", Class.class, Context.class, BaseObject.class, source);
			return Modifier.isStatic(m.getModifiers()) ? m : null;
		} catch (NoSuchMethodException e) {
			return null;
		}
	}

	@SuppressWarnings("unchecked")
	public void load(Database db) throws Throwable {
		// Each row becomes one item, through the static factory or through create and init(rs);
		// add then keeps the row's id when it is positive.
		ResultSet rs = db.addHigh(getQuery(), true).result;
		Method m = factory(ResultSet.class);
		while (rs.next()) {
			T o;
			if (m != null)
				o = (T) m.invoke(null, itemTypes[0], ctx, this, rs);
			else {
				o = (T) create((Class<? extends BaseObject>) itemTypes[0], ctx, this);
				o.init(rs);
			}
			if (o != null)
				add(o);
		}
	}

	private String tagName() {
		return getClass().getSimpleName().toLowerCase();
	}

	private Element wrapper(Element el) {
		for (Element w : XMLTools.getChildrenByTagName(el, tagName()))
			return w;
		return null;
	}

	private static ArrayList<Element> children(Element el) {
		ArrayList<Element> r = new ArrayList<Element>();
		for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
				r.add((Element) n);
		return r;
	}

	@SuppressWarnings("unchecked")
	public void load(Element el) {
		Element w = wrapper(el);
		if (w == null)
			return;
		Method m = factory(Element.class);
		// Without a factory, each child's tag is matched against the lowercase simple names of
		// itemTypes and the first match wins, so an onoffinput tag builds the type named
		// OnOffInput.
		for (Element item : children(w)) {
			T o = null;
			try {
				if (m != null)
					o = (T) m.invoke(null, itemTypes[0], ctx, this, item);
				else
					for (Class<?> c : itemTypes)
						if (c.getSimpleName().toLowerCase().equals(item.getTagName())) {
							o = (T) create((Class<? extends BaseObject>) c, ctx, this);
							o.init(item);
							break;
						}
			} catch (Throwable t) {
				throw new RuntimeException(t);
			}
			if (o != null)
				add(o);
			else
				Log("Unknown item: " + item.getTagName());
		}
	}

	/** Loads the ids saved under el and adds the objects of source that hold them. */
	@SuppressWarnings("unchecked")
	public void load(Element el, BaseList<? extends BaseObject> source) {
		Element w = wrapper(el);
		if (w == null)
			return;
		for (Element item : children(w)) {
			// Each child needs a numeric id attribute; ids that source doesn't hold are skipped,
			// and the objects found are shared with source, keeping their parent.
			BaseObject o = source.getByID(Integer.parseInt(item.getAttribute("id")));
			if (o != null)
				add((T) o);
		}
	}

	@Override
	protected void loadFromXML(Element root) {
		load(root);
	}

	@Override
	public Element saveToXML(Element el, boolean full) {
		// An earlier wrapper of the same name is removed first, so saving into the same element
		// twice leaves one copy.
		XMLTools.removeElements(el, tagName());
		Element w = el.getOwnerDocument().createElement(tagName());
		el.appendChild(w);
		for (T o : getList())
			o.saveToXML(w, full);
		return w;
	}

	@Override
	public void serialize(MemoryStream mem) {
		synchronized (items) {
			// A count followed by each item's own form, with no type byte; deserialize rebuilds
			// every item as the first item type.
			mem.writeInt(items.size());
			for (T o : items)
				o.serialize(mem);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void deserialize(MemoryStream mem) throws Throwable {
		int n = mem.readInt();
		synchronized (items) {
			items.clear();
			for (int i = 0; i < n; i++) {
				T o = (T) create((Class<? extends BaseObject>) itemTypes[0], ctx, this);
				o.deserialize(mem);
				add(o);
			}
		}
	}

	// ////////////////////////////////////////////////////////////////////////
	// Network
	// ////////////////////////////////////////////////////////////////////////

	private int typeIndex(BaseObject o) {
		// Walks up from the object's class, so an instance of a subclass of a listed type gets
		// that type's index; a class with no listed ancestor gets 0.
		for (Class<?> c = o.getClass(); c != null; c = c.getSuperclass())
			for (int i = 0; i < itemTypes.length; i++)
				if (itemTypes[i] == c)
					return i;
		return 0;
	}

	private static int peekID(MemoryStream mem) {
		// Reads the next int and puts the position back, so deserialize reads the same id again as
		// part of the object.
		int pos = mem.buf.position();
		int id = mem.readInt();
		mem.buf.position(pos);
		return id;
	}

	/** Reloads the items from the server, keeping the objects (and their listeners) by id. */
	@Override
	@SuppressWarnings("unchecked")
	public void loadFromNetwork() throws Throwable {
		MemoryStream mem = sendCommand(Network.CC_RECVALL).mem;
		int n = mem.readInt();
		ArrayList<T> list = new ArrayList<T>();
		for (int i = 0; i < n; i++) {
			Class<? extends BaseObject> c = (Class<? extends BaseObject>) itemTypes[mem.readByte()];
			T o = findItem(peekID(mem));
			// An existing object is reused only when its id and exact class match and it wasn't
			// already taken in this pass; otherwise a new one is built, so a repeated id gets two
			// objects. Items missing from the reply are dropped by the swap below.
			if (o == null || o.getClass() != c || list.contains(o))
				o = (T) create(c, ctx, this);
			o.deserialize(mem);
			list.add(o);
		}
		synchronized (items) {
			items.clear();
			items.addAll(list);
		}
	}

	@Override
	protected boolean processCommand(Context ctx, int cmd) {
		return false;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void standardCommand(Context ctx, int cmd) throws Throwable {
		if (cmd == Network.CC_RECVALL) {
			ctx.writeByte(Network.CR_OK);
			synchronized (items) {
				ctx.writeInt(items.size());
				for (T o : items) {
					ctx.writeByte(typeIndex(o));
					o.serialize(ctx.memout);
				}
			}
		} else if (cmd == Network.CC_ITEMCOMMAND) {
			int id = ctx.readInt();
			T o = findItem(id);
			if (o != null)
				o.netCommand(ctx, this);
			else if (ctx.isServer())
				throw new Throwable("Item not found: " + id);
		} else if (cmd == Network.CC_UPDATE) {
			// The type byte is consumed in every branch, so the stream stays aligned even where
			// the class goes unused.
			Class<? extends BaseObject> c = (Class<? extends BaseObject>) itemTypes[ctx.readByte()];
			int id = peekID(ctx.memin);
			T o = findItem(id);
			// With a source list, an item already listed is left as it is and only the reply is
			// written; a new id is linked in from the source, never built.
			if (sourceList != null) {
				if (o == null) {
					o = (T) sourceList.getByID(id);
					if (o == null)
						throw new Throwable("Item not found: " + id);
					if (events != null)
						events.onAdd(o);
					add(o);
					o.updated();
				}
			} else if (o != null) {
				o.deserialize(ctx.memin);
				if (events != null)
					events.onUpdate(o);
				o.updated();
			} else {
				// The new object takes the sent fields, then its id is cleared so add gives it the
				// next free one, which is the id the reply returns.
				o = (T) create(c, ctx, this);
				o.deserialize(ctx.memin);
				o.iID = 0;
				if (events != null)
					events.onAdd(o);
				add(o);
				o.updated();
			}
			ctx.writeByte(Network.CR_OK);
			ctx.writeInt(o.iID);
		} else if (cmd == Network.CC_DELETE) {
			int id = ctx.readInt();
			T o = findItem(id);
			if (o == null)
				throw new Throwable("Item not found: " + id);
			// Order: events see the item while it is still listed, then it leaves the list, then
			// deleted() and the remove listeners run.
			if (events != null)
				events.onRemove(o);
			synchronized (items) {
				items.remove(o);
			}
			o.deleted();
			ArrayList<IEvent> l;
			synchronized (removeListeners) {
				// Listeners are copied under the lock and called outside it, so a listener may add
				// or remove listeners.
				l = new ArrayList<IEvent>(removeListeners);
			}
			for (IEvent e : l)
				e.onEvent(o);
			ctx.writeByte(Network.CR_OK);
		} else
			super.standardCommand(ctx, cmd);
	}
}
