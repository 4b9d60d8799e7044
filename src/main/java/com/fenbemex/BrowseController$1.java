/*
 * Filters items for a cloud listing. A local item must pass AbstractFileSystem.verifyReadable
 * against path, or a CheckFailedException escapes acceptItem through SneakyThrows. A remote item
 * is accepted when findItem with this same filter finds a match.
 */
package com.fenbemex;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.AbstractFileSystem;
import com.fenbemex.provider.CloudService;

import errors.CheckFailedException;

import lombok.SneakyThrows;

final class BrowseController$1 extends CloudService.ItemFilter {
	final BrowseController browser;
	final String path;
	
	BrowseController$1(BrowseController browser, String path) {
		this.browser = browser;
		this.path = path;
	}

	@Override
	@SneakyThrows
	public final boolean acceptItem(FileInfo f) {
		if (!f.remote) {
			if (!AbstractFileSystem.verifyReadable(f, path)) {
				throw new CheckFailedException();
			}
			return true;
		}
		// a folder hands the check on to the first file below it
		return f.findItem(this) != null;
	}

}
