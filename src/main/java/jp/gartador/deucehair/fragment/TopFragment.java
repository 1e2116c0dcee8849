/*
 * Builds the home screen fragment: a banner ViewPager of the configured top images with a page
 * indicator over its lower edge, and five menu buttons whose backgrounds, icons, text and
 * positions come from the activity's theme. onCreateView inflates the layout once and caches it in
 * layoutRoot. A worker thread then posts setupViews to the main looper, which builds the pager,
 * then the indicator, then the buttons, then wires clicks and applies styles. When sliding is on
 * and there are at least two images, a chain of delayed runnables on one Handler advances the
 * pager. That chain shares currentPage, pageCount and the AutoScroller's duration with the touch
 * listener and with onPause/onResume, which stop and restart it. Button clicks play a shared
 * animation and, when it ends, log a tagged navigation event.
 */
package jp.gartador.deucehair.fragment;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.viewpager.widget.ViewPager;

import java.lang.reflect.Field;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.common.base.LoggingFragment;
import jp.gartador.deucehair.common.method.AutoScroller;
import jp.gartador.deucehair.common.method.BannerPagerAdapter;
import jp.gartador.deucehair.common.method.BitmapUtils;
import jp.gartador.deucehair.common.method.PageControl;
import jp.gartador.deucehair.data.AppConfig;
import jp.gartador.deucehair.data.AppConfig2;
import jp.gartador.deucehair.data.style.ButtonStyle;
import jp.gartador.deucehair.data.style.ButtonWidth;

/**
 * Implements Runnable so onCreateView can start this fragment on a worker thread (see run), and
 * PageControl.PageControlListener so taps on the indicator reach selectPage.
 */
public class TopFragment extends LoggingFragment implements Runnable,PageControl.PageControlListener{

	/**
	 * Owning activity, cast once in onCreate. Its theme, appSettings and layout ratios drive every
	 * setup method, so none of them can run before onCreate.
	 */
	RootActivityImpl rootActivity;

	/**
	 * Cached in onCreate and used to decode the tile background and to load the five button icons.
	 */
	Resources resources;
	/**
	 * Loaded once in onCreateView and shared by all five buttons. Each click replaces its
	 * listener, so only the most recently clicked button's end action runs.
	 */
	Animation topButtonAnim;
	/**
	 * Number of adapter pages in the slide loop: pageCount plus one for the trailing copy of the
	 * first image. Each tick recomputes it.
	 */
	int pageLoopCount;
	/**
	 * Index the next auto-scroll tick moves to. A value of 0 also makes startAutoScroll use the
	 * short 550 ms delay instead of the configured slide time.
	 */
	int currentPage;
	/**
	 * Delay in milliseconds before the next tick. startAutoScroll sets it to 550 when currentPage
	 * is 0 and to AppConfig's slide time otherwise.
	 */
	int scrollDelay;
	/**
	 * Number of configured top images, not counting the trailing copy added for looping.
	 */
	int pageCount;
	/**
	 * Most recently scheduled tick; each startAutoScroll call replaces it with a new runnable.
	 */
	Runnable autoScrollTask;
	/**
	 * Installed into the ViewPager by reflection so the tick code can pick the animation length of
	 * each page change (0, 100 or 500 ms).
	 */
	AutoScroller autoScroller;
	private PageControl pageControl;
	private Button stampButton;
	private Button historyButton;
	private Button newsButton;
	private Button webButton;
	private Button introduceButton;
	RelativeLayout layoutRoot;
	private BannerPagerAdapter pagerAdapter;
	private ViewPager viewPager = null;
	/**
	 * Set on the first tick and never cleared here. A drag before the first tick therefore neither
	 * stops the chain nor sets userTouching.
	 */
	boolean autoScrollActive = false;
	/**
	 * True from a drag that stopped auto-scroll until the ACTION_UP that restarts it. This lets a
	 * plain tap pass without starting a second chain.
	 */
	boolean userTouching = false;
	boolean wrapToStart = false;
	/**
	 * Bound to the looper of the thread that constructs the fragment. Every auto-scroll tick is
	 * posted here, which is why stopAutoScroll can cancel the chain by clearing this handler.
	 */
	final Handler handler = new Handler();

	/**
	 * Order matters: setupMenuButtons creates the Button fields that setupClickListeners and
	 * applyButtonStyles dereference. The page control is added to top_frame before any button.
	 * Runs on the main looper, posted from run().
	 */
	private void setupViews() {
		setupViewPager();
		setupPageControl();
		setupMenuButtons();
		setupClickListeners();
		applyButtonStyles();
	}

