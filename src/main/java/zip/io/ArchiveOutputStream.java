package zip.io;

import app.util.PathUtils;

import com.fenbemex.ProgressListener;
import com.fenbemex.fileio.MiRandomAccessFile;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Writes a ZIP archive's file, or, with a split size above zero, its volumes: the volume being
 * written is always the archive's own name, and each full one is renamed to name.z01, name.z02,
 * ... before the next is started, as ZIP readers expect.
 */
public final class ArchiveOutputStream extends OutputStream {
	public MiRandomAccessFile file;
	private final String path;
	private final long splitSize;
	private final ProgressListener listener;
	private int disk;

	public ArchiveOutputStream(String path) throws IOException {
		this(path, -1, null);
	}

	public ArchiveOutputStream(String path, long splitSize, ProgressListener listener) throws IOException {
		this.path = path;
		this.splitSize = splitSize;
		this.listener = listener;
		this.file = new MiRandomAccessFile(path, "rw");
		if (splitSize > 0) {
			file.setLength(0);
		}
	}

	/**
	 * Goes to the given position of the file, where the next bytes are written.
	 */
	public void start(long position) throws IOException {
		file.seek(position);
	}

	public boolean isSplit() {
		return splitSize > 0;
	}

	/** Number of the volume being written, from 0. */
	public int getDisk() {
		return disk;
	}

	public long getFilePointer() throws IOException {
		return file.getFilePointer();
	}

	/**
	 * Starts the next volume unless the current one has room for size more bytes, so that a
	 * header is never cut in two.
	 */
	public void ensureRoom(int size) throws IOException {
		if (splitSize > 0 && file.getFilePointer() + size > splitSize && file.getFilePointer() > 0) {
			nextVolume();
		}
	}

	@Override
	public void write(int b) throws IOException {
		write(new byte[]{(byte) b}, 0, 1);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		while (len > 0) {
			int n = len;
			if (splitSize > 0) {
				final long room = splitSize - file.getFilePointer();
				if (room <= 0) {
					nextVolume();
					continue;
				}
				n = (int) Math.min(n, room);
			}
			file.write(b, off, n);
			off += n;
			len -= n;
		}
	}

	/**
	 * Cuts the file off at the current position, dropping what an earlier, longer version of the
	 * archive left behind.
	 */
	public void truncate() throws IOException {
		file.setLength(file.getFilePointer());
	}

	@Override
	public void close() {
		file.close();
	}

	private void nextVolume() throws IOException {
		file.close();
		final String volume = volumePath(path, disk + 1);
		final File current = new File(path), renamed = new File(volume);
		if (renamed.exists() && !renamed.delete() || !current.renameTo(renamed)) {
			throw new IOException("Can't start volume " + volume);
		}
		if (listener != null) {
			listener.onProgressPath(volume, false);
		}
		disk++;
		file = new MiRandomAccessFile(path, "rw");
		file.setLength(0);
	}

	/**
	 * Path of volume number (from 1) of a split archive: "a.zip" gives "a.z01", "a.z02", ...
	 */
	public static String volumePath(String path, int number) {
		final String ext = PathUtils.getFileExtension(path);
		final String base = ext.length() > 0 ? path.substring(0, path.length() - ext.length() - 1) : path;
		return base + String.format(Locale.US, ".z%02d", number);
	}
}
