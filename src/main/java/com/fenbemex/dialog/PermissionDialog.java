/*
 * Edits Unix-style permissions for one or more files through twelve checkboxes, a symbolic text
 * view and a numeric field, which are kept in sync both ways. Typed digits go through
 * RootHelper.toPermString into applyPermissions, which ticks the boxes. Box changes go through
 * PermissionCheckListener and buildPermissionString back to both text views. The starting state is
 * read from the first file's full info. On OK, the numeric mode is applied to each entry through
 * its provider, the entry is read back to check the result, and a toast reports it.
 */
package com.fenbemex.dialog;

import app.util.AppUtils;
import app.util.DebugLog;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenbemex.AppImpl;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.FileSystemProvider;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.RootHelper;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiEditText;

import java.util.List;

final class PermissionDialog extends FormDialog implements View.OnClickListener {

	private final List<FileInfo> entries;
	private final CheckBox groupRead;
	private final CheckBox groupWrite;
	private final CheckBox groupExec;
	private final CheckBox userRead;
	private final CheckBox userWrite;
	private final CheckBox userExec;
	private final CheckBox otherRead;
	private final CheckBox otherWrite;
	private final CheckBox otherExec;
	private final CheckBox setUid;
	private final CheckBox setGid;
	private final CheckBox sticky;
	final TextView permissionText;
	final MiEditText octalText;
	private final CheckBox recursive;
	/**
	 * Holds the nine-character symbolic string last written, not digits; PermissionCheckListener
	 * compares against it.
	 */
	String octal;
	private PermissionCallback callback;
	private boolean submitted = false;

	/**
	 * Safe to call from the constructor because field initializers such as checkListener run
	 * before the constructor body.
	 */
	private final CheckBox findCheckBox(int id) {
		CheckBox cb = (CheckBox) findViewById(id);
		cb.setButtonDrawable(Theme.getCheckBoxBackground());
		cb.setOnCheckedChangeListener(checkListener);
		return cb;
	}

	private final CompoundButton.OnCheckedChangeListener checkListener = new PermissionCheckListener(this);

