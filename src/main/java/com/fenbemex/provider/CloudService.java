/*
 * Declares what the app asks of one storage backend: listing, lookup, transfer, upload, links,
 * tokens and capability queries, many throwing checked exceptions from the transport, crypto and
 * JSch layers. ItemFilter and ItemListener are callback types handed into lookups. The default
 * methods hold no state. Each one either forwards to a single abstract method under another name,
 * or returns a constant or a flag derived from other methods. An implementation that provides the
 * abstract methods therefore gets every default without further code.
 */
package com.fenbemex.provider;

import archive.ArchiveException;

import com.fenbemex.ProgressListener;
import com.fenbemex.adapter.GridBase;
import com.fenbemex.dialog.ArchiveDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileinfo.StreamChunker;
import com.fenbemex.http.CloudProvider;
import com.fenbemex.resources.Storages;
import com.fenbemex.widgets.ListItemView;

import errors.AuthException2;
import errors.CloudException;
import errors.CryptoException;
import errors.DecodeException;
import errors.FileException;

import errors.AuthException;
import transport.ParseException2;
import java.net.ProtocolException;
import transport.TransportException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;

public interface CloudService {
	/**
	 * Every hook returns false, so a plain new ItemFilter() rejects everything. Subclasses
	 * override only the hooks they need, and the others keep rejecting.
	 */
	public static class ItemFilter {
		public boolean accept() {
			return false;
		}

		public boolean acceptName(final String path, final boolean isDir) {
			return false;
		}

		public boolean acceptItem(final FileInfo item) {
			return false;
		}
	}

	public interface ItemListener {
		public void onItem(FileInfo item);
	}

	FileInfo createFolder(FileInfo parent, String name) throws Exception;

	FileInfo findItem(String name, ItemFilter itemFilter);

	FileInfo findItemByPath(String path, ItemFilter itemFilter);

	FileInfo getAccountInfo();

	FileInfo getFileInfo(String path) throws FileException, DecodeException, IOException,
			InterruptedException, NoSuchMethodException, ExecutionException;

	FileInfo getItemByPath(String path, ProgressListener itemListener) throws Exception;

	FileInfo fetchItem(String path, ProgressListener progressListener);

	/**
	 * Creates the folder at path; mode is the access mode a new folder gets where the backend
	 * keeps one (755).
	 */
	FileInfo fetchItemWithRetries(String path, ProgressListener progressListener, int mode) throws Exception;

	FileInfo getItemMetadata(String path);

	FileInfo getRootItem(ProgressListener progressListener);

	FileInfo renameItem(FileInfo item, String to, ProgressListener progressListener)
			throws com.jcraft.jsch.JSchException, CloudException, CryptoException, DecodeException, AuthException2, AuthException, TransportException, IOException, NoSuchMethodException, JSONException;

	FileInfo resolveItem(String path, int category) throws IOException;

	FileInfo transferItem(FileInfo source, String dest, boolean
			clone, ProgressListener progressListener, Properties properties);

	FileInfo uploadChunk(StreamChunker content, long size, String path, ProgressListener progressListener,
			Properties properties, boolean isEnding);

	FileInfo uploadFile(StreamChunker content, String path,
			ProgressListener progressListener, Properties properties);

	InputStream openStream(FileInfo item, long size);

	InputStream openThumbnail(String path);

	OutputStream openOutputStream(String path, boolean resume);

	Storages.Storage.SpaceStats getCacheEntry(String key);

	String getAuthToken();

	String getDisplayName();

	String getDownloadUrl(FileInfo item, boolean isPublic) throws Exception;

	String getLinkToken(String path);

	String getParentPath(String path);

	String uploadBlock(String data, String block, AtomicInteger index, boolean shouldLimit)
			throws FileException, DecodeException, IOException, InterruptedException, NoSuchMethodException, ExecutionException;

	String[] getLinks(String path, String id) throws com.jcraft.jsch.JSchException, CryptoException, DecodeException, AuthException2, TransportException, IOException;

	void moveItems(List<FileInfo> items, String path, ProgressListener progressListener) throws ArchiveException;

	void refreshToken();

	void removeItem(String path);

	void syncFolder(String path, List<FileInfo> items, ArchiveDialog.ArchiveSettings settings, ProgressListener progressListener) throws ArchiveException, IOException, NoSuchMethodException;

	boolean applyPermissions(FileInfo item, ListItemView listItem,
			GridBase.ItemCallback callback);

	boolean authorize(String name, String path) throws com.jcraft.jsch.JSchException, com.jcraft.jsch.SftpException, CryptoException, DecodeException, AuthException2, IOException, InterruptedException, ExecutionException;

	boolean checkStatus(String objId, int status, boolean showError);

	boolean deleteItems(List<FileInfo> items, ProgressListener progressListener);

	boolean downloadFile(String url, ProgressListener progressListener, boolean consumerSession, boolean consumerType, int userId);

	boolean exists(String path);

	boolean isAuthenticated();

	boolean isAvailable(String path, int gid, boolean recursive);

	boolean isReady();

	boolean isWritable(FileInfo item);

	boolean refreshItem(FileInfo item, int refreshToken, ProgressListener progressListener, boolean resourceVersion)
			throws com.jcraft.jsch.JSchException, CryptoException, DecodeException, AuthException2, ParseException2, ProtocolException, AuthException, TransportException, IOException, NoSuchMethodException, JSONException;

