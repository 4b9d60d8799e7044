/*
 * Fills one grid page with the entries of a directory, a media category or a search, on a worker
 * thread. run checks the app and folder locks and takes any cached PathState for the directory. It
 * then feeds items from a MediaStore cursor, a streaming search, the cached item list or the
 * resolved CloudService into addItem, which filters them through addIfVisible and isAcceptable and
 * counts them. Results and errors reach the screen only through tasks posted to the view's UI
 * handler, and errorMessage turns a failure into user text. Interrupt checks between stages let a
 * superseded load stop without posting anything.
 */
package com.fenbemex;

import android.database.Cursor;
import android.graphics.Point;
import android.net.Uri;
import android.text.TextUtils;

import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.SortPrefs;
import app.util.UriUtils;
import app.util.WorkerThread;

import com.fenbemex.activities.BrowseActivity;
import com.fenbemex.adapter.CursorItemList;
import com.fenbemex.adapter.GridBase;
import com.fenbemex.dialog.SearchDialog;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.provider.CloudService;
import com.fenbemex.provider.FileOperations;
import com.fenbemex.provider.LocalCloudService;
import com.fenbemex.resources.MediaStoreHelper;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.Storages;
import com.fenbemex.test.R;
import com.fenbemex.widgets.PageGridView;

import errors.AccessDeniedException;
import errors.AuthException;
import errors.AuthException2;
import errors.CryptoException;
import errors.DecodeException;
import errors.FailedException;
import errors.FileException;
import errors.FileExistsException;
import errors.ForbiddenException;
import errors.LockedException;
import errors.NotPossibleException;
import errors.NotSupportedException;
import errors.PermissionDeniedException;
import errors.RetryableException;

import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

public final class DirectoryLoader implements Runnable {
	final PageGridView view;
	final String target, path;
	/**
	 * Running totals from addItem or from the cursor size: x counts items whose remote flag is
	 * false, y those whose remote flag is true.
	 */
	final Point counts = new Point(0, 0);
	/**
	 * PathState found for the directory when run starts, or a fresh one; its items or cursor are
	 * reused instead of querying again.
	 */
	NavigationHub.PathState cached;
	BrowseActivity activity;
	/**
	 * Set at the start of run; the anonymous listeners and the catch block read its interrupt
	 * flag.
	 */
	WorkerThread worker;

	/**
	 * Captures the directory the adapter currently shows as path and clears the adapter's storage;
	 * run sets storage again only when replaying cached items or resolving a service.
	 */
	public DirectoryLoader(final BrowseActivity activity, final PageGridView pageGridView, final String target) {
		this.activity = activity;
		view = pageGridView;
		path = view.getIAdapter().currentDir;
		this.target = target;
		view.getIAdapter().storage = null;
	}

	/**
	 * Checks types in order and the first matching branch wins, so order matters wherever one
	 * exception type extends another.
	 */
	public static String errorMessage( final Throwable th) {
		final int messageRes;

		if (th instanceof FileException) {
			messageRes = R.string.encrypted;
		} else if (th instanceof OutOfMemoryError) {
			messageRes = R.string.not_enough_memory;
		} else if (th instanceof NotPossibleException) {
			messageRes = R.string.not_possible;
		} else if (th instanceof NotSupportedException) {
			messageRes = R.string.not_supported;
		} else if (th instanceof FailedException) {
			messageRes = R.string.failed;
		} else if (th instanceof AccessDeniedException || th instanceof LockedException || th instanceof ForbiddenException || th instanceof AuthException2) {
			return ResourceHelper.getText(R.string.access_denied);
		} else if (th instanceof AuthException) {
			messageRes = R.string.wrong_user_pass;
		} else if (th instanceof InterruptedException) {
			return ResourceHelper.getText(R.string.access_denied);
		} else if (th instanceof SocketTimeoutException || th instanceof RetryableException) {
			messageRes = R.string.try_again;
		} else if (th instanceof CryptoException || th instanceof UnknownHostException || th.toString().startsWith("java.io.IOException: java.net.UnknownHostException")) {
			messageRes = R.string.check_connection;
		} else if (th instanceof DecodeException) {
			messageRes = R.string.not_exists;
		} else if (th instanceof FileExistsException) {
			messageRes = R.string.file_exists;
		} else if (th instanceof PermissionDeniedException) {
			messageRes = R.string.permission_denied;
		} else {
			// Throwables that match no branch fall back to their own toString text.
			final String mesg = th.toString();
			try {
				// When the text contains ': ', this keeps what follows the last 'Exception: ' by
				// skipping its 11 characters; an empty result, or any failure while slicing,
				// returns the full text instead.
				final String detail = mesg.contains(": ") ? mesg.substring(mesg.lastIndexOf("Exception: ") + 11) : mesg;
				return TextUtils.isEmpty(detail) ? mesg : detail;
			} catch (final Throwable th2) {
				return mesg;
			}
		}
		return ResourceHelper.getText(messageRes);
	}

