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
    private final boolean recursive;
    private final ListItem entry;
    private final PageGridView panel;

    BookmarkSaveCallback(NavigationHub nav, boolean paramBoolean, ListItem paramListItem,
                         PageGridView paramPageGridView)
    {
        owner = nav;
        recursive = paramBoolean;
        entry = paramListItem;
        panel = paramPageGridView;
    }

    @Override
    public final boolean submit(Uri uri, String name, String user, String password, String advanced)
    {
        NavigationHub activity = owner;
        boolean useRecursion = recursive;
        ListItem gridItem = entry;
        PageGridView gridView = panel;

        UriRecord info;

        if (useRecursion)
        {
            String scheme = (String) (gridItem.getData(1) != null ? gridItem.getData(1) : gridItem.getData(0));
            info = AppImpl.uriDatabase.getUriIn(scheme, 14);
        }
        else
        {
            info = new UriRecord();
        }

        info.typeId = 14;
        info.uri = uri;
        info.name = name;
        info.setKindLabel(user, password);
        info.setConfig(advanced);

        if (useRecursion)
        {
            AppImpl.uriDatabase.saveUri(info);
        }
        else
        {
            info = AppImpl.uriDatabase.insertUri(info);
            info.position = info.position;
        }

        ArchiveResolver.invalidate(info.uri);

        String dest = uri.toString()
                + (!TextUtils.isEmpty(info.getRemotePath()) ? info.getRemotePath() : "");
        activity.openDirectory(gridView, dest);

        return true;
    }
}
