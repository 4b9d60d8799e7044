/*
 * Keeps a fixed table of optional add-ons, each an AddonDescriptor built once as a static field,
 * and answers which of them are loadable or out of date. A descriptor finds its add-on either as
 * an installed package or as a .mia file in the external addons folder. getPackageInfo chooses
 * between the two and records the choice in useInstalledPackage, which refresh and BaseAddon later
 * read. refresh caches its result in loaded, so a caller that needs a fresh check, as
 * getInstalledAddonItems does, clears it first. The two list builders turn the table into ListItem
 * rows for dialogs and skip disabled add-ons.
 */
package com.fenbemex.addons;

import app.util.AndroidVersion;
import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.widget.Toast;

import com.fenbemex.dialog.ListItem;
import com.fenbemex.resources.PackageHelper;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class AddonRegistry {
    /**
     * getAddonFile looks up .mia add-on files in this folder.
     */
    private static final File externalAddonsDir = AppUtils.fileInFilesDir("addons");
    /**
     * BaseAddon passes this folder to DexClassLoader for optimized output, and each descriptor's
     * dexFile lives here.
     */
    public static final File internalAddonsDir = CommonUtils.appContext.getDir("addons", Context.MODE_PRIVATE);
    /**
     * Parent of each add-on's native library folder. These three statics are declared before the
     * descriptors below because the descriptor constructors read them, and static fields are set
     * up in textual order.
     */
    private static final File libDir = CommonUtils.appContext.getDir("lib", Context.MODE_PRIVATE);

    /**
     * The arguments after the entry class are: required build, package suffix, display name,
     * description, minimum API level, enabled, hasNativeLibs and forceExternal. Here any build
     * below 1712300 sets updateAvailable.
     */
    public static AddonDescriptor archiveAddon = new AddonDescriptor(AddonDescriptor.ADDON_ARCHIVE,
            Archive.class, 1712300, "archive", "Archive",
            "Packing/unpacking: 7z, XZ, BZIP2, GZIP, TAR, ZIP, ZIPX, WIM, Lizard, LZ4, LZ5, Zstandard.\n"
                    + "Unpacking only: AR, ARJ, CAB, CHM, CPIO, CramFS, DMG, EXT, FAT, GPT, HFS, IHEX, ISO, LZH, "
                    + "LZMA, MBR, MSI, NSIS, NTFS, QCOW2, RAR, RPM, SquashFS, UDF, UEFI, VDI, VHD, VMDK, XAR and Z.",
            Build.VERSION_CODES.GINGERBREAD, true, true, true);

    public static AddonDescriptor codecsAddon = new AddonDescriptor(AddonDescriptor.ADDON_CODECS,
            Codecs.class, 1706290, "codecs", "Codecs", "VLC Codecs for MiX Player.",
            Build.VERSION_CODES.GINGERBREAD, true, true, false);

    public static AddonDescriptor imageAddon = new AddonDescriptor(AddonDescriptor.ADDON_IMAGE,
            ImageAddon.class, 1801220, "image", "Image", "RAW and TIFF decoder library.",
            Build.VERSION_CODES.FROYO, false, true, false);

    public static AddonDescriptor metadataAddon = new AddonDescriptor(AddonDescriptor.ADDON_METADATA,
            MetadataAddon.class, 1809140, "metadata", "Metadata", "Metadata reader.",
            Build.VERSION_CODES.ECLAIR, true, false, false);

    public static AddonDescriptor pdfAddon = new AddonDescriptor(AddonDescriptor.ADDON_PDF,
            Reader.class, 1803100, "pdf", "PDF", "PDF library for eBook reader.",
            Build.VERSION_CODES.GINGERBREAD, true, true, true);

    public static AddonDescriptor smbAddon = new AddonDescriptor(AddonDescriptor.ADDON_SMB,
            Smb2.class, 1803260, "smb", "SMB2", "Samba 2.0/2.1 client.",
            Build.VERSION_CODES.ECLAIR, true, false, false);

    public static AddonDescriptor taggerAddon = new AddonDescriptor(AddonDescriptor.ADDON_TAGGER,
            Tagger.class, 1803011, "tagger", "Tagger",
            "Tag editor which supports MP3, MP4, MOV, 3G2, 3GP, M4V, MKV, MKA, M4A, M4B, M4P, OGG, OPUS, "
                    + "FLAC, WMV, WMA, WAV.", Build.VERSION_CODES.GINGERBREAD, true, false, false);

    /**
     * Needs JELLY_BEAN or later, so refresh reports false on older systems.
     */
    public static AddonDescriptor autoTagAddon = new AddonDescriptor(AddonDescriptor.ADDON_AUTOTAG,
            AutoTagAddon.class, 1801150, "autotag", "AutoTag",
            "Auto tagger which tries to find and modify MP3 tag automatically by using acoustic fingerprint (Chromaprint).",
            Build.VERSION_CODES.JELLY_BEAN, true, true, true);

    /**
     * A required build of 0 means any versionCode of zero or more never counts as out of date.
     * With enabled false, both list builders skip this add-on, but BaseAddon can still load it.
     */
    public static AddonDescriptor torrentAddon = new AddonDescriptor(AddonDescriptor.ADDON_TORRENT,
            TorrentAddon.class, 0, "torrent", "Torrent", "", Build.VERSION_CODES.GINGERBREAD, false, true, false);

    /**
     * Describes one add-on and caches its runtime state: whether it loads, whether an update is
     * due, the class loader that every BaseAddon of that kind shares, and where its files lie.
     */
    public final static class AddonDescriptor {
        public static final int ADDON_ARCHIVE   = 0;
        public static final int ADDON_CODECS    = 1;
        public static final int ADDON_IMAGE     = 2;
        public static final int ADDON_METADATA  = 3;
        public static final int ADDON_PDF       = 4;
        public static final int ADDON_SMB       = 5;
        public static final int ADDON_TAGGER    = 6;
        public static final int ADDON_AUTOTAG   = 7;
        public static final int ADDON_TORRENT   = 8;

        public int id;
        public String packageName;
        public String displayName;
        public String description;
        /**
         * Built on the first load through a .mia file, then reused by later BaseAddon instances of
         * the same add-on.
         */
        public DexClassLoader classLoader;
        public Class<?> entryClass;
        public int minApiLevel;
        public boolean updateAvailable;
        public boolean installed;
        /**
         * Stays null until the first refresh. refresh replaces the object rather than setting it,
         * and a null value forces a full re-check.
         */
        public AtomicBoolean loaded;
        public boolean hasNativeLibs;
        /**
         * Set by getPackageInfo: true when the add-on is read from its .mia file rather than from
         * an installed package.
         */
        public boolean useInstalledPackage;

        /**
         * Disabled add-ons are left out of both list builders.
         */
        boolean enabled;
        /**
         * An installed versionCode below this sets updateAvailable.
         */
        int requiredVersion;
        public File apkFile;
        public File dexFile;
        /**
         * Null unless hasNativeLibs is set; in that case it is a lowercase folder under libDir.
         */
        public File nativeLibDir;
        /**
         * When true, the .mia file is used whenever it exists, even if PackageHelper reports no
         * tampering.
         */
        public boolean forceExternal;

        /**
         * Time in milliseconds of the last toast from showInstallPrompt; it starts at 0, so the
         * first call shows the toast.
         */
        private long lastInstallPromptTime;

        AddonDescriptor(int id, Class<?> entryClass, int requiredVersion, String packageSuffix, String displayName,
                        String description, int minApiLevel, boolean enabled, boolean hasNativeLibs, boolean forceExternal) {
            this.id = id;
            this.entryClass = entryClass;
            this.requiredVersion = requiredVersion;
            // For example, the suffix "pdf" gives "com.fenbemex.addon.pdf", and findByPackage's
            // prefix check depends on this form.
            this.packageName = "com.fenbemex.addon." + packageSuffix;
            this.displayName = displayName;
            this.description = description;
            this.minApiLevel = minApiLevel;
            this.enabled = enabled;
            this.installed = false;
            this.hasNativeLibs = hasNativeLibs;
            this.forceExternal = forceExternal;
            // apkFile and dexFile are fixed from the package name here; whether they exist is
            // checked later.
            this.apkFile = getAddonFile(packageName);
            this.dexFile = new File(internalAddonsDir, packageName + ".dex");

            // Descriptors without native libraries keep nativeLibDir null, and BaseAddon then
            // passes a null library path.
            if (this.hasNativeLibs) {
                String nativeLibNameDir;
                switch (id) {
                    case ADDON_ARCHIVE:
                        nativeLibNameDir = "ARCHIVE";
                        break;
                    case ADDON_CODECS:
                        nativeLibNameDir = "CODECS";
                        break;
                    case ADDON_IMAGE:
                        nativeLibNameDir = "IMAGE";
                        break;
                    case ADDON_METADATA:
                        nativeLibNameDir = "METADATA";
                        break;
                    case ADDON_PDF:
                        // The folder name follows the id, not the package suffix: the pdf add-on
                        // gets "reader" and SMB gets "smb2".
                        nativeLibNameDir = "READER";
                        break;
                    case ADDON_SMB:
                        nativeLibNameDir = "SMB2";
                        break;
                    case ADDON_TAGGER:
                        nativeLibNameDir = "TAGGER";
                        break;
                    case ADDON_AUTOTAG:
                        nativeLibNameDir = "AUTOTAG";
                        break;
                    case ADDON_TORRENT:
                        nativeLibNameDir = "TORRENT";
                        break;
                    default:
                        // An unknown id gives an empty name, which would make nativeLibDir libDir
                        // itself.
                        nativeLibNameDir = "";
                        break;
                }
                // Lowercased, so ADDON_ARCHIVE ends up in lib/archive.
                this.nativeLibDir = new File(libDir, nativeLibNameDir.toLowerCase());
            }
        }

        /**
         * Returns null at once for null, empty or foreign names, then searches values() in order
         * and returns null when nothing matches.
         */
        public static AddonDescriptor findByPackage(String packageName) {
            if (TextUtils.isEmpty(packageName) || !packageName.startsWith("com.fenbemex.addon.")) {
                return null;
            }
            for (AddonDescriptor descriptor : values()) {
                if (descriptor.packageName.equals(packageName)) {
                    return descriptor;
                }
            }
            return null;
        }

        /**
         * Builds a new array on each call; its order is the row order in both list builders.
         */
        public static AddonDescriptor[] values() {
            return new AddonDescriptor[]{
                    archiveAddon, codecsAddon, imageAddon, metadataAddon,
                    pdfAddon, smbAddon, taggerAddon, autoTagAddon, torrentAddon
            };
        }

        /**
         * Reads the cached installed field without refreshing it; refresh does not update
         * installed.
         */
        public static boolean isInstalled(String packageName) {
            AddonDescriptor descriptor = findByPackage(packageName);
            return descriptor != null && descriptor.installed;
        }

        /** The addon is there and loads: refresh under the name its callers use. */
        public final boolean isInstalled(PackageInfo packageInfo) {
            return refresh(packageInfo);
        }

        /**
         * Re-resolves only when needed. A minimum API above the device's always gives false. A
         * null loaded, or a false one whose apkFile now exists, triggers a lookup. Otherwise the
         * cached answer stands, so a true from an earlier call comes back without asking
         * PackageManager again.
         */
        public final boolean refresh(PackageInfo packageInfo) {
            if (minApiLevel > AndroidVersion.getSdkInt()) {
                loaded = new AtomicBoolean(false);
            } else if (loaded == null || (!loaded.get() && apkFile.exists())) {
                // When the caller passes a PackageInfo, no lookup happens here, so
                // useInstalledPackage keeps whatever value it had.
                PackageInfo resolvedInfo = packageInfo != null ? packageInfo : getPackageInfo();
                if (resolvedInfo != null) {
                    DebugLog.logInfo(displayName.toUpperCase() + " v" + resolvedInfo.versionName + " B" + resolvedInfo.versionCode);
                    // With imageAddon requiring 1801220, versionCode 1801000 sets updateAvailable
                    // and 1801220 clears it.
                    updateAvailable = resolvedInfo.versionCode < requiredVersion;
                }
                // A missing package gives false, which stays cached until apkFile appears or
                // loaded is cleared.
                loaded = new AtomicBoolean(resolvedInfo != null);
            }
            return loaded.get();
        }

        /**
         * With the last toast at 10,000 ms, a call at 12,500 or 13,000 returns early, while a call
         * at 13,001 shows the toast and records that time.
         */
        public final void showInstallPrompt() {
            long currentTime = System.currentTimeMillis();
            // Show the prompt at most once every 3 seconds
            if (lastInstallPromptTime + 3000L >= currentTime) {
                return;
            }
            lastInstallPromptTime = currentTime;
            AppUtils.cancelToast();
            AppUtils.postToast(ResourceHelper.getText(R.string.install_update_addon) + " '" + displayName + "'", Toast.LENGTH_SHORT);
        }

        /**
         * Has a side effect that callers depend on: it sets useInstalledPackage before returning,
         * and BaseAddon and getInstalledAddonItems branch on that field.
         */
        final PackageInfo getPackageInfo() {
            // Read the package info from the .mia file when it is used instead of an installed package
            useInstalledPackage = (forceExternal || PackageHelper.isTampered()) && apkFile.exists();
            if (useInstalledPackage) {
                return PackageHelper.getArchivePackageInfo(apkFile.getPath());
            }
            // Otherwise the installed package is queried with meta-data and activities; refresh
            // treats a null result as not loaded.
            return PackageHelper.getPackageInfo2(packageName, PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
        }

        @Override
        public final String toString() {
            return packageName;
        }
    }

    /**
     * Maps a package name to externalAddonsDir/<package>.mia, for example
     * com.fenbemex.addon.smb.mia.
     */
    public static File getAddonFile(String packageName) {
        return new File(externalAddonsDir, packageName + ".mia");
    }

    /**
     * Lists add-ons the user can still add: enabled, supported at this API level, and not matched
     * by installedItems.contains. A null list counts as nothing installed. Each row carries the
     * package name as its only extra object.
     */
    public static List<ListItem> getNewAddonItems(List<ListItem> installedItems) {
        Drawable drawable = Theme.getDrawable(R.drawable.file_icon_apk, false);
        List<ListItem> items = new ArrayList<>();

        for (AddonDescriptor descriptor : AddonDescriptor.values()) {
            if (!descriptor.enabled || descriptor.minApiLevel > AndroidVersion.getSdkInt()) {
                continue;
            }
            ListItem item = new ListItem(descriptor.id, drawable, descriptor.displayName, descriptor.description,
                    new Object[]{descriptor.packageName});
            if (installedItems == null || !installedItems.contains(item)) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Lists the enabled add-ons that have package info and forces a fresh refresh for each one.
     * With includeInfo false the list stays empty, but every descriptor is still refreshed.
     */
    public static List<ListItem> getInstalledAddonItems(boolean includeInfo) {
        List<ListItem> items = new ArrayList<>();
        String updateText = ResourceHelper.getText(R.string.update);

        for (AddonDescriptor descriptor : AddonDescriptor.values()) {
            if (!descriptor.enabled) {
                continue;
            }
            PackageInfo packageInfo = descriptor.getPackageInfo();
            if (packageInfo == null) {
                continue;
            }

            // Clearing loaded makes refresh recompute loaded and updateAvailable from this
            // packageInfo instead of returning a cached value.
            descriptor.loaded = null;
            descriptor.refresh(packageInfo);
            if (includeInfo) {
                String info = descriptor.description;
                if (descriptor.updateAvailable) {
                    // For example, an out-of-date image add-on shows its description, a line
                    // break, the update text and " B1801220".
                    info = info + "\n" + updateText + " B" + descriptor.requiredVersion;
                }
                ApplicationInfo appInfo;
                // For a .mia add-on the application info is read from the archive file, since no
                // installed package supplies it.
                if (descriptor.useInstalledPackage) {
                    appInfo = PackageHelper.getApplicationInfoOf(descriptor.apkFile.getPath(),
                            PackageManager.GET_UNINSTALLED_PACKAGES);
                } else {
                    appInfo = packageInfo.applicationInfo;
                }
                items.add(new ListItem(descriptor.id, null, descriptor.displayName, info,
                        new Object[]{appInfo, descriptor.packageName}));
            }
        }
        return items;
    }

    /**
     * Returns the installed add-on package's own context, which BaseAddon uses when no .mia file
     * is in use; NameNotFoundException passes up to the caller.
     */
    static Context getAddonContext(String packageName) throws PackageManager.NameNotFoundException {
        return PackageHelper.createPackageContextOf(packageName, true);
    }
}
