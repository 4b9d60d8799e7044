/*
 * Touch handling for TextViews whose text holds PressableSpan links, giving each link a pressed
 * look while the finger is on it. onTouchEvent finds the span under the finger on ACTION_DOWN,
 * sets its pressed flag and selects its text, then clears both when the finger leaves the span or
 * another action arrives. Only such an action on a still-pressed span is passed to
 * LinkMovementMethod, whose ACTION_UP handling runs the span's onClick.
 */
package app.util;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/*
 *
 * Touch Handler for clickable Span
 */

public final class SpanTouchMovement extends LinkMovementMethod
{
    public abstract static class PressableSpan extends ClickableSpan
    {
        /**
         * Package-visible so onTouchEvent can toggle it; updateDrawState reads it on the next
         * redraw.
         */
        boolean pressed;
        private int normalColor;
        private int pressedColor;
        private int pressedBackground;

        public PressableSpan(int normalColor, int pressedColor, int pressedBackground)
        {
            this.normalColor = normalColor;
            this.pressedColor = pressedColor;
            this.pressedBackground = pressedBackground;

        }

        @Override
        public void updateDrawState(TextPaint tp)
        {
            super.updateDrawState( tp );

            tp.setColor( pressed ? pressedColor : normalColor );
            // A background of 0 is fully transparent when not pressed.
            tp.bgColor = pressed ? pressedBackground : 0;
            tp.setUnderlineText( false );
        }
    }

    private static SpanTouchMovement instance;
    private PressableSpan            pressedSpan;

    public static PressableSpan findSpanAt(TextView widget, Spannable buffer, MotionEvent event)
    {
        int x = (int) event.getX( );
        int y = (int) event.getY( );

        // Touch coordinates become layout coordinates by removing padding and adding scroll,
        // before the line and character offset are looked up.
        x -= widget.getTotalPaddingLeft( );
        y -= widget.getTotalPaddingTop( );

        x += widget.getScrollX( );
        y += widget.getScrollY( );

        Layout layout = widget.getLayout( );
        int line = layout.getLineForVertical( y );
        int off = layout.getOffsetForHorizontal( line, x );

        PressableSpan[] spans = buffer.getSpans( off, off, PressableSpan.class );

        if( spans.length > 0 )
        {
            // When spans overlap at that offset, the first one returned wins.
            return spans[0];
        }
        return null;
    }

    public static MovementMethod getInstance()
    {
        // Lazily created and unsynchronized; the single instance shares pressedSpan across every
        // TextView that uses it.
        if( instance == null )
        {
            instance = new SpanTouchMovement( );
        }

        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event)
    {
        int action = event.getAction( );

        if( action == MotionEvent.ACTION_DOWN )
        {
            pressedSpan = findSpanAt( widget, buffer, event );
            if( pressedSpan != null )
            {
                pressedSpan.pressed = true;

                try
                {
                    // Selecting the span's range makes the text redraw with the pressed colours; a
                    // failure here still counts as a press.
                    Selection.setSelection( buffer, buffer.getSpanStart( pressedSpan ), buffer.getSpanEnd( pressedSpan ) );
                }
                catch( Throwable e )
                {
                }

                return true;
            }

        }
        else
        {
            if( action == MotionEvent.ACTION_MOVE )
            {
                PressableSpan span = findSpanAt( widget, buffer, event );
                if( pressedSpan == null || span == pressedSpan )
                {
                    // Staying on the pressed span, or moving with none pressed, keeps the current
                    // state.
                    return true;
                }

                pressedSpan.pressed = false;
            }
            else if( pressedSpan != null )
            {
                pressedSpan.pressed = false;

                // Callback
                super.onTouchEvent( widget, buffer, event );
            }

            pressedSpan = null;
            Selection.removeSelection( buffer );
        }

        // Every event is consumed, including a down outside any span.
        return true;
    }
}
