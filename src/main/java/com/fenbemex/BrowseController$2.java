/*
 * Handles the choice of a target format in the convert dialog. It packs the source type, the
 * target type and both typed passwords into a Properties object, closes the dialog, and posts the
 * conversion to run 300 ms later on the controller's handler.
 */
package com.fenbemex;

import android.view.View;

import app.charset.Charsets;
import crypto.CryptoHelper;

import com.fenbemex.dialog.ListDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.provider.CloudService;
import com.fenbemex.resources.TaskTypes;
import com.fenbemex.widgets.MiEditText;

import java.util.List;
import java.util.Properties;

final class BrowseController$2 extends ListDialog.ItemListener {
	final BrowseController browser;
	final List items;
	final MiEditText passwordField;
	final MiEditText keyField;
	final String from;
	final ListDialog dialog;
	final TaskTypes.OperationTask task;
	final String path;
	final CloudService provider;
	
	BrowseController$2(BrowseController browser, List items, MiEditText passwordField, MiEditText keyField, String from, ListDialog dialog, TaskTypes.OperationTask task, String path, CloudService provider) {
		this.browser = browser;
		this.items = items;
		this.passwordField = passwordField;
		this.keyField = keyField;
		this.from = from;
		this.dialog = dialog;
		this.task = task;
		this.path = path;
		this.provider = provider;
	}

	@Override
	public final void onItemClicked(View p1, int pos) {
		final ListItem item = (ListItem) items.get(pos);
		final String passwordUno = passwordField.getText().toString();
		final String passwordDos = keyField.getText().toString();

		// Labels are upper-case in the list, so a picked "ZIP" gives to = "zip", matching the
		// lower-case from.
		final String to = item.getLabel().toString().toLowerCase();

		final Properties op = new Properties();
		op.put("from", from);
		op.put("to", to);
		// Both passwords are stored as CryptoHelper's UTF-8 encoding of the typed text.
		op.put("pass", CryptoHelper.encode(passwordUno, Charsets.UTF8));
		op.put("keypass", CryptoHelper.encode(passwordDos, Charsets.UTF8));

		dialog.dismiss();

		browser.handler.postDelayed(new DelayedEncryptedProcessRunnableAlt(this, task, path, provider, op),
				300L);
	}
}
