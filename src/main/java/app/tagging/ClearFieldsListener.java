/*
 * On click, sets every EditText the form dialog returns from getEditTexts to an empty string;
 * checkboxes and the dialog's open state are not touched.
 */
package app.tagging;

import android.view.View;
import android.widget.EditText;

import com.fenbemex.dialog.FormDialog;

public final class ClearFieldsListener implements View.OnClickListener {
    private final FormDialog dialog;

    public ClearFieldsListener(FormDialog dialog) {
        this.dialog = dialog;
    }

    public final void onClick(View view) {
        for (EditText text : this.dialog.getEditTexts()) {
            text.setText("");
        }
    }
}
