/*
 * Holds an EXTH block's offset in record 0 and its parsed records. It computes where each record
 * starts and how long the whole block is, and parsing in MobiHeader relies on both.
 */
package app.mobi;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public final class ExthHeader {
    final int exthHeaderOffset;
    List<ExthRecord> records;

    public ExthHeader(int offset) {
        this.exthHeaderOffset = offset;
        this.records = new ArrayList<>();
    }

    /**
     * The size is a 12-byte block header plus each record's 8-byte header and data, padded to a
     * multiple of four. For data lengths 5 and 3: 13 + 11 = 24, so 36 in all. For a single record
     * with 5 data bytes: 13, padded by 3, gives 28.
     */
    public final int getByteLength() {
        int recordSum = 0;
        for (ExthRecord record : this.records) {
            recordSum += record.getDataLength() + 8;
        }
        int remainder = recordSum % 4;
        return (recordSum + 12) + (remainder == 0 ? 0 : 4 - remainder);
    }

    /**
     * Records follow the block's 12-byte header back to back. Only records before recordIndex are
     * read, so that many must already be in the list.
     */
    final int getRecordOffset(int recordIndex) {
        int cumulativeOffset = this.exthHeaderOffset + 12;
        for (int i = 0; i < recordIndex; i++) {
            cumulativeOffset += this.records.get(i).getDataLength() + 8;
        }
        return cumulativeOffset;
    }

    /** The texts of all records of the type, in file order. */
    public final List<String> getValues(int type, Charset charset) {
        List<String> values = new ArrayList<>();
        for (ExthRecord record : this.records) {
            if (record.type == type) {
                // With a null charset, ByteUtils.readCString decodes with the platform default.
                values.add(ByteUtils.readCString(record.data, charset));
            }
        }
        return values;
    }

    /** The language record (type 524), or null. */
    public final ExthRecord getLanguageEntry() {
        for (ExthRecord record : this.records) {
            if (record.type == 524) {
                return record;
            }
        }
        return null;
    }

    public final String toString() {
        return "exthHeaderOffset > " + this.exthHeaderOffset + "\nrecordList > " + this.records.toArray();
    }
}
