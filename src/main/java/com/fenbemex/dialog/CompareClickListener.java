/*
 * Long-click handler for a shown hash: it compares the hash with the clipboard text, shows a
 * matched or not-matched toast and consumes the long click.
 */
package com.fenbemex.dialog;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.IntentUtils;

import android.text.TextUtils;
import android.view.View;

import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

final class CompareClickListener implements View.OnLongClickListener {

    private final HashDialog hashDialog;
    private final String hash;

    CompareClickListener(HashDialog dialog, String value) {
        hashDialog = dialog;
        hash = value;
    }

    @Override
    public final boolean onLongClick(View v) {
        HashDialog dialog = hashDialog;
        String value = hash;

        // Concatenation turns the clipboard result into a String; a null result becomes the text
        // null.
        String clip = "" + IntentUtils.getClipboardText(false);
        DebugLog.logDebugTag("HashDialog", "Compare Hash:\n" + value + "\nIn clipboard: " + clip);

        boolean matched = false;
        if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(clip)) {
            // Whitespace is stripped and case ignored, so clipboard "AB CD\n" matches hash "abcd";
            // an empty hash or clipboard skips this and reports not matched.
            clip = clip.replace(" ", "").replace("\t", "").replace("\n", "").replace("\r", "");
            matched = value.equalsIgnoreCase(clip);
        }
        AppUtils.showToast(dialog.activity, ResourceHelper.getText(matched ? R.string.matched : R.string.not_matched), 0, true);
        return true;
    }
}
