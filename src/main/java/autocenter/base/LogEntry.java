/*
 * Holds one log line and a color code, serialized as an int and then the message cut to 256
 * characters.
 */
package autocenter.base;

public class LogEntry extends BaseObject
{
	int iColor = 0;
	String szMessage = "";

	public LogEntry()
	{
	}

	@Override
	public void serialize(MemoryStream mem)
	{
		mem.writeInt(iColor);
		mem.writeString(szMessage.substring(0, Math.min(szMessage.length(), 256)));
	}

	@Override
	public void deserialize(MemoryStream mem)
	{
		iColor = mem.readInt();
		szMessage = mem.readString();
	}
}
