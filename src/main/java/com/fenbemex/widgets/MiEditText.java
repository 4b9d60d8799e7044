/*
 * Edit box drawn with theme colours and fonts, which keeps a small hint above the text once
 * something is typed. It animates the hint shrinking up or growing back over six frames when the
 * text goes from empty to filled or back. It also paints the current selection with a theme
 * foreground colour through TextColorSpan, and for password fields offers a trailing icon that
 * switches between masked and plain text. ignoringLayout suppresses requestLayout during layout
 * and selection restyling, and updatingSpans marks span edits in progress. onTextChanged sets
 * hintAnimMode, and onDraw runs the animation by redrawing until its frame counter wraps.
 */
package com.fenbemex.widgets;

import app.util.ViewTinter;
import app.util.AndroidVersion;
import app.util.DebugLog;
import app.util.PathUtils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.KeyListener;
import android.text.method.PasswordTransformationMethod;
import android.text.style.CharacterStyle;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.fenbemex.AppImpl;
import com.fenbemex.activities.FenbemexActivity;
import com.fenbemex.activities.SelectionCallback;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;

public class MiEditText extends BaseEditText {

	/**
	 * 0 means no animation, 1 means the hint shrinks up after text appears, and 2 means it grows
	 * back to the baseline after the text is emptied.
	 */
	private int hintAnimMode = 0;
	private int hintAnimFrame;

	private final Paint hintPaint = new Paint();
	/**
	 * Kept so that setEnabled(true) can restore the listener after a disabled state set it to
	 * null.
	 */
	public KeyListener defaultKeyListener;

	public int inputType;
	public boolean showPasswordToggle = true;
	public boolean ignoringLayout;
	public boolean updatingSpans;

	private int hintColor;
	private boolean wasEmpty;

	public MiEditText(Context context) {
		this(context, null);
	}

	public MiEditText(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MiEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// The custom selection callback is installed only on SDK 11 to 20, and only when the
		// current activity is a FenbemexActivity. Failures are logged, not thrown.
		if (AndroidVersion.atLeastSdk11()) {
			Activity act = AppImpl.getCurrentActivity();
			if (act instanceof FenbemexActivity) {
				final FenbemexActivity min = (FenbemexActivity) act;

				if (AndroidVersion.atLeastSdk11() && !AndroidVersion.atLeastSdk21()) {
					try {
						setCustomSelectionActionModeCallback(new SelectionCallback(min));
					}
					catch (Throwable th) {
						DebugLog.logError(th);
					}
				}
			}
		}

		applyTheme();

		// Read after applyTheme, so the captured listener and input type reflect the finished
		// setup.
		defaultKeyListener = getKeyListener();
		inputType = getInputType();
	}

	private float interpolate(float from, float to) {
		// The frame runs from 0 to 5, so f goes 0, 0.2 … 1. For example, from 40 to 28 at frame 2
		// gives 40 * 0.6 + 28 * 0.4 = 35.2.
		float f = hintAnimFrame / 5f;
		return from * (1 - f) + to * f;
	}

	private void drawHint(Canvas canvas, float textSizeFrom, float textSizeTo, float x, float y0, float y1) {
		float textSize = interpolate(textSizeFrom, textSizeTo);
		float y = interpolate(y0, y1);

		hintPaint.setTextSize(textSize);
		canvas.drawText(getHint().toString(), x, y, hintPaint);
	}

	private void clearSpans(Spannable text, CharacterStyle[] oldSpans) {
		updatingSpans = true;
		for (CharacterStyle span : oldSpans) {
			text.removeSpan(span);
		}
		updatingSpans = false;
	}

	private void updateToggleIcon(boolean add) {
		if (!showPasswordToggle)
			return;

		if (!add) {
			// On focus loss a shown toggle re-masks the text, and because add is false the icon
			// below is then removed.
			if (getCompoundDrawables()[2] != null) {
				setTransformationMethod(PasswordTransformationMethod.getInstance());
			}
		}

		Drawable d = add && (getTransformationMethod() instanceof PasswordTransformationMethod) ? Theme.getDrawable(R.drawable.icon_invisible, false)
				: null;

		setCompoundDrawablesWithIntrinsicBounds(null, null, d, null);
		invalidate();
	}

	private void updateSelectionStyle(int selectionStart, int selectionEnd) {
		ignoringLayout = true;
		refreshSelection(selectionStart, selectionEnd);
		ignoringLayout = false;
	}

