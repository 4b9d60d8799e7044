/*
 * Cleanup run when a LoginDialog is dismissed. Below SDK 21 it stops the CookieSyncManager that
 * the constructor started, and on every version it stops the web view's progress circle.
 */
package com.fenbemex.dialog;

import app.util.AndroidVersion;

import android.content.DialogInterface;

final class LoginDismissListener implements DialogInterface.OnDismissListener
{
    private final LoginDialog loginDialog;
    
    LoginDismissListener(final LoginDialog dialog) {
        this.loginDialog = dialog;
    }
    
    @Override
    public final void onDismiss(final DialogInterface dialogInterface) {
        final LoginDialog loginDialog = this.loginDialog;
        if (!AndroidVersion.atLeastSdk21() && loginDialog.cookieSyncManager != null) {
            loginDialog.cookieSyncManager.stopSync();
        }
        loginDialog.webView.circleView.stop();
    }
}
