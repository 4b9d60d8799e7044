/*
 * When the unit choice in the go-to-position form changes, resets the slider to the activity's
 * current position and rewrites the number field in the chosen unit.
 */
package com.fenbemex.activities;

import android.widget.RadioGroup;
import android.widget.TextView;

import com.fenbemex.dialog.FormDialog;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiSeekBar;

import editor.EventListener;

final class CharsCheckedListener implements RadioGroup.OnCheckedChangeListener {
    private final EventListener doc;
    private final CodeEditorActivity activity;

    CharsCheckedListener(CodeEditorActivity activity, EventListener eventListener) {
        this.activity = activity;
        this.doc = eventListener;
    }

    @Override
    public final void onCheckedChanged(RadioGroup radioGroup, int i) {
        // The slider and the field are both looked up from the radio group's grandparent. If
        // either is missing, nothing changes.
        MiSeekBar miSeekBar = (MiSeekBar) FormDialog.findViewFromGrandparent(radioGroup, R.string.enter_key);
        if (miSeekBar != null) {
            miSeekBar.setProgress(this.activity.position);
            TextView textView = (TextView) FormDialog.findViewFromGrandparent(radioGroup, 1234);
            if (textView != null) {
                // The checked id picks the unit: R.string.chars asks formatPosition for the
                // character-based form, and any other id asks for the other form.
                textView.setText(CodeEditorActivity.formatPosition(this.doc, i == R.string.chars, this.activity.position));
            }
        }
    }
}
