/*
 * Loads file thumbnails on a background worker and keeps them in a memory cache keyed by the
 * view's item id. requestThumbnail answers cache hits and .preview files at once; otherwise it
 * queues a ThumbnailRequest and starts or wakes the worker. The worker polls the queue and runs
 * loadThumbnail, which tries the disk cache and then a decoder chosen by extension and view type.
 * Results for views still bound to the same id are cached and handed to callback. The worker waits
 * while paused and ends after 5 s with an empty queue. Views drop their cache claim through
 * releaseEntry when rebound.
 */
package com.fenbemex.thumbcache;

import app.epub.EpubParser;
import app.mobi.MobiParser;
import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.HashUtils;
import app.util.ImageUtils;
import app.util.MimeTypes;
import app.util.PathUtils;
import app.util.Queues;
import app.util.Schemes;
import app.util.UriUtils;
import app.util.WorkerThread;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Typeface;

import com.fenbemex.AppImpl;
import com.fenbemex.ProgressListener;
import com.fenbemex.adapter.GridBase;
import com.fenbemex.addons.AddonRegistry;
import com.fenbemex.addons.Reader;
import com.fenbemex.addons.Tagger;
import com.fenbemex.dialog.FileListItemView;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.image.ImageDecoder;
import com.fenbemex.image.loader.LoadResult;
import com.fenbemex.imaging.decode.DecodeMode;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.provider.CloudService;
import com.fenbemex.provider.FileSystemProvider;
import com.fenbemex.provider.HttpOptionsProvider;
import com.fenbemex.providers.FileProvider;
import com.fenbemex.resources.PackageHelper;
import com.fenbemex.resources.Storages;
import com.fenbemex.resources.Theme;

import java.io.File;
import java.io.InputStream;
import java.util.AbstractQueue;
import java.util.List;

public final class ThumbnailLoader {

	/**
	 * Size limit in bytes: 40,960 on four or more cores and 20,480 otherwise. Local images whose
	 * extraSize is positive and below it are not written to the disk cache.
	 */
	private final static int maxFileSize = CommonUtils.cpuCount >= 4 ? (40 * 1024) : (20 * 1024);
	/**
	 * Filled by requestThumbnail and drained by the worker; its monitor also carries the pause
	 * wait and wakeWorker's notify.
	 */
	private final AbstractQueue<ThumbnailRequest> requests = Queues.createQueue();
	/**
	 * Each entry lists the item ids of the views showing it, and the cache's size-based eviction
	 * skips entries that have users.
	 */
	public final BitmapCache<Long, CachedBitmap> cache = new BitmapCache<Long, CachedBitmap>();
	public static boolean disabled;

	/**
	 * Checked by the worker on each pass; while true, the worker waits on requests instead of
	 * loading.
	 */
	public boolean paused;
	/**
	 * If null when a load finishes, the worker releases the result rather than caching it.
	 */
	public GridBase.ItemCallback callback;

	/**
	 * Set when the worker's loop ends; requestThumbnail then starts a new WorkerThread.
	 */
	public boolean workerDone;
	public WorkerThread worker;

	private final Runnable loaderTask = new Runnable() {

		private final int idleTimeout = 5000;

		public void run() {
			workerDone = false;
			mainLoop: while (true) {
				// Re-declared on each mainLoop pass, so continuing mainLoop after a request
				// restarts idle timing from zero.
				long timer = 0;
				try {
					while (!workerDone) {
						if (paused) {
							synchronized (requests) {
								try {
									// Interruption is ignored; the loop rechecks paused after any
									// wake.
									requests.wait();
								} catch (InterruptedException ex) {
								}
								continue;
							}
						}

						if (requests.size() != 0) {
							// A request is skipped when its view is detached or now shows another
							// item id, and a null poll loads nothing.
							ThumbnailRequest r = Queues.pollQueue(requests);
							// check view was recycled
							if (r != null && !r.file.isDetached() && r.file.getItemId() == r.id) {
								LoadResult<Bitmap> up = loadThumbnail(r);
								if (up != null) {
									// is view was recycled (race condition)
									if (!r.file.isDetached() && r.file.getItemId() == r.id && callback != null) {
										// The item id doubles as the first user token, so the
										// entry stays in use until that id's token is released.
										cacheResult(r.id, up);
										callback.onThumbnailLoaded(r.useName || r.fallback, r.file, up.get());
									} else {
										// The view has moved on, so nothing would own this bitmap.
										up.release();
									}
								}
							}
							// restart idle timer
							continue mainLoop;
						}

						long now = System.currentTimeMillis();
						// Idle time starts at the first empty pass; with the queue empty from
						// 1,000 ms on, the loop ends once the clock passes 6,000 ms.
						if (timer == 0) {
							timer = now;
						}
						// idle time
						if (now > timer + idleTimeout) {
							break;
						}
					}
				} catch (Throwable e) {
					// A throwable from loading is logged and ends the worker just as idling does.
					DebugLog.logErrorThrowable("thumb_loader", "RUNNABLE", e);
				}

				// Release worker
				workerDone = true;
				worker.interrupt();
				return;
			}
		}
	};

