/*
 * Delays a refresh after edits to a text field. Each text change cancels any pending
 * UpdateTextTask and posts it again 200 ms later on the watched TextView, so the task runs only
 * once typing pauses. The before and on-change callbacks are left empty because only the final
 * text matters.
 */
package com.fenbemex.activities;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;

final class PreferenceActivity$16 implements TextWatcher {
    String emptyDateText;
    private final Runnable refreshRunnable;
    final PreferenceActivity owner;
    final EditText text;
    final TextView view;

    PreferenceActivity$16(PreferenceActivity owner, TextView view, EditText text) {
        this.owner = owner;
        this.view = view;
        this.text = text;
        // Loaded once, when the watcher is built, rather than on every refresh.
        this.emptyDateText = ResourceHelper.getText(R.string.empty_date);
        this.refreshRunnable = new UpdateTextTask(this, this.view, this.text);
    }

    @Override
    public final void afterTextChanged(Editable s) {
        // Removing before posting keeps at most one refresh queued. Two keys typed 100 ms apart
        // post a single run, 200 ms after the second key.
        this.view.removeCallbacks(this.refreshRunnable);
        this.view.postDelayed(this.refreshRunnable, 200L);
    }

    @Override
    public final void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public final void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
