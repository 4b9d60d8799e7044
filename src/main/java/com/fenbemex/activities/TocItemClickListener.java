/*
 * Jumps to a table-of-contents entry picked from the helper's popup, then closes the popup. The
 * built-in reader loads the entry through its pager using the id and the first data string, while
 * an addon reader gets a reflective jumpTo call with the id alone.
 */
package com.fenbemex.activities;

import android.view.View;
import android.widget.AdapterView;

import com.fenbemex.addons.Reader;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.widgets.reader.PageListener;

final class TocItemClickListener implements AdapterView.OnItemClickListener {
    private final EBookReaderActivity activity;

    TocItemClickListener(EBookReaderActivity eBookReaderActivity) {
        this.activity = eBookReaderActivity;
    }

    @Override
    public final void onItemClick(AdapterView<?> adapterView, View view, int i, long j) {
        ListItem listItem = (ListItem) adapterView.getAdapter().getItem(i);
        Reader reader = this.activity.reader;
        Object document = this.activity.document;
        int entryId = listItem.id;
        // Data slot 0 must hold a String or null, or the cast throws before any jump and the popup
        // stays open.
        String entryData = (String) listItem.getData(0);
        if (reader.useBuiltin) {
            ((PageListener) document).pager.loadPage(entryId, entryData);
        } else {
            try {
                reader.callMethod("jumpTo", new Class[]{Object.class, Integer.TYPE}, new Object[]{document, Integer.valueOf(entryId)});
            } catch (Throwable th) {
                // A failed jump leaves the current page shown
            }
        }
        this.activity.helper.popup.dismiss();
    }
}
