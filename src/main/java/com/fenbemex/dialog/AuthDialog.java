package com.fenbemex.dialog;

import android.content.Context;
import android.os.Handler;
import android.view.View;

import app.util.AppUtils;
import app.util.WorkerThread;

import com.fenbemex.AppImpl;
import com.fenbemex.http.CloudProvider;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiEditText;

/**
 * Sign-in with user name and password, for the storages that have no web sign-in. OK signs in on
 * a worker (AuthWorker); on success the callback gets the credentials and the dialog closes, on
 * failure it stays open for another try.
 */
public final class AuthDialog extends FormDialog {
	final CloudProvider provider;
	final CloudProvider.AuthListener callback;
	final Handler handler = AppImpl.getHandler();
	final MiEditText userInput;
	final MiEditText passwordInput;

	public AuthDialog(Context context, CloudProvider provider, CloudProvider.AuthListener callback) {
		super(context, true);
		setContentView(R.layout.dialog_alert);
		setTitleText(provider.getAccountName());
		findViewById(R.id.message).setVisibility(View.GONE);
		this.provider = provider;
		this.callback = callback;
		userInput = createAndAddEditText(R.string.username, ResourceHelper.getText(R.string.username), true, 1, null, null, null, -1, -1, true, -1, null, false, false);
		// 129: text input with password variation
		passwordInput = createAndAddEditText(R.string.password, ResourceHelper.getText(R.string.password), true, 129, null, null, null, -1, -1, false, -1, null, false, false);
		setPositiveButton(R.string.login);
		okListener = this::signIn;
		dismissOnOk = false;
	}

	private void signIn(View v) {
		if (isInputEmpty(activity, userInput, R.string.username) || isInputEmpty(activity, passwordInput, R.string.password)) {
			return;
		}
		new WorkerThread(new AuthWorker(this, userInput.getText().toString(), passwordInput.getText().toString())).start();
	}

	/**
	 * The inputs and buttons take no input while a sign-in runs.
	 */
	static void setControlsEnabled(AuthDialog dialog, boolean enabled) {
		dialog.userInput.setEnabled(enabled);
		dialog.passwordInput.setEnabled(enabled);
		dialog.okButton.setEnabled(enabled);
		dialog.cancelButton.setEnabled(enabled);
	}

	static void onAuthFailed(AuthDialog dialog) {
		AppUtils.cancelToast();
		AppUtils.showToast(dialog.activity, R.string.failed);
		dialog.passwordInput.focusInput();
	}
}
