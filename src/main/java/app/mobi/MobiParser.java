package app.mobi;

import app.charset.Charsets;
import app.util.StreamUtils;

import com.fenbemex.fileinfo.FileInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads Kindle books (BOOKMOBI palm databases: .mobi, .prc, .azw). Mode 2 reads record 0 (the
 * MOBI header and its EXTH records), mode 1 also the cover image, mode 0 the whole text,
 * uncompressed (PalmDOC or HUFF/CDIC) and cut into pages at its page breaks.
 */
public final class MobiParser {
    private MobiBook book;
    private byte[] data;
    private byte[] cover;

    public final MobiBook parse(FileInfo file, int mode) throws IOException {
        if (mode == 0) {
            data = read(file.openStream(0), 0);
        }
        byte[] head = range(file, 0, 78);
        if (head.length < 78 || !"BOOKMOBI".equals(new String(head, 60, 8, "US-ASCII"))) {
            throw new IOException("Not a Kindle book");
        }
        int count = ByteUtils.readIntAt(head, 76, 2);
        if (count <= 0) {
            throw new IOException("Not a Kindle book");
        }
        byte[] list = range(file, 78, count * 8);
        book = new MobiBook();
        book.file = file;
        book.recordOffsets = new long[count + 1];
        for (int i = 0; i < count; i++) {
            book.recordOffsets[i] = ByteUtils.readUInt32At(list, i * 8);
        }
        book.recordOffsets[count] = data != null ? data.length : file.length();

        byte[] rec0 = record(0);
        book.header = new MobiHeader(book.recordOffsets[0], rec0.length).parseHeader(rec0);
        book.exth = book.header.exthHeader;
        if (mode == 1) {
            cover = findCover(book.header);
        } else if (mode == 0) {
            readText(rec0, book.header);
        }
        return book;
    }

    /** The cover image found by a mode 1 parse, or null. */
    public final byte[] getCover() {
        return cover;
    }

    /** The image record with the given one-based index, as the book's img tags name them. */
    public final byte[] getImage(int recindex) throws IOException {
        int index = book.header.firstImageIndex + recindex - 1;
        return index > 0 && index < book.recordOffsets.length - 1 ? record(index) : null;
    }

    /**
     * The EXTH cover (201) or thumbnail (202) offset from the first image record; without one, the
     * first of the next ten records that is an image.
     */
    private byte[] findCover(MobiHeader header) throws IOException {
        int first = header.firstImageIndex;
        int count = book.recordOffsets.length - 1;
        if (first <= 0 || first >= count) {
            return null;
        }
        for (int type : new int[] { 201, 202 }) {
            List<ExthRecord> records = header.getExthRecordsByType(type);
            if (!records.isEmpty()) {
                int index = first + ByteUtils.readInt(records.get(0).data);
                if (index < count) {
                    byte[] image = record(index);
                    if (imageType(image) != null) {
                        return image;
                    }
                }
            }
        }
        for (int i = first; i < Math.min(count, first + 10); i++) {
            byte[] image = record(i);
            if (imageType(image) != null) {
                return image;
            }
        }
        return null;
    }

    /** "jpg", "gif", "png" or "bmp" by the data's signature, else null. */
    public static String imageType(byte[] image) {
        if (image == null || image.length < 4) {
            return null;
        }
        if ((image[0] & 0xff) == 0xff && (image[1] & 0xff) == 0xd8) {
            return "jpg";
        }
        if (image[0] == 'G' && image[1] == 'I' && image[2] == 'F') {
            return "gif";
        }
        if ((image[0] & 0xff) == 0x89 && image[1] == 'P' && image[2] == 'N' && image[3] == 'G') {
            return "png";
        }
        if (image[0] == 'B' && image[1] == 'M') {
            return "bmp";
        }
        return null;
    }

    private void readText(byte[] rec0, MobiHeader header) throws IOException {
        if (ByteUtils.readIntAt(rec0, 12, 2) != 0) {
            throw new IOException("The book is encrypted");
        }
        int mobiLength = ByteUtils.readIntAt(rec0, 20, 4);
        // Bit 0: multibyte characters overlap the record's end; bits 1-15: further trailing entries.
        int flags = mobiLength >= 0xE4 && rec0.length >= 0xF4 ? ByteUtils.readIntAt(rec0, 0xF2, 2) : 0;
        int textLength = ByteUtils.readIntAt(rec0, 4, 4);
        HuffReader huff = null;
        if (header.compression == 17480) {
            huff = new HuffReader(this, rec0);
        } else if (header.compression != 1 && header.compression != 2) {
            throw new IOException("Unknown compression " + header.compression);
        }

        ByteArrayOutputStream text = new ByteArrayOutputStream(Math.max(textLength, 4096));
        for (int i = 1; i <= header.recordCount && i < book.recordOffsets.length - 1; i++) {
            byte[] rec = record(i);
            int size = rec.length - trailingSize(rec, flags);
            if (header.compression == 2) {
                palmDocUnpack(rec, size, text);
            } else if (huff != null) {
                byte[] plain = huff.unpack(ByteUtils.copyRange(rec, 0, size));
                text.write(plain, 0, plain.length);
            } else {
                text.write(rec, 0, size);
            }
        }
        byte[] all = text.toByteArray();
        splitPages(all, Math.min(all.length, textLength > 0 ? textLength : all.length),
                MobiRecord.getCharset(header.textEncoding));
    }

