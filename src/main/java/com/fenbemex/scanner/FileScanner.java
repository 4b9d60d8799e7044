/*
 * Searches files under a list of roots by name or text content and hands each accepted FileInfo to
 * an ItemListener. A cloud root hands the whole search to NetExplorer. Local roots go straight to
 * processFile, while remote roots are queued. The queue is then drained by listing each entry and
 * sending every child through processFile, which may queue more entries. processFile applies the
 * visibility checks, the query and the size limits, and attaches a SearchOptions to each match.
 */
package com.fenbemex.scanner;

import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.MimeTypes;
import app.util.PathUtils;
import app.util.Schemes;

import android.text.TextUtils;

import com.fenbemex.AppImpl;
import com.fenbemex.DirectoryLoader;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.provider.CloudService;
import com.fenbemex.provider.NetExplorer;
import com.fenbemex.test.R;

import app.charset.Charsets;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.regex.Matcher;

public final class FileScanner {

	/**
	 * Null until addSkipDir runs; isScannable treats null as nothing to skip.
	 */
	private static Set<String> skipDirs;

	/**
	 * Reads line by line in the default charset, numbering lines from 1, and stops early once the
	 * thread is interrupted. Returns null for remote or non-text files, on an I/O error, or when
	 * no line matched, so callers can treat null as no content match.
	 */
	private static List<Match> searchContent(FileInfo file, String query, String term, Matcher testMatcher, int matchingStrategy, Thread thread) {
		if (file.remote || !MimeTypes.isText(file.extension)) {
			return null;
		}
		// Without a term only the first matching line is collected
		boolean matchAll = !TextUtils.isEmpty(term);
		List<Match> matches = new ArrayList<Match>();

		BufferedReader br = null;
		InputStream is = null;
		try {
			Charset charset = Charsets.defaultCharset;
			String line;
			int lineCount = 0;
			is = file.openStream(0);
			br = new BufferedReader(new InputStreamReader(is, charset), 8192);
			while ((line = br.readLine()) != null && !thread.isInterrupted()) {
				lineCount++;
				if (matchesQuery(line, query, testMatcher, matchingStrategy, null)) {
					matches.add(new Match(file, lineCount, line));
					if (!matchAll) {
						break;
					}
				}
			}
		} catch (IOException e) {
			DebugLog.logErrorThrowable("FileScanner", "CONTENT", e);
			return null;
		} finally {
			CommonUtils.closeQuietly(br);
			CommonUtils.closeQuietly(is);
		}

		if (matches.size() == 0) {
			return null;
		}

		return matches;
	}

	private static void addSkipDir(String path) {
		skipDirs = new HashSet<String>();
		skipDirs.add((path + "/lost.dir").toLowerCase());
	}

