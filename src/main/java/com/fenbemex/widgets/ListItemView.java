/*
 * Draws one file list or grid cell entirely on a canvas: background or pressed highlight, a
 * thumbnail and/or icon (optionally clipped to a circle through a BitmapShader), dividers,
 * subtitle and info text, the wrapped name, and corner badges. setZoom derives text size and
 * margins from one zoom value. The setters store new content and reset the cached icon size or
 * name layouts. onDraw calls layoutText, which rebuilds the layouts when needed and computes
 * textRect and cellHeight. onMeasure and updateLayoutParams then report cellWidth and cellHeight
 * as the view's size. The drawing and inLayout flags stop invalidation and layout requests from
 * re-entering while a draw or layout pass runs.
 */
package com.fenbemex.widgets;

import app.util.DebugLog;
import app.util.PathUtils;
import app.util.IntentUtils;
import app.util.ViewPrefs;
import app.util.ImageUtils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;
import android.widget.Checkable;

import com.fenbemex.AppImpl;
import com.fenbemex.dialog.FileListItemView;
import com.fenbemex.resources.Theme;
import com.fenbemex.resources.PackageHelper;
import com.fenbemex.resources.SizeUtils;

/**
 * The tag getters always return null and the tag setters do nothing, so this view cannot carry a
 * tag.
 */
