/*
 * Shows the shop search screen: a heading image, two side-by-side buttons for searching by list or
 * by map, and a logo, all scaled to the screen width. onCreate turns the activity's progress
 * indicator on, and the first onCreateView inflates the layout and starts a worker thread running
 * this fragment's run method. That thread waits briefly and then posts work to the main looper,
 * which adds the views, hides the progress indicator and records a screen-tracking event. The
 * inflated root view is cached across onCreateView calls until onDestroy clears it, and the posted
 * work checks it before touching any views.
 */
package jp.gartador.deucehair.fragment;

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
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.common.base.LoggingFragment;
import jp.gartador.deucehair.common.method.BitmapUtils;

/**
 * Implements Runnable so that the fragment itself is the body of the worker thread started in
 * onCreateView.
 */
public class MainSearchShopFragment extends LoggingFragment implements Runnable{
    RootActivityImpl activity;
    Resources resources;
    RelativeLayout rootView;

	private final int noSelection           = -1;
	private final int noOffset              = -1;

    /**
     * フラグメント生成時に呼び出されるメソッドをオーバーライド
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        this.tag = "MainSearchShopFragment";
        activity = (RootActivityImpl)this.getActivity();
        resources = this.getActivity().getResources();

        activity.setProgressVisible(true);
    }
	
	@Override
	public void onResume() {
        super.onResume();

        if(activity!=null){
        	activity.clearCallPending();

            // Sets the header and footer on every resume: drawer slot 10, left and right header
            // modes 0 and 2, and footer tab 2 with the main area visible.
            activity.currentDrawerSlot = 10;
            if(activity.headerBar!=null){
                activity.headerBar.setLeftMode(0);
                activity.headerBar.setLeftClickListener(0);
                activity.headerBar.setRightMode(2);
                activity.headerBar.setRightClickListener(2);
            }

            if(activity.footerBar!=null) {
                activity.footerBar.selectTab(2);
                activity.setMainVisible(true);
            }
        }
	}

    /**
     * このフラグメントのUIを生成をするメソッドをオーバーライド
     */
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {

        // Reuses the cached view instead of inflating again. It is first detached from its old
        // parent, because Android throws IllegalStateException when a view that still has a parent
        // is added to another container.
        if( null != rootView ) {
            ViewGroup vg = (ViewGroup)rootView.getParent();
            if( null != vg ) vg.removeView( rootView );
            return rootView;
        }

        //----------------------------
        // FragmentのUIを作成
        //----------------------------
        if( null == rootView ) {
            rootView = (RelativeLayout)( getActivity().getLayoutInflater().inflate( R.layout.fragment_main_search_shop, null ) );
            rootView.setBackgroundColor( Color.rgb( 237, 237, 237 ) );

			// The views are built later on the main thread by run, so at this point rootView is
			// still an empty inflated layout.
			Thread t = new Thread(this);
			t.start();
        }
        return rootView;
    }

    /**
     * フラグメント破棄時に呼ばれるメソッドをオーバーライド
     * ここでViewの破棄を明示的に行う
     */
    @Override
    public void onDestroy() {
        // Nulling rootView here is what the posted task checks, so work that arrives after
        // destruction does nothing.
        if( null != rootView ) {
            rootView.removeAllViews();
            rootView = null;
        }

        super.onDestroy();
    }

