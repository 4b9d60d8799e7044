package fat.fs;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.Date;

/**
 * The timestamps of a file entry: create, last modified and last accessed, each packed as seconds
 * / 2 (bits 0-4), minute (5-10), hour (11-15), day (16-20), month (21-24) and year - 1980 (25-31)
 * in local time.
 */
final class FatTimestamp {

    /** the last modified time */
    final Date date;
    final Date created;
    final Date accessed;

    private FatTimestamp(int created, int modified, int accessed) {
        this.created = toDate(created);
        this.date = toDate(modified);
        this.accessed = toDate(accessed);
    }

    /**
     * Reads the three timestamps at the buffer's position and moves past them.
     */
    static FatTimestamp read(ByteBuffer buffer) {
        int created = buffer.getInt();
        int modified = buffer.getInt();
        int accessed = buffer.getInt();
        return new FatTimestamp(created, modified, accessed);
    }

    static int fromMillis(long millis) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(millis);
        int year = Math.max(c.get(Calendar.YEAR) - 1980, 0);
        return year << 25 | (c.get(Calendar.MONTH) + 1) << 21 | c.get(Calendar.DAY_OF_MONTH) << 16
                | c.get(Calendar.HOUR_OF_DAY) << 11 | c.get(Calendar.MINUTE) << 5 | c.get(Calendar.SECOND) / 2;
    }

    private static Date toDate(int value) {
        if (value == 0) {
            return null;
        }
        Calendar c = Calendar.getInstance();
        c.clear();
        c.set(1980 + (value >>> 25), ((value >> 21) & 0x0F) - 1, (value >> 16) & 0x1F, (value >> 11) & 0x1F,
                (value >> 5) & 0x3F, (value & 0x1F) * 2);
        return c.getTime();
    }
}
