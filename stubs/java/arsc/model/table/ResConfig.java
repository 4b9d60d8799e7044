package arsc.model.table;

import net.dongliu.apk.parser.struct.resource.Densities;
import net.dongliu.apk.parser.struct.resource.Type;

import java.util.Locale;

/**
 * Stand-in for one configuration of a type of the app's resource table reader, over apk-parser's
 * Type: its qualifier ("", "fr", "pt-rBR", "hdpi", ...) and its entries by index. apk-parser keeps
 * only the locale and density of a configuration, so the qualifier is made of those two.
 */
public final class ResConfig {
	private final Type type;
	public final String qualifier;
	public final ResEntry[] entries;

	ResConfig(Type type) {
		this.type = type;
		this.entries = new ResEntry[type.getOffsets().length];
		final StringBuilder q = new StringBuilder();
		final Locale locale = type.getLocale();
		if (locale != null && locale.getLanguage().length() > 0) {
			q.append(locale.getLanguage());
			if (locale.getCountry().length() > 0) {
				q.append("-r").append(locale.getCountry());
			}
		}
		final String density = densityName(type.getDensity());
		if (density != null) {
			q.append(q.length() > 0 ? "-" : "").append(density);
		}
		this.qualifier = q.toString();
	}

	/** The entry at index, or null where this configuration has none. */
	public ResEntry entryAt(int index) {
		if (entries[index] == null && type.getOffsets()[index] >= 0 && type.getOffsets()[index] != 0xffffffffL) {
			entries[index] = ResEntry.of(type.getResourceEntry(index));
		}
		return entries[index];
	}

	private static String densityName(int density) {
		switch (density) {
		case Densities.LOW:
			return "ldpi";
		case Densities.MEDIUM:
			return "mdpi";
		case Densities.TV:
			return "tvdpi";
		case Densities.HIGH:
			return "hdpi";
		case Densities.XHIGH:
			return "xhdpi";
		case Densities.XXHIGH:
			return "xxhdpi";
		case Densities.XXXHIGH:
			return "xxxhdpi";
		case Densities.ANY:
			return "anydpi";
		case Densities.NONE:
			return "nodpi";
		default:
			return null;
		}
	}
}
