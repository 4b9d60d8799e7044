/*
 * Applies the charset picked for archive entry names. The choice is persisted, or removed when the
 * entry has no charset, and also copied into the in-memory settings. The archive cache for the
 * path is dropped before the current path is reopened, so the reopen goes through the new charset.
 */
package com.fenbemex;

import android.view.View;

import com.fenbemex.dialog.ListDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.resources.AppSettings;

import app.charset.CharsetInfo;

import java.nio.charset.Charset;
import java.util.List;

final class NavigationHub$3 extends ListDialog.ClickListener {
    final NavigationHub hub;
    final List items;
    final String path;

    NavigationHub$3(NavigationHub hub, List items, String path) {
        this.hub = hub;
        this.items = items;
        this.path = path;
    }

    @Override
    public void onItemClicked(View view, int i) {
        CharsetInfo charsetEntry = (CharsetInfo) ((ListItem) this.items.get(i)).getData(0);
        AppSettings settings = AppImpl.settings;
        Charset charset = charsetEntry.getCharset();
        // A null charset removes the stored key instead of saving a name.
        if (charset == null) {
            settings.editor.remove("archive_encoding");
        } else {
            settings.editor.putString("archive_encoding", charset.name());
        }
        settings.editor.commit();
        settings.archiveCharset = charset;
        // Must come before openPathInCurrent, or the cached archive would be read again.
        ArchiveResolver.removeCache(this.path);
        this.hub.openPathInCurrent(null);
    }
}
