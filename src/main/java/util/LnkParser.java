package util;

import java.nio.charset.Charset;

/**
 * Reads a Windows shell link (.lnk) file: where it points, whether the target is a folder and
 * whether it lies on a local volume. A target on a network share (\\server\share\path) is given
 * as an smb:// URL; a link that holds only a path relative to itself gives that path with '/'
 * separators, and isRelative is set.
 */
public final class LnkParser {
	private static final byte[] LINK_CLSID = {0x01, 0x14, 0x02, 0x00, 0x00, 0x00, 0x00, 0x00,
			(byte) 0xC0, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x46};
	// LinkFlags
	private static final int HAS_ID_LIST = 0x01, HAS_LINK_INFO = 0x02, HAS_NAME = 0x04, HAS_RELATIVE_PATH = 0x08,
			IS_UNICODE = 0x80;
	// LinkInfoFlags
	private static final int LOCAL_BASE_PATH = 0x01, NETWORK_LINK = 0x02;
	// non-Unicode strings are in the Windows code page
	private static final Charset ANSI = Charset.forName("windows-1252");
	private static final Charset UTF16LE = Charset.forName("UTF-16LE");

	public final boolean isDirectory;
	public final boolean local;
	public final boolean isRelative;
	private final String target;

	/**
	 * Throws IllegalArgumentException if the data is not a shell link, and an
	 * IndexOutOfBoundsException if it is cut short.
	 */
	public LnkParser(byte[] data) {
		if (data.length < 0x4C || u32(data, 0) != 0x4C || !hasClsid(data)) {
			throw new IllegalArgumentException("Not a shell link");
		}
		final int flags = u32(data, 0x14);
		isDirectory = (u32(data, 0x18) & 0x10) != 0;

		int offset = 0x4C;
		if ((flags & HAS_ID_LIST) != 0) {
			offset += 2 + u16(data, offset);
		}

		String path = null;
		boolean onLocalVolume = false;
		if ((flags & HAS_LINK_INFO) != 0) {
			final int info = offset;
			final int headerSize = u32(data, info + 4);
			final int infoFlags = u32(data, info + 8);
			final boolean unicode = headerSize >= 0x24;
			String suffix = unicode && u32(data, info + 32) != 0 ? utf16z(data, info + u32(data, info + 32))
					: ansiz(data, info + u32(data, info + 24));
			if ((infoFlags & LOCAL_BASE_PATH) != 0) {
				onLocalVolume = true;
				path = unicode && u32(data, info + 28) != 0 ? utf16z(data, info + u32(data, info + 28))
						: ansiz(data, info + u32(data, info + 16));
				path = join(path, suffix);
			} else if ((infoFlags & NETWORK_LINK) != 0) {
				final int net = info + u32(data, info + 20);
				final int netNameOffset = u32(data, net + 8);
				final String netName = netNameOffset > 0x14 && u32(data, net + 20) != 0 ? utf16z(data, net + u32(data, net + 20))
						: ansiz(data, net + netNameOffset);
				path = toSmbUrl(join(netName, suffix));
			}
			offset += u32(data, info);
		}

		String relative = null;
		if ((flags & (HAS_NAME | HAS_RELATIVE_PATH)) != 0) {
			final boolean unicode = (flags & IS_UNICODE) != 0;
			if ((flags & HAS_NAME) != 0) {
				offset += 2 + u16(data, offset) * (unicode ? 2 : 1);
			}
			if ((flags & HAS_RELATIVE_PATH) != 0) {
				final int count = u16(data, offset);
				relative = new String(data, offset + 2, count * (unicode ? 2 : 1), unicode ? UTF16LE : ANSI);
			}
		}

		local = onLocalVolume;
		isRelative = path == null && relative != null;
		if (isRelative) {
			path = relative.replace('\\', '/');
			while (path.startsWith("./")) {
				path = path.substring(2);
			}
		}
		if (path == null) {
			throw new IllegalArgumentException("Shell link without a target path");
		}
		target = path;
	}

	public String getTarget() {
		return target;
	}

	private static boolean hasClsid(byte[] data) {
		for (int i = 0; i < LINK_CLSID.length; i++) {
			if (data[4 + i] != LINK_CLSID[i]) {
				return false;
			}
		}
		return true;
	}

	private static String join(String base, String suffix) {
		if (suffix.isEmpty()) {
			return base;
		}
		return base.endsWith("\\") ? base + suffix : base + "\\" + suffix;
	}

	// \\server\share\dir\file -> smb://server/share/dir/file
	private static String toSmbUrl(String unc) {
		String path = unc.replace('\\', '/');
		while (path.startsWith("/")) {
			path = path.substring(1);
		}
		return "smb://" + path;
	}

	private static int u16(byte[] data, int offset) {
		return (data[offset] & 0xFF) | (data[offset + 1] & 0xFF) << 8;
	}

	private static int u32(byte[] data, int offset) {
		return u16(data, offset) | u16(data, offset + 2) << 16;
	}

	private static String ansiz(byte[] data, int offset) {
		int end = offset;
		while (data[end] != 0) {
			end++;
		}
		return new String(data, offset, end - offset, ANSI);
	}

	private static String utf16z(byte[] data, int offset) {
		int end = offset;
		while (data[end] != 0 || data[end + 1] != 0) {
			end += 2;
		}
		return new String(data, offset, end - offset, UTF16LE);
	}
}
