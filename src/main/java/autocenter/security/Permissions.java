/*
 * A list of Permission objects with network id CT_PERMISSIONS. Every instance starts with the
 * eight built-in permissions that the constructor adds.
 */
package autocenter.security;

import autocenter.base.BaseList;
import autocenter.base.BaseObject;
import autocenter.base.Context;
import autocenter.base.Network;

public class Permissions extends BaseList<Permission> {
	public Permissions(Context ctx, BaseObject parent) {
		super(ctx, new Class[] { Permission.class }, parent, null);
		// The third argument is the internal key; the first two are display text.
		add("Edit controller", "Can create and edit controllers", "ctrl_edit");
		add("Unlock door", "Can unlock doors", "ctrl_unlock");
		add("View reports", "Can view reports", "report_view");
		add("View system log", "Can view system log", "syslog_view");
		add("Edit zones", "Can create and edit zones", "zone_edit");
		add("Edit persons", "Can create and edit persons", "person_edit");
		add("Edit groups", "Can create and edit groups", "group_edit");
		add("Edit users", "Can create and edit program users", "user_edit");
	}

	public void add(String szName, String szDescription, String szInternalName) {
		// Each call creates a new Permission owned by this list and appends it; duplicate keys are
		// not checked.
		Permission p = Permission.create(ctx, this, szName, szDescription,
		        szInternalName);
		add(p);
	}

	@Override
	public int getListNetID() {
		return Network.CT_PERMISSIONS;
	}
}