    /** Pages end at each "<mbp:pagebreak" tag; the tag itself is dropped. */
    private void splitPages(byte[] text, int length, Charset charset) {
        if (charset == null) {
            charset = Charsets.charsetForName("Cp1252");
        }
        byte[] tag = "<mbp:pagebreak".getBytes();
        int start = 0;
        for (int i = 0; i <= length - tag.length; i++) {
            if (text[i] == '<' && matches(text, i, tag)) {
                addPage(text, start, i, charset);
                int end = i;
                while (end < length && text[end] != '>') {
                    end++;
                }
                start = Math.min(length, end + 1);
                i = start - 1;
            }
        }
        addPage(text, start, length, charset);
    }

    private void addPage(byte[] text, int start, int end, Charset charset) {
        String html = new String(text, start, end - start, charset);
        // Blank pieces between two breaks make no page.
        if (html.replaceAll("<[^>]*>", "").trim().length() > 0 || html.contains("<img") || html.contains("<IMG")) {
            book.pages.add(html);
            book.pageStarts.add(start);
        }
    }

    private static boolean matches(byte[] text, int at, byte[] tag) {
        for (int j = 0; j < tag.length; j++) {
            if (Character.toLowerCase((char) text[at + j]) != tag[j]) {
                return false;
            }
        }
        return true;
    }

    /**
     * The size of the trailing entries that follow a text record's data: each flagged entry ends
     * with its size, written backwards in 7-bit groups; the multibyte entry's size is in its last
     * byte's low two bits.
     */
    static int trailingSize(byte[] rec, int flags) {
        int size = rec.length;
        int num = 0;
        for (int bits = flags >> 1; bits != 0; bits >>= 1) {
            if ((bits & 1) != 0) {
                int value = 0;
                int shift = 0;
                int pos = size - num;
                while (pos > 0) {
                    int v = rec[--pos] & 0xff;
                    value |= (v & 0x7f) << shift;
                    shift += 7;
                    if ((v & 0x80) != 0 || shift >= 28) {
                        break;
                    }
                }
                num += value;
            }
        }
        if ((flags & 1) != 0 && size - num > 0) {
            num += (rec[size - num - 1] & 0x3) + 1;
        }
        return Math.min(num, size);
    }

    /** PalmDOC LZ77: literals, runs of literals, back references and space-prefixed bytes. */
    static void palmDocUnpack(byte[] in, int length, ByteArrayOutputStream out) {
        byte[] buf = new byte[Math.max(8192, length * 8)];
        int o = 0;
        int i = 0;
        while (i < length) {
            int c = in[i++] & 0xff;
            if (o + 10 >= buf.length) {
                byte[] bigger = new byte[buf.length * 2];
                System.arraycopy(buf, 0, bigger, 0, o);
                buf = bigger;
            }
            if (c >= 1 && c <= 8) {
                for (int k = 0; k < c && i < length; k++) {
                    buf[o++] = in[i++];
                }
            } else if (c <= 0x7f) {
                buf[o++] = (byte) c;
            } else if (c <= 0xbf) {
                if (i >= length) {
                    break;
                }
                int pair = (c << 8) | (in[i++] & 0xff);
                int distance = (pair >> 3) & 0x7ff;
                int count = (pair & 7) + 3;
                for (int k = 0; k < count && distance > 0 && o - distance >= 0; k++) {
                    buf[o] = buf[o - distance];
                    o++;
                }
            } else {
                buf[o++] = ' ';
                buf[o++] = (byte) (c ^ 0x80);
            }
        }
        out.write(buf, 0, o);
    }

    /**
     * HUFF/CDIC decompression: a Huffman code whose symbols are dictionary entries, which may
     * themselves be compressed.
     */
    private static final class HuffReader {
        private final int[] codeLength = new int[256];
        private final boolean[] terminal = new boolean[256];
        private final long[] maxCodeByte = new long[256];
        private final long[] minCode = new long[33];
        private final long[] maxCode = new long[33];
        private final List<byte[]> dictionary = new ArrayList<>();
        private final List<Boolean> unpacked = new ArrayList<>();

