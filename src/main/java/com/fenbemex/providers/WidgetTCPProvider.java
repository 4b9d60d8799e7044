/*
 * On each update, refreshes every placed TCP widget by passing its id and the current server state
 * to TCPServerService.updateWidget. Any exception ends the loop and is only logged.
 */
package com.fenbemex.providers;

import static app.util.DebugLog.logErrorTag;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import com.fenbemex.services.TCPServerService;

public class WidgetTCPProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context c, AppWidgetManager manager, int[] widgetIds) {
		try {
			for (int id : widgetIds) {
				TCPServerService.updateWidget(c, manager, (Integer) id, TCPServerService.isRunning());
			}
		} catch (Exception e) {
			logErrorTag("WidgetProvider", "onUpdate error!");
		}
	}
}
