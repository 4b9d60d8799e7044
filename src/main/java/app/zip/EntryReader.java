package app.zip;

import app.util.CommonUtils;

import archive.ArchiveException;

import net.lingala.zip4j.crypto.AESDecrypter;
import net.lingala.zip4j.crypto.Decrypter;
import net.lingala.zip4j.crypto.StandardDecrypter;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.AESExtraDataRecord;
import net.lingala.zip4j.model.enums.AesKeyStrength;
import net.lingala.zip4j.model.enums.AesVersion;

import zip.io.EntryStream;
import zip.model.ArchiveEntry;
import zip.model.ArchiveOutputSettings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Arrays;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Reads the content of one entry: its local header, then the data, decrypted (ZipCrypto or AES,
 * through zip4j's decrypters) with the archive's password and inflated.
 */
final class EntryReader {
	private static final int LOCAL = 0x04034b50;

	private final ArchiveOutputSettings info;
	private final ArchiveEntry entry;
	private final ArchiveFile.StreamSource source;

	EntryReader(ArchiveOutputSettings info, ArchiveEntry entry, ArchiveFile.StreamSource source) {
		this.info = info;
		this.entry = entry;
		this.source = source;
	}

	/**
	 * The entry's content from the given position of it on.
	 */
	EntryStream read(long position) throws ArchiveException {
		if (entry.directory) {
			throw new ArchiveException("Not a file: " + entry.name);
		}
		InputStream raw = null;
		try {
			raw = ArchiveLoader.open(source, info, entry.diskStart, entry.offset);
			final byte[] header = new byte[30];
			ArchiveLoader.readFully(raw, header);
			if (ArchiveLoader.u32(header, 0) != LOCAL) {
				throw new ArchiveException("No local header for " + entry.name, 6);
			}
			skipFully(raw, ArchiveLoader.u16(header, 26) + ArchiveLoader.u16(header, 28));

			long dataSize = entry.compressedSize;
			InputStream data;
			if (entry.encrypted) {
				if (info.password == null) {
					throw new ArchiveException("Password needed for " + entry.name);
				}
				final Decrypter decrypter;
				int macLength = 0;
				if (entry.method == 99) {
					final AesKeyStrength strength = AesKeyStrength.getAesKeyStrengthFromRawCode(entry.aesStrength);
					if (strength == null) {
						throw new ArchiveException("Unknown AES strength " + entry.aesStrength, 6);
					}
					final byte[] salt = new byte[strength.getSaltLength()], verifier = new byte[2];
					ArchiveLoader.readFully(raw, salt);
					ArchiveLoader.readFully(raw, verifier);
					final AESExtraDataRecord record = new AESExtraDataRecord();
					record.setAesKeyStrength(strength);
					record.setAesVersion(AesVersion.getFromVersionNumber(entry.aesVersion));
					decrypter = new AESDecrypter(record, info.password, salt, verifier, true);
					macLength = 10;
					dataSize -= salt.length + 2 + macLength;
				} else {
					final byte[] check = new byte[12];
					ArchiveLoader.readFully(raw, check);
					decrypter = new StandardDecrypter(info.password, entry.crc, entry.modifiedTime, check, true);
					dataSize -= check.length;
				}
				data = new DecryptingStream(raw, dataSize, decrypter, macLength);
			} else {
				data = new LimitedStream(raw, dataSize);
			}

			switch (entry.attributes) {
			case 0:
				break;
			case 8:
				// A dummy byte after the data, which inflating without a zlib header may need.
				data = new InflaterInputStream(new SequenceInputStream(data, new ByteArrayInputStream(new byte[1])),
						new Inflater(true), 64 * 1024);
				break;
			default:
				throw new ArchiveException("Unsupported compression method " + entry.attributes + " of " + entry.name);
			}

			// AE-2 entries carry no CRC: their MAC checks them. Skipped bytes are read, so they
			// count into the CRC too.
			final boolean checkCrc = !(entry.method == 99 && entry.aesVersion == 2);
			final EntryStream stream = new EntryStream(data, checkCrc ? entry.crc : -1, raw);
			skipFully(stream, position);
			return stream;
		} catch (ArchiveException e) {
			CommonUtils.closeQuietly(raw);
			throw e;
		} catch (ZipException e) {
			CommonUtils.closeQuietly(raw);
			throw new ArchiveException(e.getMessage(), e);
		} catch (IOException e) {
			CommonUtils.closeQuietly(raw);
			throw new ArchiveException(e);
		}
	}

	private static void skipFully(InputStream in, long n) throws IOException {
		final byte[] buf = new byte[(int) Math.min(Math.max(n, 1), 64 * 1024)];
		while (n > 0) {
			final int r = in.read(buf, 0, (int) Math.min(buf.length, n));
			if (r < 0) {
				throw new java.io.EOFException();
			}
			n -= r;
		}
	}

	/**
	 * At most size bytes of the wrapped stream, which it leaves open.
	 */
	private static class LimitedStream extends InputStream {
		final InputStream in;
		long left;

		LimitedStream(InputStream in, long size) {
			this.in = in;
			this.left = size;
		}

		@Override
		public int read() throws IOException {
			final byte[] b = new byte[1];
			return read(b, 0, 1) == -1 ? -1 : b[0] & 0xff;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (left <= 0) {
				return -1;
			}
			final int n = in.read(b, off, (int) Math.min(len, left));
			if (n < 0) {
				throw new java.io.EOFException("Entry data cut short");
			}
			left -= n;
			return n;
		}
	}

	/**
	 * Decrypts size bytes of the wrapped stream in whole 16-byte blocks (AES counts blocks), then
	 * checks the AES authentication code that follows them.
	 */
	private static final class DecryptingStream extends LimitedStream {
		private final Decrypter decrypter;
		private final int macLength;
		private final byte[] buf = new byte[16 * 1024];
		private int pos, limit;

		DecryptingStream(InputStream in, long size, Decrypter decrypter, int macLength) {
			super(in, size);
			this.decrypter = decrypter;
			this.macLength = macLength;
		}

		@Override
		public int read(byte[] b, int off, int len) throws IOException {
			if (pos == limit) {
				if (left <= 0) {
					return -1;
				}
				limit = (int) Math.min(buf.length, left);
				for (int n = 0; n < limit;) {
					final int r = in.read(buf, n, limit - n);
					if (r < 0) {
						throw new java.io.EOFException("Entry data cut short");
					}
					n += r;
				}
				left -= limit;
				pos = 0;
				decrypter.decryptData(buf, 0, limit);
				if (left == 0 && macLength > 0) {
					final byte[] stored = new byte[macLength];
					ArchiveLoader.readFully(in, stored);
					final byte[] mac = ((AESDecrypter) decrypter).getCalculatedAuthenticationBytes(0);
					if (!Arrays.equals(stored, Arrays.copyOf(mac, macLength))) {
						throw new IOException("Wrong password or damaged entry");
					}
				}
			}
			final int n = Math.min(len, limit - pos);
			System.arraycopy(buf, pos, b, off, n);
			pos += n;
			return n;
		}
	}
}
