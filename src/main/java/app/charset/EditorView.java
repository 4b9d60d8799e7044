package app.charset;

import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.Arrays;

/**
 * IBM code page 437, the charset of zip entry names written without the UTF-8 flag. Android has
 * no codec for it, so Charsets falls back to this table-driven one.
 */
final class EditorView extends Charset {
    /**
     * Bytes 0x80 to 0xFF; 0x00 to 0x7F are the ASCII chars of the same value.
     */
    private static final String UPPER_HALF = ""
            + "\u00c7\u00fc\u00e9\u00e2\u00e4\u00e0\u00e5\u00e7\u00ea\u00eb\u00e8\u00ef\u00ee\u00ec\u00c4\u00c5"
            + "\u00c9\u00e6\u00c6\u00f4\u00f6\u00f2\u00fb\u00f9\u00ff\u00d6\u00dc\u00a2\u00a3\u00a5\u20a7\u0192"
            + "\u00e1\u00ed\u00f3\u00fa\u00f1\u00d1\u00aa\u00ba\u00bf\u2310\u00ac\u00bd\u00bc\u00a1\u00ab\u00bb"
            + "\u2591\u2592\u2593\u2502\u2524\u2561\u2562\u2556\u2555\u2563\u2551\u2557\u255d\u255c\u255b\u2510"
            + "\u2514\u2534\u252c\u251c\u2500\u253c\u255e\u255f\u255a\u2554\u2569\u2566\u2560\u2550\u256c\u2567"
            + "\u2568\u2564\u2565\u2559\u2558\u2552\u2553\u256b\u256a\u2518\u250c\u2588\u2584\u258c\u2590\u2580"
            + "\u03b1\u00df\u0393\u03c0\u03a3\u03c3\u00b5\u03c4\u03a6\u0398\u03a9\u03b4\u221e\u03c6\u03b5\u2229"
            + "\u2261\u00b1\u2265\u2264\u2320\u2321\u00f7\u2248\u00b0\u2219\u00b7\u221a\u207f\u00b2\u25a0\u00a0";

    // decoder table, indexed by signed byte + 128
    private static final char[] byteMap = new char[256];
    // encoder tables: one 256-byte page per high byte of a char that maps, U+FFFD for none
    private static final char[] pages = new char[256];
    private static final char[] byteTable;

    static {
        for (int b = 0; b < 256; b++) {
            byteMap[(byte) b + 128] = b < 128 ? (char) b : UPPER_HALF.charAt(b - 128);
        }
        Arrays.fill(pages, '\ufffd');
        int pageCount = 0;
        for (char c : byteMap) {
            if (pages[c >> 8] == '\ufffd') {
                pages[c >> 8] = (char) (pageCount++ * 256);
            }
        }
        byteTable = new char[pageCount * 256];
        Arrays.fill(byteTable, '\ufffd');
        for (int b = 0; b < 256; b++) {
            char c = byteMap[(byte) b + 128];
            byteTable[pages[c >> 8] + (c & 0xff)] = (char) b;
        }
    }

    EditorView() {
        super("IBM437", new String[]{"cp437", "ibm437", "ibm-437", "437", "cspc8codepage437", "windows-437"});
    }

    /**
     * The name older code and archives use for this charset.
     */
    static String getDefaultCharsetName() {
        return "Cp437";
    }

    @Override
    public boolean contains(Charset cs) {
        return cs == this || "US-ASCII".equals(cs.name());
    }

    @Override
    public CharsetDecoder newDecoder() {
        return new CharsetCodecs.SingleByteDecoder(this, byteMap);
    }

    @Override
    public CharsetEncoder newEncoder() {
        return new CharsetCodecs.SingleByteEncoder(this, byteTable, pages);
    }
}
