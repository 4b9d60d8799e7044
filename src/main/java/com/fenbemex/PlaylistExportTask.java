/*
 * Writes prepared m3u playlist text to a file in a target directory, then opens it. The text goes
 * first to a temporary file, which is then renamed into place, and the operation listener is told
 * of the new item. Success or not, finishOpen is called last with the new file or null.
 */
package com.fenbemex;

import android.app.Activity;
import android.view.View;

import com.fenbemex.dialog.FormDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.FileOperations;
import com.fenbemex.provider.FileSystemProvider;
import com.fenbemex.resources.TaskTypes;

import app.charset.Charsets;

import java.io.ByteArrayInputStream;
import java.io.File;

import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.StreamUtils;

/**
 * Export playlist to m3u
 */
final class PlaylistExportTask implements Runnable {
    private final StringBuilder content;
    private final String dir;
    private final String name;
    private final Activity activity;
    private final View view;
    private final FormDialog dialog;
    private final NavigationHub browser;

    PlaylistExportTask(StringBuilder content, String dir, String name, Activity activity,
                       View view, FormDialog dialog, NavigationHub browser) {
        this.content = content;
        this.dir = dir;
        this.name = name;
        this.activity = activity;
        this.view = view;
        this.dialog = dialog;
        this.browser = browser;
    }

    @Override
    public final void run() {
        FileInfo fileInfo = null;
        try {
            // Create playlist file
            File src = new File(AppUtils.getTempPath(), System.currentTimeMillis() + ".m3u");
            FileSystemProvider.deleteRecursive(src);
            // The builder's text is encoded to UTF-8 bytes and streamed into the temporary file.
            StreamUtils.copyStream(new ByteArrayInputStream(CommonUtils.toBytes(content.toString(), Charsets.UTF8)),
                    FileSystemProvider.openOutputStream(src, false), 4096);
            // The target is dir joined with name plus .m3u. If renameFile yields null, no listener
            // is told.
            fileInfo = FileOperations.renameFile(FileSystemProvider.toFileInfo(src), AppUtils.joinPath(dir, name + ".m3u"));
            
            if (fileInfo != null) {
                // Notify the operation listener
                TaskTypes.Callbacks listener = AppImpl.fileManager.itemCallback;
                if (listener != null) {
                    listener.onItemAdded(fileInfo);
                }
            }
        } catch (Exception e) {
            DebugLog.logErrorThrowable("HUB", "PLAYLIST", e);
            // A failure in writing, renaming or notifying is logged and becomes a null result,
            // which is still passed to finishOpen.
            fileInfo = null;
        }
        
        // Finish playlist open
        NavigationHub.finishOpen(activity, view, fileInfo, dialog, browser,
                browser != null ? browser.activity.getCurrentGrid() : null, null);
    }
}
