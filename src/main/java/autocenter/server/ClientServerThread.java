/*
 * Serves one client connection on its own receiver thread. Each loop receives a request through
 * the Context, dispatches on its first command byte and writes a single reply. Most commands are
 * delegated to the matching configuration object's netCommand or summary method, which reads and
 * writes the same Context. A failed command replaces any partial reply with an error message. An
 * exception escaping the loop ends the connection: the socket is closed and the paired
 * ClientSenderThread is stopped by pushing the Integer 1.
 */
package autocenter.server;

import autocenter.Version;
import autocenter.base.Configuration;
import autocenter.base.Context;
import autocenter.base.Logger;
import autocenter.base.Network;
import autocenter.security.User;

import java.net.Socket;

import org.w3c.dom.Element;

public class ClientServerThread implements Runnable {

	private Context ctx;
	private int iID;
	
	private Thread t;
	private String host;
	
	private void Log(String sz, Throwable t) {
		String szE = t.getMessage();
		if (szE == null) szE = "NULL";
		Log(sz+": "+szE);
	}
	private void Log(Throwable t) {
		Log("Error", t);
	}
	
	/**
	 * Prefixes each message with the connection id, the logged-in user name ("unknown" before
	 * login) and the host, which stays null until run starts.
	 */
	private void Log(String sz) {
		String user = "unknown";
		if (ctx.user != null) user = ctx.user.getName();
		Logger.Log("Client ["+iID+", "+user+"@"+host+"]: "+sz);
	}
	
