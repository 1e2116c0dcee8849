/*
 * Shows a four-page tutorial: an image pager, a row of page dots and a skip/start button placed
 * under it. onCreate reads the guide id and shows the activity's progress indicator. onCreateView
 * inflates the layout and starts run() on a new thread, which waits 400 ms and then posts
 * setupViews to the main thread. setupViews measures the scaled first tutorial image and then
 * builds, in order, the pager, the dots, the button and its click listener, because the dots and
 * button are positioned from the image height. The page-change listener keeps the dots and the
 * button in step with the current page, and onResume sets up the header bar by guide id and
 * refills the adapter if it has emptied.
 */
package jp.gartador.deucehair.fragment;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.viewpager.widget.ViewPager;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.common.base.LoggingFragment;
import jp.gartador.deucehair.common.dialog.FavoriteListView;
import jp.gartador.deucehair.common.method.BitmapUtils;
import jp.gartador.deucehair.common.method.ImagePagerAdapter;
import jp.gartador.deucehair.common.method.PageControl;

public class GuideFragment extends LoggingFragment implements Runnable, PageControl.PageControlListener, FavoriteListView.FavoriteChangeListener {

    RelativeLayout rootLayout;
    int guideId;
    RootActivityImpl activity;
    Resources resources;
    private ImagePagerAdapter pagerAdapter;
    private PageControl pageControl;
    /**
     * Matches the four images added to the adapter and gives one dot per page; pages are indexed 0
     * to 3, and the scroll listener hard-codes 3 as the last page.
     */
    private final int pageCount = 4;
    private ImageButton skipButton;
    private int imageWidth = 0;
    private int imageHeight = 0;
    private ViewPager viewPager = null;
    private ViewPager.OnPageChangeListener pageChangeListener;

    public GuideFragment() {
        pageChangeListener = new ViewPager.OnPageChangeListener() {
            // スクロール時のイベントを処理
            @Override
            public void onPageScrolled(int i, float v, int i2) {
            }

            // 新しいページが選択された時のイベントを処理
            @Override
            public void onPageSelected(int i) {
                pageControl.setSelectedControl(viewPager.getCurrentItem());
            }

            // スクロール状態に変化があった時のイベントを処理
            // state定数=0:何も操作していない状態, 1:スクロールを開始した瞬間, 2:指を話して自動スクロールしている状態
            @Override
            public void onPageScrollStateChanged(int i) {
                // 何もしていない状態のとき
                if (i == 0) {
                    // Once scrolling settles, the button stays selected (skip image) on pages 0 to
                    // 2 and is deselected (start image) on page 3.
                    skipButton.setSelected(viewPager.getCurrentItem() != 3);
                    pageControl.setSelectedControl(viewPager.getCurrentItem());

                }
            }
        };

    }

    private void setupViewPager() {

        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);

        FrameLayout guide_frame = (FrameLayout) scrollView.findViewById(R.id.guide_frame);
        viewPager = (ViewPager) guide_frame.findViewById(R.id.viewPager);
        viewPager.setOnPageChangeListener(pageChangeListener);
        pagerAdapter = new ImagePagerAdapter(getActivity().getSupportFragmentManager());
        // The adapter gets the pager's id and the same four drawables that onResume re-adds if the
        // adapter is found empty.
        pagerAdapter.setViewPagerId(viewPager.getId());
        pagerAdapter.addImage(R.drawable.tutorial_01);
        pagerAdapter.addImage(R.drawable.tutorial_02);
        pagerAdapter.addImage(R.drawable.tutorial_03);
        pagerAdapter.addImage(R.drawable.tutorial_04);

