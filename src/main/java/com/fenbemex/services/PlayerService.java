/*
 * Keeps audio playback in a bound service and shows a media notification whose buttons send action
 * intents back to this service. Clients reach the service through PlayerBinder and then call
 * playUri, seekTo and attachView. Each of these goes through getPlayer, which creates the
 * AudioEngine lazily from the settings in AppImpl.nowPlaying. showNotification builds the
 * notification once, keeps it in a field and re-posts it under one id after each in-place change.
 * hideNotification cancels the notification and clears the field, so the next show builds it
 * again. Audio focus is requested in onCreate and abandoned in onDestroy.
 */
package com.fenbemex.services;

import app.util.AndroidVersion;
import app.util.AudioEngine;
import app.util.AudioFocusHelper;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.NotificationHelper;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Binder;
import android.os.IBinder;
import android.view.View;
import android.widget.RemoteViews;

import com.fenbemex.AppImpl;
import com.fenbemex.activities.PlayerActivity;
import com.fenbemex.addons.Codecs;
import com.fenbemex.resources.NowPlaying;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;

import java.nio.charset.Charset;

public class PlayerService extends Service {
	
	/**
	 * The binder hands this service to NowPlaying's connection; binding keeps the service alive
	 * while the player is shown.
	 */
	private PlayerBinder binder;
	public AudioEngine mediaPlayer;
	private Notification notification;
	
	public final class PlayerBinder extends Binder {
		public PlayerService getService() {
			return PlayerService.this;
		}
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	/**
	 * Writes the current track's cover, title and caption into the expanded view on SDK 16 and
	 * later, or into the plain view below that. The changes appear only after the caller posts the
	 * notification again. Any failure is logged and the update is skipped.
	 */
	@TargetApi(16)
	private void updateNotification(PendingIntent contentIntent) {

		try {
			NowPlaying.Track t = AppImpl.nowPlaying.state;
			if (supportsExpandedNotification()) {				
				notification.bigContentView.setImageViewBitmap(R.id.notification_icon, AppImpl.nowPlaying.loadCoverArt(t, true));
				notification.bigContentView.setTextViewText(R.id.notification_title, t.title);
				notification.bigContentView.setTextViewText(R.id.notification_descr, t.caption);
			} else {
				notification.contentView.setImageViewBitmap(R.id.notification_icon, AppImpl.nowPlaying.loadCoverArt(t, false));
				notification.contentView.setTextViewText(R.id.notification_title, t.title);
				notification.contentView.setTextViewText(R.id.notification_descr, t.caption);
			}			

			notification.contentIntent = contentIntent;

		} catch (Throwable e) {
			DebugLog.logDebugThrowable("MiX Codecs", "updateNtf", e);
		}
	}
	
	/**
	 * All four buttons share request code 132470, but their intents have different actions. Intent
	 * matching compares actions, so the four PendingIntents stay distinct, and FLAG_UPDATE_CURRENT
	 * refreshes the extras of an existing one.
	 */
	private void setNotificationViews(RemoteViews remoteViews) {
		try {
			remoteViews.setImageViewBitmap(R.id.notification_pause_resume,
					Theme.getIcon(getPlayer().isPlaying() ? R.drawable.ntf_pause : R.drawable.ntf_resume));
			Intent aIntent = new Intent(CommonUtils.appContext, PlayerService.class);
			aIntent.setAction("action_thread_pause_resume");
			aIntent.putExtra("thread_id", 132470);
			remoteViews.setOnClickPendingIntent(R.id.notification_pause_resume,
					PendingIntent.getService(CommonUtils.appContext, 132470, aIntent, PendingIntent.FLAG_UPDATE_CURRENT));
			
			remoteViews.setImageViewBitmap(R.id.notification_prev, Theme.getIcon(R.drawable.ntf_prev));
			aIntent = new Intent(CommonUtils.appContext, PlayerService.class);
			aIntent.setAction("action_thread_prev");
			aIntent.putExtra("thread_id", 132470);
			remoteViews.setOnClickPendingIntent(R.id.notification_prev,
					PendingIntent.getService(CommonUtils.appContext, 132470, aIntent, PendingIntent.FLAG_UPDATE_CURRENT));
			
			remoteViews.setImageViewBitmap(R.id.notification_next, Theme.getIcon(R.drawable.ntf_next));
			aIntent = new Intent(CommonUtils.appContext, PlayerService.class);
			aIntent.setAction("action_thread_next");
			aIntent.putExtra("thread_id", 132470);
			remoteViews.setOnClickPendingIntent(R.id.notification_next,
					PendingIntent.getService(CommonUtils.appContext, 132470, aIntent, PendingIntent.FLAG_UPDATE_CURRENT));
			
			remoteViews.setImageViewBitmap(R.id.notification_stop, Theme.getIcon(R.drawable.ntf_stop));
			aIntent = new Intent(CommonUtils.appContext, PlayerService.class);
			aIntent.setAction("action_thread_stop");
			aIntent.putExtra("thread_id", 132470);
			remoteViews.setOnClickPendingIntent(R.id.notification_stop,
					PendingIntent.getService(CommonUtils.appContext, 132470, aIntent, PendingIntent.FLAG_UPDATE_CURRENT));
			
		} catch (Throwable e) {
			DebugLog.logDebugThrowable("MiX Codecs", "setNotificationViews", e);
		}
	}
	