	public static void scan(final List<FileInfo> paths, final String query, final String term, final boolean directSearch, final int matchingStrategy, final long maxSize, final long minSize, final long minExtra, final long maxExtra, final boolean matchContent, final boolean searchArchives, final CloudService.ItemListener listener) throws Exception {
		final Queue<FileInfo> queue = new ConcurrentLinkedQueue<FileInfo>();
		final Thread thread = Thread.currentThread();
		final boolean queryIsEmpty = TextUtils.isEmpty(query);
		// The Matcher is built only for the regex strategy with a non-empty query. With an empty
		// query, matchesQuery returns true before it would reach the regex branch.
		final Matcher testMatcher = (matchingStrategy == R.string.regex && !queryIsEmpty) ? AppUtils.createTestMatcher(query) : null;
		DebugLog.logInfoTag("FileScanner", "Scanning \n" + TextUtils.join("\n", paths) + " \n---------------------------------------------------------------");

		for (final FileInfo pathInfo : paths) {
			if (thread.isInterrupted()) {
				return;
			}

			// The root's hidden state is looked up once and used as forceHidden for the root
			// itself; children listed from the queue always pass true.
			boolean includeHidden = AppImpl.uriDatabase.isHidden(pathInfo.path);
			final Schemes.Scheme scheme = Schemes.getScheme(pathInfo.path);
			// A cloud root hands the whole search, with all roots, to NetExplorer and ends this
			// scan.
			if (scheme != null && scheme.cloud) {
				((NetExplorer) ArchiveResolver.resolve(pathInfo.path, true)).search(paths, query, term, directSearch, matchingStrategy, maxSize, minSize, minExtra, maxExtra, matchContent, searchArchives, listener);
				return;
			}
			// Remote roots are not checked here; they are queued for listing only when findUri
			// returns null for them.
			if (pathInfo.remote) {
				if (AppImpl.uriDatabase.findUri(pathInfo.path) == null) {
					addSkipDir(pathInfo.path);
					queue.add(pathInfo);
				}

				continue;
			}
			FileInfo fi = pathInfo;
			processFile(queue, query, term, directSearch, matchingStrategy, maxSize, minSize, minExtra, maxExtra, matchContent, searchArchives, listener, fi, testMatcher, queryIsEmpty, thread, includeHidden);

		}
		// Drains breadth-first: findItem lists each queued path and feeds its children to
		// processFile, which can append further entries while this loop runs.
		while (!queue.isEmpty()) {
			if (thread.isInterrupted()) {
				return;
			}
			final FileInfo pathInfo = queue.remove();
			try {
				ArchiveResolver.resolve(pathInfo.path, true).findItem(pathInfo.path, new CloudService.ItemFilter() {

					@Override
					public boolean acceptItem(FileInfo fi) {
						// processFile always returns false, so this filter accepts no item;
						// results reach the caller only through listener.
						return processFile(queue, query, term, directSearch, matchingStrategy, maxSize, minSize, minExtra, maxExtra, matchContent, searchArchives, listener, fi, testMatcher, queryIsEmpty, thread, true);
					}
				});
			} catch (Exception e) {
				DebugLog.logErrorFormat("FileScanner", "Error listing " + pathInfo, PathUtils.describeError(e));
			}

			try {
				// A 1 ms pause between listings; an interrupt caught here is restored on the
				// thread, so the loop stops at its next check.
				Thread.sleep(1);
			} catch (InterruptedException e) {
				thread.interrupt();
			}
		}
	}

	private static boolean isScannable(FileInfo fi) {
		// skipDirs is only checked once addSkipDir has set it. A folder is skipped
		// when it is a lost.dir or holds a .nosearch marker.
		return !((skipDirs != null && skipDirs.contains(fi.path.toLowerCase())) || (fi.directory ? new File(fi.path + "/.nosearch").exists() : null != fi.provider.getItemMetadata(fi.path + "/.nosearch")));
	}

	private static boolean shouldScan(FileInfo fi, boolean forceHidden) {
		// Local entries must be accepted by DirectoryLoader, and every entry must pass isScannable.
		return (DirectoryLoader.isAcceptable(fi, forceHidden) || fi.remote) && isScannable(fi);
	}

