/*
 * Stand-in for the SMB 1 library's disk allocation info of a share: capacity and free bytes.
 */
package k.d;

public final class a_2 {
	private final long capacity;
	private final long free;

	a_2(long capacity, long free) {
		this.capacity = capacity;
		this.free = free;
	}

	public long a() {
		return capacity;
	}

	public long b() {
		return free;
	}
}