	/**
	 * Playing from zero makes the newly selected track start from its beginning.
	 */
	private synchronized void skipTrack(boolean next) {
		if (AppImpl.nowPlaying != null) {
			if(next)
				AppImpl.nowPlaying.moveToNext();
			else
				AppImpl.nowPlaying.moveToPrevious();
			AppImpl.nowPlaying.playCurrent(0L);
			if(notification != null)
				updateNotification(createContentIntent());
		}
		// The icon is set to pause even when nowPlaying is null.
		updateNotificationIcon(true);
	}
	
	
	private synchronized void togglePlayback() {
		// The icon is updated first, from the intended new state rather than the engine's state
		// after the call.
		boolean resume = !getPlayer().isPlaying();
		updateNotificationIcon(resume);
		if(resume)
			getPlayer().start();
		else
			getPlayer().pause();		
	}

	/**
	 * FLAG_ONE_SHOT makes each PendingIntent usable once, which is why showNotification creates a
	 * fresh one on every call.
	 */
	private static PendingIntent createContentIntent() {
		Intent launch = new Intent(CommonUtils.appContext, PlayerActivity.class);
		launch.putExtra("thread_id", 132470);
		return PendingIntent.getActivity(CommonUtils.appContext, 132470, launch, PendingIntent.FLAG_ONE_SHOT);
	}

	private static boolean supportsExpandedNotification() {
		return AndroidVersion.getSdkInt() >= 16;
	}

	/**
	 * The settings are read only when the engine is created, so later changes to nowPlaying's
	 * speed or charset do not reach an existing engine. Without nowPlaying, the defaults are no
	 * track selection, a null charset and speed 1.0.
	 */
	public final AudioEngine getPlayer() {
		if (mediaPlayer == null) {
			boolean selectTrack = false;
			float spd = 1.0f;
			Charset ch = null;

			if (AppImpl.nowPlaying != null) {
				selectTrack = AppImpl.nowPlaying.selectTrack;
				spd = AppImpl.nowPlaying.playbackSpeed;
				ch = AppImpl.nowPlaying.charset;
			}

			mediaPlayer = new AudioEngine(selectTrack, ch, spd);
		}

		return mediaPlayer;
	}
	
	public final void seekTo(int ms) {
		getPlayer().seekTo(ms);
	}

	public final void playUri(Uri uriToPlay, boolean autoStart) {		
		DebugLog.logDebugTag("MiX Codecs", "Uri: " + uriToPlay);		
		getPlayer().open(this, uriToPlay, autoStart);
	}
	
	public final void attachView(View view, Codecs.MediaListener listener) {
		getPlayer().setView(view, listener);			
	}

