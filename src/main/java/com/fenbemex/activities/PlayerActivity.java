package com.fenbemex.activities;

import android.a.d.a.c_2;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import app.charset.CharsetInfo;
import app.charset.Charsets;
import app.util.AndroidVersion;
import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.PathUtils;
import app.util.StreamUtils;
import app.util.WorkerThread;
import app.util.XmlUtils;

import com.fenbemex.AppImpl;
import com.fenbemex.adapter.MenuItemAdapter;
import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.resources.NowPlaying;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.services.PlayerService;
import com.fenbemex.test.R;
import com.fenbemex.widgets.ClearingSurfaceView;
import com.fenbemex.widgets.MiPlayPauseView;
import com.fenbemex.widgets.MiSeekBar;
import com.fenbemex.widgets.VideoTextureView;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The media player screen: plays the item of a VIEW intent, a playlist file or a selection through
 * PlayerService and shows artwork or video, the seek bar, subtitles and lyrics. Playback goes on
 * in the service after an audio screen closes.
 */
public class PlayerActivity extends HostActivity {

	/** The video goes to a SurfaceView before API 14, which has no TextureView. */
	public static boolean useSurfaceView = !AndroidVersion.atLeastSdk14();

	/** Speeds run from 0.5 to 2.0 in steps of 0.05 on a seek bar of 30 steps. */
	private static final int SPEED_STEPS = 30;

	private static final Pattern CUE_TIME = Pattern.compile(
			"(?:(\\d+):)?(\\d{1,2}):(\\d{2})[,.](\\d{1,3})\\s*-->\\s*(?:(\\d+):)?(\\d{1,2}):(\\d{2})[,.](\\d{1,3})");

	private static final String[] SUBTITLE_EXTENSIONS = { "srt", "vtt" };

	/** Its own handler: the browse screen below clears the shared main handler's messages when it reloads. */
	final Handler ownHandler = AppImpl.createMainHandler();

	MiPlayPauseView playPauseButton;
	TextView lyricsBox;
	View lyricsPanel;
	Thread subtitleLoader;
	int pendingIndex;
	NowPlaying.SubtitleTrack currentSubtitleTrack;
	boolean seekTracking;

	int videoWidth;
	int videoHeight;

	private View videoView;
	private ImageView artView;
	private TextView captionView;
	private TextView subtitleView;
	private TextView positionView;
	private TextView durationView;
	private MiSeekBar seekBar;
	private Timer progressTimer;
	private boolean subtitlesShown;
	private final PlayerTask playbackListener = new PlayerTask(this);
	private final FinishReceiver finishReceiver = new FinishReceiver(this);

	/** Closes the screen when the notification's stop button is used. */
	private static final class FinishReceiver extends BroadcastReceiver {
		private final PlayerActivity activity;

		FinishReceiver(PlayerActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			activity.finishFromBroadcast();
		}
	}

	private static final class SeekListener implements SeekBar.OnSeekBarChangeListener {
		private final PlayerActivity activity;

