/*
 * Displays a book one page per pager position. openBook picks one of three modes: EPUB, where each
 * spine item becomes a ReaderPageView; Kindle-type files read through HtmlExplorerFs, with one
 * ReaderPageView per page; and any other file, which TextPaginator splits into plain TextView
 * pages. openBook hands an anonymous a_2 to c_2.a. Its a(Object[]) parses the book and fills
 * chapters, and its a(Object) installs the page-change listener and a new PageAdapter only when
 * that returned true. PageAdapter reads epubInfo, textBook and textPages, so those must be set
 * before it is installed. loadPage records jumps on a history stack, and goBack2 unwinds that
 * stack after any in-page web history.
 */
package com.fenbemex.widgets.reader;

import app.epub.EpubParser;
import app.fb2.TextPaginator;
import app.mobi.MobiToc;
import app.util.AndroidVersion;
import app.util.AppUtils;
import app.util.DebugLog;
import app.util.MimeTypes;
import app.util.PathUtils;

import android.a.c.f.m_2;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenbemex.AppImpl;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.provider.CloudService;
import com.fenbemex.provider.FileOperations;
import com.fenbemex.provider.FileSystemProvider;
import com.fenbemex.provider.HtmlExplorerFs;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.widgets.MiViewPager;
import com.fenbemex.widgets.MiWebView;

