/*
 * Stand-in for the SMB 1 library's settings (jcifs.Config); hands on to jcifs 1.3.
 */
package k;

import jcifs.Config;

public final class a_2 {
	/** Sets a jcifs property; jcifs reads most of them once, when the first connection is made. */
	public static void a(String key, String value) {
		Config.setProperty(key, value);
	}
}
