/*
 * When the dialog is dismissed, the stored position and offset go to method a of the row grid's
 * layout manager, cast to i_2, unless skipScroll is set. Both numbers are fixed when the listener
 * is built.
 */
package com.fenbemex.activities;

import android.content.DialogInterface;

final class ScrollRestoreDismissListener implements DialogInterface.OnDismissListener {
    private final SQLiteEditorActivity activity;
    private final boolean skipScroll;
    private final int position;
    private final int offset;

    ScrollRestoreDismissListener(SQLiteEditorActivity activity, boolean skipScroll, int position, int offset) {
        this.activity = activity;
        this.skipScroll = skipScroll;
        this.position = position;
        this.offset = offset;
    }

    @Override
    public final void onDismiss(DialogInterface dialogInterface) {
        SQLiteEditorActivity activity = this.activity;
        boolean skipScroll = this.skipScroll;
        int position = this.position;
        int offset = this.offset;
        // The grid's layout manager must be an i_2, or the cast fails on dismiss.
        if (!skipScroll) {
            ((android.a.d.c.i_2) activity.rowGrid.getLayoutManager()).a(position, offset);
        }
    }
}
