/*
 * Stand-in for the ID3v2.3 tag class of the tag library the app bundled (package app.taglib); a
 * new, empty mp3agic ID3v23Tag.
 */
package app.taglib;

import com.mpatric.mp3agic.ID3v23Tag;

public final class EventListener extends CmnTag {
	public EventListener() {
		super(new ID3v23Tag());
	}
}
