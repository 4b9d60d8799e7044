/*
 * Base for background scanners: a WorkerThread that collects found items in results, reports
 * through a Listener and owns a thread group for helper threads. start clears results and the
 * saved state before the thread runs, loadResults rebuilds disabled items from the string saved
 * under getTag(), and interrupt also reaches every thread in the group.
 */
package com.fenbemex.scanner;

import android.text.TextUtils;

import app.util.DebugLog;
import app.util.PathUtils;
import app.util.WorkerThread;

import com.fenbemex.AppImpl;
import com.fenbemex.adapter.MenuItemAdapter;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.resources.UriDatabase;

import java.util.ArrayList;
import java.util.List;

public class BaseScanner extends WorkerThread {

	/**
	 * Static, so one monitor is shared by every scanner instance of every subclass.
	 */
	final static Object lock = new Object();

	protected Listener listener;
	ThreadGroup group;
	public final List<ListItem> results = new ArrayList<ListItem>();

	public BaseScanner(Listener listener) {
		super();
		this.listener = listener;
		group = new ThreadGroup("MiGroup");
		// Not a daemon group: that one is destroyed when its last thread ends, so a scan that
		// pauses between probes (DeviceScanner) could start no probe after the pause.
		group.setMaxPriority(Thread.MAX_PRIORITY);
	}

	public String getTag() {
		return "scanner_tag";
	}

	/**
	 * Each saved record splits into fields: fields 0 and 1 go to the item, and an optional
	 * non-empty field 2 splits again into the data array, so A!MiX!B!MiX!x@MiX@y gives data {x,
	 * y}. The id is the adapter count before adding, so ids follow positions. A record with fewer
	 * than two fields throws; the catch logs it and the load stops, keeping the items added so
	 * far.
	 */
	public final void loadResults(MenuItemAdapter<ListItem> adapter) {
		try {
			final String state = AppImpl.settings.getString(getTag());
			if (TextUtils.isEmpty(state)) {
				return;
			}
			String[] items = PathUtils.splitByPattern(UriDatabase.decryptWithFlag(state, true), "#MiX#");
			for (String item : items) {
				String[] sub_items = PathUtils.splitByPattern(item, "!MiX!");
				String[] sub_items2 = null;
				if (sub_items.length > 2 && !TextUtils.isEmpty(sub_items[2])) {
					sub_items2 = PathUtils.splitByPattern(sub_items[2], "@MiX@");
				}
				Object[] data = null;
				if (sub_items2 != null && sub_items2.length > 0) {
					data = new Object[sub_items2.length];
					System.arraycopy(sub_items2, 0, data, 0, sub_items2.length);
				}
				ListItem li = new ListItem(adapter.getCount(), null, sub_items[0], sub_items[1], data);
				li.enabled = false;
				results.add(li);
				adapter.add(li);
			}
		} catch (Throwable e) {
			DebugLog.logWarnTag(getTag(), new StringBuilder("SCANNER").append(TextUtils.isEmpty(e.getMessage()) ? e.toString() : e.getMessage()).toString());
		}
	}

	public final void clearState() {
		AppImpl.settings.putString(getTag(), null);
	}

	public static interface Listener {

		public void onPath(String path);

		public void onItemFound(BaseScanner fs, ListItem li, int position);

		public void onFinished(BaseScanner fs);
	}

	@Override
	public void interrupt() {
		if (group != null) {
			group.interrupt();
		}
		super.interrupt();
	}

	@Override
	public synchronized void start() {
		// Runs before super.start(), so a new run never sees the items or saved state of an
		// earlier one.
		results.clear();
		clearState();
		super.start();
	}

}
