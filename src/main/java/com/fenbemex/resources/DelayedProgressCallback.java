/*
 * Turns a search dialog submission into a delayed search: the form values and the stored query are
 * handed to SearchUrlRunnable, which runs on the grid view's UI handler and passes the finished
 * search URI to the callback.
 */
package com.fenbemex.resources;

import app.util.SettingKeys;
import com.fenbemex.dialog.SearchDialog;
import com.fenbemex.widgets.PageGridView;

public final class DelayedProgressCallback implements SearchDialog.SearchListener {

    private final PageGridView view;
    private final String query;
    private final SettingKeys.ArgsPredicate callback;

    public DelayedProgressCallback(PageGridView view, String query, SettingKeys.ArgsPredicate callback) {
        this.view = view;
        this.query = query;
        this.callback = callback;
    }

    public final void onSearch(String text, String replaceText, boolean recursive, int mode,
            long before, long after, long bigger, long smaller, boolean content, boolean archive) {
        PageGridView view = this.view;
        String query = this.query;
        SettingKeys.ArgsPredicate callback = this.callback;
        // The 300 ms delay happens on the view's UI handler, so the search URI is built and
        // delivered on that handler's thread, not inside the dialog callback.
        view.uiHandler.postDelayed(new SearchUrlRunnable(view, query, text, replaceText, recursive,
                mode, before, after, bigger, smaller, content, archive, callback),
                300L);
    }

}
