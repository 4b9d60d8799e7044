package editor;

import android.text.Editable;
import android.text.Spannable;
import android.text.TextWatcher;

import java.util.ArrayList;

/**
 * The code editor's undo and redo steps. A watcher set on the text records each change (offset,
 * text before, text after); a typed word with the spaces after it is one step. maxSize caps the
 * steps kept (-1: no cap), oldest first out. The owners arguments are accepted for every owner
 * alike.
 */
final class UndoHistory implements TextWatcher {
	int maxSize = -1;
	/** Counts the changes recorded, so a view can tell whether its text changed. */
	int revision;
	private final ArrayList<Step> undos = new ArrayList<>();
	private final ArrayList<Step> redos = new ArrayList<>();
	private Spannable attached;
	private CharSequence before;
	private boolean replaying;

	private static final class Step {
		final int start;
		CharSequence before;
		CharSequence after;

		Step(int start, CharSequence before, CharSequence after) {
			this.start = start;
			this.before = before;
			this.after = after;
		}
	}

	/** Records the changes of this text from now on; a different text starts an empty history. */
	void attach(Spannable text) {
		if (text == attached) {
			return;
		}
		if (attached != null) {
			attached.removeSpan(this);
		}
		attached = text;
		undos.clear();
		redos.clear();
		if (text != null) {
			text.setSpan(this, 0, text.length(), Spannable.SPAN_INCLUSIVE_INCLUSIVE);
		}
	}

	int countEntries(Object[] owners) {
		return undos.size();
	}

	void removeEntries(Object[] owners, int count) {
		for (int i = 0; i < count && !undos.isEmpty(); i++) {
			undos.remove(0);
		}
	}

	boolean canUndo() {
		return !undos.isEmpty();
	}

	boolean canRedo() {
		return !redos.isEmpty();
	}

	boolean undo(SpannedText text) {
		if (undos.isEmpty()) {
			return false;
		}
		Step step = undos.remove(undos.size() - 1);
		apply(text, step.start, step.after, step.before);
		redos.add(step);
		return true;
	}

	boolean redo(SpannedText text) {
		if (redos.isEmpty()) {
			return false;
		}
		Step step = redos.remove(redos.size() - 1);
		apply(text, step.start, step.before, step.after);
		undos.add(step);
		return true;
	}

	private void apply(SpannedText text, int start, CharSequence current, CharSequence replacement) {
		replaying = true;
		try {
			// No auto-indent: the text goes back exactly as it was.
			text.applyEdit(start, start + current.length(), replacement, 0, replacement.length(), false);
		} finally {
			replaying = false;
		}
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		before = replaying ? null : s.subSequence(start, start + count).toString();
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		revision++;
		if (replaying || this.before == null) {
			return;
		}
		String after = s.subSequence(start, start + count).toString();
		redos.clear();
		Step last = undos.isEmpty() ? null : undos.get(undos.size() - 1);
		// Typing joins the step before it: a word with the spaces after it is one step, and a line
		// break starts a step of its own.
		char previous = last == null || last.after.length() == 0 ? '\n' : last.after.charAt(last.after.length() - 1);
		if (last != null && this.before.length() == 0 && after.length() == 1 && last.before.length() == 0
				&& last.start + last.after.length() == start && after.charAt(0) != '\n' && previous != '\n'
				&& !(Character.isWhitespace(previous) && !Character.isWhitespace(after.charAt(0)))) {
			last.after = last.after.toString() + after;
			return;
		}
		undos.add(new Step(start, this.before, after));
		if (maxSize >= 0 && undos.size() > maxSize) {
			removeEntries(null, undos.size() - maxSize);
		}
	}

	@Override
	public void afterTextChanged(Editable s) {
	}
}
