package com.fenbemex.test;

import android.media.MediaMetadataRetriever;

import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * The device's media retriever, whose Robolectric shadow knows no file: an MP3's ID3 tags and cover,
 * read with mp3agic, for the keys the app asks for; a file it can't read as an MP3 has none.
 * robolectric.properties registers it, so Start and the tests have it.
 */
@Implements(MediaMetadataRetriever.class)
public class MediaTagsShadow {
	private Mp3File song;

	@Implementation
	protected void setDataSource(String path) {
		song = read(new File(path));
	}

	@Implementation
	protected void setDataSource(FileDescriptor fd) throws IOException {
		// mp3agic reads a file: the descriptor's bytes are copied to one (the caller keeps the descriptor open).
		File copy = File.createTempFile("retrieved", ".mp3");
		try {
			Files.copy(new FileInputStream(fd), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
			song = read(copy);
		} finally {
			copy.delete();
		}
	}

	private static Mp3File read(File file) {
		try {
			return new Mp3File(file);
		} catch (Exception e) {
			return null;
		}
	}

	@Implementation
	protected String extractMetadata(int keyCode) {
		// The ID3v2 tag, else the ID3v1 tag.
		ID3v1 tag = song == null ? null : song.hasId3v2Tag() ? song.getId3v2Tag() : song.getId3v1Tag();
		if (tag == null) {
			return null;
		}
		switch (keyCode) {
			case MediaMetadataRetriever.METADATA_KEY_TITLE: return tag.getTitle();
			case MediaMetadataRetriever.METADATA_KEY_ARTIST: return tag.getArtist();
			case MediaMetadataRetriever.METADATA_KEY_ALBUM: return tag.getAlbum();
			case MediaMetadataRetriever.METADATA_KEY_GENRE: return tag.getGenreDescription();
			case MediaMetadataRetriever.METADATA_KEY_YEAR: return tag.getYear();
			case MediaMetadataRetriever.METADATA_KEY_CD_TRACK_NUMBER: return tag.getTrack();
			case MediaMetadataRetriever.METADATA_KEY_DISC_NUMBER: return tag instanceof ID3v2 ? ((ID3v2) tag).getPartOfSet() : null;
			case MediaMetadataRetriever.METADATA_KEY_COMPOSER: return tag instanceof ID3v2 ? ((ID3v2) tag).getComposer() : null;
			default: return null;
		}
	}

	@Implementation
	protected byte[] getEmbeddedPicture() {
		return song != null && song.hasId3v2Tag() ? song.getId3v2Tag().getAlbumImage() : null;
	}
}
