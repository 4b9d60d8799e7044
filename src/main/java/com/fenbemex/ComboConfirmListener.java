/*
 * Confirm-button handler for a form dialog: it reads the combo box choice, closes the dialog, then
 * opens the captured selection with an app.
 */
package com.fenbemex;

import android.view.View;

import com.fenbemex.dialog.FormDialog;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiCombo;

import java.util.Set;

final class ComboConfirmListener implements View.OnClickListener {
    private final NavigationHub owner;
    private final FormDialog dialog;
    private final Set selection;

    ComboConfirmListener(NavigationHub owner, FormDialog dialog, Set selection) {
        this.owner = owner;
        this.dialog = dialog;
        this.selection = selection;
    }

    @Override
    public final void onClick(View view) {
        NavigationHub owner = this.owner;
        FormDialog dialog = this.dialog;
        Set selection = this.selection;
        // The combo is looked up from the clicked view's grandparent by the R.string.type key, so
        // it must sit in the same dialog layout.
        MiCombo combo = (MiCombo) FormDialog.findViewFromGrandparent(view, R.string.type);
        dialog.dismiss();
        // Combo index 1 becomes true for the second openWithApp argument, and every other index
        // gives false.
        owner.openWithApp(selection, combo.getSelectedIndex() == 1);
    }
}
