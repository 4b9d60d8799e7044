package com.fenbemex.image.cache;

import android.app.ActivityManager;
import android.content.Context;
import android.util.DisplayMetrics;

/**
 * Sizes the image memory from the app's memory class and the screen. The app may spend
 * sizeMultiplier of its memory class on it (lowMemorySizeMultiplier on a low-RAM device). The
 * byte-array pool takes arrayPoolSize of it (half on a low-RAM device); the bitmap pool takes
 * poolScreens full-screen ARGB_8888 bitmaps and the memory cache of thumbnails cacheScreens, or,
 * when both do not fit in what is left, each its share of it.
 */
public final class CacheConfig {
	/** Bytes of the byte-array pool (ImageDecoder.bitmapPool). */
	public final int bitmapPoolSize;
	/** Bytes of the pool of reusable bitmaps (ImageDecoder.memoryPool). */
	public final int memoryPoolSize;
	/** Bytes of the memory cache of thumbnails. */
	public final int heapSize;

	public CacheConfig(Context context, ActivityManager activityManager, DisplayMetrics displayMetrics, float poolScreens,
			float cacheScreens, int arrayPoolSize, float sizeMultiplier, float lowMemorySizeMultiplier) {
		final boolean lowRam = activityManager != null && activityManager.isLowRamDevice();
		final int memoryClass = activityManager != null ? activityManager.getMemoryClass() : 16;
		final long maxSize = Math.round(memoryClass * 1024L * 1024L * (lowRam ? lowMemorySizeMultiplier : sizeMultiplier));
		bitmapPoolSize = lowRam ? arrayPoolSize / 2 : arrayPoolSize;
		final long available = Math.max(0, maxSize - bitmapPoolSize);
		final long screenSize = (long) displayMetrics.widthPixels * displayMetrics.heightPixels * 4;
		final long poolTarget = Math.round(screenSize * poolScreens);
		final long cacheTarget = Math.round(screenSize * cacheScreens);
		if (poolTarget + cacheTarget <= available) {
			memoryPoolSize = (int) Math.min(Integer.MAX_VALUE, poolTarget);
			heapSize = (int) Math.min(Integer.MAX_VALUE, cacheTarget);
		} else {
			final double part = available / (double) (poolScreens + cacheScreens);
			memoryPoolSize = (int) Math.round(part * poolScreens);
			heapSize = (int) Math.round(part * cacheScreens);
		}
	}

	public static final class Builder {
		public final Context context;
		public final ActivityManager activityManager;
		public final DisplayMetrics displayMetrics;
		public float poolScreens = 4;
		public float cacheScreens = 2;
		public int arrayPoolSize = 4 * 1024 * 1024;
		public float sizeMultiplier = 0.4f;
		public float lowMemorySizeMultiplier = 0.33f;

		public Builder(Context context) {
			this.context = context;
			this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
			this.displayMetrics = context.getResources().getDisplayMetrics();
		}
	}
}
