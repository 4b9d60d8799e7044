package editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.Selection;
import android.text.TextPaint;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The code editor's text: line table kept in step with edits, auto-indent after a block opener,
 * tab indenting of selected lines, and undo/redo of what was typed.
 */
@RunWith(RobolectricTestRunner.class)
public class EditorEngineTest {

	private static SpannedText text(String content) {
		SpannedText text = new SpannedText(content, content.length());
		text.lines = new TextChunker(text, false, new TextPaint(), 8.0F);
		text.attachHighlighter(text, "java", 0L, null);
		text.autoIndent = true;
		return text;
	}

	private static void type(SpannedText text, String typed) {
		for (int i = 0; i < typed.length(); i++) {
			text.replaceSelection(typed.substring(i, i + 1));
		}
	}

	@Test
	public void editingCode() {
		SpannedText text = text("class A {\n}");
		assertEquals(2, text.getLineCount());
		assertEquals(10, text.getLineStart(2));

		// Enter after "{" (before the closing brace's line break) indents the new line one tab
		Selection.setSelection(text, 9);
		UndoHistory history = new UndoHistory();
		history.attach(text);
		type(text, "\nint x;");
		assertEquals("class A {\n\tint x;\n}", text.toString());
		assertEquals(3, text.getLineCount());
		assertEquals("\tint x;", text.getLineText(2));
		assertEquals(18, text.getLineStart(3));

		// a word with its trailing space is one undo step, the indented line break another
		assertTrue(history.undo(text));
		assertEquals("class A {\n\tint \n}", text.toString());
		assertTrue(history.undo(text));
		assertEquals("class A {\n\t\n}", text.toString());
		assertTrue(history.undo(text));
		assertEquals("class A {\n}", text.toString());
		assertEquals(2, text.getLineCount());
		assertFalse(history.undo(text));
		for (int i = 0; i < 3; i++) {
			assertTrue(history.redo(text));
		}
		assertEquals("class A {\n\tint x;\n}", text.toString());
		assertFalse(history.redo(text));

		// Tab on a selection of two lines indents both; Shift+Tab takes one tab back off each
		EditLayout layout = new EditLayout(null, false, 20, 4, null);
		layout.attachText(text);
		EditorRegistry.setSelection(text, 0, 12);
		EditorRegistry.indentSelection(text, layout);
		assertEquals("\tclass A {\n\t\tint x;\n}", text.toString());
		EditorRegistry.unindentSelection(text, layout);
		assertEquals("class A {\n\tint x;\n}", text.toString());

		// caret moves run over rows: down from "cl|ass" lands in the second line, End at its end
		EditorRegistry.setSelection(text, 2, 2);
		EditorRegistry.moveDown(text, layout);
		assertEquals(1, layout.getLineForOffset(Selection.getSelectionEnd(text)));
		EditorRegistry.moveToRightEdge(text, layout);
		assertEquals(17, Selection.getSelectionEnd(text));
	}
}
