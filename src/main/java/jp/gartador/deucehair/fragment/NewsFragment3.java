/*
 * Shows the shop news list as pages of eight table rows inside a scroll view, with back and next
 * buttons, a page label and a read-all button along the bottom. Favorite shops also get a tab bar
 * at the top that switches between all news and favorites. onCreateView inflates the root layout
 * and starts a worker thread that waits 400 ms and then posts buildLayout and refreshRows to the
 * main thread. pageIndex and the tab bar's selectedTab are the shared state: showPreviousPage,
 * showNextPage and the tab clicks change them, then refreshRows rebuilds the rows and
 * updatePageLabel rewrites the label and button images. Each row loads its own thumbnail, scales
 * it on a worker thread and hands it back to the main thread.
 */
package jp.gartador.deucehair.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.text.TextUtils.TruncateAt;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver.OnGlobalLayoutListener;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.common.base.LoggingFragment;
import jp.gartador.deucehair.common.method.BitmapUtils;
import jp.gartador.deucehair.data.ShopNews.NewsItem;
import jp.gartador.deucehair.network.loader.ImageLoader;

/**
 * Implements Runnable for the delayed start from onCreateView; run only sleeps and then posts the
 * view building to the main looper, so every view is created on the main thread.
 */
public class NewsFragment3 extends LoggingFragment implements Runnable {
	private final int noneIndex = -1;
	private final int noneCount = -1;

	// RelativeLayoutを保持するメンバー
	RelativeLayout rootLayout;
	// newsFrameを保持するメンバ
	FrameLayout newsFrame;
	// ScrollViewを保持するメンバ
	ScrollView scrollView;

	// Table
	TableLayout listTable;
	// 前へボタン
	ImageButton backButton;
	// 次へボタン
	ImageButton nextButton;
	// 全て読むボタン
	ImageButton readAllButton;
	// ページ文字
	TextView pageText;
	/**
	 * Set by onPause and cleared by onStart and onResume; onImageLoaded drops thumbnails that
	 * arrive while it is true.
	 */
	boolean paused = false;
	/**
	 * Zero-based page number; page p covers list indices p*8 through p*8+7, so page 2 shows items
	 * 16 to 23 when that many exist.
	 */
	int pageIndex = 0;

	// タブバー
	NewsTabBar tabBar;

	// root
	RootActivityImpl rootActivity;
	/**
	 * Cached in onCreate from the host activity and used for every bitmap decode and label string.
	 */
	Resources resources;

	/**
	 * Gives each row a fresh params object that fills the table's width and height; refreshRows
	 * calls it once per added row.
	 */
	private TableLayout.LayoutParams createCellParams(final int weight,
			final int gravity) {
		final TableLayout.LayoutParams LP = new TableLayout.LayoutParams(
				TableLayout.LayoutParams.FILL_PARENT,
				TableLayout.LayoutParams.FILL_PARENT);
		return LP;
	}

	/**
	 * Builds the views that stay fixed across page turns: the table inside the scroll view's news
	 * frame, the optional tab bar, the footer background and the footer controls. It must run
	 * before refreshRows and updatePageLabel, which read listTable, pageText and the buttons it
	 * creates; run calls it once and then calls refreshRows.
	 */
	private void buildLayout() {

		scrollView = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
		newsFrame = (FrameLayout) scrollView.findViewById(R.id.news_frame);
		// Combined scale for footer margins, e.g. scaleFactor 1.5 and layout ratio 1.2 give 1.8,
		// so the 100-unit back-button margin becomes 180 px.
		final float scaledRatio = rootActivity.scaleFactor
				* rootActivity.getLayoutRatio();

		listTable = new TableLayout(getActivity());
		final int start = (pageIndex * 8) + 1;
		final int endItemIndex = (pageIndex * 8) + 8;
		if (endItemIndex > RootActivityImpl.newsData.getItems().size()) {
		}
		float margin = 0.0f;

		// 表示条件
		if (rootActivity.appSettings.isFavoriteShop()) {
			// Only favorite shops get the tab bar, so tabBar stays null otherwise; every later
			// read of tabBar.selectedTab sits behind the same isFavoriteShop check.
			tabBar = new NewsTabBar(getActivity());
			// buildTabs sets the bar's own params, which align it to the top of rootLayout, and
			// computes tabOffset.
			tabBar.buildTabs();
			rootLayout.addView(tabBar);
			final RelativeLayout.LayoutParams tabBarLayoutParams = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			tabBarLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// The table is pushed down by tabOffset so its first row starts below the tab bar;
			// without favorites the margin stays 0.
			margin = tabBar.tabOffset;
		}

		// The footer background is decoded first because its height also sets the table's bottom
		// margin.
		Bitmap bitmap = BitmapFactory.decodeResource(resources,
				R.drawable.news_footer_bg);
		// Each drawable in this file is rescaled by scaleFactor in both dimensions when that
		// factor is not 1, e.g. a 200x60 image at 1.5 becomes 300x90.
		if (rootActivity.scaleFactor != 1) {
			// リサイズ時に画像処理が必要
			bitmap = BitmapUtils.resizeBitmap(bitmap,
					bitmap.getWidth() * rootActivity.scaleFactor,
					bitmap.getHeight() * rootActivity.scaleFactor);
		}

		final FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(
				(int) rootActivity.getScreenWidth(), LayoutParams.FILL_PARENT);

		frameLayoutParams.topMargin = (int) margin;
		// Reserves the footer image's height under the table so the last rows can be scrolled
		// above the footer shown at the bottom of rootLayout.
		frameLayoutParams.bottomMargin = bitmap.getHeight();

		listTable.setLayoutParams(frameLayoutParams);
		newsFrame.addView(listTable);

		// 下の背景 news_footer_bg
		final ImageView bgImageView = new ImageView(getActivity());
		bgImageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		bgImageView.setImageBitmap(bitmap);
		final android.widget.RelativeLayout.LayoutParams bgLayoutParams = new RelativeLayout.LayoutParams(
				LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
		// The footer background, buttons and label are all aligned to the bottom of rootLayout and
		// added after its inflated content, so they are drawn over it.
		bgLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		bgImageView.setLayoutParams(bgLayoutParams);
		// 背景セット
		rootLayout.addView(bgImageView);
		{
			// 前へ news_controll_back
			bitmap = BitmapFactory.decodeResource(resources,
					R.drawable.news_controll_back);
			if (rootActivity.scaleFactor != 1) {
				// リサイズ時に画像処理が必要
				bitmap = BitmapUtils.resizeBitmap(bitmap,
						bitmap.getWidth() * rootActivity.scaleFactor,
						bitmap.getHeight() * rootActivity.scaleFactor);
			}
			backButton = new ImageButton(getActivity());
			// setBackground exists from API 16 and older releases use setBackgroundDrawable; both
			// clear the default button frame so only the image shows.
			if (Build.VERSION.SDK_INT >= 16) {
				backButton.setBackground(null);
			} else {
				backButton.setBackgroundDrawable(null);
			}
			backButton.setImageBitmap(bitmap);
			backButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// showPreviousPage rebuilds the rows and refreshes the label, which also swaps
					// the back and next images.
					showPreviousPage();

				}
			});

