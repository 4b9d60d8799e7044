/*
 * Edits an existing ZIP archive in place. It appends entries from files or from a stream, and
 * removes entries by copying the kept byte ranges into a temporary archive that then replaces the
 * original. Every public operation first calls loadZipInfo, which fills cachedFiles with the
 * archive and any numbered split parts, parses it once and keeps the result in info for later
 * calls. Appending writers start at info.eocd.centralOffset. Split archives are refused for both
 * adding and removing, and several public methods rethrow checked exceptions unchecked through
 * sneakyThrow.
 */
package app.zip;

import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.PathUtils;
import app.util.StreamUtils;
import app.util.UriUtils;

import zip.io.ArchiveOutputStream;
import zip.io.ArchiveWriter;
import zip.io.EntryStream;
import zip.model.ArchiveEntry;
import zip.model.ArchiveOutputSettings;
import zip.model.ArchiveWriteOptions;
import zip.model.EndOfCentralDir;
import zip.tools.ArchiveDateUtils;

import android.text.TextUtils;

import com.fenbemex.AppImpl;
import com.fenbemex.ProgressListener;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileio.MiRandomAccessFile;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.provider.AbstractFileSystem;
import com.fenbemex.provider.CloudService;
import com.fenbemex.provider.CloudService.ItemFilter;
import com.fenbemex.provider.ContentUriFileSystem;
import com.fenbemex.provider.FileOperations;
import com.fenbemex.provider.LocalCloudService;
import com.fenbemex.resources.Storages;
import com.fenbemex.resources.TaskTypes.ExistsResult;

import archive.ArchiveException;
import errors.FileExistsException;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * One instance serves one archive path. srcFs and destFs are public fields read by loadZipInfo and
 * the editing methods, so they should be assigned before the first call that loads info.
 */
public final class ArchiveFile {

	public static boolean enabled = true;

	/**
	 * Uses the entry's recorded offset.
	 * removeEntries uses this value as the start of an entry's byte range.
	 */
	private static long getOffset(ArchiveEntry entry) {
		return entry.offset;
	}

	/**
	 * Walks the central directory in stored order and returns the first non-directory entry. It
	 * returns null when the list is null or holds only directories. addStream and addFiles use
	 * this entry to pick the method and encryption settings for new entries.
	 */
	private static ArchiveEntry findFirstFileEntry(
			ArchiveOutputSettings writeInfo) {
		if (writeInfo.central.entries != null) {
			for (ArchiveEntry entry : writeInfo.central.entries) {
				if (!entry.directory) {
					return entry;
				}
			}
		}
		return null;
	}

	/**
	 * Copies the bytes from start up to, but not including, end. Negative offsets or a reversed
	 * range throw, and an empty range copies nothing.
	 */
	private static void copyRange(MiRandomAccessFile source, OutputStream dest, long start, long end) throws ArchiveException {
        if (start < 0 || end < 0) {
            throw new ArchiveException("Invalid offset for start and end of local file. Cannot remove file.");
        } else if (start > end) {
            throw new ArchiveException("Start offset is greater than end offset. Cannot copy file.");
        } else if (start == end) {
            return;
        }

        try {
            source.seek(start);
            long len = end - start;
            // The buffer is capped at 256 KiB, and a smaller range gets a buffer of exactly its
            // size. For example, a 1000-byte range reads through a 1000-byte buffer.
            byte[] buf = len < 256 * 1024 ? new byte[(int) len] : new byte[256 * 1024];
            long count = 0;
            int read;

            while ((read = source.read(buf)) != -1) {
                dest.write(buf, 0, read);

                count += read;
                if(count == len) {
                	break;
                }
                // This shrinks the last buffer so no read goes past end. For example, with len
                // 614400, after two full reads count is 524288, and 524288 + 262144 > 614400, so
                // buf becomes 90112 bytes and the third read completes the range.
                if (count + buf.length > len) {
					buf = new byte[(int) (len - count)];
				}
            }
        } catch (Exception ex) {
            // Any seek, read or write failure reaches callers as an ArchiveException.
            throw new ArchiveException(ex);
        }
    }


