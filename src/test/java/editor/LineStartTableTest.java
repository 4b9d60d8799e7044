package editor;

import static org.junit.Assert.assertArrayEquals;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The table of line starts the code editor keeps for its text (GapBuffer, as TextChunker uses it):
 * an edit replaces the entries of the lines it touched, shifts the later ones by the change in
 * length, and every entry still reads the offset where its line starts.
 */
@RunWith(RobolectricTestRunner.class)
public class LineStartTableTest {

	private static int[] read(GapBuffer table) {
		int[] out = new int[table.length()];
		for (int i = 0; i < out.length; i++) {
			out[i] = table.getOffset(i);
		}
		return out;
	}

	/** What TextChunker.fillRun does for an edit: drop old lines, shift the rest, add new starts. */
	private static void relayout(GapBuffer table, int firstLine, int oldLines, int delta, int... newStarts) {
		table.delete(firstLine, oldLines);
		table.shiftAfter(firstLine, delta);
		for (int i = 0; i < newStarts.length; i++) {
			table.insert(firstLine + i, newStarts[i]);
		}
	}

	@Test
	public void editsKeepLineStartsInStep() {
		// "ab\ncd\nef": starts 0, 3, 6 and the end 8 after them
		GapBuffer table = new GapBuffer();
		table.insert(0, 0);
		relayout(table, 0, 0, 8, 0, 3, 6);
		assertArrayEquals(new int[] {0, 3, 6, 8}, read(table));

		// "XY\n" typed at 4: line 1 becomes "cXY\n" + "d\n", lines after it move by 3
		relayout(table, 1, 1, 3, 3, 7);
		assertArrayEquals(new int[] {0, 3, 7, 9, 11}, read(table));

		// an edit before the earlier one (gap and pending shift both move back): "Q" at 1
		relayout(table, 0, 1, 1, 0);
		assertArrayEquals(new int[] {0, 4, 8, 10, 12}, read(table));

		// deleting lines 1 and 2 ("cXY\nd\n", 6 chars) joins nothing but removes their starts
		relayout(table, 1, 2, -6);
		assertArrayEquals(new int[] {0, 4, 6}, read(table));

		// a paste of 40 one-char lines at the end grows the table past its first capacity
		int[] starts = new int[40];
		for (int i = 0; i < starts.length; i++) {
			starts[i] = 6 + 2 * i;
		}
		relayout(table, 2, 0, 80, starts);
		int[] expected = new int[43];
		expected[0] = 0;
		expected[1] = 4;
		System.arraycopy(starts, 0, expected, 2, starts.length);
		expected[42] = 86;
		assertArrayEquals(expected, read(table));

		// and an edit at the very start still shifts every later line, across the grown table
		relayout(table, 0, 1, 2, 0);
		for (int i = 1; i < expected.length; i++) {
			expected[i] += 2;
		}
		assertArrayEquals(expected, read(table));
	}
}
