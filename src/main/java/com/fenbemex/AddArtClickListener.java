package com.fenbemex;

import android.view.View;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.ImageUtils;
import app.util.PathUtils;

import com.fenbemex.addons.AddonRegistry;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.test.R;

import app.tagging.TagHelper;
import app.tagging.TagHelper$3;

/**
 * Adds the picked image as art to the tags of the target file through the
 * tagger addon; asks to install the addon when it is not available.
 */
public final class AddArtClickListener implements View.OnClickListener {

    private final NavigationHub host;

    /** File whose tags are opened. */
    private final FileInfo item;

    /** Image file that is loaded and applied. */
    private final FileInfo target;

    public AddArtClickListener(NavigationHub host, FileInfo item, FileInfo file) {
        this.host = host;
        this.item = item;
        this.target = file;
    }

    @Override
    public final void onClick(View view) {
        NavigationHub host = this.host;
        FileInfo item = this.item;
        FileInfo target = this.target;

        // The navigator is hidden before anything else, also when the addon is missing.
        host.hideNavigator();

        // Without the addon, offer to install it.
        TagHelper helper = new TagHelper(null);
        if (helper.isAvailable()) {
            try {
                // The tag file and its info are read before loading the image, as the callback
                // writes into them.
                Object tagFile = helper.openTagFile(item);
                helper.tagInfo = helper.readTagInfo(tagFile, false);
                // The image loads asynchronously; the callback then applies it as art.
                ImageUtils.loadImageAsync(target, new TagHelper$3(helper, target, tagFile, item));
            } catch (Throwable th) {
                DebugLog.logErrorFormat("TAG_HELPER", "ADD_ART", PathUtils.describeError(th));
                AppUtils.postToast(R.string.failed);
            }
        } else {
            AddonRegistry.taggerAddon.showInstallPrompt();
        }
    }
}
