package com.fenbemex.dialog;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

/**
 * Contract for a file list row view: icon, sizes, thumbnail, selection and refresh.
 */
public interface FileListItemView {

    void refresh();

    void setIcon(Drawable icon);

    void setSize(long size);

    void setSelected(boolean selected);

    void setThumbnail(boolean ret, Bitmap bitmap);

    long getSize();

    long getExtraSize();

    boolean isChecked();
}
