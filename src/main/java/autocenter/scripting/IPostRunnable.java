/*
 * Hands a Runnable to another party to run: ClientScript passes it to its post target, and InOutAX
 * uses it to run change handlers.
 */
package autocenter.scripting;

public interface IPostRunnable {
	public void postRunnable(Runnable r);
}
