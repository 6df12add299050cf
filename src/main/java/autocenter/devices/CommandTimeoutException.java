/*
 * Checked exception for a command not acknowledged in time. toString adds a "Command timeout"
 * prefix.
 */
package autocenter.devices;

public class CommandTimeoutException extends Exception
{
	public CommandTimeoutException(String szMessage)
	{
		super(szMessage);
	}
	public String toString()
	{
		return "Command timeout: "+getMessage();
	}
}
