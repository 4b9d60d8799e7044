package com.fenbemex.resources;

import android.app.Activity;
import android.net.Uri;
import android.view.View;

import com.fenbemex.dialog.ListDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.test.R;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

final class OpenWithClickListener implements View.OnClickListener {
    private final AtomicBoolean dismissed;
    private final ListDialog dialog;
    private final FileInfo item;
    private final Uri uri;
    private final String mimeType;
    private final ArrayList uris;
    private final List items;
    private final Activity activity;
    private final boolean flag;
    private final boolean flag2;
    private final boolean flag3;

    OpenWithClickListener(AtomicBoolean dismissed, ListDialog dialog, FileInfo item, Uri uri, String mimeType, ArrayList uris, List items, Activity activity, boolean flag, boolean flag2, boolean flag3) {
        super();
        this.dismissed = dismissed;
        this.dialog = dialog;
        this.item = item;
        this.uri = uri;
        this.mimeType = mimeType;
        this.uris = uris;
        this.items = items;
        this.activity = activity;
        this.flag = flag;
        this.flag2 = flag2;
        this.flag3 = flag3;
    }

    @Override
    public final void onClick(View view) {
        // Cleared before dismiss so that a dismiss listener reading the same flag does not finish
        // the activity while the chooser opens.
        this.dismissed.set(false);
        this.dialog.dismiss();
        // The two null arguments and the title resource are fixed here. flag goes right after the
        // activity, flag2 after the MIME type, and flag3 last.
        IntentHelper.showAppChooser(this.activity, this.flag, IntentHelper.buildIntent(this.item, this.uri, this.mimeType, "*/*", this.uris, this.items), this.item, null, this.uri, null, R.string.open_with, this.uris, this.mimeType, this.flag2, this.items, this.flag3);
    }
}
