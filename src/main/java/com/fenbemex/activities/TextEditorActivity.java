/*
 * Hosts a multi-page text editor: each opened document gets its own scroll page holding a
 * MiEditor, and the editor field points at the selected page's editor. Files are read through a
 * TextReader in portions whose size comes from the CPU count and the settings. loadPortion fills
 * the editor's builder, postContent hands a snapshot of it to UpdateHandler on the main looper,
 * and that handler sets the text, restores the caret and schedules restyling. Highlighting,
 * searching and status updates are debounced through WorkHandler message codes, and highlighting
 * and searching run on interruptible WorkerThreads. Saving streams the unedited file text before
 * and after the loaded portion around the edited text into a temporary file, which then replaces
 * the original or is returned as a copy.
 */
package com.fenbemex.activities;

import app.util.AndroidVersion;
import app.util.AppUtils;
import app.util.Annotations;
import app.util.ClickableTextMovement;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.IntentUtils;
import app.util.PathUtils;
import app.util.PrintUtils;
import app.util.SpanTouchMovement;
import app.util.UriUtils;
import app.util.ViewTinter;
import app.util.WorkerThread;
import app.util.XmlUtils;

import android.a.c.f.m_2;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Editable;
import android.text.Layout;
import android.text.Spannable;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextUtils;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.CharacterStyle;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenbemex.AppImpl;
import com.fenbemex.MediaNotifier;
import com.fenbemex.NavigationHub;
import com.fenbemex.ProgressDialogHelper;
import com.fenbemex.adapter.MenuItemAdapter;
import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.BrowseDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.dialog.ListDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileinfo.StreamChunker;
import com.fenbemex.fileio.ChunkedStream;
import com.fenbemex.fileio.TextReader;
import com.fenbemex.provider.ArchiveResolver;
import com.fenbemex.provider.CloudService;
import com.fenbemex.provider.ContentUriFileSystem;
import com.fenbemex.provider.FileSystemProvider;
import com.fenbemex.provider.UriFiles;
import com.fenbemex.resources.IntentHelper;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.RootHelper;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.Storages;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;
import com.fenbemex.widgets.MiEditor;
import com.fenbemex.widgets.MiScrollView;
import com.fenbemex.widgets.MiSeekBar;
import com.fenbemex.widgets.MiSpinner;
import com.fenbemex.widgets.MiViewPager;

import app.charset.CharsetInfo;
import app.charset.Charsets;

