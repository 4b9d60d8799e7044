/*
 * Builds the rename dialog and turns its input into new file names. show lays out the dialog and
 * wires its listeners. collectRenameProperties reads the fields into a Properties map holding the
 * mode, case options, removal set, counter format and new name. buildNewName applies that map to
 * one file, and showRenamePreview runs it over up to ten files and shows the results in a toast.
 * replacePlaceholders fills the percent tokens that RenameMenuListener offers for insertion.
 */
package com.fenbemex.resources;

import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.HijriDate;
import app.util.PathUtils;
import app.util.SettingKeys;
import crypto.Crypto;
import com.fenbemex.AppImpl;
import com.fenbemex.activities.BrowseActivity;
import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.test.R;
import com.fenbemex.widgets.NestedRadioGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

public final class RenameHelper {
	public BrowseActivity browseActivity;
	/**
	 * Mode buttons use the R.string ids of their labels as view ids, so the checked id is compared
	 * against those ids.
	 */
	public NestedRadioGroup radioGroup;
	public AlertDialog dialog;
	/**
	 * Two-character tokens filled by replacePlaceholders; when their data is missing, the APK ones
	 * fall back to the literal text null.
	 */
	static String fullNameToken = "%F";
	static String nameToken = "%N";
	static String extToken = "%E";
	static String dateToken = "%D";
	static String timeToken = "%T";
	static String sizeToken = "%S";
	static String apkLabelToken = "%L";
	static String apkPackageToken = "%P";
	static String apkVersionNameToken = "%V";
	static String apkVersionCodeToken = "%C";
	static String apkApiToken = "%A";
	private static String uppercaseKey = "uppercase";
	private static String lowercaseKey = "lowercase";
	private static String capitalizeKey = "capitalize";
	private static String removeCharsKey = "chars";
	private static String newNameKey = "new_name";
	// Matches names that contain at least one placeholder token
	private static Pattern placeholderPattern = Pattern.compile("(.*?)(" + fullNameToken + "|" + nameToken + "|" + extToken + "|" + dateToken + "|" + timeToken
			+ "|" + sizeToken + "|" + apkLabelToken + "|" + apkPackageToken + "|" + apkVersionNameToken + "|" + apkVersionCodeToken + "|" + apkApiToken + ")(.*?)");

