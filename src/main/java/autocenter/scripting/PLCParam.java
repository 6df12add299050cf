/*
 * Holds one entry from params.txt: addr is the number before =, and name is the text after it.
 * value and tag are left for callers.
 */
package autocenter.scripting;

public final class PLCParam {
	public PLCParam(String name, int addr) {
		this.name = name;
		this.addr = addr;
	}
	public final int addr;
	public String name;
	public int value;
	public Object tag;
}
