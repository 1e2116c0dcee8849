/*
 * Builds one ImageView page per image id and fills it from a per-id bitmap cache, or asks
 * ImageLoader for the image with the id as the request type. Loaded bitmaps come back through
 * onImageLoaded, which caches each one and sets it on every live view for that id, found through a
 * map of id to views. getItemPosition returns POSITION_NONE, so each notifyDataSetChanged (from
 * addImage, setFullScreen or refresh) destroys and rebuilds all pages. That rebuild is how a new
 * full-screen setting takes effect.
 */
package jp.gartador.deucehair.common.method;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.HashMap;

import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.network.loader.ImageLoader;

/**
 * Pages of server images (by image id), loaded through ImageLoader. In TOP mode (the top
 * screen's banner) a tap on a page sends move_top_image with the image id; in DETAIL mode
 * (a news item's images) the pages can be shown full screen.
 */
public class BannerPagerAdapter extends PagerAdapter implements ImageLoader.ImageCallback {

    public enum AdapterMode {
        TOP,
        DETAIL
    }

    private final Context context;
    private final AdapterMode mode;
    private final ArrayList<Integer> imageIds = new ArrayList<>();
    /**
     * Loaded bitmaps keyed by id text, kept for the adapter's life so that rebuilt pages show at
     * once without another load.
     */
    private final HashMap<String, Bitmap> bitmaps = new HashMap<>();
    /**
     * Views currently showing each id. A key stays after its views are destroyed, so a load that
     * finishes later is still cached.
     */
    private final HashMap<String, ArrayList<ImageView>> pages = new HashMap<>();
    private final ImageLoader imageLoader;
    private boolean fullScreen = false;

    public BannerPagerAdapter(Context context) {
        this(context, AdapterMode.TOP);
    }

    public BannerPagerAdapter(Context context, AdapterMode mode) {
        this.context = context;
        this.mode = mode;
        this.imageLoader = new ImageLoader(context);
        this.imageLoader.setCallback(this);
    }

    public void addImage(int imageId) {
        imageIds.add(imageId);
        notifyDataSetChanged();
    }

    public void addImageId(int imageId) {
        addImage(imageId);
    }

    /** Shows the images whole on black (true) or filling the inline frame (false). */
    public void setFullScreen(boolean fullScreen) {
        this.fullScreen = fullScreen;
        refresh();
    }

    /** Rebuilds the pages. */
    public void refresh() {
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return imageIds.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the ImageView itself as the page key.
        return view == object;
    }

    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        final String id = String.valueOf(imageIds.get(position));
        ImageView imageView = new ImageView(context);
        // fullScreen only changes DETAIL pages, while TOP pages always crop to fill and respond to
        // taps.
        if (mode == AdapterMode.DETAIL && fullScreen) {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            imageView.setBackgroundColor(Color.BLACK);
        } else if (mode == AdapterMode.DETAIL) {
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        } else {
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tap is logged only when the adapter was built with a RootActivityImpl
                    // context, and the id logged is the one captured for this page.
                    if (context instanceof RootActivityImpl) {
                        ((RootActivityImpl) context).logTagged("CustomPagerAdapter", "move_top_image", id);
                    }
                }
            });
        }
        container.addView(imageView, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        // The same id can be on several live pages at once (duplicate ids or rebuilt pages), so
        // each id keeps a list of views.
        ArrayList<ImageView> views = pages.get(id);
        if (views == null) {
            views = new ArrayList<>();
            pages.put(id, views);
        }
        views.add(imageView);
        if (bitmaps.containsKey(id)) {
            imageView.setImageBitmap(bitmaps.get(id));
        } else if (context instanceof FragmentActivity) {
            // The request type is the bare id, which onImageLoaded uses as the key. With a context
            // that is not a FragmentActivity, nothing is requested and the page stays empty.
            imageLoader.loadImage((FragmentActivity) context, "id=" + id, id);
        }
        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
        // The view is removed from every id list, so there is no need to look up the id from the
        // position.
        for (ArrayList<ImageView> views : pages.values()) {
            views.remove(object);
        }
    }

    @Override
    public void onImageLoaded(Bitmap result, String requestType) {
        // Null results, and results for ids never paged in, are dropped without caching.
        if (result == null || !pages.containsKey(requestType)) {
            return;
        }
        bitmaps.put(requestType, result);
        for (ImageView view : pages.get(requestType)) {
            view.setImageBitmap(result);
        }
    }
}
