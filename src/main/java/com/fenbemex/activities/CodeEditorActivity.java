package com.fenbemex.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import app.charset.CharsetInfo;
import app.charset.Charsets;
import app.util.AppUtils;
import app.util.CommonUtils;
import app.util.DebugLog;
import app.util.PathUtils;
import app.util.UriUtils;
import app.util.ViewTinter;
import app.util.WorkerThread;
import app.util.XmlUtils;

import com.fenbemex.MediaNotifier;
import com.fenbemex.ProgressDialogHelper;
import com.fenbemex.adapter.MenuItemAdapter;
import com.fenbemex.dialog.AlertDialog;
import com.fenbemex.dialog.BrowseDialog;
import com.fenbemex.dialog.FormDialog;
import com.fenbemex.dialog.ListDialog;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.fileinfo.FileInfo;
import com.fenbemex.fileinfo.StreamChunker;
import com.fenbemex.fileio.TextReader;
import com.fenbemex.provider.ContentUriFileSystem;
import com.fenbemex.provider.FileOperations;
import com.fenbemex.resources.ResourceHelper;
import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.Storages;
import com.fenbemex.resources.Theme;
import com.fenbemex.test.R;

import editor.CodeEditView;
import editor.EventListener;
import editor.SpannedText;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * The code editor: each file from the intent opens as a document (an EventListener page) with
 * syntax colours, auto-indent, undo, find and replace, go to, charset, save and save as. The
 * title lists the open documents; the status line shows where the caret is.
 */
public class CodeEditorActivity extends FenbemexActivity {
	/** Syntaxes offered by "highlight as": label and the type the highlighter reads. */
	private static final String[][] SYNTAXES = {{"C / C++ / Java / JavaScript", "java"}, {"HTML / XML", "xml"},
			{"Shell / Python / Ruby", "sh"}, {"SQL", "sql"}, {"Properties / INI", "properties"}};

	/** The suggestion table auto complete reads: the words of the document. */
	private static final String WORDS = "editor_words.db";

	final Handler handler = new Handler(Looper.getMainLooper());
	final List<EventListener> editors = new ArrayList<>();
	/** The document shown, and the view that has the focus among them. */
	EventListener editor;
	EventListener editView;
	/** Go-to dialog: percent picked on the seek bar. */
	int position;
	boolean keyBarVisible, fullscreen, hardwareKeyboard;
	boolean suppressFocus, pendingSearch, saving;
	TextView insertModeView;
	ImageView actionButton;
	/** Length of the last match found, to select it. */
	int matchLength;
	private Pattern searchPattern;
	private String searchReplacement;
	private FrameLayout container;
	private TextView titleView, statusView;
	private WorkerThread loadWorker;
	private final CursorUpdateTask cursorTask = new CursorUpdateTask(this);

	/** Shows the caret's place from the last report of the document shown. */
	static final class CursorUpdateTask implements Runnable {
		final CodeEditorActivity activity;
		int line, column, selectionLength, selectedLines, lineCount, offset, textLength;

		CursorUpdateTask(CodeEditorActivity activity) {
			this.activity = activity;
		}

		@Override
		public final void run() {
			if (activity.statusView == null || activity.editor == null) {
				return;
			}
			StringBuilder status = new StringBuilder("  Ln:").append(line).append("  Col:").append(column).append("  Ch:")
					.append(offset).append("/").append(textLength).append("  Sel:").append(selectionLength).append("|")
					.append(selectedLines).append("  Lines:").append(lineCount);
			if (activity.editor.charset != null) {
				status.append("   ").append(activity.editor.charset.name());
			}
			activity.statusView.setText(status.toString());
		}
	}

	/** Marks its document changed when its text changes. */
	private final class DirtyWatcher implements TextWatcher {
		private final EventListener document;

		DirtyWatcher(EventListener document) {
			this.document = document;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			if (!document.dirty) {
				document.dirty = true;
				updateButtons();
			}
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	}

	/** Go-to dialog: the row above the seek bar shows the char or line the percent points at. */
	private final class GotoSeekListener implements SeekBar.OnSeekBarChangeListener {
		private final EventListener document;
		private final RadioGroup radioGroup;

