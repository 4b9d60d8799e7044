/*
 * Builds the hex viewer's list off the UI thread: it looks up the file, reads its bytes, turns
 * them into a printable dump split into lines, and wraps them in a HexAdapter. Success hands the
 * adapter to HexAdapterUpdater on the UI thread; any throwable is logged and shown by
 * ErrorToastRunnable, and no adapter is installed.
 */
package com.fenbemex.activities;

import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.StreamUtils;

import com.fenbemex.provider.FileOperations;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

final class HexLoadTask implements Runnable
{
	private final HexViewerActivity activity;
	private final String path;

	HexLoadTask(HexViewerActivity activity, String path)
	{
		this.activity = activity;
		this.path = path;
	}

	@SuppressWarnings("null")
	@Override
	public final void run()
	{
		final String path = this.path;
		BufferedReader reader = null;
		HexViewerActivity.HexAdapter adapter = null;
		try
		{
			activity.fileInfo = FileOperations.findInfo(path);
			List<String> lines = new ArrayList();
			InputStream is = null;
			try
			{
				is = activity.fileInfo.openStream(0);
				byte[] read = StreamUtils.readAllBytes(is, 16384, 1048576L, true);
				String hex = activity.formatDump(read);
				String s = System.getProperty("line.separator");
				// Control, non-printable and other-category characters all become '.', so the dump
				// holds printable text only; lineBreakRegex matches then become the line separator
				// that readLine splits on.
				String toShow = hex.replaceAll("\\p{Cntrl}", ".").replaceAll("[^\\p{Print}]", ".").replaceAll("\\p{C}", ".").replaceAll(
						activity.lineBreakRegex, s);
				reader = new BufferedReader(new StringReader(toShow), 16384);
			}
			finally
			{
				// The stream is closed before the lines are read, since the reader only wraps the
				// in-memory string.
				CommonUtils.closeQuietly(is);
			}

			for (String line = null; (line = reader.readLine()) != null;)
			{
				// The check runs before add, so reading stops once 1001 lines are held (size 1001
				// > 1000).
				if (lines.size() > 1000)
				{
					break;
				}
				lines.add(line);
			}

			adapter = activity.new HexAdapter(activity, lines);
		}
		catch (final Throwable th)
		{
			DebugLog.logErrorException("HexViewerActivity", th);
			activity.runOnUiThread(new ErrorToastRunnable(activity, th));
		}
		finally
		{
			if (null != adapter)
			{
				activity.runOnUiThread(new HexAdapterUpdater(activity, adapter));
			}
			CommonUtils.closeQuietly(reader);
		}
	}
}
