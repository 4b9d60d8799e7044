package editor;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.text.Selection;
import android.view.Gravity;

import app.util.DebugLog;

/**
 * Selection mode of the code editor: while active the cut/copy/paste/share/select-all bar floats
 * above the selection; leaving it (the bar's own dismissal included) collapses the selection.
 */
final class EditFilters implements TextSelectionPopup.Actions {
	final CodeEditView editText;
	/** Set while the bar is closed from here, so its dismissal does not leave selection mode twice. */
	boolean ignoreNextDismiss;

	EditFilters(CodeEditView editText) {
		this.editText = editText;
	}

	private TextSelectionPopup popup() {
		EditorInputView input = editText.editorInput;
		if (input.popup == null) {
			input.popup = new TextSelectionPopup(editText.getContext());
			input.popup.listener = this;
			input.popup.setOnDismissListener(new PopupDismissListener(this));
		}
		return input.popup;
	}

	void setActive(boolean active) {
		SpannedText text = editText.getText();
		TextSelectionPopup popup = popup();
		if (active) {
			popup.inSelection = true;
			int[] location = new int[2];
			editText.getLocationInWindow(location);
			EditorInputView input = editText.editorInput;
			int x = location[0] + (int) input.handles.cursorPos.x - editText.getHScrollX();
			int y = location[1] + (int) input.handles.cursorPos.y - editText.getScrollY() - 2 * (int) editText.getLayout().lineHeight;
			try {
				popup.showAtLocation(editText, Gravity.NO_GRAVITY, Math.max(0, x), Math.max(location[1], y));
			} catch (Throwable th) {
				DebugLog.logErrorTag("EditFilters", String.valueOf(th));
			}
			return;
		}
		popup.inSelection = false;
		if (popup.isShowing()) {
			ignoreNextDismiss = true;
			popup.dismiss();
		}
		if (text != null) {
			int end = Math.max(0, Selection.getSelectionEnd(text));
			EditorRegistry.setSelection(text, end, end);
		}
	}

	private String selectedText() {
		SpannedText text = editText.getText();
		return text == null ? "" : text.getSelectedText();
	}

	@Override
	public void onDone(boolean cancel) {
		setActive(false);
	}

	@Override
	public boolean canUndo() {
		return editText.editorInput.history.canUndo();
	}

	@Override
	public boolean canRedo() {
		return editText.editorInput.history.canRedo();
	}

	@Override
	public boolean onCopy() {
		String selected = selectedText();
		if (selected.length() == 0) {
			return false;
		}
		ClipboardManager clipboard = (ClipboardManager) editText.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText(null, selected));
		return true;
	}

	@Override
	public boolean onCut() {
		if (!editText.props.editable || !onCopy()) {
			return false;
		}
		editText.getText().replaceSelection("");
		return true;
	}

	@Override
	public boolean onPaste() {
		ClipboardManager clipboard = (ClipboardManager) editText.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = clipboard.getPrimaryClip();
		if (!editText.props.editable || clip == null || clip.getItemCount() == 0) {
			return false;
		}
		CharSequence pasted = clip.getItemAt(0).coerceToText(editText.getContext());
		editText.getText().replaceSelection(pasted);
		return true;
	}

	@Override
	public boolean onShare() {
		String selected = selectedText();
		if (selected.length() == 0) {
			return false;
		}
		Intent send = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, selected);
		editText.getContext().startActivity(Intent.createChooser(send, null).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
		return true;
	}

	@Override
	public boolean onSelectAll() {
		SpannedText text = editText.getText();
		if (text == null) {
			return false;
		}
		EditorRegistry.setSelection(text, 0, text.length());
		return true;
	}
}
