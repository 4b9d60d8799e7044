/*
 * Saves the connection details entered in a network dialog as a type-14 URI record, either
 * updating the record behind an existing list item or inserting a new one. It then opens the saved
 * location in the given grid. Cached archive data for the URI is invalidated before the grid is
 * opened.
 */
package com.fenbemex;

import android.net.Uri;
import android.text.TextUtils;

import com.fenbemex.dialog.ListItem;
import com.fenbemex.dialog.NetworkDialog;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.widgets.PageGridView;

final class BookmarkSaveCallback implements NetworkDialog.ConnectionCallback
{
    private final NavigationHub owner;
    private final boolean editExisting;
    private final ListItem entry;
    private final PageGridView panel;

    BookmarkSaveCallback(NavigationHub nav, boolean edit, ListItem item,
                         PageGridView grid)
    {
        owner = nav;
        editExisting = edit;
        entry = item;
        panel = grid;
    }

    @Override
    public final boolean submit(Uri uri, String name, String user, String password, String advanced)
    {
        NavigationHub activity = owner;
        boolean editing = editExisting;
        ListItem gridItem = entry;
        PageGridView gridView = panel;

        UriRecord info;

        if (editing)
        {
            // The lookup key is the item's second data slot when it is set, otherwise its first.
            String scheme = (String) (gridItem.getData(1) != null ? gridItem.getData(1) : gridItem.getData(0));
            info = AppImpl.uriDatabase.getUriIn(scheme, 14);
        }
        else
        {
            info = new UriRecord();
        }

        // The type is set on edited records too, so both paths store type 14.
        info.typeId = 14;
        info.uri = uri;
        info.name = name;
        info.setKindLabel(user, password);
        info.setConfig(advanced);

        if (editing)
        {
            AppImpl.uriDatabase.saveUri(info);
        }
        else
        {
            info = AppImpl.uriDatabase.insertUri(info);
            info.position = info.position;
        }

        // Invalidated after the save so a later browse does not reuse state from before the
        // change.
        ArchiveResolver.invalidate(info.uri);

        String dest = uri.toString()
                + (!TextUtils.isEmpty(info.getRemotePath()) ? info.getRemotePath() : "");
        activity.openDirectory(gridView, dest);

        return true;
    }
}
