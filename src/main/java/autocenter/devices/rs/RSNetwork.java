/*
 * Transport for RS frames: it sends a frame at a given speed with a sent-callback, cancels a
 * pending send, and registers receivers.
 */
package autocenter.devices.rs;

import autocenter.devices.ICommandSent;

public interface RSNetwork 
{

	public void sendRS(byte[] buf, int speed, ICommandSent sender) throws Throwable;
	public void cancelRS();

	public boolean registerRSSink(RSReceiver recv);
	public void unregisterRSSink(RSReceiver recv);

}