        viewPager.setAdapter(pagerAdapter);

    }


    private void setupPageControl() {
        // Design-unit offsets are multiplied by the layout ratio times the scale factor, so
        // spacing grows with the screen along with the image.
        float scaleY = activity.getLayoutRatio() * activity.scaleFactor;

        ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
        FrameLayout guide_frame = (FrameLayout) scrollView.findViewById(R.id.guide_frame);

        pageControl = new PageControl(getActivity());
        pageControl.setOnPageControlListener(this);

        pageControl.setPageControlSelectedColor(Color.rgb(192, 20, 66));
        pageControl.setPageControlColor(Color.rgb(204, 204, 204));

        for (int i = 0; i < pageCount; i++) {
            // One dot is added per page, so the dot count always equals pageCount.
            pageControl.addControl(10, 5);
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // With TOP gravity the dots sit 15 scaled units below the image height; for example,
        // imageHeight 600 and scaleY 1.5 give 600 + 22.5, truncated to 622.
        layoutParams.topMargin = (int) (imageHeight + 15 * scaleY);
        pageControl.setLayoutParams(layoutParams);

        guide_frame.addView(pageControl);
    }

    private void setupSkipButton() {
        float scaleY = activity.getLayoutRatio() * activity.scaleFactor;

        ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
        FrameLayout guide_frame = (FrameLayout) scrollView.findViewById(R.id.guide_frame);
        skipButton = new ImageButton(getActivity());
        skipButton.setSelected(true);
        Drawable skipBtnOff = getActivity().getResources().getDrawable(R.drawable.tutorial_btn_skip);
        Drawable skipBtnOn = getActivity().getResources().getDrawable(R.drawable.tutorial_btn_start);

        StateListDrawable drawable = new StateListDrawable();
        // StateListDrawable uses the first state that matches, so selected shows the skip image
        // and any unselected state falls through to the start image.
        drawable.addState(new int[]{android.R.attr.state_selected}, skipBtnOff);
        drawable.addState(new int[]{-android.R.attr.state_selected}, skipBtnOn);
        // setBackground only exists from API 16, so older devices use setBackgroundDrawable.
        if (Integer.valueOf(Build.VERSION.SDK_INT) < 16) {
            skipButton.setBackgroundDrawable(drawable);
        } else {
            skipButton.setBackground(drawable);
        }
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        // 55 against the dots' 15 puts the button 40 scaled units below the dots; with scaleY 2
        // the margin is imageHeight + 110.
        layoutParams.topMargin = (int) (imageHeight + 55 * scaleY);
        skipButton.setLayoutParams(layoutParams);
        guide_frame.addView(skipButton);
    }

    private void setupSkipListener() {
        skipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // guideId 0 is the first-run guide: a tap goes home once and sets guideId to 1 so
                // repeat taps send page_back instead; any other id only logs the back event.
                if (guideId == 0) {
                    guideId = 1;

                    logEvent("move_home");

                    if (activity != null) {
                        activity.isFirstGuideShown = false;
                    }

                } else {
                    logEventWith(tag, "page_back", null);
                }
            }
        });
    }

    public void setupViews() {
        try {
            Bitmap image1 = BitmapFactory.decodeResource(getActivity().getResources(), R.drawable.tutorial_01);
            // The image is decoded only to measure it. When scaleFactor is not 1 its size is
            // scaled, so 640x400 at 1.5 becomes 960x600.
            if (activity.scaleFactor != 1.0F) {
                image1 = BitmapUtils.scaleBitmap(image1, image1.getWidth() * activity.scaleFactor, image1.getHeight() * activity.scaleFactor);
            }

            imageWidth = image1.getWidth();
            imageHeight = image1.getHeight();
            // Order matters: the dots and button need imageHeight, and setupSkipListener needs the
            // skipButton that setupSkipButton creates.
            setupViewPager();
            setupPageControl();
            setupSkipButton();
            setupSkipListener();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPageSelected(int i) {
        // PageControl reports a 1-based index, so one is subtracted for the pager; the button is
        // deselected only when i equals pageCount, the last page.
        viewPager.setCurrentItem(i - 1);

        if (skipButton != null) {
            skipButton.setSelected(i != pageCount);
        }
    }

    public int getGuideId() {
        return guideId;
    }

    /**
     * Left empty; the method exists only to satisfy FavoriteListView.FavoriteChangeListener.
     */
    @Override
    public void onFavoriteChanged(Bundle args) {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "GuideFragment";

        // State is read on a fresh start and on recreation alike.
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        activity.setProgressVisible(true);
        Bundle args = getArguments();
        // Bundle.getInt returns 0 when the key is absent, and 0 is the first-run guide that the
        // skip listener handles.
        guideId = args.getInt("GUIDE_ID");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated only on a fresh start or after onDestroy has set it to null;
        // otherwise the existing views are reused and no second setup thread starts.
        if (savedInstanceState == null || rootLayout == null) {
            LayoutInflater _inflater = getActivity().getLayoutInflater();
            rootLayout = (RelativeLayout) _inflater.inflate(R.layout.fragment_guide, null);
            rootLayout.setBackgroundColor(Color.rgb(241, 240, 235));
            // This runs run() below, which performs the delayed setup.
            new Thread(this).start();
        }
        return rootLayout;
    }

    @Override
    public void onDestroy() {
        // Detaching the children and dropping the reference makes the next onCreateView inflate
        // again.
        if (rootLayout != null) {
            rootLayout.removeAllViews();
            rootLayout = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (activity != null) {
            activity.clearCallPending();

            activity.currentDrawerSlot = 1;
            if (activity.headerBar != null) {
                // Guide id 1 sets left mode 1 and right mode 2; every other id sets 3 and 4. Each
                // mode is passed to both the matching setMode and setClickListener call.
                int tabId = 0;
                if (guideId == 1) {
                    activity.headerBar.setLeftMode(1);
                    activity.headerBar.setLeftClickListener(1);
                    tabId = 2;
                    activity.headerBar.setRightMode(tabId);
                    activity.headerBar.setRightClickListener(tabId);
                } else {
                    activity.headerBar.setLeftMode(3);
                    activity.headerBar.setLeftClickListener(3);
                    tabId = 4;
                    activity.headerBar.setRightMode(tabId);
                    activity.headerBar.setRightClickListener(tabId);
                }
            }
            if (activity.footerBar != null) {
                activity.footerBar.updateMenu();
                // clearCallPending runs a second time here, after the footer menu is updated.
                activity.clearCallPending();
            }
        }

        if (pagerAdapter != null) {
            // If the adapter has lost its images, it is reset against the pager and given the four
            // tutorial drawables again before it refreshes.
            if (pagerAdapter.getImageCount() == 0)  //中身が空になっていた場合にはページを再生成
            {
                pagerAdapter.reset(viewPager);

                pagerAdapter.addImage(R.drawable.tutorial_01);
                pagerAdapter.addImage(R.drawable.tutorial_02);
                pagerAdapter.addImage(R.drawable.tutorial_03);
                pagerAdapter.addImage(R.drawable.tutorial_04);

                pagerAdapter.refresh();
            }
        }
    }

    @Override
    public void run() {
        try {
            // The 400 ms pause happens off the main thread; view work is then posted to the main
            // looper, because views may only be touched there.
            Thread.sleep(400);
            // 新しいスレッドでUIを触る場合
            Handler uiHandler = new Handler(Looper.getMainLooper());
            uiHandler.post(new Runnable() {
                public void run() {
                    setupViews();
                    // Hides the progress indicator that onCreate turned on, once setup has been
                    // attempted.
                    activity.setProgressVisible(false);
                }
            });
        } catch (final Exception e) {
            e.printStackTrace();
        }
    }
}
