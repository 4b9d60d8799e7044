/*
 * Base class for a record in a MOBI file: where it starts, how long it is, and a content type
 * code. getContent reads its bytes from the file and getCharset turns an encoding code into a
 * Charset.
 */
package app.mobi;

import app.charset.Charsets;
import app.util.StreamUtils;

import com.fenbemex.fileinfo.FileInfo;

import java.nio.charset.Charset;

public class MobiRecord {
    private byte[] cachedData = null;
    private long offset;
    long length;
    int type;

    MobiRecord(long size) {
        this.offset = 0;
        this.length = size;
        this.type = 0;
    }

    /**
     * The second argument is stored as the record's length, and the third as its type code.
     */
    MobiRecord(long start, long end, int contentType) {
        this.offset = start;
        this.length = end;
        this.type = contentType;
    }

    /**
     * Returns null for any code other than 1252, 65001 or 65002, so callers must handle a missing
     * charset.
     */
    public static Charset getCharset(int index) {
        return index == 1252 ? Charsets.charsetForName("Cp1252") : index == 65001 ? Charsets.UTF_8 : index == 65002 ? Charsets.charsetForName("UTF-16") : null;
    }

    /**
     * Reads the record's bytes from the file, starting at offset, with StreamUtils. Any failure is
     * swallowed and gives null, leaving length unchanged.
     */
    public final byte[] getContent(FileInfo fileInfo) {
        byte[] content = null;
        try {
            content = StreamUtils.readBytes(fileInfo.openStream(this.offset), 2048, this.length, true);
            // Length becomes the number of bytes actually returned, so later reads ask for that
            // many.
            this.length = (long) content.length;
        } catch (Throwable th) {
        }
        return content;
    }

    public String toString() {
        return "contentType > " + this.type + "content > " + this.offset + "-" + this.length;
    }
}
