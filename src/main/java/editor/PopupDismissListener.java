/*
 * On popup dismissal, deactivates the EditFilters selection unless ignoreNextDismiss is set or its
 * edit text has no text; the flag is then cleared, so it skips one dismissal only.
 */
package editor;

import android.widget.PopupWindow;

final class PopupDismissListener implements PopupWindow.OnDismissListener {
	private final EditFilters selection;

	PopupDismissListener(EditFilters selection) {
		this.selection = selection;
	}

	@Override
	public final void onDismiss() {
		EditFilters selection = this.selection;
		if (!selection.ignoreNextDismiss && selection.editText.getText() != null) {
			selection.setActive(false);
		}
		selection.ignoreNextDismiss = false;
	}
}
