package autocenter.base;

import java.util.Date;

/**
 * Keeps at most the latest 1000 log lines and passes each new line to every registered notify
 * target.
 */
public class LogEntries extends BaseList<LogEntry>
{
	public LogEntries(Context ctx, BaseObject parent)
	{
		super(ctx, new Class[]{LogEntry.class}, parent, null);
	}

	@Override
	public void Log(String sz)
	{
		Log(sz, 0);
	}

	@Override
	protected boolean processCommand(Context ctx, int cmd)
	{
		switch(cmd)
		{
			// Command 12 replays every stored entry to the sender, then registers it through
			// addNotify and answers 1, both under the lock that Log holds, so that no entry falls
			// between them. A failure to register becomes a RuntimeException.
			case Network.CC_NOTIFY:
			{
				synchronized(items)
				{
					for(LogEntry le : items)
						le.doNotify(ctx.sender);

					try
					{
						addNotify(ctx.sender);
					}
					catch(Throwable e)
					{
						throw new RuntimeException(e);
					}
				}
				ctx.writeByte(Network.CR_OK);
				return true;
			}
		}

		return super.processCommand(ctx, cmd);
	}


	public void Log(String sz, int iColor)
	{
		Logger.Log(sz);

		LogEntry le = LogEntry.create(LogEntry.class, ctx, this);
		Date d = new Date();
		le.szMessage = String.format("%04d-%02d-%02d %02d:%02d:%02d.%03d: %s", 1900+d.getYear(), d.getMonth()+1, d.getDate(), d.getHours(), d.getMinutes(), d.getSeconds(), d.getTime()%1000, sz);
		le.iColor = iColor;
		synchronized(items)
		{
			add(le);

			synchronized(notifyList)
			{
				for(INotify i : notifyList)
					le.doNotify(i);
			}
			// Oldest entries are dropped only after the new one has been passed on.
			while(items.size() > 1000)
				items.remove(0);
		}
	}

	@Override
	public int getListNetID()
	{
		return Network.CT_LOG;
	}
}
