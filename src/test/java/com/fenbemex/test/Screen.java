package com.fenbemex.test;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/**
 * The windows on screen (activity, dialogs, popups) as a finger meets them: the views that read a text (their
 * text, an empty field's hint, a tag or a content description), topmost window first.
 */
public final class Screen {

	private Screen() {
	}

	@SuppressWarnings("unchecked")
	public static List<View> windows() throws Exception {
		Class<?> global = Class.forName("android.view.WindowManagerGlobal");
		Field views = global.getDeclaredField("mViews");
		views.setAccessible(true);
		return new ArrayList<>((List<View>) views.get(global.getMethod("getInstance").invoke(null)));
	}

	/** The views shown in the topmost window that has any, in layout order. */
	public static List<View> all(String text) throws Exception {
		List<View> windows = windows();
		for (int i = windows.size() - 1; i >= 0; i--) {
			List<View> found = new ArrayList<>();
			collect(windows.get(i), text, found);
			if (!found.isEmpty()) {
				return found;
			}
		}
		throw new AssertionError("nothing on screen reads " + text);
	}

	public static View find(String text) throws Exception {
		return all(text).get(0);
	}

	/** Taps (or long-presses) the view and lets the app work. */
	public static void tap(View view, boolean longPress) throws Exception {
		FreshProcess.tap(view, longPress);
		FreshProcess.settle(10);
	}

	public static void tap(String text) throws Exception {
		tap(find(text), false);
	}

	/** Types into the field that reads the text (an empty field reads its hint). */
	public static void type(String field, String text) throws Exception {
		((EditText) find(field)).setText(text);
	}

	private static void collect(View view, String text, List<View> found) {
		if (!view.isShown()) {
			return;
		}
		if (text.equals(textOf(view))) {
			found.add(view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			collect(((ViewGroup) view).getChildAt(i), text, found);
		}
	}

	private static String textOf(View view) {
		if (view instanceof TextView) {
			TextView field = (TextView) view;
			return String.valueOf(field.getText().length() == 0 && field.getHint() != null ? field.getHint() : field.getText());
		}
		return view.getTag() instanceof CharSequence ? view.getTag().toString()
				: view.getContentDescription() != null ? view.getContentDescription().toString() : null;
	}
}
