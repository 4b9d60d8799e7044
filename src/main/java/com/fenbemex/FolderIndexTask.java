package com.fenbemex;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.FileSystemProvider;
import com.fenbemex.resources.MetadataHelper;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Shows the metadata of the local copy of a file.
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
        // showMetadataFor takes a set, so the single file is wrapped in a one-element set.
        Set<FileInfo> set = new HashSet<>();
        set.add(FileSystemProvider.toFileInfo(file));
        // The callback hides the navigator once the tags are saved.
        new MetadataHelper().showMetadataFor(browser.activity, false, set, new IndexCallback(browser));
    }
}
