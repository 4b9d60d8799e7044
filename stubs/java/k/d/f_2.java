/*
 * Stand-in for the SMB 1 library's message texts. Callers read only entry 30, to tell an
 * illegal-state failure of the connection; it holds the name that any such error's text starts
 * with, so every IllegalStateException from the SMB layer counts.
 */
package k.d;

public final class f_2 {
	public static final String[] m = new String[31];

	static {
		m[30] = IllegalStateException.class.getSimpleName();
	}
}
