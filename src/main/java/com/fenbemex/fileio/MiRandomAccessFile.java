package com.fenbemex.fileio;

import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.RandomAccessStub;
import app.util.PathUtils;
import app.util.AndroidVersion;
import com.fenbemex.AppImpl;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.provider.FileSystemProvider;
import com.fenbemex.provider.SmbFileSystem;

import android.os.ParcelFileDescriptor;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;

import k.d.bf;

public final class MiRandomAccessFile extends RandomAccessStub {

	/**
	 * Direct handle. It is also the last branch of every dispatch, so it is used whenever none of
	 * the other three fields is set.
	 */
	private RandomAccessFile raf;
	/**
	 * Working copy opened when the direct open of an outside-storage path throws
	 * FileNotFoundException. Calls go to its package-visible raf field.
	 */
	private TempRandomAccessFile rootRaf;
	private bf smbRaf;
	/**
	 * Holds a ParcelFileDescriptor typed as Object. It is cast where used and otherwise passed to
	 * EditFilters for position, reads, writes, seeks, skips and length changes.
	 */
	private Object pfd;
	/**
	 * Kept for setLength on the descriptor backend, which passes it on to EditFilters.setLength.
	 */
	private final String mMode;
	/**
	 * Kept so getChannel can open a second, read-write descriptor for the same path.
	 */
	private final String mPath;

	/**
	 * Opens by the FileInfo's path field; the path constructor does all of the backend choice.
	 */
	public MiRandomAccessFile(FileInfo fi, String mode) throws IOException {
		this(fi.path, mode);
	}

	public MiRandomAccessFile(String path, String mode) throws IOException {
		mMode = mode;
		mPath = path;
		if (AppImpl.rootManager.isOutsideStorages(path, false)) {
			try {
				raf = new RandomAccessFile(path, mode);
			} catch (FileNotFoundException e) {
				// If creating the working copy fails as well, that exception goes straight to the
				// caller.
				rootRaf = new TempRandomAccessFile(path, mode);
			}
		} else if (PathUtils.isLocalPath(path)) {
			try {
				raf = new RandomAccessFile(path, mode);
			} catch (FileNotFoundException e) {
				// Before SDK 21 there is no descriptor fallback, so the original
				// FileNotFoundException is rethrown after logging.
				if (AndroidVersion.atLeastSdk21()) {
					// The descriptor is opened with the same mode. A null result means the
					// provider supplied none, and it is reported as FileNotFoundException.
					pfd = FileSystemProvider.openDocumentFileDescriptor(path, mode);
					if (pfd == null) {
						DebugLog.logErrorThrowable("MiRAF", "LOLLIPOP NULL!", e);
						throw new FileNotFoundException();
					}
				} else {
					DebugLog.logErrorException("MiRAF", e);
					throw e;
				}
			} catch (Throwable e) {
				DebugLog.logErrorException("MiRAF", e);
				throw e;
			}
		} else if (path.toLowerCase().startsWith("smb://")) {
			try {
				SmbFileSystem sfs = (SmbFileSystem) ArchiveResolver.resolveNoCreate(path);
				smbRaf = sfs.newFile(path, mode);
			} catch (Throwable e) {
				DebugLog.logErrorException("MiRAF", e);
				throw e;
			}
		} else {
			DebugLog.logErrorTag("MiRAF", "Not local!");
			throw new FileNotFoundException();
		}

	}

	/**
	 * Closes only the backend in use. The descriptor goes through closeDescriptor and the others
	 * through closeQuietly.
	 */
	@Override
	public void close() {
		if (smbRaf != null) {
			CommonUtils.closeQuietly(smbRaf);
		} else if (pfd != null) {
			CommonUtils.closeDescriptor((ParcelFileDescriptor) pfd);
		} else if (rootRaf != null) {
			CommonUtils.closeQuietly(rootRaf);
		} else
			CommonUtils.closeQuietly(raf);
	}

