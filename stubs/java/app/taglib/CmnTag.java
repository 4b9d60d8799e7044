/*
 * Stand-in for the ID3v2 tag type of the tag library the app bundled (package app.taglib); hands
 * every call on to mp3agic's ID3v2. The three kinds of tag are LineBreaker (ID3v2.2),
 * EventListener (ID3v2.3) and OtherTag (ID3v2.4).
 */
package app.taglib;

import com.mpatric.mp3agic.EncodedText;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v24Frame;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.ID3v2Frame;
import com.mpatric.mp3agic.ID3v2FrameSet;
import com.mpatric.mp3agic.ID3v2ChapterFrameData;
import com.mpatric.mp3agic.ID3v2ChapterTOCFrameData;

import java.util.ArrayList;

public class CmnTag {
	final ID3v2 id3;

	CmnTag(ID3v2 id3) {
		this.id3 = id3;
	}

	/**
	 * 2, 3 or 4 for ID3v2.2, 2.3 and 2.4. The library reads ID3v2.2 frames but cannot write them,
	 * so a 2.2 tag reports 3 and is written back as ID3v2.3.
	 */
	public int getTagType() {
		return "4.0".equals(id3.getVersion()) ? 4 : 3;
	}

	public String getVersion() {
		return id3.getVersion();
	}

	/** True when the frames carry the three-letter ids of ID3v2.2 ("TT2" rather than "TIT2"). */
	public boolean isId3v2() {
		return id3.getObseleteFormat();
	}

	public void removeFrame(String id) {
		id3.clearFrameSet(id);
	}

	public String getTitle() {
		return id3.getTitle();
	}

	public void setTitle(String value) {
		id3.setTitle(value);
	}

	public String getComment() {
		return id3.getComment();
	}

	public void setComment(String value) {
		id3.setComment(value);
	}

	public String getArtist() {
		return id3.getArtist();
	}

	public void setArtist(String value) {
		id3.setArtist(value);
	}

	public String getAlbumArtist() {
		return id3.getAlbumArtist();
	}

	public void setAlbumArtist(String value) {
		id3.setAlbumArtist(value);
	}

	public String getAlbum() {
		return id3.getAlbum();
	}

	public void setAlbum(String value) {
		id3.setAlbum(value);
	}

	public String getGenre() {
		return id3.getGenreDescription();
	}

	/**
	 * A genre of the ID3v1 list is stored by its number, like the library does; any other text is
	 * stored as it is, which ID3v2 allows.
	 */
	public void setGenre(String value) {
		try {
			id3.setGenreDescription(value);
		} catch (IllegalArgumentException unknown) {
			id3.clearFrameSet("TCON");
			// A text frame: its encoding byte, then the text.
			EncodedText text = new EncodedText(value);
			byte[] encoded = text.toBytes(true, false);
			byte[] data = new byte[encoded.length + 1];
			data[0] = text.getTextEncoding();
			System.arraycopy(encoded, 0, data, 1, encoded.length);
			ID3v2FrameSet set = new ID3v2FrameSet("TCON");
			set.addFrame(id3 instanceof ID3v24Tag ? new ID3v24Frame("TCON", data) : new ID3v2Frame("TCON", data));
			id3.getFrameSets().put("TCON", set);
		}
	}

	public String getYear() {
		return id3.getYear();
	}

	public void setYear(String value) {
		id3.setYear(value);
	}

	public String getComposer() {
		return id3.getComposer();
	}

	public void setComposer(String value) {
		id3.setComposer(value);
	}

	public String getPublisher() {
		return id3.getPublisher();
	}

	public void setPublisher(String value) {
		id3.setPublisher(value);
	}

	public String getUrl() {
		return id3.getUrl();
	}

	public void setUrl(String value) {
		id3.setUrl(value);
	}

	public String getEncodedBy() {
		return id3.getEncoder();
	}

	public void setEncodedBy(String value) {
		id3.setEncoder(value);
	}

