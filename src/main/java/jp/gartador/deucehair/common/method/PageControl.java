package jp.gartador.deucehair.common.method;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * A row of page dots. The selected page's dot takes the selected colour; tapping a dot reports
 * its page, counted from 1, to the listener.
 */
public class PageControl extends LinearLayout {

    /** Receives the tapped page (1 = first); implement either method. */
    public interface PageControlListener {
        default void selectPage(int page) {
            onPageSelected(page);
        }

        default void onPageSelected(int page) {
        }
    }

    private static final int DEFAULT_SIZE_DP = 8;
    private static final int DEFAULT_MARGIN_DP = 4;

    private final ArrayList<View> dots = new ArrayList<>();
    private PageControlListener listener;
    private int color = Color.LTGRAY;
    private int selectedColor = Color.DKGRAY;
    private int selected = 0;

    public PageControl(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER);
    }

    public void setOnPageControlListener(PageControlListener listener) {
        this.listener = listener;
    }

    public void setPageControlColor(int color) {
        this.color = color;
        refresh();
    }

    public void setPageControlSelectedColor(int color) {
        this.selectedColor = color;
        refresh();
    }

    /** Adds one dot of the standard size. */
    public void addControl() {
        addControl(DEFAULT_SIZE_DP, DEFAULT_MARGIN_DP);
    }

    /** Adds one dot, size and margin (each side) in dp. */
    public void addControl(int size, int margin) {
        float density = getResources().getDisplayMetrics().density;
        int sizePx = Math.max(1, Math.round(size * density));
        int marginPx = Math.round(margin * density);
        View dot = new View(getContext());
        LayoutParams params = new LayoutParams(sizePx, sizePx);
        params.setMargins(marginPx, marginPx, marginPx, marginPx);
        dot.setLayoutParams(params);
        final int page = dots.size() + 1;
        dot.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.selectPage(page);
                }
            }
        });
        dots.add(dot);
        addView(dot);
        refresh();
    }

    /** Marks the dot of the page at index (0 = first). */
    public void setSelectedControl(int index) {
        selected = index;
        refresh();
    }

    private void refresh() {
        for (int i = 0; i < dots.size(); i++) {
            GradientDrawable shape = new GradientDrawable();
            shape.setShape(GradientDrawable.OVAL);
            shape.setColor(i == selected ? selectedColor : color);
            dots.get(i).setBackground(shape);
        }
    }
}
