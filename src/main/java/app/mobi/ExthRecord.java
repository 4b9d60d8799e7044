/*
 * One EXTH entry: a numeric type plus its raw data bytes, filled in after construction.
 */
package app.mobi;

public final class ExthRecord {
    public byte[] data;
    int type;

    protected ExthRecord(int type) {
        this.type = type;
    }

    /**
     * Records whose data was never set count as zero bytes, so the offset and length sums still
     * work.
     */
    final int getDataLength() {
        return this.data != null ? this.data.length : 0;
    }

    public final String toString() {
        return "recordType > " + this.type + "recordEnumType > " + this.type + "recordData > " + ByteUtils.toArrayString(this.data);
    }
}
