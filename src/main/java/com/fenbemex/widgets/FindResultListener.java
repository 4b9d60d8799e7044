package com.fenbemex.widgets;

import android.webkit.WebView;

/**
 * Tells the web view's event listener how many matches a find found, once counting is done (0:
 * nothing found).
 */
final class FindResultListener implements WebView.FindListener {

	private final MiWebView webView;

	FindResultListener(MiWebView webView) {
		this.webView = webView;
	}

	@Override
	public void onFindResultReceived(int activeMatchOrdinal, int numberOfMatches, boolean isDoneCounting) {
		if (isDoneCounting && webView.eventListener != null) {
			webView.eventListener.onScrollTo(numberOfMatches);
		}
	}
}
