package com.fenbemex.activities;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

/**
 * Debounces edits to the date pattern: preview refreshes run only after typing pauses for 200 ms.
 */
final class PreferenceActivity$16 implements TextWatcher {
    String emptyDateText;
    private final Runnable refreshRunnable;
    final PreferenceActivity this$0;
    final EditText val$text;
    final TextView val$view;

    PreferenceActivity$16(PreferenceActivity this$02, TextView textView, EditText editText) {
        this.this$0 = this$02;
        this.val$view = textView;
        this.val$text = editText;
        // Fetched once at construction and reused on each refresh.
        this.emptyDateText = ResourceHelper.getText(R.string.empty_date);
        this.refreshRunnable = new UpdateTextTask(this, this.val$view, this.val$text);
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // Removing the pending run first means a burst of keystrokes gives only one refresh, 200
        // ms after the last edit.
        this.val$view.removeCallbacks(this.refreshRunnable);
        this.val$view.postDelayed(this.refreshRunnable, 200L);
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
