package com.fenbemex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import app.charset.Charsets;

import com.fenbemex.AppImpl;
import com.fenbemex.test.FreshProcess;
import com.fenbemex.test.MediaDecoder;
import com.fenbemex.test.R;
import com.fenbemex.test.Screen;
import com.fenbemex.test.Services;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The media player on a playlist of two WAVs, its service started and bound as Android does
 * (Services), the played files prepared with their duration (MediaDecoder).
 */
@RunWith(RobolectricTestRunner.class)
public class PlayerTest {

	private final Context app = RuntimeEnvironment.getApplication();
	private org.robolectric.android.controller.ActivityController<PlayerActivity> screen;
	private PlayerActivity player;

	@Before
	public void setUp() throws Exception {
		FreshProcess.start();
		MediaDecoder.install();
		File music = new File(Environment.getExternalStorageDirectory(), "Music");
		music.mkdirs();
		wav(new File(music, "tone.wav"), 3);
		wav(new File(music, "beep.wav"), 2);
		File list = new File(music, "list.m3u");
		Files.writeString(list.toPath(), "#EXTM3U\ntone.wav\nbeep.wav\n");
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(list), "audio/x-mpegurl").setClass(app, PlayerActivity.class);
		screen = Robolectric.buildActivity(PlayerActivity.class, view).setup();
		player = screen.get();
		settleUntil(() -> AppImpl.player.isConnected() && AppImpl.player.isPlaying());
	}

	@Test
	public void playsPausesSkipsAndPicksFromThePlaylist() throws Exception {
		assertEquals("1/2", text(R.id.player_caption));
		assertEquals("tone.wav", AppImpl.player.state.title);
		assertEquals("00:03", text(R.id.player_duration));

		player.findViewById(R.id.player_play).performClick();
		settleUntil(() -> !AppImpl.player.isPlaying());
		// A tap at 80% of the seek bar's track moves the paused track to 2.4 s of its 3.
		View bar = player.findViewById(R.id.player_seek);
		float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * 0.8f;
		bar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 0, android.view.MotionEvent.ACTION_DOWN, x, bar.getHeight() / 2f, 0));
		bar.dispatchTouchEvent(android.view.MotionEvent.obtain(0, 50, android.view.MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
		settleUntil(() -> Math.abs(AppImpl.player.getPosition() - 2400) < 50 && "00:02".equals(text(R.id.player_position)));
		player.findViewById(R.id.player_play).performClick();
		settleUntil(() -> AppImpl.player.isPlaying());

		player.findViewById(R.id.player_next).performClick();
		settleUntil(() -> "2/2".equals(text(R.id.player_caption)) && AppImpl.player.isPlaying());
		assertEquals("00:02", text(R.id.player_duration));
		player.findViewById(R.id.player_prev).performClick();
		settleUntil(() -> "1/2".equals(text(R.id.player_caption)));

		player.showTrackDialog(false);
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.string.playlist).performClick();
		ListView rows = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		assertEquals(2, rows.getCount());
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		dialog.findViewById(R.id.ok).performClick();
		settleUntil(() -> "2/2".equals(text(R.id.player_caption)) && "beep.wav".equals(AppImpl.player.state.title));
	}

	@Test
	public void aCharsetPickedWhileNoSubtitlesLoadIsKept() throws Exception {
		player.showTrackDialog(true);
		android.app.Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.findViewById(R.string.charset).performClick();
		ListView rows = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		dialog.findViewById(R.id.ok).performClick();
		assertEquals(Charsets.charsetForName(Charsets.getCharsets().get(1).name), AppImpl.player.charset);
	}

	@Test
	public void aPassingFocusLossResumesOnlyWhatItPaused() throws Exception {
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		AudioManager.OnAudioFocusChangeListener focus = shadowOf(audio).getLastAudioFocusRequest().listener;
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		settleUntil(() -> !AppImpl.player.isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		settleUntil(() -> AppImpl.player.isPlaying());
		// paused by the user, the track stays paused when the focus comes back
		player.findViewById(R.id.player_play).performClick();
		settleUntil(() -> !AppImpl.player.isPlaying());
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
		focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
		FreshProcess.settle(5);
		assertFalse(AppImpl.player.isPlaying());
	}

	@Test
	public void aPlaylistShortenedBelowItsLastPlayedTrackStartsAtItsFirst() throws Exception {
		// Playing the second track stores its place in the list.
		player.findViewById(R.id.player_next).performClick();
		settleUntil(() -> "2/2".equals(text(R.id.player_caption)) && AppImpl.player.isPlaying());
		// Paused, so that no track's end moves on by itself.
		player.findViewById(R.id.player_play).performClick();
		settleUntil(() -> !AppImpl.player.isPlaying());
		screen.pause().stop().destroy();
		File list = new File(Environment.getExternalStorageDirectory(), "Music/list.m3u");
		Files.writeString(list.toPath(), "#EXTM3U\ntone.wav\n");
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(list), "audio/x-mpegurl").setClass(app, PlayerActivity.class);
		screen = Robolectric.buildActivity(PlayerActivity.class, view).setup();
		player = screen.get();
		settleUntil(() -> "1/1".equals(text(R.id.player_caption)) && "tone.wav".equals(AppImpl.player.state.title)
				&& AppImpl.player.isPlaying());
	}

	@Test
	public void deletingThePlayingTrackPlaysTheOtherOne() throws Exception {
		// the browse screen below, in the tracks' folder, reloads it once the file is gone
		BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class).setup().get();
		for (int i = 0; i < 5 && !Screen.names(browse).contains("tone.wav"); i++) {
			FreshProcess.settle(15);
			browse.navigationHub.open(browse.getActiveGrid(), com.fenbemex.fileinfo.FileInfo.create(null, new File(Environment.getExternalStorageDirectory(), "Music").getPath(), true));
		}
		settleUntil(() -> Screen.names(browse).contains("tone.wav"));
		File playing = new File(AppImpl.player.state.item.path);
		String other = playing.getName().equals("tone.wav") ? "beep.wav" : "tone.wav";
		player.onMoreMenuClick(player.findViewById(R.id.overflow));
		ListView menu = (ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		menu.performItemClick(null, 7, 7);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		// the clock stands, so the title is the deletion's and not that of a track's end
		for (int i = 0; i < 200 && !other.equals(text(R.id.bar_title)); i++) {
			shadowOf(android.os.Looper.getMainLooper()).idle();
			Thread.sleep(100);
		}
		assertFalse(playing.exists());
		assertEquals(other, text(R.id.bar_title));
		assertEquals("1/1", text(R.id.player_caption));
		// the last one's delete closes the screen, and nothing is left to play
		player.onMoreMenuClick(player.findViewById(R.id.overflow));
		((ListView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()).performItemClick(null, 7, 7);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		settleUntil(() -> player.isFinishing());
		screen.pause().stop().destroy();
		assertFalse(AppImpl.player.isPlaying());
	}

	@Test
	public void theNotificationsButtonsReachTheService() throws Exception {
		// Audio goes on with the notification once its screen is left.
		player.onBackPressed();
		screen.pause().stop().destroy();
		settleUntil(() -> notification() != null);
		tapNotification(R.id.notification_pause_resume);
		settleUntil(() -> !AppImpl.player.isPlaying());
		tapNotification(R.id.notification_next);
		settleUntil(() -> "2/2".equals(AppImpl.player.state.caption) && AppImpl.player.isPlaying());
		tapNotification(R.id.notification_prev);
		settleUntil(() -> "1/2".equals(AppImpl.player.state.caption));
		// The notification opens the screen again; its stop closes it, and the notification goes.
		player = Robolectric.buildActivity(PlayerActivity.class, shadowOf(notification().contentIntent).getSavedIntent()).setup().get();
		settleUntil(() -> "1/2".equals(text(R.id.player_caption)));
		tapNotification(R.id.notification_stop);
		settleUntil(() -> player.isFinishing());
		assertFalse(AppImpl.player.isPlaying());
		assertNull(notification());
	}

	private Notification notification() {
		NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(manager).getAllNotifications()) {
			if (n.bigContentView != null) {
				return n;
			}
		}
		return null;
	}

	private void tapNotification(int id) {
		View button = notification().bigContentView.apply(app, null).findViewById(id);
		assertTrue(button.performClick());
	}

	private String text(int id) {
		return ((TextView) player.findViewById(id)).getText().toString();
	}

	private static void wav(File file, int seconds) throws Exception {
		AudioFormat format = new AudioFormat(8000, 16, 1, true, false);
		byte[] silence = new byte[8000 * 2 * seconds];
		AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(silence), format, 8000L * seconds), AudioFileFormat.Type.WAVE, file);
	}

	/** Lets the app, its services and its threads run until the condition holds (at most 20 s). */
	private static void settleUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
			FreshProcess.settle(1);
			Services.run();
		}
		assertTrue(condition.getAsBoolean());
	}
}
