/*
 * Unchecked exception with no fields or message of its own.
 */
package autocenter.devices;

public class StopException extends RuntimeException
{
}
