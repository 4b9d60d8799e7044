/*
 * Settings screen for one of the app's servers, opened either to configure a widget or from a
 * quick-settings tile. serverType picks the preference key prefix, the service class and a fixed
 * id: 0 FTP, 1 HTTP, 2 SFTP, 4 TCP, and any other value the Bluetooth prefix. handleLaunchIntent
 * resolves the type, fills the form from stored values and wires both buttons to saveListener.
 * saveListener writes every field, then either toggles the service or returns the id as the
 * result. The static helpers share the "ServersConfig" preferences file, and
 * showServerNotification posts the server notification with stop and settings actions.
 */
package com.fenbemex.activities;

import app.util.AndroidVersion;
import app.util.AppUtils;
import app.util.Base64Codec;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.HashUtils;
import app.util.NotificationHelper;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.Storages;
import com.fenbemex.resources.Theme;
import com.fenbemex.services.FTPServerService;
import com.fenbemex.services.HTTPServerService;
import com.fenbemex.services.TCPServerService;
import com.fenbemex.services.TileServiceFTP;
import com.fenbemex.services.TileServiceHTTP;
import com.fenbemex.services.TileServiceTCP;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiButton;
import com.fenbemex.widgets.MiScrollView;

public class ConfigServerWidget extends FenbemexActivity {

	private EditText homeField;
	private EditText usernameField;
	/**
	 * Only a tile launch sets this; a widget launch keeps the current value, which is 0 on a new
	 * instance.
	 */
	protected int serverType;
	private EditText portField;
	private CheckBox sslCheckBox;
	private CheckBox startOnBootCheckBox;
	private EditText passwordField;

	/**
	 * Shared by the save and stop buttons: both first store every field, then the view id decides
	 * whether to toggle the service or set a result.
	 */
	protected View.OnClickListener saveListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			saveSetting("home", homeField.getText().toString(), serverType);

			saveSetting("username", usernameField.getText().toString(), serverType);

			// Types 0 and 4 store an MD5 hash of the password, other types store it Base64
			// encoded, and an empty field gives an empty string.
			String password = "";
			if (!TextUtils.isEmpty(passwordField.getText())) {
				if (serverType != 0 && serverType != 4) {
					password = Base64Codec.encode(passwordField.getText().toString().getBytes(), 2);
				} else {
					password = HashUtils.md5(passwordField.getText().toString().getBytes());
				}
			}

			// only modify password if it's changed
			if (TextUtils.isEmpty(passwordField.getHint())) {
				saveSetting("password", password, serverType);
			}

			// setText fires the watcher and clears the hint, so the hint has to be set after it to
			// mark the field unchanged for the next save.
			passwordField.setText("");
			passwordField.setHint("*******");

			String n = portField.getText().toString();

			// A port equal to its type's fixed value is stored as an empty string. For type 1 the
			// compared value depends on the secure box: 8181 with SSL checked is stored empty, but
			// 8181 without SSL is kept.
			boolean skipSave = serverType == 0 ? "2121".equals(n) : serverType == 4 ? "5225".equals(n)
					: serverType == 1 ? (("8080".equals(n)) && !sslCheckBox.isChecked()) || (("8181".equals(n)) && sslCheckBox.isChecked())
							: serverType == 2 ? "2222".equals(n) : "4357".equals(n);

			if (skipSave) {
				n = "";
			}

			saveSetting("port", n, serverType);

			// Booleans are stored as the strings "true" and "false", which handleLaunchIntent
			// compares against when it reads them back.
			saveSetting("sun2/ssl", sslCheckBox.isChecked() ? "true" : "false", serverType);
			saveSetting("start_on_boot", startOnBootCheckBox.isChecked() ? "true" : "false", serverType);

