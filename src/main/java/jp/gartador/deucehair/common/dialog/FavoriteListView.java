/*
 * Builds a settings panel with three parts. At the top is a title image. Below it is a table with
 * one row per favorite shop whose category id is "0"; each row shows the shop name and a seek bar
 * used as an on/off switch. Outside install mode, an explanatory image follows the table. populate
 * must run after construction, because it reads the screen width and scale factor that all sizing,
 * including the rows', depends on. contentHeight is summed by hand for the caller, and each
 * released switch snaps to an end and sends a bundle to the listener.
 */
package jp.gartador.deucehair.common.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.data.ShopInfo;
import jp.gartador.deucehair.common.method.BitmapUtils;

public class FavoriteListView extends FrameLayout {
    /**
     * Receives on/off changes from every row; rows call it directly when a switch is released, so
     * set it before rows can be touched.
     */
    protected FavoriteChangeListener listener;

    /**
     * Copied from the activity in populate and 0 until then, so rows built before populate would
     * get zero sizes.
     */
    private float screenWidth = 0;
    private float scale = 0;

    /**
     * Height in pixels of the title, the table and, outside install mode, the bottom image, added
     * up in populate rather than measured.
     */
    public int contentHeight ;
    private Resources resources;
    private Context context;

    public FavoriteListView(Context context) {
        super(context);
        this.context = context;

        resources = context.getResources();
    }

    /**
     * Shorthand for the settings layout, which uses the smaller title image and adds the bottom
     * explanatory image.
     */
    public void populate(RootActivityImpl rootActivity) {
        boolean isInstallMode = false;
        populate( rootActivity, isInstallMode );
    }

    public void populate(RootActivityImpl rootActivity, boolean isInstallMode ) {

        screenWidth = rootActivity.getScreenWidth();
        scale = rootActivity.scaleFactor;

        //-----------------------------------------------
        // タイトル部
        //-----------------------------------------------
        Resources r = resources;
        Bitmap bg = BitmapFactory.decodeResource(r, R.drawable.setting_attribute_favtitle);

        // Install mode uses a different title image at 80.3% by 10.31% of screen width; otherwise
        // it is 20.7% by 4.2%. On a 1080-pixel screen that is 867x111 against 223x45.
        if( isInstallMode ) {
            bg = BitmapFactory.decodeResource(r, R.drawable.install_attribute_favtitle);
            Bitmap title1 = BitmapUtils.scale(bg, (int)(screenWidth * 0.803), (int)(screenWidth * 0.1031));
            bg = title1;
        }
        else {
            Bitmap title1 = BitmapUtils.scale(bg, (int)(screenWidth * 0.207), (int)(screenWidth * 0.042));
            bg = title1;
        }

        ImageView view0 = new ImageView(context);
        view0.setImageBitmap(bg);
        LayoutParams titleParams = new LayoutParams(bg.getWidth(), bg.getHeight());
        // A left margin of 25 scaled pixels, the same as the row text and the bottom image.
        titleParams.leftMargin = (int) ( 25 * scale );
        view0.setLayoutParams(titleParams);
        addView(view0);

        //-----------------------------------------------
        // お気に入りリスト
        //-----------------------------------------------
        TableLayout table = new TableLayout(context);

        // Keeps the last row built so its rowHeight can be read after the loop. When no shop
        // matches, it stays an unbuilt row with rowHeight 0, and the count below is also 0, so the
        // table adds nothing.
        FavoriteRow rowObject2 = new FavoriteRow(context);

        //店舗リスト表示
        for (ShopInfo shopInfo : RootActivityImpl.favoriteData.getShops()) {
            //カテゴリが０の店を全部
            if(shopInfo.getCategoryId().equals("0")){
                FavoriteRow rowObject = new FavoriteRow(context);
                boolean isregistered = false;
                // A shop counts as registered when its id is in the activity's shop id list; a
                // null or empty list leaves every switch off.
                if(RootActivityImpl.shopData.getShopIds() != null && RootActivityImpl.shopData.getShopIds().size() != 0){
                    if(RootActivityImpl.shopData.getShopIds().contains(shopInfo.getId()))
                        isregistered = true;
                }
                table.addView(rowObject.buildRow(shopInfo, isregistered));
                rowObject2 = rowObject;
            }
        }

        // The table starts 15 scaled pixels below the title image, and topPosi keeps that same
        // offset for the height sum.
        int topPosi = (int) (bg.getHeight() + ( 15 * scale ));
        LayoutParams tableLayoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        tableLayoutParams.topMargin = (int) (bg.getHeight() + ( 15 * scale ));
        table.setLayoutParams(tableLayoutParams);

        addView(table);

        //Layoutを再計算
        table.invalidate();

        //その他リストの個数を調整
        int buff = 0;
        // Recounts the category "0" shops so the height can be computed without the table having a
        // measured size yet.
        for(int i = 0; i < RootActivityImpl.favoriteData.getShops().size(); i++){
            if(RootActivityImpl.favoriteData.getShops().get(i).getCategoryId().equals("0"))
                buff ++;
        }
        // Every built row has the same height (15% of screen width). Example: 1080-pixel screen,
        // scale 1.5, title 45 high, 3 rows. topPosi is (int)(45+22.5)=67, and the total is 67 +
        // 3*162 + 22 = 575.
        contentHeight = topPosi + ( buff * rowObject2.rowHeight + (int) ( 15 * scale ) );

        //-----------------------------------------------
        // 2.明細詳細
        //-----------------------------------------------
        if( !isInstallMode ) {
            Bitmap bg2 = BitmapFactory.decodeResource(r, R.drawable.setting_attribute_favtxt);
            Bitmap title2 = BitmapUtils.scale(bg2, (int) (0.801 * screenWidth), (int) (0.032 * screenWidth));

            ImageView view2 = new ImageView(context);
            view2.setImageBitmap(title2);
            LayoutParams title2Params = new LayoutParams(title2.getWidth(), title2.getHeight());
            // Placed by top margin at the running contentHeight, just below the table, because
            // children of this frame otherwise stack at the top-left.
            title2Params.topMargin = contentHeight;
            title2Params.leftMargin = (int) (25 * scale);
            view2.setLayoutParams(title2Params);
            addView(view2);

            contentHeight += title2.getHeight();
        }
    }

