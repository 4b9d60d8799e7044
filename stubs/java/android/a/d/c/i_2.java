// Stand-in for the support library's LinearLayoutManager (obfuscated as android.a.d.c.i): lays the
// items out top to bottom in rows (one item a row here, several in the grid subclass) and scrolls
// them vertically. Only the vertical orientation is laid out.
package android.a.d.c;

import android.support.v7.widget.RecyclerView;
import android.util.SparseIntArray;
import android.view.View;

public class i_2 extends RecyclerView.LayoutManager {

	public static final int HORIZONTAL = 0;
	public static final int VERTICAL = 1;

	/** The orientation; only VERTICAL is laid out. */
	public int i = VERTICAL;

	/** recycleChildrenOnDetach: the item views go back to the pool when the list leaves its window. */
	public boolean l;

	private static final int ALIGN_START = 0;
	private static final int ALIGN_VISIBLE = 1;

	/** The first position of the first row laid out, and that row's top below the top padding. */
	private int anchorPosition;
	private int anchorOffset;

	private int pendingPosition = RecyclerView.NO_POSITION;
	private int pendingOffset;
	private int pendingAlign;

	/** rowStarts[k] is the first position of row k; rowStarts[rowCount] is the item count. */
	private int[] rowStarts = { 0 };
	private int rowCount;
	private boolean rowsValid;

	/** Heights of the rows measured in the current pass. */
	private final SparseIntArray rowHeights = new SparseIntArray();

	private int anchorRow;
	private int laidRows;
	private int laidHeight;
	private int lastLaidRow = -1;
	private int lastLaidBottom;

	public i_2() {
	}

	/** canScrollVertically */
	@Override
	public boolean j() {
		return i == VERTICAL;
	}

	@Override
	protected boolean recycleChildrenOnDetach() {
		return l;
	}

	/** How many spans a row has. */
	protected int spanCount() {
		return 1;
	}

	/** How many spans the item at position takes. */
	protected int spanSize(int position) {
		return 1;
	}

	@Override
	protected void onItemsChanged() {
		rowsValid = false;
	}

	/** The spans changed: the rows are worked out again at the next layout. */
	protected final void invalidateRows() {
		rowsValid = false;
		requestLayout();
	}

	/** Extra pixels laid out past the bottom edge, so items are ready before they scroll in. */
	protected int getExtraLayoutSpace(RecyclerView.State state) {
		return 0;
	}

	private void ensureRows(int itemCount) {
		if (rowsValid && rowStarts[rowCount] == itemCount) {
			return;
		}
		int spans = Math.max(1, spanCount());
		int[] starts = new int[itemCount + 1];
		int rows = 0;
		int used = spans;
		for (int p = 0; p < itemCount; p++) {
			int size = Math.min(Math.max(1, spanSize(p)), spans);
			if (used + size > spans) {
				starts[rows++] = p;
				used = 0;
			}
			used += size;
		}
		starts[rows] = itemCount;
		rowStarts = starts;
		rowCount = rows;
		rowsValid = true;
	}

	private int rowOf(int position) {
		int lo = 0;
		int hi = rowCount - 1;
		while (lo < hi) {
			int mid = (lo + hi + 1) >>> 1;
			if (rowStarts[mid] <= position) {
				lo = mid;
			} else {
				hi = mid - 1;
			}
		}
		return lo;
	}

	/** The left edge of span k of spans, over the width available. */
	private static int border(int k, int spans, int available) {
		return (int) ((long) k * available / spans);
	}

	private int measureRow(RecyclerView.Recycler recycler, int row) {
		int height = rowHeights.get(row, -1);
		if (height >= 0) {
			return height;
		}
		height = 0;
		int spans = Math.max(1, spanCount());
		int available = y - r() - t();
		int span = 0;
		for (int p = rowStarts[row]; p < rowStarts[row + 1]; p++) {
			View view = obtainView(recycler, p);
			int size = Math.min(Math.max(1, spanSize(p)), spans);
			measureInCell(view, border(span + size, spans, available) - border(span, spans, available));
			height = Math.max(height, heightInCell(view));
			span += size;
		}
		rowHeights.put(row, height);
		return height;
	}

