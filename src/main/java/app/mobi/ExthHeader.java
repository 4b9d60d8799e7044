package app.mobi;

import java.util.ArrayList;
import java.util.List;

public final class ExthHeader {
    final int exthHeaderOffset;
    List<ExthRecord> records;

    public ExthHeader(int offset) {
        this.exthHeaderOffset = offset;
        this.records = new ArrayList<>();
    }

    public final int getByteLength() {
        int recordSum = 0;
        for (ExthRecord record : this.records) {
            recordSum += record.getDataLength() + 8;
        }
        int remainder = recordSum % 4;
        return (recordSum + 12) + (remainder == 0 ? 0 : 4 - remainder);
    }

    final int getRecordOffset(int recordIndex) {
        int cumulativeOffset = this.exthHeaderOffset + 12;
        for (int i = 0; i < recordIndex; i++) {
            cumulativeOffset += this.records.get(i).getDataLength() + 8;
        }
        return cumulativeOffset;
    }

    public final String toString() {
        return "exthHeaderOffset > " + this.exthHeaderOffset + "\nrecordList > " + this.records.toArray();
    }
}
