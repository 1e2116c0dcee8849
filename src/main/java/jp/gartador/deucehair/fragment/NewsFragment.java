/*
 * Shows the root entries of RootActivityImpl.shopMenu as a paged table of ten rows per page, with
 * a footer holding previous and next buttons and a range label between them. onCreateView inflates
 * the layout once and starts a thread that waits briefly, then posts buildLayout to the main
 * thread. After that, every page change runs populateRows and updatePageControls, which both
 * derive the visible range from the shared page field and the size of the root id list. Each row
 * is a CategoryRow that requests its image through ImageLoader, scales the result on a worker
 * thread and posts it back to the main thread. The paused flag, set by the lifecycle methods,
 * makes image results that arrive while the fragment is paused be dropped.
 */
package jp.gartador.deucehair.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.common.base.LoggingFragment;
import jp.gartador.deucehair.common.method.BitmapUtils;
import jp.gartador.deucehair.network.loader.ImageLoader;

/**
 * run() is the background entry point started from onCreateView; it only waits and then hands
 * buildLayout to the main thread.
 */
public class NewsFragment extends LoggingFragment implements Runnable
{
    Resources resources;
    /**
     * Set in onCreate; scaleFactor, screen width and layout ratio are read from it all through the
     * layout code, so those paths assume onCreate has run.
     */
    RootActivityImpl activity;
    RelativeLayout rootLayout;
    TableLayout table;
    FrameLayout newsFrame;
    TextView pageLabel;
    ImageButton prevButton, nextButton;
    private final int unsetValueA = -1, unsetValueB = -1;

    boolean paused = false;
    /**
     * Zero-based page index; page p covers list positions p*10 to p*10+9, clipped to the list
     * size.
     */
    int page = 0;
    /**
     * Holds the tapped row's position in the shopMenu lists, not a value taken from
     * getRootImageIds.
     */
    int selectedCategoryId = 0;

    public NewsFragment()
    {
        super();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // tag is passed to every logger call in this class, including the ones made from rows.
        tag = "MenuCategoryFragment";

        activity = (RootActivityImpl) getActivity();

        activity.clearCallPending();

        resources = getActivity().getResources();
    }

