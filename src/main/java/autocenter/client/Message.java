/*
 * Plain record passed through MessageQueue: a code, two integer parameters and an optional
 * payload.
 */
package autocenter.client;

public class Message {
	public int code;
	public int wparam;
	public int lparam;
	public Object o;
	
	static public final int WM_NOTIFYING = 8888;
	static public final int MC_CONNECT = 1;
	static public final int MC_DISCONNECT = 2;
	static public final int MC_UPDATECONTROLLER = 3;
	static public final int MC_CANCEL = 9999;
	
}
