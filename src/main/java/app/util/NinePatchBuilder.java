package app.util;

import android.content.res.Resources;
import android.graphics.Bitmap;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;

public final class NinePatchBuilder {
	public Bitmap bitmap;
	public Resources resources;

	private ArrayList<Integer> xStretches = new ArrayList<Integer>(),
			yStretches = new ArrayList<Integer>();

	private int width;
	private int height;

	public NinePatchBuilder(Resources resources, Bitmap bitmap) {
		this.width = bitmap.getWidth();
		this.height = bitmap.getHeight();
		this.bitmap = bitmap;
		this.resources = resources;
	}

	public final byte[] toByteArray() {

		// With no stretches set, the whole width and height stretch.
		if (xStretches.size() == 0) {
			xStretches.add(0);
			xStretches.add(width);
		}
		if (yStretches.size() == 0) {
			yStretches.add(0);
			yStretches.add(height);
		}

		// Nine color entries plus the stretch bounds; with defaults 2+2+9=13 divs.
		int nTotalDivs = xStretches.size() + yStretches.size() + 9;
		// Eight header ints added; with defaults 21 ints, 84 bytes.
		int nNumFields = 8 + nTotalDivs;

		// Native order because the platform reads this chunk as in-memory structure.
		ByteBuffer buffer = ByteBuffer.allocate(nNumFields * 4).order(
				ByteOrder.nativeOrder());
		// version
		buffer.put((byte) 0x01);
		// num x stretches
		buffer.put((byte) xStretches.size());
		// num y stretches
		buffer.put((byte) yStretches.size());
		// num color rects
		buffer.put((byte) 9);

		// skip
		buffer.putInt(0);
		// skip
		buffer.putInt(0);

		// left
		buffer.putInt(0);
		// right
		buffer.putInt(0);
		// top
		buffer.putInt(0);
		// bottom
		buffer.putInt(0);

		// skip
		buffer.putInt(0);

		// set up x stretches
		for (Integer rectInt : xStretches) {
			buffer.putInt(rectInt);
		}

		// set up y stretches
		for (Integer rectInt : yStretches) {
			buffer.putInt(rectInt);
		}

		// color rects, all marked as "no color"
		for (int i = 0; i < 9; i++)
			buffer.putInt(0x00000001);

		return buffer.array();
	}
}
