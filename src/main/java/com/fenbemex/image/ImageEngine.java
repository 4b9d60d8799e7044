/*
 * Decodes image sources for ImageTargets on LoadTasks. The a(Void...) override runs
 * decodeInBackground, and the a(LoadResult) override delivers the outcome. A task first tries the
 * cached thumbnail file, then decodes the source itself. It crops cacheable results to a square
 * and, when settings allow, stores them through ImageDecoder. Each target weakly references its
 * current task, and a task delivers only to a target that still points at it. The paused flag
 * holds tasks before decoding, with monitor waking them, while the stopped flag makes tasks skip
 * work and deliver nothing.
 */
package com.fenbemex.image;

import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.ImageUtils;
import app.util.ImageUtils.ImageSource;
import app.util.MimeTypes;
import app.util.PathUtils;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Point;

import com.fenbemex.AppImpl;
import com.fenbemex.addons.AddonRegistry;
import com.fenbemex.image.load.ThumbnailGenerator;
import com.fenbemex.image.loader.LoadResult;
import com.fenbemex.imaging.decode.DecodeMode;
import com.fenbemex.provider.EncFsExplorer;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.ref.WeakReference;

public final class ImageEngine {

	ImageEngine() {
	}

	public static LoadTask getTask(ImageTarget<Bitmap> imageTarget) {
		// Null when the target has no ref, or when its weak reference has been cleared.
		return imageTarget.ref != null ? imageTarget.ref.task.get() : null;
	}

	/**
	 * Shared by all decode calls on this engine, but it guards only the cache lookup and stream
	 * opening.
	 */
	private final Object decodeLock = new Object();
	/**
	 * Decodes the given source, preferring its cached copy.
	 * 
	 * @param source
	 *            The source to decode.
	 * @return The decoded result or null if nothing could be decoded.
	 */
	final LoadResult<Bitmap> decode(ImageSource source) {
		final String cacheKey = source.getCacheKey();
		InputStream stream = null;
		LoadResult<Bitmap> result = null;
		String filePath = null;
		boolean isTiff = false;

		// Only opening the stream is serialized, decoding runs unlocked
		synchronized (decodeLock) {
			try {
				// The cached copy wins; only when there is none is the source itself opened.
				final File cachedFile = ImageDecoder.getInstance().getCacheFile(cacheKey);
				if (cachedFile != null) {
					stream = new FileInputStream(cachedFile);
					filePath = cachedFile.getPath();
				} else {
					stream = source.openStream();
					filePath = source.toString();
					// The TIFF flag comes from the source path and stays false when a cached file
					// is read.
					isTiff = MimeTypes.isTiff(PathUtils.getFileExtension(filePath));
				}
			} catch (Throwable e) {
				// Any failure while opening leaves the stream null, so decode returns null.
				DebugLog.logErrorTag("Engine", "process resource - " + e);
			}
		}
		try {
			if (stream != null) {
				final Point size = source.getSize();
				final String ext = PathUtils.getFileExtension(source.toString());
				Bitmap bmp = null;

				// Branches are tried in order SVG, TGA, icon, then raw files only when the image
				// addon is installed. Everything else, including raw files without the addon, goes
				// to decodeStream.
				if (MimeTypes.isSvg(ext)) {
					bmp = ImageUtils.loadSvgDefault(stream, size.x, size.y);
					result = ImageUtils.wrapBitmap(bmp);
				} else if (MimeTypes.isTga(ext)) {
					bmp = ImageUtils.loadTarga(stream, size.x, size.y);
					result = ImageUtils.wrapBitmap(bmp);
				} else if (MimeTypes.isIcon(ext)) {
					bmp = ImageUtils.loadIcon(stream, size.x, size.y);
					result = ImageUtils.wrapBitmap(bmp);
				} else if (MimeTypes.isRawImage(ext) && AddonRegistry.imageAddon.isInstalled((PackageInfo) null)) {
					result = ImageUtils.loadRawFile(stream, filePath, size.x, size.y, source.getRotation());
				} else {
					result = ImageUtils.decodeStream(isTiff, stream, source.getRotation(), size.x, size.y, DecodeMode.DEFAULT, 0);
				}
			}
		} finally {
			// Closes the stream even when a decoder throws; the throwable still propagates to the
			// caller.
			CommonUtils.closeQuietly(stream);
		}
		return result;
	}

	/**
	 * A target that a load can be started into.
	 */
	public static class ImageTarget<Bitmap> {

		/**
		 * Set to the delivered result just before onResourceReady runs.
		 */
		public LoadResult<Bitmap> result;

		/**
		 * Called with the decoded result when the load succeeds.
		 * 
		 * @param result
		 *            The decoded result.
		 */
		public void onResourceReady(LoadResult<Bitmap> result) {
		}