	/**
	 * Returns the new name for one file, or null when it fails, comes out empty, or equals the
	 * current name outside batch mode. renameMode is the value collectRenameProperties stored: 0
	 * name, 1 full name, 2 extension, 3 regex, 4 auto.
	 */
	static String buildNewName(FileInfo file, boolean batch, boolean useTokens, Properties properties, int renameMode) {
		String result = properties.getProperty(newNameKey, null);
		// Only local files with an apk extension, in any letter case, get package data; for all
		// others packageInfo and appInfo stay null.
		boolean isApk = (!file.remote) && "apk".equalsIgnoreCase(file.extension);
		PackageInfo packageInfo = isApk ? PackageHelper.getApkPackageInfo(file.path, 8192) : null;
		ApplicationInfo appInfo = null;
		if (isApk) {
			appInfo = PackageHelper.setAppPaths(packageInfo, file.path);
		}
		switch (renameMode) {
		// Name mode keeps the current extension: typing "photo" for "a.jpg" gives "photo.jpg", and
		// a file with an empty extension gets no dot.
		case 0: {
			String ext = result;
			String text = !TextUtils.isEmpty(file.extension) ? "." + file.extension : "";
			result = ext + text;
			break;
		}
		// Extension mode keeps the display path and puts the typed text after the dot: "txt" with
		// display path "notes" gives "notes.txt".
		case 2: {
			result = file.getDisplayPath() + "." + result;
			break;
		}
		// The stored pattern is decrypted and applied to the full name, with the name field as the
		// replacement, so group references such as $1 work. A bad pattern or a failed decryption
		// is logged and yields null; an empty pattern leaves the name field text as the result.
		case 3: {
			String regex = properties.getProperty(SettingKeys.regexKey);
			if (!TextUtils.isEmpty(regex)) {
				try {
					regex = UriDatabase.decryptWithFlag(regex, true);
					result = file.getName().replaceAll(regex, result);
				}
				catch (Exception e) {
					DebugLog.logErrorTag("RENAME_REGEX", PathUtils.describeError(e));
					return null;
				}
			}
			result = RenameHelper.replacePlaceholders(result, file, appInfo, packageInfo, useTokens);
			break;
		}
		// Needs a local APK; the name comes from PackageHelper with .apk appended, and anything
		// else yields null.
		case 4: {
			result = null;
			if (file.remote || !isApk) return null;
			result = PackageHelper.buildBackupName(appInfo, null, file.path, false);
			if (TextUtils.isEmpty(result)) return null;
			result = result + ".apk";
			break;
		}
		default: {
			break;
		}
		}
		result = RenameHelper.replacePlaceholders(result, file, appInfo, packageInfo, useTokens);
		if (!TextUtils.isEmpty(result)) {
			// The case options run in the order uppercase, lowercase, capitalize, so when several
			// are set the later ones shape the final text.
			if ("1".equals(properties.getProperty(uppercaseKey, "0"))) {
				result = result.toUpperCase();
			}
			if ("1".equals(properties.getProperty(lowercaseKey, "0"))) {
				result = result.toLowerCase();
			}
			if ("1".equals(properties.getProperty(capitalizeKey, "0"))) {
				result = AppUtils.capitalize(result);
			}
			String charsToRemove = properties.getProperty(removeCharsKey, "");
			// The removal text becomes a character class: "-_" turns into "[-_]" and strips every
			// hyphen and underscore. Text already in brackets is used as typed, and an invalid
			// class yields null.
			if (!TextUtils.isEmpty(charsToRemove)) {
				if (!charsToRemove.startsWith("[")) {
					charsToRemove = "[".concat(String.valueOf(charsToRemove));
				}
				if (!charsToRemove.endsWith("]")) {
					charsToRemove = charsToRemove + "]";
				}
				try {
					result = result.replaceAll(charsToRemove, "");
				}
				catch (PatternSyntaxException e) {
					DebugLog.logErrorTag("RENAME_REGEX", PathUtils.describeError(e));
					return null;
				}
			}
		}
		if (!TextUtils.isEmpty(result)) {
			// In batch mode a name equal to the current one is still returned; otherwise an
			// unchanged name counts as no rename and gives null.
			if (batch || !file.getName().equals(result)) {
				return result;
			}
			return null;
		}
		return null;
	}

	/**
	 * Fills each token in turn by plain string replacement; when useTokens is false the value
	 * comes back unchanged. Because the passes run in sequence, token text inside an inserted
	 * value is replaced as well: a file named "a%E.txt" with value %F gives "atxt.txt".
	 */
	private static String replacePlaceholders(String value, FileInfo fileInfo, ApplicationInfo appInfo, PackageInfo ApkInfo, boolean useTokens) {
		String result = value;
		if (useTokens) {
			result = result.replace(fullNameToken, fileInfo.getName());
			result = result.replace(nameToken, fileInfo.remote ? fileInfo.getName() : fileInfo.getDisplayPath());
			result = result.replace(extToken, fileInfo.extension);
			// %D and %T format the value in the file's size field, as a date (Hijri when isPersian
			// is set) and as hours-minutes-seconds, then sanitize it for use in a name.
			result = result.replace(dateToken, AppUtils.sanitizeName(ResourceHelper.isPersian ? new HijriDate(fileInfo.size).format() : ResourceHelper.formatDateWithPattern(fileInfo.size, "yyyy-MM-dd")));
			result = result.replace(timeToken, AppUtils.sanitizeName(ResourceHelper.formatDateWithPattern(fileInfo.size, "HH-mm-ss")));
			result = result.replace(sizeToken, AppUtils.sanitizeName(SizeUtils.formatSize(fileInfo.extraSize)));
			if (result.contains(apkLabelToken)) {
				String appLabel = PackageHelper.getAppLabel(appInfo);
				value = appLabel;
				if (TextUtils.isEmpty(appLabel)) {
					value = "null";
				}
				result = result.replace(apkLabelToken, value);
			}
			if (result.contains(apkPackageToken)) {
				value = ApkInfo != null && !TextUtils.isEmpty(ApkInfo.packageName) ? ApkInfo.packageName : "null";
				result = result.replace(apkPackageToken, value);
			}
			if (result.contains(apkVersionNameToken)) {
				value = ApkInfo != null ? ApkInfo.versionName : null;
				value = TextUtils.isEmpty(value) ? "null" : value;
				result = result.replace(apkVersionNameToken, value);
			}
			if (result.contains(apkVersionCodeToken)) {
				// versionCode text is never empty, so null here only means there is no package
				// info.
				value = ApkInfo != null ? "" + ApkInfo.versionCode : null;
				value = TextUtils.isEmpty(value) ? "null" : value;
				result = result.replace(apkVersionCodeToken, value);
			}
			if (result.contains(apkApiToken)) {
				value = appInfo != null ? "" + appInfo.targetSdkVersion : null;
				value = TextUtils.isEmpty(value) ? "null" : value;
				result = result.replace(apkApiToken, value);
			}
		}
		return result;
	}

