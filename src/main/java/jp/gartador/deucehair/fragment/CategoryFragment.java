/*
 * Builds a category picker screen: a fixed favourites entry on top, then one table row per shop
 * category labelled with its name and the number of shops in it. onCreateView inflates the layout
 * once and starts a thread, with the fragment itself as the Runnable. That thread waits, then
 * posts populateLayout to the main thread, which builds every row in code. Each tap puts
 * CategoryToShop, CATEGORY_ID and CATEGORY_SHOP into a Bundle and hands it to logger.logTagged
 * under "move_shop". The memberToShop argument picks the header buttons and the table's bottom
 * margin, and all sizes scale by the layout ratio times scaleFactor.
 */
package jp.gartador.deucehair.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.common.base.LoggingFragment;
import jp.gartador.deucehair.common.method.BitmapUtils;
import jp.gartador.deucehair.data.ShopCategory;
import jp.gartador.deucehair.data.ShopCategoryData;

public class CategoryFragment extends LoggingFragment implements Runnable {

    //インデックス用定数
    private final int invalidId = -1;
    private final int invalidIndex = -1;

    /**
     * Assigned in onCreate, which runs before onCreateView, so populateLayout and the row builders
     * can use it without a null check.
     */
    RootActivityImpl activity;
    Resources resources;

    boolean paused = false;

    View rootView;

    ImageView titleImage;
    ImageView starImage;
    TableLayout categoryTable;

    // カテゴリ情報
    ArrayList<ShopCategoryData> categories;

    //店舗一覧に遷移する時にはtrue、クーポンを選択する時にはfalse
    public boolean memberToShop = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Passed with each "move_shop" bundle to logger.logTagged by both tap listeners.
        tag = "CategoryFragment";

        // 追加された画面によって処理を変更する
        final Bundle bundle = getArguments();
        if (bundle != null) {
            // Bundle.getBoolean returns false when the key is absent, so arguments without the
            // flag give the coupon-selection behaviour.
            memberToShop = bundle.getBoolean("memberToShop");
        }