	private final TextWatcher octalWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {

		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Acts only once three or more digits are typed, or on a lone "0"; e.g. "75" is
			// ignored until it becomes "755", which is parsed as the decimal int 755.
			if (s.length() >= 3 || s.toString().equals("0")) {
				RootHelper.getInstance();
				octal = RootHelper.toPermString(Integer.parseInt(String.valueOf(s)));
				applyPermissions(octal);
			}
		}
	};

	public interface PermissionCallback {
		public void onPermissionsChanged(FileInfo file);
	}

	@Override
	public boolean isShowBlocked() {
		return activity.permissionDialogVisible;
	}

	@Override
	public void onVisibilityChanged(boolean visible) {
		activity.permissionDialogVisible = visible;
	}

	/**
	 * Expects at least nine characters: 0–2 for the owner, 3–5 for the group and 6–8 for others.
	 * For example, "rwsr-x--T" ticks owner read, write, exec and setuid, group read and exec, and
	 * sticky only.
	 */
	private void applyPermissions(String permission) {

		byte[] c = permission.getBytes();

		userRead.setChecked(c[0] == 'r');
		userWrite.setChecked(c[1] == 'w');
		userExec.setChecked(c[2] == 'x' | c[2] == 's');

		groupRead.setChecked(c[3] == 'r');
		groupWrite.setChecked(c[4] == 'w');
		groupExec.setChecked(c[5] == 'x' | c[5] == 's');

		otherRead.setChecked(c[6] == 'r');
		otherWrite.setChecked(c[7] == 'w');
		otherExec.setChecked(c[8] == 'x' | c[8] == 't');

		setUid.setChecked(c[2] == 's' | c[2] == 'S');
		setGid.setChecked(c[5] == 's' | c[5] == 'S');
		sticky.setChecked(c[8] == 't' | c[8] == 'T');

		permissionText.setText(permission);
	}

	PermissionDialog(Context context, List<FileInfo> files, PermissionCallback callback) {
		super(context, true);

		setContentView(R.layout.dialog_permission);

		// The dialog is 320dp wide, or the display width if that is narrower.
		findViewById(R.id.dialog_view).setLayoutParams(new FrameLayout.LayoutParams(Math.min(AppImpl.getDisplaySize().x, SizeUtils.dpToPx(320.0F)), FrameLayout.LayoutParams.WRAP_CONTENT));

		this.entries = files;
		FileInfo info = files.get(0);
		String title = info.getName();
		if (files.size() > 1) {
			int i = 0;
			title = "";
			for (FileInfo info1 : files) {
				// At most four names are listed, each followed by ", ", and the ellipsis is always
				// appended; e.g. two files give "a, b,  …".
				if (i > 3) {
					break;
				}
				title += info1.getName() + ", ";
				i++;
			}
			title += " \u2026";
		}
		super.setTitleText(title);

		if (files.size() == 1) {
			// The header icon is set only for a single file.
			setHeaderIcon(info);
		}

		this.callback = callback;
		groupRead = findCheckBox(R.id.perm_group_r);
		groupWrite = findCheckBox(R.id.perm_group_w);
		groupExec = findCheckBox(R.id.perm_group_x);

		userRead = findCheckBox(R.id.perm_user_r);
		userWrite = findCheckBox(R.id.perm_user_w);
		userExec = findCheckBox(R.id.perm_user_x);

		otherRead = findCheckBox(R.id.perm_all_r);
		otherWrite = findCheckBox(R.id.perm_all_w);
		otherExec = findCheckBox(R.id.perm_all_x);

		setUid = findCheckBox(R.id.perm_sp_su);
		setGid = findCheckBox(R.id.perm_sp_sg);
		sticky = findCheckBox(R.id.perm_sp_t);

		permissionText = (TextView) findViewById(R.id.txt_permission);
		octalText = (MiEditText) findViewById(R.id.txt_octal);

		// Limits the field to at most four digits from 0 to 7. It is set to "0" before the watcher
		// is attached, so this initial text does not reset the boxes.
		octalText.setInputType(InputType.TYPE_CLASS_NUMBER);
		octalText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(4)});
		octalText.setKeyListener(DigitsKeyListener.getInstance("01234567"));
		octalText.setText("0");

		setTextResource(R.id.label_perm_exec, R.string.perm_exec);
		setTextResource(R.id.label_perm_gid, R.string.perm_gid);
		setTextResource(R.id.label_perm_group, R.string.perm_group);
		setTextResource(R.id.label_perm_others, R.string.perm_others);
		setTextResource(R.id.label_perm_owner, R.string.perm_owner);
		setTextResource(R.id.label_perm_read, R.string.perm_read);
		setTextResource(R.id.label_perm_sticky, R.string.perm_sticky);
		setTextResource(R.id.label_perm_uid, R.string.perm_uid);
		setTextResource(R.id.label_perm_write, R.string.perm_write);

		recursive = (CheckBox) findViewById(R.id.perm_recursive);

		// The recursive option depends only on the first file: it is shown only when that file is
		// remote and backed by a FileSystemProvider.
		if (info.remote && info.provider instanceof FileSystemProvider) {
			recursive.setButtonDrawable(Theme.getCheckBoxBackground());
			recursive.setText(ResourceHelper.getText(R.string.recursive));
			recursive.setTextColor(Theme.getColorOrBlack("TEXT_POPUP_PRIMARY"));
		} else {
			recursive.setVisibility(View.GONE);
		}

		FileInfo fi = InfoDialog.loadFullInfo(info);

		if (fi != null && !TextUtils.isEmpty(fi.getShareName())) {
			// Skips the first character and keeps the next nine; e.g. "drwxr-x---" gives
			// "rwxr-x---".
			String permission = fi.getShareName().substring(1, 10);
			DebugLog.logInfoTag("PermissionDialog", "Permission: " + permission);

			applyPermissions(permission);
		} else {
			DebugLog.logErrorTag("PermissionDialog", "No file!");
			AppUtils.cancelToast();
			AppUtils.postToast(R.string.failed);
			super.dismiss();
		}

		// Attached last, so the checkbox updates made while building the dialog never reach the
		// watcher.
		octalText.addTextChangedListener(octalWatcher);

		setOkTextRes(R.string.save);
		setCancelTextRes(R.string.cancel);
	}

	/**
	 * Both boxes give 's', special only gives 'S', exec only gives 'x', and neither gives '-'.
	 */
	private static final int bitValue(CheckBox execBox, CheckBox specialBox) {
		if (execBox.isChecked() && !specialBox.isChecked()) {
			return 'x';
		} else if (specialBox.isChecked() && execBox.isChecked()) {
			return 's';
		} else if (specialBox.isChecked()) {
			return 'S';
		} else {
			return '-';
		}
	}

	/**
	 * Builds the 9-character permission string from the checkboxes,
	 * for example "rwsr-x--T".
	 */
	final String buildPermissionString() {

		byte[] bits = new byte[9];
		bits[0] = (byte) (userRead.isChecked() ? 'r' : '-');
		bits[1] = (byte) (userWrite.isChecked() ? 'w' : '-');
		bits[2] = (byte) bitValue(userExec, setUid);

		bits[3] = (byte) (groupRead.isChecked() ? 'r' : '-');
		bits[4] = (byte) (groupWrite.isChecked() ? 'w' : '-');
		bits[5] = (byte) bitValue(groupExec, setGid);

		bits[6] = (byte) (otherRead.isChecked() ? 'r' : '-');
		bits[7] = (byte) (otherWrite.isChecked() ? 'w' : '-');
		// Uses the same rule as bitValue, with 't' and 'T' for sticky.
		bits[8] = (byte) (otherExec.isChecked() && !sticky.isChecked() ? 'x' : sticky.isChecked() && otherExec.isChecked() ? 't' : (sticky.isChecked() ? 'T' : '-'));

		return new String(bits);
	}

	@Override
	public void onClick(View v) {
		// A one-shot guard: submitted is never reset, so a second OK tap only dismisses.
		if (v.getId() == R.id.ok && !submitted) {
			submitted = true;
			String permission = buildPermissionString();
			int mode = RootHelper.parsePermissions(permission);

			boolean success = true;
			for (FileInfo info : entries) {
				String path = info.path;
				RootHelper.FileOwnership owner = info.shareInfo;
				// The ownership comes from the entry or, failing that, a fresh reload. Entries
				// without it are skipped and leave success unchanged.
				if (owner == null) {
					FileInfo fi = InfoDialog.loadFullInfo(info);
					if (fi != null) {
						owner = fi.shareInfo;
					}
				}
				if (owner == null) {
					DebugLog.logErrorTag("PermissionDialog", "Not supported!");
					continue;
				}
				if (recursive.isChecked()) {
					// Passes the recursive checkbox's state as the last argument.
					info.provider.checkStatus(path, mode, true);

				} else {
					info.provider.checkStatus(path, mode, false);
				}
				FileInfo fi = InfoDialog.loadFullInfo(info);
				// success is reassigned for each processed entry, so the final toast reflects the
				// last one.
				success = fi != null && permission.equals(fi.getShareName().substring(1, 10));
				// The callback gets the reloaded info only for entries that carried their own
				// shareInfo.
				if (fi != null && info.shareInfo != null) {
					callback.onPermissionsChanged(fi);
				}
			}

			if (success) {
				AppUtils.showToast(activity, R.string.done);
			} else {
				String err = permission + " " + ResourceHelper.getText(R.string.failed);
				DebugLog.logErrorTag("PermissionDialog", "Setting permissions " + err);
				AppUtils.showToast(activity, err);
			}

		}
		// Reached for any clicked view, including a repeated OK tap.
		dismiss();
	}

}
