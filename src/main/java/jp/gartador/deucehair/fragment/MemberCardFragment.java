/*
 * Shows a member card screen and lets the user view and store a card number. onCreate shows the
 * activity's progress indicator, and onCreateView inflates an empty root and starts this fragment
 * as a background thread. That thread waits, then posts buildLayout to the main thread, which
 * appends the card image, a numeric input over an underlay image, and an image button, and then
 * hides the indicator. The card number is shared through the static RootActivityImpl.memberInfo:
 * the field starts with its stored value, Enter either refills an empty field from it or stores
 * the typed text, and refresh copies it back in. onResume sets the header bar and drawer each time
 * the screen becomes active.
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
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.common.base.LoggingFragment;
import jp.gartador.deucehair.common.method.BitmapUtils;

/**
 * Runnable is implemented so that onCreateView can pass the fragment itself to a new Thread; run()
 * is the delay-and-post step that leads to buildLayout. The TextWatcher methods of the class are
 * empty, and the input field registers its own anonymous watcher instead.
 */
public class MemberCardFragment extends LoggingFragment implements TextWatcher, Runnable {

	// インスタンス
	RootActivityImpl activity;

	// レイアウト
	RelativeLayout rootView;
	/**
	 * Created only inside buildLayout, so it stays null until the posted build has run; refresh
	 * checks for that.
	 */
	EditText cardNumberInput;

	// 表示データ
	int memberId;

	// 入力データ
	boolean isCardNumberEditing = false;

	// 状態
	boolean isInputReady = false;
	boolean isFontLoaded = false;
	boolean isImageScaled = false;
	boolean isLayoutBuilt = false;
	boolean isSubmitting = false;
	ArrayList<Integer> pendingIds = new ArrayList<>();
	ArrayList<Integer> recentIds = new ArrayList<>();

	// メンバ変数
	boolean isRefreshing = false;
	private boolean isPaused = false;
	Resources resources;

	// MARK: - Lifecycle
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The tag is passed to logEventWith when a typed card number is stored.
		this.tag = "MemberCardFragment";

		// activity, resources and memberId are assigned on every creation, including a restore from
		// saved state; every later use of them (onResume, buildLayout) depends on this.
		activity = (RootActivityImpl) this.getActivity();
		// リソースの取得
		this.resources = getActivity().getResources();

		// インジケータの表示
		activity.setProgressVisible(true);