	/**
	 * Reads the dialog into Properties, or returns null when FormDialog.requireNonEmpty returns
	 * true for the name field; regex and auto rename modes skip that check. Fields are looked up
	 * by their R.string ids through rootView's grandparent.
	 */
	static Properties collectRenameProperties(BrowseActivity activity, Set<FileInfo> files, int radioButtonId, View rootView) {
		int newNameModeValue;
		EditText newNameField = (EditText) FormDialog.findViewFromGrandparent(rootView, R.string.enter_name);
		if (radioButtonId != R.string.regex && radioButtonId != R.string.auto_rename && FormDialog.requireNonEmpty(activity, newNameField, R.string.enter_name)) {
			return null;
		}
		String resultNameStr = newNameField.getText().toString();
		EditText nameFormatField = (EditText) FormDialog.findViewFromGrandparent(rootView, R.string.regex);
		Properties properties = new Properties();
		// matches() must cover the whole text, so it succeeds only when a token appears somewhere:
		// "IMG_%D" matches, "IMG" does not.
		boolean isPatternMatch = RenameHelper.placeholderPattern.matcher(resultNameStr).matches();
		// Batch is on only for several files in name or full-name mode without tokens: for
		// example, three files renamed to "trip" in name mode give batch true.
		boolean isBatch = files.size() > 1 && radioButtonId != R.string.regex && radioButtonId != R.string.extension && radioButtonId != R.string.auto_rename && !isPatternMatch;
		CheckBox uppercaseCheckBox = (CheckBox) FormDialog.findViewFromGrandparent(rootView, R.string.uppercase);
		properties.put(uppercaseKey, uppercaseCheckBox.isChecked() ? "1" : "0");
		CheckBox lowercaseCheckBox = (CheckBox) FormDialog.findViewFromGrandparent(rootView, R.string.lowercase);
		properties.put(lowercaseKey, lowercaseCheckBox.isChecked() ? "1" : "0");
		CheckBox capitalizeCheckBox = (CheckBox) FormDialog.findViewFromGrandparent(rootView, R.string.capitalize);
		properties.put(capitalizeKey, capitalizeCheckBox.isChecked() ? "1" : "0");
		String removeCharsString = ((EditText) FormDialog.findViewFromGrandparent(rootView, R.string.remove_chars)).getText().toString();
		if (!TextUtils.isEmpty(removeCharsString)) {
			properties.put(removeCharsKey, removeCharsString);
		}
		String incrementFormat = "" + ((EditText) FormDialog.findViewFromGrandparent(rootView, R.string.increment_num_format)).getText();
		// The counter format is also saved in settings, where show reads it to prefill the field
		// the next time.
		AppImpl.settings.put("increment_num_format", incrementFormat);
		// Any id other than name, full name, extension and regex maps to mode 4.
		if (radioButtonId != R.string.name) {
			if (radioButtonId == R.string.full_name) {
				newNameModeValue = 1;
			} else if (radioButtonId == R.string.extension) {
				newNameModeValue = 2;
			} else if (radioButtonId == R.string.regex) {
				newNameModeValue = 3;
				// Only regex mode stores the pattern, encrypted with Crypto.getKey(); buildNewName
				// decrypts it through UriDatabase.decryptWithFlag.
				properties.put(SettingKeys.regexKey, UriDatabase.encryptValue(nameFormatField.getText().toString(), Crypto.getKey()));
			} else {
				newNameModeValue = 4;
			}
		} else {
			newNameModeValue = 0;
		}
		properties.put(SettingKeys.renameModeKey, String.valueOf(newNameModeValue));
		properties.put(SettingKeys.renameFormatKey, incrementFormat);
		properties.put(SettingKeys.batchKey, String.valueOf(isBatch));
		properties.put(SettingKeys.patternKey, String.valueOf(isPatternMatch));
		properties.put(SettingKeys.startKey, "1");
		properties.put(newNameKey, resultNameStr);
		return properties;
	}