        HuffReader(MobiParser parser, byte[] rec0) throws IOException {
            int first = ByteUtils.readIntAt(rec0, 112, 4);
            int count = ByteUtils.readIntAt(rec0, 116, 4);
            byte[] huff = parser.record(first);
            if (!"HUFF".equals(new String(huff, 0, 4, "US-ASCII"))) {
                throw new IOException("Invalid HUFF record");
            }
            int off1 = ByteUtils.readIntAt(huff, 8, 4);
            int off2 = ByteUtils.readIntAt(huff, 12, 4);
            for (int i = 0; i < 256; i++) {
                long v = ByteUtils.readUInt32At(huff, off1 + i * 4);
                codeLength[i] = (int) (v & 0x1f);
                terminal[i] = (v & 0x80) != 0;
                maxCodeByte[i] = (((v >>> 8) + 1) << (32 - codeLength[i])) - 1;
            }
            for (int len = 1; len <= 32; len++) {
                minCode[len] = ByteUtils.readUInt32At(huff, off2 + (len - 1) * 8) << (32 - len);
                maxCode[len] = ((ByteUtils.readUInt32At(huff, off2 + (len - 1) * 8 + 4) + 1) << (32 - len)) - 1;
            }
            for (int r = 1; r < count; r++) {
                byte[] cdic = parser.record(first + r);
                int entries = ByteUtils.readIntAt(cdic, 8, 4);
                int bits = ByteUtils.readIntAt(cdic, 12, 4);
                int n = Math.min(1 << bits, entries - dictionary.size());
                for (int j = 0; j < n; j++) {
                    int off = ByteUtils.readIntAt(cdic, 16 + j * 2, 2);
                    int blen = ByteUtils.readIntAt(cdic, 16 + off, 2);
                    dictionary.add(ByteUtils.copyRange(cdic, 18 + off, blen & 0x7fff));
                    unpacked.add((blen & 0x8000) != 0);
                }
            }
        }

        byte[] unpack(byte[] data) throws IOException {
            byte[] padded = new byte[data.length + 8];
            System.arraycopy(data, 0, padded, 0, data.length);
            long bitsLeft = data.length * 8L;
            int pos = 0;
            long x = ByteUtils.readLong(ByteUtils.copyRange(padded, 0, 8));
            int n = 32;
            ByteArrayOutputStream out = new ByteArrayOutputStream(data.length * 3);
            while (true) {
                if (n <= 0) {
                    pos += 4;
                    x = ByteUtils.readLong(ByteUtils.copyRange(padded, pos, 8));
                    n += 32;
                }
                long code = (x >>> n) & 0xffffffffL;
                int top = (int) (code >>> 24);
                int len = codeLength[top];
                long max = maxCodeByte[top];
                if (len == 0) {
                    throw new IOException("Invalid Huffman code");
                }
                if (!terminal[top]) {
                    while (len < 32 && code < minCode[len]) {
                        len++;
                    }
                    max = maxCode[len];
                }
                n -= len;
                bitsLeft -= len;
                if (bitsLeft < 0) {
                    break;
                }
                int r = (int) ((max - code) >>> (32 - len));
                if (r < 0 || r >= dictionary.size()) {
                    throw new IOException("Invalid dictionary index");
                }
                if (!unpacked.get(r)) {
                    unpacked.set(r, true);
                    dictionary.set(r, unpack(dictionary.get(r)));
                }
                byte[] slice = dictionary.get(r);
                out.write(slice, 0, slice.length);
            }
            return out.toByteArray();
        }
    }

    final byte[] record(int index) throws IOException {
        long start = book.recordOffsets[index];
        int length = (int) (book.recordOffsets[index + 1] - start);
        if (length < 0) {
            throw new IOException("Invalid record " + index);
        }
        if (data != null) {
            return ByteUtils.copyRange(data, (int) start, Math.min(length, data.length - (int) start));
        }
        return range(book.file, start, length);
    }

    private byte[] range(FileInfo file, long start, int length) throws IOException {
        if (length <= 0) {
            return new byte[0];
        }
        if (data != null) {
            return ByteUtils.copyRange(data, (int) start, Math.max(0, Math.min(length, data.length - (int) start)));
        }
        return read(file.openStream(start), length);
    }

    private static byte[] read(InputStream in, int length) throws IOException {
        if (in == null) {
            throw new IOException("Couldn't open the book");
        }
        // A length of 0 reads the whole stream.
        return StreamUtils.readAllBytes(in, 8192, length, true);
    }
}
