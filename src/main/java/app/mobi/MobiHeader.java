/*
 * Parses record 0 of a MOBI book into header fields and optional EXTH records. A MobiHeader is
 * built with record 0's offset and size, readRecord fetches its bytes, and parseHeader decodes
 * them. Fields sit at fixed big-endian offsets. The optional fields are read only when the header
 * length stored in the record is big enough, and otherwise keep their starting values. When the 64
 * bit of the EXTH flags is set, an ExthHeader is built and its records parsed. Whatever follows,
 * from 280 bytes past the start plus the EXTH block's length, is kept as trailing data.
 */
package app.mobi;

import com.fenbemex.fileinfo.FileInfo;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public final class MobiHeader extends MobiRecord {
    private int extraIndex4;
    private int extraIndex5;
    private int firstNonBookIndex;
    private int locale;
    private int inputLanguage;
    private int outputLanguage;
    private int minVersion;
    private int huffmanRecordOffset;
    private int huffmanRecordCount;
    private int huffmanTableOffset;
    private int huffmanTableLength;
    private int exthFlags;
    /**
     * Starts at 1, which is kept when the header is too short to hold the field.
     */
    private int headerExtraFlags = 1;
    private int fcisRecordIndex;
    private int fcisRecordCount;
    private int flisRecordIndex;
    private int divIndex;
    private int otherIndex;
    /**
     * The fields that start at -1 keep that value when the header does not reach them.
     */
    private int index224 = -1;
    private int index240;
    private int index244 = -1;
    private int index252 = -1;
    private int index260 = -1;
    private int index264 = -1;
    private int reservedIndex = -1;
    private int ncxIndex = -1;
    ExthHeader exthHeader;
    private int totalLength;
    int compression;
    int recordCount;
    public int textEncoding;
    public int fullNameOffset;
    public int fullNameLength;
    int firstImageIndex;
    private int recordDataOffset = 0;
    private int unusedField0;
    private int textLength;
    private int recordSize;
    private int encryptionType;
    private int unusedField1;
    private int mobiType;
    private int uniqueId;
    private int fileVersion;
    private int orthographicIndex;
    private int inflectionIndex;
    private int indexNames;
    private int indexKeys;
    private int extraIndex0;
    private int extraIndex1;
    private int extraIndex2;
    private int extraIndex3;
    private byte[] trailingData;

    /**
     * A record of the given size at offset 0 with type 0. totalLength is what parseHeader uses to
     * size the trailing data.
     */
    MobiHeader(long size) {
        super((int) size);
        this.totalLength = (int) size;
    }

    /** Record 0 of the book, at its offset in the file. */
    MobiHeader(long offset, long size) {
        super(offset, size, 0);
        this.totalLength = (int) size;
    }

    /**
     * Maps a text-encoding code to a Charset: 1252, 65001 and 65002 are supported, and any other
     * code gives null.
     */
    public static Charset charsetForCode(int code) {
        return getCharset(code);
    }

    /** The bytes of record 0, which also hold the book's full name. */
    public final byte[] readRecord(FileInfo file) {
        return getContent(file);
    }

    /**
     * Expects the whole of record 0 in the buffer. Reading past its end throws from
     * System.arraycopy. Returns this so parsing can be chained onto construction.
     */
    final MobiHeader parseHeader(byte[] buffer) throws IOException {
        int trailingOffset = 0;
        // Each field is read big-endian, 2 or 4 bytes wide, at a fixed offset from the start of
        // record 0.
        this.compression = ByteUtils.readIntAt(buffer, 0, 2);
        this.unusedField0 = ByteUtils.readIntAt(buffer, 2, 2);
        this.textLength = ByteUtils.readIntAt(buffer, 4, 4);
        this.recordCount = ByteUtils.readIntAt(buffer, 8, 2);
        this.recordSize = ByteUtils.readIntAt(buffer, 10, 2);
        this.encryptionType = ByteUtils.readIntAt(buffer, 12, 2);
        this.unusedField1 = ByteUtils.readIntAt(buffer, 14, 2);
        ByteUtils.readString(buffer, 16, 4); // header identifier, read but not kept
        // The length is counted from offset 16, which is why the EXTH block is placed at 16 +
        // headerLength below.
        int headerLength = ByteUtils.readIntAt(buffer, 20, 4);
        this.mobiType = ByteUtils.readIntAt(buffer, 24, 4);
        this.textEncoding = ByteUtils.readIntAt(buffer, 28, 4);
        this.uniqueId = ByteUtils.readIntAt(buffer, 32, 4);
        this.fileVersion = ByteUtils.readIntAt(buffer, 36, 4);
        this.orthographicIndex = ByteUtils.readIntAt(buffer, 40, 4);
        this.inflectionIndex = ByteUtils.readIntAt(buffer, 44, 4);
        this.indexNames = ByteUtils.readIntAt(buffer, 48, 4);
        this.indexKeys = ByteUtils.readIntAt(buffer, 52, 4);
        this.extraIndex0 = ByteUtils.readIntAt(buffer, 56, 4);
        this.extraIndex1 = ByteUtils.readIntAt(buffer, 60, 4);
        this.extraIndex2 = ByteUtils.readIntAt(buffer, 64, 4);
        this.extraIndex3 = ByteUtils.readIntAt(buffer, 68, 4);
        this.extraIndex4 = ByteUtils.readIntAt(buffer, 72, 4);
        this.extraIndex5 = ByteUtils.readIntAt(buffer, 76, 4);
        this.firstNonBookIndex = ByteUtils.readIntAt(buffer, 80, 4);
        this.fullNameOffset = ByteUtils.readIntAt(buffer, 84, 4);
        this.fullNameLength = ByteUtils.readIntAt(buffer, 88, 4);
        this.locale = ByteUtils.readIntAt(buffer, 92, 4);
        this.inputLanguage = ByteUtils.readIntAt(buffer, 96, 4);
        this.outputLanguage = ByteUtils.readIntAt(buffer, 100, 4);
        this.minVersion = ByteUtils.readIntAt(buffer, 104, 4);
        this.firstImageIndex = ByteUtils.readIntAt(buffer, 108, 4);
        this.huffmanRecordOffset = ByteUtils.readIntAt(buffer, 112, 4);
        this.huffmanRecordCount = ByteUtils.readIntAt(buffer, 116, 4);
        this.huffmanTableOffset = ByteUtils.readIntAt(buffer, 120, 4);
        this.huffmanTableLength = ByteUtils.readIntAt(buffer, 124, 4);
        this.exthFlags = ByteUtils.readIntAt(buffer, 128, 4);
        // Each guard compares headerLength with the field's end offset, so a shorter header leaves
        // the field at its starting value.
        if (headerLength >= 194) {
            this.headerExtraFlags = ByteUtils.readIntAt(buffer, 192, 2);
        }
        if (headerLength >= 196) {
            this.ncxIndex = ByteUtils.readIntAt(buffer, 194, 2);
        }

        if (headerLength >= 204) {
            this.fcisRecordIndex = ByteUtils.readIntAt(buffer, 200, 4);
        }

        if (headerLength >= 208) {
            this.fcisRecordCount = ByteUtils.readIntAt(buffer, 204, 4);
        }

        if (headerLength >= 212) {
            this.flisRecordIndex = ByteUtils.readIntAt(buffer, 208, 4);
        }

        if (headerLength >= 216) {
            this.otherIndex = ByteUtils.readIntAt(buffer, 212, 4);
        }

        if (headerLength >= 228) {
            this.index224 = ByteUtils.readIntAt(buffer, 224, 4);
        }

        if (headerLength >= 232) {
            this.divIndex = ByteUtils.readIntAt(buffer, 228, 4);
        }

        if (headerLength >= 244) {
            this.index240 = ByteUtils.readIntAt(buffer, 240, 4);
        }

        if (headerLength >= 248) {
            this.index244 = ByteUtils.readIntAt(buffer, 244, 4);
        }

        if (headerLength >= 256) {
            this.index252 = ByteUtils.readIntAt(buffer, 252, 4);
        }

        if (headerLength >= 264) {
            this.index260 = ByteUtils.readIntAt(buffer, 260, 4);
        }

        if (headerLength >= 268) {
            this.index264 = ByteUtils.readIntAt(buffer, 264, 4);
        }

        if (headerLength >= 276) {
            this.index264 = ByteUtils.readIntAt(buffer, 272, 4);
        }
        // EXTH records are parsed only when the 64 bit of exthFlags is set. Otherwise exthHeader
        // stays null.
        if ((this.exthFlags & 64) != 0) {
            ExthHeader exth = new ExthHeader(16 + headerLength);
            // The 4-byte block identifier is read and thrown away. The 4 bytes after it are not
            // read at all.
            ByteUtils.readCString((byte[]) ByteUtils.copyRange(buffer, (exth.exthHeaderOffset + 0), 4), null);
            // The record count sits 8 bytes into the EXTH block.
            int recordCount = ByteUtils.readInt(ByteUtils.copyRange(buffer, exth.exthHeaderOffset + 8, 4));
            exth.records = new ArrayList(recordCount);
            for (int i = 0; i < recordCount; i++) {
                // Each offset comes from the records already added, so the records must be added
                // in file order.
                int offset = exth.getRecordOffset(i);
                ExthRecord record = ExthRecordFactory.create(ByteUtils.readIntAt(buffer, offset + 0, 4));
                int currentRecordLength = ByteUtils.readIntAt(buffer, offset + 4, 4);
                // The stored length includes the 8-byte type and length header. Below 8, the data
                // length would be negative, so parsing stops with an IOException.
                if (currentRecordLength < 8) {
                    throw new IOException("Invalid EXTH record length");
                }
                int j = offset + 8;
                // Data runs from after the 8-byte header to offset + length. A record of length 12
                // has 4 data bytes.
                record.data = ByteUtils.copyRange(buffer, j, (offset + currentRecordLength) - j);
                exth.records.add(record);
            }
            this.exthHeader = exth;
        }
        // The skip uses the padded size computed from the parsed records, not a length stored in
        // the file.
        if (this.exthHeader != null) {
            trailingOffset = this.exthHeader.getByteLength();
        }
        // Copies everything from 280 + EXTH size to the end of the record. With totalLength 1000
        // and a 36-byte EXTH: 684 bytes from 316. With no EXTH: 720 bytes from 280.
        this.trailingData = ByteUtils.copyRange(buffer, 280 + trailingOffset, (this.totalLength - trailingOffset) - 280);
        return this;
    }

    /**
     * Returns a new empty list when there is no EXTH block. Otherwise returns the header's own
     * list, so changes to it change the header.
     */
    public final List<ExthRecord> getExthRecords() {
        if (this.exthHeader == null) {
            return new LinkedList();
        }
        return this.exthHeader.records;
    }

    /**
     * Filters the records by their type, keeping their file order. The result is always a new
     * list.
     */
    public final List<ExthRecord> getExthRecordsByType(int typeFlag) {
        List<ExthRecord> filtered = new ArrayList();
        for (ExthRecord record : getExthRecords()) {
            if (record.type == typeFlag) {
                filtered.add(record);
            }
        }
        return filtered;
    }

    public final String toString() {
        return "recordDataOffset > " + this.recordDataOffset + "compression > " + this.compression + "unused0 > " + this.unusedField0 + "textLength > " + this.textLength + "recordCount > " + this.recordCount + "recordSize > " + this.recordSize + "encryptionType > " + this.encryptionType + "unused1 > " + this.unusedField1 + "mobiType > " + this.mobiType + "textEncoding > " + getCharset(this.textEncoding) + "uniqueID > " + this.uniqueId + "fileVersion > " + this.fileVersion + "orthographicIndex > " + this.orthographicIndex + "inflectionIndex > " + this.inflectionIndex + "indexNames > " + this.indexNames + "indexKeys > " + this.indexKeys + "extraIndex0 > " + this.extraIndex0 + "extraIndex1 > " + this.extraIndex1 + "extraIndex2 > " + this.extraIndex2 + "extraIndex3 > " + this.extraIndex3 + "extraIndex4 > " + this.extraIndex4 + "extraIndex5 > " + this.extraIndex5 + "firstNonBookIndex > " + this.firstNonBookIndex + "fullNameOffset > " + this.fullNameOffset + "fullNameLength > " + this.fullNameLength + "locale > " + this.locale + "inputLanguage > " + this.inputLanguage + "outputLanguage > " + this.outputLanguage + "minVersion > " + this.minVersion + "firstImageIndex > " + this.firstImageIndex + "huffmanRecordOffset > " + this.huffmanRecordOffset + "huffmanRecordCount > " + this.huffmanRecordCount + "huffmanTableOffset > " + this.huffmanTableOffset + "huffmanTableLength > " + this.huffmanTableLength + "exthFlags > " + this.exthFlags;
    }
}
