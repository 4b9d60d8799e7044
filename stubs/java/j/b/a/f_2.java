// Stand-in for BlueCove's OBEX session base (named j.b.a.f_2 in this code): the packet size in use.
package j.b.a;

public abstract class f_2 {
	/** Largest OBEX packet the session sends, as agreed with the other side. */
	protected int packetSize = 255;

	public final int f() {
		return packetSize;
	}
}
