package app.util;

import com.fenbemex.fileinfo.FileInfo;

import java.io.Closeable;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.Locale;

/**
 * Reads the names of a TrueType / OpenType font (or the first font of a collection) from its
 * "name" table: the English family, full name and style, and the family and full name in the
 * device's language when the font has them.
 * <p>
 * Names are asked for as the font viewer asks: 4 the family, 1 the full name, 2 the style (in the
 * table, family is id 1 and full name id 4). Languages are keyed by the primary language id of the
 * Windows records (see localeKey).
 */
public final class FontFileParser implements Closeable {

	private static final int PLATFORM_UNICODE = 0;
	private static final int PLATFORM_MAC = 1;
	private static final int PLATFORM_WINDOWS = 3;
	private static final int LANG_ENGLISH = 0x09;

	/**
	 * Primary language ids of the Windows name records, with their ISO 639-1 codes.
	 */
	private static final Object[][] LANGUAGES = { { "ar", 0x01 }, { "zh", 0x04 }, { "cs", 0x05 }, { "da", 0x06 }, { "de", 0x07 },
			{ "el", 0x08 }, { "en", 0x09 }, { "es", 0x0A }, { "fi", 0x0B }, { "fr", 0x0C }, { "he", 0x0D }, { "iw", 0x0D },
			{ "hu", 0x0E }, { "it", 0x10 }, { "ja", 0x11 }, { "ko", 0x12 }, { "nl", 0x13 }, { "nb", 0x14 }, { "no", 0x14 },
			{ "pl", 0x15 }, { "pt", 0x16 }, { "ro", 0x18 }, { "ru", 0x19 }, { "hr", 0x1A }, { "sk", 0x1B }, { "sv", 0x1D },
			{ "th", 0x1E }, { "tr", 0x1F }, { "id", 0x21 }, { "in", 0x21 }, { "uk", 0x22 }, { "bg", 0x02 }, { "vi", 0x2A },
			{ "fa", 0x29 }, { "hi", 0x39 } };

	/**
	 * The locale the localized names were read for.
	 */
	public final Locale locale;
	public String defaultFamily, defaultFullName, style;
	public String localizedFamily, localizedFullName;

	private byte[] font;
	private int nameTable = -1;

	public FontFileParser(FileInfo file) throws IOException {
		font = StreamUtils.readAllBytes(file.openStream(0L), 65536, 0, true);
		if (font == null) {
			throw new IOException("Cannot read " + file.path);
		}
		int base = 0;
		if (font.length >= 16 && font[0] == 't' && font[1] == 't' && font[2] == 'c' && font[3] == 'f') {
			base = u32(12);
		}
		int tables = u16(base + 4);
		for (int i = 0; i < tables; i++) {
			int record = base + 12 + i * 16;
			if (font[record] == 'n' && font[record + 1] == 'a' && font[record + 2] == 'm' && font[record + 3] == 'e') {
				nameTable = u32(record + 8);
			}
		}
		if (nameTable < 0) {
			throw new IOException("No name table");
		}
		defaultFamily = getLocalizedName(LANG_ENGLISH, 4);
		defaultFullName = getLocalizedName(LANG_ENGLISH, 1);
		style = getLocalizedName(LANG_ENGLISH, 2);
		locale = Locale.getDefault();
		int key = localeKey(locale);
		if (key >= 0 && key != LANG_ENGLISH) {
			localizedFamily = getLocalizedName(key, 4);
			localizedFullName = getLocalizedName(key, 1);
		}
	}

	/**
	 * The primary Windows language id of a locale, -1 when it is not known.
	 */
	public static int localeKey(Locale locale) {
		String language = locale.getLanguage();
		for (Object[] entry : LANGUAGES) {
			if (entry[0].equals(language)) {
				return (Integer) entry[1];
			}
		}
		return -1;
	}

	/**
	 * The name with the given id in the given language, null when the font lacks it. English also
	 * takes Macintosh (English) and Unicode platform records when no Windows one is there.
	 */
	public String getLocalizedName(int languageKey, int nameId) {
		if (font == null) {
			return null;
		}
		int wanted = nameId == 4 ? 1 : nameId == 1 ? 4 : nameId;
		int count = u16(nameTable + 2);
		int strings = nameTable + u16(nameTable + 4);
		String fallback = null;
		for (int i = 0; i < count; i++) {
			int r = nameTable + 6 + i * 12;
			int platform = u16(r), language = u16(r + 4), id = u16(r + 6), length = u16(r + 8), offset = u16(r + 10);
			if (id != wanted || strings + offset + length > font.length) {
				continue;
			}
			if (platform == PLATFORM_WINDOWS && (language & 0x3FF) == languageKey) {
				return new String(font, strings + offset, length, Charset.forName("UTF-16BE"));
			}
			if (fallback == null && languageKey == LANG_ENGLISH) {
				if (platform == PLATFORM_MAC && language == 0) {
					fallback = new String(font, strings + offset, length, Charset.forName("ISO-8859-1"));
				} else if (platform == PLATFORM_UNICODE) {
					fallback = new String(font, strings + offset, length, Charset.forName("UTF-16BE"));
				}
			}
		}
		return fallback;
	}

	@Override
	public void close() {
		font = null;
	}

	private int u16(int p) {
		return ((font[p] & 0xff) << 8) | (font[p + 1] & 0xff);
	}

	private int u32(int p) {
		return ((font[p] & 0xff) << 24) | ((font[p + 1] & 0xff) << 16) | ((font[p + 2] & 0xff) << 8) | (font[p + 3] & 0xff);
	}
}
