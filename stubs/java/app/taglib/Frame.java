/*
 * Stand-in for the chapter frame type of the tag library the app bundled (package app.taglib);
 * holds mp3agic's ID3v2ChapterFrameData, so chapters survive a tag rewrite.
 */
package app.taglib;

import com.mpatric.mp3agic.ID3v2ChapterFrameData;

public final class Frame {
	final ID3v2ChapterFrameData data;

	Frame(ID3v2ChapterFrameData data) {
		this.data = data;
	}
}