			if (v.getId() == R.id.stop_button) {

				Intent intent = createServerIntent(ConfigServerWidget.this, serverType);

				// Only types 0, 1 and 4 report a running state; any other type goes to
				// startService.
				boolean needStop = false;
				if (serverType == 4) {
					needStop = TCPServerService.isRunning();
				} else if (serverType == 0) {
					needStop = FTPServerService.isServerRunning();
				} else if (serverType == 1) {
					needStop = HTTPServerService.isRunning();
				}

				// The button stays disabled until updateStopButton enables it again with the new
				// label.
				v.setEnabled(false);

				// The label flips at once, based on the state read before the call, without
				// waiting for the service to respond.
				if (needStop) {
					stopService(intent);
					updateStopButton((MiButton) v, false);
				} else {
					startService(intent);
					updateStopButton((MiButton) v, true);
				}

			} else {

				Intent updateIntent = new Intent();

				// This is the same per-type id that createServerIntent and the notification use,
				// returned in the result under EXTRA_APPWIDGET_ID.
				int id = serverType == 4 ? 132464
						: serverType == 0 ? 132465 : serverType == 2 ? 132469
								: serverType == 1 ? 132466 : 132468;

				updateIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);

				AppUtils.showToast(ConfigServerWidget.this, R.string.done);

