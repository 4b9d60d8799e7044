package com.fenbemex.test;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * The home screen's part of a provider-wide widget update, which Robolectric's AppWidgetManager
 * shadow leaves out: every placed widget of the provider gets the views, as a launcher shows them.
 * Registered for all tests in robolectric.properties.
 */
@Implements(AppWidgetManager.class)
public class WidgetUpdateShadow extends ShadowAppWidgetManager {

	@Implementation
	protected void updateAppWidget(ComponentName provider, RemoteViews views) {
		updateAppWidget(getAppWidgetIds(provider), views);
	}
}
