/*
 * Shows one news item in detail. onCreate reads the id, date and optional category from the
 * arguments and finds the item in the shared news list, or in the favorites list when the category
 * is 2. onCreateView inflates the layout, and buildLayout fills a white bordered column with the
 * title, date, divider images, an image pager with page dots, the HTML body and the target/link
 * text. When no item matches, the column is never built and the screen stays empty. A single tap
 * moves the pager into a full-screen overlay frame and a double tap moves it back; link clicks are
 * routed to onLinkClicked; onResume reconfigures the host's header and footer bars.
 */
package jp.gartador.deucehair.fragment;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.common.base.LoggingFragment;
import jp.gartador.deucehair.common.method.BannerPagerAdapter;
import jp.gartador.deucehair.common.method.BitmapUtils;
import jp.gartador.deucehair.common.method.ImagePager;
import jp.gartador.deucehair.common.method.LinkClickHandler;
import jp.gartador.deucehair.common.method.PageControl;
import jp.gartador.deucehair.data.ShopNews;
import jp.gartador.deucehair.network.loader.ImageLoader;

/**
 * Registers itself as the listener for link clicks, page-dot selection and image loads, so all
 * three callbacks come back into this instance.
 */
public class NewsDetailFragment extends LoggingFragment implements
		LinkClickHandler.LinkClickListener,
		PageControl.PageControlListener,
		ImageLoader.ImageCallback{

	//Fixed section start ----------------------------------------------
	RootActivityImpl rootActivity;
	/**
	 * Used to decode the two divider drawables in buildLayout.
	 */
	Resources resources;
	/**
	 * Inflated in onCreateView; onDestroy empties it and sets it to null.
	 */
	RelativeLayout rootView;
	//Fixed section end ----------------------------------------------

	//Parameter section start ----------------------------------------------
	int newsId;
	/**
	 * Picks the list searched in onCreate: 1 is the regular news list, 2 is the favorites list.
	 */
	int newsCategory ;
	/**
	 * Shown as given in the date line; it is not read from the news item.
	 */
	String newsDate;
	//Parameter section end ----------------------------------------------
	
	ImageLoader newsApi;
	/**
	 * Nothing in this class assigns it. onImageLoaded and onDestroy use it only when it is
	 * non-null.
	 */
	ImageView headerImage;

	LinearLayout contentLayout;
	/**
	 * Overlay that holds the pager while it is full screen. Its visibility is the only state the
	 * gesture listener uses to tell where the pager currently sits.
	 */
	FrameLayout imageFrame;

	boolean pageEnabled = true;

	// image pager
	ImagePager pager = null;
	/**
	 * Created only when the item has two or more images; otherwise it stays null.
	 */
	PageControl pageIndicator = null;

	Handler handler = new Handler();

	/**
	 * Stays null when the id is -1 or no list entry matches, and buildLayout then returns at once.
	 */
	ShopNews.NewsItem newsItem = null;

	/**
	 * 200dp in pixels, set in buildLayout. It is the pager height and the height bound used in
	 * onImageLoaded.
	 */
	int fixedHeight = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Every logger call in this class uses this tag.
		tag = "NewsDetailFragment";

		// Arguments are read on every creation. NEWS_CATEGORY is optional and defaults to 1;
		// 2 selects the favorites list.
		{
			// The arguments must be present. NEWS_DATE and NEWS_ID are read without a check, and a
			// missing NEWS_ID reads as 0.
			Bundle bundle = getArguments();
			newsDate = bundle.getString("NEWS_DATE");
			newsId = bundle.getInt("NEWS_ID");
			newsCategory = 1;

			if (bundle.containsKey("NEWS_CATEGORY")) {
				//お気に入り対応
				newsCategory = bundle.getInt("NEWS_CATEGORY");
			}
			// The cast requires the host to be a RootActivityImpl; header, footer, scaling and
			// screen width all come from it.
			rootActivity = (RootActivityImpl)getActivity();
			resources = getActivity().getResources();

			//Local push履歴更新
			if(savedInstanceState == null && RootActivityImpl.memberInfo.isUnread(newsId)) {
				// Runs only on the first creation (no saved state), so a restore does not log
				// again. It also requires memberInfo to mark the id unread, and it forwards the
				// whole argument bundle.
				logger.logWarning(tag, "open_news", bundle);
			}

			// An id of -1 skips the lookup and leaves newsItem null.
			if(newsId !=-1){
				//apiに一覧情報が残ってたらとってくる
				ArrayList<ShopNews.NewsItem> newspArray = RootActivityImpl.newsData.getItems();
				if (newsCategory == 2) {
					//お気に入り対応
					newspArray = RootActivityImpl.newsData.getFavoriteItems();
				}
				// Linear scan in which the first entry with a matching id wins; later duplicates
				// are ignored.
				for(ShopNews.NewsItem ni: newspArray){
					if(ni.getNewsId() == newsId){
						newsItem = ni;
						break;
					}
				}

			}

		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		{
			// Inflated with no parent; background and children are added here, then the view is
			// returned as the fragment's view.
			rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_news_detail, null);
			rootView.setBackgroundResource(R.drawable.base_wood_bg);


			// Results of the loader arrive in onImageLoaded through this callback.
			newsApi = new ImageLoader(getActivity());
			newsApi.setCallback(this);
			// Depends on rootActivity and newsItem already being set in onCreate.
			buildLayout();
		}

		return rootView;
	}

	private void buildLayout(){
		if (newsItem == null) {
			return;
		}

		// The scale factor squared. For example, scale 1.5 gives 2.25, so the 10 used for the line
		// margin becomes 22 px after truncation.
		float dispAjust = rootActivity.scaleFactor * rootActivity.scaleFactor;

		ScrollView sv = (ScrollView) rootView.findViewById(R.id.scrollView1);
		FrameLayout frame = (FrameLayout) sv.findViewById(R.id.news_detail_frame);
		this.imageFrame = (FrameLayout) rootView.findViewById(R.id.news_image_frame);
		FrameLayout showImgFrame = (FrameLayout) rootView.findViewById(R.id.show_img);
		FrameLayout transFrame = (FrameLayout) rootView.findViewById(R.id.trans);

		contentLayout = new LinearLayout(getActivity());
		contentLayout.setBackgroundColor(Color.WHITE);
		contentLayout.setBackgroundResource(R.drawable.frame_border);
		contentLayout.setOrientation(LinearLayout.VERTICAL);


		//marginを５ｄｐで設定

		int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, getActivity().getResources().getDisplayMetrics());
		this.fixedHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 200, getActivity().getResources().getDisplayMetrics());
		int marginD = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getActivity().getResources().getDisplayMetrics());

		// Truncated to int, so scale 1.5 gives 18 and scale 1.3 gives 15.
		int fontSize = (int) (12 * rootActivity.scaleFactor); //デフォルトサイズ
		TextView newsTitle = new TextView(getActivity());
		TextView newsContentTextView = new TextView(getActivity());
		TextView newsLinkTextView = new TextView(getActivity());

		//title
		newsTitle.setTextSize((int) (17 * rootActivity.scaleFactor)); //デフォルトサイズ
		newsTitle.setTypeface(null, Typeface.BOLD);
		newsTitle.setTextColor(Color.rgb(68,68, 68));
		newsTitle.setText(newsItem.getTitle());

		LinearLayout.LayoutParams newsTitleParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		newsTitleParams.setMargins(marginD, marginD, marginD, 0);
		newsTitle.setLayoutParams(newsTitleParams);
		contentLayout.addView(newsTitle);
		//日付//////////////////////////////////////////////////////
		TextView newsDateView = new TextView(getActivity());

		newsDateView.setTextSize((int) (12 * rootActivity.scaleFactor));
		newsDateView.setTypeface(null, Typeface.BOLD);
		newsDateView.setEllipsize(TextUtils.TruncateAt.END);
		newsDateView.setTextColor(Color.rgb(152, 149, 134));
		newsDateView.setText(newsDate);

		LinearLayout.LayoutParams newsDateParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		// A third of the 15dp margin, about 5dp, keeps the date close under the title.
		newsDateParams.setMargins(marginD, (int)(marginD/3), marginD, 0);
		newsDateView.setLayoutParams(newsDateParams);
		contentLayout.addView(newsDateView);
		//////////////////////////////////////////////////////

		//区切り線＿有り///////////////////////////////////////////////

		Bitmap bitD2 = BitmapFactory.decodeResource(
				this.resources, R.drawable.common_line);
		// At scale 1.0 the drawable is used as decoded. Otherwise it is stretched to the full
		// screen width, and its height is multiplied by the scale.
		if (rootActivity.scaleFactor != 1.0f) {
			bitD2 = BitmapUtils.resize(
					bitD2, rootActivity.getScreenWidth(), bitD2.getHeight()* rootActivity.scaleFactor);
		}

		ImageView lineView = new ImageView(getActivity());
		ImageView divider = new ImageView(getActivity());

		lineView.setImageBitmap(null);
		// The bitmap is attached only if it is not recycled; the line view itself is 1 px high
		// either way.
		if (!bitD2.isRecycled()) {
			lineView.setImageBitmap(bitD2);
			lineView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		}
		LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 1);
		lineParams.topMargin = (int) ((10) * dispAjust);
		lineView.setLayoutParams(lineParams);

		contentLayout.addView(lineView);
		/////////////////////////////////////////////////////////////////

		BannerPagerAdapter pagerAdapter = new BannerPagerAdapter(getActivity(), BannerPagerAdapter.AdapterMode.DETAIL);

		// Takes the fourth child slot of the column (index 3, after title, date and line). The
		// gesture listener puts it back at that index.
		pager = new ImagePager(getActivity());
		pager.setBackgroundColor(Color.rgb(220, 217, 212));

		// 画面サイズに応じて横幅が変化
		int maxCount = 0;
		// Only positive image ids are added, in the order 1 to 4. maxCount ends between 0 and 4
		// and drives the gestures and the dots below.
		if (newsItem.getImageId() > 0) {
			maxCount++;
			pagerAdapter.addImageId(newsItem.getImageId());
		}
		if (newsItem.getImageId2() > 0) {
			maxCount++;
			pagerAdapter.addImageId(newsItem.getImageId2());
		}
		if (newsItem.getImageId3() > 0) {
			maxCount++;
			pagerAdapter.addImageId(newsItem.getImageId3());
		}
		if (newsItem.getImageId4() > 0) {
			maxCount++;
			pagerAdapter.addImageId(newsItem.getImageId4());
		}

		pager.setAdapter(pagerAdapter);
		pager.setOnPageChangeListener(pageChangeListener);
		contentLayout.addView(pager);

		// viewpagerの横幅だけは数値指定
		int w = (int)(rootActivity.getScreenWidth() *1.0 * 0.86);
		int h = fixedHeight;
		LinearLayout.LayoutParams param = new LinearLayout.
				LayoutParams(w, h);
		param.gravity = Gravity.CENTER_HORIZONTAL;
		param.setMargins(marginD, marginD, marginD, marginD /2);
		pager.setLayoutParams(param);

		// With no images the pager gets no gesture listener, so taps never move it to the overlay.
		if (maxCount > 0) {
			pager.setGestureListener(getActivity(), gestureListener);
		}

		// A single page needs no dots, so the indicator exists only for two or more images and
		// then takes child index 4.
		if (maxCount > 1) {
			pageIndicator = new PageControl(getActivity());
			pageIndicator.setOnPageControlListener(this);
			pageIndicator.setPageControlColor(Color.LTGRAY);
			pageIndicator.setPageControlSelectedColor(Color.DKGRAY);
			// One dot per image added above.
			for (int index = 0; index < maxCount; index++) {
				pageIndicator.addControl();
			}
			param = new LinearLayout.
					LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			param.gravity = Gravity.CENTER_HORIZONTAL;
			param.setMargins(marginD, marginD/10, marginD, marginD/4);
			pageIndicator.setLayoutParams(param);
			contentLayout.addView(pageIndicator);
		}

		//区切り線＿有り///////////////////////////////////////////////

		Bitmap bitD = BitmapFactory.decodeResource(
				this.resources, R.drawable.common_dot_line);
		if (rootActivity.scaleFactor != 1.0f) {
			bitD = BitmapUtils.resize(
					bitD, rootActivity.getScreenWidth(), bitD.getHeight()* rootActivity.scaleFactor);
		}

		divider.setImageBitmap(null);

		if (!bitD.isRecycled()) {
			divider.setImageBitmap(bitD);
		}
		// The divider height follows the bitmap's height after any resize.
		int h2 =  bitD.getHeight();

		LinearLayout.LayoutParams dividerParams = new LinearLayout.
				LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, h2);
		divider.setLayoutParams(dividerParams);
		contentLayout.addView(divider);
		// コメントにセットするテキスト

		newsContentTextView.setTextSize( fontSize);
		// No line cap and no ellipsis, so the whole body is shown inside the scroll view.
		newsContentTextView.setMaxLines(Integer.MAX_VALUE);
		newsContentTextView.setEllipsize(null);
		newsContentTextView.setLineSpacing(1.3f, 1.3f);
		newsContentTextView.setTextColor(Color.rgb(91, 91, 91));
		String text = newsItem.getContent();
		// The body is HTML, converted by the host activity before display.
		CharSequence str = rootActivity.formatHtml(text);
		newsContentTextView.setText(str);

		LinearLayout.LayoutParams newsContentParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		newsContentParams.setMargins(marginD, marginD, marginD, 0);
		newsContentTextView.setLayoutParams(newsContentParams);
		newsContentTextView.setLinksClickable(true);
		contentLayout.addView(newsContentTextView);

		//リンク対応
		final LinkClickHandler handler = (LinkClickHandler) LinkClickHandler.getInstance();
		// The shared handler reports clicks to this fragment through onLinkClicked.
		handler.setListener(this);

		newsContentTextView.setMovementMethod(handler);

		newsLinkTextView.setTextSize( fontSize);
		newsLinkTextView.setMaxLines(Integer.MAX_VALUE);
		newsLinkTextView.setEllipsize(null);
		newsLinkTextView.setTextColor(Color.rgb(91, 91, 91));
		String text2 = "";


		CharSequence link = "";

		// getTarget and getTargetUrl must be non-null here. With target T and URL U, text2 becomes
		// T<br><a href="U">U</a>, which is parsed into a clickable span.
		if(!newsItem.getTarget().equals("")){
			text2 = newsItem.getTarget()+"\n" ;
		}
		if(!newsItem.getTargetUrl().equals("")){
			text2 = text2.replace("\n","<br>")+"<a href=\""+newsItem.getTargetUrl()+"\">" +newsItem.getTargetUrl() +"</a>" ;
			link = Html.fromHtml(text2);
		}

		// The block is added only when a target or URL exists. Without a URL, link stays empty, so
		// web addresses in the plain target text are auto-linked.
		if(!text2.equals("")){
			if(link.length() != 0){
				newsLinkTextView.setText(link);
			} else {
				newsLinkTextView.setAutoLinkMask(Linkify.WEB_URLS);
				newsLinkTextView.setText(text2);
			}

			LinearLayout.LayoutParams newsLinkParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			newsLinkParams.setMargins(marginD, marginD*2, marginD, marginD*2);
			newsLinkTextView.setLayoutParams(newsLinkParams);
			contentLayout.addView(newsLinkTextView);
		}

		//リンク対応
		final LinkClickHandler linkhandler = (LinkClickHandler) LinkClickHandler.getInstance();
		// Attached even when the link view was not added to the column.
		linkhandler.setListener(this);

		newsLinkTextView.setMovementMethod(linkhandler);

		// A 60dp bottom padding keeps the last text clear of the bottom of the screen.
		int footer = BitmapUtils.dpToPx(getActivity(), 60);
		contentLayout.setPadding(0,0,0, footer);
		//contentLayoutに当たる
		w = (int)(rootActivity.getScreenWidth() * 0.95);
		h = FrameLayout.LayoutParams.WRAP_CONTENT;
		FrameLayout.LayoutParams parms = new FrameLayout.
				LayoutParams(w, h);
		parms.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		int margin2 = (int)((23) * dispAjust);
		parms.topMargin =margin2;
		parms.leftMargin = margin;
		parms.rightMargin = margin;
		parms.bottomMargin =margin2;
		contentLayout.setLayoutParams(parms);
		// Nothing appears on screen until the column is attached here.
		frame.addView(contentLayout);

	}

	// 既読情報の送信
	public void sendUnreadUpdate() {
		// Logs a news_unread_update event with the id; nothing in this class calls it.
		Bundle bundle = new Bundle();
		bundle.putInt("NEWS_ID", newsId);
		logger.logWarning(tag, "news_unread_update", bundle);
	}

	// page control-page selected
	@Override
	public void selectPage(int page) {
		// Page controls count from 1 and the pager counts from 0, so page 1 selects item 0.
		pager.setCurrentItem(page - 1);
	}

	// image loader callback
	@Override
	public void onImageLoaded(Bitmap bitmap, String url) {
		// The url must be non-null. The "maintenance" value is not an image: it is logged and
		// ignored.
		if(url.equals("maintenance")){
			// メンテチェック
			logger.logWarning(tag, "maintenance", null);
			return;
		}

		if (bitmap == null) {
			return;
		}
		// 読み込まれたら表示してあげる
		float wRatio = (int)(rootActivity.getScreenWidth() *1.0 * 0.86) * 1.0f/ bitmap.getWidth();
		float hRatio = this.fixedHeight *1.0f/ bitmap.getHeight();
		float scale = 1.5f;
		float width = rootActivity.getScreenWidth();
		if (width <= 540.0f) {
			// 横幅が540以下
			scale = 3.0f;
		} else if (width <= 800.0f && width > 540.0f) {
			scale = 2.0f;
		}
		float ratio = Math.min(wRatio, hRatio);
		// A zero ratio, for example while fixedHeight is still 0, leaves the bitmap unscaled.
		if (ratio != 0f) {
			bitmap = BitmapUtils.resize(bitmap, bitmap.getWidth() * ratio * scale, bitmap.getHeight() * ratio * scale);
		}

		try {
			// Any RuntimeException while setting the image is swallowed, so a failed display
			// leaves the previous image.
			if (headerImage != null && bitmap != null && !bitmap.isRecycled()) {
				headerImage.setImageBitmap(bitmap);
			}
		} catch (RuntimeException ignore) {
		}
	}


	// handle link click
	@Override
	public void onLinkClicked(TextView view, Uri url) {
		//判定しブラウザで開く
		String urlS = url.toString();
		// Plain substring match. YouTube addresses go to an ACTION_VIEW intent; every other URL is
		// passed to the logger as a move_web event with MOVE_URL and ACCESS set.
		if(urlS.contains("www.youtube")){
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlS)));
		}else{
			//その他のurl
			Bundle bundle = new Bundle();
			bundle.putString("MOVE_URL", url.toString());
			bundle.putString("ACCESS","1");
			logger.logTagged(tag, "move_web", bundle);
		}
	}

	/**
	 * Refreshes the adapter on each page change and moves the highlighted dot to the pager's
	 * current item.
	 */
	private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

		@Override
		public void onPageSelected(int position) {
			// pager selected
			((BannerPagerAdapter)pager.getAdapter()).refresh();
			pageIndicator.setSelectedControl(pager.getCurrentItem());
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}
	};

	/**
	 * Moves the pager and dots between the inline column and the full-screen overlay.
	 */
	private GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			// An invisible overlay means the pager is already inline, so a double tap does
			// nothing.
			if (imageFrame.getVisibility() == FrameLayout.INVISIBLE) {
				// すでに表示されていたら何もしない
				return super.onDoubleTap(e);
			}
			((BannerPagerAdapter)pager.getAdapter()).setFullScreen(false);

			int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getActivity().getResources().getDisplayMetrics());

			// 背面に移動
			int w = (int)(rootActivity.getScreenWidth() * 0.86);
			int h = fixedHeight;
			LinearLayout.LayoutParams param = new LinearLayout.
					LayoutParams(w, h);
			param.gravity = Gravity.CENTER_HORIZONTAL;
			param.setMargins(margin, margin, margin, margin);
			pager.setBackgroundColor(Color.rgb(220, 217, 212));
			imageFrame.removeView(pager);
			// Index 3 and index 4 below restore the order built in buildLayout: title, date, line,
			// pager, dots.
			contentLayout.addView(pager, 3, param);
			if (pageIndicator != null) {
				param = new LinearLayout.
						LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				param.gravity = Gravity.CENTER_HORIZONTAL;
				param.setMargins(margin, margin/10, margin, margin/4);
				pageIndicator.setLayoutParams(param);
				pageIndicator.setPageControlSelectedColor(Color.DKGRAY);
				imageFrame.removeView(pageIndicator);
				contentLayout.addView(pageIndicator, 4, param);
			}
			// Hiding the overlay records that the pager is inline again.
			imageFrame.setVisibility(FrameLayout.INVISIBLE);

			return super.onDoubleTap(e);
		}

		@Override
		public boolean onDoubleTapEvent(MotionEvent e) {
			return super.onDoubleTapEvent(e);
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			// A visible overlay means the pager is already full screen.
			if (imageFrame.getVisibility() == FrameLayout.VISIBLE) {
				return super.onSingleTapConfirmed(e);
			}
			((BannerPagerAdapter)pager.getAdapter()).setFullScreen(true);

			int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, getActivity().getResources().getDisplayMetrics());

			// 画面中央に移動
			FrameLayout.LayoutParams param = new FrameLayout.
					LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
			// Fills the overlay with a transparent background, replacing the inline size and grey
			// fill.
			pager.setLayoutParams(param);
			pager.setBackgroundColor(Color.TRANSPARENT);
			contentLayout.removeView(pager);
			imageFrame.addView(pager);
			if (pageIndicator != null) {
				param = new FrameLayout.
						LayoutParams(
						FrameLayout.LayoutParams.WRAP_CONTENT,
						FrameLayout.LayoutParams.WRAP_CONTENT);
				param.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
				param.bottomMargin = margin;
				pageIndicator.setLayoutParams(param);
				// White marks the selected dot against the overlay, instead of the dark grey used
				// inline.
				pageIndicator.setPageControlSelectedColor(Color.WHITE);
				contentLayout.removeView(pageIndicator);
				imageFrame.addView(pageIndicator);
			}

			imageFrame.setVisibility(FrameLayout.VISIBLE);
			// Keeps the overlay above the scroll view so it receives touches.
			imageFrame.bringToFront();
			return super.onSingleTapConfirmed(e);
		}
	};


	//------------------------------------------------------------------------
	//Cleanup section start
	//	------------------------------------------------------------------------
	@Override
	public void onDestroy() {
		// Clears the background with the call available for the SDK level: setBackgroundDrawable
		// before API 16, setBackground from 16 on.
		if ( headerImage!=null ){
			if ( Integer.valueOf(android.os.Build.VERSION.SDK_INT) < 16){
				headerImage.setBackgroundDrawable(null);
			} else {
				headerImage.setBackground(null);
			}
			headerImage = null;
		}
		if ( rootView!=null ) {
			// Detaches every child before the reference is dropped.
			rootView.removeAllViews();
			rootView = null;
		}
		System.gc();

		super.onDestroy();
	}

	//------------------------------------------------------------------------
	//Cleanup section end
	//	------------------------------------------------------------------------

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onResume(){
		super.onResume();

		if (this.rootActivity != null) {
			// Header and footer settings are reapplied on every resume, including returns from
			// other screens.
			this.rootActivity.clearCallPending();

			//ヘッダ情報セット
			if (this.rootActivity.headerBar != null) {
				this.rootActivity.headerBar.setLeftMode(1);

				this.rootActivity.headerBar.setLeftClickListener(1);
				this.rootActivity.headerBar.setRightMode(2);
				this.rootActivity.headerBar.setRightClickListener(2);
			}

			//フッタ情報セット
			if (this.rootActivity.footerBar != null) {
				//フッタボタンの押下状態をリセットして表示する
				this.rootActivity.footerBar.selectTab(0);
				// Shows the main area only when a footer bar exists.
				this.rootActivity.setMainVisible(true);
			}
			//GAに画面表示状態を送信
			this.rootActivity.trackScreen(getActivity().getString(R.string.ga_news_detail));
		}


	}

}
