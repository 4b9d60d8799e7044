/*
 * Keeps uri records in a SQLite table, grouped by an integer parent type (pid), and mirrors each
 * group in an in-memory map so that reads need no query. Mutators write SQL first, then patch or
 * reload the matching map and tell the registered UriListeners. The user and secret columns are
 * encrypted with currentKey on the way in and decrypted when reloading. The same database holds a
 * packages table keyed by lowercased strings, and a separate packages.db, unpacked from a gzipped
 * asset, answers folder-to-package lookups. Construction opens the database, seeds defaults if it
 * was just created, fills every map, then prepares packages.db.
 */
package com.fenbemex.resources;

import app.util.AndroidVersion;
import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.HashUtils;
import app.util.PathUtils;
import app.util.SortPrefs;
import app.util.SortPrefs.SortOptions;
import app.util.StreamUtils;
import app.util.ViewPrefs;
import app.util.ViewPrefs.ViewMode;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import app.charset.Charsets;

import com.fenbemex.AppImpl;
import com.fenbemex.NavigationHub;
import com.fenbemex.UriRecord;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.resources.Storages.Storage;
import com.fenbemex.test.R;

import crypto.Crypto;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class UriDatabase {

    /**
     * Static, so every instance and the static helpers share one connection. The constructor
     * assigns it only when opening succeeds.
     */
    static SQLiteDatabase database;
    /**
     * Cache of pid 0 rows keyed by uri string. The LinkedHashMap keeps the position order that the
     * reload query returns.
     */
    private final Map<String, UriRecord> rootUris;
    /**
     * Cache of pid 14 rows in position order. allUris, swapPositions and importJson work on this
     * map.
     */
    private final Map<String, UriRecord> externalUris;
    private final Map<String, UriRecord> bookmarkUris;
    private final Map<String, UriRecord> hiddenUris;
    private final Map<String, UriRecord> apkUris;
    /**
     * The pid 1, 2 and 3 caches are TreeMaps in reversed key order. A string sorts after its own
     * prefix, so a nested folder such as /a/b is iterated before /a, and getTypedValue meets the
     * deepest stored folder first.
     */
    private final SortedMap<String, UriRecord> audioUris;
    private final SortedMap<String, UriRecord> videoUris;
    private final SortedMap<String, UriRecord> imageUris;
    /**
     * Each listener gets onRangeChanged from notifyListeners, and onUriAdded or onUriRemoved from
     * insertUri and removeUri.
     */
    public final List<UriListener> listeners;
    /**
     * Set by UriDbHelper.onCreate when data.db had to be created, so the constructor seeds the
     * default rows. It is static and is only ever set to true.
     */
    static boolean created;
    /**
     * Per-folder cache for findPackageName, also used as its lock. An empty list is cached as
     * well, so a folder with no installed package is not queried again.
     */
    private final Map<String, List<String>> folderNames;
    private final UriDbHelper helper;
    private PackageDbHelper packageHelper;

    /**
     * Opens packages.db without creating a schema. onCreate and onUpgrade do nothing, so the
     * tables must already exist in the file that the constructor copies from the assets.
     */
    final class PackageDbHelper extends SQLiteOpenHelper {

        PackageDbHelper() {
            super(CommonUtils.appContext, "packages.db", null, 1);
        }

        public final void onCreate(SQLiteDatabase db) {
            // Do nothing
        }

        public final void onUpgrade(SQLiteDatabase db, int oldVersion,
                int newVersion) {
            // Do nothing
        }
    }

    /**
     * Opens data.db at version 1. A version change drops both tables and recreates them empty, so
     * an upgrade discards every stored row. onDowngrade is overridden to do nothing rather than
     * fail, which is what SQLiteOpenHelper does by default.
     */
    final class UriDbHelper extends SQLiteOpenHelper {

        UriDbHelper() {
            super(CommonUtils.appContext, "data.db", null, 1);
        }

        public final synchronized void onCreate(SQLiteDatabase db) {
            DebugLog.logInfoTag("DB", "Creating DB Uri...");
            // The id column is the record's identity: insertUri copies it into UriRecord.position,
            // and updateUri matches on it. The position column holds display order.
            db.execSQL("CREATE TABLE uris(id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "pid INTEGER, uri TEXT, title TEXT, user TEXT, secret TEXT, properties TEXT,"
                    + " position INTEGER" + ");");
            db.execSQL("CREATE TABLE packages(" + "extension TEXT PRIMARY KEY, " +
                    "package TEXT, classname TEXT" + " );");
            // Read by the constructor after getWritableDatabase returns. onCreate runs inside that
            // call, and only for a new file.
            created = true;
        }

        public final synchronized void onUpgrade(SQLiteDatabase db,
                int oldVersion, int newVersion) {
            db.execSQL(" DROP TABLE IF EXISTS uris");
            db.execSQL(" DROP TABLE IF EXISTS packages");
            onCreate(db);
        }

        public final void onDowngrade(SQLiteDatabase db, int oldVersion,
                int newVersion) {
            // Do nothing
        }
    }

    /**
     * Order matters here. The database must be open before addDefaultUris and reload query it, and
     * seeding runs before reload so the fresh rows reach the caches. A new database is seeded with
     * includeAll and a true clearTable: the uris table is emptied and its id sequence reset, then
     * defaults are inserted for pids 14, 2 and 1.
     */
    public UriDatabase() {
        rootUris = new LinkedHashMap<String, UriRecord>();
        externalUris = new LinkedHashMap<String, UriRecord>();
        bookmarkUris = new LinkedHashMap<String, UriRecord>();
        hiddenUris = new LinkedHashMap<String, UriRecord>();
        apkUris = new LinkedHashMap<String, UriRecord>();
        audioUris = new TreeMap<String, UriRecord>(Collections.reverseOrder());
        videoUris = new TreeMap<String, UriRecord>(Collections.reverseOrder());
        imageUris = new TreeMap<String, UriRecord>(Collections.reverseOrder());
        listeners = new ArrayList<UriListener>();
        folderNames = new HashMap<String, List<String>>();
        helper = new UriDbHelper();

        // A failure to open is only logged; the constructor carries on.
        try {
            database = helper.getWritableDatabase();
        } catch (Throwable th) {
            DebugLog.logErrorThrowable("DB", "DbUri", th);
        }

        if (created) {
            addDefaultUris(true, new AtomicBoolean(true), false);
        }
        reload();
        try {
            File pkgDbFile = CommonUtils.appContext.getDatabasePath("packages.db");
            // packages.db is unpacked only once. The gzipped asset under data/ is streamed through
            // a 256 KiB buffer into the database path, and an existing file is left as it is.
            if (!pkgDbFile.exists()) {
                InputStream is = CommonUtils.appContext.getAssets().open("data/"
                        + AppUtils.stripExtension("packages.db"));// do unzip
                StreamUtils.copyStream(new GZIPInputStream(is),
                        new FileOutputStream(pkgDbFile),
                        262144);
            }
            // Any failure here, including a missing asset, is logged and leaves packageHelper
            // null. findPackageName then catches the resulting error and returns null.
            packageHelper = new PackageDbHelper();
        } catch (Throwable e) {
            DebugLog.logErrorThrowable("DB", "DbPkg", e);
        }
    }

    /**
     * Used by every delete in this class. It returns the number of rows removed, which callers
     * test against zero to report whether anything changed.
     */
    public static int deleteRows(String table, String whereClause, String[] whereArgs) {
        return database.delete(table, whereClause, whereArgs);
    }

    /**
     * Builds the row for insert and update. The "*fldr*" kind marker is stored as plain text so
     * reloadCache can recognise it without decrypting. Any other kind, and the label, are
     * encrypted with currentKey; an empty or null value becomes an empty string. The position
     * argument fills the position column.
     */
    private synchronized ContentValues toValues(int typeId, String uri, String title, String kind,
            String label, String config,
            int position) {
        ContentValues values = new ContentValues();
        values.put("pid", typeId);
        values.put("uri", uri);
        values.put("title", title);
        values.put("user", "*fldr*".equals(kind) ? kind : encryptValue(kind, currentKey()));
        values.put("secret", encryptValue(label, currentKey()));
        values.put("properties", config);
        values.put("position", position);
        return values;
    }

    /**
     * Lowercases the first argument into the extension key, matching queryPackage and
     * trimPackages, which lowercase the key they look up. The other two arguments go into the
     * package and classname columns unchanged.
     */
    public static ContentValues packageValues(String packageName, String className, String classname) {
        ContentValues contentvalues = new ContentValues();
        contentvalues.put("extension", packageName.toLowerCase());
        contentvalues.put("package", className);
        contentvalues.put("classname", classname);
        return contentvalues;
    }

    /**
     * The given user wins only when the file has no extension. Otherwise the extension is used, and
     * the file type is used when the extension is empty.
     */
    static String resolveUser(FileInfo fileInfo, String user) {
        // Example: extension "pdf" gives "pdf" whatever user is. Extension "" with user "x" gives
        // "x". Extension "" with an empty user falls back to getType().
        return (!TextUtils.isEmpty(user) && fileInfo.extension.length() <= 0) ? user
                :
                fileInfo.extension.length() > 0 ? fileInfo.extension : fileInfo.getType();
    }

    /**
     * The flag picks the key through Crypto.keyFor. As with decodeBytes, empty input or a failed
     * decryption yields "".
     */
    public static String decryptWithFlag(String value, boolean isHexSecret) {
        return decodeBytes(value, Crypto.keyFor(isHexSecret));
    }

    /**
     * Never throws: null or empty input and any encryption error all give "". An empty stored
     * column can therefore mean either case.
     */
    public static String encryptValue(String plain, byte[] key) {
        if (!TextUtils.isEmpty(plain)) {
            try {
                return Crypto.encrypt(plain, key);
            } catch (Exception e) {
                // Falls through to an empty result
            }
        }
        return "";
    }

    /**
     * Rows whose key matches the lowercased second argument, a colon, the first argument's hash
     * and a dash are read in ascending key order. All but the last five are deleted in one
     * statement, and the classname column of the kept rows is returned. Example: 8 matches give
     * count - 5 = 3, so indexes 0 to 2 are deleted and 3 to 7 are returned. With 5 or fewer
     * matches nothing is deleted.
     */
    static List<String> trimPackages(String packageName, String className) {
        List<String> packages = new ArrayList<String>();
        List<String> extensions = new ArrayList<String>();
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(
                    "SELECT * FROM packages WHERE extension GLOB ? "
                    + " ORDER BY extension ASC",
                    new String[] {
                            className.toLowerCase() + ":" +
                                    HashUtils.javaHash(packageName)
                                    + "-*"
                    });
            if (cursor != null) {
                int count = cursor.getCount();
                int index = 0;
                // Grows to "extension=? OR extension=? ..." with one placeholder per entry added
                // to extensions, so the clause and its arguments stay aligned for the single
                // delete below.
                String whereClause = "";
                while (cursor.moveToNext()) {
                    String extension = cursor.getString(0);
                    String pkg = cursor.getString(2);
                    // index counts from 0, so this is true for exactly the first count - 5 rows.
                    if (index < count - 5) {
                        String clause = "extension=?";
                        if (whereClause.length() > 0) {
                            clause = whereClause + " OR " + clause;
                        }
                        whereClause = clause;
                        extensions.add(extension);
                    } else {
                        packages.add(pkg);
                    }
                    index++;
                }
                if (extensions.size() > 0) {
                    database.delete("packages",
                            whereClause, extensions.toArray(new String[extensions.size()]));
                }
            }
            return packages;
        } finally {
            CommonUtils.closeCursor(cursor);
        }
    }

    /**
     * Synchronized wrappers like this one and execRaw run statements on the static database under
     * this instance's lock.
     */
    private synchronized void execSql(String value, String[] whereArgs) {
        database.execSQL(value, whereArgs);
    }

    /**
     * Drops every cached key that Storages.isPathInside reports as lying within key. Removing
     * through the iterator avoids a ConcurrentModificationException while looping.
     */
    private synchronized void removeMatching(Map<String, UriRecord> map, String key) {
        Iterator<String> iterator = map.keySet().iterator();
        String uriKey;
        while (iterator.hasNext()) {
            uriKey = iterator.next();
            if (Storages.isPathInside(uriKey, key)) {
                iterator.remove();
            }
        }
    }

    /**
     * Replaces the whole packages table. A null array leaves it untouched, but an empty array
     * clears it and inserts nothing. Entries are gathered into one INSERT ... SELECT ?,?,? UNION
     * SELECT ... statement with three parameters each. UNION drops entries that are identical in
     * all three values. Extensions are lowercased as in packageValues.
     */
    private void importPackages(JSONArray packagesArray) {
        if (packagesArray == null) {
            return;
        }
        int packageCount = packagesArray.length();
        JSONObject pkgObject;
        String sql = "INSERT INTO packages (extension,package,classname)";
        List<String> params = new ArrayList<String>();
        for (int i = 0; i < packageCount; i++) {
            pkgObject = packagesArray.optJSONObject(i);
            if (i > 0) {
                sql += " UNION";
            }
            sql += " SELECT ?,?,?";
            params.add(pkgObject.optString("extension").toLowerCase());
            params.add(pkgObject.optString("package"));
            params.add(pkgObject.optString("classname"));
        }
        // The delete runs before the insert, so imported keys do not collide with old ones under
        // the extension primary key.
        deleteRows("packages", null, null);
        if (packageCount > 0) {
            execSql(sql, params.toArray(new String[params.size()]));
        }
    }

    /**
     * Matches on the id column. The parameter called position carries UriRecord.position, which
     * holds the row id, while flags goes into the position column. Returns whether any row
     * changed. An id of 0, as on an unsaved record, matches no AUTOINCREMENT row.
     */
    private synchronized boolean updateUri(int position, int typeId, String uri, String title,
            String kind, String label, String config, int flags) {
        String[] whereArgs = new String[] {
                Integer.toString(position)
        };
        return database.update("uris",
                toValues(typeId, uri, title, kind, label, config, flags),
                "id=?", whereArgs) > 0;
    }

    /**
     * Looks up the handler stored for a file. The key is resolveUser's result lowercased, then a
     * colon, then the hash of extension. Returns {package, classname} from the first matching row,
     * or null when there is none.
     */
    static String[] queryPackage(String extension, FileInfo fileInfo,
            String user) {
        String[] result = null;
        String selection = resolveUser(fileInfo, user).toLowerCase() + ":" +
                HashUtils.javaHash(extension);
        Cursor cursor = null;
        try {
            cursor = database.rawQuery(
                    "SELECT * FROM packages WHERE extension=?",
                    new String[] {
                            selection
                    });
            if (cursor.moveToFirst()) {
                result = new String[] {
                        cursor.getString(1), cursor.getString(2)
                };
            }
        } finally {
            CommonUtils.closeCursor(cursor);
        }
        return result;
    }

    public static String decryptField(String raw, String key) {
        if (TextUtils.isEmpty(raw)) {
            return raw;
        }
        if (!TextUtils.isEmpty(key)) {
            return encryptValue(raw,
                    CommonUtils.copyOf(CommonUtils.toBytes(key, Charsets.UTF8),
                            16));
        }
        return raw;
    }

    /**
     * Counterpart of encryptValue. Empty input, and any exception from Crypto.decrypt, give "".
     */
    private static String decodeBytes(String encrypted, byte[] key) {
        if (!TextUtils.isEmpty(encrypted)) {
            try {
                return Crypto.decrypt(encrypted, key, Charsets.UTF8);
            } catch (Exception e) {
                // Falls through to an empty result
            }
        }
        return "";
    }

    /**
     * Exports raw rows with user and secret still encrypted, so importJson can store them back
     * unchanged. With editableOnly, only pid 14 rows are read. Rows come in pid DESC, position
     * DESC order. A row is skipped when the hash of its pid followed by its uri (e.g. "14/sdcard")
     * was already seen, so the highest-position copy of a duplicate wins. The position column is
     * not exported; importJson rebuilds the order from array order.
     */
    private static JSONArray exportUris(boolean editableOnly) throws JSONException {
        JSONArray jsonArray = new JSONArray();
        Cursor cursor = database.query("uris", null,
                editableOnly ? "pid=?" : null, editableOnly ? new String[] {
                        "14"
                } : null, null, null,
                "pid DESC, position DESC");
        if (cursor != null) {
            try {
                JSONObject jsonObject;
                Set<Integer> uriHashes = new HashSet<Integer>();
                while (cursor.moveToNext()) {
                    jsonObject = new JSONObject();
                    int typeId = cursor.getInt(1);
                    String uri = cursor.getString(2);
                    Integer uriHash = HashUtils
                            .javaHash(typeId + uri);
                    if (!uriHashes.contains(uriHash)) {
                        jsonObject.put("pid", typeId);
                        jsonObject.put("uri", uri);
                        jsonObject.put("title", cursor.getString(3));
                        jsonObject.put("user", cursor.getString(4));
                        jsonObject.put("secret", cursor.getString(5));
                        jsonObject.put("properties", cursor.getString(6));
                        jsonArray.put(jsonObject);
                        uriHashes.add(uriHash);
                    }
                }
            } finally {
                CommonUtils.closeCursor(cursor);
            }
            return jsonArray;
        }
        return jsonArray;
    }

    /**
     * An empty value or an empty password returns value as it is. Otherwise the password's UTF-8
     * bytes, sized to 16 by CommonUtils.copyOf, form the key, and a failed decryption gives "".
     */
    public static String decryptFieldSafe(String value, String password) {
        if (TextUtils.isEmpty(value)) {
            return value;
        }
        if (!TextUtils.isEmpty(password)) {
            return decodeBytes(value, CommonUtils.copyOf(
                    CommonUtils.toBytes(password, Charsets.UTF8), 16));
        }
        return value;
    }

    /**
     * Rebuilds caches from the table. Types 0, 1, 2, 3, 4, 5, 8 and 14 clear only their own map.
     * Any other type clears every map, but only a negative typeId reads all rows back, since the
     * query filters by pid when typeId >= 0. Rows arrive in pid DESC, position ASC order, so each
     * LinkedHashMap ends up in display order.
     */
    private synchronized void reloadCache(int typeId) {
        DebugLog.logInfoTag("DB", "Refresh DB...");
        Map<String, UriRecord> uriMap = null;
        if (typeId == 14) {
            uriMap = externalUris;
            uriMap.clear();
        } else if (typeId != 0) {
            SortedMap<String, UriRecord> uriMapSorted = null;
            if (typeId == 1) {
                uriMapSorted = audioUris;
                uriMapSorted.clear();
            } else if (typeId == 2) {
                uriMapSorted = videoUris;
                uriMapSorted.clear();
            } else if (typeId == 3) {
                uriMapSorted = imageUris;
                uriMapSorted.clear();
            } else {
                if (typeId == 4) {
                    uriMap = bookmarkUris;
                } else if (typeId == 8) {
                    uriMap = hiddenUris;
                } else if (typeId == 5) {
                    uriMap = apkUris;
                } else {
                    externalUris.clear();
                    rootUris.clear();
                    audioUris.clear();
                    videoUris.clear();
                    imageUris.clear();
                    bookmarkUris.clear();
                    hiddenUris.clear();
                    uriMap = apkUris;
                }
                uriMap.clear();
            }
        } else {
            uriMap = rootUris;
            uriMap.clear();
        }
        boolean missingExternal = false;
        Cursor cursor = database.query(
                "uris",
                null,
                typeId >= 0 ? "pid=?"
                        : null,
                typeId >= 0 ? new String[] {
                        String.valueOf(typeId)
                } : null,
                null,
                null,
                "pid DESC, position ASC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    int pid = cursor.getInt(1);
                    String uriValue = cursor.getString(2);
                    String kind = cursor.getString(4);
                    // The kind is decrypted unless it is the plain "*fldr*" marker. Placeholder
                    // uris get the marker whatever the stored value is.
                    if (!"*fldr*".equals(kind)) {
                        kind = UriRecord.isPlaceholderId(uriValue) ? "*fldr*"
                                : decodeBytes(kind, currentKey());
                    }
                    UriRecord uriRecord = new UriRecord(
                            cursor.getInt(0),
                            pid,
                            uriValue,
                            cursor.getString(3),
                            kind,
                            decodeBytes(cursor.getString(5), currentKey()),
                            cursor.getString(6),
                            cursor.getInt(7));
                    // The pid picks the target map. With a non-negative typeId the query returned
                    // only that pid, so the typeId tests matter only when everything is reloaded.
                    if (pid == 0 && (typeId < 0 || typeId == pid)) {
                        uriMap = rootUris;
                    } else if (pid == 1 && (typeId < 0 || typeId == pid)) {
                        uriMap = audioUris;
                    } else if (pid == 2 && (typeId < 0 || typeId == pid)) {
                        uriMap = videoUris;
                    } else if (pid == 3 && (typeId < 0 || typeId == pid)) {
                        uriMap = imageUris;
                    } else if (pid == 4 && (typeId < 0 || typeId == pid)) {
                        uriMap = bookmarkUris;
                    } else if (pid == 8 && (typeId < 0 || typeId == pid)) {
                        uriMap = hiddenUris;
                    } else if (pid == 5 && (typeId < 0 || typeId == pid)) {
                        uriMap = apkUris;
                    } else if (pid != 14 || (typeId >= 0 && typeId != pid)) {
                        DebugLog.logWtfTag("DB", "Unknown uri in db >> "
                                + uriRecord.position + " > " + pid + " > " + uriValue);
                        continue;
                    } else {
                        if (uriValue.startsWith("content://external/")) {
                            missingExternal = true;
                            continue;
                        }
                        uriMap = externalUris;
                    }
                    uriMap.put(uriValue, uriRecord);
                }
            } finally {
                CommonUtils.closeCursor(cursor);
            }
        }
        // Refreshes the storage list and rewrites the pid 14 defaults in lite mode. On success
        // that call ends with reloadCache(14) and a notification, re-entering this synchronized
        // method on the same thread, which Java's reentrant monitors allow.
        if (missingExternal) {
            AppImpl.storages.refresh();
            addDefaultUris(false, null, true);
        }
    }

    /**
     * Maps a parent type to its cache. An unknown type gets a new empty map, so lookups miss and
     * anything put into it is discarded.
     */
    private Map<String, UriRecord> mapForParent(int parent) {
        if (parent == 14)
            return externalUris;
        if (parent == 4)
            return bookmarkUris;
        if (parent == 8)
            return hiddenUris;
        if (parent == 5)
            return apkUris;
        if (parent == 3)
            return imageUris;
        if (parent == 1)
            return audioUris;
        if (parent == 2)
            return videoUris;
        if (parent == 0)
            return rootUris;
        return new HashMap<String, UriRecord>(0);
    }

    /**
     * The uris that addDefaultUris removes in lite mode, whatever their pid, before the pid 14
     * defaults are written again.
     */
    private static String[] externalUriRoots() {
        return new String[] {
                "content://external/audio",
                "content://external/video",
                "content://external/image",
                "content://external/document",
                "content://external/archive",
                "content://external/apk",
                "content://external/app",
                "content://external/all",
                "content://external/all/folders",
                "content://user/package",
                "content://system/package"
        };
    }

    /**
     * Highest position over the rows of every pid, used so that new rows sort after everything
     * already stored.
     */
    private static int maxPosition() {
        Cursor cursor = null;
        try {
            cursor = database.rawQuery("SELECT MAX(position) FROM uris", null);
            cursor.moveToFirst();
            return cursor.getInt(0);
        } finally {
            CommonUtils.closeCursor(cursor);
        }
    }

    /**
     * Deleting the table's row in sqlite_sequence restarts its AUTOINCREMENT ids. Any failure is
     * logged and ignored.
     */
    private static void resetSequence(String name) {
        try {
            database.delete("sqlite_sequence", "name=?", new String[] {
                name
            });
        } catch (Throwable e) {
            DebugLog.logErrorException("DB", e);
        }
    }

    /**
     * Resets the id sequence first, then deletes every row and returns how many were removed.
     */
    private static int clearTable(String name) {
        resetSequence(name);
        return deleteRows(name, null, null);
    }

    private synchronized void reload() {
        reloadCache(-1);
    }

    private synchronized void execRaw(String value) {
        database.execSQL(value);
    }

    /**
     * Read on every call from the fixed-key setting, so flipping the setting changes which key
     * reads and writes the encrypted columns from then on. Values written under the other key are
     * not re-encrypted here.
     */
    private static byte[] currentKey() {
        return AppImpl.settings.getFixedEncKey() ? Crypto.fixedKey()
                : Crypto.userKey();
    }

    /**
     * Dumps every packages row in descending key order, as objects with extension, package and
     * classname. importPackages reads the same three names.
     */
    private static JSONArray exportPackages() throws JSONException {
        JSONArray jsonArray = new JSONArray();
        Cursor cursor = database.query("packages", null, null, null, null,
                null,
                "extension DESC");
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("extension", cursor.getString(0));
                    jsonObject.put("package", cursor.getString(1));
                    jsonObject.put("classname", cursor.getString(2));
                    jsonArray.put(jsonObject);
                }
            } finally {
                CommonUtils.closeCursor(cursor);
            }
            return jsonArray;
        }
        return jsonArray;
    }

    /**
     * Builds a record with row id 0 and hands it to insertUri, which assigns the real id and
     * position. The arguments fill the record in UriRecord's constructor order, the same order
     * reloadCache uses for uri, title, kind, label and config.
     */
    public final synchronized UriRecord addUri(int typeId, String fileName,
            String packageName, String classType, String uri, String title) {
        return insertUri(new UriRecord(0, typeId, fileName, packageName,
                classType, uri, title, 0));
    }

    /**
     * Returns null for uris that AppImpl.isIgnored rejects; otherwise defers to getUri.
     */
    public final UriRecord findUri(String uri) {
        return AppImpl.isIgnored(uri) ? null : getUri(uri);
    }

    // Looks up installed packages whose data folder matches the file's folder name
    public final String findPackageName(FileInfo fileInfo) {
        if (fileInfo.rootPath == null) {
            return null;
        }
        List<String> packageNames = null;
        // The folder name is the path after the storage root and its separator. Example: root
        // "/sdcard" and path "/sdcard/Android" give "Android".
        String folderName = fileInfo.path.substring(fileInfo.rootPath.length() + 1);
        // Holding the map's lock over the query stops two threads from querying the same folder at
        // once.
        synchronized (folderNames) {
            packageNames = folderNames.get(folderName);
            if (packageNames == null) {
                packageNames = new ArrayList<String>();
                try {
                    Cursor cursor = packageHelper.getReadableDatabase()
                            .query("package", new String[] {
                                    "name"
                            }, "folder=?",
                                    new String[] {
                                        folderName
                                    }, null, null, null);
                    if (cursor != null) {
                        try {
                            String packageName;
                            while (cursor.moveToNext()) {
                                packageName = cursor.getString(0);
                                // Only packages that are still installed are kept. The check runs
                                // once per folder, because the list is cached.
                                if (PackageHelper.isPackageInstalled(packageName)) {
                                    packageNames.add(packageName);
                                }
                            }
                        } finally {
                            CommonUtils.closeCursor(cursor);
                        }
                    }
                    // Stored only after a successful query. On a failure the empty list is
                    // returned without being cached, so the next call retries.
                    folderNames.put(folderName, packageNames);
                } catch (Throwable th) {
                    DebugLog.logErrorTag("DB", PathUtils.getErrorMessage(th));
                }
            }
        }
        // The first installed match wins. The query has no ORDER BY, so with several packages,
        // which one comes first depends on the database.
        return packageNames.size() > 0 ? packageNames.get(0) : null;
    }

    /**
     * A live view of the pid 14 cache, not a copy, in position order.
     */
    public final Collection<UriRecord> allUris() {
        return externalUris.values();
    }

    /**
     * rootOnly limits the uri export to pid 14 rows and leaves out packages; otherwise both are
     * exported.
     */
    final synchronized JSONObject exportJson(boolean rootOnly) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("uris", exportUris(rootOnly));
        if (!rootOnly) {
            jsonObject.put("packages", exportPackages());
        }
        return jsonObject;
    }

    /**
     * Moves the pid 14 row at fromPosition to toPosition and shifts the rows between them by one,
     * in a single UPDATE. Example: from 2 to 5 sets 2 to 5 and turns 3, 4, 5 into 2, 3, 4. From 5
     * to 2 sets 5 to 2 and turns 2, 3, 4 into 3, 4, 5. Only the cache is reloaded; listeners are
     * not notified.
     */
    public final synchronized void swapPositions(int fromPosition, int toPosition) {
        if (fromPosition == toPosition) {
            return;
        }
        String increment = fromPosition < toPosition ? "-1" : "+1";
        StringBuffer sb = new StringBuffer();
        sb.append("UPDATE uris SET position=CASE WHEN position=").append(fromPosition)
                .append(" THEN ").append(toPosition)
                .append(" ELSE position").append(increment).append(" END")
                .append(" WHERE pid=14")
                .append(" AND position>=").append(Math.min(fromPosition, toPosition))
                .append(" AND position<=").append(Math.max(fromPosition, toPosition))
                .append(" ");
        execRaw(sb.toString());
        reloadCache(14);
    }

    /**
     * Replaces every row of a parent type with the set's elements, and an empty set returns at
     * once with the old rows kept. Each element is stored through String.valueOf as the uri, with
     * empty title, user and secret. Positions count up from the table maximum in iteration order.
     * An unpinned NavigationHub.RecentItem gets properties "file=1", which getHiddenItems reads
     * back into its second constructor argument.
     */
    public final synchronized void replaceUris(int parent, Set<?> uris) {
        if (uris.size() <= 0) {
            return;
        }
        deleteRows("uris", "pid=?", new String[] {
                String.valueOf(parent)
        });
        // Taken after the delete, so the replaced rows' positions no longer count.
        int position = maxPosition() + 1;
        StringBuffer sql = new StringBuffer();
        List<String> params = new ArrayList<String>();
        Iterator<?> iterator = uris.iterator();
        while (iterator.hasNext()) {
            Object next = iterator.next();
            // One INSERT ... SELECT ... UNION ALL ... statement covers the whole set. UNION ALL
            // keeps rows even when two elements print the same string.
            sql.append(
                    sql.length() > 0 ? " UNION ALL" : "")
                    .append(" SELECT ")
                    .append(parent)
                    .append(",?,'','','',?,")
                    .append(position++);
            params.add(String.valueOf(next));
            String properties = "";
            if ((next instanceof NavigationHub.RecentItem)
                    && !((NavigationHub.RecentItem) next).pinned) {
                properties = "file=1";
            }
            params.add(properties);
        }
        execSql(
                "INSERT INTO uris (pid,uri,title,user,secret,properties,position)"
                        + sql,
                params.toArray(new String[params.size()]));
        reloadCache(parent);
        notifyListeners(parent);
    }

    public final void removeListener(UriListener listener) {
        listeners.remove(listener);
    }

    public final synchronized void saveUri(UriRecord uriRecord) {
        saveUri(uriRecord, true);
    }

    /**
     * Writes the record over the row whose id is uriRecord.position. Only when a row changed is
     * the cache reloaded from the table, and listeners hear of it only then and only when notify
     * is set. A record that was never inserted changes nothing.
     */
    public final synchronized void saveUri(UriRecord uriRecord, boolean notify) {
        if (updateUri(uriRecord.position, uriRecord.typeId,
                uriRecord.uri.toString(), uriRecord.getName(), uriRecord.kind,
                uriRecord.label, uriRecord.config, uriRecord.flags)) {
            reloadCache(uriRecord.typeId);
            if (notify) {
                notifyListeners(uriRecord.typeId);
            }
        }
    }

    /**
     * Merges or replaces uri rows from JSON, then replaces packages. At most 500 uri entries are
     * read, and repeats of the same pid and uri are skipped. user and secret are stored exactly as
     * given, so they must be in the encrypted form that exportUris writes. With keepMissing, pid
     * 14 rows that share an imported uri are deleted first and the rest stay. Without it, the
     * table is cleared and the current pid 14 cache is written back after the imported rows.
     */
    final synchronized void importJson(JSONObject json, boolean keepMissing) {
        if (json == null) {
            return;
        }
        JSONArray uriObjects = json.optJSONArray("uris");
        if (uriObjects != null) {
            int size = Math.min(uriObjects.length(), 500);
            if (size > 0) {
                List<String> uriValues = new ArrayList<String>();
                List<String> uriParams = new ArrayList<String>();
                List<Integer> uriKeys = new ArrayList<Integer>();
                Set<String> seen = new HashSet<String>();
                for (int idx = 0; idx < size; idx++) {
                    JSONObject uriObject = uriObjects.optJSONObject(idx);
                    int pid = uriObject.optInt("pid");
                    String uriText = uriObject.optString("uri");
                    String seenKey = pid + ":" + uriText;
                    if (seen.contains(seenKey)) {
                        continue;
                    }
                    seen.add(seenKey);
                    uriKeys.add(pid);
                    // Collected for the delete below, which touches only pid 14 rows even though
                    // this list holds the uris of every imported pid.
                    if (keepMissing) {
                        uriValues.add(uriText);
                    }
                    uriParams.add(uriText);
                    uriParams.add(uriObject.optString("title"));
                    uriParams.add(uriObject.optString("user"));
                    uriParams.add(uriObject.optString("secret"));
                    uriParams.add(uriObject.optString("properties"));
                }
                seen.clear();
                // Cached records are re-encrypted with currentKey, because the cache holds
                // decrypted values.
                for (String key : externalUris.keySet()) {
                    if (!keepMissing && !uriParams.contains(key)) {
                        UriRecord record = externalUris.get(key);
                        uriKeys.add(record.typeId);
                        uriParams.add(key);
                        uriParams.add(record.getName());
                        uriParams.add("*fldr*".equals(record.kind) ? record.kind
                                : encryptValue(record.kind, currentKey()));
                        uriParams.add(encryptValue(record.label, currentKey()));
                        uriParams.add(record.config);
                    }
                }
                if (keepMissing) {
                    String[] whereArgs = uriValues.toArray(new String[uriValues.size()]);
                    // The placeholder list is built from a string of NUL characters, one fewer
                    // than the arguments, each replaced by "?,". With 3 uris this gives "?,?,?)".
                    // size > 0 guarantees at least one argument.
                    database.delete(
                            "uris",
                            "pid=14 AND uri IN ("
                                    + new String(new char[whereArgs.length - 1]).replace("\0", "?,")
                                    + "?)", whereArgs);
                } else {
                    clearTable("uris");
                }
                // Positions count down from maxPosition() + count + 1, so the first JSON entry
                // gets the highest value, matching exportUris, which writes the highest position
                // first. Example: a maximum of 8 and 3 rows give 12, 11 and 10.
                int position = maxPosition() + uriKeys.size() + 1;
                String sql = "";
                for (int pidValue : uriKeys) {
                    if (!sql.equals("")) {
                        sql += " UNION ALL";
                    }
                    sql += " SELECT " + pidValue + ",?,?,?,?,?," + position--;
                }
                execSql(
                        "INSERT INTO uris (pid,uri,title,user,secret,properties,position)"
                                + sql,
                        uriParams.toArray(new String[uriParams.size()]));
                // Every cache is rebuilt, but listeners are notified only for pid 14.
                reload();
                notifyListeners(14);
            }
        }
        // Runs even when the uris array is missing or empty.
        importPackages(json.optJSONArray("packages"));
    }

    /**
     * Rebuilds the default rows: fixed category entries, a placeholder entry, then one entry per
     * storage. clearTable picks the delete. Null removes only pid 14 rows whose uri is a default,
     * plus, when lite, every row whose uri is in externalUriRoots. True resets the id sequence and
     * empties the table. False removes all pid 14 rows. includeAll also writes sort entries under
     * pid 2 and view entries under pid 1. Errors are logged, not thrown.
     */
    public final void addDefaultUris(boolean includeAll, AtomicBoolean clearTable,
            final boolean lite) {
        try {
            // A LinkedHashMap, so row order follows insertion. Putting an existing uri again keeps
            // its first slot but replaces the template.
            final Map<String, UriTemplate> defaults = new LinkedHashMap<String, UriTemplate>();
            String uri, title;
            title = ResourceHelper.getText(R.string.trash);
            uri = MediaStoreHelper.categoryUriString(4194304);
            // In each template, user holds the sort settings and properties holds the view
            // settings, as key=value text.
            defaults.put(uri, new UriTemplate(title, SortPrefs.sortKey
                    + "=8", ""));
            if (AndroidVersion.atLeastSdk11()) {
                title = ResourceHelper.getText(MediaStoreHelper.categoryTitleRes(8192));
                uri = MediaStoreHelper.categoryUriString(8192);
                defaults.put(uri,
                        new UriTemplate(title,
                                SortPrefs.sortKey + "=4",
                                ViewPrefs.viewKey + "="
                                        + ViewPrefs
                                                .toViewModeIndex(64)));
            }
            title = ResourceHelper.getText(R.string.media_app);
            uri = MediaStoreHelper.categoryUriString(2097152);
            defaults.put(uri,
                    new UriTemplate(title,
                            SortPrefs.sortKey + "=4",
                            ViewPrefs.viewKey + "="
                                    + ViewPrefs.toViewModeIndex(16)));
            if (AndroidVersion.hasMediaStoreOtherFile()) {
                title = ResourceHelper.getText(MediaStoreHelper.categoryTitleRes(1048576));
                uri = MediaStoreHelper.categoryUriString(1048576);
                defaults.put(uri, new UriTemplate(title, "", ""));
            }
            if (AndroidVersion.hasMediaStoreOtherFile() || AndroidVersion.atLeastSdk11()) {
                title = ResourceHelper.getText(MediaStoreHelper.categoryTitleRes(131072));
                uri = MediaStoreHelper.categoryUriString(131072);
                // The "\n" separates two settings within one value: the sort key and the
                // group-parents flag.
                defaults.put(uri,
                        new UriTemplate(title,
                                SortPrefs.sortKey + "=4\n" + SortPrefs.sortGroupParentsKey + "="
                                        + false, ViewPrefs.viewKey + "="
                                        + ViewPrefs
                                                .toViewModeIndex(64)));

                title = ResourceHelper.getText(MediaStoreHelper.categoryTitleRes(262144));
                uri = MediaStoreHelper.categoryUriString(262144);
                defaults.put(uri,
                        new UriTemplate(title,
                                SortPrefs.sortKey + "=6\n" + SortPrefs.sortGroupParentsKey + "="
                                        + false, ""));

                title = ResourceHelper.getText(MediaStoreHelper.categoryTitleRes(524288));
                uri = MediaStoreHelper.categoryUriString(524288);
                defaults.put(uri,
                        new UriTemplate(title,
                                SortPrefs.sortGroupParentsKey + "=" + false,
                                ViewPrefs.viewKey + "="
                                        + ViewPrefs.toViewModeIndex(16)));
            }
            title = ResourceHelper.getText(MediaStoreHelper.categoryTitleRes(16384));
            uri = MediaStoreHelper.categoryUriString(16384);
            defaults.put(uri, new UriTemplate(title,
                    SortPrefs.sortKey + "=4", ViewPrefs.viewKey + "="
                            + ViewPrefs.toViewModeIndex(16)));
            title = ResourceHelper.getText(MediaStoreHelper.categoryTitleRes(65536));
            uri = MediaStoreHelper.categoryUriString(65536);
            defaults.put(uri,
                    new UriTemplate(title,
                            SortPrefs.sortKey + "=6\n" + SortPrefs.sortGroupParentsKey + "="
                                    + false, ViewPrefs.viewKey + "="
                                    + ViewPrefs
                                            .toViewModeIndex(16)));
            title = ResourceHelper.getText(MediaStoreHelper.categoryTitleRes(32768));
            uri = MediaStoreHelper.categoryUriString(32768);
            defaults.put(uri,
                    new UriTemplate(title,
                            SortPrefs.sortKey + "=6\n" + SortPrefs.sortGroupParentsKey + "="
                                    + false, ""));
            title = ResourceHelper.getText(R.string.custom);
            uri = UriRecord.placeholderSentinel;
            defaults.put(uri, new UriTemplate(title, "", ""));
            // Storages are reversed before insertion, so their positions run opposite to the order
            // of getStorages(true).
            final List<Storage> storages = AppImpl.storages.getStorages(true);
            Collections.reverse(storages);
            for (Storage storage : storages) {
                uri = storage.path;
                title = storage.label;
                String user, properties;
                // Both branches set the same sort value; only the view mode index differs for
                // TYPE_ROOT storages.
                if (storage.type == Storage.TYPE_ROOT) {
                    user = SortPrefs.sortKey + "=0";
                    properties = ViewPrefs.viewKey + "="
                            + ViewPrefs.toViewModeIndex(64);
                } else {
                    user = SortPrefs.sortKey + "=0";
                    properties = ViewPrefs.viewKey + "="
                            + ViewPrefs.toViewModeIndex(4);
                }
                defaults.put(uri, new UriTemplate(title, user,
                        properties));
            }
            String[] whereArgs;
            if (clearTable == null) {
                // defaults always holds the two entries added unconditionally above, so the length
                // - 1 used for the placeholder string below is never negative.
                whereArgs = defaults.keySet().toArray(new String[defaults.size()]);
                if (lite) {
                    String[] roots = externalUriRoots();
                    database.delete(
                            "uris",
                            "uri IN ("
                                    + new String(new char[roots.length - 1]).replace("\0", "?,")
                                    + "?)", roots);
                }
                database.delete(
                        "uris",
                        "pid=14 AND uri IN ("
                                + new String(new char[whereArgs.length - 1]).replace("\0", "?,")
                                + "?)", whereArgs);
            } else if (clearTable.get()) {
                resetSequence("uris");
                database.delete("uris", null, null);
            } else {
                database.delete("uris", "pid=?", new String[] {
                        "14"
                });
            }
            // One counter runs across all parent types, so every inserted row gets a distinct
            // position above the current maximum.
            int position = maxPosition() + 1;
            String sql;
            int[] parentIds;
            if (includeAll) {
                parentIds = new int[] {
                        14, 2, 1
                };
            } else {
                parentIds = new int[] {
                        14
                };
            }
            for (int parentId : parentIds) {
                sql = "";
                whereArgs = defaults.keySet().toArray(new String[defaults.size()]);
                List<String> params = new ArrayList<String>();
                for (String key : whereArgs) {
                    UriTemplate template = defaults.get(key);
                    // Templates with no sort value are skipped for pid 2, and those with no view
                    // value for pid 1. pid 14 takes every entry.
                    if (((parentId == 2) && template.user.equals(""))
                            ||
                            ((parentId == 1)
                                    && template.properties.equals(""))) {
                        continue;
                    }
                    boolean isVirtual = key.startsWith("/*");
                    sql += (sql.length() > 0 ? " UNION ALL" : "")
                            + " SELECT "
                            + parentId
                            + ",?,?,'" + (isVirtual ? "*fldr*" : "")
                            + "','" + (isVirtual ? "0" : "")
                            + "',?," + position++;
                    params.add(key);
                    params.add(parentId == 14 ? template.title : "");
                    params.add(parentId == 2 ? template.user
                            : parentId == 1 ? template.properties : "");
                }
                sql = "INSERT INTO uris (pid,uri,title,user,secret,properties,position)" + sql;
                database.execSQL(sql, params.toArray(new String[params.size()]));
            }
            // With includeAll nothing is reloaded or notified here; the constructor runs reload()
            // right after. Otherwise the pid 14 cache is refreshed and listeners are notified.
            if (!includeAll) {
                reloadCache(14);
                notifyListeners(14);
            }
        } catch (Exception e) {
            DebugLog.logErrorThrowable("DB", "Add default uris", e);
        }
    }

    /**
     * Deletes every row of one type and clears its cache without a reload. Returns false, and
     * notifies no one, when no row was deleted. An unknown type is logged and still notifies.
     */
    public final synchronized boolean removeByPid(int typeId) {
        if (deleteRows("uris", "pid=?", new String[] {
                String.valueOf(typeId)
        }) <= 0) {
            return false;
        }
        Map<String, UriRecord> uriMap = null;
        Map<String, UriRecord> uriMapSorted = null;
        if (typeId == 0) {
            uriMap = rootUris;
            uriMap.clear();
        } else if (typeId == 1) {
            uriMapSorted = audioUris;
            uriMapSorted.clear();
        } else if (typeId == 2) {
            uriMapSorted = videoUris;
            uriMapSorted.clear();
        } else if (typeId == 3) {
            uriMapSorted = imageUris;
            uriMapSorted.clear();
        } else if (typeId == 4) {
            uriMap = bookmarkUris;
            uriMap.clear();
        } else if (typeId == 8) {
            uriMap = hiddenUris;
            uriMap.clear();
        } else if (typeId == 5) {
            uriMap = apkUris;
            uriMap.clear();
        } else if (typeId == 14) {
            uriMap = externalUris;
            uriMap.clear();
        } else {
            DebugLog.logInfoTag("DB", "Unknown parent in db >> " + typeId);
        }
        notifyListeners(typeId);
        return true;
    }

    /**
     * An exact key test against the cache, with no path matching. Unknown types always give false.
     */
    public final boolean containsUri(String uri, int pid) {
        return mapForParent(pid).containsKey(uri);
    }

    /**
     * Deletes one exact uri of one type and drops it from the cache. When nothing was deleted it
     * returns false and nobody is told. Otherwise every listener gets onUriRemoved, and
     * onRangeChanged is sent only when shouldNotify is set.
     */
    public final synchronized boolean removeUri(String uri, int pid,
            boolean shouldNotify) {
        if (deleteRows("uris", "uri=? AND pid=?",
                new String[] {
                        uri, String.valueOf(pid)
                }) <= 0) {
            return false;
        }
        Map<String, UriRecord> uriMap = null;
        Map<String, UriRecord> uriMapSorted = null;
        if (pid == 0) {
            uriMap = rootUris;
            uriMap.remove(uri);
        } else if (pid == 1) {
            uriMapSorted = audioUris;
            uriMapSorted.remove(uri);
        } else if (pid == 2) {
            uriMapSorted = videoUris;
            uriMapSorted.remove(uri);
        } else if (pid == 3) {
            uriMapSorted = imageUris;
            uriMapSorted.remove(uri);
        } else if (pid == 4) {
            uriMap = bookmarkUris;
            uriMap.remove(uri);
        } else if (pid == 8) {
            uriMap = hiddenUris;
            uriMap.remove(uri);
        } else if (pid == 5) {
            uriMap = apkUris;
            uriMap.remove(uri);
        } else if (pid == 14) {
            uriMap = externalUris;
            uriMap.remove(uri);
        } else {
            DebugLog.logInfoTag("DB", "Unknown uri in db >> " + pid + " > "
                    + uri);
        }
        if (shouldNotify) {
            notifyListeners(pid);
        }
        for (UriListener uriListener : listeners) {
            uriListener.onUriRemoved(uri, pid);
        }
        return true;
    }

    /**
     * Inserts a record and caches it under its uri string. A pid 14 uri that is already cached is
     * refused with null, and so is a failed insert, for which insert returns -1. flags is set one
     * above the current maximum position so the record sorts last, and position receives the new
     * row id. Listeners get onRangeChanged, then onUriAdded.
     */
    public final synchronized UriRecord insertUri(UriRecord uriRecord) {
        if (uriRecord.typeId == 14 && containsUri(uriRecord.uri.toString(), 14)) {
            return null;
        }
        uriRecord.flags = maxPosition() + 1;
        int id = (int) database.insert("uris", null,
                toValues(uriRecord.typeId, uriRecord.uri.toString(),
                        uriRecord.getName(), uriRecord.kind, uriRecord.label,
                        uriRecord.config, uriRecord.flags));
        if (id < 0) {
            return null;
        }
        uriRecord.position = id;
        Map<String, UriRecord> uriMap = null;
        Map<String, UriRecord> uriMapSorted = null;
        if (uriRecord.typeId == 0) {
            uriMap = rootUris;
            uriMap.put(uriRecord.uri.toString(), uriRecord);
        } else if (uriRecord.typeId == 1) {
            uriMapSorted = audioUris;
            uriMapSorted.put(uriRecord.uri.toString(), uriRecord);
        } else if (uriRecord.typeId == 2) {
            uriMapSorted = videoUris;
            uriMapSorted.put(uriRecord.uri.toString(), uriRecord);
        } else if (uriRecord.typeId == 3) {
            uriMapSorted = imageUris;
            uriMapSorted.put(uriRecord.uri.toString(), uriRecord);
        } else if (uriRecord.typeId == 4) {
            uriMap = bookmarkUris;
            uriMap.put(uriRecord.uri.toString(), uriRecord);
        } else if (uriRecord.typeId == 8) {
            uriMap = hiddenUris;
            uriMap.put(uriRecord.uri.toString(), uriRecord);
        } else if (uriRecord.typeId == 5) {
            uriMap = apkUris;
            uriMap.put(uriRecord.uri.toString(), uriRecord);
        } else if (uriRecord.typeId == 14) {
            uriMap = externalUris;
            uriMap.put(uriRecord.uri.toString(), uriRecord);
        } else {
            DebugLog.logInfoTag("DB", "Unknown uri in db >> " + uriRecord.typeId + " > "
                    + uriRecord.uri);
        }
        notifyListeners(uriRecord.typeId);
        for (UriListener uriListener : listeners) {
            uriListener.onUriAdded(uriRecord.uri.toString(), uriRecord.typeId);
        }
        return uriRecord;
    }

    /**
     * Resolves the pid 0 record covering uriStr through getTypedValue's path matching. It keeps
     * the record only if the record's uri lies within the storage that holds uriStr, or if its
     * label is non-empty; otherwise it returns null.
     */
    public final UriRecord getUri(String uriStr) {
        if (uriStr == null) {
            return null;
        } else {
            final UriRecord value = (UriRecord) getTypedValue(uriStr, 0);
            if (value == null) {
                return null;
            } else {
                final Storage storage = AppImpl.storages
                        .getStorageForPath(uriStr);
                if ((storage != null
                        && Storages.isPathInside(value.uri.toString(),
                                storage.path))
                        || !TextUtils.isEmpty(value.label)) {
                    return value;
                } else {
                    return null;
                }
            }
        }
    }

    /**
     * Tries an exact match first, then the first stored key, in map order, that
     * Storages.isPathInside accepts for key, so a path inherits a stored folder's record. In the
     * reverse-sorted maps of types 1 to 3, a folder comes before its ancestors, so the deepest one
     * wins. Types 1, 2 and 3 turn the record into ViewMode, SortOptions or a Boolean, with
     * defaults when there is no record. Any other type returns the record or null.
     */
    public final Object getTypedValue(final String key, final int type) {
        final Map<String, UriRecord> uriMap = mapForParent(type);
        UriRecord uriRecord = null;
        if ((uriRecord = uriMap.get(key)) == null) {
            for (String element : uriMap.keySet()) {
                if (Storages.isPathInside(key, element)) {
                    uriRecord = uriMap.get(element);
                    break;
                }
            }
        }
        if (type == 1) {
            ViewMode vm = ViewMode.createDefault();
            if (uriRecord == null) {
                return vm;
            } else {
                // The stored value must be a numeric index. parseInt throws on anything else, and
                // the index must fall inside getViewModeValues(). Absent keys fall back to the
                // default view mode's index, and to 0 for itemHeight and itemPadding.
                vm.viewMode = ViewPrefs.getViewModeValues()[Integer
                        .parseInt(uriRecord.getProperties().getProperty(
                                ViewPrefs.viewKey, ""
                                        + ViewPrefs
                                                .toViewModeIndex(vm.viewMode)))];
                // Each flag is true only when its property is exactly the string "true".
                vm.showHidden = uriRecord.getProperties().getProperty(
                        ViewPrefs.recursiveCountKey, "false")
                        .equals("true");
                vm.itemHeight = Integer.parseInt(uriRecord.getProperties()
                        .getProperty(ViewPrefs.widthKey, "0"));
                vm.itemPadding = Integer.parseInt(uriRecord.getProperties()
                        .getProperty(ViewPrefs.fontSizeKey, "0"));
                return vm;
            }
        } else if (type == 3) {
            AppSettings setting = AppImpl.settings;
            // No record, or a record without a hidden property, gives true in both cases.
            return uriRecord == null ? true
                    : uriRecord.getProperties()
                            .getProperty("hidden", "true")
                            .equals("true");
        } else if (type == 2) {
            SortOptions options = SortOptions.defaultOptions();
            if (uriRecord == null) {
                return options;
            } else {
                // As with the view mode, the sort property must be an integer index into
                // getSortModes(). When the property is absent, the default is the text of
                // options.sortMode.
                options.sortMode = SortPrefs.getSortModes()[Integer
                        .parseInt(uriRecord.getProperties().getProperty(
                                SortPrefs.sortKey, "" + options.sortMode))];
                options.sections = uriRecord.getProperties()
                        .getProperty(SortPrefs.sortFoldersFirstKey,
                                "true").equals("true");
                options.groupParents = uriRecord.getProperties()
                        .getProperty(SortPrefs.sortSectionsKey, "false")
                        .equals("true");
                options.reverse = uriRecord.getProperties()
                        .getProperty(SortPrefs.sortGroupParentsKey, "true")
                        .equals("true");
                return options;
            }
        } else {
            return uriRecord;
        }
    }

    /**
     * A copy of the pid 4 keys in cached order, so callers may change the list freely.
     */
    public final List<String> bookmarkKeys() {
        return new ArrayList<String>(bookmarkUris.keySet());
    }

    /**
     * Every listener gets the type with a fixed count of 50.
     */
    public final void notifyListeners(int type) {
        for (UriListener uriListener : listeners) {
            uriListener.onRangeChanged(type, 50);
        }
    }

    /**
     * Exact lookup only, unlike getTypedValue.
     */
    public final UriRecord getUriIn(final String uri, final int pid) {
        return mapForParent(pid).get(uri);
    }

    /**
     * Turns each pid 8 record back into a RecentItem. A record whose file property is true gets
     * false as the second argument, reversing what replaceUris stored.
     */
    public final Set<NavigationHub.RecentItem> getHiddenItems() {
        final Set<NavigationHub.RecentItem> result = new LinkedHashSet<NavigationHub.RecentItem>();
        for (final UriRecord uriRecord : hiddenUris.values()) {
            result.add(new NavigationHub.RecentItem(uriRecord.uri.toString(),
                    !uriRecord.isPropertyTrue("file")));
        }
        return result;
    }

    /**
     * When the HIDE_MODE radio setting is R.string.global, only the global setting counts.
     * Otherwise the path is hidden only when the type 3 record covering it has a hidden property
     * other than "true".
     */
    public final boolean isHidden(final String path) {
        if (AppImpl.settings.getRadioValue("HIDE_MODE") == R.string.global) {
            return !AppImpl.settings.getGlobalHidden();
        } else {
            return getTypedValue(path, 3).equals(Boolean.FALSE);
        }
    }

    final synchronized boolean removeSubtree(String uriValue) {
        String param2 = "/".equals(uriValue) ? "/*" : uriValue + "/*";
        if (deleteRows("uris", "uri=? OR uri GLOB ?",
                new String[] {
                        uriValue, param2
                }) <= 0) {
            return false;
        }
        removeMatching(rootUris, uriValue);
        removeMatching(audioUris, uriValue);
        removeMatching(videoUris, uriValue);
        removeMatching(imageUris, uriValue);
        removeMatching(bookmarkUris, uriValue);
        removeMatching(hiddenUris, uriValue);
        removeMatching(apkUris, uriValue);
        removeMatching(externalUris, uriValue);
        notifyListeners(14);
        return true;
    }

    public final synchronized boolean deleteUri(String uri, int pid) {
        return removeUri(uri, pid, true);
    }

    /**
     * Deletes path and its subtree from one type, while excluding every other storage's root and
     * the rows below it. Example: when storage /mnt/sd is not the one holding path /mnt, removing
     * /mnt keeps /mnt/sd and its descendants.
     */
    public final synchronized boolean removeUriFromParent(String path,
            int parent) {
        String whereClause = "pid=?";
        List<String> whereArgs = new ArrayList<String>();
        whereArgs.add(String.valueOf(parent));
        Storage storage = AppImpl.storages.getStorageForPath(path);
        for (Storage storageEntry : AppImpl.storages.getStorages(true)) {
            if (!storageEntry.equals(storage)) {
                whereClause += " AND uri<>?";
                whereArgs.add(storageEntry.path);
                if (!"/".equals(storageEntry.path)) {
                    whereClause += " AND uri NOT GLOB ?";
                    whereArgs.add("/".equals(storageEntry.path) ? "/*"
                            : storageEntry.path + "/*");
                }
            }
        }
        String targetWhere = whereClause + " AND (uri=? OR uri GLOB ?)";
        whereArgs.add(path);
        whereArgs.add("/".equals(path) ? "/*" : path + "/*");
        if (deleteRows("uris", targetWhere,
                whereArgs.toArray(new String[whereArgs.size()])) <= 0) {
            return false;
        }
        // The cache is reloaded rather than patched, because the removed rows are not known one by
        // one.
        reloadCache(parent);
        notifyListeners(parent);
        return true;
    }

    // Server profiles and other records under the names their callers use. getProfile matches
    // like getTypedValue, so a path inside a stored root finds that root's record; find and
    // exists take the exact uri.
    public final UriRecord getProfile(String key, int type) { return (UriRecord) getTypedValue(key, type); }
    public final UriRecord getServer(String key, int type) { return getProfile(key, type); }
    public final UriRecord find(String uri, int type) { return getUriIn(uri, type); }
    public final boolean exists(String uri, int type) { return containsUri(uri, type); }
    public final void saveProfile(UriRecord record, boolean notify) { saveUri(record, notify); }
    public final void update(UriRecord record) { saveUri(record); }
    public final Collection<UriRecord> getAll() { return allUris(); }
    /**
     * Same as decodeBytes: empty input or a failed decryption gives "".
     */
    public static String decryptBytes(String value, byte[] key) { return decodeBytes(value, key); }
    public final UriRecord getRecord(String uri, int type) { return getProfile(uri, type); }
    public final UriRecord findRecord(String uri, int type) { return find(uri, type); }
    public final UriRecord findItem(String uri, int type) { return find(uri, type); }
    public final UriRecord resolve(String uri, int type) { return find(uri, type); }
    public final void saveRecord(UriRecord record) { saveUri(record); }
    public final boolean hasFlag(String uri, int type) { return containsUri(uri, type); }
    public final Object get(String path, int type) { return getTypedValue(path, type); }
    public final Object getViewOptions(String path, int type) { return getTypedValue(path, type); }
    /**
     * Sends onRangeChanged for the type to every listener, like notifyListeners.
     */
    public final void postEvent(int type) { notifyListeners(type); }
    /**
     * Both delete every row of the type and empty its cache, returning false when there were no
     * rows.
     */
    public final boolean setState(int type) { return removeByPid(type); }
    public final boolean clearOverride(int type) { return removeByPid(type); }

    // A path's own entry of one type (view options 1, sort options 2, hidden flag 3, storage 14):
    // removeEntry and setOverride drop it, putEntry, saveOverride and add store a new one.
    public final boolean removeEntry(String uri, int type) { return deleteUri(uri, type); }
    public final boolean setOverride(String uri, int type) { return deleteUri(uri, type); }
    /**
     * The names line up with the record. Through addUri, uri, name, kind, label and config fill
     * the matching UriRecord fields. A pid 14 uri that is already present yields null.
     */
    public final UriRecord putEntry(int type, String uri, String name, String kind, String label, String config) { return addUri(type, uri, name, kind, label, config); }
    public final UriRecord saveOverride(int type, String uri, String name, String kind, String label, String config) { return addUri(type, uri, name, kind, label, config); }
    public final UriRecord add(int type, String uri, String name, String kind, String label, String config) { return addUri(type, uri, name, kind, label, config); }

    // Whether hidden files show in the path; see isHidden.
    public final boolean isShowHidden(String path) { return !isHidden(path); }
    /**
     * Same result as isShowHidden.
     */
    public final boolean isHiddenPath(String path) { return !isHidden(path); }

    /**
     * A new, unsaved record when the uri has none of the type.
     */
    public final UriRecord findOrCreate(String uri, int type) {
        // Id 0 is never a stored row, so saving a created record through saveUri changes nothing.
        // To keep it, it must go through insertUri or addUri.
        UriRecord record = find(uri, type);
        return record != null ? record : new UriRecord(0, type, uri, "", "", "", "", 0);
    }

    /**
     * The uri's record, or an empty unsaved one, for reading its properties.
     */
    public final UriRecord readMetadata(String uri, int type) {
        return findOrCreate(uri, type);
    }

    /**
     * A folder key is stored as a type 0 record whose label is the key's hash (see
     * SetKeyClickListener); a path inside a locked folder is locked by it. Null when unlocked.
     */
    public final String getLockPassword(String path) {
        UriRecord record = getProfile(path, 0);
        return record != null ? record.label : null;
    }

    /**
     * One default row's values. title goes to pid 14 rows, while user (sort settings) goes to pid
     * 2 and properties (view settings) goes to pid 1, each stored in the properties column.
     */
    final class UriTemplate {

        String title;
        String user;
        String properties;

        UriTemplate(String title, String user, String properties) {
            this.title = title;
            this.user = user;
            this.properties = properties;
        }
    }

    /**
     * Callbacks run synchronously on the thread that made the change.
     */
    public static interface UriListener {

        void onUriAdded(String uri, int parentId);

        void onUriRemoved(String uri, int parentId);

        /**
         * notifyListeners always passes 50 as count.
         */
        void onRangeChanged(int parentId, int count);
    }
}
