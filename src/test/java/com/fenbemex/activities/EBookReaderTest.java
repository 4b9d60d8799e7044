package com.fenbemex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import app.util.MimeTypes;

import com.fenbemex.test.FreshProcess;
import com.fenbemex.widgets.reader.BookPager;
import com.fenbemex.widgets.reader.PageListener;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The e-book reader on books from storage: EPUB pages in spine order whose URLs the page client maps to the book's
 * entries, its table of contents, back and the kept page; FictionBook text pages; Kindle pages.
 */
@RunWith(RobolectricTestRunner.class)
public class EBookReaderTest {
	private File dir;

	@Before
	public void storage() {
		FreshProcess.start();
		dir = new File(Environment.getExternalStorageDirectory(), "Books");
		dir.mkdirs();
	}

	private ActivityController<EBookReaderActivity> open(File book) throws Exception {
		String ext = book.getName().substring(book.getName().lastIndexOf('.') + 1);
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(book), MimeTypes.getMimeType(ext));
		ActivityController<EBookReaderActivity> reader = Robolectric.buildActivity(EBookReaderActivity.class, intent).setup();
		FreshProcess.settle(15);
		return reader;
	}

	private static BookPager pager(EBookReaderActivity reader) {
		return ((PageListener) reader.document).pager;
	}

	private static WebView page(BookPager pager, int index) {
		return (WebView) ((ViewGroup) pager.findViewWithTag("tag" + index)).getChildAt(0);
	}

	private static List<String> toc(EBookReaderActivity reader) {
		List<String> titles = new ArrayList<>();
		for (Object[] entry : reader.reader.getTableOfContents(reader.document)) {
			titles.add(entry[1].toString());
		}
		return titles;
	}

	private File epub() throws Exception {
		return epub("OEBPS/images/pic.png");
	}

	/** The book, with its picture stored at the given entry. */
	private File epub(String picture) throws Exception {
		String pictureHref = picture.startsWith("OEBPS/") ? picture.substring(6) : "../" + picture;
		File book = new File(dir, "book.epub");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(book))) {
			String[][] entries = {
					{ "mimetype", "application/epub+zip" },
					{ "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
							+ "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles></container>" },
					{ "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">"
							+ "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Book</dc:title></metadata><manifest>"
							+ "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
							+ "<item id=\"b\" href=\"text/b.xhtml\" media-type=\"application/xhtml+xml\"/>"
							+ "<item id=\"a\" href=\"text/a.xhtml\" media-type=\"application/xhtml+xml\"/>"
							+ "<item id=\"p\" href=\"" + pictureHref + "\" media-type=\"image/png\"/></manifest>"
							+ "<spine toc=\"ncx\"><itemref idref=\"a\"/><itemref idref=\"b\"/></spine></package>" },
					{ "OEBPS/toc.ncx", "<?xml version=\"1.0\"?><ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\"><navMap>"
							+ "<navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>Opening</text></navLabel><content src=\"text/a.xhtml\"/></navPoint>"
							+ "<navPoint id=\"n2\" playOrder=\"2\"><navLabel><text>Closing</text></navLabel><content src=\"text/b.xhtml\"/></navPoint>"
							+ "</navMap></ncx>" },
					{ "OEBPS/text/a.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><h1>First</h1><img src=\"../images/pic.png\"/></body></html>" },
					{ "OEBPS/text/b.xhtml", "<html xmlns=\"http://www.w3.org/1999/xhtml\"><body><h1>Second</h1></body></html>" },
			};
			for (String[] entry : entries) {
				zip.putNextEntry(new ZipEntry(entry[0]));
				zip.write(entry[1].getBytes(StandardCharsets.UTF_8));
			}
			zip.putNextEntry(new ZipEntry(picture));
			zip.write(ContentViewerTest.PNG);
		}
		return book;
	}

	@Test
	public void epubPagesFollowTheSpineAndTheirUrlsResolveToTheBookEntries() throws Exception {
		EBookReaderActivity reader = open(epub()).get();
		BookPager pager = pager(reader);
		assertEquals(2, pager.getPageCount());
		WebView first = page(pager, 0);
		assertEquals("file:///text/a.xhtml", shadowOf(first).getLastLoadedUrl());
		assertEquals("file:///text/b.xhtml", shadowOf(page(pager, 1)).getLastLoadedUrl());
		assertTrue(ContentViewerTest.served(first, "file:///text/a.xhtml").contains("<h1>First</h1>"));
		// The picture that the page links as "../images/pic.png".
		assertEquals(ContentViewerTest.png(), ContentViewerTest.served(first, "file:///images/pic.png"));
	}

	@Test
	public void epubPictureOutsideThePackageFolderIsServed() throws Exception {
		WebView first = page(pager(open(epub("images/pic.png")).get()), 0);
		assertEquals(ContentViewerTest.png(), ContentViewerTest.served(first, "file:///images/pic.png"));
	}

	@Test
	public void epubWithoutAPackageDocumentClosesTheReader() throws Exception {
		File book = new File(dir, "broken.epub");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(book))) {
			zip.putNextEntry(new ZipEntry("mimetype"));
			zip.write("application/epub+zip".getBytes(StandardCharsets.UTF_8));
		}
		assertTrue(open(book).get().isFinishing());
	}

	@Test
	public void epubTableOfContentsJumpsAndBackReturns() throws Exception {
		EBookReaderActivity reader = open(epub()).get();
		assertEquals(List.of("1. Opening", "2. Closing"), toc(reader));
		reader.rootView.performClick();
		reader.helper.popup.listView.performItemClick(null, 1, 1);
		FreshProcess.settle(5);
		assertEquals(1, pager(reader).getCurrentItem());
		assertEquals("2 - 2", reader.detailsView.getText().toString());
		reader.onBackPressed();
		FreshProcess.settle(5);
		assertEquals(0, pager(reader).getCurrentItem());
	}

	@Test
	public void epubPageIsKeptAfterReopening() throws Exception {
		ActivityController<EBookReaderActivity> first = open(epub());
		pager(first.get()).setCurrentItem(1, false);
		first.pause().stop().destroy();
		EBookReaderActivity again = open(new File(dir, "book.epub")).get();
		assertEquals(1, pager(again).getCurrentItem());
	}

	@Test
	public void fictionBookShowsItsChaptersAsTextPages() throws Exception {
		File book = new File(dir, "book.fb2");
		java.nio.file.Files.write(book.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\">"
				+ "<body><section><title><p>Opening</p></title><p>First text.</p></section>"
				+ "<section><title><p>Closing</p></title><p>Last text.</p></section></body></FictionBook>").getBytes(StandardCharsets.UTF_8));
		BookPager pager = pager(open(book).get());
		View page = pager.findViewWithTag("tag0");
		assertTrue(page instanceof TextView);
		assertEquals("Opening\nFirst text.\nClosing\nLast text.", ((TextView) page).getText().toString().trim());
	}

	/** A Kindle book (PalmDOC database with a MOBI header) whose uncompressed text has two pages. */
	private File mobi() throws Exception {
		byte[] text = "<html><body><h1>Mobi One</h1><p>One.</p><mbp:pagebreak/><h1>Mobi Two</h1><p>Two.</p></body></html>".getBytes(StandardCharsets.UTF_8);
		ByteBuffer rec0 = ByteBuffer.allocate(1024);
		rec0.putShort((short) 1).putShort((short) 0).putInt(text.length).putShort((short) 1).putShort((short) 4096).putInt(0);
		rec0.put("MOBI".getBytes()).putInt(232).putInt(2).putInt(65001);
		rec0.putInt(108, -1).putInt(128, 0);
		ByteBuffer file = ByteBuffer.allocate(78 + 16 + 2 + 1024 + text.length);
		file.put("mobi".getBytes()).position(60);
		file.put("BOOKMOBI".getBytes()).putInt(0).putInt(0).putShort((short) 2);
		file.putInt(96).putInt(0).putInt(96 + 1024).putInt(2).putShort((short) 0);
		file.put(rec0.array()).put(text);
		File book = new File(dir, "small.mobi");
		java.nio.file.Files.write(book.toPath(), file.array());
		return book;
	}

	@Test
	public void kindleBookPagesAreServedByTheirNumber() throws Exception {
		EBookReaderActivity reader = open(mobi()).get();
		BookPager pager = pager(reader);
		assertEquals(2, pager.getPageCount());
		assertEquals(List.of("1. Mobi One", "2. Mobi Two"), toc(reader));
		WebView second = page(pager, 1);
		assertEquals("file:///1", shadowOf(second).getLastLoadedUrl());
		assertTrue(ContentViewerTest.served(second, "file:///1").contains("<h1>Mobi Two</h1><p>Two.</p>"));
	}
}
