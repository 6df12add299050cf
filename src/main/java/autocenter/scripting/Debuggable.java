/*
 * Lets wrapper objects return a short text summary of their state for debugging.
 */
package autocenter.scripting;

public interface Debuggable {
	public String getDebugValue();
}
