/*
 * Turns a FileInfo into an Android intent and starts it, either for opening a file or for sharing
 * a set of files. Opening starts in handleSelectionOptions, which decides whether the file must
 * first be copied to a local File behind a progress dialog. prepareAndLaunch then resolves a URI
 * and, on the UI thread, calls launchFile or showOpenAsDialog. Both try a remembered handler from
 * the packages table and otherwise fall back to showAppChooser, and every path ends in
 * startIntentSafely. Sharing builds a SEND intent and reuses the same chooser, which swaps the app
 * locale and restores it when the dialog is dismissed.
 */
package com.fenbemex.resources;

import app.util.AndroidVersion;
import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.FileOpener;
import app.util.HashUtils;
import app.util.IntentUtils;
import app.util.MimeTypes;
import app.util.NameComparator;
import app.util.PathUtils;
import app.util.SettingKeys;
import app.util.SortPrefs;
import app.util.UriUtils;
import app.util.WorkerThread;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Parcelable;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextUtils;
import android.view.View;
import android.widget.CheckBox;

import com.fenbemex.AppImpl;
import com.fenbemex.ProgressDialogHelper;
import com.fenbemex.ProgressListener;
import com.fenbemex.activities.BrowseActivity;
import com.fenbemex.activities.CopyActivity;
import com.fenbemex.activities.ExploreActivity;
import com.fenbemex.activities.FenbemexActivity;
import com.fenbemex.activities.ShortcutActivity;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.dialog.ListDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.ArchiveContainer;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.provider.CloudService;
import com.fenbemex.stream.server.StreamServer;
import com.fenbemex.test.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public final class IntentHelper {

	/**
	 * Builds the intent that every open path starts, using the caller's action and setting data
	 * and type through IntentUtils.setUriData. Extras carry the real path, query id, size and
	 * selection count. The selected list itself goes into the static SettingKeys.selectedItems, so
	 * each call replaces what an earlier call stored there.
	 */
	static Intent buildIntent(FileInfo sf, Uri myUri, String ACTION, String mime, ArrayList<String> list, List<FileInfo> selected) {
		final Intent i = new Intent();
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.setAction(ACTION);
		IntentUtils.setUriData(i, null, myUri, mime);
		i.putExtra("real_path", sf.path);
		i.putExtra("real_id", sf.query);

		i.putExtra("orig_size", sf.extraSize);

		// tab_index is added only when the current activity is a BrowseActivity and the item has
		// type code 262144 or 524288, or its path is registered in ArchiveResolver.archiveTypes.
		if ((AppImpl.getCurrentActivity() instanceof BrowseActivity) && (sf.type == 262144 || sf.type == 524288 || ArchiveResolver.archiveTypes.containsKey(sf.path)))
			i.putExtra("tab_index", true);

		i.putExtra("current_folder", selected != null ? selected.size() : 0);
		SettingKeys.selectedItems = selected;

		// apk files only get the mime re-applied to the existing data and receive no task flags.
		if ("apk".equalsIgnoreCase(sf.extension))
			i.setDataAndType(i.getData(), mime);

		else if ((sf.type == 16384) || (sf.type == 32768) || (sf.type == 65536)) {
			// Type codes 16384, 32768 and 65536 are the same codes isMediaFile accepts. They start
			// in a new task, and their document URI replaces the data when one is present.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			if (sf.docUri != null)
				IntentUtils.setUriData(i, null, sf.docUri, mime);
		} else if (sf.directory || !MimeTypes.isDocument(sf.extension))
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		else {
			// Reached for non-directory items that MimeTypes.isDocument accepts. The modify extra
			// makes startIntentSafely start the activity for a result instead of plainly.
			i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("modify", true);
		}
		// Search and replace settings are copied only when sortOrder has non-null matches.
		if (sf.sortOrder != null && sf.sortOrder.matches != null) {
			i.putExtra("search_word", sf.sortOrder.query);
			i.putExtra("replace_word", sf.sortOrder.term);
			i.putExtra("match_word", sf.sortOrder.wordsOnly);
			i.putExtra("regex_word", sf.sortOrder.regex);
		}
		// An empty or null list adds no extra, so receivers only see mix.intent.uris when there is
		// at least one entry.
		if ((list != null) && (list.size() > 0)) {
			i.putStringArrayListExtra("mix.intent.uris", list);
		}
		// ATTACH_DATA receivers get the resolved type as an extra as well.
		if (Intent.ACTION_ATTACH_DATA.equals(ACTION))
			i.putExtra("mimeType", i.getType());
		return i;
	}

	/**
	 * Converts each item's path to a URI. An empty set throws, and sendViaBluetooth turns that
	 * into a failure toast. One URI gives ACTION_SEND and two or more give ACTION_SEND_MULTIPLE.
	 */
	private static Intent buildShareIntent(Set<FileInfo> items, boolean shareText) throws Exception {
		ArrayList<Uri> uris = new ArrayList<Uri>();
		FileInfo lastItem = null;
		for (FileInfo i : items) {
			lastItem = i;
			uris.add(UriUtils.parseUri(UriUtils.toUriString(i.path)));
		}
		if (uris.size() <= 0)
			throw new Exception();

		boolean mss = uris.size() > 1;
		Intent sendIntent = new Intent(!mss ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE);

		if (shareText) {
			sendIntent.setType("text/plain");
			sendIntent.putExtra(Intent.EXTRA_SUBJECT, ResourceHelper.getText(R.string.share));
			String body = "";
			// In text mode the URIs are joined into the body. With several items each URI is
			// followed by a newline, and with one item the body is just that URI.
			for (int i = 0; i < uris.size(); i++)
				body += uris.get(i) + (mss ? "\n" : "");
			sendIntent.putExtra(Intent.EXTRA_TEXT, body);
		} else {
			if (mss) {
				sendIntent.setType("*/*");
				IntentUtils.addStreamUris(sendIntent, uris);
			} else {
				sendIntent.setType(lastItem.directory ? getMimeType(lastItem) : "*/*");
				Uri fileUri = uris.get(0);
				if (fileUri != null)
					sendIntent.putExtra("mix_stream_uri", fileUri);
				sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
			}
		}
		// ClipData is attached only on SDK 16 and later.
		if (AndroidVersion.atLeastSdk16()) {
			IntentUtils.setClipData(sendIntent, null, uris);
		}
		return sendIntent;
	}

	/**
	 * Returns the activity class names pinned for this mime and extension. showAppChooser compares
	 * these names with each resolved activity's name.
	 */
	static List<String> getPreferredPackages(String mime, String ext) {
		return AppImpl.uriDatabase.trimPackages(mime, ext);
	}

	/**
	 * Runs ShareRunnable on a WorkerThread so the open work does not block the caller's thread.
	 */
	public static void openFileAsync(final Activity activity, final FileInfo sf) {
		new WorkerThread(new ShareRunnable(sf, activity)).start();
	}

	/**
	 * Does nothing unless finish is true, and even then only these three activity types are
	 * finished.
	 */
	static void finishIfFileManager(Activity activity, boolean finish) {
		if (!finish) {
			return;
		}

		if (activity instanceof ExploreActivity || activity instanceof CopyActivity || activity instanceof ShortcutActivity) {
			activity.finish();
		}
	}

	/**
	 * Lists every activity matching the intent. Pinned activities are placed first, then the
	 * Bluetooth fallback, then the app's own activities, then all others. With no candidates it
	 * falls back to showOpenAsDialog. Clicking an entry starts the intent, optionally remembering
	 * the choice; long-clicking offers pin/unpin and app settings.
	 */
	static void showAppChooser(final Activity activity, final boolean finishPath, final Intent intent,
							   final FileInfo sf, final String packageExt, final Uri myUri, ResolveInfo bMatch, int title,
							   final ArrayList<String> uris, String mimeType, boolean subs, final List<FileInfo> currents, final boolean showToastAsNoItem) {
		// The previous locale is kept so LocaleRestoreListener can put it back when the dialog is
		// dismissed.
		Locale appLocale = ResourceHelper.swapAppLocale(ResourceHelper.currentLocale);

		final List<ListItem> items = new ArrayList<ListItem>();

		List<ResolveInfo> apps = PackageHelper.queryActivities(intent, 0);
		List<ListItem> mixItems = new ArrayList<ListItem>();

		String extension = sf != null ? sf.extension : "null";

		List<String> prePackages = getPreferredPackages(mimeType, extension);
		Map<String, ResolveInfo> preResolves = new HashMap<String, ResolveInfo>();
		// c is the list item id. It starts at 10 and rises for ordinary items. Own-app items take
		// the current value without raising it, so their ids can repeat.
		int c = 10;
		boolean cExists = false;
		// Labels are loaded and the lists sorted only with at least two CPUs on SDK 21 or later.
		// Otherwise labels stay null and query order is kept.
		boolean loadExtraIcons = CommonUtils.cpuCount >= 2 && AndroidVersion.atLeastSdk21();
		for (ResolveInfo info : apps) {
			CharSequence label = loadExtraIcons ? PackageHelper.getResolveLabel(info) : null;
			if (info.activityInfo != null) {
				if (info.activityInfo.name != null) {
					// Pinned activities are held back to be re-added at the top, and the app's own
					// activities are collected separately. Both skip the ordinary list.
					if (prePackages.contains(info.activityInfo.name)) {
						preResolves.put(info.activityInfo.name, info);
						continue;
					}
					if (info.activityInfo.name.startsWith("com.fenbemex")) {
						mixItems.add(new ListItem(c, null, label, null, new Object[]{info}, 0));
						continue;
					}
				}
				// Records whether the query already returned the system Bluetooth launcher, so
				// bMatch is not added a second time.
				if (!cExists && "com.android.bluetooth.opp.BluetoothOppLauncherActivity".equals(info.activityInfo.name)) {
					cExists = true;
				}
			}
			ListItem li = new ListItem(c, null, label, null, new Object[]{info}, 0);
			items.add(li);
			++c;
		}

		if (loadExtraIcons) {
			NameComparator sorter = new NameComparator();
			sorter.sortSettings = new SortPrefs.SortOptions(0);
			Collections.sort(items, sorter);

			sorter = new NameComparator();
			sorter.sortSettings = new SortPrefs.SortOptions(1);
			Collections.sort(mixItems, sorter);
		}

		// Each own-app item is inserted at index 0, so they sit above the ordinary items in
		// reverse of their sorted order.
		for (ListItem li2 : mixItems) {
			++c;
			items.add(0, li2);
		}

		if (!cExists && bMatch != null) {
			items.add(0, new ListItem(c++, null, null, null, new Object[]{bMatch}, 0));
		}

		// Pinned names are visited in order and each is inserted at index 0, so the last one in
		// prePackages ends up topmost. Names the query did not return are skipped.
		for (String p : prePackages) {
			ResolveInfo pinfo = preResolves.get(p);
			if (pinfo != null) {
				items.add(0, new ListItem(c++, null, null, null, new Object[]{pinfo}, 0));
			}
		}

		// noPacks is passed as true so the open-as dialog skips the remembered-handler lookup.
		if (items.size() <= 0) {
			showOpenAsDialog(activity, finishPath, sf, true, myUri, uris, mimeType, subs, currents, showToastAsNoItem);
			return;
		}
		final ListDialog ad = new ListDialog(activity, ResourceHelper.getText(title), null);
		Editable edit = Editable.Factory.getInstance().newEditable("");
		CharSequence appInfo = "";
		// For apk files the message shows package details read from the path behind myUri.
		boolean appAsset = sf != null && "apk".equalsIgnoreCase(sf.extension);
		if (appAsset) {
			appInfo = PackageHelper.buildInfoText(activity, UriUtils.uriToPath(myUri), false, true);
		} else if (items.size() <= 0) {
			appInfo = ResourceHelper.getText(R.string.no_item);
		}
		edit.append(appInfo);
		ad.setMessage(edit, true);
		ad.setList(items, new ListDialog.ItemListener() {

			@Override
			public void onItemClicked(View v, int which) {
				// Slot 0 of every item's data holds its ResolveInfo, for both ordinary and pinned
				// entries.
				ActivityInfo activityInfo = ((ResolveInfo) items.get(which).getData(0)).activityInfo;
				if (activityInfo == null) {
					DebugLog.logErrorTag("IntentHelper", "Null activity info!");
					AppUtils.showToast(activity, R.string.failed);
					return;
				}

				intent.setClassName(activityInfo.packageName, activityInfo.name);

				if (sf != null) {
					// The checkbox is found relative to the clicked view. The key is the
					// lowercased resolveUser string, a colon and the javaHash of the mime. An
					// update is tried first and a row is inserted only when none matched, which
					// keeps one remembered row per key.
					CheckBox cb = (CheckBox) FormDialog.findViewFromGrandparent(v, R.string.remember);
					if (cb != null && cb.isChecked()) {
						String key = UriDatabase.resolveUser(sf, packageExt).toLowerCase() + ":" + HashUtils.javaHash(mimeType);
						ContentValues values = UriDatabase.packageValues(key, activityInfo.packageName, activityInfo.name);
						if (UriDatabase.database.update("packages", values, "extension=?", new String[]{key}) == 0) {
							UriDatabase.database.insert("packages", null, values);
						}
					}
				}
				startIntentSafely(activity, finishPath, intent, sf, showToastAsNoItem);
			}

			@Override
			public boolean onItemLongClicked(int which) {
				final ResolveInfo ri = (ResolveInfo) items.get(which).getData(0);
				ActivityInfo activityInfo = ri.activityInfo;
				if (activityInfo == null || activityInfo.packageName == null || activityInfo.name == null) {
					DebugLog.logErrorTag("IntentHelper", "Null name or activity info!");
					AppUtils.showToast(activity, R.string.failed);
					return false;
				}

				// Pinned state is read again from the database on every long click rather than
				// cached from when the list was built.
				final boolean pinned = getPreferredPackages(mimeType, extension).contains(activityInfo.name);

				final ListDialog parentDialog = ad;
				final int dPosition = which;
				final String mimeType2 = mimeType;
				final String extension2 = extension;

				List<ListItem> contextMenu = new ArrayList<ListItem>();
				contextMenu.add(new ListItem(0, null, ResourceHelper.getText(pinned ? R.string.unpin : R.string.pin)));
				contextMenu.add(new ListItem(1, null, ResourceHelper.getText(R.string.app_info)));
				String appClassName = PackageHelper.getClassName(activityInfo, true);
				ListDialog dialog = new ListDialog(activity, PackageHelper.getActivityLabel(activityInfo) + "", "\n" + appClassName);
				dialog.setList(contextMenu, new ListDialog.ItemListener() {

					@Override
					public void onItemClicked(View v, int which) {
						switch (which) {
							case 0:
								if (!pinned) {
									// each pin gets its own row, keyed with a timestamp suffix
									String key = extension2.toLowerCase() + ":" + HashUtils.javaHash(mimeType2) + "-" + System.currentTimeMillis();
									ContentValues values = UriDatabase.packageValues(key, activityInfo.packageName, activityInfo.name);
									UriDatabase.database.insert("packages", null, values);
									// The pinned activity moves to the top of the open list: it is
									// removed at its position and re-added at index 0 with id 0.
									parentDialog.removeItem(dPosition);
									parentDialog.listView.getInputAdapter().items.add(0, new ListItem(0, null, null, null, new Object[]{ri}, 0));
									parentDialog.notifyItemsChanged();
								} else {
									// Unpinning deletes every row whose key starts with ext:hash-
									// and whose class name matches, covering all timestamped pin
									// rows. The open list is not reordered.
									String key = extension2.toLowerCase() + ":" + HashUtils.javaHash(mimeType2) + "-";
									UriDatabase.database.delete("packages", "extension GLOB ? AND classname=?", new String[]{key + "*", activityInfo.name});
								}
								break;
							case 1:
								try {
									PackageHelper.openAppSettings(activity, activityInfo.packageName);
								} catch (Exception e) {
									DebugLog.logErrorFormat("IntentHelper", "PIN", PathUtils.getErrorMessage(e));
									AppUtils.showToast(activity, R.string.failed);
								}
								break;
						}
					}
				}, true);
				dialog.setCancelable(false);
				dialog.showForced();
				return true;
			}
		}, false);
		// The same flag object is handed to both the dismiss listener and the OK listener.
		final AtomicBoolean canceled = new AtomicBoolean(true);

		ad.setOnDismissListener(new LocaleRestoreListener(appLocale, canceled, activity, finishPath));

		if (sf != null) {
			// The remember checkbox is added only when a file is being opened and subs is true.
			if (items.size() > 0 && subs) {
				ad.addCheckBoxWithMarginRes(R.string.remember, SizeUtils.paddingTotal);
			}

			// Only file opens get the OK listener and the Open as title. Without a file, as when
			// sharing, the dialog cannot be cancelled.
			ad.okListener = new DialogDismissClickListener(canceled, ad, activity, finishPath, sf, myUri, uris, mimeType, subs, currents, showToastAsNoItem);
			ad.setTitle(ResourceHelper.getText(R.string.open_as) + "…");
		} else {
			ad.setCancelable(false);
		}
		ad.show();
	}

	/**
	 * Starts directly when a remembered component still resolves, or when exactly one default
	 * activity matches. Otherwise it shows the chooser. noPacks skips both checks and always shows
	 * the chooser.
	 */
	public static void launchFile(final Activity activity, final boolean finishPath, final FileInfo sf, String mimeType, boolean noPacks, Uri myUri,
								  final ArrayList<String> uris, String comic, boolean remember, List<FileInfo> currents, boolean showToastAsNoItem) {
		final Intent intent = buildIntent(sf, myUri, comic, mimeType, uris, currents);

		boolean started = false;

		if (!noPacks) {
			String[] vals = AppImpl.uriDatabase.queryPackage(comic, sf, null);
			if (vals != null) {
				intent.setClassName(vals[0], vals[1]);
				// A remembered handler is used only if it still resolves. Otherwise started stays
				// false and the chooser is shown.
				if (PackageHelper.queryActivities(intent, 0).size() > 0) {
					started = true;
				}
			} else {
				List<ResolveInfo> apps = PackageHelper.queryActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
				// Zero or several default matches both fall through to the chooser.
				if (apps.size() == 1) {
					ActivityInfo activityInfo = apps.get(0).activityInfo;
					if (activityInfo != null) {
						started = true;
						intent.setClassName(activityInfo.packageName, activityInfo.name);
					}
				}
			}
		}

		if (started) {
			startIntentSafely(activity, finishPath, intent, sf, showToastAsNoItem);
		} else {
			showAppChooser(activity, finishPath, intent, sf, null, myUri, null, R.string.open_with, uris, comic, remember, currents, showToastAsNoItem);
		}
	}

	/**
	 * Tries the remembered handler first unless noPacks is set. Otherwise it lets the user pick a
	 * generic category (text, image, audio, video or archive) and builds the intent for that mime.
	 */
	static void showOpenAsDialog(final Activity activity, final boolean finishPath, final FileInfo sf, boolean noPacks, Uri myUri,
								 final ArrayList<String> uris, final String comic, final boolean remember, final List<FileInfo> currents, final boolean showToastAsNoItem) {
		if (!noPacks) {
			String[] vals = AppImpl.uriDatabase.queryPackage(comic, sf, null);
			if (vals != null) {
				final Intent intent = buildIntent(sf, myUri, comic, getMimeType(sf), uris, currents);
				intent.setClassName(vals[0], vals[1]);
				if (PackageHelper.queryActivities(intent, 0).size() > 0) {
					startIntentSafely(activity, finishPath, intent, sf, showToastAsNoItem);
					return;
				}
			}
		}

		final List<ListItem> ods = new ArrayList<ListItem>();
		ods.add(new ListItem(0, AppImpl.iconProvider.getExtensionIcon("txt", true), ResourceHelper.getText(R.string.text)));
		ods.add(new ListItem(1, AppImpl.iconProvider.getExtensionIcon("png", true), ResourceHelper.getText(R.string.media_image)));
		ods.add(new ListItem(2, AppImpl.iconProvider.getExtensionIcon("mp3", true), ResourceHelper.getText(R.string.media_audio)));
		ods.add(new ListItem(3, AppImpl.iconProvider.getExtensionIcon("mpg", true), ResourceHelper.getText(R.string.media_video)));
		ods.add(new ListItem(4, AppImpl.iconProvider.getExtensionIcon("zip", true), ResourceHelper.getText(R.string.media_archive)));

		final AtomicBoolean canceled = new AtomicBoolean(true);
		final ListDialog ad = new ListDialog(activity, ResourceHelper.getText(R.string.open_as), null);
		ad.setList(ods, new ListDialog.ItemListener() {

			@Override
			public void onItemClicked(View v, int which) {
				String mime;

				switch (which) {
					case 1:
						mime = "image/*";
						break;
					case 2:
						mime = "audio/*";
						break;
					case 3:
						mime = "video/*";
						break;
					case 4:
						// The archive choice keeps the file's own mime for type 262144 and uses
						// application/zip otherwise. A file with no extension is registered in
						// archiveTypes, which later makes buildIntent add tab_index.
						mime = sf.type == 262144 ? sf.getMimeType() : "application/zip";
						if (sf.extension.length() <= 0) {
							ArchiveResolver.archiveTypes.put(sf.path, null);
						}
						break;
					default:
						mime = "text/plain";
						break;
				}
				// The flag is cleared before dismiss so DismissCallback sees that a category was
				// picked.
				canceled.set(false);
				ad.dismiss();

				String lastMime = MimeTypes.getExtension(mime);

				// Remembered handlers for a category are stored under "*" plus the extension
				// MimeTypes gives for the chosen mime.
				String packageExt = "*" + lastMime;
				final String[] vals = AppImpl.uriDatabase.queryPackage(comic, sf, packageExt);
				if (vals != null) {
					String fmMime = getMimeType(sf);
					if (mime.equals(fmMime) || "*/*".equals(fmMime)) {
						final Intent intent = buildIntent(sf, myUri, comic, fmMime, uris, currents);
						intent.setClassName(vals[0], vals[1]);
						if (PackageHelper.queryActivities(intent, 0).size() > 0) {
							startIntentSafely(activity, finishPath, intent, sf, showToastAsNoItem);
							return;
						}
					}
				}
				final Intent intent = buildIntent(sf, myUri, comic, mime, uris, currents);
				showAppChooser(activity, finishPath, intent, sf, packageExt, myUri, null, R.string.open_with, uris, comic, remember, currents, showToastAsNoItem);
			}
		}, true);
		ad.setTitle(ResourceHelper.getText(R.string.open_with) + "…");
		ad.okListener = new OpenWithClickListener(canceled, ad, sf, myUri, comic, uris, currents, activity, finishPath, remember, showToastAsNoItem);
		ad.setOnDismissListener(new DismissCallback(canceled, activity, finishPath));
		ad.show();
	}

	/**
	 * Same as handleSelectionOptions with showToastAsNoItem false.
	 */
	public static void handleSelection(final Activity activity, final boolean finishPath, final Set<FileInfo> items, final FileInfo sf, boolean noPacks, boolean showDialog, String comic, boolean remember, List<FileInfo> currents) {
		handleSelectionOptions(activity, finishPath, items, sf, noPacks, showDialog, comic, remember, currents, false);
	}

	public static void handleSelectionOptions(final Activity activity, final boolean finishPath, final Set<FileInfo> items, final FileInfo sf, boolean noPacks, boolean showDialog, String comic, boolean remember, List<FileInfo> currents, boolean showToastAsNoItem) {

		final boolean insideArchive;
		final boolean archiveOperation;
		final boolean archiveItem;
		final boolean strictStream;
		final CloudService ssf = sf.provider;
		// Example: an ArchiveContainer provider makes archiveOperation true, so archiveItem is
		// false and strictStream is true. A non-directory media file on another provider gives
		// archiveItem true and strictStream false. A directory on a provider without version or
		// search support gives both false and is handled directly.
		insideArchive = ssf.supportsVersions() || ssf.supportsSearch();
		archiveOperation = ssf instanceof ArchiveContainer;
		archiveItem = !archiveOperation && (!sf.directory || insideArchive) && isMediaFile(sf);
		strictStream = archiveOperation || ((!sf.directory || insideArchive) && !archiveItem);
		if (!strictStream) {
			prepareAndLaunch(activity, finishPath, items, sf, noPacks, showDialog, false, archiveItem, comic, remember, currents, showToastAsNoItem, null);
		} else {
			// The strict path, which may copy the file locally, runs behind a cancellable progress
			// dialog through DeferredProgressTask.
			ProgressDialogHelper.showProgressDialog(activity, true, true, new DeferredProgressTask(activity, finishPath, items, sf, noPacks, showDialog, comic, remember, currents, showToastAsNoItem));
		}
	}

	/**
	 * May run off the UI thread. It only resolves a URI and the URI list, and every dialog, launch
	 * or toast is posted through runOnUiThread.
	 */
	static void prepareAndLaunch(final Activity activity, final boolean finishPath, final Set<FileInfo> items, final FileInfo sf, boolean noPacks, boolean showDialog, final boolean strictStream, final boolean archiveItem, final String comic, final boolean remember, final List<FileInfo> currents, final boolean showToastAsNoItem, final ProgressListener progressListener) {
		String mimeType = null;
		Uri myUri = null;
		final ArrayList<String> uris = new ArrayList<String>();

		try {
			if (strictStream) {
				// A cancelled progress dialog returns silently, and a null file shows a failure
				// toast. Only a real local File becomes a file URI.
				final File f = sf.toFile(progressListener);
				if (ProgressDialogHelper.isCancelled()) {
					return;
				} else if (f == null) {
					activity.runOnUiThread(new OperationFailedToast(activity));
					return;
				}
				myUri = Uri.fromFile(f);
			} else {
				String uri = UriUtils.toUriString(sf.path);
				// Media items are served through a StreamServer URI, and the original path URI is
				// kept in the list.
				if (archiveItem) {
					myUri = StreamServer.getInstance().getUri(sf);
					uris.add(uri);
				} else {
					myUri = UriUtils.parseUri(uri);
				}

				// With several items the list is replaced by the URIs of all of them. The HashSet
				// drops duplicates and loses order, and this happens only on the non-strict path.
				if (items.size() > 1) {
					uris.clear();
					Set<String> uris2 = new HashSet<String>();
					for (FileInfo item : items) {
						uris2.add(UriUtils.toUriString(item.path));
					}
					uris.addAll(uris2);
				}
			}

			if (!showDialog) {
				mimeType = getMimeType(sf);
				if (!"*/*".equals(mimeType)) {
					final Uri nMyUri = myUri;
					final String sMime = mimeType;
					activity.runOnUiThread(() -> launchFile(activity, finishPath, sf, sMime, noPacks, nMyUri, uris, comic, remember, currents, showToastAsNoItem));
					return;
				}
			}
			final Uri nMyUri = myUri;
			final String sExt = comic;

			activity.runOnUiThread(() -> showOpenAsDialog(activity, finishPath, sf, noPacks, nMyUri, uris, sExt, remember, currents, showToastAsNoItem));

		} catch (final InterruptedException e) {
			activity.runOnUiThread(new OperationAbortedRunnable(activity, finishPath));
		} catch (final Exception e) {
			activity.runOnUiThread(new ErrorToastRunnable(activity, e, finishPath));
		}
	}

	/**
	 * Works only when the intent has data and the path is local, network or LAN. For one video
	 * player package prefix it collects subtitle files from the parent folder, caches copies and
	 * passes their URIs and names as extras. Errors are logged and swallowed, so the launch still
	 * goes ahead.
	 */
	private static boolean addSubtitles(Intent i, String packageName, FileInfo sf) {
		try {
			if (i.getData() == null || !(Storages.isLocalOrNetwork(sf.path) || Storages.isLanHost(sf.path))) {
				return false;
			}
			if (packageName.startsWith("com.mxtech.videoplayer")) {
				final List<Uri> subs = new ArrayList<Uri>();
				final List<String> names = new ArrayList<String>();

				final String displayPath = sf.getDisplayPath();

				sf.provider.findItem(sf.getParentPath(), new CloudService.ItemFilter() {
					@Override
					public boolean acceptItem(FileInfo subFile) {
						if (StreamServer.subtitleExtensions.contains(subFile.extension.toLowerCase())) {
							// A sibling qualifies when its extension is in subtitleExtensions and
							// its name starts with the display path followed by a dot. The filter
							// gathers these itself and returns false for each item.
							if (subFile.getName().startsWith(displayPath + ".")) {
								final File cacheFile = subFile.toFileWithSuffix(null, null);
								if (cacheFile != null) {
									subs.add(UriUtils.toUri(cacheFile.getPath()));
									names.add(cacheFile.getName());
								} else {
									DebugLog.logDebugTag("IntentHelper", "MX, couldn't write to temp > " + subFile.path);
								}
							}
						}
						return false;
					}
				});

				if (subs.size() > 0) {
					Parcelable[] subsPar = CommonUtils.toParcelableArray(subs);
					i.putExtra("subs", subsPar);
					i.putExtra("subs.enable", subsPar);
					i.putExtra("subs.name", names.toArray(new String[names.size()]));
				}
			}
		} catch (Throwable e) {
			DebugLog.logErrorException("IntentHelper", e);
		}
		return false;
	}

	/**
	 * Returns true for these cases: type 16384 other than raw images, types 32768 and 65536,
	 * ebooks other than pdf, and comics, but comics only on providers that support trash.
	 */
	public static boolean isMediaFile(FileInfo sf) {
		return (sf.type == 16384 && !MimeTypes.isRawImage(sf.extension))
				|| sf.type == 32768
				|| sf.type == 65536
				|| (!"pdf".equalsIgnoreCase(sf.extension) && MimeTypes.isEbook(sf.extension))
				|| (sf.provider.supportsTrash() && MimeTypes.isComic(sf.extension));
	}

	/**
	 * Looks up the system Bluetooth OPP launcher directly so it can be offered as a fallback
	 * entry; lookup failures leave bMatch null. A true result only means the chooser was shown,
	 * and any failure posts a toast and returns false.
	 */
	public static boolean sendViaBluetooth(Set<FileInfo> items, Activity context, String ext, boolean text) {
		ResolveInfo bMatch = null;
		try {
			ComponentName bName = new ComponentName("com.android.bluetooth", "com.android.bluetooth.opp.BluetoothOppLauncherActivity");
			PackageManager pm = AppImpl.getAppPackageManager();
			ActivityInfo info = pm.getActivityInfo(bName, 0);
			if (null != info) {
				bMatch = new ResolveInfo();
				bMatch.activityInfo = info;
			}
		} catch (Exception ignored) {
		}

		try {
			Intent i = buildShareIntent(items, text);
			// No file is passed, so the chooser gets no remember box or OK button and cannot be
			// cancelled. ext is used as the mime for the pinned lookup, with "null" as the
			// extension.
			showAppChooser(context, false, i, null, null, null, bMatch, R.string.share, null, ext, true, null, false);
			return true;
		} catch (Exception e) {
			DebugLog.logErrorThrowable("IntentHelper", "BSF", e);
		}
		context.runOnUiThread(new FailedToastRunnable(context));
		return false;
	}

	static String getMimeType(FileInfo sf) {
		String mime = sf.getMimeType();
		return mime != null ? mime : "*/*";
	}

	/**
	 * Finishes the calling activity first when asked to, then adds subtitles and picks how to
	 * start the intent. Own-app targets get special handling, modify intents start for result 112,
	 * and installer intents go through the installer path. Any failure is logged and shown as a
	 * failed toast.
	 */
	private static void startIntentSafely(Activity activity, boolean finishPath, Intent i, FileInfo sf, boolean showToastAsNoItem) {
		finishIfFileManager(activity, finishPath);
		try {
			ComponentName cm = i.getComponent();
			// With no explicit component the package name is empty, so every prefix check below
			// fails and the intent is started plainly.
			String packageName = cm != null ? cm.getPackageName() : "";

			addSubtitles(i, packageName, sf);
			if (!TextUtils.isEmpty(packageName)) {
				DebugLog.logDebugFormat("IntentHelper", "START", packageName);
			}

			boolean fenbemex = packageName.startsWith("com.fenbemex");
			if (fenbemex) {
				// For an own-app target, certificates are opened directly with FileOpener. When
				// showToastAsNoItem is set, a no_item toast is shown and nothing is started.
				if ((sf != null) && MimeTypes.isCertificate(sf.extension)) {
					FileOpener.openFile(activity, null, sf);
					return;
				} else if (showToastAsNoItem) {
					AppUtils.cancelToast();
					AppUtils.showToast(activity, R.string.no_item);
					return;
				}
				i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			}
			if (!fenbemex && i.getBooleanExtra("modify", false)) {
				// The intent is stored in the static pendingIntent before starting for request
				// code 112.
				FenbemexActivity.pendingIntent = i;
				IntentUtils.startActivityForResult(activity, i, 112);
			} else if (packageName.startsWith("com.android.packageinstaller")) {
				try {
					// On Android O and later, without permission to install packages, the intent
					// is replaced by this app's unknown-sources settings screen, which
					// startInstallerIntent then receives.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && AndroidVersion.atLeastSdk26() && !AppImpl.getAppPackageManager().canRequestPackageInstalls()) {
						i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES).setData(Uri.parse(String.format("package:%s", activity.getPackageName())));
					}
				} catch (Throwable e) {
					DebugLog.logErrorTag("IntentHelper", PathUtils.describeError(e));
				}
				IntentUtils.startInstallerIntent(activity, i);
			} else {
				IntentUtils.startIntent(activity, i);
			}
		} catch (Throwable t) {
			DebugLog.logErrorThrowable("IntentHelper", "OI", t);
			AppUtils.postToast(ResourceHelper.getText(R.string.failed));
		}
	}
}