        activity = (RootActivityImpl) getActivity();
        activity.clearCallPending();
        resources = getActivity().getResources();
        // The progress indicator stays on until the posted runnable in run() has built the rows.
        activity.setProgressVisible(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A kept view is detached from its old parent, since a View with a parent cannot be added
        // again. No thread is started here, so the rows built earlier are reused rather than
        // rebuilt.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null) {
                parent.removeView(rootView);
            }
            return rootView;
        }

        // With no kept view, the view is inflated and populated, also on a restore.
        if (rootView == null) {
            rootView = inflater.inflate(R.layout.fragment_category, container, false);
            rootView.setBackgroundColor(Color.WHITE);
            // run() of this fragment executes on the new thread, so onCreateView returns the empty
            // layout at once.
            new Thread(this).start();
        }
        return rootView;

    }

    @Override
    public void onDestroy() {
        if (rootView != null) {
            // With rootView cleared, a runnable still waiting to be posted finds it null and
            // builds nothing.
            rootView = null;
        }
        System.gc();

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
        if (activity != null) {
            activity.clearCallPending();

            // タブバーのボタンのタイトル設定
            if (activity.headerBar != null) {
                // Final header state: with memberToShop, left mode 1 and right mode 4. Otherwise
                // left mode is replaced by 2 below, right mode is 2, and the left listener stays
                // 1.
                activity.headerBar.setLeftMode(1);
                activity.headerBar.setLeftClickListener(1);
                if (!memberToShop) {
                    // クーポンを選択する時のみ表示
                    activity.headerBar.setRightMode(2);
                    activity.headerBar.setRightClickListener(2);
                }
            }

            // タイトルバー
            if (memberToShop) {
                // アカウントボタン非表示
                activity.headerBar.setRightMode(4);
            }
            else {
                if (activity.headerBar != null) {
                    // クーポンを選択する時のみ戻るボタン表示
                    activity.headerBar.setLeftMode(2);
                    activity.headerBar.setRightMode(2);
                }
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        paused = false;
    }

    /**
     * スレッド処理
     */
    @Override
    public void run() {
        try {
            // This waits 400 ms before posting to the main thread. Views may only be touched
            // there, so populateLayout() is posted rather than called directly. Any exception,
            // including an interrupted sleep, returns without posting. In that case no rows are
            // built and setProgressVisible(false) is never called.
            Thread.sleep(400);
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The fragment may be destroyed during the 400 ms wait; onDestroy then nulls
                    // rootView and the layout is not touched.
                    if (rootView == null) return;
                    populateLayout();
                    activity.setProgressVisible(false);
                }
            });
        } catch (Exception e) {
            return;
        }
    }

    /**
     * カテゴリー作成
     */
    private void populateLayout() {
        //レイアウトID
        FrameLayout layout =
                (FrameLayout) ((ScrollView) rootView.findViewById(R.id.scrollView1)).findViewById(R.id.frame);

        // 縮尺率にあわせて表示
        float scaleRatio = activity.getLayoutRatio() * activity.scaleFactor;

        // タイトル
        titleImage = (ImageView) rootView.findViewById(R.id.img_title);

        // タイトルセット
        Bitmap bitmapTitle = BitmapFactory.decodeResource(resources, R.drawable.multi_search_title);
        // Bitmaps are resized only when scaleFactor is not 1.0; at 1.0 the decoded resource is
        // used as is. For example, at 1.5 a 100x40 image becomes 150x60.
        if (activity.scaleFactor != 1.0f) {
            bitmapTitle = BitmapUtils.resize(bitmapTitle,
                    bitmapTitle.getWidth() * activity.scaleFactor, bitmapTitle.getHeight() * activity.scaleFactor);
        }
        titleImage.setImageBitmap(bitmapTitle);

        int bitmapTitleHeight = bitmapTitle.getHeight();

        // 全体のお気に入り
        FrameLayout baseFrameLayout2 = new FrameLayout(this.getActivity());
        // The favourites row is 80 units high, in units of a 640-wide design (the layout ratio,
        // screen width / 640, times the image scale): 135 px on a 1080 px screen.
        FrameLayout.LayoutParams param =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,(int)(80f * scaleRatio));
        param.topMargin = 0;
        baseFrameLayout2.setLayoutParams(param);
        baseFrameLayout2.setBackgroundColor(Color.WHITE);

        // "お気に入りの店舗"星表示
        Bitmap bitmapStar = BitmapFactory.decodeResource(resources, R.drawable.multi_search_star);
        if (activity.scaleFactor != 1.0f) {
            bitmapStar = BitmapUtils.resize(bitmapStar,
                    bitmapStar.getWidth() * activity.scaleFactor, bitmapStar.getHeight() * activity.scaleFactor);
        }

        starImage = new ImageView(this.getActivity());
        FrameLayout.LayoutParams starparam =
                new FrameLayout.LayoutParams(bitmapStar.getWidth(), bitmapStar.getHeight());
        starparam.gravity = Gravity.LEFT | Gravity.CENTER;
        // Margins use the same design units as the row height: 18 units at scaleRatio 1.6875 is
        // (int)30.375 = 30 px.
        starparam.leftMargin = (int)(18f * scaleRatio);
        starImage.setLayoutParams(starparam);
        starImage.setImageBitmap(bitmapStar);
        baseFrameLayout2.addView(starImage);

        // "お気に入りの店舗"文字表示
        TextView favorit = new TextView(this.getActivity());
        FrameLayout.LayoutParams favoritParam =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
        favoritParam.gravity = Gravity.LEFT | Gravity.CENTER;
        // The label starts right after the star. The margin is the star's margin plus its scaled
        // pixel width, so at 1.6875 a 40 px star gives (int)(30.375 + 40) = 70.
        favoritParam.leftMargin = (int) (18f * scaleRatio + bitmapStar.getWidth());
        favorit.setLayoutParams(favoritParam);
        favorit.setGravity(Gravity.CENTER_VERTICAL);
        final String favoriteLabel = resources.getString(R.string.favorite_shop);
        favorit.setText(favoriteLabel);
        favorit.setTextColor(Color.rgb(64,64,64));
        // setTextSize(float) takes sp, so only scaleFactor is applied here and not the layout
        // ratio.
        favorit.setTextSize(activity.scaleFactor * 14);
        baseFrameLayout2.addView(favorit);

        // "お気に入りの店舗"右矢印
        ImageView favoriteArrow = new ImageView(this.getActivity());
        Bitmap bitmapArrow = BitmapFactory.decodeResource(resources, R.drawable.multi_search_arrow);
        if (activity.scaleFactor != 1.0f) {
            bitmapArrow = BitmapUtils.resize(bitmapArrow,
                    bitmapArrow.getWidth() * activity.scaleFactor, bitmapArrow.getHeight() * activity.scaleFactor);
        }
        FrameLayout.LayoutParams arrowParam =
                new FrameLayout.LayoutParams(bitmapArrow.getWidth(), bitmapArrow.getHeight());
        arrowParam.gravity = Gravity.RIGHT | Gravity.CENTER;
        arrowParam.rightMargin = (int)(7f * scaleRatio);
        favoriteArrow.setLayoutParams(arrowParam);
        favoriteArrow.setImageBitmap(bitmapArrow);
        baseFrameLayout2.addView(favoriteArrow);
        // The outer frame stacks its children, so the row, separator and table are placed only by
        // their top margins.
        layout.addView(baseFrameLayout2);

        // ①"お気に入りの店舗"タップ
        baseFrameLayout2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 次の画面へ
                Bundle bundle = new Bundle();
                if (memberToShop) {
                    bundle.putBoolean("CategoryToShop", true);
                }
                else {
                    bundle.putBoolean("CategoryToShop", false);
                }
                // The favourites entry sends -1 as its category id, a value the category rows do
                // not pass unless a category has that id.
                bundle.putInt("CATEGORY_ID", invalidId);
                bundle.putString("CATEGORY_SHOP", favoriteLabel);
                // The tap only hands the bundle to logger.logTagged; this listener makes no other
                // call.
                logger.logTagged(tag, "move_shop", bundle);
            }
        });

        // 区切り
        Bitmap lineFrameLayout2 = BitmapFactory.decodeResource(resources, R.drawable.common_line);
        if (activity.scaleFactor != 1.0f) {
            // The separator image is stretched to the full screen width, and its height is scaled
            // like the other images.
            lineFrameLayout2 = BitmapUtils.resize(lineFrameLayout2,
                    activity.getScreenWidth(), lineFrameLayout2.getHeight() * activity.scaleFactor);
        }

        // 上線追加
        ImageView lineImage2 = new ImageView(this.getActivity());
        lineImage2.setImageBitmap(lineFrameLayout2);
        lineImage2.setScaleType(ImageView.ScaleType.FIT_XY);
        FrameLayout.LayoutParams lineparam2 =
                new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,(int)(1f * scaleRatio));
        lineparam2.gravity = Gravity.LEFT | Gravity.TOP;
        // A top margin of 80 units places the line at the bottom edge of the 80-unit favourites
        // row. At 1.6875 that is 135 px, with a height of (int)1.6875 = 1 px. Below a scaleRatio
        // of 1, the height truncates to 0.
        lineparam2.topMargin = (int)(80f * scaleRatio);
        lineImage2.setLayoutParams(lineparam2);
        layout.addView(lineImage2);

        // カテゴリリスト
        categoryTable = new TableLayout(this.getActivity());
        FrameLayout.LayoutParams tableparam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
                FrameLayout.LayoutParams.FILL_PARENT);
        tableparam.gravity = Gravity.TOP;
        // The table begins 76 units down, 4 units above the separator. At 1.6875 that is 128 px
        // against 135.
        tableparam.topMargin = (int)(76f * scaleRatio);
        if (memberToShop) {
            // クーポンを選択しない時
            tableparam.bottomMargin = 10;
        }
        else {
            tableparam.bottomMargin = (int)(110f * scaleRatio);
        }
        categoryTable.setLayoutParams(tableparam);
        layout.addView(categoryTable);

        // カテゴリー設定
        categories = activity.categoryData.getCategories();
        for (int i = 0; i < categories.size(); i++) {
            // Each index gets its own CategoryRow. createRow fills that row and returns it for the
            // table.
            CategoryRow child = new CategoryRow(this.getActivity());
            categoryTable.addView(
                    child.createRow(i),
                    createRowParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
        }
    }

    /**
     * A TableRow that builds its own contents in createRow and becomes the tap target for one
     * category.
     */
    private class CategoryRow extends TableRow {

        public CategoryRow(Context context) {
            super(context);
        }

        /**
         * カテゴリー行を生成
         */
        private TableRow createRow(final int index) {

            float scaleRatio = activity.getLayoutRatio() * activity.scaleFactor;

            // Used only as the separator's top margin. The frame has no explicit height, so it
            // sizes to that line: 80 + 1 units, about 135 + 1 = 136 px at 1.6875, with text and
            // arrow centred in that space.
            int baseframeheight = (int) (80f * scaleRatio);
            // フレイム追加
            FrameLayout baseFrameLayout =
                    new FrameLayout(CategoryFragment.this.getActivity());
            // テキスト追加
            TextView tv = new TextView(CategoryFragment.this.getActivity());


            // 矢印追加
            ImageView iv = new ImageView(CategoryFragment.this.getActivity());
            Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.multi_search_arrow);
            if (activity.scaleFactor != 1.0f) {
                bitmap = BitmapUtils.resize(bitmap,
                        bitmap.getWidth() * activity.scaleFactor, bitmap.getHeight() * activity.scaleFactor);
            }
            FrameLayout.LayoutParams arrowparam =
                    new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
            arrowparam.gravity = Gravity.RIGHT | Gravity.CENTER;
            arrowparam.rightMargin = (int) (7f * scaleRatio);
            iv.setLayoutParams(arrowparam);
            iv.setImageBitmap(bitmap);
            baseFrameLayout.addView(iv);

            // テキスト設定
            FrameLayout.LayoutParams tvparam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            tvparam.gravity = Gravity.LEFT | Gravity.CENTER;
            tvparam.leftMargin = (int) (18f * scaleRatio);
            tv.setLayoutParams(tvparam);
            tv.setGravity(Gravity.CENTER_VERTICAL);
            tv.setTextColor(Color.rgb(64, 64, 64));
            tv.setTextSize(activity.scaleFactor * 16);

            // カテゴリーに関連した店舗数を取得
            int shopNum = 0;
            ArrayList<ShopCategory> shopCategorys = activity.shopCategory.getShops();
            // Counts every shop whose category id equals this category's id. For example, shop
            // category ids 3, 5 and 3 give 2 for category 3 and show "Name (2)".
            for (int i = 0; i < shopCategorys.size(); i++) {
                if (categories.get(index).getId() == shopCategorys.get(i).getCategoryId()) {
                    shopNum++;
                }
            }

            // 店舗数読み込み
            tv.setText(activity.categoryData.getCategories().get(index).getName() + " (" + String.valueOf(shopNum) + ")");
            baseFrameLayout.addView(tv);

            // 区切り線
            Bitmap bitmap1 = BitmapFactory.decodeResource(resources, R.drawable.common_line);

            if (activity.scaleFactor != 1.0f) {
                bitmap1 = BitmapUtils.resize(bitmap1,
                        activity.getScreenWidth(), bitmap1.getHeight() * activity.scaleFactor);
            }

            // 上線追加
            ImageView lineImage = new ImageView(CategoryFragment.this.getActivity());
            lineImage.setImageBitmap(bitmap1);
            lineImage.setScaleType(ImageView.ScaleType.FIT_XY);
            FrameLayout.LayoutParams lineparam =
                    new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,(int)(1f * scaleRatio));
            lineparam.gravity = Gravity.RIGHT | Gravity.TOP;
            lineparam.topMargin = baseframeheight;
            lineparam.leftMargin = 0;
            lineparam.rightMargin = 0;
            lineImage.setLayoutParams(lineparam);
            baseFrameLayout.addView(lineImage);
            // The frame is this row's only child, so the whole row, including the separator,
            // responds to the listener below.
            addView(baseFrameLayout);

            // 店舗へ移動
            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle bundle = new Bundle();
                    if (memberToShop) {
                        bundle.putBoolean("CategoryToShop", true);
                    }
                    else {
                        bundle.putBoolean("CategoryToShop", false);
                    }
                    // Reads the list again at tap time, so id and name come from whatever
                    // categoryData holds at that moment, at the same position.
                    ArrayList<ShopCategoryData> data = activity.categoryData.getCategories();
                    int id = data.get(index).getId();
                    String name = data.get(index).getName();
                    bundle.putInt("CATEGORY_ID", id);
                    bundle.putString("CATEGORY_SHOP", name);
                    logger.logTagged(tag, "move_shop", bundle);
                }
            });
            // Returning the row itself lets populateLayout add it directly to categoryTable.
            return this;
        }
    }

    /**
     * Gives each category row a new TableLayout.LayoutParams instance, filling the parent in both
     * directions.
     */
    private TableLayout.LayoutParams createRowParams(int width, int height) {
        TableLayout.LayoutParams categoryRowparam =
                new TableLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT);

        return categoryRowparam;
    }
}
