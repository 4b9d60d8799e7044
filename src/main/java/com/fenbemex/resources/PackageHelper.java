/*
 * Wraps Android package-manager lookups for installed apps and APK archives: finding PackageInfo
 * and ApplicationInfo, loading labels and icons with fallbacks, naming APK backups, building a
 * clickable info text for an APK, and installing or removing apps through a root shell or system
 * intents. Most lookups go through AppImpl.pm() and turn any failure into null or an empty result
 * instead of throwing. Static state is shared between calls: a cached signature hash, this app's
 * version name and code, a set of installed package names and a lazily built date format, none of
 * which this class ever resets. installOrRemoveApp tries the root path first and falls back to
 * system intents when that fails.
 */
package com.fenbemex.resources;

import app.util.AndroidVersion;
import app.util.AppUtils;
import app.util.SettingKeys;
import app.util.ColorSpan;
import app.util.DebugLog;
import app.util.HashUtils;
import app.util.ImageUtils;
import app.util.IntentUtils;
import app.util.CommonUtils;
import app.util.MimeTypes;
import app.util.StreamUtils;
import app.util.PathUtils;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;

import com.fenbemex.AppImpl;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileio.ContentRequest;
import com.fenbemex.provider.FileOperations;
import com.fenbemex.provider.FileSystemProvider;
import com.fenbemex.provider.CloudService;
import com.fenbemex.test.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public final class PackageHelper {

	/**
	 * installApk returns whatever this holds once its intent has been started; nothing in this
	 * class assigns it.
	 */
	public static boolean installResult;
	/**
	 * Filled once by getSignatureHash; it stays null after a failed lookup, so the next call tries
	 * again.
	 */
	private static String signatureHash;

	/**
	 * getPackageArchiveInfo gives no install paths, so this points sourceDir and publicSourceDir
	 * at the archive itself so that resources such as the icon can be loaded from that file. Below
	 * SDK 8 the paths are left alone. The passed object is changed in place, and null is returned
	 * when it or its applicationInfo is null.
	 */
	public static ApplicationInfo setAppPaths(final PackageInfo ai, final String file) {
		ApplicationInfo result = null;
		if (ai != null && ai.applicationInfo != null) {
			if (AndroidVersion.getSdkInt() >= 8) {
				ai.applicationInfo.sourceDir = file;
				ai.applicationInfo.publicSourceDir = file;
				ai.applicationInfo.dataDir = dataDirOf(ai.packageName);
			}
			result = ai.applicationInfo;
		}

		return result;
	}

	/**
	 * Returns null on any exception; getVersionName and getVersionCode depend on the resulting
	 * NullPointerException being caught there.
	 */
	public static PackageInfo getSelfPackageInfo() {
		try {
			final String pkg = AppImpl.appPackageName();
			return AppImpl.pm().getPackageInfo(pkg, 0);
		} catch (Exception e) {
		}
		return null;
	}

	/**
	 * Unlike getApkPackageInfo, this neither checks the extension nor catches exceptions.
	 */
	public static PackageInfo getArchivePackageInfo(final String apk) {
		return AppImpl.pm().getPackageArchiveInfo(apk, PackageManager.GET_UNINSTALLED_PACKAGES);
	}

	/**
	 * Every Throwable, including the NameNotFoundException for a package that isn't installed,
	 * becomes null, so callers read null as "not installed or unreadable".
	 */
	public static PackageInfo getPackageInfo2(final String packageName, final int flags) {
		PackageInfo pi;
		try {
			pi = AppImpl.pm().getPackageInfo(packageName, flags);
		} catch (Throwable t) {
			pi = null;
		}
		return pi;
	}

	/**
	 * A BitmapDrawable hands back its own bitmap; any other drawable is drawn onto a new ARGB_8888
	 * bitmap of its intrinsic size. A drawable with no positive intrinsic size produces no bitmap.
	 * A scale of zero or less skips ImageUtils.scaleToFit. Errors are logged, and whatever bitmap
	 * was made before the failure is returned.
	 */
	public static Bitmap drawableToBitmap(final Drawable drawable, final int scale) {
		Bitmap bitmap = null;

		if (drawable == null) {
			return null;
		}

		try {
			if (drawable instanceof BitmapDrawable) {
				bitmap = ((BitmapDrawable) drawable).getBitmap();
			} else if (drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
				bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

				final Canvas canvas = new Canvas(bitmap);
				// Bounds must be set before draw, or the drawable renders into its default empty
				// bounds and the bitmap stays blank.
				drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
				drawable.draw(canvas);
			}

			if (scale > 0) {
				return ImageUtils.scaleToFit(bitmap, scale);
			}
		} catch (Throwable e) {
			DebugLog.logErrorTag("PHelper", PathUtils.getErrorMessage(e));
		}

		return bitmap;
	}

	/**
	 * Tries the package manager's icon first and falls back to loadIcon; any Throwable gives null.
	 */
	public static Drawable getAppIcon(final ApplicationInfo ai) {
		if (ai != null) {
			try {
				final Drawable d = AppImpl.pm().getApplicationIcon(ai);
				if (d != null) {
					return d;
				}

				return ai.loadIcon(AppImpl.pm());
			} catch (Throwable e) {
			}
		}

		return null;

	}

	/**
	 * Falls back to the activity's icon and then to the app's icon through loadActivityIcon.
	 */
	public static Drawable loadResolveIcon(final ResolveInfo ri) {
		if (ri != null) {
			try {
				final Drawable d = ri.loadIcon(AppImpl.pm());
				return d == null ? loadActivityIcon(ri.activityInfo) : d;
			} catch (Throwable e) {
			}
		}

		return null;
	}

	/**
	 * The span covers the whole label text, so a tap anywhere on it runs action.accept(). Returns
	 * null if anything fails, such as fetching the text.
	 */
	private static Spannable buildActionSpan(final int fontColor, final SettingKeys.ArgsPredicate action, final int label) {
		try {
			final String text = ResourceHelper.getText(label);
			final Spannable spannable = new SpannableString(text);
			final ClickableSpan clickableSpan = new ClickableSpan() {
				@Override
				public final void onClick(final View widget) {
					action.accept();
				}
			};
			spannable.setSpan(clickableSpan, 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			spannable.setSpan(new ForegroundColorSpan(fontColor), 0, text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			return spannable;
		} catch (Throwable e) {
			return null;
		}
	}

	/**
	 * Feeds ApkParser with the APK's zip entries read through FileOperations. With manifestOnly
	 * set, every entry except AndroidManifest.xml yields null without being read.
	 */
	public static final class ApkManifestSource extends ApkParser.Reader {
		FileInfo apkInfo;
		private boolean manifestOnly;

		public ApkManifestSource(final FileInfo apk, final boolean manifestOnly) {
			apkInfo = apk;
			this.manifestOnly = manifestOnly;
		}

		@Override
		public final byte[] readEntry(final String file) throws IOException {
			if (!manifestOnly || "AndroidManifest.xml".equals(file)) {
				try {
					// All three filter callbacks match only the entry whose name equals the
					// requested one exactly.
					final FileInfo info = FileOperations.listEntries(apkInfo.path, new CloudService.ItemFilter() {
						@Override
						public final boolean accept() {
							return true;
						}

						@Override
						public final boolean acceptItem(final FileInfo item) {
							return file.equals(item.getName());
						}

						@Override
						public final boolean acceptName(final String name, final boolean isdir) {
							return file.equals(name);
						}
					});
					// The whole entry is read into memory from offset zero. A failure is rethrown
					// as an IOException that carries only the original exception's text.
					return StreamUtils.readAllBytes(info.openStream(0L), info.getProviderType(), 0L, true);
				} catch (Exception e) {
					throw new IOException(e.toString());
				}
			}

			return null;
		}
	}

	/**
	 * Parses only the APK manifest, then checks whether that package is installed here. Lines are
	 * added in a fixed order: package name (a link to the app's settings when installed and
	 * withActions is set), installed version, APK version, open-app link, target and minimum SDK,
	 * store link, manifest link and, with permissionOnly, the permission list. A Throwable stops
	 * the build; the text made so far is still returned with the popup font span.
	 */
	static CharSequence buildInfoText(final Activity activity, final String path, final boolean permissionOnly, final boolean withActions) {
		CharSequence result = null;
		final Editable spSb = Editable.Factory.getInstance().newEditable("");

		try {
			final int fontColor = Theme.getColorOrBlack("TEXT_POPUP_SECONDARY"), linkColor = Theme.getColorOrBlack("TEXT_LINK");
			final FileInfo apk = FileOperations.findInfo(path);
			final ApkManifestSource src = new ApkManifestSource(apk, true);
			src.parse();
			final ApkParser.Manifest.Info ai = src.result;
			// This early return and the empty-name return below skip the font span applied at the
			// end.
			if (ai == null) {
				return spSb;
			}
			// Version text example: versionName "1.2" and versionCode 5 give "1.2", the list
			// separator, then "5"; with versionCode 0 only "1.2" remains.
			final String packageNameFromApk = ai.packageName, targetSdk = ai.targetSdk, minSdk = ai.minSdk, apkVersion = ai.versionName + (ai.versionCode > 0 ? ResourceHelper.getListSeparator() + ai.versionCode : "");
			// Permissions are collected only when permissionOnly is set and the list is non-empty;
			// otherwise perms stays null and that section is left out.
			final String[] perms = permissionOnly && ai.permissions != null && ai.permissions.size() > 0 ? ai.permissions.toArray(new String[ai.permissions.size()]) : null;

			if (TextUtils.isEmpty(packageNameFromApk)) {
				return "";
			}

			// A null result means the package isn't installed here, so the name is shown as plain,
			// non-clickable text.
			final PackageInfo pInfo = getPackageInfo2(packageNameFromApk, PackageManager.GET_META_DATA);
			if (pInfo == null) {
				spSb.append(packageNameFromApk);
			} else {
				if (withActions) {
					final Spannable spannable = new SpannableString(packageNameFromApk);
					final ClickableSpan clickableSpan = new ClickableSpan() {
						@Override
						public final void onClick(final View widget) {
							try {
								openAppSettings(activity, packageNameFromApk);
							} catch (Exception e) {
								AppUtils.showToast(activity, R.string.failed);
							}
						}
					};
					spannable.setSpan(clickableSpan, 0, packageNameFromApk.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					spannable.setSpan(new ForegroundColorSpan(linkColor), 0, packageNameFromApk.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					spSb.append(spannable);
				} else {
					spSb.append(packageNameFromApk);
				}
			}
			if (permissionOnly) {
				spSb.append("\n");
			}
			if (pInfo != null) {
				final String version = pInfo.versionName + (pInfo.versionCode > 0 ? ResourceHelper.getListSeparator() + pInfo.versionCode : "");
				spSb.append("\n" + ResourceHelper.getText(R.string.installed_version) + ": ").append(AppUtils.colorize(ResourceHelper.localizeDigits(version), fontColor));
			}
			if (!TextUtils.isEmpty(apkVersion)) {
				spSb.append("\n" + ResourceHelper.getText(R.string.version) + ": ");
				spSb.append(AppUtils.colorize(ResourceHelper.localizeDigits(apkVersion), fontColor));
			}
			if (withActions) {
				// The package manager gives no launch intent for a package without a launcher
				// activity; the open link is then left out.
				final Intent intent = AppImpl.pm().getLaunchIntentForPackage(packageNameFromApk);
				if (intent != null) {
					final Spannable span = buildActionSpan(linkColor, new OpenIntentAction(activity, intent), R.string.open_app);
					if (span != null) {
						spSb.append("\n").append(span);
					}
				}
			}
			if (!TextUtils.isEmpty(targetSdk)) {
				spSb.append("\n" + ResourceHelper.getText(R.string.target_sdk) + ": ");
				spSb.append(AppUtils.colorize("" + ResourceHelper.localizeDigits(targetSdk), fontColor));
			}
			if (!TextUtils.isEmpty(minSdk)) {
				spSb.append("\n" + ResourceHelper.getText(R.string.min_sdk) + ": ");
				spSb.append(AppUtils.colorize(ResourceHelper.localizeDigits(minSdk), fontColor));
			}
			if (withActions) {
				spSb.append("\n").append(buildActionSpan(linkColor, new OpenPlayStoreAction(activity, packageNameFromApk), R.string.play_store));
			}
			// Appended even without withActions; the two tabs keep the manifest link on the same
			// line as the entry before it.
			spSb.append("\t\t").append(buildActionSpan(linkColor, new ShowManifestAction(activity, apk), R.string.manifest));
			if (permissionOnly && perms != null) {
				spSb.append("\n");
				spSb.append("\n" + ResourceHelper.getText(R.string.permissions) + ": ");
				for (final String p : perms) {
					spSb.append("\n").append("").append(AppUtils.colorize(p, fontColor));
				}
			}
		} catch (Throwable e) {
			DebugLog.logErrorTag("PHelper", PathUtils.getErrorMessage(e));
		}

		// Applied to the full length, so the popup font covers every appended part, including text
		// left by an exception.
		spSb.setSpan(new ColorSpan(Theme.popupFont), 0, spSb.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		result = spSb;
		return result;
	}

	/**
	 * Falls back to the owning application's raw label when the activity has none; any Throwable
	 * gives null.
	 */
	public static CharSequence getActivityLabel(final ActivityInfo ai) {
		CharSequence res = null;
		if (ai != null) {
			try {
				res = ai.loadLabel(AppImpl.pm());
				if (res == null) {
					res = getAppLabelRaw(ai.applicationInfo);
				}
			} catch (Throwable e) {
			}
		}

		return res;
	}

	/**
	 * Example: "a.b.Main" gives "Main", or the full name when preserveDir is set; a name with no
	 * dot is returned whole, and a null info gives the literal "NULL".
	 */
	public static String getClassName(final ActivityInfo ai, final boolean preserveDir) {
		if (ai == null) {
			return "NULL";
		}
		final int pos = ai.name.lastIndexOf(".");
		if (pos >= 0 && !preserveDir) {
			return ai.name.substring(pos + 1);
		}
		return ai.name;
	}

	/**
	 * Used by loadResolveIcon; falls back to the application icon when the activity has none.
	 */
	private static Drawable loadActivityIcon(final ActivityInfo info) {
		Drawable d = null;
		if (info != null) {
			try {
				d = info.loadIcon(AppImpl.pm());
				if (d == null) {
					d = getAppIcon(info.applicationInfo);
				}
			} catch (Throwable e) {
			}
		}

		return d;

	}

	/**
	 * A throw from getApplicationLabel returns sanitizeName of null at once; an empty label falls
	 * back to loadLabel before sanitizing.
	 */
	public static String getAppLabel(final ApplicationInfo ai) {
		String res = null;
		if (ai != null) {
			try {
				res = AppImpl.pm().getApplicationLabel(ai).toString();
			} catch (Throwable e) {
				return AppUtils.sanitizeName(res);
			}

			try {
				if (TextUtils.isEmpty(res)) {
					res = "" + ai.loadLabel(AppImpl.pm());
				}
			} catch (Throwable e) {
			}

			return AppUtils.sanitizeName(res);
		}

		return null;
	}

	/**
	 * Fallback chain: resolve label, then activity label, then application label.
	 */
	public static CharSequence getResolveLabel(final ResolveInfo ri) {
		CharSequence res = null;
		if (ri != null) {
			try {
				res = ri.loadLabel(AppImpl.pm());
				if (res == null) {
					res = getActivityLabel(ri.activityInfo);
				}
			} catch (Throwable e) {
			}
		}

		return res;
	}

	/**
	 * With ApplicationInfo, the name is label plus "_" and versionName, e.g. "Notes_2.0", and the
	 * time is added when timeStamp is set. Without it, the archive at apkPath gives package name
	 * plus "_" and versionName, using versionCode when versionName is empty. The result always
	 * goes through sanitizeName, and stays null if neither path yields a name.
	 */
	public static String buildBackupName(final ApplicationInfo info, final PackageInfo pInfo, final String apkPath, final boolean timeStamp) {
		String newName = null;

		if (info != null) {
			// A PackageInfo passed in avoids parsing the archive at info.sourceDir again.
			final PackageInfo pkgInfo = pInfo != null ? pInfo : getApkPackageInfo(info.sourceDir, PackageManager.GET_ACTIVITIES);
			final String version = pkgInfo != null ? (!TextUtils.isEmpty(pkgInfo.versionName) ? "_" + pkgInfo.versionName : "") : "";
			final String label = getAppLabel(info);
			newName = (TextUtils.isEmpty(label) ? "no_name" : label) + version;
			if (timeStamp) {
				if (sdf == null) {
					// Created once and then reused; Locale.US keeps the digits ASCII whatever the
					// device locale.
					sdf = new SimpleDateFormat("yyyy.MM.dd-HH.mm.ss", Locale.US);
				}
				newName += "_" + sdf.format(System.currentTimeMillis());
			}
		} else {
			DebugLog.logDebugTag("PHelper", "App Info null > " + apkPath);

			try {
				final PackageInfo pkgInfo = getApkPackageInfo(apkPath, PackageManager.GET_META_DATA);
				if (pkgInfo != null) {
					String v = pkgInfo.versionName;
					if (TextUtils.isEmpty(v)) {
						v = "" + pkgInfo.versionCode;
					}
					newName = pkgInfo.packageName + (!TextUtils.isEmpty(v) ? "_" + v : "");
				}
			} catch (Throwable e) {
				DebugLog.logErrorTag("PHelper", PathUtils.describeError(e));
			}
		}

		return AppUtils.sanitizeName(newName);
	}

	/**
	 * Cached after the first success; when getSelfPackageInfo returns null the NPE is caught, ""
	 * is returned and the next call tries again.
	 */
	public static String getVersionName() {
		try {
			if (versionName == null) {
				versionName = getSelfPackageInfo().versionName;
			}
			return versionName;
		} catch (Exception e) {
		}

		return "";
	}

	public static int getVersionCode() {
		try {
			// Because the test is "<= 0", a version code of zero is looked up again on every call.
			if (versionCode <= 0) {
				versionCode = getSelfPackageInfo().versionCode;
			}
			return versionCode;
		} catch (Exception e) {
		}

		return 0;
	}

	/**
	 * Only another package gets a new context; pickResources adds CONTEXT_INCLUDE_CODE, and null
	 * or this app's own name returns the application context. Throws NameNotFoundException when
	 * the package isn't installed.
	 */
	public static Context createPackageContextOf(final String pkg, final boolean pickResources) throws PackageManager.NameNotFoundException {
		Context ctx = null;
		if (pkg != null && !AppImpl.appPackageName().equals(pkg)) {
			ctx = CommonUtils.appContext.createPackageContext(pkg, pickResources ? Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_INCLUDE_CODE : Context.CONTEXT_IGNORE_SECURITY);
		} else {
			ctx = CommonUtils.appContext;
		}

		return ctx;
	}

	/**
	 * Null when the file isn't an .apk or .mia archive or can't be parsed.
	 */
	public static String getPackageNameOf(final String apk, final int flags) {
		final ApplicationInfo ai = getApplicationInfoOf(apk, flags);
		if (ai == null) {
			return null;
		}
		return ai.packageName;
	}

	public static ApplicationInfo getApplicationInfoOf(final String apk, final int flags) {
		return setAppPaths(getApkPackageInfo(apk, flags), apk);
	}

	public static CharSequence getAppLabelRaw(final ApplicationInfo ai) {
		CharSequence res = null;
		if (ai != null) {
			try {
				res = ai.loadLabel(AppImpl.pm());
			} catch (Throwable e) {
			}
		}

		return res;
	}

	/**
	 * Built from a fixed layout rather than asked of the system, so it holds even for an archive
	 * that isn't installed.
	 */
	public static String dataDirOf(final String packageName) {
		return "/data/data/" + packageName;
	}

	/**
	 * type 2097152 takes every package, 33554432 only those flagged FLAG_SYSTEM, 16777216 only the
	 * others; any other value gives an empty list. Each source file with a positive size becomes a
	 * FileInfo whose customName is a display name ending in ".apk".
	 */
	static List<FileInfo> listInstalledApks(final int type) {
		final List<FileInfo> result = new ArrayList<>();

		final List<PackageInfo> packages = listInstalledPackages();
		if (packages == null) {
			return result;
		}

		for (PackageInfo p : packages) {
			final ApplicationInfo app = p.applicationInfo;
			if (app != null) {
				final String apkName = app.sourceDir;
				if (!TextUtils.isEmpty(apkName)) {
					final boolean isSystem = (app.flags & ApplicationInfo.FLAG_SYSTEM) > 0;
					if ((type == 2097152) || (type == 33554432 && isSystem) || (type == 16777216 && !isSystem)) {
						final FileInfo mi = FileSystemProvider.toFileInfo(new File(apkName));
						if (mi.size > 0) {
							String name = null;
							// For a generic file name the parent folder names the app, e.g.
							// "/data/app/a.b-1/base.apk" gives "a.b-1"; directly inside /data/app
							// or /system/app there is no such folder.
							if (mi.getName().equalsIgnoreCase("base.apk") || mi.getName().equalsIgnoreCase("pkg.apk")) {
								final String path = mi.getParentPath();
								// app is located in "/data/app" so we can not read the name
								if (!"/data/app".equalsIgnoreCase(path) && !"/system/app".equalsIgnoreCase(path)) {
									name = PathUtils.getFileName(path);
								}
							}
							// When this setting is on, it replaces the folder-based name: dotted
							// file names get buildBackupName's "label_version", others the file
							// name plus "_" and versionName.
							if (AppImpl.settings.useLabelAsApkName()) {
								if (mi.getName().contains(".")) {
									try {
										name = buildBackupName(app, p, apkName, false);
									} catch (Exception e) {
										DebugLog.logErrorTag("PHelper", PathUtils.getErrorMessage(e));
									}
								} else {
									final String versionName = !TextUtils.isEmpty(p.versionName) ? "_" + p.versionName : "";
									name = mi.getName() + versionName;
								}
							}
							if (TextUtils.isEmpty(name)) {
								name = mi.getName();
							}
							if (!name.endsWith(".apk")) {
								// Example: "Notes_2.0" becomes "Notes_2.0.apk".
								name += ".apk";
							}
							mi.customName = name;
							result.add(mi);
						}
					}
				}
			}
		}

		return result;
	}

	/**
	 * Always returns false; a failed start only shows a toast.
	 */
	static final boolean startActivitySafely(final Activity activity, final Intent intent) {
		try {
			activity.startActivity(intent);
		} catch (Exception e) {
			AppUtils.showToast(activity, R.string.failed);
		}
		return false;
	}

	/**
	 * From SDK 14 the file is sent with ACTION_INSTALL_PACKAGE; before that an ACTION_VIEW with
	 * the APK MIME type is aimed at the installer activity. Returns false only when starting the
	 * intent throws; otherwise it returns installResult.
	 */
	private static boolean installApk(final String file) {
		DebugLog.logDebugFormat("PHelper", "INSTALL", new Object[]{file});

		Intent install = null;
		if (AndroidVersion.atLeastSdk14()) {
			install = new Intent(Intent.ACTION_INSTALL_PACKAGE);
			IntentUtils.setIntentData(install, null, Uri.fromFile(new File(file)), null);
		} else {
			install = new Intent(Intent.ACTION_VIEW);
			final String packageInstaller = AndroidVersion.atLeastSdk26() ? "com.android.packageinstaller.InstallStart" : AndroidVersion.atLeastSdk23() ? "com.google.android.packageinstaller" : "com.android.packageinstaller";
			install.setComponent(new ComponentName(packageInstaller, "com.android.packageinstaller.PackageInstallerActivity"));
			IntentUtils.setIntentData(install, null, Uri.fromFile(new File(file)), MimeTypes.getMimeType("apk"));
		}
		// NEW_TASK is needed because the intent is started from the application context, not an
		// activity.
		install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		try {
			IntentUtils.startIntent(AppImpl.context(), install);
		} catch (Throwable e) {
			DebugLog.logErrorThrowable("PHelper", "INSTALL", e);
			return false;
		}

		return installResult;
	}

	static boolean isPackageInstalled(final String packageName) {
		// Filled on the first call and never rebuilt, so packages installed or removed afterwards
		// aren't seen.
		if (packageNameCache == null) {
			final List<PackageInfo> list = listInstalledPackages();
			packageNameCache = new HashSet<>();
			for (final PackageInfo pi : list) {
				if (pi != null && pi.packageName != null) {
					packageNameCache.add(pi.packageName);
				}
			}
		}

		return packageNameCache.contains(packageName);
	}

	/**
	 * Uses the package manager first; when it throws or returns an empty list, falls back to the
	 * shell. The result is never null.
	 */
	private static List<PackageInfo> listInstalledPackages() {
		final List<PackageInfo> list = new ArrayList<>();
		try {
			final List<PackageInfo> pList = AppImpl.pm().getInstalledPackages(0);
			if (pList.size() > 0) {
				return pList;
			}
		} catch (Exception e) {
		}

		// fall back to the shell when the package manager returns nothing
		BufferedReader reader = null;
		try {
			final String command = "pm list packages";
			final Process process = Runtime.getRuntime().exec(command);
			reader = new BufferedReader(new InputStreamReader(process.getInputStream()), 16384);
			String line;
			while ((line = reader.readLine()) != null) {
				// Lines look like "package:a.b"; everything after the first colon is kept, and a
				// line without a colon is kept whole since indexOf gives -1.
				final String pkg = line.substring(line.indexOf(':') + 1);
				final PackageInfo pi = getPackageInfo2(pkg, 0);
				if (pi != null) {
					list.add(pi);
				}
			}
			// Waits only after all output has been read, so the process can't stall on a full
			// output pipe.
			process.waitFor();
		} catch (Exception e) {
			DebugLog.logErrorTag("PHelper", PathUtils.getErrorMessage(e));
		} finally {
			CommonUtils.closeQuietly(reader);
		}

		return list;
	}

	/**
	 * Only ".apk" or ".mia" names, in any case, are parsed; anything else, or any failure, gives
	 * null.
	 */
	public static PackageInfo getApkPackageInfo(final String apk, final int flags) {
		try {
			final String fileName = PathUtils.getFileName(apk);
			final String ext = PathUtils.getExtension(fileName);
			if ("apk".equalsIgnoreCase(ext) || "mia".equalsIgnoreCase(ext)) {
				return AppImpl.pm().getPackageArchiveInfo(apk, flags);
			}
		} catch (Throwable e) {
		}

		return null;
	}

	public static Bitmap getAppIconBitmap(final String packageName, final int scale) {
		final PackageInfo pi = getPackageInfo2(packageName, PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
		if (pi != null) {
			try {
				final Drawable d = getAppIcon(pi.applicationInfo);
				if (d != null) {
					return drawableToBitmap(d, scale);
				}
			} catch (Throwable e) {
			}
		}

		return null;
	}

	/**
	 * getApplicationInfoOf sets the source paths, without which the archive's icon can't be
	 * loaded.
	 */
	public static Bitmap getApkIconBitmap(final String apk, final int scale) {
		try {
			if (PathUtils.isApkPath(apk)) {
				final ApplicationInfo ai = getApplicationInfoOf(apk, PackageManager.GET_UNINSTALLED_PACKAGES);
				if (ai != null) {
					Drawable d = AppImpl.pm().getApplicationIcon(ai);
					if (d == null) {
						d = ai.loadIcon(AppImpl.pm());
						if (d == null) {
							return null;
						}
					}
					return drawableToBitmap(d, scale);
				}
			}
		} catch (Throwable e) {
			DebugLog.logErrorThrowable("PHelper", "BitmapApk", e);
		}

		return null;
	}

	/**
	 * From SDK 9 the app details screen is opened with a "package:" URI; earlier, the settings
	 * activity is named outright and the package is passed under two extra keys. On failure the
	 * current toast is cancelled before the failure toast is posted.
	 */
	public static void openAppSettings(final Context context, final String pkg) {
		try {
			Intent in = null;
			if (AndroidVersion.atLeastSdk9()) {
				final Uri packageURI = Uri.parse("package:" + pkg);
				in = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageURI);
			} else {
				in = new Intent(Intent.ACTION_VIEW);
				in.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
				in.putExtra("com.android.settings.ApplicationPkgName", pkg);
				in.putExtra("pkg", pkg);
			}
			IntentUtils.startIntent(context, in);
		} catch (Throwable e) {
			Log.e("START_ACTIVITY", PathUtils.getErrorMessage(e));
			AppUtils.cancelToast();
			AppUtils.postToast(R.string.failed);
		}
	}

	public static boolean isTampered() {

		// Compares where the first two "d" characters fall in the signature hash with two fixed
		// positions; any other pattern counts as tampered.
		final String sig = getSignatureHash();
		final int one = sig.indexOf("d");
		final int two = sig.indexOf("d", one + 1);
		return !(one == 24 && two == 38);

	}

	/**
	 * Parses the first signing certificate as X.509 from the signature bytes and hashes only the
	 * certificate's public key with SHA-1, so the result depends on the key, not on other
	 * certificate fields. Returns null when there are no signatures or parsing fails.
	 */
	public static String getSignatureHash() {
		if (signatureHash == null) {
			try {
				final PackageInfo info = AppImpl.pm().getPackageInfo(AppImpl.appPackageName(), PackageManager.GET_SIGNATURES);
				if (info.signatures != null && info.signatures.length > 0) {
					final Signature sig = info.signatures[0];
					final CertificateFactory cf = CertificateFactory.getInstance("X509");
					final ContentRequest cr = new ContentRequest(sig.toByteArray());
					try {
						final Certificate cert = cf.generateCertificate(cr);
						final byte[] pkBytes = cert.getPublicKey().getEncoded();
						signatureHash = HashUtils.sha1(pkBytes);
					} finally {
						CommonUtils.closeQuietly(cr);
					}
				}
			} catch (Exception e) {
				DebugLog.logError(e);
			}
		}
		return signatureHash;
	}

	/**
	 * Synchronized, so only one install or removal runs at a time. Root is used when granted;
	 * otherwise the system intent is started, and true is returned whatever the intent's outcome,
	 * since the intent path's result is ignored. For removal, file is an APK path whose package
	 * name is read from the archive.
	 */
	public static synchronized boolean installOrRemoveApp(final String file, final boolean install) {
		boolean result = !RootHelper.getInstance().requestRoot() ? false : install ? installRooted(file) : uninstallRooted(file);
		if (result) {
			return true;
		}
		if (install) {
			installApk(file);
		} else {
			uninstallPackage(getPackageNameOf(file, 1));
		}

		return true;
	}

	/**
	 * True means the uninstall screen was started, not that the package was removed.
	 */
	public static boolean uninstallPackage(final String packageName) {
		if (TextUtils.isEmpty(packageName)) {
			return false;
		}
		final Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		IntentUtils.startIntent(AppImpl.context(), intent);
		return true;
	}

	public static List<ResolveInfo> queryActivities(final Intent intent, final int flags) {

		// Works on a clone so the caller's intent is left untouched.
		final Intent modifiedIntent = (Intent) intent.clone();
		final Uri previousUri = modifiedIntent.getData();
		final String previousType = modifiedIntent.getType();
		boolean changed = false;

		if (previousUri != null) {

			final String orgUri = previousUri.toString().toLowerCase();
			if (orgUri.startsWith("file://")) {
				changed = true;

				final String ext = PathUtils.getFileExtension(orgUri);
				final String fileName = "filename" + (!TextUtils.isEmpty(ext) ? "." + ext : "");
				final Uri fakeUri = Uri.parse("file://" + AppUtils.joinPath(Storages.getExternalStoragePath(), fileName));
				if (TextUtils.isEmpty(previousType)) {
					modifiedIntent.setData(fakeUri);
				} else {
					modifiedIntent.setDataAndType(fakeUri, previousType);
				}
			}
		}

		try {
			AppUtils.disableFileUriExposure();
			return AppImpl.pm().queryIntentActivities(modifiedIntent, flags);
		} finally {
			if (changed) {
				if (TextUtils.isEmpty(previousType)) {
					modifiedIntent.setData(previousUri);
				} else {
					modifiedIntent.setDataAndType(previousUri, previousType);
				}
			}
		}
	}

	/**
	 * file is an APK path; a package that isn't installed counts as already removed and gives
	 * true.
	 */
	private static boolean uninstallRooted(final String file) {
		boolean result = false;
		final ApplicationInfo app = getApplicationInfoOf(file, 1);
		if (app != null) {
			final String packageName = app.packageName;
			if (!TextUtils.isEmpty(packageName)) {
				final PackageInfo pi = getPackageInfo2(packageName, PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
				if (pi != null) {
					if (file.startsWith("/system/app/")) {
						// just delete app and data
						RootHelper.getInstance().deleteFile(app.dataDir, true, true);
						// "/system/app/" is 12 characters, so for "/system/app/Foo/Foo.apk" the
						// first "/" from index 12 cuts the path to "/system/app/Foo", and the
						// whole app folder is deleted.
						final String appFile = !AppUtils.getParentPath(file).equals("/system/app") ? file.substring(0, file.indexOf("/", 12)) : file;
						result = RootHelper.getInstance().deleteFile(appFile, true, true);
					} else {
						final RootHelper rh = RootHelper.getInstance();
						rh.remountPathIfRooted("/system");
						// Closing the quote, adding an escaped quote and reopening keeps a quote
						// in the name from ending the shell string, e.g. a'b becomes 'a'\''b'.
						final String command = "pm uninstall '" + packageName.replace("'", "'\\''") + "'";
						// Success needs the command to succeed and the package to be gone when
						// queried again.
						if (rh.runWithShell(command, null, null, 4000, rh.defaultConfig)) {
							result = getPackageInfo2(packageName, PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES) == null;
						}
					}
				} else {
					result = true;
				}
			}
		}

		return result;
	}

	private static boolean installRooted(final String file) {
		boolean result = false;

		DebugLog.logInfoTag("PHelper", "Installing >> " + file);
		final RootHelper rh = RootHelper.getInstance();
		rh.remountPathIfRooted("/system");
		final StringBuilder sb = new StringBuilder();
		// single-quoted so the shell takes the path literally
		final String filePath = file.replace("'", "'\\''");
		// -r replaces an existing install and -d allows a lower version code.
		final String command = "pm install -l -r -d '" + filePath + "'";
		// sb captures the command's output so it can be checked below.
		result = rh.runWithShell(command, null, sb, 30000, rh.defaultConfig);
		final String s = sb.toString().toLowerCase();
		// Output beginning "pkg:" with no "error" or "failure" also counts as success, even when
		// the command result is false.
		result = result || (s.startsWith("pkg:") && !s.contains("error") && !s.contains("failure"));

		return result;
	}

	private static SimpleDateFormat sdf = null;
	/**
	 * Used only by isPackageInstalled and stays null until its first call.
	 */
	private static Set<String> packageNameCache;

	/**
	 * Zero or less means not yet read; getVersionCode looks it up again then.
	 */
	private static int versionCode;
	private static String versionName;

}
