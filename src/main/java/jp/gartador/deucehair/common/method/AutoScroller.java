package jp.gartador.deucehair.common.method;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * A Scroller whose scrolls all take the set duration; put into a ViewPager so that its page
 * flips run at that speed.
 */
public class AutoScroller extends Scroller {

    private int scrollDuration = 500;

    public AutoScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    /** Duration in ms of the following scrolls (0 jumps at once). */
    public void setScrollDuration(int duration) {
        this.scrollDuration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, scrollDuration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, scrollDuration);
    }
}