    private TableLayout.LayoutParams createRowParams(int arg1, int arg2)
    {
        TableLayout.LayoutParams rowParams = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
        return rowParams;
    }

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle)
    {
        if (rootLayout != null)
        {
            // A view can have only one parent, so a layout kept from an earlier onCreateView is
            // detached from its old container before being returned again; otherwise adding it
            // would throw.
            ViewGroup parent = (ViewGroup) rootLayout.getParent();
            if (parent != null)
            {
                parent.removeView(rootLayout);
            }
            return rootLayout;
        }

        // The layout is built whenever none exists yet, after a state restore too. The heavy work
        // runs through run(), off the main thread.
        if (rootLayout == null)
        {
            // Inflated with no parent, so it is attached only by the fragment machinery after
            // return; onDestroy sets rootLayout to null, which makes the next call inflate afresh.
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_news, null);
            rootLayout.setBackgroundColor(Color.WHITE);
            new Thread(this).start();
        }
        return rootLayout;
    }

    private void buildLayout()
    {
        final ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
        newsFrame = (FrameLayout) scrollView.findViewById(R.id.news_frame);

        // Scale used only for the page label's bottom margin, e.g. ratio 1.0 and scaleFactor 1.5
        // give 1.5, so 30 becomes 45 px.
        float marginScale = activity.getLayoutRatio() * activity.scaleFactor;

        // resetPage further down calls updatePageControls, which writes to these three views, so
        // they must exist before it runs; the views actually added to the layout are created again
        // below, and the last updatePageControls call brings those new ones up to date.
        pageLabel = new TextView(getActivity());
        prevButton = new ImageButton(getActivity());
        nextButton = new ImageButton(getActivity());

        Bitmap scaledImage;
        Bitmap source = BitmapFactory.decodeResource(resources, R.drawable.news_footer_bg);
        // Bitmaps are rescaled only when scaleFactor differs from 1.0; the same pattern is
        // repeated for every drawable in this class.
        if (activity.scaleFactor != 1.0f)
        {
            scaledImage = BitmapUtils.scaleBitmap(source, source.getWidth() * activity.scaleFactor, source.getHeight() * activity.scaleFactor);
        }
        else
        {
            scaledImage = source;
        }

        FrameLayout.LayoutParams tableParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        tableParams.gravity = Gravity.TOP;
        // Leaves space at the end of the table equal to the footer image's height, since that
        // image is aligned to the bottom of rootLayout.
        tableParams.bottomMargin = scaledImage.getHeight();

        table = new TableLayout(getActivity());
        table.setLayoutParams(tableParams);

        // Needs table to be assigned first, because populateRows clears and fills it.
        resetPage();

        newsFrame.addView(table);

        ImageView footerBG = new ImageView(getActivity());
        footerBG.setScaleType(ImageView.ScaleType.FIT_CENTER);
        footerBG.setImageBitmap(scaledImage);
        RelativeLayout.LayoutParams imageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        imageParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        footerBG.setLayoutParams(imageParams);

        rootLayout.addView(footerBG);

        Bitmap backSource = BitmapFactory.decodeResource(resources, R.drawable.news_controll_back);
        if (activity.scaleFactor != 1.0f)
        {
            scaledImage = BitmapUtils.scaleBitmap(backSource, backSource.getWidth() * activity.scaleFactor, backSource.getHeight() * activity.scaleFactor);
        }
        else
        {
            scaledImage = backSource;
        }
        prevButton = new ImageButton(getActivity());
        // setBackground only exists from API 16, so older devices use the deprecated
        // setBackgroundDrawable to clear the default button background.
        if (Build.VERSION.SDK_INT < 16)
        {
            prevButton.setBackgroundDrawable(null);
        }
        else
        {
            prevButton.setBackground(null);
        }
        prevButton.setImageBitmap(scaledImage);
        prevButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                goPrevPage();
            }
        });
        RelativeLayout.LayoutParams backParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        backParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        backParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        prevButton.setLayoutParams(backParams);

        rootLayout.addView(prevButton);

        pageLabel = new TextView(getActivity());
        pageLabel.setBackground(null);
        pageLabel.setTextColor(Color.BLACK);
        // setTextSize(float) takes sp; the value is cut to an int, e.g. scaleFactor 1.5 gives 22
        // rather than 22.5.
        pageLabel.setTextSize((int) (15 * activity.scaleFactor));
        pageLabel.setGravity(Gravity.CENTER);
        pageLabel.setText("text");
        RelativeLayout.LayoutParams pageParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        pageParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        pageParams.setMargins(0, 0, 0, (int) (marginScale * 30));
        pageLabel.setLayoutParams(pageParams);

        rootLayout.addView(pageLabel);

        // The disabled arrow is only the starting image; updatePageControls swaps it according to
        // the page.
        Bitmap nextSource = BitmapFactory.decodeResource(resources, R.drawable.news_controll_next_disabled);
        if (activity.scaleFactor != 1.0f)
        {
            scaledImage = BitmapUtils.scaleBitmap(nextSource, nextSource.getWidth() * activity.scaleFactor, nextSource.getHeight() * activity.scaleFactor);
        }
        else
        {
            scaledImage = nextSource;
        }
        nextButton = new ImageButton(getActivity());
        if (Build.VERSION.SDK_INT < 16)
        {
            nextButton.setBackgroundDrawable(null);
        }
        else
        {
            nextButton.setBackground(null);
        }
        nextButton.setImageBitmap(scaledImage);
        nextButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                goNextPage();
            }
        });
        RelativeLayout.LayoutParams nextParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        nextParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        nextParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        nextButton.setLayoutParams(nextParams);

        rootLayout.addView(nextButton);

        // Applies the label text, enabled states and arrow images to the views created last above.
        updatePageControls();
    }

    /**
     * Returns to the first page and rebuilds both the rows and the footer controls.
     */
    private void resetPage()
    {
        page = 0;
        populateRows();
        updatePageControls();
    }

    /**
     * Moves forward only while a full window of ten past the current page start still fits in the
     * list. With 25 entries: page 0 gives end 11, so page becomes 1; page 1 gives end 21, so page
     * becomes 2; page 2 gives end 31 > 25, so nothing changes.
     */
    private void goNextPage()
    {
        int start = page * 10 + 1;
        int end = start + 10;
        int max = RootActivityImpl.shopMenu.getRootIds().size();

        if (end > max)
        {
            return;
        }
        if (start < max)
        {
            page += 1;
        }
        populateRows();
        updatePageControls();
    }

    private void goPrevPage()
    {
        // Never goes below page 0; the rows and controls are rebuilt even when the page did not
        // change.
        if (page > 0)
        {
            page -= 1;
        }
        populateRows();
        updatePageControls();
    }

    /**
     * Derives the 1-based visible range and updates the label and both arrows. Example: page 1
     * with 25 entries gives rawStart 11 and end 20, so the label reads 11, fullwidth tilde, 20,
     * then the total 25 wrapped by the two unit strings in fullwidth parentheses.
     */
    private void updatePageControls()
    {
        int rawStart = page * 10 + 1;
        int end = page * 10 + 10;
        int max = RootActivityImpl.shopMenu.getRootIds().size();

        if (end > max) end = max;

        int start;

        // With an empty list, end is clipped to 0 and start follows it, so the label shows 0 to 0
        // instead of 1 to 0.
        if (rawStart <= end) start = rawStart;
        else start = end;

        String tableUnitBefore = resources.getString(R.string.table_unit_before);
        String tableUnitAfter = resources.getString(R.string.table_unit_after);

        String line3 = String.valueOf(start) + "\uff5e" + String.valueOf(end) + "\uff08" + tableUnitBefore + String.valueOf(max) + tableUnitAfter + "\uff09";
        pageLabel.setText(line3);

        int id;

        // Previous is disabled only on the first page.
        if (page == 0)
        {
            id = R.drawable.news_controll_back_disabled;
            prevButton.setEnabled(false);
        }
        else
        {
            id = R.drawable.news_controll_back;
            prevButton.setEnabled(true);
        }

        Bitmap scaledImage;
        Bitmap source = BitmapFactory.decodeResource(resources, id);
        if (activity.scaleFactor != 1.0f)
        {
            scaledImage = BitmapUtils.scaleBitmap(source, source.getWidth() * activity.scaleFactor, source.getHeight() * activity.scaleFactor);
        }
        else
        {
            scaledImage = source;
        }
        prevButton.setImageBitmap(scaledImage);

        // Next is disabled once the clipped end reaches the list size; this also holds for an
        // empty list, where end and max are both 0.
        if (end == max)
        {
            id = R.drawable.news_controll_next_disabled;
            nextButton.setEnabled(false);
        }
        else
        {
            id = R.drawable.news_controll_next;
            nextButton.setEnabled(true);
        }

        source = BitmapFactory.decodeResource(resources, id);
        if (activity.scaleFactor != 1.0f)
        {
            scaledImage = BitmapUtils.scaleBitmap(source, source.getWidth() * activity.scaleFactor, source.getHeight() * activity.scaleFactor);
        }
        else
        {
            scaledImage = source;
        }
        nextButton.setImageBitmap(scaledImage);
    }

    /**
     * Clears the previous page's rows and adds one CategoryRow per list position on the current
     * page.
     */
    private void populateRows()
    {
        table.removeAllViews();

        System.gc();

        int start = page * 10 + 1;
        int end = page * 10 + 10;
        int max = RootActivityImpl.shopMenu.getRootIds().size();

        if (end > max) end = max;

        // Same clipping as in updatePageControls, so an empty list gives start 0 and end 0.
        if (start > end)
        {
            start = end;
        }

        // number of rows on this page, turned into an exclusive end index
        int rows = end - start;

        // Traces: page 0 of 25 gives start 1 and end 10, so rows 9 becomes 10, loop i 0 to 9; page
        // 2 of 25 gives 21 and 25, so 4 becomes 5, plus 20 is 25, loop i 20 to 24; page 2 of 21
        // gives start equal to end, so rows is 1, plus 20 is 21, loop i is 20 only.
        if (end == start && start != 0)
        {
            rows = 1;
        }
        else if (start != 0)
        {
            rows = rows + 1;
        }

        rows = page * 10 + rows;

        for (int i = start -1 ; i < rows ; i++)
        {
            // With an empty list, start is 0, so the loop begins at -1; this guard skips that
            // index and no row is added.
            if (i >= 0) table.addView(new CategoryRow(getContext()).buildRow(i), createRowParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
        }

        table.invalidate();
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // Detaches every child and drops the layout, so a later onCreateView builds a new one.
        if (rootLayout != null)
        {
            rootLayout.removeAllViews();
            rootLayout = null;
        }
        System.gc();
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();

        // Read by onImageLoaded, which skips images that arrive between onPause and the next
        // onResume.
        paused = true;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        // Cleared here and in onStart, so images that load after the fragment is back on screen
        // are applied again.
        paused = false;

        // The drawer slot, header modes and footer tab are activity fields, so they are set again
        // on every resume for this screen; the slot is 2 or 5 depending on activity.s2me.
        if (activity != null)
        {
            activity.clearCallPending();

            if (activity.s2me)
            {
                activity.currentDrawerSlot = 2;
            }
            else
            {
                activity.currentDrawerSlot = 5;
            }

            if (activity.headerBar != null)
            {
                activity.headerBar.setLeftMode(0);
                activity.headerBar.setLeftClickListener(0);
                activity.headerBar.setRightMode(2);
                activity.headerBar.setRightClickListener(2);
            }

            if (activity.footerBar != null)
            {
                activity.footerBar.selectTab(3);
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();

        paused = false;
    }

    @Override
    public void run()
    {
        try
        {
            // short delay before building the list on the main thread
            Thread.sleep(400L);

            // Views may only be changed on the main thread, so the build is posted to the main
            // looper from this worker thread.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // During the wait, the fragment may have been destroyed (rootLayout set to
                    // null in onDestroy) or detached (no activity); in either case nothing is
                    // built.
                    if (rootLayout == null || getActivity() == null) return;

                    buildLayout();

                    // The progress indicator is hidden only after the list exists, and the screen
                    // view is tracked at the same point.
                    activity.setProgressVisible(false);

                    activity.trackScreen(getActivity().getString(R.string.ga_menu));
                }
            });
        }
        catch (Exception exception)
        {
            // Mainly catches an InterruptedException from the sleep, in which case no layout is
            // posted.
            exception.printStackTrace();
        }
    }

    /**
     * One table row: thumbnail, name label and arrow image. It receives its own loader's
     * callbacks.
     */
    public class CategoryRow extends TableRow implements Runnable, ImageLoader.ImageCallback
    {
        ImageView imageView;
        Bitmap image;
        /**
         * Created when the row is constructed, using the fragment's current activity, so rows must
         * be built while the fragment is attached.
         */
        ImageLoader loader = new ImageLoader(NewsFragment.this.getActivity());

        public CategoryRow(Context paramContext)
        {
            super(paramContext);
            this.loader.setCallback(this);
        }

        private TableRow buildRow(int index)
        {
            // Captured for the click listener; it is the row's position in the shopMenu lists.
            final int category = index;

            int imageSize = 10;
            // 10 dp converted to pixels, used as the base margin around the thumbnail and the
            // label.
            int defaultMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, imageSize, NewsFragment.this.getActivity().getResources().getDisplayMetrics());

            FragmentActivity context = NewsFragment.this.getActivity();
            imageView = new ImageView(context);
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, NewsFragment.this.getActivity().getResources().getDisplayMetrics());
            // Side of the square thumbnail cell, 17% of screen width, e.g. a 1080 px screen gives
            // 183.
            imageSize = (int) (0.17 * NewsFragment.this.activity.getScreenWidth());

            // A positive image id triggers an asynchronous load keyed by that id, answered through
            // onImageLoaded; otherwise the bundled no-image drawable is shown at once, sized to
            // the thumbnail cell only when scaleFactor is not 1.0.
            if ((Integer) RootActivityImpl.shopMenu.getRootImageIds().get(index) > 0)
            {
                String categoryId = String.valueOf(RootActivityImpl.shopMenu.getRootImageIds().get(index));
                this.loader.loadImage(NewsFragment.this.getActivity(), "id=" + categoryId, categoryId);
            }
            else
            {
                Bitmap imgBitmap = BitmapFactory.decodeResource(NewsFragment.this.resources, R.drawable.news_list_no_img);
                if (NewsFragment.this.activity.scaleFactor != 1.0f)
                {
                    imgBitmap = BitmapUtils.scaleBitmap(imgBitmap, (double) imageSize, (double) imageSize);
                }
                imageView.setImageBitmap(imgBitmap);
            }

            LinearLayout l = buildLabel(index);

            LayoutParams imgParams = new LayoutParams(imageSize, imageSize);
            // Full base margin on the left, top and bottom, half of it on the right toward the
            // label; on a 3.0-density screen that is 30, 30, 15 and 30 px.
            imgParams.setMargins(defaultMargin, defaultMargin, defaultMargin / 2, defaultMargin);

            addView(imageView, imgParams);

            // Label column is 67% of screen width, e.g. 723 px on a 1080 px screen; with the
            // thumbnail's 17% and the arrow's 1% margin it fills most of the row.
            LayoutParams labelParams = new LayoutParams((int) (0.67 * NewsFragment.this.activity.getScreenWidth()), LayoutParams.WRAP_CONTENT);
            labelParams.setMargins(defaultMargin / 2, defaultMargin / 2, 0, defaultMargin / 2);

            addView(l, labelParams);

            Bitmap imgBitmap = BitmapFactory.decodeResource(NewsFragment.this.resources, R.drawable.news_controll_next_disabled);
            if (NewsFragment.this.activity.scaleFactor != 1.0f)
            {
                imgBitmap = BitmapUtils.scaleBitmap(imgBitmap, imgBitmap.getWidth() * NewsFragment.this.activity.scaleFactor, imgBitmap.getHeight() * NewsFragment.this.activity.scaleFactor);
            }

            context = NewsFragment.this.getActivity();
            ImageView next = new ImageView(context);
            next.setImageBitmap(imgBitmap);

            // imageSize is reused here for the arrow's width, so the arrow keeps the scaled
            // bitmap's own size.
            imageSize = imgBitmap.getWidth();
            int imgHeight = imgBitmap.getHeight();

            LayoutParams layoutParams = new LayoutParams(imageSize, imgHeight);
            // Right margin of 1% of screen width, e.g. 10 px at 1080 px.
            int nextIntent = (int) (NewsFragment.this.activity.getScreenWidth() * 0.01);
            layoutParams.rightMargin = nextIntent;
            layoutParams.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

            addView(next, layoutParams);

            setBackground(getResources().getDrawable(R.drawable.bg_category_row));

            setOnClickListener(new OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    NewsFragment.this.activity.trackEvent(NewsFragment.this.getActivity().getString(R.string.ga_menu), NewsFragment.this.getActivity().getString(R.string.ga_menu_category_act), NewsFragment.this.getActivity().getString(R.string.ga_menu_category));

                    // Records the tapped position, then logs it with the matching root name under
                    // the move_menu key after the analytics event.
                    NewsFragment.this.selectedCategoryId = category;
                    Bundle bundle = new Bundle();
                    bundle.putInt("CATEGORY_ID", NewsFragment.this.selectedCategoryId);
                    bundle.putString("CATEGORY_NAME", RootActivityImpl.shopMenu.getRootName(NewsFragment.this.selectedCategoryId));
                    NewsFragment.this.logger.logTagged(NewsFragment.this.tag, "move_menu", bundle);
                }
            });

            // Returns the row itself, so populateRows can add it straight to the table.
            return this;
        }

        private LinearLayout buildLabel(int index)
        {
            String categoryName = RootActivityImpl.shopMenu.getRootName(index);
            float marginScale = NewsFragment.this.activity.getLayoutRatio() * NewsFragment.this.activity.scaleFactor;

            LinearLayout linearLayout = new LinearLayout(NewsFragment.this.getActivity());
            linearLayout.setOrientation(LinearLayout.VERTICAL);

            TextView name = new TextView(NewsFragment.this.getActivity());

            // Cast to int like the page label, e.g. scaleFactor 1.5 gives 18 sp.
            name.setTextSize((int) (12 * NewsFragment.this.activity.scaleFactor));
            name.setTypeface(null, Typeface.BOLD);
            name.setTextColor(Color.rgb(64, 64, 64));

            final TextView nameView = name;
            ViewTreeObserver observer = nameView.getViewTreeObserver();
            // Ellipsizing to two lines needs the view's measured width, so it waits for the first
            // layout pass; the listener removes itself first so it runs only once even if the new
            // text causes another layout.
            ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    nameView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    BitmapUtils.ellipsize(nameView, 2, TextUtils.TruncateAt.END);
                }
            };
            observer.addOnGlobalLayoutListener(listener);
            name.setText(categoryName);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Top margin grows with layout ratio and scale, e.g. 1.0 and 1.5 give 60 px.
            params.topMargin = (int) (marginScale * 40);
            name.setLayoutParams(params);
            linearLayout.addView(name);

            name.invalidate();
            return linearLayout;
        }


        @Override
        public void onImageLoaded(Bitmap paramBitmap, String paramString)
        {
            // A second argument equal to "maintenance" is only logged as a warning; the row keeps
            // whatever image it already shows.
            if (paramString.equals("maintenance"))
            {
                NewsFragment.this.logger.logWarning(NewsFragment.this.tag, "maintenance", null);
                return;
            }

            if (paramBitmap == null)
            {
                return;
            }
            if (NewsFragment.this.paused)
            {
                return;
            }

            // Scaling runs on a new thread via run(), which later posts the result to the main
            // thread.
            this.image = paramBitmap;
            Thread thread = new Thread(this);
            thread.start();
        }

        @Override
        protected void finalize()
                throws Throwable
        {
            // The cleanup sits in finally so it happens even if the superclass finalizer throws:
            // the loader's callback is cleared, the image view is emptied and the stored bitmap is
            // recycled.
            try
            {
                super.finalize();
            }
            finally
            {
                this.loader.setCallback(null);

                if (imageView != null)
                {
                    if (Build.VERSION.SDK_INT < 16)
                    {
                        imageView.setBackgroundDrawable(null);
                    }
                    else
                    {
                        imageView.setBackground(null);
                    }
                    imageView.setImageBitmap(null);
                    imageView = null;
                }

                if (this.image != null)
                {
                    this.image.recycle();
                    this.image = null;
                }
            }
        }

        @Override
        public void run()
        {
            try
            {
                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100, NewsFragment.this.getActivity().getResources()
                .getDisplayMetrics());

                // Fits the image inside the same 17%-of-width square as the thumbnail cell while
                // keeping its aspect ratio. On a 1080 px screen the side is 183; a 400x200 image
                // gets factor min(0.4575, 0.915) and becomes about 183x91.
                float bitmapSize = (int) (0.17 * NewsFragment.this.activity.getScreenWidth());
                float scaleSize = Math.min(bitmapSize / this.image.getWidth(), bitmapSize / this.image.getHeight());

                // The factor is zero only when the cell side truncates to 0, which happens at
                // screen widths of 5 px or less; scaling is skipped then.
                if (scaleSize != 0.0f)
                {
                    this.image = BitmapUtils.scaleBitmap(this.image, this.image.getWidth() * scaleSize, this.image.getHeight() * scaleSize);
                }

                Handler handler = new Handler(Looper.getMainLooper());
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // imageView is set to null in finalize, so it is checked before the scaled
                        // bitmap is shown on the main thread.
                        if (imageView != null)
                        {
                            imageView.setImageBitmap(image);
                        }
                    }
                });
            }
            catch (Exception exception)
            {
                exception.printStackTrace();
            }
        }
    }
}
