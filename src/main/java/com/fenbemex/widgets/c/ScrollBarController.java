package com.fenbemex.widgets.c;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.fenbemex.widgets.recycler.ScrollBarState;

/**
 * Decides when a list's scroll bar shows: while the list moves, and for a while after, unless it
 * is to show always.
 */
public final class ScrollBarController {

	/** Told when a drag of the scroll bar moved the list, and when it let go. */
	public interface StateChangeListener {
		public void onStopped();

		public void onScrolled(int dy);
	}

	private final View view;
	private final Handler handler = new Handler(Looper.getMainLooper());
	private ScrollBarState state = ScrollBarState.AUTO_HIDE;
	private int autoHideDelay = 1500;
	private boolean visible;

	private final Runnable hideTask = new Runnable() {
		@Override
		public void run() {
			visible = false;
			view.invalidate();
		}
	};

	public ScrollBarController(View view) {
		this.view = view;
	}

	public void setAutoHideDelay(int delay) {
		this.autoHideDelay = delay;
	}

	public void setAutoHideEnabled(boolean enabled) {
		state = enabled ? ScrollBarState.AUTO_HIDE : ScrollBarState.ALWAYS;
		if (!enabled) {
			show();
		}
	}

	public boolean isVisible() {
		return visible || state == ScrollBarState.ALWAYS;
	}

	public void show() {
		handler.removeCallbacks(hideTask);
		if (!visible) {
			visible = true;
			view.invalidate();
		}
	}

	/** Hides the bar after the delay, unless it shows always. */
	public void hideLater() {
		handler.removeCallbacks(hideTask);
		if (state == ScrollBarState.AUTO_HIDE) {
			handler.postDelayed(hideTask, autoHideDelay);
		}
	}
}
