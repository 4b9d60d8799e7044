package torrent.meta;

import app.util.StreamUtils;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.resources.SizeUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The metainfo of a .torrent file: a bencoded dictionary whose "info" dictionary names the
 * content, and whose SHA-1 is the torrent's info hash.
 */
public final class TorrentMeta {
	private final byte[] data;
	private int pos;
	private int infoStart = -1;
	private int infoEnd = -1;
	private final Map<String, Object> root;

	@SuppressWarnings("unchecked")
	private TorrentMeta(byte[] data) throws IOException {
		this.data = data;
		Object value = read();
		if (!(value instanceof Map)) {
			throw new IOException("Not a torrent file");
		}
		root = (Map<String, Object>) value;
		if (!(root.get("info") instanceof Map)) {
			throw new IOException("Torrent without info dictionary");
		}
	}

	public static TorrentMeta load(FileInfo file) throws IOException {
		InputStream in = file.openStream(0);
		if (in == null) {
			throw new IOException("Couldn't open " + file.path);
		}
		return new TorrentMeta(StreamUtils.readAllBytes(in, 65536, 0L, true));
	}

	/**
	 * One "label: value" line each for name, size, files, trackers, date, creator, comment and
	 * info hash; fields the file lacks are left out.
	 */
	@SuppressWarnings("unchecked")
	public String describe() {
		Map<String, Object> info = (Map<String, Object>) root.get("info");
		StringBuilder out = new StringBuilder();
		line(out, "Name", text(info.get("name")));

		List<String> files = new ArrayList<>();
		long total = 0;
		if (info.get("files") instanceof List) {
			for (Object f : (List<Object>) info.get("files")) {
				Map<String, Object> file = (Map<String, Object>) f;
				long length = number(file.get("length"));
				total += length;
				StringBuilder path = new StringBuilder();
				if (file.get("path") instanceof List) {
					for (Object part : (List<Object>) file.get("path")) {
						path.append(path.length() > 0 ? "/" : "").append(text(part));
					}
				}
				files.add(path + " (" + SizeUtils.formatSize(length) + ")");
			}
		} else {
			total = number(info.get("length"));
		}
		line(out, "Size", SizeUtils.formatSize(total));
		if (info.get("piece length") != null) {
			line(out, "Piece size", SizeUtils.formatSize(number(info.get("piece length"))));
		}
		if (!files.isEmpty()) {
			line(out, "Files", String.valueOf(files.size()));
			for (String f : files) {
				out.append("  ").append(f).append('\n');
			}
		}

		List<String> trackers = new ArrayList<>();
		if (root.get("announce-list") instanceof List) {
			for (Object tier : (List<Object>) root.get("announce-list")) {
				if (tier instanceof List) {
					for (Object url : (List<Object>) tier) {
						if (!trackers.contains(text(url))) {
							trackers.add(text(url));
						}
					}
				}
			}
		} else if (root.get("announce") != null) {
			trackers.add(text(root.get("announce")));
		}
		for (String t : trackers) {
			line(out, "Tracker", t);
		}
		if (root.get("creation date") != null) {
			line(out, "Created", DateFormat.getDateTimeInstance().format(new Date(number(root.get("creation date")) * 1000L)));
		}
		line(out, "Created by", text(root.get("created by")));
		line(out, "Comment", text(root.get("comment")));
		if (Long.valueOf(1).equals(info.get("private"))) {
			line(out, "Private", "yes");
		}
		line(out, "Info hash", infoHash());
		return out.toString().trim();
	}

	private String infoHash() {
		try {
			MessageDigest sha1 = MessageDigest.getInstance("SHA-1");
			sha1.update(data, infoStart, infoEnd - infoStart);
			StringBuilder hex = new StringBuilder();
			for (byte b : sha1.digest()) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			return null;
		}
	}

	private static void line(StringBuilder out, String label, String value) {
		if (value != null && value.length() > 0) {
			out.append(label).append(": ").append(value).append('\n');
		}
	}

	private static String text(Object value) {
		return value instanceof byte[] ? new String((byte[]) value, StandardCharsets.UTF_8) : null;
	}

	private static long number(Object value) {
		return value instanceof Long ? (Long) value : 0;
	}

	/** Strings stay bytes, integers become Long, lists List and dictionaries a Map by key. */
	private Object read() throws IOException {
		if (pos >= data.length) {
			throw new IOException("Unexpected end of torrent data");
		}
		byte c = data[pos];
		if (c == 'i') {
			int end = indexOf('e', ++pos);
			long value = parseLong(pos, end);
			pos = end + 1;
			return value;
		}
		if (c == 'l') {
			pos++;
			List<Object> list = new ArrayList<>();
			while (peek() != 'e') {
				list.add(read());
			}
			pos++;
			return list;
		}
		if (c == 'd') {
			pos++;
			Map<String, Object> map = new LinkedHashMap<>();
			while (peek() != 'e') {
				String key = new String((byte[]) readString(), StandardCharsets.UTF_8);
				// The info hash covers the info value exactly as it is stored.
				boolean info = key.equals("info") && infoStart < 0;
				int start = pos;
				map.put(key, read());
				if (info) {
					infoStart = start;
					infoEnd = pos;
				}
			}
			pos++;
			return map;
		}
		return readString();
	}

	private Object readString() throws IOException {
		int colon = indexOf(':', pos);
		long length = parseLong(pos, colon);
		if (length < 0 || colon + 1 + length > data.length) {
			throw new IOException("Invalid string length in torrent data");
		}
		pos = colon + 1;
		byte[] value = new byte[(int) length];
		System.arraycopy(data, pos, value, 0, value.length);
		pos += value.length;
		return value;
	}

	private byte peek() throws IOException {
		if (pos >= data.length) {
			throw new IOException("Unexpected end of torrent data");
		}
		return data[pos];
	}

	private int indexOf(char c, int from) throws IOException {
		for (int i = from; i < data.length; i++) {
			if (data[i] == c) {
				return i;
			}
		}
		throw new IOException("Unexpected end of torrent data");
	}

	private long parseLong(int start, int end) throws IOException {
		try {
			return Long.parseLong(new String(data, start, end - start, StandardCharsets.US_ASCII));
		} catch (NumberFormatException e) {
			throw new IOException("Invalid number in torrent data");
		}
	}
}
