package com.fenbemex.addon.tagger;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.net.URLConnection;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Stand-in for the tagger addon, the separate app whose entry class the file manager calls by
 * reflection (com.fenbemex.addons.Tagger, TagHelper) to read and write audio tags and artwork:
 * MP3 files, through mp3agic's ID3v2 tags. The file comes as the listener object the app passes,
 * whose methods (path, mimeType, stream, decodeBytes) are called by name. Other formats are not
 * supported here.
 */
public final class Commands {

	private Commands() {
	}

	/** An opened file: the listener, its MP3 and the tag to write. */
	private static final class Target {
		final String path;
		final Mp3File mp3;
		ID3v2 tag;

		Target(String path, Mp3File mp3) {
			this.path = path;
			this.mp3 = mp3;
			tag = mp3.hasId3v2Tag() ? mp3.getId3v2Tag() : null;
		}
	}

	private static Object call(Object listener, String name, Object... args) throws Exception {
		for (Method m : listener.getClass().getMethods()) {
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				return m.invoke(listener, args);
			}
		}
		throw new NoSuchMethodException(name);
	}

	static Object read2(Object file, int buffer, int flags) throws Exception {
		String path = (String) call(file, "path");
		return new Target(path, new Mp3File(path));
	}

	static Object read(Object file, int flags) throws Exception {
		throw new UnsupportedOperationException("Not supported: " + call(file, "name"));
	}

	static Object getTag(Object target) {
		return ((Target) target).tag;
	}

	/** The file's ID3v2 tag, else a new one with what an ID3v1 tag holds. */
	static Object getTagOrCreateDefault(Object target) {
		Target t = (Target) target;
		if (t.tag == null) {
			t.tag = new ID3v24Tag();
			if (t.mp3.hasId3v1Tag()) {
				ID3v1 v1 = t.mp3.getId3v1Tag();
				t.tag.setTitle(v1.getTitle());
				t.tag.setArtist(v1.getArtist());
				t.tag.setAlbum(v1.getAlbum());
				t.tag.setYear(v1.getYear());
				t.tag.setTrack(v1.getTrack());
				t.tag.setComment(v1.getComment());
				t.tag.setGenre(v1.getGenre());
			}
		}
		return t.tag;
	}

	static String getPath(Object target) {
		return ((Target) target).path;
	}

	/** Variable bitrate, channel mode (0 stereo, 1 joint, 2 dual, 3 mono), sample rate, kb/s, length in ms, codec. */
	static Object[] getInfo(Object target) {
		Mp3File mp3 = ((Target) target).mp3;
		int mode = java.util.Arrays.asList("stereo", "joint stereo", "dual mono", "mono").indexOf(String.valueOf(mp3.getChannelMode()).toLowerCase());
		return new Object[] { mp3.isVbr(), mode, mp3.getSampleRate(), mp3.getBitrate(), mp3.getLengthInMilliseconds(),
				"MPEG " + mp3.getVersion() + " Layer " + mp3.getLayer(), "MP3" };
	}

	/** The fields in the order TagHelper reads them: title, comment, artist, album artist, album, genre, year, ... */
	static String[] getValues(Object tag) {
		ID3v2 t = (ID3v2) tag;
		return new String[] { t.getTitle(), t.getComment(), t.getArtist(), t.getAlbumArtist(), t.getAlbum(), t.getGenreDescription(),
				t.getYear(), t.getComposer(), t.getPublisher(), t.getUrl(), t.getEncoder(), t.getCopyright(), t.getTrack(), t.getLyrics(),
				null, t.getBPM() > 0 ? String.valueOf(t.getBPM()) : null, null, t.getPartOfSet() };
	}

	/** A non-empty value replaces the stored one, an empty one removes it with reset, null leaves it. */
	static void setTagValues(Object target, String[] values, Object cover, boolean reset, boolean clearArtwork, boolean hasCover) throws Exception {
		ID3v2 t = (ID3v2) getTagOrCreateDefault(target);
		String[] old = getValues(t);
		for (int i = 0; i < old.length; i++) {
			if (values[i] != null && (values[i].length() > 0 || reset)) {
				old[i] = values[i].length() > 0 ? values[i] : null;
			}
		}
		t.setTitle(old[0]);
		t.setComment(old[1]);
		t.setArtist(old[2]);
		t.setAlbumArtist(old[3]);
		t.setAlbum(old[4]);
		try {
			t.setGenreDescription(old[5]);
		} catch (RuntimeException e) {
			// mp3agic names genres of the ID3v1 list only; another one is left as it was.
		}
		t.setYear(old[6]);
		t.setComposer(old[7]);
		t.setPublisher(old[8]);
		t.setUrl(old[9]);
		t.setEncoder(old[10]);
		t.setCopyright(old[11]);
		t.setTrack(old[12]);
		t.setLyrics(old[13]);
		t.setPartOfSet(old[17]);
		if (clearArtwork) {
			t.clearAlbumImage();
		} else if (hasCover) {
			try (InputStream in = (InputStream) call(cover, "stream", 0L)) {
				byte[] image = in.readAllBytes();
				// A downloaded cover's file has no extension: its type is read from its first bytes.
				String type = (String) call(cover, "mimeType");
				t.setAlbumImage(image, type != null ? type : URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(image)));
			}
		}
	}

	/** Writes the tag into the file: mp3agic writes a copy beside it, which then takes its place. */
	static void commit(Object target) throws Exception {
		Target t = (Target) target;
		if (t.tag != null) {
			t.mp3.setId3v2Tag(t.tag);
		}
		File written = new File(t.path + ".tagging");
		t.mp3.save(written.getPath());
		Files.move(written.toPath(), new File(t.path).toPath(), StandardCopyOption.REPLACE_EXISTING);
	}

	static void clearTags(Object target) throws Exception {
		Target t = (Target) target;
		t.mp3.removeId3v1Tag();
		t.mp3.removeId3v2Tag();
		t.mp3.removeCustomTag();
		t.tag = null;
		commit(target);
	}

	/** The cover's mime type and bytes, or null without a cover. */
	static Object[] getTypeAndArtwork(Object tag) {
		ID3v2 t = (ID3v2) tag;
		return t.getAlbumImage() == null ? null : new Object[] { t.getAlbumImageMimeType(), t.getAlbumImage() };
	}

	/** The cover of the file, decoded by the app at the given size; null without one. */
	static Object getArtworkFast(Object file, int size, boolean save) throws Exception {
		String path = (String) call(file, "path");
		if (!path.toLowerCase().endsWith(".mp3")) {
			return null;
		}
		Object tag = new Target(path, new Mp3File(path)).tag;
		Object[] artwork = tag == null ? null : getTypeAndArtwork(tag);
		return artwork == null ? null : call(file, "decodeBytes", artwork[1], artwork[0], size);
	}

	static boolean hasData(Object target) {
		return ((Target) target).tag != null;
	}

	static boolean isVideo(Object target) {
		return false;
	}

	static boolean supportsExtract(Object target) {
		return false;
	}
}
