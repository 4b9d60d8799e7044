package com.fenbemex.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.fenbemex.resources.SizeUtils;
import com.fenbemex.resources.Theme;

import java.util.ArrayList;
import java.util.List;

/**
 * A 3 x 3 grid of dots to draw an unlock pattern on. The cells the finger passes are recorded in
 * order and handed to the listener as a code of cell numbers, 1 to 9 row by row.
 */
public class PatternLockView extends View {

	public interface OnPatternListener {
		/** Called when the finger lifts, with the code of the cells drawn (e.g. "1478"). */
		public void onPatternDetected(String code);
	}

	private final List<Integer> cells = new ArrayList<Integer>();
	private final Paint dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Path path = new Path();
	private OnPatternListener listener;
	private float touchX, touchY;
	private boolean drawing;

	public PatternLockView(Context context) {
		this(context, null);
	}

	public PatternLockView(Context context, AttributeSet attrs) {
		super(context, attrs);
		dotPaint.setStyle(Paint.Style.FILL);
		dotPaint.setColor(Theme.getColorOrBlack("TEXT_POPUP_SECONDARY"));
		linePaint.setStyle(Paint.Style.STROKE);
		linePaint.setStrokeWidth(SizeUtils.size3);
		linePaint.setStrokeJoin(Paint.Join.ROUND);
		linePaint.setStrokeCap(Paint.Cap.ROUND);
		linePaint.setColor(Theme.getColorOrBlack("TINT_WIDGET_ON"));
	}

	public void setOnPatternListener(OnPatternListener listener) {
		this.listener = listener;
	}

	/**
	 * The code of a pattern: its cells' numbers, 1 to 9 row by row, in the order drawn.
	 */
	static String toCode(List<Integer> cells) {
		StringBuilder sb = new StringBuilder();
		for (int cell : cells) {
			sb.append(cell + 1);
		}
		return sb.toString();
	}

	private float cellSize() {
		return Math.min(getWidth(), getHeight()) / 3f;
	}

	private float centerX(int cell) {
		return (getWidth() - cellSize() * 3) / 2 + (cell % 3 + 0.5f) * cellSize();
	}

	private float centerY(int cell) {
		return (getHeight() - cellSize() * 3) / 2 + (cell / 3 + 0.5f) * cellSize();
	}

	/**
	 * The cell whose dot the point hits, within a third of the cell size of its centre, or -1.
	 */
	private int cellAt(float x, float y) {
		float radius = cellSize() / 3;
		for (int cell = 0; cell < 9; cell++) {
			float dx = x - centerX(cell), dy = y - centerY(cell);
			if (dx * dx + dy * dy <= radius * radius) {
				return cell;
			}
		}
		return -1;
	}

	/**
	 * Adds a cell. A cell lying half way between the last one and this one (as 2 between 1 and 3,
	 * or 5 between 1 and 9) is passed over by the line, so it is added first when still unused.
	 */
	private void addCell(int cell) {
		if (cell < 0 || cells.contains(cell)) {
			return;
		}
		if (!cells.isEmpty()) {
			int last = cells.get(cells.size() - 1);
			int row = last / 3 + cell / 3, col = last % 3 + cell % 3;
			if (row % 2 == 0 && col % 2 == 0) {
				int middle = row / 2 * 3 + col / 2;
				if (!cells.contains(middle)) {
					cells.add(middle);
				}
			}
		}
		cells.add(cell);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		touchX = event.getX();
		touchY = event.getY();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			cells.clear();
			drawing = true;
			if (getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			addCell(cellAt(touchX, touchY));
			break;
		case MotionEvent.ACTION_MOVE:
			for (int i = 0; i < event.getHistorySize(); i++) {
				addCell(cellAt(event.getHistoricalX(i), event.getHistoricalY(i)));
			}
			addCell(cellAt(touchX, touchY));
			break;
		case MotionEvent.ACTION_UP:
			drawing = false;
			addCell(cellAt(touchX, touchY));
			if (!cells.isEmpty() && listener != null) {
				listener.onPatternDetected(toCode(cells));
			}
			break;
		case MotionEvent.ACTION_CANCEL:
			drawing = false;
			cells.clear();
			break;
		}
		invalidate();
		return true;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float dot = cellSize() / 10;
		for (int cell = 0; cell < 9; cell++) {
			canvas.drawCircle(centerX(cell), centerY(cell), cells.contains(cell) ? dot * 1.5f : dot, dotPaint);
		}
		if (cells.isEmpty()) {
			return;
		}
		path.rewind();
		path.moveTo(centerX(cells.get(0)), centerY(cells.get(0)));
		for (int i = 1; i < cells.size(); i++) {
			path.lineTo(centerX(cells.get(i)), centerY(cells.get(i)));
		}
		if (drawing) {
			path.lineTo(touchX, touchY);
		}
		canvas.drawPath(path, linePaint);
	}
}
