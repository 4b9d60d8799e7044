package com.fenbemex.test;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Stand-in for the device's media store (content://media), for the jobs that register a file in it:
 * rows kept in memory, a delete by "_data=?" that finds no row deletes nothing (Robolectric's own
 * media provider refuses such a delete with a SecurityException), an item's type and file are its
 * row's. Registered in place of Robolectric's by {@code Robolectric.setupContentProvider}.
 */
public final class DeviceMediaStore extends ContentProvider {
	private final Map<Long, ContentValues> rows = new ConcurrentHashMap<>();
	private final AtomicLong lastId = new AtomicLong();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = lastId.incrementAndGet();
		rows.put(id, new ContentValues(values));
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		int deleted = 0;
		for (Map.Entry<Long, ContentValues> row : rows.entrySet()) {
			if ("_data=?".equals(selection) && args[0].equals(row.getValue().getAsString("_data")) && rows.remove(row.getKey()) != null) {
				deleted++;
			}
		}
		return deleted;
	}

	@Override
	public String getType(Uri uri) {
		ContentValues row = rows.get(ContentUris.parseId(uri));
		return row != null ? row.getAsString("mime_type") : null;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		ContentValues row = rows.get(ContentUris.parseId(uri));
		if (row == null) {
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(new File(row.getAsString("_data")), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Cursor query(Uri uri, String[] columns, String selection, String[] args, String order) {
		return null;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