    public void setOnFavoriteChangeFrameCallbackListener(
            FavoriteChangeListener l) {
        listener = l;
    }

    /**
     * The bundle carries FAVORITE_ID (the shop id as an int) and FAVORITE_REGIST (true when
     * switched on).
     */
    public interface FavoriteChangeListener {
        public void onFavoriteChanged(Bundle bundle);
    }

    /**
     * One table row per shop. buildRow fills the row and returns it, and favoriteId keeps the shop
     * id for the switch callback.
     */
    private class FavoriteRow extends TableRow {
        private SeekBar switchBar;
        private float switchWidth;
        private float switchHeight;
        private int favoriteId;
        /**
         * Set in buildRow to 15% of screen width, for example 162 on a 1080-pixel screen; it stays
         * 0 on a row that was never built.
         */
        private int rowHeight ;

        public FavoriteRow(Context context) {
            super(context);
        }

        private  TableRow buildRow(ShopInfo shopInfo, boolean isregistered) {

            setBackgroundResource(R.drawable.favorite_table_bg);

            BitmapUtils.prepare(FavoriteListView.this.context, 60);
            BitmapUtils.prepare(FavoriteListView.this.context, 0);

            //アイテムのＩＤを取得
            favoriteId = shopInfo.getId();

            //-----------------------------------------------
            // タイトル項目
            //-----------------------------------------------
            Context context1 = FavoriteListView.this.context;
            TextView text = new TextView(context1);
            text.setTextColor(Color.rgb( 187, 187, 187) );
            text.setTypeface(null, Typeface.BOLD);
            text.setTextSize((int) (14 * scale));
            text.setGravity(Gravity.CENTER_VERTICAL | Gravity.LEFT );
            text.setMaxLines(2);
            //テキストのセット
            text.setText(shopInfo.getShopName());

            rowHeight = (int) ( screenWidth * 0.15 );
            // The text cell is 63.03% of screen width wide with weight 2, against weight 1 for the
            // switch cell.
            TableRow.LayoutParams lp = new TableRow.LayoutParams( (int) ( screenWidth * 0.6303 ), rowHeight , 2f );
            lp.gravity = Gravity.LEFT;
            lp.leftMargin = ( int ) ( 25 * scale );

            addView(text, lp);

            //-----------------------------------------------
            // スイッチ(シークバー)
            //-----------------------------------------------
            setupSwitch(isregistered);

            // setupSwitch must already have run: the frame below is sized from switchWidth and
            // switchHeight and holds the switchBar it created.
            Context context2 = FavoriteListView.this.context;
            FrameLayout layout = new FrameLayout(context2);
            FrameLayout.LayoutParams lp4 =
                    new FrameLayout.LayoutParams( (int) (switchWidth), (int) (switchHeight) , Gravity.CENTER_HORIZONTAL);
            lp4.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;

            switchBar.setLayoutParams(lp4);

            layout.addView(switchBar);

            lp = new TableRow.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT , 1f);
            lp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            // The negative left margin pulls the switch cell 32 scaled pixels into the space of
            // the text cell.
            lp.leftMargin = (int) -( 32 * scale );
            lp.rightMargin = (int) ( 25 * scale );
            addView(layout, lp);

