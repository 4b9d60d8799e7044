package app.mobi;

import com.fenbemex.fileinfo.FileInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * A Kindle (MOBI/PRC/AZW) book as MobiParser read it: the header of record 0 with its EXTH
 * records and, after a full parse, the book's text cut into pages at its page breaks.
 */
public final class MobiBook {
    public FileInfo file;
    public MobiHeader header;
    public ExthHeader exth;
    /** Offsets of the records in the file; record i ends where record i + 1 starts. */
    long[] recordOffsets;
    /** The HTML of each page, and the offset in the uncompressed text where it starts. */
    public final List<String> pages = new ArrayList<>();
    final List<Integer> pageStarts = new ArrayList<>();

    /**
     * The page holding the given offset of the uncompressed text (a "filepos" link target), or -1
     * when the book has no pages.
     */
    public final int getPageIndex(int filepos) {
        int index = -1;
        for (int i = 0; i < pageStarts.size() && pageStarts.get(i) <= filepos; i++) {
            index = i;
        }
        return index;
    }
}
