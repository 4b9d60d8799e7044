package app.taglib;

import android.graphics.BitmapFactory;

import app.charset.Charsets;
import app.tagging.TagHelper;
import app.util.CommonUtils;
import app.util.StreamUtils;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.FileOperations;
import com.fenbemex.provider.FileSystemProvider;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.Theme;

import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.NotSupportedException;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * An MPEG audio file opened for its tags without the tagger add-on: the ID3v2 tag (tags), the
 * ID3v1 tag (source) and the custom tag bytes (artwork). Reading and writing hand on to mp3agic;
 * a file on another file system is read from a downloaded copy and written back through its
 * provider.
 */
public final class Mp4Tag {
	public CmnTag tags;
	public TagSource source;
	public byte[] artwork;
	/** 0 until a tag kind (2, 3 or 4) is chosen for the rewrite. */
	public int tagType;

	private final FileInfo file;
	private final Mp3File mp3;

	private static final String[] CHANNEL_MODES = { "Stereo", "Joint stereo", "Dual mono", "Mono" };

	/**
	 * The length is the file's size as listed; the whole file is scanned.
	 */
	public Mp4Tag(FileInfo file, long length) throws IOException, ReadException, TagException {
		this.file = file;
		// A local file is read in place; anything else is downloaded to the temp folder first.
		File local;
		try {
			local = file.directory ? new File(file.path) : file.toFile(null);
		} catch (InterruptedException e) {
			throw new java.io.InterruptedIOException();
		}
		if (local == null) {
			throw new IOException("Couldn't read " + file.path);
		}
		try {
			mp3 = new Mp3File(local);
		} catch (InvalidDataException e) {
			throw new ReadException(e.getMessage(), e);
		} catch (UnsupportedTagException e) {
			throw new TagException(e.getMessage(), e);
		}
		tags = mp3.hasId3v2Tag() ? new CmnTag(mp3.getId3v2Tag()) : null;
		source = mp3.hasId3v1Tag() ? new TagSource(mp3.getId3v1Tag()) : null;
		artwork = mp3.getCustomTag();
	}

	public boolean hasTags() {
		return tags != null;
	}

	public boolean hasSource() {
		return source != null;
	}

	/**
	 * Writes the audio with the current tags to a new file at path and returns it, or null when
	 * the file could not be made. The source file is left as it is.
	 */
	public FileInfo createEntry(String path) throws IOException, NotSupportedException {
		if (tags != null) {
			mp3.setId3v2Tag(tags.id3);
		} else {
			mp3.removeId3v2Tag();
		}
		if (artwork != null && artwork.length > 0) {
			mp3.setCustomTag(artwork);
		} else {
			mp3.removeCustomTag();
		}

		if (file.directory) {
			mp3.save(path);
			return FileSystemProvider.createFileInfo(path);
		}
		// Another file system: the tagged copy is made locally, then written through the provider.
		File temp = File.createTempFile("tag", ".mp3");
		try {
			temp.delete();
			mp3.save(temp.getPath());
			FileInfo created = FileOperations.createFile(path, 0);
			if (created == null) {
				return null;
			}
			StreamUtils.copyStream(new FileInputStream(temp), created.openOutputStream(false), 65536);
			return created.reload();
		} finally {
			temp.delete();
		}
	}

	/**
	 * Audio details and tag values for the editor. Values come from the ID3v2 tag, or from the
	 * ID3v1 tag when the file has no ID3v2 tag.
	 */
	public TagHelper.TagInfo toTagInfo(boolean loadArtwork) {
		TagHelper.TagInfo info = new TagHelper.TagInfo();
		info.subtitle = "MPEG " + mp3.getVersion() + " Layer " + mp3.getLayer();
		info.variableBitrate = mp3.isVbr();
		info.channelMode = TagHelper.channelModeName(Arrays.asList(CHANNEL_MODES).indexOf(mp3.getChannelMode()));
		info.sampleRate = mp3.getSampleRate() > 0 ? mp3.getSampleRate() + "Hz" : "-";
		if (mp3.getBitrate() > 0) {
			// For VBR files the library gives the average bitrate.
			if (mp3.isVbr()) {
				info.averageBitrate = mp3.getBitrate() + "kb/s";
			} else {
				info.bitrate = mp3.getBitrate() + "kb/s";
			}
		}
		info.duration = ResourceHelper.formatDateWithPattern(mp3.getLengthInMilliseconds(), "HH:mm:ss");

		if (tags != null) {
			info.title = tags.getTitle();
			info.comment = tags.getComment();
			info.artist = tags.getArtist();
			info.albumArtist = tags.getAlbumArtist();
			info.album = tags.getAlbum();
			info.genre = tags.getGenre();
			info.year = tags.getYear();
			info.composer = tags.getComposer();
			info.publisher = tags.getPublisher();
			info.url = tags.getUrl();
			info.encodedBy = tags.getEncodedBy();
			info.copyright = tags.getCopyright();
			info.track = tags.getTrack();
			info.lyrics = tags.getLyrics();
			info.trackTotal = tags.getTrackTotal();
			info.bpm = tags.getBpm();
			info.disc = tags.getDisc();
		} else if (source != null) {
			info.title = source.getTitle();
			info.comment = source.getComment();
			info.artist = source.getArtist();
			info.album = source.getAlbum();
			info.genre = source.getGenre();
			info.year = source.getYear();
			info.track = source.getTrack();
		}
		if (artwork != null) {
			info.artworkData = CommonUtils.decodeString(artwork, Charsets.UTF_8);
		}

		if (loadArtwork && tags != null) {
			byte[] image = tags.getArtworkBytes();
			if (image != null && image.length > 0) {
				// Decoded at a power-of-two step down to about one and a half thumbnails.
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeByteArray(image, 0, image.length, options);
				int size = Math.max(1, Theme.thumbSize * 3 / 2);
				options.inSampleSize = 1;
				while (Math.min(options.outWidth, options.outHeight) / (options.inSampleSize * 2) >= size) {
					options.inSampleSize *= 2;
				}
				options.inJustDecodeBounds = false;
				info.cover = BitmapFactory.decodeByteArray(image, 0, image.length, options);
			}
		}
		return info;
	}
}