	/**
	 * Drops the first character, the leading slash, and adds a trailing "/" for directories, so
	 * "/docs/a" as a directory becomes "docs/a/". An empty path throws.
	 */
	private static String toEntryName(String path, boolean dir) {
		path = path.substring(1);
		return (dir) ? path + "/" : path;
	}

	/**
	 * The return type lets callers use this in expression position, but the body throws the
	 * exception built by notSupported.
	 */
	public static FileInfo throwUnsupported() {
		throw AbstractFileSystem.notSupported();
	}

	/**
	 * destFs builds the FileInfo objects for entries, for the temporary copy and for existing
	 * targets. srcFs decides how loadZipInfo measures the archive and is where the rewritten
	 * archive replaces the original.
	 */
	public CloudService destFs, srcFs;

	/**
	 * Passed to ArchiveLoader.load. A null constructor argument leaves this field unassigned.
	 */
	public Charset charset;

	public String path;

	/**
	 * Stays null until loadZipInfo succeeds. removeEntries sets it back to null after a failure or
	 * cancellation, so the next call parses the file again.
	 */
	public ArchiveOutputSettings info;

	private final StreamSource streamProvider;
	/**
	 * Keyed by resolved path. The archive itself is stored under path, and the split parts found
	 * by the directory scan are stored next to it.
	 */
	final Map<String, FileInfo> cachedFiles = new HashMap<String, FileInfo>();

	public ArchiveFile(String path, Charset charset) {
		this.streamProvider = new DefaultStreamSource(this);
		this.path = path;
		if (charset != null) {
			this.charset = charset;
		}
	}

	/**
	 * Changes the options only when the central directory is flagged encrypted. With a password,
	 * the new entry is encrypted and copies the reference entry's method only when it is 99, which
	 * also sets aesStrength 3; any other method becomes 0. Without a password, the method is set
	 * to -1.
	 */
	private ArchiveWriteOptions applyPassword(ArchiveEntry entry, ArchiveWriteOptions options) {
		if (this.info.central.encrypted) {
			final char[] pass = this.info.password;
			if (pass != null) {
				options.encrypt = true;
				int mb = (entry != null) ? entry.method : 0;
				// 99 marks AES encrypted entries
				if (mb != 99) {
					mb = 0;
				} else {
					options.aesStrength = 3;
				}
				options.method = mb;
				options.password = pass;
			} else {
				options.method = -1;
			}
		}
		return options;
	}
	/**
	 * Requires a listener. It rejects two items with the same fileName, and asks the listener
	 * about each item that already exists under inPath. An empty result.path drops the item from
	 * the set. A result of 2 queues the existing entry and its contents for removal. Every
	 * failure, including a missing listener, is wrapped with the CHECK_EXISTS message.
	 */
	private LinkedHashSet<FileInfo> resolveConflicts(
			LinkedHashSet<FileInfo> paths, String inPath, ProgressListener listener)
					throws ArchiveException {
		try {
			if (listener == null) {
				throw new IllegalStateException();
			}

			List<FileInfo> toRemove = new ArrayList<FileInfo>();
			Set<String> names = new HashSet<String>();
			Iterator<FileInfo> iterator = paths.iterator();

			while (iterator.hasNext()) {
				final FileInfo path = iterator.next();
				if (names.contains(path.fileName)) {
					throw new ArchiveException("Files have the same name '" + path.fileName + "'");
				}
				names.add(path.fileName);

				String trimmedPath = AppUtils.joinPath(inPath, path.getName());
				String fullPath = AppUtils.joinPath(this.path, trimmedPath);
				ArchiveEntry entry = findEntry(trimmedPath, path.remote);
				if (entry == null) {
					continue;
				}

				ExistsResult result = new ExistsResult();
				int res = listener.onFileExists(path, fullPath, result);

				if (TextUtils.isEmpty(result.path)) {
					iterator.remove();
				} else if (res == 2) {
					FileInfo existingFile = FileInfo.create(this.destFs, fullPath, path.remote);
					FileOperations.collectMatches(ArchiveResolver.resolve(existingFile.path, true), existingFile, toRemove, true, null);
				}
			}

			// Collected entries are removed in one call, so the archive is rewritten at most once.
			if (toRemove.size() > 0) {
				removeEntries(toRemove, null);
			}
		} catch (Exception ex) {
			throw new ArchiveException("CHECK_EXISTS", ex);
		}
		return paths;
	}