	/**
	 * Shows in a long toast what up to ten of the files would be renamed to, separated by blank
	 * lines. objectArray is RenameMenuListener's preview payload: the checked mode id, the file
	 * set and the name field. If the properties do not validate, the text stays empty and the
	 * toast is still shown.
	 */
	public static void showRenamePreview(final BrowseActivity activity, Object[] objectArray) {
		String result = "";
		int previewed = 0;
		int radioButtonId = (Integer) objectArray[0];
		Set<FileInfo> renameFiles = (Set<FileInfo>) objectArray[1];
		View rootView = (View) objectArray[2];
		Properties renameProps = RenameHelper.collectRenameProperties(activity, renameFiles, radioButtonId, rootView);
		if (renameProps != null) {
			String fileName;
			boolean isBatch = renameProps.getProperty(SettingKeys.batchKey, "false").equals("true");
			boolean isPatternMatch = renameProps.getProperty(SettingKeys.patternKey, "false").equals("true");
			int startIdx = CommonUtils.parseInt(renameProps.getProperty(SettingKeys.startKey, "1"));
			int renameMode = Integer.parseInt(renameProps.getProperty(SettingKeys.renameModeKey, SettingKeys.regexValue));
			AtomicInteger startIdxAtomic = new AtomicInteger(startIdx);
			String incrementFormat = renameProps.getProperty(SettingKeys.renameFormatKey, null);
			ArrayList<String> addedIDs = new ArrayList<String>();
			int maxPreviews = Math.min(renameFiles.size(), 10);
			files:
			for (FileInfo fileInfo : renameFiles) {
				fileName = RenameHelper.buildNewName(fileInfo, isBatch, isPatternMatch, renameProps, renameMode);
				if (fileName == null) {
					// Null from buildNewName means no change, so the preview shows the current
					// name.
					fileName = fileInfo.getName();
				}
				String stringResult = null;
				boolean ready;
				// In full-name mode every name is numbered; other modes number a name only when it
				// repeats one already shown in the preview.
				if (renameMode == 1) {
					ready = false;
				} else {
					stringResult = fileName;
					ready = true;
				}
				// Generate numbered names until one is not yet in the preview
				while (true) {
					if (ready) {
						if (addedIDs.contains(stringResult)) {
							ready = false;
							continue;
						}
						addedIDs.add(stringResult);
						result = result + stringResult;
						// Once maxPreviews names are shown, the labeled break leaves the file
						// loop; earlier names get a blank-line separator.
						if (++previewed < maxPreviews) {
							result = result + "\n\n";
							break;
						}
						break files;
					}
					// The counter is shared by all files: starting at 1, the first numbered name
					// takes 1 and the next one, for any file, takes 2. The saved format decides
					// how the number is placed.
					stringResult = PathUtils.buildIndexedNameFromPath(fileName, startIdxAtomic.getAndIncrement(), incrementFormat);
					ready = true;
				}
			}
		}
		AppUtils.cancelToast();
		AppUtils.showToast(activity, result, Toast.LENGTH_LONG);
	}

	public static void notImplemented() {
		AppUtils.postToast("Not implemented!");
	}

