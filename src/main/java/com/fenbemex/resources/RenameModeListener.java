/*
 * Reacts to a change of rename mode by adjusting the dialog. It shows or hides the option and
 * regex rows and empties the regex field. It prefills the name field from the file and selects
 * that text, then moves focus to the field or hides the keyboard.
 */
package com.fenbemex.resources;

import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;

import app.util.AppUtils;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiEditText;

public final class RenameModeListener implements RadioGroup.OnCheckedChangeListener {
	private final RenameHelper helper;
	private final FileInfo file;
	private final ViewGroup extraContainer;
	private final ViewGroup regexContainer;

	public RenameModeListener(RenameHelper helper, FileInfo file, ViewGroup extraContainer, ViewGroup regexContainer) {
		this.helper = helper;
		this.file = file;
		this.extraContainer = extraContainer;
		this.regexContainer = regexContainer;
	}

	@Override
	public final void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
		RenameHelper helper = this.helper;
		FileInfo fileInfo = this.file;
		ViewGroup extraContainer = this.extraContainer;
		ViewGroup regexContainer = this.regexContainer;

		// Hide the extra options for auto rename; show the regex field only in regex mode.
		extraContainer.setVisibility(checkedId == R.string.auto_rename ? View.GONE : View.VISIBLE);
		regexContainer.setVisibility(checkedId == R.string.regex ? View.VISIBLE : View.GONE);

		// Clear the regex field.
		((MiEditText) ((ViewGroup) radioGroup.getParent()).findViewById(R.string.regex)).setText("");

		String fullPath = "";
		// Prefill per mode: the extension for extension mode, the full name for full name, the
		// display path for name, and nothing for regex, auto rename or an unknown id.
		switch (checkedId) {
			case R.string.auto_rename:
			case R.string.regex: {
				fullPath = "";
				break;
			}
			case R.string.extension: {
				fullPath = fileInfo.extension;
				break;
			}
			case R.string.full_name: {
				fullPath = fileInfo.getName();
				break;
			}
			case R.string.name: {
				fullPath = fileInfo.getDisplayPath();
				break;
			}
			default: {
				break;
			}
		}

		final MiEditText editField = (MiEditText) ((ViewGroup) radioGroup.getParent()).findViewById(R.string.enter_name);
		editField.setText(fullPath);
		// Any exception from the length or the selection is swallowed, leaving the text
		// unselected.
		try {
			editField.setSelection(0, fullPath.length());
		} catch (Exception e) {
			// Ignore
		}

		if (checkedId == R.string.auto_rename) {
			// browseActivity is set at the start of show, before show calls this listener by hand.
			AppUtils.hideKeyboard(helper.browseActivity);
		} else {
			editField.focusInput();
		}
	}
}
