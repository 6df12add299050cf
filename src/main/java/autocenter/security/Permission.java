/*
 * A permission record with a display name, a description and an internal key, sent over the
 * network with the base fields. create() builds one attached to a Permissions list.
 */
package autocenter.security;

import autocenter.base.BaseObject;
import autocenter.base.Context;
import autocenter.base.MemoryStream;

public class Permission extends BaseObject {
	private String	szName			= "";
	private String	szDescription	= "";
	private String	szInternalName	= "";

	@Override
	public void serialize(MemoryStream mem) {
		// deserialize must read the fields in exactly this order: base fields, name, description,
		// internal name.
		super.serialize(mem);
		mem.writeString(szName);
		mem.writeString(szDescription);
		mem.writeString(szInternalName);
	}

	@Override
	public void deserialize(MemoryStream mem) throws Throwable {
		super.deserialize(mem);
		szName = mem.readString();
		szDescription = mem.readString();
		szInternalName = mem.readString();
	}

	public void setName(String value) {
		this.szName = value;
	}

	public String getName() {
		return szName;
	}

	public void setDescription(String value) {
		this.szDescription = value;
	}

	public String getDescription() {
		return szDescription;
	}

	public String getInternalName() {
		return szInternalName;
	}

	public void setInternalName(String value) {
		szInternalName = value;
	}

	public static Permission create(Context ctx, Permissions list, String szName, String szDescription, String szInternalName) {
		// The base factory builds and attaches the object; the three fields are then set directly,
		// without the setters.
		Permission r = create(Permission.class, ctx, list);
		r.szName = szName;
		r.szDescription = szDescription;
		r.szInternalName = szInternalName;
		return r;
	}
}
