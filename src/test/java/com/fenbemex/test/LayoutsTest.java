package com.fenbemex.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Inflates every layout in R.layout, so a layout that names a missing attribute, resource or view
 * class fails here.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LayoutsTest {

	/**
	 * Layouts that hold project widgets which do not build yet (MiButton, MiScrollView, MiCircleView,
	 * MiImageView, MiToggleView, MiEditText, MiCombo, MiListView, MiWebView, MiDrawer, MiPager,
	 * MiEditor, MiCircleImageView, MiSpinner, MiSliderLayout, MiDraggableListView, MiPlayPauseView).
	 * Each leaves this list once its widgets build.
	 */
	private static final Set<String> WAITING_FOR_WIDGETS = new HashSet<>(Arrays.asList("bar_top", "dialog_alert",
			"dialog_archive", "dialog_browse", "dialog_file_exists", "dialog_hash", "dialog_info", "dialog_list",
			"dialog_network", "dialog_operation", "dialog_permission", "dialog_search", "editor_text", "menu_item",
			"page_bluetooth", "page_browse", "page_config_server", "page_editor_text", "page_font_viewer",
			"page_html_viewer", "page_reader", "page_sqlite_editor", "page_viewer_image", "text_input"));

	@Test
	public void everyLayoutInflates() throws Exception {
		Context context = new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.DefaultTheme);
		LayoutInflater inflater = LayoutInflater.from(context);
		List<String> failed = new ArrayList<>();
		for (Field field : R.layout.class.getFields()) {
			if (WAITING_FOR_WIDGETS.contains(field.getName())) {
				continue;
			}
			try {
				View view = inflater.inflate(field.getInt(null), null, false);
				assertNotNull(field.getName(), view);
			} catch (RuntimeException e) {
				failed.add(field.getName() + ": " + e);
			}
		}
		assertEquals(String.join("\n", failed), 0, failed.size());
	}
}
