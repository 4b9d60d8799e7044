/*
 * Posted by LoginWebViewClient after a load error. It shows and restarts the progress circle, then
 * hands the failing URL to LoginDialog.checkUrl, so a callback URL is checked even when its page
 * fails.
 */
package com.fenbemex.dialog;

import android.view.View;

final class PageReadyTask implements Runnable
{
    private final LoginWebViewClient client;
    private final String url;
    
    PageReadyTask(final LoginWebViewClient client, final String url) {
        this.client = client;
        this.url = url;
    }
    
    @Override
    public final void run() {
        final LoginWebViewClient client = this.client;
        final String s = this.url;
        client.dialog.webView.circleView.setVisibility(View.VISIBLE);
        client.dialog.webView.circleView.start();
        LoginDialog.checkUrl(client.dialog, s);
    }
}