	boolean supportsRange(String path, int uid, boolean recursive);

	boolean supportsSearch();

	boolean supportsSharing();

	boolean supportsThumbnails();

	boolean supportsTrash();

	boolean supportsVersions();

	boolean updateSize(FileInfo item, long lastModified, boolean forceUpdate);

	int getMaxParallelUploads();

	CloudProvider getSettings();

	List<FileInfo> listFolder(final String path);

	// The same operations under the names some callers use.

	default FileInfo findInfo(String path) {
		// findInfo, getInfo and getFile all resolve to getItemMetadata, so overriding that one
		// method changes all three.
		return getItemMetadata(path);
	}

	/** applyPermissions, which ends its walk with an InterruptedException when the view moves on. */
	default boolean loadInfo(FileInfo item, ListItemView view, GridBase.ItemCallback callback) throws InterruptedException {
		// Passes the three arguments straight through and returns applyPermissions' boolean
		// unchanged.
		return applyPermissions(item, view, callback);
	}

	/**
	 * Hands the items of the folder at path to the predicate until it returns true.
	 */
	default void listEntries(String path, final Predicate<FileInfo> predicate) {
		// The folder path goes in as findItem's name argument, and findItem's returned FileInfo is
		// dropped. Only acceptItem is overridden, so accept and acceptName still return false for
		// this filter.
		findItem(path, new ItemFilter() {
			@Override
			public boolean acceptItem(FileInfo item) {
				// The predicate's answer becomes the filter's acceptance. Returning true is what
				// tells findItem to stop handing over items.
				return predicate.apply(item);
			}
		});
	}

	/**
	 * True for the file systems of one archive or volume, whose items lie below getRootPath.
	 */
	default boolean isRoot() {
		// Derived purely from getRootPath. With the default getRootPath below returning null,
		// isRoot is false unless an implementation overrides getRootPath.
		return getRootPath() != null;
	}

	default String getRootPath() {
		return null;
	}

	default boolean isReadOnly() {
		// Default for every backend. An implementation must override this to report itself
		// read-only.
		return false;
	}

	/**
	 * True where the items are no files of their own but entries of an archive or volume.
	 */
	default boolean isVirtual() {
		// True as soon as either capability is true. For example, supportsSharing false with
		// supportsSearch true gives true. A backend overriding both to false is never virtual
		// here.
		return supportsSharing() || supportsSearch();
	}

	/**
	 * True where the backend keeps items by ids of its own, held in their queries.
	 */
	default boolean supportsIds() {
		return false;
	}

	default FileInfo getInfo(String path) {
		return getItemMetadata(path);
	}

	default FileInfo importFile(String path, ProgressListener progressListener) throws Exception {
		// Forwards the path and listener to getItemByPath unchanged, so importing means the same
		// lookup-or-fetch that implementation performs.
		return getItemByPath(path, progressListener);
	}

	default String makeUniquePath(String pathPrefix, String extension, AtomicInteger index, boolean slice) throws FileException,
			DecodeException, IOException, InterruptedException, NoSuchMethodException, ExecutionException {
		// Argument mapping: pathPrefix goes in as data, extension as block, and slice as
		// shouldLimit. The same AtomicInteger object is passed, so any increment uploadBlock makes
		// is seen by the caller.
		return uploadBlock(pathPrefix, extension, index, slice);
	}

	default FileInfo createFolder(String path, ProgressListener progressListener) throws Exception {
		// This overload shares the name of the abstract createFolder(FileInfo, String) but
		// forwards to getItemByPath, not to that method.
		return getItemByPath(path, progressListener);
	}

	default FileInfo getFile(String path) {
		return getItemMetadata(path);
	}

	default OutputStream openOutput(String path, boolean resume) {
		// Same resume flag and path; the stream returned is whatever openOutputStream returns.
		return openOutputStream(path, resume);
	}

	default boolean removeEntry(FileInfo item, int refreshToken, ProgressListener progressListener, boolean resourceVersion)
			throws com.jcraft.jsch.JSchException, CryptoException, DecodeException, AuthException2, ParseException2, ProtocolException, AuthException, TransportException, IOException, NoSuchMethodException, JSONException {
		// All four arguments go to refreshItem in the same order, and its boolean is returned.
		return refreshItem(item, refreshToken, progressListener, resourceVersion);
	}

	default FileInfo rename(FileInfo item, String name) throws Exception {
		// Forwards to the abstract createFolder(FileInfo, String), with the new name as its second
		// argument.
		return createFolder(item, name);
	}

	default FileInfo renameFile(FileInfo item, String name) throws Exception {
		// Same forwarding as rename, so both names behave identically for any implementation.
		return createFolder(item, name);
	}

	default boolean setOwner(String path, int uid, boolean recursive) {
		// The uid reaches supportsRange's uid parameter, and recursive is passed unchanged.
		return supportsRange(path, uid, recursive);
	}

	default boolean setGroup(String path, int gid, boolean recursive) {
		// The gid reaches isAvailable's gid parameter, and recursive is passed unchanged.
		return isAvailable(path, gid, recursive);
	}

	default boolean setLastModified(FileInfo item, long time, boolean force) {
		// time becomes updateSize's lastModified argument and force its forceUpdate argument.
		return updateSize(item, time, force);
	}

}
