/*
 * Movement method for a TextView that tracks a pressable span under the finger and fires
 * ClickableSpans on release, handing other touches to Touch for scrolling. The first block of
 * onTouchEvent keeps pressedSpan and its pressed flag in step with the gesture; the second looks
 * for a ClickableSpan at the touch offset, for DOWN and UP only. getInstance returns one shared
 * instance, created on first use.
 */
package app.util;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.MovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

public final class ClickableTextMovement extends ArrowKeyMovementMethod {
  private static ClickableTextMovement instance;

  private SpanTouchMovement.PressableSpan pressedSpan;

  public static MovementMethod getInstance() {
    if (instance == null) {
      instance = new ClickableTextMovement();
    }
    return instance;
  }

  @Override
  public final boolean canSelectArbitrarily() {
    return true;
  }

  @Override
  public final boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
    int action = event.getAction();
    // Anything other than DOWN and MOVE is treated like the end of a gesture.
    if (action == MotionEvent.ACTION_DOWN) {
      // On DOWN the pressable span under the finger becomes pressedSpan and its range is selected;
      // a failure to select is ignored so the touch still goes on.
      this.pressedSpan = SpanTouchMovement.findSpanAt(widget, buffer, event);
      if (this.pressedSpan != null) {
        this.pressedSpan.pressed = true;
        try {
          Selection.setSelection(buffer, buffer.getSpanStart(this.pressedSpan), buffer.getSpanEnd(this.pressedSpan));
        } catch (Throwable ignored) {
        }
      }
    } else if (action == MotionEvent.ACTION_MOVE) {
      SpanTouchMovement.PressableSpan target = SpanTouchMovement.findSpanAt(widget, buffer, event);
      // Moving off the pressed span, onto another span or onto none, cancels the press and clears
      // the selection; moving within it keeps the press.
      if (!(this.pressedSpan == null || target == this.pressedSpan)) {
        this.pressedSpan.pressed = false;
        this.pressedSpan = null;
        Selection.removeSelection(buffer);
      }
    } else {
      if (this.pressedSpan != null) {
        this.pressedSpan.pressed = false;
        super.onTouchEvent(widget, buffer, event);
      }
      this.pressedSpan = null;
      Selection.removeSelection(buffer);
    }
    // MOVE, CANCEL and other actions go to Touch so the view can still scroll.
    if (!(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN)) {
      return Touch.onTouchEvent(widget, buffer, event);
    }
    int x = (int) event.getX();
    int y = (int) event.getY();
    Layout layout = widget.getLayout();
    // Maps the touch point to a text offset: for x=50, paddingLeft=10, scrollX=0 the horizontal
    // position is 40; for y=30, paddingTop=10, scrollY=100 the line is the one at vertical
    // position 120.
    int offset = layout.getOffsetForHorizontal(layout.getLineForVertical((y - widget.getTotalPaddingTop()) + widget.getScrollY()), (x - widget.getTotalPaddingLeft()) + widget.getScrollX());
    ClickableSpan[] link = buffer.getSpans(offset, offset, ClickableSpan.class);
    if (link.length == 0) {
      return Touch.onTouchEvent(widget, buffer, event);
    }
    if (action == MotionEvent.ACTION_UP) {
      link[0].onClick(widget);
      return true;
    } else if (action != MotionEvent.ACTION_DOWN) {
      return true;
    } else {
      try {
        Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
        return true;
      } catch (Throwable ignored) {
        return true;
      }
    }
  }
}
