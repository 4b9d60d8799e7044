/*
 * Central charset registry and name lookup. A static initializer fills an ordered list and a name
 * map with CharsetInfo entries, starting with an empty-named automatic entry, and then builds the
 * fallback charset. charsetForName resolves names through Charset.forName, with a UTF-8 shortcut
 * and a fallback for a few names. charsetForNameOrDefault turns any failure into a caller default.
 * The detect methods ask an Archive add-on for a charset name from raw bytes, resolve it the same
 * way, and return the caller's default when detection or resolution fails.
 */
package app.charset;

import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.PathUtils;

import android.content.pm.PackageInfo;
import android.text.TextUtils;

import com.fenbemex.addons.AddonRegistry;
import com.fenbemex.addons.Archive;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

import java.io.InputStream;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class Charsets {
    public static final Charset UTF8;
    /**
     * Keyed by the exact registered name, so lookups are case-sensitive.
     */
    private static final Map<String, CharsetInfo> charsetsByName;
    /**
     * Registration order is the row order of the choice list and the index stored in
     * CharsetInfo.selectedIndex.
     */
    private static final List<CharsetInfo> charsetList;
    /**
     * Returned by charsetForName when Charset.forName fails for a name that matches this charset.
     */
    private static final Charset fallbackCharset;

    static {
        charsetsByName = new HashMap<String, CharsetInfo>();
        charsetList = new ArrayList<CharsetInfo>();
        UTF8 = Charset.forName("UTF-8");
        // alias lists are built here but never registered
        String[] aliases = null;
        // Each register call appends to both collections. The empty name registered first becomes
        // row 0, the automatic choice that buildRadioItems checks for a null charset.
        synchronized (charsetList) {
            register("", null);
            register("UTF-8", null);
            aliases = new String[]{"MS950", "csBig5, CN-Big5, BIG-FIVE, BIGFIVE, windows-950, x-windows-950"};
            register("Big5", "Traditional Chinese");
            aliases = new String[1];
            aliases[0] = "big5hkscs";
            register("Big5-HKSCS", "Traditional Chinese");
            register("BOCU-1", null);
            register("CESU-8", null);
            aliases = new String[1];
            aliases[0] = "csEUCPkdFmtJapanese, Extended_UNIX_Code_Packed_Format_for_Japanese, eucjis, x-eucjp, eucjp, x-euc-jp";
            register("EUC-JP", "Japanese");
            aliases = new String[]{"MS949", "csEUCKR, ksc5601, 5601, ksc5601_1987, ksc_5601, ksc5601-1987, ks_c_5601-1987, euckr, windows-949, windows949, ms_949, x-windows-949"};
            register("EUC-KR", "Korean");
            aliases = new String[1];
            aliases[0] = "gb18030-2000";
            register("GB18030", "Simplified Chinese");
            aliases = new String[]{"EUC-CN", "CP936, MS936, GB2312, windows-936, ms_936, x-mswin-936"};
            register("GBK", "Simplified Chinese");
            register("HZ-GB-2312", null);
            aliases = new String[]{"Cp866", "866, csIBM866"};
            register("IBM866", "MS-DOS Russian");
            register("ISO-2022-CN", "Simplified Chinese");
            register("ISO-2022-CN-EXT", null);
            aliases = new String[1];
            aliases[0] = "csISO2022JP, JIS, jis_encoding, csjisencoding";
            register("ISO-2022-JP", "Japanese");
            aliases = new String[1];
            aliases[0] = "csISO2022KR";
            register("ISO-2022-KR", "Korean");
            aliases = new String[1];
            aliases[0] = "ISO_8859-1:1987, iso-ir-100, ISO_8859-1, latin1, l1, IBM819, CP819, csISOLatin1, 8859_1, 819, IBM-819, ISO8859-1, ISO_8859_1";
            register("ISO-8859-1", "Western Europe");
            aliases = new String[1];
            aliases[0] = "ISO_8859-2:1987, iso-ir-101, ISO_8859-2, latin2, l2, csISOLatin2, 8859_2, iso8859_2";
            register("ISO-8859-2", "Eastern Europe");
            aliases = new String[1];
            aliases[0] = "ISO_8859-3:1988, iso-ir-109, ISO_8859-3, latin3, l3, csISOLatin3, 8859_3";
            register("ISO-8859-3", "Turkish");
            aliases = new String[1];
            aliases[0] = "ISO_8859-4:1988, iso-ir-110, ISO_8859-4, latin4, l4, csISOLatin4, 8859_4";
            register("ISO-8859-4", "Baltic");
            aliases = new String[1];
            aliases[0] = "ISO_8859-5:1988, iso-ir-144, ISO_8859-5, cyrillic, csISOLatinCyrillic, 8859_5";
            register("ISO-8859-5", "Cyrillic");
            aliases = new String[1];
            aliases[0] = "ISO_8859-6:1987, iso-ir-127, ISO_8859-6, ECMA-114, ASMO-708, arabic, csISOLatinArabic, 8859_6";
            register("ISO-8859-6", "Arabic");
            aliases = new String[1];
            aliases[0] = "ISO_8859-7:1987, iso-ir-126, ISO_8859-7, ELOT_928, ECMA-118, greek, greek8, csISOLatinGreek, 8859_7, sun_eu_greek";
            register("ISO-8859-7", "Greek");
            aliases = new String[1];
            aliases[0] = "ISO_8859-8:1988, iso-ir-138, ISO_8859-8, hebrew, csISOLatinHebrew, 8859_8";
            register("ISO-8859-8", "Hebrew");
            aliases = new String[1];
            aliases[0] = "ISO_8859-9:1989, iso-ir-148, ISO_8859-9, latin5, l5, csISOLatin5, 8859_9";
            register("ISO-8859-9", "Turkish");
            // The second argument is used as the display label, giving "Cp921 (ISO-8859-13)".
            register("ISO-8859-13", "Cp921");
            aliases = new String[1];
            aliases[0] = "ISO_8859-15, Latin-9, 8859_15, csISOlatin9, IBM923, cp923, 923, L9, IBM-923, ISO8859-15, LATIN9, LATIN0, csISOlatin0, ISO8859_15_FDIS";
            register("ISO-8859-15", "Western Europe");
            aliases = new String[1];
            aliases[0] = "csKOI8R, koi8";
            register("KOI8-R", "Cyrillic");
            aliases = new String[1];
            aliases[0] = "csKOI8U";
            register("KOI8-U", "Cyrillic");
            aliases = new String[1];
            aliases[0] = "Macintosh, MAC, csMacintosh";
            register("macintosh", "MacRoman");
            register("SCSU", null);
            aliases = new String[]{"MS932", "MS_Kanji, csShiftJIS, shift-jis, x-sjis, pck, Cp943C"};
            register("Shift_JIS", "Japanese");
            aliases = new String[]{"MS874", "windows-874, cp874"};
            register("TIS-620", "Thai");
            aliases = new String[1];
            aliases[0] = "ANSI_X3.4-1968, iso-ir-6, ANSI_X3.4-1986, ISO_646.irv:1991, ISO646-US, us, IBM367, cp367, csASCII, ascii7, 646, iso_646.irv:1983";
            register("US-ASCII", "ANSI");
            register("UTF-7", null);
            register("UTF-16", null);
            aliases = new String[1];
            aliases[0] = "X-UTF-16BE, UTF_16BE, ISO-10646-UCS-2";
            register("UTF-16BE", "Big-Endian");
            aliases = new String[1];
            aliases[0] = "UTF_16LE, X-UTF-16LE";
            register("UTF-16LE", "Little-Endian");
            register("UTF-32", null);
            register("UTF_32BE", "Big-Endian");
            register("UTF_32LE", "Little-Endian");
            aliases = new String[1];
            aliases[0] = "Cp1250";
            register("windows-1250", "Central Europe");
            aliases = new String[1];
            aliases[0] = "Cp1251";
            register("windows-1251", "Cyrillic");
            aliases = new String[1];
            aliases[0] = "Cp1252";
            register("windows-1252", "Western Europe");
            aliases = new String[1];
            aliases[0] = "Cp1253";
            register("windows-1253", "Greek");
            aliases = new String[1];
            aliases[0] = "Cp1254";
            register("windows-1254", "Turkish");
            aliases = new String[1];
            aliases[0] = "Cp1255";
            register("windows-1255", "Hebrew");
            aliases = new String[1];
            aliases[0] = "Cp1256";
            register("windows-1256", "Arabic");
            register("windows-1257", "Cp1257");
            aliases = new String[1];
            aliases[0] = "Cp1258";
            register("windows-1258", "Vietnamese");
        }
        // Built after registration, as the last step of class initialization.
        fallbackCharset = new EditorView();
    }

    // Other names for UTF8; Android's default charset is always UTF-8.
    public static final Charset UTF_8 = UTF8, utf8 = UTF8, DEFAULT = UTF8, defaultCharset = UTF8;

    /**
     * An Archive is created only when none is given and the archive add-on reports itself
     * installed. Any Throwable, including one from the add-on, is logged and gives null, and an
     * empty detected name is also turned into null.
     */
    private static String detectCharsetName(Archive archive, byte[] data) {
        String name;
        try {
            if (archive == null && AddonRegistry.archiveAddon.isInstalled((PackageInfo) null)) {
                archive = new Archive();
            }
            if (archive != null) {
                name = archive.detectCharset(data);
            } else {
                name = null;
            }
        } catch (Throwable e) {
            DebugLog.logErrorTag("Charset", PathUtils.describeError(e));
            name = null;
        }
        if (TextUtils.isEmpty(name)) {
            return null;
        }
        return name;
    }

    /**
     * Detection and resolution both absorb failures, so defaultCharset comes back for undetectable
     * data, an unknown name or a missing add-on.
     */
    public static Charset detectCharset(Archive archive, byte[] data, Charset defaultCharset) {
        Charset detected;
        try {
            detected = charsetForNameOrDefault(detectCharsetName(archive, data), null);
        } catch (Throwable e) {
            DebugLog.logErrorTag("Charset", PathUtils.describeError(e));
            detected = null;
        }
        if (detected == null) {
            return defaultCharset;
        }
        return detected;
    }

    /**
     * Reads once, up to 512 bytes, and closes the stream on every path. The whole 512-byte array
     * goes to detection, with zeros past the bytes actually read. A read error still runs
     * detection on the buffer. A null stream, end of stream or zero bytes read give defaultCharset
     * without detection.
     */
    public static Charset detectStreamCharset(InputStream stream, Charset defaultCharset) {
        byte[] buffer = new byte[512];
        int read;
        if (stream != null) {
            try {
                read = stream.read(buffer);
            } catch (Throwable e) {
                CommonUtils.closeQuietly(stream);
                return detectBytesCharset(buffer, defaultCharset);
            }
        } else {
            read = -1;
        }
        if (read <= 0) {
            CommonUtils.closeQuietly(stream);
            return defaultCharset;
        }
        CommonUtils.closeQuietly(stream);
        return detectBytesCharset(buffer, defaultCharset);
    }

    public static Charset charsetForName(String name) {
        Charset charset;
        try {
            // "utf-8" in any case returns the shared UTF8 instance without a lookup.
            if (name != null && "UTF-8".equalsIgnoreCase(name)) {
                charset = UTF8;
            } else {
                charset = Charset.forName(name);
            }

            return charset;
        } catch (Throwable e) {
            // The fallback is used when the name equals, ignoring case, the fallback's name or
            // EditorView.getDefaultCharsetName(), or matches one of its aliases exactly as
            // written. Otherwise, including a null name, the failure is logged and rethrown as
            // UnsupportedCharsetException.
            if (name == null || !fallbackCharset.name().equalsIgnoreCase(name) && !name.equalsIgnoreCase(EditorView.getDefaultCharsetName()) && !fallbackCharset.aliases().contains(name)) {
                charset = null;
            } else {
                charset = fallbackCharset;
            }
            if (charset == null) {
                DebugLog.logErrorTag("forName", "Error > " + name);
                throw new UnsupportedCharsetException(name);
            }
            return charset;
        }
    }

    /**
     * Never throws for a bad name. A null or empty name returns defaultCharset directly, and an
     * unresolvable one is logged and also gives defaultCharset. "UTF-8" gives UTF8, while an
     * unknown name such as "nope" gives defaultCharset.
     */
    public static Charset charsetForNameOrDefault(String name, Charset defaultCharset) {
        Charset charset;
        try {
            if (TextUtils.isEmpty(name)) {
                charset = defaultCharset;
            } else {
                charset = charsetForName(name);
            }
            return charset;
        } catch (Throwable e) {
            DebugLog.logErrorTag("forName", PathUtils.describeError(e));
        }
        return defaultCharset;
    }

    /**
     * Same as detectCharset with no Archive passed, so one is created only when the add-on is
     * installed.
     */
    public static Charset detectBytesCharset(byte[] data, Charset defaultCharset) {
        Charset detected;
        try {
            detected = charsetForNameOrDefault(detectCharsetName(null, data), null);
        } catch (Throwable e) {
            DebugLog.logErrorTag("Charset", PathUtils.describeError(e));
            detected = null;
        }
        if (detected == null) {
            return defaultCharset;
        }
        return detected;
    }

    public static List<CharsetInfo> getCharsets() {
        // Returns the registry list itself, not a copy.
        return charsetList;
    }

    /**
     * For "Big5" with label "Traditional Chinese", the display text is "Traditional Chinese
     * (Big5)". An unlabeled name is shown as is, and the empty name shows only the localized auto
     * text. A repeated name would add a second row and replace the map entry.
     */
    private static void register(String name, String label) {
        StringBuilder builder = new StringBuilder();
        String text;
        if (name.length() == 0) {
            text = ResourceHelper.getText(R.string.auto);
        } else {
            text = "";
        }
        builder.append(text);
        if (label != null) {
            text = label + " (" + name + ")";
        } else {
            text = name;
        }
        String displayName = builder.append(text).toString();
        CharsetInfo info = new CharsetInfo(name, displayName);
        charsetList.add(info);
        charsetsByName.put(name, info);
    }

    public static CharsetInfo findCharsetInfo(String name) {
        synchronized (charsetsByName) {
            // Unknown names give null.
            CharsetInfo info = charsetsByName.get(name);
            return info;
        }
    }
}