		GotoSeekListener(EventListener document, RadioGroup radioGroup) {
			this.document = document;
			this.radioGroup = radioGroup;
		}

		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			position = progress;
			TextView row = (TextView) FormDialog.findView(seekBar, 1234);
			if (row != null) {
				row.setText(formatPosition(document, radioGroup.getCheckedRadioButtonId() == R.string.chars, progress));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}

	/** Font size dialog: shows the size picked. */
	private static final class SizeSeekListener implements SeekBar.OnSeekBarChangeListener {
		@Override
		public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			TextView row = (TextView) FormDialog.findView(seekBar, R.string.font_size);
			if (row != null) {
				row.setText(String.valueOf(progress));
			}
		}

		@Override
		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(SeekBar seekBar) {
		}
	}

	private SharedPreferences prefs() {
		return getPreferences(MODE_PRIVATE);
	}

	private CodeEditView.EditorProps loadProps() {
		SharedPreferences prefs = prefs();
		CodeEditView.EditorProps props = new CodeEditView.EditorProps();
		props.textSize = prefs.getInt("font_size", props.textSize);
		props.wrap = prefs.getBoolean("wrap", false);
		props.showLineNumbers = prefs.getBoolean("line_numbers", true);
		props.autoIndent = prefs.getBoolean("auto_indent", true);
		props.editable = prefs.getBoolean("editable", true);
		props.autoComplete = prefs.getBoolean("auto_complete", false);
		props.textColor = Theme.getColorOrBlack("TEXT_EDITOR_FOREGROUND");
		props.accentColor = Theme.getColorOrBlack("BG_BAR_MAIN");
		return props;
	}

	final void saveSettings() {
		if (editor == null) {
			return;
		}
		CodeEditView.EditorProps props = editor.getProps();
		prefs().edit().putInt("font_size", props.textSize).putBoolean("wrap", props.wrap)
				.putBoolean("line_numbers", props.showLineNumbers).putBoolean("auto_indent", props.autoIndent)
				.putBoolean("editable", props.editable).putBoolean("auto_complete", props.autoComplete)
				.putBoolean("no_keyboard", hardwareKeyboard).putBoolean("key_bar", keyBarVisible)
				.putBoolean("fullscreen", fullscreen).apply();
	}

	/*
	 * DOCUMENTS
	 */

	final void loadIntent(Intent intent) {
		if (loadWorker != null && !loadWorker.isInterrupted()) {
			loadWorker.interrupt();
		}
		loadWorker = new WorkerThread(new IndexRunnable(this, intent));
		loadWorker.start();
	}

	static int collectFiles(Intent intent, List<FileInfo> files, Thread thread) {
		return TextEditorActivity.resolveIntentFiles(intent, files, thread);
	}