	/**
	 * Returns null for smb handles and when the second descriptor cannot be opened. For the
	 * descriptor backend it opens a separate read-write descriptor on mPath and pairs it with the
	 * existing one in a ParcelFileChannel, whose own position field starts at zero.
	 */
	@Override
	public synchronized FileChannel getChannel() {
		if (smbRaf != null) {
			return null;
		} else if (pfd != null) {
			try {
				ParcelFileDescriptor fdw = FileSystemProvider.openDocumentFileDescriptor(mPath, "rw");
				return new ParcelFileChannel(pfd, fdw);
			} catch (Throwable e) {
				DebugLog.logErrorException("MiRAF", e);
				return null;
			}
		} else if (rootRaf != null) {
			// This is the working copy's channel, so channel I/O goes to the temp file rather than
			// to the path itself.
			return rootRaf.raf.getChannel();
		} else
			return (raf.getChannel());
	}

	@Override
	public long getFilePointer() throws IOException {
		if (smbRaf != null) {
			return smbRaf.getFilePointer();
		} else if (pfd != null) {
			return EditFilters.getPosition(pfd);
		} else if (rootRaf != null) {
			return rootRaf.raf.getFilePointer();
		} else
			return (raf.getFilePointer());
	}

	@Override
	public long length() throws IOException {
		if (smbRaf != null) {
			return smbRaf.length();
		} else if (pfd != null) {
			// getStatSize reports the size seen by stat on the descriptor, or -1 when it is not a
			// regular file.
			return ((ParcelFileDescriptor) pfd).getStatSize();
		} else if (rootRaf != null) {
			return rootRaf.raf.length();
		} else
			return (raf.length());
	}

	public int read() throws IOException {
		if (smbRaf != null) {
			return smbRaf.read();
		} else if (pfd != null) {
			return EditFilters.read(pfd);
		} else if (rootRaf != null) {
			return (rootRaf.raf.read());
		} else
			return (raf.read());
	}

	@Override
	public int read(byte[] b) throws IOException {
		return read(b, 0, b.length);
	}

	public int read(byte[] b, int off, int len) throws IOException {
		if (smbRaf != null) {
			return smbRaf.read(b, off, len);
		} else if (pfd != null) {
			return EditFilters.readInto(pfd, b, off, len);
		} else if (rootRaf != null) {
			return (rootRaf.raf.read(b, off, len));
		} else
			return (raf.read(b, off, len));
	}

	/**
	 * Any nonzero byte counts as true. At end of stream it throws EOFException instead of
	 * returning a value.
	 */
	@Override
	public boolean readBoolean() throws IOException {
		int ch = read();
		if (ch < 0) {
			throw new EOFException();
		}
		return (ch != 0);
	}

	@Override
	public byte readByte() throws IOException {
		if (smbRaf != null) {
			return smbRaf.readByte();
		} else if (pfd != null) {
			return EditFilters.readByte(pfd);
		} else if (rootRaf != null) {
			return (rootRaf.raf.readByte());
		} else
			return (raf.readByte());
	}

	@Override
	public char readChar() throws IOException {
		int ch1 = read();
		int ch2 = read();
		// The OR of the two results is negative only if either read returned -1, so one test
		// catches end of stream in either byte.
		if ((ch1 | ch2) < 0) {
			throw new EOFException();
		}
		// Big-endian: the bytes 0x12 then 0x34 give (0x12<<8)+0x34 = 0x1234.
		return (char) ((ch1 << 8) + (ch2 << 0));
	}

	@Override
	public double readDouble() throws IOException {
		// Eight bytes are read big-endian by readLong and reinterpreted as IEEE 754 bits.
		return Double.longBitsToDouble(readLong());
	}

	@Override
	public float readFloat() throws IOException {
		return Float.intBitsToFloat(readInt());
	}

	@Override
	public void readFully(byte[] b) throws IOException {
		readFully(b, 0, b.length);
	}