		SeekListener(PlayerActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
			if (fromUser) {
				activity.positionView.setText(ResourceHelper.formatDuration(progress));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar bar) {
			activity.seekTracking = true;
		}

		@Override
		public void onStopTrackingTouch(SeekBar bar) {
			activity.seekTracking = false;
			AppImpl.player.seekTo(bar.getProgress());
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		super.initLayout(R.layout.page_player, true);
		super.styleTitleViews(Color.BLACK);
		super.initOverflowButton();
		super.initToggleButton();

		artView = (ImageView) findViewById(R.id.player_art);
		captionView = (TextView) findViewById(R.id.player_caption);
		subtitleView = (TextView) findViewById(R.id.player_subtitle);
		positionView = (TextView) findViewById(R.id.player_position);
		durationView = (TextView) findViewById(R.id.player_duration);
		lyricsPanel = findViewById(R.id.player_lyrics_panel);
		lyricsBox = (TextView) findViewById(R.id.player_lyrics);
		lyricsPanel.setOnClickListener(v -> lyricsPanel.setVisibility(View.GONE));

		seekBar = (MiSeekBar) findViewById(R.id.player_seek);
		seekBar.setOnSeekBarChangeListener(new SeekListener(this));

		playPauseButton = (MiPlayPauseView) findViewById(R.id.player_play);
		playPauseButton.setOnClickListener(new PlayerActivity$7(this));
		findViewById(R.id.player_prev).setOnClickListener(v -> skip(false));
		findViewById(R.id.player_next).setOnClickListener(v -> skip(true));

		// The video view sits under everything else and shows only for video items.
		videoView = useSurfaceView ? new ClearingSurfaceView(this) : new VideoTextureView(this);
		videoView.setVisibility(View.GONE);
		container.addView(videoView, 0, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

		loadPlaybackPrefs();
		registerReceiver(finishReceiver, new IntentFilter("finishplayer"));
		startPlayback(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		startPlayback(intent);
	}

	/**
	 * The notification opens the screen with its thread id: the running playback is shown again.
	 * Any other intent loads its items on a worker thread, then binds the service.
	 */
	private void startPlayback(Intent intent) {
		AppImpl.player.setListener(playbackListener);
		if (intent.getIntExtra("thread_id", 0) == 132470 && AppImpl.player.isConnected() && AppImpl.player.state != null) {
			updateArt();
			updateDuration();
			updatePlayerState();
			startProgressTimer();
			return;
		}
		new WorkerThread(new PlayerStartTask(this, intent)).start();
	}

	/**
	 * Starts the service and binds it; an already bound service plays the loaded item at once.
	 */
	static void connectPlayerService(Thread worker) {
		if (worker.isInterrupted()) {
			return;
		}
		Context context = CommonUtils.appContext;
		Intent service = new Intent(context, PlayerService.class);
		context.startService(service);
		if (AppImpl.player.isConnected()) {
			AppImpl.player.playCurrent(AppImpl.player.getSavedPosition());
		} else {
			context.bindService(service, AppImpl.player.connection, Context.BIND_AUTO_CREATE);
		}
	}

	private void skip(boolean next) {
		if (!AppImpl.player.isConnected() || AppImpl.player.state == null) {
			return;
		}
		if (next) {
			AppImpl.player.moveToNext();
		} else {
			AppImpl.player.moveToPrevious();
		}
		AppImpl.player.playCurrent(0);
	}

	/** May be called from any thread; the screen closes on the main thread. */
	void finishFromBroadcast() {
		ownHandler.post(this::finish);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.overflow:
				onMoreMenuClick(v);
				break;
			case R.id.toggle:
				onBackPressed();
				break;
		}
	}

	@Override
	public void onMoreMenuClick(View v) {
		List<ListItem> list = XmlUtils.parseMenu(this, R.menu.player_menu);
		MenuItemAdapter adapter = new MenuItemAdapter<ListItem>(this, list, R.dimen.popup_item_height, 0);
		helper.setAdapter(adapter, 0);
		helper.setOnItemClickListener(new PlayerActivity$2(this));
		helper.show(v);
	}

	@Override
	protected void onDestroy() {
		stopProgressTimer();
		stopSubtitleUpdates();
		try {
			unregisterReceiver(finishReceiver);
		} catch (IllegalArgumentException e) {
			// Not registered
		}
		if (AppImpl.player.listener == playbackListener) {
			AppImpl.player.setListener(null);
			// Video stops with its screen; audio goes on with the notification, while the list has a track left.
			if (isFinishing() && (AppImpl.player.state == null || AppImpl.player.state.item.type == 65536 || !AppImpl.player.isPlaying()
					|| AppImpl.player.playlist.isEmpty())) {
				AppImpl.player.release();
			} else {
				AppImpl.player.refreshPlayer();
			}
		}
		super.onDestroy();
	}

	// ---------------------------------------------------------------- playback state

	void updatePosition(long position) {
		if (!seekTracking) {
			seekBar.setProgress((int) position);
		}
		positionView.setText(ResourceHelper.formatDuration((int) position));
		showSubtitle(position);
	}

	/** The duration is unknown (-1) until the item is prepared. */
	void updateDuration() {
		long duration = AppImpl.player.getDuration();
		seekBar.setMax(duration > 0 ? (int) duration : 0);
		durationView.setText(duration > 0 ? ResourceHelper.formatDuration((int) duration) : "");
	}

	void updatePlayerState() {
		playPauseButton.setPlaying(AppImpl.player.isPlaying());
	}

	/** Shows the title, caption and, for audio, the artwork of the current item. */
	void updateArt() {
		final NowPlaying.Track track = AppImpl.player.state;
		if (track == null) {
			return;
		}
		titleView.setText(track.title);
		detailsView.setText(track.caption);
		captionView.setText(track.caption);
		lyricsBox.setText("");
		lyricsPanel.setVisibility(View.GONE);
		boolean video = track.item.type == 65536;
		videoView.setVisibility(video ? View.VISIBLE : View.GONE);
		artView.setVisibility(video ? View.GONE : View.VISIBLE);
		if (!video) {
			new WorkerThread(() -> {
				Bitmap art = AppImpl.player.loadCoverArt(track, true);
				if (art != null) {
					new ArtworkLoadTask(this, new BitmapDrawable(getResources(), art), track).run();
				}
			}).start();
		}
		currentSubtitleTrack = null;
		refreshSubtitles();
	}

	/** Shows the artwork again, after the tags of the current item were edited. */
	void refreshArt() {
		updateArt();
	}

	/** Drops artwork that arrives after the item changed. */
	void showArtwork(c_2 palette, BitmapDrawable artwork, boolean useScale, NowPlaying.Track metadata) {
		if (metadata != AppImpl.player.state) {
			return;
		}
		artView.setScaleType(useScale ? ImageView.ScaleType.CENTER_CROP : ImageView.ScaleType.CENTER_INSIDE);
		artView.setImageDrawable(artwork);
		container.setBackgroundColor(AppUtils.withAlpha(palette.getDominantColor(Color.BLACK), 90));
	}

	/** Fits the video into the screen, keeping its aspect ratio. */
	void updateVideoSize() {
		if (videoWidth <= 0 || videoHeight <= 0 || container.getWidth() <= 0) {
			return;
		}
		float scale = Math.min(container.getWidth() / (float) videoWidth, container.getHeight() / (float) videoHeight);
		FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) videoView.getLayoutParams();
		params.width = Math.round(videoWidth * scale);
		params.height = Math.round(videoHeight * scale);
		videoView.setLayoutParams(params);
	}

	View getVideoView() {
		return videoView;
	}

	void startProgressTimer() {
		stopProgressTimer();
		progressTimer = new Timer();
		progressTimer.schedule(new PlayerTimerTask(this), 0, 250);
	}

	void stopProgressTimer() {
		if (progressTimer != null) {
			progressTimer.cancel();
			progressTimer = null;
		}
	}

	// ---------------------------------------------------------------- speed

	static int toBrightnessLevel(float speed) {
		return Math.max(0, Math.min(SPEED_STEPS, Math.round((speed - 0.5f) / 0.05f)));
	}

	static float progressToSpeed(int progress) {
		return 0.5f + progress * 0.05f;
	}

	/** Only the codecs add-on plays at another speed; Android's player keeps 1.0. */
	void setSpeed(float speed) {
		AppImpl.player.playbackSpeed = speed;
		savePlaybackPrefs();
		if (AppImpl.player.service != null && AppImpl.player.service.getPlayer().codecs != null) {
			AppImpl.player.service.getPlayer().codecs.setRate(speed);
		}
	}

	void showSpeedDialog() {
		FormDialog dialog = new AlertDialog(this, ResourceHelper.getText(R.string.speed), null);
		MiSeekBar bar = dialog.addSeekBar(R.string.speed, SPEED_STEPS, toBrightnessLevel(AppImpl.player.playbackSpeed), null);
		dialog.addButton(R.string.reset, new ResetSpeedClickListener(this, bar));
		dialog.okListener = new SpeedClickListener(this);
		dialog.show();
	}

	// ---------------------------------------------------------------- preferences

	private void loadPlaybackPrefs() {
		SharedPreferences prefs = getSharedPreferences("player", Context.MODE_PRIVATE);
		AppImpl.player.prefs = prefs;
		AppImpl.player.playbackSpeed = prefs.getFloat("speed", 1.0f);
		AppImpl.player.autoPlay = prefs.getBoolean("autoplay", true);
		AppImpl.player.renderer = prefs.getInt("renderer", 0);
		String charset = prefs.getString("charset", null);
		AppImpl.player.charset = charset != null ? Charsets.charsetForName(charset) : null;
		setOrientation(prefs.getInt("orientation", 0));
	}

	void savePlaybackPrefs() {
		SharedPreferences.Editor editor = getSharedPreferences("player", Context.MODE_PRIVATE).edit();
		editor.putFloat("speed", AppImpl.player.playbackSpeed);
		editor.putString("charset", AppImpl.player.charset != null ? AppImpl.player.charset.name() : null);
		editor.putInt("orientation", orientationMode);
		editor.apply();
	}

	// ---------------------------------------------------------------- playlist and subtitles

	/**
	 * With useTrackList the dialog picks a subtitle track and its charset; otherwise it picks the
	 * playlist item to play.
	 */
	void showTrackDialog(boolean useTrackList) {
		NowPlaying.Track track = AppImpl.player.state;
		if (track == null) {
			return;
		}
		List<ListItem> items = new ArrayList<>();
		int selected = 0;
		if (useTrackList) {
			items.add(new ListItem(0, null, ResourceHelper.getText(R.string.none), new Object[] { null }));
			for (NowPlaying.SubtitleTrack t : findSubtitleTracks(track)) {
				if (currentSubtitleTrack != null && currentSubtitleTrack.name.equals(t.name)) {
					selected = items.size();
				}
				items.add(new ListItem(items.size(), null, t.name, new Object[] { t }));
			}
		} else {
			synchronized (AppImpl.player.playlist) {
				for (int i = 0; i < AppImpl.player.playlist.size(); i++) {
					items.add(new ListItem(i, null, (i + 1) + ". " + AppImpl.player.playlist.get(i).getName()));
				}
			}
			selected = track.index;
			pendingIndex = track.index;
		}
		FormDialog dialog = new AlertDialog(this, ResourceHelper.getText(useTrackList ? R.string.subtitles : R.string.playlist), null);
		dialog.addComboList(useTrackList ? R.string.subtitles : R.string.playlist, selected, items,
				new TrackSelectListener(this, useTrackList, items));
		List<ListItem> charsets = new ArrayList<>();
		if (useTrackList) {
			int charsetIndex = 0;
			for (CharsetInfo cs : Charsets.getCharsets()) {
				if (AppImpl.player.charset != null && AppImpl.player.charset.name().equalsIgnoreCase(cs.name)) {
					charsetIndex = charsets.size();
				}
				charsets.add(new ListItem(charsets.size(), null, cs.displayName, new Object[] { cs }));
			}
			dialog.addChoiceList(R.string.charset, charsetIndex, charsets);
		}
		dialog.okListener = new CharsetClickListener(this, useTrackList, charsets);
		dialog.show();
	}

	/**
	 * The media's own subtitle tracks, then .srt and .vtt files beside a local item whose names
	 * start with the item's base name.
	 */
	private List<NowPlaying.SubtitleTrack> findSubtitleTracks(NowPlaying.Track track) {
		List<NowPlaying.SubtitleTrack> tracks = new ArrayList<>();
		for (Map.Entry<Integer, String> e : AppImpl.player.getSubtitleTracks().entrySet()) {
			tracks.add(new NowPlaying.SubtitleTrack(e.getKey(), null, e.getValue()));
		}
		if (track.item.directory) {
			String base = PathUtils.getFileName(track.item.path);
			int dot = base.lastIndexOf('.');
			if (dot > 0) {
				base = base.substring(0, dot);
			}
			java.io.File[] files = new java.io.File(track.item.getParentPath()).listFiles();
			if (files != null) {
				for (java.io.File f : files) {
					String name = f.getName();
					String ext = PathUtils.getExtension(name).toLowerCase();
					if (name.startsWith(base) && java.util.Arrays.asList(SUBTITLE_EXTENSIONS).contains(ext)) {
						tracks.add(new NowPlaying.SubtitleTrack(-1, FileInfo.create(track.item.provider, f.getPath(), false), name));
					}
				}
			}
		}
		return tracks;
	}

	void stopSubtitleUpdates() {
		subtitlesShown = false;
		subtitleView.setText("");
	}

	/**
	 * Selects the chosen track: an embedded one in the player, a file by loading its cues on a
	 * worker thread. Without a choice the first subtitle file beside the item is used.
	 */
	void refreshSubtitles() {
		stopSubtitleUpdates();
		final NowPlaying.Track track = AppImpl.player.state;
		if (track == null || track.item.type != 65536) {
			return;
		}
		NowPlaying.SubtitleTrack chosen = currentSubtitleTrack;
		if (chosen == null) {
			for (NowPlaying.SubtitleTrack t : findSubtitleTracks(track)) {
				if (t.file != null) {
					chosen = t;
					break;
				}
			}
		}
		if (chosen == null) {
			return;
		}
		if (chosen.file == null) {
			if (AppImpl.player.service != null) {
				AppImpl.player.service.getPlayer().selectTrack(chosen.id);
			}
			return;
		}
		if (track.subtitleEntries != null) {
			subtitlesShown = true;
			return;
		}
		final FileInfo file = chosen.file;
		subtitleLoader = new WorkerThread(() -> {
			try {
				byte[] data = StreamUtils.readAllBytes(file.openStream(0), 8192, 0L, true);
				Charset charset = AppImpl.player.charset != null ? AppImpl.player.charset
						: Charsets.detectStreamCharset(new java.io.ByteArrayInputStream(data), Charsets.UTF8);
				String text = new String(data, charset);
				TreeMap<Long, String> cues = parseSubtitles(text);
				if (Thread.currentThread().isInterrupted()) {
					return;
				}
				ownHandler.post(() -> {
					track.subtitleData = text;
					track.subtitleEntries = cues;
					subtitlesShown = track == AppImpl.player.state;
				});
			} catch (Throwable e) {
				DebugLog.logErrorTag("PlayerActivity", "SUBTITLES " + PathUtils.getErrorMessage(e));
			}
		});
		subtitleLoader.start();
	}

	private void showSubtitle(long position) {
		NowPlaying.Track track = AppImpl.player.state;
		if (!subtitlesShown || track == null || track.subtitleEntries == null) {
			return;
		}
		Map.Entry<Long, String> cue = track.subtitleEntries.floorEntry(position);
		String text = cue != null ? cue.getValue() : "";
		subtitleView.setText(text.length() == 0 ? "" : Html.fromHtml(text.replace("\n", "<br>")));
	}

	/**
	 * SubRip and WebVTT cues: each "start --> end" line starts a cue whose text runs to the next
	 * blank line. The map holds the text at each start and an empty text at each end.
	 */
	static TreeMap<Long, String> parseSubtitles(String text) {
		TreeMap<Long, String> cues = new TreeMap<>();
		String[] lines = text.replace("\r\n", "\n").replace('\r', '\n').split("\n");
		for (int i = 0; i < lines.length; i++) {
			Matcher m = CUE_TIME.matcher(lines[i]);
			if (!m.find()) {
				continue;
			}
			long start = cueTime(m, 1);
			long end = cueTime(m, 5);
			StringBuilder cue = new StringBuilder();
			while (i + 1 < lines.length && lines[i + 1].trim().length() > 0) {
				cue.append(cue.length() > 0 ? "\n" : "").append(lines[++i].trim());
			}
			if (!cues.containsKey(end)) {
				cues.put(end, "");
			}
			cues.put(start, cue.toString());
		}
		return cues;
	}

	private static long cueTime(Matcher m, int group) {
		long hours = m.group(group) != null ? Long.parseLong(m.group(group)) : 0;
		String ms = (m.group(group + 3) + "00").substring(0, 3);
		return ((hours * 60 + Long.parseLong(m.group(group + 1))) * 60 + Long.parseLong(m.group(group + 2))) * 1000
				+ Long.parseLong(ms);
	}

	// ---------------------------------------------------------------- lyrics

	/** Shows the lyrics from their first line. */
	static void access$2100(PlayerActivity activity, View view) {
		((ScrollView) activity.lyricsPanel).scrollTo(0, 0);
		view.requestLayout();
	}
}
