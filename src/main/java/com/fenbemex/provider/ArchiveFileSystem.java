/*
 * Presents a zip-style archive as a browsable and editable file system built on an ArchiveFile.
 * Incoming paths become entry paths through toRelativePath, lookups and listings scan the
 * archive's entries, and edits go through addFiles, addStream and removeEntries. The currentPath
 * field holds the archive password, and several methods reapply it through removeItem before
 * touching the archive. Edits need both the supported flag (the source path is on local or legacy
 * network storage) and the writable flag. Extraction streams each entry to a target provider
 * through ArchiveEntryStreamSource, and syncFolder builds a new archive from provider files,
 * walking folders recursively.
 */
package com.fenbemex.provider;

import android.text.TextUtils;

import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.PathUtils;
import app.util.StreamUtils;

import com.fenbemex.AppImpl;
import com.fenbemex.ProgressListener;
import com.fenbemex.dialog.ArchiveDialog.ArchiveSettings;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileinfo.StreamChunker;
import com.fenbemex.fileinfo.StreamChunker.StreamChunk;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.Storages;
import com.fenbemex.test.R;

import archive.ArchiveException;
import app.zip.ArchiveFile;
import zip.io.ArchiveOutputStream;
import zip.io.ArchiveWriter;
import zip.model.ArchiveEntry;
import zip.model.ArchiveOutputSettings;
import zip.model.ArchiveWriteOptions;
import zip.tools.ArchiveDateUtils;

import app.charset.Charsets;
import errors.FileExistsException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Pattern;

public final class ArchiveFileSystem extends AbstractFileSystem {
	/**
	 * Group 1 is the folder before the archive, group 2 its base name, group 3 the extension (any
	 * case) and group 4 the inner path. For example "/sd/b/novel.EPUB/ch1/a.html" gives "/sd/b",
	 * "novel", "EPUB" and "ch1/a.html", while a path ending at the archive name with no slash
	 * after it does not match.
	 */
	final static Pattern ARCHIVE_PATTERN = Pattern.compile("(.*?)/([^/]+)\\.(?i)(zip|mib|mtz|mil|mit|mia|pak|klwp|obb|mib0|apk|cbz|jar|epub|maff|acsm|hwt|opf)/(.*?)$");

	public ArchiveFile archive;
	private String currentPath;
	private boolean writable;
	private boolean supported;

	ArchiveFileSystem(boolean writable, String path, CloudService parent, String password) {
		this.writable = writable;
		this.supported = Storages.isLocalOrLegacyNetwork(path);
		final String ext = PathUtils.getFileExtension(path);
		// Only archives with a "zip" extension use the zip charset from the app settings, so a
		// ".jar" or ".apk" is read with the default charset.
		this.archive = new ArchiveFile(path, "zip".equalsIgnoreCase(ext) ? AppImpl.settings.getZipCharset() : Charsets.DEFAULT);
		this.archive.destFs = this;
		this.archive.srcFs = parent;
		// Stores the password in currentPath and hands it to the archive, so later
		// removeItem(currentPath) calls can reapply it.
		this.removeItem(password);
	}

	@Override
	public final void removeItem(final String authToken) {
		// A null or empty token is still stored, but setPassword is skipped, so the archive keeps
		// whatever password it already had.
		currentPath = authToken;
		if (!TextUtils.isEmpty(authToken))
			archive.setPassword(authToken.toCharArray());
	}

	@Override
	public final FileInfo getRootItem(final ProgressListener l) {
		// Rewrite: the archive is written anew, none of its entries left out.
		archive.removeEntries(new ArrayList<>(), l);
		// Returns the source provider's info for the archive file itself, not for an entry inside
		// it.
		return archive.srcFs.findInfo(archive.path);
	}

