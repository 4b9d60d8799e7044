/*
 * Auto-tags a set of MP3 files as a progress-dialog action. For each file it opens the tag and
 * looks the audio up through AcoustidLookup. When a recording is found, its text fields and
 * artwork are merged into the file's current TagInfo and written back. Progress updates,
 * cancellation checks and the final toast all happen inside execute. A RefreshRunnable is posted
 * to the UI thread at the end, whether the run finished, failed or was cancelled.
 */
package app.tagging;

import app.charset.Charsets;

import app.util.AppUtils;
import app.util.DebugLog;
import app.util.ImageUtils;
import app.util.PathUtils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.fenbemex.ProgressDialogHelper;
import com.fenbemex.ProgressListener;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.http.HttpBase;
import com.fenbemex.image.loader.LoadResult;
import com.fenbemex.imaging.decode.DecodeMode;
import com.fenbemex.provider.FileOperations;
import com.fenbemex.provider.FileSystemProvider;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;

import java.io.File;
import java.io.InputStream;
import java.util.Iterator;
import java.util.Set;

public final class AutoTagTask implements ProgressDialogHelper.ProgressAction {
	private final TagHelper editor;
	private final Set<FileInfo> tracks;
	private final Activity activity;

	public AutoTagTask(TagHelper editor, Set<FileInfo> tracks, Activity activity) {
		this.editor = editor;
		this.tracks = tracks;
		this.activity = activity;
	}

