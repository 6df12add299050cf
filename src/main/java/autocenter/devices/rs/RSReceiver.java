/*
 * Receiver of incoming RS frames that reports its line speed.
 */
package autocenter.devices.rs;

public interface RSReceiver 
{

	public int getRSSpeed();
	public boolean receive(byte[] buf);

}
