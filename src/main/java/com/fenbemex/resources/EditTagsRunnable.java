/*
 * Loads tag data for one or more files and hands it, with the helper and the set, to
 * EditTagRunnable on the UI thread through runOnUiThread.
 */
package com.fenbemex.resources;

import app.tagging.TagHelper;
import app.util.AppUtils;
import app.util.DebugLog;
import app.util.PathUtils;

import android.app.Activity;
import android.widget.Toast;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.test.R;

import java.util.Set;

final class EditTagsRunnable implements Runnable {
    private final Set items;
    private final TagHelper metaHelper;
    private final FileInfo item;
    private final Activity activity;

    EditTagsRunnable(Set set, TagHelper metaHelper, FileInfo fileInfo, Activity activity) {
        super();
        this.items = set;
        this.metaHelper = metaHelper;
        this.item = fileInfo;
        this.activity = activity;
    }

    @Override
    public final void run() {
        Set items = this.items;
        TagHelper helper = this.metaHelper;
        FileInfo item = this.item;
        Activity activity = this.activity;

        try {
            boolean multiple = true;
            // A set of zero or one items counts as a single edit, so an empty set still opens the
            // tag file of item. Two or more items skip reading and start from a blank TagInfo.
            if(items.size() <= 1) {
                multiple = false;
            }

            // tags are only read when a single file is edited
            Object tagFile = null;
            if(!multiple) {
                tagFile = helper.openTagFile(item);
            }

            // A null tag file yields a fresh TagInfo instead of a read. This happens when several
            // items are edited or when openTagFile returned null.
            TagHelper.TagInfo tagInfo = tagFile != null ? helper.readTagInfo(tagFile, true) : new TagHelper.TagInfo();
            activity.runOnUiThread(new EditTagRunnable(helper, activity, tagFile, tagInfo, items, item));
        }
        catch(Throwable e) {
            DebugLog.logErrorFormat("META_HELPER", "EDIT_TAGS", PathUtils.getErrorMessage(e));
            AppUtils.postToast(ResourceHelper.getText(R.string.not_supported), Toast.LENGTH_LONG);
        }
    }
}
