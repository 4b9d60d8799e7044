/*
 * Stand-in for the playlist library's parser (package playlists.parser), written from its caller
 * NowPlaying. Reads M3U/M3U8, PLS, XSPF, ASX and B4S (Winamp 3) playlists into a Playlist; the
 * format follows the MIME type when one is given, else the file's extension.
 */
package playlists.parser;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.Locale;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import playlists.Playlist;

public class PlaylistParser {

	public static void parse(String path, String mimeType, InputStream in, Playlist playlist, Charset charset) throws IOException {
		String type = formatOf(path, mimeType);
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, charset));
		switch (type) {
			case "pls":
				parsePls(reader, playlist);
				break;
			case "xspf":
			case "asx":
			case "b4s":
				parseXml(type, reader, playlist);
				break;
			default:
				parseM3u(reader, playlist);
		}
	}

	private static String formatOf(String path, String mimeType) {
		if (mimeType != null) {
			String mime = mimeType.toLowerCase(Locale.US);
			if (mime.contains("scpls")) {
				return "pls";
			}
			if (mime.contains("xspf")) {
				return "xspf";
			}
			if (mime.contains("ms-asf") || mime.contains("mplayer2")) {
				return "asx";
			}
			if (mime.contains("mpegurl")) {
				return "m3u";
			}
		}
		int dot = path == null ? -1 : path.lastIndexOf('.');
		return dot < 0 ? "" : path.substring(dot + 1).toLowerCase(Locale.US);
	}

	/**
	 * One location per line. "#EXTINF:duration,title" names the entry after it; other lines
	 * starting with '#' are comments.
	 */
	private static void parseM3u(BufferedReader reader, Playlist playlist) throws IOException {
		String title = null;
		String line;
		boolean first = true;
		while ((line = reader.readLine()) != null) {
			if (first && line.startsWith("\uFEFF")) {
				line = line.substring(1);
			}
			first = false;
			line = line.trim();
			if (line.isEmpty()) {
				continue;
			}
			if (line.startsWith("#")) {
				if (line.regionMatches(true, 0, "#EXTINF:", 0, 8)) {
					int comma = line.indexOf(',');
					title = comma < 0 ? null : line.substring(comma + 1).trim();
				}
				continue;
			}
			add(playlist, line, title);
			title = null;
		}
	}

	/**
	 * INI style: FileN holds the location and TitleN its name. Entries keep the order of their
	 * numbers, not of the lines.
	 */
	private static void parsePls(BufferedReader reader, Playlist playlist) throws IOException {
		TreeMap<Integer, String[]> items = new TreeMap<>();
		String line;
		while ((line = reader.readLine()) != null) {
			int eq = line.indexOf('=');
			if (eq < 0) {
				continue;
			}
			String key = line.substring(0, eq).trim().toLowerCase(Locale.US);
			String value = line.substring(eq + 1).trim();
			int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : -1;
			if (field < 0) {
				continue;
			}
			try {
				int number = Integer.parseInt(key.substring(field == 0 ? 4 : 5));
				items.computeIfAbsent(number, n -> new String[2])[field] = value;
			} catch (NumberFormatException e) {
				// Not a numbered entry key
			}
		}
		for (String[] item : items.values()) {
			if (item[0] != null && !item[0].isEmpty()) {
				add(playlist, item[0], item[1]);
			}
		}
	}

	/**
	 * XSPF: track/location and track/title. ASX: entry/ref@href and entry/title, element names in
	 * any case. B4S: entry@Playstring (without its "file:" prefix) and entry/Name.
	 */
	private static void parseXml(final String type, BufferedReader reader, final Playlist playlist) throws IOException {
		DefaultHandler handler = new DefaultHandler() {
			private String uri;
			private String title;
			private boolean inEntry;
			private StringBuilder text;

			@Override
			public void startElement(String ns, String localName, String qName, Attributes attrs) {
				String name = qName.toLowerCase(Locale.US);
				text = null;
				if (name.equals(type.equals("xspf") ? "track" : "entry")) {
					inEntry = true;
					uri = null;
					title = null;
					if (type.equals("b4s")) {
						String play = value(attrs, "playstring");
						uri = play != null && play.regionMatches(true, 0, "file:", 0, 5) ? play.substring(5) : play;
					}
				} else if (inEntry) {
					if (type.equals("asx") && name.equals("ref") && uri == null) {
						uri = value(attrs, "href");
					} else if (name.equals("location") || name.equals("title") || name.equals("name")) {
						text = new StringBuilder();
					}
				}
			}

			@Override
			public void characters(char[] ch, int start, int length) {
				if (text != null) {
					text.append(ch, start, length);
				}
			}

			@Override
			public void endElement(String ns, String localName, String qName) {
				String name = qName.toLowerCase(Locale.US);
				if (inEntry && text != null) {
					String value = text.toString().trim();
					if (name.equals("location") && type.equals("xspf") && uri == null) {
						uri = value;
					} else if (name.equals("title") || name.equals("name") && type.equals("b4s")) {
						title = value;
					}
					text = null;
				}
				if (name.equals(type.equals("xspf") ? "track" : "entry")) {
					inEntry = false;
					if (uri != null && !uri.isEmpty()) {
						add(playlist, uri, title);
					}
				}
			}
		};
		try {
			SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(reader), handler);
		} catch (SAXException | ParserConfigurationException e) {
			throw new IOException("Invalid " + type + " playlist: " + e.getMessage(), e);
		}
	}

	private static String value(Attributes attrs, String name) {
		for (int i = 0; i < attrs.getLength(); i++) {
			if (attrs.getQName(i).equalsIgnoreCase(name)) {
				return attrs.getValue(i);
			}
		}
		return null;
	}

	private static void add(Playlist playlist, String uri, String title) {
		Playlist.Entry entry = new Playlist.Entry(uri);
		if (title != null && !title.isEmpty()) {
			entry.setAttribute("title", title);
		}
		playlist.entries.add(entry);
	}
}
