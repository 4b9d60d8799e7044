/*
 * Shows a cloud provider's sign-in page in a full-screen web view and turns the page that reaches
 * the callback into Credentials. onCreate fetches the start URL on a WorkerThread and posts a
 * LoadUrlTask. LoginWebViewClient then passes every callback URL it sees to checkUrl, which starts
 * requestAuthToken once the provider's isCached test passes. The token exchange runs on another
 * WorkerThread and posts the dismissal, plus either the result or a failure toast, back through
 * the handler. The static showing flag stops a second dialog from being shown while one is up.
 */
package com.fenbemex.dialog;

import app.util.AndroidVersion;
import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.WorkerThread;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebViewDatabase;

import com.fenbemex.AppImpl;
import com.fenbemex.http.CloudProvider;
import com.fenbemex.http.Credentials;
import com.fenbemex.cloud.gdrive.GoogleDriveClient;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiWebView;

import app.charset.Charsets;

import java.nio.charset.Charset;

public final class LoginDialog extends Dialog
{
    /**
     * Set by show and cleared by dismiss; any show while it is set returns without showing.
     */
    public static boolean showing;
    CloudProvider provider;
    CloudProvider.AuthListener callback;
    /**
     * Set on the first accepted callback and never reset here, so one dialog requests a token at
     * most once.
     */
    boolean authInProgress = false;
    /**
     * Charset whose name LoadUrlTask passes when loading the start URL; UTF-8 unless changed.
     */
    Charset charset;
    /**
     * Every result from a worker thread is posted through this handler.
     */
    final Handler handler;
    
