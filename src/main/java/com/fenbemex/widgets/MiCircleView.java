/*
 * Draws a ProgressRing spinner with an optional text label and sizes itself from a fixed radius.
 * Each state change (start, stop, progress, colors, label) is passed to the ring and then
 * invalidates the view. onDraw keeps asking for frames while drawFrame returns true, which drives
 * the animation, and onMeasure fixes the size and lays the ring out to fit it.
 */
package com.fenbemex.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.SizeUtils;

public class MiCircleView extends View {

    private final ProgressRing drawer;
    /**
     * The measured diameter is (int)(radius * 2), truncated.
     */
    private float radius = ProgressRing.barStrokeWidth * 5.3f;

    public final void stop() {
        drawer.setRunning(false);
        invalidate();
    }

    /** Stops the spinner and takes it out of sight. */
    public final void hide() {
        stop();
        setVisibility(GONE);
    }

    public final void setProgress(float percent) {
        drawer.setProgress(percent);
        invalidate();
    }

    public final void start() {
        drawer.setRunning(true);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (this.drawer.drawFrame(canvas)) {
            invalidate();
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The measure specs do not affect the result. Width is the diameter plus sixteen times
        // size10; height is the diameter, plus the text size and size5 when the label shows. A
        // radius of 20.5, for example, gives a diameter of 41.
        int size = (((int) (this.radius * 2.0f)) + (SizeUtils.size10 * 16));
        int height = ((int) (this.radius * 2.0f)) + (this.drawer.showLabel ? ProgressRing.textSize + SizeUtils.size5 : 0);
        super.setMeasuredDimension(size, height);
        this.drawer.layout(size, height, this.radius);

    }

    public final void setCircleColors(int totalColor) {
        // The second color is always passed as 0.
        this.drawer.setColors(totalColor, 0);
        invalidate();
    }

    public MiCircleView(Context context) {
        this(context, null);
    }

    public MiCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.drawer = new ProgressRing();
    }

    public void setText(String text) {
        // Digits are localized before measuring, so textWidth matches the drawn label.
        this.drawer.label = ResourceHelper.localizeDigits(text);
        this.drawer.textPaint.setTextSize(ProgressRing.textSize);
        this.drawer.textWidth = this.drawer.textPaint.measureText(this.drawer.label);
        invalidate();
    }
}
