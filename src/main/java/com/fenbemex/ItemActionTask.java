/*
 * Predicate callback that ignores its arguments and makes the hub handle a click on the captured
 * item in the captured grid.
 */
package com.fenbemex;

import app.util.SettingKeys;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.widgets.PageGridView;

final class ItemActionTask implements SettingKeys.ArgsPredicate {
    private final NavigationHub owner;
    private final PageGridView grid;
    private final FileInfo item;

    ItemActionTask(NavigationHub owner, PageGridView grid, FileInfo item) {
        this.owner = owner;
        this.grid = grid;
        this.item = item;
    }

    @Override
    public final boolean accept(Object[] args) {
        this.owner.handleItemClick(this.grid, this.item);
        // Always reports acceptance, whatever the hub did.
        return true;
    }
}
