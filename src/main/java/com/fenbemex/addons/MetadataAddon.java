/*
 * Reads metadata from a stream through the metadata add-on's getMetadata command, which returns
 * formatted text as a Spanned.
 */
package com.fenbemex.addons;

import android.text.Spanned;

import com.fenbemex.addons.AddonRegistry.AddonDescriptor;

import java.io.InputStream;

public class MetadataAddon extends BaseAddon {
    /**
     * A missing add-on surfaces as NoSuchMethodException; other failures leave callMethod
     * unchecked.
     */
    public final Spanned getMetadata(InputStream in, int mode) throws NoSuchMethodException {
        return (Spanned) callMethod("getMetadata", new Class[]{InputStream.class, Integer.TYPE},
                new Object[]{in, mode});
    }

    @Override
    protected final AddonDescriptor getAddonDescriptor() {
        return AddonRegistry.metadataAddon;
    }

    @Override
    protected final String getEntryClassName() {
        return AddonRegistry.metadataAddon.packageName + ".Commands";
    }
}
