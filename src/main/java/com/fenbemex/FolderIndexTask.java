package com.fenbemex;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.FileSystemProvider;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Indexes a folder
 */
final class FolderIndexTask implements Runnable {
    private final NavigationHub browser;
    private final File file;

    FolderIndexTask(NavigationHub browser, File file) {
        this.browser = browser;
        this.file = file;
    }

    @Override
    public final void run() {
        // The indexer takes a set, so the single folder is wrapped in a one-element set.
        Set<FileInfo> set = new HashSet<>();
        set.add(FileSystemProvider.toFileInfo(file));
        // The callback hides the navigator once indexing reports back.
        browser.bookmarks.indexItems(browser.activity, false, set, new IndexCallback(browser));
    }
}