	/**
	 * With a FileInfo given, a match stores its start in readBufferSize and its length in
	 * writeBufferSize; with null the method only answers. Suffix .jpg on photo.jpg gives start 9 -
	 * 4 = 5 and length 4, and substring port in Report.pdf gives start 2 and length 4. Comparisons
	 * ignore case except under regex.
	 */
	public static boolean matchesQuery(String text, String query, Matcher testMatcher, int matchingStrategy, FileInfo fi) {
		if (TextUtils.isEmpty(query)) {
			return true;
		}
		int matchLength;
		if (matchingStrategy == R.string.prefix) {
			if (!text.toLowerCase().startsWith(query.toLowerCase())) {
				return false;
			}
			if (fi == null) {
				return true;
			}
			fi.readBufferSize = 0;
			matchLength = query.length();
		} else if (matchingStrategy == R.string.suffix) {
			if (!text.toLowerCase().endsWith(query.toLowerCase())) {
				return false;
			}
			if (fi == null) {
				return true;
			}
			fi.readBufferSize = text.length() - query.length();
			matchLength = query.length();
		} else if (matchingStrategy == R.string.words) {
			if (!text.equalsIgnoreCase(query)) {
				return false;
			}
			if (fi == null) {
				return true;
			}
			fi.readBufferSize = 0;
			matchLength = query.length();
		} else if (matchingStrategy == R.string.regex) {

			if (testMatcher == null) {
				return false;
			}
			testMatcher.reset(text);

			if (!testMatcher.find()) {
				return false;
			}
			if (fi == null) {
				return true;
			}
			fi.readBufferSize = testMatcher.start();
			matchLength = testMatcher.end() - fi.readBufferSize;
		} else {
			// Any other strategy matches by substring
			int matchStart = text.toLowerCase().indexOf(query.toLowerCase());
			if (matchStart < 0) {
				return false;
			}
			if (fi == null) {
				return true;
			}
			fi.readBufferSize = matchStart;
			matchLength = query.length();
		}
		fi.writeBufferSize = matchLength;

		return true;
	}

	static boolean processFile(Queue<FileInfo> queue, String query, String term, boolean directSearch, int matchingStrategy, long maxSize, long minSize, long minExtra, long maxExtra, boolean matchContent, boolean searchArchives, CloudService.ItemListener listener, FileInfo fi, Matcher testMatcher, boolean queryIsEmpty, Thread thread, boolean forceHidden) {
		if (!shouldScan(fi, forceHidden)) {
			return false;
		}
		// Only with directSearch and an empty aliasPath, remote entries are queued, and so are
		// entries of type 262144 or with an epub or apk extension when searchArchives is set. This
		// happens before the query test, so an entry's contents are listed even if its name does
		// not match.
		if (directSearch && fi.aliasPath.length() <= 0 && (fi.remote || (searchArchives && (fi.type == 262144 || fi.extension.equalsIgnoreCase("epub") || fi.extension.equalsIgnoreCase("apk"))))) {
			queue.add(fi);
		}

		// An empty query accepts every scannable entry without the size limits or a SearchOptions.
		if (queryIsEmpty) {
			listener.onItem(fi);
			return false;
		}

		List<Match> content = null;
		if (matchContent && fi.aliasPath.length() <= 0) {
			content = searchContent(fi, query, term, testMatcher, matchingStrategy, thread);
		}

		// A content match accepts the entry without a name test. Only otherwise is the name
		// matched, which also records the match positions on fi.
		if (content == null && !matchesQuery(fi.getName(), query, testMatcher, matchingStrategy, fi)) {
			return false;
		}

		// A size of 0 or less skips both size limits, and maxSize 0 means no upper limit. With
		// maxSize 1000, size 1500 is rejected and size 0 passes. extraSize has no such exemption
		// for minExtra.
		if (maxSize > 0 && fi.size > 0 && fi.size > maxSize) {
			return false;
		}

		if (fi.size > 0 && fi.size < minSize) {
			return false;
		}

		if (maxExtra > 0 && fi.extraSize > maxExtra) {
			return false;
		}

		if (fi.extraSize < minExtra) {
			return false;
		}
		// The options travel with the FileInfo in sortOrder; matches stays null when only the name
		// matched.
		fi.sortOrder = new SearchOptions();
		fi.sortOrder.query = query;
		fi.sortOrder.term = term;
		fi.sortOrder.wordsOnly = matchingStrategy == R.string.words;
		fi.sortOrder.regex = matchingStrategy == R.string.regex;
		fi.sortOrder.matches = content;

		listener.onItem(fi);

		return false;
	}

	public static final class SearchOptions {
		public String query;
		public String term;
		public boolean regex;
		public boolean wordsOnly;
		public List<Match> matches;
	}

	static final class Match {
		FileInfo file;
		int line;
		String text;

		Match(FileInfo file, int line, String text) {
			this.file = file;
			this.line = line;
			this.text = text;
		}
	}

}
