/*
 * Represents one file as a slide in an image pager. It hands the image view a source describing
 * the file, starts and cancels loads, and reacts to load callbacks. The views and the pager are
 * public fields that must be set before load(); with imageView null, load() does nothing. The
 * listener records the outcome in loaded, hides the spinner and may tint the background from the
 * bitmap. Equality, hashing and ordering all rest on item.hashKey.
 */
package com.fenbemex.widgets.viewer;

import app.util.AndroidVersion;
import app.util.AppUtils;
import app.util.DebugLog;
import app.util.ImageUtils;
import app.util.PathUtils;

import android.a.d.a.c_2;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.view.View;
import android.widget.FrameLayout;

import com.fenbemex.AppImpl;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.CloudService;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiCircleView;
import com.fenbemex.widgets.MiSliderLayout;
import com.fenbemex.widgets.RotatableImageView;

import java.io.InputStream;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ImageSlideItem implements Comparable<Object> {

	/**
	 * Null means no outcome yet, true a finished load and false a failed one; callbacks set it
	 * only while it is null, so the first outcome after cancelLoad wins.
	 */
	private AtomicBoolean loaded;

	public final FileInfo item;

	public FrameLayout backgroundLayout;

	public MiSliderLayout.SlideListener pager;

	public RotatableImageView imageView;
	public MiCircleView loadingView;

	public int position;

	/**
	 * Consumes the long press only when there is a pager to toggle selection on; otherwise it
	 * returns false so the press passes on.
	 */
	static final boolean hideSlide(MiSliderLayout.SlideListener pager) {
		if (pager != null) {
			pager.toggleSelection();
			return true;
		}
		return false;
	}

	static final void revealSlide(MiSliderLayout.SlideListener pager) {
		if (pager != null) {
			pager.toggleTopBar();
		}
	}

	public void resetBackground() {
		if (backgroundLayout != null) {
			backgroundLayout.setBackgroundColor(Color.BLACK);
		}
	}

	/**
	 * Reads the file from offset 0, caches the decode under its unique id plus ".large", and sizes
	 * it for the screen with no rotation.
	 */
	public ImageUtils.ImageSource source = new ImageUtils.ImageSource() {
		@Override
		public InputStream openStream() {
			return item.openStream(0L);
		}

		@Override
		public String getCacheKey() {
			return item.getUniqueId() + ".large";
		}

		@Override
		public Point getSize() {
			return AppImpl.getScreenSize();
		}

		@Override
		public CloudService getStorage() {
			return item.provider;
		}

		@Override
		public long getLength() {
			return item.extraSize;
		}

		@Override
		public Integer getRotation() {
			return 0;
		}

		@Override
		public int hashCode() {
			return item.hashKey;
		}

		@Override
		public String toString() {
			return item.path;
		}
	};

	public final RotatableImageView.LoadListener loadListener = new RotatableImageView.LoadListener() {

		@Override
		public void onReady() {
			if (loaded == null) {
				loaded = new AtomicBoolean(true);
			}
		}

		@Override
		public void onImageLoaded(Bitmap image) {
			if (loaded == null) {
				loaded = new AtomicBoolean(true);
			}
			hideLoadingView();
			// Tints only while no slideshow is running and the bitmap is live, since the pixels of
			// a recycled bitmap cannot be read.
			if (pager != null && !pager.isSlideShowRunning() && backgroundLayout != null
					&& image != null && !image.isRecycled()) {
				final int color = c_2.b(image);
				// A helper result of 1001 leaves the background unchanged; any other colour is
				// applied with alpha 130.
				if (color != 1001) {
					backgroundLayout.setBackgroundColor(AppUtils.withAlpha(
							color, 130));
				}
			}
		}

		@Override
		public void onImageLoadError(Exception e) {
			if (loaded == null) {
				// A failure stores false, which does not block a later load() from retrying.
				loaded = new AtomicBoolean(false);
			}
			DebugLog.logErrorFormat("ImageViewerActivity",
					"Image loading failed!", PathUtils.describeError(e));
			imageView.setImage(R.drawable.icon_empty);
			hideLoadingView();
		}

		@Override
		public void onTileLoadError(Exception e) {
			/** Tile loading error */
			DebugLog.logErrorThrowable("ImageViewerActivity",
					"Tile loading failed!", e);
			hideLoadingView();
		}

		// loadingView is not null-checked, so it must be set before any callback arrives.
		private void hideLoadingView() {
			loadingView.setVisibility(View.GONE);
			loadingView.stop();
		}
	};

	public ImageSlideItem(FileInfo item) {
		this.item = item;
	}

	public void load() {
		clearSlider();
		// Only a recorded success skips the load; null or a failed load goes ahead.
		if (loaded != null && loaded.get()) {
			DebugLog.logInfoTag("ImageViewerActivity", "Image is already loaded!");
			return;
		}
		if (imageView != null) {
			cancelLoad();
			// GIF handling is requested only for a case-insensitive "gif" extension on SDK 8 or
			// later; in every other case false is passed.
			imageView.loadImage(source, "gif".equalsIgnoreCase(item.extension)
					&& AndroidVersion.getSdkInt() >= 8, position);
		}
	}

	public void clearSlider() {
		if (imageView != null) {
			imageView.clear();
		}
	}

	/**
	 * Non-slide objects compare as 0; Integer.compare keeps the order correct where subtracting
	 * the two values would overflow.
	 */
	@Override
	public int compareTo(Object another) {
		if (another instanceof ImageSlideItem) {
			return Integer.compare(this.hashCode(), another.hashCode());
		}
		return 0;
	}

	public void cancelLoad() {
		if (imageView != null) {
			loaded = null;
			imageView.reset();
		}
	}

	@Override
	public boolean equals(Object o) {
		return o != null && o instanceof ImageSlideItem
				&& o.hashCode() == this.hashCode();
	}

	@Override
	public int hashCode() {
		return item.hashKey;
	}
}