	@TargetApi(16)
	final void updateNotificationIcon(boolean playing) {
		// This does nothing until showNotification has built a notification.
		if (notification == null) 
			return;
		Bitmap icon = Theme.getIcon(playing ? R.drawable.ntf_pause : R.drawable.ntf_resume);
		(supportsExpandedNotification() ? notification.bigContentView : notification.contentView)
				.setImageViewBitmap(R.id.notification_pause_resume, icon);
		NotificationHelper.update(132470, notification);
	}
	
	@TargetApi(16)
	public final void showNotification() {
		
		PendingIntent contentIntent = createContentIntent();
		
		// NotificationHelper.build returns a Notification.Builder on SDK 16 and later and a
		// Notification below that, which is why the two branches cast differently.
		if (notification == null) {
			
			String title = ResourceHelper.getText(R.string.media_player);

			Object result = NotificationHelper.build(this, R.drawable.notification_player, title, title, null, null, false, true, false, contentIntent,
					R.layout.notification_player);

			if (supportsExpandedNotification()) {
				notification = ((Notification.Builder) result).build();
				notification.bigContentView = new RemoteViews(AppImpl.getAppPackageName(), R.layout.notification_player_expanded);
				setNotificationViews(notification.bigContentView);
			} else {
				notification = (Notification) result;
				// Below SDK 11 the four buttons are hidden instead of wired.
				if(!AndroidVersion.atLeastSdk11()) {
					notification.contentView.setViewVisibility(R.id.notification_stop, View.GONE);
					notification.contentView.setViewVisibility(R.id.notification_pause_resume, View.GONE);
					notification.contentView.setViewVisibility(R.id.notification_prev, View.GONE);
					notification.contentView.setViewVisibility(R.id.notification_next, View.GONE);
				} else {
					setNotificationViews(notification.contentView);
				}
			}

			NotificationHelper.post(this, 132470, notification);
			
		}				
		
		// This runs on every call, so the track data and the one-shot content intent stay current.
		updateNotification(contentIntent);	
		NotificationHelper.update(132470, notification);
	}
	
	public final void hideNotification() {
		NotificationHelper.getManager().cancel(132470);
		notification = null;
	}
	
	@Override
	public boolean onUnbind(Intent intent) {
		// Returning false means onRebind is not called for later bindings.
		return false;
	}

	@Override
	public void onRebind(Intent intent) {
		super.onRebind(intent);        
	} 
	
	@Override
	public void onCreate() {
		super.onCreate();
		binder = new PlayerBinder();
		if (AndroidVersion.atLeastSdk8()) {
			AudioManager am = (AudioManager) CommonUtils.appContext.getSystemService(Context.AUDIO_SERVICE);
			AudioFocusHelper.requestFocus(am, new PlayerServiceListener(this));			
		}
	}

    @Override
	public void onDestroy() {
		if (AppImpl.nowPlaying != null)
			getPlayer().release();		
		hideNotification();
		
		if (AndroidVersion.atLeastSdk8()) {
			AudioManager am = (AudioManager) CommonUtils.appContext.getSystemService(Context.AUDIO_SERVICE);
			AudioFocusHelper.abandonFocus(am);
		}
		super.onDestroy();
	}

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null && "action_thread_pause_resume".equals(intent.getAction())) {			
			togglePlayback();
			return START_STICKY;
		}
		else if (intent != null && "action_thread_prev".equals(intent.getAction())) {			
			skipTrack(false);
			return START_STICKY;
		}
		else if (intent != null && "action_thread_next".equals(intent.getAction())) {			
			skipTrack(true);
			return START_STICKY;
		}
		else if (intent != null && "action_thread_stop".equals(intent.getAction())) {			
			// With a track, stopping goes through nowPlaying; then the service hides its
			// notification and stops itself.
			if (AppImpl.nowPlaying != null)
				AppImpl.nowPlaying.stop();
			hideNotification();
			// The service stops itself, and the broadcast then reports the stop to any receiver of
			// the "finishplayer" action.
			stopSelf();
			sendBroadcast(new Intent("finishplayer"));
			return START_STICKY;
		}
		
		// Null and unknown intents still return START_STICKY.
		return START_STICKY;
	}
}
