package com.fenbemex.widgets;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;

import app.util.DebugLog;
import app.util.ImageUtils;

import com.fenbemex.libs.MiXUtils;

import java.io.File;
import java.io.InputStream;

/**
 * Plays an animated image (GIF) in a RotatableImageView: a FrameLoadTask opens the file off the
 * UI thread, then the frames are shown one after the other at their own delays. A load belongs to
 * the slide that was current when it started; once the slider moves on it stops.
 */
final class EditorRegistry implements Runnable {

	/** One animated image is opened at a time. */
	static final Object lock = new Object();

	/**
	 * The image to play: its path (toString), length and stream.
	 */
	static final class Source {
		private final ImageUtils.ImageSource source;

		Source(ImageUtils.ImageSource source) {
			this.source = source;
		}

		long getSize() {
			return source.getLength();
		}

		InputStream openStream() {
			return source.openStream();
		}

		@Override
		public String toString() {
			return String.valueOf(source);
		}
	}

	final Handler handler = new Handler(Looper.getMainLooper());
	final Source source;
	final int loadState;
	/** The source is a readable local file that is decoded where it is. */
	final boolean useCache;
	volatile MiXUtils mixUtils;
	private final RotatableImageView view;
	private final RotatableImageView.LoadListener listener;
	private Thread thread;
	private boolean stopped;

	EditorRegistry(RotatableImageView view, ImageUtils.ImageSource imageSource, RotatableImageView.LoadListener listener) {
		this.view = view;
		this.listener = listener;
		this.source = new Source(imageSource);
		this.loadState = MiSliderLayout.activeLoadState;
		File file = new File(source.toString());
		this.useCache = file.isFile() && file.canRead();
	}

	void start() {
		thread = new Thread(new FrameLoadTask(this), "AnimatedImage");
		thread.start();
	}

	/**
	 * Stops the playback and frees the decoder.
	 */
	void stop() {
		stopped = true;
		handler.removeCallbacks(this);
		if (thread != null) {
			thread.interrupt();
		}
		clearState();
	}

	void clearState() {
		MiXUtils m = mixUtils;
		mixUtils = null;
		if (m != null) {
			m.recycle();
		}
	}

	/**
	 * Shows the first frame, on the UI thread, unless the load was cancelled or its slide is no
	 * longer the current one; then the next frames follow.
	 */
	static void applyFrame(Thread loadThread, EditorRegistry loader, MiXUtils.Frame frame) {
		if (loadThread.isInterrupted() || loader.stopped || loader.loadState != MiSliderLayout.activeLoadState) {
			loader.clearState();
			return;
		}
		loader.show(frame);
		if (loader.listener != null) {
			loader.listener.onImageLoaded(frame.bitmap);
		}
	}

	static void reportError(Throwable error) {
		DebugLog.logError(error);
	}

	private void show(MiXUtils.Frame frame) {
		Bitmap bitmap = frame.bitmap;
		view.showFrame(bitmap);
		handler.postDelayed(this, frame.delay);
	}

	@Override
	public void run() {
		MiXUtils m = mixUtils;
		if (stopped || m == null || loadState != MiSliderLayout.activeLoadState) {
			return;
		}
		try {
			show(m.getNextFrame());
		} catch (Throwable e) {
			reportError(e);
			clearState();
		}
	}
}
