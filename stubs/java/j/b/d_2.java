// Stand-in for BlueCove's configuration (named j.b.d_2 in this code): properties such as
// "bluecove.android.context" (the Context to reach Bluetooth through) and "bluecove.obex.mtu"
// (the largest OBEX packet to offer), set before a connection is opened.
package j.b;

import java.util.concurrent.ConcurrentHashMap;

public final class d_2 {
	private static final ConcurrentHashMap<String, Object> properties = new ConcurrentHashMap<>();

	private d_2() {
	}

	public static void a(String key, Object value) {
		if (value == null) {
			properties.remove(key);
		} else {
			properties.put(key, value);
		}
	}

	static Object get(String key) {
		return properties.get(key);
	}

	/** The property as a number, or def when it is not set or not a number. */
	public static int getInt(String key, int def) {
		Object value = properties.get(key);
		try {
			return value != null ? Integer.parseInt(value.toString()) : def;
		} catch (NumberFormatException e) {
			return def;
		}
	}
}
