/*
 * Stand-in for the ID3v2.4 tag class of the tag library the app bundled (package app.taglib); a
 * new, empty mp3agic ID3v24Tag.
 */
package app.taglib;

import com.mpatric.mp3agic.ID3v24Tag;

public final class OtherTag extends CmnTag {
	public OtherTag() {
		super(new ID3v24Tag());
	}
}
