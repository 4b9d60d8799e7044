/*
 * Steers the login web view. It shows a progress circle while pages load, refuses HTTP auth
 * prompts and certificate errors, hands market links to an activity, and sends callback URLs to
 * LoginDialog.checkUrl instead of loading them. Finished pages, and pages that fail to load, are
 * also passed to checkUrl; failed pages go through a posted PageReadyTask.
 */
package com.fenbemex.dialog;

import app.util.DebugLog;
import app.util.IntentUtils;
import app.util.UriUtils;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class LoginWebViewClient extends WebViewClient
{
    final LoginDialog dialog;
    
    LoginWebViewClient(final LoginDialog dialog) {
        super();
        this.dialog = dialog;
    }
    
    private void reportError(final int errorCode, final String description, final String failingUrl) {
        DebugLog.logErrorTag("LoginDialog", errorCode + " > " + description + "\n" + failingUrl);
        // Both onReceivedError overloads end here, so a callback URL is still checked when its
        // page fails to load.
        this.dialog.handler.post(new PageReadyTask(this, failingUrl));
    }
    
    /**
     * Returns true when the URL was handled here and the web view must not load it.
     */
    private boolean overrideUrl(final String url) {
        if (url != null) {
            if (url.startsWith("market://")) {
                try {
                    IntentUtils.startActivity(this.dialog.getContext(), new Intent(Intent.ACTION_VIEW, UriUtils.toUri(url)));
                    return true;
                }
                catch (final ActivityNotFoundException ex) {
                    DebugLog.logErrorThrowable("LoginDialog", "OVERRIDE", ex);
                    // With no app to open market links, returning false lets the web view try the
                    // URL itself.
                    return false;
                }
            }
            // Callback URLs are intercepted and checked, never loaded as pages.
            if (url.startsWith(this.dialog.provider.getCallbackUrl())) {
                LoginDialog.checkUrl(this.dialog, url);
                return true;
            }
        }
        return false;
    }
    
    @Override
    public final void doUpdateVisitedHistory(final WebView webView, final String s, final boolean b) {
    }
    
    @Override
    public final void onFormResubmission(final WebView webView, final Message message, final Message message2) {
        // The first message is the don't-resend one, so resubmitted forms are not posted again.
        message.sendToTarget();
    }
    
    @Override
    public final void onLoadResource(final WebView webView, final String s) {
    }
    
    @Override
    public final void onPageFinished(final WebView webView, final String s) {
        // The spinner stays up for data: URLs; checkUrl still sees every finished URL.
        if (!s.startsWith("data:")) {
            this.dialog.webView.circleView.setVisibility(View.GONE);
            this.dialog.webView.circleView.stop();
        }
        LoginDialog.checkUrl(this.dialog, s);
    }
    
    @Override
    public final void onPageStarted(final WebView webView, final String s, final Bitmap bitmap) {
        this.dialog.webView.circleView.setVisibility(View.VISIBLE);
        this.dialog.webView.circleView.start();
    }
    
    @Override
    public final void onReceivedError(final WebView webView, final int n, final String s, final String s2) {
        super.onReceivedError(webView, n, s, s2);
        this.reportError(n, s, s2);
    }
    
    @TargetApi(23)
    @Override
    public final void onReceivedError(final WebView webView, final WebResourceRequest webResourceRequest, final WebResourceError webResourceError) {
        super.onReceivedError(webView, webResourceRequest, webResourceError);
        // The description is turned into a string with "" +, so a null description becomes "null"
        // rather than failing.
        this.reportError(webResourceError.getErrorCode(), "" + webResourceError.getDescription(), webResourceRequest.getUrl().toString());
    }
    
    @Override
    public final void onReceivedHttpAuthRequest(final WebView webView, final HttpAuthHandler httpAuthHandler, final String s, final String s2) {
        // HTTP authentication challenges are refused without a prompt.
        httpAuthHandler.cancel();
    }
    
    @Override
    public final void onReceivedSslError(final WebView webView, final SslErrorHandler sslErrorHandler, final SslError sslError) {
        DebugLog.logErrorTag("LoginDialog", "SslError");
        // Pages with certificate errors are not loaded.
        sslErrorHandler.cancel();
    }
    
    @Override
    public final void onScaleChanged(final WebView webView, final float n, final float n2) {
    }
    
    @Deprecated
    @Override
    public final void onTooManyRedirects(final WebView webView, final Message message, final Message message2) {
        // The first message cancels, so redirect loops stop instead of continuing.
        message.sendToTarget();
    }
    
    @Override
    public final void onUnhandledKeyEvent(final WebView webView, final KeyEvent keyEvent) {
    }
    
    @Override
    public final boolean shouldOverrideKeyEvent(final WebView webView, final KeyEvent keyEvent) {
        // Key events are left to the web view.
        return false;
    }
    
    @TargetApi(21)
    @Override
    public final boolean shouldOverrideUrlLoading(final WebView webView, final WebResourceRequest webResourceRequest) {
        // Falls back to the default, which lets the web view load the URL.
        return this.overrideUrl(webResourceRequest.getUrl().toString()) || super.shouldOverrideUrlLoading(webView, webResourceRequest);
    }
    
    @Override
    public final boolean shouldOverrideUrlLoading(final WebView webView, final String s) {
        return this.overrideUrl(s) || super.shouldOverrideUrlLoading(webView, s);
    }
}
