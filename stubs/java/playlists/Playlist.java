/*
 * Stand-in for the playlist library's playlist model (package playlists), written from its caller
 * NowPlaying: the entries a PlaylistParser read, in file order.
 */
package playlists;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Playlist {
	public final List<Entry> entries = new ArrayList<>();

	/** One playlist item; "uri" is its location as written, "title" its name when given. */
	public static final class Entry {
		private final Map<String, String> attributes = new HashMap<>();

		public Entry(String uri) {
			attributes.put("uri", uri);
		}

		public String getAttribute(String name) {
			return attributes.get(name);
		}

		public void setAttribute(String name, String value) {
			attributes.put(name, value);
		}
	}
}
