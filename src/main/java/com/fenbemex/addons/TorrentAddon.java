/*
 * Binds BaseAddon to the torrent add-on, whose entry class is named Torrent rather than Commands.
 */
package com.fenbemex.addons;

import com.fenbemex.addons.AddonRegistry.AddonDescriptor;

public class TorrentAddon extends BaseAddon {
    @Override
    protected final AddonDescriptor getAddonDescriptor() {
        return AddonRegistry.torrentAddon;
    }

    @Override
    protected final String getEntryClassName() {
        return AddonRegistry.torrentAddon.packageName + ".Torrent";
    }
}
