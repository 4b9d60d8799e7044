package com.fenbemex;

import app.util.AppUtils;

import java.io.File;
import java.io.IOException;

import com.fenbemex.resources.Theme;

/**
 * Places each entry of the theme archive at archivePath into the theme folder and counts the
 * written entries out of entryCount on the shared progress dialog; a cancel there stops it.
 */
final class ExtractProgressListener extends ProgressListener {
    private final NavigationHub owner;
    private final String archivePath;
    private final long entryCount;
    private long done;

    ExtractProgressListener(NavigationHub owner, String archivePath, long entryCount) {
        this.owner = owner;
        this.archivePath = archivePath;
        this.entryCount = entryCount;
    }

    @Override
    public String onProgressPath(String path, boolean directory, long size, long extraSize) throws InterruptedException {
        if (ProgressDialogHelper.isCancelled()) {
            throw new InterruptedException();
        }
        // "<archive>/res/a.xml" goes to "<theme folder>/res/a.xml".
        String target = AppUtils.joinPath(Theme.themeDir.getPath(), path.substring(Math.min(path.length(), archivePath.length())));
        try {
            String base = new File(Theme.themeDir.getPath()).getCanonicalPath();
            String resolved = new File(target).getCanonicalPath();
            if (!resolved.equals(base) && !resolved.startsWith(base + File.separator)) {
                throw new SecurityException("Entry outside theme folder: " + path);
            }
        } catch (IOException e) {
            throw new SecurityException(e);
        }
        return target;
    }

    @Override
    public void onProgressDone(String path, boolean directory) {
        ProgressDialogHelper.updateProgress(owner.activity, ++done, entryCount);
    }
}