	/**
	 * Updates grid.filterFlags from local items: the first sets it to its bufferSize, and any
	 * later local item with a different bufferSize sets it to 1048576. The flags change even for
	 * items rejected afterwards. An item is accepted only if it is not a known hub path and passes
	 * isAcceptable, and null is rejected before the flags are touched.
	 */
	private static boolean addIfVisible(@SuppressWarnings("all") GridBase grid, FileInfo item, boolean showHidden) {
		if (item == null) {
			return false;
		}

		if (!item.remote) {
			if (grid.filterFlags <= 0) {
				grid.filterFlags = item.bufferSize;
			} else if (item.bufferSize != grid.filterFlags) {
				grid.filterFlags = 1048576;
			}
		}

		return !NavigationHub.isKnownPath(item.path, false) && isAcceptable(item, showHidden);
	}

	/**
	 * All four checks must hold: non-null, hashKey not a secure id in storage, accessible for its
	 * remote and readable flags, and visible under the hidden-file setting.
	 */
	public static boolean isAcceptable(final FileInfo item, final boolean showHidden) {
		return item != null && !AppImpl.storage.hasSecureId(item.hashKey) && BrowseActivity.isAccessible(item.remote, item.readable) && AppUtils.isVisibleItem(item, showHidden);
	}

	/**
	 * Only accepted items are bound to the adapter and counted.
	 */
	private void addItem(final FileInfo fileInfo, boolean showHidden) {
		if (!addIfVisible(view.getIAdapter(), fileInfo, showHidden)) {
			return;
		}
		view.getIAdapter().onItemBound(fileInfo);
		if (fileInfo.remote) {
			counts.y++;
		} else {
			counts.x++;
		}
	}