	/**
	 * Each kept entry's local data runs from its offset to the next listed entry's offset, or to
	 * the directory start for the last one, so entries must be listed in file order. The method
	 * returns the new central directory offset, or -1 on cancellation.
	 */
	public final long removeEntries(List<FileInfo> entriesToRemove, ProgressListener listener) {
		try {
			if (!loadZipInfo()) {
				throw new ArchiveException("Zip Info null!");
			}

			if (info.split) {
				throw new ArchiveException("Cannot remove entries from split archive.");
			}

			// Archives outside the known storages are rebuilt in the cache directory. Others are
			// rebuilt next to the original, under its path with a nanoTime suffix.
			boolean srcEmulated = AppImpl.storage.isOutsideStorages(this.path, false);

			FileInfo srcFile = null;
			ArchiveOutputStream out = null;
			MiRandomAccessFile original = null;

			try {
				long centralOffset = this.info.eocd.centralOffset;
				// When a footer is present, its endOffset marks the end of the last entry instead
				// of the directory offset.
				if (this.info.hasFooter && this.info.footer != null) {
					centralOffset = this.info.footer.endOffset;
				}

				String destPath = srcEmulated ? AppUtils.fileInCacheDir(String.valueOf(System
						.nanoTime())).getPath() : this.path + System.nanoTime();

				srcFile = FileInfo.create(destFs, destPath, false);

				out = new ArchiveOutputStream(srcFile.path);
				original = new MiRandomAccessFile(this.path, "r");

				List<ArchiveEntry> toRemove = new ArrayList<ArchiveEntry>();
				Thread thread = Thread.currentThread();
				int i = -1;
				for (ArchiveEntry e : this.info.central.entries) {
					i++;
					// Membership uses FileInfo equality against the caller's list, built from the
					// archive path plus the entry name.
					FileInfo entryFile = FileInfo.create(this.destFs, this.path + e.name, e.directory);
					// Archived file is specified
					if (entriesToRemove.contains(entryFile)) {
						toRemove.add(e);

						if (listener != null)
							listener.onProgressPath(this.path + e.name, e.directory);
						if (listener != null)
							listener.onProgress(1, 0);

						continue;
					}

					long start = getOffset(e);
					long end;
					if (i + 1 >= this.info.central.entries.size()) {
						end = centralOffset;
					} else {
						ArchiveEntry e2 = this.info.central.entries.get(i + 1);
						end = getOffset(e2);
					}
					// The offset is updated in memory before copying, so the central directory
					// written later points into the new file.
					e.offset = out.file.getFilePointer();

					copyRange(original, out, start, end);
					if (thread.isInterrupted()) {
						// Cancelled: the original archive stays untouched
						this.info = null;
						CommonUtils.closeQuietly(out);
						srcFile.delete();
						return -1L;
					}

					if (thread.isInterrupted()) {
						throw new Exception();
					}
					if (listener != null) {
						listener.onProgress(0, 0);
					}
				}
				// Removal waits until after the loop because the loop reads the next entry's
				// offset by index.
				this.info.central.entries.removeAll(toRemove);
				// The new central directory starts right after the last copied byte, and both
				// entry counts follow the reduced list.
				this.info.eocd.centralOffset = out.file.getFilePointer();
				this.info.eocd.entriesOnDisk = this.info.central.entries.size();
				this.info.eocd.totalEntries = this.info.central.entries
						.size();
				new CentralDirWriter().write(this.info, out);
			} catch (Exception ex) {
				// The kept entries' offsets were already changed in memory, so the cached info is
				// dropped instead of reused.
				this.info = null;
				if (srcFile != null) {
					srcFile.delete();
				}
				throw ex;
			} finally {
				CommonUtils.closeQuietly(original);
				CommonUtils.closeQuietly(out);
			}
			// info is still set at this point, so this confirms it is loaded without reading the
			// file again.
			if (!loadZipInfo()) {
				throw new ArchiveException("Zip Info null!");
			}

			FileInfo destFile = FileInfo.create(this.srcFs, this.path, false);

			// The original file is deleted before the rewritten copy is moved into its place.
			if (!destFile.delete()) {
				throw new ArchiveException("Couldn't delete old zip file");
			}

			FileInfo outFile = null;
			try {
				// The two branches place the temporary file under the original path. An exception
				// here is swallowed and reported through the null check below.
				outFile = srcEmulated ? this.srcFs.renameItem(
						srcFile, destFile.path, null) : this.srcFs
						.createFolder(srcFile, destFile.getName());
			} catch (Exception e) {
			}
			if (outFile == null) {
				throw new ArchiveException("Couldn't rename modified zip file");
			}

			return this.info.eocd.centralOffset;
		} catch (Throwable t) {
			// Checked exceptions leave this method unchanged even though it declares none.
			throw sneakyThrow(t);
		}
	}

