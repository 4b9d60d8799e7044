/*
 * Serves as the app-wide image entry point, which getInstance creates once from the application
 * context. Construction sizes a lazily built disk cache from the cache volume and builds bitmap
 * and memory pools from CacheConfig, and the shared ResourceDecoder uses those pools. load binds a
 * new ImageEngine LoadTask to a target and starts it. isCached, cache and getCacheFile all go
 * through the disk cache.
 */
package com.fenbemex.image;

import app.util.AndroidVersion;
import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.ImageUtils.ImageSource;
import app.util.PathUtils;

import android.content.Context;
import android.graphics.Bitmap;

import com.fenbemex.image.ImageEngine.ImageTarget;
import com.fenbemex.image.ImageEngine.LoadTask;
import com.fenbemex.image.cache.DefaultDiskCache;
import com.fenbemex.image.cache.DiskCache;
import com.fenbemex.image.cache.DiskLruCacheFactory;
import com.fenbemex.image.cache.CacheConfig;
import com.fenbemex.image.load.BitmapResource;
import com.fenbemex.image.load.KeyFactory;
import com.fenbemex.image.load.ResourceDecoder;
import com.fenbemex.image.load.ResourceLoader;
import com.fenbemex.image.load.StreamDecoder;
import com.fenbemex.image.load.ThumbnailGenerator;
import com.fenbemex.image.load.pool.BitmapPool;
import com.fenbemex.image.load.pool.LruBitmapPool;
import com.fenbemex.image.load.pool.LruMemoryPool;
import com.fenbemex.image.load.pool.MemoryPool;
import com.fenbemex.image.load.pool.NoOpMemoryPool;
import com.fenbemex.image.loader.LoadResult;
import com.fenbemex.resources.Storages;
import com.fenbemex.thumbcache.CacheRemover;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class ImageDecoder {
	private static ImageDecoder instance;

	private final KeyFactory keyFactory;
	public final ResourceLoader loader;
	public final ImageEngine engine = new ImageEngine();

	public final BitmapPool bitmapPool;
	public final MemoryPool memoryPool;
	public final CacheConfig cacheConfig;
	public final DiskCacheFactory diskCacheFactory;

	private ImageDecoder(Context context) {
		// Capacity is a fifteenth of the cache volume's total size, capped at 300 MiB. A 2 GiB
		// volume gives about 136 MiB, while an 8 GiB one gives about 546 MiB and is cut to 300.
		final long capacity = Storages.getSpaceStats(AppUtils.getCachePath()).totalBytes / 15L;
		diskCacheFactory = new LazyDiskCacheFactory(new DiskLruCacheFactory(Math.min(capacity, 300L * (1024 * 1024))));

		final CacheConfig.Builder builder_ = new CacheConfig.Builder(context);
		cacheConfig = new CacheConfig(builder_.context, builder_.activityManager, builder_.displayMetrics, builder_.poolScreens, builder_.cacheScreens, builder_.arrayPoolSize, builder_.sizeMultiplier, builder_.lowMemorySizeMultiplier);
		bitmapPool = new LruBitmapPool(cacheConfig.bitmapPoolSize);
		// Below SDK 11 a NoOpMemoryPool is used instead of the LRU pool.
		memoryPool = AndroidVersion.atLeastSdk11() ? new LruMemoryPool(cacheConfig.memoryPoolSize) : new NoOpMemoryPool();
		keyFactory = new KeyFactory();
		// The decoder gets the same pools that trimMemory later trims.
		loader = new ResourceLoader(new ResourceDecoder(context.getResources().getDisplayMetrics(), memoryPool, bitmapPool));
	}

	public final static ImageDecoder getInstance() {
		if (instance == null) {
			instance = new ImageDecoder(CommonUtils.appContext);
		}
		return instance;

	}

	public final int getImageSize(InputStream in) {
		if (in != null) {
			try {
				return new StreamDecoder(in, bitmapPool).readImageSize();
			} catch (IOException e) {

			}
		}
		// A null stream and an IOException while reading the size both report 0.
		return 0;
	}

	/**
	 * The EXIF orientation of a JPEG or TIFF stream, or -1 when it has none or cannot be read.
	 */
	public final int readOrientation(InputStream in) {
		try {
			return new StreamDecoder(in, bitmapPool).readOrientation();
		} catch (IOException e) {
			return -1;
		}
	}

	public final LoadResult<Bitmap> wrap(Bitmap bitmap) {
		// A null or already recycled bitmap yields null; otherwise the bitmap is wrapped together
		// with the memory pool.
		return bitmap != null && !bitmap.isRecycled() ? BitmapResource.obtain(
				bitmap, memoryPool) : null;
	}

	public final void trimMemory(int level) {
		// The memory pool is trimmed first. Any Throwable is only logged, so one from the memory
		// pool skips trimming the bitmap pool.
		try {
			memoryPool.trimMemory(level);
			bitmapPool.trimMemory(level);
		} catch (Throwable e) {
			DebugLog.logWarnTag("ImageDecoder", PathUtils.describeError(e));
		}
	}

	public final void load(ImageSource request, ImageTarget<android.graphics.Bitmap> into) {
		final ImageEngine engine = this.engine;
		boolean doIt = true;

		final LoadTask task = ImageEngine.getTask(into);
		// When the target's current task already loads this request, no new load starts. Any other
		// live task is cancelled before a new one is created.
		if (task != null && task.request == request) {
			// The request check is reference identity, so a distinct but equal ImageSource still
			// replaces the old task.
			doIt = false;
		} else if (task != null) {
			task.a();
		}
		if (doIt) {
			final LoadTask loadTask = engine.new LoadTask(request, into);
			// The target holds the task only weakly, and LoadTask.getTarget compares itself
			// against this reference before delivering.
			into.ref = new ImageEngine.WeakTaskRef(loadTask);
			android.a.c.c.c_2.a(loadTask, new Void[0]);
		}
	}

	public final boolean isCached(String url) {
		// Each disk cache call goes through the factory, so the first call builds the cache.
		return diskCacheFactory.get().contains(url);
	}

	public final boolean cache(String key, Bitmap bmp, ThumbnailGenerator encoder) {
		// Returns the put outcome, and BitmapFileEncoder writes the bitmap with the given
		// generator.
		return diskCacheFactory.get().put(key, new BitmapFileEncoder(bmp, encoder));
	}

	public final File getCacheFile(String key) {
		return diskCacheFactory.get().get(key);
	}

	public final void resumeLoading() {
		// setStopped also calls resume, so tasks waiting while paused are woken too.
		engine.setStopped(false);
	}

	/**
	 * Builds the disk cache on the first get, using double-checked locking over a volatile field,
	 * and later calls return that same instance.
	 */
	static final class LazyDiskCacheFactory implements DiskCacheFactory {
		private final DiskCache.Factory factory;
		private volatile DiskCache diskCache;

		LazyDiskCacheFactory(DiskCache.Factory factory) {
			this.factory = factory;
		}

		@Override
		public final DiskCache get() {
			if (diskCache == null) {
				synchronized (this) {
					if (diskCache == null) {
						diskCache = factory.build();
					}
					// If the wrapped factory builds null, a DefaultDiskCache is used instead, so
					// get never returns null.
					if (diskCache == null) {
						diskCache = new DefaultDiskCache();
					}
				}
			}
			return diskCache;
		}

		@Override
		public final CacheRemover getCacheRemover() {
			// Each call returns a new CacheRemover.
			return new CacheRemover();
		}
	}

	public interface DiskCacheFactory {

		DiskCache get();

		CacheRemover getCacheRemover();
	}

}