import lombok.SneakyThrows;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextEditorActivity extends FenbemexActivity {
	/**
	 * Holds the find or replace dialog while it is open; showFindDialog and showReplaceDialog
	 * assign it before showing it.
	 */
	AlertDialog dialog;
	/**
	 * Starting position of the go-to dialog's seek bar, as a percentage of the file's total chars
	 * or lines, set by showGoToDialog.
	 */
	int gotoPercent;
	ImageView portionPrevButton, portionNextButton;
	/**
	 * Container of the portion seek bar; initEditor shows it only for files too large to load in
	 * one piece.
	 */
	private ViewGroup seekBarContainer;
	/**
	 * Range 0 to 100, moved by updateProgress to the reader position as a percentage of the
	 * document size.
	 */
	private MiSeekBar portionSeekBar;
	TextView loadedPercentView, titleView, statusView;
	ImageView saveButton;
	private ImageView undoButton, redoButton, overflowButton;
	/**
	 * Theme colours cached by highlight on its first pass; a zero syntaxKeyword is taken to mean
	 * they are not loaded yet.
	 */
	private int textLink, syntaxKeyword, syntaxComment, syntaxString, syntaxSymbol, syntaxAttr, syntaxAttrValue;
	/**
	 * Background threads for portion loading, searching and highlighting; each stop method
	 * interrupts the running one, and a new thread then replaces the field.
	 */
	private WorkerThread loadWorker, searchWorker, highlightWorker;
	private MiViewPager pager;
	/**
	 * Activity-wide flags read from the stored text editor properties whenever openEditor creates
	 * a page, and written back together by saveSettings; searchPending is set by loadIntent and
	 * used once by UpdateHandler.
	 */
	private boolean searchPending, fullscreen, showChars, noKeyboard, autoComplete, spellCheck, autoIndent;
	private String savedOffsets, highlightName;

	/**
	 * Editor of the selected page; selectPage reassigns it, and the click, key and menu handlers
	 * act on it rather than on the page that raised the event.
	 */
	MiEditor editor;
	long openId;
	/**
	 * Mirrors the last value given to setEditorEnabled.
	 */
	boolean loading, editorEnabled;
	/**
	 * Cached counts for the selected page; selectPage clears it and computeStats fills it on
	 * demand.
	 */
	TextEditorActivity.EditorStats stats = null;

	@Override
	public final void onIntentReceived(String action, Intent result) {
	}

	/**
	 * State of one search: the compiled pattern plus the start offset and length of every match,
	 * kept in two parallel lists read at the same index. removeCurrent, selectCurrentMatch and
	 * replaceCurrent all rely on both lists having the same size.
	 */
	public final class SearchState {
		String searchText, replacement;
		boolean replaceAll, hasReplacement;
		int flags, index = 0;
		Pattern pattern;
		List<Integer> matches = new LinkedList<>();
		List<Integer> lengths = new LinkedList<>();

		/**
		 * replaceAll is kept only when a non-empty replacement was given, so an empty replace
		 * field turns a replace into a plain search.
		 */
		SearchState(String text, int flags, boolean replaceAll, String replacement) {
			searchText = text;
			this.flags = flags;
			this.replacement = replacement;
			hasReplacement = !TextUtils.isEmpty(replacement);
			this.replaceAll = hasReplacement && replaceAll;
		}

		// Shows a "not found" toast when there are no matches
		final boolean notFound() {
			// Cancels any toast still showing first, so repeated presses on an empty result do not
			// queue toasts one after another.
			if (matches.size() == 0) {
				AppUtils.cancelToast();
				AppUtils.showToast(TextEditorActivity.this, Integer.valueOf(R.string.not_found), 0);
				return true;
			}
			return false;
		}

		/**
		 * -1 stands for no match; selectCurrentMatch checks for it before selecting anything.
		 */
		final int currentMatch() {
			return matches.size() > 0 ? matches.get(index) : -1;
		}

		final int count() {
			return matches.size();
		}

		/**
		 * Runs after the current match was replaced in the text: drops it and shifts every later
		 * start by the length change. Example: replacing a 5-char match with "ab" moves each later
		 * match 3 chars left. Needs a non-null replacement.
		 */
		final void removeCurrent() {
			matches.remove(index);
			int matchLength = lengths.remove(index);
			for (int i = index; i < matches.size(); i++) {
				matches.set(i, matches.get(i) + replacement.length() - matchLength);
			}
			// Steps back one so that the next findNext call, which adds one, lands on the match
			// that followed the removed one; from index 0 this gives -1, which findNext turns into
			// 0.
			index--;
		}

		/**
		 * Empties both lists but leaves index as it is; findMatches resets it afterwards.
		 */
		final void clear() {
			matches.clear();
			lengths.clear();
		}
	}

	/**
	 * Totals copied from a TextReader's counters by computeStats and shown by the details dialog;
	 * lineCount is one more than the reader's count.
	 */
	final class EditorStats {
		public long totalChars;
		public int lineCount;
		int letterCount;
		public int wordCount, whitespaceCount;

		private EditorStats() {
		}
	}

	/**
	 * Wraps the text given to regex matching so a highlight thread can be stopped in the middle of
	 * a long match. Every charAt checks the thread's interrupt status and throws, which unwinds
	 * out of Matcher.find into highlight's catch block. subSequence wraps again so nested matching
	 * stays interruptible.
	 */
	final class InterruptibleChars implements CharSequence {
		CharSequence source;

		InterruptibleChars(CharSequence text) {
			source = text;
		}

		@Override
		public final char charAt(int index) {
			// Thread.interrupted clears the flag it reads, so after this throw a later
			// isInterrupted check no longer sees the interrupt; the exception alone ends the pass.
			if (Thread.interrupted()) {
				throw new RuntimeException(new InterruptedException());
			}
			return source.charAt(index);
		}

		@Override
		public final int length() {
			return source.length();
		}

		@Override
		public final CharSequence subSequence(int start, int end) {
			return new InterruptibleChars(source.subSequence(start, end));
		}

		@Override
		public final String toString() {
			return source.toString();
		}
	}

	/**
	 * Clickable span that highlight puts on hyperlink matches when the input mode is not 0; a
	 * click opens the spanned text as a URL.
	 */
	final class LinkSpan extends SpanTouchMovement.PressableSpan {

		public LinkSpan(int normal, int pressed, int highlight) {
			super(normal, pressed, highlight);
		}

		@Override
		public final void onClick(View view) {
			TextView textView = (TextView) view;
			try {
				final Spanned text = (Spanned) textView.getText();
				final int start = text.getSpanStart(this);
				final int end = text.getSpanEnd(this);
				// A span that has already been removed reports -1 for its start and end, so this
				// check skips stale spans.
				if (start >= 0 && end > start) {
					String message = text.subSequence(start, end).toString();
					if (!message.contains("://")) {
						message = "http://" + message;
					}

					IntentUtils.startActivity(TextEditorActivity.this, new Intent(Intent.ACTION_VIEW, UriUtils.parse(message)));
				}
			} catch (final Throwable e) {
				DebugLog.logErrorFormat("TextEditorActivity", "CLICK_SPAN", PathUtils.getRootMessage(e));
				AppUtils.showToast(TextEditorActivity.this, Integer.valueOf(R.string.not_supported));
			}
			// Redraws the view so the span's pressed colours are cleared after the click.
			textView.postInvalidate();
		}
	}

	/**
	 * Main-looper handler for debounced editor work. sendDelayedMessage removes a waiting message
	 * with the same code before posting a new one, so a burst of edits leads to one run.
	 */
	final Handler workHandler = new WorkHandler();

	final class WorkHandler extends Handler {
		WorkHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public final void handleMessage(Message message) {
			// Every message carries the editor it targets in obj, so work queued for one page
			// still applies to that page after a switch.
			MiEditor editor = (MiEditor) message.obj;
			switch (message.what) {
			// Code 100 restyles the text and starts a background highlight of only the visible
			// lines, plus one line above and one below.
			case 100: {
				// The NONE marker means highlighting is switched off for this editor.
				if (editor.messages == Annotations.Marker.NONE)
					break;
				// The AUTO marker picks the rule set from the file name; otherwise the editor's
				// chosen rule list is used.
				List<String> messages = editor.messages == Annotations.Marker.AUTO ? Annotations.forFile(editor.document.getName()) : editor.messages;
				// Interrupts an older highlight pass before the new one starts, so two passes are
				// not adding spans to the same text at once.
				TextEditorActivity.this.stopHighlighting();
				Editable editable = editor.getText();
				// updatingSpans stays true until the highlight thread's final post clears it; the
				// early exits below clear it themselves.
				editor.updatingSpans = true;
				editor.restyle(editable);
				if (editable.length() != 0 && editor.getLayout() != null) {
					// Converts the scroll view's vertical range into the first and last layout
					// lines on screen.
					int visibleFirstLine = editor.getLayout().getLineForVertical(editor.getScrollView().getScrollY());
					int visibleLastLine = editor.getLayout().getLineForVertical(editor.getScrollView().getScrollY() + editor.getScrollView().getHeight());
					int start = Math.max(0, visibleFirstLine - 1);
					int lastLine = Math.min(editor.getLineCount() - 1, visibleLastLine + 1);
					int end = Math.min(editable.length(), editor.getLayout().getLineEnd(lastLine));
					start = Math.max(0, Math.min(end, editor.getLayout().getLineStart(start)));
					// An empty or inverted range, such as when no layout line is visible, starts
					// no thread.
					if (start < 0 || end <= start) {
						editor.updatingSpans = false;
						break;
					}
					TextEditorActivity.this.highlightWorker = new WorkerThread(
							new HighlightRunnable(TextEditorActivity.this, messages, editor, editable, start, end));
					TextEditorActivity.this.highlightWorker.start();
					break;
				}
				editor.updatingSpans = false;
				break;
			}
			// Code 200 re-runs the search over the whole current text from the caret, keeping the
			// match list in step with edits made in search mode.
			case 200:
				if (editor.search != null) {
					TextEditorActivity.findMatches(editor, editor.getText(), editor.getSelectionStart());
					TextEditorActivity.this.updateSearchTitle(editor);
				}
				break;
			// Code 300 is the deferred redraw that refreshText uses on devices with fewer than
			// four cores.
			case 300:
				invalidateText(editor, false);
				break;
			// Code 400 is the debounced status bar refresh queued by scheduleStatusUpdate.
			case 400:
				TextEditorActivity.this.updateStatusBar(editor, editor.getSelectionStart(), editor.getSelectionEnd());
				break;

			default:
				break;
			}
		}
	}

	private final SeekBar.OnSeekBarChangeListener seekListener = new TextEditorActivity$4(this);

	/*
	 * MENU
	 */
	private View.OnClickListener clickListener = v -> {
			// One listener serves every toolbar button and acts on the selected page's editor. In
			// search mode undo, redo and toggle act as previous, next and cancel.
			final MiEditor editor = TextEditorActivity.this.editor;

			switch (v.getId()) {
			// Builds a popup that lists every open page by its hint. Each row's icon closes that
			// page, and asks to save first when the page has undo history.
			case R.id.navigation: {
				final List<ListItem> pages = new ArrayList<>();
				for (final MiScrollView page : TextEditorActivity.this.getPageAdapter().pages) {
					MiEditor pageEditor = (MiEditor) page.tag;
					pages.add(new ListItem(page.getId(), null, pageEditor.hint, new Object[] { page }));
				}

				final MenuItemAdapter<ListItem> adapter = new MenuItemAdapter<>(TextEditorActivity.this, pages, 0, 0);
				adapter.setIconDrawable(view -> {
					// The icon view's tag carries the row position as text, which is parsed back
					// here to find the page.
					final ListItem item = (ListItem) adapter.getItem(Integer.parseInt(view.getTag().toString()));
					if (item != null) {
						final MiEditor itemEditor = (MiEditor) ((MiScrollView) item.getData(0)).tag;
						if (itemEditor.canUndo()) {
							TextEditorActivity.this.confirmSave(itemEditor, true, 0L, 0);
						} else {
							TextEditorActivity.this.closePage(itemEditor.getScrollView());
						}
						// The popup is dismissed only when the row was found.
						helper.popup.dismiss();
					}
				}, Theme.getDrawable(R.drawable.icon_cancel, false), R.string.remove);
				helper.setOnItemClickListener(new PageItemClickListener(TextEditorActivity.this));
				helper.setAdapter(adapter, 0);
				helper.show(v);
				break;
			}
			case R.id.overflow:
				showOverflowMenu(editor);
				break;
			// Both portion buttons go through moveSeekPage, which ignores presses while the button
			// is disabled.
			case R.id.portion_next:
				moveSeekPage(TextEditorActivity.this, editor, true);
				break;
			case R.id.portion_prev:
				moveSeekPage(TextEditorActivity.this, editor, false);
				break;
			case R.id.redo:
				if (editor.search != null) {
					TextEditorActivity.this.findNext(editor);
				} else {
					editor.redo();
				}
				break;
			// A document with changed set goes to Save As. Otherwise save either replaces the
			// current match in search mode or writes back to the same file when there is undo
			// history.
			case R.id.save:
				if (editor.changed)
					showSaveAsDialog(editor, false);
				else
					TextEditorActivity.this.save(editor);

				break;
			// Cancels the search, or closes the page, asking to save first when there are undoable
			// edits.
			case R.id.toggle:
				if (editor.search != null)
					new CancelClickListener(TextEditorActivity.this, editor).onClick(v);
				else {
					if (editor.canUndo()) {
						AppUtils.hideKeyboard(TextEditorActivity.this);
						TextEditorActivity.this.confirmSave(editor, true, 0L, 0);
					} else {
						AppUtils.hideKeyboard(TextEditorActivity.this);
						TextEditorActivity.this.closePage(editor.getScrollView());
					}
				}
				break;
			case R.id.undo:
				if (editor.search != null) {
					undoSearchStep(TextEditorActivity.this, editor);
				} else {
					editor.undo();
				}
			default:
				break;
			}
	};
	/**
	 * Handles rows of the overflow popup by item id and then dismisses the popup, whichever row
	 * was chosen.
	 */
	private final AdapterView.OnItemClickListener menuItemListener = (adapterView, view, position, id) -> {
			ListItem item = (ListItem) adapterView.getAdapter().getItem(position);
			final MiEditor editor = TextEditorActivity.this.editor;
			switch (item.id) {
			case R.id.go_to:
				TextEditorActivity.this.showGoToDialog(editor);
				break;
			case R.id.highlight_as:
				showHighlightDialog(TextEditorActivity.this, editor);
				break;
			case R.id.menu_add_to:
				showAddToShortcut(TextEditorActivity.this);
				break;
			case R.id.menu_details:
				showDetailsDialog(TextEditorActivity.this, editor);
				break;
			case R.id.menu_find:
				TextEditorActivity.this.showFindDialog(editor);
				break;
			case R.id.menu_fullscreen:
				// Hides the toolbar; the Back key in onKeyDown shows it again before doing
				// anything else.
				rootView.setVisibility(View.GONE);
				break;
			case R.id.menu_print:
				TextEditorActivity.print(editor);
				break;
			case R.id.menu_replace:
				TextEditorActivity.this.showReplaceDialog(editor);
				break;
			case R.id.menu_save_as:
				TextEditorActivity.this.showSaveAsDialog(editor, false);
				break;
			case R.id.menu_share:
				shareEditorFile(TextEditorActivity.this, editor);
				break;
			case R.id.menu_text_charset:
				showCharsetDialog(TextEditorActivity.this, editor);
				break;
			case R.id.toggle_line_numbers:
				// Toggles the line number gutter, refreshes padding for the new gutter width and
				// stores the setting.
				editor.showLineNumbers = !editor.showLineNumbers;
				editor.updatePadding();
				TextEditorActivity.this.saveSettings(editor, (String) null);
				editor.invalidate();
				break;
			case R.id.toggle_wrap:
				// rightPadding holds the wrap setting; the cached line starts are dropped because
				// wrapping changes them, and the layout is rebuilt with new layout params.
				editor.rightPadding = !editor.rightPadding;
				editor.lineStarts = null;
				TextEditorActivity.this.saveSettings(editor, (String) null);
				TextEditorActivity.resetLayout(editor, true);
				break;
			case R.id.execute:
				NavigationHub.execute(editor.document.path);
				break;
			case R.id.font_size:
				TextEditorActivity.showFontSizeDialog(TextEditorActivity.this);
				break;
			default:
				break;
			}
			TextEditorActivity.this.helper.popup.dismiss();
	};

	/**
	 * Creates the adapter on first use, so callers can use the page list before any page exists.
	 */
	final PageAdapter getPageAdapter() {
		if (pager.getAdapter() == null)
			pager.setAdapter(new PageAdapter());
		return (PageAdapter) pager.getAdapter();
	}

	/**
	 * Returns the editor for a document, reusing an open page whose id matches, or inflating and
	 * wiring up a new page. New pages load the stored settings, get their listeners, join the
	 * adapter and are bound to the document and initialised. In both cases the page is selected
	 * and a load is started.
	 */
	final MiEditor openEditor(FileInfo document, Intent intent) {
		// The page id comes from the document's hash key, so two documents with the same key share
		// one page.
		int id = Math.abs(document.hashKey);
		MiScrollView scrollPage = null;

		for (MiScrollView page : getPageAdapter().pages) {
			if (page.getId() == id) {
				scrollPage = page;
				break;
			}
		}

		MiEditor editor;
		if (scrollPage == null) {
			scrollPage = (MiScrollView) getLayoutInflater().inflate(R.layout.editor_text, null);
			scrollPage.setId(id);
			scrollPage.setFillViewport(true);
			scrollPage.setDrawShadow(true);
			scrollPage.tag = scrollPage.findViewById(R.id.editor);
			final MiEditor pageEditor = (MiEditor) scrollPage.tag;
			pageEditor.setScrollView(scrollPage);
			// Only inputMode and the text size are set on the page editor; the flags below are
			// activity-wide and reloaded each time a page is created.
			pageEditor.inputMode = CommonUtils.parseInt(getSetting("editor_mode", "0"));
			this.showChars = Boolean.parseBoolean(getSetting("chars_view", "true"));
			this.fullscreen = Boolean.parseBoolean(getSetting("fullscreen", "false"));
			this.spellCheck = Boolean.parseBoolean(getSetting("spell_check", "false"));
			this.autoComplete = Boolean.parseBoolean(getSetting("auto_complete", "false"));
			this.noKeyboard = Boolean.parseBoolean(getSetting("no_keyboard", "false"));
			this.savedOffsets = getSetting("saved_offs", "");
			this.autoIndent = Boolean.parseBoolean(getSetting("auto_indent", "true"));
			this.highlightName = getSetting("highlight", "");
			pageEditor.setTextSize(TypedValue.COMPLEX_UNIT_PX,
					CommonUtils.parseInt(getSetting("fontsize", String.valueOf(SizeUtils.defaultFontSize))));

			pageEditor.setOnTouchListener(new EditorTouchListener(this, pageEditor));

			pageEditor.changeListener = new EditorChangeCallback(this, pageEditor);
			pageEditor.selectionListener = () -> scheduleStatusUpdate(pageEditor);

			pageEditor.setOnZoomListener(new EditorCallbackHolder(this, pageEditor));

			pageEditor.setOnPreDrawListener(new PendingEditorUpdate(this, pageEditor));
			pageEditor.setOnFocusChangeListener(new EditorFocusListener2(this));
			// A new page starts disabled; UpdateHandler enables it once the first text is set and
			// loading is not paused.
			setEditorEnabled(pageEditor, false);

			Drawable tracker = Theme.getDrawable(R.drawable.scroll_thumb_editor, false);
			Drawable knob = Theme.getPressedDrawable(tracker);

			if (scrollPage.thumbController != null) {
				scrollPage.thumbController.setThumbs(tracker, knob);
			}

			scrollPage.setPadding(0, 0, 0, 0);
			scrollPage.setOnScrollChanged(new EditorScrollListener(this, pageEditor));

			// Records the page count before the new page is added.
			pager.pendingCount = getPageAdapter().a();

			PageAdapter adapter = this.getPageAdapter();
			adapter.pages.add(scrollPage);
			adapter.d();

			// Binding must come before initEditor, which reads editor.document to detect the
			// charset and to compare its size with the whole-file limit.
			bindDocument(pageEditor, document, intent);

			editor = (MiEditor) scrollPage.tag;
			editor.intent = intent;

			initEditor(editor);
		} else {
			editor = (MiEditor) scrollPage.tag;
			editor.intent = intent;
		}

		// With force false, an already selected page is not switched again, so its reader is not
		// reopened.
		selectPage(scrollPage, false);

		loadPortion(editor, 2, true);

		return editor;
	}

	/**
	 * Disables the pressed portion button and runs ScrollButtonEnabler 50 ms later; a press while
	 * the button is still disabled does nothing, so quick repeated taps do not start overlapping
	 * moves.
	 */
	static void moveSeekPage(TextEditorActivity activity, MiEditor currentPage, boolean next) {
		if ((next && activity.portionNextButton.isEnabled())
				|| (!next && activity.portionPrevButton.isEnabled())) {

			ImageView targetView = next ? activity.portionNextButton : activity.portionPrevButton;
			targetView.setEnabled(false);
			activity.workHandler.postDelayed(new ScrollButtonEnabler(activity, next, currentPage), 50L);
		}
	}

	/**
	 * Pager adapter over the list of open pages. pageScale is how many pages share the screen
	 * width: 2 on tablets with more than one page, otherwise 1.
	 */
	final class PageAdapter extends m_2 {
		final List<MiScrollView> pages;
		int selectedIndex;
		private int pageScale;

		private PageAdapter() {
			selectedIndex = -1;
			pages = new ArrayList<>();
			// The list is still empty here, so pageScale starts at 1 until refreshScale recomputes
			// it.
			pageScale = computeOffscreenCount();
		}

		private int computeOffscreenCount() {
			if (AppImpl.isTablet && a() > 1)
				return 2;
			return 1;
		}

		@Override
		public final int a() {
			return pages.size();
		}

		public final int indexOf(MiScrollView item) {
			return pages.indexOf(item);
		}

		final MiScrollView pageAt(int index) {
			if (index >= 0 && index < a())
				return pages.get(index);
			return null;
		}

		@Override
		public final Object a(ViewGroup container, int position) {
			MiScrollView page = pageAt(position);
			if (page.getLayoutParams() != null)
				((MiViewPager.LayoutParams) page.getLayoutParams()).widthFactor = 1.0F / pageScale;
			container.addView(page);
			return page;
		}

		@Override
		public final void a(ViewGroup container, int position, Object object) {
			container.removeView((FrameLayout) object);
		}

		@Override
		public final boolean a(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public final int c() {
			return -2;
		}

		@Override
		public final float e() {
			return 1.0F / pageScale;
		}

		/**
		 * Called on configuration changes; only a changed value calls d().
		 */
		final void refreshScale() {
			int newVal = computeOffscreenCount();
			if (newVal != pageScale) {
				pageScale = newVal;
				d();
			}
		}
	}

	@Override
	public final void finishActivity() {
		super.finishActivity();
	}

	/**
	 * Closes the current reader, interrupts any running load, blocks touches on the window and
	 * starts TextIndexTask on a new worker. searchPending makes UpdateHandler run the intent's
	 * search once the text has arrived.
	 */
	void loadIntent(Intent intent) {
		this.searchPending = true;
		TextEditorActivity.closeReader(this.editor);
		stopLoading();
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
				WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
		this.loadWorker = new WorkerThread(new TextIndexTask(this, intent));
		this.loadWorker.start();
	}

	// Returns the widest line and the text height below the first baseline
	private static Point measureText(TextView textView, String text) {
		// Lays the text out at the editor's inner width with no extra line spacing; loadPortion
		// stores the result as cursorPoint, which UpdateHandler uses as a scroll target in modes 1
		// and 3.
		Layout tmp = new StaticLayout(text, textView.getPaint(), textView.getWidth()
				- textView.getPaddingLeft() - textView.getPaddingRight(), Layout.Alignment.ALIGN_NORMAL, 1.0F,
				0.0F, false);
		int lineCount = tmp.getLineCount();
		int width = 0;

		for (int i = 0; i < lineCount; i++) {
			width = Math.max(width, (int) tmp.getLineWidth(i));
		}

		// The height leaves out the bottom padding, the first line's baseline offset and
		// SizeUtils.textPadding.
		return new Point(width, tmp.getHeight() - tmp.getBottomPadding() - tmp.getLineBaseline(0)
				- SizeUtils.textPadding);
	}

	/**
	 * Shows line, column, absolute char position, selection length and selected line count, and
	 * the charset's display name, in the status bar.
	 */
	private void updateStatusBar(MiEditor editor, int start, int end) {
		if (editor != null && start >= 0) {
			editor.updateSelectionStyle(start, end);
			// While a reader is open, lineOffset, the number of lines before the loaded portion,
			// is added so the line number counts from the start of the file.
			if (editor.fileEntry != null)
				editor.selectionInfo.line += editor.lineOffset;
			// timestamp minus lastScrollX is the file offset of the first loaded char. Example:
			// 30000 chars read, 10000 shown and the caret at 5 gives Ch 20006.
			this.statusView.setText(new StringBuilder("  Ln:")
					.append(ResourceHelper.formatNumber(editor.selectionInfo.line + 1)).append("  Col:")
					.append(ResourceHelper.formatNumber(editor.selectionInfo.column + 1)).append("  Ch:")
					.append(ResourceHelper.formatNumberLong(start + (editor.timestamp - editor.lastScrollX) + 1L))
					.append("  Sel:")
					.append(ResourceHelper.formatNumber(end - start))
					.append("|")
					.append(ResourceHelper.formatNumber(start != end ? editor.selectionInfo.selectedLines : 0))
					.append("   ").append(CharsetInfo.findByName(editor.charset.name()).displayName).toString());
			editor.invalidate();
		}
	}

	/**
	 * Prepares a freshly bound editor: picks the charset, decides whether the file is loaded
	 * whole, sizes the read buffer and clears the text.
	 */
	final void initEditor(MiEditor editor) {
		editor.keepScroll = false;

		String encoding = getSetting("encoding", (String) null);
		// An empty stored encoding means detect it from the stream. newFile records that, so
		// saveSettings stores an empty name and the charset dialog shows no selection.
		if (TextUtils.isEmpty(encoding)) {
			editor.newFile = true;
			editor.charset = Charsets.detectStreamCharset(editor.document.openStream(0L), Charsets.defaultCharset);
			DebugLog.logInfoTag("TextEditorActivity", new StringBuilder("Auto charset > ")
					.append(editor.charset.name()).toString());
		} else {
			editor.newFile = false;
			editor.charset = Charsets.charsetForNameOrDefault(encoding, Charsets.defaultCharset);
			DebugLog.logInfoTag("TextEditorActivity", new StringBuilder("Selected charset > ")
					.append(editor.charset.name()).toString());
		}

		// The base chunk grows with the core count: 16 * 1024 at 8 or more cores, 12 * 1024 at 4
		// or more, 8 * 1024 at 2 or more, otherwise 4 * 1024.
		int size = 1024 * (CommonUtils.cpuCount >= 8 ? 16 : CommonUtils.cpuCount >= 4 ? 12
				: CommonUtils.cpuCount >= 2 ? 8 : 4);
		// tabSize holds the full_view_size setting; a document up to the larger of that setting
		// and eight base chunks is loaded whole.
		editor.tabSize = CommonUtils.parseInt(getSetting("full_view_size", "0"));
		size = Math.max(editor.tabSize, size * 8);
		// With the setting at 0 the whole-file limit is fixed at 256 * 1024 on SDK 21 and newer,
		// 128 * 1024 on older versions.
		if (editor.tabSize == 0) {
			size = AndroidVersion.atLeastSdk21() ? 256 * 1024 : 128 * 1024;
		}

		// highlighting is true when the document fits under the limit: it is then loaded whole
		// with a buffer of its exact size, otherwise it is paged through the portion seek bar with
		// an eighth of the limit. Example: limit 262144 gives a 100000 file a 100000 buffer and a
		// larger file a 32768 buffer.
		editor.highlighting = editor.document.extraSize <= size;
		if (editor.highlighting) {
			if (editor.document.extraSize > 0L) {
				size = (int) editor.document.extraSize;
			}
		} else {
			size /= 8;
		}

		editor.charBuffer = new char[size];
		// Three times the buffer length; passed to every TextReader seek.
		editor.encodingId = editor.charBuffer.length * 3;
		this.seekBarContainer.setVisibility(!editor.highlighting ? View.VISIBLE : View.GONE);
		editor.rightPadding = Boolean.valueOf(getSetting("wrap", "true")).booleanValue();
		// Rule list used for syntax highlighting, AUTO unless another was stored.
		editor.messages = Annotations.parse(getSetting("highlight_old", Annotations.Marker.AUTO.toString()));
		editor.setText("");

		// Rebuilds the layout and shows position 0 in the status bar before any text has been
		// read.
		resetLayout(editor, true);
		updateStatusBar(editor, 0, 0);
		// No chars have been read yet; each read in loadPortion adds its length to timestamp.
		editor.timestamp = 0L;
	}

	/**
	 * Writes every text editor setting at once, so each call passes the current activity-wide
	 * flags as well as this editor's values. A null charset stores an empty name for detected
	 * charsets and the charset's name otherwise.
	 */
	final void saveSettings(MiEditor editor, String charset) {
		AppImpl.settings.setTextEditorProps(charset != null ? charset : editor.newFile ? "" : editor.charset.name(),
				editor.rightPadding, (int) editor.getTextSize(), editor.showLineNumbers,
				this.highlightName,
				editor.messages != null ? editor.messages.toString() : "",
				this.autoIndent, editor.inputMode, editor.tabSize, this.showChars,
				this.fullscreen, this.spellCheck, this.noKeyboard, this.savedOffsets,
				this.autoComplete);
	}

	// Mode 3 writes CR, mode 2 CRLF, mode 1 LF line breaks
	private static void writeWithLineBreaks(BufferedWriter writer, String block, int zoomLevel)
			throws IOException {
		// An empty block writes nothing, so no blank write reaches the writer.
		if (block.length() == 0)
			return;
		// For CR output every CRLF or lone LF becomes CR. For CRLF output only LFs not already preceded by CR
		// are expanded, so existing CRLFs are not doubled. Mode 1 drops all CRs.
		if (zoomLevel == 3) {
			block = block.replaceAll("\\r?\\n", "\r");
		} else if (zoomLevel == 2) {
			block = block.replaceAll("(?<!\r)\\n", "\r\n");
		} else if (zoomLevel == 1) {
			block = block.replaceAll("\\r", "");
		}

		// Any other mode, including 0, writes the block unchanged.
		writer.write(block, 0, block.length());
	}

	/**
	 * Debounces by code: a message with the same code that is still waiting is removed, so only
	 * the last call within the delay runs.
	 */
	private void sendDelayedMessage(int what, MiEditor editor, int delay) {
		workHandler.removeMessages(what);
		Message message = workHandler.obtainMessage(what);
		message.obj = editor;
		workHandler.sendMessageDelayed(message, delay);
	}

	/**
	 * Drops the cached line starts so line offsets are recomputed on the next draw; fullRefresh
	 * uses invalidateSafely instead of a plain invalidate.
	 */
	private static void invalidateText(MiEditor editor, boolean fullRefresh) {
		editor.lineStarts = null;
		if (fullRefresh) {
			editor.invalidateSafely();
		} else {
			editor.invalidate();
		}
	}

	/**
	 * With four or more cores the text is redrawn at once; slower devices defer it by 30 ms
	 * through code 300, so quick successive edits share one redraw.
	 */
	final void refreshText(MiEditor editor) {
		if (CommonUtils.cpuCount >= 4) {
			invalidateText(editor, true);
		} else {
			sendDelayedMessage(300, editor, 30);
		}
	}

	/**
	 * Waits 30 ms so fast caret moves produce one status bar update.
	 */
	final void scheduleStatusUpdate(MiEditor editor) {
		sendDelayedMessage(400, editor, 30);
	}

	// A non-negative offset seeks to the cached line, below -1 seeks back, -1 re-seeks the current position
	static void updateReader(MiEditor editor, long textSize, boolean reopen) {
		// A null editor, as when no page is open yet, is ignored.
		if (editor == null)
			return;
		try {

			// reopen closes the old reader and builds a new one from the start of the stream with
			// the current charset before seeking; each seek stores the reader's new position in
			// timestamp.
			if (reopen) {
				TextEditorActivity.closeReader(editor);
				editor.fileEntry = TextEditorActivity.createReader(editor, false);
			}

			if (editor.fileEntry == null) {
				throw new IOException("Reader null!");
			}

			if (textSize >= 0L) {
				editor.timestamp = editor.fileEntry.skipToLine(editor.cachedLine, editor.encodingId);
			} else if (textSize < -1L) {
				editor.timestamp = editor.fileEntry.skipBack(Math.abs(textSize), editor.encodingId);
			} else {
				editor.timestamp = editor.fileEntry.skipTo(editor.timestamp, editor.encodingId);
			}
		} catch (Throwable th) {
			DebugLog.logErrorThrowable("TextEditorActivity", "UPDATE_READER", th);
		}
	}

	/**
	 * Only interrupts the thread; the task itself has to check for the interrupt to stop.
	 */
	private void stopLoading() {
		if (loadWorker != null && !loadWorker.isInterrupted()) {
			loadWorker.interrupt();
		}
	}

	/**
	 * In search mode save replaces the current match; otherwise it saves only when there is
	 * something to undo.
	 */
	private void save(MiEditor editor) {
		if (editor.search != null) {
			replaceCurrent(editor, 0);
		} else if (editor.canUndo()) {
			startSave(editor, false, 1);
		}
	}

	private static String getSetting(String key, String defaultValue) {
		return AppImpl.settings.getTextEditorProps().getProperty(key, defaultValue);
	}

	/**
	 * Greys out the save button while SaveTask2 runs under a progress dialog; updateButtons later
	 * re-enables it when there is undo history.
	 */
	final void startSave(MiEditor editor, boolean saved, int amount) {
		saveButton.setEnabled(false);
		saveButton.getDrawable().setAlpha(150);
		ProgressDialogHelper.showProgressDialog(this, true, false, new SaveTask2(this, editor, saved, amount));
	}

	/**
	 * In a paged file, having no match or stepping past the last one starts ApplyEditorRunnable on
	 * the search worker instead of wrapping. In a whole file the index wraps: with 3 matches, next
	 * from index 2 gives 0.
	 */
	private void findNext(MiEditor editor) {
		if (!editor.highlighting) {
			SearchState search = editor.search;
			if (search.notFound() || search.index + 1 > search.matches.size() - 1) {
				stopSearching();
				searchWorker = new WorkerThread(new ApplyEditorRunnable(this, editor));
				searchWorker.start();
				return;
			}
		}

		// notFound also shows the toast, so an empty result gives feedback without moving the
		// selection.
		SearchState search = editor.search;
		boolean moved = false;
		if (!search.notFound()) {
			search.index++;
			if (search.index > search.matches.size() - 1) {
				search.index = 0;
			}
			moved = true;
		}
		if (moved) {
			selectCurrentMatch(editor);
		}
	}

	/**
	 * Runs on the highlight worker. Matches each rule's pattern over the requested range with
	 * extra context and posts span changes to the main thread one match at a time. An interrupt
	 * stops the pass between rules, between matches or in the middle of a match.
	 */
	final void highlight(MiEditor editor, Spannable text, Pattern[] annotationList, int start, int end) {
		try {
			// Loads the theme colours once; later passes reuse the cached values.
			if (syntaxKeyword == 0) {
				syntaxKeyword = Theme.getColor("SYNTAX_KEYWORD");
				syntaxComment = Theme.getColor("SYNTAX_COMMENT");
				syntaxString = Theme.getColor("SYNTAX_STRING");
				syntaxSymbol = Theme.getColor("SYNTAX_SYMBOL");
				syntaxAttr = Theme.getColor("SYNTAX_ATTR");
				syntaxAttrValue = Theme.getColor("SYNTAX_ATTR_VALUE");
				textLink = Theme.getColor("TEXT_LINK");
			}
			final Thread currentThread = Thread.currentThread();
			// 500 chars of context on each side let constructs that begin before the visible
			// range, such as a block comment, still be found.
			final int lookAhead = 500;
			final int lookBehind = 500;

			final int offset = Math.max(0, start - lookAhead);
			final int length = Math.min(text.length(), end + lookBehind);
			// Example: start 2000 and end 2800 in a 10000-char text are matched over chars 1500 to
			// 3300.
			final CharSequence cspText = text.subSequence(offset, length);
			final InterruptibleChars matchText = new InterruptibleChars(cspText);
			// Checked before each rule so an interrupted pass does not compile a matcher for the
			// next pattern.
			for (final Pattern regexp : annotationList) {
				if (currentThread.isInterrupted()) {
					break;
				}
				boolean bold = false;
				boolean italic = false;
				boolean strong = false;
				boolean highlight = false;
				int color = 0;
				// Maps each known pattern to its style; a pattern not listed here keeps colour 0
				// and no bold, italic or link style.
				if (regexp.equals(Annotations.CLASS)) {
					bold = true;
				} else if (regexp.equals(Annotations.NAMESPACE)) {
					color = this.syntaxSymbol;
					italic = true;
				} else if (regexp.equals(Annotations.METHOD)) {
					color = this.syntaxSymbol;
					strong = true;
				} else if (regexp.equals(Annotations.STRING)) {
					color = this.syntaxString;
				} else if (regexp.equals(Annotations.CHAR)) {
					color = this.syntaxString;
				} else if (regexp.equals(Annotations.FIELDS)) {
					color = this.syntaxSymbol;
				} else if (regexp.equals(Annotations.PROPERTIES)) {
					color = this.syntaxKeyword;
				} else if (regexp.equals(Annotations.ALT)) {
					color = this.syntaxKeyword;
				} else if (regexp.equals(Annotations.INDENT)) {
					color = this.syntaxKeyword;
				} else if (regexp.equals(Annotations.ENTITY)) {
					color = this.syntaxKeyword;
				} else if (regexp.equals(Annotations.LOCAL_VARS)) {
					color = this.syntaxKeyword;
				} else if (regexp.equals(Annotations.EXPRESSIONS)) {
					color = this.syntaxKeyword;
				} else if (regexp.equals(Annotations.INCLUDES)) {
					color = this.syntaxKeyword;
				} else if (regexp.equals(Annotations.UI_NAMES)) {
					color = this.syntaxKeyword;
				} else if (regexp.equals(Annotations.ALT_COMMENT)) {
					color = this.syntaxComment;
				} else if (regexp.equals(Annotations.COMMENT)) {
					color = this.syntaxComment;
				} else if (regexp.equals(Annotations.HEADER_COMMENT)) {
					color = this.syntaxComment;
				} else if (regexp.equals(Annotations.BLOCK_COMMENT)) {
					color = this.syntaxComment;
				} else if (regexp.equals(Annotations.CLOSED_COMMENT)) {
					color = this.syntaxComment;
				} else if (regexp.equals(Annotations.PREPROC_ATTRIB)) {
					color = this.syntaxAttr;
				} else if (regexp.equals(Annotations.ATTRIB)) {
					color = this.syntaxAttr;
				} else if (regexp.equals(Annotations.SQL_ATTRIB)) {
					color = this.syntaxAttr;
				} else if (regexp.equals(Annotations.TAG_ATTRIB)) {
					color = this.syntaxAttr;
				} else if (regexp.equals(Annotations.ATTR_VALUE)) {
					color = this.syntaxAttrValue;
				} else if (regexp.equals(Annotations.HYPERLINKS)) {
					color = this.textLink;
					highlight = true;
				}

				final Matcher regexpMatcher = regexp.matcher(matchText);
				// Match positions are relative to the context window, so offset is added to get
				// text positions.
				while (regexpMatcher.find() && !currentThread.isInterrupted()) {
					final int regionStart = offset + regexpMatcher.start();
					final int regionEnd = offset + regexpMatcher.end();
					// Only matches that overlap or touch the requested range get spans; matches
					// found only in the context are skipped.
					if (regionEnd >= start && regionStart <= end) {

						CharacterStyle[] spans;
						if (bold) {
							spans = new CharacterStyle[] { new StyleSpan(Typeface.BOLD) };
						} else if (italic) {
							spans = new CharacterStyle[] { new StyleSpan(Typeface.ITALIC), new ForegroundColorSpan(color) };
						} else if (strong) {
							spans = new CharacterStyle[] { new StyleSpan(Typeface.BOLD), new ForegroundColorSpan(color) };
						} else if (highlight && editor.inputMode != 0) {
							spans = new CharacterStyle[] { new ForegroundColorSpan(color), new MiEditor.PlainUnderlineSpan(),
									new LinkSpan(color, Theme.getColor("TEXT_EDIT_SELECTION_FOREGROUND"),
											Theme.getColor("TEXT_EDIT_SELECTION_BACKGROUND")) };
						} else {
							spans = new CharacterStyle[] { new ForegroundColorSpan(color) };
						}

						// Spans are applied on the main thread through workHandler because the
						// text belongs to the editor view.
						workHandler.post(new HighlightSpanApplier(editor, text, start, regionStart, end,
								regionEnd, spans));
					}
				}
			}
			// Posted after all span posts on the same looper, so it runs after them, clears the
			// update flag set for code 100 and redraws.
			workHandler.post(() -> {
				editor.refreshSelection(editor.getSelectionStart(), editor.getSelectionEnd());
				editor.updatingSpans = false;
				editor.invalidate();
			});
		} catch (Throwable th) {
			DebugLog.logErrorThrowable("TextEditorActivity", "HIGHLIGHT", th);
		}
	}

	/**
	 * Shows "(current/total) text"; for example the third of 7 matches for foo gives "(3/7) foo",
	 * and no matches give "(0/0)".
	 */
	private void updateSearchTitle(MiEditor editor) {
		int totalMatches = editor.search.count();
		int currentMatch = totalMatches > 0 ? editor.search.index + 1 : 0;
		this.titleView.setText(new StringBuilder().append("(")
				.append(Math.min(currentMatch, totalMatches)).append("/").append(totalMatches)
				.append(") ").append(editor.search.searchText).toString());
	}

	/**
	 * Clears the search and restores the normal toolbar.
	 */
	final void exitSearch(MiEditor editor) {
		editor.search = null;
		updateSearchMode(editor);
	}

	/**
	 * Switches the action bar between search and normal mode. In search mode undo, redo and save
	 * become previous, next and replace at full opacity and the toggle slides in; leaving restores
	 * labels, icons and button states from the undo history.
	 */
	final void updateSearchMode(MiEditor editor) {
		SearchState search = editor.search;
		int iconState = 1;
		int exitId, saveId, redoId, undoId, saveIcon, undoIcon, redoIcon;
		String tintKey;

		boolean isFindMode = search != null;
		if (isFindMode) {
			this.undoButton.getDrawable().setAlpha(255);
			this.redoButton.getDrawable().setAlpha(255);
			this.saveButton.getDrawable().setAlpha(255);
			this.undoButton.setEnabled(true);
			this.redoButton.setEnabled(true);
			this.saveButton.setEnabled(true);
			exitId = R.string.cancel;
			saveId = R.string.replace;
			redoId = R.string.next;
			tintKey = "TINT_BAR_ACTION_ICONS";
			saveIcon = R.drawable.button_replace;
			undoIcon = R.drawable.button_up;
			redoIcon = R.drawable.button_down;
			// The replace button is hidden when the search has no replacement text.
			if (!editor.search.hasReplacement) {
				this.saveButton.setVisibility(View.GONE);
			}
			this.overflowButton.setVisibility(View.GONE);
			ViewTinter.setBackground(this.rootView, Theme.getSearchBarBackground());
			TranslateAnimation slideAnim = new TranslateAnimation(-SizeUtils.buttonWidth, 0.0F, 0.0F, 0.0F);
			slideAnim.setDuration(200L);
			this.toggleView.startAnimation(slideAnim);
			iconState = 3;
			undoId = R.string.previous;
		} else {
			ViewTinter.setBackground(this.rootView, Theme.getMainBarBackground());
			this.overflowButton.setVisibility(View.VISIBLE);
			this.titleView.setText(editor.hint);
			this.saveButton.setVisibility(View.VISIBLE);
			editor.search = null;
			// Collapses the selection to its start so the last selected match is no longer
			// highlighted.
			editor.setSelection(editor.getSelectionStart());
			undoId = R.string.undo;
			saveIcon = R.drawable.button_save;
			undoIcon = R.drawable.button_undo;
			redoIcon = R.drawable.button_redo;
			tintKey = "TINT_BAR_MAIN_ICONS";
			exitId = R.string.exit;
			saveId = R.string.save;
			redoId = R.string.redo;
		}

		this.toggleView.setTag(ResourceHelper.getString(exitId));
		this.toggleView.setIconState(iconState);
		this.toggleView.setIconColor(Theme.getColor(tintKey, "#ffffff"));
		this.toggleView.invalidate();
		this.saveButton.setTag(ResourceHelper.getString(saveId));
		this.saveButton.setImageDrawable(Theme.getDrawableOrError(saveIcon));
		this.undoButton.setTag(ResourceHelper.getString(undoId));
		this.undoButton.setImageDrawable(Theme.getDrawableOrError(undoIcon));
		this.redoButton.setTag(ResourceHelper.getString(redoId));
		this.redoButton.setImageDrawable(Theme.getDrawableOrError(redoIcon));
		if (editor.search == null) {
			updateButtons(editor);
		}
	}

	/**
	 * Selects the current match and refreshes the title; errors are logged and shown as a toast.
	 */
	final void selectCurrentMatch(MiEditor editor) {
		try {
			editor.focusInput();
			int totalChars = editor.getText().length();
			if (totalChars > 0) {
				if (editor.search.currentMatch() < 0) {
					return;
				}

				int startPosition = editor.search.currentMatch();
				// The end is clamped to the text length in case the text became shorter since the
				// matches were found.
				editor.setSelection(startPosition, Math.min(editor.search.lengths.get(editor.search.index) + startPosition, totalChars));
				this.updateSearchTitle(editor);
			}

		} catch (final Throwable th) {
			DebugLog.logErrorException("TextEditorActivity", th);
			AppUtils.postToast(PathUtils.getErrorMessage(th));
		}
	}

	/**
	 * Stats are computed first because the starting percentage below divides by the file's total
	 * chars or lines.
	 */
	private void showGoToDialog(final MiEditor editor) {
		computeStats(editor);
		final FormDialog dialog = new AlertDialog(TextEditorActivity.this, ResourceHelper.getString(R.string.go_to),
				null);
		final RadioGroup radioGroup = dialog.addRadioGroup("GO_TO", new ZoomCheckedListener(TextEditorActivity.this),
				true, R.string.chars, R.string.lines);
		long currentValue;
		float scaled;
		float total;
		if (radioGroup.getCheckedRadioButtonId() == R.string.chars) {
			// In chars mode the value is the caret's 1-based offset in the file, using the same
			// portion offset as the status bar.
			currentValue = editor.getSelectionStart() + (editor.timestamp - editor.lastScrollX) + 1L;
			scaled = currentValue * 100.0F;
			total = stats.totalChars;
		} else {
			currentValue = editor.getCurrentLine() + editor.lineOffset + 1;
			scaled = currentValue * 100.0F;
			total = stats.lineCount;
		}

		gotoPercent = Math.round(scaled / total);
		dialog.addTextRow(1234, String.valueOf(currentValue), false);
		final class GotoSeekListener implements SeekBar.OnSeekBarChangeListener {
			private TextView textView;

			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (textView == null) {
					textView = (TextView) FormDialog.findView(seekBar, 1234);
				}

				// Progress maps to a target inside the loaded editor text rather than the whole
				// file: 40 percent of 500 lines shows 200, and values below 1 are shown as 1.
				final int target = Math.round((long) (progress * (radioGroup.getCheckedRadioButtonId() == R.string.chars
						? editor.length() : editor.getLineCount())) / 100.0F);
				textView.setText(String.valueOf(Math.max(1, target)));
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {

			}
		}
		// The seek bar runs from 0 to 100, matching the percentage computed above.
		dialog.addSeekBar(R.string.enter_key, 100, gotoPercent, new GotoSeekListener());

		dialog.okListener = new GotoClickListener(TextEditorActivity.this, radioGroup, editor);
		dialog.setOkTextRes(R.string.go).show();
	}

	/**
	 * Builds the replace dialog with two inputs and four check boxes that ReplaceClickListener2
	 * reads on OK.
	 */
	private void showReplaceDialog(MiEditor editor) {
		this.dialog = new AlertDialog(TextEditorActivity.this,
				ResourceHelper.getString(R.string.replace), null);
		final FormDialog tempDialog = this.dialog
				.addInputFromRes(R.string.enter_text)
				.addInputFromRes(R.string.replace)
				.addCheckBoxWithListener(R.string.match_case,
						(CompoundButton.OnCheckedChangeListener) null)
				.addCheckBoxWithListener(R.string.regex,
						(CompoundButton.OnCheckedChangeListener) null)
				.addCheckBoxWithListener(R.string.words,
						(CompoundButton.OnCheckedChangeListener) null)
				.addCheckBoxWithListener(R.string.replace_all,
						(CompoundButton.OnCheckedChangeListener) null);
		// OK does not close the dialog by itself, leaving that to the listener.
		tempDialog.dismissOnOk = false;
		tempDialog.okListener = new ReplaceClickListener2(TextEditorActivity.this, editor);
		final FormDialog replaceDialog = tempDialog.setOkTextRes(R.string.go);
		replaceDialog.cancelListener = new ClosePanelClickListener(TextEditorActivity.this,
				editor);
		replaceDialog.setOnDismissListener(new PanelDismissListener(
				TextEditorActivity.this, editor));
		this.dialog.show();
	}

	private static InputStreamReader newReader(InputStream stream, Charset charset) {
		return new InputStreamReader(stream, charset);
	}

	private static OutputStreamWriter newWriter(OutputStream out, Charset charset) {
		return new OutputStreamWriter(out, charset);
	}

	/**
	 * A null editor gives a null stream, which createReader and saveEditorContent turn into an
	 * IOException.
	 */
	private static InputStream openStream(MiEditor editor) {
		return editor != null ? editor.document.openStream(0L) : null;
	}

	/**
	 * Wraps the document stream in a ChunkedStream that reports read positions to
	 * positionListener, decodes it with the editor's charset and builds a TextReader for this
	 * editor.
	 */
	private static TextReader createReader(MiEditor editor, boolean allowShared) throws IOException {
		InputStream in = TextEditorActivity.openStream(editor);
		if (in == null) {
			throw new IOException();
		}

		return new TextReader(editor, newReader(new ChunkedStream(in,
				editor.positionListener), editor.charset), allowShared);
	}

	/**
	 * Closes the reader but leaves the field set; updateReader replaces it when reopening.
	 */
	private static void closeReader(MiEditor editor) {
		if (editor != null) {
			CommonUtils.closeQuietly(editor.fileEntry);
		}
	}

	/**
	 * Applies the new size, stores it with the other settings and resizes the scroll thumb for the
	 * new text height.
	 */
	final void setFontSize(MiEditor editor, float size) {
		editor.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
		saveSettings(editor, (String) null);
		editor.getScrollView().refreshScrollThumb();
	}

	/**
	 * Interrupts highlighting so no span posts arrive while the activity is stopped.
	 */
	@Override
	protected void onStop() {
		stopHighlighting();
		super.onStop();
	}

	/**
	 * A new intent replaces the current load through loadIntent.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		this.loadIntent(intent);
	}

	/**
	 * Reopens the selected editor's reader and re-seeks to timestamp, since onPause closed it.
	 */
	@Override
	protected void onResume() {
		updateReader(editor, -1L, true);
		super.onResume();
	}

	/**
	 * Stops highlighting, closes the reader and dismisses the popup before the activity is paused.
	 */
	@Override
	protected void onPause() {
		stopHighlighting();
		TextEditorActivity.closeReader(this.editor);

		if (helper != null && helper.popup.window.isShowing()) {
			helper.popup.dismiss();
		}
		super.onPause();
	}

	/**
	 * The search bar background is set again when searching, and the page scale is recomputed for
	 * the new screen.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		if (editor.search != null) {
			ViewTinter.setBackground(this.rootView, Theme.getSearchBarBackground());
		}
		this.getPageAdapter().refreshScale();
	}

	/**
	 * Points the editor at a document and derives its title, file name and read-only state from
	 * the document and the intent.
	 */
	static void bindDocument(MiEditor editor, FileInfo document, Intent intent) {
		editor.document = document;
		// wrapLines marks documents from ContentUriFileSystem: saveEditorContent writes straight
		// to their path and finishSave returns without renaming.
		editor.wrapLines = editor.document.provider instanceof ContentUriFileSystem;
		editor.hint = getDisplayName(intent, document);

		// The real_path and real_id extras replace the file name and path used for the read-only
		// check, Save As and the details dialog.
		if (IntentUtils.hasExtra(intent, "real_path")) {
			editor.fileName = intent.getStringExtra("real_path");
			editor.filePath = intent.getStringExtra("real_id");
		}

		if (TextUtils.isEmpty(editor.fileName)) {
			editor.fileName = editor.document.path;
		}
		// The document is read-only when canEdit refuses its file name's provider and path.
		editor.readOnly = !canEdit(ArchiveResolver.resolveNoCreate(editor.fileName), editor.fileName);
		DebugLog.logDebugTag("TextEditorActivity", new StringBuilder().append("readable: ")
				.append(editor.document.readable).append(", path: ")
				.append(editor.document.path).toString());
	}

	// The page title: the title the sender gave the intent, else the file name.
	static String getDisplayName(Intent intent, FileInfo document) {
		String title = intent != null ? intent.getStringExtra(Intent.EXTRA_TITLE) : null;
		return TextUtils.isEmpty(title) ? document.getName() : title;
	}

	// Copies a saved temp file to the chosen path, then closes the page or opens the copy.
	static void saveAs(TextEditorActivity activity, MiEditor editor, FileInfo tempFile, String path, boolean exit) {
		new TextEditorActivity$3(activity, editor, tempFile, path, exit).run();
	}

	/**
	 * wipe closes the page; otherwise unsaved edits are undone and, for a non-zero mode, a portion
	 * is reloaded.
	 */
	final void closeOrRevert(boolean wipe, MiEditor editor, long cachedLine, int cursorPos) {
		if (wipe) {
			closePage(editor.getScrollView());
			return;
		}

		revertChanges(editor, cachedLine, cursorPos);
	}

	/**
	 * Parses the menu and keeps an item by continuing, or removes it by breaking to it.remove().
	 * Execute stays only for writable .sh files and print only on SDK 19 and newer; other items
	 * stay, with "…" added to unlisted labels.
	 */
	private void showOverflowMenu(MiEditor editor) {
		List<ListItem> items = XmlUtils.parseMenu(this, R.menu.editor_text_menu);
		for (Iterator<ListItem> it = items.iterator(); it.hasNext();) {
			ListItem item = it.next();
			switch (item.id) {
			case R.id.execute:
				if (!editor.readOnly && editor.document.path.toLowerCase().endsWith(".sh")) {
					continue;
				}
				break;

			case R.id.menu_share:
			case R.id.menu_text_charset:
			case R.id.menu_fullscreen:
			case R.id.toggle_wrap:
			case R.id.menu_details:
			case R.id.font_size:
			case R.id.toggle_line_numbers:
				continue;

			case R.id.menu_add_to:
				item.cachedLabel = item.getLabel() + " " + ResourceHelper.getString(R.string.home_screen);
				continue;
			case R.id.menu_print:
				if (!AndroidVersion.atLeastSdk19()) {
					break;
				}
				continue;

			default:
				item.cachedLabel = item.getLabel() + "…";
				continue;
			}
			it.remove();
		}

		MenuItemAdapter<ListItem> menuAdapter = new MenuItemAdapter<>(this, items,
				R.dimen.popup_item_height, 0);
		helper.setAdapter(menuAdapter, 0);
		helper.setOnItemClickListener(menuItemListener);
		helper.show(findViewById(R.id.overflow));
	}

	/*
	 * SETUP VIEWS
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Builds the toolbar, seek bar, status bar and title spinner; the intent load starts last,
		// after every view it touches exists.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_editor_text);
		setTitle(ResourceHelper.getString(R.string.editor_text));
		this.pager = (MiViewPager) this.findViewById(R.id.main_page);
		// The pager is locked and keeps one page on each side of the current one.
		this.pager.setLocked(true);
		this.pager.setOffscreenPageLimit(1);

		this.setupToggle(false, this.clickListener, R.string.exit);
		this.toggleView.setAnimationState(3);
		final int toolColor = Theme.getColor("TINT_BAR_TOOLS_ICONS");
		this.overflowButton = (ImageView) this.findViewById(R.id.overflow);
		this.overflowButton.setTag(ResourceHelper.getString(R.string.menu));
		ViewTinter.setBackground(this.overflowButton, Theme.getButtonBackground());
		this.overflowButton.setImageDrawable(Theme.getDrawableOrError(R.drawable.button_overflow_main));
		this.overflowButton.setScaleType(ImageView.ScaleType.CENTER);
		this.overflowButton.setOnClickListener(this.clickListener);
		this.overflowButton.setOnLongClickListener(this.longClickListener);
		this.saveButton = (ImageView) this.findViewById(R.id.save);
		this.saveButton.setTag(ResourceHelper.getString(R.string.save));
		ViewTinter.setBackground(this.saveButton, Theme.getButtonBackground());
		this.saveButton.setImageDrawable(Theme.getDrawableOrError(R.drawable.button_save));
		this.saveButton.setScaleType(ImageView.ScaleType.CENTER);
		this.saveButton.setOnClickListener(this.clickListener);
		this.saveButton.setOnLongClickListener(this.longClickListener);
		this.saveButton.setEnabled(false);
		this.saveButton.getDrawable().setAlpha(150);
		this.undoButton = (ImageView) this.findViewById(R.id.undo);
		this.undoButton.setTag(ResourceHelper.getString(R.string.undo));
		ViewTinter.setBackground(this.undoButton, Theme.getButtonBackground());
		this.undoButton.setImageDrawable(Theme.getDrawableOrError(R.drawable.button_undo));
		this.undoButton.setScaleType(ImageView.ScaleType.CENTER);
		this.undoButton.setOnClickListener(this.clickListener);
		this.undoButton.setOnLongClickListener(this.longClickListener);
		this.undoButton.setEnabled(false);
		this.undoButton.getDrawable().setAlpha(150);
		this.redoButton = (ImageView) this.findViewById(R.id.redo);
		this.redoButton.setTag(ResourceHelper.getString(R.string.redo));
		ViewTinter.setBackground(this.redoButton, Theme.getButtonBackground());
		this.redoButton.setImageDrawable(Theme.getDrawableOrError(R.drawable.button_redo));
		this.redoButton.setScaleType(ImageView.ScaleType.CENTER);
		this.redoButton.setOnClickListener(this.clickListener);
		this.redoButton.setOnLongClickListener(this.longClickListener);
		this.redoButton.setEnabled(false);
		this.redoButton.getDrawable().setAlpha(150);
		this.seekBarContainer = (ViewGroup) this.findViewById(R.id.seekbar_bg);
		ViewTinter.setBackground(this.seekBarContainer, Theme.getToolsBarBackground());
		this.portionSeekBar = (MiSeekBar) this.findViewById(R.id.portion_seek_bar);
		this.portionSeekBar.setPadding(0, 0, 0, 0);
		// Range 0 to 100, matching updateProgress, which sets it as a percentage.
		this.portionSeekBar.setMax(100);
		this.portionSeekBar.setProgress(10);
		this.portionSeekBar.setProgressDrawable(Theme.getProgressDrawable(new ColorDrawable(
				Theme.getColor("TINT_PROGRESS_BAR")), Theme.progressHeight));
		this.portionSeekBar.setOnSeekBarChangeListener(this.seekListener);
		this.portionPrevButton = (ImageView) this.findViewById(R.id.portion_prev);
		this.portionPrevButton.setTag(ResourceHelper.getString(R.string.previous));
		ViewTinter.setBackground(this.portionPrevButton, Theme.getToolButtonBackground());
		this.portionPrevButton.setImageDrawable(Theme.getTintedDrawable(R.drawable.player_prev, toolColor));
		this.portionPrevButton.setScaleType(ImageView.ScaleType.CENTER);
		this.portionPrevButton.setOnClickListener(this.clickListener);
		this.portionPrevButton.setOnLongClickListener(this.longClickListener);
		this.portionNextButton = (ImageView) this.findViewById(R.id.portion_next);
		this.portionNextButton.setTag(ResourceHelper.getString(R.string.next));
		ViewTinter.setBackground(this.portionNextButton, Theme.getToolButtonBackground());
		this.portionNextButton.setImageDrawable(Theme.getTintedDrawable(R.drawable.player_next, toolColor));
		this.portionNextButton.setScaleType(ImageView.ScaleType.CENTER);
		this.portionNextButton.setOnClickListener(this.clickListener);
		this.portionNextButton.setOnLongClickListener(this.longClickListener);
		this.loadedPercentView = (TextView) this.findViewById(R.id.loaded_percent);
		this.loadedPercentView.setTextColor(Theme.getColor("TEXT_FILTER_BOX"));
		this.loadedPercentView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SizeUtils.smallTextSize);
		ViewTinter.setBackground(this.findViewById(R.id.status_bg),
				Theme.getBorderedDrawable(Theme.getToolsBarBackground()));
		this.statusView = (TextView) this.findViewById(R.id.menu_details);
		this.statusView.setTextColor(Theme.getColor("TEXT_FILTER_BOX"));
		this.statusView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SizeUtils.smallTextSize);

		MiSpinner navSpinner = (MiSpinner) this.findViewById(R.id.navigation);
		navSpinner.setRippleColor(Theme.getColor("HIGHLIGHT_BAR_MAIN_BUTTONS"));
		ViewTinter.setBackground(navSpinner, Theme.getButtonBackground());
		navSpinner.setArrowDrawable(Theme.getDrawable(R.drawable.sign_arrow_main_bar, false), false);
		navSpinner.setOnClickListener(clickListener);
		this.titleView = (TextView) navSpinner.findViewById(R.id.title);
		this.titleView.setTypeface(Theme.titleFont);
		this.titleView.setTextColor(Theme.getColor("TEXT_BAR_MAIN_PRIMARY"));
		this.titleView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SizeUtils.smallTextSize);

		ImageView modes = (ImageView) this.findViewById(R.id.editor_modes);
		CommonUtils.parseInt(getSetting("editor_mode", "0"));
		modes.setTag(ResourceHelper.getString(R.string.next));
		ViewTinter.setBackground(modes, Theme.getToolButtonBackground());
		modes.setImageDrawable(Theme.getTintedDrawable(R.drawable.icon_arrow_up, toolColor));
		modes.setScaleType(ImageView.ScaleType.CENTER);
		modes.setOnClickListener(clickListener);
		modes.setOnLongClickListener(longClickListener);

		Drawable activeRadio = Theme.getDrawable(R.drawable.btn_radio_on, false);
		Drawable inactiveRadio = Theme.getDrawable(R.drawable.btn_radio_off, false);

		// Replaces the general click listener set above, so the mode button is handled by
		// EditModeClickListener.
		modes.setOnClickListener(new EditModeClickListener(this, activeRadio, inactiveRadio));

		modes.setOnLongClickListener(this.longClickListener);
		// Loading runs on a worker, so onCreate returns before the text appears.
		this.loadIntent(this.getIntent());
	}

	/**
	 * Consumed Back and Search presses return false without calling super, which skips the default
	 * handling such as Back closing the activity; Ctrl shortcuts return true.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		MiEditor editor = this.editor;

		switch (keyCode) {
		// Back first shows the hidden toolbar, then leaves search, then closes the popup, then
		// asks to save when there are undoable edits; only otherwise does it reach super.
		case KeyEvent.KEYCODE_BACK:
			if (this.rootView.getVisibility() != View.VISIBLE) {
				this.rootView.setVisibility(View.VISIBLE);
				return false;
			}

			if (editor.search != null) {
				exitSearch(editor);
				return false;
			} else if (helper != null && helper.popup.window.isShowing()) {
				helper.popup.dismiss();
				return false;
			} else {
				AppUtils.hideKeyboard(this);
				if (editor.canUndo()) {
					confirmSave(editor, true, 0L, 0);
					return false;
				}
			}
			break;

		case KeyEvent.KEYCODE_CAMERA:
		case KeyEvent.KEYCODE_SEARCH:
			AppUtils.hideKeyboard(this);
			if (helper.popup.window.isShowing()) {
				helper.popup.dismiss();
				return false;
			}

			showFindDialog(editor);
			return false;

		case KeyEvent.KEYCODE_B:
			if (IntentUtils.isCtrlPressed(event) && editor.wrapSelection(0)) {
				return true;
			}
			break;

		// Alt+Shift+D inserts the current time, formatted by ResourceHelper, at the caret.
		case KeyEvent.KEYCODE_D:
			if (event.isAltPressed() && event.isShiftPressed()) {
				boolean changed = false;
				Editable text = editor.getEditable();
				if (text != null) {
					int start = editor.getSelectionStart();
					if (start >= 0) {
						text.insert(start, ResourceHelper.formatTime(System.currentTimeMillis()));
						changed = true;
					}
				}

				if (changed) {
					return true;
				}
			}
			break;

		case KeyEvent.KEYCODE_F:
			if (IntentUtils.isCtrlPressed(event)) {
				showFindDialog(editor);
				return true;
			}
			break;

		case KeyEvent.KEYCODE_G:
			if (IntentUtils.isCtrlPressed(event)) {
				showGoToDialog(editor);
				return true;
			}
			break;

		case KeyEvent.KEYCODE_H:
		case KeyEvent.KEYCODE_R:
			if (IntentUtils.isCtrlPressed(event)) {
				showReplaceDialog(editor);
				return true;
			}
			break;

		case KeyEvent.KEYCODE_I:
			if (IntentUtils.isCtrlPressed(event) && editor.wrapSelection(1)) {
				return true;
			}
			break;

		case KeyEvent.KEYCODE_P:
			if (IntentUtils.isCtrlPressed(event) && AndroidVersion.atLeastSdk19()) {
				print(editor);
				return true;
			}
			break;

		case KeyEvent.KEYCODE_S:
			if (IntentUtils.isCtrlPressed(event)) {
				if (!event.isShiftPressed() && !editor.changed) {
					save(editor);
					return true;
				}
				showSaveAsDialog(editor, false);
				return true;
			}
			break;

		// Ctrl+Shift+U toggles case: an all-lowercase selection becomes upper case and anything
		// else becomes lower case, for example "abc" becomes "ABC" and "Abc" becomes "abc".
		case KeyEvent.KEYCODE_U:
			if (IntentUtils.isCtrlPressed(event)) {
				if (event.isShiftPressed()) {
					boolean handled = false;
					Editable text = editor.getEditable();
					if (text != null) {
						int start = editor.getSelectionStart();
						int end = editor.getSelectionEnd();
						if (start >= 0 && end > start) {
							String sel = text.subSequence(start, end).toString();
							String lower = sel.toLowerCase();
							text.replace(start, end, sel.equals(lower) ? sel.toUpperCase() : lower);
							handled = true;
						}
					}

					if (handled) {
						return true;
					}
				} else if (editor.wrapSelection(2)) {
					return true;
				}
			}
			break;

		// Tab inserts a tab character when the editor accepts it; otherwise the key goes to super.
		case KeyEvent.KEYCODE_TAB:
			if (editor.insertText((CharSequence) "\t")) {
				return true;
			}
			break;

		// Ctrl+Minus and Ctrl+Plus change the size by 1 px within 11 to 120 px and store it.
		case KeyEvent.KEYCODE_MINUS:
			if (IntentUtils.isCtrlPressed(event)) {
				float newSize = Math.max(11.0F, editor.getTextSize() - 1.0F);
				setFontSize(editor, newSize);
			}
			break;

		case KeyEvent.KEYCODE_PLUS:
			if (IntentUtils.isCtrlPressed(event)) {
				float newSize = Math.min(120.0F, editor.getTextSize() + 1.0F);
				setFontSize(editor, newSize);
			}
			break;

		// Menu closes an open popup, or opens the overflow menu when not searching.
		case KeyEvent.KEYCODE_MENU:
			if (helper != null && helper.popup.window.isShowing()) {
				helper.popup.dismiss();
				return false;
			}
			if (editor.search == null) {
				showOverflowMenu(editor);
			}
			return false;

		default:
			break;
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Prints the document with the editor's current text.
	 */
	private static void print(MiEditor editor) {
		PrintUtils.print(editor.document, editor.getText());
	}

	/**
	 * Restyles the editor 100 ms later on its own thread, with updatingSpans set only during the
	 * restyle.
	 */
	static void reapplyHighlight(final MiEditor editor) {
		editor.postDelayed(() -> {
			editor.updatingSpans = true;
			editor.restyle(editor.getText());
			editor.invalidate();
			editor.updatingSpans = false;
		}, 100L);
	}

	/**
	 * Only interrupts the worker; highlight notices it at its next check or charAt.
	 */
	final void stopHighlighting() {
		if (this.highlightWorker != null && !this.highlightWorker.isInterrupted()) {
			this.highlightWorker.interrupt();
		}
	}

	/**
	 * Clears the app cache directory, where saveEditorContent places temporary files for direct
	 * saves, and closes every page's reader.
	 */
	@Override
	protected void onDestroy() {
		stopLoading();
		FileSystemProvider.clearDirectory(CommonUtils.appContext.getCacheDir());
		final List<MiScrollView> scrollPages = getPageAdapter().pages;
		for (final MiScrollView scrollPage : scrollPages) {
			CommonUtils.closeQuietly(((MiEditor) scrollPage.tag).fileEntry);
		}
		super.onDestroy();
	}

	/**
	 * Whole-file loads report to the progress dialog; paged files move the portion seek bar to the
	 * position as a percentage of the document size, for example 250 of 1000 gives 25, and a zero
	 * size gives 0.
	 */
	final void updateProgress(MiEditor editor) {
		if (editor.highlighting) {
			if (editor.position > 0L) {
				ProgressDialogHelper.updateProgress(TextEditorActivity.this, editor.position, editor.document.extraSize);
			}
		} else {
			portionSeekBar
					.setProgress((int) (editor.document.extraSize > 0L ? ((editor.position * 100L) / editor.document.extraSize) : 0L));
		}
	}

	/**
	 * Optionally resets the scroll position, then re-adds the editor to its scroll view so new
	 * layout params take effect: width -2 when rightPadding is set, -3 otherwise.
	 */
	static void resetLayout(MiEditor editor, boolean reset) {
		if (reset) {
			editor.getScrollView().scrollTo(-1, 0);
			editor.getScrollView().scrollTo(0, -1);
		}
		/* use the smaller screen side as the minimum width */
		final Point screenSize = AppImpl.getScreenSize();
		editor.setMinimumWidth(Math.min(screenSize.x, screenSize.y));
		editor.getScrollView().removeAllViews();
		editor.getScrollView().addView(editor, new FrameLayout.LayoutParams(editor.rightPadding ? -2 : -3, -2));
	}

	/**
	 * Switching closes the old editor's reader, points the editor field at the page's editor and
	 * reopens its reader at its timestamp. force repeats this for the same index, which closePage
	 * needs after removing a page.
	 */
	final void selectPage(MiScrollView scrollView, boolean force) {
		int scrollViewId = this.getPageAdapter().indexOf(scrollView);
		if (force || this.getPageAdapter().selectedIndex != scrollViewId) {
			getPageAdapter().selectedIndex = scrollViewId;
			this.stats = null;
			TextEditorActivity.closeReader(this.editor);
			editor = (MiEditor) scrollView.tag;
			this.pager.setPage(scrollViewId, false);
			updateReader(editor, -1L, true);

			this.titleView.setText(editor.hint);
			scheduleStatusUpdate(editor);
			this.updateButtons(editor);
		}
	}

	/**
	 * Highlighting is skipped when it is switched off; otherwise it runs 100 ms after the last
	 * request.
	 */
	final void scheduleHighlight(MiEditor editor) {
		if (editor.messages != Annotations.Marker.NONE)
			this.sendDelayedMessage(100, editor, 100);
	}

	/**
	 * Asks whether to save: yes goes to ModeSwitchClickListener, no to DiscardChangesListener, and
	 * RestoreDismissListener runs on dismiss; saved, extraSize and timestamp are passed through to
	 * them.
	 */
	final void confirmSave(MiEditor editor, boolean saved, long extraSize, int timestamp) {
		FormDialog dialog = new AlertDialog(TextEditorActivity.this, ResourceHelper.getString(R.string.save),
				ResourceHelper.getString(R.string.save_msg));
		dialog.okListener = new ModeSwitchClickListener(this, editor, saved, timestamp);
		dialog.cancelListener = new DiscardChangesListener(this, saved, editor, extraSize, timestamp);
		dialog.setOkTextRes(R.string.yes).setCancelTextRes(R.string.no);
		dialog.setOnDismissListener(new RestoreDismissListener(this, saved, editor, extraSize, timestamp));
		dialog.show();
	}

	/**
	 * Syncs undo, redo and save with the editor's undo stack; does nothing in search mode, where
	 * those buttons have other roles.
	 */
	final void updateButtons(MiEditor editor) {
		if (editor.search != null) {
			return;
		}

		boolean hasRedo, hasUndo;

		// Redo is possible while the stack position is below the number of recorded changes; the
		// alpha changes only when the enabled state flips.
		hasRedo = editor.undoStack != null && editor.undoStack.position < editor.undoStack.changes.size();
		if (hasRedo) {
			if (!this.redoButton.isEnabled()) {
				this.redoButton.setEnabled(true);
				this.redoButton.getDrawable().setAlpha(255);
			}
		} else if (this.redoButton.isEnabled()) {
			this.redoButton.setEnabled(false);
			this.redoButton.getDrawable().setAlpha(150);
		}

		hasUndo = editor.undoStack != null && editor.undoStack.position > 0;
		if (hasUndo) {
			if (!this.undoButton.isEnabled()) {
				this.undoButton.setEnabled(true);
				this.undoButton.getDrawable().setAlpha(255);
			}
		} else if (this.undoButton.isEnabled()) {
			this.undoButton.setEnabled(false);
			this.undoButton.getDrawable().setAlpha(150);
		}

		// Save follows canUndo, so a page with no edits cannot be saved from the toolbar.
		if (editor.canUndo()) {
			this.saveButton.setEnabled(true);
			this.saveButton.getDrawable().setAlpha(255);
		} else {
			this.saveButton.setEnabled(false);
			this.saveButton.getDrawable().setAlpha(150);
		}
	}

	/**
	 * Builds the find dialog; FindClickListener2 reads the text and the three check boxes, and the
	 * dialog stays open on OK.
	 */
	private void showFindDialog(final MiEditor editor) {
		this.dialog = new AlertDialog(this, ResourceHelper.getString(R.string.find), null);
		final FormDialog findDialog = this.dialog
				.addTextInputSimple(R.string.enter_text, 500, true)
				.addCheckBoxWithListener(R.string.match_case,
						(CompoundButton.OnCheckedChangeListener) null)
				.addCheckBoxWithListener(R.string.regex,
						(CompoundButton.OnCheckedChangeListener) null)
				.addCheckBoxWithListener(R.string.words,
						(CompoundButton.OnCheckedChangeListener) null);
		findDialog.dismissOnOk = false;
		findDialog.okListener = new FindClickListener2(this, editor);
		final FormDialog searchTab = findDialog.setOkTextRes(R.string.go);
		searchTab.cancelListener = new ClosePanelClickListener(this, editor);
		searchTab.setOnDismissListener(new SearchDismissListener(this, editor));
		this.dialog.show();
	}

	/**
	 * Opens the document at a position and hands the stream, extraSize and size to StreamChunker.
	 */
	static final StreamChunker.StreamChunk readChunk(final FileInfo document, final long position) {
		return StreamChunker.newChunk(document.openStream(position), document.extraSize, document.size);
	}

	/**
	 * Fills stats once per page selection. A whole file uses the open reader's counters; a paged
	 * file opens a second reader and skips to the end so every char is counted.
	 */
	private void computeStats(MiEditor editor) {
		if (stats != null)
			return;
		this.stats = new EditorStats();
		TextReader stream = null;
		try {
			if (editor.highlighting) {
				stream = editor.fileEntry;
			} else {
				stream = createReader(editor, true);
				stream.skipTo(Long.MAX_VALUE, editor.encodingId);
			}

			this.stats.totalChars = stream.totalChars;
			this.stats.letterCount = stream.letterCount;
			this.stats.wordCount = stream.wordCount;
			this.stats.lineCount = stream.lineCount() + 1;
			this.stats.whitespaceCount = stream.whitespaceCount;
		} catch (Throwable th) {
			DebugLog.logErrorException("TextEditorActivity", th);
		} finally {
			CommonUtils.closeQuietly(stream);
		}

	}

	/**
	 * Picks the movement method for the input mode: 1 uses ClickableTextMovement, 2
	 * SpanTouchMovement and 0 ArrowKeyMovementMethod. The method is only replaced when the current
	 * one is a different type.
	 */
	final void setEditorEnabled(MiEditor editor, boolean enabled) {
		this.editorEnabled = enabled;
		editor.setEnabled(enabled);
		MovementMethod movementMethod = null;

		if (editor.inputMode == 1
				&& (editor.getMovementMethod() == null || !(editor.getMovementMethod() instanceof ClickableTextMovement))) {
			movementMethod = ClickableTextMovement.getInstance();
		} else if (editor.inputMode == 2
				&& (editor.getMovementMethod() == null || !(editor.getMovementMethod() instanceof SpanTouchMovement))) {
			movementMethod = SpanTouchMovement.getInstance();
		} else if (editor.inputMode == 0
				&& (editor.getMovementMethod() == null || !(editor.getMovementMethod() instanceof ArrowKeyMovementMethod))) {
			movementMethod = ArrowKeyMovementMethod.getInstance();
		}
		if (movementMethod != null) {
			editor.setMovementMethod(movementMethod);
		}
	}

	/**
	 * Takes a snapshot of the text when the dialog opens, so edits made while it is open are not
	 * part of this save. The start folder is the default path when changed is set, else the file's
	 * parent.
	 */
	final void showSaveAsDialog(final MiEditor editor, final boolean fromPause) {
		final String contents = editor.getText().toString();
		String toFname = editor.hint;
		final BrowseDialog dialog = new BrowseDialog(TextEditorActivity.this,
				ResourceHelper.getString(R.string.save_as),
				editor.changed ? BrowseDialog.defaultPath : AppUtils.getParentPath(editor.fileName),
				true, false, null);
		dialog.listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
		dialog.addInputWithFilters(R.string.enter_name, -1, toFname, FormDialog.nameFilters(), -1, -1, false);
		List<ListItem> charsets = CharsetInfo.buildRadioItems(editor.charset, false);
		dialog.addChoiceList(R.string.charset, CharsetInfo.selectedIndex, charsets);
		dialog.addChoiceItems(R.string.line_break, TextReader.lineBreaks());
		dialog.rowContainer = null;
		dialog.okListener = new SaveClickListener2(TextEditorActivity.this, editor, dialog, contents,
				fromPause);
		dialog.setOkTextRes(R.string.save).show();
	}

	/**
	 * Runs after the content was written to tmpFilePath. Temporary and content URI saves return
	 * the written file; a system save copies it over the original through RootHelper; otherwise
	 * the original is deleted and the temporary file renamed to its name. The editor is then
	 * rebound to the result.
	 */
	static FileInfo finishSave(MiEditor editor, String tmpFilePath, boolean toSys, boolean toTemp)
			throws Exception {
		FileInfo savedFile = editor.document.provider.getFile(tmpFilePath);

		if (toTemp) {
			return savedFile;
		}

		if (editor.wrapLines) {
			return savedFile;
		}

		FileInfo targetFi;
		String message;
		if (toSys) {
			targetFi = RootHelper.getInstance().writeFile(savedFile.path, editor.document.path);
			if (targetFi == null) {
				throw new IOException("Couldn't save the file!");
			}
			message = "SYS file Saved.";
		} else {
			if (savedFile == null) {
				throw new IOException("Couldn't save temp file!");
			}

			// The original is deleted before the rename, so if the rename then fails the data
			// remains only under the temporary name.
			if (!editor.document.delete()) {
				throw new IOException("Orig file not deleted!");
			}

			targetFi = editor.document.provider.rename(savedFile, editor.document.getName());
			if (targetFi == null) {
				throw new IOException("Couldn't save the file!");
			}
			message = "Saved.";
		}
		DebugLog.logInfoTag("TextEditorActivity", message);

		bindDocument(editor, targetFi, editor.intent);

		return targetFi;

	}

	/**
	 * A path outside protected storage is editable; a protected one is editable only if its
	 * provider supports sharing or search.
	 */
	private static boolean canEdit(CloudService storage, String path) {
		return !AppImpl.storages.isProtected(path) || storage.supportsSharing() || storage.supportsSearch();
	}

	/**
	 * Walks the undo stack back or forward until it reaches the saved position, dropping unsaved
	 * edits. autoSave stays true meanwhile, so loadPortion does nothing while the stack is walked.
	 */
	final void revertChanges(MiEditor editor, long extraSize, int fd) {
		editor.autoSave = true;
		if (editor.undoStack != null) {
			MiEditor.UndoStack stack = editor.undoStack;
			while (stack.position != stack.savedPosition) {
				if (stack.position > stack.savedPosition) {
					editor.undo();
					continue;
				}

				if (stack.position < stack.savedPosition) {
					editor.redo();
				}
			}
		}

		editor.getScrollView().refreshScrollThumb();
		editor.autoSave = false;
		// A non-zero mode then reloads the portion starting from extraSize.
		if (fd != 0) {
			editor.timestamp = extraSize;
			loadPortion(editor, fd, true);
		}
	}

	/**
	 * Sends a String copy of the builder, because loadPortion can keep appending to the builder
	 * after posting; the message code is the load mode.
	 */
	final void postContent(final MiEditor editor) {
		Message msg = this.updateHandler.obtainMessage(editor.defaultMode);
		msg.obj = editor;
		Bundle data = new Bundle();
		data.putString("content", editor.builder.toString());
		msg.setData(data);
		this.updateHandler.sendMessage(msg);
	}

	/**
	 * Main-looper handler that receives the loaded text from postContent.
	 */
	final Handler updateHandler = new UpdateHandler();

	final class UpdateHandler extends Handler {
		UpdateHandler() {
			super(Looper.getMainLooper());
		}

		@Override
		public final void handleMessage(Message message) {
			MiEditor editor = (MiEditor) message.obj;
			// The editor stays disabled while the text is replaced and is enabled again below when
			// loading is not paused.
			setEditorEnabled(editor, false);
			String content = message.getData().getString("content");
			long startRunTime = System.currentTimeMillis();
			editor.setText(content);
			editor.getScrollView().refreshScrollThumb();
			long endRunTime = System.currentTimeMillis();
			DebugLog.logDebugTag("TextEditorActivity", new StringBuilder("SetText ")
					.append(endRunTime - startRunTime).append(" ms").toString());
			if (!editor.paused) {
				// Setting a throwaway size and then the real one makes the view measure and lay
				// out the new text again.
				float textSize = editor.getTextSize();
				editor.setTextSize(TypedValue.COMPLEX_UNIT_PX, 0.0F);
				editor.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);

				TextEditorActivity.this.updateButtons(editor);
				editor.updateToggleIcon(true);
				// lastScrollX is the loaded text length, which the status bar, go-to dialog and
				// save use with timestamp to find where the portion starts in the file.
				editor.lastScrollX = content.length();
				// In a paged file lineOffset is the number of lines before the portion: lines read
				// so far minus lines in the loaded text.
				editor.lineOffset = editor.highlighting ? 0
						: editor.fileEntry.lineCount() - MiEditor.computeLineStarts(content).size();
				TextEditorActivity.this.setEditorEnabled(editor, true);

				// Puts the caret at the file offset stored in lastEventTime, mapped into the
				// loaded text. Example: 10000 chars loaded, timestamp 50000 and lastEventTime
				// 45000 give caret 5000.
				if (editor.lastEventTime >= 0L) {
					try {
						editor.focusInput();
						editor.setSelection(editor.getText().toString().length()
								- (int) (editor.timestamp - editor.lastEventTime));
					} catch (Exception e) {
						DebugLog.logErrorException("TextEditorActivity", e);
					}
					editor.lastEventTime = -1L;
					editor.lineStarts = null;
				} else if (editor.cachedLine >= 0) {
					editor.focusInput();
					editor.setSelection(editor.getLineStartOffset(editor.cachedLine - editor.lineOffset));
					editor.invalidate();
					editor.cachedLine = -1;
				} else if (editor.defaultMode == 1 || editor.defaultMode == 3) {
					if (editor.getScrollView().isScrollThumbShown()) {
						editor.getScrollView().scrollTo(editor.cursorPoint.x, -1);
					} else {
						editor.getScrollView().scrollTo(-1, editor.cursorPoint.y);
					}
				}

				// Clears the load guard, allowing the next loadPortion call.
				editor.autoSave = false;
				refreshText(editor);
				scheduleHighlight(editor);
				DebugLog.logDebugTag("TextEditorActivity", new StringBuilder("UpdateInfo ")
						.append(System.currentTimeMillis() - endRunTime).append(" ms").toString());
			}

			// Perform any pending Search
			if (TextEditorActivity.this.searchPending) {
				TextEditorActivity.this.searchPending = false;
				if (IntentUtils.hasExtra(editor.intent, "search_word")) {
					Bundle extras = editor.intent.getExtras();
					String search = extras.getString("search_word");
					String replace = IntentUtils.hasExtra(editor.intent, "search_word")
							? extras.getString("replace_word") : null;
					// The intent's search starts with replaceAll set, which SearchState keeps only
					// when a non-empty replacement was given.
					TextEditorActivity.this.startSearch(editor, search, extras.getBoolean("match_word",
							false),
							extras.getBoolean("regex_word", false), true,
							replace, null);

				}
			}
		}
	}

	/**
	 * Returns the index in files of the intent's document, adding it when absent, or -1 when there
	 * is no URI or resolution fails. With more than one URI in the extra list, every listed URI is
	 * added first and the first is the one opened; an interrupt during that loop returns 0.
	 */
	static int resolveIntentFiles(Intent intent, List<FileInfo> files, Thread thread) {
		Uri uri = IntentUtils.getData(intent);
		ArrayList<String> uris = intent.getStringArrayListExtra("mix.intent.uris");
		if (uris != null && uris.size() > 0) {
			uri = UriUtils.parse(uris.get(0));
			if (uris.size() > 1) {
				for (String item : uris) {
					if (thread.isInterrupted()) {
						return 0;
					}
					String itemPath = UriUtils.toPath(AppUtils.resolveContentUri(UriUtils.parse(item)));
					files.add(FileInfo.create(ArchiveResolver.resolveNoCreate(itemPath), itemPath, false));
				}
			}
		}
		if (uri == null) {
			return -1;
		}
		String path = UriUtils.toPath(AppUtils.resolveContentUri(uri));
		DebugLog.logInfoTag("TextEditorActivity", "Uri: ".concat(String.valueOf(path)));
		int index = -1;
		try {
			CloudService provider = ArchiveResolver.resolveNoCreate(path);
			FileInfo file;
			// Stream paths get a FileInfo built directly; other paths ask the provider and fall
			// back to a built one.
			if (ArchiveResolver.isStreamPath(path)) {
				file = FileInfo.create(provider, path, false);
			} else {
				file = provider.getFile(path);
			}
			if (file == null) {
				file = FileInfo.create(provider, path, false);
			}
			// A content URI whose resolved file cannot be opened is read through UriFiles from the
			// URI itself.
			if ("content".equalsIgnoreCase(UriUtils.getScheme(uri)) && file.openStream(0L) == null) {
				file = UriFiles.fromUri(UriUtils.toPath(uri));
			}
			// Relies on FileInfo equality, so a document already in the list is not added twice.
			index = files.indexOf(file);
			if (index < 0) {
				files.add(file);
				return files.size() - 1;
			}
		} catch (Throwable th) {
			DebugLog.logErrorThrowable("TextEditorActivity", "1", th);
		}
		return index;
	}

	// Streams the file through the pattern, keeping a tail of each chunk for matches that cross chunk borders
	static long replaceInFile(MiEditor editor, String path, Pattern pattern, String replacement) throws IOException {
		// Replaces every match of the pattern in the whole file and writes the result to path with
		// the editor's charset, without loading the file into the editor.
		Charset charset = editor.charset;
		// zoomLevel holds the line-break mode that writeWithLineBreaks applies to each written
		// chunk.
		int lineBreak = editor.zoomLevel;
		BufferedWriter writer = null;
		BufferedReader reader = null;
		InputStream in = null;
		try {
			in = openStream(editor);
			reader = new BufferedReader(newReader(in, charset), 65536);
			OutputStream out = editor.document.provider.openOutput(path, false);
			writer = new BufferedWriter(newWriter(out, charset), 65536);
			// The pattern's source length sets how many chars are held back; for a literal search
			// it equals the match length.
			int length = pattern.pattern().length();
			// For literal patterns the replacement is quoted so $ and backslashes are inserted as
			// text; regex replacements keep their group references.
			String quoted = (pattern.flags() & Pattern.LITERAL) != 0 ? Matcher.quoteReplacement(replacement) : replacement;
			Thread thread = Thread.currentThread();
			StringBuilder builder = new StringBuilder();
			long written = 0L;
			int read;
			// The editor's charBuffer is reused as the read buffer, so its size sets the chunk
			// size.
			while ((read = reader.read(editor.charBuffer)) > 0 && !thread.isInterrupted()) {
				Matcher matcher = pattern.matcher(builder.append(editor.charBuffer, 0, read));
				StringBuffer replaced = new StringBuffer();
				// The last (pattern length - 1) input characters are held back unreplaced and
				// prepended to the next chunk. Only matches starting before them are replaced here.
				int keepFrom = Math.max(0, builder.length() - Math.max(0, length - 1));
				int matchEnd = 0;
				// Example: pattern "abc" with 100 chars buffered gives keepFrom 98, so matches
				// starting at 0 to 97 are replaced and the last 2 chars wait for the next chunk.
				while (matcher.find() && matcher.start() < keepFrom) {
					matcher.appendReplacement(replaced, quoted);
					matchEnd = matcher.end();
				}
				// Text between the last replaced match and the held-back tail is copied unchanged;
				// when a replaced match ran into the tail, carrying starts after that match.
				int carryFrom = Math.max(matchEnd, keepFrom);
				replaced.append(builder, matchEnd, carryFrom);
				builder = new StringBuilder(builder.substring(carryFrom));
				// When the text is shorter than the held-back length, nothing is written
				// this round and the whole text is carried forward.
				if (replaced.length() > 0) {
					String chunk = replaced.toString();
					writeWithLineBreaks(writer, chunk, lineBreak);
					written += chunk.length();
				}
			}
			// After the last read the held-back tail is replaced in full.
			if (builder.length() > 0) {
				String rest = pattern.matcher(builder).replaceAll(quoted);
				writeWithLineBreaks(writer, rest, lineBreak);
				written += rest.length();
			}
			writer.close();
			// The count is of chars before line-break conversion.
			return written;
		} finally {
			CommonUtils.closeQuietly(writer);
			CommonUtils.closeQuietly(reader);
			CommonUtils.closeQuietly(in);
		}
	}

	/**
	 * Temporary copy that applies the line-break mode to the whole file.
	 */
	static FileInfo saveToTemp(MiEditor editor, String contents, Charset charset, int zoomLevel) {
		return saveEditorContent(editor, contents, true, charset, zoomLevel, true);
	}

	/**
	 * Rebuilds the match list over text and sets index to the first match at or after from. If
	 * none is that far on, index stays 0 and the search wraps to the first match.
	 */
	static void findMatches(MiEditor editor, CharSequence text, int from) {
		try {
			editor.search.clear();
			editor.search.index = 0;
			Matcher matcher = editor.search.pattern.matcher(text);
			while (matcher.find()) {
				int start = matcher.start();
				editor.search.lengths.add(Integer.valueOf(matcher.end() - start));
				editor.search.matches.add(Integer.valueOf(start));
			}
			SearchState search = editor.search;
			// Example: matches at 10, 50 and 90 with the caret at 60 give index 2.
			for (int i = 0; i < search.matches.size(); i++) {
				if (search.matches.get(i).intValue() >= from) {
					search.index = i;
					return;
				}
			}
		} catch (Throwable th) {
			DebugLog.logErrorThrowable("TextEditorActivity", "FIND_ALL", th);
			AppUtils.postToast(PathUtils.getRootMessage(th));
		}
	}

	/**
	 * Removes the page and selects the page at the pager's current item with force, since the
	 * selected index may now point at another page; with no pages left the activity finishes.
	 */
	void closePage(MiScrollView view) {
		PageAdapter adapter = getPageAdapter();
		adapter.pages.remove(view);
		adapter.d();
		if (getPageAdapter().a() > 0) {
			selectPage(getPageAdapter().pageAt(pager.getCurrentItem()), true);
		}
		if (getPageAdapter().a() == 0) {
			super.finishActivity();
		}
	}

	/**
	 * Clips the spans to the requested range. Example: range 100 to 200 and a match at 90 to 120
	 * get spans on 100 to 120.
	 */
	static final void applySpans(MiEditor editor, Spannable text, int start, int regionStart, int end, int regionEnd,
			CharacterStyle[] spans) {
		editor.setSpans(text, Math.max(start, regionStart), Math.min(end, regionEnd), spans);
	}

	/**
	 * Adds a home screen shortcut that opens this activity, labelled with the editor's name.
	 */
	static void showAddToShortcut(TextEditorActivity activity) {
		AppUtils.createShortcut(activity, TextEditorActivity.class, true, null,
				ResourceHelper.getString(R.string.editor_text),
				Theme.getMipmap(R.mipmap.icon_editor_text));
	}

	/**
	 * The stored size is in pixels and is shown in dp; the seek bar runs from 0 to 60.
	 */
	static void showFontSizeDialog(TextEditorActivity activity) {
		int fontSize = SizeUtils.pxToDp(Integer.parseInt(getSetting("fontsize", String.valueOf(SizeUtils.defaultFontSize))));
		AlertDialog dialog = new AlertDialog(activity, ResourceHelper.getString(R.string.font_size), null);
		dialog.okListener = new FontSizeClickListener(activity);
		dialog.addTextRow(R.string.font_size, String.valueOf(fontSize), false);
		dialog.addSeekBar(R.string.enter_key, 60, fontSize, new FontSizeSeekListener(activity));
		dialog.setOkTextRes(R.string.save).show();
	}

	/**
	 * Re-runs the search 30 ms after the last edit, only while a search is active.
	 */
	static void scheduleFind(TextEditorActivity activity, MiEditor editor) {
		if (editor.search != null) {
			activity.sendDelayedMessage(200, editor, 30);
		}
	}

	/**
	 * Mirrors findNext backwards. In a paged file, having no match or no earlier one starts
	 * ClearEditorRunnable on the search worker; in a whole file the index wraps, so from 0 with 4
	 * matches it becomes 3.
	 */
	static void undoSearchStep(TextEditorActivity activity, MiEditor editor) {
		if (!editor.highlighting) {
			SearchState search = editor.search;
			if (search.notFound() || search.index - 1 < 0) {
				activity.stopSearching();
				activity.searchWorker = new WorkerThread(new ClearEditorRunnable(activity, editor));
				activity.searchWorker.start();
				return;
			}
		}

		SearchState search = editor.search;
		boolean moved = false;
		if (!search.notFound()) {
			search.index--;
			if (search.index < 0) {
				search.index = search.matches.size() - 1;
			}
			moved = true;
		}
		if (moved) {
			activity.selectCurrentMatch(editor);
		}
	}

	/**
	 * Shows the path and the counts from computeStats, with no cancel button.
	 */
	static void showDetailsDialog(TextEditorActivity activity, MiEditor editor) {
		activity.computeStats(editor);
		new AlertDialog(activity, ResourceHelper.getString(R.string.details), null)
				.addTextRow(R.string.path,
						ResourceHelper.getString(R.string.path) + ": " + editor.fileName, false)
				.addTextRow(R.string.chars,
						ResourceHelper.getString(R.string.chars) + ": " + activity.stats.totalChars, false)
				.addTextRow(R.string.letters,
						ResourceHelper.getString(R.string.letters) + ": " + activity.stats.letterCount, false)
				.addTextRow(R.string.words,
						ResourceHelper.getString(R.string.words) + ": " + activity.stats.wordCount, false)
				.addTextRow(R.string.lines,
						ResourceHelper.getString(R.string.lines) + ": " + activity.stats.lineCount, false)
				.addTextRow(R.string.whitespace,
						ResourceHelper.getString(R.string.whitespace) + ": " + activity.stats.whitespaceCount, false)
				.setCancelVisible(false)
				.show();
	}

	/**
	 * A detected charset is passed as null, so no row is shown as selected.
	 */
	static void showCharsetDialog(TextEditorActivity activity, MiEditor editor) {
		List<ListItem> items = CharsetInfo.buildChoiceItems(editor.newFile ? null : editor.charset);
		new ListDialog(activity, ResourceHelper.getString(R.string.charset), null)
				.setList(items, new CharsetSelectListener(activity, items, editor), false).setOkVisible(false).setCancelVisible(false).show();
	}

	static void showHighlightDialog(TextEditorActivity activity, MiEditor editor) {
		List<ListItem> items = new ArrayList<>();
		Drawable checked = Theme.getDrawable(R.drawable.btn_radio_on, false);
		Drawable unchecked = Theme.getDrawable(R.drawable.btn_radio_off, false);
		for (List<String> syntax : Annotations.all()) {
			// A rule set is checked only when it is the same list object as the editor's messages.
			items.add(new ListItem(Annotations.nameOf(syntax), editor.messages == syntax ? checked : unchecked,
					syntax.toString()));
		}
		new ListDialog(activity, ResourceHelper.getString(R.string.highlight_as), "")
				.setList(items, new HighlightSelectListener(activity, editor), false).setOkVisible(false).setCancelVisible(false).show();
	}

	/**
	 * Writes the current text to a temporary copy and hands it to IntentHelper; on failure a toast
	 * reports it.
	 */
	static void shareEditorFile(TextEditorActivity activity, MiEditor editor) {
		String contents = editor.getText().toString();
		try {
			// convert is false, so the unedited parts of the file are copied as read while the
			// editor text still gets the line-break mode.
			FileInfo file = saveEditorContent(editor, contents, true, editor.charset, editor.zoomLevel, false);
			Set<FileInfo> files = new HashSet<>();
			files.add(file);
			IntentHelper.sendViaBluetooth(files, activity, "android.intent.action.VIEW", false);
		} catch (Exception e) {
			DebugLog.logErrorException("TextEditorActivity", e);
			AppUtils.postToast(ResourceHelper.getString(R.string.failed));
		}
	}

	/**
	 * Mode 3 rereads the portion from the cached position.
	 */
	final void reload(MiEditor editor) {
		loadPortion(editor, 3, true);
	}

	/**
	 * Replaces the current match in the text and moves to the next one; when none remain it shows
	 * done, with count when positive, and leaves search mode.
	 */
	final void replaceCurrent(MiEditor editor, int count) {
		if (editor.search.notFound()) {
			return;
		}
		editor.getText().replace(editor.search.currentMatch(), editor.search.currentMatch() + editor.search.lengths.get(editor.search.index),
				editor.search.replacement);
		// Removes a pending code 200 re-search, which would rebuild the list and discard the
		// offsets that removeCurrent adjusts next.
		workHandler.removeMessages(200);
		editor.search.removeCurrent();
		if (editor.search.count() > 0) {
			findNext(editor);
			return;
		}
		AppUtils.showToast(this,
				new StringBuilder().append(ResourceHelper.getString(R.string.done))
						.append(count > 0 ? " (" + count + ")" : "").toString());
		exitSearch(editor);
	}

	// Mode 1 and 3 start reading from the cached position; otherwise the next chunk is appended
	final void loadPortion(MiEditor editor, int mode, boolean post) {
		// Mode 0 loads nothing.
		if (mode == 0) {
			return;
		}
		// autoSave is the guard against overlapping loads: while a load or a revert is running,
		// further calls return at once.
		if (editor.autoSave) {
			return;
		}
		editor.autoSave = true;
		long startRunTime = System.currentTimeMillis();
		DebugLog.logDebugTag("TextEditorActivity", "Started...");
		editor.defaultMode = mode;
		try {
			// Modes 1 and 3 start a new builder and reopen the reader, seeking by cachedLine under
			// updateReader's rule.
			if (editor.defaultMode == 1 || editor.defaultMode == 3) {
				editor.builder = new StringBuilder();
				updateReader(editor, (long) editor.cachedLine, true);
				editor.keepScroll = false;
				// keepScroll is set whenever a read finds no more data, marking that the reader
				// reached the end.
				int len = editor.fileEntry.read(editor.charBuffer, editor.charBuffer.length);
				if (len <= 0) {
					editor.keepScroll = true;
					// autoSave is reset only on the early returns and on errors, not on the normal paths. The
					// normal paths are reset by updateHandler or by the callers.
					editor.autoSave = false;
					return;
				}
				editor.timestamp += (long) len;
				editor.builder.append(editor.charBuffer, 0, len);
				editor.cursorPoint = measureText((TextView) editor, editor.builder.toString());
			}
			// While the builder holds at most two buffers, reading continues until it holds more
			// or the file ends, then the text is posted. Example: with an 8192 buffer, reads
			// continue until the builder passes 16384 chars.
			if (editor.builder.length() <= editor.charBuffer.length * 2) {
				while (editor.builder.length() <= editor.charBuffer.length * 2) {
					int len = editor.fileEntry.read(editor.charBuffer, editor.charBuffer.length);
					if (len == -1) {
						editor.keepScroll = true;
						break;
					}
					editor.timestamp += (long) len;
					editor.builder.append(editor.charBuffer, 0, len);
				}
				if (post) {
					postContent(editor);
				}
				return;
			}
			// With the builder already full, one more chunk is read, the oldest buffer-length of
			// text is dropped and the rest posted before the new chunk is appended.
			int len = editor.fileEntry.read(editor.charBuffer, editor.charBuffer.length);
			if (len <= 0) {
				editor.keepScroll = true;
				editor.autoSave = false;
				return;
			}
			// The posted text lacks the chunk just read, although timestamp counts it.
			editor.builder.delete(0, editor.charBuffer.length);
			if (post) {
				postContent(editor);
			}
			editor.timestamp += (long) len;
			editor.builder.append(editor.charBuffer, 0, len);
			// paused makes UpdateHandler only set the text, skipping caret restore, re-enabling
			// and clearing autoSave.
			editor.paused = true;
		} catch (Throwable th) {
			DebugLog.logErrorException("TextEditorActivity", th);
			AppUtils.postToast(Integer.valueOf(R.string.failed));
			editor.autoSave = false;
		} finally {
			DebugLog.logDebugTag("TextEditorActivity", new StringBuilder("Finished ")
					.append(System.currentTimeMillis() - startRunTime).append(" ms").toString());
		}
	}

	/**
	 * Reports success and sets the activity result with the editor's intent.
	 */
	final void onSaved(MiEditor editor, FileInfo file, boolean exit) {
		AppUtils.showToast(this, ResourceHelper.getString(R.string.done));
		setResult(-1, editor.intent);
		// Media is told about the saved file, or about the original document when it is read-only.
		if (!editor.readOnly) {
			MediaNotifier.notifyAdded(file);
		} else {
			MediaNotifier.notifyAdded(editor.document);
		}
		if (exit) {
			closePage(editor.getScrollView());
			return;
		}
		// A paged file is reread from the cached position in mode 3 after the save.
		if (!editor.highlighting) {
			loadPortion(editor, 3, true);
		}
		updateButtons(editor);
	}

	/**
	 * Compiles the search pattern, replaces any running search worker and starts SearchRunnable.
	 * An invalid regex throws out of Pattern.compile to the caller.
	 */
	final void startSearch(MiEditor editor, String text, boolean matchCase, boolean regex, boolean replaceAll,
			String replacement, View view) {
		// In java.util.regex 8 is MULTILINE and 2 is CASE_INSENSITIVE, so a search ignoring case
		// gets 10; without regex 0x10, LITERAL, makes metacharacters match as themselves, which
		// replaceInFile checks.
		int flags = !matchCase ? 10 : 8;
		flags = !regex ? flags | 0x10 : flags;
		editor.search = new SearchState(text, flags, replaceAll, replacement);
		editor.search.pattern = Pattern.compile(editor.search.searchText, editor.search.flags);
		stopSearching();
		searchWorker = new WorkerThread(new SearchRunnable(this, editor, view));
		searchWorker.start();
	}

	/**
	 * Runs on a worker: searches the builder and loads further portions, forward in mode 2 and
	 * backward in mode 1, until there is a match, the reader position reaches the document size or
	 * the thread is interrupted. Then it posts the builder with paused cleared.
	 */
	final void findInPortions(MiEditor editor, boolean forward) {
		int mode = forward ? 2 : 1;
		try {
			editor.search.clear();
			while (true) {
				findMatches(editor, editor.builder, 0);
				if (editor.search.matches.size() > 0 || editor.position >= editor.document.extraSize
						|| Thread.currentThread().isInterrupted()) {
					break;
				}
				// Clears the guard left by the previous load so the next loadPortion call
				// proceeds.
				editor.autoSave = false;
				loadPortion(editor, mode, false);
			}
			editor.paused = false;
			postContent(editor);
			AppUtils.sleep(1000L);
		} catch (Throwable th) {
			DebugLog.logErrorThrowable("TextEditorActivity", "FIND_ALL", th);
			AppUtils.postToast(PathUtils.getRootMessage(th));
		}
	}

	/**
	 * Only interrupts the worker; SearchRunnable and findInPortions check for the interrupt
	 * themselves.
	 */
	final void stopSearching() {
		if (searchWorker != null && !searchWorker.isInterrupted()) {
			searchWorker.interrupt();
		}
	}

	// Writes the text before the loaded portion, the edited portion and the rest of the file
	@SneakyThrows
	static FileInfo saveEditorContent(MiEditor editor, String contents, boolean toTemp, Charset charset,
			int zoomLevel, boolean convert) {
		// Errors are logged and rethrown, and autoSave is cleared on every exit.
		DebugLog.logInfoTag("TextEditorActivity", new StringBuilder("Local path: ").append(
				editor.document.path).toString());
		try {
			// A direct save is used when the reader reached the end and the path is outside the
			// app's storages: the file goes to the cache directory and finishSave copies it over
			// the original through RootHelper.
			boolean isDirectSave = editor.keepScroll && AppImpl.storage.isOutsideStorages(editor.document.path, false);
			String tmpFilePath;

			// Target choice: content URIs are written in place, temporary copies go to the temp
			// folder under the same name, direct saves use a nanoTime name in the cache, and
			// others a sibling with a nanoTime suffix.
			if (editor.wrapLines) {
				tmpFilePath = editor.document.path;
			} else if (toTemp) {
				tmpFilePath = AppUtils.joinPath(AppUtils.getTempPath(), editor.document.getName());
			} else if (isDirectSave) {
				tmpFilePath = AppUtils.fileInCacheDir(String.valueOf(System.nanoTime())).getPath();
			} else {
				tmpFilePath = editor.document.path + System.nanoTime();
			}

			InputStream fis = null;
			BufferedReader reader = null;
			BufferedWriter writer = null;
			try {
				OutputStream tmpFos = editor.document.provider.openOutput(tmpFilePath, false);
				if (tmpFos == null) {
					// A content URI that cannot be opened for writing is reported as permission
					// denied.
					throw editor.wrapLines ? new SecurityException(ResourceHelper.getString(R.string.permission_denied))
							: new NullPointerException("Null output!");
				}

				fis = TextEditorActivity.openStream(editor);
				if (fis == null) {
					throw new IOException("Local input null!");
				}

				reader = new BufferedReader(newReader(fis, editor.charset), 65536);
				writer = new BufferedWriter(newWriter(tmpFos, charset), 65536);
				char[] buffer = new char[65536];
				// File offset of the first loaded char; the text before it is copied unchanged.
				long portionStart = editor.timestamp - editor.lastScrollX;
				boolean skipped = false;
				long totalBytesRead = 0L;
				while (true) {
					// Once the next 64K read would reach the portion, exactly the head up to it is
					// read, the editor text is written in its place and the old portion is
					// skipped. Example: portionStart 100000 gives one full 65536 read and then a
					// 34464-char head.
					if (!skipped && totalBytesRead + 65536L >= portionStart) {
						char[] head = new char[(int) (portionStart - totalBytesRead)];
						int bytesRead = reader.read(head);
						if (bytesRead >= 0) {
							long afterHead = totalBytesRead + bytesRead;
							// convert applies the line-break mode to the unedited parts too; the
							// editor text gets it either way.
							if (convert && zoomLevel != 0) {
								writeWithLineBreaks(writer, String.copyValueOf(head, 0, bytesRead), zoomLevel);
							} else {
								writer.write(head, 0, bytesRead);
							}
							writeWithLineBreaks(writer, contents, zoomLevel);
							// The skipped span is the old portion as read from the file, after
							// which copying resumes with the rest of the file.
							long remainingBytesToSkip = editor.timestamp - afterHead;
							if (remainingBytesToSkip > 0L) {
								reader.skip(remainingBytesToSkip);
								totalBytesRead = afterHead + remainingBytesToSkip;
								skipped = true;
								continue;
							}
						}
						break;
					}

					int bytesRead = reader.read(buffer);
					if (bytesRead < 0) {
						break;
					}
					totalBytesRead += (long) bytesRead;
					if (convert && zoomLevel != 0) {
						writeWithLineBreaks(writer, String.copyValueOf(buffer, 0, bytesRead), zoomLevel);
					} else {
						writer.write(buffer, 0, bytesRead);
					}
				}
				writer.close();
			} finally {
				CommonUtils.closeQuietly(writer);
				CommonUtils.closeQuietly(reader);
				CommonUtils.closeQuietly(fis);
			}

			return finishSave(editor, tmpFilePath, isDirectSave, toTemp);
		} catch (Throwable e) {
			DebugLog.logInfoTag("TextEditorActivity", new StringBuilder("Error: ").append(e.toString()).toString());
			throw e;
		} finally {
			// Clears the load guard on every exit, whether the save succeeded or failed.
			editor.autoSave = false;
		}
	}
}
