/*
 * Click handler that wraps the captured item in a one-element set and sends it to an app through
 * the hub. A single item therefore takes the same route as a multi-item selection.
 */
package com.fenbemex;

import android.view.View;

import com.fenbemex.fileinfo.FileInfo;

import java.util.HashSet;
import java.util.Set;

final class SingleItemSelectListener implements View.OnClickListener {
    private final NavigationHub owner;
    private final FileInfo item;

    SingleItemSelectListener(NavigationHub owner, FileInfo item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onClick(View view) {
        NavigationHub owner = this.owner;
        FileInfo item = this.item;
        Set selection = new HashSet();
        selection.add(item);
        owner.sendItemsToApp(selection);
    }
}
