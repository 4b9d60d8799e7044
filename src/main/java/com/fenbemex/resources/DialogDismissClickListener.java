/*
 * Handles a click inside a ListDialog by closing that dialog and opening
 * IntentHelper.showOpenAsDialog for the same file, Uri list and options. The shared AtomicBoolean
 * is cleared first. A dismiss listener that reads the same flag, such as DismissCallback, then
 * sees false and does not finish the activity while the follow-up dialog takes over.
 */
package com.fenbemex.resources;

import android.app.Activity;
import android.net.Uri;
import android.view.View;

import com.fenbemex.dialog.ListDialog;
import com.fenbemex.fileinfo.FileInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

final class DialogDismissClickListener implements View.OnClickListener {
    private final AtomicBoolean dismissed;
    private final ListDialog dialog;
    private final Activity activity;
    private final boolean replaceExisting;
    private final FileInfo item;
    private final Uri uri;
    private final ArrayList uris;
    private final String name;
    private final boolean flag;
    private final List list;
    private final boolean flag2;

    DialogDismissClickListener(AtomicBoolean dismissed, ListDialog dialog, Activity activity, boolean replaceExisting, FileInfo item, Uri uri, ArrayList uris, String name, boolean flag, List list, boolean flag2) {
        super();
        this.dismissed = dismissed;
        this.dialog = dialog;
        this.activity = activity;
        this.replaceExisting = replaceExisting;
        this.item = item;
        this.uri = uri;
        this.uris = uris;
        this.name = name;
        this.flag = flag;
        this.list = list;
        this.flag2 = flag2;
    }

    @Override
    public final void onClick(View view) {
        this.dismissed.set(false);
        this.dialog.dismiss();
        // Every stored value passes through unchanged; only the literal true is fixed by this
        // listener.
        IntentHelper.showOpenAsDialog(this.activity, this.replaceExisting, this.item, true, this.uri, this.uris, this.name, this.flag, this.list, this.flag2);
    }
}
