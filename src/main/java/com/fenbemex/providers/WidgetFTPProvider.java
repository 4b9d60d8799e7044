/*
 * On each update, refreshes every placed FTP widget by passing its id and the current server state
 * to FTPServerService.updateWidget. Any exception ends the loop and is only logged.
 */
package com.fenbemex.providers;

import static app.util.DebugLog.logErrorTag;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;

import com.fenbemex.services.FTPServerService;

public class WidgetFTPProvider extends AppWidgetProvider {

	@Override
	public void onUpdate(Context c, AppWidgetManager manager, int[] widgetIds) {
		try {
			for (int id : widgetIds) {
				FTPServerService.updateWidget(c, manager, (Integer) id, FTPServerService.isServerRunning());
			}
		} catch (Exception e) {
			logErrorTag("WidgetProvider", "onUpdate error!");
		}
	}
}
