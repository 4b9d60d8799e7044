package com.fenbemex.activities;

import android.widget.EditText;

import com.fenbemex.AppImpl;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.widgets.PatternLockView;
import com.fenbemex.widgets.PageGridView;

/**
 * The lock pattern of the unlock dialog: its code goes into the key field. When unlocking (not
 * setting a new key) a matching pattern unlocks at once and the folder opens; one that does not
 * match only fills the field.
 */
public final class BrowseActivity$7 implements PatternLockView.OnPatternListener {
	final BrowseActivity owner;
	final EditText input;
	final boolean newKey;
	final PatternLockView lockView;
	final PageGridView grid;
	final String path;
	final FormDialog dialog;

	public BrowseActivity$7(BrowseActivity activity, EditText input, boolean newKey, PatternLockView lockView, PageGridView grid, String path, FormDialog dialog) {
		this.owner = activity;
		this.input = input;
		this.newKey = newKey;
		this.lockView = lockView;
		this.grid = grid;
		this.path = path;
		this.dialog = dialog;
	}

	@Override
	public void onPatternDetected(String code) {
		input.setText(code);
		input.setSelection(input.length());
		if (!newKey && AppImpl.config.checkPassword(code)) {
			AppImpl.unlocked = true;
			owner.browser.load(grid, path);
			dialog.dismiss();
		}
	}
}
