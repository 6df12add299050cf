/*
 * Checked exception thrown when a command finishes without a result, as after cancellation.
 */
package autocenter.devices;

public class CommandFailedException extends Exception
{
	public CommandFailedException(String szMessage)
	{
		super(szMessage);
	}
}
