package com.fenbemex.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.fenbemex.AppImpl;
import com.fenbemex.activities.BrowseActivity;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.FileOperations;
import com.fenbemex.test.DeviceWifi;
import com.fenbemex.test.FreshProcess;
import com.fenbemex.test.R;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The tag editor (through the tagger add-on's stand-in) on an MP3 with an ID3 title and artist, and
 * its search, answered by the tag look-up stand-in (stubs/tag-server) on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class TagEditorTest {

	private File song;
	private File answers;
	private Process server;
	private java.util.Set<?> saved;

	@Before
	public void setUp() throws Exception {
		FreshProcess.start();
		DeviceWifi.connect();
		PackageInfo addon = new PackageInfo();
		addon.packageName = "com.fenbemex.addon.tagger";
		addon.versionCode = Integer.MAX_VALUE;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(addon);
		song = new File(Environment.getExternalStorageDirectory(), "song.mp3");
		mp3(song, "Old Title", "Some Artist");
		answers = Files.createTempDirectory("tags").toFile();
		new File(answers, "releases").mkdirs();
		Files.writeString(new File(answers, "releases/r1.json").toPath(), "{\"title\": \"Old Title\", \"date\": \"2001-02-03\","
				+ " \"artist-credit\": [{\"name\": \"Some Artist\"}], \"label-info\": [{\"label\": {\"name\": \"Stand-in Records\"}}]}");
		// its front cover
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", new File(answers, "releases/r1.jpg"));
		server = new ProcessBuilder("python3", "stubs/tag-server/server.py", answers.getPath()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		String base = new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
		// set once the app has made this run's settings (an earlier test's may still stand until then)
		Robolectric.buildActivity(BrowseActivity.class).setup();
		AppImpl.settings.prefs.edit().putString("tag_server", base).commit();
		FreshProcess.settle(10);
	}

	@After
	public void tearDown() throws InterruptedException {
		server.destroy();
		// the media scanner's thread ends (and disconnects) in this test, not while the next one runs
		if (AppImpl.mediaScanner != null) {
			AppImpl.mediaScanner.interrupt();
			AppImpl.mediaScanner.join(20000);
		}
	}

	@Test
	public void editsAndSavesTheTitle() throws Exception {
		Dialog editor = openEditor();
		EditText title = editor.findViewById(R.string.meta_title);
		assertEquals("Old Title", title.getText().toString());
		assertEquals("Some Artist", ((EditText) editor.findViewById(R.string.meta_artist)).getText().toString());
		title.setText("New Title");
		editor.findViewById(R.id.ok).performClick();
		settleUntil(() -> saved != null && "New Title".equals(id3Title()));
		assertEquals("Some Artist", new Mp3File(song.getPath()).getId3v2Tag().getArtist());
	}

	@Test
	public void theCoversRemoveButtonTakesTheCoverOutOfTheFile() throws Exception {
		Dialog editor = openEditor();
		editor.findViewById(R.string.media_image).performClick();
		Dialog covers = ShadowDialog.getLatestDialog();
		covers.findViewById(R.string.remove).performClick();
		settleUntil(() -> !covers.isShowing());
		editor.findViewById(R.id.ok).performClick();
		// The editor reports the save as it starts it: wait for the file without its cover.
		settleUntil(() -> saved != null && "Old Title".equals(id3Title()) && !hasCover());
	}

	@Test
	public void searchWithoutAnAnswerShowsNotFound() throws Exception {
		new File(answers, "releases/r1.json").delete();
		Dialog editor = openEditor();
		editor.findViewById(R.string.search).performClick();
		Dialog search = ShadowDialog.getLatestDialog();
		settleUntil(() -> !search.findViewById(R.id.dialog_progress).isShown() && search.findViewById(R.id.dialog_empty_view).isShown());
		assertEquals("Not found", ((TextView) search.findViewById(R.id.dialog_empty_view)).getText().toString());
		assertEquals(0, results(search).getAdapter().getCount());
	}

	@Test
	public void searchFindsAReleaseWhoseLabelInfoHasNoLabel() throws Exception {
		Files.writeString(new File(answers, "releases/r1.json").toPath(), "{\"title\": \"Old Title\", \"date\": \"2001-02-03\","
				+ " \"artist-credit\": [{\"name\": \"Some Artist\"}], \"label-info\": [{\"catalog-number\": \"CAT 1\"}]}");
		Dialog editor = openEditor();
		editor.findViewById(R.string.search).performClick();
		Dialog search = ShadowDialog.getLatestDialog();
		settleUntil(() -> !search.findViewById(R.id.dialog_progress).isShown()
				&& (results(search).getAdapter().getCount() > 0 || search.findViewById(R.id.dialog_empty_view).isShown()));
		assertEquals(1, results(search).getAdapter().getCount());
	}

	private Dialog openEditor() throws Exception {
		FileInfo info = FileOperations.findInfo(song.getPath());
		new MetadataHelper().showMetadataFor(AppImpl.getCurrentActivity(), true, Collections.singleton(info), saved -> this.saved = saved);
		settleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.string.meta_title) != null);
		return ShadowDialog.getLatestDialog();
	}

	private static ListView results(Dialog search) {
		return search.findViewById(R.id.list_alert);
	}

	private boolean hasCover() {
		try {
			return new Mp3File(song.getPath()).getId3v2Tag().getAlbumImage() != null;
		} catch (Exception e) {
			return true;
		}
	}

	private String id3Title() {
		try {
			return new Mp3File(song.getPath()).getId3v2Tag().getTitle();
		} catch (Exception e) {
			return null;
		}
	}

	/** An MP3 of silent MPEG-1 Layer III frames (32 kb/s, 44.1 kHz, mono), with an ID3v2 title, artist and cover. */
	public static void mp3(File file, String title, String artist) throws Exception {
		int size = 144 * 32000 / 44100;
		byte[] audio = new byte[size * 40];
		for (int i = 0; i < audio.length; i += size) {
			audio[i] = (byte) 0xff;
			audio[i + 1] = (byte) 0xfb;
			audio[i + 2] = 0x10;
			audio[i + 3] = (byte) 0xc0;
		}
		ID3v24Tag tag = new ID3v24Tag();
		tag.setTitle(title);
		tag.setArtist(artist);
		java.io.ByteArrayOutputStream cover = new java.io.ByteArrayOutputStream();
		javax.imageio.ImageIO.write(new java.awt.image.BufferedImage(8, 8, java.awt.image.BufferedImage.TYPE_INT_RGB), "png", cover);
		tag.setAlbumImage(cover.toByteArray(), "image/png");
		byte[] id3 = tag.toBytes();
		byte[] all = new byte[id3.length + audio.length];
		System.arraycopy(id3, 0, all, 0, id3.length);
		System.arraycopy(audio, 0, all, id3.length, audio.length);
		Files.write(file.toPath(), all);
	}

	/** Lets the app and its threads run until the condition holds (at most a minute, on a loaded machine). */
	private static void settleUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 600 && !condition.getAsBoolean(); i++) {
			FreshProcess.settle(1);
		}
		assertTrue(condition.getAsBoolean());
	}
}
