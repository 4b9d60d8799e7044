package com.fenbemex.widgets;

import android.a.c.f.m_2;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.widget.FrameLayout;

import com.fenbemex.resources.SizeUtils;
import com.fenbemex.widgets.viewer.ImageSlideItem;
import com.fenbemex.widgets.viewer.SlideClickListener;
import com.fenbemex.widgets.viewer.SlideLongClickListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * The image viewer's slides: one page per image, swiped with one of six transitions, and a slide
 * show that moves on by itself.
 */
public class MiSliderLayout extends FrameLayout {

	/** The viewer that shows the slides. */
	public interface SlideListener {
		/** A tap on a slide. */
		public void toggleTopBar();

		/** A long press on a slide. */
		public void toggleSelection();

		/** While a slide show runs the background keeps its colour. */
		public boolean isSlideShowRunning();
	}

	/** Told which slide is shown, its index and the number of slides. */
	public interface OnSlideListener {
		public void onSlide(ImageSlideItem slide, int index, int count);
	}

	private static final String[] TRANSFORMER_LABELS = { "Default", "Fade", "Zoom out", "Depth", "Cube", "Rotate" };

	/** Milliseconds a slide stays in a slide show. */
	private static final long SLIDE_SHOW_DELAY = 4000L;

	/**
	 * Bumped whenever the slides are replaced; an animated image loaded for an earlier set stops.
	 */
	public static int activeLoadState;

	public final MiViewPager pager;
	public int transformerIndex;
	public Timer slideTimer;
	public TimerTask slideTask;
	public boolean slideShowRunning;
	/** The slide show was started and waits for its first step. */
	public boolean slideShowPending;

	private final List<ImageSlideItem> sliders = new ArrayList<ImageSlideItem>();
	private final SlideAdapter adapter = new SlideAdapter();
	private SlideListener slideListener;
	private OnSlideListener onSlide;
	private Interpolator interpolator;
	private int overlayColor = Color.WHITE;

	/** One page per slide: the image over a background, with a loading circle. */
	public final class SlideAdapter extends m_2 {

		public final List<ImageSlideItem> items = sliders;

		@Override
		public int a() {
			return sliders.size();
		}

		public int getCount() {
			return a();
		}

		@Override
		public Object a(ViewGroup container, int position) {
			ImageSlideItem item = sliders.get(position);
			Context context = getContext();
			FrameLayout page = new FrameLayout(context);
			page.setTag("slide" + position);
			RotatableImageView image = new RotatableImageView(context);
			image.setLoadListener(item.loadListener);
			image.setFile(item.item);
			image.setOnClickListener(new SlideClickListener(slideListener));
			image.setOnLongClickListener(new SlideLongClickListener(slideListener));
			page.addView(image, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			MiCircleView loading = new MiCircleView(context);
			loading.setCircleColors(overlayColor);
			int size = SizeUtils.size10 * 5;
			page.addView(loading, new FrameLayout.LayoutParams(size, size, Gravity.CENTER));
			item.backgroundLayout = page;
			item.imageView = image;
			item.loadingView = loading;
			item.pager = slideListener;
			item.position = position;
			item.resetBackground();
			loading.start();
			container.addView(page);
			item.load();
			return page;
		}

		@Override
		public void a(ViewGroup container, int position, Object object) {
			if (position < sliders.size()) {
				ImageSlideItem item = sliders.get(position);
				if (item.backgroundLayout == object) {
					item.cancelLoad();
					item.clearSlider();
					item.loadingView.stop();
					item.imageView = null;
					item.backgroundLayout = null;
				}
			}
			container.removeView((View) object);
		}

		@Override
		public boolean a(View view, Object object) {
			return view == object;
		}

		@Override
		public int c() {
			// New slides replace all pages.
			return POSITION_NONE;
		}
	}

	/** The pager that turns its pages as the chosen transition says while they move. */
	private final class SlidePager extends MiViewPager {

		SlidePager(Context context) {
			super(context);
		}

		@Override
		protected void onScrollChanged(int l, int t, int oldl, int oldt) {
			super.onScrollChanged(l, t, oldl, oldt);
			for (int i = 0; i < getChildCount(); i++) {
				View page = getChildAt(i);
				if (page.getWidth() > 0) {
					transform(page, (page.getLeft() - getPaddingLeft() - l) / (float) page.getWidth());
				}
			}
		}
	}

	public MiSliderLayout(Context context) {
		this(context, null);
	}

