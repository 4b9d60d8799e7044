package editor;

/**
 * Scrolls the editor to a point, kept within its content: never above the first line and never
 * past the point where the last line sits at the bottom of the view.
 */
final class ScrollHelper {

	private ScrollHelper() {
	}

	static void scrollTo(CodeEditView v, int x, int y) {
		int visible = v.getHeight() - v.getPaddingTop() - v.getPaddingBottom();
		int content = v.getChildCount() > 0 ? v.getChildAt(0).getHeight() : 0;
		int maxY = Math.max(0, content - visible);
		v.scrollTo(Math.max(0, x), Math.max(0, Math.min(y, maxY)));
	}
}