	final EventListener openFile(FileInfo file, Intent intent) {
		for (EventListener open : editors) {
			if (file.path.equals(open.fileName)) {
				open.launchIntent = intent;
				selectEditor(open, false);
				return open;
			}
		}
		EventListener document = new EventListener(this, loadProps(), getResources().getDisplayMetrics().densityDpi * 1000L,
				this::onEditorKey, WORDS);
		document.decoder = file;
		document.fileName = file.path;
		document.launchIntent = intent;
		String charset = intent != null ? intent.getStringExtra("charset") : null; // a copy just saved as: its charset
		document.autoCharset = charset == null;
		document.charset = charset != null ? Charset.forName(charset) : null;
		document.temp = file.provider instanceof ContentUriFileSystem;
		document.writable = !document.temp;
		document.setNoSoftKey(hardwareKeyboard);
		document.setInfoUpdateListener(new CursorStateListener(cursorTask));
		document.setOnFocusChangeListener(new EditorFocusListener(this));
		document.setOnClickListener(new EditorClickListener(this));
		document.progress.setListener(this::updateButtons);
		editors.add(document);
		container.addView(document, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setCurrentEditor(document, false);
		reload(document);
		return document;
	}

	/** Reads the document's file again, in its charset or a detected one. */
	final void reload(EventListener document) {
		document.progress.start();
		new WorkerThread(() -> readText(document)).start();
	}

	private void readText(EventListener document) {
		InputStream in = null;
		try {
			FileInfo file = document.decoder;
			if (document.autoCharset || document.charset == null) {
				InputStream probe = file.openStream(0L);
				try {
					document.charset = Charsets.detectStreamCharset(probe, Charsets.defaultCharset);
				} finally {
					CommonUtils.closeQuietly(probe);
				}
			}
			in = file.openStream(0L);
			StringBuilder content = new StringBuilder();
			Reader reader = new InputStreamReader(in, document.charset);
			char[] buffer = new char[16384];
			int read;
			while ((read = reader.read(buffer)) > 0) {
				content.append(buffer, 0, read);
			}
			SpannedText text = new SpannedText(content, content.length());
			text.autoIndent = document.getProps().autoIndent;
			handler.post(new RestoreTextRunnable(this, document, text));
		} catch (Throwable th) {
			DebugLog.logErrorException("CodeEditorActivity", th);
			AppUtils.postToast(PathUtils.getErrorMessage(th));
		} finally {
			CommonUtils.closeQuietly(in);
			handler.post(StopRunnable.create(document));
		}
	}

	/** The text is on the page: watch it for changes and colour it. */
	final void onTextRestored(EventListener document) {
		SpannedText text = document.getText();
		text.setSpan(new DirtyWatcher(document), 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		document.progress.start();
		new WorkerThread(() -> {
			try {
				String type = TextUtils.isEmpty(document.getHighlightAs()) ? document.decoder.extension : document.getHighlightAs();
				text.attachHighlighter(text, type, document.decoder.size, (WorkerThread) Thread.currentThread());
				handler.post(document::showCursor);
			} finally {
				document.progress.finish();
			}
		}).start();
		updateTabs();
		updateButtons();
		applyAutoComplete(document);
	}

	/** With auto complete on, the words of the document fill the suggestion table the typing looks words up in. */
	final void applyAutoComplete(EventListener document) {
		if (!document.getProps().autoComplete || document.getText() == null) {
			document.setAdapter(null);
			return;
		}
		String content = document.getText().toString();
		new WorkerThread(() -> {
			SQLiteDatabase db = openOrCreateDatabase(WORDS, MODE_PRIVATE, null);
			try {
				db.execSQL("CREATE TABLE IF NOT EXISTS words (word TEXT PRIMARY KEY)");
				db.execSQL("DELETE FROM words");
				Matcher word = Pattern.compile("[\\p{L}_][\\p{L}\\p{N}_]+").matcher(content);
				while (word.find()) {
					db.execSQL("INSERT OR IGNORE INTO words (word) VALUES (?)", new Object[] {word.group()});
				}
			} finally {
				db.close();
			}
			handler.post(() -> document.setAdapter(new MenuItemAdapter<>(this, new ArrayList<String>(), R.dimen.popup_item_height, 0)));
		}).start();
	}

	final void setCurrentEditor(EventListener document, boolean focus) {
		editor = document;
		editView = document;
		for (EventListener open : editors) {
			open.setVisibility(open == document ? View.VISIBLE : View.GONE);
		}
		insertModeView.setText(document.getProps().hideCursor ? "\u25b2INS" : "\u25b2OVR");
		updateTabs();
		updateButtons();
		if (focus) {
			document.requestFocus();
		}
	}

	final void selectEditor(EventListener document, boolean focus) {
		setCurrentEditor(document, focus);
	}

	final void updateTabs() {
		if (editor != null) {
			titleView.setText((editor.dirty ? "*" : "") + editor.decoder.getName()
					+ (editors.size() > 1 ? "  (" + (editors.indexOf(editor) + 1) + "/" + editors.size() + ")" : ""));
		}
	}

	final void updateButtons() {
		boolean canSave = editor != null && editor.dirty && editor.getProps().editable && !editor.progress.isRunning();
		actionButton.setEnabled(canSave);
		actionButton.setAlpha(canSave ? 1.0F : 0.6F);
		updateTabs();
	}

	private void showEditors(View anchor) {
		List<ListItem> items = new ArrayList<>();
		for (EventListener open : editors) {
			items.add(new ListItem(editors.indexOf(open), null, (open.dirty ? "*" : "") + open.decoder.getName(), new Object[] {open}));
		}
		helper.setAdapter(new MenuItemAdapter<>(this, items, R.dimen.popup_item_height, 0), 0);
		helper.setOnItemClickListener(new EditorItemClickListener(this));
		helper.show(anchor);
	}

	final void onEditorClick(EventListener document) {
		if (helper != null && helper.popup.window.isShowing()) {
			helper.popup.dismiss();
		}
		AppUtils.updateKeyboard(this, document, document.getProps().editable && !hardwareKeyboard);
	}

	/** Closing a changed document asks whether to save it first. */
	private void requestClose(EventListener document) {
		if (!document.dirty) {
			closePage(document);
			return;
		}
		FormDialog dialog = new AlertDialog(this, ResourceHelper.getString(R.string.save), ResourceHelper.getString(R.string.save_msg));
		dialog.okListener = new ToggleOpenClickListener(this, document);
		dialog.cancelListener = new OpenClickListener(this, document);
		dialog.setOkTextRes(R.string.yes).setCancelTextRes(R.string.no);
		dialog.setOnDismissListener(new OpenDismissListener(this, document));
		dialog.show();
	}

	final void closeEditor(boolean close, EventListener document) {
		if (close) {
			closePage(document);
		} else {
			reload(document);
		}
	}

	final void onCloseDismissed(EventListener document) {
		updateButtons();
	}

	final void closePage(EventListener document) {
		editors.remove(document);
		container.removeView(document);
		if (editors.isEmpty()) {
			finishActivity();
		} else {
			setCurrentEditor(editors.get(editors.size() - 1), false);
		}
	}

	/*
	 * SAVING
	 */

	final void save(EventListener document, boolean exit) {
		if (!document.dirty) {
			if (exit) {
				closePage(document);
			}
			return;
		}
		document.progress.start();
		ProgressDialogHelper.showProgressDialog(this, true, false, new SaveTask(this, document, exit));
	}

	final void saveAs(EventListener document, boolean exit) {
		BrowseDialog dialog = new BrowseDialog(this, ResourceHelper.getString(R.string.save_as),
				document.isNew ? BrowseDialog.defaultPath : AppUtils.getParentPath(document.fileName), true, false, null);
		dialog.listView.setChoiceMode(AbsListView.CHOICE_MODE_NONE);
		dialog.addInputWithFilters(R.string.enter_name, -1, document.decoder.getName(), FormDialog.nameFilters(), -1, -1, false);
		List<ListItem> charsets = CharsetInfo.buildRadioItems(document.charset, false);
		dialog.addChoiceList(R.string.charset, CharsetInfo.selectedIndex, charsets);
		dialog.addChoiceItems(R.string.line_break, TextReader.lineBreaks());
		dialog.okListener = new SaveClickListener(this, document, dialog, exit);
		dialog.setOkTextRes(R.string.save).show();
	}

	/**
	 * Writes the text, with its line breaks made LF (1), CRLF (2) or CR (3), in the charset: over
	 * the document itself for a temp document, else into a new file of the temp folder.
	 */
	static FileInfo writeToTemp(EventListener document, SpannedText text, boolean toTemp, Charset charset, int lineBreak)
			throws Exception {
		String content = text.toString();
		if (lineBreak == 3) {
			content = content.replaceAll("\r\n|\n", "\r");
		} else if (lineBreak == 2) {
			content = content.replaceAll("(?<!\r)\n", "\r\n");
		} else if (lineBreak == 1) {
			content = content.replaceAll("\r\n?", "\n");
		}
		OutputStream out;
		FileInfo target;
		String tempPath = null;
		if (document.temp && !toTemp) {
			out = document.decoder.provider.openOutput(document.fileName, false);
			target = document.decoder;
		} else {
			tempPath = AppUtils.joinPath(AppUtils.getTempPath(), String.valueOf(System.nanoTime()));
			out = new FileOutputStream(tempPath);
			target = null;
		}
		BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(out, charset), 65536);
		try {
			writer.write(content);
			writer.close();
		} finally {
			CommonUtils.closeQuietly(writer);
		}
		return target != null ? target : FileOperations.findInfo(tempPath);
	}

	/** The written file from offset on, to hand to the document's service. */
	static StreamChunker.StreamChunk writeContent(FileInfo tempFile, long offset) {
		return StreamChunker.newChunk(tempFile.openStream(offset), tempFile.extraSize, tempFile.size);
	}

	final void onSaved(EventListener document, FileInfo file, boolean exit) {
		saving = false;
		document.dirty = false;
		document.isNew = false;
		AppUtils.showToast(this, ResourceHelper.getString(R.string.done));
		setResult(RESULT_OK, document.launchIntent);
		MediaNotifier.notifyAdded(file != null ? file : document.decoder);
		if (exit) {
			closePage(document);
		} else {
			updateButtons();
		}
	}

	final void refreshEditor(EventListener document, String charset) {
		saveSettings();
		document.refreshLayout();
	}

	/*
	 * FIND AND REPLACE
	 */

	/**
	 * Compiles the search (words, case, regex as picked) and finds the next match from the caret;
	 * with a replacement the selected match is replaced first, or every match at once.
	 */
	final void search(EventListener document, String query, boolean matchCase, boolean regex, boolean replaceAll,
			String replacement, View anchor) {
		try {
			int flags = matchCase ? Pattern.UNICODE_CASE : Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
			searchPattern = Pattern.compile(query, regex ? flags : flags | Pattern.LITERAL);
		} catch (PatternSyntaxException e) {
			AppUtils.showToast(this, e.getDescription());
			if (anchor != null) {
				anchor.setEnabled(true);
			}
			return;
		}
		searchReplacement = replacement;
		if (replaceAll && replacement != null && document.getText() != null) {
			SpannedText text = document.getText();
			Matcher matcher = searchPattern.matcher(text.toString());
			List<int[]> matches = new ArrayList<>();
			while (matcher.find()) {
				if (matcher.end() > matcher.start()) {
					matches.add(new int[] {matcher.start(), matcher.end()});
				}
			}
			for (int i = matches.size() - 1; i >= 0; i--) {
				text.replace(matches.get(i)[0], matches.get(i)[1], replacement);
			}
			AppUtils.showToast(this, ResourceHelper.getString(R.string.done) + " (" + matches.size() + ")");
		} else {
			revealResult(document);
		}
		if (anchor != null) {
			anchor.setEnabled(true);
		}
	}

	/** Next match of the last search; with a replacement, the selected match is replaced first. */
	final void revealResult(EventListener document) {
		SpannedText text = document.getText();
		if (searchPattern == null || text == null) {
			showFindDialog(document, false);
			return;
		}
		if (searchReplacement != null) {
			int start = Math.min(Selection.getSelectionStart(text), Selection.getSelectionEnd(text));
			int end = Math.max(Selection.getSelectionStart(text), Selection.getSelectionEnd(text));
			if (start >= 0 && end > start && searchPattern.matcher(text.subSequence(start, end)).matches()) {
				text.replace(start, end, searchReplacement);
				Selection.setSelection(text, start + searchReplacement.length());
			}
		}
		document.progress.start();
		new WorkerThread(new HighlightTask(this, document, searchPattern.pattern(), searchReplacement, true, true)).start();
	}

	/** Where the next (or previous) match starts, past the selection, wrapping round; -1 for none. */
	final int findMatch(EventListener document, String query, String replacement, boolean forward, boolean wrap) {
		SpannedText text = document.getText();
		if (text == null || searchPattern == null) {
			return -1;
		}
		String content = text.toString();
		int start = Math.min(Selection.getSelectionStart(text), Selection.getSelectionEnd(text));
		int end = Math.max(Selection.getSelectionStart(text), Selection.getSelectionEnd(text));
		Matcher matcher = searchPattern.matcher(content);
		int found = -1;
		if (forward) {
			if (findNonEmpty(matcher, Math.max(0, end)) || wrap && findNonEmpty(matcher, 0)) {
				found = matcher.start();
				matchLength = matcher.end() - found;
			}
		} else {
			int from = 0;
			while (findNonEmpty(matcher, from) && matcher.start() < start) {
				found = matcher.start();
				matchLength = matcher.end() - found;
				from = matcher.end();
			}
		}
		if (found < 0) {
			AppUtils.postToast(ResourceHelper.getString(R.string.not_found));
		}
		return found;
	}

	/** The first match at or after from that is not empty. */
	private static boolean findNonEmpty(Matcher matcher, int from) {
		if (from > matcher.regionEnd() || !matcher.find(from)) {
			return false;
		}
		while (matcher.end() == matcher.start()) {
			if (!matcher.find()) {
				return false;
			}
		}
		return true;
	}

	static void scrollToMatch(EventListener document, int position) {
		int length = ((CodeEditorActivity) document.getContext()).matchLength;
		Selection.setSelection(document.getText(), position, position + length); // a final selection: the status line follows
		document.selectRange(position, position + length);
	}

	private void showFindDialog(EventListener document, boolean replace) {
		AlertDialog dialog = new AlertDialog(this, ResourceHelper.getString(replace ? R.string.replace : R.string.find), null);
		dialog.addTextInputSimple(R.string.enter_text, 500, true);
		if (replace) {
			dialog.addTextInputSimple(R.string.replace, 500, true);
		}
		dialog.addCheckBoxWithListener(R.string.match_case, null).addCheckBoxWithListener(R.string.regex, null)
				.addCheckBoxWithListener(R.string.words, null);
		if (replace) {
			dialog.addCheckBoxWithListener(R.string.replace_all, null);
			dialog.okListener = new ReplaceClickListener(this, document);
			dialog.cancelListener = new ReplaceRevealClickListener(this, document);
			dialog.setOnDismissListener(new ReplaceDismissListener(this, document));
		} else {
			dialog.okListener = new FindClickListener(this, document);
			dialog.cancelListener = new FindRevealClickListener(this, document);
			dialog.setOnDismissListener(new FindDismissListener(this, document));
		}
		// The dialog stays up: "Go" searches (or replaces), "Next" goes on to the next match.
		dialog.dismissOnOk = false;
		dialog.dismissOnCancel = false;
		dialog.setOkTextRes(R.string.go).setCancelTextRes(R.string.next);
		dialog.show();
	}

	/*
	 * GO TO
	 */

	static String formatPosition(EventListener document, boolean chars, int percent) {
		int total = chars ? document.getTextLength() : document.getLineCount();
		return String.valueOf(Math.max(1, Math.round(total * percent / 100.0F)));
	}

	/** Puts the caret at a char (1-based) or at the start of a line (1-based). */
	static void goToPosition(RadioGroup radioGroup, EventListener document, int value) {
		SpannedText text = document.getText();
		if (text == null) {
			return;
		}
		int offset;
		if (radioGroup.getCheckedRadioButtonId() == R.string.chars) {
			offset = Math.max(0, Math.min(text.length(), value - 1));
		} else {
			offset = text.getLineStart(Math.max(1, Math.min(document.getLineCount(), value)));
		}
		Selection.setSelection(text, offset);
		document.selectRange(offset, offset);
	}

	private void showGoToDialog(EventListener document) {
		AlertDialog dialog = new AlertDialog(this, ResourceHelper.getString(R.string.go_to), null);
		RadioGroup radioGroup = dialog.addRadioGroup("GO_TO", new CharsCheckedListener(this, document), true, R.string.chars,
				R.string.lines);
		boolean chars = radioGroup.getCheckedRadioButtonId() == R.string.chars;
		int total = Math.max(1, chars ? document.getTextLength() : document.getLineCount());
		int current = chars ? Math.max(0, document.getSelectionStart()) + 1 : document.getCurrentLine();
		position = Math.round(current * 100.0F / total);
		dialog.addTextRow(1234, String.valueOf(current), false);
		dialog.addSeekBar(R.string.enter_key, 100, position, new GotoSeekListener(document, radioGroup));
		dialog.okListener = new ApplyIndexClickListener(this, radioGroup, document);
		dialog.setOkTextRes(R.string.go).show();
	}

	/*
	 * SYNTAX, CHARSET, SIZE, OPTIONS
	 */

	private void showHighlightDialog(EventListener document) {
		List<ListItem> items = new ArrayList<>();
		for (String[] syntax : SYNTAXES) {
			items.add(new ListItem(items.size(), null, syntax[0], new Object[] {syntax[1]}));
		}
		new ListDialog(this, ResourceHelper.getString(R.string.highlight_as), null)
				.setList(items, new CodeEditorActivity$4(this, items, document), false).show();
	}

	static void finishSyntaxCheck(CodeEditorActivity activity, EventListener document) {
		activity.handler.post(() -> {
			activity.saveSettings();
			document.refreshLayout();
		});
	}

	private void showFontSizeDialog() {
		int size = SizeUtils.pxToDp(editor.getTextSize());
		AlertDialog dialog = new AlertDialog(this, ResourceHelper.getString(R.string.font_size), null);
		dialog.okListener = new TextSizeClickListener(this);
		dialog.addTextRow(R.string.font_size, String.valueOf(size), false);
		dialog.addSeekBar(R.string.enter_key, 60, size, new SizeSeekListener());
		dialog.setOkTextRes(R.string.save).show();
	}

	/** A toggle of the options list (see OptionsMenuClickListener for the ids). */
	final void onListItemClick(AdapterView<?> adapterView, int index) {
		ListItem item = (ListItem) adapterView.getAdapter().getItem(index);
		EventListener document = editor;
		CodeEditView.EditorProps props = document.getProps();
		switch (item.id) {
		case 0:
			document.setEditable(!props.editable);
			break;
		case 1:
			handler.post(new WrapRunnable(this, document));
			break;
		case 2:
			document.setAutoIndent(!props.autoIndent);
			break;
		case 3:
			props.showLineNumbers = !props.showLineNumbers;
			document.setProps(props);
			break;
		case 4:
			keyBarVisible = !keyBarVisible;
			break;
		case 5:
			fullscreen = !fullscreen;
			applyFullscreen();
			break;
		case 6:
			hardwareKeyboard = !hardwareKeyboard;
			for (EventListener open : editors) {
				open.setNoSoftKey(hardwareKeyboard);
			}
			break;
		case 7:
			document.setAutoComplete(!props.autoComplete);
			applyAutoComplete(document);
			break;
		default:
			break;
		}
		saveSettings();
		helper.popup.dismiss();
		updateButtons();
	}

	private void applyFullscreen() {
		if (fullscreen) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}
	}

