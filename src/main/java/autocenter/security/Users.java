/*
 * Holds the user list with network id CT_USERS, loaded by the SQL query from ac_users. It
 * authenticates a login by name and password.
 */
package autocenter.security;

import autocenter.base.BaseList;
import autocenter.base.BaseObject;
import autocenter.base.Context;
import autocenter.base.Network;

public class Users extends BaseList<User> {
	public Users(Context ctx, BaseObject parent) {
		super(ctx, new Class[] { User.class }, parent, null);
	}

	@Override
	public int getListNetID() {
		return Network.CT_USERS;
	}

	@Override
	public String getQuery() {
		return "SELECT u.id, u.name, u.username, u.password\n"
				+ "FROM ac_users u";
	}

	public User auth(String szUsername, String szPassword) {
		User r = null;
		// With no users loaded, an admin/admin user holding every permission from ctx.cfg.perms is
		// created and tried first.
		if (items.size() == 0) {
			r = User.create(ctx, this, "admin", "admin", "admin");
			r.addPermissions(ctx.cfg.perms);
			if (!r.auth(szUsername, szPassword)) {
				r = null;
			}
		}
		if (r == null) {
			// This is a linear scan in list order, and the first user whose credentials match is
			// returned; null means no match.
			for (User u : items) {
				if (u.auth(szUsername, szPassword)) {
					r = u;
					break;
				}
			}
		}
		return r;
	}

}