	protected void applyTheme() {
		setCursorColor(Theme.getColorOrBlack("BG_BAR_MAIN"));
		ViewTinter.setBackground(this, Theme.getEditTextBackground());
		setTextColor(Theme.getColorOrBlack("TEXT_EDIT_BOX"));

		setHintTextColor2(Theme.getColorOrBlack("TEXT_EDIT_BOX_HINT"));
		setHighlightColor(Theme.getColorOrBlack("TEXT_EDIT_SELECTION_BACKGROUND"));
		setTextSize(TypedValue.COMPLEX_UNIT_PX, SizeUtils.primaryTextSize);

		setTypeface(Theme.popupFont);

		// This sets the starting point for onTextChanged, which animates only when emptiness
		// changes from this stored value.
		wasEmpty = TextUtils.isEmpty(getText());

		setFocusable(true);
		setFocusableInTouchMode(true);
		setClickable(true);
	}

	public final void refreshSelection(int start, int end) {
		Spannable txt = getText();
		// Every earlier TextColorSpan is removed first, so at most one selection colour span
		// remains. Passing -1, -1 just clears it.
		TextColorSpan[] oldSpans1 = getText().getSpans(0, getText().length(), TextColorSpan.class);
		clearSpans(txt, oldSpans1);

		if (start >= 0 && end > start) {
			CharacterStyle[] newSpans1 = new CharacterStyle[] { new TextColorSpan(Theme.getColorOrBlack("TEXT_EDIT_SELECTION_FOREGROUND")) };
			setSpans(txt, start, end, newSpans1);
		}
	}

