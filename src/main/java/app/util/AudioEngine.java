/*
 * Plays a media URI through one of two backends behind a single state machine: the addon `Codecs`
 * engine when it is installed and not forced off, otherwise an Android `MediaPlayer`. `playState`
 * records what the backend has actually reached, and `targetState` records what the caller last
 * asked for. A seek or start requested before preparation is only recorded, and it is applied once
 * the backend reports it is prepared. Events from either backend pass through `internalListener`,
 * which updates state before forwarding them to the caller's `listener`. `setView` must therefore
 * run before `open`, because the forwarding calls `listener` without a null check.
 */
package app.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.view.Surface;
import android.view.View;

import com.fenbemex.AppImpl;
import com.fenbemex.activities.PlayerActivity;
import com.fenbemex.addons.AddonRegistry;
import com.fenbemex.addons.Codecs;
import com.fenbemex.addons.Codecs.MediaListener;
import com.fenbemex.widgets.ClearingSurfaceView;
import com.fenbemex.widgets.VideoTextureView;

import java.nio.charset.Charset;
import java.util.Map;

public final class AudioEngine {
	/**
	 * Last percentage reported by `MediaPlayer` buffering updates; `prepareAndPlay` resets it to 0
	 * for each new source.
	 */
	int bufferingPercent;

	boolean seekable;

	/**
	 * Backend state as one of the `STATE_*` constants, changed by callbacks, `start`, `pause`,
	 * `reset` and `release`.
	 */
	int playState;

	private View surfaceView;

	private boolean cached;

	private Context context;

	MediaPlayer player;

	public Codecs codecs;

	/**
	 * Seek requested while not yet playable, applied on prepare or on a video size change; 0 means
	 * no pending seek.
	 */
	long seekPosition;

	private Uri uri;

	boolean prepared;

	MediaListener listener;

	boolean readyToPlay;

	/**
	 * State the caller asked for; it lets `onVideoSizeChanged` know whether to resume playback.
	 */
	int targetState;

	/**
	 * Session id kept across recreated `MediaPlayer` instances, so each new player joins the first
	 * player's audio session.
	 */
	private int audioSessionId;

	final MediaListener internalListener = new MediaListener() {

		@Override
		public void onPrepared() {
			// Must come before the pending seek, because `seekTo` only acts when
			// `isInPlaybackState` sees a prepared state.
			playState = STATE_PREPARED;
			seekable = readyToPlay = prepared = true;

			if (seekPosition != 0) {
				seekTo(seekPosition);
			}

			listener.onPrepared();
		}

		@Override
		public void onError(String what) {
			playState = STATE_ERROR;
			targetState = STATE_ERROR;
			listener.onError(what);
		}

		@Override
		public void onCompletion() {
			playState = STATE_PLAYBACK_COMPLETED;
			targetState = STATE_PLAYBACK_COMPLETED;
			listener.onCompletion();
		}

		@Override
		public void onVideoSizeChanged(int width, int height) {
			listener.onVideoSizeChanged(width, height);

			// Resumes playback after a size change when the caller wants playing and a seek is
			// still pending.
			boolean isPlaying = (targetState == STATE_PLAYING);

			if ((player != null || codecs != null) && isPlaying && seekPosition != 0) {
				seekTo(seekPosition);
				start();
			}

		}

		@Override
		public void onBufferingUpdate(int percent) {
			listener.onBufferingUpdate(percent);
		}

		@Override
		public void onBufferingStart() {
			listener.onBufferingStart();
		}

		@Override
		public void onBufferingEnd() {
			listener.onBufferingEnd();
		}
	};

	private static final int STATE_ERROR = -1;

	private static final int STATE_IDLE = 0;

	private static final int STATE_PREPARING = 1;

	private static final int STATE_PREPARED = 2;

	private static final int STATE_PLAYING = 3;

	private static final int STATE_PAUSED = 4;

	private static final int STATE_PLAYBACK_COMPLETED = 5;

