/*
 * Finishes a cover change once the picked image has loaded. The bitmap and its source file go into
 * the helper's shared tagInfo, the info is merged into the target, and the file is written without
 * renaming or data extraction. Any failure, in loading or in writing, ends in a failure toast.
 */
package app.tagging;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.ImageUtils;

import android.graphics.Bitmap;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.image.loader.LoadResult;
import com.fenbemex.test.R;

public final class TagHelper$3 implements ImageUtils.ImageLoadCallback {
    public TagHelper$3(TagHelper tagHelper, FileInfo coverFile, Object target, FileInfo sourceFile) {
        this.helper = tagHelper;
        this.coverFile = coverFile;
        this.target = target;
        this.sourceFile = sourceFile;
    }

    final TagHelper helper;
    final FileInfo coverFile;
    final Object target;
    final FileInfo sourceFile;

    @Override
    public final void onFailure() {
        AppUtils.postToast(Integer.valueOf(R.string.failed));
    }

    @Override
    public final void onLoaded(LoadResult<Bitmap> loadResult) {
        try {
            helper.tagInfo.cover = loadResult.get();
            helper.tagInfo.hasCover = true;
            // coverFile becomes sourceFile; now that hasCover is set, the Mp4Tag path reads that
            // file's bytes as the new artwork.
            helper.tagInfo.sourceFile = coverFile;
            // reset is true, so every field in helper.tagInfo is applied, and empty strings clear
            // their frames. The current info must therefore be complete.
            helper.applyTagInfo(target, helper.tagInfo, true, false);
            // The loaded bitmap is passed on so that writeTags can store it as the file's cached
            // cover.
            helper.writeTags(sourceFile, target, false, false, helper.tagInfo.cover);
            return;
        } catch (Throwable th) {
            DebugLog.logErrorException("TAG_HELPER", th);
        }
        AppUtils.postToast(Integer.valueOf(R.string.failed));
    }
}
