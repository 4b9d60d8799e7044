/*
 * Adapts a FileInfo for loadIntoCache, as loadImageAsync uses it: it opens the item's stream, keys
 * the cache on the item's unique id plus ".large", asks for the current screen size, reports the
 * item's provider as storage and refuses caching.
 */
package app.util;

import android.graphics.Point;

import com.fenbemex.AppImpl;
import com.fenbemex.provider.CloudService;
import com.fenbemex.fileinfo.FileInfo;

import java.io.InputStream;

final class ItemImageSource extends ImageUtils.ImageSource {
    final FileInfo item;
    /**
     * Only ever set to false.
     */
    final boolean cacheable;

    ItemImageSource(FileInfo item) {
        this.item = item;
        this.cacheable = false;
    }

    @Override
    public InputStream openStream() {
        return item.openStream(0);
    }

    @Override
    public String getCacheKey() {
        return item.getUniqueId() + ".large";
    }

    @Override
    public Point getSize() {
        return AppImpl.getScreenSize();
    }

    @Override
    public CloudService getStorage() {
        return item.provider;
    }

    @Override
    public boolean isCacheable() {
        return cacheable;
    }

    @Override
    public String toString() {
        return item.getResolvedPath();
    }
}
