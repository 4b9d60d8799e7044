/*
 * Stand-in for the plural rules library the app bundled (package plurals), written from its caller
 * ResourceHelper: the CLDR cardinal plural category of a whole number, for the languages the
 * rules below name; every other language has "one" for 1 and "other" for the rest.
 */
package plurals;

import java.util.Locale;

public final class PluralRules {
	public static final int ZERO = 0;
	public static final int ONE = 1;
	public static final int TWO = 2;
	public static final int FEW = 3;
	public static final int MANY = 4;
	public static final int OTHER = 5;

	private static final String[] KEYS = { "zero", "one", "two", "few", "many", "other" };

	private final String language;

	private PluralRules(String language) {
		this.language = language;
	}

	public static PluralRules forLocale(Locale locale) {
		return new PluralRules(locale == null ? "en" : locale.getLanguage());
	}

	public static String toKey(int category) {
		return category >= 0 && category < KEYS.length ? KEYS[category] : "other";
	}

	public int select(int count) {
		int n = Math.abs(count);
		int n10 = n % 10;
		int n100 = n % 100;
		switch (language) {
			case "ja": case "zh": case "ko": case "vi": case "th": case "id": case "ms": case "fa":
				return OTHER;
			case "fr":
				return n <= 1 ? ONE : OTHER;
			case "pt":
				return n <= 1 ? ONE : OTHER;
			case "ru": case "uk": case "be":
				if (n10 == 1 && n100 != 11) {
					return ONE;
				}
				return n10 >= 2 && n10 <= 4 && (n100 < 12 || n100 > 14) ? FEW : MANY;
			case "pl":
				if (n == 1) {
					return ONE;
				}
				return n10 >= 2 && n10 <= 4 && (n100 < 12 || n100 > 14) ? FEW : MANY;
			case "cs": case "sk":
				return n == 1 ? ONE : n >= 2 && n <= 4 ? FEW : OTHER;
			case "ro":
				return n == 1 ? ONE : n == 0 || n100 >= 2 && n100 <= 19 ? FEW : OTHER;
			case "ar":
				if (n <= 2) {
					return n == 0 ? ZERO : n == 1 ? ONE : TWO;
				}
				return n100 >= 3 && n100 <= 10 ? FEW : n100 >= 11 ? MANY : OTHER;
			case "he": case "iw":
				return n == 1 ? ONE : n == 2 ? TWO : OTHER;
			default:
				return n == 1 ? ONE : OTHER;
		}
	}
}
