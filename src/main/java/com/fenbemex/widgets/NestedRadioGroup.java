/*
 * A RadioGroup that keeps radio buttons mutually exclusive even when they sit inside child
 * layouts. When a layout is added directly to the group, its buttons are collected recursively.
 * Each button gets an id if it lacks one and a listener that routes its check through the group's
 * check. Removing the layout drops those listeners again.
 */
package com.fenbemex.widgets;

import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;

// RadioGroup that also manages radio buttons nested inside child layouts.
public final class NestedRadioGroup extends RadioGroup {

	/**
	 * True while super.check runs; a nested check during that time returns without effect.
	 */
	private boolean inCheck = false;

	public NestedRadioGroup(Context context) {
		super(context, null);

		setOnHierarchyChangeListener(new OnHierarchyChangeListener() {

			@Override
			public final void onChildViewAdded(View parent, View child) {

				// Only ViewGroups added directly to this group are scanned; the recursive walk
				// finds buttons nested deeper inside them.
				if (parent == NestedRadioGroup.this && child instanceof ViewGroup) {

					ArrayList<RadioButton> radioButtons = new ArrayList<RadioButton>();
					collectRadioButtons((ViewGroup) child, radioButtons);

					for (RadioButton radioButton : radioButtons) {
						int id = radioButton.getId();
						// The group selects by id, so a button without one gets a generated id on
						// API 17 and later, and its hash code before that.
						if (id == View.NO_ID) {
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
								id = generateViewId();
							} else {
								id = radioButton.hashCode();
							}
							radioButton.setId(id);
						}

						// A button that is already checked when added becomes the group's
						// selection.
						if (radioButton.isChecked())
							check(id);

						radioButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
							@Override
							public final void onCheckedChanged(CompoundButton button, boolean isChecked) {
								// Only checking is forwarded, never unchecking. The listener
								// detaches itself around check, so state changes the group makes
								// on this button do not call back into it.
								if (isChecked) {
									radioButton.setOnCheckedChangeListener(null);
									check(button.getId());
									radioButton.setOnCheckedChangeListener(this);
								}
							}
						});
					}
				}
			}

			@Override
			public final void onChildViewRemoved(View parent, View child) {
				if (parent == NestedRadioGroup.this && child instanceof ViewGroup) {
					ArrayList<RadioButton> radioButtons = new ArrayList<RadioButton>();
					collectRadioButtons((ViewGroup) child, radioButtons);
					for (RadioButton rb : radioButtons)
						rb.setOnCheckedChangeListener(null);
				}
			}
		});
	}

	/**
	 * Depth-first walk that adds every RadioButton and descends only into other ViewGroups.
	 */
	private void collectRadioButtons(ViewGroup parent, ArrayList<RadioButton> all) {
		for (int i = 0, count = parent.getChildCount(); i < count; i++) {
			View child = parent.getChildAt(i);
			if (child instanceof RadioButton) {
				all.add((RadioButton) child);
			} else if (child instanceof ViewGroup)
				collectRadioButtons((ViewGroup) child, all);
		}
	}

	// Guards against re-entrant calls triggered by the buttons' listeners.
	@Override
	public final void check(int id) {
		if (inCheck)
			return;
		inCheck = true;
		super.check(id);
		inCheck = false;
	}
}
