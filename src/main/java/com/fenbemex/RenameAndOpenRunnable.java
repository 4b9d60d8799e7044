/*
 * Renames the item to the text in the name field and then opens that item alone through
 * IntentHelper with an ACTION_VIEW intent. The captured flags and path list are passed on
 * unchanged.
 */
package com.fenbemex;

import android.content.Intent;
import android.widget.EditText;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.resources.IntentHelper;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

final class RenameAndOpenRunnable implements Runnable {
    private final NavigationHub owner;
    private final FileInfo item;
    private final EditText nameField;
    private final boolean force;
    private final boolean silent;
    private final boolean keepOpen;
    private final List pathList;

    RenameAndOpenRunnable(NavigationHub owner, FileInfo item, EditText nameField, boolean force, boolean silent, boolean keepOpen, List pathList) {
        this.owner = owner;
        this.item = item;
        this.nameField = nameField;
        this.force = force;
        this.silent = silent;
        this.keepOpen = keepOpen;
        this.pathList = pathList;
    }

    @Override
    public final void run() {
        NavigationHub owner = this.owner;
        FileInfo item = this.item;
        EditText nameField = this.nameField;
        boolean force = this.force;
        boolean silent = this.silent;
        boolean keepOpen = this.keepOpen;
        List pathList = this.pathList;
        // The name is read from the field at run time, not when the runnable was created. The open
        // step follows whatever rename returns.
        ArchiveResolver.rename(item.path, nameField.getText().toString());
        // The one-element LinkedHashSet gives handleSelection a set with a stable iteration order.
        Set selection = new LinkedHashSet();
        selection.add(item);
        // The second argument is fixed to false, and item is also passed on its own as the focused
        // entry.
        IntentHelper.handleSelection(owner.activity, false, selection, item, force, silent, Intent.ACTION_VIEW, keepOpen, pathList);
    }
}
