package com.fenbemex.test;

import android.net.Uri;

import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.lang.reflect.Field;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioSystem;

import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The device's media decoder, which Robolectric's MediaPlayer lacks: a played file is prepared at
 * once with its duration, read from the file (MP3 through mp3agic, WAV and other sampled sound
 * through javax.sound); what it can't read has no known duration. Start and the player tests install it.
 */
public final class MediaDecoder {

	private MediaDecoder() {
	}

	public static void install() {
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(duration(path(source)), 0));
	}

	private static String path(DataSource source) {
		try {
			Field given = DataSource.class.getDeclaredField("dataSource");
			given.setAccessible(true);
			String path = (String) given.get(source);
			return path.startsWith("file:") ? Uri.parse(path).getPath() : path;
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static int duration(String path) {
		try {
			if (path.toLowerCase().endsWith(".mp3")) {
				return (int) new Mp3File(path).getLengthInMilliseconds();
			}
			AudioFileFormat format = AudioSystem.getAudioFileFormat(new File(path));
			return (int) (format.getFrameLength() * 1000L / (long) format.getFormat().getFrameRate());
		} catch (Exception e) {
			return -1;
		}
	}
}
