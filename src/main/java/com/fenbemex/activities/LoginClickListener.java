/*
 * Starts a login for a cloud profile when clicked. Without a network connection it shows a toast
 * and stops. Otherwise it bundles the profile URI and any password typed in into a LoginInfo, and
 * the profile decides which of three login flows runs.
 */
package com.fenbemex.activities;

import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import app.util.AppUtils;
import app.util.CommonUtils;

import com.fenbemex.UriRecord;
import com.fenbemex.dialog.LoginDialog;
import com.fenbemex.dialog.LoginSignupDialog;
import com.fenbemex.provider.CloudService;
import com.fenbemex.test.R;

import network.NetworkAddressProvider;

public final class LoginClickListener implements View.OnClickListener {
	private final BrowseActivity activity;
	private final EditText input;
	private final CloudService service;
	private final UriRecord profile;

	public LoginClickListener(BrowseActivity activity, EditText input, CloudService service, UriRecord profile) {

		this.activity = activity;
		this.input = input;
		this.service = service;
		this.profile = profile;
	}

	@Override
	public final void onClick(View dialog) {

		BrowseActivity activity = this.activity;
		EditText input = this.input;
		CloudService service = this.service;
		UriRecord profile = this.profile;

		if (!NetworkAddressProvider.isConnected(CommonUtils.appContext)) {
			AppUtils.postToast(R.string.check_connection);
			return;
		}

		// An empty field gives a null password, not an empty string.
		String password =  null;
		if (!TextUtils.isEmpty(input.getText())) {
			password = input.getText()
					.toString();
		}

		BrowseActivity.LoginInfo info = activity.new LoginInfo(profile.uri.toString(), password);

		// Checked in this order: a simple document id opens the combined login and sign-up dialog;
		// the "external_login" property starts ExternalLoginThread with the password; anything
		// else opens the plain login dialog.
		if (profile.getDocumentId().isSimple) {
			new LoginSignupDialog(activity, service.getSettings(), info).setPositiveLabel(R.string.login)
					.setNegativeLabel(R.string.signup)
					.show();
		} else if (profile.isPropertyTrue("external_login")) {
			new ExternalLoginThread(activity, service, password).start();
		} else {
			new LoginDialog(activity, service.getSettings(), info).show();
		}
	}
}
