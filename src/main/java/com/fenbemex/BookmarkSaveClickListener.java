/*
 * Removes a type-14 bookmark record when clicked, then cleans up everything that pointed at its
 * path: the item's drag state, the saved last path, the history, and the grid if it is showing
 * that location. A USB storage URI also gets a PathTask on a worker thread.
 */
package com.fenbemex;

import android.view.View;

import app.util.AppUtils;
import app.util.PathUtils;
import app.util.WorkerThread;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.resources.Storages;
import com.fenbemex.resources.UsbHelper;
import com.fenbemex.test.R;
import com.fenbemex.widgets.PageGridView;

final class BookmarkSaveClickListener implements View.OnClickListener
{
    private final NavigationHub owner;
    private final ListItem entry;
    private final UriRecord bookmark;
    private final PageGridView panel;

BookmarkSaveClickListener(NavigationHub nav, ListItem item, UriRecord record, PageGridView grid)
{
    owner = nav;
    entry = item;
    bookmark = record;
    panel = grid;
}

    @Override
    public final void onClick(View p0)
    {
        NavigationHub hub = owner;
        ListItem item = entry;
    UriRecord record = bookmark;
    PageGridView gridView = panel;

    // Taken from the item's first data slot; the last-path and history cleanup compare against
    // this value.
    String path = (String) item.getData(0);

    // Without a record there is nothing to remove, so only the failure toast is shown.
    if (record == null)
    {
        AppUtils.showToast(hub.activity, Integer.valueOf(R.string.failed));
        return;
    }

    final String uriText = record.uri.toString();
        if (
            AppImpl.uriDatabase.removeUri(uriText, 14, false))
    {
        hub.setBookmarkDrag(item, false);

        final String root = Storages.getExternalStoragePath();

        String lastPath = AppImpl.settings.getLastPath();
        // A last path equal to the removed one would reopen a location that is gone, so it falls
        // back to the external storage root.
        if (path.equals(lastPath))
            AppImpl.settings.setLastPath(root);

        hub.removeHistoryFrom(path);

        // A non-local path that this grid is still showing is left by reopening the storage root.
        if (!PathUtils.isLocalPath(path)
            && Storages.isPathInside(gridView.getIAdapter().currentDir, path))
        {
            hub.openAndRefresh(gridView, root);
        }

        if (UsbHelper.isUsbStorage(uriText))
        {
            new WorkerThread(new PathTask(uriText
                ))
                    .start();
        }
    }
    }
}