    @TargetApi(21)
    public LoginDialog(final Context context, final CloudProvider provider, final CloudProvider.AuthListener callback) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        this.charset = Charsets.utf8;
        this.handler = AppImpl.getHandler();
        this.provider = provider;
        this.callback = callback;
        // From SDK 21 CookieManager persists cookies itself through flush; older versions need a
        // CookieSyncManager, which must be created before getInstance returns it.
        if (AndroidVersion.atLeastSdk21()) {
            this.cookieManager = CookieManager.getInstance();
            if (this.cookieManager != null) {
                this.cookieManager.setAcceptCookie(true);
                this.cookieManager.flush();
            }
        } else {
            CookieSyncManager.createInstance(context);
            this.cookieSyncManager = CookieSyncManager.getInstance();
            if (this.cookieSyncManager != null) {
                this.cookieSyncManager.startSync();
            }
            CookieManager.getInstance().setAcceptCookie(true);
        }
        this.setOnDismissListener(new LoginDismissListener(this));
    }
    
    @TargetApi(21)
    public static void clearCookies() {
        try {
            if (AndroidVersion.getSdkInt() >= 22) {
                // hasCookies skips the removal and flush when nothing is stored.
                if (CookieManager.getInstance().hasCookies()) {
                    CookieManager.getInstance().removeAllCookies(null);
                    CookieManager.getInstance().flush();
                }
            }
            else {
                CookieManager.getInstance().removeAllCookie();
                CookieManager.getInstance().removeSessionCookie();
            }
            final WebViewDatabase instance = WebViewDatabase.getInstance(CommonUtils.appContext);
            instance.clearHttpAuthUsernamePassword();
            // Below SDK 21, saved passwords and form data are wiped as well.
            if (!AndroidVersion.atLeastSdk21()) {
                instance.clearUsernamePassword();
                instance.clearFormData();
            }
        }
        catch (final Throwable t) {
            DebugLog.logInfoThrowable("LoginDialog", "RemoveCookies", t);
        }
    }

    // Starts the token request once the provider recognizes the loaded URL as its callback
    static void checkUrl(final LoginDialog dialog, final String url) {
        // Persists cookies the page has just set before anything is decided.
        if (AndroidVersion.atLeastSdk21()) {
            if (dialog.cookieManager != null) {
                dialog.cookieManager.flush();
            }
        }
        else if (dialog.cookieSyncManager != null) {
            dialog.cookieSyncManager.sync();
        }
        final int index = url.indexOf("code=");
        String loggedUrl = url;
        // For a URL ending in "cb?code=abc", the log shows "cb?code=xxx".
        if (index > 0) {
            // keeps the authorization code out of the log
            loggedUrl = url.substring(0, index + 5) + "xxx";
        }
        DebugLog.logDebugTag("LoginDialog", "Checking > " + loggedUrl);
        // Requires that no request is already running, a non-empty URL and a passing isCached test
        // from the provider.
        if (!dialog.authInProgress && !TextUtils.isEmpty(url) && dialog.provider.isCached(url)) {
            dialog.authInProgress = true;
            // The provider page is replaced by a placeholder while the token is fetched; the title
            // read right after is passed to authenticate as pageTitle.
            dialog.webView.loadDataWithBaseURL(null, "<html><head><title>Callback</title></head><body><h3>Getting auth token...</h3></body></html>", "text/html", "UTF-8", "about:blank");
            final String title = dialog.webView.getTitle();
            DebugLog.logDebugTag("LoginDialog", "Getting auth token...");
            requestAuthToken(dialog.provider, dialog.callback, dialog.handler, url, title, dialog);
            if (AndroidVersion.atLeastSdk21()) {
                if (dialog.cookieManager != null) {
                    dialog.cookieManager.flush();
                }
            }
            else if (dialog.cookieSyncManager != null) {
                dialog.cookieSyncManager.sync();
            }
        }
    }

    /**
     * Static and tolerant of a null dialog, so any Dialog, or none, can drive the token exchange.
     */
    public static void requestAuthToken(final CloudProvider cloudProvider, final CloudProvider.AuthListener authListener, final Handler handler, final String callbackUrl, final String pageTitle, final Dialog dialog) {
        new WorkerThread(() -> {
            try {
                DebugLog.logDebugTag("LoginDialog", "Getting auth token...");
                final Credentials credentials = cloudProvider.authenticate(callbackUrl, pageTitle);
                if (credentials != null) {
                    DebugLog.logInfoTag("LoginDialog", "Got token.");
                    // Cookies are cleared before the result is posted, so the next login starts
                    // without this session.
                    clearCookies();
                    // On the handler, the dialog is dismissed before the listener receives the
                    // credentials.
                    handler.post(() -> {
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        authListener.onResult(credentials);
                    });
                    return;
                }
                // A null result falls through to the same failure path as an exception.
                DebugLog.logWarnTag("LoginDialog", "Token null!");
            }
            catch (final Throwable t) {
                DebugLog.logErrorThrowable("LoginDialog", "Auth token failed!", t);
            }
            handler.post(() -> {
                AppUtils.postToast(R.string.failed);
                if (dialog != null) {
                    dialog.dismiss();
                }
            });
        }).start();
    }
    
    public final void dismiss() {
        LoginDialog.showing = false;
        super.dismiss();
    }
    
    protected final void onCreate(final Bundle bundle) {
        super.onCreate(bundle);
        this.setContentView(R.layout.page_html_viewer);
        (this.webView = (MiWebView)this.findViewById(R.id.webView)).setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        this.webView.attachScrollThumb((ViewGroup)this.webView.getParent(), false);
        this.webView.getSettings().setBuiltInZoomControls(false);
        this.webView.getSettings().setSupportZoom(false);
        // Only for GoogleDriveClient: a custom user agent, a wide viewport and an initial scale of
        // 18 percent.
        if (this.provider instanceof GoogleDriveClient) {
            this.webView.getSettings().setUserAgentString("Mozilla/5.0 Google");
            this.webView.getSettings().setUseWideViewPort(true);
            this.webView.setInitialScale(18);
        }
        this.webView.setWebViewClient(new LoginWebViewClient(this));
        new WorkerThread() {
            @Override
            public final void run() {
                try {
                    // The provider's getAuthToken value is used as the start URL that LoadUrlTask
                    // loads.
                    final String authToken = LoginDialog.this.provider.getAuthToken();
                    LoginDialog.this.handler.post(new LoadUrlTask(LoginDialog.this, authToken));
                }
                catch (final Exception ex) {
                    DebugLog.logErrorException("LoginDialog", ex);
                    AppUtils.postToast(R.string.failed);
                    LoginDialog.this.dismiss();
                }
            }
        }.start();
    }
    
    @Override
    public final void show() {
        if (LoginDialog.showing) {
            return;
        }

        LoginDialog.showing = true;
        super.show();
    }
    
    MiWebView webView;
    CookieManager cookieManager;
    CookieSyncManager cookieSyncManager;
}
