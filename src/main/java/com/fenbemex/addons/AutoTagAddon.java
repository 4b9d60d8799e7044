/*
 * Binds BaseAddon to the AutoTag add-on, whose entry class is Commands inside the add-on's own
 * package, taken from the registry descriptor.
 */
package com.fenbemex.addons;

import com.fenbemex.addons.AddonRegistry.AddonDescriptor;

public class AutoTagAddon extends BaseAddon {
    private static String addonKey = "AUTOTAG";
    public Object payload;

    @Override
    protected final AddonDescriptor getAddonDescriptor() {
        return AddonRegistry.autoTagAddon;
    }

    @Override
    protected final String getEntryClassName() {
        return AddonRegistry.autoTagAddon.packageName + ".Commands";
    }
}
