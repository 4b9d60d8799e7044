package com.fenbemex.widgets;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Feeds the web view's touches to its gesture detector and leaves them to the web view.
 */
final class TouchListener implements View.OnTouchListener {

	private final MiWebView webView;
	private final GestureDetector detector;

	TouchListener(MiWebView webView, GestureDetector detector) {
		this.webView = webView;
		this.detector = detector;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (v == webView) {
			detector.onTouchEvent(event);
		}
		return false;
	}
}