	/**
	 * Copies the path to a local file through its archive provider to read an APK icon. Any
	 * exception or missing file gives null, and the copy is deleted in finally either way.
	 */
	private static Bitmap loadRemoteIcon(String path, int size) {
		File file = null;
		try {
			file = FileInfo.create(ArchiveResolver.getProvider(path), path, false).toFileWithSuffix(null, null);
			if (file == null || !file.exists()) {
				return null;
			}
			return PackageHelper.getApkIconBitmap(file.getPath(), size);
		} catch (Exception e) {
			return null;
		} finally {
			FileSystemProvider.deleteRecursive(file);
		}
	}

	private void cacheResult(long id, LoadResult<Bitmap> result) {
		cache.putEntry(id, new CachedBitmap(result.get(), id));

	}

	/**
	 * Each branch leaves out null when it has nothing; a new result goes to the disk cache only if
	 * internalCache is still true at the end.
	 */
	public LoadResult<Bitmap> loadThumbnail(ThumbnailRequest r) {

		String path = r.path;
		int viewType = r.type;
		FileInfo item = r.item;
		CloudService provider = item.provider;
		Bitmap bmp = null;
		LoadResult<Bitmap> out = null;
		boolean localPath = PathUtils.isLocalPath(item.path);
		boolean storagePath = Storages.isLocalOrLegacyNetwork(item.path);
		String itemPath = r.itemPath;
		boolean hasCache = provider.supportsSharing();
		final String type = r.extension;
		boolean fallback = r.fallback;
		final boolean largeThumbs = MimeTypes.isTiff(type);
		int size = Theme.thumbSize;

		// Name-only requests share one disk entry per extension hash; others use their item id.
		String cacheId = r.useName ? String.valueOf(HashUtils.javaHash(r.extension)) : String.valueOf(r.id);
		File cachedIcon = ImageDecoder.getInstance().getCacheFile(cacheId);
		// A cached file that decodes is returned at once; a failed decode falls through to a fresh
		// load.
		if (cachedIcon != null) {
			out = ImageUtils.decodeFile(largeThumbs, cachedIcon, null, DecodeMode.DEFAULT, 1);
			if (out != null) {
				return out;
			}
		}

		// For sharing-capable providers, paths inside an archive other than zip or apk get no
		// thumbnail.
		if (hasCache) {
			String archiveType = ArchiveResolver.getArchiveType(path);

			if (archiveType != null) {
				archiveType = PathUtils.getFileExtension(archiveType);
				if (!"zip".equalsIgnoreCase(archiveType) && !"apk".equalsIgnoreCase(archiveType)) {
					return null;
				}
			}
		}

		boolean internalCache = false;
		// Disk caching needs the cache setting on and a provider without search support.
		if (AppImpl.settings.getCacheThumbs()) {
			if (!provider.supportsSearch()) {
				internalCache = true;
			}
		}

        // Comic archives use the first entry the filter accepts, decoded to fit size by size and
        // cropped square.
        if (MimeTypes.isComic(type)) {
            if (storagePath) {
                InputStream is = null;
                try {
                    is = ArchiveResolver.resolve(item.path, true).findItem(item.path, new CloudService.ItemFilter() {
                        @Override
                        public boolean acceptItem(FileInfo item) {
                            return item.type == 16384;
                        }
                    }).openStream(0);
                    out = ImageUtils.decodeStream(largeThumbs, is, null, size, size, DecodeMode.DEFAULT, 1);
                    out = ImageUtils.cropToSquare(out);
                } catch (Throwable err) {
                    DebugLog.logErrorTag("thumb_loader", PathUtils.describeError(err));
                } finally {
                    CommonUtils.closeQuietly(is);
                }
            }
        } else if ("epub".equalsIgnoreCase(type)) {
            // Only storage paths with extraSize from 15,360 up to below Integer.MAX_VALUE are
            // parsed; a 10 KiB book keeps out null.
            if (storagePath && item.extraSize >= 15 * 1024 && item.extraSize < Integer.MAX_VALUE) {
                try {
                    EpubParser.EpubBook p = EpubParser.parse(item, 2);
                    if (p != null) {
                        if (p.coverBytes != null) {
                            // Embedded cover bytes win over a ready cover bitmap.
                            out = ImageUtils.decodeBytes(largeThumbs, p.coverBytes, size, size, DecodeMode.DEFAULT);
                        } else if (p.coverBitmap != null) {
                            out = ImageUtils.wrapBitmap(p.coverBitmap);
                        }
                        out = ImageUtils.cropToSquare(out);
                    }
                } catch (Throwable err) {
                    DebugLog.logErrorTag("thumb_loader", PathUtils.describeError(err));
                }
            }
        } else if (MimeTypes.isKindle(type)) {
            if (storagePath && item.extraSize >= 15 * 1024 && item.extraSize < Integer.MAX_VALUE) {
                try {
                    MobiParser p = new MobiParser();
                    p.parse(item, 1);
                    if (p.getCover() != null) {
                        out = ImageUtils.cropToSquare(ImageUtils.decodeBytesSquare(p.getCover(), size, false));
                    }
                } catch (Throwable err) {
                    DebugLog.logErrorTag("thumb_loader", PathUtils.describeError(err));
                }
            }
        } else if ("fb2".equalsIgnoreCase(type)) {
            // DO NOTHING
        } else if (fallback) {
            // Fonts and name-only entries get an extension glyph drawn in the item's typeface.
            // This applies only to local or storage paths on providers without search or sharing.
            if (!provider.supportsSearch() && !provider.supportsSharing()) {
                if (localPath || storagePath) {
                    try {
                        Typeface tf = AppUtils.loadTypeface(item);
                        out = ImageUtils.wrapCropped(ImageUtils.drawExtensionIcon(AppUtils.getIconGlyph(item.extension), tf));
                    } catch (Throwable err) {
                        // nothing
                    }
                }
            }
        } else if ("pdf".equalsIgnoreCase(type)) {
            // Needs the pdf addon and the same size gate as books; non-local files are rendered
            // from a temporary copy that the finally block deletes.
            if (!provider.supportsSearch() && !provider.supportsSharing() && AddonRegistry.pdfAddon.isInstalled((PackageInfo) null)) {
                if (storagePath && item.extraSize >= 15 * 1024 && item.extraSize < Integer.MAX_VALUE) {
                    File f = null;
                    try {
                        String pdfPath = item.path;
                        if (!localPath) {
                            f = item.toFileWithSuffix(null, null);
                            pdfPath = f.getPath();
                        }
                        Reader p = new Reader();
                        out = ImageUtils.wrapCropped(p.renderPage(AppImpl.getActivity().getBaseContext(), item.getMimeType(),
                                FileProvider.buildUri(FileSystemProvider.getFileInfo2(pdfPath)), size));
                    } catch (Throwable err) {
                        // do nothing
                    } finally {
                        FileSystemProvider.deleteRecursive(f);
                    }
                }
            }
        } else {
            if (viewType == 16384) {

                if (localPath) {

                    // The stream is closed in finally whichever decoder reads it.
                    InputStream in = item.openStream(0);
                    try {

                    if (MimeTypes.isSvg(type)) {
                        bmp = ImageUtils.loadSvg(in, size, size, Theme.getColorOrBlack("TEXT_GRID_PRIMARY"));
                        out = ImageUtils.wrapBitmap(bmp);
                    } else if (MimeTypes.isTga(type)) {
                        bmp = ImageUtils.loadTarga(in, size, size);
                        out = ImageUtils.wrapBitmap(bmp);
                    } else if (MimeTypes.isIcon(type)) {
                        bmp = ImageUtils.loadIcon(in, size, size);
                        out = ImageUtils.wrapBitmap(bmp);
                    } else {
                        if (MimeTypes.isRawImage(type)) {
                            out = ImageUtils.loadImage(in, item, size);
                        } else {
                            out = ImageUtils.decodeStream(largeThumbs, in, null, size, size, DecodeMode.DEFAULT, ImageUtils.needsDownsample(item));
                        }
                    }
                    } finally {
                        CommonUtils.closeQuietly(in);
                    }

                    // Small local images, e.g. 30 KiB on a four-core device, skip the disk cache.
                    if (item.extraSize < maxFileSize && item.extraSize > 0) {
                        internalCache = false;
                    }

                } else {

                    boolean nativeThumb = false;
                    Schemes.Scheme dt = Schemes.getScheme(path);
                    // For these scheme ids or an HttpOptionsProvider, the original path goes to
                    // openThumbnail and format-specific decoders apply. Other paths become the
                    // encoded URI path for persistent schemes, or itemPath otherwise, and only
                    // decodeStream reads them.
                    if (dt.id == 49 || dt.id == 5 || dt.id == 6 || dt.id == 7 || dt.id == 0
                            || dt.id == 1 || dt.id == 2 || dt.id == 3 || provider instanceof HttpOptionsProvider) {
                        nativeThumb = true;
                    }

                    if (!nativeThumb) {
                        if (dt.isPersistent) {
                            path = UriUtils.toUri(path).getEncodedPath();
                        } else {
                            path = itemPath;
                        }
                    }

                    InputStream in = provider.openThumbnail(path);
                    try {

                    if (nativeThumb && MimeTypes.isSvg(type)) {
                        bmp = ImageUtils.loadSvg(in, size, size, Theme.getColorOrBlack("TEXT_GRID_PRIMARY"));
                        out = ImageUtils.wrapBitmap(bmp);
                    } else if (nativeThumb && MimeTypes.isTga(type)) {
                        bmp = ImageUtils.loadTarga(in, size, size);
                        out = ImageUtils.wrapBitmap(bmp);
                    } else if (nativeThumb && MimeTypes.isIcon(type)) {
                        bmp = ImageUtils.loadIcon(in, size, size);
                        out = ImageUtils.wrapBitmap(bmp);
                    } else {
                        if (nativeThumb && MimeTypes.isRawImage(type)) {
                            out = ImageUtils.loadImage(in, FileInfo.create(provider, path, false), size);
                        } else {
                            out = ImageUtils.decodeStream(largeThumbs, in, null, size, size, DecodeMode.DEFAULT, 1);
                        }
                    }
                    } finally {
                        CommonUtils.closeQuietly(in);
                    }
                }

                out = ImageUtils.cropToSquare(out);
            } else if (viewType == 32768) {
                if (localPath && !provider.supportsSearch() && !provider.supportsSharing()) {
                    out = ImageUtils.loadAnyThumbnail(path, size, DecodeMode.DEFAULT);
                }
            } else if (viewType == 524288) {
                if (localPath) {
                    // With search support this wraps bmp, still null here. Otherwise sharing
                    // providers go through loadRemoteIcon and the rest read the APK icon directly.
                    out = ImageUtils.wrapBitmap(!provider.supportsSearch()
                            ? provider.supportsSharing() ? loadRemoteIcon(path, size) : PackageHelper.getApkIconBitmap(path, size)
                            : bmp);
                }
            } else if (viewType == 33554432 || viewType == 2097152 || viewType == 16777216) {
                out = ImageUtils.wrapBitmap(PackageHelper.getAppIconBitmap(path, size));
            } else if (viewType == 65536) {
                // Artwork is fetched at twice the thumb size, e.g. 96 becomes 192; the Tagger
                // result is tried before ImageUtils.loadThumbnail.
                int fullSize = (int) (size * 2f);
                boolean thumbNail = localPath && !provider.supportsSearch() && !provider.supportsSharing();
                if (AddonRegistry.taggerAddon.isInstalled((PackageInfo) null) && thumbNail) {
                    Tagger a = new Tagger();
                    // Given the guard above, the last argument here is false.
                    out = ImageUtils.wrapCropped(a.getArtwork(item, fullSize, !thumbNail));
                }
                if (out == null && thumbNail) {
                    out = ImageUtils.wrapCropped(ImageUtils.loadThumbnail(path, fullSize));
                }
            } else {
                out = ImageUtils.wrapBitmap(ImageUtils.createExtensionIcon(path));
            }
        }

		// cache to internal storage
		if (out != null && internalCache) {
			out = withLargeCache(out, cacheId, largeThumbs);
		}

		return out;
	}

