/*
 * Runs as a progress action and converts the item to a file, reporting progress to the dialog's
 * listener. On success it posts a FolderIndexTask for that file to the UI thread. Cancellation, a
 * null file and any exception all end in the same failure toast.
 */
package com.fenbemex;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.test.R;

import java.io.File;

import app.util.AppUtils;

/** Obtains a local file for the given item and continues with it on the UI thread. */
final class FileDownloadTask implements ProgressDialogHelper.ProgressAction
{
    private final NavigationHub owner;
    private final FileInfo request;

    FileDownloadTask(NavigationHub nav, FileInfo item)
    {
        owner = nav;
        request = item;
    }

    @Override
    public final void execute(ProgressListener l)
    {
        FileInfo item = request;

        final int messageRes = R.string.failed;
        try
        {
            File cache = item.toFileWithSuffix(null, l);
            // Checked after the conversion returns, so a cancel made during it still discards the
            // result.
            if (ProgressDialogHelper.isCancelled())
            {
                throw new InterruptedException();
            }

            if (cache != null)
            {
                owner.activity.runOnUiThread(
                        new FolderIndexTask(owner, cache));
            }
            else
            {
                // A null file becomes an exception so it shares the failure-toast path.
                throw new NullPointerException();
            }
        }
        catch (Exception e)
        {
            AppUtils.postToast(Integer.valueOf(messageRes));
        }
    }
}
