package com.fenbemex.dialog;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import com.fenbemex.http.CloudProvider;
import com.fenbemex.test.R;

/**
 * First step of signing in to a storage that offers registration: the positive button opens the
 * provider's login, the negative one its registration page (the provider's getRefreshToken URL)
 * in the browser.
 */
public final class LoginSignupDialog extends FormDialog {

	public LoginSignupDialog(Context context, CloudProvider provider, CloudProvider.AuthListener listener) {
		super(context, true);
		setContentView(R.layout.dialog_alert);
		setTitleText(provider.getAccountName());
		findViewById(R.id.message).setVisibility(View.GONE);
		okListener = v -> new AuthDialog(context, provider, listener).show();
		cancelListener = v -> {
			String signupUrl = provider.getRefreshToken();
			if (!TextUtils.isEmpty(signupUrl)) {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(signupUrl)));
			}
		};
	}

	public LoginSignupDialog setPositiveLabel(int textRes) {
		setPositiveButton(textRes);
		return this;
	}

	public LoginSignupDialog setNegativeLabel(int textRes) {
		setNegativeButton(textRes);
		return this;
	}
}