	/**
	 * Folds or unfolds the advanced options. grandparent is the advanced-settings button, and 125
	 * is the id show gives the options container. The arrow sits on the start side: left in
	 * left-to-right layouts, right in right-to-left ones.
	 */
	public static final void toggleSection(View grandparent) {
		View specialContainer = FormDialog.findViewFromGrandparent(grandparent, 125);
		// The arrow points down when the section is opened.
		boolean isHidden = specialContainer.getVisibility() == View.GONE;
		specialContainer.setVisibility(isHidden ? View.VISIBLE : View.GONE);
		Drawable drawable = Theme.getDrawable(isHidden ? R.drawable.icon_arrow_down : (ResourceHelper.isRtl ? R.drawable.icon_arrow_left : R.drawable.icon_arrow_right), false);
		((TextView) grandparent).setCompoundDrawablesWithIntrinsicBounds(ResourceHelper.isRtl ? null : drawable, null, ResourceHelper.isRtl ? drawable : null, null);
	}

	/**
	 * Offers four regex presets through callback.showItems; each item carries the regex field with
	 * its pattern and the name field with its replacement, plus two numbers. For "song.mp3", add
	 * prefix gives "Asong.mp3", add suffix gives "songA.mp3", and remove extension gives "song"
	 * but keeps extensions longer than nine characters.
	 */
	public static final void populateRegexPresets(RenameCallback callback, View currentGrandparent) {
		View resultField = FormDialog.findViewFromGrandparent(currentGrandparent, R.string.regex);
		View regexPatternField = FormDialog.findViewFromGrandparent(currentGrandparent, R.string.enter_name);
		ArrayList<ListItem> items = new ArrayList<ListItem>();
		items.add(new ListItem(R.id.regex_replace_string, null, ResourceHelper.getText(R.string.replace_a_b), "A > B", new Object[] { resultField, "A", regexPatternField, "B", 0, 1 }));
		items.add(new ListItem(R.id.regex_add_prefix, null, ResourceHelper.getText(R.string.add_prefix_a), "[^/]+ > A$0", new Object[] { resultField, "[^/]+", regexPatternField, "A$0", 0, 1 }));
		items.add(new ListItem(R.id.regex_add_suffix, null, ResourceHelper.getText(R.string.add_suffix_a), "([^/]+?)(|\\.[^.]+)?$".concat(" > $1A$2"), new Object[] { resultField, "([^/]+?)(|\\.[^.]+)?$", regexPatternField, "$1A$2", 2, 3 }));
		items.add(new ListItem(R.id.regex_remove_ext, null, ResourceHelper.getText(R.string.remove_extension), "(.*)\\.[^.]{1,9}$".concat(" > $1"), new Object[] { resultField, "(.*)\\.[^.]{1,9}$", regexPatternField, "$1", 0, 0 }));
		callback.showItems(items, currentGrandparent);
	}

	/**
	 * Unchecks the uppercase box next to buttonView if it is checked. The shared flag is held
	 * during the change, so the listener that the unchecking fires returns at once instead of
	 * bouncing back.
	 */
	static final void uncheckUppercase(AtomicBoolean atomicBoolean, CompoundButton buttonView) {
		if (atomicBoolean.get()) {
			return;
		}
		atomicBoolean.set(true);
		CheckBox uppercaseCheckBox = (CheckBox) FormDialog.findViewFromGrandparent(buttonView, R.string.uppercase);
		if (uppercaseCheckBox.isChecked()) {
			uppercaseCheckBox.setChecked(false);
		}
		atomicBoolean.set(false);
	}

	static final void doNothing() {
	}

	/**
	 * Mirror of uncheckUppercase for the lowercase box, guarded by the same flag.
	 */
	static final void uncheckLowercase(AtomicBoolean atomicBoolean, CompoundButton buttonView) {
		if (atomicBoolean.get()) {
			return;
		}
		atomicBoolean.set(true);
		CheckBox lowercaseCheckBox = (CheckBox) FormDialog.findViewFromGrandparent(buttonView, R.string.lowercase);
		if (lowercaseCheckBox.isChecked()) {
			lowercaseCheckBox.setChecked(false);
		}
		atomicBoolean.set(false);
	}

