/*
 * Maps between numeric scheme ids, scheme names and URIs for local, network and cloud locations.
 * Each Scheme in SchemeConstants registers its name in idByName when it is constructed, and
 * getScheme(int) is the table from id to object. getSchemeId resolves a URI first by matching its
 * host against cloud root hosts, then by its scheme name, with 53 meaning no match. Ids 0 to 53
 * are valid, and some of them map to null.
 */
package app.util;

import android.net.Uri;

import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.test.R;

import java.util.HashMap;
import java.util.Map;

public final class Schemes {
  /**
   * Filled only by the Scheme constructor, so it stays empty until SchemeConstants is initialized;
   * getSchemeId(Uri) runs findSchemeId first, which touches SchemeConstants and so fills the map
   * before it is read.
   */
  private static final Map<String, Integer> idByName = new HashMap<>();

  /**
   * Ids without a scheme return null and ids outside 0 to 53 throw, so callers must check for null
   * even when the id is in range.
   */
  public static Scheme getScheme(int schemeId) {
    switch (schemeId) {
      case 0:
        return SchemeConstants.ftp;
      case 1:
        return SchemeConstants.ftps;
      case 2:
        return SchemeConstants.ftpes;
      case 3:
        return SchemeConstants.sftp;
      case 4:
        return SchemeConstants.scp;
      case 5:
        return SchemeConstants.smb;
      case 6:
        return SchemeConstants.nfs;
      case 7:
        return SchemeConstants.bluetooth;
      case 8:
        return SchemeConstants.dav;
      case 9:
        return SchemeConstants.davs;
      case 10:
        return SchemeConstants.webdav;
      case 11:
        return SchemeConstants.webdavs;
      case 12:
        return SchemeConstants.http;
      case 13:
        return SchemeConstants.https;
      case 14:
        return SchemeConstants.box;
      case 15:
        return SchemeConstants.dropbox;
      case 16:
        return SchemeConstants.drive;
      case 17:
        return SchemeConstants.onedrive;
      case 18:
        return SchemeConstants.onedriveBusiness;
      case 19:
        return SchemeConstants.sugarsync;
      case 20:
        return SchemeConstants.mega;
      case 21:
        return SchemeConstants.backblaze;
      case 22:
      case 29:
      case 30:
      case 34:
      case 38:
      case 40:
      case 41:
      case 42:
      case 43:
      case 44:
      case 45:
      case 46:
      case 47:
        // These ids have no Scheme and give null.
        return null;
      case 23:
        return SchemeConstants.mediafire;
      case 24:
        return SchemeConstants.forsync;
      case 25:
        return SchemeConstants.forshared;
      case 26:
        return SchemeConstants.idrive;
      case 27:
        return SchemeConstants.baidu;
      case 28:
        return SchemeConstants.vdisk;
      case 31:
        return SchemeConstants.hubic;
      case 32:
        return SchemeConstants.meo;
      case 33:
        return SchemeConstants.hidrive;
      case 35:
        return SchemeConstants.yandex;
      case 36:
        return SchemeConstants.cloudDrive;
      case 37:
        return SchemeConstants.pcloud;
      case 39:
        return SchemeConstants.mailru;
      case 48:
        return SchemeConstants.content;
      case 49:
        return SchemeConstants.usb;
      case 50:
        return SchemeConstants.mtp;
      case 51:
        return SchemeConstants.dlna;
      case 52:
        return SchemeConstants.file;
      case 53:
        // 53 is the no-match id that findSchemeId and getSchemeId return, so it maps to null
        // rather than throwing.
        return null;
      default:
        // Any id below 0 or above 53 is logged and then throws an unchecked RuntimeException with
        // no message.
        DebugLog.logDebug("RuntimeException > Wrong Schema: "+schemeId);
        throw new RuntimeException();
    }
  }

  public static boolean isCloudOrDevice(Scheme scheme) {
    // True for every cloud scheme and for usb (49) and mtp (50); for example smb gives false and
    // dropbox gives true.
    return scheme.cloud  || scheme.id == 49 || scheme.id == 50;
  }

  public static int getSchemeId(String uri) {
    return getSchemeId(UriUtils.parseUri(uri));
  }

  public static int getSchemeId(Uri uri) {
    // 53 stands for no known scheme
    int id = findSchemeId(uri);
    if (id != 53) {
        return id;
    }
    String scheme = UriUtils.getSchemeName(uri);
    if (scheme == null) {
        return 53;
    }
    // A name that is not in idByName, for example an unregistered or differently cased scheme
    // name, gives 53.
    Integer schemeId = idByName.get(scheme);
    if (schemeId == null) {
        return 53;
    }
    return schemeId.intValue();
  }

