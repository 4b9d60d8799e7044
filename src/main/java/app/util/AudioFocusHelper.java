/*
 * Requests and releases audio focus for the music stream. It calls AudioManager methods that are
 * looked up by reflection when the class loads, and it pauses and resumes the shared player as
 * focus comes and goes. requestFocus stores a new listener in a static field. abandonFocus passes
 * whatever that field holds, so it releases the same registration only when it follows
 * requestFocus. Every call goes through invokeSafely, so an unresolved method or a failed call
 * returns 0 rather than throwing.
 */
package app.util;

import android.annotation.TargetApi;
import android.media.AudioManager;
import android.text.TextUtils;

import com.fenbemex.AppImpl;

import java.lang.reflect.Method;

public final class AudioFocusHelper {

	public static interface FocusCallback {
		void onFocusChanged(boolean gained);
	}

	private static final Class<?> focusListenerClass = loadClass("android.media.AudioManager$OnAudioFocusChangeListener");
	private static final Method requestFocusMethod = findMethod(AudioManager.class, "requestAudioFocus", focusListenerClass, int.class, int.class);
	private static final Method abandonFocusMethod = findMethod(AudioManager.class, "abandonAudioFocus", focusListenerClass);
	private static final Method forceVolumeMethod = findMethod(AudioManager.class, "forceVolumeControlStream", int.class);

	/**
	 * Last listener made by requestFocus. It stays null until the first request, and abandonFocus
	 * passes null in that case.
	 */
	private static Object focusListener;

	public static int abandonFocus(AudioManager audioManager) {
		return (Integer) AudioFocusHelper.invokeSafely(audioManager, 0, abandonFocusMethod, focusListener);
	}

	@TargetApi(8)
	public static int requestFocus(AudioManager audioManager, final FocusCallback callback) {
		focusListener = new AudioManager.OnAudioFocusChangeListener() {

			// Set only when this listener paused a player that was playing. A later focus gain
			// therefore resumes only that playback and leaves alone a player that was already
			// paused when focus was lost.
			private boolean pausedByFocus;

			@Override
			public final void onAudioFocusChange(final int changed) {
				// Any other focus code, such as a transient loss that allows ducking, falls
				// through with no action.
				switch (changed) {
					case AudioManager.AUDIOFOCUS_LOSS:
					case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
						if (AppImpl.player != null && AppImpl.player.isPlaying()) {
							AppImpl.player.pause();
							pausedByFocus = true;
							if (callback != null) {
								callback.onFocusChanged(false);
							}
						}
						break;
					case AudioManager.AUDIOFOCUS_GAIN:
						if (pausedByFocus && AppImpl.player != null) {
							pausedByFocus = false;
							AppImpl.player.play();
							if (callback != null) {
								callback.onFocusChanged(true);
							}
						}
						break;
				}
			}
		};
		return (Integer) AudioFocusHelper.invokeSafely(audioManager, 0, requestFocusMethod, focusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}

	private static Class<?> loadClass(String name) {
		if (TextUtils.isEmpty(name)) {
			return null;
		}
		Class<?> clazz = null;
		try {
			clazz = Class.forName(name);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return clazz;
	}

	/**
	 * Returns defaultValue when the method could not be resolved or invoke throws. Otherwise it
	 * returns the boxed result, which callers cast to Integer.
	 */
	private static Object invokeSafely(Object target, Object defaultValue, Method method, Object... args) {
		if (method == null) {
			return defaultValue;
		}
		Object value = null;
		try {
			value = method.invoke(target, args);
		} catch (Exception e) {
			e.printStackTrace();
			value = defaultValue;
		}
		return value;
	}

	/**
	 * getDeclaredMethod sees only methods declared by clazz itself. Any lookup failure is printed
	 * and yields null.
	 */
	private static Method findMethod(Class<?> clazz, String name, Class<?>... parameterTypes) {
		if (TextUtils.isEmpty(name)) {
			return null;
		}
		Method method = null;
		try {
			method = clazz.getDeclaredMethod(name, parameterTypes);

		} catch (Exception e) {
			e.printStackTrace();
		}
		return method;
	}

}
