package app.util;

import android.content.Context;
import android.database.AbstractWindowedCursor;
import android.database.Cursor;
import android.database.CursorWindow;
import android.graphics.drawable.Drawable;
import android.view.View;

/**
 * Applies the theme's drawables to views, and wraps the few view and cursor calls whose form
 * changed between platform levels.
 */
public final class ViewTinter {

	/**
	 * Sets the themed drawable as the view's background; null clears it.
	 */
	@SuppressWarnings("deprecation")
	public static void setBackground(View view, Drawable background) {
		if (view == null) {
			return;
		}
		if (AndroidVersion.atLeastSdk16()) {
			view.setBackground(background);
		} else {
			view.setBackgroundDrawable(background);
		}
	}

	public static void applyBackground(View view, Drawable background) {
		setBackground(view, background);
	}

	public static void applyTint(View view, Drawable background) {
		setBackground(view, background);
	}

	public static void tint(View view, Drawable background) {
		setBackground(view, background);
	}

	public static void apply(View view, Drawable background) {
		setBackground(view, background);
	}

	public static void tintDrawable(View view, Drawable background) {
		setBackground(view, background);
	}

	/**
	 * Drops the view's current background, so a new one starts from no padding or state of the old.
	 */
	public static void resetBackground(View view) {
		setBackground(view, null);
	}

	/**
	 * Loads a drawable resource of the app.
	 */
	@SuppressWarnings("deprecation")
	public static Drawable tint(Context context, int resId) {
		if (AndroidVersion.atLeastSdk21()) {
			return context.getResources().getDrawable(resId, context.getTheme());
		}
		return context.getResources().getDrawable(resId);
	}

	public static void postInvalidateOnAnimation(View view) {
		if (AndroidVersion.atLeastSdk16()) {
			view.postInvalidateOnAnimation();
		} else {
			view.postInvalidate();
		}
	}

	/**
	 * The field type (Cursor.FIELD_TYPE_*) of a column in the given row, read from the cursor's
	 * window when it has one.
	 */
	public static int getColumnType(Cursor cursor, int position, int column) {
		if (cursor instanceof AbstractWindowedCursor) {
			CursorWindow window = ((AbstractWindowedCursor) cursor).getWindow();
			if (window != null) {
				return window.getType(position, column);
			}
		}
		return cursor.getType(column);
	}
}
