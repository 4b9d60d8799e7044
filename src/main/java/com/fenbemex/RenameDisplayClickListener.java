/*
 * Renames the display name of a remote record: it validates the input, saves the new name, updates
 * the list item's cached label and notifies type-14 listeners. If the grid now shown is inside
 * that record's URI, the current location is reopened so it picks up the change.
 */
package com.fenbemex;

import android.view.View;
import android.widget.EditText;

import com.fenbemex.dialog.FormDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.resources.Storages;
import com.fenbemex.test.R;
import com.fenbemex.widgets.PageGridView;

final class RenameDisplayClickListener implements View.OnClickListener
{
    private final NavigationHub owner;
    private final UriRecord info;
    private final ListItem entry;
    private final FormDialog dialog;

    RenameDisplayClickListener(NavigationHub nav, UriRecord remote, ListItem item, FormDialog dlg)
    {
        owner = nav;
        info = remote;
        entry = item;
        dialog = dlg;
    }

    @Override
    public final void onClick(View p0)
    {
        NavigationHub activity = owner;
        UriRecord uri = info;
        ListItem gridItem = entry;
        FormDialog dialogLocal = dialog;

        EditText input = (EditText) FormDialog.findView(p0, R.string.name_display);
        if (FormDialog.isInvalid(activity.activity, input, R.string.name_display))
        {
            return;
        }
        // The name is written into the record before saving, so the in-memory record matches what
        // is stored.
        String newName = uri.name = "" + input.getText();
        AppImpl.uriDatabase.saveUri(uri, false);

        // Set directly so the list shows the new label without waiting for a reload.
        gridItem.cachedLabel = newName;

        AppImpl.uriDatabase.notifyListeners(14);

        dialogLocal.dismiss();

        // The grid from saveLastPath, not one passed in, decides whether to reopen.
        PageGridView gridView = activity.activity.saveLastPath();
        String currentPath = gridView.getIAdapter().currentDir;

        if (Storages.isPathInside(currentPath, uri.uri.toString()))
        {
            activity.openPathInCurrent(null);
        }
    }
}
