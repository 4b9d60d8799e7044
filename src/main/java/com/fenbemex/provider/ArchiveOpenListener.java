/*
 * Maps a path requested while an archive opens to that file's info from the item's provider,
 * wrapped in an ArchiveInStreamListener tied to the owning container; an unknown path yields null.
 */
package com.fenbemex.provider;

import com.fenbemex.addons.Archive.InStreamListener;
import com.fenbemex.addons.Archive.OpenListener;
import com.fenbemex.fileinfo.FileInfo;

final class ArchiveOpenListener implements OpenListener {
	private final FileInfo item;
	private final ArchiveContainer owner;

	ArchiveOpenListener(ArchiveContainer owner, FileInfo item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final InStreamListener getListener(final String path) {
		final FileInfo fi = item.provider.findInfo(path);
		if (fi != null) {
			return new ArchiveInStreamListener(owner, fi);
		}
		return null;
	}
}
