/*
 * Installs a helper binary: it finds the download source for the given mode, streams it to the
 * target path with progress, and marks it executable through RootHelper. For mode 0 or 1 it then
 * switches RootHelper to the matching shell config when that config reports its binary present.
 * The installed file is announced to MediaNotifier and a done toast is posted. Failures fall
 * through to one toast whose text depends on where they failed.
 */
package com.fenbemex;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.PathUtils;
import app.util.StreamUtils;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.FileOperations;
import com.fenbemex.provider.FileSystemProvider;
import com.fenbemex.resources.RootHelper;
import com.fenbemex.test.R;
import errors.CryptoException;

final class HubInstallTask implements ProgressDialogHelper.ProgressAction
{
    private final int mode;
    private final String path;

    HubInstallTask(int mode, String location)
    {
        this.mode = mode;
        path = location;
    }

    /** Copies the selected binary to the given location and makes it executable. */
    @Override
    public final void execute(ProgressListener l)
    {

        // Default message for a missing source; it reaches the final toast unchanged because the
        // CryptoException catch below is empty.
        int messageRes = R.string.check_connection;
        try
        {
            FileInfo src = FileOperations
                    .findInfo(RootHelper.getDownloadUrl(mode));
            // A CryptoException here means only that no source info was found, so the
            // connection-check message is kept.
            if (src == null)
                throw new CryptoException();

            // Copies src.extraSize bytes from offset 0 in 1024-byte chunks, reporting to the
            // progress listener.
            StreamUtils.copyStream(src.openStream(0L),
                    FileSystemProvider.openOutputStream2(path, false),
                    0L, src.extraSize, 1024, l, true);

            FileInfo fi = FileOperations.findInfo(path);
            // A false result from chmod is turned into an exception, so it ends with the generic
            // failure toast.
            if (!RootHelper.getInstance().chmod(
                    fi.path, 775, false))
                throw new Exception("chmod 775 failed!");

            FileInfo installed = FileOperations.findInfo(path);

            // Mode 0 maps to shell config 1 and mode 1 to config 2; other modes keep the current
            // config. The helper's config is replaced only when the new one finds its binary.
            if (mode == 0)
            {
                RootHelper helper = RootHelper.getInstance();
                RootHelper.ShellConfig config = new RootHelper.ShellConfig(1);
                if (config.hasBinary())
                {
                    helper.config = config;
                }
            }
            else if (mode == 1)
            {
                RootHelper helper = RootHelper.getInstance();
                RootHelper.ShellConfig config = new RootHelper.ShellConfig(2);
                if (config.hasBinary())
                {
                    helper.config = config;
                }
            }
            MediaNotifier.notifyAdded(installed);
            // Also register the same file under its /data/data form
            if (installed.path.startsWith("/data/user/"))
            {
                // Example: "/data/user/0/pkg/bin" drops its first 13 characters, "/data/user/0/",
                // and becomes "/data/data/pkg/bin", which is announced as well.
                installed.initQuery(installed.provider, "/data/data/" + installed.path.substring(13));
                MediaNotifier.notifyAdded(installed);
            }
            AppUtils.postToast(Integer.valueOf(R.string.done));
            // Returning here skips the final toast, so a success shows only the done message.
            return;
        }

        catch (CryptoException e)
        {
        }

        catch (Throwable e)
        {
            DebugLog.logErrorTag("HUB", PathUtils.describeError(e));
            // Every failure other than a missing source, chmod included, replaces the message with
            // the generic failure text.
            messageRes = R.string.failed;
        }
        AppUtils.postToast(Integer.valueOf(messageRes));
    }
}
