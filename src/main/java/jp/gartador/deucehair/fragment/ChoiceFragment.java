/*
 * Shows a grid of shop image buttons under a title image chosen by the CHOICE_ID argument: 1
 * selects the access title and access click handler, and any other value selects the event title
 * and web-link handler. onCreate turns on the activity's loading indicator. onCreateView inflates
 * the layout once and starts a thread that waits 400 ms and then posts setupContent to the main
 * looper. setupContent decodes and scales the images, fills shopImages and attaches
 * ChoiceGridAdapter. Each button gets a string tag from "1" to "8" by position; on click, the
 * listeners play an animation and then map that tag to a shop id or URL from AppConfig and log it.
 */
package jp.gartador.deucehair.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import java.util.ArrayList;
import java.util.List;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.common.base.LoggingFragment;
import jp.gartador.deucehair.common.method.BitmapUtils;
import jp.gartador.deucehair.data.AppConfig;

/**
 * Implements Runnable so the fragment itself is the body of the delayed-content thread started in
 * onCreateView.
 */
public class ChoiceFragment extends LoggingFragment implements Runnable {

	/**
	 * Kept across onCreateView calls so a returning fragment reuses the same view tree; onDestroy
	 * sets it to null, and the posted main-thread task checks for that null before building
	 * content.
	 */
	RelativeLayout layout;
	Resources resources;
	/**
	 * Host activity, cast once in onCreate; it supplies the shared loading flag, scaleFactor,
	 * screen width and the header and footer bars used here.
	 */
	RootActivityImpl activity;
	/** アクセスする店舗の画像をきりかえるために利用する*/
	private List<Integer> shopImages = new ArrayList<>();
	/** 1ならアクセス、それ以外はイベント */
	int choiceId = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// tag is passed as the first argument to logger.logTagged in both click listeners.
		this.tag = "GridFragment";
		this.activity = (RootActivityImpl)getActivity();
		this.resources = getActivity().getResources();
		// A restore also recreates a back-stack instance that builds no view, so the loading
		// indicator is switched on only on a first creation.
		if(savedInstanceState == null) {
			this.activity.isLoading = true;
			this.activity.setProgressVisible(true);
		}

