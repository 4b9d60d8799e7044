package app.zip;

import com.fenbemex.fileinfo.FileInfo;

import java.io.InputStream;

/**
 * Opens the archive's own file, or one of its volumes, at an offset through the file system that
 * holds it; null when it can't be opened.
 */
final class DefaultStreamSource implements ArchiveFile.StreamSource {
	private final ArchiveFile archive;

	DefaultStreamSource(ArchiveFile archive) {
		this.archive = archive;
	}

	@Override
	public InputStream open(long offset, String path) {
		FileInfo file = archive.cachedFiles.get(path);
		if (file == null) {
			file = FileInfo.create(archive.srcFs, path, false);
		}
		return file.openStream(offset);
	}
}