	public final EntryStream getEntryReader(ArchiveEntry entry, long limit) throws ArchiveException {
		if (!loadZipInfo()) {
			throw new ArchiveException("Zip Info null!");
		}

		// The reader shares streamProvider, so split parts are opened through the same source used
		// while loading.
		EntryReader reader = new EntryReader(this.info, entry, streamProvider);
		return reader.read(limit);
	}

	/**
	 * Scans every entry without stopping early, so when names repeat the last exact match wins.
	 * For directory lookups with no exact entry, any entry inside entryName produces a synthesized
	 * entry flagged generated. An interrupt stops the scan and returns what was found so far.
	 */
	public final ArchiveEntry findEntry(String entryName, boolean dir) {
		ArchiveEntry foundFile = null;
		boolean dirEntryNotFound = true;

		if (!loadZipInfo()) {
			throw new NullPointerException("Zip Info null!");
		}

		Thread th = Thread.currentThread();
		for (ArchiveEntry entry : this.info.central.entries) {
			if(th.isInterrupted()) {
				break;
			}
			if (dirEntryNotFound && dir && Storages.isPathInside(entry.name, entryName)) {
				dirEntryNotFound = false;
			}

			if (entry.name.equals(entryName)) {
				foundFile = entry;
			}
		}

		// The folder has no own entry but contains entries: use a generated one
		if (!dirEntryNotFound && foundFile == null) {
			foundFile = new ArchiveEntry();
			foundFile.setName(CommonUtils.toBytes(entryName, this.info.charset), entryName);
			foundFile.directory = true;
			foundFile.generated = true;
		}

		return foundFile;
	}

	/**
	 * Cuts the archive path off the front, so with path "/sd/x.zip" the name "/sd/x.zip/dir/f"
	 * becomes "/dir/f". The name must start with path.
	 */
	public final String toRelativePath(String name) {
		return name.substring(this.path.length());
	}

	public final List<ArchiveEntry> getEntries() throws ArchiveException {
		if (!loadZipInfo()) {
			throw sneakyThrow(new ArchiveException("Error reading zip info!", 6));
		}
		// Returns the list held in info, so changes to it affect later operations on this archive.
		return info.central.entries;
	}

	/**
	 * Appends one entry read from data, named by entryPath without its first character.
	 * expectedSize only feeds progress, and size becomes the entry's total size. The stream is
	 * closed on every exit.
	 */
	public final void addStream(InputStream data, long expectedSize, long size,
			String entryPath, ProgressListener l) {
		try {
			if (data == null) {
				throw new ArchiveException();
			}

			if (!loadZipInfo()) {
				throw new ArchiveException("Zip Info null!");
			}

			if (this.info.split) {
				throw new ArchiveException("It's a splitted archive.");
			}

			if (this.info.eocd == null) {
				throw new ArchiveException("Invalid end of central directory!");
			}

			ArchiveWriter writer = null;
			try {
				ArchiveEntry firstEntry = findFirstFileEntry(this.info);
				// There are three cases. An archive with no file entries gets 5, a first file
				// entry with non-zero attributes gets 5, and one with zero attributes gets 0.
				int newEntryMethod = firstEntry == null ? 5 : (firstEntry.attributes != 0) ? 5 : 0;
				ArchiveWriteOptions options = applyPassword(firstEntry, new ArchiveWriteOptions(newEntryMethod));
				options.recordPath = true;
				options.basePath = entryPath.substring(1);
				options.totalSize = size;

				ArchiveOutputStream archiveOut = new ArchiveOutputStream(this.path, this.info.writeStart, l);
				// Writing starts at the old central directory offset.
				archiveOut.start(this.info.eocd.centralOffset);
				writer = new ArchiveWriter(archiveOut, this.info);

				// No source file is given, so recordPath and basePath supply the entry name.
				writer.startEntry(null, options);
				byte[] buf = new byte[256 * 1024];
				int read;
				while ((read = data.read(buf)) != -1) {
					writer.write(buf, 0, read);
					if (l != null) {
						l.onProgress(read, expectedSize);
					}
				}

				// closeEntry must come before finish, and the writer is closed only after both.
				writer.closeEntry();
				writer.finish();
			} catch (ArchiveException ex) {
				throw ex;
			} catch (Exception ex) {
				throw new ArchiveException(ex);
			} finally {
				CommonUtils.closeQuietly(writer);
				CommonUtils.closeQuietly(data);
			}
		} catch (Throwable t) {
			throw sneakyThrow(t);
		}
	}