		// Read on every creation, including a restore.
		this.choiceId = getArguments().getInt("CHOICE_ID");
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Reuse path: the existing tree is detached from its old parent first, because a view that
		// still has a parent cannot be returned for a new container. No second loading thread is
		// started.
		if(this.layout != null) {
			ViewGroup parent = (ViewGroup)this.layout.getParent();
			if(parent != null){
				parent.removeView(this.layout);
			}
			return this.layout;
		}
		// The layout is inflated on a first creation and on a restore alike.
		this.layout = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_choice, null);
		this.layout.setBackgroundColor(Color.rgb(231,231,231));
		// 非同期による画像の描画をはじめる
		new Thread(this).start();
		return this.layout;
	}
	
	@Override
	public void onResume() {
		super.onResume();

		RootActivityImpl activity = this.activity;
		if(activity == null) { return; }

		// The drawer slot and the bar modes below are applied on every resume, so the shared bars
		// match this screen each time it returns to the foreground.
		activity.clearCallPending();
		activity.currentDrawerSlot = 3;

		//フッターview設定
		if(activity.headerBar != null) {
			activity.headerBar.setLeftMode(0);
			activity.headerBar.setLeftClickListener(0);
			activity.headerBar.setRightMode(2);
			activity.headerBar.setRightClickListener(2);
		}


		//ヘッダーview設定
		if(activity.footerBar != null) {
			// Tab 0 is selected first; in access mode (choiceId 1) it is replaced by tab 2, so
			// every other choice id leaves tab 0 selected.
			activity.footerBar.selectTab(0);
			if(this.choiceId == 1) {
				//タイトルバーの表示
				activity.footerBar.selectTab(2);
			}
			activity.setMainVisible(true);
		}

	}

	/** 描画に用いるUIオブジェクトの解放を行う */
	@Override
	public void onDestroy() {
		// Removing the children releases the grid and its bitmaps. Setting layout to null also
		// makes a still-pending posted task skip setupContent.
		if(this.layout != null) {
			this.layout.removeAllViews();
			this.layout = null;
		}
		super.onDestroy();
	}
	
	@Override
	public void run() {
		try {
			// Sleeps 400 ms off the main thread. If the sleep is interrupted, control goes to the
			// catch block, nothing is posted and the loading flag stays set.
			Thread.sleep(400);
			// UIオブジェクトは親スレッドで利用する必要があるので
			// 親に委譲する
			Handler handler = new Handler(Looper.getMainLooper());
			// The posted task runs on the main looper because setupContent and setProgressVisible
			// touch views.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Runs on the main looper because setupContent touches views. If the fragment
					// was destroyed during the delay, layout is null and the content is skipped.
					if(layout != null) {
						setupContent();
					}
					//ローディング解除
					activity.isLoading = false;
					// Cleared whether or not content was built, so the indicator turned on in
					// onCreate goes off once the delayed task runs.
					activity.setProgressVisible(false);
				}	
			});
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void setupContent() {
		ScrollView scrollView = (ScrollView)layout.findViewById(R.id.scrollView1);

		// Density times the app scale factor; for example, density 3.0 with factor 1.0 gives 3.0,
		// so 10.0f * scale is 30 px.
		final float scale = this.resources.getDisplayMetrics().density * this.activity.scaleFactor;
		int topId = 0;
		//ACCESS
		if(this.choiceId  == 1) {
			topId = R.drawable.choose_access_title;
		//EVENT
		}else{
			topId = R.drawable.choose_event_title;
		}
		if(topId == 0) return;
		Bitmap bitmap = BitmapFactory.decodeResource(this.resources, topId);
		// Resized only when scaleFactor differs from 1.0; for example, a 600x200 bitmap with
		// factor 1.5 is requested at 900x300.
		if(this.activity.scaleFactor != 1.0f) {
			bitmap = BitmapUtils.resize(bitmap,
					bitmap.getWidth() * this.activity.scaleFactor,
					bitmap.getHeight() * this.activity.scaleFactor
			);
		}
		ImageView topImageView = (ImageView)this.layout.findViewById(R.id.imageView1);
		topImageView.setImageBitmap(bitmap);
		topImageView.setVisibility(View.VISIBLE);

		//店舗を選択してくださいの文言
		Bitmap textBitmap = BitmapFactory.decodeResource(this.resources, R.drawable.choose_store_txt);
		if(this.activity.scaleFactor != 1.0f) {
			textBitmap = BitmapUtils.resize(textBitmap,
				textBitmap.getWidth()*this.activity.scaleFactor,
				textBitmap.getHeight()*this.activity.scaleFactor
			);
		}
		ImageView textImageView = (ImageView)this.layout.findViewById(R.id.imageView2);
		textImageView.setImageBitmap(textBitmap);

		// gridにadapterセット
		GridView gridView = (GridView)this.layout.findViewById(R.id.gridView1);
		// setBackground exists from API 16; older versions use setBackgroundDrawable instead.
		if(Integer.valueOf(android.os.Build.VERSION.SDK_INT) < 16)
			gridView.setBackgroundDrawable(null);
		else
			gridView.setBackground(null);

		//画像を代入する
		this.shopImages.add(R.drawable.choose_shop_08);
		this.shopImages.add(R.drawable.choose_shop_07);
		this.shopImages.add(R.drawable.choose_shop_02);
		this.shopImages.add(R.drawable.choose_shop_03);
		this.shopImages.add(R.drawable.choose_shop_04);
		this.shopImages.add(R.drawable.choose_shop_05);
		this.shopImages.add(R.drawable.choose_shop_06);
		this.shopImages.add(R.drawable.choose_shop_01);

		// List order fixes each grid position: position 0 shows choose_shop_08 and gets tag "1",
		// and position 7 shows choose_shop_01 and gets tag "8".
		gridView.setAdapter(new ChoiceGridAdapter(this.getActivity(), R.layout.grid_layout, this.shopImages));

		// gridのheight調整
		int margB = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, this.resources.getDisplayMetrics());
		// Height for four rows, where each row is the button height (0.45 × width × 0.76) plus 10
		// * scale, with 150 * scaleFactor added at the end. For example, width 1080, scale 3 and
		// factor 1 give (369.36 + 30) → 399 per row, × 4 = 1596, + 150 = 1746 px.
		int ch = (int)((double)this.activity.getScreenWidth() * 0.45
				* 0.76 + 10.0f * scale) * 4 + (int)(150*activity.scaleFactor);
		LinearLayout.LayoutParams frameLP = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				ch,
				1.0f);
		// 50 dp converted to pixels; at density 3.0 this is 150 px.
		frameLP.bottomMargin = margB;
		gridView.setLayoutParams(frameLP);

		// Posted so the scroll to the top runs after the layout pass that applies the new grid
		// height.
		scrollView.post(new Runnable() {
			@Override
			public void run() {
				scrollView.fullScroll(ScrollView.FOCUS_UP);
			}
		});

	}

	/**
	 * View holder stored as each grid cell's tag, so a recycled cell reaches its button without
	 * another lookup.
	 */
	class GridItemHolder{
		/** アクセスボタン画像 */
		ImageButton button;
		FrameLayout detailFrame;
	}
	
	/**
	 * Reads the outer shopImages list directly. getItem and getItemId return fixed values because
	 * clicks are handled by the button listeners, not by the grid.
	 */
	class ChoiceGridAdapter extends BaseAdapter{

		private LayoutInflater inflater;
		public ChoiceGridAdapter(Context context, int resource, List<Integer> items) {
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		@Override
		public int getCount() {
			// The item count follows shopImages, so it stays at zero until setupContent fills the
			// list.
			return shopImages.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			try {
				// Returns the cell for this position, either reusing a recycled cell or building a
				// new one.
				int currentId = shopImages.get(position);
				
				GridItemHolder holder = null;
				// A recycled view gets this position's image and side margin, as well as its tag.
				if(convertView != null){
					holder = (GridItemHolder)convertView.getTag();
					holder.button.setBackgroundResource(currentId);
					final float scale = resources.getDisplayMetrics().density * activity.scaleFactor;
					FrameLayout.LayoutParams buttonLP = (FrameLayout.LayoutParams)holder.button.getLayoutParams();
					// Even positions get a left margin of 5 * scale and odd positions a right
					// margin (15 px at scale 3). The opposite margin is reset to 0 because the
					// recycled cell may have sat on the other side.
					buttonLP.leftMargin = (position%2 == 0) ? (int)(5.0f * scale) : 0;
					buttonLP.rightMargin = (position%2 == 0) ? 0 : (int)(5.0f * scale);
					holder.button.setLayoutParams(buttonLP);
				}else {

					final float scale = resources.getDisplayMetrics().density * activity.scaleFactor;
					// A new cell is inflated from timeline_layout, and its ImageButton is created
					// in code and added to the root, which is cast to ViewGroup.
					convertView = inflater.inflate(R.layout.timeline_layout, null);
					holder = new GridItemHolder();
					holder.detailFrame = (FrameLayout)convertView.findViewById(R.id.timeline_detail_frame);
						
						holder.button = new ImageButton(getActivity());
						//アクセス画像
						if(choiceId == 1) {
							// The listener is chosen once, when the cell is created. Recycled
							// cells keep it, which matches because choiceId does not change after
							// onCreate.
							holder.button.setOnClickListener(accessListener);
							//公式サイト画像
						}else{
							holder.button.setOnClickListener(webLinkListener);
						}
						if(Integer.valueOf(android.os.Build.VERSION.SDK_INT) < 16)
							holder.button.setBackgroundDrawable(null);
						else
							holder.button.setBackground(null);
						holder.button.setBackgroundResource(currentId);

						//ボタン画像をセット
						holder.button.setScaleType(ImageView.ScaleType.FIT_XY);

						//画像サイズ設定
						FrameLayout.LayoutParams buttonLP = new FrameLayout.LayoutParams(
								(int)((double)activity.getScreenWidth()*0.45),
								(int)((double)activity.getScreenWidth()*0.45*0.76)
						);
						// The button is 0.45 of the screen width wide and 0.76 of that tall; for a
						// 1080-wide screen that is 486x369 px, centred with 10 * scale above and
						// below.
						buttonLP.gravity = Gravity.CENTER;
						buttonLP.topMargin = buttonLP.bottomMargin = (int)(10.0f * scale);

						//0番は左側に配置される画像
						if(position%2 ==0){
							buttonLP.leftMargin = (int)(5.0f * scale);
						}else{
							//1番は右側に配置される画像
							buttonLP.rightMargin = (int)(5.0f * scale);
						}
						holder.button.setLayoutParams(buttonLP);
						((ViewGroup)convertView).addView(holder.button);
						
						convertView.setTag(holder);
				}
				
				// Sets the tag string to position + 1, the key both click listeners switch on.
				// This runs for new and recycled cells alike.
				switch(position) {
				case 0:
					holder.button.setTag("1");
					break;
				case 1:
					holder.button.setTag("2");
					break;
				case 2:
					holder.button.setTag("3");
					break;
				case 3:
					holder.button.setTag("4");
					break;
				case 4:
					holder.button.setTag("5");
					break;
				case 5:
					holder.button.setTag("6");
					break;
				case 6:
					holder.button.setTag("7");
					break;
				case 7:
					holder.button.setTag("8");
					break;
				}
			} catch(Exception e) {
				// When an exception is printed here, convertView is returned as it stands.
				e.printStackTrace();
			}
			
			return convertView;
		}
	}

	/**
	 * アクセス
	 */
	private View.OnClickListener accessListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The logging is deferred to onAnimationEnd, so the button animation plays out before
			// the event is recorded.
			Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.top_btn_anim);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					Bundle param = new Bundle();
					int shopId = -1;
					// Each tag maps to a shop-id getter and an ACCESS_IMG number. The number
					// equals the suffix of the drawable shown at that position; for example, tag
					// "1" at position 0 shows choose_shop_08 and sends 8.
					if(view.getTag().equals("1")) {
						shopId = AppConfig.getInstance().getNagoyaKitaShopId();
						param.putInt("ACCESS_IMG", 8);
					} else if(view.getTag().equals("2")) {
						shopId = AppConfig.getInstance().getMusashimurayamaShopId();
						param.putInt("ACCESS_IMG", 7);
					}else if(view.getTag().equals("3")) {
						shopId = AppConfig.getInstance().getEbinaShopId();
						param.putInt("ACCESS_IMG", 2);
					}else if(view.getTag().equals("4")) {
						shopId = AppConfig.getInstance().getInzaiShopId();
						param.putInt("ACCESS_IMG", 3);
					}else if(view.getTag().equals("5")) {
						shopId = AppConfig.getInstance().getInageShopId();
						param.putInt("ACCESS_IMG", 4);
					}else if(view.getTag().equals("6")) {
						shopId = AppConfig.getInstance().getFukuokaShopId();
						param.putInt("ACCESS_IMG", 5);
					}else if(view.getTag().equals("7")) {
						shopId = AppConfig.getInstance().getChikushinoShopId();
						param.putInt("ACCESS_IMG", 6);
					}else if(view.getTag().equals("8")) {
						shopId = AppConfig.getInstance().getSapporoShopId();
						param.putInt("ACCESS_IMG", 1);
					}

					// shopId stays -1 when the tag matches none of "1" to "8", and then nothing is
					// logged; a negative id from AppConfig is skipped the same way.
					if(shopId < 0) return;
					param.putInt("INFO_ID", shopId);
					logger.logTagged(tag, "move_access_branch", param);
				}
				@Override
				public void onAnimationRepeat(Animation animation) {}
			});
			view.startAnimation(anim);
		}
	};
	/**
	 * 公式サイトへ移動
	 */
	private View.OnClickListener webLinkListener = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			Animation anim = AnimationUtils.loadAnimation(getActivity(), R.anim.top_btn_anim);
			anim.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					String url = null;
					// Same tag mapping as the access listener, but each tag selects a URL getter
					// instead.
					if(view.getTag().equals("1")) {
						url = AppConfig.getInstance().getNagoyaKitaUrl();
					} else if(view.getTag().equals("2")) {
						url = AppConfig.getInstance().getMusashimurayamaUrl();
					} else if(view.getTag().equals("3")) {
						url = AppConfig.getInstance().getEbinaUrl();
					} else if(view.getTag().equals("4")) {
						url = AppConfig.getInstance().getInzaiUrl();
					} else if(view.getTag().equals("5")) {
						url = AppConfig.getInstance().getInageUrl();
					} else if(view.getTag().equals("6")) {
						url = AppConfig.getInstance().getFukuokaUrl();
					} else if(view.getTag().equals("7")) {
						url = AppConfig.getInstance().getChikushinoUrl();
					} else if(view.getTag().equals("8")) {
						url = AppConfig.getInstance().getSapporoUrl();
					}



					// A null URL (unknown tag) and an empty URL from AppConfig both end here. Only
					// a non-empty URL is logged, with ACCESS fixed to "1".
					if(url == null || url.length() == 0) return;
					Bundle param = new Bundle();
					param.putString("ACCESS", "1");
					param.putString("MOVE_URL", url);
					logger.logTagged(tag, "move_web", param);
				}
				@Override
				public void onAnimationRepeat(Animation animation) {}
			});
			view.startAnimation(anim);
		}
	};
}