	@Override
	public void readFully(byte[] b, int off, int len) throws IOException {
		if (smbRaf != null) {
			smbRaf.readFully(b, off, len);
		} else if (pfd != null) {
			EditFilters.readFully(pfd, b, off, len);
		} else if (rootRaf != null) {
			rootRaf.raf.readFully(b, off, len);
		} else
			raf.readFully(b, off, len);
	}

	@Override
	public int readInt() throws IOException {
		int ch1 = read();
		int ch2 = read();
		int ch3 = read();
		int ch4 = read();
		if ((ch1 | ch2 | ch3 | ch4) < 0) {
			throw new EOFException();
		}
		// Big-endian: the bytes 0x01 0x02 0x03 0x04 yield 0x01020304. A first byte of 0x80 or more
		// shifts into the sign bit, so the result is negative.
		return ((ch1 << 24) + (ch2 << 16) + (ch3 << 8) + (ch4 << 0));
	}

	/**
	 * Reads byte by byte and turns each byte 0-255 into the char with that value. A line ends at
	 * \n, at \r or at end of stream, and the terminator is not included.
	 */
	@Override
	public String readLine() throws IOException {
		StringBuffer input = new StringBuffer();

		int c = -1;
		boolean eol = false;

		while (!eol) {
			switch (c = read()) {
			case -1:
			case '\n':
				eol = true;
				break;
			case '\r':
				eol = true;
				// After \r it peeks at one byte. A following \n is consumed so that \r\n counts as
				// one terminator; otherwise the pointer is put back to just after the \r.
				long cur = getFilePointer();
				if ((read()) != '\n') {
					seek(cur);
				}
				break;
			default:
				input.append((char) c);
				break;
			}
		}

		// Only end of stream with nothing read gives null. A final line without a terminator is
		// returned as is, and an empty line comes back as an empty string.
		if ((c == -1) && (input.length() == 0)) {
			return null;
		}
		return input.toString();
	}

	@Override
	public long readLong() throws IOException {
		// Java evaluates left to right, so the first int becomes the high word. The second is
		// masked with 0xFFFFFFFFL so its sign does not spread into the high word: high 1 and low
		// -1 give 0x00000001FFFFFFFF.
		return ((long) (readInt()) << 32) + (readInt() & 0xFFFFFFFFL);
	}

	@Override
	public short readShort() throws IOException {
		int ch1 = read();
		int ch2 = read();
		if ((ch1 | ch2) < 0) {
			throw new EOFException();
		}
		// The cast keeps the low 16 bits, so the bytes 0xFF 0xFE give -2.
		return (short) ((ch1 << 8) + (ch2 << 0));
	}

	@Override
	public String readUTF() throws IOException {
		// DataInputStream.readUTF reads the two-byte length and the modified UTF-8 bytes through
		// this object's DataInput methods, so it follows the same backend dispatch.
		return DataInputStream.readUTF(this);
	}

	@Override
	public int readUnsignedByte() throws IOException {
		int ch = read();
		if (ch < 0) {
			throw new EOFException();
		}
		return ch;
	}

	@Override
	public int readUnsignedShort() throws IOException {
		int ch1 = read();
		int ch2 = read();
		if ((ch1 | ch2) < 0) {
			throw new EOFException();
		}
		// Same assembly as readShort but left unsigned, so the bytes 0xFF 0xFE give 65534.
		return (ch1 << 8) + (ch2 << 0);
	}

	@Override
	public void seek(long position) throws IOException {
		if (smbRaf != null) {
			smbRaf.seek(position);
		} else if (pfd != null) {
			EditFilters.seek(pfd, position);
		} else if (rootRaf != null) {
			rootRaf.raf.seek(position);
		} else
			raf.seek(position);
	}

	/**
	 * On the descriptor backend the open mode is passed along with the new length.
	 */
	public void setLength(long newLength) throws IOException {
		if (smbRaf != null) {
			smbRaf.setLength(newLength);
		} else if (pfd != null) {
			EditFilters.setLength(pfd, newLength, mMode);
		} else if (rootRaf != null) {
			rootRaf.raf.setLength(newLength);
		} else
			raf.setLength(newLength);
	}

