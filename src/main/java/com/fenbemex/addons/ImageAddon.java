/*
 * Decodes a thumbnail bitmap through the image add-on's getBitmap command and reports every
 * failure as an IOException.
 */
package com.fenbemex.addons;

import android.graphics.Bitmap;

import com.fenbemex.addons.AddonRegistry.AddonDescriptor;

import java.io.IOException;

public class ImageAddon extends BaseAddon {
    /**
     * Passes the fixed long 262144 along with the sizes; maxInputSize may be null because it is a
     * boxed Integer. An IOException leaves unchanged; any other failure, including a missing
     * add-on, becomes an undeclared IOException with the same message.
     */
    public final Bitmap getThumbnail(String filePath, int thumbWidth, int thumbHeight, Integer maxInputSize) {
        try {
            return (Bitmap) callMethod("getBitmap", new Class[]{String.class, Long.TYPE, Integer.TYPE, Integer.TYPE, Integer.class},
                    new Object[]{filePath, 262144L, thumbWidth, thumbHeight, maxInputSize});
        } catch (Throwable th) {
            if (th instanceof IOException) {
                throw rethrow(th);
            }
            throw rethrow(new IOException(th.getMessage()));
        }
    }

    @Override
    protected final AddonDescriptor getAddonDescriptor() {
        return AddonRegistry.imageAddon;
    }

    @Override
    protected final String getEntryClassName() {
        return AddonRegistry.imageAddon.packageName + ".Commands";
    }

    // Throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
