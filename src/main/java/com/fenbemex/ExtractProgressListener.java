package com.fenbemex;

import app.util.AppUtils;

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
        return AppUtils.joinPath(Theme.themeDir.getPath(), path.substring(Math.min(path.length(), archivePath.length())));
    }

    @Override
    public void onProgressDone(String path, boolean directory) {
        ProgressDialogHelper.updateProgress(owner.activity, ++done, entryCount);
    }
}
