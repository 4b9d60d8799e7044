/*
 * An ImageView that paints its image clipped to a circle unless the theme uses square icons. Each
 * setImageDrawable turns the drawable into a bitmap and builds a clamped BitmapShader on an
 * anti-aliased Paint that carries the theme's color filter. onDraw then fits the shader to the
 * view and draws a filled circle. With square icons, no shader or useShader off, normal ImageView
 * drawing is used instead.
 */
package com.fenbemex.widgets;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import app.util.ImageUtils;
import com.fenbemex.resources.PackageHelper;
import com.fenbemex.resources.Theme;

public class MiCircleImageView extends ImageView {
    private Paint paint;
    private BitmapShader shader;

    /**
     * Checked both when a drawable is set and when drawing, so turning it on later takes effect
     * only after the next setImageDrawable.
     */
    public boolean useShader = true;
    /**
     * Bitmap width passed on to the shader matrix update.
     */
    private int shaderWidth;

    public MiCircleImageView(Context context) {
        this(context, null);
    }

    public MiCircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MiCircleImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // Needed so onDraw is called to paint the circle.
        setWillNotDraw(false);
        paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Apply the XML image again now that the fields are initialized.
        setImageDrawable(getDrawable());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!Theme.squareIcons && shader != null && useShader) {
            ImageUtils.updateShaderMatrix(shader, shaderWidth, 0, 0, getWidth(), getHeight());
            // Center and radius both come from half the width; a 96 px wide view draws radius 48
            // at (48, 48), and the height is not used.
            int w = getWidth() / 2;
            canvas.drawCircle(w, w, w, paint);
        } else {
            try {
                super.onDraw(canvas);
            } catch (Throwable th) {
                th.printStackTrace();
            }
        }
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        // When the superclass constructor calls this, field initializers have not run yet, so
        // useShader is still false and the shader branch is skipped.
        if (!Theme.squareIcons && useShader && drawable != null) {
            Bitmap b = PackageHelper.drawableToBitmap(drawable,0);
            if (b != null) {
                shaderWidth = b.getWidth();
                shader = new BitmapShader(b, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
                paint.setShader(shader);
                paint.setColorFilter(Theme.getColorFilter(drawable));
            } else {
                shader = null;
            }
        }else{
            shader = null;
        }
    }

}