		/**
		 * Called when the load produced no result.
		 * 
		 * @param e
		 *            The reason of the failure.
		 */
		public void onLoadFailed(Exception e) {
		}

		/**
		 * Links the target to its latest task and is cleared after either callback, so getTask
		 * then returns null.
		 */
		WeakTaskRef ref;

		public ImageTarget() {
		}
	}

	static final class WeakTaskRef {
		final WeakReference<LoadTask> task;

		WeakTaskRef(LoadTask loadTask) {
			this.task = new WeakReference<LoadTask>(loadTask);
		}
	}

	public final class LoadTask extends
			android.a.c.c.a_2<Void, Void, LoadResult<Bitmap>> {
		final ImageSource request;
		final ImageTarget<android.graphics.Bitmap> target;

		LoadTask(ImageSource request, ImageTarget<android.graphics.Bitmap> target) {
			super();
			this.request = request;
			this.target = target;
		}

		private LoadResult<Bitmap> decodeInBackground() {
			try {
				final String cacheKey = request.getCacheKey();
				// Blocks while paused unless f reports true. resume and b wake the monitor, and an
				// interrupt does not end the wait.
				synchronized (monitor) {
					while (paused && !f.get()) {
						try {
							monitor.wait();
						} catch (InterruptedException e) {
							// keep waiting until resumed or cancelled
						}
					}
				}
				LoadResult<Bitmap> result = null;
				// The disk read happens only while this task still owns the target and the engine
				// is not stopped.
				if (!f.get() && getTarget() != null && !stopped) {
					final File file = ImageDecoder.getInstance().getCacheFile(cacheKey);
					if (file != null) {
						result = ImageUtils.decodeFile(false, file, request.getRotation(), DecodeMode.DEFAULT, 0);
					}

				}
				if (!f.get() && getTarget() != null) {
					// Once stopped, no fresh decode or caching happens, and only the cache-read
					// result, possibly null, is returned.
					if (stopped)
						return result;

					if (result == null) {
						// decode looks in the disk cache again before opening the source.
						result = decode(request);
						if (result != null) {
							if (request.isCacheable()) {
								// Cacheable requests are cropped to a square before being cached
								// and delivered.
								result = ImageUtils.cropToSquare(result);
							}
							final Bitmap bitmap = result.get();
							// Writing to the disk cache needs the thumbnail setting on, and is
							// skipped when the storage is an EncFsExplorer.
							if (AppImpl.settings.getCacheThumbs() && !(request.getStorage() instanceof EncFsExplorer)) {
								ImageDecoder.getInstance().cache(cacheKey, bitmap, new ThumbnailGenerator());
							}
						}
					}
				}
				return result;
			} catch (Throwable e) {
				DebugLog.logErrorTag("Engine", PathUtils.describeError(e));
			}
			return null;
		}

		// The target is handed back only while this task is still the one
		// registered on it
		private ImageTarget<android.graphics.Bitmap> getTarget() {
			return this == getTask(target) ? target : null;
		}

		@Override
		public final LoadResult<Bitmap> a(Void... params) {
			return decodeInBackground();
		}

		@Override
		public final void a(LoadResult<Bitmap> result) {
			// The result is dropped when f reports true or the engine is stopped.
			result = f.get() || stopped ? null : result;
			final ImageTarget<android.graphics.Bitmap> current = getTarget();
			if (result != null && current != null) {
				current.result = result;
				current.onResourceReady(result);
				// Clearing ref makes a later load into this target start a fresh task.
				current.ref = null;
			} else {
				// The failure callback goes to the original target unless another task now owns
				// it.
				if (target != null && (current != null || getTask(target) == null)) {
					// For example, if a newer task has replaced ref, current is null and getTask
					// returns that newer task, so no failure is reported here.
					target.onLoadFailed(new Exception("NULL"));
					target.ref = null;
				}
			}
		}

		@Override
		public final void b(LoadResult<Bitmap> result) {
			// Also wakes any thread waiting on monitor, so that it rechecks its wait condition.
			super.b(result);
			synchronized (monitor) {
				monitor.notifyAll();
			}
		}
	}

	/**
	 * While true, tasks skip disk reads and decoding, and they deliver nothing.
	 */
	boolean stopped;
	public final void resume() {
		synchronized (monitor) {
			paused = false;
			if (!paused) {
				monitor.notifyAll();
			}
		}
	}

	final Object monitor = new Object();
	/**
	 * Tasks wait on monitor before decoding for as long as this is true.
	 */
	public boolean paused;

	public final void setStopped(boolean stopped) {
		this.stopped = stopped;
		// Resuming here wakes paused waiters so they can observe the new stopped value.
		resume();
	}

}