		// 表示データの取得
		this.memberId = getArguments().getInt("MEMBER_ID");
	}

	/**
	 * The activity's inflater is used with a null parent, so the root gets no layout params from
	 * the container; its children are added later by buildLayout.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated and the build thread started on every creation, including a
		// restore from saved state.
		this.rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_member_card, null);
		rootView.setBackgroundColor(Color.rgb(243, 240, 235));
		// 非同期でUIスレッドをブロックしないように
		new Thread(this).start();
		return rootView;
	}

	/**
	 * Clearing rootView here makes the runnable posted by run() skip buildLayout if the fragment
	 * is destroyed before the 400 ms delay ends.
	 */
	@Override
	public void onDestroy() {

		// レイアウトルート
		if (rootView != null) {
			rootView.removeAllViews();
			rootView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The activity is cached in onCreate, so this guard only matters if getActivity() returned
		// null there.
		if (this.activity != null) {
			this.activity.clearCallPending();
			this.activity.currentDrawerSlot = 1;
			if (this.activity.headerBar != null) {
				// The header modes depend only on whether memberId equals 1: it gets modes 0 and
				// 2, and any other id gets modes 3 and 4, which headerBar interprets.
				if (this.memberId == 1) {
					this.activity.headerBar.setLeftMode(0);
					this.activity.headerBar.setLeftClickListener(0);
					this.activity.headerBar.setRightMode(2);
					this.activity.headerBar.setRightClickListener(2);
				} else {
					this.activity.headerBar.setLeftMode(3);
					this.activity.headerBar.setLeftClickListener(3);
					this.activity.headerBar.setRightMode(4);
					this.activity.headerBar.setRightClickListener(4);
				}
			}
			if (this.activity.drawerLayout != null) {
				this.activity.drawerLayout.closeDrawer(Gravity.LEFT);
				// The drawer stays locked closed while this screen is shown, so a swipe cannot
				// open it.
				this.activity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			}

		}
	}

	// MARK: - Layout
	public void buildLayout() {

		// 画面比（レスポンシブ対応）
		float rate = this.activity.scaleFactor * this.activity.scaleFactor;

		// スクロールルート
		ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
		// Children are appended in order: card image, card-number frame, then button, so they
		// stack in that order inside the scroll container.
		LinearLayout scrollRoot = (LinearLayout) scrollView.findViewById(R.id.member_card_frame);

		// メンバーカード（メイン画像）
		Bitmap bitmapCard = BitmapFactory.decodeResource(this.resources, R.drawable.member_card_mv);
		// Bitmaps are resized only when scaleFactor differs from 1; for example, a 600-pixel-wide
		// image at scaleFactor 1.5 becomes 900 pixels wide.
		if (this.activity.scaleFactor != 1.0f) {
			bitmapCard = BitmapUtils.resize(bitmapCard, bitmapCard.getWidth() * this.activity.scaleFactor, bitmapCard.getHeight() * this.activity.scaleFactor);
		}
		ImageView imageViewCard = new ImageView(getActivity());
		imageViewCard.setImageBitmap(bitmapCard);
		imageViewCard.setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		scrollRoot.addView(imageViewCard);


		// カード番号
		FrameLayout cardNumberFrame = new FrameLayout(getActivity());

		// カード番号SP
		Bitmap bitmapCardnumberUnderImage = BitmapFactory.decodeResource(this.resources, R.drawable.member_card_number);
		if (this.activity.scaleFactor != 1.0f) {
			bitmapCardnumberUnderImage = BitmapUtils.resize(bitmapCardnumberUnderImage, bitmapCardnumberUnderImage.getWidth() * this.activity.scaleFactor, bitmapCardnumberUnderImage.getHeight() * this.activity.scaleFactor);
		}

		// カード番号SP
		ImageView imageViewCardnumberUnder = new ImageView(getActivity());
		imageViewCardnumberUnder.setImageBitmap(bitmapCardnumberUnderImage);
		LinearLayout.LayoutParams paramsCardnumberUnder = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		// The margins scale by rate, the square of scaleFactor: at 1.5 the rate is 2.25, so 50 *
		// 2.25 = 112.5 is truncated to 112 pixels above and below.
		paramsCardnumberUnder.topMargin = paramsCardnumberUnder.bottomMargin = (int) (50 * rate);
		cardNumberFrame.setLayoutParams(paramsCardnumberUnder);
		cardNumberFrame.addView(imageViewCardnumberUnder);

		int underImageHeight = bitmapCardnumberUnderImage.getHeight();
		String hintText = resources.getString(R.string.member_cardnumber_hint);

		cardNumberInput = new EditText(getActivity());
		// setBackground exists only from API 16, so older devices use setBackgroundDrawable;
		// either way, removing the background lets the underlay image show behind the text.
		if (Build.VERSION.SDK_INT < 16) {
			cardNumberInput.setBackgroundDrawable(null);
		} else {
			cardNumberInput.setBackground(null);
		}
		cardNumberInput.bringToFront();
		cardNumberInput.setInputType(InputType.TYPE_CLASS_NUMBER);

		// The int cast truncates, so scaleFactor 1.5 gives 19.5, which becomes 19; this small size
		// is for the hint, and the afterTextChanged listener switches it to the 32-based size once
		// text is present.
		cardNumberInput.setTextSize((int) (13 * this.activity.scaleFactor));
		cardNumberInput.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
		cardNumberInput.setHint(hintText);
		cardNumberInput.setEllipsize(TextUtils.TruncateAt.END);
		cardNumberInput.setSingleLine();
		cardNumberInput.setHintTextColor(Color.rgb(61, 49, 28));
		cardNumberInput.setEnabled(true);
		cardNumberInput.setMaxLines(1);

		InputFilter[] filters = new InputFilter[1];
		int strLenth = 20;
		// LengthFilter caps the content at 20 characters, so longer pasted or typed input is cut
		// off.
		filters[0] = new InputFilter.LengthFilter(strLenth);
		cardNumberInput.setFilters(filters);

		cardNumberInput.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));

		// When a number is already stored, the field opens showing it at the large input size
		// instead of showing the hint.
		if (RootActivityImpl.memberInfo.getCardNumber() != null && RootActivityImpl.memberInfo.getCardNumber().length() > 0) {
			// 入力済みの時
			cardNumberInput.setText(RootActivityImpl.memberInfo.getCardNumber());
			cardNumberInput.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
			cardNumberInput.setTextSize((int) (32 * this.activity.scaleFactor));
		}

		cardNumberInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// ユーザからの操作
				SpannableStringBuilder inputString = (SpannableStringBuilder) cardNumberInput.getText();
				// The text size follows whether the field is empty: 13 * scaleFactor for the hint
				// and 32 * scaleFactor for digits, so deleting all digits returns the field to
				// hint size.
				String str = inputString.toString();

				// 空文字か
				if (str == null || str.equals("")) {
					// placeholderでのフォント設定
					cardNumberInput.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
					cardNumberInput.setTextSize((int) (13 * activity.scaleFactor));
				} else {
					// 入力中のフォント設定
					cardNumberInput.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
					cardNumberInput.setTextSize((int) (32 * activity.scaleFactor));
				}
			}
		});
		cardNumberInput.setOnKeyListener(new View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Only the key-down of Enter is handled and consumed by returning true; every
				// other key returns false so normal typing still reaches the field.
				if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
					// キーボード非表示
					InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
					inputMethodManager.hideSoftInputFromWindow(v.getWindowToken(), 0);
					// カード番号
					SpannableStringBuilder cardNumberString = (SpannableStringBuilder) cardNumberInput.getText();
					String str = cardNumberString.toString();
					// An empty field on Enter is refilled from the stored number rather than
					// clearing it, so the stored value is kept.
					if (str == null || str.equals("")) {
						// カード番号入力欄が空だったら自動入力
						cardNumberInput.setText(RootActivityImpl.memberInfo.getCardNumber());
						cardNumberInput.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
						cardNumberInput.setTextSize((int) (32 * activity.scaleFactor));
					} else {
						// カード番号をキャッシュに保存
						RootActivityImpl.memberInfo.setCardNumber(str);
						logEventWith(tag, "update_card_number", null);
					}

					return true;
				}
				return false;
			}
		});

		// 入力フォーム
		int frameWidth = (int) this.activity.getScreenWidth();
		// The field is sized from the screen width: on a 1080-pixel screen it is 1080 wide and
		// (int)(1080 * 0.1555) = 167 high, with a 167 top margin and 49 right padding, so the
		// digits line up with the underlay image.
		int frameHeight = (int) (this.activity.getScreenWidth() * 0.1555);
		FrameLayout.LayoutParams formLayoutParams = new FrameLayout.LayoutParams(frameWidth, frameHeight);
		// RIGHT gravity places the input at the right side of the frame that also holds the
		// underlay image.
		formLayoutParams.gravity = Gravity.RIGHT;
		formLayoutParams.topMargin = (int) (this.activity.getScreenWidth() * 0.155);
		cardNumberInput.setLayoutParams(formLayoutParams);
		cardNumberInput.setPadding(0, 0, (int) (this.activity.getScreenWidth() * 0.046), 0);

		cardNumberFrame.addView(cardNumberInput);
		scrollRoot.addView(cardNumberFrame);

		// ボタン
		ImageButton cardNumberButton = new ImageButton(getActivity());
		cardNumberButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
		Bitmap bitmapCardnumberButton = BitmapFactory.decodeResource(this.resources, R.drawable.btn_card_number);
		// スケーリング
		if (this.activity.scaleFactor != 1.0f) {
			bitmapCardnumberButton = BitmapUtils.resize(bitmapCardnumberButton, bitmapCardnumberButton.getWidth() * this.activity.scaleFactor, bitmapCardnumberButton.getHeight() * this.activity.scaleFactor);
		}
		cardNumberButton.setImageBitmap(bitmapCardnumberButton);
		if (Build.VERSION.SDK_INT < 16) {
			cardNumberButton.setBackgroundDrawable(null);
		} else {
			cardNumberButton.setBackground(null);
		}
		LinearLayout.LayoutParams cardNumberButtonParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		// The button sits at the bottom left, and its bottom margin uses the same squared rate as
		// the card-number frame.
		cardNumberButtonParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
		cardNumberButtonParams.leftMargin = 0;
		cardNumberButtonParams.bottomMargin = (int) (48 * rate);
		cardNumberButton.setLayoutParams(cardNumberButtonParams);
		scrollRoot.addView(cardNumberButton);
		cardNumberButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A click only logs the move_member_card_new event; nothing else happens in the
				// code shown.
				logEvent("move_member_card_new");
			}
		});
	}

	// MARK: - Thread
	@Override
	public void run() {

		// 少し待ってからUIスレッドでレイアウトを構築
		try {
			// The 400 ms wait runs on the worker thread, so the main thread can draw the progress
			// indicator before the bitmap-heavy build starts.
			Thread.sleep(400);

			// Views may only be touched on the main thread, so buildLayout and the indicator
			// change are posted to the main looper rather than run here.
			Handler hander = new Handler(Looper.getMainLooper());
			hander.post(new Runnable() {
				@Override
				public void run() {
					// The layout is built only while the root view still exists; the indicator
					// shown in onCreate is hidden afterwards.
					if (rootView != null) {
						buildLayout();
					}
					// インジケータ消す
					activity.setProgressVisible(false);
				}
			});
		} catch (Exception e) {
			// If the sleep is interrupted, nothing is posted, so buildLayout never runs and the
			// indicator is not hidden by this path.
			e.printStackTrace();
		}
	}

	/**
	 * Shows the stored card number again after the user data changed; the views are not rebuilt.
	 */
	public void refresh() {
		// Before buildLayout runs, the field is null and nothing happens; a null stored number
		// also leaves the current text unchanged.
		if (cardNumberInput != null && RootActivityImpl.memberInfo.getCardNumber() != null) {
			cardNumberInput.setText(RootActivityImpl.memberInfo.getCardNumber());
		}
	}

	// MARK: - Callback
	@Override
	public void onTextChanged(CharSequence c, int start, int before, int after) {
	}

	/**
	 * These callbacks belong to the fragment's own TextWatcher interface and do nothing; size
	 * switching is done by the field's anonymous watcher.
	 */
	@Override
	public void beforeTextChanged(CharSequence c, int start, int count, int after) {
	}

	@Override
	public void afterTextChanged(Editable e) {
	}

}