	/**
	 * On a successful disk write, the result is replaced by a decode of the stored file. If the
	 * write fails or no file comes back, the input is returned unchanged.
	 */
	public static LoadResult<Bitmap> withLargeCache(LoadResult<Bitmap> out, String path, boolean largeThumbs) {
		if (ImageDecoder.getInstance().cache(path, out.get(), Theme.thumbCodec)) {
			File cached = ImageDecoder.getInstance().getCacheFile(path);
			if (cached != null) {
				out = ImageUtils.decodeFile(largeThumbs, cached, null, DecodeMode.DEFAULT, 1);
			}
		}
		return out;
	}

	public static void removeThumbnails(Activity activity, List<FileInfo> files, ProgressListener listener) {
		ImageDecoder.getInstance().diskCacheFactory.getCacheRemover().removeEntries(activity, files, listener);
	}

	public static final class ThumbnailRequest {
		String path;
		long id;
		FileListItemView file;
		int type;
		boolean useName;
		boolean fallback;
		String extension;
		FileInfo item;
		String itemPath;

		public ThumbnailRequest(FileListItemView view, String path, FileInfo item, long id, int size, String type, String extension, boolean useName, boolean fallback) {
			this.path = path;
			this.id = id;
			this.file = view;
			// The size argument fills type, which loadThumbnail reads as the view type;
			// requestThumbnail passes fallbackType here.
			this.type = size;
			this.useName = useName;
			this.fallback = fallback;
			this.item = item;
			// The type argument fills itemPath; requestThumbnail passes fileInfo.description,
			// which remote non-native loads use as their path.
			this.itemPath = type;
			this.extension = extension;
		}
	}