	/**
	 * Sizes the pager, fills the adapter with image ids from appSettings and chooses auto-sliding
	 * or manual paging. An exception in the adapter stage is printed and skips the rest, including
	 * making the pager visible.
	 */
	private void setupViewPager() {
		View rootLayout = layoutRoot;
		// Converts design units to pixels. For example, a ratio of 1.0 and a scale factor of 1.5
		// give 1.5, so the banner is 540 × 1.5 = 810 px tall.
		float density = rootActivity.getLayoutRatio() * rootActivity.scaleFactor;
		ScrollView scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
		FrameLayout scrollContent = (FrameLayout) scrollView.findViewById(R.id.top_frame);
		viewPager = (ViewPager) scrollContent.findViewById(R.id.viewPager);
		// ViewPager keeps its scroller in the private field mScroller. Swapping in AutoScroller
		// lets the scroll duration be set per change. If the field cannot be found or set, the
		// exceptions are ignored.
		try {
			Interpolator sInterpolator = new AccelerateInterpolator();
			Field scroller = ViewPager.class.getDeclaredField("mScroller");
			scroller.setAccessible(true);
			autoScroller = new AutoScroller(viewPager.getContext(), sInterpolator);
			scroller.set(viewPager, autoScroller);
		} catch (NoSuchFieldException e) {
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		}
		// The banner is 540 design units tall. The indicator sits at 480 and the menu area at 510,
		// so both overlap the bottom of the banner.
		FrameLayout.LayoutParams viewPagerParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int)(540 * density));
		viewPager.setLayoutParams(viewPagerParams);
		pageCount = rootActivity.appSettings.getTopImages().size();
		try {
			pagerAdapter = new BannerPagerAdapter(getActivity());
			for (int i = 0; i < pageCount; i++) {
				AppConfig2.TopImage topImage = (AppConfig2.TopImage) rootActivity.appSettings.getTopImages().get(i);
				pagerAdapter.addImage(topImage.getImageId());
			}
			// Auto-slide needs sliding enabled in AppConfig and at least two images. Otherwise the
			// pager only moves by swipe and the indicator follows through pageChangeListener.
			if(AppConfig.getInstance().isSlideOn() && pageCount>1){
				// With three or more images, a copy of the first image is appended at index
				// pageCount. The forward slide from the last real page then lands on a frame
				// identical to page 0, and the tick can jump to 0 with zero duration unnoticed.
				// With exactly two images no copy is added and the tick alternates 0 and 1.
				if(pageCount>2) {
					// ダミー画像を追加
					AppConfig2.TopImage topImage = (AppConfig2.TopImage) rootActivity.appSettings.getTopImages().get(0);
					pagerAdapter.addImage(topImage.getImageId());
				}
				viewPager.setAdapter(pagerAdapter);
				// Started only after setAdapter, because each tick calls setCurrentItem on this
				// pager.
				startAutoScroll(viewPager);
				viewPager.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// A drag during auto-scroll cancels the pending tick so the chain does not
						// fight the user's finger.
						if (event.getActionMasked() == MotionEvent.ACTION_MOVE && autoScrollActive) {
							userTouching = true;
							stopAutoScroll();
						} else {
							// Restarts only after a drag that stopped the chain. The duration is
							// set to 100 ms before the pager itself sees this ACTION_UP, and the
							// next tick resets it to 500 or 0.
							if(event.getAction() == MotionEvent.ACTION_UP && userTouching) {
								userTouching = false;
								autoScroller.setScrollDuration(100);
								// Releasing on the last real page (index pageCount - 1) or on the
								// copy restarts the loop at 0. currentPage 0 also makes the
								// restart use the 550 ms delay.
								if(viewPager.getCurrentItem() >= pageCount - 1) {
									wrapToStart = true;
									scrollDelay = 100;
									currentPage = 0;
								}
								startAutoScroll(viewPager);
							}
						}
						// Returning false leaves the event unconsumed, so the ViewPager still
						// performs the swipe.
						return false;
					}
				});
			}
			else {
				// Manual mode: the pager only pages by swipe, and the listener keeps the indicator
				// in step.
				viewPager.setAdapter(pagerAdapter);
				viewPager.setOnPageChangeListener(pageChangeListener);
			}
			viewPager.setVisibility(View.VISIBLE);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// ページ遷移したときのイベントを受け取るリスナーを登録する
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
			// position： 現在表示しているページ位置
			// positionOffset：ページの現在の表示割合（1ページあたり窓枠いくつ分かの割合）
			// positionOffsetPixels：ページのピクセル数
		}
		@Override
		public void onPageSelected(int position) {
			// Maps the pager's current index onto the indicator dot with the same index.
			pageControl.setSelectedControl(viewPager.getCurrentItem());
		}
		@Override
		public void onPageScrollStateChanged(int state) {
			// スクロールが停止したらページ送り制御をパネル連動する
			if(state == 0) {
				// State 0 is the idle state. Once a scroll settles, the indicator is synced again
				// to the item the pager stopped on.
				pageControl.setSelectedControl(viewPager.getCurrentItem());
			}
		}
	};

	/**
	 * Adds one indicator dot per configured image, with no dot for the trailing copy. A theme
	 * colour of 0 keeps PageControl's own colour.
	 */
	private void setupPageControl() {
		View rootView = layoutRoot;
		float scale = rootActivity.getLayoutRatio() * rootActivity.scaleFactor;
		ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
		FrameLayout scrollContent = (FrameLayout) scrollView.findViewById(R.id.top_frame);
		// applyButtonStyles runs later in setupViews and clears top_frame's background again.
		scrollContent.setBackgroundColor(0xffffffff);
		pageControl = new PageControl(getActivity());
		pageControl.setOnPageControlListener(this);
		if(rootActivity.theme.pageControlSelectedColor != 0) {
			pageControl.setPageControlSelectedColor(rootActivity.theme.pageControlSelectedColor);
		}
		if(rootActivity.theme.pageControlColor != 0) {
			pageControl.setPageControlColor(rootActivity.theme.pageControlColor);
		}
		int controlCount = rootActivity.appSettings.getTopImages().size();
		for (int i = 0; i < controlCount; i++) {
			pageControl.addControl();
		}
		FrameLayout.LayoutParams pageControlParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,FrameLayout.LayoutParams.WRAP_CONTENT);
		pageControlParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
		// At 480 design units the indicator sits 60 units above the banner's 540-unit bottom edge,
		// for example 90 px up at a scale of 1.5.
		pageControlParams.topMargin = (int)(480 * scale);
		pageControl.setLayoutParams(pageControlParams);
		// Added after the ViewPager, so the FrameLayout draws it on top of the banner.
		scrollContent.addView(pageControl);
	}

	/**
	 * Creates the five buttons and decides their parent. applyButtonStyles later positions them
	 * relative to whichever parent is chosen here.
	 */
	private void setupMenuButtons() {
		float scale = rootActivity.getLayoutRatio() * rootActivity.scaleFactor;
		RootActivityImpl owner = (RootActivityImpl) getActivity();
		ScrollView scrollView = (ScrollView) layoutRoot.findViewById(R.id.scrollView1);
		FrameLayout topFrame = (FrameLayout) scrollView.findViewById(R.id.top_frame);
		stampButton = new Button(getActivity());
		historyButton = new Button(getActivity());
		newsButton = new Button(getActivity());
		webButton = new Button(getActivity());
		introduceButton = new Button(getActivity());
		FrameLayout.LayoutParams topFrameParams;
		FrameLayout buttonContainerLayout = new FrameLayout(getActivity());
		// Buttons go straight into top_frame only when the width is not FULL_WIDTH and the style
		// is not CLEAR_COLOR. In that case applyButtonStyles gives them absolute top margins from
		// 510 design units.
		if(rootActivity.theme.buttonWidth != ButtonWidth.FULL_WIDTH &&
				rootActivity.theme.buttonStyle != ButtonStyle.CLEAR_COLOR
				){
			topFrame.addView(stampButton);
			topFrame.addView(historyButton);
			topFrame.addView(newsButton);
			topFrame.addView(webButton);
			topFrame.addView(introduceButton);
		}else{
			// FULL_WIDTH or CLEAR_COLOR: the buttons share one container, so applyButtonStyles can
			// align them to its top and bottom edges with gravity alone.
			buttonContainerLayout.addView(stampButton);
			buttonContainerLayout.addView(historyButton);
			buttonContainerLayout.addView(newsButton);
			buttonContainerLayout.addView(webButton);
			buttonContainerLayout.addView(introduceButton);

			// A theme value of 0 means no container background is set.
			if( rootActivity.theme.buttonAreaBackground!=0 ) {
				buttonContainerLayout.setBackgroundResource(rootActivity.theme.buttonAreaBackground);
			}
			float pixels2;
			pixels2 = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, getActivity().getResources().getDisplayMetrics());
			// The value that takes effect is 48 dp, or 58 dp for CLEAR_COLOR. It becomes the
			// container's bottom margin, space below the buttons inside the scroll content.
			pixels2 = BitmapUtils.dpToPx(getActivity(), 48);
			if(rootActivity.theme.buttonStyle == ButtonStyle.CLEAR_COLOR) {
				pixels2 = BitmapUtils.dpToPx(getActivity(), 58);
			}
			// The container spans the screen width and is buttonAreaHeightRate times that width
			// tall. For example, 1080 px at a rate of 0.6 gives 1080 × 648, placed 510 design
			// units down.
			topFrameParams = new FrameLayout.LayoutParams(
					(int)owner.getScreenWidth(),
					(int)(owner.getScreenWidth() * rootActivity.theme.buttonAreaHeightRate)
			);
			topFrameParams.gravity = Gravity.TOP;
			topFrameParams.topMargin = (int)(510 * scale);
			topFrameParams.bottomMargin = (int)pixels2;
			buttonContainerLayout.setLayoutParams(topFrameParams);
			topFrame.addView(buttonContainerLayout);
		}
	}

	/**
	 * Applies the screen background, then each button's background by style, then icons, text and
	 * padding, and finally sizes and positions the buttons for the parent chosen in
	 * setupMenuButtons.
	 */
	private void applyButtonStyles() {
		float scale = rootActivity.getLayoutRatio() * rootActivity.scaleFactor;
		RootActivityImpl owner = (RootActivityImpl) getActivity();
		ScrollView scrollView2 = (ScrollView) layoutRoot.findViewById(R.id.scrollView1);
		FrameLayout frameLayout2 = (FrameLayout) scrollView2.findViewById(R.id.top_frame);
		// setBackground exists only from API 16, so older devices use the older
		// setBackgroundDrawable. Clearing both backgrounds lets layoutRoot's background show
		// through.
		if(Integer.valueOf(Build.VERSION.SDK_INT) < 16) {
			scrollView2.setBackgroundDrawable(null);
			frameLayout2.setBackgroundDrawable(null);
		} else {
			scrollView2.setBackground(null);
			frameLayout2.setBackground(null);
		}
		// 背景色
		if(rootActivity.theme.backgroundColor != 0) {
			// Screen background priority: a solid colour, then a stretched image resource, then a
			// tiled image. A theme value of 0 means unset, so the first non-zero one wins.
			RelativeLayout relativeLayout4;
			relativeLayout4 = layoutRoot;
			relativeLayout4.setBackgroundColor(
					rootActivity.theme.backgroundColor
			);
		}else if(rootActivity.theme.backgroundImage != 0) {
			layoutRoot.setBackgroundResource(
					rootActivity.theme.backgroundImage
			);
		} else if (rootActivity.theme.backgroundTileImage != 0) {
			// 背景リピート
			Bitmap bmBack22 = BitmapFactory.decodeResource(this.resources,
					rootActivity.theme.backgroundTileImage
			);
			// The decoded bitmap is wrapped and set to REPEAT on both axes, so it tiles across
			// layoutRoot instead of stretching.
			Drawable drawBack22 = new BitmapDrawable(resources, bmBack22);
			drawBack22.mutate();
			((BitmapDrawable)drawBack22).setTileModeXY(Shader.TileMode.REPEAT,
					Shader.TileMode.REPEAT);
			if(Integer.valueOf(Build.VERSION.SDK_INT) < 16) {
				layoutRoot.setBackgroundDrawable(drawBack22);
			} else {
				layoutRoot.setBackground(drawBack22);
			}
		}
		// Picks each button's background from the theme's style. Every branch treats the five
		// buttons alike except USE_IMG_BORDER, which also sets a border resource on the stamp
		// button.
		switch(rootActivity.theme.buttonStyle){
			// A colour of 0 is fully transparent ARGB. Both API branches do the same thing.
			case CLEAR_COLOR:
				if(Integer.valueOf(Build.VERSION.SDK_INT) < 16) {
					stampButton.setBackgroundColor(0);
					historyButton.setBackgroundColor(0);
					newsButton.setBackgroundColor(0);
					webButton.setBackgroundColor(0);
					introduceButton.setBackgroundColor(0);
				} else {
					stampButton.setBackgroundColor(0);
					historyButton.setBackgroundColor(0);
					newsButton.setBackgroundColor(0);
					webButton.setBackgroundColor(0);
					introduceButton.setBackgroundColor(0);
				}
				break;
			// FULL_WIDTH buttons get no background at all, and the break skips the colour and
			// corner handling below.
			case USE_COLOR_NO_BORDER:
				if(rootActivity.theme.buttonWidth == ButtonWidth.FULL_WIDTH){
					// 全幅ボタンの場合は艶消し
					if(Integer.valueOf(Build.VERSION.SDK_INT) < 16) {
						stampButton.setBackgroundDrawable(null);
						historyButton.setBackgroundDrawable(null);
						newsButton.setBackgroundDrawable(null);
						webButton.setBackgroundDrawable(null);
						introduceButton.setBackgroundDrawable(null);
					} else {
						stampButton.setBackground(null);
						historyButton.setBackground(null);
						newsButton.setBackground(null);
						webButton.setBackground(null);
						introduceButton.setBackground(null);
					}
					break;
				}
				// With no corner radius, a flat colour fill is enough.
				if(rootActivity.theme.buttonCornerRadius == 0 ) {
					// 角丸なしの場合は単色背景
					stampButton.setBackgroundColor(rootActivity.theme.stampButtonColor);
					historyButton.setBackgroundColor(rootActivity.theme.historyButtonColor);
					newsButton.setBackgroundColor(rootActivity.theme.newsButtonColor);
					webButton.setBackgroundColor(rootActivity.theme.webButtonColor);
					introduceButton.setBackgroundColor(rootActivity.theme.introduceButtonColor);
					break;
				}
				// The radius is truncated to whole pixels and used for all four corners, each
				// given as an x,y pair, so 8.7 becomes 8.
				float radius0 = rootActivity.theme.buttonCornerRadius;
				int radius0int = (int) radius0;
				float outerRadii[] = new float[] {
						radius0int, radius0int,
						radius0int, radius0int,
						radius0int, radius0int,
						radius0int, radius0int
				};
				float[] innerRadii = {1, 1, 0, 0, 1, 1, 0, 0};
				ShapeDrawable sDrawable0;
				// Each button gets its own ShapeDrawable because the fill colour lives on each
				// drawable's Paint.
				sDrawable0 = new ShapeDrawable(new RoundRectShape(outerRadii, null, innerRadii));
				sDrawable0.getPaint().setColor(rootActivity.theme.stampButtonColor);
				if(Integer.valueOf(Build.VERSION.SDK_INT) < 16){
					stampButton.setBackgroundDrawable(sDrawable0);
				}else{
					stampButton.setBackground(sDrawable0);
				}
				ShapeDrawable sDrawable1 = new ShapeDrawable(new RoundRectShape(outerRadii, null, innerRadii));
				sDrawable1.getPaint().setColor(rootActivity.theme.historyButtonColor);
				if(Integer.valueOf(Build.VERSION.SDK_INT) < 16){
					historyButton.setBackgroundDrawable(sDrawable1);
				}else{
					historyButton.setBackground(sDrawable1);
				}
				ShapeDrawable sDrawable2 = new ShapeDrawable(new RoundRectShape(outerRadii, null, innerRadii));
				sDrawable2.getPaint().setColor(rootActivity.theme.newsButtonColor);
				if(Integer.valueOf(Build.VERSION.SDK_INT) < 16){
					newsButton.setBackgroundDrawable(sDrawable2);
				}else{
					newsButton.setBackground(sDrawable2);
				}
				ShapeDrawable sDrawable3;
				sDrawable3 = new ShapeDrawable(new RoundRectShape(outerRadii, null, innerRadii));
				sDrawable3.getPaint().setColor(rootActivity.theme.webButtonColor);
				if(Integer.valueOf(Build.VERSION.SDK_INT) < 16){
					webButton.setBackgroundDrawable(sDrawable3);
				}else{
					webButton.setBackground(sDrawable3);
				}
				ShapeDrawable sDrawable4;
				sDrawable4 = new ShapeDrawable(new RoundRectShape(outerRadii, null, innerRadii));
				sDrawable4.getPaint().setColor(rootActivity.theme.introduceButtonColor);
				if(Integer.valueOf(Build.VERSION.SDK_INT) < 16){
					introduceButton.setBackgroundDrawable(sDrawable4);
				}else{
					introduceButton.setBackground(sDrawable4);
				}
				break;
			// Without a corner radius this style is the same flat fill as USE_COLOR_NO_BORDER.
			case USE_COLOR_NO_SHADOW:
				if(rootActivity.theme.buttonCornerRadius == 0 ) {
					// 角丸なしの場合は単色背景
					stampButton.setBackgroundColor(rootActivity.theme.stampButtonColor);
					historyButton.setBackgroundColor(rootActivity.theme.historyButtonColor);
					newsButton.setBackgroundColor(rootActivity.theme.newsButtonColor);
					webButton.setBackgroundColor(rootActivity.theme.webButtonColor);
					introduceButton.setBackgroundColor(rootActivity.theme.introduceButtonColor);
					break;
				}
				float radius1 = rootActivity.theme.buttonCornerRadius;
				int radius1int = (int) radius1;
				int stroke1px = (int) rootActivity.theme.buttonBorderWidth;
				float outerRadii1[] = new float[] {
						radius1int, radius1int,
						radius1int, radius1int,
						radius1int, radius1int,
						radius1int, radius1int
				};
				// Insetting the inner rectangle by the border width on every side makes the shape
				// a ring. A border width of 2 draws only a 2 px band inside the outer edge.
				RectF inset1 = new RectF(stroke1px, stroke1px, stroke1px, stroke1px);
				float[] innerRadii1= new float[] {
						radius1int, radius1int,
						radius1int, radius1int,
						radius1int, radius1int,
						radius1int, radius1int
				};
				int color1;
				Button button;
				// Index 0 to 4 maps to stamp, history, news, web and introduce. The default case
				// is never reached inside this loop.
				for(int i = 0; i < 5; i++){
					switch(i){
						case 0:
							color1 = rootActivity.theme.stampButtonColor;
							button = stampButton;
							break;
						case 1:
							color1 = rootActivity.theme.historyButtonColor;
							button = historyButton;
							break;
						case 2:
							color1 = rootActivity.theme.newsButtonColor;
							button = newsButton;
							break;
						case 3:
							color1 = rootActivity.theme.webButtonColor;
							button = webButton;
							break;
						case 4:
							color1 = rootActivity.theme.introduceButtonColor;
							button = introduceButton;
							break;
						default:
							color1 = 0;
							button = null;
							break;
					}
					// The fill layer comes first and the border ring second, and LayerDrawable
					// draws layers in array order, so the ring appears on top of the fill.
					ShapeDrawable shapeDrawable1 = new ShapeDrawable(new RoundRectShape(outerRadii1, inset1, innerRadii1));
					shapeDrawable1.getPaint().setColor(rootActivity.theme.buttonBorderColor);
					Drawable[] arBorderDrawableAry2 = new Drawable[ ]{
							new ColorDrawable( color1 ),
							shapeDrawable1
					};
					LayerDrawable borderedDrawable = new LayerDrawable(arBorderDrawableAry2);
					if(Integer.valueOf(Build.VERSION.SDK_INT) < 16){
						button.setBackgroundDrawable(borderedDrawable);
					}else{
						button.setBackground(borderedDrawable);
					}
				}
				break;
			// There is no break, so execution falls into USE_IMG and the image resources are set
			// after the stamp button's border resource.
			case USE_IMG_BORDER:
				// 枠を設定した後、続けて背景画像を設定する
				int borderColor = 0;
				if( rootActivity.theme.buttonBorderColor != 0 ) {
					borderColor = rootActivity.theme.buttonBorderColor;
				}
				stampButton.setBackgroundResource(R.drawable.button_border);
			// Uses the theme's image resource id for each button.
			case USE_IMG:
				stampButton.setBackgroundResource(rootActivity.theme.stampButtonImage);
				historyButton.setBackgroundResource(rootActivity.theme.historyButtonImage);
				newsButton.setBackgroundResource(rootActivity.theme.newsButtonImage);
				webButton.setBackgroundResource(rootActivity.theme.webButtonImage);
				introduceButton.setBackgroundResource(rootActivity.theme.introduceButtonImage);
				break;
			// top_border is used without a radius and button_border with one. The cast below
			// requires both resources to be layer lists that contain a layer with the id
			// button_color.
			case USE_COLOR:
				// 背景色＋枠色
				if(rootActivity.theme.buttonCornerRadius == 0) {
					stampButton.setBackgroundResource(R.drawable.top_border);
				}
				else {
					stampButton.setBackgroundResource(R.drawable.button_border);
				}
				// Only the button_color layer is swapped for the button's own colour. The other
				// layers of the resource, such as the border, are kept.
				LayerDrawable layerDrawable2 = (LayerDrawable)stampButton.getBackground();
				layerDrawable2.setDrawableByLayerId(R.id.button_color, new ColorDrawable(rootActivity.theme.stampButtonColor));
				layerDrawable2.invalidateSelf();

				if(rootActivity.theme.buttonCornerRadius == 0) {
					historyButton.setBackgroundResource(R.drawable.top_border);
				}
				else {
					historyButton.setBackgroundResource(R.drawable.button_border);
				}
				LayerDrawable layerDrawable3 = (LayerDrawable)historyButton.getBackground();
				layerDrawable3.setDrawableByLayerId(R.id.button_color, new ColorDrawable(rootActivity.theme.historyButtonColor));
				layerDrawable3.invalidateSelf();

				if(rootActivity.theme.buttonCornerRadius == 0) {
					newsButton.setBackgroundResource(R.drawable.top_border);
				}
				else {
					newsButton.setBackgroundResource(R.drawable.button_border);
				}
				LayerDrawable layerDrawable4 = (LayerDrawable)newsButton.getBackground();
				layerDrawable4.setDrawableByLayerId(R.id.button_color, new ColorDrawable(rootActivity.theme.newsButtonColor));
				layerDrawable4.invalidateSelf();

				if(rootActivity.theme.buttonCornerRadius == 0) {
					webButton.setBackgroundResource(R.drawable.top_border);
				}
				else {
					webButton.setBackgroundResource(R.drawable.button_border);
				}
				LayerDrawable layerDrawable5 = (LayerDrawable)webButton.getBackground();
				layerDrawable5.setDrawableByLayerId(R.id.button_color, new ColorDrawable(rootActivity.theme.webButtonColor));
				layerDrawable5.invalidateSelf();

				if(rootActivity.theme.buttonCornerRadius == 0) {
					introduceButton.setBackgroundResource(R.drawable.top_border);
				}
				else {
					introduceButton.setBackgroundResource(R.drawable.button_border);
				}
				LayerDrawable layerDrawable6 = (LayerDrawable)introduceButton.getBackground();
				layerDrawable6.setDrawableByLayerId(R.id.button_color, new ColorDrawable(rootActivity.theme.introduceButtonColor));
				layerDrawable6.invalidateSelf();
			// USE_COLOR reaches here by fall-through. The default case adds nothing.
			default:
				break;
		}
		// サイズ調整
		// 画像サイズを取得
		BitmapFactory.Options options0 = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeResource fills only the outWidth and outHeight fields
		// of the options and allocates no bitmap.
		options0.inJustDecodeBounds = true;
		options0.inDensity = getResources().getDisplayMetrics().densityDpi;
		options0.inScaled = true;
		options0.inSampleSize = 1;
		BitmapFactory.decodeResource(
				resources,
				rootActivity.theme.stampIcon,
				options0
		);
		// setTextSize with a plain number uses scaled-pixel units. A scale factor of 1.5 gives 16,
		// since 16.5 is truncated.
		int textSize = (int)(owner.scaleFactor * 11);
		int dstBWidth;	// 表⽰先幅
		// Icon sizes for the top-row buttons. On a 1080 px screen the icon is 252 px wide (from
		// 252.72) and 199 px tall (252 × 0.79 = 199.08).
		dstBWidth = (int)(owner.getScreenWidth() * 0.234);
		int dstBHeight;
		dstBHeight = (int)(dstBWidth * 0.79);
		// 以下、ピクチャ高さ調整値
		int drawableTopMargin = (int)(dstBHeight * (rootActivity.theme.topIconOffsetRate) + dstBHeight * 0.16);
		int drawablePadding = (int)(dstBHeight * (rootActivity.theme.topIconOffsetRate) + dstBHeight * 0.20);
		int tmpPadding = 0;
		int tmpMargin = 0;
		// 以下、ピクチャ幅調整値
		tmpPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, rootActivity.theme.topIconOffsetRate, getActivity().getResources().getDisplayMetrics());
		tmpMargin = (int)(15 * (owner.scaleFactor));
		Drawable titleSelectImage = resources.getDrawable(
				rootActivity.theme.stampIcon
		);
		// The bounds shift the icon down by drawableTopMargin inside its top compound slot.
		// setCompoundDrawables uses these bounds as given, without rescaling.
		titleSelectImage.setBounds(
				0,
				(int)drawableTopMargin,
				(int)(dstBWidth),
				(int)(drawableTopMargin + dstBHeight)
		);
		stampButton.setCompoundDrawables(null, titleSelectImage, null, null);
		stampButton.setCompoundDrawablePadding(drawablePadding);

		stampButton.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		stampButton.setText(rootActivity.theme.stampButtonText);
		stampButton.setTextSize(textSize);
		stampButton.setTextColor(rootActivity.theme.buttonTextColor);
		Button stampButton2 = stampButton;
		int paddingTop = stampButton2.getPaddingTop();
		Button stampButton3 = stampButton;
		int paddingBottom = stampButton3.getPaddingBottom();
		// Top padding drops by half of tmpPadding, using integer division, and bottom padding by
		// tmpMargin. With tmpPadding 3 and a scale factor of 1.5, the top drops by 1 and the
		// bottom by 22.
		stampButton2.setPadding(
				tmpPadding,
				paddingTop - (int)tmpPadding / 2,
				tmpPadding,
				paddingBottom - tmpMargin
		);
		Drawable historyImage = resources.getDrawable(
				rootActivity.theme.historyIcon
		);
		historyImage.setBounds(
				0,
				(int)drawableTopMargin,
				(int)(dstBWidth),
				(int)(drawableTopMargin + dstBHeight)
		);
		historyButton.setCompoundDrawables(null, historyImage, null, null);
		historyButton.setCompoundDrawablePadding(drawablePadding);

		historyButton.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		historyButton.setText(rootActivity.theme.historyButtonText);
		historyButton.setTextSize(textSize);
		historyButton.setTextColor(rootActivity.theme.buttonTextColor);
		Button historyButton2 = historyButton;
		historyButton2.setPadding(
				tmpPadding,
				historyButton2.getPaddingTop() - (int)tmpPadding / 2,
				tmpPadding,
				historyButton.getPaddingBottom() - tmpMargin
		);
		// お知らせボタンイメージのサイズを取得
		BitmapFactory.Options options1 = new BitmapFactory.Options();
		options1.inJustDecodeBounds = true;
		options1.inDensity = getResources().getDisplayMetrics().densityDpi;
		options1.inScaled = true;
		options1.inSampleSize = 1;
		BitmapFactory.decodeResource(
				resources,
				rootActivity.theme.newsIcon,
				options1
		);
		int dstNWidth;	// 表⽰先幅
		// Bottom-row icons are smaller. On 1080 px they are 177 px wide (177.12) and 136 px tall
		// (177 × 0.774 = 136.998).
		dstNWidth = (int)(owner.getScreenWidth() * 0.164);
		int dstNHeight;

		dstNHeight = (int)(dstNWidth * 0.774);

		// 以下、ピクチャ高さ調整値
		drawableTopMargin = (int)(dstNHeight * (rootActivity.theme.bottomIconOffsetRate) + dstNHeight * 0.2);
		drawablePadding = (int)(dstNHeight * (rootActivity.theme.bottomIconOffsetRate) + dstNHeight * 0.25);

		Drawable newsImage = resources.getDrawable(
				rootActivity.theme.newsIcon
		);
		newsImage.setBounds(
				0,
				(int)drawableTopMargin,
				(int)(dstNWidth),
				(int)(drawableTopMargin + dstNHeight)
		);
		newsButton.setCompoundDrawables(null, newsImage, null, null);
		newsButton.setCompoundDrawablePadding(drawablePadding);

		newsButton.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		newsButton.setText(rootActivity.theme.newsButtonText);
		newsButton.setTextSize(textSize);
		newsButton.setTextColor(rootActivity.theme.buttonTextColor);
		Button newsButton2 = newsButton;
		int paddingTop2 = newsButton2.getPaddingTop();
		Button newsButton3 = newsButton;
		int paddingBottom2 = newsButton3.getPaddingBottom();
		newsButton2.setPadding(
				tmpPadding,
				paddingTop2 - (int)tmpPadding / 2,
				tmpPadding,
				paddingBottom2 - tmpMargin
		);
		Drawable webImage = resources.getDrawable(
				rootActivity.theme.webIcon
		);
		webImage.setBounds(
				0,
				(int)drawableTopMargin,
				(int)(dstNWidth),
				(int)(drawableTopMargin + dstNHeight)
		);
		webButton.setCompoundDrawables(null, webImage, null, null);
		webButton.setCompoundDrawablePadding(drawablePadding);

		webButton.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		webButton.setText(rootActivity.theme.webButtonText);
		webButton.setTextSize(textSize);
		webButton.setTextColor(rootActivity.theme.buttonTextColor);
		Button webButton2 = webButton;
		webButton2.setPadding(
				tmpPadding,
				webButton2.getPaddingTop() - (int)tmpPadding / 2,
				tmpPadding,
				webButton.getPaddingBottom() - tmpMargin
		);
		Drawable introductionImage = resources.getDrawable(
				rootActivity.theme.introduceIcon
		);
		introductionImage.setBounds(
				0,
				(int)drawableTopMargin,
				(int)(dstNWidth),
				(int)(drawableTopMargin + dstNHeight)
		);
		introduceButton.setCompoundDrawables(null, introductionImage, null, null);
		introduceButton.setCompoundDrawablePadding(drawablePadding);

		introduceButton.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		introduceButton.setText(rootActivity.theme.introduceButtonText);
		introduceButton.setTextSize(textSize);
		introduceButton.setTextColor(rootActivity.theme.buttonTextColor);
		Button introductionButton2 = introduceButton;
		introductionButton2.setPadding(
				tmpPadding,
				introductionButton2.getPaddingTop() - (int)tmpPadding / 2,
				tmpPadding,
				introduceButton.getPaddingBottom() - tmpMargin
		);
		// Layout depends on the same width and style choices as setupMenuButtons. The first two
		// branches position buttons in the shared container, and the last two position them in
		// top_frame with absolute margins.
		FrameLayout.LayoutParams topFrameParams;

		// On a 1080 px screen, the top pair is 539 × 359 and aligned to the container's top-left
		// and top-right. The bottom three are 359 × 287 and aligned along its bottom edge, and the
		// 1 px inset leaves thin gaps between them.
		if( rootActivity.theme.buttonWidth == ButtonWidth.FULL_WIDTH ){
			int insetSize = 0;

			insetSize = 1;

			topFrameParams = new FrameLayout.LayoutParams(
					(int)((owner.getScreenWidth() / 2)-insetSize),
					(int)((owner.getScreenWidth() / 6 * 2)-insetSize));
			topFrameParams.gravity = Gravity.TOP;
			topFrameParams.topMargin = insetSize;
			stampButton.setLayoutParams(topFrameParams);

			topFrameParams = new FrameLayout.LayoutParams(
					(int)((owner.getScreenWidth() / 2)-insetSize),
					(int)((owner.getScreenWidth() / 6 * 2)-insetSize)
			);
			topFrameParams.gravity = Gravity.TOP | Gravity.RIGHT;
			topFrameParams.topMargin = insetSize;
			historyButton.setLayoutParams(topFrameParams);

			// 全幅ボタン時（お知らせボタン）
			topFrameParams = new FrameLayout.LayoutParams(
					(int)((owner.getScreenWidth() / 3)-insetSize),
					(int)((owner.getScreenWidth() / 15 * 4)-insetSize)
			);
			topFrameParams.gravity = Gravity.LEFT | Gravity.BOTTOM;
			topFrameParams.topMargin = (int)(rootActivity.theme.bottomButtonTopMargin);
			newsButton.setLayoutParams(topFrameParams);

			// Web
			topFrameParams = new FrameLayout.LayoutParams(
					(int)((owner.getScreenWidth() / 3)-2),
					(int)((owner.getScreenWidth() / 15 * 4)-insetSize)
			);
			topFrameParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
			topFrameParams.topMargin = (int)(rootActivity.theme.bottomButtonTopMargin);
			webButton.setLayoutParams(topFrameParams);

			topFrameParams = new FrameLayout.LayoutParams(
					(int)((owner.getScreenWidth() / 3)-insetSize),
					(int)((owner.getScreenWidth() / 15 * 4)-insetSize)
			);
			topFrameParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			topFrameParams.topMargin = (int)(rootActivity.theme.bottomButtonTopMargin);
			introduceButton.setLayoutParams(topFrameParams);
		}else if(rootActivity.theme.buttonStyle == ButtonStyle.CLEAR_COLOR) {
			// mar is 10 dp in pixels and com is three times that. At a density of 3, mar = 30 and
			// com = 90, so each top button on a 1080 px screen is 540 - 30 = 510 wide with a 20 px
			// side margin.
			int mar = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());
			int com = (int)(mar * 3);

			topFrameParams = new FrameLayout.LayoutParams(
					(int)((owner.getScreenWidth() / 2)-(com/3)),
					(int)((owner.getScreenWidth() / 6 * 2))
			);
			topFrameParams.gravity = Gravity.TOP;
			topFrameParams.leftMargin = (mar * 2)/3;
			stampButton.setLayoutParams(topFrameParams);

			topFrameParams = new FrameLayout.LayoutParams(
					(int)((owner.getScreenWidth() / 2)-(com/3)),
					(int)((owner.getScreenWidth() / 6 * 2))
			);
			topFrameParams.gravity = Gravity.TOP|Gravity.RIGHT;
			topFrameParams.rightMargin = (mar * 2)/3;
			historyButton.setLayoutParams(topFrameParams);

			// お知らせ
			topFrameParams = new FrameLayout.LayoutParams(
					(int)(((int)(owner.getScreenWidth() * 0.305))),
					(int)(((int)(owner.getScreenWidth() * 0.305)*0.85))
			);
			topFrameParams.gravity = Gravity.LEFT|Gravity.BOTTOM;
			topFrameParams.leftMargin = (int)(com/4);
			topFrameParams.bottomMargin = (int)(mar * 1/2);
			newsButton.setLayoutParams(topFrameParams);

			// Web
			topFrameParams = new FrameLayout.LayoutParams(
					(int)(((int)(owner.getScreenWidth() * 0.305))),
					(int)(((int)(owner.getScreenWidth() * 0.305)*0.85))
			);
			topFrameParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM;
			topFrameParams.bottomMargin = (int)(mar * 1/2);
			webButton.setLayoutParams(topFrameParams);

			topFrameParams = new FrameLayout.LayoutParams(
					(int)(((int)(owner.getScreenWidth() * 0.305))),
					(int)(((int)(owner.getScreenWidth() * 0.305)*0.85))
			);
			topFrameParams.gravity = Gravity.RIGHT|Gravity.BOTTOM;
			topFrameParams.rightMargin = (int)(com/4);
			topFrameParams.bottomMargin = (int)(mar * 1/2);
			introduceButton.setLayoutParams(topFrameParams);
		}else if(rootActivity.theme.buttonWidth == ButtonWidth.COLOR_WIDTH){
			int mar = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());
			int com = (int)(mar * 3);

			topFrameParams = new FrameLayout.LayoutParams(
					(int)((owner.getScreenWidth() / 2)-(com/3)+owner.getScreenWidth() * rootActivity.theme.topButtonWidthExtra),
					(int)((owner.getScreenWidth() / 6 * 2))
			);
			topFrameParams.gravity = Gravity.TOP;
			topFrameParams.topMargin = (int)(510 * scale);
			topFrameParams.leftMargin = (mar * 2)/3;
			topFrameParams.bottomMargin = mar;
			stampButton.setLayoutParams(topFrameParams);

			topFrameParams = new FrameLayout.LayoutParams(
					(int)((owner.getScreenWidth() / 2)-(com/3)+owner.getScreenWidth() * rootActivity.theme.topButtonWidthExtra),
					(int)((owner.getScreenWidth() / 6 * 2))
			);
			topFrameParams.gravity = Gravity.TOP|Gravity.RIGHT;
			topFrameParams.topMargin = (int)(510 * scale);
			topFrameParams.rightMargin = (mar * 2)/3;
			topFrameParams.bottomMargin = mar;
			historyButton.setLayoutParams(topFrameParams);

			// お知らせ
			topFrameParams = new FrameLayout.LayoutParams(
					(int)(((int)(owner.getScreenWidth() * 0.305))+owner.getScreenWidth() * rootActivity.theme.bottomButtonWidthExtra),
					(int)(((int)(owner.getScreenWidth() * 0.305)*0.85))
			);
			topFrameParams.gravity = Gravity.LEFT|Gravity.TOP;
			// The bottom row starts at 725 design units plus a third of mar, below the top row.
			topFrameParams.topMargin = (int)(725 * scale) + mar / 3;
			topFrameParams.leftMargin = (int)(com/4);
			newsButton.setLayoutParams(topFrameParams);

			// Web
			topFrameParams = new FrameLayout.LayoutParams(
					(int)(((int)(owner.getScreenWidth() * 0.305))+owner.getScreenWidth() * rootActivity.theme.bottomButtonWidthExtra),
					(int)(((int)(owner.getScreenWidth() * 0.305)*0.85))
			);
			topFrameParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.TOP;
			topFrameParams.topMargin = (int)(725 * scale) + mar / 3;
			webButton.setLayoutParams(topFrameParams);

			topFrameParams = new FrameLayout.LayoutParams(
					(int)(((int)(owner.getScreenWidth() * 0.305))+owner.getScreenWidth() * rootActivity.theme.bottomButtonWidthExtra),
					(int)(((int)(owner.getScreenWidth() * 0.305)*0.85))
			);
			topFrameParams.gravity = Gravity.RIGHT|Gravity.TOP;
			topFrameParams.topMargin = (int)(725 * scale) + mar / 3;
			topFrameParams.rightMargin = (int)(com/4);
			// The last button's bottom margin adds 110 design units of space below the buttons
			// inside the scroll content.
			topFrameParams.bottomMargin = (int)(110 * scale);
			introduceButton.setLayoutParams(topFrameParams);
		}
		else {
			// Sizes come from the theme's top and bottom button widths on a 640-unit design width.
			// Each height keeps the theme's height-to-width ratio.
			int mar = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getActivity().getResources().getDisplayMetrics());
			// ヘッダーボタン・サイズ調整
			float topWidthRate = 0.0f;
			// For example, a top button width of 320 gives a rate of 0.5, so each top button is
			// half the screen width.
			topWidthRate = rootActivity.theme.topButtonWidth / 640.0f;
			float bottomWidthRate = rootActivity.theme.bottomButtonWidth / 640.0f;
			float topHeightRate = rootActivity.theme.topButtonHeight / rootActivity.theme.topButtonWidth;
			float bottomHeightRate = rootActivity.theme.bottomButtonHeight / rootActivity.theme.bottomButtonWidth;

			topFrameParams = new FrameLayout.LayoutParams(
					(int) (owner.getScreenWidth() * topWidthRate),
					(int) (owner.getScreenWidth() * topWidthRate * topHeightRate)
			);
			topFrameParams.gravity = Gravity.TOP;
			topFrameParams.topMargin = (int) (510 * scale);
			topFrameParams.leftMargin = (mar * 2) / 3;
			topFrameParams.bottomMargin = mar;
			stampButton.setLayoutParams(topFrameParams);

			topFrameParams = new FrameLayout.LayoutParams(
					(int) (owner.getScreenWidth() * topWidthRate),
					(int) (owner.getScreenWidth() * topWidthRate * topHeightRate)
			);
			topFrameParams.gravity = Gravity.TOP | Gravity.RIGHT;
			topFrameParams.topMargin = (int) (510 * scale);
			topFrameParams.rightMargin = (mar * 2) / 3;
			topFrameParams.bottomMargin = mar;
			historyButton.setLayoutParams(topFrameParams);

			// お知らせとWebと紹介のボタン
			topFrameParams = new FrameLayout.LayoutParams(
					(int) (owner.getScreenWidth() * bottomWidthRate),
					(int) (owner.getScreenWidth() * bottomWidthRate * bottomHeightRate)
			);
			topFrameParams.gravity = Gravity.TOP | Gravity.LEFT;
			// The bottom row starts just under the top row: the top button height plus 510 design
			// units plus half of mar.
			topFrameParams.topMargin = (int) ((int) owner.getScreenWidth() * topWidthRate * topHeightRate + 510 * scale) + mar / 2;
			topFrameParams.leftMargin = (mar * 3) / 4;
			newsButton.setLayoutParams(topFrameParams);

			topFrameParams = new FrameLayout.LayoutParams(
					(int) (owner.getScreenWidth() * bottomWidthRate),
					(int) (owner.getScreenWidth() * bottomWidthRate * bottomHeightRate)
			);
			topFrameParams.gravity = Gravity.CENTER_HORIZONTAL | Gravity.TOP;
			topFrameParams.topMargin = (int) ((int) owner.getScreenWidth() * topWidthRate * topHeightRate + 510 * scale) + mar / 2;
			webButton.setLayoutParams(topFrameParams);

			topFrameParams = new FrameLayout.LayoutParams(
					(int) (owner.getScreenWidth() * bottomWidthRate),
					(int) (owner.getScreenWidth() * bottomWidthRate * bottomHeightRate)
			);
			topFrameParams.gravity = Gravity.RIGHT | Gravity.TOP;
			topFrameParams.topMargin = (int) ((int) owner.getScreenWidth() * topWidthRate * topHeightRate + 510 * scale) + mar / 2;
			topFrameParams.rightMargin = (mar * 3) / 4;
			// The last button's bottom margin of 120 design units leaves space below the buttons
			// inside the scroll content.
			topFrameParams.bottomMargin = (int) (120 * scale);
			introduceButton.setLayoutParams(topFrameParams);
		}
	}

	/**
	 * Every button follows one pattern: replace the shared animation's listener, then start the
	 * animation on the clicked view. The navigation event is logged only when the animation ends.
	 */
	private void setupClickListeners() {
		// ナビゲーションメニュー：スタンプボタンの設定
		stampButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The listener is set before startAnimation, so the end callback belongs to this
				// click.
				topButtonAnim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						// スタンプ画⾯遷移
						logger.logTagged(tag, "move_stamp", -1);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
				v.startAnimation(topButtonAnim);
			}
		});

		// ナビゲーションメニュー：履歴
		historyButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				topButtonAnim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						// 履歴画⾯遷移
						logger.logTagged(tag, "move_history", -1);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {}
				});
				v.startAnimation(topButtonAnim);
			}
		});

		// ナビゲーションメニュー：新着
		newsButton.setOnClickListener( new View.OnClickListener( ) {
			@Override
			public void onClick(View v) {
				topButtonAnim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						// 新着一覧画面遷移
						logger.logTagged(tag, "move_news", -1);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {}
				});
				v.startAnimation(topButtonAnim);
			}
		});

		// ナビゲーションメニュー： 各種ページ表示
		webButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				topButtonAnim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						// アプリ内のWebデモの場合は画面遷移だけ行う
						if( rootActivity.w2s ) {
							// When the activity's w2s flag is set, a bare move_web event is logged
							// without a URL or screen tracking.
							logger.logTagged( tag, "move_web", null );
							return;
						}
						rootActivity.trackScreen( getActivity().getString(R.string.ga_homepage) );
						//各種ページ表示
						String buttonName = RootActivityImpl.dataManager.getButtonName(RootActivityImpl.appSettings.getButton2Id());
						// The URL is chosen in this order: payment (when enabled or when the
						// button is named "Payment"), then the store or reserve settings, then the
						// favourite top-image link.
						boolean flgPayment =RootActivityImpl.appSettings.isPaymentOn()? true:false;
						String moveWebUrl = "";
						if(flgPayment || buttonName.equals("Payment") ){
							//決済画面を有効にする設定の場合、決済URLを開く。
							moveWebUrl = RootActivityImpl.appSettings.getPaymentUrl();
						}else if( RootActivityImpl.appSettings.isPaymentOn() ){
							// 決済画面を有効にする
							moveWebUrl = RootActivityImpl.appSettings.getPaymentUrl();
						}else if( RootActivityImpl.appSettings.isBizPaletteStoreOn() ){
							// 予約ボタンを有効にする
							if( RootActivityImpl.appSettings.getReserveTel() != null &&
									!RootActivityImpl.appSettings.getReserveTel().equals("") ){
								// 電話リクエスト送信
								logger.logWarning(tag, "CALL_RESERVE",null);
								// A non-empty reservation phone number takes priority over a
								// reservation URL. A CALL_RESERVE warning is logged and no web
								// event is sent.
								return;
							}
							else if( RootActivityImpl.appSettings.getReserveUrl() != null &&
									!RootActivityImpl.appSettings.getReserveUrl().equals("") ){
								// Webリクエスト送信
								Bundle bundle = new Bundle();
								bundle.putString( "MOVE_URL",RootActivityImpl.appSettings.getReserveUrl() );
								bundle.putString( "ACCESS", "1" );
								// In this branch the reservation URL is sent with ACCESS set to
								// "1" and the method returns. The common exit below never adds
								// that key.
								logger.logTagged( tag, "move_web", bundle );
								return;
							}
						}else if( RootActivityImpl.appSettings.isReserve() ) {
							if( RootActivityImpl.appSettings.getReserveTel() != null &&
									!RootActivityImpl.appSettings.getReserveTel().equals("") ){
								// 電話リクエスト送信
								logger.logWarning(tag, "CALL_RESERVE",null);
								return;
							}
							else if (RootActivityImpl.appSettings.getReserveUrl() != null &&
									!RootActivityImpl.appSettings.getReserveUrl().equals("")) {
								moveWebUrl = RootActivityImpl.appSettings.getReserveUrl();
							}
						}else {
							// モバイルポータルを開く
							moveWebUrl = RootActivityImpl.favoriteData.getTopImageLink();
						}
						// Common exit. When a reservation branch finds neither a phone number nor
						// a URL, moveWebUrl is still the empty string here.
						Bundle bundle = new Bundle();
						bundle.putString( "MOVE_URL", moveWebUrl );
						logger.logTagged( tag, "move_web", bundle );
					}
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
				});
				v.startAnimation(topButtonAnim);
			}
		});

		// ナビゲーションメニュー：紹介
		introduceButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				topButtonAnim.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {
					}
					@Override
					public void onAnimationEnd(Animation animation) {
						// 紹介画⾯遷移
						logger.logTagged(tag, "move_introduce", -1);
					}
					@Override
					public void onAnimationRepeat(Animation animation) {}
				});
				v.startAnimation(topButtonAnim);
			}
		});
	}

	/**
	 * Removes every pending callback and message on handler. Each tick reposts itself, so removing
	 * the pending one ends the chain.
	 */
	public void stopAutoScroll() {
		handler.removeCallbacksAndMessages(null);
	}

	/**
	 * Called by PageControl when its indicator is tapped.
	 */
	@Override
	public void selectPage(int position) {
		// positionは1始まりなので1引いて合わせる
		viewPager.setCurrentItem(position - 1);
	}

	/**
	 * Schedules one tick. Each tick moves the pager and calls this method again, so the chain
	 * continues until stopAutoScroll clears the handler.
	 */
	public void startAutoScroll(final ViewPager pager) {
		autoScrollTask = new Runnable() {
			@Override
			public void run() {
				if(!autoScrollActive) {
					autoScrollActive = true;
				}
				int scrollPage = pager.getCurrentItem();
				pageLoopCount = pageCount + 1;
				// With two images there is no copy. currentPage cycles 0, 1, 2→0, so the pager
				// alternates between the two pages with a 500 ms slide back and forth.
				if(pageCount == 2) {
					if(currentPage == pageCount) {
						currentPage = 0;
					}
					autoScroller.setScrollDuration(500);
					// The post-increment moves to currentPage first, then advances it for the next
					// tick.
					pager.setCurrentItem((currentPage++), true);
					pager.setOnPageChangeListener(pageChangeListener);
				} else {
					// Resyncs after the user swipes. If the pager is ahead of currentPage, but not
					// on the copy, or more than one page behind it, the next target becomes the
					// page after where the pager is.
					if((scrollPage > currentPage && scrollPage != pageLoopCount - 1) || scrollPage < currentPage - 1) {
						currentPage = scrollPage;
						currentPage++;
					}
					// 末尾のダミー画像からは時間0で切り替える
					if(scrollPage == pageLoopCount - 1) {
						autoScroller.setScrollDuration(0);
					}
					else {
						autoScroller.setScrollDuration(500);
					}
					// Traced with three images (pageLoopCount 4): targets 0, 1, 2 and then the
					// copy at 3, each with 500 ms. currentPage then reaches 4 and wraps to 0. The
					// next tick sees scrollPage 3 and jumps to 0 with duration 0.
					pager.setCurrentItem(currentPage, true);
					pager.setOnPageChangeListener(pageChangeListener);
					currentPage = currentPage + 1;
					// After moving onto the copy, the loop restarts at 0 with zero duration.
					// currentPage 0 also makes the next delay 550 ms.
					if(currentPage >= pageLoopCount) {
						autoScroller.setScrollDuration(0);
						currentPage = 0;
					}
				}
				startAutoScroll(pager);
			}
		};
		// The first tick of each loop waits 550 ms. Later ticks wait AppConfig's slide time.
		if(currentPage == 0) {
			scrollDelay = 550;
		}
		else {
			scrollDelay = AppConfig.getInstance().getSlideTime();
		}
		handler.postDelayed(autoScrollTask, scrollDelay);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

	/**
	 * getActivity is already available here, so the activity and its resources are cached for all
	 * later setup.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.tag = "TopFragment";
		rootActivity = (RootActivityImpl) getActivity();
		resources = getActivity().getResources();
	}

	@Override
	public View onCreateView( LayoutInflater inflater, ViewGroup container,
							  Bundle savedInstanceState )
	{
		// コンテナが空の場合はViewを返さない
		if(container==null) return null;

		// 既に画⾯が構築されているかを調べる
		if(layoutRoot!=null) {
			// 親が設定されているかを確認
			ViewGroup parentLayout = (ViewGroup)layoutRoot.getParent();
			// 親が設定されている場合は親から⼀旦解除する
			if(parentLayout!=null) parentLayout.removeView(layoutRoot);
			// A view can have only one parent, so the cached layout is detached from its old
			// parent before being handed back.
			return layoutRoot;
		}
		// With no cached layout, the screen is built, whether or not there is saved state.
		if(layoutRoot == null) {
			// 画⾯を構築する
			// ビューを作成
			layoutRoot = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_top, null);

			// Built only once per fragment instance, and inflated without a parent. Setup itself
			// is deferred: run() posts setupViews to the main looper, so it runs after this method
			// returns.
			topButtonAnim = AnimationUtils.loadAnimation(getActivity(), R.anim.top_btn_anim);
			new Thread(this).start();
		}
		return layoutRoot;
	}

	@Override
	public void onDestroy() {
		// Clears the activity's static flag for this screen.
		super.onDestroy();
		RootActivityImpl.topFragmentShown = false;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// ビューの親が設定されているかを確認する
		if(layoutRoot!=null) {
			// 親が設定されている場合は親から⼀旦解除する
			ViewGroup parentLayout = (ViewGroup)layoutRoot.getParent();
			// Detaching here lets the next onCreateView return the same cached layout.
			if(parentLayout!=null) parentLayout.removeView(layoutRoot);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Resetting the flag keeps a later tap's ACTION_UP from starting a second chain beside the
		// one onResume starts.
		userTouching = false;
		stopAutoScroll();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Stopping first ensures only one chain runs. Without it, each resume would add another
		// chain and the banner would advance faster.
		if(viewPager != null && AppConfig.getInstance().isSlideOn() && pageCount > 1) {
			stopAutoScroll();
			startAutoScroll(viewPager);
		}
		// Puts the shared activity UI back into its home state: not a child screen, drawer slot 0,
		// header buttons reset and footer tab 0.
		if(rootActivity != null) {
			rootActivity.isChildScreen = false;
			rootActivity.clearCallPending();
			rootActivity.currentDrawerSlot = 0;
			if(rootActivity.headerBar != null) {
				// タブバーのボタン選択状態リセット処理を行う
				rootActivity.headerBar.setLeftMode(0);
				rootActivity.headerBar.setLeftClickListener(0);
				rootActivity.headerBar.setRightMode(0);
				rootActivity.headerBar.setRightClickListener(0);
			}
			if(rootActivity.footerBar != null) {
				rootActivity.setMainVisible(true);
				rootActivity.footerBar.selectTab(0);
			}
		}
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * Runs on the worker thread started in onCreateView. It only posts the view setup to the main
	 * looper, since views must be touched there. After setup, the activity's progress indicator is
	 * hidden and the screen is tracked.
	 */
	@Override
	public void run() {
		try {
			Handler cacheHandler = new Handler(Looper.getMainLooper());
			cacheHandler.post(new Runnable() {
				@Override
				public void run() {
					setupViews();
					rootActivity.setProgressVisible(false);
					rootActivity.trackScreen( getActivity().getString(R.string.ga_top) );
				}
			});
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
}