	@Override
	public final FileInfo findItem(String path, final ItemFilter f) {
		try {
			final String ePath = archive.toRelativePath(path);
			final Map<String, FileInfo> internal = new HashMap<String, FileInfo>();
			final Set<String> scannedInternal = new HashSet<String>();
			final Thread currentThread = Thread.currentThread();
			try {
				for (final ArchiveEntry e : archive.getEntries()) {
					// Checked on each entry so that a cancelled listing of a large archive stops
					// quickly and returns null.
					if (currentThread.isInterrupted()) {
						return null;
					}
					// The trailing slash stops the sibling "a/bc" from matching the folder "a/b".
					if (!e.path.startsWith(ePath + "/"))
						continue;
					final List<String> split = AppUtils.splitString(e.path, '/', ePath.length(), 2);
					final String name = split.get(0);
					FileInfo info = null;
					boolean add = true;
					// A single part means the entry sits directly in the listed folder; a
					// directory entry whose name is already in the map is not offered a second
					// time.
					if (split.size() == 1) {
						info = e.directory ? internal.get(name) : null;
						if (info == null) {
							info = FileInfo.create(this, null, e.directory);
							info.scanned = true;
							internal.put(name, info);
						} else {
							add = false;
						}
					} else {
						// deeper entry: count each direct child of the top folder once
						info = internal.get(name);
						// The first deeper entry under a name that has no folder yet creates a
						// folder for it, even if the archive has no directory entry of its own for
						// that folder, and starts its child count at 1.
						if (info == null) {
							info = FileInfo.create(this, null, true);
							info.scanned = true;
							internal.put(name, info);
							info.extraSize = 1;
							scannedInternal.add(name + "/" + split.get(1));
						} else if (e.path.startsWith(ePath + "/" + name + "/")) {
							final String key = name + "/" + split.get(1);
							if (!scannedInternal.contains(key)) {
								info.extraSize += 1;
								scannedInternal.add(key);
							}
							info = null;
							add = false;
						} else {
							info = null;
							add = false;
						}
					}
					if (info != null) {
						// setSize is given the entry's modification time converted to
						// milliseconds.
						info.setSize(ArchiveDateUtils.toMillis(e.modifiedTime));
						info.initQuery(this, path + "/" + name);
						if (!info.remote)
							info.extraSize = e.size;
						info.executable = e.executable;
						// When f.accept() is false the name test is skipped, and only entries
						// still marked add can be returned.
						if (!f.accept() || f.acceptName(info.getName(), info.remote)) {
							if (add && f.acceptItem(info)) {
								return info;
							}
						}
					}
				}
				return null;
			} catch (final ArchiveException e) {
				// Turns archive error codes 4 and 6 into localized messages, and turns a wrapped
				// interruption back into an InterruptedException.
				if (e.getCause() instanceof InterruptedException)
					throw new InterruptedException();
				if (e.code == 4)
					throw new Exception(ResourceHelper.getText(R.string.not_archive_file));
				else if (e.code == 6)
					throw new Exception(ResourceHelper.getText(R.string.corrupted_archive_file));
				else
					throw e;
			}
		} catch (final Throwable t) {
			// Passes any checked exception out unchanged even though the method declares none.
			throw sneakyThrow(t);
		}
	}

	@Override
	public final InputStream openStream(final FileInfo f, final long offset) {
		try {
			// Exact lookup (false flag); the password is reapplied just before the reader opens at
			// the given offset.
			final ArchiveEntry e = archive.findEntry(archive.toRelativePath(f.path), false);
			if (e != null) {
				removeItem(currentPath);
				return archive.getEntryReader(e, offset);
			}
		} catch (final Exception e) {
			// Lookup or read failures are only logged, so callers see null both for a missing
			// entry and for an error.
			DebugLog.logErrorText(PathUtils.describeError(e));
		}
		return null;
	}

	@Override
	public final InputStream openThumbnail(String path) {
		try {
			// Archives on unsupported storage never give thumbnails; any failure also yields null.
			if (!supported)
				return null;
			return openStream(FileInfo.create(this, path, false), 0);
		} catch (final Exception e) {
			return null;
		}
	}

	@Override
	public final FileInfo getAccountInfo() {
		return ArchiveFile.throwUnsupported();
	}

	@Override
	public final String getAuthToken() {
		return currentPath;
	}

	@Override
	public final String getDisplayName() {
		return archive.path;
	}

	@Override
	public final String getRootPath() {
		return archive.path;
	}

