/*
 * Drives media playback in the codecs add-on by forwarding each call by name through
 * BaseAddon.callMethod to its Commands entry class. Every public method catches Exception, so
 * exceptions never reach callers: controls and setters do nothing, and getters fall back to 0,
 * false or null. Only setSpuTrack logs its failure, under TAG. MediaListener lists playback
 * callbacks, and setVideoView passes its listener argument typed as Object.
 */
package com.fenbemex.addons;

import app.util.DebugLog;

import android.net.Uri;
import android.view.View;

import java.util.Map;

public class Codecs extends BaseAddon
{
	public static String TAG = "CODECS";

	@Override
	protected final AddonRegistry.AddonDescriptor getAddonDescriptor()
	{
		return AddonRegistry.codecsAddon;
	}

	public final void play(Uri uri, boolean set)
	{
		try
		{
			// The add-on's play takes a third int argument, which this wrapper always sets to 0.
			callMethod("play", new Class[] { Uri.class, Boolean.TYPE, Integer.TYPE }, new Object[] { uri, set, 0 });
		}
		catch (Exception e)
		{
		}
	}

	public final void pause()
	{
		try
		{
			// Passes null for both the parameter types and the arguments, as every no-argument
			// call in this class does.
			callMethod("pause", null, null);
		}
		catch (Exception e)
		{
		}
	}

	public final void resume()
	{
		try
		{
			callMethod("resume", null, null);
		}
		catch (Exception e)
		{
		}
	}

	public final void stop()
	{
		try
		{
			callMethod("stop", null, null);
		}
		catch (Exception e)
		{
		}
	}

	public final int release()
	{
		try
		{
			// If the add-on returns null, unboxing throws NullPointerException, which the catch
			// turns into the same 0 as a missing method; getDuration, getCurrentPosition and
			// isPlaying behave the same way.
			return (Integer) callMethod("release", null, null);
		}
		catch (Exception e)
		{
		}
		return 0;
	}

	public final long getDuration()
	{
		try
		{
			return (Long) callMethod("getDuration", null, null);
		}
		catch (Exception e)
		{
		}
		return 0;
	}

	public final long getCurrentPosition()
	{
		try
		{
			return (Long) callMethod("getCurrentPosition", null, null);
		}
		catch (Exception e)
		{
		}
		return 0;
	}

	public final boolean isPlaying()
	{
		try
		{
			return (Boolean) callMethod("isPlaying", null, null);
		}
		catch (Exception e)
		{
		}
		return false;
	}

	public final void seekTo(long pos)
	{
		try
		{
			callMethod("seekTo", new Class[] { long.class }, new Object[] { pos });
		}
		catch (Exception e)
		{
		}
	}

	public final void setRate(float rate)
	{
		try
		{
			callMethod("setRate", new Class[] { float.class }, new Object[] { rate });
		}
		catch (Exception e)
		{
		}
	}

	public final void setVideoView(View view, Object mediaListener)
	{
		try
		{
			callMethod("setVideoView", new Class[] { View.class, Object.class }, new Object[] { view, mediaListener });
		}
		catch (Exception e)
		{
		}
	}

	public final Map<Integer, String> getSpuTracks()
	{
		try
		{
			// The unchecked cast is not verified at runtime, so a map holding other key or value
			// types would only fail where its entries are read.
			@SuppressWarnings("unchecked")
			Map<Integer, String> map = (Map<Integer, String>) callMethod("getSpuTracks", null, null);
			return map;
		}
		catch (Exception e)
		{
		}
		return null;
	}

	public final Map<Integer, String> getAudioTracks()
	{
		try
		{
			@SuppressWarnings("unchecked")
			Map<Integer, String> map = (Map<Integer, String>) callMethod("getAudioTracks", null, null);
			return map;
		}
		catch (Exception e)
		{
		}
		return null;
	}

	public final void setSpuTrack(int current)
	{
		try
		{
			callMethod("setSpuTrack", new Class[] { int.class }, new Object[] { current });
		}
		catch (Exception th)
		{
			// Unlike the other calls, a failure here is logged under TAG before being dropped.
			DebugLog.logErrorThrowable(TAG, "setSpuTrack", th);
		}
	}

	@Override
	protected final String getEntryClassName()
	{
		return AddonRegistry.codecsAddon.packageName + ".Commands";
	}

	public interface MediaListener
	{
		void onBufferingStart();

		void onBufferingEnd();

		void onBufferingUpdate(int per);

		void onCompletion();

		void onPrepared();

		void onError(String msg);

		void onVideoSizeChanged(int width, int height);
	}
}
