/*
 * Stand-in for another device's OBEX server (folder browsing and object push), answering one
 * Bluetooth link's streams from a local folder: CONNECT, SETPATH, GET (a file, or the
 * x-obex/folder-listing of the current folder), PUT (a body writes a file, none deletes),
 * DISCONNECT, ABORT. Started by the tests and Start through the bonded-device stand-in.
 */
package obexdevice;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class ObexResponder implements Runnable {
	private static final int NAME = 0x01, TYPE = 0x42, BODY = 0x48, END_OF_BODY = 0x49, WHO = 0x4A, TARGET = 0x46, CONNECTION_ID = 0xCB;
	private static final int CONTINUE = 0x90, OK = 0xA0, BAD_REQUEST = 0xC0, FORBIDDEN = 0xC3, NOT_FOUND = 0xC4;

	private final File root;
	private final InputStream in;
	private final OutputStream out;
	private File current;
	private int packetSize = 255;
	/** The body of a GET being sent, and how far; the file of a PUT being received. */
	private byte[] sending;
	private int sent;
	private ByteArrayOutputStream receiving;
	private File receivingFile;

	/** in: what the other side sends; out: where the answers go. */
	public ObexResponder(File root, InputStream in, OutputStream out) {
		this.root = root;
		this.current = root;
		this.in = in;
		this.out = out;
	}

	@Override
	public void run() {
		try {
			while (true) {
				byte[] packet = readPacket();
				if (packet == null || !answer(packet)) {
					return;
				}
			}
		} catch (IOException e) {
			// the link closed
		}
	}

	private int read() throws IOException {
		while (true) {
			try {
				return in.read();
			} catch (IOException e) {
				// a pipe whose last writer thread ended: the next request comes from another thread
				if (!String.valueOf(e.getMessage()).contains("dead") && !String.valueOf(e.getMessage()).contains("broken")) {
					throw e;
				}
				try {
					Thread.sleep(20);
				} catch (InterruptedException stop) {
					throw new EOFException();
				}
			}
		}
	}

	private byte[] readPacket() throws IOException {
		int code = read();
		if (code < 0) {
			return null;
		}
		int length = (read() << 8) | read();
		byte[] packet = new byte[length];
		packet[0] = (byte) code;
		for (int i = 3; i < length; i++) {
			int b = read();
			if (b < 0) {
				throw new EOFException();
			}
			packet[i] = (byte) b;
		}
		return packet;
	}

	/** The headers of a packet from offset on: id to a String, byte[] or Long. */
	private static Map<Integer, Object> headers(byte[] p, int offset) {
		Map<Integer, Object> h = new LinkedHashMap<>();
		int i = offset;
		while (i < p.length) {
			int id = p[i] & 0xFF;
			switch (id >> 6) {
				case 0:
				case 1: {
					int len = ((p[i + 1] & 0xFF) << 8) | (p[i + 2] & 0xFF);
					byte[] value = java.util.Arrays.copyOfRange(p, i + 3, i + len);
					if (id >> 6 == 0) {
						String text = new String(value, StandardCharsets.UTF_16BE);
						h.put(id, text.endsWith("\0") ? text.substring(0, text.length() - 1) : text);
					} else {
						h.put(id, value);
					}
					i += len;
					break;
				}
				case 2:
					h.put(id, (long) (p[i + 1] & 0xFF));
					i += 2;
					break;
				default:
					h.put(id, ((p[i + 1] & 0xFFL) << 24) | ((p[i + 2] & 0xFFL) << 16) | ((p[i + 3] & 0xFFL) << 8) | (p[i + 4] & 0xFFL));
					i += 5;
			}
		}
		return h;
	}

	private static void header(ByteArrayOutputStream b, int id, byte[] value) {
		b.write(id);
		b.write((value.length + 3) >> 8);
		b.write(value.length + 3);
		b.write(value, 0, value.length);
	}

	private void reply(int code, byte[] prefix, ByteArrayOutputStream headers) throws IOException {
		ByteArrayOutputStream p = new ByteArrayOutputStream();
		p.write(code);
		p.write(0);
		p.write(0);
		if (prefix != null) {
			p.write(prefix);
		}
		if (headers != null) {
			headers.writeTo(p);
		}
		byte[] packet = p.toByteArray();
		packet[1] = (byte) (packet.length >> 8);
		packet[2] = (byte) packet.length;
		out.write(packet);
		out.flush();
	}

	/** The file of a Name header in the current folder, never outside the root. */
	private File child(Object name) throws IOException {
		File f = new File(current, String.valueOf(name)).getCanonicalFile();
		return f.getPath().startsWith(root.getCanonicalPath()) ? f : null;
	}

	private boolean answer(byte[] p) throws IOException {
		int opcode = p[0] & 0xFF;
		switch (opcode) {
			case 0x80: {
				// CONNECT: version, flags, the largest packet the other side takes
				packetSize = Math.max(255, ((p[5] & 0xFF) << 8) | (p[6] & 0xFF));
				Map<Integer, Object> h = headers(p, 7);
				ByteArrayOutputStream r = new ByteArrayOutputStream();
				if (h.get(TARGET) != null) {
					header(r, WHO, (byte[]) h.get(TARGET));
				}
				r.write(CONNECTION_ID);
				r.write(new byte[] { 0, 0, 0, 1 });
				reply(OK, new byte[] { 0x10, 0, (byte) 0xFF, (byte) 0xFF }, r);
				current = root;
				return true;
			}
			case 0x81:
				reply(OK, null, null);
				return false;
			case 0xFF:
				sending = null;
				receiving = null;
				reply(OK, null, null);
				return true;
			case 0x85: {
				// SETPATH: flags bit 0 goes up, bit 1 forbids creating; an empty name is the root
				int flags = p[3] & 0xFF;
				Map<Integer, Object> h = headers(p, 5);
				Object name = h.get(NAME);
				if ((flags & 1) != 0) {
					current = current.equals(root) ? root : current.getParentFile();
				} else if (name == null || "".equals(name)) {
					current = root;
				} else {
					File dir = child(name);
					if (dir == null || !dir.isDirectory() && ((flags & 2) != 0 || !dir.mkdir())) {
						reply(NOT_FOUND, null, null);
						return true;
					}
					current = dir;
				}
				reply(OK, null, null);
				return true;
			}
			case 0x03:
			case 0x83:
				return get(headers(p, 3));
			case 0x02:
			case 0x82:
				return put(headers(p, 3), opcode == 0x82);
			default:
				reply(BAD_REQUEST, null, null);
				return true;
		}
	}

	private boolean get(Map<Integer, Object> h) throws IOException {
		if (sending == null) {
			Object type = h.get(TYPE);
			if (type != null && new String((byte[]) type, StandardCharsets.US_ASCII).startsWith("x-obex/folder-listing")) {
				sending = listing().getBytes(StandardCharsets.UTF_8);
			} else {
				File f = h.get(NAME) != null ? child(h.get(NAME)) : null;
				if (f == null || !f.isFile()) {
					reply(NOT_FOUND, null, null);
					return true;
				}
				sending = Files.readAllBytes(f.toPath());
			}
			sent = 0;
		}
		int n = Math.min(packetSize - 6, sending.length - sent);
		boolean last = sent + n == sending.length;
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		header(r, last ? END_OF_BODY : BODY, java.util.Arrays.copyOfRange(sending, sent, sent + n));
		sent += n;
		if (last) {
			sending = null;
		}
		reply(last ? OK : CONTINUE, null, r);
		return true;
	}

	private boolean put(Map<Integer, Object> h, boolean last) throws IOException {
		if (receiving == null) {
			receivingFile = child(h.get(NAME));
			if (receivingFile == null) {
				reply(FORBIDDEN, null, null);
				return true;
			}
			if (last && h.get(BODY) == null && h.get(END_OF_BODY) == null) {
				// a PUT without a body deletes
				boolean gone = receivingFile.isDirectory() ? receivingFile.delete() : Files.deleteIfExists(receivingFile.toPath());
				reply(gone ? OK : NOT_FOUND, null, null);
				return true;
			}
			receiving = new ByteArrayOutputStream();
		}
		for (int id : new int[] { BODY, END_OF_BODY }) {
			if (h.get(id) != null) {
				receiving.write((byte[]) h.get(id));
			}
		}
		if (last) {
			Files.write(receivingFile.toPath(), receiving.toByteArray());
			receiving = null;
		}
		reply(last ? OK : CONTINUE, null, null);
		return true;
	}

	private String listing() {
		SimpleDateFormat time = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'", Locale.US);
		time.setTimeZone(TimeZone.getTimeZone("UTC"));
		// no DOCTYPE line: Android's parser never loads the DTD it names, the JDK's would look for the file
		StringBuilder x = new StringBuilder("<?xml version=\"1.0\"?>\n<folder-listing version=\"1.0\">");
		if (!current.equals(root)) {
			x.append("<parent-folder/>");
		}
		File[] files = current.listFiles();
		java.util.Arrays.sort(files);
		for (File f : files) {
			String name = f.getName().replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;");
			String modified = time.format(new Date(f.lastModified()));
			x.append(f.isDirectory() ? "<folder name=\"" + name + "\" modified=\"" + modified + "\"/>"
					: "<file name=\"" + name + "\" size=\"" + f.length() + "\" modified=\"" + modified + "\"/>");
		}
		return x.append("</folder-listing>").toString();
	}
}
