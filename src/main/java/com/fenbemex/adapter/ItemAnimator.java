package com.fenbemex.adapter;

import android.view.View;

import com.fenbemex.resources.SizeUtils;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class ItemAnimator {
	final class AnimationHolder {
		android.a.a.a.a.c_2 fromState;

		int index;

		android.a.a.a.a.c_2 toState;

		View view;

		AnimationHolder(int index, android.a.a.a.a.c_2 from, android.a.a.a.a.c_2 to, View view) {
			this.index = index;
			fromState = from;
			toState = to;
			this.view = view;
		}
	}

	public boolean isRunning;
	public boolean isVisible;

	final int itemHeight = SizeUtils.size10;

	/**
	 * LinkedHashMap keeps holders in the order they were added.
	 */
	final Map<Integer, AnimationHolder> holders;

	int lastPosition = -1;

	int count;

	ItemAnimator() {
		holders = new LinkedHashMap<Integer, AnimationHolder>();
	}

	/**
	 * Once the list has been scrolled (isVisible), an item bound below the last animated position
	 * slides up by itemHeight and fades in; when that ends, the empty to-state puts the view back
	 * to rest. A view that is bound again loses the animation it still runs.
	 */
	void animateItem(View view, int position) {
		for (Iterator<AnimationHolder> it = holders.values().iterator(); it.hasNext();) {
			AnimationHolder h = it.next();
			if (h.view == view) {
				it.remove();
				h.fromState.b();
				h.toState.b();
			}
		}
		if (!isVisible || position <= lastPosition) {
			return;
		}
		lastPosition = position;
		android.a.a.a.a.c_2 to = new android.a.a.a.a.c_2();
		to.a(new ItemAnimator$1(this, view));
		android.a.a.a.a.c_2 from = new android.a.a.a.a.c_2();
		from.a(android.a.a.a.a.j_2.a(view, "translationY", new float[] { itemHeight, 0f }),
				android.a.a.a.a.j_2.a(view, "alpha", new float[] { 0f, 1f }));
		from.a(200L);
		from.a(new ItemAnimator$2(this, to, view));
		holders.put(position, new AnimationHolder(position, from, to, view));
		from.a();
	}

	static void resetView(View itemView) {
		itemView.clearAnimation();
		itemView.setAnimation(null);
		// Clears any running or attached animation before resetting the view.
		itemView.setLayerType(View.LAYER_TYPE_NONE, null);
	}
}
