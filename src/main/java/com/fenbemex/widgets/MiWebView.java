/*
 * Wraps the platform WebView with fixed settings, a loading circle, a fast-scroll thumb and a
 * request interceptor that serves local files. Page loads are posted to the app handler with a
 * short delay, and each load stores its charset in encoding so the nested client can apply it to
 * the responses it builds for that page. MiWebViewClient answers each resource request by
 * resolving it to a FileInfo, first through the subclass's findFileByPath and then through
 * FileOperations, and it decides which navigations stay inside the view. After a page finishes, an
 * injected script can restyle the page, rewrite media links through the Android bridge object and
 * hand the final HTML back into htmlContent.
 */
package com.fenbemex.widgets;

import app.util.AppUtils;
import app.util.AndroidVersion;
import app.util.DebugLog;
import app.util.PathUtils;
import app.util.UriUtils;
import app.util.ViewTinter;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.fenbemex.AppImpl;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileio.Thumbnail;
import com.fenbemex.provider.FileOperations;
import com.fenbemex.resources.Theme;
import com.fenbemex.stream.server.StreamServer;
import com.fenbemex.test.R;
import com.fenbemex.widgets.reader.FastScrollBar;

import app.charset.Charsets;

import java.io.FilterInputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

public class MiWebView extends WebView implements FastScrollBar.ScrollHost {

	/**
	 * True on SDK 21 and later and below SDK 11, so only SDK 11 through 20 give false.
	 */
	public static boolean isLegacyWebView() {
		return AndroidVersion.atLeastSdk21() || !AndroidVersion.atLeastSdk11();
	}