public final class ListItemView extends View
		implements FileListItemView, Checkable {
	private boolean checked;
	private Drawable icon;
	private Drawable thumb;
	/**
	 * Base size set by setZoom, already cut to 90% in viewMode 16; textSize, the margins and most
	 * icon sizes are derived from it.
	 */
	public int zoomLevel;
	public int textSize;
	public int rowIndex;
	public ViewPrefs.ViewMode item;
	public boolean hasRightEdge;
	public boolean expanded;
	private Drawable divider;
	private boolean inLayout;
	private int marginX, marginY;
	/**
	 * Reported by isDetached and cleared by markLoading; nothing in this class sets it to true.
	 */
	public boolean dirty;
	public boolean locked, starred, pinned, hasBadge;
	private boolean cachedDir;
	public boolean hovered;
	public String info = "";
	/**
	 * Returned by getItemId; date is written by setItemId and read by getStoredId, so the two ids
	 * live in different fields.
	 */
	public long size = -1;
	public long date = -1;
	private BitmapShader thumbShader;
	private BitmapShader iconShader;
	private int thumbWidth;
	private int iconWidth;
	private Paint thumbPaint;
	private Paint iconPaint;
	/**
	 * True only for the duration of onDraw; the invalidate and postInvalidate overrides check it
	 * so redraw requests made mid-draw are dropped.
	 */
	private boolean drawing;
	public boolean circleIcons;
	/**
	 * -1 means not yet computed; setZoom and both drawable setters reset it because the icon size
	 * depends on zoom and, in viewMode 128, on whether any image is present.
	 */
	public int iconSizeCache;
	public boolean dimmed;

	@SuppressWarnings("unused")
	public int cellWidth, cellHeight;
	@SuppressWarnings("deprecation")
	private int infoOffset;
	/**
	 * Pixel width of the subtitle measured at textSize; 0 when the subtitle is empty.
	 */
	private int infoWidth;
	private CharSequence name = "";
	/**
	 * In viewMode 8 this holds the part of the name that follows its second wrapped line.
	 */
	private CharSequence secondLine;
	private String subtitle = "";
	public int flags;
	/**
	 * Filled by layoutText; left and top are where the name is drawn.
	 */
	private final Rect textRect = new Rect();
	/**
	 * Filled from the thumb's own padding; insets the icon bounds and the inset pressed highlight.
	 */
	private final Rect iconPadding = new Rect();
	private int textOffset = SizeUtils.inset;

	public DynamicLayout nameLayout, infoLayout;
	private TextPaint textPaint;

	private ListItemView(Context context) {
		super(context, null, 0);
	}

	public ListItemView(Context context, ViewPrefs.ViewMode mode, int flags, Drawable div) {
		this(context);
		setWillNotDraw(false);
		textPaint = new TextPaint();
		textPaint.setAntiAlias(true);
		iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		setFocusable(true);
		setFocusableInTouchMode(false);
		item = mode;
		this.flags = flags;
		iconSizeCache = -1;
		hasBadge = false;
		divider = div;

		// Must come after item is assigned, since setZoom reads item.viewMode; the mode's
		// itemPadding is used as the starting zoom.
		setZoom(item.itemPadding);
	}

	/**
	 * Keeps a text-driven height from dropping below the fixed minimum for the current mode.
	 */
	private int clampHeight(int h) {
		return Math.max(getMinCellHeight(), h);
	}

	@SuppressWarnings({"SameParameterValue", "deprecation"})
	private DynamicLayout createNameLayout(CharSequence text, TextPaint textPaint, int width) {
		return createLayout(text, textPaint, width, item.isLargeGrid());
	}

	@SuppressWarnings({"deprecation", "SameParameterValue"})
	public static DynamicLayout createLayout(CharSequence text, TextPaint textPaint, int width,
																					 boolean crop) {
		// Large-grid names are centered and others start at the left; it uses line spacing 1.0
		// with no extra spacing, includes font padding and does no ellipsizing of its own.
		@SuppressWarnings("deprecation") DynamicLayout layout = new DynamicLayout(text, text, textPaint, width, crop ? Layout.Alignment.ALIGN_CENTER : Layout.Alignment.ALIGN_NORMAL, 1.0f, 0.0f, true, null,
				0);
		return layout;
	}

	/**
	 * Steps down one even line height (layout height divided by line count) per line and draws
	 * each with drawText, raised by textOffset. It stops after maxLines lines, and -1 never
	 * matches, so all lines are drawn. For example, height 60 over 3 lines gives steps of 20, so
	 * from y 10 the baselines are 30, 50 and 70.
	 */
	private void drawLines(Canvas canvas, CharSequence text, DynamicLayout layout,
			int maxLines, int x, int y) {
		int perLineY = layout.getHeight()
				/ layout.getLineCount();
		for (int i = 0; i < layout.getLineCount(); i++) {
			final int lineY = y + perLineY;
			canvas.drawText(text, layout.getLineStart(i),
					layout.getLineEnd(i), x + 0,
					lineY - textOffset, textPaint);

			y = lineY;
			if (i == maxLines - 1) {
				break;
			}
		}
	}

	/**
	 * With mark the highlight is inset by the margins and the icon padding; without it, it fills
	 * the whole cell. Exceptions thrown by the theme drawable are swallowed.
	 */
	private void drawBackground(Canvas canvas, boolean mark) {
		if (Theme.getGridItemPressed() != null) {
			if (mark) {
				Theme.getGridItemPressed().setBounds(marginX + iconPadding.left, marginY + iconPadding.top,
						cellWidth - marginX - iconPadding.right, getHeight() - marginY
								- iconPadding.bottom);
			} else {
				Theme.getGridItemPressed().setBounds(0, 0, cellWidth, getHeight());
			}
			try {
				Theme.getGridItemPressed().draw(canvas);
			} catch (Exception e) {
			}
		}
	}

	private boolean isActive() {
		return isFocused() || hovered || checked || isPressed();
	}

	/**
	 * Returned as a float but always cast back to an int alpha; 160 makes dimmed items
	 * semi-transparent.
	 */
	private float getAlphaMax() {
		if (dimmed) {
			return 160;
		}
		return 255;
	}

	private int getDividerV() {
		return divider != null ? divider.getIntrinsicHeight() : 0;
	}

	/**
	 * Computed once per cache reset. With zoomLevel 20, viewMode 2 gives 40 and viewMode 4 adds
	 * textSize plus spacing. ViewMode 128 with no thumb or icon gives 0, which moves the name to
	 * the left margin.
	 */
	private int getIconSize() {
		if (iconSizeCache < 0) {
			if (item.viewMode == 2) {
				iconSizeCache = zoomLevel * 2;
			} else if (item.viewMode == 16 || item.viewMode == 32) {
				iconSizeCache = cellWidth - marginX - marginX - getDividerV();
			} else if (item.viewMode == 8) {
				iconSizeCache = zoomLevel * 2 + SizeUtils.spacing;
			} else if (item.viewMode == 64) {
				iconSizeCache = zoomLevel * 2 + SizeUtils.largeSpacing;
			} else if (item.viewMode == 128) {
				if (!hasThumbOrIcon()) {
					iconSizeCache = 0;
				} else {
					iconSizeCache = zoomLevel * 2;
				}
			} else if (item.viewMode == 4) {
				iconSizeCache = zoomLevel * 2 + textSize + SizeUtils.spacing;
			}
		}
		return iconSizeCache;
	}

	@SuppressWarnings("deprecation")
	private int getInfoTop() {
		if (item.viewMode == 2 || item.viewMode == 64) {
			return (getHeight() + textSize - textOffset) / 2;
		}

		return getHeight() - marginY - textOffset;
	}

	@SuppressWarnings("deprecation")
	private int getMinCellHeight() {
		if (item.viewMode == 32) {
			return cellWidth;
		} else if (item.viewMode == 16) {
			return cellWidth + zoomLevel;
		} else if (item.viewMode == 8) {
			return zoomLevel * 2 + textSize + marginY * 3 + SizeUtils.spacing;
		} else if (item.viewMode == 4) {
			return zoomLevel * 2 + textSize + marginY * 2 + SizeUtils.spacing;
		} else if (item.viewMode == 64 || item.viewMode == 128) {
			return zoomLevel * 2 + marginY * 2 + SizeUtils.largeSpacing;
		}

		return zoomLevel * 2 + marginY * 2;
	}

	private boolean hasThumbOrIcon() {
		return thumb != null || icon != null;
	}

	/**
	 * The paint is shared between name text (zoomLevel) and secondary text (textSize), so each
	 * caller sets the size it needs before measuring or drawing.
	 */
	private void setFontSize(int textSize) {
		final float defaultSize = textPaint.getTextSize();
		if (defaultSize != textSize) {
			textPaint.setTextSize(textSize);
		}
	}

	/**
	 * Replaces the layout params with ones built from the current cellWidth and cellHeight.
	 */
	public final void updateLayoutParams() {
		super.setLayoutParams(new android.a.d.c.l_2.j_2(cellWidth, cellHeight));
	}

	@Override
	public final void setItemId(long v) {
		date = v;
	}

	/**
	 * Null or unchanged values return early, so infoWidth stays valid. The width is measured at
	 * textSize. Passing dirty drops the layouts, so the name is rebuilt with the new width the
	 * next time it is laid out, because viewMode 2 subtracts infoWidth from the name's width.
	 */
	public final void setSubtitle(String v, boolean dirty) {
		if (v == null || v.equals(subtitle)) {
			return;
		}

		subtitle = v;
		infoWidth = 0;
		if (subtitle.length() > 0) {
			setFontSize(textSize);
			infoWidth = (int) textPaint.measureText(subtitle);
		}
		if (dirty) {
			nameLayout = null;
			infoLayout = null;
		}
	}

	@Override
	public final void refreshIcon(boolean post) {
		// Calls the superclass methods directly, so this redraw is not filtered by the drawing
		// flag as the overrides below are.
		if (post) {
			super.postInvalidate();
		} else {
			super.invalidate();
		}
	}

	@Override
	public final void setThumbnail(boolean useCache, Bitmap bm) {
		// The bitmap becomes the icon, not the thumb.
		setIconDrawable(useCache, IntentUtils.toDrawable(bm));
	}

	public final void setThumbDrawable(boolean useCircleCache, Drawable drawable) {
		// Passing the current drawable again is a no-op. A null drawable leaves iconPadding as it
		// was.
		if (drawable != thumb) {
			if (drawable != null) {
				drawable.getPadding(iconPadding);
			}
			thumb = drawable;
			// Reset here because a thumb appearing or disappearing changes the viewMode 128 icon
			// size.
			iconSizeCache = -1;
			if (thumb != null && useCircleCache && !Theme.squareIcons) {
				// A new thumb with circle caching gets a shader built from its own bitmap. A
				// bitmap that cannot be produced drops the thumb entirely.
				final Bitmap bitmap = PackageHelper.drawableToBitmap(thumb, 0);
				if (bitmap == null || bitmap.isRecycled()) {
					thumbShader = null;
					thumb = null;
				} else {
					thumbWidth = bitmap.getWidth();
					thumbShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
					thumbPaint.setShader(thumbShader);
				}
			} else {
				thumbShader = null;
			}
		}
	}

	@SuppressWarnings("unused")
	public final void updateCellHeight() {
		cellHeight = getMinCellHeight();
		updateLayoutParams();
	}

	/**
	 * A shader is built only when useCircleCache is set, circleIcons is off and the theme is not
	 * square. onDraw then draws a circle whenever iconShader exists, so setFileIcon can give a
	 * circular icon and setIcon never does.
	 */
	public final void setIconDrawable(boolean useCircleCache, Drawable drawable) {
		if (drawable != icon) {
			icon = drawable;
			if (useCircleCache && !circleIcons && icon != null && !Theme.squareIcons) {
				final Bitmap bitmap = PackageHelper.drawableToBitmap(icon, 0);
				if (bitmap == null || bitmap.isRecycled()) {
					iconShader = null;
					icon = null;
				} else {
					iconWidth = bitmap.getWidth();
					iconShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
					iconPaint.setShader(iconShader);
				}
			} else {
				iconShader = null;
			}
			// Reset even when a failed bitmap conversion has just dropped the icon.
			iconSizeCache = -1;
		}
	}

	@SuppressWarnings("deprecation")
	public final void layoutText() {
		if (name.length() <= 0) {
			return;
		}

		setFontSize(zoomLevel);
		if (nameLayout != null && infoLayout != null) {
			return;
		}
		// For large grids the text spans the cell below the icon. This top is temporary and is
		// replaced further down.
		if (item.isLargeGrid()) {
			textRect.left = marginX / 2;
			textRect.top = cellWidth - textOffset;
			textRect.right = cellWidth - marginX / 2 - getDividerV();

		} else {
			// Text starts after the icon column. ViewMode 128 without circleIcons drops the second
			// margin.
			textRect.left = marginX + getIconSize()
					+ (item.viewMode == 128 && !circleIcons ? 0 : marginX);
			textRect.top = marginY;
			textRect.right = cellWidth - marginX - getDividerV();
		}

		// Width left for the name: a 200 px rect in viewMode 2 with infoWidth 50 and smallSpacing
		// 4 leaves 146.
		int poorWidth = textRect.width()
				- (item.viewMode == 2 ? infoWidth + SizeUtils.smallSpacing : 0);
		poorWidth -= (item.viewMode == 64 ? infoOffset + SizeUtils.smallSpacing : 0);

		// With no room, the layouts stay null and onDraw draws no name.
		if (poorWidth <= 0) {
			return;
		}

		int H;
		// When the name wraps past two lines, the tail after line two gets its own layout, widened
		// by the icon size plus marginY and drawn starting under the icon. H is two name lines
		// plus that tail: height 60 over 3 lines gives 40 plus infoLayout's height.
		if (item.viewMode == 8) {
			nameLayout = createNameLayout(name, textPaint, poorWidth);
			if (nameLayout.getLineCount() > 2) {
				int lineEndIndex = nameLayout.getLineEnd(1);
				secondLine = name.subSequence(lineEndIndex, name.length());
				infoLayout = createNameLayout(secondLine, textPaint, poorWidth + getIconSize()
						+ marginY);
				H = nameLayout.getHeight() * 2 / nameLayout.getLineCount() + infoLayout.getHeight();
			} else {
				H = nameLayout.getHeight();
			}
		} else {
			// The name is ellipsized to ratio times the line width before wrapping, so it spans
			// roughly that many lines before the cut. The full-filename setting allows 50, and
			// viewMode 64 keeps 1.8.
			float ratio = 1.8f;
			if (item.viewMode != 8 && item.viewMode != 64) {
				ratio = AppImpl.settings.getFullFilename() ? 50 : item.isListLayout() ? 3.8f : 2.8f;
			}
			nameLayout = createNameLayout(
					TextUtils.ellipsize(name, textPaint, ratio * poorWidth,
							TextUtils.TruncateAt.END), textPaint, poorWidth);
			H = nameLayout.getHeight();
		}

		if (item.isLargeGrid()) {
			textRect.top = marginY * 2 + getIconSize();
			// Large grid cells stack the icon, the text and three vertical margins.
			cellHeight = clampHeight(getIconSize() + H + marginY * 2
					+ marginY);
		} else {
			if (item.viewMode == 2 || item.viewMode == 128
					|| item.viewMode == 64) {
				// The name is centered vertically: H 40 and marginY 10 give a cellHeight of at
				// least 60 and a top of (60-40)/2 = 10.
				cellHeight = clampHeight(H + marginY * 2);
				textRect.top = (cellHeight - H) / 2;
			} else {
				// Here a textSize strip is kept at the bottom for the info line. The next two
				// steps center the name in the space above that strip.
				cellHeight = clampHeight(item.viewMode == 4 ? H + marginY * 2
						+ textSize : Math.max(H, getIconSize()) + marginY * 2 + textSize);
				textRect.top = cellHeight - marginY - textSize;
				textRect.top = (textRect.top - H) / 2;
			}
		}
		// The top is raised by half the offset, the bottom is fixed from H, and then only the top
		// is raised again by the divider height.
		textRect.top -= textOffset / 2;
		textRect.bottom = textRect.top + H;
		textRect.top -= getDividerV();
	}

	@SuppressWarnings("deprecation")
	@Override
	protected final void drawableStateChanged() {
		super.drawableStateChanged();
		// Pressed and focus changes alter isActive colors and backgrounds, so a redraw is queued;
		// this goes through the override and is dropped mid-draw.
		postInvalidate();
	}

	@Override
	public final long getItemId() {
		return size;
	}

	@Override
	public final long getStoredId() {
		return date;
	}

	@Override
	public final boolean isDetached() {
		return dirty;
	}

	@Override
	@SuppressLint("GetContentDescriptionOverride")
	public final CharSequence getContentDescription() {
		// Joins name, subtitle and info with newlines, leaving out empty parts.
		return name + (subtitle != null && subtitle.length() > 0 ? "\n" + subtitle : "")
				+ (info != null && info.length() > 0 ? "\n" + info : "");
	}

	/**
	 * Width of the icon column including both side margins.
	 */
	public final int getIconHitSize() {
		return marginX + getIconSize() + marginX;
	}

	@Override
	public final Object getTag() {
		return null;
	}

	@Override
	public final Object getTag(int key) {
		return null;
	}

	@Override
	public final void markLoading() {
		dirty = false;
	}

	// Invalidation requests made while drawing are ignored
	@Override
	public final void invalidate() {
		if (!drawing) {
			super.invalidate();
		}
	}

	@Override
	public final boolean isChecked() {
		return checked;
	}

	@Override
	public final void onConfigurationChanged(Configuration c) {
		super.onConfigurationChanged(c);
	}

	@Override
	public final void onDraw(Canvas canvas) {
		try {
			drawing = true;
			if (cellWidth <= 0 || cellHeight <= 0) {
				return;
			}

			// In non-extra-large modes the highlight sits under the content; otherwise it is drawn
			// at the end on top.
			boolean mark = item.isNotExtraLarge();
			if (mark) {
				if (isActive()) {
					drawBackground(canvas, false);
				} else if (Theme.getGridItemBackground() != null && item.isNotExtraLarge()) {
					Theme.getGridItemBackground().setBounds(0, 0, getWidth(), getHeight());
					try {
						Theme.getGridItemBackground().draw(canvas);
					} catch (Exception e) {
					}
				}
			}
			if (cachedDir && Theme.getDimOverlay() != null) {
				Theme.getDimOverlay().setBounds(0, 0, cellWidth, getHeight());
				try {
					Theme.getDimOverlay().draw(canvas);
				} catch (Exception e) {
				}
			}

			if (thumb != null) {
				thumb.setBounds(marginX, marginY, marginX + getIconSize(), marginY +
								getIconSize());
				try {
					// The circle path positions the shader over the square bounds and draws a
					// circle of half the width at its center.
					if (circleIcons && thumbShader != null) {
						thumbPaint.setAlpha((int) getAlphaMax());
						ImageUtils.updateShaderMatrix(thumbShader, thumbWidth, thumb.getBounds().left, thumb.getBounds().top
								, thumb.getBounds().width(), thumb.getBounds().height());
						float xy = thumb.getBounds().width() / 2;

						canvas.drawCircle(thumb.getBounds().left + xy, thumb.getBounds().top + xy, xy,
								thumbPaint);
					} else {
						thumb.setAlpha((int) getAlphaMax());

						thumb.draw(canvas);
					}
				} catch (Exception e) {
				}
			}
			if (icon != null) {
				// With circleIcons the icon is shifted by half the icon size and extended by
				// spacing, so it sits at the lower right of the thumb area: icon size 40 and
				// spacing 8 span marginX+20 to marginX+48.
				int circle = circleIcons ? (int) (getIconSize() / 2f) : 0;
				int marg = circleIcons ? SizeUtils.spacing : 0;

				icon.setBounds(marginX + circle + iconPadding.left, marginY + circle +
						iconPadding.top, marginX + getIconSize() + marg - iconPadding.right,
						marginY + getIconSize() + marg - iconPadding.bottom);

				try {
					if (iconShader != null) {
						iconPaint.setAlpha((int) getAlphaMax());
						ImageUtils.updateShaderMatrix(iconShader, iconWidth, icon.getBounds().left, icon.getBounds().top
								, icon.getBounds().width(), icon.getBounds().height());
						float xy = icon.getBounds().width() / 2;

						canvas.drawCircle(icon.getBounds().left + xy, icon.getBounds().top + xy, xy,
								iconPaint);
					} else {
						icon.setAlpha((int) getAlphaMax());
						icon.draw(canvas);
					}
				} catch (Exception e) {
				}
			}

			// The bottom divider starts after the icon column in the listed modes and spans the
			// full width otherwise. A vertical divider is also drawn at the right edge unless
			// hasRightEdge is set.
			if (item.isNotExtraLarge() && divider != null) {
				int dLeft;
				if ((item.viewMode == 128 && hasThumbOrIcon())
						|| (item.viewMode == 2)
						|| (item.viewMode == 4)
						|| item.viewMode == 64) {
					dLeft = marginX + getIconSize() + marginX;
				} else {
					dLeft = 0;
				}

				divider.setBounds(dLeft,
						getHeight() - divider.getIntrinsicHeight(), cellWidth,
						getHeight());
				try {
					divider.draw(canvas);
				} catch (Exception e) {
				}

				if (!hasRightEdge) {
					divider.setBounds(cellWidth - divider.getIntrinsicWidth(), 0, cellWidth,
							getHeight());
					try {
						divider.draw(canvas);
					} catch (Exception e) {
					}
				}
			}
			try {
				// Secondary text uses textSize, the theme's secondary font and color, and never
				// fake bold.
				if (subtitle.length() > 0 || info.length() > 0) {
					textPaint.setColor(Theme.getGridSecondaryColor(isActive()));
					setFontSize(textSize);
					if (textPaint.getTypeface() != Theme.secondaryFont) {
						textPaint.setTypeface(Theme.secondaryFont);
					}
					textPaint.setFakeBoldText(false);
					if (subtitle.length() > 0) {
						// Right-aligned to the margin using the width measured in setSubtitle.
						int subLeft = cellWidth - marginX - infoWidth;
						canvas.drawText(subtitle, subLeft, getInfoTop(), textPaint);
					}
					if (info.length() > 0) {
						// The clip stops info just before the subtitle's start; save and restore
						// undo the clip. ViewMode 64 starts info infoOffset from the right edge,
						// mode 4 after the icon column, and others at the left margin.
						canvas.save();
						String info2Display = info;
						int tx;
						if (item.viewMode == 64) {
							tx = cellWidth - marginX - infoOffset;
							canvas.clipRect(tx, getInfoTop() - textSize, cellWidth - marginX
									- infoWidth - SizeUtils.inset, getHeight());
						} else {
							tx = marginX + (item.viewMode == 4 ? getIconSize() +
									marginX : 0);
							canvas.clipRect(tx, getInfoTop() - textSize, cellWidth - marginX
									- infoWidth - SizeUtils.inset, getHeight());
						}
						canvas.drawText(info2Display, tx, getInfoTop(), textPaint);
						canvas.restore();
					}
				}

				if (name.length() > 0) {
					textPaint.setColor(Theme.getGridPrimaryColor(isActive()));
					// The bold default typeface is used only when the theme asks for bold and its
					// primary font is the default.
					if (Theme.boldGridPrimaryText && Theme.primaryFont == Typeface.DEFAULT) {
						if (textPaint.getTypeface() != Typeface.DEFAULT_BOLD) {
							textPaint.setTypeface(Typeface.DEFAULT_BOLD);
						}
					} else if (textPaint.getTypeface() != Theme.primaryFont) {
						textPaint.setTypeface(Theme.primaryFont);
					}
					// Runs after the typeface is chosen, because the layouts measure with the
					// current paint.
					layoutText();
					if (nameLayout != null) {
						if (infoLayout != null) {
							// The first two lines are drawn at textRect; the tail starts an icon
							// column further left, two line steps down.
							drawLines(canvas, name, nameLayout, 2, textRect.left, textRect.top);

							int perLineY = nameLayout.getHeight()
									/ nameLayout.getLineCount();
							drawLines(canvas, secondLine, infoLayout, -1, textRect.left
									- getIconSize() - marginX, textRect.top + perLineY * 2);
						} else {
							canvas.save();
							canvas.translate(textRect.left, textRect.top);
							nameLayout.draw(canvas);
							canvas.restore();
						}
					}
				}
			} catch (Throwable e) {
				// Errors in text drawing are logged with the item's texts, and the badges below
				// are still drawn.
				DebugLog.logErrorTag("ITEM_LAYOUT", "Name: " + name + "\n Size: " + subtitle + "\n Info: " + info + "\n" + PathUtils.describeError(e));
			}

			// Badges are right-aligned to the icon's right edge, each shifted one slot (spacing
			// plus badgeSize plus smallSpacing) further left per earlier badge. A starred, pinned,
			// locked item puts the lock two slots left.
			if (starred) {
				final int S = SizeUtils.badgeSize + SizeUtils.smallSpacing;
				Theme.getBookmarkSign().setBounds(marginX + getIconSize() - 0 - S, marginY, marginX
						+ getIconSize() - 0, marginY + S);
				Theme.getBookmarkSign().draw(canvas);
			}
			if (pinned) {
				final int offset = starred ? SizeUtils.spacing + SizeUtils.badgeSize + SizeUtils.smallSpacing : 0;
				final int S = SizeUtils.badgeSize + SizeUtils.smallSpacing;
				Theme.getPinSign().setBounds(marginX + getIconSize() - offset - S, marginY, marginX
						+ getIconSize() - offset, marginY + S);
				Theme.getPinSign().draw(canvas);
			}
			if (locked) {
				final int nK = (starred ? 1 : 0) + (pinned ? 1 : 0);
				final int offset = SizeUtils.spacing * nK + (SizeUtils.badgeSize + SizeUtils.smallSpacing) * nK;
				final int S = SizeUtils.badgeSize + SizeUtils.smallSpacing;
				Theme.getLockSign().setBounds(marginX + getIconSize() - offset - S, marginY, marginX
						+ getIconSize() - offset, marginY + S);
				Theme.getLockSign().draw(canvas);
			}
			// The video badge is skipped in circle mode and placed after every other active badge.
			if (!circleIcons && hasBadge) {
				final int nK = (starred ? 1 : 0) + (pinned ? 1 : 0) + (locked ? 1 : 0);
				final int offset = SizeUtils.spacing * nK + (SizeUtils.badgeSize + SizeUtils.smallSpacing) * nK;
				final int S = SizeUtils.badgeSize + SizeUtils.smallSpacing;
				Theme.getVideoThumbSign().setBounds(marginX + getIconSize() - offset - S, marginY, marginX
						+ getIconSize() - offset, marginY + S);
				Theme.getVideoThumbSign().draw(canvas);
			}

			if (!item.isNotExtraLarge()) {
				if (isActive()) {
					drawBackground(canvas, true);
				}
				// The check mark is drawn only when flags equals 16384. It is twice the badge
				// size, inset at the lower left of the icon area.
				if (checked) {
					if (flags == 16384) {
						final int S = SizeUtils.badgeSize * 2;
						final int x = marginX + SizeUtils.inset;
						final int y = marginY + getIconSize() - SizeUtils.inset - S;
						Theme.getCheckSign().setBounds(x, y, x + S, y + S);
						Theme.getCheckSign().draw(canvas);
					}
				}
			}
		} catch (Throwable e) {
			DebugLog.logErrorException("ITEM_LAYOUT", e);
		} finally {
			drawing = false;
		}
	}

	@Override
	protected final void onLayout(boolean changed, int l, int t, int r, int b) {
		// Layout requests raised during the superclass layout pass are ignored through
		// requestLayout below.
		inLayout = true;
		super.onLayout(changed, l, t, r, b);
		inLayout = false;
	}

	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The parent's constraints are ignored and the view is always exactly cellWidth by
		// cellHeight.
		super.onMeasure(MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY));
		setMeasuredDimension(cellWidth, cellHeight);
	}

	@Override
	public final void postInvalidate() {
		if (!drawing) {
			super.postInvalidate();
		}
	}

	@Override
	public final void requestLayout() {
		if (!inLayout) {
			super.requestLayout();
		}
	}

	public final void setCachedDir(boolean b) {
		cachedDir = b;
	}

	@Override
	public final void setChecked(boolean c) {
		if (checked != c) {
			checked = c;
		}
	}

	public final void setIcon(Drawable drawable) {
		setIconDrawable(false, drawable);
	}

	@Override
	public final void setFileIcon(Drawable icon) {
		setIconDrawable(true, icon);
	}

	/**
	 * Null or equal names are ignored. Otherwise both layouts are dropped so the next layoutText
	 * rebuilds them.
	 */
	public final void setName(CharSequence n) {
		if (n == null || n.equals(name)) {
			return;
		}

		name = n;
		nameLayout = null;
		infoLayout = null;
	}

	@Override
	public final void setTag(int key, Object tag) {
	}

	@Override
	public final void setTag(Object tag) {
	}

	/**
	 * For example, zoom 24 outside modes 16 and 32 gives textSize 18, infoOffset 198, marginX 13
	 * and marginY 8. In viewMode 16, zoom 24 first becomes 21. Mode 32 uses equal margins derived
	 * from SizeUtils.marginDivisor.
	 */
	public final void setZoom(int zoom) {
		iconSizeCache = -1;
		zoomLevel = zoom;
		if (item.viewMode == 16) {
			zoomLevel = zoomLevel * 90 / 100;
		}
		textSize = (int) (zoomLevel / 1.3f);
		infoOffset = textSize * 11;
		if (item.viewMode == 32) {
			marginX = (int) ((float) textSize / ((float) SizeUtils.marginDivisor / 2));
			marginY = marginX;
		} else {
			marginX = (int) (textSize / (item.viewMode == 16 ? 0.8f : 1.3f));
			marginY = (int) (marginX / (item.viewMode == 16 ? 2.5f : 1.5f));
		}
	}

	@Override
	public final void toggle() {
		setChecked(!checked);
	}
}