	private void layoutRow(RecyclerView.Recycler recycler, int row, int top) {
		int spans = Math.max(1, spanCount());
		int available = y - r() - t();
		int span = 0;
		for (int p = rowStarts[row]; p < rowStarts[row + 1]; p++) {
			View view = obtainView(recycler, p);
			int size = Math.min(Math.max(1, spanSize(p)), spans);
			layoutInCell(recycler, view, r() + border(span, spans, available), top);
			span += size;
		}
	}

	/**
	 * Lays the rows out from the anchor down to the bottom edge, after keeping the anchor inside
	 * the content: no gap above the first row, none below the last unless all rows fit. Returns
	 * how far that moved the rows down.
	 */
	private int fill(RecyclerView.Recycler recycler, RecyclerView.State state) {
		scrapChildren(recycler);
		rowHeights.clear();
		int count = state.getItemCount();
		ensureRows(count);
		if (rowCount == 0) {
			recycleScrap(recycler);
			anchorPosition = anchorOffset = laidRows = laidHeight = 0;
			lastLaidRow = -1;
			return 0;
		}
		int space = z - s() - u();
		int adjust = 0;
		anchorRow = rowOf(Math.min(anchorPosition, count - 1));
		if (pendingPosition != RecyclerView.NO_POSITION && pendingPosition < count) {
			int row = rowOf(pendingPosition);
			if (pendingAlign == ALIGN_START) {
				anchorRow = row;
				anchorOffset = pendingOffset;
			} else if (row < anchorRow || (row == anchorRow && anchorOffset < 0)) {
				anchorRow = row;
				anchorOffset = 0;
			} else {
				int bottom = anchorOffset;
				int k = anchorRow;
				while (k < row && bottom < space) {
					bottom += measureRow(recycler, k++);
				}
				if (k < row || bottom + measureRow(recycler, row) > space) {
					anchorRow = row;
					anchorOffset = space - measureRow(recycler, row);
				}
			}
		}
		pendingPosition = RecyclerView.NO_POSITION;
		while (anchorOffset > 0 && anchorRow > 0) {
			anchorOffset -= measureRow(recycler, --anchorRow);
		}
		if (anchorRow == 0 && anchorOffset > 0) {
			adjust -= anchorOffset;
			anchorOffset = 0;
		}
		while (anchorRow < rowCount - 1 && anchorOffset + measureRow(recycler, anchorRow) <= 0) {
			anchorOffset += measureRow(recycler, anchorRow++);
		}
		// the rows scrolled out above give their views to the rows coming in below
		recycleScrapBefore(recycler, rowStarts[anchorRow]);
		// the last row may not end above the bottom edge while rows are hidden above
		int bottom = anchorOffset;
		int k = anchorRow;
		while (k < rowCount && bottom < space) {
			bottom += measureRow(recycler, k++);
		}
		if (k == rowCount && bottom < space && (anchorRow > 0 || anchorOffset < 0)) {
			anchorOffset += space - bottom;
			adjust += space - bottom;
			while (anchorOffset > 0 && anchorRow > 0) {
				anchorOffset -= measureRow(recycler, --anchorRow);
			}
			if (anchorRow == 0 && anchorOffset > 0) {
				adjust -= anchorOffset;
				anchorOffset = 0;
			}
		}
		anchorPosition = rowStarts[anchorRow];

		int limit = z - u() + Math.max(0, getExtraLayoutSpace(state));
		int top = s() + anchorOffset;
		int row = anchorRow;
		laidRows = laidHeight = 0;
		while (row < rowCount && top < limit) {
			int height = measureRow(recycler, row);
			layoutRow(recycler, row, top);
			top += height;
			laidHeight += height;
			laidRows++;
			row++;
		}
		lastLaidRow = row - 1;
		lastLaidBottom = top;
		recycleScrap(recycler);
		return adjust;
	}