	@Override
	public final FileInfo getFileInfo(String path) {
		// Zip info is loaded before the lookup, which uses the true flag, unlike openStream's
		// exact lookup.
		archive.loadZipInfo();
		final ArchiveEntry e = archive.findEntry(archive.toRelativePath(path), true);
		if (e == null)
			return null;

		final FileInfo info = FileInfo.create(this, path, e.directory);
		info.setSize(ArchiveDateUtils.toMillis(e.modifiedTime));
		if (!info.remote)
			info.extraSize = e.size;
		info.executable = e.executable;
		return info;
	}

	@Override
	public final int getMaxParallelUploads() {
		// 64 << 10 is 65536.
		return 64 << 10;
	}

	@Override
	public final String getParentPath(String child) {
		return child;
	}

	@Override
	public final FileInfo createFolder(final FileInfo parent, String folderName) throws ArchiveException,
			FileExistsException {

		// The same supported-and-writable check guards every method that changes the archive.
		if (!supported || !writable)
			throw notSupported();

		removeItem(currentPath);
		// The new path is joined to the parent of parent.path, so it becomes a sibling of that
		// path.
		final String newDirectory = AppUtils.joinPath(AppUtils.getParentPath(parent.path), folderName);
		if (archive.findEntry(archive.toRelativePath(newDirectory), parent.remote) != null)
			throw new FileExistsException();

		final LinkedHashSet<FileInfo> list = new LinkedHashSet<FileInfo>();
		list.add(parent);

		// First adds parent to the archive under newDirectory, then removes the entries
		// collectMatches gathers for parent; the order matters because removing first would leave
		// nothing to add.
		archive.addFiles(list, archive.toRelativePath(parent.getParentPath()), new ProgressListener(), null, newDirectory);

		final ArrayList<FileInfo> result = new ArrayList<FileInfo>();
		FileOperations.collectMatches(this, parent, result, true, null);
		archive.removeEntries(result, null);

		return getFileInfo(newDirectory);
	}

	@Override
	public final boolean refreshItem(final FileInfo source, final int maxSize, final ProgressListener listener,
			final boolean rename) {
		if (!supported || !writable)
			throw notSupported();
		// A rename request changes nothing and returns false; any other call deletes source.
		if (rename)
			return false;
		final List<FileInfo> list = new ArrayList<FileInfo>();
		list.add(source);
		return deleteItems(list, listener);
	}

	@Override
	public final FileInfo fetchItemWithRetries(final String path, final ProgressListener listener,
			final int maxSize) throws ArchiveException, FileExistsException {

		if (!supported || !writable)
			throw notSupported();

		final String fetchPath = archive.toRelativePath(path);

		// Refuses to replace an existing entry.
		if (archive.findEntry(fetchPath, true) != null)
			throw new FileExistsException();

		FileInfo result = null;

		// A folder named after the current time in milliseconds keeps the temporary item apart
		// from others made earlier.
		final File tempDir = new File(AppUtils.getTempPath(), "" + System.currentTimeMillis());
		final File tempFile = new File(tempDir, PathUtils.getFileName(path));
		try {
			FileSystemProvider.makeDirectories(tempFile);
			final FileInfo systemDirFi = FileSystemProvider.toFileInfo(tempFile);
			final LinkedHashSet<FileInfo> set = new LinkedHashSet<FileInfo>();
			set.add(systemDirFi);
			// The empty temporary item is added to the archive under the parent of the target
			// entry path.
			archive.addFiles(set,
					AppUtils.getParentPath(fetchPath),
					new ProgressListener(),
					null,
					null);

			result = getFileInfo(path);
			if (result != null && listener != null) {
				listener.onProgressPath(result.path, true);
				listener.onProgressFi(result);
			}
		} finally {
			// The temporary item is removed whether or not the add succeeds.
			FileSystemProvider.deleteRecursive(tempFile);
		}
		return result;
	}

	@Override
	public final FileInfo renameItem(final FileInfo info, final String newFile,
			final ProgressListener listener) {
		throw notSupported();
	}

