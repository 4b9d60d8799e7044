package app.zip;

import zip.model.ArchiveEntry;
import zip.model.ArchiveOutputSettings;
import zip.model.EndOfCentralDir;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

/**
 * Writes an archive's central directory and end record at eocd.centralOffset, which the caller
 * sets to where out is; ZIP64 records are added where sizes, offsets or the entry count need them.
 */
public final class CentralDirWriter {
	private static final long MAX32 = 0xffffffffL;

	public void write(ArchiveOutputSettings info, OutputStream out) throws IOException {
		final EndOfCentralDir eocd = info.eocd;
		final List<ArchiveEntry> entries = info.central.entries;
		final ByteArrayOutputStream b = new ByteArrayOutputStream();
		boolean zip64 = entries.size() >= 0xffff || eocd.centralOffset >= MAX32;
		for (ArchiveEntry e : entries) {
			final boolean big = e.size >= MAX32 || e.compressedSize >= MAX32 || e.offset >= MAX32;
			zip64 |= big;
			final byte[] extra = withZip64(e, big);
			final byte[] comment = e.comment != null ? e.comment : new byte[0];
			int32(b, ArchiveLoader.CENTRAL);
			int16(b, e.versionMadeBy);
			int16(b, big ? Math.max(45, e.versionNeeded) : e.versionNeeded);
			int16(b, e.flags);
			int16(b, e.method == 99 ? 99 : e.attributes);
			int32(b, e.modifiedTime);
			int32(b, e.crc);
			int32(b, big ? MAX32 : e.compressedSize);
			int32(b, big ? MAX32 : e.size);
			int16(b, e.nameBytes.length);
			int16(b, extra.length);
			int16(b, comment.length);
			int16(b, e.diskStart);
			int16(b, e.internalAttributes);
			int32(b, e.externalAttributes);
			int32(b, big ? MAX32 : e.offset);
			b.write(e.nameBytes);
			b.write(extra);
			b.write(comment);
		}
		eocd.centralSize = b.size();
		if (zip64) {
			final long recordOffset = eocd.centralOffset + eocd.centralSize;
			int32(b, ArchiveLoader.ZIP64_EOCD);
			int64(b, 44);
			int16(b, 45);
			int16(b, 45);
			int32(b, eocd.diskNumber);
			int32(b, eocd.centralDisk);
			int64(b, eocd.entriesOnDisk);
			int64(b, eocd.totalEntries);
			int64(b, eocd.centralSize);
			int64(b, eocd.centralOffset);
			int32(b, ArchiveLoader.ZIP64_LOCATOR);
			int32(b, eocd.diskNumber);
			int64(b, recordOffset);
			int32(b, eocd.diskNumber + 1);
		}
		final byte[] comment = eocd.comment != null ? eocd.comment : new byte[0];
		int32(b, ArchiveLoader.EOCD);
		int16(b, Math.min(eocd.diskNumber, 0xffff));
		int16(b, Math.min(eocd.centralDisk, 0xffff));
		int16(b, Math.min(eocd.entriesOnDisk, 0xffff));
		int16(b, Math.min(eocd.totalEntries, 0xffff));
		int32(b, Math.min(eocd.centralSize, MAX32));
		int32(b, Math.min(eocd.centralOffset, MAX32));
		int16(b, comment.length);
		b.write(comment);
		b.writeTo(out);
		out.flush();
	}

	/**
	 * The entry's extra fields without any old ZIP64 field, plus a new one for a big entry.
	 */
	private static byte[] withZip64(ArchiveEntry e, boolean big) {
		final ByteArrayOutputStream b = new ByteArrayOutputStream();
		final byte[] x = e.extra != null ? e.extra : new byte[0];
		for (int i = 0; i + 4 <= x.length;) {
			final int len = ArchiveLoader.u16(x, i + 2);
			if (i + 4 + len > x.length) {
				break;
			}
			if (ArchiveLoader.u16(x, i) != 0x0001) {
				b.write(x, i, 4 + len);
			}
			i += 4 + len;
		}
		if (big) {
			int16(b, 0x0001);
			int16(b, 24);
			int64(b, e.size);
			int64(b, e.compressedSize);
			int64(b, e.offset);
		}
		return b.toByteArray();
	}

	static void int16(ByteArrayOutputStream b, int v) {
		b.write(v);
		b.write(v >> 8);
	}

	static void int32(ByteArrayOutputStream b, long v) {
		int16(b, (int) v);
		int16(b, (int) (v >> 16));
	}

	static void int64(ByteArrayOutputStream b, long v) {
		int32(b, v);
		int32(b, v >> 32);
	}
}
