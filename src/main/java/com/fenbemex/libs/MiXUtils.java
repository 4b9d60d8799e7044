/*
 * Wraps a native multi-frame decoder. A constructor hands a file path or byte array to native
 * code, which returns a handle and fills in the frame count, width and height. One ARGB_8888
 * bitmap of that size is then reused for every frame. getFrameByIndex has native code draw a frame
 * into that bitmap and records its delay, and getNextFrame steps through the frames in a cycle.
 * recycle frees both the bitmap and the native handle.
 */
package com.fenbemex.libs;

import static app.util.DebugLog.logErrorTag;
import static app.util.DebugLog.logWtf;
import static app.util.PathUtils.describeError;

import app.util.ImageUtils;

import android.graphics.Bitmap;

public class MiXUtils {

	/**
	 * Native handle from readFile or readBytes; it is passed to every native call and released by
	 * recycleIt.
	 */
	private long decoderHandler = 0;
	private int frameCount;
	private Frame curFrame = null;
	private static final int DEFAULT_DELAY = 100;
	static {
		try {
			System.loadLibrary("mixutils");
		} catch (Throwable e) {
			logErrorTag("MiXUtils", describeError(e));
		}
	}

	public MiXUtils(String path) {
		int[] info = new int[3];
		long handler = readFile(path, info);
		// A handle of -1 signals native failure, so no object is ever built around it.
		if (handler == -1) {
			throw new NullPointerException("Native init error!");
		}
		initCommon(info, handler);
	}

	public MiXUtils(byte[] data) {
		int[] info = new int[3];
		long handler = readBytes(data, info);
		if (handler == -1) {
			throw new NullPointerException("Native init error!");
		}
		initCommon(info, handler);
	}

	private void initCommon(int[] info, long handler) {
		frameCount = info[0];
		int width = info[1];
		int height = info[2];
		decoderHandler = handler;
		// There is only one Frame and one bitmap, so every Frame returned is the same object,
		// overwritten by the next call.
		curFrame = new Frame();
		curFrame.bitmap = ImageUtils.createBitmapSafe(width, height,
				Bitmap.Config.ARGB_8888);
		curFrame.index = 0;
	}

	// do not change this.method names
	private native int getFrame(int id, Object bit, long ptr);

	private native long readFile(String path, int[] params);

	private native long readBytes(byte[] data, int[] params);

	private native int recycleIt(long ptr);

	public Frame getFrameByIndex(final int id) {
		if (id < 0 || id >= frameCount) {
			throw new ArrayIndexOutOfBoundsException(id);
		}
		if (curFrame.bitmap == null) {
			throw new NullPointerException("Bitmap is null");
		}
		final int res = getFrame(id, curFrame.bitmap, decoderHandler);
		// A non-positive native result falls back to DEFAULT_DELAY; for example, 0 or -1 both give
		// 100.
		curFrame.delay = res <= 0 ? DEFAULT_DELAY : res;
		curFrame.index = id;
		return curFrame;
	}

	public Frame getNextFrame() {
		// Wraps around: with 5 frames and current index 4, (4 + 1) % 5 gives 0. A frameCount of
		// zero throws ArithmeticException here.
		return getFrameByIndex((curFrame.index + 1) % frameCount);
	}

	public void recycle() {
		try {
			if (curFrame != null && curFrame.bitmap != null
					&& !curFrame.bitmap.isRecycled()) {
				curFrame.bitmap.recycle();
			}
			if (0 != recycleIt(decoderHandler)) {
				logWtf("Native recycle failed!");
			}
		} catch (final Throwable e) {
			com.common.base.app.util.error.report.DocumentUtil.logException(e);
		}
	}

	public final class Frame {
		public int index = 0;
		public Bitmap bitmap = null;
		public int delay = 0;
	}
}
