/*
 * Fires a ClickableSpan only on a clean tap. Four conditions must hold: the same span is under
 * both the down and up events, the finger stays within touch slop, it lifts before the long-press
 * timeout, and the text has no selection. Every event is still passed to ArrowKeyMovementMethod,
 * so cursor and selection handling keep working. The pressed span and the down coordinates are
 * state carried from one event to the next.
 */
package org.dornebex.yixue.offline;

import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.ArrowKeyMovementMethod;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

final class NoteMovementMethod extends LinkMovementMethod {
    /**
     * The span under the finger at ACTION_DOWN. It is cleared once the finger moves beyond slop,
     * or on up or cancel.
     */
    private ClickableSpan pressed;
    private float x, y;
    @Override public boolean onTouchEvent(TextView widget, Spannable text, MotionEvent event) {
        int action = event.getActionMasked(); ClickableSpan target = null; int slop = ViewConfiguration.get(widget.getContext()).getScaledTouchSlop();
        if (action == MotionEvent.ACTION_DOWN) { pressed = hit(widget,text,event); x=event.getX(); y=event.getY(); }
        else if (action == MotionEvent.ACTION_MOVE && (Math.abs(event.getX()-x)>slop || Math.abs(event.getY()-y)>slop)) pressed = null;
        else if (action == MotionEvent.ACTION_UP) {
            // Example with a slop of 16 px and a down at (100,50): an up at (110,58) on the same
            // span, before the timeout, fires; an up at (120,50) is 20 px away and does not.
            if (pressed != null && pressed == hit(widget,text,event) && Math.abs(event.getX()-x)<=slop && Math.abs(event.getY()-y)<=slop && event.getEventTime()-event.getDownTime()<ViewConfiguration.getLongPressTimeout() && !widget.hasSelection()) target = pressed;
            pressed = null;
        } else if (action == MotionEvent.ACTION_CANCEL) pressed = null;
        // Delegation runs for every event before any click, and its result is returned when no
        // span fires.
        boolean handled = ArrowKeyMovementMethod.getInstance().onTouchEvent(widget,text,event);
        // Any selection left by the delegate's handling of this tap is removed before the span's
        // onClick runs.
        if (target != null) { Selection.removeSelection(text); target.onClick(widget); return true; }
        return handled;
    }
    private ClickableSpan hit(TextView widget, Spannable text, MotionEvent event) {
        // Returns null before the TextView has been laid out.
        Layout layout = widget.getLayout(); if (layout == null) return null;
        // Converts view coordinates into layout coordinates by removing the padding and adding the
        // scroll offset.
        float px = event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int py = (int)event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        if (py < 0 || py >= layout.getHeight()) return null;
        int line = layout.getLineForVertical(py);
        // Taps in the empty space left or right of a line's text return null, so tapping beside a
        // link at the end of a line does not hit it.
        if (px < layout.getLineLeft(line) || px > layout.getLineRight(line)) return null;
        int off = layout.getOffsetForHorizontal(line, px);
        // getOffsetForHorizontal gives the nearest character boundary. If the touch lies left of
        // that boundary, the touched character is the previous one, so step back.
        if (off > layout.getLineStart(line) && px < layout.getPrimaryHorizontal(off)) off--;
        // Math.min keeps the one-character range inside the text when off is at the end.
        ClickableSpan[] spans = text.getSpans(off, Math.min(off+1,text.length()), ClickableSpan.class);
        return spans.length == 0 ? null : spans[0];
    }
}