	@Override
	public final FileInfo uploadChunk(final StreamChunker data, final long streamSize,
			String target,
			final ProgressListener l, final Properties args, final boolean move) {

		if (!supported || !writable)
			throw notSupported();

		final String entryTarget = archive.toRelativePath(target);

		StreamChunk chunk = null;
		try {
			// replace an existing entry
			final ArchiveEntry currentEntry = archive.findEntry(entryTarget, false);
			// An existing entry at the target is removed first, so the upload replaces it.
			if (currentEntry != null) {
				final List<FileInfo> remove = new ArrayList<FileInfo>();
				remove.add(FileInfo.create(this, target, false));
				archive.removeEntries(remove, null);
			}

			// Only one chunk, sized to the whole stream, is read; its start and end bound what
			// addStream copies.
			chunk = data.nextChunk(streamSize);
			archive.addStream(chunk.stream, chunk.start, chunk.end, entryTarget, l);
			return getFileInfo(target);
		} finally {
			CommonUtils.closeQuietly(chunk);
		}
	}

	@Override
	public final void syncFolder(String targetPath,
			List<FileInfo> files,
			final ArchiveSettings settings,
			final ProgressListener progressListener) throws ArchiveException, IOException {
		OutputStream os = null;
		ArchiveWriter writer = null;
		try {
			// A split size above zero writes numbered volumes through ArchiveOutputStream;
			// otherwise the target's provider opens a single output stream.
			os = settings.splitSize > 0
					? new ArchiveOutputStream(targetPath, settings.splitSize, progressListener)
					: ArchiveResolver.resolveNoCreate(targetPath).openOutputStream(targetPath, false);

			archive.charset = Charsets.DEFAULT;
			writer = new ArchiveWriter(os, new ArchiveOutputSettings(archive.path, archive.charset));

			final ArchiveWriteOptions option = new ArchiveWriteOptions(settings.level);
			// With a password, encryption value 0 gives method 0 and aesStrength -1; any other
			// value gives method 99 and aesStrength 3.
			if (!TextUtils.isEmpty(settings.password)) {
				option.encrypt = true;
				option.method = settings.encryption != 0 ? 99 : 0;
				option.aesStrength = settings.encryption == 0 ? -1 : 3;
				option.password = settings.password.toCharArray();
			}

			for (final FileInfo file : files) {
				// Reset for each top-level item so it starts at the archive root, since writeTree
				// leaves its last prefix set.
				option.setPrefix(null);
				final CloudService system = file.provider;
				if (file.remote)
					writeTree(file, system, file.getName(), writer, option, progressListener);
				else
					writeEntry(file, system, writer, option, progressListener);
			}
			// finish must run before the writer is closed; on an exception the writer is closed
			// without it.
			writer.finish();
		} finally {
			CommonUtils.closeQuietly(writer);
		}
	}

	@Override
	public final void moveItems(final List<FileInfo> sources, final String target,
			final ProgressListener listener) throws ArchiveException {

		if (!supported || !writable)
			throw notSupported();

		final String entryTarget = archive.toRelativePath(target);
		// Moving into the archive is a plain add of the sources under the target entry path, with
		// no filter.
		extractTo(sources, entryTarget, listener, null);
	}

	public final void extractTo(List<FileInfo> sources,
			String entryTarget, final ProgressListener listener, Pattern filter) throws ArchiveException {
		archive.addFiles(new LinkedHashSet<FileInfo>(sources), entryTarget, listener, filter, null);
	}

	@Override
	public final boolean deleteItems(final List<FileInfo> sources, final ProgressListener l) {

		if (!supported || !writable)
			throw notSupported();

		removeItem(currentPath);
		final ArrayList<FileInfo> list = new ArrayList<FileInfo>();
		// collectAll expands the sources into the full list of items to remove.
		FileOperations.collectAll(this, sources, list);
		archive.removeEntries(list, l);
		// Returns true whenever no exception was thrown.
		return true;
	}

