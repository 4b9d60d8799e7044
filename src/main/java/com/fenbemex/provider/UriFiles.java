package com.fenbemex.provider;

import com.fenbemex.fileinfo.FileInfo;

/**
 * Items for URIs handed in from outside, kept exactly as given.
 */
public final class UriFiles {

	private UriFiles() {
	}

	/**
	 * The item of uri on the file system serving it, with its name and size where that file
	 * system knows them.
	 */
	public static FileInfo fromUri(String uri) {
		final CloudService fs = ArchiveResolver.resolveNoCreate(uri);
		final FileInfo fi = fs.getItemMetadata(uri);
		return fi != null ? fi : FileInfo.create(fs, uri, false);
	}
}
