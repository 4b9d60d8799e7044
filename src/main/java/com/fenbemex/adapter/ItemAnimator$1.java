/*
 * On b, resets the captured view through ItemAnimator.resetView, clearing its animation and layer
 * type.
 */
package com.fenbemex.adapter;

import android.view.View;

final class ItemAnimator$1 extends android.a.a.a.a.b_2 {
	final ItemAnimator owner;
	final View view;

	ItemAnimator$1(ItemAnimator owner, View view) {
		this.owner = owner;
		this.view = view;
	}

	@Override
	public final void b(android.a.a.a.a.a_2 animation) {
		ItemAnimator.resetView(view);
	}
}
