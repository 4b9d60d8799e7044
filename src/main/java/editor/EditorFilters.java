package editor;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

/**
 * Input filters of the code editor's text.
 */
public final class EditorFilters {

	private EditorFilters() {
	}

	/**
	 * Replaces a string in everything typed or pasted, e.g. a tab by the spaces of one indent
	 * step.
	 */
	public static final class ReplaceFilter implements InputFilter {
		private final String target;
		private final String replacement;

		public ReplaceFilter(String target, String replacement) {
			this.target = target;
			this.replacement = replacement;
		}

		@Override
		public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
			if (TextUtils.isEmpty(target) || TextUtils.indexOf(source, target, start, end) < 0) {
				return null;
			}
			return source.subSequence(start, end).toString().replace(target, replacement);
		}
	}
}