	// EXTRACT
	@Override
	public final boolean downloadFile(String entryTarget,
			final ProgressListener listener,
			boolean recursive,
			final boolean shouldOverwrite,
			final int maxSize) {
		try {
			try {
				removeItem(currentPath);
				final List<String> nestedArchive = new ArrayList<String>();
				final Collection<ArchiveEntry> entries = archive.getEntries();
				final long compressedSize = archive.info.size;
				final CloudService targetSystem = ArchiveResolver.resolveNoCreate(entryTarget);
				final Properties metaProperties = new Properties();
				for (final ArchiveEntry entry : entries) {
					// Entries with a ".." segment are skipped so nothing is written outside
					// entryTarget.
					if (!isContainedEntryPath(entry.path)) {
						continue;
					}
					// entryTarget is joined by plain concatenation, so it must end with a
					// separator: "/sd/out/" plus "a/b.txt" gives "/sd/out/a/b.txt".
					String mutatedPath = entryTarget + entry.path;
					if (listener != null) {
						mutatedPath = listener.onProgressPath(mutatedPath, entry.directory,
								ArchiveDateUtils.toMillis(entry.modifiedTime), entry.size);
					}

					// A listener can skip an entry by returning null or an empty path.
					if (!TextUtils.isEmpty(mutatedPath)) {
						FileInfo t = null;
						// With shouldOverwrite an existing target of equal size is kept as it is:
						// an entry of 100 bytes skips a 100-byte file but rewrites a 90-byte one.
						if (shouldOverwrite) {
							t = targetSystem.getFileInfo(mutatedPath);
							if (t != null && t.extraSize != entry.size) {
								t = null;
							}
						}

						if (t == null) {
							if (entry.directory) {
								t = targetSystem.importFile(mutatedPath, listener);
							} else {
								targetSystem.importFile(AppUtils.getParentPath(mutatedPath), listener);
								metaProperties.setProperty("modified",
										ArchiveDateUtils.toMillis(entry.modifiedTime) + "");
								final StreamChunker source = StreamChunker
										.of(new ArchiveEntryStreamSource(this, entry));
								// Progress reports use the archive's size as the total for every
								// file, not the entry's own size.
								final long size = compressedSize;
								t = targetSystem.uploadFile(source, mutatedPath, new ProgressListener() {

									@Override
									public void onProgress(long prog, long total) throws InterruptedException {
										if (listener != null)
											listener.onProgress(prog, size);
									}
								}, metaProperties);

								// With a positive maxSize, extraction stops after the first file
								// written.
								if (maxSize > 0) {
									break;
								}
							}
							// With recursive set, written files ending in "zip" are queued and,
							// after the main loop, copied to their path without the extension.
							if (recursive && t != null && "zip".equalsIgnoreCase(t.extension)) {
								nestedArchive.add(t.path);
							}
						}
						if (listener != null)
							listener.onProgressFi(t);
					}
				}
				if (nestedArchive.size() > 0) {
					for (final String particular : nestedArchive) {
						try {
							((DebugLog) null).logDebugFormat("Explorer", "EXTRACT", particular);
							FileOperations.copyFile(particular, AppUtils.stripExtension(particular), maxSize);
						} catch (final Throwable t) {
							((DebugLog) null).logErrorFormat("Explorer", "RECURSIVE", PathUtils.describeError(t));
						}
					}
				}
				return true;
			} catch (final Exception e) {
				if (e.getCause() instanceof InterruptedException)
					throw new InterruptedException();
				// Same error translation as findItem.
				if (e instanceof ArchiveException && ((ArchiveException) e).code == 4)
					throw new Exception(ResourceHelper.getText(R.string.not_archive_file));
				else if (e instanceof ArchiveException && ((ArchiveException) e).code == 6)
					throw new Exception(ResourceHelper.getText(R.string.corrupted_archive_file));
				else
					throw e;
			}
		} catch (final Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Extracts every entry to where the listener's onProgressPath puts it (given the archive's
	 * path followed by the entry's), telling it of each one written through onProgressDone.
	 */
	public final boolean extractAll(final String path, final ProgressListener listener) {
		// Passes recursive false, shouldOverwrite false and maxSize 0, so every contained entry is
		// written and the loop never stops early.
		return downloadFile(path, new ProgressListener() {
			@Override
			public String onProgressPath(String entryPath, boolean directory, long size, long extraSize) throws InterruptedException {
				return listener.onProgressPath(entryPath, directory, size, extraSize);
			}

			@Override
			public void onProgressFi(FileInfo item) {
				if (item != null) {
					listener.onProgressDone(item.path, item.remote);
				}
			}
		}, false, false, 0);
	}

	@Override
	public final boolean exists(final String path) {
		// For the archive's own path this is true only when its zip info loads and its central
		// directory is marked encrypted; for an entry it is true only when the entry exists and is
		// marked executable.
		if (archive.path.equals(path)) {
			removeItem(currentPath);
			return archive.loadZipInfo() && archive.info.central.encrypted;
		} else {
			final ArchiveEntry entry = archive.findEntry(archive.toRelativePath(path), false);
			return entry != null && entry.executable;
		}
	}

	private void writeTree(final FileInfo file,
			final CloudService system,
			final String prefix,
			final ArchiveWriter writer,
			final ArchiveWriteOptions options,
			final ProgressListener listener) {
		if (listener != null) {
			listener.onProgressPath(file.path, file.remote);
		}
		// The folder is first written as an entry with no data, then its children are visited.
		writer.startEntry(file, options);
		writer.closeEntry();
		if (listener != null) {
			listener.onProgressDone(file.path, file.remote);
		}
		// findItem serves only as a walk here: acceptItem writes each child and returns false, so
		// the search visits every child and never stops early.
		system.findItem(file.path, new ItemFilter() {

			@Override
			public final boolean acceptItem(final FileInfo f) {
				// Items with a non-empty aliasPath are left out of the archive.
				if (f.aliasPath.length() > 0) {
					return false;
				}
				// Set again for each child because a nested writeTree call leaves its own deeper
				// prefix in place; "docs" gives "docs/" and its folder "img" gives "docs/img/".
				options.setPrefix(prefix + "/");
				if (f.remote) {
					writeTree(f, system, prefix + "/" + f.getName(), writer, options, listener);
				} else {
					writeEntry(f, system, writer, options, listener);
				}
				return false;
			}
		});
	}

	private static void writeEntry(final FileInfo file,
			final CloudService system,
			final ArchiveWriter writer,
			final ArchiveWriteOptions options,
			final ProgressListener listener) {
		if (listener != null) {
			listener.onProgressPath(file.path, file.remote);
		}
		writer.startEntry(file, options);
		InputStream is = null;
		try {
			is = system.openStream(file, 0);
			// Copies up to file.extraSize bytes from the provider stream into the open entry.
			StreamUtils.copyStream(is, writer, 0, file.extraSize, file.getProviderType(), listener, false);
		} finally {
			// The entry is closed even when the copy fails, and a failure while closing is ignored
			// so that the copy's own exception is the one that surfaces.
			try {
				writer.closeEntry();
			} catch (final Throwable e) {
			}
			CommonUtils.closeQuietly(is);
		}
		if (listener != null) {
			listener.onProgressDone(file.path, file.remote);
		}
	}

	final StreamChunk createStreamHandle(final ArchiveEntry e) {
		try {
			// Opens the entry from its first byte with its full size and modification time; any
			// failure yields null.
			return StreamChunker.newChunk(archive.getEntryReader(e, 0), e.size,
					ArchiveDateUtils.toMillis(e.modifiedTime));
		} catch (final Exception e1) {
		}
		return null;
	}

	private static boolean isContainedEntryPath(final String entryPath) {
		if (entryPath == null)
			return false;
		// Splits on both slash and backslash, so "a/../b" and "a\..\b" are rejected while "a/..b"
		// is kept; null is rejected.
		for (final String segment : entryPath.split("[/\\\\]")) {
			if ("..".equals(segment))
				return false;
		}
		return true;
	}

	// rethrows checked exceptions without declaring them
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		// T is inferred as RuntimeException at each call, so checked exceptions need no throws
		// clause, and the "throw sneakyThrow(t)" form tells the compiler the method ends there.
		throw (T) thrown;
	}
}
