/*
 * Intercepts taps on URLSpan links in TextViews that use this movement method and reports the
 * link's Uri to the listener of one shared instance. The instance and its listener are shared, so
 * the last listener set receives taps from every TextView using it.
 */
package jp.gartador.deucehair.common.method;

import android.net.Uri;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * A shared LinkMovementMethod that hands a tapped link's Uri to its listener instead of opening
 * it. Without a listener, links open as usual.
 */
public class LinkClickHandler extends LinkMovementMethod {

    /** Receives the tapped links; implement either method. */
    public interface LinkClickListener {
        /**
         * The handler calls this method, and by default it forwards to onLinkClick, so overriding
         * either one is enough.
         */
        default void onLinkClicked(TextView textView, Uri uri) {
            onLinkClick(textView, uri);
        }

        default void onLinkClick(TextView textView, Uri uri) {
        }
    }

    private static LinkClickHandler instance;

    private LinkClickListener listener;

    /**
     * The return type is MovementMethod, so callers cast to LinkClickHandler to set the listener.
     */
    public static MovementMethod getInstance() {
        if (instance == null) {
            instance = new LinkClickHandler();
        }
        return instance;
    }

    public void setListener(LinkClickListener listener) {
        this.listener = listener;
    }

    public void setLinkClickListener(LinkClickListener listener) {
        setListener(listener);
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        // Only the finger-up event is checked, and down and move events go to LinkMovementMethod
        // as usual.
        if (listener != null && event.getAction() == MotionEvent.ACTION_UP) {
            // The touch point is moved into layout coordinates: for example, x=120 with 16 px of
            // left padding and no scroll gives 104.
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            Layout layout = widget.getLayout();
            if (layout != null) {
                int line = layout.getLineForVertical(y);
                int offset = layout.getOffsetForHorizontal(line, x);
                URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
                // With several spans at the offset, only the first is reported. Returning true
                // keeps LinkMovementMethod from also opening the link.
                if (links.length > 0) {
                    Selection.removeSelection(buffer);
                    listener.onLinkClicked(widget, Uri.parse(links[0].getURL()));
                    return true;
                }
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
