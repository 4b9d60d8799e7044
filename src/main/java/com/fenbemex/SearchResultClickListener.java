package com.fenbemex;

import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import com.fenbemex.dialog.SearchDialog;

/**
 * Stores the tapped search alignment option and refreshes the find box hint to match. It then
 * closes the popup and clears any typed query.
 */
final class SearchResultClickListener implements AdapterView.OnItemClickListener
{
    private final ButtonsManager buttons;

    SearchResultClickListener(final ButtonsManager buttons) {
        this.buttons = buttons;
    }

    @Override
    public final void onItemClick(final AdapterView adapterView, final View view, final int position, final long rowId) {
        final ButtonsManager manager = this.buttons;
        // The row position itself is saved as the SEARCH_ALIGN value, so the order of the rows
        // sets the meaning of the stored number.
        SearchDialog.saveOption("SEARCH_ALIGN", String.valueOf(position));
        manager.updateFindHint();
        manager.owner.activity.popup.window.dismiss();
        // The box is cleared only when it holds text, which avoids a setText call that changes
        // nothing.
        if (!TextUtils.isEmpty(manager.findBox.getText())) {
            manager.findBox.setText((CharSequence)"");
        }
    }
}