  public static Scheme getScheme(Uri uri) {
    return getScheme(findSchemeId(uri));
  }

  /**
   * Goes through getSchemeId, so both the cloud host match and the scheme-name fallback apply.
   */
  public static Scheme getScheme(String uri) {
    return getScheme(getSchemeId(UriUtils.parseUri(uri)));
  }

  private static int findSchemeId(Uri uri) {
    String host= uri.getHost();
    // Looping over 0 to 52 never reaches an id that makes getScheme throw, and null entries are
    // skipped.
    for (int i = 0; i < 53; i++) {
      Scheme scheme = getScheme(i);
      if (scheme != null && scheme.cloud && scheme.rootUri.getHost().equals(host)) {
        return scheme.id;
      }
    }
    return 53;
  }
  
  /**
   * One scheme: its id, display label, root URI, icon resource and the flags cloud, isSimple,
   * isPersistent and requiresAuth.
   */
  public static final class Scheme {
    private String lowerName;
    public boolean cloud;
    public int iconRes;
    public final int id;
    public boolean isPersistent;
    public boolean isSimple;
    public String label;
    public Uri rootUri;
    public boolean requiresAuth;
    
    Scheme(int id, String name, String label, boolean cloud, String rootUrl, boolean isSimple, boolean isPersistent, int iconRes, boolean requiresAuth) {
      this.id = id;
      // toString returns the lower-cased name while idByName is keyed by the name exactly as
      // given; every name in SchemeConstants is already lower case, so the two agree.
      this.lowerName = name.toLowerCase();
      // A later Scheme with the same name would replace the earlier id in the map.
      idByName.put(name, id);
      this.label = label;
      this.cloud = cloud;
      this.rootUri = UriUtils.parseUri(rootUrl);
      this.isSimple = isSimple;
      this.isPersistent = isPersistent;
      this.iconRes = iconRes;
      this.requiresAuth = requiresAuth;
    }
    
    public final String resolvePath(String path) {
      // Delegates to ArchiveResolver with this scheme's id and root URI.
      return ArchiveResolver.getFileFromUri(id, rootUri, path);
    }