	@Override
	public final void execute(ProgressListener listener) {
		TagHelper editor = this.editor;
		Set<FileInfo> tracks = this.tracks;
		Activity activity = this.activity;
		try {
			// One HTTP client is built here and shared by every lookup in the loop.
			HttpBase httpClient = new HttpBase(Charsets.defaultCharset, true, null, true, null);
			long size = tracks.size();
			Iterator<FileInfo> it = tracks.iterator();
		int count = 0;
			while (it.hasNext()) {
				FileInfo track = it.next();
				// Extensions are compared case-insensitively, so MP3 and mp3 both qualify; other
				// files are logged and skipped without advancing the progress count.
				if (!"mp3".equalsIgnoreCase(track.extension)) {
					DebugLog.logErrorFormat("TAG_HELPER", "CHROMA", "It's not MP3 > " + track.path);
				} else {
				Object tag = null;
				try {
					// A failed open is only logged; tag stays null, so the file is reported FAILED
					// below instead of stopping the run.
					tag = editor.openTagFile(track);
				} catch (Throwable e) {
					DebugLog.logErrorFormat("TAG_HELPER", "AUTO_TAG", PathUtils.getErrorMessage(e));
				}
				// Cancellation is checked at three points per file; the InterruptedException
				// reaches the outer catch, which logs it and shows the failed toast.
				if (ProgressDialogHelper.isCancelled()) {
					throw new InterruptedException();
				}
				boolean operationSuccess = false;
				if (tag != null) {
					// The lookup runs on the file's path and reports through the progress dialog's
					// thread; a null result means no recording matched.
					TrackInfo result = new AcoustidLookup(track.path, httpClient, ProgressDialogHelper.progressThread).lookup();
					if (result != null) {
						if (ProgressDialogHelper.isCancelled()) {
							throw new InterruptedException();
						}
						TagHelper.TagInfo info = editor.readTagInfo(tag, true);
						// the last downloaded artwork file, deleted once the tags are written
						FileInfo artworkFile = null;
						// The do-while(false) is a block that break can leave early. With no
						// artwork URL, no local file, or a failed download or decode, the tags are
						// still written, just without a new cover.
						do {
							try {
								if (result.artworkUrl == null) {
									break;
								}
								// A URL containing 100x100bb is rewritten to request 1200x1200bb;
								// other URLs are used as given.
								artworkFile = FileOperations.getInfo(result.artworkUrl.replace("100x100bb", "1200x1200bb"), false);
								File tmp = artworkFile.toFileWithSuffix(null, null);
								if (tmp == null) {
									break;
								}
								FileInfo destFile = FileSystemProvider.toFileInfo(tmp);
								// artworkFile now points at the local temp copy, so that copy is the file
								// deleted after writing.
								artworkFile = destFile;
								InputStream artworkStream = destFile.openStream(0L);
								// The decode is bounded by Theme.thumbSize in both directions
								// using DecodeMode.FIT, and the result passes through cropToSquare
								// before it becomes the cover.
								int sz = Theme.thumbSize;
								LoadResult<Bitmap> artRes = ImageUtils.cropToSquare(
										ImageUtils.decodeStream(false, artworkStream, null, sz, sz, DecodeMode.FIT, 1));
								// A null image result leaves the cover fields that readTagInfo
								// filled untouched.
								if (artRes != null) {
									info.cover = artRes.getResult();
									info.hasCover = true;
									info.sourceFile = destFile;
								}
							} catch (Throwable e) {
								DebugLog.logErrorFormat("TAG_HELPER", "CHROMA_ART", PathUtils.getErrorMessage(e));
								break;
							}
						} while (false);
						// Tags are written only when the lookup gave both a title and an artist.
						// Each optional field overwrites the existing value only when non-empty,
						// so a match without a genre keeps the file's current genre.
						if (!TextUtils.isEmpty(result.title) && !TextUtils.isEmpty(result.artist)) {
							info.title = result.title;
							info.artist = result.artist;
							if (!TextUtils.isEmpty(result.album)) {
								info.album = result.album;
							}
							if (!TextUtils.isEmpty(result.albumArtist)) {
								info.albumArtist = result.albumArtist;
							}
							if (!TextUtils.isEmpty(result.genre)) {
								info.genre = result.genre;
							}
							if (!TextUtils.isEmpty(result.lyrics)) {
								info.lyrics = result.lyrics;
							}
							if (!TextUtils.isEmpty(result.trackNumber)) {
								info.track = result.trackNumber;
							}
							if (!TextUtils.isEmpty(result.discNumber)) {
								info.disc = result.discNumber;
							}
							if (!TextUtils.isEmpty(result.year)) {
								info.year = result.year;
							}
							// The info is applied with the same flags SaveTagsTask uses for a
							// one-file save that keeps covers. It is then written together with
							// whatever cover the info now holds.
							editor.applyTagInfo(tag, info, true, false);
							editor.writeTags(track, tag, true, false, info.cover);
							operationSuccess = true;
						}
						// The downloaded artwork file is removed even when no tags were written.
						if (artworkFile != null) {
							artworkFile.delete();
						}
					} else {
						DebugLog.logInfoFormat("TAG_HELPER", "AUTO_TAG", "No recordings > " + track.path);
					}
				}
				if (ProgressDialogHelper.isCancelled()) {
					throw new InterruptedException();
				}
				// Every MP3 is logged as DONE or FAILED. FAILED covers an unopened tag, no match,
				// or a match without both title and artist.
				DebugLog.logInfoFormat("TAG_HELPER", "AUTO_TAG", new StringBuilder()
						.append(operationSuccess ? "DONE" : "FAILED").append(" > ").append(track.path).toString());
				count++;
				ProgressDialogHelper.updateProgress(activity, count, size);
				}
			}
			// The done toast appears only when the whole set was walked without an escaping error
			// or a cancellation.
			AppUtils.postToast(Integer.valueOf(R.string.done));
		} catch (Throwable e2) {
			DebugLog.logErrorFormat("TAG_HELPER", "AUTO_TAG", PathUtils.getErrorMessage(e2));
			AppUtils.postToast(Integer.valueOf(R.string.failed));
		}
		// The refresh is posted after both outcomes, so the listener always receives the set
		// again.
		activity.runOnUiThread(new RefreshRunnable(editor, tracks));
	}

}
