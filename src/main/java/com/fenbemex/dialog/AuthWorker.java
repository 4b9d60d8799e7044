package com.fenbemex.dialog;

import app.util.DebugLog;
import app.util.PathUtils;

import com.fenbemex.http.Credentials;

/**
 * Signs in with the dialog's user name and password off the UI thread: the storage turns them
 * into its credentials (authenticate) and logs in with those, as it does when it opens later. The
 * dialog's controls are off meanwhile; the outcome goes back to the UI thread.
 */
final class AuthWorker implements Runnable {
	final AuthDialog dialog;
	private final String user;
	private final String password;

	AuthWorker(AuthDialog dialog, String user, String password) {
		this.dialog = dialog;
		this.user = user;
		this.password = password;
	}

	@Override
	public void run() {
		dialog.handler.post(new ReloadTask(this));
		Credentials credentials = null;
		try {
			Credentials signIn = dialog.provider.authenticate(user, password);
			dialog.provider.login(null, signIn.key, signIn.secret);
			credentials = signIn;
		} catch (Throwable e) {
			DebugLog.logErrorTag("AuthDialog", PathUtils.describeError(e));
		}
		dialog.handler.post(new AuthResultTask(this, credentials != null, credentials));
	}
}