    @Override
    public final String toString() {
      return lowerName;
    }
  }
  /**
   * Each constant's first argument must equal the case in getScheme that returns it, and its name
   * is what getSchemeId matches a URI scheme against; the arguments run id, name, label, cloud,
   * root URL, isSimple, isPersistent, icon, requiresAuth.
   */
  public interface SchemeConstants {
    Scheme backblaze = new Scheme(21, "backblaze", "Backblaze", true, "https://www.backblaze.com", true, false, R.drawable.net_backblaze, true);
    Scheme baidu = new Scheme(27, "baidu", "Baidu", true, "https://pan.baidu.com", false, true, R.drawable.net_baidu, false);
    /**
     * Registered under btgoep, not bluetooth, so only btgoep URIs resolve to id 7 by name.
     */
    Scheme bluetooth = new Scheme(7, "btgoep", "Bluetooth", false, "btgoep://host", true, false, R.drawable.file_icon_drawer_bt, false);
    Scheme box = new Scheme(14, "box", "Box", true, "https://www.box.com", false, false, R.drawable.net_box, true);
    Scheme cloudDrive = new Scheme(36, "clouddrive", "Cloud Drive", true, "https://www.amazon.com", false, false, R.drawable.net_cloud_drive, true);
    Scheme content = new Scheme(48, "content", "Content", false, "content://host", true, false, 0, false);
    Scheme dav = new Scheme(8, "dav", "Webdav", false, "dav://host", true, false, R.drawable.file_icon_drawer_webdav, false);
    Scheme davs = new Scheme(9, "davs", "Webdav", false, "davs://host", true, false, R.drawable.file_icon_drawer_webdav, false);
    Scheme dlna = new Scheme(51, "dlna", "DLNA", false, "dlna://host", true, false, 0, false);
    Scheme dropbox = new Scheme(15, "dropbox", "DropBox", true, "https://www.dropbox.com", false, true, R.drawable.net_dropbox, false);
    Scheme drive = new Scheme(16, "drive", "Drive", true, "https://drive.google.com", false, false, R.drawable.net_gdrive, true);
    Scheme file = new Scheme(52, "file", "FILE", false, "file:///host", true, false, R.drawable.file_icon_drawer_folder, false);
    Scheme forshared = new Scheme(25, "forshared", "4Shared", true, "https://www.4shared.com", false, false, R.drawable.net_forsync, true);
    Scheme forsync = new Scheme(24, "forsync", "4Sync", true, "https://www.4sync.com", false, false, R.drawable.net_forsync, true);
    Scheme ftp = new Scheme(0, "ftp", "FTP", false, "ftp://host", true, true, R.drawable.file_icon_drawer_ftp, false);
    Scheme ftpes = new Scheme(2, "ftpes", "FTPES", false, "ftpes://host", true, true, R.drawable.file_icon_drawer_ftp, false);
    Scheme ftps = new Scheme(1, "ftps", "FTPS", false, "ftps://host", true, true, R.drawable.file_icon_drawer_ftp, false);
    Scheme hidrive = new Scheme(33, "hidrive", "HiDrive", true, "https://www.free-hidrive.com", false, true, R.drawable.net_hidrive, false);
    /**
     * http and https here are not cloud schemes, so they are reached only by the name fallback
     * after no cloud root host matches.
     */
    Scheme http = new Scheme(12, "http", "Webdav", false, "http://host", true, false, R.drawable.file_icon_drawer_webdav, false);
    Scheme https = new Scheme(13, "https", "Webdav (Secure)", false, "https://host", true, false, R.drawable.file_icon_drawer_webdav, false);
    Scheme hubic = new Scheme(31, "hubic", "HubiC", true, "https://hubic.com", false, true, R.drawable.net_hubic, false);
    Scheme idrive = new Scheme(26, "idrive", "IDrive", true, "https://www.idrive.com", true, true, R.drawable.net_idrive, false);
    Scheme mailru = new Scheme(39, "mailru", "Mail.Ru", true, "https://cloud.mail.ru", true, false, R.drawable.net_mailru, false);
    Scheme mediafire = new Scheme(23, "mediafire", "MediaFire", true, "https://www.mediafire.com", true, false, R.drawable.net_mediafire, true);
    Scheme mega = new Scheme(20, "mega", "Mega", true, "https://mega.nz", true, false, R.drawable.net_mega, true);
    Scheme meo = new Scheme(32, "meo", "Meo", true, "https://meocloud.pt", false, true, R.drawable.net_meo, false);
    Scheme mtp = new Scheme(50, "mtp", "MTP", false, "mtp://host", true, false, R.drawable.file_icon_drawer_usb, false);
    Scheme nfs = new Scheme(6, "nfs", "NFS", false, "nfs://host", true, false, R.drawable.file_icon_drawer_smb, false);
    Scheme onedrive = new Scheme(17, "onedrive", "OneDrive", true, "https://onedrive.live.com", false, false, R.drawable.net_onedrive, true);
    /**
     * Registered as onedriveb, not onedriveBusiness.
     */
    Scheme onedriveBusiness = new Scheme(18, "onedriveb", "OneDrive Business", true, "https://sharepoint.com", false, false, R.drawable.net_onedrive, true);
    Scheme pcloud = new Scheme(37, "pcloud", "pCloud", true, "https://my.pcloud.com", false, true, R.drawable.net_pcloud, false);
    Scheme scp = new Scheme(4, "scp", "SCP", false, "scp://host", true, true, R.drawable.file_icon_drawer_sftp, false);
    Scheme sftp = new Scheme(3, "sftp", "SFTP", false, "sftp://host", true, true, R.drawable.file_icon_drawer_sftp, false);
    Scheme smb = new Scheme(5, "smb", "SMB", false, "smb://host", true, false, R.drawable.file_icon_drawer_smb, false);
    Scheme sugarsync = new Scheme(19, "sugarsync", "SugarSync", true, "https://www.sugarsync.com", true, false, R.drawable.net_sugarsync, true);
    Scheme usb = new Scheme(49, "usb", "USB", false, "usb://host", true, false, R.drawable.file_icon_drawer_usb, false);
    Scheme vdisk = new Scheme(28, "vdisk", "VDisk", true, "https://vdisk.weibo.com", false, true, R.drawable.net_vdisk, false);
    Scheme webdav = new Scheme(10, "webdav", "Webdav", false, "webdav://host", true, false, R.drawable.file_icon_drawer_webdav, false);
    Scheme webdavs = new Scheme(11, "webdavs", "Webdav", false, "webdavs://host", true, false, R.drawable.file_icon_drawer_webdav, false);
    Scheme yandex = new Scheme(35, "yandex", "Yandex", true, "https://disk.yandex.com", false, false, R.drawable.net_yandex, false);
  }
}
