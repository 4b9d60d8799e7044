/*
 * Stand-in for the plural formatter of the library the app bundled (package plurals), written from
 * its caller ResourceHelper: the app's own plural resources, read in a given locale.
 */
package plurals;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

public final class PluralFormatter {
	public final Locale locale;
	private final Resources resources;

	public PluralFormatter(Context context, Locale locale) {
		this.locale = locale;
		Configuration configuration = new Configuration(context.getResources().getConfiguration());
		configuration.setLocale(locale);
		resources = context.createConfigurationContext(configuration).getResources();
	}

	/** The unformatted text of the plural resource for the count, e.g. "%d files". */
	public String getPattern(int res, int count) {
		return resources.getQuantityString(res, count);
	}
}
