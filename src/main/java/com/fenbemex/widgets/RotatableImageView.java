package com.fenbemex.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.ViewConfiguration;
import android.widget.ImageView;

import app.util.ImageUtils;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.image.ImageEngine;
import com.fenbemex.image.loader.LoadResult;
import com.fenbemex.resources.Theme;

/**
 * Image of the image viewer: loads its picture (played when animated), fits it to the view, turns
 * it in quarter rounds and zooms it with two fingers (one finger then moves it).
 */
public class RotatableImageView extends ImageView {

	public interface LoadListener {
		/** The view has something to show. */
		public void onReady();

		public void onImageLoaded(Bitmap image);

		public void onImageLoadError(Exception e);

		/** A part of a large image could not be decoded. */
		public void onTileLoadError(Exception e);
	}

	/** Quarter rounds added by the user, 0 to 3. */
	public int rotationStep;
	/** The turn is written back to the media store for this image. */
	public boolean persistRotation;
	/** The turn last written back. */
	public int savedRotation;

	private final Matrix matrix = new Matrix();
	private LoadListener loadListener;
	private FileInfo file;
	private ImageEngine.ImageTarget<Bitmap> target;
	private EditorRegistry animation;
	/** The source's own turn (EXIF orientation). */
	private int baseRotation;
	/** Pinch zoom over the fitted picture, 1 to MAX_ZOOM, and how far it is moved from the centre. */
	private static final float MAX_ZOOM = 4f;
	private float zoom = 1f, panX, panY, lastX, lastY, downX, downY;
	/** The touch under way pinches or moves the picture, so it is no tap. */
	private boolean gesture;
	private final ScaleGestureDetector scaleDetector;

	public RotatableImageView(Context context) {
		this(context, null);
	}