	/**
	 * The rename dialog for the files: the mode, the regex and name fields with their pickers, and
	 * the folded options; OK hands the properties to the callback.
	 */
	public final void show(BrowseActivity activity, Set<FileInfo> files, RenameCallback callback) {
		browseActivity = activity;
		// The first file prefills the name field and decides whether APK tokens are offered; an
		// empty set throws here.
		FileInfo file = files.iterator().next();
		dialog = new AlertDialog(activity, ResourceHelper.getText(R.string.rename), null);
		ViewGroup regexContainer = dialog.addRow(0);
		dialog.createAndAddEditText(R.string.regex, ResourceHelper.getText(R.string.regex), true, 1, null, null, null, -1, -1, false, 0, null, true, false);
		dialog.addImageButton(0, null, Theme.getDrawable(R.drawable.button_overflow_action, false), -2, -2, v -> populateRegexPresets(callback, v));
		dialog.clearRowContainer().addRow(0);
		dialog.createAndAddEditText(R.string.enter_name, ResourceHelper.getText(R.string.enter_name), true, InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS, null, null, null, -1, -1, true, 0, null, true, false);
		dialog.addImageButton(0, null, Theme.getDrawable(R.drawable.button_overflow_action, false), -2, -2, new RenameMenuListener(this, files, file, callback));
		dialog.clearRowContainer();
		// After the fields: the modes' buttons share ids with them, and the fields are found first.
		radioGroup = dialog.addRadioGroup(null, null, false, R.string.name, R.string.full_name, R.string.extension, R.string.regex, R.string.auto_rename);
		LinearLayout extraContainer = new LinearLayout(activity);
		extraContainer.setOrientation(LinearLayout.VERTICAL);
		dialog.addView(extraContainer, null);
		// customContainer points at each container while its views are added, and is reset to null
		// once the options are in place.
		dialog.customContainer = extraContainer;
		dialog.createButtonView(0, ResourceHelper.getText(R.string.advanced_settings), v -> toggleSection(v), Theme.getDrawable(ResourceHelper.isRtl ? R.drawable.icon_arrow_left : R.drawable.icon_arrow_right, false), null, SizeUtils.size10, 0, Gravity.CENTER_VERTICAL, -1);
		LinearLayout specialContainer = new LinearLayout(activity);
		specialContainer.setOrientation(LinearLayout.VERTICAL);
		specialContainer.setId(125);
		specialContainer.setVisibility(View.GONE);
		dialog.addView(specialContainer, null);
		dialog.customContainer = specialContainer;
		// One flag shared by both case boxes stops their listeners from retriggering each other;
		// changing either box clears the other.
		AtomicBoolean caseFlag = new AtomicBoolean();
		dialog.addCheckBox(R.string.uppercase, ResourceHelper.getText(R.string.uppercase), false, new LowercaseCheckListener(caseFlag));
		dialog.addCheckBox(R.string.lowercase, ResourceHelper.getText(R.string.lowercase), false, new UppercaseCheckListener(caseFlag));
		dialog.addCheckBox(R.string.capitalize, ResourceHelper.getText(R.string.capitalize), false, NoOpCheckListener.INSTANCE);
		dialog.addEditText(R.string.remove_chars, ResourceHelper.getText(R.string.remove_chars), null, true);
		dialog.addEditText(R.string.increment_num_format, ResourceHelper.getText(R.string.increment_num_format), AppImpl.settings.get("increment_num_format"), true);
		dialog.customContainer = null;
		RenameModeListener modeListener = new RenameModeListener(this, file, extraContainer, regexContainer);
		radioGroup.setOnCheckedChangeListener(modeListener);
		// Called once by hand so the fields and their visibility match the initially checked mode
		// before the dialog shows.
		modeListener.onCheckedChanged(radioGroup, radioGroup.getCheckedRadioButtonId());
		dialog.okListener = new RenameConfirmListener(this, activity, files, callback, files);
		dialog.dismissOnOk = false;
		dialog.show();
	}

	/**
	 * showItems displays a list anchored to a view; onConfirm receives the files with the
	 * properties from collectRenameProperties.
	 */
	public static interface RenameCallback {
		public abstract void showItems(List<ListItem> items, View view);

		public abstract void onConfirm(Set<FileInfo> files, Properties properties);
	}
}
