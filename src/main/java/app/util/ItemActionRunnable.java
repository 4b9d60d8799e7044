/*
 * Reports a folder-size task's current totals to its listener as formatted text. It reads the
 * task's fields when run executes, not when it is constructed. The flag picks onNotice, which
 * shows a "no item" text when counts.x and counts.y are both zero or less, or onEntry, which
 * always shows the formatted count.
 */
package app.util;

import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.test.R;

final class ItemActionRunnable implements Runnable {

    private final FolderSizeTask state;
    private final boolean useAltMessage;

    ItemActionRunnable(FolderSizeTask taskState, boolean altMessage) {
        this.state = taskState;
        this.useAltMessage = altMessage;
    }

    @Override
    public final void run() {
        FolderSizeTask s = state;
        boolean alt = useAltMessage;
        if (alt) {
            s.listener.onNotice(SizeUtils.formatSizeWithBytes(s.fileBytes, s.recurse), SizeUtils.formatSizeWithBytes(s.diskBytes, s.recurse), (s.counts.x <= 0 && s.counts.y <= 0) ? ResourceHelper.getText(R.string.no_item) : ResourceHelper.formatItemCount(s.counts));
        } else {
            s.listener.onEntry(SizeUtils.formatSizeWithBytes(s.fileBytes, s.recurse), SizeUtils.formatSizeWithBytes(s.diskBytes, s.recurse), ResourceHelper.formatItemCount(s.counts));
        }
    }
}
