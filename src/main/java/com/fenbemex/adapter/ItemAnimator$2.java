/*
 * On b, calls a() on the to-state that ItemAnimator passes in; on c, resets the captured view
 * through ItemAnimator.resetView.
 */
package com.fenbemex.adapter;

import android.view.View;

final class ItemAnimator$2 extends android.a.a.a.a.b_2 {
	final ItemAnimator owner;
	final android.a.a.a.a.c_2 animation;
	final View view;

	ItemAnimator$2(ItemAnimator owner, android.a.a.a.a.c_2 animation, View view) {
		this.owner = owner;
		this.animation = animation;
		this.view = view;
	}

	@Override
	public final void b(android.a.a.a.a.a_2 animation2) {
		animation.a();
	}

	@Override
	public final void c(android.a.a.a.a.a_2 animation2) {
		ItemAnimator.resetView(view);
	}
}
