package jp.gartador.deucehair.common.method;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import jp.gartador.deucehair.common.base.CustomPageFragment;

/**
 * Pages of drawable images, each shown by a CustomPageFragment (argument "filename" = the
 * drawable id).
 */
public class ImagePagerAdapter extends FragmentPagerAdapter {

    private final ArrayList<Integer> images = new ArrayList<>();
    private int viewPagerId;
    private long generation;

    public ImagePagerAdapter(FragmentManager fm) {
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
    }

    /** The id of the pager showing the pages (the page fragments' tags carry it). */
    public void setViewPagerId(int id) {
        this.viewPagerId = id;
    }

    public void addImage(int drawableId) {
        images.add(drawableId);
    }

    public int getImageCount() {
        return images.size();
    }

    /** Empties the page list and puts the pager back on its first page. */
    public void reset(ViewPager pager) {
        images.clear();
        generation++;
        notifyDataSetChanged();
        if (pager != null) {
            pager.setCurrentItem(0, false);
        }
    }

    /** Redraws the pager from the page list. */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public Fragment getItem(int position) {
        CustomPageFragment page = new CustomPageFragment();
        Bundle args = new Bundle();
        args.putInt("filename", images.get(position));
        page.setArguments(args);
        return page;
    }

    @Override
    public long getItemId(int position) {
        return (generation << 32) + position;
    }

    @Override
    public int getCount() {
        return images.size();
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }
}