	@Override
	public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
		fill(recycler, state);
	}

	/** Without an exact size the list measures as wide and as high as the rows it would show. */
	@Override
	public void onMeasure(RecyclerView.Recycler recycler, RecyclerView.State state, int widthSpec, int heightSpec) {
		int widthMode = View.MeasureSpec.getMode(widthSpec);
		int heightMode = View.MeasureSpec.getMode(heightSpec);
		int count = state.getItemCount();
		if (widthMode == View.MeasureSpec.EXACTLY && heightMode == View.MeasureSpec.EXACTLY || count == 0) {
			super.onMeasure(recycler, state, widthSpec, heightSpec);
			return;
		}
		ensureRows(count);
		rowHeights.clear();
		int limit = heightMode == View.MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE : View.MeasureSpec.getSize(heightSpec);
		int width = 0;
		int height = 0;
		for (int row = rowOf(Math.min(anchorPosition, count - 1)); row < rowCount && height < limit; row++) {
			height += measureRow(recycler, row);
			int rowWidth = 0;
			for (int p = rowStarts[row]; p < rowStarts[row + 1]; p++) {
				rowWidth += widthInCell(obtainView(recycler, p));
			}
			width = Math.max(width, rowWidth);
		}
		setMeasuredDimension(chooseSize(widthSpec, width + r() + t(), getMinimumWidth()),
				chooseSize(heightSpec, height + s() + u(), getMinimumHeight()));
	}

	@Override
	public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
		if (q() == 0 || dy == 0) {
			return 0;
		}
		anchorOffset -= dy;
		return dy - fill(recycler, state);
	}

	@Override
	protected boolean canScrollVertically(int direction) {
		if (q() == 0) {
			return false;
		}
		if (direction < 0) {
			return anchorRow > 0 || anchorOffset < 0;
		}
		return lastLaidRow < rowCount - 1 || lastLaidBottom > z - u();
	}

	/** Scrolls the least that shows the item, at the next layout. */
	@Override
	public void scrollToPosition(int position) {
		pendingPosition = position;
		pendingAlign = ALIGN_VISIBLE;
		requestLayout();
	}

	/** Puts the item's row offset pixels below the top padding, at the next layout. */
	public void scrollToPositionWithOffset(int position, int offset) {
		pendingPosition = position;
		pendingOffset = offset;
		pendingAlign = ALIGN_START;
		requestLayout();
	}

	/** scrollToPositionWithOffset(position, offset) */
	public void a(int position, int offset) {
		scrollToPositionWithOffset(position, offset);
	}

	@Override
	public int computeVerticalScrollOffset(RecyclerView.State state) {
		if (q() == 0 || laidRows == 0) {
			return 0;
		}
		return Math.max(0, Math.round(anchorRow * (laidHeight / (float) laidRows) - anchorOffset));
	}

	@Override
	public int computeVerticalScrollExtent(RecyclerView.State state) {
		return q() == 0 ? 0 : z - s() - u();
	}

	@Override
	public int computeVerticalScrollRange(RecyclerView.State state) {
		if (q() == 0 || laidRows == 0) {
			return 0;
		}
		return Math.round(rowCount * (laidHeight / (float) laidRows));
	}

	/** Brings the row next to the focused item in the direction into view and gives its item. */
	@Override
	public View onFocusSearchFailed(View focused, int direction, RecyclerView.Recycler recycler, RecyclerView.State state) {
		int position = a(focused);
		if (position == RecyclerView.NO_POSITION || state.getItemCount() == 0) {
			return null;
		}
		ensureRows(state.getItemCount());
		int row = rowOf(position);
		int target;
		if (direction == View.FOCUS_DOWN || direction == View.FOCUS_FORWARD) {
			target = row + 1 < rowCount ? rowStarts[row + 1] : RecyclerView.NO_POSITION;
		} else if (direction == View.FOCUS_UP || direction == View.FOCUS_BACKWARD) {
			target = row > 0 ? rowStarts[row - 1] : RecyclerView.NO_POSITION;
		} else {
			return null;
		}
		if (target == RecyclerView.NO_POSITION) {
			return null;
		}
		pendingPosition = target;
		pendingAlign = ALIGN_VISIBLE;
		fill(recycler, state);
		return findViewByPosition(target);
	}

	public int findFirstVisibleItemPosition() {
		return findVisible(true, false);
	}

	public int findFirstCompletelyVisibleItemPosition() {
		return findVisible(true, true);
	}

	public int findLastVisibleItemPosition() {
		return findVisible(false, false);
	}

	public int findLastCompletelyVisibleItemPosition() {
		return findVisible(false, true);
	}

	private int findVisible(boolean first, boolean completely) {
		int top = s();
		int bottom = z - u();
		int count = q();
		for (int k = 0; k < count; k++) {
			View child = g(first ? k : count - 1 - k);
			boolean visible = completely ? child.getTop() >= top && child.getBottom() <= bottom
					: child.getBottom() > top && child.getTop() < bottom;
			if (visible) {
				return a(child);
			}
		}
		return RecyclerView.NO_POSITION;
	}
}
