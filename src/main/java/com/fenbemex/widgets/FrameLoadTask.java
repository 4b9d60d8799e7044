/*
 * Loads the first frame of a loader's source while holding EditorRegistry.lock, so only one such
 * load runs at a time. When useCache is set and the source is a readable local file, the file is
 * opened in place. Otherwise the source is copied into a temp cache file, which is opened instead.
 * The frame goes to EditorRegistry.applyFrame and any failure goes to reportError, both posted
 * through the loader's handler. Failures and interrupted loads also call clearState.
 */
package com.fenbemex.widgets;

import app.util.AndroidVersion;
import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.HashUtils;
import app.util.StreamUtils;

import com.fenbemex.libs.MiXUtils;
import com.fenbemex.provider.FileSystemProvider;
import com.fenbemex.streams.ThreadProgressListener;

import android.app.ActivityManager;
import android.content.Context;

import java.io.File;

final class FrameLoadTask implements Runnable {

	private final EditorRegistry owner;

	FrameLoadTask(EditorRegistry animLoader) {
		owner = animLoader;
	}

	@Override
	public void run() {
		final EditorRegistry loader = owner;
		final Thread thisThread = Thread.currentThread();
		synchronized (EditorRegistry.lock) {
			try {
				// A loader whose state differs from the active one is stale, so the thread marks
				// itself interrupted and returns without loading.
				if (loader.loadState != MiSliderLayout.activeLoadState) {
					thisThread.interrupt();
					return;
				}
				if (loader.useCache && new File(loader.source.toString()).exists() && new File(loader.source.toString()).canRead())
					loader.mixUtils = new MiXUtils(loader.source.toString());
				else {
					final ActivityManager am = (ActivityManager) CommonUtils.appContext.getSystemService(Context.ACTIVITY_SERVICE);
					final int memoryClass = am.getMemoryClass();
					final boolean isLowRamDevice = AndroidVersion.atLeastSdk19() ? am.isLowRamDevice() : AndroidVersion.getSdkInt() < 11;
					// The limit is 33% of the app's memory class on low-RAM devices and 40%
					// otherwise. With a 128 MB class that is about 51 MB. Going over it only logs
					// a warning, and loading goes on.
					final long maxMemory = Math.round(memoryClass * 1024 * 1024 * (isLowRamDevice ? 0.33f : 0.4f));
					if (loader.source.getSize() > maxMemory)
						DebugLog.logWarnText(maxMemory / 1024 / 1024 + " mb. There is no enough memory for " + (loader.source.getSize() / 1024 / 1024) + " mb file size!");
					final ThreadProgressListener cp = new ThreadProgressListener(thisThread);
					// Copy the source into a local temp file to decode it from a path
					File cache = new File(AppUtils.getTempPath(), "image-" + HashUtils.javaHash(loader.source.toString()));
					// The cache name comes from a hash of the source path, so a cached file of the
					// same length is reused. One of any other length is deleted and written
					// again.
					if (!(cache.exists() && cache.length() == loader.source.getSize())) {
						if (cache.exists())
							FileSystemProvider.deleteRecursive(cache);
						StreamUtils.copyWithProgress(loader.source.openStream(), FileSystemProvider.openOutputStream2(cache.getPath(), cache.exists()), 0, loader.source.getSize(),
								262144, cp, true);
					}
					loader.mixUtils = new MiXUtils(cache.getPath());
				}
				// Checked after the slow copy and open, so an interrupt during them drops the
				// result instead of applying it.
				if (thisThread.isInterrupted()) {
					loader.clearState();
					return;
				}
				final MiXUtils.Frame f = loader.mixUtils.getFrameByIndex(0);
				// applyFrame receives this thread together with the frame.
				loader.handler.post(new Runnable() {
					@Override
					public void run() {
						EditorRegistry.applyFrame(thisThread, loader, f);
					}
				});
			} catch (final Throwable th) {
				loader.clearState();
				loader.handler.post(new Runnable() {
					@Override
					public void run() {
						EditorRegistry.reportError(th);
					}
				});
				return;
			}
		}
	}
}
