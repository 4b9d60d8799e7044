package editor;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.fenbemex.activities.BrowseActivity;
import com.fenbemex.activities.CodeEditorActivity;
import com.fenbemex.adapter.GridBase;
import com.fenbemex.dialog.ListItem;
import com.fenbemex.test.FreshProcess;
import com.fenbemex.test.Screen;
import com.fenbemex.widgets.PageGridView;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import syntax.StyleSpans;

/**
 * The code editor on a Java file: reached from the browse screen, its colours, its indent after a brace, its save,
 * find, replace, go to and save as.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h760dp")
public class CodeEditorTest {
	private static final String HELLO = "public class Hello {\n\tString s = \"Hello\";\n}\n";
	private File file;

	@Before
	public void makeFile() throws Exception {
		FreshProcess.start();
		file = new File(Environment.getExternalStorageDirectory(), "Hello.java");
		Files.write(file.toPath(), HELLO.getBytes());
	}

	private EventListener open() throws Exception {
		Robolectric.buildActivity(CodeEditorActivity.class, new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file),
				"text/x-java")).setup().windowFocusChanged(true);
		FreshProcess.settle(10);
		List<View> windows = Screen.windows();
		return editorIn(windows.get(windows.size() - 1));
	}

	private static EventListener editorIn(View view) {
		EventListener found = view instanceof EventListener && view.isShown() ? (EventListener) view : null;
		for (int i = 0; found == null && view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
			found = editorIn(((android.view.ViewGroup) view).getChildAt(i));
		}
		return found;
	}

	/** A keyboard's typing at the caret of the focused view. */
	private static View type(String text) throws Exception {
		List<View> windows = Screen.windows();
		View focus = windows.get(windows.size() - 1).findFocus();
		focus.onCreateInputConnection(new EditorInfo()).commitText(text, 1);
		FreshProcess.settle(3);
		return focus;
	}

	@Test
	public void reachedFromATapOnJava() throws Exception {
		BrowseActivity browse = Robolectric.buildActivity(BrowseActivity.class).setup().get();
		FreshProcess.settle(20);
		PageGridView grid = browse.getActiveGrid();
		GridBase adapter = grid.getIAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (adapter.getItem(i).getName().equals("Hello.java")) {
				Screen.tap(grid.getChildAt(i), false);
			}
		}
		Screen.tap("Code editor");
		Intent started = shadowOf(browse).getNextStartedActivity();
		assertEquals(CodeEditorActivity.class.getName(), started.getComponent().getClassName());
		assertEquals(Uri.fromFile(file).getPath(), started.getData().getPath());
	}

	@Test
	public void javaKeywordsAndStringsAreColoured() throws Exception {
		LineIndex2 runs = open().getText().highlighter;
		assertEquals(StyleSpans.KEYWORD, styleAt(runs, HELLO.indexOf("public")));
		assertEquals(StyleSpans.KEYWORD, styleAt(runs, HELLO.indexOf("class")));
		assertEquals(StyleSpans.STRING, styleAt(runs, HELLO.indexOf("\"Hello\"") + 1));
		assertEquals(-1, styleAt(runs, HELLO.indexOf("Hello")));
	}

	private static int styleAt(LineIndex2 runs, int offset) {
		for (int i = 0; i < runs.starts.size; i++) {
			if (runs.starts.data[i] <= offset && offset < runs.ends.data[i]) {
				return runs.styles.data[i];
			}
		}
		return -1;
	}

	@Test
	public void enterAfterABraceIndents() throws Exception {
		EventListener editor = open();
		View input = type("class A {");
		input.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		FreshProcess.settle(3);
		assertEquals("class A {\n\t" + HELLO, editor.getText().toString());
	}

	@Test
	public void enterAtTheStartOfAPageOpensALineAboveIt() throws Exception {
		file = new File(file.getParentFile(), "index.html");
		Files.write(file.toPath(), "<p>hi</p>".getBytes());
		EventListener editor = open();
		List<View> windows = Screen.windows();
		windows.get(windows.size() - 1).findFocus().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		FreshProcess.settle(3);
		assertEquals("\n<p>hi</p>", editor.getText().toString());
	}

	@Test
	public void saveWritesTheFile() throws Exception {
		open();
		type("// saved\n");
		Screen.tap("Save");
		assertEquals("// saved\n" + HELLO, new String(Files.readAllBytes(file.toPath())));
	}

	@Test
	public void findSelectsTheNextWholeWordAndTheStatusLineShowsIt() throws Exception {
		EventListener editor = open();
		Screen.tap("Menu");
		Screen.tap("Find\u2026");
		type("Hello");
		Screen.tap("Match case");
		Screen.tap("Whole words");
		Screen.tap("GO");
		Screen.tap("NEXT");
		FreshProcess.settle(5);
		assertEquals(HELLO.indexOf("Hello\""), editor.getSelectionStart());
		TextView status = ((Activity) editor.getContext()).findViewById(com.fenbemex.test.R.id.menu_details);
		assertTrue(status.getText().toString(), status.getText().toString().contains("Ln:2  Col:19  Ch:39/44  Sel:5|1"));
	}

	@Test
	public void replaceAllChangesEveryMatch() throws Exception {
		EventListener editor = open();
		Screen.tap("Menu");
		Screen.tap("Replace\u2026");
		Screen.type("Enter text", "Hello");
		((EditText) Screen.all("Replace").get(1)).setText("Bye"); // the field under the title
		Screen.tap("Replace all");
		Screen.tap("GO");
		assertEquals(HELLO.replace("Hello", "Bye"), editor.getText().toString());
	}

	@Test
	public void goToLinePutsTheCaretThere() throws Exception {
		EventListener editor = open();
		Screen.tap("Menu");
		Screen.tap("Go to\u2026");
		Screen.tap("Lines");
		((SeekBar) Screen.all("Lines").get(0).getRootView().findViewById(com.fenbemex.test.R.string.enter_key)).setProgress(50); // of 4 lines: the second
		FreshProcess.settle(2);
		Screen.tap("GO");
		FreshProcess.settle(5);
		assertEquals(HELLO.indexOf("\tString"), editor.getSelectionStart());
		TextView status = ((Activity) editor.getContext()).findViewById(com.fenbemex.test.R.id.menu_details);
		assertTrue(status.getText().toString(), status.getText().toString().contains("Ln:2  Col:1"));
	}

	@Test
	public void saveAsOpensTheCopyInTheCharsetPicked() throws Exception {
		String russian = "// \u041f\u0440\u0438\u0432\u0435\u0442\n";
		Files.write(file.toPath(), russian.getBytes("UTF-8"));
		open();
		Screen.tap("Menu");
		Screen.tap("Save as\u2026");
		Screen.type("Hello.java", "Koi.java");
		Screen.tap("UTF-8");
		View row = Screen.find("UTF-8");
		while (!(row instanceof ListView)) {
			row = (View) row.getParent();
		}
		ListView list = (ListView) row;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((ListItem) list.getAdapter().getItem(i)).getLabel().equals("Cyrillic (KOI8-R)")) {
				list.performItemClick(null, i, i);
			}
		}
		FreshProcess.settle(3);
		Screen.tap("SAVE");
		FreshProcess.settle(10);
		assertArrayEquals(russian.getBytes("KOI8-R"), Files.readAllBytes(new File(file.getParent(), "Koi.java").toPath()));
		List<View> windows = Screen.windows();
		assertEquals(russian, editorIn(windows.get(windows.size() - 1)).getText().toString()); // the copy's page
	}

	@Test
	public void lineWrapAndFullScreenAreKeptForTheNextStart() throws Exception {
		open();
		Screen.tap("Settings");
		Screen.tap("Line wrap");
		Screen.tap("Settings");
		Screen.tap("Full screen");
		EventListener editor = open();
		assertTrue(editor.getProps().wrap);
		assertTrue((((Activity) editor.getContext()).getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
	}
}