import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public final class BookPager extends MiViewPager {

	/**
	 * One table-of-contents row. For EPUB, href holds the TOC entry id and level holds the entry
	 * index, not its nesting depth, which goes into tab indentation instead. For Kindle-type
	 * books, href is the page's root path and level is the zero-based page number.
	 */
	public static final class ChapterItem implements Serializable {
		public CharSequence title;
		public CharSequence subtitle;
		public String href;
		public int level;

		ChapterItem(final CharSequence title, final CharSequence subtitle, final String href, final int level) {
			this.title = title;
			this.subtitle = subtitle;
			this.href = href;
			this.level = level;
		}
	};

	public static interface ErrorListener {
		public void onError(Throwable err);
	}

	public static interface LoadedListener {
		public void onLoaded();
	}

	public static interface PageChangedListener {
		/**
		 * page is the newly selected position and total is the adapter's page count at that
		 * moment.
		 */
		public void onPageChanged(int page, int total);
	}

	/**
	 * Builds one view per pager position, checking isEpub first, then isText, and otherwise
	 * producing a plain-text page.
	 */
	final class PageAdapter extends m_2 {
		/**
		 * Exposes the outer pager so TouchClickListener can reach touchListener.
		 */
		final BookPager pager = BookPager.this;
		private final ViewGroup.LayoutParams params;
		private final int backgroundColor;
		private final int textColor;

		PageAdapter() {
			params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			backgroundColor = Color.parseColor("#e6e6e6");
			textColor = Color.parseColor("#222222");
		}

		@Override
		public final int a() {
			if (isEpub) {
				return epubInfo.spine.size();
			} else if (isText) {
				return textBook.pageCount();
			} else {
				return textPages.pageCount;
			}
		}

		@Override
		public final boolean a(final View view, final Object object) {
			// The page object returned by the instantiate method is the view itself, so identity
			// is the match test.
			return view == object;
		}

		@Override
		public final void a(final ViewGroup container, final int position, final Object view) {
			if (isEpub || isText) {
				((ReaderPageView) view).clearWebView();
			}
			container.removeView((View) view);
		}

		@Override
		public final Object a(final ViewGroup container, final int position) {
			View view;
			if (isEpub) {
				view = new ReaderPageView(container.getContext());
				view.setTag("tag" + String.valueOf(position));
				final EpubParser.EpubResource item = epubInfo.spine.get(position);
				// With rawHrefs set, the spine path is passed unchanged; otherwise it is joined
				// onto the book's path.
				final String href = item.path;
				((ReaderPageView) view).load(BookPager.this, epubInfo, epubInfo.rawHrefs ? href : AppUtils.joinPath(epubInfo.book.path, href), item.file, touchListener);
			} else if (isText) {
				view = new ReaderPageView(container.getContext());
				// Text pages pass their position as a string together with a FileInfo for that
				// page's root path.
				view.setTag("tag" + String.valueOf(position));
				((ReaderPageView) view).load(BookPager.this, textBook, String.valueOf(position), FileInfo.fromPath(textBook, textBook.getRootPath(position), false), touchListener);
			} else {
				view = new FrameLayout(container.getContext());
				view.setLayoutParams(params);
				((FrameLayout) view).setBackgroundColor(backgroundColor);
				final TextView tv = new TextView(container.getContext());
				tv.setTag("tag" + String.valueOf(position));
				tv.setPadding(padding, padding, padding, padding);
				tv.setTextColor(textColor);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, textPages.fontSize);
				tv.setText(textPages.getPageText(position));
				// Taps on plain-text pages reach touchListener.onTouchStart through
				// TouchClickListener.
				tv.setOnClickListener(new TouchClickListener(this));
				((FrameLayout) view).addView(tv, params);
			}
			container.addView(view, params);
			return view;
		}
	}

	/**
	 * Applied to plain-text TextViews and, in EPUB mode only, to the pager itself.
	 */
	private final int padding = SizeUtils.size10;
	private TextPaginator textPages;
	EpubParser.EpubBook epubInfo;
	FileInfo book;
	HtmlExplorerFs textBook;
	/**
	 * Set by openBook. isText is computed only for non-EPUB books, and when both flags are false
	 * the TextPaginator mode is used.
	 */
	boolean isEpub;
	boolean isText;
	MiWebView.WebEventListener touchListener;
	PageChangedListener pageListener;
	/**
	 * Appended to while loading and returned directly by getChapterList, not copied.
	 */
	List<ChapterItem> chapters = new ArrayList<ChapterItem>();
	/** Pages jumped to through loadPage, the latest on top, for goBack2. */
	final Stack<Integer> history = new Stack<Integer>();

	public BookPager(final Context context) {
		super(context, null);
		super.setOffscreenPageLimit(1);
	}

	/**
	 * Returns null for an index at or beyond the page count, or when no attached view carries that
	 * tag.
	 */
	private View getPageView(final int index) {
		if (index < getPageCount()) {
			View view = findViewWithTag("tag" + String.valueOf(index));

			return view;
		}
		return null;
	}

	/**
	 * Re-paginates the file from offset 0 for the current screen size. It replaces textPages, so
	 * an existing adapter must be replaced to show the new layout, as onConfigurationChanged does.
	 */
	final boolean loadTextPages() throws IOException, ParserConfigurationException, SAXException {
		final Point size = AppImpl.getScreenSize();
		textPages = new TextPaginator(book.openStream(0L), size.x, size.y, SizeUtils.primaryTextSize);
		return true;
	}

	public final void loadPage(final int index, final String href) {
		// Pushes the page being left unless it is already on top, then pushes the target. Jumping
		// from page 2 to page 7 leaves [2, 7]; goBack2 then pops 7 and returns to 2.
		if (history.isEmpty() || history.peek() != getCurrentItem()) {
			history.push(getCurrentItem());
		}
		history.push(index);
		super.setCurrentItem(index, false);
		final View view = getPageView(index);
		if (view == null) {
			return;
		}
		final boolean isPageView = view instanceof ReaderPageView;
		// Plain-text pages count as loaded; a ReaderPageView reports its own loaded flag.
		boolean loaded = !isPageView || ((ReaderPageView) view).loaded;
		FileInfo fi = null;
		if (isEpub) {
			try {
				final String h = EpubParser.normalizePath(epubInfo.resolveHref(href));
				// If the resolved, normalized path differs in length from href, loaded is cleared
				// so the content is loaded again even on an already loaded page.
				loaded = loaded && href.length() == h.length();
				// A path missing from itemsByPath throws here and is only logged; fi stays null
				// and loadContent still runs if needed.
				fi = epubInfo.itemsByPath.get(h).file;
			} catch (final Throwable th) {
				DebugLog.logErrorTag("EPubView", "File info not found > " + href);
			}
		}
		if (!loaded && isPageView) {
			((ReaderPageView) view).loadContent(href, fi);
		}
	}

	public final void openBook(final FileInfo book, final int initPage, final LoadedListener listener, final ErrorListener errorListener) {
		this.book = book;
		// The match ignores case, so "EPUB" also selects EPUB mode.
		if ("epub".equalsIgnoreCase(this.book.extension)) {
			isEpub = true;
			super.setPadding(padding, padding, padding, padding);
		} else {
			isText = MimeTypes.isKindle(this.book.extension);
		}

		android.a.c.c.c_2.a(new android.a.c.c.a_2() {

			// Last TOC index that received a number prefix; consecutive entries sharing an index
			// are numbered once.
			private int lastLevel = -1;

			// Adds one chapter per page, titled with the localized page number and a name. Past
			// the end of the MOBI titles list the name is the page number itself, so page index 4
			// with three titles gives "5. 5"; with no toc the name is "-".
			private void addPageChapters(final int pageCount) {
				String chapterName;
				for (int i = 0; i < pageCount; i++) {
					if (textBook.toc != null) {
						final MobiToc toc = textBook.toc;
						chapterName = i >= toc.titles.size() ? "" + (i + 1) : toc.titles.get(i);
					} else {
						chapterName = "-";
					}
					chapters.add(new ChapterItem(ResourceHelper.localizeDigits((i + 1) + ". ") + chapterName, null, textBook.getRootPath(i), i));
				}
			}

			// Walks the TOC depth-first, adding each entry before its children. Each level adds
			// two tabs to the indentation. At level 2, index 4 and description "x", the result is
			// title "\t\t\t\t5. Name" and subtitle "\t\t\t\tx". A repeated index gets no
			// indentation or number, and no description gives a null subtitle.
			private void addTocEntries(final List<EpubParser.TocEntry> toc, final int level) {
				for (final EpubParser.TocEntry toc1 : toc) {
					String title = "";
					String subtitle = "";
					for (int i = 0; i < level; i++) {
						subtitle += "\t\t";
					}
					if (lastLevel != toc1.index) {
						title = subtitle + ResourceHelper.formatNumber((toc1.index + 1)) + ". ";
						lastLevel = toc1.index;
					}
					title += toc1.title;
					if (!TextUtils.isEmpty(toc1.description)) {
						subtitle += toc1.description;
					} else {
						subtitle = null;
					}
					chapters.add(new ChapterItem(title, subtitle, toc1.id, toc1.index));
					if (toc1.children != null) {
						addTocEntries(toc1.children, level + 1);
					}
				}
			}

			// Any Throwable is logged and turned into false, so failures reach the caller only
			// through errorListener.
			private Boolean loadBook() {
				try {
					if (isEpub) {
						// Below SDK 19 the EPUB is copied into the temp epub folder and book is
						// repointed at the copy; if copying fails, the original path is parsed.
						if (!AndroidVersion.atLeastSdk19()) {
							// copy the book to a local temp path first
							final String localPath = AppUtils.joinPath(AppUtils.getTempPath(), "epub/" + BookPager.this.book.getName());
							if (FileOperations.copyFileWithListener(BookPager.this.book.path, localPath, null)) {
								BookPager.this.book = FileSystemProvider.getFileInfo2(localPath);
							}
						}

						epubInfo = EpubParser.parse(BookPager.this.book, 0);
						if (epubInfo != null && epubInfo.toc != null) {
							addTocEntries(epubInfo.toc, 0);
						}
						// A null parse result fails the load; a book without a TOC still loads,
						// just without chapters.
						return epubInfo != null;
					} else if (isText) {
						textBook = new HtmlExplorerFs(BookPager.this.book);
						textBook.load(BookPager.this.book.path, (CloudService.ItemFilter) null);
						if (textBook != null) {
							addPageChapters(textBook.pageCount());
						}
						return textBook != null;
					} else {
						return loadTextPages();
					}
				} catch (final Throwable th) {
					DebugLog.logErrorTag("EPubView", PathUtils.describeError(th));
					return false;
				}
			}

			@Override
			public final Object a(final Object[] params) {
				return loadBook();
			}

			@Override
			public final void a(final Object loaded) {
				if ((Boolean) loaded) {
					BookPager.this.setOnPageChangeListener(new MiViewPager.SimplePageChangeListener() {
						@Override
						public final void onPageSelected(final int position) {
							// pageListener is read at each selection, so it may be set or replaced
							// after openBook.
							if (pageListener != null) {
								pageListener.onPageChanged(position, BookPager.this.getPageCount());
							}
						}
					});
					BookPager.this.setAdapter(new PageAdapter());
					BookPager.this.setCurrentItem(initPage, false);
					if (listener != null) {
						BookPager.this.getPageCount();
						listener.onLoaded();
					}
				} else {
					if (errorListener != null) {
						errorListener.onError(new Exception("error!"));
					}
				}
			}

		}, new Object[0][]);
	}

	/**
	 * Tries three things in order: web-view back navigation inside the current page, then popping
	 * history and showing the new top, then jumping to page 0. Returns false when none applies,
	 * and always returns false in plain-text mode.
	 */
	public final boolean goBack2() {
		if (!isEpub && !isText) {
			return false;
		}
		final View pv = getPageView(getCurrentItem());
		if (pv != null && pv instanceof ReaderPageView && ((ReaderPageView) pv).webView != null && ((ReaderPageView) pv).webView.canGoBack()) {
			((ReaderPageView) pv).getWebView().goBack();
			return true;
		} else if (history.size() > 1) {
			if (history.size() > 1) {
				history.pop();
				// setCurrentItem does not push onto history; only loadPage does. So after [2, 7]
				// one back leaves [2], and the next back falls through to page 0.
				setCurrentItem(history.lastElement().intValue(), false);
			} else if (getCurrentItem() > 0) {
				setCurrentItem(0, false);
			}
			return true;
		} else if (getCurrentItem() > 0) {
			setCurrentItem(0);
			return true;
		}
		return false;
	}

	public final void releasePages() {
		if (isEpub || isText) {
			// In these two modes PageAdapter creates only ReaderPageView children, which makes the
			// cast hold.
			for (int i = 0; i < getChildCount(); i++) {
				final ReaderPageView epv = (ReaderPageView) getChildAt(i);
				epv.clearWebView();
			}
		}
	}

	public final List<ChapterItem> getChapterList() {
		return chapters;
	}

	public final int getPageCount() {
		// Stays 0 until openBook succeeds, since the adapter is set only on that path.
		return getAdapter() != null ? getAdapter().a() : 0;
	}

	public final int getScrollPos() {
		final View view = getPageView(getCurrentItem());
		if (view == null) {
			return 0;
		}
		return view instanceof ReaderPageView ? ((ReaderPageView) view).getWebView().getScrollY() : view.getScrollY();
	}

	@Override
	protected final void onConfigurationChanged(final Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		try {
			this.loadTextPages();
			if (getAdapter() != null) {
				final int i = this.getCurrentItem();
				this.setAdapter(new PageAdapter());
				this.setCurrentItem(i, false);
			}
		} catch (final Throwable th) {
		}
	}

	public final void setOnTouchedListener(final MiWebView.WebEventListener listener) {
		this.touchListener = listener;
	}

	public final void setPageChangedListener(final PageChangedListener listener) {
		this.pageListener = listener;
	}

	public final void setScrollPos(final int scrollPos) {
		// Mirrors getScrollPos: a ReaderPageView scrolls its web view, while a plain-text page
		// scrolls the tagged TextView.
		final View view = getPageView(getCurrentItem());
		if (view == null) {
			return;
		}
		if (view instanceof ReaderPageView) {
			((ReaderPageView) view).getWebView().scrollTo(0, scrollPos);

		} else {
			view.scrollTo(0, scrollPos);
		}
	}
}
