package zip.tools;

import app.util.CommonUtils;

import com.fenbemex.fileinfo.FileInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.zip.CRC32;

/**
 * MS-DOS times of ZIP entries, and the CRC of a source file.
 */
public final class ArchiveDateUtils {

	private ArchiveDateUtils() {
	}

	/**
	 * Milliseconds of an MS-DOS date and time (date in the high 16 bits), read in the local time
	 * zone; 0 for 0.
	 */
	public static long toMillis(long dosTime) {
		if (dosTime == 0) {
			return 0;
		}
		final Calendar cal = Calendar.getInstance();
		cal.clear();
		cal.set((int) ((dosTime >> 25) & 0x7f) + 1980, (int) ((dosTime >> 21) & 0x0f) - 1, (int) ((dosTime >> 16) & 0x1f),
				(int) ((dosTime >> 11) & 0x1f), (int) ((dosTime >> 5) & 0x3f), (int) ((dosTime << 1) & 0x3e));
		return cal.getTimeInMillis();
	}

	/**
	 * The MS-DOS date and time of the given milliseconds, to 2 seconds; times before 1980 give
	 * 1980-01-01 00:00.
	 */
	public static int toDosTime(long millis) {
		final Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(millis);
		final int year = cal.get(Calendar.YEAR);
		if (year < 1980) {
			return (1 << 21) | (1 << 16);
		}
		return (year - 1980) << 25 | (cal.get(Calendar.MONTH) + 1) << 21 | cal.get(Calendar.DAY_OF_MONTH) << 16
				| cal.get(Calendar.HOUR_OF_DAY) << 11 | cal.get(Calendar.MINUTE) << 5 | cal.get(Calendar.SECOND) >> 1;
	}

	/**
	 * CRC-32 of the file's content; stops with InterruptedIOException when the thread is
	 * interrupted.
	 */
	public static long computeCrc(FileInfo file, Thread thread) throws IOException {
		final CRC32 crc = new CRC32();
		final InputStream in = file.openStream(0L);
		if (in == null) {
			throw new IOException("Can't open " + file.path);
		}
		try {
			final byte[] buf = new byte[64 * 1024];
			int read;
			while ((read = in.read(buf)) != -1) {
				if (thread.isInterrupted()) {
					throw new java.io.InterruptedIOException();
				}
				crc.update(buf, 0, read);
			}
		} finally {
			CommonUtils.closeQuietly(in);
		}
		return crc.getValue();
	}
}
