/*
 * Draws a font preview card: the family name, a line of file details, a large "A" beside
 * lowercase, uppercase and digit samples in the chosen typeface, a pangram, and an optional path
 * layout below. Callers fill the public fields, such as the sizes, labels, pathLayout and
 * viewHeight, and call setTypeFace before the view draws. onDraw stacks the lines from the top
 * using those values. onMeasure takes the offered width and uses viewHeight as the height.
 */
package com.fenbemex.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.DynamicLayout;
import android.text.TextPaint;
import android.view.View;

import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.Theme;

public final class FontPreviewView extends View {
	public int padding;
	public int lineHeight;
	public String path;
	public String weightLabel;
	public String extension;
	public String fullName;

	public long size;
	public int viewHeight;
	private int marginX;
	private int baselineY;
	private String styleName;

	public String familyName = "";

	public DynamicLayout pathLayout;
	public int textSize;
	public int halfHeight;

	private Typeface typeface = Typeface.DEFAULT;

	private final String lowerAlphabet = "abcdefghijklmnopqrstuwxyz";

	private final String upperAlphabet = "ABCDEFGHIJKLMNOPQRSTUWXYZ";

	private final String digitsAndSymbols = "0123456789 (?#$)[&|%]+,-/;=.*'^\"";
	private final String pangram = "The quick brown fox jumps over the lazy dog.";

	private final TextPaint primaryPaint;

	public final TextPaint pathPaint;

	/**
	 * Theme colors are read once, when the view is built.
	 */
	private final int secondaryColor = Theme.getColorOrBlack("TEXT_GRID_SECONDARY"), primaryColor = Theme.getColorOrBlack("TEXT_GRID_PRIMARY");

	public FontPreviewView(Context context) {
		super(context, null);

		padding = SizeUtils.size5;

		primaryPaint = new TextPaint();
		primaryPaint.setAntiAlias(true);
		primaryPaint.setStrokeWidth(0);

		pathPaint = new TextPaint();
		pathPaint.setAntiAlias(true);
		pathPaint.setStrokeWidth(0);
		pathPaint.setTypeface(Typeface.DEFAULT);
		pathPaint.setColor(secondaryColor);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Text starts two paddings from the left, and the sample lines are indented a further
		// halfHeight.
		marginX = padding * 2;
		// Each line advances the baseline by padding plus that line's text size, so lineHeight and
		// textSize together fix the vertical layout.
		baselineY = padding + lineHeight;

		// title
		primaryPaint.setTypeface(Typeface.DEFAULT);
		primaryPaint.setTextSize(lineHeight);
		primaryPaint.setColor(primaryColor);
		canvas.drawText(familyName, marginX, baselineY, primaryPaint);

		// The details line uses two thirds of lineHeight, so the baseline moves by that smaller
		// size.
		baselineY += padding + lineHeight * 2 / 3;

		// format, codec, style, file name and size
		primaryPaint.setTextSize(lineHeight * 2 / 3);
		primaryPaint.setColor(secondaryColor);
		// styleName is set by setTypeFace, and the byte count is formatted by
		// SizeUtils.formatSizeWithBytes.
		final String fileInfo = extension + " " + weightLabel + "  " + styleName + "   " + fullName + "   " + SizeUtils.formatSizeWithBytes(size, false);
		canvas.drawText(fileInfo, marginX, baselineY, primaryPaint);

		baselineY += padding + textSize;

		// font sample
		primaryPaint.setTypeface(typeface);
		// The "A" is drawn at 4.4 times textSize. Its baseline is pushed down by half that size so
		// it sits beside the sample lines below.
		primaryPaint.setTextSize(textSize * 4.4f);
		primaryPaint.setColor(primaryColor);
		// The large "A" sits to the left while the sample lines start after halfHeight, so
		// halfHeight must clear the glyph's width.
		canvas.drawText("A", marginX + SizeUtils.size5, baselineY + SizeUtils.size5 + SizeUtils.size1 + primaryPaint.getTextSize() / 2, primaryPaint);

		primaryPaint.setTextSize(textSize);
		canvas.drawText(lowerAlphabet, marginX + halfHeight, baselineY, primaryPaint);
		baselineY += padding + textSize;
		canvas.drawText(upperAlphabet, marginX + halfHeight, baselineY, primaryPaint);
		baselineY += padding + textSize;
		canvas.drawText(digitsAndSymbols, marginX + halfHeight, baselineY, primaryPaint);
		baselineY += padding + textSize + SizeUtils.size2;
		// The pangram is drawn at 1.3 times textSize, cut to an int. It starts at marginX with no
		// indent, so it runs under the "A".
		primaryPaint.setTextSize((int) (1.3f * textSize));
		canvas.drawText(pangram, marginX, baselineY, primaryPaint);

		if (pathLayout != null) {
			baselineY += padding;
			// save and restore keep the translation from affecting later drawing. The layout is
			// drawn from its own top, at size10 from the left.
			canvas.save();
			canvas.translate(SizeUtils.size10, baselineY);
			pathLayout.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Height comes only from viewHeight, which has to cover everything onDraw stacks up;
		// a taller stack is clipped.
		setMeasuredDimension(width, viewHeight);
	}

	public void setTypeFace(Typeface tf) {
		typeface = tf;
		// Only the four standard styles set styleName; any other value keeps the previous label.
		switch (typeface.getStyle()) {
		case Typeface.NORMAL:
			styleName = "NORMAL";
			break;
		case Typeface.BOLD:
			styleName = "BOLD";
			break;
		case Typeface.ITALIC:
			styleName = "ITALIC";
			break;
		case Typeface.BOLD_ITALIC:
			styleName = "BOLD_ITALIC";
			break;
		}
	}
}
