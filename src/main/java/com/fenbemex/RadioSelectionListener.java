/*
 * Confirm handler for a radio-choice dialog. The id of the checked radio button becomes the action
 * passed to the hub's asynchronous task start, together with the captured selection, item and
 * recursive flag.
 */
package com.fenbemex;

import android.view.View;
import android.widget.RadioGroup;

import com.fenbemex.fileinfo.FileInfo;

import java.util.Set;

final class RadioSelectionListener implements View.OnClickListener {
    private final NavigationHub owner;
    private final Set selection;
    private final RadioGroup group;
    private final FileInfo item;
    private final boolean recursive;
    private final boolean silent;
    private final boolean keepOpen;

    RadioSelectionListener(NavigationHub owner, Set selection, RadioGroup group, FileInfo item, boolean recursive) {
        // silent and keepOpen are fixed here to false and true, so callers cannot choose them.
        this.silent = false;
        this.keepOpen = true;
        this.owner = owner;
        this.selection = selection;
        this.group = group;
        this.item = item;
        this.recursive = recursive;
    }

    @Override
    public final void onClick(View view) {
        NavigationHub owner = this.owner;
        Set selection = this.selection;
        RadioGroup group = this.group;
        FileInfo item = this.item;
        boolean recursive = this.recursive;
        boolean silent = this.silent;
        boolean keepOpen = this.keepOpen;
        // getCheckedRadioButtonId returns -1 when no button is checked, and that value is passed
        // on unchanged as the action.
        owner.startTaskAsync(selection, group.getCheckedRadioButtonId(), false, item, recursive, silent, keepOpen, false);
    }
}