	public final void setSpans(Spannable text, int start, int end, CharacterStyle[] spans) {
		if (start < 0 || end < start)
			return;
		updatingSpans = true;

		for (CharacterStyle span : spans) {
			text.setSpan(span, start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		updatingSpans = false;
	}

	/**
	 * getEditable is null when unfocused, so an unfocused box or one without a cursor returns
	 * false and the caller falls back.
	 */
	public final boolean insertText(CharSequence s) {
		Editable e = getEditable();
		if (e != null) {
			int start = getSelectionStart();
			if (start >= 0) {
				e.insert(start, s);
				return true;
			}
		}
		return false;
	}

	public final void focusInput() {
		requestFocus();
		requestFocusFromTouch();
	}

	@Override
	public void clearFocus() {
		super.clearFocus();
		try {
			if (getSelectionStart() >= 0) {
				Selection.removeSelection(getText());
			}
		}
		catch (Throwable e) {
		}
	}

	public Editable getEditable() {
		// Returns null whenever the view has no focus, which makes insertText a no-op then.
		if (!isFocused())
			return null;
		Editable l = getText();
		return l != null ? l : null;
	}

	@Override
	protected void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		if (!TextUtils.isEmpty(getHint())) {
			boolean hintAnimated = hintAnimMode != 0;
			// The hint is drawn here during an animation, or small above the text once text
			// exists. With empty text and no animation, the normal hint shows.
			boolean needDrawHint = hintAnimated || !TextUtils.isEmpty(getText());
			if (needDrawHint) {
				// The text paint is copied, then recoloured with hintColor, because mode 2 sets
				// the built-in hint colour to 0.
				hintPaint.set(getPaint());
				hintPaint.setColor(hintColor);

				float x = (float) getCompoundPaddingLeft() + getScrollX();
				// y1 is just above the top of the text line, and y0 is the baseline. The small
				// size is 70% of the text size.
				float y1 = (float) (getBaseline() + getPaint().getFontMetricsInt().top) + getScrollY() - SizeUtils.size2;
				float y0 = getBaseline();
				float textSize = getTextSize();
				float startSize = textSize * 0.7f;

				// Animate drawing
				if (hintAnimated) {
					float y = y1;
					float solidHintTextSize = startSize;
					float anchorHintTextSize = textSize;
					float anchorY = y0;

					float textSize1 = solidHintTextSize, textSize2 = anchorHintTextSize;
					float y01 = y, y11 = anchorY;

					// Mode 1 runs from full size at the baseline to small size above it. Mode 2
					// uses the defaults and runs the reverse way.
					if (hintAnimMode == 1) {
						textSize1 = anchorHintTextSize;
						textSize2 = solidHintTextSize;
						y01 = anchorY;
						y11 = y;
					}

					drawHint(canvas, textSize1, textSize2, x, y01, y11);

					hintAnimFrame++;
					// After the sixth drawn frame the animation ends. Mode 2 restores the built-in
					// hint colour, since the normal hint is shown again for empty text.
					if (hintAnimFrame == 6) {
						if (hintAnimMode == 2) {
							setHintTextColor(hintColor);
						}
						hintAnimMode = 0;
						hintAnimFrame = 0;
					}
					// Each frame asks for another draw, so the animation advances once per onDraw
					// call.
					invalidate();
				}
				// Small hint above the entered text
				else {
					hintPaint.setTextSize(startSize);
					canvas.drawText(getHint().toString(), x, y1, hintPaint);
				}
			}
		}
	}

	@Override
	protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
		try {
			super.onFocusChanged(focused, direction, previouslyFocusedRect);
			if (!focused) {
				updateSelectionStyle(-1, -1);
				updateToggleIcon(false);
				return;

			}

			// A focused password field with empty text gets the toggle icon.
			final boolean isPasswordType = getTransformationMethod() instanceof PasswordTransformationMethod;
			if (isPasswordType && TextUtils.isEmpty(getText())) {
				updateToggleIcon(true);
			}
		}
		catch (Throwable th) {
			DebugLog.logErrorFormat("EditText", "FOCUS_CHANGED",
					PathUtils.describeError(th));
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_TAB && insertText("\t")) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (changed) {
			ignoringLayout = true;
			super.onLayout(changed, left, top, right, bottom);
			ignoringLayout = false;
		}
	}

	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);
		updateSelectionStyle(selStart, selEnd);
	}

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		final boolean oldEmpty = TextUtils.isEmpty(getText());
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		final boolean newEmpty = TextUtils.isEmpty(getText());

		if (oldEmpty || newEmpty) {
			boolean drawing = isShown();
			if (drawing && getTransformationMethod() instanceof PasswordTransformationMethod) {
				updateToggleIcon(true);
			}
		}

		// Only a change between empty and non-empty starts an animation, and only while the view
		// is shown. The stored state is still updated when hidden.
		if (wasEmpty == newEmpty) {
			return;
		}

		wasEmpty = newEmpty;
		if (!isShown()) {
			return;
		}

		if (newEmpty) {
			hintAnimMode = 2;
			// Colour 0 hides the built-in hint while the growing hint is drawn by hand.
			setHintTextColor(0);
		}
		else {
			hintAnimMode = 1;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		try {
			if (event.getAction() == MotionEvent.ACTION_UP) {
				Drawable togglePassword = getCompoundDrawables()[2];
				// A release inside the icon's intrinsic width at the right edge swaps between
				// masked and plain text, and the icon changes with it. The event still goes on to
				// the superclass.
				if (togglePassword != null && (event.getX() > (getWidth() - togglePassword.getIntrinsicWidth()))) {
					// Toggle password visibility
					Drawable drawable;
					if (getTransformationMethod() instanceof PasswordTransformationMethod) {
						setTransformationMethod(HideReturnsTransformationMethod.getInstance());
						drawable = Theme.getDrawable(R.drawable.icon_visible, false);
					}
					else {
						setTransformationMethod(PasswordTransformationMethod.getInstance());
						drawable = Theme.getDrawable(R.drawable.icon_invisible, false);
					}
					setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
					invalidate();
				}
			}

			return super.onTouchEvent(event);
		}
		catch (Throwable th) {
			DebugLog.logErrorFormat("EditText",
					"TOUCH_EVENT",
					PathUtils.describeError(th));
			return false;
		}
	}

	@Override
	public void requestLayout() {
		// Skipped while ignoringLayout is set by onLayout or updateSelectionStyle, so span and
		// layout work there does not queue more layouts.
		if (!ignoringLayout) {
			super.requestLayout();
		}
	}

	public void setCursorColor(int primaryColor) {
	}

	@Override
	public void setEnabled(boolean enabled) {
		super.setEnabled(enabled);

		// Focus is dropped first, then touch, focus and key input are all switched together. A
		// null key listener makes the text read-only.
		clearFocus();

		setClickable(enabled);
		setLongClickable(enabled);
		setFocusableInTouchMode(enabled);
		setFocusable(enabled);

		setKeyListener(enabled ? defaultKeyListener : null);
		if (AndroidVersion.atLeastSdk14()) {
			setCursorVisible(enabled);
		}
	}

	public void setHintTextColor2(int textColor) {
		super.setHintTextColor(textColor);
		// Kept for drawing the small hint by hand and for restoring the built-in hint after mode
		// 2.
		hintColor = textColor;
	}

	@Override
	public void setInputType(int type) {
		super.setInputType(type);
		// The listener is read again because changing the input type can replace it.
		defaultKeyListener = getKeyListener();
		inputType = type;
	}

	@Override
	public void setSelection(int start) {
		try {
			super.setSelection(start);
		}
		catch (Throwable th) {
		}
	}

	/**
	 * Span that only sets the paint colour, used to recolour the selected characters.
	 */
	class TextColorSpan extends CharacterStyle {

		private final int color;

		TextColorSpan(int color) {
			this.color = color;
		}

		@Override
		public void updateDrawState(TextPaint tp) {
			tp.setColor(color);
		}
	}

}
