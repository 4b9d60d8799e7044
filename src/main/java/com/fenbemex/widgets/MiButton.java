/*
 * A TextView styled as a dialog button: at construction it takes the theme's button text colors
 * and applies ViewTinter with the theme's dialog button value.
 */
package com.fenbemex.widgets;

import app.util.ViewTinter;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.TextView;

import com.fenbemex.resources.Theme;

public class MiButton extends TextView {

    public MiButton(Context context) {
        this(context, null);
    }

    public MiButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MiButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setTextColor(Theme.getButtonTextColors());
        ViewTinter.tint(this, Theme.getDialogButton());
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
    }

}
