/*
 * Background progress action that installs a theme package from the archive at path into the theme
 * directory and then reloads the theme. It clears the old theme directory and reads properties.xml
 * from inside the archive. Depending on the extract property, it then either unpacks every entry
 * or copies the package file whole. Errors are logged and shown as a failed toast. The theme is
 * reloaded whether or not installation worked, but the callback runs on the UI thread only after
 * success.
 */
package com.fenbemex;

import com.fenbemex.test.R;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileinfo.StreamChunker;
import com.fenbemex.provider.ArchiveFileSystem;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.provider.FileOperations;
import com.fenbemex.provider.FileSystemProvider;
import com.fenbemex.resources.RootHelper;
import com.fenbemex.resources.Theme;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.PathUtils;

import java.util.Properties;

final class ExtractPluginTask implements ProgressDialogHelper.ProgressAction {
    private final NavigationHub owner;
    private final String path;
    private final app.util.SettingKeys.ArgsPredicate callback;

    ExtractPluginTask(NavigationHub owner, String path, app.util.SettingKeys.ArgsPredicate callback) {
        this.owner = owner;
        this.path = path;
        this.callback = callback;
    }

    @Override
    public final void execute(ProgressListener listener) {
        NavigationHub owner = this.owner;
        String path = this.path;
        app.util.SettingKeys.ArgsPredicate callback = this.callback;
        boolean success = false;

        try {
            // The old theme is deleted before anything else is read, so a failure below does not
            // leave the earlier theme content in place.
            Theme.deleteThemeDir();
            // The cast requires the path to resolve to an archive file system; anything else
            // throws and ends in the failure path.
            ArchiveFileSystem fileSystem = (ArchiveFileSystem) ArchiveResolver.resolve(path, true);
            FileInfo propertiesFile = fileSystem.getFileInfo(AppUtils.joinPath(path, "properties.xml"));
            Properties properties = new Properties();
            properties.loadFromXML(propertiesFile.openStream(0L));
            RootHelper rootHelper;
            // A missing extract property counts as true, so by default the archive is unpacked.
            if (Boolean.parseBoolean(properties.getProperty("extract", "true"))) {
                // The total number of archive entries is handed to the progress listener together
                // with the path.
                long entryCount = (long) fileSystem.archive.getEntries().size();
                FileSystemProvider.makeDirectories(Theme.themeDir);
                fileSystem.extractAll(path, new ExtractProgressListener(owner, path, entryCount));
                rootHelper = RootHelper.getInstance();
                String themePath = Theme.themeDir.getPath();
                rootHelper.chmod(themePath, 755, true);
            } else {
                FileInfo source = FileOperations.findInfo(path);
                String themePath = Theme.themeDir.getPath();
                // The copy branch streams the whole source file through SourceRangeProvider. A
                // null result from uploadFrom is turned into an exception so that it counts as
                // failure.
                if (FileOperations.uploadFrom(StreamChunker.of(new SourceRangeProvider(source)), themePath) == null) {
                    throw new NullPointerException();
                }

                rootHelper = RootHelper.getInstance();
                themePath = Theme.themeDir.getPath();
                rootHelper.chmod(themePath, 755, false);
            }

            success = true;
        } catch (Throwable e) {
            DebugLog.logErrorTag("HUB", PathUtils.getErrorMessage(e));
            AppUtils.postToast(R.string.failed);
        }

        // This runs after both success and failure, so the theme is always re-read from the theme
        // directory.
        Theme.reload();
        owner.activity.runOnUiThread(new CallbackRunnable(success, callback));
    }
}
