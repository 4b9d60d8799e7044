package app.zip;

import app.charset.Charsets;
import app.util.CommonUtils;

import archive.ArchiveException;

import zip.io.ArchiveOutputStream;
import zip.model.ArchiveEntry;
import zip.model.ArchiveOutputSettings;
import zip.model.EndOfCentralDir;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Reads the central directory of a ZIP archive (ZIP64 and split archives too) into an
 * ArchiveOutputSettings. Errors have code 4 when the file is no ZIP archive and 6 when it is
 * damaged.
 */
final class ArchiveLoader {
	static final int EOCD = 0x06054b50, ZIP64_EOCD = 0x06064b50, ZIP64_LOCATOR = 0x07064b50, CENTRAL = 0x02014b50;
	private static final long MAX32 = 0xffffffffL;

	private ArchiveLoader() {
	}

	static ArchiveOutputSettings load(String path, Charset charset, ArchiveFile.StreamSource source, String controlPath, long size)
			throws IOException {
		final ArchiveOutputSettings info = new ArchiveOutputSettings(path, charset);
		info.size = size;

		// The end record is in the last 22 bytes plus at most 65535 bytes of comment.
		final int tailSize = (int) Math.min(size, 22 + 0xffff);
		final byte[] tail = readAt(source, controlPath, size - tailSize, tailSize);
		int pos = -1;
		for (int i = tailSize - 22; i >= 0; i--) {
			if (u32(tail, i) == EOCD) {
				pos = i;
				break;
			}
		}
		if (pos < 0) {
			throw new ArchiveException("No end of central directory", 4);
		}

		final EndOfCentralDir eocd = new EndOfCentralDir();
		eocd.signature = EOCD;
		eocd.diskNumber = u16(tail, pos + 4);
		eocd.centralDisk = u16(tail, pos + 6);
		eocd.entriesOnDisk = u16(tail, pos + 8);
		eocd.totalEntries = u16(tail, pos + 10);
		eocd.centralSize = u32(tail, pos + 12);
		eocd.centralOffset = u32(tail, pos + 16);
		final int commentLength = Math.min(u16(tail, pos + 20), tailSize - pos - 22);
		eocd.comment = copy(tail, pos + 22, commentLength);
		info.eocd = eocd;
		info.lastDisk = eocd.diskNumber;

		// A ZIP64 locator right before the end record points to the ZIP64 end record.
		if (pos >= 20 && u32(tail, pos - 20) == ZIP64_LOCATOR) {
			final long zip64Offset = u64(tail, pos - 20 + 8);
			final byte[] rec = readAt(source, controlPath, zip64Offset, 56);
			if (u32(rec, 0) != ZIP64_EOCD) {
				throw new ArchiveException("Bad ZIP64 end of central directory", 6);
			}
			eocd.diskNumber = (int) u32(rec, 16);
			eocd.centralDisk = (int) u32(rec, 20);
			eocd.entriesOnDisk = (int) u64(rec, 24);
			eocd.totalEntries = (int) u64(rec, 32);
			eocd.centralSize = u64(rec, 40);
			eocd.centralOffset = u64(rec, 48);
			info.lastDisk = eocd.diskNumber;
			info.hasFooter = true;
			info.footer = new ArchiveOutputSettings.Footer();
			info.footer.endOffset = eocd.centralOffset;
		}
		info.split = info.lastDisk > 0;

		if (eocd.centralSize > Integer.MAX_VALUE) {
			throw new ArchiveException("Central directory too big", 6);
		}
		final byte[] central = new byte[(int) eocd.centralSize];
		final InputStream in = open(source, info, eocd.centralDisk, eocd.centralOffset);
		try {
			readFully(in, central);
		} finally {
			CommonUtils.closeQuietly(in);
		}

		for (int p = 0; p + 46 <= central.length && u32(central, p) == CENTRAL;) {
			p = readEntry(info, central, p);
		}
		if (info.central.entries.size() != eocd.totalEntries && eocd.totalEntries != 0xffff) {
			throw new ArchiveException("Central directory has " + info.central.entries.size() + " of " + eocd.totalEntries + " entries", 6);
		}
		return info;
	}

