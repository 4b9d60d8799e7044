package encfs;

import java.io.IOException;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

/**
 * EncFS file names: each name is checksummed (16 bits), encrypted ("nameio/block": padded and
 * CBC, "nameio/stream": stream cipher) and written in EncFS's base 64 (",-0-9A-Za-z"). With
 * chained name IVs a name's encryption depends on the names of the folders above it.
 */
public final class EncFsNames {
	private static final Charset UTF8 = Charset.forName("UTF-8");

	private EncFsNames() {
	}

	/**
	 * The encrypted form of a path below the volume ("/a/b" gives "/x/y"), parts joined by
	 * separator.
	 */
	public static String encryptPath(EncFsSession session, String path, String separator) {
		final StringBuilder out = new StringBuilder();
		final long[] iv = session.settings.filenameIvChaining ? new long[1] : null;
		for (String part : split(path)) {
			out.append(separator).append(encryptName(session, part, iv));
		}
		return out.toString();
	}

	/** The encrypted form of name in the plain folder parent. */
	public static String encryptRelative(EncFsSession session, String name, String parent) {
		return encryptName(session, name, chain(session, parent));
	}

	/** The plain form of the encrypted name of an item in the plain folder parent. */
	public static String decryptName(EncFsSession session, String name, String parent) {
		final long[] iv = chain(session, parent);
		try {
			if (session.settings.nameEncoding == EncFsSettings.NAMES_PLAIN || ".".equals(name) || "..".equals(name)) {
				return name;
			}
			final byte[] b = fromBase64(name);
			if (b.length < 2) {
				throw new IOException("Name too short: " + name);
			}
			final int mac = (b[0] & 0xff) << 8 | (b[1] & 0xff);
			final long seed = mac ^ (iv != null && usesChain(session) ? iv[0] : 0);
			final int length;
			if (session.settings.nameEncoding == EncFsSettings.NAMES_BLOCK) {
				if ((b.length - 2) % 16 != 0 || b.length == 2) {
					throw new IOException("Bad name length: " + name);
				}
				session.blockDecode(b, 2, b.length - 2, seed);
				final int padding = b[b.length - 1] & 0xff;
				if (padding < 1 || padding > 16) {
					throw new IOException("Bad name padding: " + name);
				}
				length = b.length - 2 - padding;
				if (session.mac16(b, 2, b.length - 2, iv) != mac) {
					throw new IOException("Name checksum mismatch: " + name);
				}
			} else {
				session.streamDecode(b, 2, b.length - 2, seed);
				length = b.length - 2;
				if (session.mac16(b, 2, length, iv) != mac) {
					throw new IOException("Name checksum mismatch: " + name);
				}
			}
			return new String(b, 2, length, UTF8);
		} catch (IOException | GeneralSecurityException e) {
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	/**
	 * The chained IV after the names of the plain path; null without chaining. It is also the
	 * external IV of a file at that path.
	 */
	static long[] chain(EncFsSession session, String path) {
		if (!session.settings.filenameIvChaining) {
			return null;
		}
		final long[] iv = new long[1];
		for (String part : split(path)) {
			encryptName(session, part, iv);
		}
		return iv;
	}

	private static boolean usesChain(EncFsSession session) {
		return session.settings.nameEncoding == EncFsSettings.NAMES_BLOCK ? session.settings.nameVersion >= 3 : session.settings.nameVersion >= 2;
	}

	private static String encryptName(EncFsSession session, String name, long[] iv) {
		if (session.settings.nameEncoding == EncFsSettings.NAMES_PLAIN || ".".equals(name) || "..".equals(name)) {
			return name;
		}
		try {
			final long before = iv != null && usesChain(session) ? iv[0] : 0;
			final byte[] plain = name.getBytes(UTF8);
			final byte[] b;
			if (session.settings.nameEncoding == EncFsSettings.NAMES_BLOCK) {
				final int padding = 16 - plain.length % 16;
				b = new byte[2 + plain.length + padding];
				System.arraycopy(plain, 0, b, 2, plain.length);
				for (int i = 2 + plain.length; i < b.length; i++) {
					b[i] = (byte) padding;
				}
				final int mac = session.mac16(b, 2, b.length - 2, iv);
				b[0] = (byte) (mac >> 8);
				b[1] = (byte) mac;
				session.blockEncode(b, 2, b.length - 2, mac ^ before);
			} else {
				b = new byte[2 + plain.length];
				System.arraycopy(plain, 0, b, 2, plain.length);
				final int mac = session.mac16(b, 2, plain.length, iv);
				b[0] = (byte) (mac >> 8);
				b[1] = (byte) mac;
				session.streamEncode(b, 2, plain.length, mac ^ before);
			}
			return toBase64(b);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	private static List<String> split(String path) {
		final List<String> parts = new ArrayList<String>();
		if (path != null) {
			for (String part : path.split("/")) {
				if (part.length() > 0) {
					parts.add(part);
				}
			}
		}
		return parts;
	}

	/** Bytes to EncFS's base 64: 6-bit groups taken from the low bits first. */
	static String toBase64(byte[] b) {
		final StringBuilder out = new StringBuilder();
		int work = 0, bits = 0;
		for (byte x : b) {
			work |= (x & 0xff) << bits;
			bits += 8;
			while (bits >= 6) {
				out.append(digit(work & 63));
				work >>>= 6;
				bits -= 6;
			}
		}
		if (bits > 0) {
			out.append(digit(work & 63));
		}
		return out.toString();
	}

	static byte[] fromBase64(String s) throws IOException {
		final byte[] out = new byte[s.length() * 6 / 8];
		int work = 0, bits = 0, n = 0;
		for (int i = 0; i < s.length(); i++) {
			work |= value(s.charAt(i)) << bits;
			bits += 6;
			if (bits >= 8 && n < out.length) {
				out[n++] = (byte) work;
				work >>>= 8;
				bits -= 8;
			}
		}
		return out;
	}

	private static char digit(int v) {
		return v == 0 ? ',' : v == 1 ? '-' : v < 12 ? (char) ('0' + v - 2) : v < 38 ? (char) ('A' + v - 12) : (char) ('a' + v - 38);
	}

	private static int value(char c) throws IOException {
		if (c == ',') {
			return 0;
		} else if (c == '-') {
			return 1;
		} else if (c >= '0' && c <= '9') {
			return c - '0' + 2;
		} else if (c >= 'A' && c <= 'Z') {
			return c - 'A' + 12;
		} else if (c >= 'a' && c <= 'z') {
			return c - 'a' + 38;
		}
		throw new IOException("Not an encrypted name");
	}
}