	public String getCopyright() {
		return id3.getCopyright();
	}

	public void setCopyright(String value) {
		id3.setCopyright(value);
	}

	/** The track number alone: "3" of a stored "3/12". */
	public String getTrack() {
		String track = id3.getTrack();
		int slash = track == null ? -1 : track.indexOf('/');
		return slash < 0 ? track : track.substring(0, slash);
	}

	/** Keeps a stored total: "4" over "3/12" gives "4/12". */
	public void setTrack(String value) {
		String total = getTrackTotal();
		id3.setTrack(total == null || total.length() == 0 ? value : value + "/" + total);
	}

	/** The total after the slash of the track frame, or null without one. */
	public String getTrackTotal() {
		String track = id3.getTrack();
		int slash = track == null ? -1 : track.indexOf('/');
		return slash < 0 ? null : track.substring(slash + 1);
	}

	public void setTrackTotal(String value) {
		String track = getTrack();
		id3.setTrack((track == null ? "" : track) + "/" + value);
	}

	public String getDisc() {
		return id3.getPartOfSet();
	}

	public void setDisc(String value) {
		id3.setPartOfSet(value);
	}

	public String getLyrics() {
		return id3.getLyrics();
	}

	public void setLyrics(String value) {
		id3.setLyrics(value);
	}

	public String getGrouping() {
		return id3.getGrouping();
	}

	public void setGrouping(String value) {
		id3.setGrouping(value);
	}

	/** Beats per minute as text, null when the tag has none. */
	public String getBpm() {
		int bpm = id3.getBPM();
		return bpm > 0 ? Integer.toString(bpm) : null;
	}

	public void setBpm(String value) {
		try {
			id3.setBPM(Integer.parseInt(value.trim()));
		} catch (NumberFormatException e) {
			// Only whole numbers are stored: the frame is numeric
		}
	}

	public boolean getCompilation() {
		return id3.isCompilation();
	}

	public void setCompilation(boolean value) {
		id3.setCompilation(value);
	}

	public int getRating() {
		return id3.getWmpRating();
	}

	/** Ratings run from 1 to 5; anything else leaves the tag without one. */
	public void setRating(int value) {
		if (value >= 1 && value <= 5) {
			id3.setWmpRating(value);
		}
	}

	public byte[] getArtworkBytes() {
		return id3.getAlbumImage();
	}

	public String getArtworkType() {
		return id3.getAlbumImageMimeType();
	}

	/** Null or empty data, or no MIME type, stores nothing. */
	public void setArtwork(byte[] data, String mimeType) {
		id3.setAlbumImage(data, mimeType);
	}

	public void clearArtwork() {
		id3.clearAlbumImage();
	}

	public ArrayList<Frame> getFrames() {
		ArrayList<ID3v2ChapterFrameData> chapters = id3.getChapters();
		if (chapters == null) {
			return null;
		}
		ArrayList<Frame> frames = new ArrayList<>();
		for (ID3v2ChapterFrameData chapter : chapters) {
			frames.add(new Frame(chapter));
		}
		return frames;
	}

	public void setFrames(ArrayList<Frame> frames) {
		ArrayList<ID3v2ChapterFrameData> chapters = new ArrayList<>();
		for (Frame frame : frames) {
			chapters.add(frame.data);
		}
		id3.setChapters(chapters);
	}

	public ArrayList<Popularity> getPopularities() {
		ArrayList<ID3v2ChapterTOCFrameData> tocs = id3.getChapterTOC();
		if (tocs == null) {
			return null;
		}
		ArrayList<Popularity> list = new ArrayList<>();
		for (ID3v2ChapterTOCFrameData toc : tocs) {
			list.add(new Popularity(toc));
		}
		return list;
	}

	public void setPopularities(ArrayList<Popularity> list) {
		ArrayList<ID3v2ChapterTOCFrameData> tocs = new ArrayList<>();
		for (Popularity item : list) {
			tocs.add(item.data);
		}
		id3.setChapterTOC(tocs);
	}
}
