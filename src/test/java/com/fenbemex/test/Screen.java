package com.fenbemex.test;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowDialog;

import com.fenbemex.ButtonsManager;
import com.fenbemex.activities.BrowseActivity;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.adapter.GridBase;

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

	/** Every text that the view and the views inside it show, a line each. */
	public static String texts(View view) {
		StringBuilder all = new StringBuilder(view instanceof TextView ? ((TextView) view).getText() + "\n" : "");
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			all.append(texts(((ViewGroup) view).getChildAt(i)));
		}
		return all.toString();
	}

	/** The names the browse screen's active grid lists, in order. */
	public static List<String> names(BrowseActivity activity) {
		GridBase adapter = activity.getActiveGrid().getIAdapter();
		List<String> names = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			names.add(adapter.getItem(i).getName());
		}
		return names;
	}

	/** Selects the item alone, as a long press on it does (GridLongPressListener). */
	public static void select(BrowseActivity activity, String name) {
		activity.navigationHub.clearSelection();
		int i = names(activity).indexOf(name);
		if (i < 0) {
			throw new AssertionError(name + " not in " + names(activity));
		}
		activity.navigationHub.select(activity.getActiveGrid(), i, true);
	}

	/** Taps the browse screen's item count and picks the menu row; returns the dialog shown last. */
	public static Dialog pick(BrowseActivity activity, int id) throws Exception {
		Field count = ButtonsManager.class.getDeclaredField("countView");
		count.setAccessible(true);
		((View) count.get(activity.navigationHub.navigator)).performClick();
		return pickRow(activity.popup.popup.listView, id);
	}

	/** Answers the target dialog of Copy or Cut: "…", then the folder at path in the folder picker, OK. */
	public static void sendTo(String path) throws Exception {
		Dialog target = ShadowDialog.getLatestDialog();
		target.findViewById(R.string.three_dot).performClick();
		target.findViewById(R.id.ok).performClick();
		com.fenbemex.dialog.BrowseDialog picker = (com.fenbemex.dialog.BrowseDialog) ShadowDialog.getLatestDialog();
		picker.navigateTo(path);
		FreshProcess.settle(5);
		picker.findViewById(R.id.ok).performClick();
		FreshProcess.settle(15);
	}

	/** Picks the row of that id in the shown menu list; returns the dialog shown last. */
	public static Dialog pickRow(ListView list, int id) throws Exception {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((ListItem) list.getAdapter().getItem(i)).id == id) {
				list.performItemClick(null, i, i);
				FreshProcess.settle(15);
				return ShadowDialog.getLatestDialog();
			}
		}
		throw new AssertionError("no row " + id);
	}
}