	public void pauseAndClear() {
		paused = true;
		// The worker stays waiting until resume, and the memory cache is emptied with totalSize
		// set to 0.
		cache.clear();
	}

	public void resume() {
		paused = false;
		wakeWorker();
	}

	public void wakeWorker() {
		synchronized (requests) {
			requests.notifyAll();
		}
	}

	public void releaseEntry(long id) {
		// -1 marks a view with no stored id; removing this id's token lets the entry be evicted
		// once no other user remains.
		if (id != -1) {
			CachedBitmap e = cache.getEntry(id);
			if (e != null) {
				e.release(id);
			}
		}
	}

	/**
	 * Return true if loaded directly from cache (Must specify bitmap) Return false if will be loaded later (Will be specified using callback) return
	 * false if cant be loaded (Generic icon should be set )
	 */
	public boolean requestThumbnail(FileListItemView view, String path, FileInfo fileInfo, int fallbackType) {
		// load thumb
		long id = view.getItemId();
		if (path.startsWith("/data/overlays/")) {
			return false;
		}

		// release previous
		long prev = view.getStoredId();
		// The old id's claim is dropped before the view takes its new id, so the previous entry's
		// user count falls.
		releaseEntry(prev);
		view.setItemId(id);

		String type = fileInfo.extension;
		// useName holds when the path string equals the extension; together with fonts it marks a
		// fallback request.
		boolean useName = path.equals(type);
		boolean font = MimeTypes.isFont(type);
		boolean fallback = useName || font;

		// Get cache entry
		CachedBitmap c = cache.getEntry(id);
		// A hit adds this id as a user and sets the bitmap synchronously, hence true.
		if (c != null && !c.isRecycled()) {
			view.setThumbnail(fallback, c.acquire(id));
			return true;
		}

		// .preview files are decoded directly and cached under the id; directories and undecodable
		// files give false.
		if (path.endsWith("/.preview")) {
			File cachedIcon = new File(path);
			if (cachedIcon.isDirectory()) {
				return false;
			}

			LoadResult<Bitmap> r = ImageUtils.decodeFile(false, cachedIcon, null, DecodeMode.DEFAULT, 1);
			if (r == null) {
				return false;
			}

			// place into cache
			cacheResult(id, r);

			view.setThumbnail(false, r.get());
			return true;
		}

		// No extension means no load; the caller shows a generic icon.
		if (type.length() == 0) {
			return false;
		}

		// check for disable ability
		if (disabled) {
			return false;
		}

		view.markLoading();
		ThumbnailRequest request = new ThumbnailRequest(view, path, fileInfo, id, fallbackType, fileInfo.description, type, useName, font);

		// Caps the queue by dropping the oldest request: with 121 queued, one is polled and the
		// offer brings it back to 121.
		if (requests.size() > 120) {
			requests.poll();
		}
		requests.offer(request);

		// start worker
		if (worker == null || workerDone) {
			// A new thread starts when none exists or the last one has ended.
			workerDone = false;
			worker = new WorkerThread(loaderTask, "thumb_loader");
			worker.start();
		}

		// While paused, the request waits in the queue until resume wakes the worker.
		if (!paused) {
			wakeWorker();
		}

		// The bitmap arrives later through callback.
		return false;
	}
}