				setResult(Activity.RESULT_OK, updateIntent);

			}
		}
	};

	private View.OnClickListener closeListener = new ToggleClickListener(this);

	/**
	 * Used both by the stop button and by the notification's stop action; for example, type 0
	 * gives FTPServerService with id 132465.
	 */
	private static Intent createServerIntent(Context c, int serverType) {
		Class<?> clazz = serverType == 4 ? TCPServerService.class
				: serverType == 0 ? FTPServerService.class : serverType == 1 ? HTTPServerService.class : null;

		Intent intent = new Intent(c, clazz);

		int id = serverType == 4 ? 132464
				: serverType == 0 ? 132465 : serverType == 2 ? 132469
						: serverType == 1 ? 132466 : 132468;
		intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);
		return intent;
	}

	/**
	 * The key is the type prefix plus the name, so type 1 with "port" reads httpserver_port; a
	 * missing value comes back as an empty string, never null.
	 */
	public static String getSavedSetting(String key, int serverType) {
		SharedPreferences prefs = CommonUtils.appContext.getSharedPreferences("ServersConfig", Context.MODE_PRIVATE);
		String def = serverType == 4 ? "tcpserver_"
				: serverType == 0 ? "ftpserver_" : serverType == 2 ? "sftpserver_"
						: serverType == 1 ? "httpserver_" : "btserver_";
		def = def + key;
		String value = prefs.getString(def, null);
		if (value != null) {
			return value;
		}
		return "";
	}

	/**
	 * Any failure, including one from building the pending intents, is logged and not rethrown.
	 */
	public static void showServerNotification(Service context, String title, String subtitle, Intent intent, int tickers, int serverType) {
		try {
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);

			NotificationHelper.NotificationAction[] actions = null;
			NotificationHelper.NotificationLine[] lines = null;
			// Actions and detail lines are built and attached only on SDK 16 and above; below
			// that, only the base notification is posted.
			if (AndroidVersion.getSdkInt() >= 16) {
				NotificationHelper.NotificationAction settingsAction = new NotificationHelper.NotificationAction(R.drawable.ntf_settings, ResourceHelper.getText(R.string.settings),
						pendingIntent);

				actions = new NotificationHelper.NotificationAction[] {

						new NotificationHelper.NotificationAction(R.drawable.ntf_stop, ResourceHelper.getString2(R.string.stop_x, ""),
								PendingIntent.getService(context, 0, createServerIntent(context, serverType), 0)),

						settingsAction, };

				lines = new NotificationHelper.NotificationLine[] {

						new NotificationHelper.NotificationLine(null, title),

						new NotificationHelper.NotificationLine(ResourceHelper.getText(R.string.default_path), subtitle), };
			}

			Object notificationBuilder = NotificationHelper.buildNotification(context, R.drawable.notification_server, title, ResourceHelper.getText(tickers), title, null, false,
					true, false, pendingIntent);

			if (AndroidVersion.getSdkInt() >= 16) {
				NotificationHelper.addActions(notificationBuilder, actions);
				NotificationHelper.addLines(notificationBuilder, lines);
			}

			int id = serverType == 4 ? 132464
					: serverType == 0 ? 132465 : serverType == 2 ? 132469
							: serverType == 1 ? 132466 : 132468;

			NotificationHelper.postNotification(context, id, notificationBuilder);

		} catch (Throwable e) {
			DebugLog.logErrorException("ServersConfig", e);
		}

	}

	private void handleLaunchIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		if (extras != null) {
			// A tile launch carries its ComponentName under the quick-settings extra; its class
			// name, matched case-insensitively, picks the type, title and id.
			Object serverComponent = extras.get("android.service.quicksettings.extra.COMPONENT");

			if (serverComponent != null && serverComponent instanceof ComponentName) {

				String component = ((ComponentName) serverComponent).getClassName();

				int id = 0;
				if (component.equalsIgnoreCase(TileServiceFTP.class.getName())) {
					serverType = 0;
					id = 132465;
					super.setTitle(ResourceHelper.getText(R.string.ftp_server));
				} else if (component.equalsIgnoreCase(TileServiceHTTP.class.getName())) {
					serverType = 1;
					id = 132466;
					super.setTitle(ResourceHelper.getText(R.string.http_server));
				} else if (component.equalsIgnoreCase(TileServiceTCP.class.getName())) {
					serverType = 4;
					id = 132464;
					super.setTitle(ResourceHelper.getText(R.string.tcp_server));
				} else {
					// An unknown tile component closes the screen before any layout is set.
					finishActivity();
					return;
				}

				intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id);

			} else {

				// Without a tile extra, the launch needs a positive widget id or the screen
				// closes; an intent with no extras at all goes on with the current serverType.
				if (extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, 0) <= 0) {
					finishActivity();
					return;
				}

			}

		}

		// The result stays cancelled until a save sets RESULT_OK, so leaving widget setup without
		// saving reports a cancel.
		setResult(RESULT_CANCELED);

		setContentView(R.layout.page_config_server);
		((MiScrollView) findViewById(R.id.main_page)).setDrawShadow(true);
		setupToggle(false, closeListener, R.string.exit);
		toggleView.setAnimationState(3);

		((TextView) findViewById(R.id.title)).setTypeface(Theme.titleFont);
		((TextView) findViewById(R.id.title)).setTextColor(Theme.getColorOrBlack("TEXT_BAR_MAIN_PRIMARY"));
		((TextView) findViewById(R.id.title)).setText(getTitle());

		int textColor = Theme.getColorOrBlack("TEXT_GRID_PRIMARY");

		String homePath = getSavedSetting("home", serverType);
		// An empty stored home path falls back to the external storage path.
		if (TextUtils.isEmpty(homePath)) {
			homePath = Storages.getExternalStoragePath();
		}
		String username = getSavedSetting("username", serverType);
		getSavedSetting("password", serverType);
		String port = getSavedSetting("port", serverType);
		boolean ssl = getSavedSetting("sun2/ssl", serverType).equals("true");
		boolean startOnBoot = getSavedSetting("start_on_boot", serverType).equals("true");

		homeField = ((EditText) findViewById(R.id.home));
		homeField.setText(homePath);

		usernameField = ((EditText) findViewById(R.id.username));
		usernameField.setText(username);

		passwordField = ((EditText) findViewById(R.id.password));
		passwordField.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				passwordField.setHint("");
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}

		});

		// Order matters here as in saveListener: setText clears the hint through the watcher, so
		// the placeholder is set afterwards to mark the password unchanged.
		passwordField.setText("");
		passwordField.setHint("*******");

		portField = ((EditText) findViewById(R.id.port));
		portField.setText(port);

		sslCheckBox = ((CheckBox) findViewById(R.id.ssl));
		sslCheckBox.setButtonDrawable(Theme.getCheckBoxBackground());
		sslCheckBox.setText(ResourceHelper.getText(R.string.secure));
		sslCheckBox.setTextColor(textColor);
		sslCheckBox.setChecked(ssl);
		// The secure option is shown only for types 1 and 4.
		if (serverType != 1 && serverType != 4) {
			sslCheckBox.setVisibility(View.GONE);
		}

		startOnBootCheckBox = ((CheckBox) findViewById(R.id.start_on_boot));
		startOnBootCheckBox.setButtonDrawable(Theme.getCheckBoxBackground());
		startOnBootCheckBox.setText(ResourceHelper.getText(R.string.start_on_boot));
		startOnBootCheckBox.setTextColor(textColor);
		startOnBootCheckBox.setChecked(startOnBoot);

		MiButton saveButton = ((MiButton) findViewById(R.id.save_button));
		saveButton.setOnClickListener(saveListener);
		saveButton.setText(ResourceHelper.getText(R.string.save));

		MiButton stopButton = ((MiButton) findViewById(R.id.stop_button));
		// Both buttons share saveListener, which tells them apart by view id.
		stopButton.setOnClickListener(saveListener);
		stopButton.requestFocus();

		boolean running = false;
		if (serverType == 4) {
			running = TCPServerService.isRunning();
		} else if (serverType == 0) {
			running = FTPServerService.isServerRunning();
		} else if (serverType == 1) {
			running = HTTPServerService.isRunning();
		}

		updateStopButton(stopButton, running);

		((TextView) findViewById(R.id.default_path_text)).setTextColor(textColor);
		((TextView) findViewById(R.id.default_path_text)).setText(ResourceHelper.getText(R.string.default_path));

		((TextView) findViewById(R.id.username_text)).setTextColor(textColor);
		((TextView) findViewById(R.id.username_text)).setText(ResourceHelper.getText(R.string.username));

		((TextView) findViewById(R.id.password_text)).setTextColor(textColor);
		((TextView) findViewById(R.id.password_text)).setText(ResourceHelper.getText(R.string.password));

		((TextView) findViewById(R.id.port_text)).setTextColor(textColor);
		((TextView) findViewById(R.id.port_text)).setText(ResourceHelper.getText(R.string.port));
	}

	/**
	 * Enables the button that saveListener disabled and labels it start_x or stop_x, filled in
	 * with the server title.
	 */
	private void updateStopButton(MiButton button, boolean running) {
		button.setText(ResourceHelper.getString2(running ? R.string.stop_x : R.string.start_x, getServerTitle()));
		button.setEnabled(true);
	}

	/**
	 * Each call commits on its own, so a save writes the file once per key.
	 */
	public static void saveSetting(String key, String value, int serverType) {
		SharedPreferences prefs = CommonUtils.appContext.getSharedPreferences("ServersConfig", Context.MODE_PRIVATE);
		SharedPreferences.Editor e = prefs.edit();
		String def = serverType == 4 ? "tcpserver_"
				: serverType == 0 ? "ftpserver_" : serverType == 2 ? "sftpserver_"
						: serverType == 1 ? "httpserver_" : "btserver_";
		def = def + key;
		e.putString(def, value);
		e.commit();
	}

	/**
	 * Clears the settings of every server type at once, because all types share one file.
	 */
	public static void clearSettings() {
		SharedPreferences prefs = CommonUtils.appContext.getSharedPreferences("ServersConfig", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor e = prefs.edit();
			e.clear();
			e.commit();
		}
	}

	private String getServerTitle() {
		return ResourceHelper
				.getText(serverType == 4 ? R.string.tcp_server : serverType == 0 ? R.string.ftp_server
						: (serverType == 1 ? Integer.valueOf(R.string.http_server) : null).intValue());
	}

	@Override
	public final void onIntentReceived(String action, Intent intent) {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		handleLaunchIntent(intent);
	}

	/**
	 * Runs the whole setup again for the new intent, rebuilding the layout and reloading the
	 * stored values.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		handleLaunchIntent(intent);
	}

}