	private void showOverflowMenu(View anchor) {
		List<ListItem> items = XmlUtils.parseMenu(this, R.menu.editor_text_menu);
		for (Iterator<ListItem> it = items.iterator(); it.hasNext();) {
			ListItem item = it.next();
			switch (item.id) {
			case R.id.menu_find:
			case R.id.menu_replace:
			case R.id.go_to:
			case R.id.highlight_as:
			case R.id.menu_text_charset:
			case R.id.font_size:
			case R.id.menu_save_as:
				item.cachedLabel = item.getLabel() + "\u2026";
				break;
			default:
				it.remove();
				break;
			}
		}
		helper.setAdapter(new MenuItemAdapter<>(this, items, R.dimen.popup_item_height, 0), 0);
		helper.setOnItemClickListener((parent, view, index, id) -> onMenuItem(((ListItem) parent.getAdapter().getItem(index)).id, anchor));
		helper.show(anchor);
	}

	private void onMenuItem(int id, View anchor) {
		helper.popup.dismiss();
		EventListener document = editor;
		if (document == null) {
			return;
		}
		switch (id) {
		case R.id.menu_find:
			showFindDialog(document, false);
			break;
		case R.id.menu_replace:
			showFindDialog(document, true);
			break;
		case R.id.go_to:
			showGoToDialog(document);
			break;
		case R.id.highlight_as:
			showHighlightDialog(document);
			break;
		case R.id.menu_text_charset:
			new CharsetDialogClickListener(this).onClick(anchor);
			break;
		case R.id.font_size:
			showFontSizeDialog();
			break;
		case R.id.menu_save_as:
			saveAs(document, false);
			break;
		default:
			break;
		}
	}

