/*
 * Looks up tag data for an album and track text pair. MusicBrainzSearch and ItunesSearch run on a
 * single-thread executor. The best release and the first candidate are merged into a primary
 * TrackInfo, which is published with each further distinct candidate as a ListItem with a square
 * cover. Results are dropped once the thread is interrupted or token differs from the value
 * captured when run began.
 */
package com.fenbemex.scanner;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import app.util.DebugLog;
import app.util.ImageUtils;
import app.util.IntentUtils;
import app.util.PathUtils;
import app.util.WorkerThread;

import com.fenbemex.AppImpl;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.http.HttpBase;
import com.fenbemex.imaging.decode.DecodeMode;
import com.fenbemex.image.loader.LoadResult;
import com.fenbemex.provider.FileOperations;
import com.fenbemex.resources.Theme;

import app.charset.Charsets;

import app.tagging.ItunesSearch;
import app.tagging.MusicBrainzSearch;
import app.tagging.ReleaseMatch;
import app.tagging.ItunesResult;
import app.tagging.TrackInfo;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public class TagScanner extends BaseScanner {

	private long token;
	private boolean group2;
	private String[] paths;

	public TagScanner(Listener listener, String[] paths, boolean group2, long token) {
		super(listener);
		this.paths = paths;
		this.group2 = group2;
		this.token = token;
	}

	public static TrackInfo mergeTags(ArrayList<ItunesResult> candidates, TrackInfo givenInfo) {
		return mergeTag(candidates, 0, givenInfo, false);
	}

	/**
	 * Returns null once i is past the end. Without primaryInfo it builds a new TrackInfo from
	 * candidate i and leaves the list unchanged; with one it removes candidate i, consuming it.
	 * Values already set win for album and album artist in group mode, or for title, artist and
	 * year otherwise. The other listed fields, and year in group mode, always come from the
	 * candidate, and artwork is filled only when missing.
	 */
	private static TrackInfo mergeTag(ArrayList<ItunesResult> candidates, int i, TrackInfo primaryInfo, boolean group) {
		if (i >= candidates.size()) {
			return null;
		}
		ItunesResult nextCand = null;
		if (primaryInfo == null) {
			primaryInfo = new TrackInfo();
			nextCand = candidates.get(i);
		} else {
			nextCand = candidates.remove(i);
		}

		if (group) {
			if (primaryInfo.album == null) {
				primaryInfo.album = nextCand.album;
			}
			if (primaryInfo.albumArtist == null) {
				primaryInfo.albumArtist = nextCand.artist;
			}
			primaryInfo.year = nextCand.year;
		} else {
			if (primaryInfo.title == null) {
				primaryInfo.title = nextCand.title;
			}
			if (primaryInfo.artist == null) {
				primaryInfo.artist = nextCand.artist;
			}
			if (primaryInfo.year == null) {
				primaryInfo.year = nextCand.year;
			}
			primaryInfo.album = nextCand.album;
			primaryInfo.genre = nextCand.genre;
			primaryInfo.trackNumber = nextCand.trackNumber;
			primaryInfo.discNumber = nextCand.discNumber;
		}
		if (primaryInfo.artworkUrl == null) {
			primaryInfo.artworkUrl = nextCand.artworkUrl;
		}
		primaryInfo.updateHash();

		return primaryInfo;
	}

	private static Drawable loadCover(String url) {
		LoadResult<Bitmap> lr = loadBitmap(url);
		if (lr != null) {
			return IntentUtils.toDrawable(lr.get());
		}
		return null;
	}

	@Override
	public void run() {
		try {
			// paths holds the album text at index 0 and the track text at index 1.
			String album = paths[0];
			String track = paths[1];
			long token = this.token;
			WorkerThread wt = (WorkerThread) Thread.currentThread();
			HttpBase httpRequest = new HttpBase(Charsets.defaultCharset, true, null, true, null);
			List executors = new ArrayList();
			executors.add(new MusicBrainzSearch(album, track, httpRequest, group2, wt));
			executors.add(new ItunesSearch(album, track, httpRequest, group2, 10, wt));

			// invokeAll waits for both searches and returns futures in list order, so index 0 is
			// the MusicBrainzSearch result and index 1 the ItunesSearch one; a null result becomes
			// an empty list.
			List<Future<Object>> futures = Executors.newSingleThreadExecutor().invokeAll(executors);

			@SuppressWarnings("unchecked")
			ArrayList<ReleaseMatch> releases = (ArrayList<ReleaseMatch>) futures.get(0).get();
			if (releases == null) {
				releases = new ArrayList<ReleaseMatch>();
			}
			@SuppressWarnings("unchecked")
			ArrayList<ItunesResult> candidates = (ArrayList<ItunesResult>) futures.get(1).get();
			if (candidates == null) {
				candidates = new ArrayList<ItunesResult>();
			}

			processResults(releases, candidates, token, wt);
		} catch (Throwable e) {
			DebugLog.logErrorTag(getTag(), PathUtils.getErrorMessage(e));
		} finally {
			// Sent after success, error and interruption alike.
			listener.onFinished(this);
		}
	}

	private void processResults(ArrayList<ReleaseMatch> releases, ArrayList<ItunesResult> candidates, long token, WorkerThread wt) throws InterruptedException {
		if (wt.isInterrupted()) {
			return;
		}
		if (this.token != token) {
			return;
		}
		TrackInfo primaryInfo = null;
		// Only releases scoring above 80 count, and each new best overwrites the fields: scores
		// 85, 92 and 70 leave the 92 release. If none passes, primaryInfo stays an empty
		// TrackInfo.
		if (releases.size() > 0) {
			float maxScore = 0;
			primaryInfo = new TrackInfo();
			for (ReleaseMatch rm : releases) {
				if (rm.score > 80 && rm.score > maxScore) {
					maxScore = rm.score;
					if (group2) {
						primaryInfo.album = rm.title;
						primaryInfo.albumArtist = rm.artists.get(0).name;
					} else {
						primaryInfo.title = rm.title;
						primaryInfo.artist = rm.artists.get(0).name;
						primaryInfo.year = rm.date;
					}
					// Built from the tag server setting and the release id; group2 selects the
					// release-group path.
					primaryInfo.artworkUrl = AppImpl.settings.getTagServer("http://coverartarchive.org") + "/release" + (group2 ? "-group" : "") + "/" + rm.id + "/front";
				}
			}
			primaryInfo.updateHash();
		}

		if (candidates.size() > 0) {
			// When primaryInfo exists, merging removes candidate 0, so the loop below starts with
			// the next one. Without releases primaryInfo is null, candidate 0 is kept, and the
			// loop meets it again, where uniques skips it if it is equal.
			primaryInfo = mergeTag(candidates, 0, primaryInfo, group2);
		}

		Set<TrackInfo> uniques = new LinkedHashSet<TrackInfo>();
		uniques.add(primaryInfo);
		publish(0, primaryInfo);
		// Each candidate becomes its own TrackInfo and is published only if uniques holds no equal
		// one. A token change throws InterruptedException, which run logs.
		for (int i = 0; i < candidates.size(); i++) {
			if (wt.isInterrupted() || this.token != token) {
				throw new InterruptedException();
			}
			TrackInfo s = mergeTag(candidates, i, null, group2);
			if (uniques.contains(s)) {
				continue;
			}
			uniques.add(s);
			publish(i, s);
		}
	}

	/**
	 * Opens the artwork path through FileOperations, decodes it at thumbSize and crops the result
	 * to a square; returns null when decoding fails.
	 */
	private static LoadResult<Bitmap> loadBitmap(final String path) {
		final FileInfo fi = FileOperations.getInfo(path, false);
		final InputStream is = fi.openStream(0);
		int size = Theme.thumbSize;
		LoadResult<Bitmap> tbb = ImageUtils.decodeStream(false, is, null, size, size, DecodeMode.DEFAULT, 1);
		if (tbb != null) {
			tbb = ImageUtils.cropToSquare(tbb);
		}
		return tbb;
	}

	/**
	 * The subtitle lines are artist, album, year and genre, with an empty line for each missing
	 * value; the TrackInfo becomes the item's data.
	 */
	private void publish(int i, TrackInfo info) {
		ListItem li = new ListItem(i, loadCover(info.artworkUrl), info.title, (info.artist != null ? info.artist : "") + "\n" + (info.album != null ? info.album : "") + "\n" + (info.year != null ? info.year : "") + "\n" + (info.genre != null ? info.genre : ""), new Object[] { info });
		listener.onItemFound(this, li, i);
	}

	@Override
	public final String getTag() {
		return "Tag_Scanner";
	}

}