			// 各ボタンの設定
			final RelativeLayout.LayoutParams backLayoutParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			backLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// The back button sits bottom-left, inset by 100 scaled units; the next button mirrors
			// this from the right.
			backLayoutParams.setMargins((int) (100 * scaledRatio), 0, 0, 0);
			backButton.setLayoutParams(backLayoutParams);
			rootLayout.addView(backButton);

		}

		{
			// ページ表示
			pageText = new TextView(getActivity());
			if (Build.VERSION.SDK_INT >= 16) {
				pageText.setBackground(null);
			} else {
				pageText.setBackgroundDrawable(null);
			}
			pageText.setTextColor(Color.BLACK);

			// setTextSize takes scaled pixels and the value is truncated to an int, so 15 at
			// scaleFactor 1.5 gives 22.
			pageText.setTextSize((int) (15 * rootActivity.scaleFactor));
			pageText.setGravity(Gravity.CENTER);
			// Placeholder text; updatePageLabel at the end of buildLayout replaces it.
			pageText.setText("text");
			// 各ボタンの設定
			final RelativeLayout.LayoutParams pageLayoutParams = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			pageLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// Spans the full width with centered text, raised by 37 scaled units so it sits
			// between the back and next buttons.
			pageLayoutParams.setMargins(0, 0, 0, (int) (37 * scaledRatio));
			pageText.setLayoutParams(pageLayoutParams);
			rootLayout.addView(pageText);

		}
		{

			// 次へ news_controll_next_disabled
			bitmap = BitmapFactory.decodeResource(resources,
					R.drawable.news_controll_next_disabled);
			if (rootActivity.scaleFactor != 1) {
				// リサイズ時に画像処理が必要
				bitmap = BitmapUtils.resizeBitmap(bitmap,
						bitmap.getWidth() * rootActivity.scaleFactor,
						bitmap.getHeight() * rootActivity.scaleFactor);
			}

			// The next button starts with the disabled image; updatePageLabel picks the real image
			// and enabled state once the list size is known.
			nextButton = new ImageButton(getActivity());
			if (Build.VERSION.SDK_INT >= 16) {
				nextButton.setBackground(null);
			} else {
				nextButton.setBackgroundDrawable(null);
			}
			nextButton.setImageBitmap(bitmap);
			nextButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					showNextPage();
				}

			});

			// 各ボタンの設定
			final RelativeLayout.LayoutParams nextLayoutParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			nextLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			nextLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			nextLayoutParams.setMargins(0, 0, (int) (scaledRatio * 100), 0);
			nextButton.setLayoutParams(nextLayoutParams);
			rootLayout.addView(nextButton);

		} // 各ボタンスコープ終わり

		{

			bitmap = BitmapFactory.decodeResource(resources,
					R.drawable.news_btn_read);
			if (rootActivity.scaleFactor != 1) {
				// リサイズ時に画像処理が必要
				bitmap = BitmapUtils.resizeBitmap(bitmap,
						bitmap.getWidth() * rootActivity.scaleFactor,
						bitmap.getHeight() * rootActivity.scaleFactor);
			}
			readAllButton = new ImageButton(getActivity());
			if (Build.VERSION.SDK_INT >= 16) {
				readAllButton.setBackground(null);
			} else {
				readAllButton.setBackgroundDrawable(null);
			}
			readAllButton.setImageBitmap(bitmap);
			// Read-all is enabled only while the member has unread news at build time; the OK
			// handler disables it again after clearing the list.
			if (rootActivity.memberInfo.unreadList.size() <= 0) {
				readAllButton.setEnabled(false);
			} else {
				readAllButton.setEnabled(true);
			}
			// ダイアログ
			readAllButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					// A new dialog and toast layout are inflated on every click; the toast layout
					// is shared by the yes and no handlers, which fill in different strings.
					final Dialog dialog = new Dialog(getContext());
					final LayoutInflater factory = getActivity()
							.getLayoutInflater();
					final View dialog_layout = factory.inflate(
							R.layout.custom_dialog_read_all_news, null);
					dialog.setContentView(dialog_layout);
					// Dialog width is two thirds of the screen, e.g. 720 px on a 1080 px screen;
					// the transparent window background lets the custom layout's own shape show.
					dialog.getWindow().setLayout(
							(int) (rootActivity.getScreenWidth() * 2) / 3,
							ViewGroup.LayoutParams.WRAP_CONTENT);
					dialog.getWindow().setBackgroundDrawable(
							new ColorDrawable(Color.TRANSPARENT));
					// Not cancelable, so it closes only through one of its two buttons.
					dialog.setCancelable(false);
					final View toast_layout = getActivity()
							.getLayoutInflater().inflate(
									R.layout.custom_toast_read_all_news, null);

					final Button okButton = (Button) dialog_layout
							.findViewById(R.id.btn_dialog_yes);
					okButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							dialog.dismiss();
							// Cleared before refreshRows so the rebuilt rows evaluate isUnread
							// again when picking their backgrounds.
							rootActivity.memberInfo.unreadList = null;
							refreshRows();
							rootActivity.headerBar.setLeftMode(0);

							final String id = rootActivity.memberInfo.getUserId();
							// The event detail is a query-style string with the user id, an empty
							// unread list and the member's addNum, e.g.
							// id=42&UNREAD_NEWS_LIST=&UNREAD_NEWS_ADDNUM=3.
							final String since = "id=" + id + "&UNREAD_NEWS_LIST="
									+ "&UNREAD_NEWS_ADDNUM="
									+ String.valueOf(rootActivity.memberInfo.addNum);
							rootActivity.trackEvent("UPDATE_UNREAD_NEWS_START",since);
							// すべて読むボタン選択不可
							readAllButton.setEnabled(false);

							final TextView textView = (TextView) toast_layout
									.findViewById(R.id.tv_title_toast);
							textView.setText(getResources().getString(
									R.string.title_button_yes));
							final TextView textViewMessage = (TextView) toast_layout
									.findViewById(R.id.tv_message_toast);
							textViewMessage.setText(getResources().getString(
									R.string.message_button_yes));
							// A toast with the custom view is centered vertically and shown for
							// the short duration to confirm the choice.
							final Toast toast = new Toast(getContext());
							toast.setView(toast_layout);
							toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
							toast.setDuration(Toast.LENGTH_SHORT);
							toast.show();
						}
					});
					final Button noButton = (Button) dialog_layout
							.findViewById(R.id.btn_dialog_no);
					noButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(final View v) {
							dialog.dismiss();
							// キャンセル時
							final TextView textView = (TextView) toast_layout
									.findViewById(R.id.tv_title_toast);
							textView.setText(getResources().getString(
									R.string.title_button_no));
							final TextView textViewMessage = (TextView) toast_layout
									.findViewById(R.id.tv_message_toast);
							textViewMessage.setText(getResources().getString(
									R.string.message_button_no));
							final Toast toast = new Toast(getContext());
							toast.setView(toast_layout);
							toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
							toast.setDuration(Toast.LENGTH_SHORT);
							toast.show();
						}
					});
					dialog.show();
				}
			});

			// 各ボタンの設定
			final RelativeLayout.LayoutParams readLayoutParams = new RelativeLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			readLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			// Read-all also aligns bottom-right but with no margin, so it sits at the right edge,
			// outside the next button's 100-unit inset.
			readLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			readAllButton.setLayoutParams(readLayoutParams);
			rootLayout.addView(readAllButton);

		} // 各ボタンスコープ終わり

		// Sets the real label and back and next images for page 0 now that all footer views exist.
		updatePageLabel();

	}

	// 前のページを表示
	private void showPreviousPage() {

		// indexを戻す
		if (pageIndex > 0) {
			pageIndex--;
		}
		// Rows and label are rebuilt even when the index did not move, as on page 0.
		refreshRows();
		updatePageLabel();
	}

	// 次のページを表示
	private void showNextPage() {
		// start is the 1-based number of the first item on the page, and the page advances only if
		// start+8 does not exceed the active list's size. With 20 items, page 0 (start 1) and page
		// 1 (start 9) advance, and page 2 stops because 17+8=25 exceeds 20. With exactly 9 items,
		// page 0 advances to a page holding the ninth item alone.
		final int start = (pageIndex * 8) + 1;
		int end = RootActivityImpl.newsData.getItems().size();
		// The favorites tab (selectedTab 2) pages through getFavoriteItems instead of getItems.
		if (rootActivity.appSettings.isFavoriteShop() && tabBar.selectedTab == 2) {
			end = RootActivityImpl.newsData.getFavoriteItems().size();
		}
		// この if文でお気に入りの数が足りなく時ボタンが
		// 発動しない
		if (start + 8 > end) {
			// もう表示しきっているので終了
			return;
		}
		// 次を表示するとき
		if (start < end) {
			pageIndex++;
		}

		refreshRows();
		updatePageLabel();
	}

	// 表示する行を構築する
	private void refreshRows() {
		// ページめくりが発生するのでviewのみ更新

		// メモリを食いまくるが、消さないと無理
		listTable.removeAllViews();
		// Requests a collection right after the old rows are dropped; their finalize releases the
		// thumbnail bitmaps.
		System.gc();
		// 現ページの始まりのindexから終わりのindexに達するまでループ
		int start = (pageIndex * 8) + 1;
		// start and end are 1-based item numbers for the page, with end clamped to the active
		// list's size; start falls to end when the page begins beyond the list, as with an empty
		// list.
		int end = (pageIndex * 8) + 8;
		int size = RootActivityImpl.newsData.getItems().size();
		if (rootActivity.appSettings.isFavoriteShop() && tabBar.selectedTab == 2) {
			size = RootActivityImpl.newsData.getFavoriteItems().size();
		}
		if (end > size) {
			end = size;

		}
		if (start > end) {
			start = end;
		}

		// addNum is the number of rows to show, normally end-start+1: with 20 items on page 2,
		// start 17 and end 20 give 4. When start equals end it is 1, except that an empty list
		// gives start=end=0 and addNum 0.
		int addNum = end - start;
		if (end == start && start != 0) {
			addNum = 1;
		} else if (start != 0) {
			addNum += 1;
		}

		int item_index = 0;
		// 行の作成
		for (int i = start - 1, endItemIndex = pageIndex * 8 + addNum; i < endItemIndex; ++i) {
			item_index = i;
			if (i < 0) {
				continue;
			}
			TableRow tableRow = null;
			// Each row is a new NewsItemRow; bindRow fills it from the item at i in the list the
			// tab selects and returns that same row.
			tableRow = new NewsItemRow(getActivity());
			final TableRow row = ((NewsItemRow) tableRow).bindRow(item_index);
			// 行のレイアウトの幅を設定
			final TableLayout.LayoutParams tableRowLayoutParams = createCellParams(
					LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);

			// 行を表に追加
			listTable.addView(row, tableRowLayoutParams);

		}
		// viewの表示
		listTable.invalidate();
	}

	// ページ表示の更新
	private void updatePageLabel() {
		// Recomputes the page range the same way refreshRows does, then writes it as
		// first～last（pre total post） with a full-width tilde and parentheses: page 2 of 20 items
		// shows 17～20 with total 20, and an empty list shows 0～0 with total 0.
		final int start = (pageIndex * 8) + 1;
		int end = (pageIndex * 8) + 8;
		int size = RootActivityImpl.newsData.getItems().size();
		if (rootActivity.appSettings.isFavoriteShop() && tabBar.selectedTab == 2) {
			// お気に入りを選択している時,sizeの数が変わる
			size = RootActivityImpl.newsData.getFavoriteItems().size();
		}
		if (end > size) {
			end = size;
		}
		int start_num = start;
		if (start > end) {
			start_num = end;
		}

		final String pre = resources.getString(R.string.table_unit_before);
		final String post = resources.getString(R.string.table_unit_after);
		final String label = String.valueOf(start_num) + "\uff5e" + end + "\uff08" + pre
				+ size + post + "\uff09";

		pageText.setText(label);

		// Each call decodes and rescales both button images again, choosing the disabled image and
		// state for back on page 0 and for next on the last page.
		int backSource;
		// 次へや前へボタンの変更
		if (pageIndex == 0) {
			// 前へ
			// news_controll_back_disabled ページが0のときに無効にする
			backSource = R.drawable.news_controll_back_disabled;
			backButton.setEnabled(false);

		} else {
			backSource = R.drawable.news_controll_back;
			backButton.setEnabled(true);
		}

		Bitmap bitmap = BitmapFactory.decodeResource(resources, backSource);
		if (rootActivity.scaleFactor != 1) {
			// リサイズ時に画像処理が必要
			bitmap = BitmapUtils.resizeBitmap(bitmap,
					bitmap.getWidth() * rootActivity.scaleFactor,
					bitmap.getHeight() * rootActivity.scaleFactor);
		}
		backButton.setImageBitmap(bitmap);

		// The last page is the one whose clamped end equals the list size, e.g. page 2 of 20 or
		// page 0 of 8, which matches the check in showNextPage; an empty list also disables next.
		int nextSource = R.drawable.news_controll_next;
		// 次のページ条件
		if (end == size) {
			nextSource = R.drawable.news_controll_next_disabled;
			nextButton.setEnabled(false);
		} else {
			nextButton.setEnabled(true);
		}
		bitmap = BitmapFactory.decodeResource(resources, nextSource);
		if (rootActivity.scaleFactor != 1) {
			// リサイズ時に画像処理が必要
			bitmap = BitmapUtils.resizeBitmap(bitmap,
					bitmap.getWidth() * rootActivity.scaleFactor,
					bitmap.getHeight() * rootActivity.scaleFactor);
		}
		nextButton.setImageBitmap(bitmap);

	}

	@Override
	public void onActivityCreated(final Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	/**
	 * Caches the host activity as RootActivityImpl and its resources, and turns on the progress
	 * indicator that run turns off after the first build.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// フラグメントのタグ名設定
		tag = "NewsFragment";
		rootActivity = (RootActivityImpl) getActivity();
		resources = getActivity().getResources();
		rootActivity.setProgressVisible(true);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
			final ViewGroup container, final Bundle savedInstanceState) {
		if (rootLayout != null) {
			// The retained view is returned again when the fragment's view is recreated, keeping
			// its rows and page; a View can have only one parent, so it is detached from its old
			// container before the caller attaches it again.
			final ViewGroup parent = (ViewGroup) rootLayout.getParent();
			if (parent != null) {
				parent.removeView(rootLayout);
			}
			return rootLayout;
		}

		// The layout is built whenever none exists yet, on a fresh start and after a state
		// restore alike.
		if (rootLayout == null) {
			rootLayout = (RelativeLayout) getActivity().getLayoutInflater()
					.inflate(R.layout.fragment_news, null);
			rootLayout.setBackgroundColor(Color.WHITE);
			// Until run's posted build runs, the inflated layout shows empty on white with the
			// progress indicator visible.
			final Thread thread = new Thread(this);
			thread.start();
		}
		return rootLayout;
	}

	@Override
	public void onDestroy() {
		// Viewの解放
		if (rootLayout != null) {
			rootLayout.removeAllViews();
			// With rootLayout null, the next onCreateView inflates anew and a still-pending post
			// from run returns without building.
			rootLayout = null;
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
		if (rootActivity != null) {

			rootActivity.clearCallPending();
			// currentDrawerSlot depends on which drawer slot opens the news list.
			if (rootActivity.s2n) {
				rootActivity.currentDrawerSlot = 2;
			} else {
				rootActivity.currentDrawerSlot = 4;
			}

			if (rootActivity.headerBar != null) {
				rootActivity.headerBar.setLeftMode(0);
				rootActivity.headerBar.setLeftClickListener(0);
				rootActivity.headerBar.setRightMode(2);
				rootActivity.headerBar.setRightClickListener(2);
			}
			if (rootActivity.footerBar != null) {
				rootActivity.setMainVisible(false);
			}
			// バック時に再度リフレッシュ
			if (listTable != null && listTable.getChildCount() != 0) {
				// Only refreshes once rows exist, i.e. after the first build; rebuilding evaluates
				// each row's unread state again for its background.
				refreshRows();
			}

		}
	}

	@Override
	public void onStart() {
		// フラグメントを開始
		super.onStart();
		paused = false;
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void run() {
		// Waits 400 ms on the worker thread, then builds on the main looper because views may only
		// be touched there. Any exception, including an interrupt of the sleep, is only printed
		// and leaves the layout unbuilt.
		try {
			Thread.sleep(400);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					// Covers a fragment destroyed or detached during the wait.
					if (rootLayout == null || getActivity() == null) {
						return;
					}
					buildLayout();
					refreshRows();
					// Hides the indicator turned on in onCreate and passes the ga_news string to
					// trackScreen.
					rootActivity.setProgressVisible(false);
					rootActivity
							.trackScreen(getActivity().getString(R.string.ga_news));
				}
			});
		} catch (final Exception e1) {
			e1.printStackTrace();
		}

	}

	/**
	 * One table row per news item: a square thumbnail beside a text column. The row is both the
	 * ImageLoader callback and the Runnable that rescales the loaded bitmap off the main thread,
	 * so thumbView and thumbBitmap are shared between those threads.
	 */
	private class NewsItemRow extends TableRow implements Runnable,
			ImageLoader.ImageCallback {
		ImageLoader imageLoader = null;
		ImageView thumbView = null;
		Bitmap thumbBitmap = null;

		public NewsItemRow(final Context context) {
			super(context);
			// Each row owns its loader, so each callback reaches the row that made the request.
			imageLoader = new ImageLoader(getActivity());
			imageLoader.setCallback(this);
		}

		private TableRow bindRow(final int count) {

			NewsItem item = null;
			if (rootActivity.appSettings.isFavoriteShop()	&& tabBar.selectedTab == 2) {
				// count is a 0-based index into the list that the current tab selects.
				item = RootActivityImpl.newsData.getFavoriteItems().get(count);
			} else {
				item = RootActivityImpl.newsData.getItems().get(count);
			}
			if (item == null) {
				return this;
			}
			final int size = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 10, getActivity()
							.getResources().getDisplayMetrics());
			// Sizes are fractions of the screen width: on 1080 px the margin is 21, half margin
			// 10, thumbnail 303 px square and text column 723.
			final int margin = (int) (rootActivity.getScreenWidth() * 0.02);

			final Context context = getActivity();

			thumbView = new ImageView(context);
			thumbView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			final int size1 = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 100, getActivity()
							.getResources().getDisplayMetrics());
			final int viewSize = (int) (rootActivity.getScreenWidth() * 0.281);
			String ID;
			// Uses the first positive id among the four image ids, sending it in the request
			// string and as the id the callback gets back; with none, the row shows the no-image
			// drawable.
			if (item.getImageId() > 0) {
				ID = String.valueOf(item.getImageId());
				// どの画像をダウンロードするのか
				imageLoader.loadImage(getActivity(), "id=" + ID, ID);
			} else if (item.getImageId2() > 0) {
				ID = String.valueOf(item.getImageId2());
				// どの画像をダウンロードするのか
				imageLoader.loadImage(getActivity(), "id=" + ID, ID);
			} else if (item.getImageId3() > 0) {
				ID = String.valueOf(item.getImageId3());
				// どの画像をダウンロードするのか
				imageLoader.loadImage(getActivity(), "id=" + ID, ID);
			} else if (item.getImageId4() > 0) {
				ID = String.valueOf(item.getImageId4());
				// どの画像をダウンロードするのか
				imageLoader.loadImage(getActivity(), "id=" + ID, ID);
			} else {
				// 画像がない場合
				Bitmap bmp = BitmapFactory.decodeResource(resources, R.drawable.news_list_no_img);
				// The placeholder is forced to the thumbnail square only when scaleFactor is not
				// 1; otherwise it keeps its drawable size and CENTER_INSIDE fits it into the view.
				if(rootActivity.scaleFactor != 1){
					bmp = BitmapUtils.resizeBitmap(bmp,viewSize,viewSize);
				}

				thumbView.setImageBitmap(null);
				thumbView.setImageBitmap(bmp);
			}
			final LinearLayout profileListRow;
			profileListRow = buildTextColumn(count);

			final LayoutParams thumbParams = new TableRow.LayoutParams(
					viewSize, viewSize);
			// サムネイルと文字の間に余白をあけることができる
			final int sc = margin / 2;
			// The outer side gets the full margin and the side facing the text gets half; the text
			// column mirrors this.
			thumbParams.setMargins(margin, margin, sc, margin);

			this.addView(thumbView, thumbParams);

			final LayoutParams pTableRowParams = new TableRow.LayoutParams(
					(int) (rootActivity.getScreenWidth() * 0.67),
					LayoutParams.FILL_PARENT);
			pTableRowParams.setMargins(sc, sc, margin, sc);

			this.addView(profileListRow, pTableRowParams);

			// 各行にそれぞれ背景色を設定する
			if (rootActivity.memberInfo.isUnread(item.getNewsId())) {
				// Unread items get the pink background whatever their position.
				setBackgroundResource(R.drawable.news_list_bg_pink);
			} else {
				// Read rows alternate by list index, not position on the page: index 8, the first
				// row of page 1, is white like index 0.
				if (count % 2 == 0) {
					setBackgroundResource(R.drawable.news_list_bg_white);
				} else {
					setBackgroundResource(R.drawable.news_list_bg_gray);
				}
			}
			// Joined with slashes exactly as the item gives the parts, with no padding added.
			final String date = item.getReserveYear() + "/"
					+ item.getReserveMonth() + "/"
					+ item.getReserveDate();

			final int newID = item.getNewsId();
			// A click passes the date, the news id and, for favorite shops, the selected tab to
			// logger.logTagged under the fragment's tag.
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(final View v) {
					final Bundle bundle = new Bundle();
					bundle.putString("NEWS_DATE", date);
					bundle.putInt("NEWS_ID", newID);
					if (rootActivity.appSettings.isFavoriteShop()) {
						bundle.putInt("NEWS_CATEGORY",
								tabBar.selectedTab);
					}
					logger.logTagged(tag,
							"move_news_detail" ,bundle);
				}
			});

			return this;
		}

		/**
		 * Builds the vertical text block: a bold title cut to three lines, the content cut to two,
		 * and a bottom strip with the date and an arrow at the right. It reads the item again from
		 * the list bindRow uses, so both calls must see the same tab.
		 */
		private LinearLayout buildTextColumn(final int count) {
			final int size = (int) TypedValue.applyDimension(
					TypedValue.COMPLEX_UNIT_DIP, 10, getActivity()
							.getResources().getDisplayMetrics());

			NewsItem item = null;
			if (rootActivity.appSettings.isFavoriteShop()	&& tabBar.selectedTab == 2) {

				item = RootActivityImpl.newsData.getFavoriteItems().get(count);
			} else {

				item = RootActivityImpl.newsData.getItems().get(count);
			}
			if (item == null) {
				return this;
			}
			// scaledRatio scales the margins here, while text sizes use scaleFactor alone.
			float scaledRatio = rootActivity.scaleFactor;
			scaledRatio *= rootActivity.getLayoutRatio();

			final Context context = getActivity();
			final LinearLayout columnView = new LinearLayout(context);
			columnView.setOrientation(LinearLayout.VERTICAL);

			final TextView titleText = new TextView(getActivity());

			titleText.setTextSize((int) (12 * rootActivity.scaleFactor));
			titleText.setTypeface(null, Typeface.BOLD);
			titleText.setEllipsize(TextUtils.TruncateAt.END);
			titleText.setTextColor(Color.BLACK);
			// ３行目に到達したら表示をおしりからカットしたい
			titleText.getViewTreeObserver().addOnGlobalLayoutListener(
					new OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							// リスナーの解除
							titleText.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
							// Truncation waits for the first global layout, when the text has been
							// measured; the listener removes itself first so it runs once per
							// view.
							BitmapUtils.truncateLines(titleText, 3, TruncateAt.END);
						}
					});
			// The text is set after the listener is registered, so the first layout pass sees the
			// full title.
			titleText.setText(item.getTitle());

			final LinearLayout.LayoutParams titleLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			titleLayoutParams.topMargin = (int) (10 * scaledRatio);
			titleText.setLayoutParams(titleLayoutParams);

			columnView.addView(titleText);
			titleText.invalidate();

			final TextView commentText = new TextView(getActivity());
			commentText.setTextSize((int) (10 * rootActivity.scaleFactor));
			commentText.setSingleLine(false);// 複数行表示ＯＫ（改行）
			// setMaxLines(2) already caps the height, and the layout listener below applies END
			// truncation to the same two-line limit.
			commentText.setMaxLines(2);
			commentText.setEllipsize(TextUtils.TruncateAt.END);
			commentText.setTextColor(Color.BLACK);
			commentText.setText(item.getContent());

			// ２行目に到達したら表示をおしりからカットしたい
			commentText.getViewTreeObserver().addOnGlobalLayoutListener(
					new OnGlobalLayoutListener() {
						@Override
						public void onGlobalLayout() {
							// リスナーの解除
							commentText.getViewTreeObserver()
									.removeGlobalOnLayoutListener(this);
							BitmapUtils.truncateLines(commentText,
									2, TruncateAt.END);
						}
					});

			final LinearLayout.LayoutParams commentLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			commentLayoutParams.topMargin = (int) (10 * scaledRatio);

			commentText.setLayoutParams(commentLayoutParams);

			columnView.addView(commentText);
			commentText.invalidate();

			final FrameLayout dateFrameLayout = new FrameLayout(getActivity());
			final LinearLayout.LayoutParams dateFrameLayoutParams = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.FILL_PARENT,
					LinearLayout.LayoutParams.FILL_PARENT);
			// The date frame spans the text column's 67%-of-screen width, so right-bottom gravity
			// places the date and arrow at the column's right edge.
			dateFrameLayout
					.setLayoutParams(new LinearLayout.LayoutParams(
							(int) (rootActivity.getScreenWidth() * 0.67),
							LinearLayout.LayoutParams.FILL_PARENT));

			final TextView dateText = new TextView(getActivity());

			dateText.setTextColor(Color.BLACK);
			dateText.setGravity(Gravity.RIGHT | Gravity.BOTTOM);
			final String date = item.getReserveYear() + "/"
					+ item.getReserveMonth() + "/"
					+ item.getReserveDate();

			dateText.setText(date);
			final FrameLayout.LayoutParams dateLayoutParams = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.FILL_PARENT,
					FrameLayout.LayoutParams.WRAP_CONTENT);
			dateLayoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			dateLayoutParams.bottomMargin = (int) (rootActivity.getScreenWidth() * 0.01);
			// The date's right margin is 20 scaled units plus 1% of the width, while the arrow
			// uses only the 1%, so the date ends to the left of any arrow narrower than 20 scaled
			// units.
			dateLayoutParams.rightMargin = (int) ((20 * scaledRatio) + (rootActivity
					.getScreenWidth() * 0.01));
			dateText.setLayoutParams(dateLayoutParams);

			dateFrameLayout.addView(dateText);
			columnView.addView(dateFrameLayout);

			Bitmap bitmap1 = BitmapFactory.decodeResource(resources, R.drawable.news_listarrow);
			if (rootActivity.scaleFactor != 1) {
				// リサイズ時に画像処理が必要
				bitmap1 = BitmapUtils.resizeBitmap(bitmap1,
						bitmap1.getWidth() * rootActivity.scaleFactor,
						bitmap1.getHeight() * rootActivity.scaleFactor);
			}
			final ImageView arrowImageView = new ImageView(getActivity());
			arrowImageView.setImageBitmap(null);
			arrowImageView.setImageBitmap(bitmap1);
			final int w = bitmap1.getWidth();
			final int h = bitmap1.getHeight();
			// The params use the final bitmap size, so the view matches the scaled image.
			final FrameLayout.LayoutParams arrowLayoutParams = new FrameLayout.LayoutParams(w, h);
			arrowLayoutParams.gravity = Gravity.RIGHT | Gravity.BOTTOM;
			// Half of 10 dp in pixels, e.g. 15 px at density 3.
			arrowLayoutParams.bottomMargin = (int) (size / 2);
			arrowLayoutParams.rightMargin = (int) (rootActivity.getScreenWidth() * 0.01);

			arrowImageView.setLayoutParams(arrowLayoutParams);
			dateFrameLayout.addView(arrowImageView);

			return columnView;
		}

		/**
		 * Called by this row's loader. The id "maintenance" is only logged as a warning and no
		 * image is set; a null bitmap or a paused fragment is dropped, leaving the thumbnail
		 * empty. Otherwise the bitmap is stored and run scales it on a new thread.
		 */
		@Override
		public void onImageLoaded(final Bitmap bitmap, final String id) {

			if (id.equals("maintenance")) {
				logger.logWarning(tag, "maintenance", null);
				return;
			}

			if (bitmap == null) {
				return;
			}

			if (paused) {
				// 画面が非表示の場合、画像表示しない
				return;
			}
			thumbBitmap = bitmap;

			final Thread thread = new Thread(this);
			thread.start();
		}

		/**
		 * When the row is garbage-collected, it detaches the row from its loader, clears the
		 * thumbnail view and recycles the bitmap.
		 */
		@Override
		protected void finalize() throws Throwable {
			try {
				super.finalize();
			} finally {
				imageLoader.setCallback(null);

				if (thumbView != null) {

					if (Build.VERSION.SDK_INT >= 16) {
						thumbView.setBackground(null);
					} else {
						thumbView.setBackgroundDrawable(null);
					}
					thumbView.setImageBitmap(null);
					thumbView = null;
				}

				if (thumbBitmap != null) {
					thumbBitmap.recycle();
					thumbBitmap = null;
				}
			}
		}

		/**
		 * Fits the loaded bitmap into the thumbnail square and keeps its aspect, because the
		 * smaller of the two ratios wins: 600x400 into 303 gives min(0.505, 0.7575) = 0.505 and a
		 * 303x202 bitmap. The resize runs on this worker thread; only setImageBitmap is posted to
		 * the main looper.
		 */
		@Override
		public void run() {
			float scalW = 0;
			float scalH = 0;
			float scale = 0;
			try {
				final int viewSize = (int) TypedValue.applyDimension(
						TypedValue.COMPLEX_UNIT_DIP, 100, getActivity()
								.getResources().getDisplayMetrics());
				final float thumbnailSize = (int) (rootActivity.getScreenWidth() * 0.281);

				scalW = thumbnailSize / thumbBitmap.getWidth();
				scalH = thumbnailSize / thumbBitmap.getHeight();
				scale = Math.min(scalW, scalH);

				// A zero scale, which comes from a zero thumbnail size, skips the resize.
				if (scale != 0) {
					thumbBitmap = BitmapUtils.resizeBitmap(thumbBitmap,
							thumbBitmap.getWidth() * scale,
							thumbBitmap.getHeight() * scale);
				}

				// UIスレッドにImageViewの更新をお願いする
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						if (thumbView != null) {
							thumbView.setImageBitmap(null);
							thumbView.setImageBitmap(thumbBitmap);
						}
					}
				});

			} catch (final Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Two image buttons side by side, for all news (selectedTab 1) and favorites (selectedTab 2).
	 * A tab is shown as selected by disabling its button: each state list maps enabled to the
	 * plain image and disabled to the selected image, so the disabled button looks selected and
	 * ignores repeat taps.
	 */
	private class NewsTabBar extends LinearLayout {
		// 上にdrawableのnews_tab_new のnewsボタン
		ImageButton newButton;
		// お気に入りボタン
		ImageButton favoButton;

		/**
		 * Distance the table is pushed down, set in buildTabs.
		 */
		float tabOffset = 0;
		/**
		 * 1 for all news and 2 for favorites; starts at 1 to match newButton starting disabled.
		 */
		int selectedTab = 1;

		public NewsTabBar(final Context context) {
			super(context);

		}

		public LinearLayout buildTabs() {
			// ボタン１ドラブラブルを取得
			Bitmap bmp1;
			bmp1 = BitmapFactory.decodeResource(resources, R.drawable.news_tab_new_selected);

			if (rootActivity.scaleFactor != 1) {
				// リサイズ時に画像処理が必要
				bmp1 = BitmapUtils.resizeBitmap(bmp1,
						bmp1.getWidth() * rootActivity.scaleFactor,
						bmp1.getHeight() * rootActivity.scaleFactor);
			}
			// Scaled tab height minus 3% of the screen width, so the list slightly overlaps the
			// bar's bottom: a 100 px tab on a 1080 px screen gives 100 - 32.4 = 67.6, used as a 67
			// px top margin.
			tabOffset = (float) (bmp1.getHeight() - (rootActivity.getScreenWidth() / 2 * 0.06));
			newButton = new ImageButton(getActivity());
			final int newSelectedId = getResources().getIdentifier(
					"news_tab_new_selected", "drawable",
					getActivity().getPackageName());
			final int newUnselectedId = getResources().getIdentifier(
					"news_tab_new", "drawable", getActivity().getPackageName());

			final Drawable newSelected = resources
					.getDrawable(newSelectedId);
			final Drawable newUnselected = resources.getDrawable(newUnselectedId);

			final StateListDrawable newSLD = new StateListDrawable();
			// The enabled entry comes first, and StateListDrawable uses the first entry that
			// matches, so an enabled button shows the plain image.
			newSLD.addState(new int[] { android.R.attr.state_enabled }, newUnselected);
			newSLD.addState(new int[] { -android.R.attr.state_enabled }, newSelected);
			if (Build.VERSION.SDK_INT >= 16) {
				newButton.setBackground(newSLD);
			} else {
				newButton.setBackgroundDrawable(newSLD);
			}
			final LinearLayout.LayoutParams newParams = new LinearLayout.LayoutParams(
					bmp1.getWidth(), bmp1.getHeight());
			newButton.setLayoutParams(newParams);
			// Starts disabled, i.e. selected, matching selectedTab 1.
			newButton.setEnabled(false);
			newButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
				    // タブの切り替え後ページ更新、ラベル更新
					favoButton.setEnabled(true);
					newButton.setEnabled(false);
					selectedTab = 1;
					// The page goes back to 0 on a tab switch because the other list can be
					// shorter than the current page; selectedTab is set first because refreshRows
					// and updatePageLabel read it.
					getOuter().pageIndex = 0;
					refreshRows();
					updatePageLabel();
				}

			});
			addView(newButton);
			// ボタン２ドラブラブルを取得
			Bitmap bmp2;
			bmp2 = BitmapFactory.decodeResource(resources, R.drawable.news_tab_favo);
			if (rootActivity.scaleFactor != 1) {
				// リサイズ時に画像処理が必要
				bmp2 = BitmapUtils.resizeBitmap(bmp2, bmp2.getWidth()
						* rootActivity.scaleFactor,
						bmp2.getHeight() * rootActivity.scaleFactor);
			}

			favoButton = new ImageButton(getActivity());

			final int favoSelectedId = getResources().getIdentifier(
					"news_tab_favo_selected", "drawable",
					getActivity().getPackageName());
			final int favoUnselectedId = getResources().getIdentifier(
					"news_tab_favo", "drawable", getActivity().getPackageName());

			final Drawable favoSelected = resources
					.getDrawable(favoSelectedId);
			final Drawable favoUnselected = resources
					.getDrawable(favoUnselectedId);

			final StateListDrawable favoSLD = new StateListDrawable();

			favoSLD.addState(new int[] { android.R.attr.state_enabled },
					favoUnselected);
			favoSLD.addState(new int[] { -android.R.attr.state_enabled },
					favoSelected);

			if (Build.VERSION.SDK_INT >= 16) {
				favoButton.setBackground(favoSLD);
			} else {
				favoButton.setBackgroundDrawable(favoSLD);
			}
			final LinearLayout.LayoutParams favoParams = new LinearLayout.LayoutParams(
					bmp2.getWidth(), bmp2.getHeight());
			favoButton.setLayoutParams(favoParams);

			favoButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					favoButton.setEnabled(false);
					newButton.setEnabled(true);
					selectedTab = 2;
					// tabを変えたらページも0に戻して更新
					getOuter().pageIndex = 0;
					refreshRows();
					updatePageLabel();
				}

			});
			addView(favoButton);
			// タブバーを画面上部に配置
			final RelativeLayout.LayoutParams tabLayoutParams = new RelativeLayout.LayoutParams(
					LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
			// Aligns the bar to the top of rootLayout, where the table leaves tabOffset of space.
			tabLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
			setLayoutParams(tabLayoutParams);

			return this;

		}

		/**
		 * Gives the click handlers the enclosing fragment so they can reset its pageIndex.
		 */
		final NewsFragment3 getOuter() {
			return NewsFragment3.this;
		}
	}
}