	public RotatableImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.MATRIX);
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float next = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
				// The point between the fingers stays under them.
				float fx = detector.getFocusX() - getWidth() / 2f, fy = detector.getFocusY() - getHeight() / 2f;
				panX = fx - (fx - panX) * next / zoom;
				panY = fy - (fy - panY) * next / zoom;
				zoom = next;
				applyRotation(false);
				return true;
			}
		});
	}

	/** The pinch zoom, 1 when the picture is fitted. */
	public float getZoom() {
		return zoom;
	}

	/** The next quarter round after step: 0, 1, 2, 3, then 0 again. */
	public static int nextRotation(int step) {
		return (step + 1) % 4;
	}

	/** Degrees brought into 0 to 359: -90 gives 270, 450 gives 90. */
	public static float normalizeDegrees(float degrees) {
		float d = degrees % 360f;
		return d < 0 ? d + 360f : d;
	}

	public void setLoadListener(LoadListener listener) {
		this.loadListener = listener;
	}

	/**
	 * The file shown; a file on this device can keep its turn in the media store.
	 */
	public void setFile(FileInfo file) {
		this.file = file;
		this.persistRotation = file != null && !file.remote;
	}

	/** The turn shown: the source's own plus the user's quarter rounds. */
	public int getAppliedOrientation() {
		return baseRotation + rotationStep * 90;
	}

	/**
	 * The file to write the turn to, or null when there is none or it already holds this turn.
	 */
	public FileInfo getTargetFile(int degrees) {
		if (file == null || degrees == savedRotation) {
			return null;
		}
		return file;
	}

	public void setImage(int resId) {
		stopAnimation();
		setImageDrawable(Theme.getDrawable(resId, false));
		applyRotation(false);
	}

	/**
	 * Loads the source's picture; an animated one is played.
	 */
	public void loadImage(final ImageUtils.ImageSource source, boolean animated, int position) {
		reset();
		Integer rotation = source.getRotation();
		baseRotation = rotation != null ? rotation : 0;
		if (animated) {
			animation = new EditorRegistry(this, source, loadListener);
			animation.start();
			return;
		}
		target = new ImageEngine.ImageTarget<Bitmap>() {
			@Override
			public void onResourceReady(LoadResult<Bitmap> result) {
				if (target != this) {
					return;
				}
				Bitmap bitmap = result != null ? result.get() : null;
				if (bitmap == null) {
					onLoadFailed(new IllegalStateException("No image: " + source));
					return;
				}
				setImageBitmap(bitmap);
				applyRotation(false);
				if (loadListener != null) {
					loadListener.onReady();
					loadListener.onImageLoaded(bitmap);
				}
			}

			@Override
			public void onLoadFailed(Exception e) {
				if (target == this && loadListener != null) {
					loadListener.onImageLoadError(e);
				}
			}
		};
		ImageUtils.loadIntoCache(source, target);
	}

	/** Shows one frame of the playing animation. */
	final void showFrame(Bitmap frame) {
		if (getDrawable() == null || !(getDrawable().getIntrinsicWidth() == frame.getWidth())) {
			setImageBitmap(frame);
			applyRotation(false);
		} else {
			// Every frame is decoded into the same bitmap: a redraw shows the new one.
			invalidate();
		}
	}

	private void stopAnimation() {
		if (animation != null) {
			animation.stop();
			animation = null;
		}
	}

	/** Back to the fitted picture: the zoom is dropped (reset and a new load free the picture). */
	public void clear() {
		zoom = 1f;
		panX = panY = 0;
		applyRotation(false);
	}

	/** Stops a load or playback under way; a later result is ignored. */
	public void reset() {
		stopAnimation();
		if (target != null) {
			ImageUtils.releaseBitmap(target);
			target = null;
		}
	}

	/**
	 * Fits the picture, turned by getAppliedOrientation, into the view, centred.
	 */
	public void applyRotation(boolean keepScale) {
		Drawable d = getDrawable();
		int vw = getWidth() - getPaddingLeft() - getPaddingRight();
		int vh = getHeight() - getPaddingTop() - getPaddingBottom();
		if (d == null || vw <= 0 || vh <= 0 || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) {
			return;
		}
		int degrees = (int) normalizeDegrees(getAppliedOrientation());
		boolean sideways = degrees == 90 || degrees == 270;
		float dw = sideways ? d.getIntrinsicHeight() : d.getIntrinsicWidth();
		float dh = sideways ? d.getIntrinsicWidth() : d.getIntrinsicHeight();
		float scale = Math.min(vw / dw, vh / dh);
		if (keepScale) {
			// Small pictures are not blown up.
			scale = Math.min(scale, 1f);
		}
		scale *= zoom;
		// A zoomed picture is moved no further than its edges.
		float maxX = Math.max(0, (dw * scale - vw) / 2), maxY = Math.max(0, (dh * scale - vh) / 2);
		panX = Math.max(-maxX, Math.min(maxX, panX));
		panY = Math.max(-maxY, Math.min(maxY, panY));
		matrix.reset();
		matrix.postTranslate(-d.getIntrinsicWidth() / 2f, -d.getIntrinsicHeight() / 2f);
		matrix.postRotate(degrees);
		matrix.postScale(scale, scale);
		matrix.postTranslate(getPaddingLeft() + vw / 2f + panX, getPaddingTop() + vh / 2f + panY);
		setImageMatrix(matrix);
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		scaleDetector.onTouchEvent(event);
		if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
			gesture = false;
			downX = event.getX();
			downY = event.getY();
		}
		if (event.getPointerCount() > 1 || zoom > 1f) {
			// Two fingers, or one on a zoomed picture, move the picture and not the pages.
			getParent().requestDisallowInterceptTouchEvent(true);
			gesture |= event.getPointerCount() > 1;
		}
		if (zoom > 1f && event.getPointerCount() == 1 && event.getActionMasked() == MotionEvent.ACTION_MOVE) {
			panX += event.getX() - lastX;
			panY += event.getY() - lastY;
			gesture |= Math.hypot(event.getX() - downX, event.getY() - downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop();
			applyRotation(false);
		}
		// The finger that stays is followed when the first one lifts.
		int i = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0 ? 1 : 0;
		lastX = event.getX(i);
		lastY = event.getY(i);
		if (gesture) {
			event = MotionEvent.obtain(event);
			event.setAction(MotionEvent.ACTION_CANCEL);
		}
		super.onTouchEvent(event);
		return true;
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		applyRotation(false);
	}

	@Override
	protected void onDetachedFromWindow() {
		stopAnimation();
		super.onDetachedFromWindow();
	}
}