            return this;
        }
        private void setupSwitch(boolean isregistered) {

            // This bitmap is decoded only to learn the switch size. The bar itself gets the
            // resource drawable directly.
            Bitmap bg = BitmapFactory.decodeResource(resources, R.drawable.setting_switch_bg);

            //Androidの画面サイズに応じて背景のサイズを変更
            if (scale != 1) {
                // Scaled by the activity scale factor; for example, a 100x40 image at scale 1.5
                // becomes 150x60.
                Bitmap background = BitmapUtils.scale(bg, bg.getWidth() * scale, bg.getHeight() * scale);
                bg = background;
            }

            this.switchWidth = bg.getWidth();
            this.switchHeight = bg.getHeight();

            this.switchBar = new SeekBar(context);
            Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.setting_switch_thumb);

            // The thumb is a square 11.5% of screen width, 124 pixels on a 1080-pixel screen.
            bitmap = BitmapUtils.scale(bitmap, (int) (screenWidth * 0.115), (int) (screenWidth * 0.115));
            BitmapDrawable bitmapDrawable = new BitmapDrawable(getResources(), bitmap);

            switchBar.setThumb(bitmapDrawable);
            switchBar.setBackgroundResource(R.drawable.setting_switch_bg);
            switchBar.setProgressDrawable(null);
            //回転バーの大きさを調整
            switchBar.setPadding(5, -4, 5, 0);
            switchBar.setThumbOffset(10);
            // Starting state: full progress with the on background means registered; zero progress
            // with the off background means not registered.
            if (isregistered) {
                switchBar.setProgress(switchBar.getMax());
                switchBar.setBackgroundResource(R.drawable.setting_switch_bg);
            }
            else {
                switchBar.setProgress(0);
                switchBar.setBackgroundResource(R.drawable.setting_switch_bg_off);
            }
            switchBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                // Only the release is acted on, so dragging alone sends nothing to the listener.
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                }

                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                public void onStopTrackingTouch(SeekBar seekBar) {
                    Bundle bundle = new Bundle();
                    // Snaps to the nearer end. With the SeekBar default max of 100, progress 49
                    // goes to 0 (off), and 50 or more goes to 100 (on).
                    if( switchBar.getProgress() < ( switchBar.getMax() / 2.0 ) ) {
                        switchBar.setProgress(0);
                        bundle.putBoolean("FAVORITE_REGIST", false);
                        switchBar.setBackgroundResource(R.drawable.setting_switch_bg_off);
                    }
                    else {
                        switchBar.setProgress(switchBar.getMax());
                        bundle.putBoolean("FAVORITE_REGIST", true);
                        switchBar.setBackgroundResource(R.drawable.setting_switch_bg);
                    }

                    bundle.putInt("FAVORITE_ID",favoriteId);

                    listener.onFavoriteChanged(bundle);
                }
            });
        }
    }
}