	public MiSliderLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		pager = new SlidePager(context);
		pager.setOffscreenPageLimit(1);
		pager.addOnPageChangeListener(new MiViewPager.SimplePageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				showSlide(position);
			}
		});
		addView(pager, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	}

	public static String transformerLabel(int index) {
		return index >= 0 && index < TRANSFORMER_LABELS.length ? TRANSFORMER_LABELS[index] : "";
	}

	public SlideAdapter getAdapter() {
		return adapter;
	}

	public void setSlideListener(SlideListener listener) {
		this.slideListener = listener;
	}

	public void setOnSlide(OnSlideListener listener) {
		this.onSlide = listener;
	}

	/** Colour of the slides' loading circles. */
	public void setOverlayColor(int color) {
		this.overlayColor = color;
	}

	/**
	 * The transition (one of transformerLabel's six) and how long and along which curve a slide
	 * moves.
	 */
	public void setTransition(int index, int duration, Interpolator interpolator) {
		this.interpolator = interpolator;
		pager.setScrollAnimation(duration, interpolator);
		setPresetTransformer(index);
	}

	public void setPresetTransformer(int index) {
		transformerIndex = index;
		for (int i = 0; i < pager.getChildCount(); i++) {
			View page = pager.getChildAt(i);
			if (page.getWidth() > 0) {
				transform(page, (page.getLeft() - pager.getPaddingLeft() - pager.getScrollX()) / (float) page.getWidth());
			}
		}
	}

	/**
	 * Places a page that is position page widths off the centre (-1 left, 0 shown, 1 right) as
	 * the transition says.
	 */
	void transform(View page, float position) {
		int w = page.getWidth(), h = page.getHeight();
		float p = Math.max(-1f, Math.min(1f, position));
		float a = Math.abs(p);
		page.setAlpha(1f);
		page.setTranslationX(0f);
		page.setScaleX(1f);
		page.setScaleY(1f);
		page.setRotation(0f);
		page.setRotationY(0f);
		page.setPivotX(w / 2f);
		page.setPivotY(h / 2f);
		switch (transformerIndex) {
		case 1: // fade: the pages stay and cross-fade
			page.setTranslationX(-p * w);
			page.setAlpha(1f - a);
			break;
		case 2: // zoom out
			float scale = Math.max(0.85f, 1f - a * 0.15f);
			page.setScaleX(scale);
			page.setScaleY(scale);
			page.setAlpha(0.5f + 0.5f * (1f - a));
			break;
		case 3: // depth: the next page rises from under the shown one
			if (p > 0) {
				page.setTranslationX(-p * w);
				page.setAlpha(1f - p);
				page.setScaleX(0.75f + 0.25f * (1f - p));
				page.setScaleY(0.75f + 0.25f * (1f - p));
			}
			break;
		case 4: // cube
			page.setPivotX(p < 0 ? w : 0);
			page.setRotationY(90f * p);
			break;
		case 5: // rotate about the bottom edge
			page.setPivotY(h);
			page.setRotation(20f * p);
			break;
		default:
			break;
		}
		// A page a whole width away is out of sight; hidden, a transition that moves it over the
		// shown one leaves the shown one its touches.
		page.setVisibility(a >= 1f ? INVISIBLE : VISIBLE);
	}

	/**
	 * Replaces the slides and shows the one at selected.
	 */
	public void setSliders(List<ImageSlideItem> items, int selected) {
		activeLoadState++;
		for (ImageSlideItem item : sliders) {
			item.cancelLoad();
		}
		List<ImageSlideItem> newItems = new ArrayList<ImageSlideItem>(items);
		sliders.clear();
		sliders.addAll(newItems);
		pager.setAdapter(null);
		pager.setAdapter(adapter);
		if (selected > 0) {
			pager.setCurrentItem(selected, false);
		} else {
			showSlide(0);
		}
	}

	public void setItems(List<ImageSlideItem> items, int selected) {
		setSliders(items, selected);
	}

	public ImageSlideItem getCurrentSlider() {
		int position = pager.getCurrentItem();
		return position >= 0 && position < sliders.size() ? sliders.get(position) : null;
	}

	public int getCurrentPosition() {
		return pager.getCurrentItem();
	}

	public int getSliderCount() {
		return sliders.size();
	}

	/** Frees the image of the slide at position; a position out of range is ignored. */
	public void clearSliderAt(int position) {
		if (position >= 0 && position < sliders.size()) {
			sliders.get(position).cancelLoad();
			sliders.get(position).clearSlider();
		}
	}

	/** Tells the listener the slide at position is the one shown. */
	void showSlide(int position) {
		if (onSlide != null) {
			onSlide.onSlide(position >= 0 && position < sliders.size() ? sliders.get(position) : null, position,
					sliders.size());
		}
	}

	/**
	 * Moves on one slide every few seconds, from the last back to the first, with slower
	 * transitions.
	 */
	public void startSlideShow() {
		if (slideShowRunning) {
			return;
		}
		slideShowRunning = true;
		slideShowPending = true;
		setTransition(transformerIndex, 1000, interpolator);
		slideTimer = new Timer("SlideShow", true);
		slideTask = new TimerTask() {
			@Override
			public void run() {
				slideShowPending = false;
				post(new AutoAdvanceRunnable(MiSliderLayout.this));
			}
		};
		slideTimer.schedule(slideTask, SLIDE_SHOW_DELAY, SLIDE_SHOW_DELAY);
	}
}
