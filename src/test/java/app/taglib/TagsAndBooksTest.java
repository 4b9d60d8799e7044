package app.taglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;


import android.os.Environment;

import app.mobi.MobiBook;
import app.mobi.MobiParser;
import app.tagging.TagHelper;

import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.FileSystemProvider;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import torrent.meta.TorrentMeta;

@RunWith(RobolectricTestRunner.class)
public class TagsAndBooksTest {

	/** A new empty file in a folder of the external storage, where the app may write. */
	private static File newFile(String name) throws Exception {
		File dir = new File(Environment.getExternalStorageDirectory(), "media");
		dir.mkdirs();
		File f = new File(dir, name);
		assertTrue(f.createNewFile());
		return f;
	}

	/** 40 frames of MPEG-1 Layer III, 128 kb/s, 44.1 kHz, joint stereo, silent. */
	private File mp3(String name) throws Exception {
		File f = newFile(name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			for (int i = 0; i < 40; i++) {
				byte[] frame = new byte[417];
				frame[0] = (byte) 0xFF;
				frame[1] = (byte) 0xFB;
				frame[2] = (byte) 0x90;
				frame[3] = (byte) 0x64;
				out.write(frame);
			}
		}
		return f;
	}

	@Test
	public void tagsAreWrittenToANewFileAndReadBack() throws Exception {
		File source = mp3("song.mp3");
		FileInfo info = FileSystemProvider.createFileInfo(source.getPath());
		Mp4Tag tag = new Mp4Tag(info, info.length());
		assertTrue(!tag.hasTags() && !tag.hasSource());

		tag.tags = new EventListener();
		tag.tags.setTitle("Song");
		tag.tags.setTrack("3");
		tag.tags.setTrackTotal("12");
		tag.tags.setLyrics("la la");
		tag.artwork = "custom".getBytes(StandardCharsets.UTF_8);
		FileInfo written = tag.createEntry(new File(Environment.getExternalStorageDirectory(), "media/out.mp3").getPath());
		assertNotNull(written);

		Mp4Tag again = new Mp4Tag(written, written.length());
		TagHelper.TagInfo read = again.toTagInfo(false);
		assertEquals("Song", read.title);
		assertEquals("3", read.track);
		assertEquals("12", read.trackTotal);
		assertEquals("la la", read.lyrics);
		assertEquals("custom", read.artworkData);
		assertEquals("44100Hz", read.sampleRate);
		assertEquals("128kb/s", read.bitrate);
		assertEquals(3, again.tags.getTagType());

		// Clearing the tags writes a file without any.
		again.tags = null;
		again.artwork = null;
		FileInfo cleared = again.createEntry(new File(Environment.getExternalStorageDirectory(), "media/clear.mp3").getPath());
		assertTrue(!new Mp4Tag(cleared, cleared.length()).hasTags());

		// Text that is no MPEG audio is refused.
		File text = newFile("notes.mp3");
		try (FileOutputStream out = new FileOutputStream(text)) {
			out.write("not audio at all ".repeat(20).getBytes(StandardCharsets.US_ASCII));
		}
		try {
			FileInfo bad = FileSystemProvider.createFileInfo(text.getPath());
			new Mp4Tag(bad, bad.length());
			fail();
		} catch (ReadException expected) {
		}
	}

	@Test
	public void kindleBookAndTorrentAreParsed() throws Exception {
		// Text with a page break, PalmDOC-compressed: "a" literal, a space-pair byte, a back
		// reference.
		String html = "<html><body><h1>One</h1>text<mbp:pagebreak/><h1>Two</h1>more</body></html>";
		byte[] text = html.getBytes(StandardCharsets.US_ASCII);
		byte[] rec0 = new byte[400];
		put(rec0, 0, 2, 2); // PalmDOC compression
		put(rec0, 4, text.length, 4);
		put(rec0, 8, 1, 2); // one text record
		rec0[16] = 'M'; rec0[17] = 'O'; rec0[18] = 'B'; rec0[19] = 'I';
		put(rec0, 20, 232, 4);
		put(rec0, 28, 65001, 4); // UTF-8
		put(rec0, 128, 0x40, 4); // EXTH present
		int exth = 16 + 232;
		rec0[exth] = 'E'; rec0[exth + 1] = 'X'; rec0[exth + 2] = 'T'; rec0[exth + 3] = 'H';
		put(rec0, exth + 4, 12 + 8 + 3, 4);
		put(rec0, exth + 8, 1, 4);
		put(rec0, exth + 12, 100, 4); // author
		put(rec0, exth + 16, 8 + 3, 4);
		rec0[exth + 20] = 'A'; rec0[exth + 21] = 'n'; rec0[exth + 22] = 'n';
		// Literal bytes below 0x80 stand for themselves in PalmDOC.
		byte[] rec1 = text;

		File book = newFile("book.mobi");
		ByteArrayOutputStream pdb = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(pdb);
		byte[] header = new byte[78];
		System.arraycopy("BOOKMOBI".getBytes(StandardCharsets.US_ASCII), 0, header, 60, 8);
		put(header, 76, 2, 2);
		out.write(header);
		int first = 78 + 2 * 8 + 2;
		out.writeInt(first);
		out.writeInt(0);
		out.writeInt(first + rec0.length);
		out.writeInt(1);
		out.writeShort(0);
		out.write(rec0);
		out.write(rec1);
		try (FileOutputStream f = new FileOutputStream(book)) {
			f.write(pdb.toByteArray());
		}

		FileInfo info = FileSystemProvider.createFileInfo(book.getPath());
		MobiBook meta = new MobiParser().parse(info, 2);
		assertEquals("Ann", meta.exth.getValues(100, StandardCharsets.UTF_8).get(0));
		MobiBook full = new MobiParser().parse(info, 0);
		assertEquals(2, full.pages.size());
		assertTrue(full.pages.get(1).contains("Two"));
		assertEquals(1, full.getPageIndex(html.indexOf("<h1>Two")));
		try {
			FileInfo notBook = FileSystemProvider.createFileInfo(newFile("x.mobi").getPath());
			new MobiParser().parse(notBook, 2);
			fail();
		} catch (java.io.IOException expected) {
		}

		File torrent = newFile("a.torrent");
		try (FileOutputStream f = new FileOutputStream(torrent)) {
			f.write("d8:announce14:http://t/annou4:infod6:lengthi2048e4:name5:a.bin12:piece lengthi1024e6:pieces0:ee"
					.getBytes(StandardCharsets.US_ASCII));
		}
		String described = TorrentMeta.load(FileSystemProvider.createFileInfo(torrent.getPath())).describe();
		assertTrue(described.contains("Name: a.bin"));
		assertTrue(described.contains("Tracker: http://t/annou"));
		assertTrue(described.contains("Info hash: "));
	}

	private static void put(byte[] b, int at, int value, int size) {
		for (int i = size - 1; i >= 0; i--) {
			b[at + i] = (byte) value;
			value >>= 8;
		}
	}
}
