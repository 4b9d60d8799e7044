/*
 * Background progress action that copies the package file at path into the add-on file for its
 * package, then reports the result on the UI thread as a done or failed toast. The package name is
 * read first and decides the target file. The copy streams through the progress listener and can
 * be cancelled just before it starts. Every failure is caught and logged, so the toast is posted
 * in all cases.
 */
package com.fenbemex;

import android.text.TextUtils;

import com.fenbemex.addons.AddonRegistry;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.FileOperations;
import com.fenbemex.provider.FileSystemProvider;
import com.fenbemex.resources.PackageHelper;
import com.fenbemex.resources.RootHelper;

import app.util.DebugLog;
import app.util.PathUtils;
import app.util.StreamUtils;

import errors.FileExistsException;

import java.io.File;

final class ExtractFileTask implements ProgressDialogHelper.ProgressAction {
    private final NavigationHub owner;
    private final String path;

    ExtractFileTask(NavigationHub owner, String path) {
        this.owner = owner;
        this.path = path;
    }

    @Override
    public final void execute(ProgressListener listener) {
        NavigationHub owner = this.owner;
        String path = this.path;
        boolean success = false;

        try {
            FileInfo source = FileOperations.findInfo(path);
            String packageName = PackageHelper.getPackageNameOf(path, 8192);
            // An empty or null package name aborts with an exception, so the catch block logs it
            // and the failed toast appears.
            if (TextUtils.isEmpty(packageName)) {
                throw new NullPointerException("pName null!");
            }

            File target = AddonRegistry.getAddonFile(packageName);
            // Copying a file onto itself is refused, and this path comparison ignores case.
            if (target.getPath().equalsIgnoreCase(source.path)) {
                throw new FileExistsException();
            }

            FileSystemProvider.makeDirectories(target.getParentFile());
            // Cancellation is checked after the parent directories exist but before any bytes are
            // copied.
            if (ProgressDialogHelper.isCancelled()) {
                throw new InterruptedException();
            }

            long copied = StreamUtils.copyStream(source.openStream(0L), FileSystemProvider.openOutputStream(target, false), 0L, 0L, source.getProviderType(), listener, true);
            RootHelper.getInstance().chmod(target.getPath(), 755, false);
            // Success requires the copied byte count to equal the source's extraSize. A copy with
            // any other count leaves the written file in place but still reports failure.
            if (copied == source.extraSize) {
                success = true;
            }
        } catch (Throwable e) {
            DebugLog.logErrorTag("HUB", PathUtils.getErrorMessage(e));
        }

        owner.activity.runOnUiThread(new ToastResultRunnable(success));
    }
}
