/*
 * Shows one menu category's items as a paged list of eight per page, with a title bar, previous
 * and next image buttons, and a "first～last (total)" indicator. The first view creation inflates
 * the layout and starts a background thread, which waits 400 ms and then posts the screen build to
 * the main thread. That build runs setupViews for the fixed controls, then refreshTable for the
 * current page, then hides the progress indicator. The paging handlers change the zero-based page
 * field and rebuild the table and controls, which all work out their item range from page,
 * ITEMS_PER_PAGE and the size of items. Each row is a NewsRow that loads its own thumbnail, scales
 * it on a worker thread and sets it on the main thread, unless the fragment was paused when the
 * image arrived.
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

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.common.base.LoggingFragment;
import jp.gartador.deucehair.common.method.BitmapUtils;
import jp.gartador.deucehair.data.ShopMenu.MenuItem;
import jp.gartador.deucehair.network.loader.ImageLoader;

/**
 * The fragment is its own Runnable, used only for the delayed screen build started from
 * onCreateView.
 */
public class NewsFragment2 extends LoggingFragment implements Runnable {
    // 一覧の１ページあたりの組数
    final static int ITEMS_PER_PAGE = 8;

    /**
     * The host activity is cast in onCreate, so the fragment only works inside a RootActivityImpl.
     * Setup, rows and onResume all read its bars, screen size and scaleFactor.
     */
    RootActivityImpl activity;

    /**
     * The root view is kept across onCreateView calls so the built screen is reused. It is cleared
     * only in onDestroy, and the delayed build checks it to skip work after destruction.
     */
    RelativeLayout contentView;

    /**
     * These views are created in setupViews. refreshTable, updateControls and the paging handlers
     * dereference them, so they must not run before setupViews.
     */
    TableLayout table;
    TextView pageInfo;
    ImageButton nextButton;
    ImageButton prevButton;

    /**
     * Both values come from the fragment arguments in onCreate. categoryId selects the items and
     * is also passed in the row click log.
     */
    int categoryId;
    String categoryName = "";
    /**
     * This list is loaded from RootActivityImpl.shopMenu in setupViews. Every paging range is
     * computed from its size.
     */
    ArrayList<MenuItem>  items;

    private final int noValueA = -1;
    private final int noValueB = -1;


    /**
     * Set true in onPause and false in onStart and onResume. NewsRow drops any image that arrives
     * while it is true, and that image is not requested again for the row.
     */
    boolean paused = false;
    Resources resources= null;

    /**
     * 10 dp in pixels, computed in onCreate and used for the title padding; for example 30 px at
     * density 3.0.
     */
    int padding = 0;

    //ページ番号（先頭ページは0）
    int page = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // tag is inherited from LoggingFragment and is passed to every logger call made by the
        // rows.
        tag = "MenuFragment";

        activity = (RootActivityImpl)getActivity();

        activity.clearCallPending();
        resources = getActivity().getResources();

        // The progress indicator turned on here is turned off only by the delayed build in run,
        // after the table has been filled.
        activity.setProgressVisible(true);

        // getArguments must be non-null and carry CATEGORY_ID and CATEGORY_NAME, or this line
        // fails.
        Bundle args = getArguments();
        categoryId = args.getInt("CATEGORY_ID");
        categoryName = args.getString("CATEGORY_NAME");

        padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());
    }

    @Override
    public View onCreateView(LayoutInflater paramLayoutInflater, ViewGroup paramViewGroup, Bundle paramBundle) {
        // A retained view may still be attached to its old container. Detaching it first avoids
        // the framework's error when a child that already has a parent is added again.
        if (contentView != null) {
            ViewGroup vg = (ViewGroup) contentView.getParent();
            if (vg != null)
                vg.removeView(contentView);

            return contentView;
        }
        // The view is inflated and the loader thread started whenever there is no retained view.
        if (contentView == null) {
            // The view is inflated without a parent, so it takes its layout params from the
            // container that attaches it.
            contentView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_news, null);

            contentView.setBackgroundColor(0xffffffff);

            // Runs this.run() on a new thread. It happens once per inflation, so it repeats only
            // after onDestroy has cleared contentView.
            new Thread(this).start();
        }

        return this.contentView;
    }


    @Override
    public void onDestroy() {
        if (items != null) items = null;

        if (contentView != null) {
            // Clearing the root forces the next onCreateView to inflate a fresh view and start the
            // delayed build again.
            contentView.removeAllViews();
            contentView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        paused = true;
    }


    @Override
    public void onResume() {
        super.onResume();
        paused = false;
        // activity is assigned in onCreate, so this check only matters if resume somehow precedes
        // it.
        if(activity != null) {
            activity.clearCallPending();
            // The drawer slot recorded in the activity is 2 or 5, depending on activity.s2me.
            if (activity.s2me) {
                activity.currentDrawerSlot = 2;
            } else {
                activity.currentDrawerSlot = 5;
            }

            if (activity.headerBar != null) {
                activity.headerBar.setLeftMode(1);
                activity.headerBar.setLeftClickListener(1);
                activity.headerBar.setRightMode(2);
                activity.headerBar.setRightClickListener(2);
            }

            // The drawer is locked closed only when a footer bar exists.
            if (activity.footerBar != null) {
                activity.footerBar.selectTab(3);
                activity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }
    }



    @Override
    public void onStart() {
        super.onStart();

        paused = false;
    }


    // 少し待ってから、メインスレッドで画面を組み立てる
    @Override
    public void run() {
        try {
            // Waits 400 ms before building the screen. The sleep blocks only this worker thread.
            Thread.sleep(400);

            // All view creation must happen on the main thread, so the whole build is posted
            // there.
            final Handler mainThreadHandler = new Handler(Looper.getMainLooper());

            mainThreadHandler.post(new Runnable() {
                public void run() {
                    // The fragment may be destroyed or detached during the sleep. In that case
                    // contentView or the activity is null and the build is skipped.
                    if (contentView == null || getActivity() == null) return;

                    setupViews();

                    // setupViews must come first: refreshTable needs table and items, and both are
                    // created there.
                    refreshTable();

                    activity.setProgressVisible(false);

                    // The screen view is reported under the text of the string resource ga_menu.
                    activity.trackScreen(getActivity().getString(R.string.ga_menu));
                }
            });

        } catch (Exception e) {
            // If the sleep is interrupted, nothing is posted. The screen stays unbuilt and the
            // progress indicator stays visible.
            e.printStackTrace();
        }
    }



    private void setupViews() {
        ScrollView sv  = (ScrollView)contentView.findViewById(R.id.scrollView1);
        FrameLayout fl = (FrameLayout)sv.findViewById(R.id.news_frame);

        // Layout ratio times scale factor. In setupViews it is used only for the bottom margin of
        // the page info.
        float rate = activity.getLayoutRatio() * activity.scaleFactor;

        table = new TableLayout(getActivity());

        // The title bar height and the table's top margin are both 10% of the screen height, for
        // example 192 px on a 1920 px screen. This puts the table directly below the title.
        int topMC = (int)((double)(activity.getScreenHeight()) * 0.10d);
        int buttonH = topMC;

        RelativeLayout.LayoutParams tlp;
        // ここて頭出しする場合はtopMC, しない場合はbuttonHとする
        tlp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, buttonH);
        tlp.addRule(RelativeLayout.ALIGN_PARENT_TOP);

        final TextView titleView = new TextView(getActivity());
        titleView.setLayoutParams(tlp);
        titleView.setPadding(padding, padding, padding/2, padding);
        titleView.setTextSize((int)(15.0f * activity.scaleFactor));
        titleView.setTypeface(null, Typeface.BOLD);
        titleView.setGravity(Gravity.CENTER_VERTICAL);
        // Ellipsizing needs a measured width, so it waits for the first layout pass. The listener
        // then removes itself so the title is trimmed to two lines only once.
        titleView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
        {
            @Override
            public void onGlobalLayout() {
                titleView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                BitmapUtils.ellipsize(titleView, 2, TextUtils.TruncateAt.END);
            }
        });

        titleView.setBackgroundColor(Color.parseColor("#1C0303"));
        titleView.setTextColor(Color.WHITE);
        titleView.setText(categoryName);
        contentView.addView(titleView);
        titleView.invalidate();

        // テーブルを作成
        items = RootActivityImpl.shopMenu.getMenus(categoryId);

        // ページ送りコントロールの表示内容を取得
        int first = page * ITEMS_PER_PAGE + 1;
        int last = page * ITEMS_PER_PAGE + ITEMS_PER_PAGE;
        if(last > items.size()) last = items.size();

        if (first > last) first = last;


        // pageInfo下の背景
        Bitmap original = BitmapFactory.decodeResource(resources, R.drawable.news_footer_bg);

        // Bitmaps are scaled only when scaleFactor is not 1, by multiplying both sides. For
        // example, a 640x120 image at scale 1.5 becomes 960x180.
        Bitmap scaled = original;
        if(activity.scaleFactor != 1.0f) {
            scaled = BitmapUtils.scaleBitmap(original, original.getWidth() * activity.scaleFactor, original.getHeight() * activity.scaleFactor);
        }

        FrameLayout.LayoutParams flp = new FrameLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);

        flp.gravity = Gravity.TOP;
        // The top margin clears the title bar. The bottom margin leaves space below the table
        // equal to the scaled footer image height.
        flp.topMargin = topMC;
        flp.bottomMargin = scaled.getHeight();

        table.setLayoutParams(flp);
        fl.addView(table);


        final ImageView imageView = new ImageView(getActivity());
        imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        imageView.setImageBitmap(scaled);

        RelativeLayout.LayoutParams dlp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        // The footer background image is pinned to the bottom of the root view, beneath the
        // buttons and page info added after it.
        dlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        imageView.setLayoutParams(dlp);

        contentView.addView(imageView);

        // 戻るボタン

        original = BitmapFactory.decodeResource(resources,R.drawable.news_controll_back);
        scaled = original;
        if(activity.scaleFactor != 1.0f) {
            scaled = BitmapUtils.scaleBitmap(original, original.getWidth() * activity.scaleFactor, original.getHeight() * activity.scaleFactor);
        }
        // This initial image is replaced by updateControls at the end of setupViews.
        prevButton = new ImageButton(getActivity());

        Integer ver = Build.VERSION.SDK_INT;

        // API Level が 16 よりも小さい場合
        if(ver < Build.VERSION_CODES.JELLY_BEAN) {
            prevButton.setBackgroundDrawable(null);
        }
        // API Level が 16 以上の場合
        else {
            prevButton.setBackground(null);
        }

        prevButton.setImageBitmap(scaled);

        prevButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showPreviousPage();
            }
        });

        RelativeLayout.LayoutParams blp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        blp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        blp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);

        prevButton.setLayoutParams(blp);

        contentView.addView(prevButton);

        // ページ情報
        pageInfo = new TextView(getActivity());

        ver = Build.VERSION.SDK_INT;

        // API Level が 16 よりも小さい場合
        if(ver < Build.VERSION_CODES.JELLY_BEAN) {
            pageInfo.setBackgroundDrawable(null);
        }
        // API Level が 16 以上の場合
        else {
            pageInfo.setBackground(null);
        }

        pageInfo.setTextColor(Color.BLACK);
        pageInfo.setTextSize((int)(15.0f * activity.scaleFactor));
        pageInfo.setGravity(Gravity.CENTER);
        pageInfo.setText("text");

        RelativeLayout.LayoutParams alp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        alp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);

        // The page info spans the full width, with its text centred between the two buttons, and
        // sits 30 × rate px above the bottom edge.
        alp.setMargins(0, 0, 0, (int)(30.0f * rate));
        pageInfo.setLayoutParams(alp);

        contentView.addView(pageInfo);

        // 次へボタン
        original = BitmapFactory.decodeResource(resources, R.drawable.news_controll_next_disabled);
        scaled = original;
        if(activity.scaleFactor != 1.0f) {
            scaled = BitmapUtils.scaleBitmap(original, original.getWidth() * activity.scaleFactor, original.getHeight() * activity.scaleFactor);
        }
        nextButton = new ImageButton(getActivity());

        ver = Build.VERSION.SDK_INT;

        // API Level が 16 よりも小さい場合
        if(ver < Build.VERSION_CODES.JELLY_BEAN) {
            nextButton.setBackgroundDrawable(null);
        }
        // API Level が 16 以上の場合
        else {
            nextButton.setBackground(null);
        }

        nextButton.setImageBitmap(scaled);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNextPage();
            }
        });

        RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        clp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        clp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);

        nextButton.setLayoutParams(clp);

        contentView.addView(nextButton);

        // Must run last, because it reads pageInfo, both buttons and items, all assigned above.
        updateControls();
    }

    // ページ送り
    private void showPreviousPage() {
        // On page 0 the page number does not change, but the table and controls are still rebuilt.
        if(page > 0) page--;
        refreshTable();
        updateControls();
    }

    private void showNextPage() {
        int first = page * ITEMS_PER_PAGE + 1;
        int total = items.size();

        // Advances only when at least one item lies past the current page. With 16 items on page
        // 1, first is 9 and 9 + 8 = 17 > 16, so it returns. With 9 items on page 0, 1 + 8 = 9 is
        // not greater, so page 1 is shown with item 9 alone.
        if(first + ITEMS_PER_PAGE > total) return;

        if(first < total) {
            page++;
        }
        refreshTable();
        updateControls();

    }

    // ページ毎の表示内容の変更
    private void refreshTable() {
        // 行ビューは再利用せずに毎回newしてはり付け、
        // 親ビューからは子ビューをすべて削除して、再度はりなおすだけ。
        table.removeAllViews();
        // Asks the VM to collect the rows just removed and their bitmaps; this is only a request.
        System.gc();

        // first and last are 1-based item numbers for this page, clamped to the total.
        int first = page * ITEMS_PER_PAGE + 1;
        int last = page * ITEMS_PER_PAGE + ITEMS_PER_PAGE;

        int total = items.size();
        if(last > total)  last = total;
        if(first > last)  first = last;

        // count ends up as the exclusive 0-based end index. For example, page 0 with 20 items
        // gives 7 + 1 = 8, so rows 0..7. Page 1 with 10 items gives 1 + 1 + 8 = 10, so rows 8..9.
        int count = last - first;


        // When first equals last there is exactly one item. With 9 items on page 1, count becomes
        // 1 + 8 = 9, so only index 8 is shown. With no items, first and last are both 0 and count
        // stays 0.
        if(last == first && first != 0) count = 1;
        else if(first != 0) count += 1;

            count += (page * ITEMS_PER_PAGE);

            for(int i = first-1; i < count ; i++) {

                // With an empty list the loop starts at index -1. Skipping it leaves the table
                // empty.
                if(i < 0) continue;

                // A new row is created for every item on every refresh, and each new row starts
                // its own image load.
                NewsFragment2.NewsRow newsRow = new NewsFragment2.NewsRow(getActivity());

                table.addView(newsRow.createRow(i), 	matchParentParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
            table.invalidate();

    }


    private TableLayout.LayoutParams  matchParentParams(int width, int height) {
        // 引数に関わらず、縦横とも MATCH_PARENT
        TableLayout.LayoutParams params = new TableLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

        return params;
    }


    private void updateControls() {
        // ページ情報を更新
        int first = page * ITEMS_PER_PAGE + 1;
        int last = page * ITEMS_PER_PAGE + ITEMS_PER_PAGE;
        int total = items.size();

        if(last > total) last = total;
        if(first > last) first = last;

        String  pageInfoText = "";
        String  tableUnitBefore = "";
        String  tableUnitAfter = "";

        tableUnitBefore = resources.getString(R.string.table_unit_before);
        tableUnitAfter = resources.getString(R.string.table_unit_after);


        // Uses a full-width tilde and full-width parentheses. For example, page 1 of 20 items
        // gives "9～16（", then table_unit_before, "20", table_unit_after and "）".
        pageInfoText = String.valueOf(first) + "\uff5e" + String.valueOf(last) + "\uff08" + tableUnitBefore + String.valueOf(total) + tableUnitAfter  + "\uff09";

        pageInfo.setText(pageInfoText);

        // ボタン画像を更新

        // 戻るボタン
        int backButtonImageId = 0;
        // Only page 0 disables the previous button.
        if(page == 0) {
            // 先頭ページのみ非アクティブ
            backButtonImageId = R.drawable.news_controll_back_disabled;
            prevButton.setEnabled(false);
        } else {
            backButtonImageId = R.drawable.news_controll_back;
            prevButton.setEnabled(true);
        }
        // The button images are decoded and scaled again on every update.
        Bitmap backButtonImage = BitmapFactory.decodeResource(resources, backButtonImageId);
        Bitmap backButtonScaledImage = backButtonImage;

        if(activity.scaleFactor != 1.0f) {
            backButtonScaledImage = BitmapUtils.scaleBitmap(backButtonImage, backButtonImage.getWidth() * activity.scaleFactor, backButtonImage.getHeight() * activity.scaleFactor);
        }

        prevButton.setImageBitmap(backButtonScaledImage);

        // 次へボタン
        int nextButtonImageId = 0;
        // last equals total only on the final page. It also holds for an empty list (0 == 0), so
        // the next button is disabled there as well.
        if(last == total) {
            // 最終ページのみ非アクティブ
            nextButtonImageId = R.drawable.news_controll_next_disabled;
            nextButton.setEnabled(false);
        } else {
            nextButtonImageId = R.drawable.news_controll_next;
            nextButton.setEnabled(true);
        }
        Bitmap nextButtonImage = BitmapFactory.decodeResource(resources, nextButtonImageId);
        Bitmap nextButtonScaledImage = nextButtonImage;

        if(activity.scaleFactor != 1.0f) {
            nextButtonScaledImage = BitmapUtils.scaleBitmap(nextButtonImage, nextButtonImage.getWidth() * activity.scaleFactor, nextButtonImage.getHeight() * activity.scaleFactor);
        }

        nextButton.setImageBitmap(nextButtonScaledImage);
    }

    // TableRow  メニュー1件分の行を表示
    private class NewsRow extends TableRow   implements Runnable, ImageLoader.ImageCallback {
        /**
         * Each row owns its loader and registers itself as the callback, so a row receives only
         * the image it requested.
         */
        ImageLoader imageLoader = new ImageLoader(getActivity());

        /**
         * Holds the loaded bitmap. run() replaces it with the scaled copy before it is shown in
         * thumbnail.
         */
        Bitmap image;
        ImageView thumbnail;

        public NewsRow(Context context) {
            super(context);
            imageLoader.setCallback(this);
        }

        /**
         * Fills this row with the item at 0-based index productI and returns the row itself. It
         * adds children, so it should be called once per row.
         */
        private TableRow createRow(int productI) {
            MenuItem item;

            int padding = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());

            item = items.get(productI);

            // サムネイル
            thumbnail = new ImageView(getActivity());
            thumbnail.setScaleType(ImageView.ScaleType.FIT_CENTER);

            // The thumbnail cell is a square 28.1% of the screen width, for example 303 px on a
            // 1080 px wide screen.
            int cellWidth = 100;
            cellWidth = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, cellWidth, getActivity().getResources().getDisplayMetrics());

            // 画面幅の28.1%
            cellWidth = (int)(0.281 * (double)(activity.getScreenWidth()));


            // 画像
            int imageId = item.getImageId();
            String imageName = String.valueOf(imageId);

            // A positive image id is requested with the query "id=<id>" and keyed by the id; the
            // result arrives in onImageLoaded. Zero or a negative id shows the placeholder
            // instead.
            if(imageId > 0) {
                imageLoader.loadImage(getActivity(), "id=" + String.valueOf(imageId), imageName);
            } else {
                Bitmap original = BitmapFactory.decodeResource(resources, R.drawable.news_list_no_img);
                Bitmap scaled = original;
                if(activity.scaleFactor != 1.0f) {
                    double scaledWidth = (double)cellWidth;
                    double scaledHeight = (double)cellWidth;
                    // The placeholder is stretched to the full square cell only when scaleFactor
                    // is not 1. Otherwise it keeps its resource size inside the FIT_CENTER view.
                    scaled = BitmapUtils.scaleBitmap(original, scaledWidth, scaledHeight);
                }
                thumbnail.setImageBitmap(scaled);
            }


            //テキスト
            LinearLayout detailLayout = createDetailLayout(productI);

            LayoutParams LP = null;
            int rightM = padding;


            LP = new  LayoutParams(
                    cellWidth, cellWidth);

            LP.setMargins(rightM, rightM, rightM/2, rightM);
            // 表示するレイアウトの登録

            this.addView(thumbnail, LP);

            // The text column is 53% of the screen width and as tall as the row.
            LP = new  LayoutParams( (int)(0.53 * (double)(activity.getScreenWidth())), ViewGroup.LayoutParams.MATCH_PARENT );

            LP.setMargins(rightM/2, rightM/2, 0, rightM/2);
            this.addView(detailLayout, LP);

            // 詳細があるアイテムのみ矢印を表示
            if(item.getHasDetail()) {
                // The arrow for items with details reuses the next-button disabled image.
                Bitmap original = BitmapFactory.decodeResource(resources, R.drawable.news_controll_next_disabled);
                Bitmap scaled = original;
                if(activity.scaleFactor != 1.0f) {
                    scaled = BitmapUtils.scaleBitmap(original, original.getWidth() * activity.scaleFactor, original.getHeight() * activity.scaleFactor);
                }
                ImageView listReserveArrow = new ImageView(getActivity());

                listReserveArrow.setImageBitmap(scaled);

                int w = scaled.getWidth();
                int h = scaled.getHeight();

                LP = new  LayoutParams(w, h);
                // The arrow sits 3% of the screen width from the right edge and is centred
                // vertically.
                LP.rightMargin = (int)((double)(activity.getScreenWidth()) * 0.03d);

                LP.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                this.addView(listReserveArrow, LP);

            }

            // Striping uses the absolute item index, so it continues across pages; for example,
            // index 8, the first row of page 1, is white.
            if(productI % 2 == 0) {
                this.setBackgroundResource(R.drawable.news_list_bg_white);
            } else {
                this.setBackgroundResource(R.drawable.news_list_bg_gray);


            }


            // クリックイベント
            if(item.getHasDetail()) {
                // Only rows with details respond to taps. The handler shown logs the event
                // move_menu_detail with MENU_ID and CATEGORY_ID through the fragment's logger.
                final int menuId = item.getMenuId();
                this.setOnClickListener(new OnClickListener() {
                    public void onClick(View view) {
                        Bundle args = new Bundle();
                        args.putInt("MENU_ID", menuId);
                        args.putInt("CATEGORY_ID", categoryId);
                        logger.logTagged(tag, "move_menu_detail", args);

                    }
                });
            }

            return this;
        }


        /**
         * Builds the vertical text column: the content trimmed to three lines, the sub comment
         * trimmed to two, and an optional phone line.
         */
        private LinearLayout createDetailLayout(int productI) {
            MenuItem item = items.get(productI);
            float rate = activity.getLayoutRatio() * activity.scaleFactor;

            LinearLayout layout = new LinearLayout(getActivity());
            layout.setOrientation(LinearLayout.VERTICAL);

            final TextView htmlText = new TextView(getActivity());
            // Text sizes are truncated to int before being applied as sp; for example, 12 × 1.25
            // gives 15 and 12 × 1.6 gives 19.
            htmlText.setTextSize((int)(12.0f * activity.scaleFactor));
            htmlText.setTypeface(null, Typeface.BOLD);
            htmlText.setTextColor(Color.rgb(64, 64, 64));
            htmlText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener()
            {
                @Override
                public void onGlobalLayout() {
                    htmlText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    BitmapUtils.ellipsize(htmlText, 3, TextUtils.TruncateAt.END);
                }
            });

            String s = item.getContent();
            htmlText.setText(s);

            LinearLayout.LayoutParams LP = new LinearLayout.LayoutParams( ViewGroup.LayoutParams.WRAP_CONTENT,  ViewGroup.LayoutParams.WRAP_CONTENT);

            // The same top gap, 10 × rate px, separates each block in the column.
            int topM = (int)((float)(10.0f) * rate);
            LP.setMargins(0, topM, 0, 0);

            htmlText.setLayoutParams(LP);

            layout.addView(htmlText);

            htmlText.invalidate();

            final TextView withUsAndPhoneText = new TextView(getActivity());

            withUsAndPhoneText.setTextSize((int)(10.0f * activity.scaleFactor));
            withUsAndPhoneText.setTextColor(Color.rgb(93, 93, 93));
            withUsAndPhoneText.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override public void onGlobalLayout() {
                    withUsAndPhoneText.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                    BitmapUtils.ellipsize(withUsAndPhoneText, 2, TextUtils.TruncateAt.END);
                }
            });

            withUsAndPhoneText.setText(item.getSubComment());


            int w = (int)(0.6 * (double)(activity.getScreenWidth()));

            LP = new LinearLayout.LayoutParams(w, ViewGroup.LayoutParams.WRAP_CONTENT);
            LP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

            LP.topMargin = topM;
            withUsAndPhoneText.setLayoutParams(LP);

            layout.addView(withUsAndPhoneText);

            // getPhoneNumbers must be non-null. An empty string splits into one empty element,
            // which the condition below excludes.
            String[] phoneArray = item.getPhoneNumbers().split(",");


            // The phone line appears only when the app setting enables it and the first number is
            // non-empty. Only that first number is shown.
            if(RootActivityImpl.appSettings.isMenuPhoneFlag() && phoneArray.length != 0 && !phoneArray[0].equals("")) {

                Bitmap iconOriginal = null;
                Bitmap iconScaled = null;

                iconOriginal = BitmapFactory.decodeResource(resources, R.drawable.menu_list_tel);
                iconScaled = iconOriginal;

                if(activity.scaleFactor != 1.0f) {
                    iconScaled = BitmapUtils.scaleBitmap(iconOriginal, iconOriginal.getWidth() * activity.scaleFactor, iconOriginal.getHeight() * activity.scaleFactor);
                }

                final LinearLayout pushLayout = new LinearLayout(getActivity());
                pushLayout.setOrientation(LinearLayout.HORIZONTAL);

                LP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,  ViewGroup.LayoutParams.WRAP_CONTENT);
                topM =  (int)((float)(10.0f) * rate);
                LP.topMargin = topM;
                pushLayout.setLayoutParams(LP);

                final ImageView imageView = new ImageView(getActivity());

                imageView.setImageBitmap(iconScaled);
                LP  = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

                // The icon is pushed down by 0.8% of the screen width to line up with the number
                // text.
                LP.topMargin =  (int)((double)(activity.getScreenWidth())*0.008d);


                imageView.setLayoutParams(LP);

                pushLayout.addView(imageView);

                final String phone = phoneArray[0];

                TextView phoneTextView = new TextView(getActivity());

                phoneTextView.setText(" " + phone);
                phoneTextView.setTextColor(Color.rgb(64, 64, 64));

                pushLayout.addView(phoneTextView);

                // The whole phone line, icon and number together, is clickable and asks the
                // activity to confirm a call to that number.
                pushLayout.setOnClickListener( new View.OnClickListener() {

                    @Override
                    public void onClick(View view) {
                        if(!phone.equals("")) {
                            activity.showCallConfirm(phone);

                        }

                    }

                });
                layout.addView(pushLayout);

            }



            return layout;
        }


        /**
         * Called by the loader with the bitmap and the requested key. The key "maintenance" is
         * logged as a warning and ignored, and a null bitmap is ignored silently.
         */
        @Override
        public void onImageLoaded(Bitmap bitmap, String imageId) {

            if (imageId.equals("maintenance")) {
                logger.logWarning(tag, "maintenance", null);
                return;

            } else if (bitmap == null) {
                return;

            }

            // 一時停止中は表示しない
            if (paused) return;

            // Scaling runs on a new worker thread through this row's run(), which reads this
            // field.
            image = bitmap;
            new Thread(this).start();


        }


        /**
         * The garbage collector calls this at an unspecified time, if ever. It detaches the loader
         * callback and releases the thumbnail and its bitmap.
         */
        @Override
        protected void finalize() throws Throwable {
            try {
                super.finalize();
            } finally {
                imageLoader.setCallback(null);

                if(thumbnail != null) {
                    if(Integer.valueOf(Build.VERSION.SDK_INT) < Build.VERSION_CODES.JELLY_BEAN) {
                        thumbnail.setBackgroundDrawable(null);
                    }else {
                        thumbnail.setBackground(null);
                    }
                    thumbnail.setImageBitmap(null);

                    thumbnail = null;

                }

                // The thumbnail's image is cleared above before the bitmap's pixel memory is
                // recycled, so that view no longer draws it.
                if(image != null) {
                    image.recycle();
                    image = null;
                }
            }
        }

        // 読み込んだ画像をサムネイル枠に収まるよう縮小してから表示
        @Override
        public void run() {
            float fHeight = 0;
            float fWidth = 0;

            float imageNDP = 0;

            try {
                // getActivity() is null once the fragment is detached. The exception that follows
                // is caught below and the image is dropped.
                imageNDP = (float)TypedValue.applyDimension (TypedValue.COMPLEX_UNIT_DIP, 100, getActivity().getResources().getDisplayMetrics());
                // This value replaces the one above, so the target box matches the 28.1% square
                // cell used in createRow.
                imageNDP = (float)(int)(0.281d * activity.getScreenWidth());// ここをカラムの割合に

                fHeight = imageNDP;
                fWidth = imageNDP;
            } catch (Exception e) {
                e.printStackTrace();
                return;

            }

            try {
                float fOriginalY = (float)(image.getHeight());
                float fOriginalX = (float)(image.getWidth());

                float scaleY = (fHeight / fOriginalY);
                float scaleX = (fWidth/ fOriginalX);
                // The smaller ratio keeps the aspect ratio inside the box. For a 303 px box, a
                // 600x400 image gives ratios 0.505 and 0.7575, so it becomes 303x202. Images
                // smaller than the box are enlarged.
                float scale = Math.min(scaleX, scaleY);

                // The scale is zero only when the box size truncates to 0; the image is then left
                // unscaled.
                if(scale != 0)
                    image = BitmapUtils.scaleBitmap(image, scale * image.getWidth(), scale * image.getHeight());

                // The bitmap is set on the main thread. thumbnail is null only after finalize has
                // run.
                new Handler(Looper.getMainLooper()).post(new	Runnable() {
                    public void run() {
                        if (thumbnail != null) {
                            thumbnail.setImageBitmap(image);
                        }
                    }
                });

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
