package com.fenbemex.activities;

import android.widget.EditText;

import com.fenbemex.widgets.PatternLockView;

/**
 * The lock pattern of the login dialog fills its lock field with the pattern's code.
 */
public final class BrowseActivity$8 implements PatternLockView.OnPatternListener {
	final BrowseActivity owner;
	final EditText input;

	public BrowseActivity$8(BrowseActivity activity, EditText input) {
		this.owner = activity;
		this.input = input;
	}

	@Override
	public void onPatternDetected(String code) {
		input.setText(code);
		input.setSelection(input.length());
	}
}
