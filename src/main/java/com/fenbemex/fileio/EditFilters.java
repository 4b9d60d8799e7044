package com.fenbemex.fileio;

import android.os.ParcelFileDescriptor;

import java.io.EOFException;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;

/**
 * Random access on a document descriptor, for MiRandomAccessFile. Every call works on the
 * descriptor's own file position, so reads, writes and seeks line up as on a RandomAccessFile.
 * The descriptor is passed as Object and must be a ParcelFileDescriptor.
 */
final class EditFilters {

	private static FileDescriptor fd(Object pfd) {
		return ((ParcelFileDescriptor) pfd).getFileDescriptor();
	}

	// Streams made from a descriptor share its position and don't close it when dropped.
	private static FileChannel channel(Object pfd) {
		return new FileInputStream(fd(pfd)).getChannel();
	}

	static long getPosition(Object pfd) throws IOException {
		return channel(pfd).position();
	}

	static void seek(Object pfd, long position) throws IOException {
		channel(pfd).position(position);
	}

	static int read(Object pfd) throws IOException {
		byte[] b = new byte[1];
		return readInto(pfd, b, 0, 1) == 1 ? b[0] & 0xFF : -1;
	}

	static int readInto(Object pfd, byte[] b, int off, int len) throws IOException {
		return new FileInputStream(fd(pfd)).read(b, off, len);
	}

	static byte readByte(Object pfd) throws IOException {
		int b = read(pfd);
		if (b < 0) {
			throw new EOFException();
		}
		return (byte) b;
	}

	static void readFully(Object pfd, byte[] b, int off, int len) throws IOException {
		int done = 0;
		while (done < len) {
			int n = readInto(pfd, b, off + done, len - done);
			if (n < 0) {
				throw new EOFException();
			}
			done += n;
		}
	}

	/**
	 * Moves at most to the end of the file, as RandomAccessFile.skipBytes does, and returns the
	 * count moved; 0 for n of 0 or less.
	 */
	static int skipBytes(Object pfd, int n) throws IOException {
		if (n <= 0) {
			return 0;
		}
		long pos = getPosition(pfd);
		long end = Math.max(pos, ((ParcelFileDescriptor) pfd).getStatSize());
		long target = Math.min(pos + n, end);
		seek(pfd, target);
		return (int) (target - pos);
	}

	static void write(Object pfd, byte[] b, int off, int len) throws IOException {
		new FileOutputStream(fd(pfd)).write(b, off, len);
	}

	/**
	 * Cuts the file or grows it with zeros; the position is kept, but no further than the new end.
	 * A mode without "w" can't change the file.
	 */
	static void setLength(Object pfd, long newLength, String mode) throws IOException {
		if (mode == null || !mode.contains("w")) {
			throw new IOException("Read-only: " + mode);
		}
		FileChannel ch = new FileOutputStream(fd(pfd)).getChannel();
		long pos = ch.position();
		long size = ch.size();
		if (newLength < size) {
			ch.truncate(newLength);
		} else if (newLength > size) {
			// One zero byte at the new last position makes the file that long.
			ch.write(ByteBuffer.wrap(new byte[1]), newLength - 1);
		}
		ch.position(Math.min(pos, newLength));
	}
}
