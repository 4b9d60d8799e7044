/*
 * Stand-in for the chapter table-of-contents frame type of the tag library the app bundled
 * (package app.taglib); holds mp3agic's ID3v2ChapterTOCFrameData, so it survives a tag rewrite.
 */
package app.taglib;

import com.mpatric.mp3agic.ID3v2ChapterTOCFrameData;

public final class Popularity {
	final ID3v2ChapterTOCFrameData data;

	Popularity(ID3v2ChapterTOCFrameData data) {
		this.data = data;
	}
}
