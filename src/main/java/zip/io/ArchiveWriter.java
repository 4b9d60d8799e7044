package zip.io;

import app.charset.Charsets;
import app.zip.CentralDirWriter;

import archive.ArchiveException;

import com.fenbemex.fileinfo.FileInfo;

import net.lingala.zip4j.crypto.AESEncrypter;
import net.lingala.zip4j.crypto.Encrypter;
import net.lingala.zip4j.crypto.StandardEncrypter;
import net.lingala.zip4j.model.enums.AesKeyStrength;

import zip.model.ArchiveEntry;
import zip.model.ArchiveOutputSettings;
import zip.model.ArchiveWriteOptions;
import zip.model.EndOfCentralDir;
import zip.tools.ArchiveDateUtils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes entries into a ZIP archive: startEntry writes an entry's local header, the bytes written
 * after it are its content (deflated unless the level is 0, and encrypted with ZipCrypto or AES
 * through zip4j's encrypters), closeEntry ends it with a data descriptor and adds it to the
 * archive's entries, and finish writes the central directory of all of them.
 */
public final class ArchiveWriter extends OutputStream {
	private static final int LOCAL = 0x04034b50, DESCRIPTOR = 0x08074b50;
	private static final long MAX32 = 0xffffffffL;

	private final OutputStream out;
	private final ArchiveOutputStream archiveOut;
	private final ArchiveOutputSettings info;
	private long written;
	private boolean finished;

	private ArchiveEntry entry;
	private final CRC32 crc = new CRC32();
	private long size, stored;
	private Deflater deflater;
	private Encrypter encrypter;
	private final byte[] buf = new byte[64 * 1024];
	/** Bytes waiting to be encrypted: AES takes whole 16-byte blocks until the last one. */
	private final byte[] pending = new byte[buf.length + 16];
	private int pendingLength;

	public ArchiveWriter(OutputStream out, ArchiveOutputSettings info) {
		this.out = out;
		this.archiveOut = out instanceof ArchiveOutputStream ? (ArchiveOutputStream) out : null;
		this.info = info;
	}

	private long position() throws IOException {
		return archiveOut != null ? archiveOut.getFilePointer() : written;
	}

	private void raw(byte[] b, int off, int len) throws IOException {
		out.write(b, off, len);
		written += len;
	}

	/**
	 * Starts the entry of file (a folder when file.remote), or, for a null file, of the stream
	 * whose name options.basePath holds. I/O errors are thrown undeclared.
	 */
	public void startEntry(FileInfo file, ArchiveWriteOptions options) {
		try {
			begin(file, options);
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	private void begin(FileInfo file, ArchiveWriteOptions options) throws IOException {
		if (entry != null) {
			end();
		}
		final boolean dir = file != null && file.remote;
		final String name = options.entryName(file != null ? file.path : null, file != null ? file.getName() : "", dir);
		final Charset charset = info.charset != null ? info.charset : Charsets.UTF8;
		final byte[] nameBytes = name.getBytes(charset);
		final boolean utf8 = nameBytes.length != name.length() && "UTF-8".equals(charset.name());

		long time = file != null ? file.size : options.totalSize;
		if (time <= 0) {
			time = System.currentTimeMillis();
		}
		final ArchiveEntry e = new ArchiveEntry();
		final String path = dir ? name.substring(0, name.length() - 1) : name;
		e.setName(nameBytes, "/" + path);
		e.directory = dir;
		e.modifiedTime = ArchiveDateUtils.toDosTime(time);
		e.attributes = dir || options.level == 0 ? 0 : 8;
		e.executable = e.encrypted = !dir && options.encrypt && options.password != null && options.method >= 0;
		e.method = e.encrypted ? options.method : -1;
		e.flags = (dir ? 0 : 8) | (e.encrypted ? 1 : 0) | (utf8 ? 0x800 : 0);
		// Made on Unix, so that the mode bits in the high half of the attributes count.
		e.versionMadeBy = 3 << 8 | 20;
		e.versionNeeded = e.method == 99 ? 51 : 20;
		e.externalAttributes = (long) (dir ? 040755 : 0100644) << 16 | (dir ? 0x10 : 0);
		final Bytes extra = new Bytes();
		if (e.method == 99) {
			e.aesStrength = options.aesStrength >= 1 && options.aesStrength <= 3 ? options.aesStrength : 3;
			e.aesVersion = 2;
			extra.int16(0x9901).int16(7).int16(e.aesVersion).int16('A' | 'E' << 8);
			extra.write(e.aesStrength);
			extra.int16(e.attributes);
		}
		e.extra = extra.toByteArray();
		e.diskStart = archiveOut != null ? archiveOut.getDisk() : 0;

		final Bytes header = new Bytes();
		header.int32(LOCAL).int16(e.versionNeeded).int16(e.flags).int16(e.method == 99 ? 99 : e.attributes).int32(e.modifiedTime)
				.int32(0).int32(0).int32(0).int16(nameBytes.length).int16(e.extra.length);
		header.write(nameBytes);
		header.write(e.extra);
		if (archiveOut != null) {
			archiveOut.ensureRoom(header.size());
		}
		e.offset = position();
		raw(header.toByteArray(), 0, header.size());

		entry = e;
		crc.reset();
		size = 0;
		stored = 0;
		pendingLength = 0;
		deflater = e.attributes == 8 ? new Deflater(Math.max(1, Math.min(9, options.level)), true) : null;
		encrypter = null;
		if (e.method == 99) {
			final AESEncrypter aes = new AESEncrypter(options.password, AesKeyStrength.getAesKeyStrengthFromRawCode(e.aesStrength), true);
			store(aes.getSaltBytes());
			store(aes.getDerivedPasswordVerifier());
			encrypter = aes;
		} else if (e.method == 0) {
			// With a data descriptor, the check byte is the high byte of the time, not of the CRC.
			final StandardEncrypter zipCrypto = new StandardEncrypter(options.password, (long) (e.modifiedTime & 0xffff) << 16, true);
			store(zipCrypto.getHeaderBytes());
			encrypter = zipCrypto;
		} else if (e.encrypted) {
			throw new ArchiveException("Unknown encryption method " + e.method);
		}
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[]{(byte) b}, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (entry == null) {
			throw new ArchiveException("No entry started");
		}
		crc.update(b, off, len);
		size += len;
		if (deflater != null) {
			deflater.setInput(b, off, len);
			while (!deflater.needsInput()) {
				final int n = deflater.deflate(buf);
				emit(buf, 0, n, false);
			}
		} else {
			emit(b, off, len, false);
		}
	}

	/**
	 * Writes compressed bytes, encrypted when the entry is; the caller's array is not changed.
	 */
	private void emit(byte[] b, int off, int len, boolean last) throws IOException {
		if (encrypter == null) {
			store(b, off, len);
			return;
		}
		while (len > 0 || last && pendingLength > 0) {
			final int n = Math.min(len, pending.length - pendingLength);
			System.arraycopy(b, off, pending, pendingLength, n);
			pendingLength += n;
			off += n;
			len -= n;
			final int ready = last && len == 0 ? pendingLength : pendingLength - pendingLength % 16;
			if (ready == 0) {
				return;
			}
			encrypter.encryptData(pending, 0, ready);
			store(pending, 0, ready);
			System.arraycopy(pending, ready, pending, 0, pendingLength - ready);
			pendingLength -= ready;
		}
	}

	private void store(byte[] b) throws IOException {
		store(b, 0, b.length);
	}

	private void store(byte[] b, int off, int len) throws IOException {
		raw(b, off, len);
		stored += len;
	}

	/**
	 * Ends the current entry, if any. I/O errors are thrown undeclared.
	 */
	public void closeEntry() {
		try {
			end();
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}

	private void end() throws IOException {
		final ArchiveEntry e = entry;
		if (e == null) {
			return;
		}
		entry = null;
		try {
			if (deflater != null) {
				deflater.finish();
				while (!deflater.finished()) {
					final int n = deflater.deflate(buf);
					emit(buf, 0, n, false);
				}
			}
			emit(buf, 0, 0, true);
			if (encrypter instanceof AESEncrypter) {
				store(((AESEncrypter) encrypter).getFinalMac());
			}
		} finally {
			if (deflater != null) {
				deflater.end();
				deflater = null;
			}
		}
		e.crc = e.method == 99 ? 0 : crc.getValue();
		e.size = size;
		e.compressedSize = stored;
		if (!e.directory) {
			final boolean big = e.size >= MAX32 || e.compressedSize >= MAX32;
			final Bytes d = new Bytes();
			d.int32(DESCRIPTOR).int32(e.crc);
			if (big) {
				d.int64(e.compressedSize).int64(e.size);
			} else {
				d.int32(e.compressedSize).int32(e.size);
			}
			raw(d.toByteArray(), 0, d.size());
		}
		info.central.entries.add(e);
		if (e.encrypted) {
			info.central.encrypted = true;
		}
	}

	/**
	 * Ends the last entry and writes the central directory; an archive file that was longer is
	 * cut to its new end.
	 */
	public void finish() throws ArchiveException {
		try {
			writeCentral();
		} catch (ArchiveException e) {
			throw e;
		} catch (IOException e) {
			throw new ArchiveException(e);
		}
	}

	private void writeCentral() throws IOException {
		if (finished) {
			return;
		}
		end();
		finished = true;
		if (info.eocd == null) {
			info.eocd = new EndOfCentralDir();
			info.eocd.signature = 0x06054b50L;
		}
		if (archiveOut != null) {
			int room = 22 + 56 + 20;
			for (ArchiveEntry e : info.central.entries) {
				room += 46 + 28 + e.nameBytes.length + (e.extra != null ? e.extra.length : 0) + (e.comment != null ? e.comment.length : 0);
			}
			archiveOut.ensureRoom(room);
		}
		final EndOfCentralDir eocd = info.eocd;
		final int disk = archiveOut != null ? archiveOut.getDisk() : 0;
		eocd.centralOffset = position();
		eocd.diskNumber = disk;
		eocd.centralDisk = disk;
		eocd.entriesOnDisk = info.central.entries.size();
		eocd.totalEntries = info.central.entries.size();
		info.lastDisk = disk;
		info.split = disk > 0;
		new CentralDirWriter().write(info, this.out);
		if (archiveOut != null && !archiveOut.isSplit()) {
			archiveOut.truncate();
		}
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable t) throws T {
		throw (T) t;
	}

	@Override
	public void flush() throws IOException {
		out.flush();
	}

	@Override
	public void close() throws IOException {
		out.close();
	}

	/** Little-endian header bytes. */
	private static final class Bytes extends ByteArrayOutputStream {
		Bytes int16(int v) {
			write(v);
			write(v >> 8);
			return this;
		}

		Bytes int32(long v) {
			return int16((int) v).int16((int) (v >> 16));
		}

		Bytes int64(long v) {
			return int32(v).int32(v >> 32);
		}

		@Override
		public void write(byte[] b) {
			write(b, 0, b.length);
		}
	}
}
