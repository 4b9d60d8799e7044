/*
 * Stand-in for the ID3v1 tag type of the tag library the app bundled (package app.taglib); hands
 * on to mp3agic's ID3v1.
 */
package app.taglib;

import com.mpatric.mp3agic.ID3v1;

public final class TagSource {
	final ID3v1 id3;

	TagSource(ID3v1 id3) {
		this.id3 = id3;
	}

	public String getTitle() {
		return id3.getTitle();
	}

	public String getComment() {
		return id3.getComment();
	}

	public String getArtist() {
		return id3.getArtist();
	}

	public String getAlbum() {
		return id3.getAlbum();
	}

	public String getGenre() {
		return id3.getGenreDescription();
	}

	public String getYear() {
		return id3.getYear();
	}

	public String getTrack() {
		return id3.getTrack();
	}

	/** ID3v1 has no disc field. */
	public String getDisc() {
		return null;
	}
}
