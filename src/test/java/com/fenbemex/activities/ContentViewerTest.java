package com.fenbemex.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Environment;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import app.util.MimeTypes;

import com.fenbemex.AppImpl;
import com.fenbemex.test.FreshProcess;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/**
 * The content viewer, opened by the VIEW intent that the browse screen sends with the app's own types: what its web
 * view is handed, and what its client serves for the URLs the page asks for.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentViewerTest {
	/** A 1x1 PNG. */
	static final byte[] PNG = Base64.getDecoder().decode(
			"iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAIAAACQd1PeAAAADElEQVR4nGP4z8AAAAMBAQDJ/pLvAAAAAElFTkSuQmCC");

	private File dir;

	@Before
	public void storage() {
		FreshProcess.start();
		dir = new File(Environment.getExternalStorageDirectory(), "web");
		dir.mkdirs();
	}

	static File write(File file, byte[] data) throws Exception {
		Files.write(file.toPath(), data);
		return file;
	}

	private ContentViewerActivity open(File file) throws Exception {
		String ext = file.getName().substring(file.getName().lastIndexOf('.') + 1);
		Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), MimeTypes.getMimeType(ext));
		ContentViewerActivity viewer = Robolectric.buildActivity(ContentViewerActivity.class, intent).setup().get();
		FreshProcess.settle(10);
		return viewer;
	}

	/** What the page's client answers for a URL, as text of its bytes; null when it leaves the URL to the web. */
	static String served(WebView view, String url) throws Exception {
		WebResourceResponse response = shadowOf(view).getWebViewClient().shouldInterceptRequest(view, url);
		return response == null ? null : new String(response.getData().readAllBytes(), StandardCharsets.ISO_8859_1);
	}

	static String png() {
		return new String(PNG, StandardCharsets.ISO_8859_1);
	}

	@Test
	public void htmlPageLoadsByItsUrlAndTheClientServesTheImageBesideIt() throws Exception {
		File page = write(new File(dir, "page.html"), "<html><body><h1>Hello</h1><img src=\"img.png\"></body></html>".getBytes());
		write(new File(dir, "img.png"), PNG);
		ContentViewerActivity viewer = open(page);
		assertEquals("page.html", viewer.titleView.getText().toString());
		assertEquals(Uri.fromFile(page).toString(), shadowOf(viewer.webView).getLastLoadedUrl());
		assertEquals(png(), served(viewer.webView, Uri.fromFile(new File(dir, "img.png")).toString()));
	}

	@Test
	public void savedWebPageShowsItsHtmlPartAndServesItsImagePart() throws Exception {
		String mht = "From: <Saved by Blink>\r\nSnapshot-Content-Location: https://example.com/page.html\r\nMIME-Version: 1.0\r\n"
				+ "Content-Type: multipart/related;\r\n\ttype=\"text/html\";\r\n\tboundary=\"----MultipartBoundary--a1----\"\r\n\r\n"
				+ "------MultipartBoundary--a1----\r\nContent-Type: text/html\r\nContent-ID: <frame-1@mhtml.blink>\r\n"
				+ "Content-Transfer-Encoding: quoted-printable\r\nContent-Location: https://example.com/page.html\r\n\r\n"
				+ "<html><body><h1 class=3D\"t\">Saved page</h1><img src=3D\"https://example.com/im=\r\ng.png\"></body></html>\r\n"
				+ "------MultipartBoundary--a1----\r\nContent-Type: image/png\r\nContent-Transfer-Encoding: base64\r\n"
				+ "Content-Location: https://example.com/img.png\r\n\r\n" + Base64.getMimeEncoder().encodeToString(PNG) + "\r\n"
				+ "------MultipartBoundary--a1------\r\n";
		ContentViewerActivity viewer = open(write(new File(dir, "page.mht"), mht.getBytes()));
		ShadowWebView.LoadDataWithBaseURL data = shadowOf(viewer.webView).getLastLoadDataWithBaseURL();
		assertEquals("https://example.com/page.html/", data.baseUrl);
		assertTrue(data.data, data.data.contains("<h1 class=\"t\">Saved page</h1><img src=\"https://example.com/img.png\">"));
		assertEquals(png(), served(viewer.webView, "https://example.com/img.png"));
		// A URL that no part holds is left to the web.
		assertNull(served(viewer.webView, "https://example.com/other.png"));
	}

	@Test
	public void maffShowsItsIndexPage() throws Exception {
		File maff = new File(dir, "page.maff");
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(maff))) {
			zip.putNextEntry(new ZipEntry("1700000000_1/index.rdf"));
			zip.write(("<?xml version=\"1.0\"?><RDF:RDF xmlns:MAF=\"http://maf.mozdev.org/metadata/rdf#\""
					+ " xmlns:RDF=\"http://www.w3.org/1999/02/22-rdf-syntax-ns#\"><RDF:Description RDF:about=\"urn:root\">"
					+ "<MAF:title RDF:resource=\"Kept\"/><MAF:indexfilename RDF:resource=\"index.html\"/></RDF:Description></RDF:RDF>").getBytes());
			zip.putNextEntry(new ZipEntry("1700000000_1/index.html"));
			zip.write("<html><body>Kept page<img src=\"index_files/pic.png\"></body></html>".getBytes());
			zip.putNextEntry(new ZipEntry("1700000000_1/index_files/pic.png"));
			zip.write(PNG);
		}
		ContentViewerActivity viewer = open(maff);
		assertEquals("file:///index.html", shadowOf(viewer.webView).getLastLoadedUrl());
		assertTrue(served(viewer.webView, "file:///index.html").contains("Kept page"));
		assertEquals(png(), served(viewer.webView, "file:///index_files/pic.png"));
	}

	@Test
	public void markdownIsShownAsHtml() throws Exception {
		ContentViewerActivity viewer = open(write(new File(dir, "notes.md"), "# Notes\n\nSome *stress*.\n\n- one\n- two\n".getBytes()));
		ShadowWebView.LoadDataWithBaseURL data = shadowOf(viewer.webView).getLastLoadDataWithBaseURL();
		assertEquals("text/html", data.mimeType);
		assertTrue(data.data, data.data.contains("<h1>Notes</h1>\n<p>Some <em>stress</em>.</p>\n<ul>\n<li>one</li>\n<li>two</li>\n</ul>"));
	}

	@Test
	public void placesShowAsARouteFromTheFirstToTheLast() throws Exception {
		ContentViewerActivity viewer = open(write(new File(dir, "trip.kml"), ("<?xml version=\"1.0\"?><kml xmlns=\"http://www.opengis.net/kml/2.2\"><Document>"
				+ "<Placemark><name>Paris</name><Point><coordinates>2.25,48.5</coordinates></Point></Placemark>"
				+ "<Placemark><name>Lyon</name><Point><coordinates>4.75,45.5</coordinates></Point></Placemark>"
				+ "</Document></kml>").getBytes()));
		String url = shadowOf(viewer.webView).getLastLoadedUrl();
		assertTrue(url, url.startsWith("https://maps.google.com/maps?f=d&hl=en&saddr=48.5,2.25&daddr=45.5,4.75&ie=UTF8&0&om=0&output=kml&dummy="));
	}

	@Test
	public void compiledHelpShowsItsDefaultTopicThroughTheArchiveAddon() throws Exception {
		PackageInfo addon = new PackageInfo();
		addon.packageName = "com.fenbemex.addon.archive";
		addon.versionCode = Integer.MAX_VALUE;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(addon);
		ContentViewerActivity viewer = open(compileHelp(new File(dir, "help.chm")));
		assertEquals("file:///intro.html", shadowOf(viewer.webView).getLastLoadedUrl());
		assertTrue(served(viewer.webView, "file:///intro.html").contains("<h1>Help intro</h1>"));
		assertEquals(png(), served(viewer.webView, "file:///pic.png"));
	}

	/** A compiled help file with two topics and a picture, made by the Free Pascal CHM compiler (Debian's fp-utils). */
	static File compileHelp(File chm) throws Exception {
		File src = Files.createTempDirectory("help").toFile();
		write(new File(src, "help.hhp"), ("[OPTIONS]\nCompiled file=" + chm.getName() + "\nContents file=toc.hhc\nDefault topic=intro.html\n"
				+ "Title=Help\n\n[FILES]\nintro.html\nsecond.html\npic.png\n").getBytes());
		write(new File(src, "intro.html"), "<html><body><h1>Help intro</h1><img src=\"pic.png\"></body></html>".getBytes());
		write(new File(src, "second.html"), "<html><body><h1>Second topic</h1></body></html>".getBytes());
		write(new File(src, "pic.png"), PNG);
		write(new File(src, "toc.hhc"), ("<HTML><BODY><UL><LI> <OBJECT type=\"text/sitemap\"><param name=\"Name\" value=\"Intro\">"
				+ "<param name=\"Local\" value=\"intro.html\"></OBJECT><LI> <OBJECT type=\"text/sitemap\"><param name=\"Name\" value=\"Second\">"
				+ "<param name=\"Local\" value=\"second.html\"></OBJECT></UL></BODY></HTML>").getBytes());
		Process chmcmd = new ProcessBuilder("chmcmd", "help.hhp").directory(src).redirectErrorStream(true).start();
		String output = new String(chmcmd.getInputStream().readAllBytes());
		assertEquals(output, 0, chmcmd.waitFor());
		Files.move(new File(src, chm.getName()).toPath(), chm.toPath());
		return chm;
	}

	@Test
	public void missingFileShowsTheFailurePage() throws Exception {
		ContentViewerActivity viewer = open(new File(dir, "gone.html"));
		ShadowWebView.LoadDataWithBaseURL data = shadowOf(viewer.webView).getLastLoadDataWithBaseURL();
		assertEquals("<html><head><title>Failed</title></head><body>Failed</body></html>", data.data);
	}

	@Test
	public void pickedCharacterSetReloadsThePageAndIsKept() throws Exception {
		File page = write(new File(dir, "latin.html"), "<html><body>caf\u00e9</body></html>".getBytes(StandardCharsets.ISO_8859_1));
		ContentViewerActivity viewer = open(page);
		java.util.List<com.fenbemex.dialog.ListItem> items = app.charset.CharsetInfo.buildChoiceItems(viewer.charset);
		int latin = 0;
		while (!"ISO-8859-1".equals(((app.charset.CharsetInfo) items.get(latin).getData(0)).getCharset() + "")) {
			latin++;
		}
		assertEquals(false, "ISO-8859-1".equals(viewer.webView.encoding));
		new ContentViewerActivity$2.CharsetItemListener(viewer, items).onItemClicked(null, latin);
		FreshProcess.settle(10);
		assertEquals("ISO-8859-1", viewer.webView.encoding);
		assertEquals(Uri.fromFile(page).toString(), shadowOf(viewer.webView).getLastLoadedUrl());
		assertEquals("ISO-8859-1", ContentViewerActivity.getViewerProperty("encoding", null));
		assertTrue(AppImpl.settings.prefs.getString("html_viewer", "").contains("encoding=ISO-8859-1"));
	}
}
