package app.util;

import android.text.TextWatcher;

/**
 * Text watcher of the date field that keeps the last complete text, read by DateTextUpdater for
 * the preview.
 */
abstract class DateWatcher implements TextWatcher {
	String text;
}