	@SuppressWarnings("deprecation")
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
	}
	
	@Override
	public void run() {
		try {
			host = ctx.s.getInetAddress().getHostAddress();
			Log("Connected");
			
			while (true) {
				
					// Each iteration handles one request: receive, then startSend opens the reply
					// that endSend in the finally block closes.
					ctx.receive();
					ctx.startSend();
					try {
						int cmd = ctx.readByte();
						
						if (cmd == Network.CT_INFO) {
							
							// server information request
							if (ctx.readByte() != 1) throw new Exception("Unsupported information request");
							
							// The reply is OK, the version code, the integers 0 to 3, and then
							// four flags of which the first two are true.
							ctx.writeByte(Network.CR_OK);
							ctx.writeString(Version.code);
							
							ctx.writeInt(0);
							ctx.writeInt(1);
							ctx.writeInt(2);
							ctx.writeInt(3);
							
							ctx.writeBoolean(true);
							ctx.writeBoolean(true);
							ctx.writeBoolean(false);
							ctx.writeBoolean(false);
							
						} else if (cmd == Network.CT_AUTHENTICATE) {
							
							// login request
							String username = ctx.readString();
							String password = ctx.readString();
							String version = ctx.readString();
							// OK is written before the credential check, so the login result
							// follows as a second byte: 1 plus the serialized user, or 2 on
							// failure.
							ctx.writeByte(Network.CR_OK);

							Log("User: "+username+", version "+version);
							
							User user = ctx.cfg.users.auth(username, password);
							
							if (user == null) {
								Log("Login failed");
								ctx.writeByte(2);
							} else {
								// Storing the user on the Context makes later log lines show that
								// name.
								ctx.user = user;
								Log("Logged in");
								ctx.writeByte(1);
								user.serialize(ctx.memout);
							}
							
						} else if (cmd == 3) {
							
							// Command 3 saves the configuration, passing a null element.
							ctx.cfg.saveToXML((Element) null);
							ctx.writeByte(Network.CR_OK);
							Log("Configuration saved");
							
						} else if (cmd == Network.CT_LOG) {
							
							ctx.cfg.ctx.log.netCommand(ctx, ctx.cfg.ctx.log);
							
						} else if (cmd == Network.CT_SCRIPTS) {
							
							ctx.cfg.scripts.netCommand(ctx, ctx.cfg.scripts);
							
						} else if (cmd == Network.CT_PERMISSIONS) {
							
							ctx.cfg.perms.netCommand(ctx, ctx.cfg.perms);
							
						} else if (cmd == Network.CT_ZONES) {
							
							ctx.cfg.zones.netCommand(ctx, ctx.cfg.zones);
							
						} else if (cmd == Network.CT_CONTROLLERS) {
							
							ctx.cfg.ctrls.netCommand(ctx, ctx.cfg.ctrls);
							
						} else if (cmd == Network.CT_CONFIG) {
							
							ctx.cfg.netCommand(ctx, null);
							
						} else if (cmd == Network.CT_USERS) {
							
							ctx.cfg.users.netCommand(ctx, ctx.cfg.users);
							
						} else if (cmd == Network.CT_PERSONS) {
							
							ctx.cfg.persons.netCommand(ctx, ctx.cfg.persons);
							
						} else if (cmd == Network.CT_ACGROUPS) {
							
							ctx.cfg.acgroups.netCommand(ctx, ctx.cfg.acgroups);
							
						} else if (cmd == Network.CT_SUMMARY) {
							
							ctx.cfg.getACSummary(ctx);
							
						} else if (cmd == Network.CT_EXTSUMMARY) {
							
							ctx.cfg.getExtACSummary(ctx);
						
						} else if (cmd == Network.CT_SECOVERVIEW) {
							
							ctx.cfg.getSecOverview(ctx);
						
						} else if (cmd == Network.CT_CLIENTSCRIPTS) {
							
							ctx.cfg.clientscripts.netCommand(ctx, ctx.cfg.clientscripts);
							
						} else if (cmd == Network.CT_ENGINESTATS) {
							
							// accepted without any action
							ctx.writeByte(Network.CR_OK);
						} else if (cmd == Network.CT_MODBUS) {
							
							ctx.cfg.getModbusTypes(ctx);
							
						} else {
							
							// Unknown commands throw, so the generic handler below answers with an
							// error naming the code in hex, for example 0x1F.
							throw new Throwable("Unsupported command: "+String.format("0x%02X %s", cmd, Network.commandToString(cmd)));
							
						}
					}
					
					catch (ClientException t) {
						// ClientException messages reach the client unchanged. writeReset discards
						// whatever the failed command had already written before the error reply
						// is built.
						Log("Error: "+t.getClass().getSimpleName()+": "+t);
						ctx.writeReset();
						ctx.writeByte(Network.CR_ERROR_MSG);
						ctx.writeString(t.getMessage());
					}
					
					catch (Throwable t) {
						// Any other error also prints a stack trace, and its class name and text
						// are sent to the client.
						t.printStackTrace();
						Log("Error: "+t.getClass().getSimpleName()+": "+t);
						ctx.writeReset();
						ctx.writeByte(Network.CR_ERROR_MSG);
						ctx.writeString("Error: "+t.getClass().getSimpleName()+": "+t);
					}
					
					finally {
						// Runs on success and failure alike, so a failed command still sends its
						// error reply.
						ctx.endSend(false, true);
					}
				
			}
		}
		
		catch (Throwable t) {
			// Exceptions outside the per-command handlers end the connection. Each cleanup step
			// catches its own errors, so the sender is still stopped.
			Log("Disconnected", t);
			try {
				ctx.lastcmd.close();
			} catch (Throwable t1) {
			}
			try {
				ctx.s.close();
			} catch (Throwable t2) {
				Log("Error closing client socket", t2);
			}
			// The Integer 1 makes the sender thread throw and unregister from its sources.
			ctx.sender.push(1);
		}
	}
	
	/**
	 * ctx.s must be set before the sender is built, because the sender's thread name reads the
	 * socket address and its thread starts at once.
	 */
	public ClientServerThread(Socket s, Configuration cfg, int iID) {
		ctx = new Context(Context.TYPE_SERVER, cfg);
		ctx.s = s;
		ctx.sender = new ClientSenderThread(cfg.ctx.log, ctx, iID);
		this.iID = iID;
		t = new Thread(this, "Receiver: "+ctx.s.getInetAddress());
		t.start();
	}
	
}
