package com.fenbemex.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.net.Uri;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;

import com.fenbemex.test.FreshProcess;
import com.fenbemex.test.Screen;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The text editor as a user meets it: a text file sent by a VIEW intent, its buttons and menu tapped.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h760dp")
public class TextEditorTest {
	private static final String TEXT = "alpha one\nbeta two\ngamma three\n";
	private File file;

	private TextEditorActivity open(String name, byte[] bytes) throws Exception {
		FreshProcess.start();
		file = new File(Environment.getExternalStorageDirectory(), name);
		Files.write(file.toPath(), bytes);
		TextEditorActivity editor = Robolectric.buildActivity(TextEditorActivity.class,
				new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "text/plain")).setup().windowFocusChanged(true).get();
		FreshProcess.settle(10);
		return editor;
	}

	/** A keyboard's typing: the text committed at the caret. */
	private static void type(View field, String text) throws Exception {
		field.requestFocus();
		field.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
		FreshProcess.settle(3);
	}

	private static void tap(String text) throws Exception {
		Screen.tap(text);
	}

	/** Opens the menu and picks the rows one after another. */
	private static void menu(String... rows) throws Exception {
		tap("Menu");
		for (String row : rows) {
			pick(row);
		}
	}

	/** Scrolls the list in front, down to its end and then up, until the row shows; taps it. */
	private static void pick(String row) throws Exception {
		ListView list = views(top(), ListView.class).get(0);
		for (int page = 0, direction = 1; page < 40 && !onScreen(row); page++) {
			if (!list.canScrollList(direction)) {
				direction = -direction;
			}
			list.scrollListBy(direction * list.getHeight() / 2);
			FreshProcess.settle(1);
		}
		tap(row);
	}

	private static boolean onScreen(String text) throws Exception {
		try {
			android.graphics.Rect seen = new android.graphics.Rect();
			View view = Screen.find(text);
			return view.getGlobalVisibleRect(seen) && seen.height() == view.getHeight();
		} catch (AssertionError e) {
			return false;
		}
	}

	/** The window in front. */
	private static View top() throws Exception {
		List<View> windows = Screen.windows();
		return windows.get(windows.size() - 1);
	}

	private static <T extends View> List<T> views(View view, Class<T> type) {
		List<T> found = new ArrayList<>();
		if (type.isInstance(view) && view.isShown()) {
			found.add(type.cast(view));
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			found.addAll(views(((ViewGroup) view).getChildAt(i), type));
		}
		return found;
	}

	@Test
	public void typeUndoRedoSave() throws Exception {
		TextEditorActivity activity = open("notes.txt", TEXT.getBytes());
		type(activity.editor, "zeta ");
		assertEquals("zeta " + TEXT, activity.editor.getText().toString());
		tap("Undo");
		assertEquals(TEXT, activity.editor.getText().toString());
		tap("Redo");
		tap("Save");
		assertEquals("zeta " + TEXT, new String(Files.readAllBytes(file.toPath())));
	}

	@Test
	public void exitWithoutSaving() throws Exception {
		TextEditorActivity activity = open("notes.txt", TEXT.getBytes());
		type(activity.editor, "zeta ");
		tap("Exit");
		tap("NO");
		assertEquals(TEXT, new String(Files.readAllBytes(file.toPath())));
		assertTrue(activity.isFinishing());
	}

	@Test
	public void findSelectsTheNextMatch() throws Exception {
		TextEditorActivity activity = open("notes.txt", TEXT.getBytes());
		menu("Find…");
		type(views(top(), EditText.class).get(0), "t[a-z]o");
		tap("Regular expression");
		tap("GO");
		assertEquals("two", TEXT.substring(activity.editor.getSelectionStart(), activity.editor.getSelectionEnd()));
	}

	@Test
	public void replaceAll() throws Exception {
		TextEditorActivity activity = open("notes.txt", TEXT.getBytes());
		menu("Replace…");
		List<EditText> fields = views(top(), EditText.class);
		type(fields.get(0), "a");
		type(fields.get(1), "A");
		tap("Replace all");
		tap("GO");
		assertEquals("AlphA one\nbetA two\ngAmmA three\n", activity.editor.getText().toString());
	}

	@Test
	public void replaceAllInAPagedFileReplacesEachMatchOnce() throws Exception {
		// 320000 chars, more than the 256K chars loaded whole: the file is paged and rewritten as a stream.
		StringBuilder lines = new StringBuilder();
		for (int i = 0; i < 80000; i++) {
			lines.append("dog\n");
		}
		open("dogs.txt", lines.toString().getBytes());
		menu("Replace…");
		List<EditText> fields = views(top(), EditText.class);
		type(fields.get(0), "dog");
		type(fields.get(1), "hotdog");
		tap("Replace all");
		tap("GO");
		String expected = lines.toString().replace("dog", "hotdog");
		FreshProcess.settleUntil(() -> file.length() >= expected.length());
		FreshProcess.settle(5);
		String saved = new String(Files.readAllBytes(file.toPath()));
		assertEquals(expected.length(), saved.length());
		assertEquals(expected, saved);
	}

	@Test
	public void goToLine() throws Exception {
		TextEditorActivity activity = open("notes.txt", TEXT.getBytes());
		menu("Go to…");
		tap("Lines");
		views(top(), SeekBar.class).get(0).setProgress(70); // of 4 lines: the third
		FreshProcess.settle(2);
		tap("GO");
		assertEquals(TEXT.indexOf("gamma"), activity.editor.getSelectionStart());
	}

	@Test
	public void charsetReopenAndSaveAs() throws Exception {
		Charset cp1251 = Charset.forName("windows-1251");
		String russian = "Привет мир\nвторая строка\n";
		TextEditorActivity activity = open("ru.txt", russian.getBytes(cp1251));
		menu("Character set", "Cyrillic (windows-1251)");
		assertEquals(russian, activity.editor.getText().toString());
		menu("Save as…");
		tap("Cyrillic (windows-1251)");
		pick("Cyrillic (KOI8-R)");
		tap("-");
		tap("Windows (CRLF)");
		tap("SAVE");
		FreshProcess.settle(10);
		assertArrayEquals(russian.replace("\n", "\r\n").getBytes(Charset.forName("KOI8-R")), Files.readAllBytes(file.toPath()));
		// The page is read again from the saved file, in its new charset.
		assertEquals(russian.replace("\n", "\r\n"), activity.editor.getText().toString());
	}

	@Test
	public void saveAsMacLineBreaksFromWindowsText() throws Exception {
		open("crlf.txt", "one\r\ntwo\r\n".getBytes());
		menu("Save as…");
		tap("-");
		tap("Mac (CR)");
		tap("SAVE");
		FreshProcess.settle(10);
		assertEquals("one\rtwo\r", new String(Files.readAllBytes(file.toPath())));
	}

	@Test
	public void addToHomeScreenAddsTheEditorShortcut() throws Exception {
		TextEditorActivity activity = open("notes.txt", TEXT.getBytes());
		menu("Add to home screen");
		List<ShortcutInfo> shortcuts = activity.getSystemService(ShortcutManager.class).getDynamicShortcuts();
		assertEquals(1, shortcuts.size());
		assertEquals(TextEditorActivity.class.getName(), shortcuts.get(0).getIntent().getComponent().getClassName());
	}
}
