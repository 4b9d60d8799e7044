/*
 * Stand-in for the ID3v2.2 tag class of the tag library the app bundled (package app.taglib); a
 * new, empty mp3agic ID3v22Tag.
 */
package app.taglib;

import com.mpatric.mp3agic.ID3v22Tag;

public final class LineBreaker extends CmnTag {
	public LineBreaker() {
		super(new ID3v22Tag());
	}
}
