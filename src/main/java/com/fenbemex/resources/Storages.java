/*
 * Finds the device's local storage volumes and answers path questions against them: which storage
 * holds a path, whether two paths share a volume, and whether a location is mounted, fuse-backed
 * or protected. The constructor triggers the first reloadStorages, which collects reflective
 * volume labels, parses /proc/mounts into mountEntries, classifies mounts, then adds USB volumes,
 * well-known paths, the primary external path and "/" last. The results stay cached in the
 * storages and mountedStorages maps until refresh() marks them stale, and the next getStorages
 * call rebuilds them. Static helpers classify path strings by scheme prefix. CopyPlan decides
 * whether a copy or move can be done in place, Storage models one volume with its space figures,
 * and MountEntry models one mount line.
 */
package com.fenbemex.resources;

import app.util.AndroidVersion;
import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.HashUtils;
import app.util.PathUtils;
import app.util.Reflection;
import app.util.Schemes;
import app.util.StreamUtils;
import app.util.UriUtils;

import android.annotation.TargetApi;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.IBinder;
import android.os.StatFs;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;
import android.widget.Toast;

import com.fenbemex.AppImpl;
import com.fenbemex.UriRecord;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.provider.CloudService;
import com.fenbemex.provider.FileSystemProvider;
import com.fenbemex.provider.GoogleDriveAuthClient;
import com.fenbemex.test.R;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Storages {

    /**
     * Storage roots already found to be fuse mounts; static, so the cache is shared by every
     * Storages instance and survives refresh().
     */
    private static Set<String> fuseMounts = new HashSet<String>();
    /**
     * Storage roots already found not to be fuse mounts, checked after fuseMounts by
     * isFuseStorage.
     */
    private static Set<String> nonFuseMounts = new HashSet<String>();
    private final String mountedState = "mounted";
    private final String removedState = "removed";
    /**
     * Mount lines from /proc/mounts in reversed file order, so lookups see the most recently
     * mounted entry for a path first.
     */
    List<MountEntry> mountEntries;
    /**
     * Every known storage, mounted or not, keyed by root path; insertion order matters because
     * prefix lookups return the first root that contains a path.
     */
    private Map<String, Storage> storages;
    /**
     * Subset of storages that are mounted; addMountedStorage uses it to keep the first
     * registration of a path.
     */
    private Map<String, Storage> mountedStorages;
    /**
     * Lazily built roots of mounted internal, external and OTG storages for isSecondaryStorage;
     * refresh() clears it.
     */
    private List<String> internalPaths;
    /**
     * Lazily built roots that FileSystemProvider reports as not writable, used by findStorageRoot;
     * refresh() clears it.
     */
    private List<String> secondaryPaths;
    /**
     * Hashes of "<root>/.android_secure" for each mounted storage, tested by hasSecureId.
     */
    private List<Integer> secureIds;
    /**
     * StorageManager fetched once by getVolumeObjects and reused on later reloads.
     */
    private Object storageService;
    /**
     * Starts true so the first getStorages call loads; refresh() sets it again to force a rebuild
     * on the next access.
     */
    private boolean needsRefresh = true;
    /**
     * Regex fields are compiled on first use and kept across reloads.
     */
    private Pattern externalEnvPattern;
    private Pattern usbPattern;
    private Pattern removablePattern;
    private Pattern volumeIdPattern;
    /**
     * Volume path to filesystem label for volumes whose reflected id contains ":8_";
     * addStorageByType prefers these labels over the type defaults.
     */
    final Map<String, String> volumeLabels = new LinkedHashMap<String, String>();

    @TargetApi(12)
    public Storages() {
        // Loads the storage maps at once so the lookups work right after construction.
        getStorages(true);
    }

    public static String getUriRoot(Uri uri) {
        return PathUtils.isLocalUri(uri) || MediaStoreHelper.isMixContentUri(uri.toString()) ? uri.toString()
                : UriUtils.getSchemeName(uri) + "://" + uri.getEncodedAuthority();
    }

    /**
     * For example "/storage/emulated/0" gives "/storage/emulated/0/.recycle", and the root "/"
     * gives "/.recycle" with no doubled slash; a null storage gives null.
     */
    public static String getRecycleDir(Storage s) {
        if (s != null) {
            return s.path + ("/".equals(s.path) ? "" : "/") + ".recycle";
        }
        return null;
    }

    /**
     * Warns only when stats exist, the total is positive (failed queries report 0 and are
     * skipped), minSize is not the special value 10737418241, and free space is below minSize; the
     * message is logged and shown as a long toast.
     */
    static void warnIfLowSpace(Storage.SpaceStats s, long minSize) {
        if (s != null && s.totalBytes > 0 && minSize != 10737418241L && s.freeBytes < minSize) {
            String msg = ResourceHelper.getText(R.string.not_enough_free_space) + "\n" + SizeUtils.formatSize(s.freeBytes)
                    + "/" + SizeUtils.formatSize(minSize);
            DebugLog.logWarnTag("Storage", msg);
            AppUtils.postToast(msg, Toast.LENGTH_LONG);
        }
    }

    private void addStorageByType(String path, int type) {
        // A reflected filesystem label wins; otherwise the label comes from the type, or from the
        // last path segment for other types.
        String label = volumeLabels.get(path);
        if (TextUtils.isEmpty(label)) {
            switch (type) {
                case Storage.TYPE_INTERNAL:
                    label = ResourceHelper.getText(R.string.internal_storage);
                    break;
                case Storage.TYPE_EXTERNAL:
                    label = ResourceHelper.getText(R.string.sd_card);
                    break;
                default:
                    label = PathUtils.getFileName(path);
                    break;
            }
        }
        // Registers the path without checking that it exists, and only in storages, so it appears
        // in getStorages(false) but not in the mounted list; putting an existing key replaces its
        // value but keeps its original position.
        Storage s = new Storage(path, label, type, mountedState);
        storages.put(path, s);
    }

    private void addMountedStorage(String path, String label, int type, String state) {
        // The first registration of a mounted path wins, so later sources can't change its label
        // or type.
        if (mountedStorages.containsKey(path)) {
            return;
        }
        Storage s = new Storage(path, label, type, state);
        storages.put(path, s);
        if (AndroidVersion.atLeastSdk23() && (type == Storage.TYPE_EXTERNAL || type == Storage.TYPE_OTG)) {
            // For example "/storage/ABCD-1234" gives the alias "/mnt/media_rw/ABCD-1234", which is
            // added to storages only when a mount entry covers it.
            String aliasPath = "/mnt/media_rw/" + PathUtils.getFileName(path);
            // Passes refresh=false because this runs inside reloadStorages; calling getStorages
            // here would start another reload, since needsRefresh is still true until the current
            // reload returns.
            if (findMountEntry(aliasPath, false) != null) {
                storages.put(aliasPath, new Storage(aliasPath, s.title, s.type));
            }
        }
        mountedStorages.put(path, s);
        DebugLog.logInfo("Available storage: " + type + " " + path);
        // Stores the hash rather than the path; hasSecureId must be given the same javaHash of the
        // joined path.
        secureIds.add(HashUtils.javaHash(AppUtils.joinPath(path, ".android_secure")));
    }

    public static boolean isSameStorage(Storage s1, Storage s2) {
        // Two nulls count as the same storage; otherwise both must exist and have equal root
        // paths.
        return (s1 == null && s2 == null) || (s1 != null && s2 != null && s1.path.equals(s2.path));
    }

    public static boolean isSameLocation(String path1, String path2) {
        // Two local paths are compared by the storage that contains each one; other paths are
        // compared by root key, and an empty first key never matches.
        if (PathUtils.isLocalPath(path1) && PathUtils.isLocalPath(path2)) {
            return AppImpl.storages.isSameVolume(path1, path2);
        } else {
            String key1 = UriUtils.getRootKey(path1);
            return !TextUtils.isEmpty(key1) && key1.equals(UriUtils.getRootKey(path2));
        }
    }

    public static long getBlockAlignedSize(FileInfo f) {
        Storage s = AppImpl.storages.getStorageForPath(f.path);
        // Rounds extraSize up to whole blocks: with extraSize 5000 and blockSize 4096, ceil(1.22)
        // is 2, giving 8192; with no storage or a non-positive block size the raw size is
        // returned.
        return (s == null || s.blockSize <= 0) ? f.extraSize : (long) Math.ceil((float) f.extraSize / (float) s.blockSize)
                * s.blockSize;
    }

    private void addUnmountedStorage(String path, String label, int type, String state) {
        // Unmounted storages go only into storages, never into mountedStorages or secureIds.
        storages.put(path, new Storage(path, label, type, state));
    }

    public static boolean isExternalMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks if path is fuse based
     * 
     * @param path the path to check
     * @return if path is fuse
     */
    public static boolean isFuseStorage(String path) {
        // Cached answers are tested first, fuse before non-fuse, by containment in a known root.
        for (String s : fuseMounts) {
            if (isPathInside(path, s)) {
                return true;
            }
        }
        for (String s : nonFuseMounts) {
            if (isPathInside(path, s)) {
                return false;
            }
        }
        Storages sm = AppImpl.storages;
        final Storage s = sm.getStorageForPath(path);
        sm = AppImpl.storages;
        // Looks up the mount entry that covers the storage root rather than the path itself, so
        // the cached answer holds for everything under that root.
        final MountEntry me = sm.findMountEntry(s.path, true);
        // The filesystem type is compared case-insensitively with "fuse", and a root with no mount
        // entry is cached as non-fuse.
        if (me != null && "fuse".equalsIgnoreCase(me.fsType)) {
            fuseMounts.add(s.path);
            return true;
        } else {
            nonFuseMounts.add(s.path);
            return false;
        }
    }

    public static boolean isPathInside(String path, String root) {
        // A slash is added to both sides so only whole segments match: "/storage/emulated/0/DCIM"
        // is inside "/storage/emulated/0", "/storage/emulated/01" is not, a path is inside itself,
        // and the root "/" contains every absolute path.
        return (path + "/").startsWith(root.equals("/") ? "/" : root + "/");
    }

    public static String getExternalStoragePath() {
        return AppUtils.normalizePath(Environment.getExternalStorageDirectory().getPath());
    }

    @TargetApi(8)
    public static File getDownloadDir() {
        // API 8 and later use the public Downloads directory; older releases fall back to
        // "download" under the primary external storage path.
        return AndroidVersion.atLeastSdk8() ? Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                : new File(getExternalStoragePath(), "download");
    }

    @TargetApi(9)
    private synchronized void reloadStorages() {
        // Labels are rebuilt on each reload so volumes that have gone away drop out.
        volumeLabels.clear();
        final List<Object> svs = getVolumeObjects();
        if (svs != null) {
            for (Object sv : svs) {
                try {
                    String id = (String) Reflection.getFieldValue(sv, "id");
                    // Only volumes whose id contains ":8_" record a label; a volume whose
                    // reflected fields can't be read is skipped without failing the reload.
                    final boolean isUsb = id != null && id.contains(":8_");
                    if (isUsb) {
                        volumeLabels.put((String) Reflection.getFieldValue(sv, "path"),
                                (String) Reflection.getFieldValue(sv, "fsLabel"));
                    }
                } catch (Throwable e) {
                    // Ignored
                }
            }
        }

        // Fresh collections replace the old ones, so callers holding earlier lists keep their
        // copies.
        storages = new LinkedHashMap<String, Storage>();
        mountedStorages = new LinkedHashMap<String, Storage>();
        secureIds = new ArrayList<Integer>();
        mountEntries = new ArrayList<MountEntry>();
        final File mounts = new File("/proc/mounts");
        if (mounts.exists()) {
            try {
                for (String m : PathUtils.splitByPattern(StreamUtils.readTextBuffered(new FileInputStream(mounts), 8192), "\n")) {
                    if (m.trim().length() == 0) {
                        continue;
                    }
                    try {
                        // Fields are device, mount point, filesystem type and options, with the
                        // last two fields joined by "-"; a line with fewer than six fields throws,
                        // and that line alone is logged and skipped.
                        final String[] parts = PathUtils.splitByPattern(m, "\\s+");
                        if (!TextUtils.isEmpty(parts[1])) {
                            mountEntries
                                    .add(new MountEntry(parts[0], parts[1], parts[2], parts[3], parts[4] + "-" + parts[5]));
                        }
                    } catch (Exception e) {
                        DebugLog.logErrorTag("SAS", e + " >> " + m);
                    }
                }
                // Reversed so the mount point added last, which sits on top of earlier ones at the
                // same path, is found first.
                Collections.reverse(mountEntries);
            } catch (Exception e) {
                // If /proc/mounts can't be read, the reload stops with the just-cleared maps, so
                // no storages are listed until the next refresh.
                return;
            }
        }
        // Order sets both lookup order and which source wins a path: the volume list or
        // environment results, then USB volume ids, then well-known paths, then the primary path,
        // then "/".
        classifyMounts();
        if (AndroidVersion.atLeastSdk23()) {
            int i = 0;
            // USB ids come from a HashSet, so the index in each label follows set iteration order,
            // starting at 0.
            for (String vol : getUsbVolumeIds()) {
                addMountedStorage(vol, ResourceHelper.getString2(R.string.usb, new Object[]{String.valueOf(i++)}),
                        Storage.TYPE_OTG, mountedState);
            }
        }
        scanStorages();
        // The SDK check guards isExternalStorageRemovable, which exists only from API 9; older
        // devices treat the primary storage as internal.
        boolean isRemovable = AndroidVersion.getSdkInt() >= 9 && Environment.isExternalStorageRemovable();
        addMountedStorage(getExternalStoragePath(),
                ResourceHelper.getText(isRemovable ? R.string.sd_card : R.string.internal_storage),
                isRemovable ? Storage.TYPE_EXTERNAL : Storage.TYPE_INTERNAL, Environment.getExternalStorageState());
        // "/" is registered last because isPathInside treats it as containing everything; placed
        // earlier, it would shadow the real volumes in first-match lookups.
        addMountedStorage("/", ResourceHelper.getText(R.string.root), Storage.TYPE_ROOT, mountedState);
    }

    @TargetApi(18)
    public static Storage.SpaceStats getSpaceStats(String path) {
        try {
            // The root "/" is measured through "/system".
            final String fsDir = "/".equals(path) ? "/system" : path;
            StatFs stat = new StatFs(fsDir);
            final long blockSize, availableBlocks, totalBlocks;
            // API 18 and later use the long getters; older releases fall back to the int ones,
            // which are widened before the products are taken.
            if (AndroidVersion.getSdkInt() >= 18) {
                blockSize = stat.getBlockSizeLong();
                availableBlocks = stat.getAvailableBlocksLong();
                totalBlocks = stat.getBlockCountLong();
            } else {
                blockSize = stat.getBlockSize();
                availableBlocks = stat.getAvailableBlocks();
                totalBlocks = stat.getBlockCount();
            }
            // Bytes are blocks times block size, so 1000 total blocks of 4096 bytes give
            // 4,096,000; any failure returns all zeros.
            return new Storage.SpaceStats(totalBlocks * blockSize, availableBlocks * blockSize, blockSize);
        } catch (Throwable e) {
            return new Storage.SpaceStats(0, 0);
        }
    }

    @TargetApi(9)
    private void scanStorages() {
        String path;
        File tmp;
        // Usb
        if (AndroidVersion.getSdkInt() >= 9) {
            File f = new File("/storage");
            File[] list = f.listFiles();
            if (list != null) {
                for (File sub : list) {
                    // A directory under /storage whose name starts with "otg" or "usb" in any case
                    // counts as OTG only if it can be searched (execute permission).
                    if ((sub.getName().toLowerCase().startsWith("otg") || sub.getName().toLowerCase().startsWith("usb"))
                            && sub.canExecute()) {
                        addStorageByType(sub.getPath(), Storage.TYPE_OTG);
                    }
                }
            }

            // The "usbStorage" spelling is tried before "usb_storage", and the second is checked
            // only when the first is absent or can't be searched.
            tmp = new File("/mnt/sdcard/usbStorage");
            if (tmp.exists() && tmp.canExecute()) {
                addStorageByType(tmp.getPath(), Storage.TYPE_OTG);
            } else {
                tmp = new File("/mnt/sdcard/usb_storage");
                if (tmp.exists() && tmp.canExecute()) {
                    addStorageByType(tmp.getPath(), Storage.TYPE_OTG);
                }
            }

            tmp = new File("/mnt/usbdisk");
            if (tmp.exists() && tmp.canExecute()) {
                addStorageByType(tmp.getPath(), Storage.TYPE_OTG);
            }
        }

        // These fixed paths are added by SDK level without checking that they exist, and only to
        // storages, so they serve path lookups but not the mounted list.
        if (AndroidVersion.getSdkInt() >= 17) {
            addStorageByType("/storage/emulated/legacy", Storage.TYPE_INTERNAL);
        }

        if (AndroidVersion.getSdkInt() >= 16) {
            addStorageByType("/storage/sdcard0", Storage.TYPE_EXTERNAL);
        }

        if (AndroidVersion.atLeastSdk19()) {
            addStorageByType("/storage/emulated/0", Storage.TYPE_INTERNAL);
            addStorageByType("/mnt/shell/emulated/0", Storage.TYPE_INTERNAL);
        }

        if (AndroidVersion.atLeastSdk21()) {
            addStorageByType("/mnt/media_rw/sdcard1", Storage.TYPE_EXTERNAL);
        }

        if (AndroidVersion.atLeastSdk26()) {
            try {
                final StorageManager mgr = (StorageManager) CommonUtils.context.getSystemService(Context.STORAGE_SERVICE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // Each volume with a UUID is registered as mounted at "/storage/<uuid>",
                    // internal if emulated and external otherwise; volumes without a UUID are only
                    // logged, and the primary path is added later by reloadStorages.
                    for (final StorageVolume v : mgr.getStorageVolumes()) {
                        if (v.getUuid() != null) {
                            path = "/storage/" + v.getUuid();
                            addMountedStorage(path, v.getDescription(CommonUtils.context), v.isEmulated() ? Storage.TYPE_INTERNAL
                                    : Storage.TYPE_EXTERNAL, mountedState);
                        } else {
                            DebugLog.logWarnFormat("Storage", "OREO", v.toString());
                        }
                    }
                }
            } catch (Throwable e) {
                DebugLog.logErrorFormat("Storage", "OREO", PathUtils.describeError(e));
            }
        }

        // These two are added last in this method, so a path reached through them is matched after
        // the more specific entries above.
        addStorageByType("/mnt/sdcard", Storage.TYPE_INTERNAL);
        addStorageByType("/sdcard", Storage.TYPE_INTERNAL);

    }

    /**
     * Monster method to filter mounted partitions
     */
    private void classifyMounts() {
        // first try to load volume list from system service
        if (loadVolumeList()) {
            return;
        }

        // otherwise rely on mount list and filter external ones
        // to retrieve volume names, locations and statuses
        if (usbPattern == null) {
            // The inline (?i) makes only the "usb|otg" part case-insensitive; the leading ".*" is
            // not affected.
            usbPattern = Pattern.compile("^.*(?i)(usb|otg).*");
        }
        if (removablePattern == null) {
            removablePattern = Pattern.compile("^.*(?i)(removable|ext|sdcard[0-9]).*");
        }
        final Set<String> env = readExternalStorageEnv();
        // The primary path is removed because reloadStorages registers it separately with its own
        // type and state.
        env.remove(getExternalStoragePath());
        int usbIndex = 0;
        for (MountEntry me : mountEntries) {
            final String mp = me.canonicalPath;
            // Each variable path is taken once, from its first mount entry (the most recent
            // mount), and is then removed so the second loop sees only paths that are not mounted.
            if (env.contains(mp)) {
                env.remove(mp);
                // The removable pattern is tried first, so a path matching both patterns becomes
                // an SD card; for example "/storage/extSdCard" matches "ext".
                if (removablePattern.matcher(mp).matches()) {
                    addMountedStorage(mp, ResourceHelper.getText(R.string.sd_card), Storage.TYPE_EXTERNAL, mountedState);
                } else if (usbPattern.matcher(mp).matches()) {
                    addMountedStorage(mp, ResourceHelper.getString2(R.string.usb, new Object[]{String.valueOf(usbIndex++)}),
                            Storage.TYPE_OTG, mountedState);
                } else {
                    DebugLog.logWarnTag("Storage", "Unknown path: " + mp);
                }
            }
        }
        // Unmounted USB entries are numbered separately, starting again from 0.
        usbIndex = 0;
        // For example, if the variables give "/storage/sdcard1" and "/storage/usbdisk" and only
        // the first appears in the mounts, it is a mounted SD card and the second becomes
        // unmounted "usb 0".
        for (final String mp : env) {
            if (removablePattern.matcher(mp).matches()) {
                addUnmountedStorage(mp, ResourceHelper.getText(R.string.sd_card), Storage.TYPE_EXTERNAL, removedState);
            } else if (usbPattern.matcher(mp).matches()) {
                addUnmountedStorage(mp, ResourceHelper.getString2(R.string.usb, new Object[]{String.valueOf(usbIndex++)}),
                        Storage.TYPE_OTG, removedState);
            } else {
                DebugLog.logWarnTag("Storage", "Unknown path: " + mp);
            }
        }
    }

    private Set<String> readExternalStorageEnv() {
        final Set<String> paths = new HashSet<String>();
        try {
            // The process environment file holds NUL-separated NAME=value pairs.
            final File ef = new File("/proc/" + android.os.Process.myPid() + "/environ");
            if (ef.canRead()) {
                final String env = StreamUtils.readTextBuffered(new FileInputStream(ef), 32768);
                if (externalEnvPattern == null) {
                    // Matches any name ending in EXTERNAL_STORAGE with at most one digit after it,
                    // and takes the value up to a NUL or whitespace; "EXTERNAL_STORAGE=/sdcard"
                    // followed by "EXTERNAL_STORAGE2=/storage/sdcard1" gives both paths.
                    externalEnvPattern = Pattern.compile("EXTERNAL_STORAGE([0-9]?)=([^\\\0\\s]+)");
                }
                final Matcher mr = externalEnvPattern.matcher(env);
                while (mr.find()) {
                    // keep only the path value of the variable
                    paths.add(mr.group(2));
                }
            }
        } catch (Throwable e) {
            // An error is logged, and whatever paths were collected before it are returned.
            DebugLog.logErrorTag("Storage", PathUtils.getErrorMessage(e));
        }
        return paths;
    }

    /** Tells whether the host of the path is in the 192.168.x.x range */
    static boolean isLanHost(String path) {
        if (TextUtils.isEmpty(path)) {
            return false;
        }
        String host = UriUtils.parseUri(path).getHost();
        // A null or empty host gives false.
        return !TextUtils.isEmpty(host) && host.startsWith("192.168.");
    }

    public static String getStorageRoot(String path) {
        // Returns the recycle folder of the storage that contains the path, or null when no
        // storage contains it.
        return getRecycleDir(AppImpl.storages.getStorageForPath(path));
    }

    @TargetApi(11)
    private boolean loadVolumeList() {
        try {
            // The mount service is reached through reflection; any missing class or method throws,
            // and the catch turns that into false so classifyMounts falls back to the mount list.
            final IBinder service = (IBinder) Reflection.invokeStaticByNameArgs("android.os.ServiceManager", "getService",
                    new Object[]{"mount"});
            final Object mountService = Reflection.invokeStaticByName("android.os.storage.IMountService$Stub", "asInterface",
                    new Class[]{IBinder.class}, new Object[]{service});
            // for marshmallow (6.0, API 23)
            final Object[] volumes = (Object[]) (AndroidVersion.atLeastSdk23() ? Reflection
                    .invokeMethodInHierarchy(mountService, "getVolumeList",
                            new Class<?>[]{int.class, String.class, int.class}, AppUtils.getAppUid(),
                            AppImpl.getAppPackageName(), 0)
                    : Reflection.callMethod(mountService, "getVolumeList", new Object[0]));

            // A null result also means fallback; an empty array returns true and adds nothing from
            // this source.
            if (volumes == null) {
                return false;
            }
            if (usbPattern == null) {
                usbPattern = Pattern.compile("^.*(?i)(usb|otg).*");
            }
            final int len = volumes.length;
            // Only the OTG branch increments freeid, so internal and SD card labels format with
            // the count of USB volumes seen so far.
            int freeid = 0;
            for (int i = 0; i < len; i++) {
                final Object vol = volumes[i];
                final String mp = (String) Reflection.callMethod(vol, "getPath", new Object[0]);
                if (TextUtils.isEmpty(mp)) {
                    continue;
                }
                int type;
                String label;
                final Boolean removable = (Boolean) Reflection.callMethod(vol, "isRemovable", new Object[0]);
                // A volume whose removable flag can't be read is treated as fixed.
                final boolean isFixed = removable == null || !removable;
                if (isFixed) {
                    final String primary = getExternalStoragePath();
                    // a fixed volume is an SD card only if it is the non-emulated primary storage
                    if (AndroidVersion.atLeastSdk11() && Environment.isExternalStorageEmulated() || primary == null
                            || !mp.equals(primary)) {
                        type = Storage.TYPE_INTERNAL;
                        label = ResourceHelper.getString2(R.string.internal_storage, new Object[]{freeid});
                    } else {
                        type = Storage.TYPE_EXTERNAL;
                        label = ResourceHelper.getString2(R.string.sd_card, new Object[]{freeid});
                    }
                } else if (usbPattern.matcher(mp).matches()) {
                    type = Storage.TYPE_OTG;
                    label = ResourceHelper.getString2(R.string.usb, new Object[]{String.valueOf(freeid++)});
                } else {
                    type = Storage.TYPE_EXTERNAL;
                    label = ResourceHelper.getString2(R.string.sd_card, new Object[]{freeid});
                }
                // When the volume reports no state, it counts as mounted only if some mount
                // entry's canonical path equals its path exactly; otherwise it is removed.
                String state = (String) Reflection.callMethod(vol, "getState", new Object[0]);
                if (state == null) {
                    for (MountEntry me : mountEntries) {
                        if (mp.equals(me.canonicalPath)) {
                            state = mountedState;
                            break;
                        }
                    }
                    if (state == null) {
                        state = removedState;
                    }
                }
                // The state is compared case-insensitively with "mounted", and only matching
                // volumes enter mountedStorages.
                if (mountedState.equalsIgnoreCase(state)) {
                    addMountedStorage(mp, label, type, state);
                } else {
                    addUnmountedStorage(mp, label, type, state);
                }
            }
            return true;
        } catch (Throwable e) {
            DebugLog.logErrorTag("Storage", e.toString());
            return false;
        }
    }

    @TargetApi(12)
    private Set<String> getUsbVolumeIds() {
        final Set<String> ids = new HashSet<String>();
        // Before API 23 an empty set is returned and no mount entries are examined.
        if (!AndroidVersion.atLeastSdk23()) {
            return ids;
        }
        if (volumeIdPattern == null) {
            // Needs a colon, a digit, one non-digit, then a digit somewhere in the device string,
            // as in ":1,2".
            volumeIdPattern = Pattern.compile(".*:[0-9][^0-9][0-9].*");
        }
        for (MountEntry me : mountEntries) {
            // Besides the device pattern, the mount path must contain "-" or the device must lie
            // under /dev/block/vold/public; canonical mount paths are collected, so duplicates
            // fold together.
            if (volumeIdPattern.matcher(me.device).matches()
                    && (me.canonicalPath.contains("-") || me.device.startsWith("/dev/block/vold/public"))) {
                ids.add(me.canonicalPath);
            }
        }
        return ids;
    }

    public static boolean isSearchPath(String path) {
        // Checks only the last segment: "/storage/emulated/0/?text=abc" is a search path.
        return path.substring(path.lastIndexOf("/")).startsWith("/?text=");
    }

    private List<Object> getVolumeObjects() {
        try {
            if (storageService == null && AndroidVersion.atLeastSdk9()) {
                storageService = CommonUtils.context.getSystemService(Context.STORAGE_SERVICE);
            }
            // Volumes come from a reflective getVolumes call; any failure yields an empty list,
            // and reloadStorages also accepts null.
            return (List<Object>) Reflection.invokeMethod(storageService, "getVolumes", null, null);
        } catch (Throwable e) {
            return new ArrayList<Object>();
        }
    }

    public static boolean isVirtualPath(String path) {
        return MediaStoreHelper.isMixContentUri(path) || isSearchPath(path);
    }

    public static boolean isLocalOrNetwork(String path) {
        return !TextUtils.isEmpty(path)
                && (PathUtils.isLocalPath(path) || path.startsWith("49://") || path.startsWith("5://")
                        || path.startsWith("6://") || path.startsWith("7://"));
    }

    public static boolean isLocalOrLegacyNetwork(String path) {
        return !TextUtils.isEmpty(path)
                && (PathUtils.isLocalPath(path) || path.startsWith("49://") || path.startsWith("5://")
                        || path.startsWith("6://"));
    }

    public static boolean isRemoteFolder(String path) {
        // Local and listed network paths are never remote; anything else is remote only when its
        // scheme is known and flagged as cloud.
        if (isLocalOrNetwork(path)) {
            return false;
        }
        final Schemes.Scheme scheme = Schemes.getScheme(UriUtils.toUri(path));
        return scheme != null && scheme.cloud;
    }

    public static boolean isNetworkScheme(String path) {
        return !TextUtils.isEmpty(path) && path.startsWith("5://");
    }

    public static boolean isLocalOrMedia(String path) {
        return !TextUtils.isEmpty(path) && (PathUtils.isLocalPath(path) || path.startsWith("49://"));
    }

    public static String toRootUri(String path) {
        if (PathUtils.isLocalPath(path) || MediaStoreHelper.isMixContentUri(path)) {
            return path;
        }
        final Uri u = UriUtils.toUri(path);
        return UriUtils.getSchemeName(u) + "://" + u.getEncodedAuthority();
    }

    @TargetApi(21)
    private String findStorageRoot(String path) {
        // Below API 19 no secondary roots are considered.
        if (!AndroidVersion.atLeastSdk19()) {
            return null;
        }
        if (secondaryPaths == null) {
            secondaryPaths = new ArrayList<String>();
            // The list is built once from mounted internal, external and OTG storages that
            // FileSystemProvider does not report as writable, and is reused until refresh() clears
            // it.
            for (final Storage s : getStorages(true)) {
                if (s.type == Storage.TYPE_OTG || s.type == Storage.TYPE_EXTERNAL || s.type == Storage.TYPE_INTERNAL) {
                    if (!FileSystemProvider.isWritable(s.path)) {
                        secondaryPaths.add(s.path);
                    }
                }
            }
        }
        // Returns the first cached root that contains the path, in mounted insertion order.
        for (String s : secondaryPaths) {
            if (isPathInside(path, s)) {
                return s;
            }
        }

        return null;
    }

    public final synchronized List<Storage> getStorages(boolean mountedOnly) {
        // Synchronized with reloadStorages so concurrent callers can't see a half-built reload;
        // the flag is cleared only after the reload returns.
        if (storages == null || needsRefresh) {
            reloadStorages();
            needsRefresh = false;
        }
        // Returns a new list, so callers may change it without touching the cached maps.
        return new ArrayList<Storage>((mountedOnly ? mountedStorages : storages).values());
    }

    public final void refresh() {
        // Only marks the data stale; the next getStorages call does the reload and the derived
        // lists are rebuilt on demand.
        internalPaths = null;
        secondaryPaths = null;
        needsRefresh = true;
        DebugLog.logDebugTag("Storage", "Refresh storages.");
    }

    public final boolean hasSecureId(int path) {
        // Loads storages first so secureIds is filled; the argument must be a javaHash of
        // "<root>/.android_secure", not a path.
        getStorages(false);
        return secureIds.contains(path);
    }

    final boolean isSecondaryStorage(final FileInfo fi) {
        // Applies only to providers that support neither search nor sharing; any other provider
        // always gives false.
        if (!fi.provider.supportsSearch() && !fi.provider.supportsSharing()) {
            if (internalPaths == null) {
                // Caches mounted internal, external and OTG roots, leaving out "/" and network
                // storages, until refresh() clears it.
                internalPaths = new ArrayList<String>();
                for (final Storage s : getStorages(true)) {
                    switch (s.type) {
                        case Storage.TYPE_INTERNAL:
                        case Storage.TYPE_EXTERNAL:
                        case Storage.TYPE_OTG:
                            internalPaths.add(s.path);
                            break;
                    }
                }
            }
            for (String p : internalPaths) {
                if (isPathInside(fi.path, p)) {
                    return true;
                }
            }
        }
        return false;
    }

    public final boolean isProtected(String path) {
        // Reads as (not secondary and not outside storages) or rooted: a rooted device makes every
        // path protected, and otherwise a path must be inside a mounted storage whose root is not
        // a secondary one.
        return !isSecondaryPath(path) && !isOutsideStorages(path, true) || RootHelper.getInstance().rooted;
    }

    public final boolean isOutsideStorages(String path, boolean probe) {
        getStorages(false);
        // "/" always counts as outside, and non-local paths never do.
        if ("/".equals(path)) {
            return true;
        }
        if (!PathUtils.isLocalPath(path)) {
            return false;
        }
        if (probe) {
            // The probe adds a child segment so a storage root itself matches its own root + "/"
            // prefix; "/storage/emulated/0" then counts as inside, while without probe it would be
            // outside.
            path = path + "/!f-a-k-e";
        }
        for (String r : mountedStorages.keySet()) {
            // The root storage "/" produces the prefix "//", which ordinary paths never start
            // with, so "/" does not make every path count as inside.
            if (path.startsWith(r + "/")) {
                return false;
            }
        }
        return true;
    }

    public final MountEntry findMountEntry(String path, boolean refresh) {
        // Pass refresh=false when calling from inside a reload, where getStorages would start
        // another reload.
        if (refresh) {
            getStorages(false);
        }
        // mountEntries is reversed, so the newest mount covering the path is returned.
        for (MountEntry me : mountEntries) {
            if (isPathInside(path, me.canonicalPath)) {
                return me;
            }
        }
        return null;
    }

    public final boolean isSameVolume(String path1, String path2) {
        return isSameStorage(getStorageForPath(path1), getStorageForPath(path2));
    }

    public final synchronized Storage getStorageFor(String path) {
        getStorages(false);
        if (PathUtils.isLocalPath(path)) {
            // Local paths need an exact root key here, unlike getStorageForPath, which matches by
            // containment.
            return storages == null ? null : storages.get(path);
        } else if (MediaStoreHelper.isMixContentUri(path)) {
            // A mixed-content URI yields a new storage with a fixed label only when
            // MediaStoreHelper.hasFixedSlashIndex accepts it.
            if (MediaStoreHelper.hasFixedSlashIndex(path)) {
                return new Storage(path, "cattitle", 0);
            }
            return null;
        } else {
            final Uri u = UriUtils.toUri(path);
            final String p = UriUtils.getPath(u);
            return !TextUtils.isEmpty(p) && !p.equals("/") ? null : new Storage(UriUtils.getSchemeName(u) + "://"
                    + u.getAuthority(), u.getHost(), Storage.TYPE_NETWORK);
        }
    }

    public final Set<String> getUsbStorages() {
        final Set<String> usbs = new LinkedHashSet<String>();
        // Before API 23 the set is empty; otherwise it holds mounted OTG roots in insertion order.
        if (!AndroidVersion.atLeastSdk23()) {
            return usbs;
        }
        for (final Storage s : getStorages(true)) {
            if (s.type == Storage.TYPE_OTG) {
                usbs.add(s.path);
            }
        }
        return usbs;
    }

    public final synchronized boolean hasStorage(String path) {
        // Exact key lookup that never triggers a load, so it answers false before the first
        // getStorages call.
        return mountedStorages != null && mountedStorages.get(path) != null;
    }

    public final synchronized Storage getMountedStorage(String path) {
        // Null or empty paths and non-local paths give null without loading storages.
        if (TextUtils.isEmpty(path) || !PathUtils.isLocalPath(path)) {
            return null;
        }
        getStorages(false);
        // mountedStorages keeps insertion order, so the first match wins
        for (Storage s : mountedStorages.values()) {
            if (isPathInside(path, s.path)) {
                return s;
            }
        }
        return null;
    }

    public final synchronized Storage getStorageForPath(String path) {
        if (TextUtils.isEmpty(path)) {
            return null;
        }
        if (PathUtils.isLocalPath(path)) {
            getStorages(false);
            // Searches all storages, unmounted ones included, in insertion order; "/" is last and
            // catches any absolute path that no earlier root contains.
            for (Storage s : storages.values()) {
                if (isPathInside(path, s.path)) {
                    return s;
                }
            }
            return null;
        } else if (MediaStoreHelper.isMixContentUri(path)) {
            return null;
        } else {
            final Uri u = UriUtils.toUri(path);
            path = UriUtils.getSchemeName(u) + "://" + u.getAuthority();
            return new Storage(path, u.getHost(), Storage.TYPE_NETWORK);
        }
    }

    /**
     * Deleted items go to the .recycle folder at the storage's root (see getRecycleDir), so the
     * path must lie on a mounted storage whose root can be written.
     */
    public final boolean supportsTrash(String path) {
        Storage s = getMountedStorage(path);
        // A path covered by no other mounted storage falls to "/", so then the root's writability
        // decides.
        return s != null && new File(s.path).canWrite();
    }

    public final boolean isSecondaryPath(final String path) {
        // Requires API 21 and a non-writable secondary root containing the path.
        return AndroidVersion.atLeastSdk21() && findStorageRoot(path) != null;
    }

    /**
     * Computed once per operation from the source, its provider and the target; the fields left
     * false mean the copy or move can't be done in place.
     */
    static final class CopyPlan {
        /** can move only if storage is the same */
        boolean canMove;
        boolean canCopy;
        boolean sourceIsDirectory;
        String sourcePath;
        String targetPath;
        /**
         * Holds the isLocalOrNetwork result for the source; targetIsSecondary holds the same
         * result for the target.
         */
        boolean sourceIsSecondary;
        private boolean sameStorage;
        boolean sameSecondaryStorage;
        boolean targetIsSecondary;
        private boolean sourceSupportsSharing;
        private boolean sourceIsArchive;
        boolean sourceSupportsSearch;
        boolean sourceIsQueryRoot;
        boolean targetIsStorage;
        /**
         * Filled only for a local target, from the target storage's queryStats.
         */
        Storage.SpaceStats sizeInfo;
        boolean remoteCopy;

        CopyPlan(boolean checkCapacity, FileInfo source, String target, CloudService sourceProvider) {
            sourcePath = source.path;
            targetPath = target;
            sourceIsDirectory = source.directory;
            targetIsStorage = PathUtils.isLocalPath(targetPath);
            sourceIsSecondary = isLocalOrNetwork(source.path);
            targetIsSecondary = isLocalOrNetwork(target);
            sourceIsArchive = ArchiveResolver.isArchive(source.path);
            sourceSupportsSharing = sourceProvider.supportsSharing();
            sourceIsQueryRoot = ArchiveResolver.isQueryRoot(source.path);
            sourceSupportsSearch = sourceProvider.supportsSearch();
            Storage targetStorage = null;
            if (targetIsStorage) {
                targetStorage = AppImpl.storages.getStorageForPath(targetPath);
                sizeInfo = targetStorage.queryStats();
            }
            // The branches are tried in order: a searchable query root is compared by query path,
            // then a sharing archive by archive type; other archive, sharing, query or search
            // sources leave every flag false.
            if (sourceIsQueryRoot && sourceSupportsSearch) {
                final String t1 = ArchiveResolver.extractQueryPath(source.path);
                final String t2 = ArchiveResolver.extractQueryPath(targetPath);
                sameStorage = t1.equals(t2);
                canCopy = canMove = sameStorage;
            } else if (sourceIsArchive && sourceSupportsSharing) {
                final String t1 = ArchiveResolver.getArchiveType(source.path);
                final String t2 = ArchiveResolver.getArchiveType(targetPath);
                sameStorage = t1.equals(t2);
                canCopy = canMove = sameStorage;
            } else if (sourceIsArchive || sourceSupportsSharing || sourceIsQueryRoot || sourceSupportsSearch) {
                return;
            } else if (sourceIsDirectory && targetIsStorage) {
                final Storage sourceStorage = AppImpl.storages.getStorageForPath(source.path);
                // move is possible if on same storage
                sameStorage = isSameStorage(sourceStorage, targetStorage);
                sameSecondaryStorage = sameStorage && AppImpl.storages.isSecondaryPath(source.path);
                canMove = sameStorage;
            } else if (sourceIsDirectory || targetIsStorage) {
                return;
            } else {
                // The remaining case is a file going to a non-local target, compared by root key.
                sameStorage = UriUtils.getRootKey(source.path).equals(UriUtils.getRootKey(target));
                // An in-place remote copy needs the same root and a cloud scheme, and is turned
                // off when checkCapacity is set and the provider is a GoogleDriveAuthClient.
                remoteCopy = sameStorage
                        && isRemoteFolder(source.path)
                        && (!checkCapacity || !(sourceProvider instanceof GoogleDriveAuthClient));
                canCopy = remoteCopy;
                // Moving also needs the same root, plus either a remote copy or a source starting
                // with one of the listed scheme prefixes.
                canMove = sameStorage
                        && (remoteCopy || !TextUtils.isEmpty(source.path)
                                && (source.path.startsWith("5://")
                                        || source.path.startsWith("0://")
                                        || source.path.startsWith("1://")
                                        || source.path.startsWith("2://")
                                        || source.path.startsWith("3://")
                                        || source.path.startsWith("49://")));
            }
        }
    }

    /**
     * One storage root with its display names, type and a snapshot of its space figures taken at
     * construction; equality and ordering go by path.
     */
    public static final class Storage implements Comparable {

        /**
         * Type values stored in Storage.type and tested by the lookups and by CopyPlan.
         */
        public static final int TYPE_ROOT = 1;
        public static final int TYPE_INTERNAL = 2;
        public static final int TYPE_EXTERNAL = 3;
        public static final int TYPE_OTG = 4;
        public static final int TYPE_NETWORK = 5;
        public final String fsType;
        public final String path;
        public final String label;
        public final String title;
        public final String shortName;
        public final int type;
        /**
         * blockSize and handler are mutable; handler is resolved lazily by queryStats.
         */
        public long blockSize;
        public CloudService handler;
        /**
         * Space figures captured once in the constructor; call queryStats for current values.
         */
        long totalBytes;
        long usedBytes;
        long freeBytes;

        public Storage(String p, String l, int t) {
            // The three-argument form passes an empty string as the fourth argument.
            this(p, l, t, "");
        }

        /**
         * The fourth argument is stored as fsType.
         */
        public Storage(String p, String l, int t, String fsType) {
            path = p;
            label = l;
            shortName = PathUtils.getFileName(p);
            String cloudTitle = l;
            // The title becomes the name of a matching server profile when AppImpl.serverProfiles
            // finds one for this path with argument 14, and otherwise stays the label.
            final UriRecord bp = AppImpl.serverProfiles == null ? null : AppImpl.serverProfiles.getProfile(path, 14);
            final String n = bp == null ? null : bp.getName();
            if (!TextUtils.isEmpty(n)) {
                cloudTitle = n;
            }
            title = cloudTitle;
            type = t;
            this.fsType = fsType;
            // Non-network storages query space at construction, which resolves the handler;
            // network storages start with zeros.
            final SpaceStats stats = t != Storage.TYPE_NETWORK ? queryStats() : new SpaceStats(0, 0);
            blockSize = stats.blockSize;
            totalBytes = stats.totalBytes;
            usedBytes = stats.usedBytes;
            // Free space is derived from the stats: total 100 and used 30 give 70.
            freeBytes = totalBytes - usedBytes;
        }

        public final long[] getFreeAndTotal(String... defSpeed) {
            final SpaceStats s = queryStats(!path.toLowerCase().startsWith("smb://") ? new String[]{} : defSpeed);
            // Returns {free, total}, or null when the total is 0, which is also what a failed
            // query reports.
            return s.totalBytes > 0 ? new long[]{s.freeBytes, s.totalBytes} : null;
        }

        @TargetApi(18)
        public final SpaceStats queryStats(String... defSpeed) {
            try {
                // The handler is resolved on first use and kept; a failed resolution or lookup,
                // including a null handler, ends in zero stats.
                if (handler == null) {
                    handler = ArchiveResolver.resolveNoCreate(path);
                }
                // The first vararg, when given, replaces the storage path as the key passed to
                // getCacheEntry.
                final String speedPath = defSpeed != null && defSpeed.length > 0 ? defSpeed[0] : path;
                return handler.getCacheEntry(speedPath);
            } catch (Exception e) {
                return new SpaceStats(0, 0);
            }
        }

        @Override
        public final int compareTo(Object o) {
            Storage s2 = (Storage) o;
            // Ordering and equality go by the path hash only, so two different paths with
            // colliding hashes compare equal.
            return Integer.compare(hashCode(), s2.hashCode());
        }

        @Override
        public final boolean equals(final Object o) {
            if (o == null) {
                return false;
            }
            return this.hashCode() == o.hashCode();
        }

        @Override
        public final int hashCode() {
            // A null path hashes to -1; equals and compareTo both go through this value.
            if (path == null) {
                return -1;
            }
            return HashUtils.javaHash(path);
        }

        @Override
        public final String toString() {
            return this.path;
        }

        /**
         * Byte counts for a volume, with usedBytes derived from total minus free at construction.
         */
        public static final class SpaceStats {
            public long totalBytes;
            public long freeBytes;
            public long usedBytes;
            public long blockSize;

            public SpaceStats(long t, long a) {
                // Leaves blockSize 0, which makes getBlockAlignedSize return the raw size.
                this(t, a, 0);
            }

            public SpaceStats(long t, long a, long s) {
                totalBytes = t;
                freeBytes = a;
                // For example, total 100 and available 40 give used 60.
                usedBytes = t - a;
                blockSize = s;
            }
        }
    }

    /**
     * One parsed /proc/mounts line; canonicalPath is the normalized mount point used in every
     * containment test.
     */
    public static final class MountEntry {
        public boolean readWrite;
        public String canonicalPath;
        public String device;
        public String mountPath;
        public String fsType;

        public String dumpPass;
        public String options;

        public String label;
        /** set for read-only, system and asec mounts */
        public boolean restricted;

        /**
         * The last argument holds the dump and pass fields already joined with "-".
         */
        MountEntry(String device, String mountPath, String fsType, String options, String dp) {
            this.device = device;
            this.mountPath = mountPath;
            this.canonicalPath = AppUtils.normalizePath(mountPath);
            this.label = PathUtils.getFileName(canonicalPath);
            this.fsType = fsType;
            this.options = options;
            this.dumpPass = dp;
            // Options such as "rw,relatime" mark the mount read-write; any "(" characters are
            // removed before the test, and anything else counts as read-only.
            setReadWrite(this.options.replace("(", "").startsWith("rw"));
        }

        private static boolean isSystemMount(String mp, String type) {
            // System mounts are those under /system or /mnt/asec, or of type rootfs.
            return isPathInside(mp, "/system") || type.equals("rootfs") || isPathInside(mp, "/mnt/asec");
        }

        /**
         * Use this instead of setting readWrite directly, so restricted stays in step with it.
         */
        final void setReadWrite(boolean rw) {
            this.readWrite = rw;
            this.restricted = !rw || isSystemMount(this.canonicalPath, this.fsType);
        }

        @Override
        public final String toString() {
            return canonicalPath;
        }
    }
}
