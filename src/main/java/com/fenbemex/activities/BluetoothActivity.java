/*
 * Screen that takes the files handed over by a send intent and starts a Bluetooth scan for
 * somewhere to send them. onCreate builds the list, spinner and toolbar, then passes the launch
 * intent to handleIntent. handleIntent gathers the shared streams into selectedFiles and runs
 * startDiscovery on a WorkerThread. startDiscovery asks the adapter to discover, clears the list
 * on the UI thread and starts a BluetoothScanner with a callback bound to this activity. onDestroy
 * interrupts the scanner, pending and send threads, and updateNotification reports progress under
 * one fixed notification id.
 */
package com.fenbemex.activities;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.NotificationHelper;
import app.util.ViewTinter;
import app.util.WorkerThread;

import android.annotation.TargetApi;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenbemex.adapter.MenuItemAdapter;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.Theme;
import com.fenbemex.scanner.BaseScanner;
import com.fenbemex.scanner.BluetoothScanner;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiCircleView;
import com.fenbemex.widgets.MiListView;
import com.fenbemex.widgets.MiScrollView;

import j.a.g_2;
import j.b.d_2;
import j.d.b_2;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class BluetoothActivity extends FenbemexActivity {

	final static g_2 sessionKey = new g_2(4357L);
	/**
	 * Current scanner; startDiscovery replaces it on every run, and onDestroy interrupts it and
	 * sets it to null.
	 */
	BluetoothScanner discoveryThread;
	MiListView listView;
	private TextView emptyView;
	MenuItemAdapter<ListItem> adapter;
	b_2 discoveryTask;
	/**
	 * Streams from the last accepted intent; handleIntent sets it to a new set before reading, so
	 * it is never null after the first intent.
	 */
	Set<FileInfo> selectedFiles;
	MiCircleView loadingView;
	/**
	 * Thread running startDiscovery for the latest intent; a newer intent interrupts it before
	 * starting its own.
	 */
	private WorkerThread sendThread;
	WorkerThread pendingThread;

	private View.OnClickListener overflowClickListener = new BluetoothToolbarClickListener(this);

	private AdapterView.OnItemClickListener itemClickListener = new BluetoothItemClickListener(this);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.setContentView(R.layout.page_bluetooth);
		super.setTitle(ResourceHelper.getText(R.string.obex_bluetooth));
		((MiScrollView) findViewById(R.id.main_page)).setDrawShadow(true);

		// Turning Bluetooth on is best effort: any exception is ignored, including the one a null
		// default adapter would raise, so the screen still opens.
		try {
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			if (!mBluetoothAdapter.isEnabled()) {
				BluetoothAdapter.getDefaultAdapter().enable();
			}
		} catch (Exception e) {
		}

		// A failure here is ignored as well.
		try {
			d_2.a("bluecove.android.context", this);
		} catch (Exception e) {
		}

		listView = ((MiListView) findViewById(R.id.list));
		listView.setOnItemClickListener(new DeviceClickListener(this));
		adapter = new MenuItemAdapter<>(this, new ArrayList<>(), R.dimen.popup_item_height, 0);
		listView.setAdapter(adapter);

		loadingView = ((MiCircleView) findViewById(R.id.loading_view));
		emptyView = ((TextView) findViewById(R.id.dialog_empty_view));
		emptyView.setTextColor(Theme.getColorOrBlack("TEXT_POPUP_PRIMARY"));
		emptyView.setText(ResourceHelper.getText(R.string.no_item));

		setupToggle(false, overflowClickListener, R.string.exit);

		ImageView overflow = ((ImageView) findViewById(R.id.overflow));
		overflow.setTag(ResourceHelper.getText(R.string.menu));
		ViewTinter.tint(overflow, Theme.getMainBarButton());
		overflow.setImageDrawable(Theme.getDrawableOrError(R.drawable.button_overflow_main));
		overflow.setScaleType(ImageView.ScaleType.CENTER);
		overflow.setOnClickListener(overflowClickListener);
		overflow.setOnLongClickListener(longClickListener);

		((TextView) findViewById(R.id.title)).setTypeface(Theme.titleFont);
		((TextView) findViewById(R.id.title)).setTextColor(Theme.getColorOrBlack("TEXT_BAR_MAIN_PRIMARY"));
		((TextView) findViewById(R.id.title)).setText(getTitle());

		// With the adapter still empty, this hides the spinner and shows the empty text.
		setLoading(false);

		// Runs last because handleIntent may finish the screen or start discovery, and both rely
		// on the views set up above.
		handleIntent(getIntent());
	}

	@Override
	protected void onDestroy() {
		if (discoveryThread != null) {
			discoveryThread.interrupt();
			discoveryThread = null;
		}
		loadingView.stop();
		if (pendingThread != null) {
			// A thread that is already interrupted is left in the field; the scanner above is
			// always set to null.
			if (!pendingThread.isInterrupted()) {
				pendingThread.interrupt();
				pendingThread = null;
			}
		}
		if (sendThread != null) {
			if (!sendThread.isInterrupted()) {
				sendThread.interrupt();
			}
		}
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		if (keyCode == KeyEvent.KEYCODE_BACK) {

		} else if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (helper != null && helper.popup.window.isShowing()) {
				helper.popup.hide();
			} else {
				showOverflowMenu();
			}
			// Returning false once the menu key is handled keeps the event from reaching the
			// superclass.
			return false;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		handleIntent(intent);
	}

	private void handleIntent(Intent intent) {
		// While discoveryTask is set, a new intent is refused with a busy toast and nothing else
		// changes.
		if (discoveryTask != null) {
			AppUtils.showToast(this, R.string.busy);
			return;
		}
		String action = intent.getAction();
		selectedFiles = new HashSet<>();
		// Only send intents supply files; any other action leaves the set empty, and the check
		// below closes the screen.
		if (Intent.ACTION_SEND_MULTIPLE.equals(action) || Intent.ACTION_SEND.equals(action)) {
			selectedFiles = AppUtils.getSharedStreams(intent, true);
		}
		if (selectedFiles.size() == 0) {
			AppUtils.showToast(this, R.string.busy);
			finish();
			return;
		}

		// The earlier discovery thread is interrupted before a new one is started for this intent.
		if (sendThread != null) {
			if (!sendThread.isInterrupted()) {
				sendThread.interrupt();
			}
		}
		sendThread = new WorkerThread(this::startDiscovery);
		sendThread.start();
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	static void updateNotification(Object notificationBuilder, int progress, String title, String status) {
		if (NotificationHelper.isBuilder(notificationBuilder)) {
			Notification.Builder c = (Notification.Builder) notificationBuilder;
			c.setContentTitle(title);
			c.setProgress(100, progress, false);
			c.setContentText(status);
			c.setContentInfo(progress + "%");
		} else {
			Notification notification = (Notification) notificationBuilder;
			if (notification.contentView != null) {
				notification.contentView.setTextViewText(R.id.notification_title, title);
				notification.contentView.setTextViewText(R.id.notification_descr, status);
				notification.contentView.setProgressBar(R.id.notification_progress, 100, progress, false);
				notification.contentView.setTextViewText(R.id.notification_percent, progress + "%");
			} else {
				DebugLog.logDebugTag("BluetoothActivity", "contentView is null, why?!!");
			}
		}
		// Both branches post under the same id, so each call replaces the previous progress
		// notification.
		NotificationHelper.notify(132468, notificationBuilder);
	}

	final void setLoading(boolean isLoading) {
		loadingView.setVisibility(isLoading ? View.VISIBLE : View.GONE);

		if (isLoading) {
			loadingView.start();
		} else {
			loadingView.stop();
		}
		// The empty text shows only when loading has ended and the adapter holds no items.
		emptyView.setVisibility(!isLoading && adapter.isEmpty() ? View.VISIBLE : View.GONE);
	}

	/**
	 * Runs on a worker thread, from sendThread or rescan, so any change to the list is posted with
	 * runOnUiThread.
	 */
	final void startDiscovery() {

		// If discovery fails to start, the error is ignored and the scanner below starts anyway.
		try {
			BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
			mBluetoothAdapter.startDiscovery();
		} catch (Exception e) {
		}

		if (discoveryThread != null) {
			if (!discoveryThread.isInterrupted()) {
				discoveryThread.interrupt();
				discoveryThread = null;
			}
		}
		runOnUiThread(new ClearListTask(this));

		discoveryThread = new BluetoothScanner(new BluetoothActivity$1(this));

		discoveryThread.start();

	}

	/**
	 * Builds a new one-item menu holding the scan entry on each call and anchors the popup to the
	 * overflow button.
	 */
	final void showOverflowMenu() {
		List<ListItem> items = new ArrayList<>();
		items.add(new ListItem(R.string.scan, null, ResourceHelper.getText(R.string.scan)));
		MenuItemAdapter<ListItem> adapter = new MenuItemAdapter<>(this, items, R.dimen.popup_item_height, 0);
		helper.setAdapter(adapter, 0);
		helper.setOnItemClickListener(itemClickListener);
		helper.show(findViewById(R.id.overflow));
	}

	final void onToggleClick() {
		finish();
	}

	/**
	 * Scans for devices again, from the overflow menu's scan item.
	 */
	final void rescan() {
		new WorkerThread(this::startDiscovery).start();
	}

	/**
	 * Once a device has taken the connection the screen steps aside; the files go on in the
	 * notification.
	 */
	final void onConnected() {
		moveTaskToBack(true);
	}

	/**
	 * Unlike setLoading(false), this leaves the empty view as it is and enables the list again.
	 */
	final void resetLoading() {
		loadingView.stop();
		loadingView.setVisibility(View.GONE);
		listView.setEnabled(true);
	}

}
