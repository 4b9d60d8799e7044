/*
 * Loads the login start URL into the dialog's web view, routed through RestUtil.route and decoded
 * with the dialog's charset name. Any failure is logged, shown as a failure toast, and ends the
 * dialog.
 */
package com.fenbemex.dialog;

import app.util.AppUtils;
import app.util.DebugLog;

import com.fenbemex.http.RestUtil;
import com.fenbemex.test.R;

final class LoadUrlTask implements Runnable
{
    private final LoginDialog dialog;
    private final String url;
    
    LoadUrlTask(final LoginDialog dialog, final String url) {
        this.dialog = dialog;
        this.url = url;
    }
    
    @Override
    public final void run() {
        final LoginDialog dialog = this.dialog;
        final String s = this.url;
        try {
            DebugLog.logInfoTag("LoginDialog", "Load url > " + s);
            dialog.webView.loadUrlWithEncoding(RestUtil.route(s), dialog.charset.name());
        }
        catch (final Throwable t) {
            DebugLog.logErrorException("LoginDialog", t);
            AppUtils.postToast(R.string.failed);
            dialog.dismiss();
        }
    }
}