	/**
	 * Picks the `Codecs` backend only when not forced to the system player and the addon is
	 * installed. A failing `init` is only logged, and the rate is still applied afterwards.
	 */
	public AudioEngine(boolean forceSystemPlayer, Charset charset, float rate) {
		super();
		playState = STATE_IDLE;
		targetState = STATE_IDLE;
		if (forceSystemPlayer || !AddonRegistry.codecsAddon.isInstalled((PackageInfo) null)) {
			createPlayer();
		} else {
			codecs = new Codecs();
			try {
				codecs.callMethod("init",
						new Class[]{Context.class, String.class, int.class, boolean.class, boolean.class, String.class,
						int.class, int.class, int.class, boolean.class, int.class, boolean.class},
						new Object[]{codecs.context, charset != null ? charset.name() : "", 60000, false, false, "YV12",
						-1, 16, 0xFFFFFF, false, 0, true});
			} catch (Exception e) {
				DebugLog.logErrorException(Codecs.TAG, e);
			}
			codecs.setRate(rate);
		}

	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	private void updateSurface(boolean debug) {
		try {

			boolean glview = AppImpl.helper != null && AppImpl.helper.renderer == 65536;
			if (PlayerActivity.useSurfaceView && !glview) {
				return;
			}

			if (debug) {
				if (player != null && PlayerActivity.useSurfaceView) {
					if (surfaceView != null) {
						player.setDisplay(((ClearingSurfaceView) surfaceView).getHolder());
					} else {
						player.setDisplay(null);
					}
				}
			} else {
				if (codecs != null) {
					codecs.setVideoView(surfaceView, internalListener);
				} else if (player != null && !PlayerActivity.useSurfaceView) {
					if (surfaceView != null) {
						player.setSurface(new Surface(((VideoTextureView) surfaceView).getSurfaceTexture()));
					} else {
						player.setSurface(null);
					}
				}
			}
		} catch (Throwable e) {
			DebugLog.logErrorException("setVideoView", e);

		}

	}

	@TargetApi(Build.VERSION_CODES.FROYO)
	private void reset(boolean finish) {
		if (codecs != null) {
			if (finish) {
				codecs.release();
			}
		} else if (player != null) {
			player.reset();
			if (finish) {
				player.release();
			}
		}
		playState = STATE_IDLE;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private void createPlayer() {
		player = new MediaPlayer();
		if (AndroidVersion.getSdkInt() >= Build.VERSION_CODES.GINGERBREAD) {
			if (audioSessionId != 0) {
				player.setAudioSessionId(audioSessionId);
			} else {
				audioSessionId = player.getAudioSessionId();
			}
		}
		player.setScreenOnWhilePlaying(true);
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnBufferingUpdateListener(new PlayerBufferingListener(this));
		player.setOnPreparedListener(new PlayerPreparedListener(this));
		player.setOnCompletionListener(new PlayerCompletionListener(this));
		player.setOnInfoListener(new PlayerInfoListener(this));
		player.setOnErrorListener(new PlayerErrorListener(this));
		player.setOnVideoSizeChangedListener(new PlayerVideoSizeListener(this));
	}

	/**
	 * Does nothing without a URI. In `SurfaceView` mode the `MediaPlayer` is released and
	 * recreated on each open; otherwise the existing player is reset and reused.
	 */
	private void prepareAndPlay() {
		if (uri == null)
			return;

		try {
			AppUtils.sleep(50L);

			bufferingPercent = 0;
			if (codecs != null) {
				codecs.play(uri, cached);
			} else {
				if (player != null && !PlayerActivity.useSurfaceView) {// reuse
					reset(false);
				} else {// recreate
					reset(true);
					createPlayer();
				}
				IntentUtils.setDataSource(player, context, uri);
				updateSurface(true);
				player.prepareAsync();
			}

			// Preparation completes asynchronously, so state stays `PREPARING` until `onPrepared`
			// runs.
			playState = STATE_PREPARING;
		} catch (Throwable ex) {
			DebugLog.logErrorException("PLAY", ex);
			// Any failure, including one from `setDataSource`, puts both states into error and
			// reports `ex.toString()` to the listener.
			playState = STATE_ERROR;
			targetState = STATE_ERROR;
			internalListener.onError(ex.toString());
		}
	}

	/**
	 * Before preparation only `targetState` changes, so playback is not started here.
	 */
	public void start() {
		if (isInPlaybackState()) {
			if (codecs != null) {
				codecs.resume();
			} else if (player != null) {
				player.start();
			}
			playState = STATE_PLAYING;
		}
		targetState = STATE_PLAYING;
	}

	/**
	 * Passes the index to `setSpuTrack`; with `MediaPlayer` it has no effect.
	 */
	public void selectTrack(int audioTrack) {
		if (codecs != null) {
			codecs.setSpuTrack(audioTrack);
		}
	}

	/**
	 * When playable it seeks immediately and clears the pending value, skipping the seek if
	 * already there. The `MediaPlayer` path clamps to `Integer.MAX_VALUE - 1`, so 3000000000
	 * becomes 2147483646. When not playable, the position is stored for `onPrepared`.
	 */
	public void seekTo(long w) {
		if (isInPlaybackState()) {
			if (codecs != null) {
				if (codecs.getCurrentPosition() != w) {
					codecs.seekTo(w);
				}
			} else if (player != null) {
				if (player.getCurrentPosition() != w) {
					player.seekTo((int) Math.min(Integer.MAX_VALUE - 1, w));
				}
			}
			seekPosition = 0;
			return;
		}

		seekPosition = w;
	}

	public void open(Context context, Uri uri, boolean cached) {
		this.context = context;
		this.uri = uri;
		this.cached = cached;
		// Clears any seek left over from the previous source.
		seekPosition = 0;
		prepareAndPlay();
	}

	@TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
	public void setView(View surfaceView, MediaListener listener) {
		this.listener = listener;
		this.surfaceView = surfaceView;
		updateSurface(false);
	}

	/**
	 * State becomes paused only if the backend was actually playing; `targetState` is recorded
	 * either way.
	 */
	public void pause() {
		if (isInPlaybackState()) {
			if (codecs != null) {
				if (codecs.isPlaying()) {
					codecs.pause();
					playState = STATE_PAUSED;
				}
			} else if (player != null) {
				if (player.isPlaying()) {
					player.pause();
					playState = STATE_PAUSED;
				}
			}

		}
		targetState = STATE_PAUSED;
	}

	/**
	 * Returns -1 when no prepared backend exists, while `getPosition` returns 0 in that case.
	 */
	public long getDuration() {
		if (isInPlaybackState()) {
			if (codecs != null) {
				return codecs.getDuration();
			}
			if (player != null) {
				return player.getDuration();
			}
		}
		return -1;
	}

	public long getPosition() {
		if (isInPlaybackState()) {
			if (codecs != null) {
				return codecs.getCurrentPosition();
			}
			if (player != null) {
				return player.getCurrentPosition();
			}
		}
		return 0;
	}

	public boolean isPlaying() {
		if (isInPlaybackState()) {
			if (codecs != null) {
				return codecs.isPlaying();
			}
			if (player != null) {
				return player.isPlaying();
			}
		}
		return false;
	}

	/**
	 * True only for the prepared, playing, paused and completed states with a backend present.
	 */
	public boolean isInPlaybackState() {
		return (player != null || codecs != null) && playState != STATE_ERROR && playState != STATE_IDLE && playState != STATE_PREPARING;
	}

	/**
	 * Nulls the backend, so afterwards every query returns its not-playable default.
	 */
	public void release() {
		if (codecs != null) {
			codecs.stop();
			codecs.release();
			codecs = null;
		} else if (player != null) {
			player.stop();
			player.release();
			player = null;
		}
		playState = STATE_IDLE;
		targetState = STATE_IDLE;
	}

	/**
	 * Track maps come only from `Codecs`; with `MediaPlayer` both methods return null.
	 */
	public Map<Integer, String> getAudioTracks() {
		if (codecs != null) {
			return codecs.getAudioTracks();
		}
		return null;
	}

	public Map<Integer, String> getSubtitleTracks() {
		if (codecs != null) {
			return codecs.getSpuTracks();
		}
		return null;
	}

}
