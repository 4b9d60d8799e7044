/*
 * Input filter that passes each edit to FormDialog.filterChars with its stored prefix and case
 * flag. The destination text and range are ignored, so the result depends only on the inserted
 * characters and those two settings.
 */
package com.fenbemex.dialog;

import android.text.InputFilter;
import android.text.Spanned;

final class TextInputFilter implements InputFilter {
    private final String prefix;
    private final boolean caseSensitive;

    TextInputFilter(String prefix, boolean caseSensitive) {
        this.prefix = prefix;
        this.caseSensitive = caseSensitive;
    }

    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int destStart, int destEnd) {
        return FormDialog.filterChars(this.prefix, this.caseSensitive, source, start, end);
    }
}
