package app.tagging;

/**
 * One song or album found by the iTunes search, merged into a TrackInfo by the tag scanner.
 * Missing numbers come in as "0".
 */
public final class ItunesResult {
	public final String artist;
	public final String album;
	public final String title;
	public final String artworkUrl;
	public final String year;
	public final String trackNumber;
	public final String discNumber;
	public final String genre;

	public ItunesResult(final String artist, final String album, final String title, final String artworkUrl, final String year,
			final String trackNumber, final String discNumber, final String genre) {
		this.artist = artist;
		this.album = album;
		this.title = title;
		this.artworkUrl = artworkUrl;
		this.year = year;
		this.trackNumber = trackNumber;
		this.discNumber = discNumber;
		this.genre = genre;
	}
}
