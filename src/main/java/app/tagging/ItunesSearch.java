/*
 * Queries the iTunes search API, or a configured tag server, for songs or albums matching a title
 * and artist, and turns the JSON results into ItunesResult objects. search() is the entry point
 * and never throws: network, JSON and interruption errors are logged and give an empty list. When
 * the combined query finds nothing, the title alone and then the artist alone are tried.
 */
package app.tagging;

import app.util.DebugLog;
import app.util.PathUtils;
import app.util.UriUtils;

import com.fenbemex.AppImpl;
import com.fenbemex.http.HttpBase;
import com.fenbemex.http.HttpResponse2;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ItunesSearch implements Callable {

	/**
	 * Shared by every instance; it parses the releaseDate timestamp format, and only the year is
	 * kept.
	 */
	private static final SimpleDateFormat releaseDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
	private final String title;
	private final String artist;
	private final HttpBase httpClient;
	private final boolean searchAlbums;
	private final Thread thread;

	/**
	 * Caps how many parsed results are returned, whatever maxResults the request asked for.
	 */
	private final int limit;

    public ItunesSearch(final String title, final String artist, final HttpBase httpClient, final boolean searchAlbums, final int limit, final Thread thread) {
		super();
		this.title = title;
		this.artist = artist;
		this.httpClient = httpClient;
		this.searchAlbums = searchAlbums;
		this.limit = limit;
        this.thread = thread;
	}

    /**
     * Fallback queries run only when both parts are non-empty, and each passes one empty part, so
     * recursion goes at most one level deep. The fallbacks request 50 results, but parseResults
     * still trims them to limit.
     */
    private ArrayList<ItunesResult> searchItunes(String t, String a, int maxResults) throws InterruptedException, JSONException {
		final String url = String.format(Locale.US, "%s/search?limit=%d&entity=%s&term=%s", AppImpl.settings.getTagServer("http://itunes.apple.com"), maxResults, searchAlbums ? "album" : "song", UriUtils.encode(t + " " + a));
		final HttpResponse2 rsp = httpClient.getWithAccept(url, httpClient.jsonContentType, false);
        // Interruption is checked once the response arrives and surfaces as InterruptedException,
        // which search() turns into an empty list.
        if (thread.isInterrupted()) {
			throw new InterruptedException();
		}
		final JSONObject rspJson = rsp.getJson();
		ArrayList<ItunesResult> ret = parseResults(rspJson);
        if (ret.size() == 0 && !t.equals("") && !a.equals("")) {
            ret = searchItunes(t, "", 50);
            if (ret.size() == 0) {
                ret = searchItunes("", a, 50);
			}
		}
		return ret;
	}

	/**
	 * A missing or zero resultCount gives an empty list without reading results. Missing track or
	 * disc numbers become "0" through optInt, and an unparsable date leaves the year empty.
	 */
	private ArrayList<ItunesResult> parseResults(final JSONObject responseJson) throws JSONException {
		if (responseJson.optInt("resultCount") <= 0) {
			return new ArrayList<ItunesResult>();
		}

		final JSONArray arr = responseJson.getJSONArray("results");
		final ArrayList<ItunesResult> ret = new ArrayList<ItunesResult>();
		final Calendar c = Calendar.getInstance();
		for (int i = 0, l = arr.length(); i < l; i++) {
			final JSONObject rec = arr.getJSONObject(i);
			String year = "";
			try {
				c.setTime(releaseDateFormat.parse(rec.optString("releaseDate")));
				year = "" + c.get(Calendar.YEAR);
			} catch (final ParseException e) {
			}
			ret.add(new ItunesResult(rec.optString("artistName"), rec.optString("collectionName"), rec.optString("trackName"), rec.optString("artworkUrl100"), year, "" + rec.optInt("trackNumber"), "" + rec.optInt("discNumber"), rec.optString("primaryGenreName")));
			if (ret.size() >= limit) {
				break;
			}

		}
		return ret;
	}

	public final ArrayList<ItunesResult> search() {
		try {
            return searchItunes(this.title, this.artist, this.limit);
		} catch (final Throwable e) {
			DebugLog.logDebugTag("ITUNES", PathUtils.getErrorMessage(e));
			return new ArrayList<ItunesResult>();
		}
	}

	@Override
	public final Object call() {
		return this.search();
	}
}