	@Override
	public final void run() {
		// Kept in a field so the listeners below check the same thread's interrupt flag.
		worker = WorkerThread.current();

		// Short pause; a load interrupted during it returns before any lookup or UI work.
		AppUtils.sleep(40L);

		if (worker.isInterrupted()) {
			return;
		}

		try {
			// A locked app or a locked folder fails early, and errorMessage shows both exceptions
			// as access denied.
			if (!AppImpl.unlocked && AppImpl.settings.getStartupPassword()) {
				throw new LockedException(target);
			}

			if (!AppImpl.isPathUnlocked(path)) {
				String lockPass = AppImpl.folderPrefs.getLockPassword(path);
				if (lockPass != null) {
					throw new AccessDeniedException(target, true);
				}
			}

			final NavigationHub acts = activity.hub;
			final PageGridView view = this.view;

			{
				// Read before removeHistoryFrom runs on the same directory, so this reference is
				// held whatever that call drops.
				NavigationHub.PathState pathState = acts.pathStates.get(view.getIAdapter().currentDir);
				acts.removeHistoryFrom(view.getIAdapter().currentDir);

				this.cached = pathState == null ? acts.new PathState() : pathState;
			}

			final Uri uri = UriUtils.toUri(path);

			view.getIAdapter().onOptionsChanged((SortPrefs.SortOptions) AppImpl.folderPrefs.getViewOptions(path, 2));
			final boolean showHidden = AppImpl.folderPrefs.isShowHidden(path);
			// A path with no MediaStore category (0 or below) fails as DecodeException, which is
			// shown as not_exists.
			if (view.getIAdapter() instanceof CursorItemList) {
				// category listings are backed by a cursor
				int category = MediaStoreHelper.categoryOfPath(uri.toString());
				if (category <= 0) {
					throw new DecodeException();
				}
				view.getIAdapter().filterFlags = category;
				Cursor cur;
				// A cached cursor is reused; otherwise the query takes sort mode, label, search
				// mode, and the text and max query parameters.
				if (cached.cursor != null) {
					cur = cached.cursor;
				} else {
					cur = acts.pathUtils.queryMedia(category, view.getIAdapter().getSortMode(), view.getIAdapter().getLabel(), SearchDialog.getSearchMode(), uri.getQueryParameter("text"), CommonUtils.parseInt(uri.getQueryParameter("max")));
				}
				// The cursor count goes to y in directory mode and to x otherwise; a null cursor
				// zeroes both.
				if (cur == null) {
					counts.x = counts.y = 0;
				} else if (((CursorItemList) view.getIAdapter()).directoryMode) {
					counts.y = cur.getCount();
				} else {
					counts.x = cur.getCount();
				}
				((CursorItemList) view.getIAdapter()).swapCursor(cur);
			} else {
				// A search runs live only when no cached items exist; otherwise the cached results
				// are replayed by the branch below.
				if (Storages.isSearchPath(path) && cached.items == null) {
					// Takes the URI text up to, but excluding, the character just before '?', then
					// converts it with toFilePath; an empty result becomes '/', and a trailing
					// slash is trimmed except on the root.
					String basePath = UriUtils.toFilePath(uri.toString().substring(0, uri.toString().indexOf("?") - 1));

					if (basePath.equals("")) {
						basePath = "/";
					} else if (!basePath.equals("/") && basePath.endsWith("/")) {
						basePath = basePath.substring(0, basePath.length() - 1);
					}
					// A RefreshTask is queued on the UI handler before the search starts.
					view.uiHandler.post(new RefreshTask(this));

					final FileInfo baseItem = FileInfo.create(ArchiveResolver.resolveNoCreate(basePath), basePath, true);
					final String text, replace;
					final boolean recursively, content, archive;
					final long before, after, bigger, smaller;
					final int mode;
					text = uri.getQueryParameter("text");
					replace = uri.getQueryParameter("replace");
					recursively = Boolean.parseBoolean(uri.getQueryParameter("recursively"));
					// The numeric parameters must be present and numeric; a missing or malformed
					// one throws NumberFormatException, which the catch block reports like any
					// other failure.
					mode = ArchiveResolver.toSearchMode(Integer.parseInt(uri.getQueryParameter("mode")));
					before = Long.parseLong(uri.getQueryParameter("before"));
					after = Long.parseLong(uri.getQueryParameter("after"));
					bigger = Long.parseLong(uri.getQueryParameter("bigger"));
					smaller = Long.parseLong(uri.getQueryParameter("smaller"));
					content = Boolean.parseBoolean(uri.getQueryParameter("content"));
					archive = Boolean.parseBoolean(uri.getQueryParameter("archive"));

					final CloudService.ItemListener listener = new CloudService.ItemListener() {
						@Override
						public void onItem(final FileInfo item) {
							// Each streamed result is added first. When the adapter's showHidden
							// is false, pending UI messages are then dropped (including the
							// RefreshTask above if it has not run) and one refresh is queued 10 ms
							// later, so a burst of results leads to a single refresh.
							if (worker.isInterrupted()) {
								return;
							}
							addItem(item, showHidden);

							if (!view.getIAdapter().showHidden) {
								view.uiHandler.removeCallbacksAndMessages(null);
								view.uiHandler.postDelayed(new RefreshRunnable(DirectoryLoader.this), 10L);
							}
						}
					};
					final List<FileInfo> items = new ArrayList<FileInfo>();
					items.add(baseItem);
					// The search starts from the single base item and hands every match to the
					// listener.
					FileOperations.executeWithFilter(items, text, replace, recursively, mode, before, after, bigger, smaller, content, archive, listener);

					if (!worker.isInterrupted()) {
						acts.refreshGrid(view, false);
					}
				} else {
					// Cached items are replayed over a copy of the list, with storage taken from
					// the first item's provider.
					if (cached.items != null && cached.items.size() > 0) {
						this.view.getIAdapter().storage = cached.items.get(0).provider;

						for (final FileInfo file : new ArrayList<FileInfo>(cached.items)) {
							if (worker.isInterrupted()) {
								return;
							}

							addItem(file, showHidden);
						}
					} else {
						final CloudService cs = ArchiveResolver.resolve(path, true);
						this.view.getIAdapter().storage = cs;

						// A local service resolved here is treated as an unreachable host, which
						// errorMessage shows as check_connection.
						if (cs instanceof LocalCloudService) {
							throw new UnknownHostException();
						}

						// addItem does the collecting; the filter's answer differs only after the
						// worker is interrupted, when it returns true.
						cs.findItem(path, new CloudService.ItemFilter() {
							@Override
							public boolean acceptItem(FileInfo item) {
								if (worker.isInterrupted()) {
									return true;
								}

								addItem(item, showHidden);

								return false;
							}
						});
					}

					if (!worker.isInterrupted()) {
						acts.refreshGrid(view, false);
					}
				}
			}

			// On success, selection is refreshed, pending UI messages are dropped, and then the
			// final list refresh is posted.
			if (worker.isInterrupted()) {
				return;
			}

			view.getIAdapter().refreshSelection();
			view.uiHandler.removeCallbacksAndMessages(null);
			view.uiHandler.post(new ListRefreshTask(this));

		} catch (final Exception ioe) {
			// An interrupted load stays silent; search paths keep their partial results, while
			// other paths have their adapter reset before the error handler is posted.
			if (worker.isInterrupted()) {
				return;
			}
			if (!Storages.isSearchPath(path)) {
				view.getIAdapter().reset(true);
			}

			view.uiHandler.removeCallbacksAndMessages(null);
			view.uiHandler.post(new TaskErrorHandler(this, ioe));
		}
	}
}
