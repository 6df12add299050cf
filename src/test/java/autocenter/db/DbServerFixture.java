package autocenter.db;

import autocenter.accesscontrol.ACPeriod;
import autocenter.base.ClientConfiguration;
import autocenter.base.Context;
import autocenter.base.MemoryStream;
import autocenter.base.ServerConfiguration;
import autocenter.client.ClientThread;
import autocenter.client.MessageQueue;
import autocenter.devices.Device;
import autocenter.server.ListenerThread;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Test helper: a server on a new base folder (mode "db", "acdb" or "" for XML; the database modes
 * start from a fresh schema in MariaDB's autocenter_test), its client listener on 2020 and a
 * client connected to it.
 */
public class DbServerFixture
{
	public static final String URL = "jdbc:mysql://127.0.0.1:3306/autocenter_test?sessionVariables=sql_auto_is_null=1";
	public final File dir;
	public ServerConfiguration cfg;
	private ListenerThread l;
	private ClientThread t;
	Context c;

	public DbServerFixture(String mode) throws Throwable
	{
		dir = Files.createTempDirectory("ac").toFile();
		String db = mode.isEmpty() ? "" : "<" + mode + "><option name='usedb' value='-1'/><option name='jconnectionstring' value='" + URL
				+ "'/><option name='user' value='autocenter'/><option name='password' value='autocenter'/></" + mode + ">";
		Files.writeString(new File(dir, "config.xml").toPath(), "<config>" + db + "</config>");
		if (!mode.isEmpty())
			try (Connection con = DriverManager.getConnection(URL + "&allowMultiQueries=true", "autocenter", "autocenter");
					Statement st = con.createStatement())
			{
				st.execute("SET FOREIGN_KEY_CHECKS = 0; DROP TABLE IF EXISTS ac_users, ac_groups, ac_zones, ac_persons, ac_personcards, "
						+ "ac_persongroups, ac_controllers, ac_inoutproperties, ac_personaccess, ac_groupaccess, ac_log; SET FOREIGN_KEY_CHECKS = 1");
				st.execute(new String(getClass().getResourceAsStream("/autocenter/db/schema.sql").readAllBytes()));
			}
		cfg = new ServerConfiguration(dir, new Context(Context.TYPE_SERVER, null));
		cfg.start();
		l = new ListenerThread(cfg);
		ClientConfiguration cc = new ClientConfiguration(dir, new Context(Context.TYPE_CLIENT, null));
		cc.srv.remoteAddress = "127.0.0.1";
		cc.srv.remotePort = 2020;
		c = cc.ctx;
		t = new ClientThread(cc, new MessageQueue());
		while (c.s == null)
			Thread.sleep(20);
	}

	/** Sends a request and returns the reply after its status byte: Integer = byte, Long = int. */
	public MemoryStream call(Object... v) throws Throwable
	{
		c.startSend();
		for (Object o : v)
			if (o instanceof Integer)
				c.writeByte((Integer)o);
			else if (o instanceof Long)
				c.writeInt(((Long)o).intValue());
			else if (o instanceof String)
				c.writeString((String)o);
			else if (o instanceof Boolean)
				c.writeBoolean((Boolean)o);
			else if (o instanceof byte[])
				c.memout.put((byte[])o, 0, ((byte[])o).length);
			else
				((ACPeriod)o).serialize(c.memout);
		return c.endSendWaitResponse().mem;
	}

	/** An add (list command 3): the new item's id. */
	public long add(Object... v) throws Throwable
	{
		return call(v).readInt();
	}

	/** The rows of a query once the queued writes are done, as "a b,c d". */
	public String q(String sql) throws Throwable
	{
		cfg.acdb.addLow("SELECT 1", true);
		String r = "";
		try (Connection con = DriverManager.getConnection(URL, "autocenter", "autocenter");
				ResultSet rs = con.createStatement().executeQuery(sql))
		{
			while (rs.next())
			{
				r += r.isEmpty() ? "" : ",";
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					r += (i > 1 ? " " : "") + rs.getString(i);
			}
		}
		return r;
	}

	public void stop()
	{
		t.stop();
		l.stop();
		for (Device d : cfg.ctrls.getList())
			d.setMonitor(false);
	}
}
