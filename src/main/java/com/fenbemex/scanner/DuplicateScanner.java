/*
 * Finds files with equal content under one path. Each local entry with a positive extraSize is
 * MD5-hashed and grouped in filesByHash. From the second file of a group on, an item listing that
 * group's paths is reported or extended. The listener gets each scanned path, and the finally
 * block sends onFinished even after an error.
 */
package com.fenbemex.scanner;

import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.HashUtils;

import android.graphics.Point;

import com.fenbemex.dialog.ListItem;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.provider.CloudService;
import com.fenbemex.provider.FileOperations;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.Theme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DuplicateScanner extends BaseScanner {
	private final String path;
	private long scannedCount;
	// Returns an empty list (and stores it) for hashes not seen yet
	private final Map<String, List<FileInfo>> filesByHash = new HashMap<String, List<FileInfo>>() {

		@Override
		public final List<FileInfo> get(Object key) {
			List<FileInfo> list = super.get(key);
			if (list == null) {
				list = new ArrayList<FileInfo>();
				super.put((String) key, list);
			}
			return list;
		}
	};

	public DuplicateScanner(Listener listener, String path) {
		super(listener);
		this.path = path;
	}

	@Override
	public void run() {
		try {
			// Read once per run into a static field that buildStatus uses for every label.
			popupStyle = Theme.getColorOrBlack("TEXT_POPUP_SECONDARY");

			filesByHash.clear();
			scannedCount = 0;
			FileOperations.executeOn(FileInfo.create(ArchiveResolver.resolveNoCreate(path), path, true), new CloudService.ItemListener() {

				@Override
				public void onItem(FileInfo info) {
					// Remote entries and entries with extraSize 0 or less are neither counted nor
					// hashed.
					if (!info.remote && info.extraSize > 0) {
						scannedCount++;
						listener.onPath(info.path);

						String[] hashs = HashUtils.digestStreamMulti(info.openStream(0), info.getProviderType(), new String[] { "MD5" });
						if (hashs == null) {
							DebugLog.logErrorTag(getTag(), "Hash null!");
							return;
						}

						String HashMD5 = hashs[0];
						List<FileInfo> List = filesByHash.get(HashMD5);
						List.add(info);
						String dupTag = "";

						// Items are keyed by the Java hash of the MD5 string. The second file of a
						// group creates an item holding both paths and reports it. A third file
						// only appends its path and relabels the item with count 3 and this file's
						// extraSize.
						if (List.size() > 1) {
							dupTag = " [Duplicate]";
							int id = HashUtils.javaHash(HashMD5);
							ListItem item = null;
							for (ListItem temp : results) {
								if (temp.id == id) {
									item = temp;
									break;
								}
							}
							if (item == null) {
								List<String> paths = new ArrayList<String>();
								for (FileInfo fi : List) {
									paths.add(fi.path);
								}

								item = new ListItem(id, null, buildStatus(List.size(), info.extraSize), HashMD5, paths.toArray(new String[paths.size()]));
								item.enabled = false;
								listener.onItemFound(DuplicateScanner.this, item, -1);
							} else {
								item.data = CommonUtils.concat(item.data, new Object[] { info.path });
								item.cachedLabel = buildStatus(List.size(), info.extraSize);
							}
						}

						DebugLog.logDebugTag(getTag(), "#" + scannedCount + dupTag + " md5:" + HashMD5 + " > " + info.getName());
					}
				}
			});
		} catch (Exception e) {
			DebugLog.logErrorException(getTag(), e);
		} finally {
			// Runs on success and failure alike; the map is cleared afterwards so the hash groups
			// do not outlive the run.
			listener.onFinished(this);
			filesByHash.clear();
		}
	}

	@Override
	public final String getTag() {
		return "Duplicate_Scanner";
	}

	private static int popupStyle;

	/**
	 * The label shows the group count and the formatted size, styled with popupStyle.
	 */
	private static CharSequence buildStatus(int count, long size) {
		return AppUtils.formatLabel(ResourceHelper.formatItemCount(new Point(count, 0)), " " + SizeUtils.formatSizeWithPrecision(size, false), popupStyle);
	}
}
