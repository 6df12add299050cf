/*
 * Keeps a named list of Property items, in which a name occurs at most once. New items are created
 * through a static-style create(Class, Context) method, looked up by reflection on the first
 * registered item type. Both deserialize and add build an item first and then either merge it into
 * an existing entry of the same name or append it.
 */
package autocenter.base;

public class Properties<E extends Property> extends NamedList<E> {
  //////////////////////////////////////////////////////////////////////////
  // Constructor
  //////////////////////////////////////////////////////////////////////////
  protected Properties(
    Context ctx,
    Class<? extends Property> [] itemTypes,
    BaseObject parent) {
    super(
      ctx,
      itemTypes,
      parent, null);
  }

  //////////////////////////////////////////////////////////////////////////
  // Constructor
  //////////////////////////////////////////////////////////////////////////
  public Properties(
    Context ctx,
    BaseObject parent
  ) {
    // Registers plain Property as the only item type, so itemTypes[0] is Property.class.
    super(ctx, new Class [] {Property.class}, parent, null);
  }

  ////////////////////////////////////////////////////////////////////////////
  // getListNetID
  ////////////////////////////////////////////////////////////////////////////
  public int getListNetID() {
    return 0; // Property list does not have Net ID
  }

  ////////////////////////////////////////////////////////////////////////////
  // deserialize
  ////////////////////////////////////////////////////////////////////////////
  public void deserialize(MemoryStream mem) {
    // The stream gives a count first and then that many serialized properties. A count of zero or
    // less reads nothing further.
    int n = mem.readInt();
    for(int i = 0; i < n; i++) {
      Property p;
      try {
        // Any failure to find or call create is rethrown unchecked. Properties read before the
        // failure stay in the list, and the stream is left partly consumed.
        p = (Property)itemTypes[0].
          getMethod("create", Class.class, Context.class).invoke(itemTypes[0], itemTypes[0], ctx);
        p.parent = this;
      } catch(Throwable t) {
        throw new RuntimeException(t);
      }
      p.deserialize(mem);

      // If the name already exists, the new item is copied onto the existing entry and then
      // dropped. The list size and the existing object stay the same, so a duplicate name in the
      // stream merges into the earlier entry.
      Property ep = get(p.getName());
      if(ep != null) {
        p.copyTo(ep);
      } else {
        add((E)p);
      }
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  // add
  ////////////////////////////////////////////////////////////////////////////
  public void add(String name, String defaultV) {
    // With no separate value given, the value starts out equal to the default.
    add(name, defaultV, defaultV);
  }

  ////////////////////////////////////////////////////////////////////////////
  // add
  ////////////////////////////////////////////////////////////////////////////
  public void add(String name, String defaultV, String value) {
    Property p;
    try {
      p = (Property)itemTypes[0].
        getMethod("create", Class.class, Context.class).invoke(itemTypes[0], itemTypes[0], ctx);
      p.parent = this;
    } catch(Throwable t) {
      throw new RuntimeException(t);
    }
    p.setName(name);
    p.setValue(value);
    p.setDefaultValue(defaultV);

    // Uses the same merge rule as deserialize: an existing name is overwritten in place rather
    // than added twice.
    Property ep = get(p.getName());
    if(ep != null) {
      p.copyTo(ep);
    } else {
      add((E)p);
    }
  }

  ////////////////////////////////////////////////////////////////////////////
  // getValue
  ////////////////////////////////////////////////////////////////////////////
  public String getValue(String szName) {
    Property o = get(szName);
    // A missing name yields "" instead of null.
    return o == null ? "" : o.value;
  }
};
