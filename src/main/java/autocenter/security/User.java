/*
 * A program user with a display name, a login name, a plain password, a salted MD5 hash, a type
 * and a permission list. Serialization writes permission IDs, and deserialization resolves them
 * against ctx.cfg.perms. auth() compares the plain password when one is stored and the hash
 * otherwise.
 */
package autocenter.security;

import autocenter.base.BaseObject;
import autocenter.base.Context;
import autocenter.base.Logger;
import autocenter.base.MemoryStream;
import autocenter.base.Network;
import autocenter.base.XMLPersist;

import java.security.MessageDigest;
import java.sql.ResultSet;

public class User extends BaseObject {
	/**
	 * Created in init(), which must run before addPermissions, serialize or deserialize use it.
	 */
	private Permissions	permissions;
	@XMLPersist
	private String		szName		= "";
	@XMLPersist
	private String		szUsername	= "";
	private String		szPassword	= "";
	@XMLPersist
	private String		szHash		= "";
	private int			iType		= 0;

	/**
	 * Copies references from the source list while holding its lock; entries already present are
	 * added again.
	 */
	public void addPermissions(Permissions permissions) {
		synchronized (permissions) {
			for (int i = 0; i < permissions.items.size(); i++) {
				this.permissions.add(permissions.items.get(i));
			}
		}
	}

	public String getName() {
		return szName;
	}

	public String getUsername() {
		return szUsername;
	}

	@Override
	public void serialize(MemoryStream mem) {
		super.serialize(mem);
		mem.writeString(szName);
		mem.writeString(szUsername);
		// The server sends no password to its clients; a client sends the one it sets.
		mem.writeString(isServer() ? "" : szPassword);
		mem.writeInt(iType);
		synchronized (permissions) {
			// The count comes first so deserialize knows how many IDs follow.
			mem.writeInt(permissions.items.size());
			for (int i = 0; i < permissions.items.size(); i++)
				mem.writeInt(permissions.items.get(i).getID());
		}
	}

	@Override
	public void deserialize(MemoryStream mem) throws Throwable {
		super.deserialize(mem);
		szName = mem.readString();
		szUsername = mem.readString();
		// Goes through setPassword so the hash is recomputed from the received value, even an
		// empty one.
		setPassword(mem.readString());
		iType = mem.readInt();
		synchronized (permissions) {
			// The list is rebuilt from scratch; IDs with no matching permission in ctx.cfg.perms
			// are dropped.
			permissions.items.clear();
			int n = mem.readInt();
			for (int i = 0; i < n; i++) {
				int permid = mem.readInt();
				Permission p = ctx.cfg.perms.getByID(permid);
				if (p != null)
					permissions.items.add(p);
			}
		}
	}

	public static User create(Context ctx, Users list, String szName, String szUsername, String szPassword) {
		User r = create(User.class, ctx, list);
		r.szName = szName;
		r.szUsername = szUsername;
		r.setPassword(szPassword);
		return r;
	}

	/**
	 * The hash is the MD5 of the password wrapped between two fixed strings, rendered by
	 * Logger.DumpBuf with an empty separator; if hashing fails, the old hash stays.
	 */
	private void setPassword(String szPassword) {
		this.szPassword = szPassword;
		try {
			szHash = Logger.DumpBuf(MessageDigest.getInstance("MD5")
			        .digest(("52863" + szPassword + "93245").getBytes()), "");
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public String getPassword() {
		return szPassword;
	}

	@Override
	public void init() {
		super.init();
		permissions = new Permissions(ctx, this);
	}

	@Override
	public void init(ResultSet rs) throws Throwable {
		super.init(rs);
		szName = rs.getString("name");
		szUsername = rs.getString("username");
		// The database row sets the plain password directly, leaving szHash untouched.
		szPassword = rs.getString("password");
	}

	@Override
	public boolean processCommand(Context ctx, int cmd) throws Throwable {
		boolean r = true;
		if (!super.processCommand(ctx, cmd)) {
			switch (cmd) {
			// Reached only when the base class did not handle the command; any other unhandled
			// command returns false.
			case 0x1a:
				ctx.writeByte(Network.CR_OK);
				break;
			default:
				r = false;
			}
		}
		return r;
	}

	public boolean auth(String szUsername, String szPassword) {
		boolean r = true;
		// Without a stored plain password, compare against the salted MD5 hash
		if (!"".equals(this.szPassword)) {
			// Both names must match exactly, and comparison is case-sensitive.
			if (!this.szUsername.equals(szUsername) || !this.szPassword.equals(szPassword))
				r = false;
		} else {
			try {
				// This uses the same salted digest as setPassword, so a correct password
				// reproduces szHash.
				String sz = Logger.DumpBuf(
						MessageDigest.getInstance("MD5").digest(
								("52863" + szPassword + "93245").getBytes()),
						"");

				if (!this.szUsername.equals(szUsername)
						|| !this.szHash.equals(sz))
					r = false;
			} catch (Throwable t) {
				// A digest failure counts as a rejected login.
				r = false;
			}
		}

		return r;
	}
}