	/** Shortcuts typed in a document: Ctrl+S save, Ctrl+F find, Ctrl+H replace, Ctrl+G go to, F3 next. */
	private boolean onEditorKey(int keyCode, KeyEvent event) {
		if (event.getAction() != KeyEvent.ACTION_DOWN || editor == null) {
			return false;
		}
		if (keyCode == KeyEvent.KEYCODE_F3) {
			revealResult(editor);
			return true;
		}
		if (!event.isCtrlPressed()) {
			return false;
		}
		switch (keyCode) {
		case KeyEvent.KEYCODE_S:
			if (editor.isNew || event.isShiftPressed()) {
				saveAs(editor, false);
			} else {
				save(editor, false);
			}
			return true;
		case KeyEvent.KEYCODE_F:
			showFindDialog(editor, false);
			return true;
		case KeyEvent.KEYCODE_H:
			showFindDialog(editor, true);
			return true;
		case KeyEvent.KEYCODE_G:
			showGoToDialog(editor);
			return true;
		default:
			return false;
		}
	}

	private void onBarClick(View view) {
		switch (view.getId()) {
		case R.id.toggle:
			if (editor != null) {
				requestClose(editor);
			} else {
				finishActivity();
			}
			break;
		case R.id.navigation:
			showEditors(view);
			break;
		case R.id.save:
			if (editor != null) {
				if (editor.isNew) {
					saveAs(editor, false);
				} else {
					save(editor, false);
				}
			}
			break;
		case R.id.overflow:
			showOverflowMenu(view);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_editor_code);
		SharedPreferences prefs = prefs();
		hardwareKeyboard = prefs.getBoolean("no_keyboard", false);
		keyBarVisible = prefs.getBoolean("key_bar", false);
		fullscreen = prefs.getBoolean("fullscreen", false);
		applyFullscreen();

		View.OnClickListener barListener = this::onBarClick;
		setupToggle(false, barListener, R.string.exit);
		container = (FrameLayout) findViewById(R.id.main_page);
		titleView = (TextView) findViewById(R.id.title);
		titleView.setTypeface(Theme.titleFont);
		titleView.setTextColor(Theme.getColorOrBlack("TEXT_BAR_MAIN_PRIMARY"));
		findViewById(R.id.navigation).setOnClickListener(barListener);

		actionButton = (ImageView) findViewById(R.id.save);
		actionButton.setTag(ResourceHelper.getString(R.string.save));
		ViewTinter.setBackground(actionButton, Theme.getButtonBackground());
		actionButton.setImageDrawable(Theme.getDrawableOrError(R.drawable.button_save));
		actionButton.setOnClickListener(barListener);
		actionButton.setOnLongClickListener(longClickListener);

		ImageView overflow = (ImageView) findViewById(R.id.overflow);
		overflow.setTag(ResourceHelper.getString(R.string.menu));
		ViewTinter.setBackground(overflow, Theme.getButtonBackground());
		overflow.setImageDrawable(Theme.getDrawableOrError(R.drawable.button_overflow_main));
		overflow.setOnClickListener(barListener);
		overflow.setOnLongClickListener(longClickListener);

		statusView = (TextView) findViewById(R.id.menu_details);
		statusView.setTextColor(Theme.getColorOrBlack("TEXT_FILTER_BOX"));
		statusView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SizeUtils.smallTextSize);
		insertModeView = (TextView) findViewById(R.id.insert);
		insertModeView.setTextColor(Theme.getColorOrBlack("TEXT_FILTER_BOX"));
		insertModeView.setTextSize(TypedValue.COMPLEX_UNIT_PX, SizeUtils.smallTextSize);
		insertModeView.setOnClickListener(new InsertModeClickListener(this));

		ImageView options = (ImageView) findViewById(R.id.editor_modes);
		options.setTag(ResourceHelper.getString(R.string.settings));
		Drawable checked = Theme.getDrawable(R.drawable.btn_radio_on, false);
		Drawable unchecked = Theme.getDrawable(R.drawable.btn_radio_off, false);
		options.setImageDrawable(Theme.getDrawableOrError(R.drawable.icon_arrow_up));
		options.setOnClickListener(new OptionsMenuClickListener(this, checked, unchecked));
		updateButtons();

		pendingSearch = true;
		loadIntent(getIntent());
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		pendingSearch = true;
		loadIntent(intent);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (helper != null && helper.popup.window.isShowing()) {
				helper.popup.dismiss();
			} else if (editor != null) {
				requestClose(editor);
			} else {
				finishActivity();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		if (loadWorker != null && !loadWorker.isInterrupted()) {
			loadWorker.interrupt();
		}
		handler.removeCallbacks(cursorTask);
		super.onDestroy();
	}
}
