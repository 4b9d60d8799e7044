package com.fenbemex.provider;

import app.mobi.MobiBook;
import app.mobi.MobiParser;
import app.mobi.MobiToc;

import com.fenbemex.ProgressListener;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileinfo.StreamChunker;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Read-only file system over a loaded Kindle book, for the reader's web pages: from its root "/",
 * page i is "/i.html" and the image with record index n is "/images/n.jpg" (or .gif, .png). In the
 * pages, "filepos" links become "link/N" and "recindex" images become such image paths, both
 * relative, so the reader resolves them against the root.
 */
public final class HtmlExplorerFs extends AbstractFileSystem {

	private static final Pattern FILEPOS = Pattern.compile("(<a\\b[^>]*?)\\bfilepos\\s*=\\s*[\"']?0*(\\d+)[\"']?",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern RECINDEX = Pattern.compile("(<img\\b[^>]*?)\\brecindex\\s*=\\s*[\"']?0*(\\d+)[\"']?",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern HEADING = Pattern.compile("<h[1-6][^>]*>(.*?)</h[1-6]>",
			Pattern.CASE_INSENSITIVE | Pattern.DOTALL);

	public final FileInfo rootItem;
	public MobiBook explorer;
	public MobiToc toc;

	private final FileInfo book;
	private MobiParser parser;
	private final Map<Integer, byte[]> images = new HashMap<>();

	public HtmlExplorerFs(FileInfo book) {
		this.book = book;
		this.rootItem = FileInfo.create(this, "/", false);
	}

	/**
	 * Reads the whole book and titles its pages with their first heading, or the start of their
	 * text.
	 */
	public final void load(String path, ItemFilter filter) throws IOException {
		parser = new MobiParser();
		explorer = parser.parse(book, 0);
		toc = new MobiToc();
		for (String page : explorer.pages) {
			Matcher m = HEADING.matcher(page);
			String title = m.find() ? plainText(m.group(1)) : "";
			if (title.length() == 0) {
				title = plainText(page);
			}
			toc.titles.add(title.length() > 60 ? title.substring(0, 60) + "\u2026" : title);
		}
	}

	private static String plainText(String html) {
		return html.replaceAll("(?s)<[^>]*>", " ").replace("&nbsp;", " ").replace("&amp;", "&").replace("&lt;", "<")
				.replace("&gt;", ">").replaceAll("\\s+", " ").trim();
	}

	public final int pageCount() {
		return explorer != null ? explorer.pages.size() : 0;
	}

	public final String getRootPath(int page) {
		return "/" + page + ".html";
	}

	/** The page as a UTF-8 document, with its links and images pointing into this file system. */
	private byte[] pageHtml(int page) throws IOException {
		Matcher m = FILEPOS.matcher(explorer.pages.get(page));
		StringBuffer sb = new StringBuffer();
		while (m.find()) {
			m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + "href=\"link/" + Long.parseLong(m.group(2)) + "\""));
		}
		m.appendTail(sb);
		m = RECINDEX.matcher(sb.toString());
		sb = new StringBuffer();
		while (m.find()) {
			int index = Integer.parseInt(m.group(2));
			String type = MobiParser.imageType(image(index));
			m.appendReplacement(sb, Matcher.quoteReplacement(m.group(1) + "src=\"images/" + index + "." + (type != null ? type : "jpg") + "\""));
		}
		m.appendTail(sb);
		return ("<html><head><meta charset=\"utf-8\"/></head><body>" + sb + "</body></html>").getBytes(StandardCharsets.UTF_8);
	}

	private synchronized byte[] image(int index) throws IOException {
		if (!images.containsKey(index)) {
			images.put(index, parser.getImage(index));
		}
		return images.get(index);
	}

	/** The content of a path under the root, with one or more leading slashes: a page, an image, or null. */
	private byte[] content(String path) throws IOException {
		if (explorer == null) {
			return null;
		}
		String name = path.replaceFirst("^/+", "");
		// The pager loads a page by its number alone (its URL), its links and items name it "N.html".
		if (name.matches("\\d+(\\.html)?")) {
			int page = Integer.parseInt(name.replace(".html", ""));
			return page < explorer.pages.size() ? pageHtml(page) : null;
		}
		if (name.matches("images/\\d+\\.\\w+")) {
			return image(Integer.parseInt(name.substring(7, name.indexOf('.'))));
		}
		return null;
	}

	@Override
	public InputStream openStream(FileInfo item, long offset) {
		try {
			byte[] data = content(item.path);
			if (data == null) {
				return null;
			}
			InputStream in = new ByteArrayInputStream(data);
			in.skip(offset);
			return in;
		} catch (IOException e) {
			return null;
		}
	}

	@Override
	public FileInfo getFileInfo(String path) {
		if (path.equals("/")) {
			return rootItem;
		}
		return exists(path) ? FileInfo.create(this, path, false) : null;
	}

	@Override
	public boolean exists(String path) {
		try {
			return path.equals("/") || content(path) != null;
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	public String getDisplayName() {
		return book.getName();
	}

	@Override
	public String getRootPath() {
		return "/";
	}

	@Override
	public boolean isReadOnly() {
		return true;
	}

	@Override
	public String getParentPath(String path) {
		int slash = path.lastIndexOf('/');
		return slash > 0 ? path.substring(0, slash) : "/";
	}

	/** The first page or image the filter accepts; the book has no folders. */
	@Override
	public FileInfo findItem(String path, ItemFilter filter) {
		for (int i = 0; i < pageCount(); i++) {
			FileInfo page = FileInfo.create(this, getRootPath(i), false);
			if (filter.acceptItem(page)) {
				return page;
			}
		}
		return null;
	}

	@Override
	public InputStream openThumbnail(String path) {
		return openStream(FileInfo.create(this, path, false), 0);
	}

	@Override
	public void removeItem(String key) {
		throw notSupported();
	}

	@Override
	public String getAuthToken() {
		return null;
	}

	@Override
	public FileInfo createFolder(FileInfo parent, String name) {
		throw notSupported();
	}

	@Override
	public FileInfo fetchItemWithRetries(String path, ProgressListener listener, int mode) {
		throw notSupported();
	}

	@Override
	public FileInfo renameItem(FileInfo item, String to, ProgressListener listener) {
		throw notSupported();
	}

	@Override
	public FileInfo uploadChunk(StreamChunker content, long size, String path, ProgressListener listener, Properties properties,
			boolean isEnding) {
		throw notSupported();
	}

	@Override
	public boolean refreshItem(FileInfo item, int mode, ProgressListener listener, boolean keep) {
		throw notSupported();
	}

	@Override
	public int getMaxParallelUploads() {
		return 64 << 10;
	}

	@Override
	public boolean isReady() {
		return explorer != null;
	}
}