	static final void doNothing() {
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void findNext(boolean forward) {
		super.findNext(forward);
	}

	@Override
	public float getScale() {
		return super.getScale();
	}

	@Override
	public void loadData(String data, String mimeType, String encoding) {
		// Always throws, so callers must go through loadDataWithBaseURL or loadUrl.
		DebugLog.logErrorTag("WebView", "loadData is not supported!");
		throw new RuntimeException();
	}

	@Override
	public void loadDataWithBaseURL(final String baseUrl, final String data, final String mimeType, final String encoding, final String historyUrl) {
		// Deferred by 100 ms on the shared handler, the same delay loadUrlWithEncoding uses, so
		// both kinds of load run in the order they were posted. encoding is set inside the
		// runnable right before the load, so requests from that page see it. An empty mimeType
		// falls back to text/plain.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				MiWebView.this.encoding = encoding;
				MiWebView.super.loadDataWithBaseURL(baseUrl, data, TextUtils.isEmpty(mimeType) ? "text/plain" : mimeType, encoding, historyUrl);
			}
		}, 100);
	}

	@Override
	public void loadUrl(final String url) {
		// A plain load passes a null encoding, which clears any charset left by an earlier load.
		// buildResponse then uses UTF-8 unless the stream names its own charset.
		loadUrlWithEncoding(url, null);
	}

	@Override
	public void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		// Unlike the single-argument form, this load is not deferred and leaves encoding
		// unchanged.
		super.loadUrl(url, additionalHttpHeaders);
	}

	public MiWebView(Context context) {
		this(context, null);
	}

	public MiWebView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MiWebView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		// File and content access stay on so local pages and content URIs load, while cross-origin
		// access from file URLs is turned off from SDK 16. Each setting sits behind the SDK level
		// that offers it.
		WebSettings s = super.getSettings();
		s.setUseWideViewPort(false);
		s.setBuiltInZoomControls(true);
		s.setSupportZoom(true);
		s.setLoadsImagesAutomatically(true);
		s.setSupportMultipleWindows(true);
		s.setCacheMode(WebSettings.LOAD_NO_CACHE);
		s.setJavaScriptCanOpenWindowsAutomatically(true);
		s.setJavaScriptEnabled(true);
		s.setDomStorageEnabled(true);
		s.setAllowFileAccess(true);

		if (!AndroidVersion.atLeastSdk21()) {
			s.setSavePassword(false);
			if (AndroidVersion.atLeastSdk8()) {
				s.setPluginState(WebSettings.PluginState.ON_DEMAND);
			}
		}

		if (AndroidVersion.atLeastSdk11()) {
			s.setDisplayZoomControls(false);
			s.setAllowContentAccess(true);
		}

		if (AndroidVersion.atLeastSdk16()) {
			s.setAllowFileAccessFromFileURLs(false);
			s.setAllowUniversalAccessFromFileURLs(false);
		}

		if (AndroidVersion.atLeastSdk7()) {
			s.setAppCacheEnabled(false);
			s.setLoadWithOverviewMode(true);

		}
		if (AndroidVersion.atLeastSdk17()) {
			s.setMediaPlaybackRequiresUserGesture(true);
		}

		// Together with LOAD_NO_CACHE, this means every new view starts with no cached resources
		// and no back history.
		super.clearCache(true);
		super.clearHistory();
		if (AndroidVersion.atLeastSdk16()) {
			super.setFindListener(new FindResultListener(this));
		}

		super.setDownloadListener(DownloadHandler.INSTANCE);
		super.setWebChromeClient(new WebChromeClient() {

			@Override
			public Bitmap getDefaultVideoPoster() {
				// Falls back to the themed video file icon when the platform supplies no poster.
				Bitmap poster = super.getDefaultVideoPoster();
				if (poster != null) {
					return poster;
				}
				return Theme.loadBitmap(R.drawable.file_icon_video);
			}

			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				if (circleView != null) {
					// Maps percent to degrees for the ring: 50 gives 180 and 100 gives 360.
					// circleView is set only by attachScrollThumb, so progress reported before
					// that call is dropped.
					circleView.setProgress(Math.round(newProgress * 360f / 100));
					circleView.setText(newProgress + "%");
					circleView.invalidate();
				}
			}
		});

		if (AndroidVersion.atLeastSdk11()) {
			// Exposed to page scripts as window.Android, only from SDK 11. The script from
			// buildScript calls getLink for media sources and calls done last with the whole
			// document.
			super.addJavascriptInterface(new Object() {
				@JavascriptInterface
				public void done(String html) {
					DebugLog.logDebugTag("WebView", "Loading finished.");
					htmlContent = html;
				}

				@JavascriptInterface
				public void log(String text) {
					DebugLog.logDebugFormat("WebView", "JS", text);
				}

				@JavascriptInterface
				public void trigger(String text) {
					DebugLog.logDebugTag("WebView", text);
				}

				@JavascriptInterface
				public String getLink(String url) {
					if (url != null) {
						if (url.startsWith("file://")) {
							String path = UriUtils.getPath(UriUtils.parseUri(url));
							FileInfo fi = client.findFileByUrl(path);
							if (fi != null) {
								url = StreamServer.getInstance().getStreamUrl(fi);
							}
						}
					}
					return url;
				}
			}, "Android");
		}

		final GestureDetector detector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onFling(MotionEvent e1, MotionEvent e2, float vX, float vY) {
				return super.onFling(e1, e2, vX, vY);
			}

			@Override
			public boolean onDoubleTap(MotionEvent e) {
				return super.onDoubleTapEvent(e);
			}

			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				if (eventListener != null) {
					WebEventListener listener = eventListener;
					return false;
				}
				return super.onSingleTapConfirmed(e);
			}
		});

		// The gesture detector built above is passed to TouchListener together with this view.
		super.setOnTouchListener(new TouchListener(this, detector));
		super.setBackgroundColor(Color.TRANSPARENT);
		// The platform scrollbars are off because scrollThumb takes their place.
		super.setVerticalScrollBarEnabled(false);
		super.setHorizontalScrollBarEnabled(false);

		// The thumb starts hidden, and attachScrollThumb hands it to the host layout.
		scrollThumb = new FastScrollBar(context);
		ViewTinter.tint(scrollThumb, Theme.getDrawable(R.drawable.scroll_thumb_editor, false));
		scrollThumb.setVisibility(View.INVISIBLE);
		scrollThumb.setupLayout(this);

		// Formatted once as color strings for the CSS that buildScript injects.
		editorForeground = AppUtils.formatColor(Theme.getColorOrBlack("TEXT_EDITOR_FOREGROUND"), true, false);
		linkColor = AppUtils.formatColor(Theme.getColorOrBlack("TEXT_LINK"), true, false);
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) {
		// While the user drags the thumb, its position comes from the drag, so scroll events are
		// not fed back into it.
		if (scrollThumb.dragging) {
			return;
		}

		// The offset is scroll position over scrollable height. With contentHeight 1000, scale 2
		// and measured height 800, the scrollable range is 1200, so t = 600 gives 0.5.
		float offset = t / (getContentHeight() * getScale() - getMeasuredHeight());
		scrollThumb.setScroll(offset);
		scrollThumb.hideLater();
		super.onScrollChanged(l, t, oldl, oldt);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int action = event.getAction();
		// ACTION_DOWN notifies the listener and ACTION_MOVE records the current scroll position in
		// scrollY. Every event still reaches the platform handler.
		if (action != MotionEvent.ACTION_DOWN) {
			if (action == MotionEvent.ACTION_MOVE) {
				scrollY = getScrollY();
			}
		} else if (eventListener != null) {
			eventListener.onTouchStart();
		}
		return super.onTouchEvent(event);
	}

	@Override
	public final void setPositionOffset(final float positionOffset) {
		// Inverse of onScrollChanged, delayed 150 ms and computed inside the runnable, so it uses
		// the content height at run time. Offset 0.5 over a 1200 px range scrolls to 600. Below
		// SDK 14, scrollTo also resets the horizontal scroll to 0.
		handler.postDelayed(new Runnable() {
			private int target;

			@Override
			@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			public void run() {
				target = (int) (positionOffset * (getContentHeight() * getScale() - getMeasuredHeight()));
				if (AndroidVersion.atLeastSdk14()) {
					setScrollY(target);
				} else {
					scrollTo(0, target);
				}
			}
		}, 150);
	}

	/**
	 * Records whether finished pages get the editor script. It looks up circle_view in the parent
	 * and starts it. A null parent leaves circleView as it was.
	 */
	public final View attachScrollThumb(ViewGroup parent, boolean isEditor) {
		applyEditorStyle = isEditor;
		if (parent != null) {
			circleView = (MiCircleView) parent.findViewById(R.id.circle_view);
			if (circleView != null) {
				circleView.start();
			}
		}
		return scrollThumb;
	}

	public void setOnEventListener(WebEventListener eventListener) {
		this.eventListener = eventListener;
	}

	/**
	 * Shared app handler that carries all deferred loads and scroll offsets.
	 */
	private final Handler handler = AppImpl.getHandler();
	WebEventListener eventListener;
	/**
	 * Set only through the MiWebViewClient overload of setWebViewClient. getLink uses it to
	 * resolve file URLs.
	 */
	private MiWebViewClient client;

	/**
	 * Subclasses supply file lookup and the block rule. The rest of the loading flow (progress
	 * circle, script injection, local file serving) lives here.
	 */
	public abstract static class MiWebViewClient extends WebViewClient {

		@TargetApi(Build.VERSION_CODES.LOLLIPOP)
		private WebResourceResponse buildResponse(MiWebView webView, Uri uri) {

			// Returning null leaves the request to the WebView's own loader. That covers data:
			// URLs, a null stream, and any exception, which is logged, including the one thrown
			// for an unresolved path.
			if (uri != null) {

				try {

					if (uri.toString().startsWith("data:")) {
						return null;
					}

					String path = UriUtils.toPath(uri);

					// The subclass lookup goes first, and the general file lookup is used only
					// when it returns null.
					FileInfo fi = findFileByUrl(path);
					if (fi == null) {
						fi = FileOperations.findInfo(path);
					}
					if (fi == null) {
						throw new Exception("Not found2 > " + path);
					}

					InputStream in = fi.openStream(0L);
					if (in == null)
						return null;

					String mimeType, charset = null;
					if (fi.type == 65536) {
						mimeType = "video/*";
					} else if (fi.type == 32768) {
						mimeType = "audio/*";
					} else if (in instanceof Thumbnail) {
						mimeType = ((Thumbnail) in).mediaType;
						charset = ((Thumbnail) in).charsetName;
					} else {
						mimeType = fi.getMimeType();
						if (TextUtils.isEmpty(mimeType)) {
							mimeType = "text/html";
						}
					}

					// Charset order: the Thumbnail's charset, then the charset of the current
					// load, then UTF-8.
					if (TextUtils.isEmpty(charset)) {
						charset = webView.encoding;
						if (TextUtils.isEmpty(charset)) {
							charset = Charsets.UTF_8.name();
						}
					}
					// From SDK 21 the response carries an explicit 200 status and an any-origin
					// CORS header, so page scripts can fetch local files.
					if (AndroidVersion.atLeastSdk21()) {
						Map<String, String> headers = new HashMap<String, String>();
						headers.put("Access-Control-Allow-Origin", "*");
						return new WebResourceResponse(mimeType, charset, 200, "OK", headers, new CloseSafeInputStream(in));
					}
					return new WebResourceResponse(mimeType, charset, new CloseSafeInputStream(in));
				} catch (Exception e) {
					DebugLog.logErrorFormat("WebView", "WEB_RESPONSE", PathUtils.describeError(e));
				}
			}
			return null;
		}

		/**
		 * Returns a javascript: URL string that works both with evaluateJavascript and with
		 * loadUrl. The CSS is prepended only when customSkin is set. Images, audio and video are
		 * then adjusted, and done passes the resulting HTML back.
		 */
		private static String buildScript(MiWebView webView, int width) {
			StringBuilder sb = new StringBuilder("javascript:");
			sb.append(!webView.customSkin ? "" : "var css=\"body{font-size:110%;color:" + webView.editorForeground + ";}a{color:" + webView.linkColor + ";text-decoration:none;}\";style=document.createElement('style');style.type='text/css';if(style.styleSheet){style.styleSheet.cssText=css;}else{style.appendChild(document.createTextNode(css));}document.head.appendChild(style);");
			// Resize Images
			sb.append("var images = document.body.getElementsByTagName('img');for (var i=0; i<images.length; i++) {var img = images[i];img.style.maxWidth='" + width + "px';");
			// Images more than 10 px wider than the view are forced to its width with auto height.
			// With a 1080 px view at scale 3, width is 360, so an image with naturalWidth 400 is
			// resized (400 - 10 > 360) and one of 365 is not.
			sb.append("if(img.naturalWidth-10>" + width + "||img.style.width>" + width + "){img.removeAttribute('width');img.removeAttribute('height');img.style.width='" + width + "';img.style.height='auto';}}");
			// Audios
			sb.append("var audios = document.body.getElementsByTagName('audio');for (var i=0; i<audios.length; i++) {var aud = audios[i];aud.setAttribute('src', window.Android.getLink(aud.src));aud.load();}");
			// Videos
			sb.append("var videos = document.body.getElementsByTagName('video');for (var i=0; i<videos.length; i++) {var vid = videos[i];var sources = vid.getElementsByTagName('source');");
			// Each source and track src goes through getLink, and vid.load() makes the element
			// pick up the new URLs.
			sb.append("for (var j=0; j<sources.length; j++) {var source = sources[j];source.setAttribute('src', window.Android.getLink(source.src));}var tracks = vid.getElementsByTagName('track');");
			sb.append("for (var j=0; j<tracks.length; j++) {var track = tracks[j];track.setAttribute('src', window.Android.getLink(track.src));}vid.load();}");

			// Store html
			sb.append("window.Android.done('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");

			return sb.toString();
		}

		private static void logError(int errorCode, String description, String failingUrl) {
			DebugLog.logErrorTag("WebView", errorCode + " > " + description + "\n" + failingUrl);
		}

		/**
		 * Returns true when the WebView must not load the URL itself. A blocked URL is consumed
		 * and nothing opens. Local paths, cid: parts and loopback HTTP stay in the view. Anything
		 * else, such as an https address, goes to AppUtils.openUrl, and its result decides.
		 */
		private boolean handleUrl(final String url) {
			String path = UriUtils.getPath(UriUtils.parseUri(url));
			String filePath = stripUrlQuery(path);
			// shouldBlockUrl receives the path without query and fragment first, then the full
			// path.
			if (shouldBlockUrl(filePath, path)) {
				return true;
			}
			if (PathUtils.isLocalPath(path) || path.startsWith("cid:") || path.startsWith("http://127.0.0.1")) {
				return false;
			}
			return AppUtils.openUrl(AppImpl.getActivity(), path);
		}

		public abstract FileInfo findFileByPath(String path);

		abstract public boolean shouldBlockUrl(String path1, String path2);

		public final FileInfo findFileByUrl(String url) {
			return findFileByPath(stripUrlQuery(url));
		}

		@Override
		public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
			super.doUpdateVisitedHistory(view, url, isReload);
		}

		@Override
		public void onLoadResource(WebView view, String url) {
			super.onLoadResource(view, url);
		}

		@Override
		public void onPageCommitVisible(WebView view, String url) {
			super.onPageCommitVisible(view, url);
		}

		@TargetApi(19)
		@Override
		public void onPageFinished(WebView v, String u) {
			// Re-enables the view that onPageStarted disabled and stops the circle.
			super.onPageFinished(v, u);
			v.setEnabled(true);
			MiWebView webView = (MiWebView) v;
			if (webView.circleView != null) {
				webView.circleView.setVisibility(View.GONE);
				webView.circleView.stop();
			}

			if (webView.applyEditorStyle) {
				// Width in CSS pixels is view width divided by scale. From SDK 19 the script runs
				// through evaluateJavascript, from SDK 11 as a javascript: load, and below that
				// not at all. htmlContent is filled by the script's done call, which can arrive
				// after onPageLoaded.
				int width = (int) (v.getWidth() / webView.getScale());
				if (AndroidVersion.atLeastSdk19()) {
					v.evaluateJavascript(buildScript(webView, width), null);
				} else if (AndroidVersion.atLeastSdk11()) {
					v.loadUrl(buildScript(webView, width));
				}
			}

			if (webView.eventListener != null) {
				webView.eventListener.onPageLoaded();
			}
		}

		@Override
		public void onPageStarted(WebView v, String url, Bitmap favicon) {
			// The view stays disabled until onPageFinished. The circle restarts only if it is
			// hidden, so a second start during a load does not reset it.
			v.setEnabled(false);
			super.onPageStarted(v, url, favicon);
			MiWebView webView = (MiWebView) v;
			if (webView.circleView != null) {
				if (webView.circleView.getVisibility() != View.VISIBLE) {
					webView.circleView.setVisibility(View.VISIBLE);
					webView.circleView.start();
				}
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			super.onReceivedError(view, errorCode, description, failingUrl);
			// Both error overloads only log, after the default handling.
			logError(errorCode, description, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.M)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			super.onReceivedError(view, request, error);
			logError(error.getErrorCode(), error.getDescription() + "", request.getUrl().toString());
		}

		@Override
		public void onUnhandledKeyEvent(WebView view, KeyEvent event) {
			super.onUnhandledKeyEvent(view, event);
		}

		@TargetApi(21)
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
			// Both intercept overloads go through buildResponse. The cast assumes this client is
			// attached to a MiWebView.
			return buildResponse((MiWebView) view, request.getUrl());
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return buildResponse((MiWebView) view, UriUtils.parseUri(url));
		}

		@Override
		public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
			return super.shouldOverrideKeyEvent(view, event);
		}

		@TargetApi(21)
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			// When handleUrl returns true, the default handling is skipped.
			return handleUrl(request.getUrl().toString()) || super.shouldOverrideUrlLoading(view, request);
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			return handleUrl(url) || super.shouldOverrideUrlLoading(view, url);
		}

		private static String stripUrlQuery(final String url) {
			String path = url;
			if (path.startsWith("file://")) {
				path = path.substring(7);
			}
			int hashPos = path.lastIndexOf('#');
			if (hashPos > 0) {
				path = path.substring(0, hashPos);
			}
			int questionPos = path.lastIndexOf('?');
			if (questionPos > 0) {
				return path.substring(0, questionPos);
			}
			return path;
		}

		/**
		 * Swallows any Throwable from close, so when the WebView closes the response stream, no
		 * error reaches it.
		 */
		final class CloseSafeInputStream extends FilterInputStream {

			CloseSafeInputStream(InputStream in) {
				super(in);
			}

			@Override
			public final void close() {
				try {
					super.close();
				} catch (Throwable th) {
				}
			}
		}
	}

	/**
	 * onPageLoaded fires from onPageFinished, and onTouchStart fires on each ACTION_DOWN.
	 */
	public interface WebEventListener {

		void onPageLoaded();

		void onTouchStart();

		void onScrollTo(int y);
	}

	public void setWebViewClient(MiWebViewClient client) {
		// Keeps the client for getLink. A client set through the plain WebView overload leaves
		// this field untouched.
		super.setWebViewClient(client);
		this.client = client;
	}

	// Properties
	public MiCircleView circleView;
	/**
	 * Charset of the most recent deferred load. It is the fallback for intercepted responses.
	 */
	public String encoding;
	public int scrollY;
	public boolean applyEditorStyle;
	public boolean customSkin;
	public FastScrollBar scrollThumb;
	public String linkColor;
	public String editorForeground;
	/**
	 * HTML reported back by the injected script's done call.
	 */
	public String htmlContent;

	public void setCustomSkin(boolean customSkin) {
		this.customSkin = customSkin;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public final void findText(String txt) {
		// From SDK 16 the search is asynchronous and results go to FindResultListener. Older
		// versions use findAll and then reflectively call setFindIsUp(true), ignoring any failure,
		// including when that method is absent.
		if (AndroidVersion.atLeastSdk16()) {
			super.findAllAsync(txt);
		} else {
			super.findAll(txt);
			try {
				Method m = WebView.class.getMethod("setFindIsUp", Boolean.TYPE);
				m.invoke(this, Boolean.TRUE);
			} catch (Throwable th) {
			}
		}
	}

	public final void loadUrlWithEncoding(final String url, final String encoding) {
		// Same 100 ms deferral as loadDataWithBaseURL. It stores encoding just before loading, so
		// buildResponse applies it to this page.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				MiWebView.this.encoding = encoding;
				MiWebView.super.loadUrl(url);
			}
		}, 100);
	}

}
