/*
 * Adapts an ItemFilter to the Smb2 find callback: each raw entry array the addon reports is turned
 * into a FileInfo under path, and the filter's verdict is returned.
 */
package com.fenbemex.provider;

import com.fenbemex.addons.Smb2;

final class SmbFindListener implements Smb2.SmbListener {

	private final SmbFileSystem fileSystem;
	private final CloudService.ItemFilter listener;
	private final String path;

	SmbFindListener(SmbFileSystem fileSystem, CloudService.ItemFilter listener, String path) {
		this.fileSystem = fileSystem;
		this.listener = listener;
		this.path = path;
	}

	@Override
	public boolean onFind(Object[] fi) {
		return listener.acceptItem(fileSystem.createFileInfo(path, fi));
	}

}
