/*
 * Background progress action that prepares a set of items for sharing and hands the result to
 * PostTaskRunnable on the UI thread. The temporary-copy action copies each item to a local file,
 * and the public-link action requests a download URL per item; any other action passes items
 * through unchanged. The task tracks which output stands for the focused item and checks for
 * cancellation after each item. On any failure it logs the error and shows a toast instead of
 * posting the follow-up.
 */
package com.fenbemex;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.test.R;
import com.fenbemex.provider.FileSystemProvider;
import com.fenbemex.provider.FileOperations;
import com.fenbemex.resources.ResourceHelper;

import app.util.DebugLog;
import app.util.PathUtils;
import app.util.AppUtils;

import errors.ArchiveLinkException;
import errors.ItemException;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

final class SharedPathTask implements ProgressDialogHelper.ProgressAction {
    private final NavigationHub owner;
    private final FileInfo item;
    private final Set items;
    private final int action;
    private final boolean recursive;
    private final boolean confirm;
    private final boolean force;
    private final boolean silent;
    private final boolean keepOpen;

    SharedPathTask(NavigationHub owner, FileInfo item, Set items, int action, boolean recursive, boolean confirm, boolean force, boolean silent, boolean keepOpen) {
        this.owner = owner;
        this.item = item;
        this.items = items;
        this.action = action;
        this.recursive = recursive;
        this.confirm = confirm;
        this.force = force;
        this.silent = silent;
        this.keepOpen = keepOpen;
    }

    @Override
    public final void execute(ProgressListener listener) {
        NavigationHub owner = this.owner;
        FileInfo item = this.item;
        Set items = this.items;
        int action = this.action;
        boolean recursive = this.recursive;
        boolean confirm = this.confirm;
        boolean force = this.force;
        boolean silent = this.silent;
        boolean keepOpen = this.keepOpen;
        // Collects the prepared items in a HashSet, which does not keep the input's iteration
        // order.
        Set result = new HashSet();

        try {
            // current starts as the focused item and is replaced by its prepared counterpart when
            // the loop reaches an item with the same path.
            FileInfo current = item;
            for (Iterator iterator = items.iterator(); iterator.hasNext(); ) {
                FileInfo source = (FileInfo) iterator.next();
                FileInfo shared = source;
                if (action == R.string.save_in_temp) {
                    // Remote items cannot be copied to a temporary file; the text of this
                    // ItemException is shown to the user.
                    if (source.remote) {
                        throw new ItemException(ResourceHelper.getText(R.string.not_supported));
                    }

                    shared = FileSystemProvider.toFileInfo(source.toFileWithSuffix(source.getDisplayPath(), listener));
                } else if (action == R.string.public_link) {
                    // A provider whose supportsSharing returns true ends the task with
                    // ArchiveLinkException, which shows only the generic failed toast.
                    if (source.provider.supportsSharing()) {
                        throw new ArchiveLinkException("It's in archive!");
                    }

                    // Without recursive, the URL is requested with false and the source is marked
                    // not busy and visible. The loop then skips the add and the cancellation
                    // check, so the item never enters result.
                    if (!recursive) {
                        source.provider.getDownloadUrl(source, false);
                        source.busy = new AtomicBoolean(false);
                        source.visible = true;
                        continue;
                    }

                    // With recursive, the URL returned for true is resolved into a new FileInfo
                    // that takes the source's place in the result, and a null lookup fails the
                    // task.
                    shared = FileOperations.getInfo(source.provider.getDownloadUrl(source, true), source.remote);
                    if (shared == null) {
                        throw new NullPointerException();
                    }

                    source.busy = new AtomicBoolean(true);
                    source.visible = true;
                }

                DebugLog.logInfoFormat("HUB", "SHARED_PATH", shared.path);
                if (item != null && source.path.equals(item.path)) {
                    current = shared;
                }

                result.add(shared);
                // Cancellation is noticed only between items, after the current one has been
                // added.
                if (ProgressDialogHelper.isCancelled()) {
                    throw new InterruptedException();
                }
            }

            // confirm becomes PostTaskRunnable's success and recursive its createLink. For
            // example, a public link with recursive false and confirm true produces only the done
            // toast.
            owner.activity.runOnUiThread(new PostTaskRunnable(owner, confirm, action, recursive, result, current, force, silent, keepOpen));
        } catch (Throwable e) {
            DebugLog.logErrorTag("HUB", PathUtils.describeError(e));
            Object message;
            // Only ItemException messages reach the user; other errors, including cancellation,
            // show the generic failed string.
            if (e instanceof ItemException) {
                message = PathUtils.getErrorMessage(e);
            } else {
                message = R.string.failed;
            }

            AppUtils.postToast(message);
        }
    }
}
