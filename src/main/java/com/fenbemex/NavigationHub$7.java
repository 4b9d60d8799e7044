/*
 * Dispatches a choice from an item menu after dismissing the dialog. Choice 2 opens the item with
 * ACTION_VIEW through a single-entry ordered set, and choice 3 views it through viewItems. Every
 * other index starts a PasteLogTask for the item with that index on a new WorkerThread.
 */
package com.fenbemex;

import android.content.Intent;
import android.view.View;

import app.util.LogExporter;
import app.util.PasteLogTask;
import app.util.WorkerThread;
import com.fenbemex.dialog.ListDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.resources.IntentHelper;

import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

final class NavigationHub$7 extends ListDialog.ClickListener {
    final ListDialog dialog;
    final FileInfo item;
    final NavigationHub hub;

    NavigationHub$7(NavigationHub hub2, ListDialog listDialog, FileInfo fileInfo) {
        this.hub = hub2;
        this.dialog = listDialog;
        this.item = fileInfo;
    }

    @Override
    public void onItemClicked(View view, int i) {
        this.dialog.dismiss();
        Set<FileInfo> hashSet;
        Set<FileInfo> linkedHashSet;
        switch (i) {
            case 2:
                linkedHashSet = new LinkedHashSet<>();
                linkedHashSet.add(item);
                IntentHelper.handleSelection(hub.activity, false, linkedHashSet, item, false, false, Intent.ACTION_VIEW, true, null);
                return;
            case 3:
                hashSet = new HashSet<>();
                hashSet.add(item);
                hub.viewItems(hashSet, false);
                return;
            default:
                // LogExporter.sink holds the one tracked log worker; a running one is interrupted
                // before the new thread replaces it.
                if (!(LogExporter.sink == null || LogExporter.sink.isInterrupted())) {
                    LogExporter.sink.interrupt();
                }
                WorkerThread workerThread = new WorkerThread(new PasteLogTask(item, i));
                LogExporter.sink = workerThread;
                workerThread.start();
                return;
        }
    }
}
