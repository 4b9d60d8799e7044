package com.fenbemex.dialog;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * Contract for a file list row view that icons and thumbnails are loaded into: the id of the item
 * it shows, the id its current picture was loaded for, and whether it was recycled since.
 */
public interface FileListItemView {

    /** The id of the item the row shows. */
    long getItemId();

    /** The id the row's picture was last requested for. */
    long getStoredId();

    void setItemId(long id);

    void setThumbnail(boolean fallback, Bitmap bitmap);

    void setFileIcon(Drawable icon);

    /** A picture load for the row starts: it counts as showing its item again. */
    void markLoading();

    /** The row was recycled for another item, so a late picture must not land on it. */
    boolean isDetached();

    /** Redraws the icon; post is true off the UI thread. */
    void refreshIcon(boolean post);
}
