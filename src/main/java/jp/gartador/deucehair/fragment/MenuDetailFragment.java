/*
 * Builds a screen showing one menu item's detail: title, divider bars, a remotely loaded image,
 * description text with clickable web links, optional notes and, when an app setting allows it,
 * one tappable row per phone number that asks the activity to confirm a call. onCreate picks the
 * item out of the activity's shop menu using the MENU_ID and CATEGORY_ID arguments. onCreateView
 * inflates the layout, creates the ImageLoader and then calls buildDetailView, which starts the
 * image request. The loader reports back through onImageLoaded, which scales the bitmap and reads
 * the imageHeight and mainImage fields that buildDetailView set. Link taps come back through
 * onLinkClicked and are only logged.
 */
package jp.gartador.deucehair.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;
import java.util.Date;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.common.base.LoggingFragment;
import jp.gartador.deucehair.common.method.BitmapUtils;
import jp.gartador.deucehair.common.method.LinkClickHandler;
import jp.gartador.deucehair.data.ShopMenu;
import jp.gartador.deucehair.network.loader.ImageLoader;

/*
 * メニュー詳細画面
 */

public class MenuDetailFragment extends LoggingFragment
        implements LinkClickHandler.LinkClickListener,
        ImageLoader.ImageCallback {
    /**
     * Cast once in onCreate; every later method reads the header, footer, menu data, scale factor
     * and screen width from it.
     */
    RootActivityImpl activity;              //ベースアクティビティ
    int menuId;                             //メニューID
    int categoryId;                         //カテゴリID
    /**
     * Stays null when the category or id finds no match; buildDetailView then returns at once, so
     * the screen shows only the inflated layout.
     */
    ShopMenu.MenuItem news = null;                      //選択したメニュー
    /**
     * Created in onCreateView before buildDetailView runs, since buildDetailView calls loadImage
     * on it.
     */
    ImageLoader apiLoader;                  //画像取得用API

    Resources resources;                    //リソースACTIVITY情報保持用
    RelativeLayout contentView;             //本体画面
    /**
     * 200dp in pixels, set in buildDetailView; onImageLoaded uses it as the height bound when
     * scaling the loaded bitmap.
     */
    int imageHeight;                        //画像の高さ
    Date startDate = null;      //開始日時
    Date endDate = null;        //終了日時
    /**
     * Created in buildDetailView before the image request is sent; onImageLoaded sets the bitmap
     * only while this is non-null, and onDestroy sets it back to null.
     */
    ImageView mainImage;        //メイン画像

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "MenuDetailFragment";
        activity = (RootActivityImpl) getActivity();
        resources = this.getActivity().getResources();

        // onResume sets this same left mode again, together with the click listeners.
        activity.headerBar.setLeftMode(1);

        //渡されたパラメータを保持する。
        Bundle extras = this.getArguments();
        // Bundle.getInt returns 0 for a missing key, so an absent id becomes 0, not the -1 value
        // checked below.
        menuId = extras.getInt("MENU_ID");
        categoryId = extras.getInt("CATEGORY_ID");
        //メニューリストを取得

        ArrayList<ShopMenu.MenuItem> mDataset = null;
        if(categoryId != -1) {
            // Guards the category index against the number of root ids: with three root ids,
            // categoryId 3 is skipped, mDataset stays null and no item is chosen.
            if(activity.shopMenu.getRootIds().size() > categoryId){
                mDataset = activity.shopMenu.getMenus(categoryId);
            }
        }

        //選択したメニューを設定
        if(menuId != -1 && mDataset != null) {
            // The first item whose id matches wins. If nothing matches, news stays null, and
            // buildDetailView then builds nothing.
            for(ShopMenu.MenuItem news0 : mDataset){
                if(news0.getMenuId() == menuId){
                    news = news0;
                    break;
                }
            }
        }
    }

    /**
     * メニュー詳細画面の生成(buildDetailView) Start
     *
     **/
    private void buildDetailView() {
        if(news == null) {
            return;
        }

        ScrollView linearLayout = (ScrollView) contentView.findViewById(R.id.scrollView1);
        FrameLayout newsDetailFrame = (FrameLayout) linearLayout.findViewById(R.id.news_detail_frame);

        // Square of the scale factor, used for vertical margins: a factor of 1.5 gives 2.25, so a
        // 10f margin becomes 22 pixels after the int cast.
        float hs = activity.scaleFactor * activity.scaleFactor;

        //配色：縁色
        int baseColor = Color.rgb(220,217,212);
        //コンテンツ本体となるViewGroup
        Context context = this.getActivity();

        LinearLayout newsLayout = new LinearLayout(context);

        newsLayout.setBackgroundColor(Color.WHITE);
        newsLayout.setBackgroundResource(R.drawable.frame_border); //縁追加
        newsLayout.setOrientation(LinearLayout.VERTICAL);
        // dp values are converted with the display density; at density 2, the 5dp, 200dp and 15dp
        // values below give 10, 400 and 30 pixels.
        int listFrameMargin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 5f, getActivity().getResources().getDisplayMetrics());

        imageHeight = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 200f, getActivity().getResources().getDisplayMetrics());
        int scrollViewMargin = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 15f, getActivity().getResources().getDisplayMetrics());
        // Text sizes are a base size times the scale factor, truncated: 12f at factor 1.5 gives
        // 18.
        int contentFontSize = (int)(12f * activity.scaleFactor);

        //メニュータイトル
        context = this.getActivity();
        TextView titleTextView = new TextView(context);
        titleTextView.setTextSize((int)(17f * activity.scaleFactor));
        titleTextView.setTypeface(null, Typeface.BOLD);
        titleTextView.setTextColor(Color.rgb(68,68,68));
        //コンテンツを設定
        String title = this.news.getDetailTitle();
        titleTextView.setText(title);

        LinearLayout.LayoutParams titleTextViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        titleTextViewParams.setMargins(scrollViewMargin, scrollViewMargin, scrollViewMargin, 0);

        titleTextView.setLayoutParams(titleTextViewParams);
        newsLayout.addView(titleTextView);

        //バー画像
        Bitmap topBarBitmap = BitmapFactory.decodeResource(resources, R.drawable.common_line);
        // Only when the factor is not 1 is the bar stretched to the full screen width and its
        // height multiplied by the factor. The resulting bitmap is also reused later as the
        // background of each shop row.
        if(activity.scaleFactor != 1.0f) {
            topBarBitmap = BitmapUtils.resize(topBarBitmap,
                    activity.getScreenWidth(),
                    topBarBitmap.getHeight() * activity.scaleFactor);
        }
        context = this.getActivity();
        ImageView topBarImageView = new ImageView(context);
        topBarImageView.setImageBitmap(topBarBitmap);
        topBarImageView.setScaleType(ImageView.ScaleType.FIT_XY);

        // One pixel tall; with FIT_XY the decoded bar is squeezed into a 1-pixel line whatever the
        // bitmap's height.
        LinearLayout.LayoutParams topBarParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                1);
        topBarParams.topMargin = (int)(10f * hs);
        topBarParams.bottomMargin = topBarParams.topMargin;

        topBarImageView.setLayoutParams(topBarParams);
        newsLayout.addView(topBarImageView);
        //バー画像End

        //メニュー画像
        mainImage = new ImageView(context);
        // CENTER_INSIDE keeps the whole bitmap visible inside the 200dp-high box; the background
        // colour shows around it and stays alone while no image has arrived.
        mainImage.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
        mainImage.setBackgroundColor(baseColor);


        // Only a positive image id sends a request. The same digit string is passed as the key and
        // returns as keymd5 in onImageLoaded, so it can never equal the maintenance key checked
        // there.
        if(news.getDetailImageId() > 0) {
            String newsId = String.valueOf(this.news.getDetailImageId());
            String keymd5 = newsId;
            apiLoader.loadImage(this.getActivity(), "id=" + newsId, keymd5);
        }

        //画像表示領域設定
        LinearLayout.LayoutParams imageParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, imageHeight);

        imageParams.gravity = Gravity.CENTER_HORIZONTAL;
        imageParams.setMargins(scrollViewMargin, scrollViewMargin, scrollViewMargin, scrollViewMargin);

        //画像表示設定
        mainImage.setLayoutParams(imageParams);
        newsLayout.addView(mainImage);

        //説明文区切線
        context = this.getActivity();
        ImageView lineImage = new ImageView(context);
        lineImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        //バー画像
        Bitmap bottomBarBitmap = BitmapFactory.decodeResource(resources, R.drawable.common_dot_line);
        if(activity.scaleFactor != 1.0f) {
            bottomBarBitmap = BitmapUtils.resize(bottomBarBitmap,
                    activity.getScreenWidth(),
                    bottomBarBitmap.getHeight() * activity.scaleFactor);
        }
        context = this.getActivity();
        ImageView bottomBarImageView = new ImageView(context);
        bottomBarImageView.setImageBitmap(bottomBarBitmap);
        bottomBarImageView.setScaleType(ImageView.ScaleType.FIT_XY);

        // Unlike the top bar, this bar keeps its bitmap's height after scaling, so the dotted line
        // keeps its thickness.
        LinearLayout.LayoutParams bottomBarParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                bottomBarBitmap.getHeight());
        bottomBarParams.topMargin = (int)(10f * hs);
        bottomBarParams.bottomMargin = bottomBarParams.topMargin;

        bottomBarImageView.setLayoutParams(bottomBarParams);
        newsLayout.addView(bottomBarImageView);
        //バー画像End
        //説明文区切線 End

        //メニュー説明文を含むViewGroup--ここから
        //商品説明
        context = this.getActivity();
        TextView commentTextView = new TextView(context);
        commentTextView.setTextSize(contentFontSize);

        // Unlimited lines with no ellipsis, so long descriptions show in full inside the scroll
        // view.
        commentTextView.setMaxLines(Integer.MAX_VALUE);

        commentTextView.setEllipsize(null);
        commentTextView.setLineSpacing(1.3f, 1.3f);
        commentTextView.setTextColor(Color.rgb(91,91,91));
        //コンテンツを設定
        commentTextView.setAutoLinkMask(Linkify.WEB_URLS);
        // Sub comment, an empty line, then the content: "Cut" and "Includes shampoo" show as two
        // paragraphs.
        String comment = this.news.getDetailSubComment() + "\n\n" + this.news.getDetailContent();
        commentTextView.setText(comment);
        LinearLayout.LayoutParams textViewParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        textViewParams.setMargins(scrollViewMargin, scrollViewMargin/2, scrollViewMargin, 0);

        commentTextView.setLayoutParams(textViewParams);
        newsLayout.addView(commentTextView);

        //URLをクリックしたときの処理
        LinkClickHandler linkClickHandler1 = (LinkClickHandler) LinkClickHandler.getInstance();
        linkClickHandler1.setListener(this);
        commentTextView.setMovementMethod(linkClickHandler1);

        //備考を含むViewGroup--ここから
        context = this.getActivity();
        TextView bikouTextView = new TextView(context);

        bikouTextView.setTextSize(contentFontSize);

        bikouTextView.setMaxLines(Integer.MAX_VALUE);

        bikouTextView.setEllipsize(null);
        bikouTextView.setLineSpacing(1.3f, 1.3f);
        bikouTextView.setTextColor(Color.rgb(91,91,91));
        //コンテンツを設定
        bikouTextView.setAutoLinkMask(Linkify.WEB_URLS);

        // The notes text is built from target and target URL: "A" and "u" give "A\nu", an empty
        // target with "u" gives "u", "A" without a URL gives "A", and both empty leave it empty.
        String bikou = "";
        if(!this.news.getTarget().equals("")){
            bikou = this.news.getTarget();
        }
        if(!this.news.getTargetUrl().equals("") && !this.news.getTarget().equals("")){
            bikou += "\n" + this.news.getTargetUrl();
        } else if(!this.news.getTargetUrl().equals("") && this.news.getTarget().equals("")){
            bikou += this.news.getTargetUrl();
        }

        // Empty notes add no view, so no space is taken for them.
        if(!bikou.equals("")) {
            bikouTextView.setText(bikou);

            LinearLayout.LayoutParams textViewParams2 = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            textViewParams2.setMargins(scrollViewMargin, scrollViewMargin * 2, scrollViewMargin, scrollViewMargin * 2);

            bikouTextView.setLayoutParams(textViewParams2);
            newsLayout.addView(bikouTextView);
        }

        //URLをクリックしたときの処理
        LinkClickHandler linkClickHandler2 = (LinkClickHandler) LinkClickHandler.getInstance();
        linkClickHandler2.setListener(this);
        bikouTextView.setMovementMethod(linkClickHandler2);

        //店舗を選択するViewGroup
        context = this.getActivity();
        LinearLayout shopsLayout = new LinearLayout(context);
        shopsLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams shopsLayoutParams = new LinearLayout.LayoutParams
                (LinearLayout.LayoutParams.WRAP_CONTENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins here are fractions of the screen width; at 1080 pixels, 1.1% and 3% give 11 and
        // 32 pixels.
        shopsLayoutParams.leftMargin = (int)(activity.getScreenWidth() * 0.011);
        shopsLayoutParams.topMargin = (int)(activity.getScreenWidth() * 0.03);
        shopsLayout.setLayoutParams(shopsLayoutParams);
        // The whole phone section depends on this setting; when it is off, shopsLayout is still
        // added but stays empty.
        if(activity.appSettings.isMenuPhoneFlag()) {
            //店舗名を分割して保持する。
            String[] phones = news.getPhoneNumbers().split(",");
            String[] names = news.getShopNames().split(",");
            // Splitting an empty string yields one empty element, so this check skips the rows
            // when no phone numbers are set.
            if (phones.length > 0 && !phones[0].equals("")) {
                int i = 0;
                for (String phone : phones) {
                    //店舗毎にアイテムを生成
                    //アイテムごとのレイアウト領域
                    context = this.getActivity();
                    FrameLayout shopLayout = new FrameLayout(context);

                    // Each row is 93% of the screen width, and its children are placed by left
                    // margins that are also screen-width fractions: number at 3%, texts at 10%,
                    // icon at 73%.
                    FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
                            (int)(activity.getScreenWidth() * 0.93),
                            FrameLayout.LayoutParams.WRAP_CONTENT);

                    shopLayout.setLayoutParams(frameLayoutParams);

                    //背景にアイテムが一定間隔でならぶ。
                    context = this.getActivity();
                    ImageView shopBackgroundImage = new ImageView(context);
                    //背景となるバーの設定
                    shopBackgroundImage.setImageBitmap(topBarBitmap);
                    shopBackgroundImage.setScaleType(ImageView.ScaleType.FIT_XY);
                    FrameLayout.LayoutParams bkImagePrams = new FrameLayout.LayoutParams
                            (FrameLayout.LayoutParams.WRAP_CONTENT,
                                    FrameLayout.LayoutParams.WRAP_CONTENT);
                    shopBackgroundImage.setLayoutParams(bkImagePrams);

                    shopLayout.addView(shopBackgroundImage);

                    //店舗名の左にナンバリング
                    context = this.getActivity();
                    TextView numberTextView = new TextView(context);
                    // Pre-increment makes the numbering start at 1; i is then one past the current
                    // index, which is why the name lookup below reads names[i - 1].
                    numberTextView.setText(++i + ".");
                    numberTextView.setTextSize(contentFontSize);
                    FrameLayout.LayoutParams numberParams = new FrameLayout.LayoutParams
                            (FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    numberParams.gravity = Gravity.TOP;
                    numberParams.leftMargin  = (int)(activity.getScreenWidth() * 0.03);
                    numberParams.topMargin  = (int)(activity.getScreenWidth() * 0.02);
                    numberTextView.setLayoutParams(numberParams);
                    shopLayout.addView(numberTextView);

                    //店名
                    context = this.getActivity();
                    TextView shopNameTextView = new TextView(context);
                    // The bold line shows the phone entry itself.
                    shopNameTextView.setText(phone);
                    shopNameTextView.setTextSize(contentFontSize);
                    shopNameTextView.setTypeface(null, Typeface.BOLD);
                    shopNameTextView.setTextColor(Color.rgb(64,64,64));
                    FrameLayout.LayoutParams shopNamePrams = new FrameLayout.LayoutParams
                            (FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                    shopNameTextView.setLayoutParams(shopNamePrams);
                    // The params are changed after setLayoutParams; this still takes effect
                    // because the view keeps the same object and reads it when the row is laid
                    // out.
                    shopNamePrams.gravity = Gravity.TOP;
                    shopNamePrams.leftMargin  = (int)(activity.getScreenWidth() * 0.1);
                    shopNamePrams.topMargin  = (int)(activity.getScreenWidth() * 0.02);
                    shopLayout.addView(shopNameTextView);

                    //電話アイコン
                    Bitmap phoneIconBitmap = BitmapFactory.decodeResource(resources, R.drawable.menu_detail_call);
                    if(activity.scaleFactor != 1.0f) {
                        phoneIconBitmap = BitmapUtils.resize(phoneIconBitmap,
                                phoneIconBitmap.getWidth() * activity.scaleFactor,
                                phoneIconBitmap.getHeight() * activity.scaleFactor);
                    }
                    context = this.getActivity();
                    ImageView phoneIconImage = new ImageView(context);
                    phoneIconImage.setImageBitmap(phoneIconBitmap);

                    FrameLayout.LayoutParams phoneIconParams = new FrameLayout.LayoutParams
                            (FrameLayout.LayoutParams.WRAP_CONTENT,
                                    FrameLayout.LayoutParams.WRAP_CONTENT);
                    phoneIconImage.setLayoutParams(phoneIconParams);
                    phoneIconParams.gravity = Gravity.CENTER_VERTICAL;
                    phoneIconParams.leftMargin  = (int)(activity.getScreenWidth() * 0.73);
                    phoneIconImage.setLayoutParams(phoneIconParams);
                    shopLayout.addView(phoneIconImage);

                    //住所
                    context = this.getActivity();
                    TextView shopAdressTextView = new TextView(context);
                    shopAdressTextView.setText(names[i - 1]);
                    shopAdressTextView.setTextSize(contentFontSize);
                    FrameLayout.LayoutParams shopAdressPrams = new FrameLayout.LayoutParams
                            ((int)(activity.getScreenWidth() * 0.63),
                                    FrameLayout.LayoutParams.WRAP_CONTENT);
                    shopAdressPrams.gravity = Gravity.TOP;
                    // A top margin of 8% puts this text below the phone line, which starts at 2%.
                    shopAdressPrams.topMargin  = (int)(activity.getScreenWidth() * 0.08);
                    shopAdressPrams.leftMargin  = (int)(activity.getScreenWidth() * 0.1);
                    shopAdressPrams.bottomMargin  = (int)(activity.getScreenWidth() * 0.01);
                    shopAdressTextView.setLayoutParams(shopAdressPrams);
                    shopLayout.addView(shopAdressTextView);

                    // Copied into a final local so the anonymous listener captures this row's
                    // phone string.
                    final String target = phone;
                    shopLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping anywhere in the row passes that phone string to the
                            // activity's call confirmation.
                            activity.showCallConfirm(target);
                        }
                    });
                    shopsLayout.addView(shopLayout);
                }//for文終わり
            }
        }//電話できるか否かの終わり
        newsLayout.addView(shopsLayout);

        BitmapUtils.dpToPx(this.getActivity(), 10);
        // The detail card takes FrameLayout params because its parent is newsDetailFrame; it is
        // 95% of the screen width, centred, and pushed down by 23 times hs.
        int width = (int)(activity.getScreenWidth() * 0.95);
        FrameLayout.LayoutParams buttonParams2 = new FrameLayout.LayoutParams(
                width, LinearLayout.LayoutParams.WRAP_CONTENT);
        buttonParams2.gravity = Gravity.CENTER_HORIZONTAL;
        buttonParams2.topMargin = (int)(hs * 23f);


        buttonParams2.rightMargin = listFrameMargin;
        buttonParams2.leftMargin = buttonParams2.rightMargin;
        newsLayout.setLayoutParams(buttonParams2);

        newsDetailFrame.addView(newsLayout);
    }
    /**
     * メニュー詳細画面の生成(buildDetailView) End
     **/

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The view tree is built when there is no saved state, or when this instance has no
        // contentView yet. Otherwise contentView keeps the value the field has on this instance.
        if (savedInstanceState == null || contentView == null) {
            // Inflated with a null parent, so the root's layout_ attributes from XML are not
            // applied.
            contentView = (RelativeLayout) getActivity().getLayoutInflater().inflate(
                    R.layout.fragment_news_detail, null);

            contentView.setBackgroundResource(R.drawable.base_wood_bg); //木目背景
            // The loader and its callback must exist before buildDetailView, which sends the image
            // request through apiLoader.
            apiLoader = new ImageLoader(getActivity());
            apiLoader.setCallback(this);
            buildDetailView();
        }
        return contentView;
    }

    @Override
    public void onDestroy() {
        //ImageViewの画像を破棄
        if(mainImage != null){
            // setBackground exists only from Jelly Bean (API 16), so older versions use
            // setBackgroundDrawable to drop the background colour.
            if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                mainImage.setBackgroundDrawable(null);
            }else{
                mainImage.setBackground(null);
            }

            mainImage = null;
        }

        if(contentView != null){
            // Detaches the built views from the root before the field is cleared.
            contentView.removeAllViews();
            contentView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (activity != null) {
            activity.clearCallPending();

            if(activity.headerBar != null){
                activity.headerBar.setLeftMode(1);
                activity.headerBar.setLeftClickListener(1);
                activity.headerBar.setRightMode(2);
                activity.headerBar.setRightClickListener(2);
            }

            // Footer setup and the drawer lock go together; without a footer the drawer's lock
            // mode is left unchanged.
            if(activity.footerBar != null){
                activity.footerBar.selectTab(3);
                // The side menu is locked only when a footer exists.
                activity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            }
        }
    }

    @Override
    public void onLinkClicked(TextView textView, Uri url) {
        Bundle args = new Bundle();
        // Link taps are only logged with the URL and an ACCESS value of "1"; this method opens
        // nothing itself.
        args.putString("MOVE_URL", url.toString());
        args.putString("ACCESS", "1");
        logger.logTagged(tag, "move_web", args);
    }

    @Override
    public void onImageLoaded(Bitmap bitmap, String keymd5) {
        // The loader signals maintenance through this key instead of an image id; only a warning
        // is logged and no image is set.
        if(keymd5.equals("maintenance")){
            //メンテナンスモードへ遷移
            logger.logWarning(tag, "maintenance", null);
        }else if(bitmap != null){
            int bound = (int)(activity.getScreenWidth() * 0.86);
            // Scales to fit 86% of the screen width and imageHeight, keeping the aspect ratio and
            // possibly enlarging: with a bound of 860, imageHeight 400 and a 430x100 bitmap,
            // min(2, 4) is 2, giving 860x200.
            float scale = Math.min((float)bound / bitmap.getWidth(), (float) imageHeight / bitmap.getHeight());
            if(scale != 0.0f) {
                bitmap = BitmapUtils.resize(bitmap,
                        bitmap.getWidth() * scale,
                        bitmap.getHeight() * scale);
            }
            // The callback can arrive after onDestroy has set mainImage to null; the check skips
            // the update then.
            if(this.mainImage != null) {
                this.mainImage.setImageBitmap(bitmap);
            }
        }
    }
}
