/*
 * Builds a scrollable table of shop rows from the shared RootActivityImpl.shopCategory list and
 * keeps each row's favorite star in step with the stored favorites. onCreate reads the
 * CategoryToShop and TYPE_SEARCH arguments. On its first call, onCreateView inflates the layout
 * and starts the fragment itself as a Runnable, which waits 400 ms and then posts populateShops to
 * the main thread; on a later call with a retained view, the same table is cleared and refilled.
 * Each ShopRow builds its views from a list index, requests its image through its own ImageLoader
 * and hands the result to the main thread. The paused flag, set in onPause and cleared in onStart,
 * makes late image callbacks drop their bitmaps.
 */
package jp.gartador.deucehair.fragment;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.common.base.LoggingFragment;
import jp.gartador.deucehair.common.method.BitmapUtils;
import jp.gartador.deucehair.data.ShopCategory;
import jp.gartador.deucehair.prefs.ServerClock;
import jp.gartador.deucehair.network.loader.ImageLoader;

/**
 * Lists shops as table rows in one of three modes: by category, by distance ("search_map"), or
 * favorites (a negative categoryId). Favorites come either from the comma-separated ID string in
 * ServerClock (when categoryToShop) or from RootActivityImpl.shopData.
 */
public class ShopListFragment extends LoggingFragment implements  Runnable{

     /**
      * Kept across onCreateView calls: non-null selects the reuse-and-rebuild path there, and
      * onDestroy sets it back to null.
      */
     View rootView;

    /**
     * Created anew by populateShops and added to the news_frame container; the rebuild path in
     * onCreateView clears and refills this same instance instead of making a new one.
     */
    TableLayout shopTable;
    /**
     * Read from CATEGORY_ID except in search_map mode, where it keeps the int default 0, so the
     * not-below-zero branch runs and lists every shop; a negative value selects the favorites
     * listing.
     */
    int categoryId;
    /**
     * Cast from getActivity in onCreate; supplies the layout ratio, scale factor, screen width,
     * progress indicator and header and footer bars used throughout.
     */
    RootActivityImpl activity;
    /**
     * From the CategoryToShop argument. When true, favorites live in the comma-separated string in
     * ServerClock and are edited at once, row taps are not logged, and the table gets no bottom
     * margin.
     */
    boolean categoryToShop;
    String categoryTitle;

    /**
     * Taken in onCreate and used to decode every drawable and the dialog message.
     */
    Resources resources;


    /**
     * Both fields are overwritten by each buildRow call, so after populating they refer to the
     * views of the last row built.
     */
    TextView nameView;
    LinearLayout nameBox;


    private  final int unsetIdA  = -1;
    private  final int unsetIdB  = -1;

    /**
     * Set in onPause and cleared in onStart; while true, onImageLoaded drops incoming bitmaps and
     * the row keeps its placeholder.
     */
    boolean paused = false;

    /**
     * Set only when favorites are listed from RootActivityImpl.shopData. It makes unregistering a
     * star hide the whole row instead of just flipping the icon.
     */
    private boolean hasFavorites = false;

    /**
     * From the TYPE_SEARCH argument; only the exact value "search_map" switches on distance mode,
     * taller image boxes and the fixed title.
     */
    String searchType = "";

    /**
     * One table row per shop, owning its own ImageLoader; bitmap carries a loaded image from
     * onImageLoaded to run, which sets it on imageView on the main thread.
     */
    private class ShopRow extends TableRow implements ImageLoader.ImageCallback, Runnable{

        ImageLoader loader;
        Bitmap bitmap;
        ImageView imageView;




        /**
         * The loader's callback is this row, so images requested in buildRow come back to
         * onImageLoaded of the same row.
         */
        public ShopRow(Context context) {
            super(context);
            loader = new ImageLoader(getActivity());
            loader.setCallback(this);

        }

        /**
         * Builds the row for the shop at position index in shopCategory.getShops() and returns this
         * row. Index must be valid in that list, since every field is read through get(index).
         */
        private TableRow buildRow(final int index){

            // Every pixel size below is a multiple of sz, the layout ratio times the scale factor;
            // with a ratio of 0.5 and a scale factor of 2, sz is 1.0 and the image box is 214 px
            // tall.
            float sz = activity.getLayoutRatio();
            sz *=activity.scaleFactor;

            // Ten density-independent pixels converted to pixels; at a density of 3.0 this gives
            // 30, so the image box gets a 15 px right margin and a 30 px bottom margin.
            int offset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10 , getActivity().getResources().getDisplayMetrics());

            imageView = new ImageView(getActivity());
            imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);

            FrameLayout baseLayout = new FrameLayout(getActivity());

