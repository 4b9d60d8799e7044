/*
 * Maps file-system paths onto a_2 objects reached through persisted tree permissions, and creates,
 * lists, moves, renames, deletes and opens streams on them through the content resolver, with some
 * calls going through MediaStoreHelper instead. getDocument finds the mounted storage for a path
 * and looks up that root's tree in treeDocs by the hash of the root path. If the tree is not
 * there, it scans the persisted write grants, and when nothing matches it schedules the permission
 * dialog and yields null. setTreeUri records granted trees in the DOC_TREE_URIS setting as
 * "hash:path" entries joined by "|", and getPathFromUri reads that setting back. permissionPending
 * is checked before a dialog is scheduled and is cleared when the dialog is dismissed.
 */
package com.fenbemex.resources;

import android.a.c.d.a_2;

import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.HashUtils;
import app.util.IntentUtils;
import app.util.PathUtils;
import app.util.SettingKeys;
import app.util.UriUtils;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.webkit.MimeTypeMap;

import com.fenbemex.AppImpl;
import com.fenbemex.activities.BaseActivity;
import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileio.DocumentOutputStream;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.provider.CloudService.ItemFilter;
import com.fenbemex.provider.FileSystemProvider;
import com.fenbemex.test.R;

import errors.DecodeException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public final class SafHelper {

	/**
	 * Tree roots keyed by javaHash of the storage root path; filled by setTreeUri and
	 * findGrantedDocument, and read first by getDocument.
	 */
	private static final SparseArray<a_2> treeDocs = new SparseArray<>();

	/**
	 * Set when a permission dialog is scheduled, cleared by resetPermissionFlag on dismiss or when
	 * the activity is already finishing.
	 */
	public static AtomicBoolean permissionPending = new AtomicBoolean();

	private static a_2 createDocument(a_2 treeDoc, String fileName) {
		String mimeType = "application/*";
		String ext = PathUtils.getExtension(fileName);
		if (!TextUtils.isEmpty(ext)) {
			String ext2mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext.toLowerCase());
			if (!TextUtils.isEmpty(ext2mime)) {
				mimeType = ext2mime;
			}
		}
		a_2 doc = treeDoc.a(mimeType, fileName);
		if (doc == null) {
			DebugLog.logErrorFormat("DOC", "CREATE_FILE", "Couldn't create doc!");
		} else {
			DebugLog.logErrorFormat("DOC", "CREATE_FILE", "file name: " + fileName + ", doc name: " + doc.b() + ", mimeType: " + mimeType);
		}
		return doc;
	}

	/**
	 * Returns the existing MediaStore uri for the path; only when there is none and forceMediaUri
	 * is true is a new media entry inserted, otherwise null may come back.
	 */
	private static Uri getDocumentUri(FileInfo fi, boolean forceMediaUri) {
		Uri u = MediaStoreHelper.pathToMediaUri(fi.path, fi.type);
		if (u != null || !forceMediaUri) {
			return u;
		}
		return MediaStoreHelper.insertMedia(fi);
	}

	/**
	 * findDocument creates the file when it is missing but its parent resolves, so opening a
	 * nonexistent path can create it; null when neither resolves.
	 */
	public static ParcelFileDescriptor openFileDescriptor(String path, String mode) throws FileNotFoundException {
		a_2 doc = findDocument(path);
		if (doc != null) {
			return CommonUtils.appContext.getContentResolver().openFileDescriptor(doc.a(), mode);
		}
		return null;
	}

	public static FileInfo fromFile(File f) {
		return MediaStoreHelper.canCreateDirViaMediaStore(f) ? FileSystemProvider.toFileInfo(f) : null;
	}

	/**
	 * The item, its current parent and the destination parent must all resolve, and doc.a must
	 * report true; the result pairs the destination path with the a_2 obtained before the move.
	 */
	public static FileInfo moveItem(File source, File dest) {
		a_2 doc = getDocument(source.getPath());
		a_2 src = getDocument(source.getParent());
		a_2 dst = getDocument(dest.getParent());
		if (doc == null || src == null || dst == null || !doc.a(src.a(), dst.a())) {
			return null;
		}
		return toItem(dest.getPath(), doc);
	}

	/**
	 * The returned path uses doc.b() read after the rename instead of the requested name, e.g.
	 * /s/a.txt renamed gives /s/ plus whatever doc.b() now reports.
	 */
	public static FileInfo renameItem(File source, String name) {
		a_2 doc = getDocument(source.getPath());
		if (doc == null || !doc.b(name)) {
			return null;
		}
		return toItem(source.getParent() + "/" + doc.b(), doc);
	}

	/**
	 * The child is looked up by name inside the resolved parent; null when either the parent or
	 * the child is missing.
	 */
	public static FileInfo findChild(String path) {
		String parPath = AppUtils.getParentPath(path);
		String name = PathUtils.getFileName(path);
		a_2 par = getDocument(parPath);
		if (par != null) {
			a_2 doc = par.a(name);
			if (doc != null) {
				return toItem(parPath + "/" + doc.b(), doc);
			}
		}
		return null;
	}

	/**
	 * An unresolvable directory throws DecodeException rather than returning null. Each entry is
	 * judged by the callback below, and the a_2 that dir.a returns becomes the result, or null.
	 */
	public static FileInfo listItems(final String path, final ItemFilter filter) throws DecodeException {
		a_2 dir = getDocument(path);
		if (dir == null) {
			throw new DecodeException();
		} else {
			final Storages.Storage storage = AppImpl.storages.getStorageForPath(path);
			a_2 file = dir.a(new a_2.a_3() {

				// Loaded lazily on the first remote item of this listing; if folderSizes returns
				// null, the call is repeated for each later remote item.
				Map<String, MediaStoreHelper.FolderSize> folderSizes = null;

				// name and info are overwritten on every callback invocation and hold only the
				// entry being judged.
				String name;

				FileInfo info;

				@Override
				public boolean a(a_2 f) {
					name = f.b();
					// The name test applies only when filter.accept() is true; otherwise every
					// entry reaches acceptItem.
					if (filter.accept() && !filter.acceptName(name, f.c())) {
						return false;
					}
					info = toItem(AppUtils.joinPath(path, name), f);
					info.extension = storage.path;
					if (info.remote && AppImpl.settings.isFolderSizeEnabled()) {
						if (folderSizes == null) {
							folderSizes = MediaStoreHelper.folderSizes(path);
						}
						if (folderSizes != null) {
							// Sizes are keyed by the item's name within the listed path.
							MediaStoreHelper.FolderSize fs = folderSizes.get(info.getName());
							if (fs != null) {
								info.cacheTime = fs.totalSize;
							}
						}
					}
					return filter.acceptItem(info);
				}
			});
			return file == null ? null : toItem(path + "/" + file.b(), file);
		}
	}

	/**
	 * Mode "wa" appends and "w" truncates. The wrapped stream's path is rebuilt from the parent
	 * and doc.b(), so a created document's reported name is used.
	 */
	public static DocumentOutputStream openOutputStream(String path, boolean append) throws FileNotFoundException {
		a_2 doc = findDocument(path);
		if (doc != null) {
			ContentResolver cr = CommonUtils.appContext.getContentResolver();
			OutputStream os = cr.openOutputStream(doc.a(), append ? "wa" : "w");
			if (os == null) {
				DebugLog.logDebugTag("DOC", "Output NULL!! >> " + path);
			}
			if (os != null) {
				return new DocumentOutputStream(os, AppUtils.joinPath(AppUtils.getParentPath(path), doc.b()));
			}
		}
		// Reached when either the document or the stream is null, so both cases log this line and
		// return null.
		DebugLog.logDebugTag("DOC", "Doc NULL!! >> " + path);
		return null;
	}

	@TargetApi(Build.VERSION_CODES.LOLLIPOP)
	private static InterruptedException showPermissionDialog(final Storages.Storage storage) {
		DebugLog.logInfoTag("DOC", "Show permission dialog.");
		final Activity context = AppImpl.getActivity();
		if (storage != null && !permissionPending.get() && !BaseActivity.permissionRequestPending && context != null) {
			permissionPending.set(true);
			try {
				context.runOnUiThread(new Runnable() {
					public void run() {
						// The assignment inside the call also stores the storage path in
						// SettingKeys.targetPath; the request code is the absolute value of that
						// path's javaHash.
						final int request = Math.abs(HashUtils.javaHash(SettingKeys.targetPath = storage.path));
						DebugLog.logDebugTag("DOC", "Request:" + request + ", Path:" + SettingKeys.targetPath);
						// No dialog will be shown to clear the flag on dismiss, so it is cleared
						// here.
						if (context.isFinishing()) {
							permissionPending.set(false);
							return;
						}
						// On API 24 and up, the storage folder name is compared with each volume's
						// UUID, and a match starts that volume's access intent, where null asks
						// for the whole volume, skipping the dialog.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
							String targetName = PathUtils.getFileName(storage.path);
							DebugLog.logDebugTag("DOC", "Nougat+ > " + targetName);
							StorageManager sm = (StorageManager) CommonUtils.appContext.getSystemService(Context.STORAGE_SERVICE);
							List<StorageVolume> svl = sm.getStorageVolumes();
							DebugLog.logDebugTag("DOC", "Volumes:" + svl.size());
							for (StorageVolume v : svl) {
								String vName = v.getUuid();
								DebugLog.logDebugTag("DOC", "V: " + vName);
								if (targetName.equals(vName)) {
									try {
										IntentUtils.startForResult(context, v.createAccessIntent(null), request);
										return;
									} catch (Throwable e) {
										// A failed start falls through to the dialog below.
										DebugLog.logErrorFormat("DOC", "START", PathUtils.getErrorMessage(e));
									}
								}
							}
						}
						// The message names OTG storage as USB plus its title, external as SD card
						// and anything else as internal storage, followed by the path.
						AlertDialog a = new AlertDialog(context, ResourceHelper
								.getText(R.string.attention), ResourceHelper.getString(
								R.string.lollipop_permission_msg,
								new Object[] { storage.type == Storages.Storage.TYPE_OTG ? ResourceHelper.getString(R.string.usb, new Object[] { " "
										+ storage.title }) : ResourceHelper.getText(storage.type == Storages.Storage.TYPE_EXTERNAL ? R.string.sd_card : R.string.internal_storage) ,
										storage.path }));
						// OK opens the tree picker under the same request code computed above.
						View.OnClickListener ls = new TreeRequestListener(context, request);
						a.okListener = ls;
						a.setOnDismissListener(PermissionDismissListener.INSTANCE);
						// A touch outside does not close the dialog, so it closes only through its
						// buttons or dismissal.
						a.setCanceledOnTouchOutside(false);
						a.setCancelTextRes(R.string.cancel).showForced();
					}
				});
			} catch (Exception ignored) {
			}
		}
		// Returned whether or not a dialog was scheduled; exceptions from runOnUiThread are
		// swallowed.
		return new InterruptedException();
	}

	/**
	 * Uses the existing MediaStore uri without inserting one, so a null uri may be passed on.
	 */
	public static InputStream openInputStream(FileInfo item) {
		return MediaStoreHelper.openMediaStream(getDocumentUri(item, false));
	}

	/**
	 * The javaHash of the uri string is compared with the hash before each entry's first colon;
	 * the matching entry's path is returned. An empty or missing setting, no match or any error
	 * gives "".
	 */
	public static String getPathFromUri(Uri treeUri) {
		DebugLog.logDebugTag("DOC", "PathFromUri: " + treeUri.toString());
		try {
			String threeUris = AppImpl.settings.getString("DOC_TREE_URIS");
			if (!TextUtils.isEmpty(threeUris)) {
				String h = String.valueOf(HashUtils.javaHash(treeUri.toString()));
				String[] ar = PathUtils.splitByPattern(threeUris, "\\|");
				for (String p : ar) {
					List<String> pp = AppUtils.splitString(p, ':', 0, 2);
					if (h.equals(pp.get(0))) {
						String path = pp.get(1);
						DebugLog.logDebugTag("DOC", "Path: " + path);
						return path;
					}
				}
			}
		} catch (Throwable e) {
			DebugLog.logErrorThrowable("DOC", "PathFromUri", e);
		}
		return "";
	}

	static final void resetPermissionFlag() {
		permissionPending.set(false);
	}

	/**
	 * SparseArray.put replaces any tree already cached under the same hash.
	 */
	private static void cacheTreeDoc(int pathHash, a_2 f) {
		treeDocs.put(pathHash, f);
	}

	/**
	 * A missing picker activity gets its own toast; any other failure shows its error message.
	 */
	static final void openTreePicker(Activity context, int requestCode) {
		try {
			IntentUtils.startForResult(context, new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE), requestCode);
		} catch (ActivityNotFoundException e) {
			DebugLog.logDebugTag("DOC", PathUtils.describeError(e));
			AppUtils.showToast(context, "The Android built-in file manager is disabled!");
		} catch (Throwable e) {
			DebugLog.logErrorFormat("DOC", "START", PathUtils.describeError(e));
			AppUtils.showToast(context, PathUtils.getErrorMessage(e));
		}
	}

	/**
	 * Items are built on the local file system with the hidden flag cleared; extraSize is filled
	 * only for non-remote items, and docUri keeps f.a() for later access.
	 */
	private static FileInfo toItem(String path, a_2 f) {
		FileInfo item = FileInfo.init(ArchiveResolver.localFs, path, f.c());
		item.setPermissions(f.f(), f.g());
		item.hiddenFlag = false;
		item.setSize(f.d());
		if (!item.remote) {
			item.extraSize = f.e();
		}
		item.docUri = f.a();
		return item;
	}

	/**
	 * Goes through MediaStore instead of the tree, inserting a media entry when none exists; any
	 * exception while opening, logged with the uri, returns null.
	 */
	public static OutputStream createOutputStream(String path, boolean append) {
		path = AppUtils.buildSafePath(path);
		File nef = new File(path);
		FileInfo nn = FileSystemProvider.toFileInfo(nef);

		Uri uri = getDocumentUri(nn, true);
		ContentResolver resolver = CommonUtils.appContext.getContentResolver();

		try {
			return resolver.openOutputStream(uri, append ? "wa" : "w");
		} catch (Exception ex) {
			DebugLog.logErrorTag("Create kitkat file ", ex + " > " + uri);
			return null;
		}
	}

	/**
	 * A failed persistable grant is only logged; the tree is still resolved and recorded.
	 */
	@TargetApi(Build.VERSION_CODES.KITKAT)
	public static void setTreeUri(String path, String treeUri) {
		try {
			Uri tree = UriUtils.parse(treeUri);

			try {
				DebugLog.logDebugTag("DOC", "Take persistable uri permission...");
				CommonUtils.appContext.getContentResolver().takePersistableUriPermission(tree,
						Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			} catch (Throwable e) {
				DebugLog.logWtfTag("DOC", "Couldn't take permission!");
			}

			a_2 treeDoc = a_2.b(CommonUtils.appContext, tree);
			if (treeDoc == null) {
				DebugLog.logWtfTag("DOC", "treeDoc null!!");
				return;
			}

			String threeUriHash = "" + HashUtils.hashUri(treeDoc.a());
			int max = 5;
			String threeUris = AppImpl.settings.getString("DOC_TREE_URIS");
			String uriResult = "";
			if (!TextUtils.isEmpty(threeUris)) {
				String[] ar = PathUtils.splitByPattern(threeUris, "\\|");
				// keep only the most recent entries
				int c = Math.max(0, ar.length - max - 1);

				for (int i = c; i < ar.length; i++) {
					String p = ar[i];
					List<String> pp = AppUtils.splitString(p, ':', 0, 2);
					String hash = pp.get(0);
					String pat = pp.get(1);
					// Entries sharing either the new hash or the path are dropped, so the new pair
					// replaces any old mapping for either and lands last.
					if (!threeUriHash.equals(hash) && !path.equals(pat)) {
						uriResult += p + "|";
					}
				}
			}
			uriResult += threeUriHash + ":" + path;
			AppImpl.settings.putString("DOC_TREE_URIS", uriResult);
			// getDocument looks trees up by the hash of the storage root path, so this entry is
			// found directly only when path is such a root.
			cacheTreeDoc(HashUtils.javaHash(path), treeDoc);
		} catch (Throwable e) {
			DebugLog.logErrorFormat("DOC", "SET_TREE_URI", PathUtils.getErrorMessage(e));
		}
	}

	/**
	 * Success is judged by the file no longer existing on disk after the MediaStore delete, not by
	 * that call's result.
	 */
	public static boolean deleteItem(FileInfo fi) {
		MediaStoreHelper.deleteMediaUri(getDocumentUri(fi, false));
		File f = new File(fi.path);
		return !f.exists();
	}

	public static boolean deleteDocument(String path) {
		// True only when d.h() returns true; an unresolved path or a false result gives false.
		a_2 d = getDocument(path);
		if (d == null) {
			DebugLog.logDebugTag("DOC", "DOC null!!");
			return false;
		} else {
			if (d.h()) {
				return true;
			}
			DebugLog.logDebugTag("DOC", "Not deleted!");
			return false;
		}
	}

	/**
	 * Unlike the output streams, a missing document is not created; null is returned instead.
	 */
	public static InputStream openStream(String path) throws FileNotFoundException {
		a_2 doc = getDocument(path);
		if (doc != null) {
			return CommonUtils.appContext.getContentResolver().openInputStream(doc.a());
		}
		return null;
	}

	public static FileInfo getItem(String path) {
		// Paths that hasStorage accepts are read from the file system directly; the rest go
		// through the tree.
		if (AppImpl.storages.hasStorage(path)) {
			return FileSystemProvider.createFileInfo(path);
		}

		a_2 doc = getDocument(path);
		if (doc != null) {
			return toItem(path, doc);
		}
		return null;
	}

	/**
	 * A folder is a document of the directory MIME type, made in its parent's tree.
	 */
	public static FileInfo makeDirectory(String path) {
		// The result path uses doc.b(), the name reported after creation, under the parent path.
		String parPath = AppUtils.getParentPath(path);
		a_2 par = getDocument(parPath);
		a_2 doc = par != null ? par.a(DocumentsContract.Document.MIME_TYPE_DIR, PathUtils.getFileName(path)) : null;
		return doc != null ? toItem(parPath + "/" + doc.b(), doc) : null;
	}

	// The names the file system provider uses for the calls above.
	public static boolean exists3(String path) {
		return exists(path);
	}

	public static ParcelFileDescriptor openFileDescriptor2(String path, String mode) throws FileNotFoundException {
		return openFileDescriptor(path, mode);
	}

	public static InputStream openInputStream2(FileInfo item) {
		return openInputStream(item);
	}

	public static DocumentOutputStream openOutputStream4(String path, boolean append) throws FileNotFoundException {
		return openOutputStream(path, append);
	}

	/**
	 * True exactly when getDocument resolves, so a storage without a granted tree also reports
	 * false and may schedule the permission dialog.
	 */
	public static boolean exists(String path) {

		a_2 doc = getDocument(path);
		if (doc != null) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * An existing document is returned as is; otherwise the last path segment is created in the
	 * parent, e.g. /s/d/new.txt creates new.txt in /s/d.
	 */
	private static a_2 findDocument(String path) {
		a_2 doc = getDocument(path);
		if (doc != null) {
			return doc;
		} else {
			DebugLog.logDebugTag("DOC", "Get parent");
			a_2 parent = getDocument(AppUtils.getParentPath(path));
			if (parent != null) {
				return createDocument(parent, PathUtils.getFileName(path));
			} else {
				DebugLog.logDebugTag("DOC", "Parent Doc NULL!! >> " + path);
			}
		}
		return null;
	}

	/**
	 * Any failure, including a missing storage or the permission exception, is logged and yields
	 * null. A child is returned only when one is found and its i() is true.
	 */
	private static a_2 getDocument(String path) {
		try {

			StringBuilder sb = new StringBuilder();
			Storages.Storage storage = AppImpl.storages.getMountedStorage(path);
			if (storage != null) {
				sb.append(storage.path);
			} else {
				DebugLog.logWtfTag("DOC", "The path doesn't belong to any storage: " + path);
				throw new Exception();
			}

			int pathHash = HashUtils.javaHash(sb.toString());
			a_2 treeDoc = treeDocs.get(pathHash);
			// On a cache miss, the persisted grants are scanned, and that scan may cache other
			// roots as well.
			if (treeDoc == null) {
				treeDoc = findGrantedDocument(sb.toString());
				if (treeDoc == null) {
					treeDocs.remove(pathHash);
					throw showPermissionDialog(storage);
				}
			}

			String storagePath = sb.toString();
			// A path no longer than its storage root is treated as the root and gets the tree
			// itself.
			if (path.length() == storagePath.length()) {
				DebugLog.logDebugTag("DOC", "Tree > " + treeDoc.a());
				return treeDoc;
			}

			// the child uri is the tree uri followed by the encoded relative path
			String suffix = path.substring(storagePath.length() + 1);
			suffix = UriUtils.encodePath(suffix);

			Uri child = UriUtils.parse(treeDoc.a() + suffix);
			a_2 childDoc = a_2.c(CommonUtils.appContext, child);

			if (childDoc != null && childDoc.i()) {
				return childDoc;
			}

		} catch (Exception e) {
			DebugLog.logWarnFormat("DOC", "EXISTS", PathUtils.describeError(e));
		}
		return null;
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private static a_2 findGrantedDocument(String path) {
		a_2 result = null;

		ContentResolver resolver = CommonUtils.appContext.getContentResolver();
		List<UriPermission> persistedUris = resolver.getPersistedUriPermissions();
		DebugLog.logDebugTag("DOC", "Granted permissions: " + persistedUris.size());

		for (UriPermission g : persistedUris) {
			// Read-only grants are skipped.
			if (g.isWritePermission()) {
				Uri uri = g.getUri();
				a_2 treeDoc = a_2.b(CommonUtils.appContext, uri);
				if (treeDoc != null) {
					String sUri = treeDoc.a().toString();
					String p = getPathFromUri(treeDoc.a());
					DebugLog.logDebugTag("DOC", "GrantedPath: " + p + " >> uri: " + sUri);
					// only trees granted on a volume root are cached
					if (!TextUtils.isEmpty(p) && sUri.endsWith("%3A")) {
						cacheTreeDoc(HashUtils.javaHash(p), treeDoc);
						if (path.equals(p)) {
							result = treeDoc;
						}
					} else {
						DebugLog.logWtfTag("DOC", "Couldn't get path from uri > " + sUri);
					}
				}
			}
		}

		return result;
	}
}
