/*
 * Keeps the media store and broadcast receivers in step with file changes: each notify method
 * first updates the media store through MediaStoreHelper and then sends the matching broadcast.
 * Every method is static and returns silently for a null item. Both broadcasts use the action
 * com.fenbemex.MEDIA_UPDATED with path and id extras, and receivers tell them apart by an add or
 * remove flag.
 */
package com.fenbemex;

import android.content.Intent;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.resources.MediaStoreHelper;

import app.util.CommonUtils;
import app.util.UriUtils;

/**
 * Media store notifications helper
 */
public final class MediaNotifier {
    
    /**
     * Notify when added
     */
    public static void notifyAdded(FileInfo item) {
        if (item == null) {
            return;
        }
        MediaStoreHelper.addMediaEntry(item, false);
        broadcastAdded(item);
    }

    /**
     * Notify when removed
     */
    public static void notifyAddedOrRemoved(FileInfo item, boolean isRemote) {
        if (item == null) {
            return;
        }
        // Only removal happens here: the media entry is dropped, then a remove broadcast is sent
        // with isRemote passed through as its dir extra.
        MediaStoreHelper.removeMediaEntry(item);
        broadcastRemoved(item, isRemote);
    }

    /**
     * Broadcast an added item
     */
    public static void broadcastAdded(FileInfo item) {
        if (item == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction("com.fenbemex.MEDIA_UPDATED");
        intent.putExtra("path", UriUtils.toUriString(item.path));
        // The extras below copy item fields under the keys shown, taken as they stand; receivers
        // read the add flag to tell this from a removal.
        intent.putExtra("add", true);
        intent.putExtra("dir", item.remote);
        intent.putExtra("id", item.query);
        intent.putExtra("size", item.extraSize);
        intent.putExtra("modified", item.size);
        intent.putExtra("read", item.readable);
        intent.putExtra("write", item.writable);
        intent.putExtra("encrypted", item.executable);
        
        // Share info is sent as permissions, owner and group joined by "|" and only when present.
        if (item.shareInfo != null) {
            intent.putExtra("attrs", item.shareInfo.flags + "|" +
                    item.shareInfo.owner + "|" + item.shareInfo.group);
        }
        // aliasPath is put whether or not it is set, unlike the attrs extra above.
        intent.putExtra("symlink", item.aliasPath);
        CommonUtils.appContext.sendBroadcast(intent);
    }

    /**
     * Broadcast a removed item
     */
    public static void broadcastRemoved(FileInfo item, boolean isRemote) {
        if (item == null) {
            return;
        }
        Intent intent = new Intent();
        intent.setAction("com.fenbemex.MEDIA_UPDATED");
        intent.putExtra("path", UriUtils.toUriString(item.path));
        intent.putExtra("remove", true);
        // A removal carries only path, remove, dir and id, and dir comes from the caller rather
        // than from the item.
        intent.putExtra("dir", isRemote);
        intent.putExtra("id", item.query);
        CommonUtils.appContext.sendBroadcast(intent);
    }
}