            // Top divider; when the scale factor is not 1 it is stretched to the screen width and
            // its height multiplied by the scale factor, and FIT_XY then fills the 1*sz tall view.
            Bitmap lineBitmap = BitmapFactory.decodeResource(resources, R.drawable.common_line);
            if ( activity.scaleFactor != 1.0f ) {
                lineBitmap = BitmapUtils.resize
                        (lineBitmap, activity.getScreenWidth(),
                                lineBitmap.getHeight() * activity.scaleFactor);
            }
            ImageView lineView = new ImageView(getActivity());
            lineView.setImageBitmap( lineBitmap );
            lineView.setScaleType(ImageView.ScaleType.FIT_XY);
            FrameLayout.LayoutParams lineParams = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, (int)(1*sz) );
            lineParams.gravity = Gravity.TOP|Gravity.LEFT;
            lineView.setLayoutParams(lineParams);
            baseLayout.addView(lineView);

            TextView newsCategoryTitle = new TextView(getActivity());
            // The shop name spans the full screen width, single-line and cut with an ellipsis at
            // the end.
            FrameLayout.LayoutParams linearParams = new FrameLayout.LayoutParams((int) activity.getScreenWidth(), LayoutParams.WRAP_CONTENT);
            linearParams.gravity = Gravity.LEFT;
            linearParams.topMargin = (int)(15 * sz);
            newsCategoryTitle.setEllipsize(TextUtils.TruncateAt.END);
            newsCategoryTitle.setLayoutParams(linearParams);
            newsCategoryTitle.setSingleLine();
            newsCategoryTitle.setPadding(
                    (int) (15 * sz),
                    (int) (2 * sz),
                    (int) (15 * sz),
                    (int) (2 * sz));
            newsCategoryTitle.setTypeface(null, Typeface.BOLD);
            newsCategoryTitle.setTextColor(Color.parseColor("#646464"));
            newsCategoryTitle.setTextSize(13 * activity.scaleFactor);

            // Every value in the row is read again from the shared list at the same index, so the
            // list must not shrink between populating and clicks.
            String title = RootActivityImpl.shopCategory.getShops().get(index).getShopName();

            newsCategoryTitle.setText(title);
            baseLayout.addView(newsCategoryTitle);

            FrameLayout categoryNews = new FrameLayout(getActivity());
            FrameLayout.LayoutParams newsLayoutParam ;
            // The search_map box is 16*sz taller to leave room for the distance line placed at
            // 190*sz.
            if ( searchType.equals("search_map") ){
                newsLayoutParam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int) (230 * sz));
            } else {
                newsLayoutParam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, (int) (214 * sz));
            }
            newsLayoutParam.gravity = Gravity.LEFT;
            // Left 16*sz and top 70*sz put the image box below the shop name; the right and bottom
            // margins come from offset.
            newsLayoutParam.setMargins((int) (16 * sz), (int) (70 * sz), offset/2, offset);
            categoryNews.setLayoutParams(newsLayoutParam);

            // The scaled placeholder's width and height also fix the size of the image view, so a
            // loaded bitmap is fitted by FIT_CENTER into this same box.
            Bitmap defaultBitmap = BitmapFactory.decodeResource(resources, R.drawable.no_img);

            if( activity.scaleFactor != 1.0f ) {
                defaultBitmap = BitmapUtils.resize(defaultBitmap,defaultBitmap.getWidth() * activity.scaleFactor,defaultBitmap.getHeight() * activity.scaleFactor);
            }
            int newsImgHeight =   defaultBitmap.getHeight();
            int newsImgWidth =   defaultBitmap.getWidth();

            String fileName = RootActivityImpl.shopCategory.getShops().get(index).getImageId();
            // requestNo is only used to choose between requesting an image and showing the
            // placeholder.
            int requestNo = 0;
            // Null, empty or non-numeric IDs keep requestNo at 0, which shows the placeholder.
            if(fileName != null && !fileName.equals("")) {
                try {
                    requestNo = Integer.valueOf(fileName);
                } catch (NumberFormatException e) {
                    requestNo = 0;
                }
            }

            // 画像IDからロード先を判断
            if( requestNo > 0 ) {
                // The cache key joins the image ID and the row index as text; ID "57" at index 3
                // gives "573".
                String imageCash = fileName + index;
                loader.loadImage(getActivity(), "id=" + fileName, imageCash);
            }else{
                imageView.setImageBitmap(defaultBitmap);
            }
            // The placeholder is set here in both branches; a loaded bitmap replaces it only
            // through onImageLoaded and run.
            imageView.setImageBitmap(defaultBitmap);

            FrameLayout.LayoutParams newsLayoutParams = new FrameLayout.LayoutParams(newsImgWidth, newsImgHeight);
            imageView.setLayoutParams(newsLayoutParams);
            categoryNews.addView(imageView);



            // Both stars are added to the same frame at the same top margin, so only their
            // visibility decides which one shows and receives taps.
            final ImageView starOffView = new ImageView(getActivity());
            Bitmap starOffBitmap = BitmapFactory.decodeResource(resources, R.drawable.multi_list_star_off);
            if ( activity.scaleFactor != 1.0f ) {
                starOffBitmap = BitmapUtils.resize(starOffBitmap,starOffBitmap.getWidth() * activity.scaleFactor,starOffBitmap.getHeight() * activity.scaleFactor);
            }

            FrameLayout.LayoutParams starOffLayoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            // 136*sz puts the star over the lower part of the image box.
            starOffLayoutParam.topMargin = (int) (136 * sz);
            starOffView.setLayoutParams(starOffLayoutParam);
            starOffView.setImageBitmap(starOffBitmap);
            categoryNews.addView(starOffView);

            final ImageView starOnView = new ImageView(getActivity());
            Bitmap starOnBitmap = BitmapFactory.decodeResource(resources, R.drawable.multi_list_star_on);

            if ( activity.scaleFactor != 1.0f ) {
                starOnBitmap = BitmapUtils.resize(starOnBitmap,starOnBitmap.getWidth() * activity.scaleFactor,starOnBitmap.getHeight() * activity.scaleFactor);
            }

            FrameLayout.LayoutParams starOnLayoutParam = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT);
            starOnLayoutParam.topMargin = starOffLayoutParam.topMargin;
            starOnView.setLayoutParams(starOnLayoutParam);
            starOnView.setImageBitmap(starOnBitmap);
            categoryNews.addView(starOnView);

            // Default state is not a favorite; in the shopData branch it stays so when that list
            // is null or empty.
            starOnView.setVisibility(View.GONE);
            starOffView.setVisibility(View.VISIBLE);


            // 各ショップがお気に入り登録済みか否か確認
            if ( categoryToShop ) {

                String shopIds = ServerClock.getInstance(activity.getApplicationContext()).getShopId();
                // String.split drops trailing empty strings, so "12,40," becomes ["12","40"];
                // matching is by whole string, so shop 4 does not match "40".
                List<String> shopIdArray = new ArrayList<String>(Arrays.asList(shopIds.split(",")));

                if (!shopIdArray.contains( String.valueOf(RootActivityImpl.shopCategory.getShops().get(index).getShopId() ))) {
                    starOnView.setVisibility(View.GONE);
                    starOffView.setVisibility(View.VISIBLE);
                } else {
                    starOnView.setVisibility(View.VISIBLE);
                    starOffView.setVisibility(View.GONE);
                }
            } else {
                // getShopId is boxed for contains, which compares with equals against the stored
                // IDs.
                if ( RootActivityImpl.shopData.getShopIds() != null && RootActivityImpl.shopData.getShopIds().size() != 0 ) {
                    if ( !RootActivityImpl.shopData.getShopIds().contains(RootActivityImpl.shopCategory.getShops().get(index).getShopId()) ) {
                        starOnView.setVisibility(View.GONE);
                        starOffView.setVisibility(View.VISIBLE);
                    } else {
                        starOnView.setVisibility(View.VISIBLE);
                        starOffView.setVisibility(View.GONE);
                    }
                }
            }
            // 検索画面の場合距離、単位追加
            if(searchType.equals("search_map")){
                // Centered horizontally at 190*sz, below the star, inside the taller search_map
                // box.
                LinearLayout distanceLayout = new LinearLayout(getActivity());
                distanceLayout.setOrientation(LinearLayout.HORIZONTAL);

                FrameLayout.LayoutParams distanceLayoutParam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
                distanceLayoutParam.gravity = Gravity.CENTER_HORIZONTAL;

                distanceLayoutParam.topMargin = (int) (190 * sz);
                distanceLayout.setLayoutParams(distanceLayoutParam);

                // Two decimals in the default locale; a distance of 1.234 shows as 1.23, followed
                // by the smaller km label.
                String distance = String.format("%.2f", RootActivityImpl.shopCategory.getShops().get(index).getDistance());

                TextView distanceTxt = new TextView(getActivity());
                distanceTxt.setTextSize(14  * activity.scaleFactor);
                distanceTxt.setText(distance);
                distanceTxt.setTypeface(Typeface.DEFAULT_BOLD);
                distanceTxt.setTextColor(Color.rgb(7,140,216));
                FrameLayout.LayoutParams distanceParam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
                distanceLayout.addView(distanceTxt);

                TextView distanceMeasureTxt = new TextView(getActivity());
                distanceMeasureTxt.setTextSize(11  * activity.scaleFactor);
                distanceMeasureTxt.setText("km");
                distanceMeasureTxt.setTextColor(Color.rgb(7,140,216));
                FrameLayout.LayoutParams measureParam = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
                distanceLayout.addView(distanceMeasureTxt);

                categoryNews.addView(distanceLayout);
            }

            baseLayout.addView(categoryNews);

            LinearLayout newsTxtLayout = new LinearLayout(getActivity());
            // The text column starts right of the image box: with sz 1 and a 200 px image it sits
            // at 35+200 = 235 px, a 19 px gap after the box that begins at 16.
            FrameLayout.LayoutParams txtLayoutParam = new FrameLayout.LayoutParams((int) (415 * sz), (int)(240 * sz));
            txtLayoutParam.topMargin = (int) (61 * sz);
            txtLayoutParam.leftMargin = (int) (35 * sz + newsImgWidth);
            newsTxtLayout.setLayoutParams(txtLayoutParam);
            newsTxtLayout.setOrientation(LinearLayout.VERTICAL);

            // Reassigns the fragment-level nameBox and nameView, which other rows overwrite in
            // turn.
            nameBox = new LinearLayout(getActivity());
            LinearLayout.LayoutParams llP = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
            nameBox.setLayoutParams(llP);

            nameView = new TextView(getActivity());
            LinearLayout.LayoutParams nameViewParam =  new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
            nameViewParam.gravity = Gravity.TOP;
            nameView.setLayoutParams(nameViewParam);
            nameView.setEllipsize(TextUtils.TruncateAt.END);
            nameView.setMaxLines(2);
            nameView.setTextColor(Color.parseColor("#9b9b9b"));
            nameView.setTextSize(11  * activity.scaleFactor);
            // The explanation text is limited to two lines, cut at the end.
            String title2 = RootActivityImpl.shopCategory.getShops().get(index).getExplain();
            nameView.setText(title2);
            nameBox.addView(nameView);
            newsTxtLayout.addView(nameBox);

            LinearLayout addressLayout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams addressLayoutParam = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,  LayoutParams.WRAP_CONTENT);
            addressLayoutParam.topMargin  = (int)(12 * sz);
            addressLayout.setLayoutParams(addressLayoutParam);
            addressLayout.setOrientation(LinearLayout.HORIZONTAL);


            ImageView addressImageView = new ImageView(getActivity());
            Bitmap addressBitmap = BitmapFactory.decodeResource(resources, R.drawable.multi_list_address);

            if( activity.scaleFactor != 1.0f ) {
                addressBitmap = BitmapUtils.resize(addressBitmap,addressBitmap.getWidth() * activity.scaleFactor ,addressBitmap.getHeight() * activity.scaleFactor);
            }

            addressImageView.setLayoutParams( new FrameLayout.LayoutParams(
                    addressBitmap.getWidth(),addressBitmap.getHeight()));
            addressImageView.setImageBitmap(addressBitmap);
            addressLayout.addView(addressImageView);


            TextView addressView = new TextView(getActivity());
            addressView.setLayoutParams( new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
            addressView.setEllipsize(TextUtils.TruncateAt.END);
            addressView.setMaxLines(2);
            addressView.setPadding((int) (10 * sz),0,0,0);
            addressView.setTextColor(Color.parseColor("#9b9b9b"));
            addressView.setTextSize(10  * activity.scaleFactor);
            // Adds 0.1 px and multiplies line height by 1.2 for the two-line address.
            addressView.setLineSpacing(0.1f,1.2f);

            String address = RootActivityImpl.shopCategory.getShops().get(index).getAddress();
            addressView.setText(address);
            addressLayout.addView(addressView);
            newsTxtLayout.addView(addressLayout);

            LinearLayout telLayout = new LinearLayout(getActivity());
            LinearLayout.LayoutParams telLayoutParams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
            telLayoutParams.topMargin = (int)( 8 * sz );
            telLayout.setLayoutParams(telLayoutParams);
            telLayout.setOrientation(LinearLayout.HORIZONTAL);

            ImageView telImageView = new ImageView(getActivity());
            Bitmap telBitmap = BitmapFactory.decodeResource(resources, R.drawable.multi_list_tel);

            if( activity.scaleFactor != 1.0f ) {
                telBitmap = BitmapUtils.resize(telBitmap, telBitmap.getWidth() * activity.scaleFactor, telBitmap.getHeight() * activity.scaleFactor);
            }

            telImageView.setLayoutParams( new FrameLayout.LayoutParams(
                    telBitmap.getWidth(),telBitmap.getHeight()));
            telImageView.setImageBitmap(telBitmap);

            telLayout.addView(telImageView);

            TextView telView = new TextView(getActivity());
            telView.setLayoutParams(new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT));
            telView.setEllipsize(TextUtils.TruncateAt.END);
            telView.setSingleLine();
            telView.setPadding((int) (10 * sz),0,0,0);
            telView.setTextColor(Color.parseColor("#9b9b9b"));
            telView.setTextSize(10  * activity.scaleFactor);


            String tel = RootActivityImpl.shopCategory.getShops().get(index).getTel() ;
            telView.setText(tel);
            telLayout.addView(telView);
            newsTxtLayout.addView(telLayout);



            // Holiday text is read first and shown single-line after the holiday icon.
            String holidays = RootActivityImpl.shopCategory.getShops().get(index).getHoliday() ;
            LinearLayout holidayLayout = new LinearLayout(getActivity());

            LinearLayout.LayoutParams holidaylayoutparams = new LinearLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT,LayoutParams.WRAP_CONTENT);
            holidaylayoutparams.topMargin = (int)( 5 * sz );
            holidayLayout.setLayoutParams(holidaylayoutparams);
            holidayLayout.setOrientation(LinearLayout.HORIZONTAL);
            ImageView holidayImageView = new ImageView(getActivity());
            Bitmap holidayBitmap = BitmapFactory.decodeResource(resources, R.drawable.multi_list_holiday);

            if( activity.scaleFactor != 1.0f ) {
                holidayBitmap = BitmapUtils.resize
                        (holidayBitmap, holidayBitmap.getWidth() * activity.scaleFactor,
                                holidayBitmap.getHeight() * activity.scaleFactor);
            }

            holidayImageView.setLayoutParams(new FrameLayout.LayoutParams(
                    holidayBitmap.getWidth(),
                    holidayBitmap.getHeight()));
            holidayImageView.setImageBitmap(holidayBitmap);
            holidayLayout.addView(holidayImageView);

            TextView holidayView = new TextView(getActivity());
            holidayView.setLayoutParams(new FrameLayout.LayoutParams(
                    LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
            holidayView.setEllipsize(TextUtils.TruncateAt.END);
            holidayView.setSingleLine();
            holidayView.setPadding((int) (10 * sz), 0, 0, 0);
            holidayView.setTextColor(Color.parseColor("#9b9b9b"));
            holidayView.setTextSize(10 * activity.scaleFactor);

            holidayView.setText(holidays);
            holidayLayout.addView(holidayView);
            newsTxtLayout.addView(holidayLayout);

            baseLayout.addView(newsTxtLayout);

            // Bottom divider, scaled the same way as the top divider.
            Bitmap bottomLineBitmap = BitmapFactory.decodeResource(resources, R.drawable.common_line);

            if( activity.scaleFactor != 1.0f ) {
                bottomLineBitmap = BitmapUtils.resize
                        (bottomLineBitmap, activity.getScreenWidth(),
                                bottomLineBitmap.getHeight() * activity.scaleFactor);
            }
            ImageView lowerLineView = new ImageView(getActivity());
            lowerLineView.setImageBitmap( bottomLineBitmap );
            lowerLineView.setScaleType(ImageView.ScaleType.FIT_XY);
            FrameLayout.LayoutParams lowerLineParams = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, (int)(1*sz) );
            // Placed below the image box: with sz 1 and a 150 px image the top is 190+150 = 340 in
            // search_map mode, otherwise 170+150 = 320.
            lowerLineParams.topMargin = (int)((searchType.equals("search_map") ? 190 : 170) * sz + newsImgHeight );
            lowerLineParams.gravity = Gravity.TOP|Gravity.LEFT;
            lowerLineView.setLayoutParams(lowerLineParams);
            baseLayout.addView(lowerLineView);


            View lowerSpaceBoxViw = new View(getActivity());
            FrameLayout.LayoutParams lowerSpaceBoxParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, (int) (10 * sz));
            // One sz below the bottom divider, a 10*sz band in the same color as the root
            // background separates this row from the next.
            lowerSpaceBoxParams.topMargin = (int)(( searchType.equals("search_map") ? 191 : 171 )* sz + newsImgHeight );

                    lowerSpaceBoxViw.setLayoutParams(lowerSpaceBoxParams);
            lowerSpaceBoxViw.setBackgroundColor(Color.parseColor("#f3f0ea"));
            baseLayout.addView(lowerSpaceBoxViw);


            // All parts are positioned by margins inside one FrameLayout, so changing a height
            // above means moving the later margins too.
            addView( baseLayout );

            // Tapping the empty star adds the shop to favorites, by the storage that
            // categoryToShop selects.
            starOffView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (categoryToShop) {

                       int shopId = RootActivityImpl.shopCategory.getShops().get(index).getShopId();
                        // 添加数据
                       String shopIds = ServerClock.getInstance(activity.getApplicationContext()).getShopId();
                       // Appends the ID and a trailing comma, so "12," with shop 7 becomes
                       // "12,7,", the form the split calls above expect.
                       shopIds +=  shopId + ",";
                       ServerClock.getInstance(activity.getApplicationContext()).setShopId(shopIds);
                        starOffView.setVisibility(View.GONE);
                        starOnView.setVisibility(View.VISIBLE);


                    } else {

                        // Created on the main thread inside the click, so posts from the worker
                        // thread run on the UI thread and can touch views and the dialog.
                        final Handler handler = new Handler();
                        String title = resources.getString(R.string.dialog_load_message);
                        final ProgressDialog dialog = new ProgressDialog(getActivity());
                        dialog.setMessage(title);
                        dialog.setIndeterminate(false);
                        // The dialog cannot be cancelled by the user; it closes when the change is
                        // seen or after the final post below.
                        dialog.setCancelable(false);
                        dialog.show();
                        Bundle faparams = new Bundle();

                        faparams.putBoolean("FAVORITE_REGIST",true);
                        final int shopId = RootActivityImpl.shopCategory.getShops().get(index).getShopId();
                        faparams.putInt("FAVORITE_ID", shopId);
                        // This logged event is the only thing this branch sends out; the row then
                        // waits for shopData to contain the shop ID before showing the filled
                        // star.
                        logger.logWarning(tag, "FAVORITE_CHANGE", faparams);

                        // 登録結果が反映されるまで定期的に確認
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // 100 checks 200 ms apart wait about 20 seconds; checks after a
                                // success repeat the dismiss and visibility calls.
                                int i = 0;
                                while (i < 100) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            if (RootActivityImpl.shopData.getShopIds().contains(shopId)) {
                                                dialog.dismiss();
                                                starOffView.setVisibility(View.GONE);
                                                starOnView.setVisibility(View.VISIBLE);

                                            }
                                        }
                                    });
                                    i++;
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                    }
                                }
                                // After the last check the dialog is closed if still open, and the
                                // star stays empty when the ID never appeared.
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (dialog.isShowing()) dialog.dismiss();
                                    }
                                });
                            }
                        }).start();

                    }
                }
            });



            // Tapping the filled star removes the shop from favorites by the same two storage
            // routes.
            starOnView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (categoryToShop) {
                       int shopId = RootActivityImpl.shopCategory.getShops().get(index).getShopId();
                        String shopIds = ServerClock.getInstance(activity.getApplicationContext()).getShopId();
                        List<String> shopIdArray = new ArrayList<>(Arrays.asList(shopIds.split(",")));

                        // Stepping i back after a removal rechecks the element that moved into
                        // place; removing "7" from ["3","7","7"] leaves ["3"].
                        for( int i = 0; i< shopIdArray.size(); i++){
                            String matchId =  shopIdArray.get(i);
                            if( matchId.equals(String.valueOf(shopId) ))
                                shopIdArray.remove(i--);
                        }
                        // Rebuilt with a comma after every ID, so ["3","9"] becomes "3,9," and an
                        // empty list gives an empty string.
                        StringBuilder removeIds = new StringBuilder();

                        for( int i = 0; i< shopIdArray.size(); i++){
                            String matchId =  shopIdArray.get(i);
                            removeIds.append(matchId).append(",");
                        }
                       ServerClock.getInstance(activity.getApplicationContext()).setShopId(removeIds.toString());
                        starOnView.setVisibility(View.GONE);
                        starOffView.setVisibility(View.VISIBLE);


                    } else {
                        final Handler handler = new Handler();
                        String title = resources.getString(R.string.dialog_load_message);
                        final ProgressDialog dialog = new ProgressDialog(getActivity());
                        dialog.setMessage(title);
                        dialog.setIndeterminate(false);
                        dialog.setCancelable(false);
                        dialog.show();
                        Bundle faparams = new Bundle();

                        // FAVORITE_REGIST false marks the event as a removal for the same shop ID.
                        faparams.putBoolean("FAVORITE_REGIST",false);
                        final int shopId = RootActivityImpl.shopCategory.getShops().get(index).getShopId();
                        faparams.putInt("FAVORITE_ID", shopId);
                        logger.logWarning(tag, "FAVORITE_CHANGE", faparams);

                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                int i = 0;
                                while (i < 100) {
                                    handler.post(new Runnable() {

                                        @Override
                                        public void run() {
                                            // Success here is the ID's absence from shopData; in
                                            // the favorites listing the whole row is hidden,
                                            // elsewhere only the icons swap.
                                            if (!RootActivityImpl.shopData.getShopIds().contains(shopId)) {
                                                dialog.dismiss();
                                                if (hasFavorites) ShopRow.this.setVisibility(GONE);
                                                else {


                                                    starOnView.setVisibility(View.GONE);
                                                    starOffView.setVisibility(View.VISIBLE);
                                                }
                                            }
                                        }
                                    });
                                    i++;
                                    try {
                                        Thread.sleep(200);
                                    } catch (InterruptedException e) {
                                    }
                                }
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (dialog.isShowing()) dialog.dismiss();
                                    }
                                });
                            }
                        }).start();
                    }
                }
            });

            // Taps on the row outside the stars log move_access_shop with the shop ID, but only
            // when not in categoryToShop mode.
            setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {

                    Bundle params = new Bundle();
                    params.putInt("shop_id",RootActivityImpl.shopCategory.getShops().get(index).getShopId());
                    if( !categoryToShop)
                        logger.logTagged(tag, "move_access_shop", params);
                }
            });

            // White background so the row stands out from the beige spacer band and root
            // background.
            setBackgroundColor(Color.WHITE);
            return this;

        }


        /**
         * Called with the image for a request from buildRow; a "maintenance" result is logged and
         * dropped, and null images or images arriving while paused leave the placeholder.
         */
        @Override
        public void onImageLoaded(Bitmap image, String urlString) {

            if(urlString.equals("maintenance")){
                logger.logWarning(tag, "maintenance", null);
                return;
            }
            if( image == null )
                return;
            if( paused )
                return;
            bitmap = image ;
            // The bitmap is handed over through the field, and the new thread only posts to the
            // main looper, so the view is changed on the UI thread.
            Thread th = new Thread(this);
            th.start();
        }


        /**
         * Started by onImageLoaded; posts setting the stored bitmap on imageView to the main
         * thread, and any exception while posting is discarded.
         */
        @Override
        public void run() {

            try {
                Handler mHandler = new Handler(Looper.getMainLooper());
                mHandler.post( new Runnable(){
                    @Override
                    public void run(){
                        if( imageView != null)
                            imageView.setImageBitmap(bitmap);
                    }
                });
            }catch (Exception exception){}
        }
    }

    private TableLayout.LayoutParams createRowParams(int width, int height) {
        return new TableLayout.LayoutParams(
        TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT);
    }

    /**
     * Runs on the main thread from run, after onCreate has set activity, searchType and
     * categoryToShop; sets the header title, builds shopTable in the mode the arguments select and
     * adds it to the scroll container.
     */
    private void populateShops() {


        float sz = activity.getLayoutRatio();
        sz *= activity.scaleFactor;

        // Both views come from the fragment_shop layout inflated in onCreateView.
        ScrollView scrollView2 = (ScrollView) rootView.findViewById(R.id.scrollView1);
        FrameLayout scrollFrameLayout = (FrameLayout) scrollView2.findViewById(R.id.news_frame);

        Bundle myparams = getArguments();

        TextView newsCategoryTitle = (TextView) rootView.findViewById(R.id.titlecate);
        // Only in search_map mode are CATEGORY_ID and CATEGORY_SHOP skipped; a fixed title is
        // shown instead.
        if(!searchType.equals("search_map")) {
            categoryId = myparams.getInt("CATEGORY_ID");
            categoryTitle = myparams.getString("CATEGORY_SHOP");
        } else {
            categoryTitle = "現在地から探す";
        }
        LinearLayout.LayoutParams linearParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, (int) (80 * sz));
        linearParams.topMargin = (int) (5 * sz);
        newsCategoryTitle.setLayoutParams(linearParams);
        newsCategoryTitle.setText(categoryTitle);
        newsCategoryTitle.setBackgroundColor(Color.WHITE);
        newsCategoryTitle.setGravity(Gravity.CENTER_VERTICAL);
        newsCategoryTitle.setPadding((int) (10 * sz), (int) (10 * sz), (int) (15 * sz), (int) (15 * sz));
        newsCategoryTitle.setSingleLine();
        newsCategoryTitle.setTextColor(Color.rgb(64, 64, 64));
        newsCategoryTitle.setTextSize(14 * activity.scaleFactor);
        // The same shared list buildRow reads; indexes passed to buildRow are positions in it.
        ArrayList<ShopCategory> shopList = RootActivityImpl.shopCategory.getShops();

        shopTable = new TableLayout(getActivity());

         if ( categoryId < 0 ) {

             if(categoryToShop) {

                String shopIds = ServerClock.getInstance(activity.getApplicationContext()).getShopId();

                 // The same comma-string parsing as in buildRow; matching shops are listed in
                 // shopList order.
                 List<String> shopIdArray = new ArrayList<String>(Arrays.asList(shopIds.split(",")));


                 for (int i = 0; i < shopList.size(); i++) {


                    if ( shopIdArray.contains( String.valueOf(RootActivityImpl.shopCategory.getShops().get(i).getShopId() ))) {
                        ShopRow favoriteRow = new ShopRow(getActivity());
                        shopTable.addView(favoriteRow.buildRow(i), createRowParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

                    }
                }
            } else {
                if (RootActivityImpl.shopData.getShopIds() != null && RootActivityImpl.shopData.getShopIds().size() != 0) {
                    // Rows follow shopData's ID list from last to first, so IDs [5, 9] give the
                    // row for 9 and then the row for 5; hasFavorites makes later removals hide
                    // rows.
                    hasFavorites = true;
                    for (int iNum = RootActivityImpl.shopData.getShopIds().size() - 1; iNum >= 0; iNum--) {
                        for (int i = 0; i < shopList.size(); i++) {
                            if (shopList.get(i).getShopId() == RootActivityImpl.shopData.getShopIds().get(iNum)) {
                                ShopRow favoriteRow = new ShopRow(getActivity());
                                shopTable.addView(
                                        favoriteRow.buildRow(i),
                                        createRowParams(
                                                LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                            }
                        }
                    }
                }
            }

        } else {

            // Distance mode lists every shop in list order, whatever its category.
            if ( searchType.equals("search_map")){
                for(int j = 0; j < shopList.size(); j++){
                    ShopRow favoriteRow = new ShopRow(getActivity());
                    shopTable.addView(favoriteRow.buildRow(j), createRowParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                }
            } else {
                for (int i = 0; i < shopList.size(); i++) {

                    // Only shops whose category equals categoryId are listed.
                    if (shopList.get(i).getCategoryId() == categoryId) {
                        ShopRow favoriteRow = new ShopRow(getActivity());
                        shopTable.addView(
                                favoriteRow.buildRow(i), createRowParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                    }
                }
            }
        }

        FrameLayout.LayoutParams tableParams = new FrameLayout.LayoutParams(
                LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            tableParams.gravity = Gravity.TOP;

        // Outside categoryToShop mode the table ends 108*sz above the container bottom, 108 px
        // with sz 1.
        if(categoryToShop)
            tableParams.bottomMargin = 0;
        else
            tableParams.bottomMargin = (int) (108 * sz);

        shopTable.setLayoutParams(tableParams);

        // scrollFrameLayout is the news_frame inside scrollView1, so the table scrolls with the
        // title above it.
        scrollFrameLayout.addView(shopTable);
    }

    /**
     * Arguments must be present, since getBoolean and getString are called on them directly; the
     * host activity must be a RootActivityImpl.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "ShopFragment";

        Bundle myparams = getArguments();
        categoryToShop = myparams.getBoolean("CategoryToShop");
        searchType = myparams.getString("TYPE_SEARCH");

        activity = (RootActivityImpl)getActivity();
        // Marks the host as showing a sub screen and clears its pending call before any view work.
        activity.topScreen = false;
        activity.subScreen = true;
        activity.clearCallPending();

        resources = getActivity().getResources();


        // The progress indicator shows until run hides it after the first populateShops; the
        // rebuild path in onCreateView does not touch it.
        activity.setProgressVisible(true);
    }

    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        // A view can have only one parent, so a retained rootView is detached from its old
        // container before it is returned again.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);



            // 再表示時は一覧を作り直す
            Thread th =new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(400);
                        Handler mHandler = new Handler(Looper.getMainLooper());
                        mHandler.post( new Runnable(){
                            @Override
                            public void run(){

                                // Removing all rows drops the old ShopRow instances; new rows read
                                // the shared list and favorite storage afresh.
                                shopTable.removeAllViews();

                                ArrayList<ShopCategory> shopList = RootActivityImpl.shopCategory.getShops();

                                if ( categoryId < 0 ) {
                                    if(categoryToShop) {

                                        String shopIds = ServerClock.getInstance(activity.getApplicationContext()).getShopId();
                                        List<String> shopIdArray = new ArrayList<String>(Arrays.asList(shopIds.split(",")));

                                        for (int i = 0; i < shopList.size(); i++) {
                                            if (shopIdArray.contains( String.valueOf( RootActivityImpl.shopCategory.getShops().get(i).getShopId() ))) {
                                                ShopRow favoriteRow = new ShopRow(getActivity());
                                                shopTable.addView(favoriteRow.buildRow(i), createRowParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                                            }
                                        }
                                    } else {
                                        if (RootActivityImpl.shopData.getShopIds() != null && RootActivityImpl.shopData.getShopIds().size() != 0) {
                                            hasFavorites = true;
                                            for (int iNum = RootActivityImpl.shopData.getShopIds().size() - 1; iNum >= 0; iNum--) {
                                                for (int i = 0; i < shopList.size(); i++) {
                                                    if (shopList.get(i).getShopId() == RootActivityImpl.shopData.getShopIds().get(iNum)) {
                                                        ShopRow favoriteRow = new ShopRow(getActivity());
                                                        shopTable.addView(
                                                                favoriteRow.buildRow(i),  createRowParams(
                                                                        LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                                                    }
                                                }
                                            }
                                        }
                                    }

                                } else {
                                    if ( searchType.equals("search_map")){
                                        for(int j = 0; j < shopList.size(); j++){
                                            ShopRow favoriteRow = new ShopRow(getActivity());
                                            shopTable.addView(favoriteRow.buildRow(j), createRowParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                                        }
                                    } else {
                                        for (int i = 0; i < shopList.size(); i++) {

                                            if (shopList.get(i).getCategoryId() == categoryId) {
                                                ShopRow favoriteRow = new ShopRow(getActivity());
                                                shopTable.addView(
                                                        favoriteRow.buildRow(i), createRowParams(LayoutParams.MATCH_PARENT,   LayoutParams.MATCH_PARENT));
                                            }
                                        }
                                    }
                                }
                            }
                        });

                    } catch (Exception e) {
                    }
                }
            }) ;
            th.start();
            // The old rows show immediately and are replaced about 400 ms later.
            return rootView;
        } else {
            // With no retained view, the layout is inflated fresh, also on restore with saved state.
            if (rootView == null) {

                // attachToRoot is false because the fragment manager attaches the returned view
                // itself.
                rootView = inflater.inflate(R.layout.fragment_shop, container, false);
                rootView.setBackgroundColor(Color.parseColor("#f3f0ea"));
                // Starts this fragment's run, which builds the list on the main thread after a
                // delay.
                Thread th = new Thread(this);
                th.start();
            }
            return rootView;
        }


    }

    /**
     * Drops the retained view so a new instance inflates afresh; System.gc only requests a
     * collection.
     */
    @Override
    public void onDestroy() {
        if (rootView != null) rootView = null;
        System.gc();

        super.onDestroy();
    }

    /**
     * From here until onStart, images arriving for rows are dropped.
     */
    @Override
    public void onPause(){
        super.onPause();
        paused = true;
    }

    /**
     * Restores the header buttons each time the fragment returns; the right button is set only
     * outside categoryToShop mode.
     */
    @Override
    public void onResume() {
        super.onResume();

        if (activity != null) {

            activity.clearCallPending();

            if(activity.headerBar != null) {
                activity.headerBar.setLeftMode(1);
                activity.headerBar.setLeftClickListener(1);
                if(!categoryToShop) {
                    activity.headerBar.setRightMode(2);
                    activity.headerBar.setRightClickListener(2);
                }
            }

            // In categoryToShop mode the main area is hidden; otherwise it is shown only when a
            // footer bar exists.
            if (categoryToShop) activity.setMainVisible(false);
            else if(activity.footerBar != null)activity.setMainVisible(true);
            else return;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs before onResume, so images loaded after the fragment comes back are shown again.
        paused = false;
    }

    /**
     * Runs on the thread started in onCreateView; the 400 ms sleep happens off the main thread,
     * then populateShops and hiding the progress are posted to the main looper. If the sleep is
     * interrupted, the catch skips the post and neither happens.
     */
    @Override
    public void run() {

        try {
            Thread.sleep(400);

            Handler mHandler = new Handler(Looper.getMainLooper());
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    populateShops();
                    activity.setProgressVisible(false);
                }
            });

        }catch (Exception e){}
    }






}
