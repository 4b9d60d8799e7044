// Stand-in for the support library's SwipeRefreshLayout (obfuscated as android.a.c.g.j): holds one
// child; pulling down while the child is scrolled to its top draws a progress circle down from the
// top edge, and releasing it far enough starts a refresh and calls the listener.
package android.a.c.g;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class j_2 extends ViewGroup {

	/** OnRefreshListener: a() is called when a pull starts a refresh. */
	public interface b_2 {
		void a();
	}

	private static final int CIRCLE_DIAMETER_DP = 40;
	private static final float DRAG_RATE = .5f;

	/** True while a pull gesture is being dragged. */
	public boolean d;

	private b_2 listener;
	private boolean refreshing;
	private final int circleDiameter;
	private final int touchSlop;
	private int startOffset;
	private int endOffset;
	private int circleTop;
	private float downY;
	private int activePointer = -1;
	private int[] colors = { 0xFF000000 };
	private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF arcRect = new RectF();

	public j_2(Context context) {
		super(context);
		setWillNotDraw(false);
		float density = context.getResources().getDisplayMetrics().density;
		circleDiameter = (int) (CIRCLE_DIAMETER_DP * density);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		startOffset = -circleDiameter;
		endOffset = (int) (64 * density);
		circleTop = startOffset;
		circlePaint.setColor(0xFFFAFAFA);
		arcPaint.setStyle(Paint.Style.STROKE);
		arcPaint.setStrokeWidth(3 * density);
		arcPaint.setStrokeCap(Paint.Cap.ROUND);
	}

	public void setOnRefreshListener(b_2 listener) {
		this.listener = listener;
	}

	/** Shows or hides the spinning circle; the listener is not called. */
	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
		circleTop = refreshing ? endOffset - circleDiameter : startOffset;
		invalidate();
	}

	public boolean isRefreshing() {
		return refreshing;
	}

	/** setProgressViewOffset(start, end): the circle's top edge at rest, and where a refresh holds it. */
	public void a(int start, int end) {
		startOffset = start;
		endOffset = end;
		circleTop = refreshing ? endOffset - circleDiameter : startOffset;
		invalidate();
	}

	public int getProgressCircleDiameter() {
		return circleDiameter;
	}

	public void setProgressBackgroundColorSchemeColor(int color) {
		circlePaint.setColor(color);
		invalidate();
	}

	public void setColorSchemeColors(int... colors) {
		if (colors.length > 0) {
			this.colors = colors.clone();
			invalidate();
		}
	}

	/** Stops any refresh or pull in progress. */
	void reset() {
		refreshing = false;
		d = false;
		activePointer = -1;
		circleTop = startOffset;
		invalidate();
	}

	private View target() {
		return getChildCount() > 0 ? getChildAt(0) : null;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		View child = target();
		if (child != null) {
			child.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(Math.max(0, height - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		View child = target();
		if (child != null) {
			child.layout(getPaddingLeft(), getPaddingTop(), getPaddingLeft() + child.getMeasuredWidth(),
					getPaddingTop() + child.getMeasuredHeight());
		}
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		View child = target();
		if (!isEnabled() || refreshing || child == null || child.canScrollVertically(-1)) {
			return false;
		}
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			activePointer = ev.getPointerId(0);
			downY = ev.getY();
			d = false;
			break;
		case MotionEvent.ACTION_MOVE:
			int index = ev.findPointerIndex(activePointer);
			if (index >= 0 && ev.getY(index) - downY > touchSlop) {
				downY += touchSlop;
				d = true;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			d = false;
			activePointer = -1;
			break;
		}
		return d;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!isEnabled() || refreshing) {
			return false;
		}
		int index = ev.findPointerIndex(activePointer);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			activePointer = ev.getPointerId(0);
			downY = ev.getY();
			d = true;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (index < 0) {
				return false;
			}
			float pull = Math.max(0, (ev.getY(index) - downY) * DRAG_RATE);
			circleTop = startOffset + (int) Math.min(pull, 1.5f * (endOffset - startOffset));
			invalidate();
			return true;
		case MotionEvent.ACTION_UP:
			d = false;
			activePointer = -1;
			if (index >= 0 && (ev.getY(index) - downY) * DRAG_RATE >= endOffset - startOffset) {
				setRefreshing(true);
				if (listener != null) {
					listener.a();
				}
			} else {
				setRefreshing(false);
			}
			return false;
		case MotionEvent.ACTION_CANCEL:
			reset();
			return false;
		}
		return true;
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (!refreshing && !d) {
			return;
		}
		float radius = circleDiameter / 2f;
		float cx = getWidth() / 2f;
		float cy = circleTop + radius;
		canvas.drawCircle(cx, cy, radius, circlePaint);
		float inset = circleDiameter / 4f;
		arcRect.set(cx - radius + inset, cy - radius + inset, cx + radius - inset, cy + radius - inset);
		long time = SystemClock.uptimeMillis();
		float start;
		float sweep;
		if (refreshing) {
			start = (time % 1332) * 360f / 1332;
			sweep = 270;
			arcPaint.setColor(colors[(int) (time / 1332 % colors.length)]);
			postInvalidateOnAnimation();
		} else {
			start = -90;
			sweep = 300f * Math.min(1, (circleTop - startOffset) / (float) Math.max(1, endOffset - startOffset));
			arcPaint.setColor(colors[0]);
		}
		canvas.drawArc(arcRect, start, sweep, false, arcPaint);
	}
}
