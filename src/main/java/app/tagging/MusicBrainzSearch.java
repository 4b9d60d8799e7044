/*
 * Searches MusicBrainz, or a configured tag server, for releases or release groups matching an
 * album and artist, and parses up to ten hits into ReleaseMatch objects. call() runs search(),
 * which builds the query, fetches JSON through the shared HttpBase and hands the response to
 * parseReleases. Any error, including interruption, is logged and yields an empty list.
 */
package app.tagging;

import android.text.TextUtils;

import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.PathUtils;
import app.util.UriUtils;

import com.fenbemex.AppImpl;
import com.fenbemex.http.HttpBase;
import com.fenbemex.http.HttpResponse2;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MusicBrainzSearch implements Callable {

	private final String album;
	private final String artist;
	private final HttpBase httpClient;
	/**
	 * Chooses both the endpoint suffix (release or release-group) and which JSON array is read
	 * from the response.
	 */
	private final boolean releaseGroup;
	private Thread thread;
	private final int limit;

	public MusicBrainzSearch(final String album, final String artist, final HttpBase httpClient, final boolean releaseGroup, final Thread thread) {
		super();
		this.album = album;
		this.artist = artist;
		this.httpClient = httpClient;
		this.releaseGroup = releaseGroup;
		this.limit = 10;
		this.thread = thread;
	}

	private ArrayList<ReleaseMatch> search() {
		try {
			final String album = this.album;
			final String artist = this.artist;
			// Both values are quoted as phrases and joined with AND. For example, album Blue and
			// artist Red become release:"Blue" AND artist:"Red" before URL encoding.
			final String url = String.format(Locale.US, "%s/ws/2/release%s?fmt=json&limit=%d&query=%s", AppImpl.settings.getTagServer("http://www.musicbrainz.org"), releaseGroup ? "-group" : "", limit, UriUtils.encode("release:\"" + album + "\" AND artist:\"" + artist + "\""));
			final HttpResponse2 rsp = httpClient.getWithAccept(url, httpClient.jsonContentType, false);
			if (this.thread.isInterrupted()) {
				throw new InterruptedException();
			}
			final JSONObject rspJson = rsp.getJson();
			final ArrayList<ReleaseMatch> ret = parseReleases(rspJson);
			// A single match missing its title or artists is removed, leaving an empty list.
			if (ret.size() == 1) {
				final ReleaseMatch rm = ret.get(0);
				if (rm.title == null || rm.artists == null) {
					ret.remove(0);
				}
			}
			return ret;
		} catch (final Throwable e) {
			DebugLog.logDebugTag("MUSICBRAINZ", PathUtils.getErrorMessage(e));
			return new ArrayList<ReleaseMatch>();
		}
	}

	@SuppressWarnings({"rawtypes", "unchecked"})
	private ArrayList parseReleases(final JSONObject response) throws InterruptedException, JSONException {
		// Checked again before parsing, so a cancel that arrives after the response stops here.
		if (this.thread.isInterrupted()) {
			throw new InterruptedException();
		}
		if (response.optInt("count") <= 0) {
			return new ArrayList<Object>();
		}

		final JSONArray arr = response.getJSONArray(releaseGroup ? "release-groups" : "releases");
		final ArrayList<ReleaseMatch> ret = new ArrayList<ReleaseMatch>();
		for (int i = 0, l = arr.length(); i < l; i++) {
			final JSONObject rec = arr.getJSONObject(i);
			ArrayList<ReleaseMatch.ArtistCredit> artistCredit = new ArrayList<ReleaseMatch.ArtistCredit>();
			// Each credit's aliases are filled from the same release's artist-credit array, so
			// every credit gets the names of all credits on the release: with credits A and B,
			// both get [A, B].
			final JSONArray artists = rec.optJSONArray("artist-credit");
			if (artists != null) {
				for (int j = 0; j < artists.length(); j++) {
					JSONObject artistJson = artists.getJSONObject(j);
					List<String> aliases = new ArrayList<String>();
					final JSONArray aliasesArr = rec.optJSONArray("artist-credit");
					if (aliasesArr != null) {
						for (int k = 0; k < aliasesArr.length(); k++) {
							aliases.add(aliasesArr.getJSONObject(k).optString("name"));
						}
					}
					artistCredit.add(new ReleaseMatch.ArtistCredit(artistJson.optString("name"), aliases));
				}
			}
			// Keeps the first label-info entry whose label has a non-empty name; if there is none,
			// label ends up empty.
			String label = "";
			final JSONArray labelInfo = rec.optJSONArray("label-info");
			if (labelInfo != null) {
				for (int j = 0; j < labelInfo.length(); j++) {
					JSONObject labelJson = labelInfo.getJSONObject(j);
					label = labelJson.optJSONObject("label") != null ? labelJson.optJSONObject("label").optString("name") : "";
					if (!TextUtils.isEmpty(label)) {
						break;
					}
				}
			}
			// Keeps only the part before the first dash, so a year-month-day value yields its year
			// and a bare year stays as is; an empty date becomes null.
			String year = null;
			try {
				year = rec.optString("date");
				if (!TextUtils.isEmpty(year)) {
					if (year.contains("-")) {
						year = year.split("-")[0];
					}
				} else {
					year = null;
				}
			} catch (final Throwable e) {
			}
			// The score string is parsed with CommonUtils.parseInt and widened to float.
			// ReleaseMatch hashes its first artist when constructed, so a release with no artist
			// credits throws here, and search() then returns an empty list.
			ret.add(new ReleaseMatch(rec.optString("id"), CommonUtils.parseInt(rec.optString("score")), rec.optString("title"), year, label, artistCredit));
			// Stops after limit matches, which the constructor sets to 10.
			if (ret.size() >= limit) {
				break;
			}

		}
		return ret;
	}

	@Override
	public final Object call() {
		return this.search();
	}
}
