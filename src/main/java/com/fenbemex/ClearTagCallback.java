/*
 * Callback that gets the path as its first argument. It clears the page adapter's selection before
 * opening, so the new listing starts with nothing selected, and it always returns true.
 */
package com.fenbemex;

import app.util.SettingKeys;

import com.fenbemex.widgets.PageGridView;

/**
 * Clears the page's selection and opens the path passed as first argument.
 */
final class ClearTagCallback implements SettingKeys.ArgsPredicate {
    private final NavigationHub host;
    private final PageGridView panel;

    ClearTagCallback(NavigationHub host, PageGridView panel) {
        this.host = host;
        this.panel = panel;
    }

    @Override
    public final boolean accept(Object[] args) {
        NavigationHub core = this.host;
        PageGridView pageGrid = this.panel;
        // Concatenation turns a null argument into the text "null". An empty args array throws
        // here.
        String path = "" + args[0];
        pageGrid.getIAdapter().selection.clear();
        core.openAndRefresh(pageGrid, path);
        return true;
    }
}
