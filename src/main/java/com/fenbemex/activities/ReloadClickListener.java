/*
 * Shared stateless click handler, held in instance, that calls the static
 * SQLiteEditorActivity.reload on every tap.
 */
package com.fenbemex.activities;

import android.view.View;

final class ReloadClickListener implements View.OnClickListener {
    static final View.OnClickListener instance = new ReloadClickListener();

    private ReloadClickListener() {
    }

    @Override
    public final void onClick(View v) {
        SQLiteEditorActivity.reload();
    }
}
