/*
 * An immutable holder of a till user's member index, person index and name; toString returns the
 * name, which default Swing renderers display.
 */
package jpos;

/** A signed-in till user (a MEMBER row). */
public class User {

	private final long memidx;
	private final long peridx;
	private final String name;

	public User(long memidx, long peridx, String name) {
		this.memidx = memidx;
		this.peridx = peridx;
		this.name = name;
	}

	public long getMemidx() { return memidx; }
	public long getPeridx() { return peridx; }
	public String getName() { return name; }

	@Override
	public String toString() {
		return name;
	}
}
