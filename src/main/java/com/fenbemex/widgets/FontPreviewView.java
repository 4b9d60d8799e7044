package com.fenbemex.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.text.DynamicLayout;
import android.text.TextPaint;
import android.view.View;

import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.Theme;

/**
 * Font sample card: a title, a file info line, a large glyph, alphabet and symbol lines, a
 * pangram, and an optional extra text layout below them.
 */
public final class FontPreviewView extends View {
	public int gridUnit;
	public int fontSize;
	public String description;
	public String codecName;
	public String formatName;
	public String fileName;

	public long fileSize;
	public int preferredHeight;
	private int marginX;
	private int baselineY;
	private String styleName;

	public String title = "";

	public DynamicLayout textLayout;
	public int sampleTextSize;
	public int alignOffset;

	private Typeface typeface = Typeface.DEFAULT;

	/**
	 * Only these exact characters are drawn as the sample line.
	 */
	private final String lowerAlphabet = "abcdefghijklmnopqrstuwxyz";

	private final String upperAlphabet = "ABCDEFGHIJKLMNOPQRSTUWXYZ";

	private final String digitsAndSymbols = "0123456789 (?#$)[&|%]+,-/;=.*'^\"";
	private final String pangram = "The quick brown fox jumps over the lazy dog.";

	private final TextPaint primaryPaint;

	public final TextPaint secondaryPaint;

	private final int secondaryColor = Theme.getColorOrBlack("TEXT_GRID_SECONDARY"), primaryColor = Theme.getColorOrBlack("TEXT_GRID_PRIMARY");

	public FontPreviewView(Context context) {
		super(context, null);

		gridUnit = SizeUtils.size5;

		primaryPaint = new TextPaint();
		primaryPaint.setAntiAlias(true);
		primaryPaint.setStrokeWidth(0);

		secondaryPaint = new TextPaint();
		secondaryPaint.setAntiAlias(true);
		secondaryPaint.setStrokeWidth(0);
		secondaryPaint.setTypeface(Typeface.DEFAULT);
		secondaryPaint.setColor(secondaryColor);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		marginX = gridUnit * 2;
		// Each line advances the baseline by gridUnit plus that line's text size, so fontSize and
		// sampleTextSize together fix the vertical layout.
		baselineY = gridUnit + fontSize;

		// title
		primaryPaint.setTypeface(Typeface.DEFAULT);
		primaryPaint.setTextSize(fontSize);
		primaryPaint.setColor(primaryColor);
		canvas.drawText(title, marginX, baselineY, primaryPaint);

		baselineY += gridUnit + fontSize * 2 / 3;

		// format, codec, style, file name and size
		primaryPaint.setTextSize(fontSize * 2 / 3);
		primaryPaint.setColor(secondaryColor);
		final String fileInfo = formatName + " " + codecName + "  " + styleName + "   " + fileName + "   " + SizeUtils.formatSizeWithBytes(fileSize, false);
		canvas.drawText(fileInfo, marginX, baselineY, primaryPaint);

		baselineY += gridUnit + sampleTextSize;

		// font sample
		primaryPaint.setTypeface(typeface);
		primaryPaint.setTextSize(sampleTextSize * 4.4f);
		primaryPaint.setColor(primaryColor);
		// The large "A" sits to the left while the sample lines start after alignOffset, so
		// alignOffset must clear the glyph's width.
		canvas.drawText("A", marginX + SizeUtils.size5, baselineY + SizeUtils.size5 + SizeUtils.size1 + primaryPaint.getTextSize() / 2, primaryPaint);

		primaryPaint.setTextSize(sampleTextSize);
		canvas.drawText(lowerAlphabet, marginX + alignOffset, baselineY, primaryPaint);
		baselineY += gridUnit + sampleTextSize;
		canvas.drawText(upperAlphabet, marginX + alignOffset, baselineY, primaryPaint);
		baselineY += gridUnit + sampleTextSize;
		canvas.drawText(digitsAndSymbols, marginX + alignOffset, baselineY, primaryPaint);
		baselineY += gridUnit + sampleTextSize + SizeUtils.size2;
		primaryPaint.setTextSize((int) (1.3f * sampleTextSize));
		canvas.drawText(pangram, marginX, baselineY, primaryPaint);

		if (textLayout != null) {
			baselineY += gridUnit;
			canvas.save();
			canvas.translate(SizeUtils.size10, baselineY);
			textLayout.draw(canvas);
			canvas.restore();
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		// Height comes only from preferredHeight, which has to cover everything onDraw stacks up;
		// a taller stack is clipped.
		setMeasuredDimension(width, preferredHeight);
	}

	public void setTypeFace(Typeface tf) {
		typeface = tf;
		// styleName keeps its previous value for a style not listed here and stays null until this
		// is first called.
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
