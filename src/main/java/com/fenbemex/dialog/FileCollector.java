/*
 * Gathers a directory's entries into a list of ListItems for the browse dialog, applying the
 * dialog's multi-select and extension rules to each entry as the file source delivers it.
 */
package com.fenbemex.dialog;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.CloudService;

import java.util.List;

final class FileCollector extends CloudService.ItemFilter {
    final List collected;
    final BrowseDialog browser;
    /**
     * Counts only kept entries and is stored in slot 1 of each item, giving its position in load
     * order before sorting.
     */
    int index = 0;

    FileCollector(final BrowseDialog browser, final List list) {
        this.browser = browser;
        this.collected = list;
    }

    /**
     * Returns false for every entry; the work is done by adding to the list. Remote entries are
     * always kept. Other entries are kept only outside multi-select, and only when no filter is
     * set, the name has no extension, or the lower-cased extension is listed: with filter zip,
     * A.ZIP and README pass and a.txt does not.
     */
    @Override
    public final boolean acceptItem(final FileInfo file) {
        if (browser.multiSelect && !file.remote) {
            return false;
        } else {
            if (file.remote || browser.extensionFilter == null || file.extension.length() == 0 || browser.extensionFilter.contains(file.extension.toLowerCase())) {
                collected.add(new ListItem(file.hashKey, file.remote ? browser.folderIcon : null, file.getName(), new Object[]{file, index}));
                index++;
            }

            return false;
        }
    }
}
