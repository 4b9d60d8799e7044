/*
 * One index record: a 4-byte tag, then count 2-byte entries, then one more 2-byte value taken as
 * the entry count.
 */
package app.mobi;

public final class MobiIndexRecord extends MobiRecord {
    private int[] indexEntries;
    private int indexEntryCount;

    MobiIndexRecord(byte[] buffer, long start, long size, int count) {
        super(start, size, 5);
        ByteUtils.readString(buffer, 0, 4);
        this.indexEntries = new int[count];
        for (int i = 0; i < count; i++) {
            // Entries are big-endian 2-byte values starting at byte 4. With count 3 they are at 4,
            // 6 and 8.
            this.indexEntries[i] = ByteUtils.readIntAt(buffer, (i * 2) + 4, 2);
        }
        // The value right after the entries. With count 3 it is read from byte 10.
        this.indexEntryCount = ByteUtils.readIntAt(buffer, (this.indexEntries.length * 2) + 4, 2);
    }

    public final String toString() {
        return "contentType > " + this.type + "identifier > IDXTindexEntriesIndex > " + this.indexEntries + "indexEntriesCount > " + this.indexEntryCount;
    }
}
