/*
 * Draws an image button with an optional filled circle or touch ripple behind the image and an
 * animated check mark in front of it. draw paints the background layer, then super.draw renders
 * the image and calls onDraw, which adds the check mark when checked. The ripple and the check
 * mark animate by calling invalidate until they report they are finished.
 */
package com.fenbemex.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.fenbemex.resources.FlashEffect;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.Theme;

public class MiImageView extends ImageView {

    private final Paint circlePaint = new Paint();
    private Paint fillPaint;
    private FlashEffect touchRipple;
    private int fillColor;
    private int pressedColor;
    private boolean checked;
    /**
     * Side of the square the check mark is laid out in and centered by.
     */
    private int rippleSize = 3 * SizeUtils.size10;
    private int rippleCenter;
    private CheckMarkDrawable checkMark;

    public MiImageView(final Context context) {
        this(context, null);
    }

    public MiImageView(final Context context, final AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MiImageView(final Context context, final AttributeSet attrs, final int defaultStyle) {
        super(context, attrs, defaultStyle);
        this.setFocusable(true);
        this.setWillNotDraw(false);
        rippleCenter = -1;
        checkMark = new CheckMarkDrawable(false);
        checkMark.setColors(rippleCenter, rippleCenter);
        checkMark.setStrokeWidth(SizeUtils.size2);
        checkMark.layout(rippleSize, rippleSize, rippleSize / 2.4f);

        circlePaint.setAntiAlias(true);
        circlePaint.setStyle(Paint.Style.FILL);

        touchRipple = new FlashEffect(new Runnable() {

            @Override
            public void run() {
                invalidate();

            }
        }, Theme.getColorOrBlack("HIGHLIGHT_BAR_MAIN_BUTTONS"), 0);

    }

    /**
     * fgColor is used as the pressed circle color and bkColor as the normal one; a bkColor of 0
     * makes draw show the ripple instead of a circle.
     */
    public final void setColors(final int bkColor, final int fgColor) {
        this.fillPaint = new Paint();
        this.fillPaint.setAntiAlias(true);
        this.fillPaint.setStyle(Paint.Style.FILL);
        this.fillPaint.setColor(fgColor);
        this.fillPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));

        this.fillColor = bkColor;
        this.pressedColor = fgColor;

        invalidate();
    }

    public final void setChecked(final boolean check) {
        this.checked = check;

        checkMark.setChecked(check);
        invalidate();
    }

    @Override
    public void draw(final Canvas canvas) {

        // The circle fills the smaller side so it fits a non-square view; the ripple keeps
        // invalidating while its draw reports more frames.
        if (fillColor != 0) {
            this.circlePaint.setColor(isPressed() ? pressedColor : fillColor);
            final float radius = Math.min(getWidth(), getHeight()) / 2.0f;
            final float cx = getWidth() / 2.0f;
            final float cy = getHeight() / 2.0f;
            canvas.drawCircle(cx, cy, radius, circlePaint);
        } else if (this.touchRipple.draw(canvas, getWidth(), getHeight())) invalidate();
        super.draw(canvas);
    }

    @Override
    protected void onDraw(final Canvas canvas) {
        super.onDraw(canvas);

        if (!checked) {
            return;
        }
        canvas.save();

        // Both offsets use the height and are computed as int before becoming float; for example,
        // height 48 and rippleSize 30 give 9.
        float posX = (getHeight() - rippleSize) / 2;
        float posY = (getHeight() - rippleSize) / 2;
        canvas.translate(posX, posY);
        boolean needInvalidate = checkMark.drawFrame(canvas);

        if (needInvalidate) {
            invalidate();
        }
        canvas.restore();
    }

    @Override
    protected void onFocusChanged(final boolean gainFocus, final int direction, final Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus) {
            // Gaining focus plays the ripple from the center by feeding it a synthetic press.
            this.touchRipple.onTouch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, getWidth() / 2, getHeight() / 2, 0));
        }
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Every event goes to the ripple before normal handling, and a repaint is posted so the
        // ripple shows.
        this.touchRipple.onTouch(event);
        this.postInvalidate();
        return super.onTouchEvent(event);
    }

    public void setRippleColor(final int rippleColor) {
        this.touchRipple.setColor(rippleColor);
    }

}
