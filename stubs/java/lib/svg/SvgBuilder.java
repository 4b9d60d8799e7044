// Stand-in for the SVG library the app names lib.svg (a builder that turns an SVG document into a
// Picture): hands the parsing and drawing on to AndroidSVG (com.caverock:androidsvg).
package lib.svg;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Picture;

import com.caverock.androidsvg.SVG;
import com.caverock.androidsvg.SVGParseException;

import java.io.IOException;
import java.io.InputStream;

public final class SvgBuilder {
	/** The SVG document to read. */
	public InputStream input;
	/** Applied to everything the document draws, or null. */
	public ColorFilter colorFilter;

	/**
	 * Parses the input and records it as a Picture of the document's size (its viewBox when it
	 * gives no width and height).
	 */
	public SvgDocument build() throws IOException {
		final SVG svg;
		try {
			svg = SVG.getFromInputStream(input);
		} catch (SVGParseException e) {
			throw new IOException(e.getMessage(), e);
		}
		Picture picture = svg.renderToPicture();
		if (colorFilter != null) {
			final Picture filtered = new Picture();
			final Canvas canvas = filtered.beginRecording(picture.getWidth(), picture.getHeight());
			final Paint paint = new Paint();
			paint.setColorFilter(colorFilter);
			canvas.saveLayer(null, paint);
			canvas.drawPicture(picture);
			canvas.restore();
			filtered.endRecording();
			picture = filtered;
		}
		return new SvgDocument(picture);
	}
}
