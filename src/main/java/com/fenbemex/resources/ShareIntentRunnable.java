/*
 * Wraps its single file in a new one-element set and passes it to IntentHelper.sendViaBluetooth,
 * with the stored activity, Intent.ACTION_VIEW and false.
 */
package com.fenbemex.resources;

import android.app.Activity;
import android.content.Intent;

import com.fenbemex.fileinfo.FileInfo;

import java.util.HashSet;
import java.util.Set;

final class ShareIntentRunnable implements Runnable {
    private final FileInfo item;
    private final Activity activity;

    ShareIntentRunnable(FileInfo item, Activity activity) {
        super();
        this.item = item;
        this.activity = activity;
    }

    @Override
    public final void run() {
        Set<FileInfo> set = new HashSet<>();
        set.add(this.item);
        IntentHelper.sendViaBluetooth(set, this.activity, Intent.ACTION_VIEW, false);
    }
}
