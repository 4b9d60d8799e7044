package app.util;

import android.text.Html;
import android.text.Spanned;

/**
 * HTML text for text views.
 */
public final class HtmlUtils {

	/**
	 * Styled text from simple HTML (b, i, br...), in the legacy layout mode.
	 */
	@SuppressWarnings("deprecation")
	public static Spanned fromHtml(String html) {
		if (AndroidVersion.atLeastSdk24()) {
			return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
		}
		return Html.fromHtml(html);
	}
}