	/**
	 * Adds each item, with folder contents, under inPath. An empty prefix first runs conflict
	 * resolution, while a non-empty prefix renames each item to that path instead. A null listener
	 * ends the call with a FileExistsException, which the catch blocks log and rethrow.
	 */
	public final void addFiles(LinkedHashSet<FileInfo> files, String inPath, ProgressListener listener,
			Pattern ignorePatt, String prefix) throws ArchiveException {
		if (!loadZipInfo()) {
			throw new ArchiveException("Zip Info null!");
		}

		if (this.info.split) {
			throw new ArchiveException("Is split archive");
		}

		if (TextUtils.isEmpty(prefix)) {
			files = resolveConflicts(files, inPath, listener);
		}

		ArchiveEntry firstEntry = findFirstFileEntry(this.info);
		int newEntryMethod = firstEntry == null ? 5 : (firstEntry.attributes != 0) ? 5 : 0;
		ArchiveWriteOptions options = applyPassword(firstEntry, new ArchiveWriteOptions(newEntryMethod));
		// For example, "/docs" becomes the base path "docs/", while an empty inPath or "/" keeps
		// entries at the root.
		if (!TextUtils.isEmpty(inPath) && !"/".equals(inPath)) {
			String inPath2 = (inPath.startsWith("/") ? inPath.substring(1) : inPath) + "/";
			options.setBasePath(inPath2);
		}

		if (this.info.eocd == null) {
			// Archives without an end record get a fresh one, so the writer has a record to start
			// from and update.
			EndOfCentralDir eocd = new EndOfCentralDir();
			eocd.signature = ArchiveLoader.EOCD;
			this.info.eocd = eocd;
		}

		ArchiveWriter writer = null;
		try {
			if (listener != null) {
				ArchiveOutputStream archiveOut = new ArchiveOutputStream(this.path, this.info.writeStart, listener);
				archiveOut.start(this.info.eocd.centralOffset);
				writer = new ArchiveWriter(archiveOut, this.info);
				Thread th = Thread.currentThread();
				for (FileInfo srcFile : files) {
					String destFull = AppUtils.joinPath(inPath, srcFile.getName());
					String destNew = AppUtils.joinPath(this.path, destFull);
					// This is how much of each collected path is cut off. A parent "/sd/pics"
					// gives 9, so names start below that folder.
					options.prefixLength = ((srcFile.getParentPath() + "/")
							.length());
					// The rename from the previous item is cleared, so only a rename chosen for
					// this item applies.
					options.setPrefix(0, null);

					List<FileInfo> collected = new ArrayList<FileInfo>();
					// Gathers the item itself and, for folders, everything below it, in one flat
					// list.
					FileOperations.collectMatches(ArchiveResolver.resolve(srcFile.path, true), srcFile, collected, true, null);
					boolean toPrefix = !TextUtils.isEmpty(prefix);
					ArchiveEntry file;
					if(toPrefix) {
						String src = toEntryName(destFull, srcFile.remote);
						String rel = toRelativePath(prefix);
						String dest = toEntryName(rel, srcFile.remote);
						options.setPrefix(src.length(), dest);
						destNew = prefix;
					} else {
						file = findEntry(destFull, srcFile.remote);
						if (file != null) {
							ExistsResult result = new ExistsResult();
							// The listener returns the target path. An empty path skips the item
							// and reports it done. A rename maps the old top-level name to the new
							// one, and a result of 2 aborts with FileExistsException.
							int res = listener.onFileExists(srcFile, destNew, result);
							destNew = result.path;
							if (TextUtils.isEmpty(destNew)) {
								listener.onProgressDone(AppUtils.joinPath(this.path, destFull), srcFile.remote);
								continue;
							}
							String src = toEntryName(destFull, srcFile.remote);
							String rel = toRelativePath(destNew);
							String dest = toEntryName(rel, srcFile.remote);
							options.setPrefix(src.length(), dest);
							if (res == 2) {
								throw new FileExistsException();
							}
						}
					}
					// onProgressDone is reported once per top-level item, after its first
					// collected entry is written.
					boolean firstFile = true;
					Iterator<FileInfo> iterator = collected.iterator();
					while (iterator.hasNext()) {
						FileInfo collectedFile = iterator.next();
						if (th.isInterrupted()) {
							break;
						}
						if (listener != null) {
							listener.onProgressPath(collectedFile.path, collectedFile.remote);
						}
						// remote is the flag passed as the directory argument elsewhere here. Only
						// such items are matched against ignorePatt, and their contents are still
						// in the flat list, so they are tested on their own.
						if (collectedFile.remote) {
							if (ignorePatt != null) {
								if (!ignorePatt.matcher(collectedFile.getName()).matches()) {
									DebugLog.logErrorTag("ZipManager", "Ignored > "
											+ collectedFile.path);
									// A folder that does not match is skipped
									continue;
								}
							}
						}
						// Each file gets its own copy, so a CRC or level set for one file never
						// carries over to the next.
						ArchiveWriteOptions fileOptions = (ArchiveWriteOptions) options.clone();
						if (!collectedFile.remote) {
							// Encrypted entries with method 0 have their CRC computed up front by
							// reading the file. The thread is passed along so the read can observe
							// interruption.
							if(fileOptions.encrypt && fileOptions.method == 0) {
								fileOptions.crc = (int) ArchiveDateUtils.computeCrc(collectedFile, th);
							}
							
							// Empty files are given level 0.
							if (collectedFile.extraSize == 0L) {
								fileOptions.level = 0;
							}
						}
						InputStream is = null;
						try {
							// Directory items get only an entry header, and no data is copied for
							// them.
							writer.startEntry(collectedFile, fileOptions);
							if (!collectedFile.remote) {
								is = collectedFile.openStream(0L);
								StreamUtils.copyWithProgress(is, writer,
										0L, collectedFile.extraSize,
										collectedFile.getProviderType(), listener, false);
							}
						} finally {
							// The entry is always closed, and the input stream released even when
							// closing the entry fails; that failure ends the archive like a write error.
							try {
								writer.closeEntry();
							} finally {
								CommonUtils.closeQuietly(is);
							}
						}

						if (firstFile && listener != null) {
							firstFile = false;
							listener.onProgressDone(
									destNew, srcFile.remote);
						}
					}

					if (th.isInterrupted()) {
						return;
					}
				}

			} else {
				throw new FileExistsException();
			}
		} catch (ArchiveException e) {
			// ArchiveExceptions pass through unchanged, and anything else is wrapped before the
			// finally block finishes the writer.
			DebugLog.logErrorThrowable("ZipManager", "ZIP_FINISH1", e);
			throw e;
		} catch (Throwable e) {
			DebugLog.logErrorThrowable("ZipManager", "ZIP_FINISH2", e);
			throw new ArchiveException(e);
		} finally {
			// finish runs on every exit once the writer exists, including interruption. An error
			// from finish replaces any earlier exception.
			if (writer != null) {
				try {
					writer.finish();
					CommonUtils.closeQuietly(writer);
				} catch (ArchiveException e2) {
					DebugLog.logErrorThrowable("ZipManager", "ZIP_FINISH3", e2);
					throw e2;
				}
			}
		}
	}

