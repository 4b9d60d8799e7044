package com.fenbemex.adapter;

import android.a.c.f.p_2;
import android.view.View;

import com.fenbemex.resources.SizeUtils;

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

	static void resetView(View itemView) {
		itemView.clearAnimation();
		itemView.setAnimation(null);
		// Clears any running or attached animation before resetting the view.
		p_2.a(itemView, 0, null);
	}
}
