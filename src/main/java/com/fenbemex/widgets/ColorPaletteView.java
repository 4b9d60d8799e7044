/*
 * Draws an HSV color picker: a cached hue and saturation wheel in the left square of the view, a
 * ring around it whose right half picks lightness, and a grid of preset swatches to the right. The
 * color lives in the hsv array. Touch input and setColor write it, and onDraw reads it.
 * notifyColorChanged copies it into the selected swatch, repaints and tells the listener.
 * onSizeChanged must run before onDraw, because it builds the wheel bitmap, radii, ring paths and
 * rotation matrix that drawing uses.
 */
package com.fenbemex.widgets;

import app.util.AppUtils;
import app.util.ImageUtils;

import com.fenbemex.AppImpl;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.Theme;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ComposeShader;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.RadialGradient;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.SweepGradient;
import android.os.Handler;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public final class ColorPaletteView extends View {
	public interface OnColorChangedListener {
		public void onColorChanged();
	}

	private SweepGradient hueShader;
	private Paint swatchPaint, thumbPaint, wheelPaint, centerPaint,
			indicatorFillPaint, huePaint, linePaint;
	/**
	 * currentColor fills the left half of the ring and shadowColor strokes the lightness line.
	 * Both are set once from the initial hsv {0,0,1}, which gives white and black.
	 */
	private int currentColor, shadowColor;
	private OnColorChangedListener colorChangedListener;
	private float hueAngle;
	private int centerX;
	private int centerY;
	private int innerRadius;
	private int outerRadius;
	private int wheelRadius;
	private int indicatorSize;
	private int paletteLeft;
	private RectF outerRect, innerRect, thumbRect;
	private Matrix rotationMatrix;
	private Path innerRingPath, outerRingPath, indicatorPath;
	private boolean allowTouchDrag = true;
	/**
	 * Holds hue in degrees, saturation 0..1 and value 0..1; it starts as white.
	 */
	private final float[] hsv = new float[] { 0, 0, 1 };
	/**
	 * Swatch colors in display order, laid out two per row; index 0 is the top-left swatch.
	 */
	public final List<Integer> swatchColors = new ArrayList<Integer>(8);
	/**
	 * One-based, so the selected swatch is swatchColors.get(selectedIndex - 1); -1 means none is
	 * selected.
	 */
	private int selectedIndex = -1;
	private Bitmap wheelBitmap;
	private int swatchSize;
	private final float[] tmpHsv = new float[3];
	private final Handler handler = AppImpl.getHandler();
	/**
	 * Runs on the app handler after the debounce delay set in notifyColorChanged, and is only
	 * posted when a listener is set.
	 */
	private final Runnable notifyRunnable = new Runnable() {
		@Override
		public void run() {
			colorChangedListener.onColorChanged();
			getColor();
		}
	};

	public ColorPaletteView(Context context) {
		super(context);
		swatchPaint = new Paint();
		swatchPaint.setStrokeWidth(2);

		loadPalette();

		thumbPaint = new Paint();
		thumbPaint.setStyle(Paint.Style.STROKE);
		thumbPaint.setStrokeWidth(2);
		thumbPaint.setARGB(128, 0, 0, 0);

		linePaint = new Paint();
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(2);

		indicatorFillPaint = new Paint();

		wheelPaint = new Paint();
		wheelPaint.setAntiAlias(true);
		wheelPaint.setDither(true);

		huePaint = new Paint();
		huePaint.setAntiAlias(true);
		huePaint.setDither(true);

		centerPaint = new Paint();
		centerPaint.setAntiAlias(true);

		innerRingPath = new Path();
		outerRingPath = new Path();
		indicatorPath = new Path();

		outerRect = new RectF();
		innerRect = new RectF();
		thumbRect = new RectF();

		currentColor = Color.HSVToColor(hsv);
		shadowColor = Color.HSVToColor(new float[] { 0, 0, 1 - hsv[2] });
	}

	private void loadPalette() {
		final String defaults = "#000000,#ffffff,#fcad08,#d80b43,#a6b8b8,#fa805b,#5dd6f3,#555464";
		final String savedColors = AppImpl.settings.getString("COLOR_PALETTE");
		// The defaults are used when the setting is null or empty. Each item must be a string
		// Color.parseColor accepts, or it throws IllegalArgumentException.
		final String[] saved = AppUtils.splitString(TextUtils.isEmpty(savedColors) ? defaults : savedColors, ',');

		for (String s : saved)
			swatchColors.add(Color.parseColor(s));
	}

	/**
	 * Swatches sit in two columns: x alternates between paletteLeft and paletteLeft + 2 *
	 * swatchSize, and y drops by 2 * swatchSize after every second swatch, so eight swatches fill
	 * four rows with one-swatch gaps.
	 */
	private void drawSwatches(Canvas canvas) {
		int x = paletteLeft, y = SizeUtils.size5;

		int i = 0;

		for (int color : swatchColors) {
			swatchPaint.setStyle(Paint.Style.FILL);
			swatchPaint.setColor(color);

			canvas.drawRect(x, y, x + swatchSize, y + swatchSize, swatchPaint);

			// i is zero-based while selectedIndex is one-based, hence the minus one.
			if (i == selectedIndex - 1) {
				swatchPaint.setStyle(Paint.Style.STROKE);
				swatchPaint.setColor(Theme.getColorOrBlack("TEXT_POPUP_PRIMARY"));

				canvas.drawRect(x, y, x + swatchSize, y + swatchSize, swatchPaint);
			}

			if (++i % 2 == 0) {
				x = paletteLeft;
				y += swatchSize * 2;
			} else
				x += swatchSize * 2;
		}
	}

	/**
	 * The listener call is debounced: each call cancels the pending post and posts again 30 ms
	 * later, so a drag that changes the color on every event yields one callback once it pauses.
	 */
	private void notifyColorChanged() {
		synchronized (swatchColors) {
			if (selectedIndex > 0 && selectedIndex <= swatchColors.size())
				swatchColors.set(selectedIndex - 1, getColor());
		}
		invalidate();

		if (colorChangedListener != null) {
			handler.removeCallbacks(notifyRunnable);
			handler.postDelayed(notifyRunnable, 30);
		}
	}

	public int getColor() {
		return Color.HSVToColor(hsv);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Center of the wheel in the left square of the view
		centerX = this.getHeight() / 2;
		centerY = this.getHeight() / 2;

		// Draw the cached wheel and the left half of the ring
		canvas.drawBitmap(wheelBitmap, centerX - wheelRadius, centerY - wheelRadius, null);
		centerPaint.setColor(currentColor);
		canvas.drawPath(innerRingPath, centerPaint);

		// This copy of the color has value forced to 1. The ring gradient runs from black to this
		// color, so its right half shows every lightness of the current hue.
		tmpHsv[0] = hsv[0];
		tmpHsv[1] = hsv[1];
		tmpHsv[2] = 1;

		hueShader = new SweepGradient(centerX, centerY, new int[] { 0xFF000000, Color.HSVToColor(tmpHsv), 0xFFFFFFFF }, null);
		// A sweep gradient starts at 3 o'clock. Rotating it 270 degrees about the view center
		// moves the black end to 12 o'clock, so the right half runs from black at the top to full
		// color at the bottom, matching the lightness angles below.
		hueShader.setLocalMatrix(rotationMatrix);
		huePaint.setShader(hueShader);
		canvas.drawPath(outerRingPath, huePaint);

		// Compute the thumb's position on the wheel from hue and saturation
		hueAngle = (float) Math.toRadians(hsv[0]);
		// The negated cosine puts hue 0 at the left edge. Hue 180 at saturation 1 lands
		// wheelRadius to the right of center, which matches the wheel bitmap and onTouchEvent.
		final int x = (int) (-Math.cos(hueAngle) * hsv[1] * wheelRadius) + centerX;
		final int y = (int) (-Math.sin(hueAngle) * hsv[1] * wheelRadius) + centerY;

		// Draw the thumb
		float thumbSize = 0.075f * wheelRadius;
		float halfThumb = thumbSize / 2;
		thumbRect.set((int) (x - halfThumb), (int) (y - halfThumb), (int) (x - halfThumb) + thumbSize, (int) (y - halfThumb) + thumbSize);
		canvas.drawOval(thumbRect, thumbPaint);

		// Draw the lightness line
		linePaint.setColor(shadowColor);
		float x1, y1, x2, y2;
		// Maps lightness 0..1 to -90..90 degrees on the right half, because screen y grows
		// downward: 0 is at the top, 0.5 at 3 o'clock and 1 at the bottom.
		double angle = (hsv[2] - 0.5F) * Math.PI;
		float cos = (float) Math.cos(angle), sin = (float) Math.sin(angle);

		// Draw the line
		x1 = innerRadius * cos + centerX;
		y1 = innerRadius * sin + centerY;
		x2 = outerRadius * cos + centerX;
		y2 = outerRadius * sin + centerY;
		canvas.drawLine(x1, y1, x2, y2, linePaint);

		if (indicatorSize > 0) {
			int cX = getHeight() / 2;
			int cY = getHeight() / 2;
			// Draw triangle indicator
			angle = (hsv[2] - 0.5f) * Math.PI;
			// The triangle's tip touches the ring's outer edge at the lightness angle. Its base
			// lies indicatorSize further out, spread rad radians to each side.
			final double rad = 0.032724923474893676;
			double x0 = Math.cos(angle + rad);
			double y0 = Math.sin(angle + rad);
			double x3 = Math.cos(angle - rad);
			double y3 = Math.sin(angle - rad);

			// Draw outer triangle
			indicatorPath.reset();
			indicatorPath.moveTo(cX + (float) (Math.cos(angle) * outerRadius), cY + (float) (Math.sin(angle) * outerRadius));
			indicatorPath.lineTo(cX + (float) (x0 * (outerRadius + indicatorSize)), cY + (float) (y0 * (outerRadius + indicatorSize)));
			indicatorPath.lineTo(cX + (float) (x3 * (outerRadius + indicatorSize)), cY + (float) (y3 * (outerRadius + indicatorSize)));
			indicatorPath.lineTo(cX + (float) (Math.cos(angle) * outerRadius), cY + (float) (Math.sin(angle) * outerRadius));
			indicatorFillPaint.setColor(Color.HSVToColor(hsv));
			indicatorFillPaint.setStyle(Paint.Style.FILL);
			canvas.drawPath(indicatorPath, indicatorFillPaint);

			// Draw an outline around the triangle
			indicatorFillPaint.setStyle(Paint.Style.STROKE);
			indicatorFillPaint.setStrokeJoin(Paint.Join.ROUND);
			indicatorFillPaint.setColor(0xFF000000);
			canvas.drawPath(indicatorPath, indicatorFillPaint);
		}
		drawSwatches(canvas);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldW, int oldH) {
		int half = h / 2;

		int hueWidth = SizeUtils.size10, gapWidth = SizeUtils.size10;

		// Set up the rectangles where the wheel will be drawn
		wheelRadius = half;
		indicatorSize = SizeUtils.size5;
		// Radii go inward from the edge of the h x h square: indicatorSize for the triangle,
		// hueWidth for the ring, gapWidth of space, and the rest for the wheel. With h = 400 and
		// SizeUtils.size5 and size10 at 5 and 10, that gives outer 195, inner 185 and wheel 175.
		outerRadius = wheelRadius + 0 - indicatorSize;
		innerRadius = outerRadius - hueWidth;
		wheelRadius = innerRadius - gapWidth;

		outerRect.set(half - outerRadius, half - outerRadius, half + outerRadius, half + outerRadius);
		innerRect.set(half - innerRadius, half - innerRadius, half + innerRadius, half + innerRadius);

		int width = wheelRadius * 2, height = wheelRadius * 2;
		Bitmap bmp = ImageUtils.createBitmapSafe(width, height, Bitmap.Config.ARGB_8888);

		// Draw the color wheel into a bitmap
		int[] colors = new int[13];
		float[] wheelHsv = new float[] { 0, 1, 1 };
		// The stops are 30 degrees apart and start at hue 180, so the sweep's 3 o'clock start has
		// the hue that onTouchEvent gives a touch to the right of center.
		for (int i = 0; i < colors.length; i++) {
			wheelHsv[0] = (i * 30 + 180) % 360;
			colors[i] = Color.HSVToColor(wheelHsv);
		}
		// The last stop repeats the first so the circle closes without a seam.
		colors[12] = colors[0];
		SweepGradient shader = new SweepGradient(width / 2, height / 2, colors, null);

		// The gradient fades from opaque white at the center to transparent at the rim and is
		// drawn over the hues, so saturation grows with distance from the center.
		RadialGradient gradient = new RadialGradient(width / 2, height / 2, wheelRadius, 0xFFFFFFFF, 0x00FFFFFF, Shader.TileMode.CLAMP);
		ComposeShader composer = new ComposeShader(shader, gradient, PorterDuff.Mode.SRC_OVER);
		wheelPaint.setShader(composer);

		Canvas canvas = new Canvas(bmp);
		canvas.drawCircle(width / 2, height / 2, wheelRadius, wheelPaint);
		wheelBitmap = bmp;

		// Set up a rotation matrix
		rotationMatrix = new Matrix();
		rotationMatrix.preRotate(270, half, half);

		// Create the paths for the left and right halves of the ring
		innerRingPath.arcTo(outerRect, 270, -180);
		// The outer arc runs counterclockwise from the top to the bottom, and this inner arc
		// returns to the top, which encloses the left half of the ring. outerRingPath below
		// encloses the right half the same way.
		innerRingPath.arcTo(innerRect, 90, 180);

		outerRingPath.arcTo(outerRect, 270, 180);
		outerRingPath.arcTo(innerRect, 90, -180);

		// Seven swatch heights, four rows and three gaps, fit in the height minus a margin. The
		// two columns and their gap span three swatch widths and end two pixels from the right
		// edge.
		swatchSize = (h - SizeUtils.size10) / 7;
		paletteLeft = w - (swatchSize * 3) - 2;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int x = (int) event.getX();
		int y = (int) event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Touches to the right of the square walk the same layout as drawSwatches to find the
			// swatch that was hit.
			if (x > getHeight()) {
				int sx = paletteLeft, sy = SizeUtils.size5;
				int i = 0;
				// 1001 marks that no swatch was hit
				int c = 1001;
				for (int color : swatchColors) {
					Rect rect = new Rect(sx, sy, sx + swatchSize, sy + swatchSize);
					if (rect.contains(x, y)) {
						c = color;
						selectedIndex = i + 1;
						break;
					}
					if (++i % 2 == 0) {
						sx = paletteLeft;
						sy += swatchSize * 2;
					} else
						sx += swatchSize * 2;

				}
				// A hit loads the swatch color and selects it. Returning false from ACTION_DOWN
				// means this view gets no further events from the gesture.
				if (c != 1001) {
					setColor(c);
					notifyColorChanged();
					allowTouchDrag = false;
				}
				return false;
			} else
				allowTouchDrag = true;
		case MotionEvent.ACTION_MOVE:
			if (allowTouchDrag) {
				// Transform touch coordinates into our space
				x -= this.getHeight() / 2;
				y -= this.getHeight() / 2;

				// Calculate the radius from the touch to the center of the wheel
				double centerRadius = Math.sqrt(x * x + y * y);

				if (centerRadius <= wheelRadius) {
					// atan2 returns -180..180, shifted here to 0..360. A touch straight right of
					// center gives 0 + 180, which is hue 180.
					float degrees = (float) (Math.toDegrees(Math.atan2(y, x)) + 180f);

					// Update the hue/saturation
					hsv[0] = degrees;
					hsv[1] = Math.max(0f, Math.min(1f, (float) (centerRadius / wheelRadius)));
				} else if (x >= 0 && centerRadius >= innerRadius) {
					// Update the lightness
					hsv[2] = (float) (Math.max(0.0, Math.min(1.0, (Math.atan2(y, x) / Math.PI) + 0.5)));
				} else
					return true;

				notifyColorChanged();
				return true;
			}
		case MotionEvent.ACTION_UP:
			// A move while dragging is off falls through to here and turns dragging back on.
			allowTouchDrag = true;
			break;
		}
		return super.onTouchEvent(event);
	}

	/**
	 * Only replaces hsv; it neither repaints nor notifies, so callers invalidate when needed.
	 */
	public void setColor(int color) {
		Color.colorToHSV(color, hsv);
	}

	public void setOnColorChangedListener(OnColorChangedListener listener) {
		this.colorChangedListener = listener;
	}
}