    public void run(){
    	try {
			// The pause runs on the worker thread, not the UI thread. If it is interrupted, the
			// catch below runs, nothing is posted, and the progress indicator turned on in
			// onCreate stays visible.
			Thread.sleep(400);

			final Handler handler = new Handler(Looper.getMainLooper());
			// UIスレッド のキューに入れることで、その後UIを更新できる。
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The fragment may have been destroyed during the 400 ms wait, and in that
                    // case rootView is null and there is nothing to fill.
                    if( null == rootView ) return;
                    addSearchViews();
                    activity.setProgressVisible(false);

                    // Reports the screen with the ga_setting string as its name.
                    activity.trackScreen(getActivity().getString(R.string.ga_setting));
                }
            });
    	} catch (Exception e) {
    		e.printStackTrace();
    	}
    }

    /**
     * Appends three children to main_search_frame in this order: the heading image, a frame
     * holding both buttons, and the logo.
     */
    private void addSearchViews(){

        ScrollView scroll = (ScrollView)rootView.findViewById(R.id.scrollView1);
        LinearLayout linearLayout = (LinearLayout) scroll.findViewById(R.id.main_search_frame);

        //各ビットマップデータ準備
        Bitmap bitmapText                      = BitmapFactory.decodeResource(this.resources,
                R.drawable.multi_search_text);
        Bitmap bitmapListBtn                        = BitmapFactory.decodeResource(this.resources, R.drawable.multi_searchbtn_list);
        Bitmap bitmapMapBtn                       = BitmapFactory.decodeResource(this.resources, R.drawable.multi_searchbtn_map);
        Bitmap bitmapSearchLogo                       = BitmapFactory.decodeResource(this.resources, R.drawable.multi_search_logo);


        //各ビットマップをリサイズ
        float scale = activity.getScreenWidth() / (float) bitmapText.getWidth();
        // Every bitmap is scaled by the same factor, which makes the heading image exactly as wide
        // as the screen and keeps the others in proportion. For example, a 1080 px screen and a
        // 720 px heading give a scale of 1.5, so a 300 px button becomes 450 px. A scale of
        // exactly 1 skips the resizing.
        if(scale != 1.0f){
        	bitmapText = BitmapUtils.resize(bitmapText,bitmapText.getWidth() * scale ,bitmapText.getHeight() * scale);
        	bitmapListBtn = BitmapUtils.resize(bitmapListBtn,bitmapListBtn.getWidth() * scale ,bitmapListBtn.getHeight() * scale);
        	bitmapMapBtn = BitmapUtils.resize(bitmapMapBtn,bitmapMapBtn.getWidth() * scale ,bitmapMapBtn.getHeight() * scale);
        	bitmapSearchLogo = BitmapUtils.resize(bitmapSearchLogo,bitmapSearchLogo.getWidth() * scale ,bitmapSearchLogo.getHeight() * scale);

        }

        //「店舗を探そう」写真
        ImageView iv;
        iv = new ImageView(this.getActivity());
        iv.setImageBitmap(bitmapText);
        //表示座標を生成
        FrameLayout.LayoutParams layoutTextFrameParams = new FrameLayout.LayoutParams(
        		FrameLayout.LayoutParams.WRAP_CONTENT,
        		FrameLayout.LayoutParams.WRAP_CONTENT
        );
        layoutTextFrameParams.gravity = Gravity.TOP;
        //表示座標を設定
        iv.setLayoutParams(layoutTextFrameParams);
        linearLayout.addView(iv);

        //横２つのボタン配置用のフレーム
        FrameLayout frameLayout = new FrameLayout(this.getActivity());
        // The frame is as wide as the screen, so LEFT and RIGHT gravity place the two buttons at
        // opposite edges.
        FrameLayout.LayoutParams layoutContentsFrameParams = new FrameLayout.LayoutParams(
                (int)activity.getScreenWidth(),
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        frameLayout.setLayoutParams(layoutContentsFrameParams);

            //「リストで検索」ボタン
        //表示写真設定
        iv = new ImageView(this.getActivity());
        iv.setImageBitmap(bitmapListBtn);
        //表示座標を生成
        FrameLayout.LayoutParams layoutLeftFrameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        layoutLeftFrameParams.gravity = Gravity.LEFT;
        //表示座標を設定
        iv.setLayoutParams(layoutLeftFrameParams);

        //ボタンのイベント設定
        iv.setOnClickListener(
                new OnClickListener(){
                    public void onClick(View v) {

                        // Shows the progress indicator and sends a GET_SHOP request through the
                        // activity's network client, with the activity as the third argument and
                        // null for the last two. Nothing here hides the indicator again.
                        activity.setProgressVisible(true);
                        ((RootActivityImpl)activity).networkClient.sendRequest("GET_SHOP", activity, null, null);
                    }
                }
        );
        frameLayout.addView(iv);

            //「マップで検索」ボタン
        //表示写真設定
        iv = new ImageView(this.getActivity());
        iv.setImageBitmap(bitmapMapBtn);
        //表示座標を生成
        FrameLayout.LayoutParams layoutRightFrameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        layoutRightFrameParams.gravity = Gravity.RIGHT;
        //表示座標を設定
        iv.setLayoutParams(layoutRightFrameParams);

        iv.setOnClickListener(
                new OnClickListener(){
                    public void onClick(View v) {

                        // The map button only builds this bundle, with both flags false and the
                        // search type search_map, and hands it to logger.logTagged under the
                        // move_search_map event with this fragment's tag.
                        Bundle cBundle = new Bundle();
                        cBundle.putBoolean("memberToShop", false);
                        cBundle.putBoolean("CategoryToShop", false);
                        cBundle.putString("TYPE_SEARCH", "search_map");
                        logger.logTagged(MainSearchShopFragment.this.tag, "move_search_map", cBundle);
                    }
                }
        );
        frameLayout.addView(iv);

        linearLayout.addView(frameLayout);

        //ロゴ画像
        //表示写真設定
        iv = new ImageView(this.getActivity());
        iv.setImageBitmap(bitmapSearchLogo);
        //表示座標を生成
        FrameLayout.LayoutParams layoutLogoFrameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        layoutLogoFrameParams.gravity = Gravity.TOP;
        //表示座標を設定
        iv.setLayoutParams(layoutLogoFrameParams);
        linearLayout.addView(iv);

    }


}
