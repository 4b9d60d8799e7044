// Stand-in for the SVG library the app names lib.svg: the document SvgBuilder made, drawn by
// AndroidSVG into a Picture.
package lib.svg;

import android.graphics.Picture;
import android.graphics.drawable.Drawable;

public final class SvgDocument {
	public final Picture picture;
	/** A drawable of the picture, made by the first user that needs one. */
	public Drawable drawable;

	SvgDocument(Picture picture) {
		this.picture = picture;
	}
}
