package jp.gartador.deucehair.common.method;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that also feeds its touches to a gesture listener (single and double taps on the
 * images), while still paging on swipes.
 */
public class ImagePager extends ViewPager {

    private GestureDetector gestureDetector;

    public ImagePager(Context context) {
        super(context);
    }

    public void setGestureListener(Context context, GestureDetector.SimpleOnGestureListener listener) {
        gestureDetector = new GestureDetector(context, listener);
        gestureDetector.setOnDoubleTapListener(listener);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (gestureDetector != null) {
            gestureDetector.onTouchEvent(ev);
        }
        return super.dispatchTouchEvent(ev);
    }
}
