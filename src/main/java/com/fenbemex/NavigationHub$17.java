/*
 * Copies a theme tree into Theme.themeDir as a CloudService filter: each visited item is placed at
 * the same relative path under themeDir. Items with the remote flag set become directories, and
 * the rest are streamed over and counted against total to drive the progress dialog.
 */
package com.fenbemex;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.StreamUtils;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.CloudService;
import com.fenbemex.provider.FileSystemProvider;
import com.fenbemex.resources.Theme;

import java.io.InputStream;
import java.io.OutputStream;

import lombok.SneakyThrows;

final class NavigationHub$17 extends CloudService.ItemFilter {
    long copied;
    final NavigationHub hub;
    final String prefix;
    final long total;
    String target;

    NavigationHub$17(NavigationHub hub, String prefix, long total) {
        this.hub = hub;
        this.prefix = prefix;
        this.total = total;
    }

    @Override
    @SneakyThrows
    public boolean acceptItem(FileInfo fileInfo) {
        // Cancelling the progress dialog aborts the walk with an InterruptedException, which
        // SneakyThrows lets through without a throws clause.
        if (ProgressDialogHelper.isCancelled()) {
            throw new InterruptedException();
        }
        // Strips prefix and joins the rest onto themeDir; for example prefix /t and path
        // /t/img/a.png lead to themeDir joined with /img/a.png.
        this.target = AppUtils.joinPath(Theme.themeDir.getPath(), fileInfo.path.substring(this.prefix.length()));
        if (fileInfo.remote) {
            FileSystemProvider.makeDirs(this.target);
        } else {
            InputStream in = fileInfo.openStream(0L);
            OutputStream out = FileSystemProvider.openOutputStream2(this.target, false);
            long copiedBytes = StreamUtils.copyStream(in, out, fileInfo.getProviderType());
            // A byte count that differs from extraSize is only logged, and the copy still counts
            // as done.
            if (copiedBytes != fileInfo.extraSize) {
                DebugLog.logDebugFormat("HUB", "THEME", new Object[]{"copied != size"});
            }
            this.copied++;
            ProgressDialogHelper.updateProgress(this.hub.activity, this.copied, this.total);
        }
        // Always false; the copying happens here as a side effect.
        return false;
    }
}