	/**
	 * This does nothing when the archive cannot be loaded. applyPassword reads this password when
	 * new entries are added.
	 */
	public final void setPassword(char[] passwd) {
		if (!loadZipInfo()) {
			return;
		}
		info.password = passwd;
	}

	/**
	 * A parsed info with a central directory is reused. Otherwise the archive size is found one of
	 * three ways: through the content provider, the HTTP content length, or a scan of the parent
	 * directory. Any Throwable is logged and turned into false.
	 */
	public final boolean loadZipInfo() {
		boolean loaded = info != null && this.info.central != null;
		if (loaded) {
			return true;
		}
		try {
			if (this.srcFs instanceof ContentUriFileSystem) {
				FileInfo fileInfo = FileInfo.create(this.srcFs, this.path, false);
				fileInfo.extraSize = ContentUriFileSystem.prepareFile(this.path);
				this.cachedFiles.put(this.path, fileInfo);
			} else if (this.srcFs instanceof LocalCloudService) {
				FileInfo fileInfo = FileInfo.create(this.srcFs, this.path, false);
				String url = this.path;
				URLConnection conn = new URL(UriUtils.toUrl(url)).openConnection();
				conn.connect();
				// getContentLength is -1 when the length is unknown, and the size check below then
				// rejects the archive.
				fileInfo.extraSize = conn.getContentLength();
				this.cachedFiles.put(this.path, fileInfo);
			} else {
				String fileName = PathUtils.getFileName(this.path);
				final String pathOnly = AppUtils.stripExtension(fileName).toLowerCase();
				String parentPath = AppUtils.getParentPath(this.path);
				// Collects the archive itself and its split parts (.z01, .z02, ...)
				FileOperations.listItems(parentPath, new ItemFilter() {
					private boolean found;

					@Override
					public boolean acceptItem(final FileInfo file) {
						if (file.remote) {
							return false;
						}

						if (!found) {
							// The first non-remote item whose resolved path equals the archive
							// path is stored under path and is not checked as a split part.
							String fullPath = file.getResolvedPath();
							if (fullPath.equals(ArchiveFile.this.path)) {
								ArchiveFile.this.cachedFiles.put(ArchiveFile.this.path, file);
								found = true;
								return false;
							}
						}

						String name = file.getLowerName();
						// For "/d/Backup.zip", pathOnly is "backup". "backup.z01" leaves "01",
						// which is all digits, so it is cached, while "backup.zip" leaves "ip" and
						// is skipped.
						if (name.startsWith(pathOnly + ".z")) {
							String ext = name.substring(pathOnly.length() + 2);
							if (TextUtils.isDigitsOnly(ext)) {
								String fullPath = file.getResolvedPath();
								ArchiveFile.this.cachedFiles.put(fullPath, file);
							}
						}
						// Returning false for every item means the scan's only result is what was
						// stored in cachedFiles.
						return false;
					}
				});
			}
			// If only split parts were found, the lookup below yields null, and the resulting
			// exception is caught and turned into false.
			if (this.cachedFiles.size() <= 0) {
				DebugLog.logErrorTag("ZipManager", "No zip file or zero size!");
				return false;
			}

			FileInfo controlFile = this.cachedFiles.get(this.path);

			if (controlFile.extraSize <= 0L) {
				DebugLog.logErrorTag("ZipManager", "Zip file size is zero!");
				return false;
			}

			// controlFile's extraSize, measured in one of the three branches above, is the archive
			// size passed to the parser.
			this.info = ArchiveLoader.load(this.path, this.charset, this.streamProvider, controlFile.path, controlFile.extraSize);

			if (this.info.central.entries.size() > 0) {
				ArchiveEntry central = this.info.central.entries.get(0);
				DebugLog.logInfoTag("ZipManager", "Version to extract: " + central.getVersion() + ", Host OS: " + central.getHostOs());
			}
		} catch (Throwable e) {
			DebugLog.logErrorFormat("ZipManager", "READ_INFO", PathUtils.describeError(e));
			return false;
		}
		return info.central != null;

	}

	/**
	 * The unchecked cast is erased, so the original Throwable is thrown as is. The
	 * RuntimeException return type lets callers write throw sneakyThrow(t).
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * DefaultStreamSource implements this, and the same instance is handed to ArchiveLoader and
	 * EntryReader.
	 */
	public static interface StreamSource {
		InputStream open(long l, String path) ;
	}

}
