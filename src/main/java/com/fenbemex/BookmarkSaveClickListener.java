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

BookmarkSaveClickListener(NavigationHub nav, ListItem paramListItem, UriRecord paramUriData, PageGridView paramPageGridView)
{
    owner = nav;
    entry = paramListItem;
    bookmark = paramUriData;
    panel = paramPageGridView;
}

    @Override
    public final void onClick(View p0)
    {
        NavigationHub activity = owner;
        ListItem localIO = entry;
    UriRecord localIno = bookmark;
    PageGridView gridView = panel;

    String path = (String) localIO.getData(0);

    if (localIno == null)
    {
        AppUtils.showToast(activity.activity, Integer.valueOf(R.string.failed));
        return;
    }

    final String STRING_TAG = localIno.uri.toString();
        if (
            AppImpl.uriDatabase.removeUri(STRING_TAG, 14, false))
    {
        activity.setBookmarkDrag(localIO, false);

        final String root = Storages.getExternalStoragePath();

        String lastPath = AppImpl.settings.getLastPath();
        if (path.equals(lastPath))
            AppImpl.settings.setLastPath(root);

        activity.removeHistoryFrom(path);

        if (!PathUtils.isLocalPath(path)
            && Storages.isPathInside(gridView.getIAdapter().currentDir, path))
        {
            activity.openAndRefresh(gridView, root);
        }

        if (UsbHelper.isUsbStorage(STRING_TAG))
        {
            new WorkerThread(new PathTask(STRING_TAG
                ))
                    .start();
        }
    }
    }
}