	/**
	 * Moves by a relative offset through seek and returns the file pointer read after the move.
	 */
	public long skip(long i) throws IOException {
		seek(getFilePointer() + i);
		return getFilePointer();
	}

	@Override
	public int skipBytes(int n) throws IOException {
		if (smbRaf != null) {
			return smbRaf.skipBytes(n);
		} else if (pfd != null) {
			return EditFilters.skipBytes(pfd, n);
		} else if (rootRaf != null) {
			return (rootRaf.raf.skipBytes(n));
		} else
			return (raf.skipBytes(n));
	}

	/**
	 * Keeps the low eight bits and goes through the array write, so a single byte takes the same
	 * dispatch as a bulk write.
	 */
	@Override
	public void write(int b) throws IOException {
		byte[] bb = new byte[1];
		bb[0] = (byte) b;
		write(bb);
	}

	@Override
	public void write(byte[] b) throws IOException {
		write(b, 0, b.length);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		if (smbRaf != null) {
			smbRaf.write(b, off, len);
		} else if (pfd != null) {
			EditFilters.write(pfd, b, off, len);
		} else if (rootRaf != null) {
			rootRaf.raf.write(b, off, len);
		} else
			raf.write(b, off, len);
	}

	@Override
	public void writeBoolean(boolean v) throws IOException {
		// Writes the single byte 1 or 0 through write(int).
		write(v ? 1 : 0);
	}

	@Override
	public void writeByte(int v) throws IOException {
		write(v & 0xFF);
	}

	/**
	 * Keeps only the low eight bits of each char, so characters above 0xFF lose their high byte;
	 * for example, U+0141 is written as 0x41.
	 */
	@Override
	public void writeBytes(String s) throws IOException {
		byte[] bytes = new byte[s.length()];
		for (int index = 0; index < s.length(); index++) {
			bytes[index] = (byte) (s.charAt(index) & 0xFF);
		}
		write(bytes);
	}

	@Override
	public void writeChar(int v) throws IOException {
		// Delegates to writeShort, which takes the low 16 bits.
		writeShort(v);
	}

	@Override
	public void writeChars(String s) throws IOException {
		// UTF-16BE writes each char as two bytes, high byte first, with no byte-order mark. This
		// is the layout readChar decodes.
		byte[] bytes = s.getBytes("UTF-16BE");
		write(bytes);
	}

	@Override
	public void writeDouble(double v) throws IOException {
		// Stores the raw IEEE 754 bits through writeLong, so the bytes follow that method's
		// per-backend dispatch.
		writeLong(Double.doubleToLongBits(v));
	}

	@Override
	public void writeFloat(float v) throws IOException {
		writeInt(Float.floatToIntBits(v));
	}

	@Override
	public void writeInt(int v) throws IOException {
		if (smbRaf != null) {
			smbRaf.writeInt(v);
		} else if (pfd != null) {
			// nothing is written through a file descriptor
		} else if (rootRaf != null) {
			rootRaf.raf.writeInt(v);
		} else
			raf.writeInt(v);
	}

	@Override
	public void writeLong(long v) throws IOException {
		if (smbRaf != null) {
			smbRaf.writeLong(v);
		} else if (pfd != null) {
			// nothing is written through a file descriptor
		} else if (rootRaf != null) {
			rootRaf.raf.writeLong(v);
		} else
			raf.writeLong(v);
	}

	@Override
	public void writeShort(int v) throws IOException {
		if (smbRaf != null) {
			smbRaf.writeShort(v);
		} else if (pfd != null) {
			// nothing is written through a file descriptor
		} else if (rootRaf != null) {
			rootRaf.raf.writeShort(v);
		} else
			raf.writeShort(v);
	}

	@Override
	public void writeUTF(String str) throws IOException {
		if (smbRaf != null) {
			smbRaf.writeUTF(str);
		} else if (pfd != null) {
			// nothing is written through a file descriptor
		} else if (rootRaf != null) {
			rootRaf.raf.writeUTF(str);
		} else
			raf.writeUTF(str);
	}
}