	private static int readEntry(ArchiveOutputSettings info, byte[] b, int p) throws ArchiveException {
		final ArchiveEntry e = new ArchiveEntry();
		e.versionMadeBy = u16(b, p + 4);
		e.versionNeeded = u16(b, p + 6);
		e.flags = u16(b, p + 8);
		final int method = u16(b, p + 10);
		e.modifiedTime = (int) u32(b, p + 12);
		e.crc = u32(b, p + 16);
		e.compressedSize = u32(b, p + 20);
		e.size = u32(b, p + 24);
		final int nameLength = u16(b, p + 28), extraLength = u16(b, p + 30), commentLength = u16(b, p + 32);
		e.diskStart = u16(b, p + 34);
		e.internalAttributes = u16(b, p + 36);
		e.externalAttributes = u32(b, p + 38);
		e.offset = u32(b, p + 42);
		final int next = p + 46 + nameLength + extraLength + commentLength;
		if (next > b.length) {
			throw new ArchiveException("Central directory cut short", 6);
		}
		final byte[] nameBytes = copy(b, p + 46, nameLength);
		e.extra = copy(b, p + 46 + nameLength, extraLength);
		e.comment = copy(b, p + 46 + nameLength + extraLength, commentLength);

		final Charset charset = (e.flags & 0x800) != 0 || info.charset == null ? Charsets.UTF8 : info.charset;
		String name = new String(nameBytes, charset).replace('\\', '/');
		e.directory = name.endsWith("/") || (e.externalAttributes & 0x10) != 0 && e.size == 0;
		while (name.endsWith("/")) {
			name = name.substring(0, name.length() - 1);
		}
		e.setName(nameBytes, name.startsWith("/") ? name : "/" + name);

		e.attributes = method;
		// The app reads an entry's encrypted flag as executable (FileInfo.executable, exists).
		e.executable = e.encrypted = (e.flags & 1) != 0;
		e.method = e.encrypted ? 0 : -1;
		final byte[] x = e.extra;
		for (int i = 0; i + 4 <= x.length;) {
			final int id = u16(x, i), len = u16(x, i + 2), d = i + 4;
			if (d + len > x.length) {
				break;
			}
			if (id == 0x0001) {
				// ZIP64: the fields whose 32-bit values are all ones, in this order.
				int q = d;
				if (e.size == MAX32 && q + 8 <= d + len) {
					e.size = u64(x, q);
					q += 8;
				}
				if (e.compressedSize == MAX32 && q + 8 <= d + len) {
					e.compressedSize = u64(x, q);
					q += 8;
				}
				if (e.offset == MAX32 && q + 8 <= d + len) {
					e.offset = u64(x, q);
					e.dataDescriptor = new ArchiveEntry.Zip64Info();
					e.dataDescriptor.size = e.offset;
					q += 8;
				}
				if (e.diskStart == 0xffff && q + 4 <= d + len) {
					e.diskStart = (int) u32(x, q);
				}
			} else if (id == 0x9901 && len >= 7 && method == 99) {
				e.method = 99;
				e.aesVersion = u16(x, d);
				e.aesStrength = x[d + 4] & 0xff;
				e.attributes = u16(x, d + 5);
			}
			i = d + len;
		}
		if (e.encrypted) {
			info.central.encrypted = true;
		}
		info.central.entries.add(e);
		return next;
	}

	/**
	 * The archive's bytes from offset on disk (volume) onwards, going on into the next volumes.
	 */
	static InputStream open(ArchiveFile.StreamSource source, ArchiveOutputSettings info, int disk, long offset) throws IOException {
		return new VolumeStream(source, info, disk, offset);
	}

	private static String volume(ArchiveOutputSettings info, int disk) {
		return disk >= info.lastDisk ? info.path : ArchiveOutputStream.volumePath(info.path, disk + 1);
	}

	private static byte[] readAt(ArchiveFile.StreamSource source, String path, long offset, int length) throws IOException {
		final InputStream in = source.open(offset, path);
		if (in == null) {
			throw new ArchiveException("Can't open " + path);
		}
		try {
			final byte[] b = new byte[length];
			readFully(in, b);
			return b;
		} finally {
			CommonUtils.closeQuietly(in);
		}
	}

	static void readFully(InputStream in, byte[] b) throws IOException {
		int n = 0;
		while (n < b.length) {
			final int r = in.read(b, n, b.length - n);
			if (r < 0) {
				throw new EOFException();
			}
			n += r;
		}
	}

	private static byte[] copy(byte[] b, int off, int len) {
		final byte[] out = new byte[Math.max(0, len)];
		System.arraycopy(b, off, out, 0, out.length);
		return out;
	}

	static int u16(byte[] b, int p) {
		return (b[p] & 0xff) | (b[p + 1] & 0xff) << 8;
	}

	static long u32(byte[] b, int p) {
		return (u16(b, p) | (long) u16(b, p + 2) << 16) & MAX32;
	}

	static long u64(byte[] b, int p) {
		return u32(b, p) | u32(b, p + 4) << 32;
	}

	private static final class VolumeStream extends InputStream {
		private final ArchiveFile.StreamSource source;
		private final ArchiveOutputSettings info;
		private int disk;
		private InputStream in;

		VolumeStream(ArchiveFile.StreamSource source, ArchiveOutputSettings info, int disk, long offset) throws IOException {
			this.source = source;
			this.info = info;
			this.disk = disk;
			in = openVolume(offset);
		}

		private InputStream openVolume(long offset) throws IOException {
			final String path = volume(info, disk);
			final InputStream s = source.open(offset, path);
			if (s == null) {
				throw new ArchiveException("Can't open " + path);
			}
			return s;
		}

		@Override
		public int read() throws IOException {
			final byte[] b = new byte[1];
			return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			while (true) {
				final int n = in.read(b, off, len);
				if (n != -1 || disk >= info.lastDisk) {
					return n;
				}
				in.close();
				disk++;
				in = openVolume(0);
			}
		}

		@Override
		public void close() throws IOException {
			in.close();
		}
	}
}
