/*
 * Client-side configuration that ties one Context to a remote server, reached either as a plain
 * server login (Server) or as an account with a site (MeterAccount). The constructor marks the
 * context as a client, registers one ClientScript per subfolder of ClientScripts and creates the
 * Scripts set. Each request method builds one message on the context, blocks until the reply
 * arrives and then reads it. When ma is set, it takes precedence over srv for both authentication
 * and the displayed name.
 */
package autocenter.base;

import autocenter.Version;
import autocenter.client.ConnectionThread;
import autocenter.scripting.ClientScript;
import autocenter.scripting.Scripts;
import autocenter.security.User;

import java.io.File;
import java.io.Serializable;

public class ClientConfiguration extends Configuration {
	/**
	 * Connection details for a server; copyFrom copies every field, so the copy constructor yields
	 * a field-by-field duplicate.
	 */
	public static final class Server implements Serializable {
    private static final long serialVersionUID = 1L;
    
		public String remoteAddress;
		public int remotePort;
		public String user;
		public String password;
		public String name = "";
		public boolean bNew = false;

		public Server() {
		}
		
		public Server(Server srv) {
			copyFrom(srv);
		}
		
		public void copyFrom(Server srv) {
			this.remoteAddress = srv.remoteAddress;
			this.remotePort = srv.remotePort;
			this.name = srv.name;
			this.user = srv.user;
			this.password = srv.password;
			this.bNew = srv.bNew;
		}
		
		public String getName() {
			// Falls back to the address when the name is null or empty, e.g. name "" with
			// remoteAddress "host1" gives "host1".
			return (name != null && name.length() != 0) ? name : remoteAddress;
		}
	}
	public static final class MeterAccount implements Serializable {
    private static final long serialVersionUID = 1L;
    
    public String name = "";
		public String user = "";
		public String password = "";
		public String site = "";
		public boolean bNew = false;

		public MeterAccount() {
		}
		
		public MeterAccount(MeterAccount ma) {
			copyFrom(ma);
		}
		
		public void copyFrom(MeterAccount ma) {
			this.name = ma.name;
			this.user = ma.user;
			this.password = ma.password;
			this.site = ma.site;
			this.bNew = ma.bNew;
		}
		
		public String getName() {
			return name;
		}		
		
		/**
		 * Transient, so it is not serialized; a deserialized account starts with null here and its
		 * next attach creates a thread.
		 */
		private transient ConnectionThread connectionThread;

		/**
		 * Keeps the current thread unless there is none or its t is null, in which case a new
		 * ConnectionThread replaces it; the check holds the account lock and then the thread's
		 * notify lock. The listener is registered after the account lock is released.
		 */
		public void attach(ConnectionNotify cn, Object data) {
			synchronized (this) {
				if (connectionThread == null) {
					connectionThread = new ConnectionThread(this);
				} else {
					synchronized (connectionThread.notify) {
						if (connectionThread.t == null) {
							connectionThread = new ConnectionThread(this);
						}
					}
				}
			}
			connectionThread.attach(cn, data);
		}

		public void detach(ConnectionNotify cn, Object data) {
			synchronized (this) {
				if (connectionThread != null) {
					// When the thread's detach returns false, the thread is stopped.
					if (!connectionThread.detach(cn, data)) {
						connectionThread.stop();
					}
				}
			}
		}
	}

	/**
	 * Left null by the constructor; setting it routes authenticate() and getServerName() to the
	 * account instead of srv.
	 */
	public MeterAccount ma;
	public Server srv;

	public ClientConfiguration(File baseFolder, Context ctx) {
		super(baseFolder, ctx);
		
		srv = new Server();

		ctx.iConnectionType = Context.TYPE_CLIENT;
		
		// Client pe setul de scripturi
		File scriptsFolder = new File(baseFolder, "ClientScripts");
		File[] scriptFolders = scriptsFolder.listFiles();
		if (scriptFolders != null) {
			for (File f: scriptFolders) {
				if (f.isDirectory()) {
					ClientScript cs = new ClientScript();
					cs.ctx = ctx;
					cs.szName = f.getName();
					clientscripts.add(cs);
				}
			}
		}

		scripts = new Scripts(ctx, null);
	}
	
	/**
	 * @return Versiunea trimisa de server
	 * @throws Throwable
	 */
	public String getVersion() throws Throwable {
		// The request is just CT_INFO followed by CC_GETVERSION; endSendWaitResponse has already
		// consumed the status byte, so the next field in the reply is the version string.
		ctx.startSend();
		ctx.writeByte(Network.CT_INFO);
		ctx.writeByte(Network.CC_GETVERSION);
		NetResponse r = ctx.endSendWaitResponse(); 

		return r.readString();
	}
	
	public boolean authenticate(String user, String password) throws Throwable {
		return authenticate(user, password, null);
	}
	
	/**
	 * Request layout: a command byte (CT_AUTHENTICATE_WITH_SITE when site is non-null, else
	 * CT_AUTHENTICATE), then user, password and Version.code, with site appended only in the
	 * with-site form.
	 */
	public boolean authenticate(String user, String password, String site) throws Throwable {
		boolean result = false;
		
		ctx.startSend();
		if (site != null) {
			ctx.writeByte(Network.CT_AUTHENTICATE_WITH_SITE);
		} else {
			ctx.writeByte(Network.CT_AUTHENTICATE);
		}
		ctx.writeString(user);
		ctx.writeString(password);
		ctx.writeString(Version.code);
		if (site != null) {
			ctx.writeString(site);
		}

		NetResponse nr = ctx.endSendWaitResponse();
				
		// Reads the byte after the status byte consumed by endSendWaitResponse. A value of 1
		// deserializes the rest of the reply into a new ctx.user; any other value returns false
		// and leaves ctx.user as it was.
		if (nr.readByte() == 1) {
			ctx.user = User.create(User.class, ctx);
			ctx.user.deserialize(nr.mem);
			
			result = true;
		}
		
		return result;
	}

	public boolean authenticate() throws Throwable {
		if (ma != null)
			return authenticate(ma.user, ma.password, ma.site);
		else
			return authenticate(srv.user, srv.password);
	}

	/**
	 * @return Numele serverului sau al contului
	 */
	public String getServerName() {
		if (ma != null)
			return ma.getName();
		return srv.getName();
	}
}
