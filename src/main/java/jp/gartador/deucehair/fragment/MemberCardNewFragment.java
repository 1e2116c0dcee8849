/*
 * Builds a member card screen in code: a title bar with a rank label, a rank-specific card image
 * with an editable name field, a CODE 128 barcode of the point number plus the zero-padded member
 * number, an optional second barcode for a secondary ID, and a bottom button area. onCreateView
 * inflates the base layout and starts a background thread with the fragment itself as its body.
 * run waits 30 ms and posts buildCardViews to the main looper, and reloadCard clears the frame and
 * repeats that path. buildCardViews reads member data from static fields on RootActivityImpl and
 * stacks every child of the card FrameLayout by setting its top margin to the running
 * contentHeight. Taps on the barcode areas open dialog fragments, and Enter in the name field
 * writes the name back to the shared member info.
 */
package jp.gartador.deucehair.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.EnumMap;
import java.util.Map;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.common.base.LoggingFragment;
import jp.gartador.deucehair.common.method.BitmapUtils;

/**
 * Implements Runnable so that the fragment itself is the body of the background thread started by
 * onCreateView and reloadCard; run delays briefly, then builds the card views on the main thread.
 */
public class MemberCardNewFragment extends LoggingFragment implements Runnable {

	// ---- 親Activity ----
	RootActivityImpl rootActivity;
	/**
	 * Cached from the host activity in onCreate; used to decode every drawable and to look up the
	 * rank strings.
	 */
	Resources		 resources;
	/**
	 * Supplies the density that TypedValue.applyDimension uses to turn dp margins into pixels.
	 */
	DisplayMetrics 	 displayMetrics;

	// ---- ビューパーツ ----
	RelativeLayout contentView;
	/**
	 * Target FrameLayout for every generated view; it is looked up inside the inflated scroll view
	 * on each build and emptied by reloadCard.
	 */
	FrameLayout	   cardFrame;

	// ---- 会員情報 ----
	String rank;
	/**
	 * Recreated on every build; the Enter key listener reads it to copy the typed name into the
	 * shared member info.
	 */
	EditText nameInput;
	/**
	 * Read from the shared member info on each build; an empty string leaves out the second
	 * barcode block, and the value must be non-null because equals is called on it.
	 */
	String secondaryCode;

	// ---- ダイアログ制御用 ----
	PointDialogFragment 	barcodeDialog;
	/**
	 * Each field holds the dialog most recently opened by a tap on its barcode area; every tap
	 * makes a new instance.
	 */
	BarcodeDialogFragment	altBarcodeDialog;

	// -- コンテンツの高さ --
	double contentHeight;

	// -- バーコード画像作成ロジック（ZXingライブラリ利用）--
	//Latin-1外の文字を含む場合はUTF-8を指定する
	private static String charsetHintFor(CharSequence cs) {
		// Stops at the first char above 0xFF, that is outside Latin-1: "ABC123" gives null, while
		// a string holding any kana or kanji gives "UTF-8".
		for (int i = 0; i < cs.length(); i++) {
			char c = cs.charAt(i);
			if (c > 0xFF) {
				return "UTF-8";
			}
		}
		return null;
	}

	//CODE 128 renderer
	private Bitmap renderBarcode(String content, BarcodeFormat format, int width, int height)
			throws WriterException {
		// A null content yields a null bitmap instead of an exception, and setImageBitmap then
		// leaves the view empty.
		if (content == null) {
			return null;
		}

		// Stays null for Latin-1-only content, so the encoder runs with its defaults; a map is
		// made only when a charset must be named.
		Map<EncodeHintType,Object> hints = null;  // For passing hint to the encoder
		String encoding = charsetHintFor(content);
		if (encoding != null) {
			hints = new EnumMap<EncodeHintType,Object>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, encoding);
		}

		Bitmap bmp;
		MultiFormatWriter encoder = new MultiFormatWriter();
		BitMatrix bitMatrix = null;
		// An IllegalArgumentException from the encoder, such as for content the format rejects,
		// becomes a null result; a WriterException still reaches the caller.
		try {
			bitMatrix = encoder.encode(content, format, width, height, hints);
		}catch(IllegalArgumentException e){
			return null;
		}

		// The bitmap takes the matrix's dimensions rather than the width and height arguments, so
		// the ImageView that shows it does the final fit to its layout size.
		int mw = bitMatrix.getWidth();
		int mh = bitMatrix.getHeight();
		// Pixels are stored row by row: in a matrix 3 wide, the module at x=1, y=1 goes to index
		// 1*3+1 = 4.
		int[] pixels = new int[mw * mh];
		for (int y = 0; y < mh; y++) {
			int offset = y * mw;
			for (int x = 0; x < mw; x++) {
				// Set modules become opaque black and unset ones opaque white, so the image has no
				// transparent areas.
				pixels[offset+x] = bitMatrix.get(x,y) ? 0xFF000000 : 0xFFFFFFFF;
			}
		}
		bmp = Bitmap.createBitmap(mw, mh,Bitmap.Config.ARGB_8888);
		bmp.setPixels(pixels, 0, mw, 0, 0, mw, mh);
		return bmp;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set before any listener built later passes tag to the logger.
		tag = "MemberCardNewFragment";
		// Fields are set on every creation, including after a restore.
		rootActivity 	= ((RootActivityImpl)getActivity());
		resources 		= getActivity().getResources();
		displayMetrics 	= resources.getDisplayMetrics();
		// The progress indicator shown here is hidden by run once buildCardViews has finished.
		rootActivity.setProgressVisible(true);
		getArguments();
	}

	/**
	 * Must run on the main thread after contentView has been inflated; run posts it there. Because
	 * cardFrame is a FrameLayout, its children would overlap, so each section after the title gets
	 * a top margin equal to contentHeight, which is then raised by that section's height; the
	 * order of adds and height updates fixes the vertical order. contentHeight is reassigned from
	 * the title height at the start, so a rebuild after reloadCard starts again from the top.
	 */
	public void buildCardViews(){
		//タブヘッダ等を隠す
		rootActivity.setMainVisible(false);


		//カードが表示されるFrameLayout
		cardFrame = (FrameLayout) ((ScrollView) contentView.findViewById(R.id.scrollView1 )).findViewById(R.id.member_card_frame);

		//セカンダリIDを取得
		secondaryCode = RootActivityImpl.memberInfo.getSecondaryId();

		//会員用タイトル画像を生成
		Bitmap member_title_bitmap = BitmapFactory.decodeResource(resources, R.drawable.member_title);
		//画像の解像度調整
		if(rootActivity.scaleFactor != 1.0f) {
			// BitmapUtils.scale gets the width and height multiplied by scaleFactor, only when
			// that factor is not 1: a 720x120 title with a factor of 1.5 is passed 1080 and 180.
			member_title_bitmap = BitmapUtils.scale(
					member_title_bitmap,
					(member_title_bitmap.getWidth() * rootActivity.scaleFactor),
					(member_title_bitmap.getHeight() * rootActivity.scaleFactor));
		}
		Resources res = this.getResources();
		BitmapDrawable bitmap_drawable = new BitmapDrawable(res, member_title_bitmap);//Bitmapをdrawableに変換

		//タイトル部分をFrameLayoutとして作成(カードの上に固定レイアウト)
		Activity context = getActivity();
		FrameLayout frame_layout = new FrameLayout(context);
		// The title frame's height equals the title bitmap's height, and that same height starts
		// contentHeight, so the card begins right under the title.
		frame_layout.setBackground(bitmap_drawable);
		frame_layout.setLayoutParams(new FrameLayout.LayoutParams(
				LayoutParams.MATCH_PARENT,
				member_title_bitmap.getHeight()
		));
		//コンテンツの高さを更新（タイトル画像）
		contentHeight = member_title_bitmap.getHeight();

		//ランクに応じたタイトル文字を作成
		rank = RootActivityImpl.memberInfo.getRank();
		// Any rank other than the four matched strings keeps the regular label; rank must not be
		// null, since equals is called on it.
		String rank_name = resources.getString(R.string.regular);
		if (rank.equals("bronze")) {
			rank_name = resources.getString(R.string.bronze);
		} else if ( rank.equals("silver")) {
			rank_name = resources.getString(R.string.silver);
		} else if ( rank.equals("gold")) {
			rank_name = resources.getString(R.string.gold);
		} else if ( rank.equals("platinum")) {
			rank_name = resources.getString(R.string.platinum);
		}

		// Example of the running height: a 120 px title, then a 600 px card with getScaleY() 2,
		// adds 300 to reach 420. A line brings it to 422. On a 1080-wide screen the barcode area
		// adds 378, giving 800.
		int title_margin_right = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, displayMetrics) / rootActivity.getScaleY());
		Activity ranktext_context = getActivity();
		TextView rank_text = new TextView(ranktext_context);
		rank_text.setText(rank_name+"会員");
		rank_text.setGravity(Gravity.RIGHT);
		rank_text.setTextColor(Color.rgb(255, 255, 255));
		// Text size is in sp, scaled up by scaleFactor and down by getScaleY(): with scaleFactor
		// 1.5 and getScaleY() 2 it is 16*1.5/2 = 12.
		rank_text.setTextSize(16f*rootActivity.scaleFactor / rootActivity.getScaleY());
		FrameLayout.LayoutParams rankparams_cardheader = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		rankparams_cardheader.gravity = Gravity.RIGHT|Gravity.CENTER_VERTICAL;//右寄せ
		// The 20 dp margin becomes pixels through the display density and is then divided by
		// getScaleY(): at density 3 and getScaleY() 2 it is 60/2 = 30 px.
		rankparams_cardheader.rightMargin = (int)title_margin_right;
		rank_text.setLayoutParams(rankparams_cardheader);
		frame_layout.addView(rank_text);//タイトルに追加

		// Added first and with no top margin, so the title frame sits at the top of cardFrame.
		cardFrame.addView(frame_layout);

		//カード背景画像を生成する
		Bitmap card_bitmap = BitmapFactory.decodeResource(resources, R.drawable.member_card_regular_new);
		// The card image follows the same rank matching as the label, with the regular card for
		// any other value.
		if (rank.equals("bronze")) {
			card_bitmap = BitmapFactory.decodeResource(resources, R.drawable.member_card_bronze_new);
		} else if ( rank.equals("silver")) {
			card_bitmap = BitmapFactory.decodeResource(resources, R.drawable.member_card_silver_new);
		} else if ( rank.equals("gold")) {
			card_bitmap = BitmapFactory.decodeResource(resources, R.drawable.member_card_gold_new);
		} else if ( rank.equals("platinum")) {
			card_bitmap = BitmapFactory.decodeResource(resources, R.drawable.member_card_platinum_new);
		}
		float card_bitmap_scale;
		// base_width equals the screen width except for three exact widths, so card_bitmap_scale
		// is 1 on other screens and no resize happens.
		int base_width = (int) rootActivity.getScreenWidth();
		if ( rootActivity.getScreenWidth() == 480.0f ) {
			base_width = 540;
		}else if(rootActivity.getScreenWidth() == 768.0f){
			base_width = 768;
		}else if(rootActivity.getScreenWidth() == 1440.0f){
			base_width = 1240;
		}
		// A 480 px screen gives 480/540 ≈ 0.889 and shrinks the card, a 1440 px screen gives
		// 1440/1240 ≈ 1.161 and enlarges it, and 768 gives 1. The same ratio later sizes the
		// bottom buttons.
		card_bitmap_scale = rootActivity.getScreenWidth()/base_width;

		if(card_bitmap_scale != 1.0f) {
			card_bitmap = BitmapUtils.scale(
					card_bitmap,
					(card_bitmap.getWidth() * card_bitmap_scale),
					(card_bitmap.getHeight() * card_bitmap_scale));
		}
		res = this.resources;
		// This drawable keeps the scaled bitmap's own pixel size. The layout box is then set to
		// that size divided by getScaleY().
		BitmapDrawable bitmap_card = new BitmapDrawable(res, card_bitmap);//Bitmapをdrawableに変換

		//背景画像をセットしたFrameLayoutを作成
		Activity card_context = getActivity();
		FrameLayout card_layout = new FrameLayout(card_context);
		card_layout.setBackground(bitmap_card);
		//レイアウトサイズを画像サイズに合わせる
		int card_params_width = (int) (card_bitmap.getWidth() / rootActivity.getScaleY());
		int card_params_height = (int) (card_bitmap.getHeight() / rootActivity.getScaleY());
		FrameLayout.LayoutParams params_cardbody = new FrameLayout.LayoutParams(card_params_width, card_params_height);
		// Places the card body directly below the title, whose height is all that contentHeight
		// holds at this point.
		params_cardbody.topMargin = (int) contentHeight;
		params_cardbody.gravity = Gravity.CENTER_HORIZONTAL;//カードの背景画像を中央揃えする

		card_layout.setLayoutParams(params_cardbody);

		//コンテンツの高さを更新（タイトル画像＋カード背景画像）
		contentHeight += (card_bitmap.getHeight()/rootActivity.getScaleY());

		//店舗のロゴを描画(カード内のヘッダ部)
		int icon_margin = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 38f, displayMetrics) / rootActivity.getScaleY());
		// The logo's right margin is 38 dp converted to pixels and divided by getScaleY(), the
		// same pattern as the title label margin.
		Activity icon_context = getActivity();
		ImageView icon_view = new ImageView(icon_context);
		Drawable icon_drawable = getResources().getDrawable(R.drawable.icon);
		icon_view.setImageDrawable(icon_drawable);

		FrameLayout.LayoutParams params_icon = new FrameLayout.LayoutParams(
				LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params_icon.gravity = Gravity.RIGHT;//右寄せ
		params_icon.rightMargin = (int)icon_margin;
		// The logo's offset is a fraction of screen width measured from the card's top edge: on a
		// 1080 px screen it is (int)174.96 = 174.
		params_icon.topMargin = (int)(rootActivity.getScreenWidth()*0.162);//topMargin0.162

		icon_view.setLayoutParams(params_icon);//ロゴ位置指定。
        card_layout.addView(icon_view);

		//カードの名前入力部部分を生成
		Activity content_context = getActivity();
		FrameLayout content_frame_layout = new FrameLayout(content_context);
		// The sizes mix axes: width is 92.5% of screen width but height is 6% of screen height, so
		// the area's shape depends on the aspect ratio.
		FrameLayout.LayoutParams params_content = new FrameLayout.LayoutParams(
				(int) (rootActivity.getScreenWidth()*0.925), (int)(rootActivity.getScreenHeight()*0.06));

		params_content.gravity = Gravity.TOP;

		params_content.leftMargin = (int)(rootActivity.getScreenWidth()*0.0357);
		// Offsets use screen width: on a 1080 px screen the left margin is (int)38.556 = 38 and
		// the top margin (int)465.48 = 465 within the card.
		params_content.topMargin = (int)(rootActivity.getScreenWidth()*0.431);

		content_frame_layout.setLayoutParams(params_content);

		//名前を入力するためのEditTextを配置
		Activity textedit_context = getActivity();
		nameInput = new EditText(textedit_context);
		// A single-line plain-text field whose background is removed, so the text appears directly
		// on the card image.
		nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
		nameInput.setTextSize(18f * rootActivity.scaleFactor/ rootActivity.getScaleY());
		nameInput.setGravity(Gravity.LEFT|Gravity.CENTER_VERTICAL);//縦中央表示
		nameInput.setLines(1);//一行のみ表示
		nameInput.setBackground(null);	//アンダーラインを消す
		// The stored name is shown only when it is non-null and non-empty; otherwise the field
		// starts blank.
		if ( (RootActivityImpl.memberInfo.getName() != null) && (!RootActivityImpl.memberInfo.getName().equals("")) ) {
			nameInput.setText(RootActivityImpl.memberInfo.getName());
		}
		//ユーザ定義リスナー
		View.OnKeyListener userKeyListner = new View.OnKeyListener() {

			@Override
			public boolean onKey(View view, int keyCode, KeyEvent event) {
				// Only the key-down of Enter is consumed; every other key, and the Enter key-up,
				// returns false so the EditText handles it as usual.
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						// The keyboard is hidden through the window token of the view that
						// received the key.
						InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);

						SpannableStringBuilder strBuilder = (SpannableStringBuilder)nameInput.getText();
						String name = (nameInput.getText().toString());
						// Writes the text back as a plain String, then stores it in the shared
						// memberInfo, which is where later builds read the name from.
						nameInput.setText(name);
						RootActivityImpl.memberInfo.setName(name);

						//ログ送信
						Bundle param = new Bundle();
						param.putString("NAME",name);
						// Sends the new name in a Bundle under the "update_name" event with this
						// fragment's tag.
						logger.logWarning(tag,"update_name",param);

						return true;
					} else {
						return false;
					}
				} else {
					return false;
				}
			}
		};

		//キー動作を設定
		nameInput.setOnKeyListener(userKeyListner);

		// The field's box is 8% of screen height, taller than its 6% container, and is centered
		// vertically within it.
		FrameLayout.LayoutParams textpParams =
				new FrameLayout.LayoutParams(
						(int)(rootActivity.getScreenWidth()*0.925), (int)(rootActivity.getScreenHeight()*0.08));
		textpParams.gravity =  Gravity.CENTER_VERTICAL;
		// A left margin of 20% of screen width, 216 px on a 1080 px screen, starts the text to the
		// right of the card's left edge.
		textpParams.leftMargin = (int)(rootActivity.getScreenWidth()*0.2);

		if ( rootActivity.getScreenWidth() == 480.0f ){
			// Only an exact 480 px screen width adds a top margin, (int)4.8 = 4 px.
			textpParams.topMargin = (int)(rootActivity.getScreenWidth()*0.01);
		}

		nameInput.setLayoutParams(textpParams);
		content_frame_layout.addView(nameInput);
		card_layout.addView(content_frame_layout);

		//カードをレイアウトに配置
		cardFrame.addView(card_layout);

		//ラインを描画
		Bitmap line_org = BitmapFactory.decodeResource(resources, R.drawable.common_line);
        Bitmap line_bitmap = null;
		//画像の解像度調整
		if(rootActivity.scaleFactor != 1.0f) {
			// BitmapUtils.scale gets the screen width and the line's own height; either way the
			// view below is 2 px high and FIT_XY stretches the image to fill it.
			line_bitmap = BitmapUtils.scale(
					line_org,
					rootActivity.getScreenWidth(),
					(line_org.getHeight()));
		}else{
			line_bitmap = line_org;
		}
		FrameLayout.LayoutParams params_line = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 2);

		Activity line_context = getActivity();
		ImageView line_view = new ImageView(line_context);
		line_view.setImageBitmap(line_bitmap);
		params_line.topMargin = (int) contentHeight;
		line_view.setLayoutParams(params_line);
		line_view.setScaleType(ImageView.ScaleType.FIT_XY);
		cardFrame.addView(line_view);

		// Matches the fixed 2 px height of the line view, so the next section starts right below
		// it.
		contentHeight += 2;// ラインの高さ分

		//バーコードを表示する矩形の余白部分を生成(余白、背景色指定)
		Activity btspace_context = getActivity();
		FrameLayout btspace_frame_layout = new FrameLayout(btspace_context);

		//バーコード矩形サイズを指定しFrameLayoutを作成（座標指定）
		FrameLayout.LayoutParams params_btspace = new FrameLayout.LayoutParams(
					(int)rootActivity.getScreenWidth(), (int)(rootActivity.getScreenWidth()*0.35));

		//レイアウトサイズ、座標指定
		params_btspace.topMargin = (int) contentHeight;
		btspace_frame_layout.setLayoutParams(params_btspace);

		//レイアウトの背景色を指定
		btspace_frame_layout.setBackgroundColor(Color.WHITE);

		contentHeight += (rootActivity.getScreenWidth()*0.35);

		//generate bar code image
		String no = String.format("%1$07d",RootActivityImpl.memberInfo.getMemberNo());
		// The barcode content is the configured point number followed by the padded number; the
		// label under the barcode shows only the padded number.
		String	barcodeCID = RootActivityImpl.appSettings.getPointNumber() + no;

		Activity view_context = getActivity();
		ImageView bar_view = new ImageView(view_context);

        Bitmap newBitmap = null;
		try {
			// Encoded at 1450x250, then shown in a view as wide as the screen and 15% of it high.
			// If renderBarcode returns null or throws WriterException, the view gets no image and
			// the rest of the card is still built.
			newBitmap = renderBarcode(barcodeCID, BarcodeFormat.CODE_128,1450,250);
			bar_view.setImageBitmap(newBitmap);
		} catch (WriterException e) {
			e.printStackTrace();
		}
		FrameLayout.LayoutParams bar_params = new FrameLayout.LayoutParams((int)(rootActivity.getScreenWidth()), (int)(rootActivity.getScreenWidth()*0.15));
		bar_params.gravity = Gravity.CENTER_HORIZONTAL;
		bar_params.topMargin = (int)(rootActivity.getScreenWidth()*0.055);

		bar_view.setLayoutParams(bar_params);
		btspace_frame_layout.addView(bar_view);

		//View Tapイベントを登録
		btspace_frame_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap makes a new transaction and a new PointDialogFragment, shown with the
				// tag "Tag"; newInstance receives no arguments here.
				FragmentManager fm = getActivity().getSupportFragmentManager();
				FragmentTransaction transaction = fm.beginTransaction();
				barcodeDialog = PointDialogFragment.newInstance();
				barcodeDialog.show(transaction, "Tag");
			}
		});

		//会員IDを描画
		Activity noText_context = getActivity();
		LinearLayout linearLayoutNo = new LinearLayout(noText_context);
		linearLayoutNo.setOrientation(LinearLayout.HORIZONTAL);

		FrameLayout.LayoutParams params_noText = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		params_noText.gravity = Gravity.CENTER_HORIZONTAL;
		// On a 1080 px screen the barcode runs from y 59 to 221 inside the white area ((int)59.4,
		// plus 162), and this number row at (int)226.8 = 226 sits just below it.
		params_noText.topMargin = (int)(rootActivity.getScreenWidth()*0.21);

		linearLayoutNo.setLayoutParams(params_noText);

		//NO
		Activity tv_context = getActivity();
		TextView no_text = new TextView(tv_context);
		no_text.setText("NO. ");
		// Sizes are in dp divided by getScaleY(): 14 and 26 dp become 7 and 13 dp when getScaleY()
		// is 2.
		no_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (14f/rootActivity.getScaleY()));
		no_text.setTextColor(Color.rgb(14,14,14));
		linearLayoutNo.addView(no_text);

		//会員番号
		Activity num_context = getActivity();
		TextView no_num_text = new TextView(num_context);

		no_num_text.setText(no);
		no_num_text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (26f/rootActivity.getScaleY()));
		no_num_text.setTextColor(Color.rgb(14,14,14));

		no_num_text.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
		// One line at most, so a long number does not wrap into a second row.
		no_num_text.setMaxLines(1);

		linearLayoutNo.addView(no_num_text);
		btspace_frame_layout.addView(linearLayoutNo);


		//カードをレイアウトに配置
		cardFrame.addView(btspace_frame_layout);

		//ラインを入れる(background)
		Bitmap line_org2 = BitmapFactory.decodeResource(resources, R.drawable.common_line);
		Bitmap line_bitmap2 = null;
		//画像の解像度調整
		if(rootActivity.scaleFactor != 1.0f) {
			line_bitmap2 = BitmapUtils.scale(
					line_org2,
					rootActivity.getScreenWidth(),
					(line_org2.getHeight()));
		}else{
			line_bitmap2 = line_org2;
		}
		FrameLayout.LayoutParams params_line2 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 2);

		Activity line_context2 = getActivity();
		ImageView line_view2 = new ImageView(line_context2);
		line_view2.setImageBitmap(line_bitmap2);
		// Closes the primary barcode area at the current contentHeight, which already includes the
		// area's 35% height.
		params_line2.topMargin = (int) contentHeight;
		line_view2.setLayoutParams(params_line2);
		line_view2.setScaleType(ImageView.ScaleType.FIT_XY);
		cardFrame.addView(line_view2);

		contentHeight += 2;// ラインの高さ分

		//セカンダリID指定があれば表示
		if(!secondaryCode.equals("")) {
			//セカンダリID表示エリアのレイアウトを作成
			Activity linear_context = getActivity();
			// The secondary section repeats the primary pattern: an empty spacer, a line, a white
			// barcode area, and a closing line, each stacked through contentHeight.
			FrameLayout secondaryID_frame_layout = new FrameLayout(linear_context);

			int button_frame_layout_width = (int)rootActivity.getScreenWidth();
			FrameLayout.LayoutParams params_skipframe = new FrameLayout.LayoutParams(button_frame_layout_width, (int)(rootActivity.getScreenWidth() * 0.06));
			params_skipframe.gravity = Gravity.TOP;
			params_skipframe.topMargin = (int) contentHeight;
			secondaryID_frame_layout.setLayoutParams(params_skipframe);

			// The spacer has no children and only reserves space: on a 1080 px screen its box is
			// (int)64.8 = 64 px, while the double contentHeight grows by the full 64.8, so
			// fractions accumulate and each later top margin is truncated.
			cardFrame.addView(secondaryID_frame_layout);

			contentHeight += rootActivity.getScreenWidth() * 0.06;

			//ラインを入れる(background)
			Bitmap line_org5 = BitmapFactory.decodeResource(resources, R.drawable.common_line);
			Bitmap line_bitmap5 = null;
			//画像の解像度調整
			if(rootActivity.scaleFactor != 1.0f) {
				line_bitmap5 = BitmapUtils.scale(
						line_org5,
						rootActivity.getScreenWidth(),
						(line_org5.getHeight()));
			}else{
				line_bitmap5 = line_org5;
			}
			FrameLayout.LayoutParams params_line5 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 2);

			Activity line_context5 = getActivity();
			ImageView line_view5 = new ImageView(line_context5);
			line_view5.setImageBitmap(line_bitmap5);
			params_line5.topMargin = (int) contentHeight;
			line_view5.setLayoutParams(params_line5);
			line_view5.setScaleType(ImageView.ScaleType.FIT_XY);
			cardFrame.addView(line_view5);

			contentHeight += 2;// ラインの高さ分

			//バーコードを表示する矩形の余白部分を生成(余白、背景色指定)
			Activity btspace_context2 = getActivity();
			FrameLayout btspace_frame_layout2 = new FrameLayout(btspace_context2);

			//バーコード矩形サイズを指定しFrameLayoutを作成（座標指定）
			FrameLayout.LayoutParams params_btspace2 = new FrameLayout.LayoutParams(
					(int) rootActivity.getScreenWidth(), (int) (rootActivity.getScreenWidth()*0.35));

			//レイアウトサイズ、座標指定
			params_btspace2.gravity = Gravity.TOP;
			params_btspace2.topMargin = (int) contentHeight;
			btspace_frame_layout2.setLayoutParams(params_btspace2);

			//レイアウトの背景色を指定
			btspace_frame_layout2.setBackgroundColor(Color.WHITE);

			contentHeight += rootActivity.getScreenWidth()*0.35;

			//バーコードを表示
			Activity view_context2 = getActivity();
			ImageView bar_view2 = new ImageView(view_context2);

			Bitmap newBitmap2 = null;
			try {
				// The secondary ID is encoded as given, so it gets the UTF-8 hint if it holds any
				// char above 0xFF, and a null bitmap if the encoder rejects it with an
				// IllegalArgumentException.
				newBitmap2 = renderBarcode(secondaryCode, BarcodeFormat.CODE_128, 1450, 250);
				bar_view2.setImageBitmap(newBitmap2);
			} catch (WriterException e) {
				e.printStackTrace();
			}
			FrameLayout.LayoutParams bar_params2 = new FrameLayout.LayoutParams((int) (rootActivity.getScreenWidth()), (int) (rootActivity.getScreenWidth()*0.15));
			bar_params2.gravity = Gravity.CENTER_HORIZONTAL;
			bar_params2.topMargin = (int) (rootActivity.getScreenWidth()*0.055);

			bar_view2.setLayoutParams(bar_params2);
			btspace_frame_layout2.addView(bar_view2);

			//View Tapイベントを登録
			btspace_frame_layout2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					FragmentManager fm = getActivity().getSupportFragmentManager();
					FragmentTransaction transaction = fm.beginTransaction();
					// Taps on this area open BarcodeDialogFragment instead of PointDialogFragment,
					// again as a new instance each time.
					altBarcodeDialog = BarcodeDialogFragment.newInstance();
					altBarcodeDialog.show(transaction, "Tag");
				}
			});

			Activity noText_context2 = getActivity();
			LinearLayout linearLayoutNo2 = new LinearLayout(noText_context2);
			linearLayoutNo.setOrientation(LinearLayout.HORIZONTAL);

			FrameLayout.LayoutParams params_noText2 = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			params_noText2.gravity = Gravity.CENTER_HORIZONTAL;
			params_noText2.topMargin = (int) (rootActivity.getScreenWidth()*0.21);

			linearLayoutNo2.setLayoutParams(params_noText2);

			//NO
			Activity tv_context2 = getActivity();
			TextView no_text2 = new TextView(tv_context2);
			no_text2.setText("NO. ");
			no_text2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (14f / rootActivity.getScaleY()));
			no_text2.setTextColor(Color.rgb(14, 14, 14));
			linearLayoutNo2.addView(no_text2);

			//会員番号
			Activity num_context2 = getActivity();
			TextView no_num_text2 = new TextView(num_context2);

			// The label shows the secondary ID as it is, without the zero padding applied to the
			// member number.
			no_num_text2.setText(secondaryCode);
			no_num_text2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, (26f / rootActivity.getScaleY()));
			no_num_text2.setTextColor(Color.rgb(14, 14, 14));

			no_num_text2.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
			no_num_text2.setMaxLines(1);

			linearLayoutNo2.addView(no_num_text2);
			btspace_frame_layout2.addView(linearLayoutNo2);


			//カードをレイアウトに配置
			cardFrame.addView(btspace_frame_layout2);

			//ラインを入れる(background)
			Bitmap line_org6 = BitmapFactory.decodeResource(resources, R.drawable.common_line);
			Bitmap line_bitmap6 = null;
			//画像の解像度調整
			if(rootActivity.scaleFactor != 1.0f) {
				line_bitmap6 = BitmapUtils.scale(
						line_org6,
						rootActivity.getScreenWidth(),
						(line_org6.getHeight()));
			}else{
				line_bitmap6 = line_org6;
			}
			FrameLayout.LayoutParams params_line6 = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, 2);

			Activity line_context6 = getActivity();
			ImageView line_view6 = new ImageView(line_context6);
			line_view6.setImageBitmap(line_bitmap6);
			params_line6.topMargin = (int) contentHeight;
			line_view6.setLayoutParams(params_line6);
			line_view6.setScaleType(ImageView.ScaleType.FIT_XY);
			cardFrame.addView(line_view6);

			contentHeight += 2;// ラインの高さ分
		}
		//下部のオプションエリアを生成、スキャンモードへの遷移ボタンを配置する
		Activity bottom_frame_context = getActivity();
		// The bottom area is placed at the final contentHeight; its height and content depend on
		// whether a secondary ID exists.
		FrameLayout botton_frame_layout = new FrameLayout(bottom_frame_context);
        FrameLayout.LayoutParams params_botton_frame;

		//背景色の指定
		botton_frame_layout.setBackgroundColor(Color.rgb(242, 240, 235));

		//toggle margin by screen and secondaryID
		float scanbtn_bitmap_scale = 1.0f;
		// The timeline button always uses the card ratio, while the scan button's ratio is set
		// only in the branch that creates that button.
		float timelinebtn_bitmap_scale = card_bitmap_scale;
		double half;

		//セカンダリIDがある場合とない場合で分岐
		if(secondaryCode.equals("")) {
			// Without a secondary ID the area is 43.5% of screen width high, 469 px on a 1080 px
			// screen, and holds the scan button above the timeline button.
			params_botton_frame = new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT, (int) (rootActivity.getScreenWidth() * 0.435));

			scanbtn_bitmap_scale = card_bitmap_scale;
			Bitmap scanBtn_bitmap = BitmapFactory.decodeResource(resources, R.drawable.member_btn_scan);
			// Resizing happens only when the card ratio is not 1, and then both sides are also
			// divided by getScaleY(); at a ratio of 1 the decoded bitmap keeps its size.
			if (scanbtn_bitmap_scale != 1.0f) {
				scanBtn_bitmap = BitmapUtils.scale(
						scanBtn_bitmap,
						(scanBtn_bitmap.getWidth() * scanbtn_bitmap_scale / rootActivity.getScaleY()),
						(scanBtn_bitmap.getHeight() * scanbtn_bitmap_scale / rootActivity.getScaleY()));
			}


			Activity scanBtn_context = getActivity();
			ImageView scanBtn = new ImageView(scanBtn_context);
			scanBtn.setImageBitmap(scanBtn_bitmap);
			// The view box is set to the bitmap's own width and height.
			FrameLayout.LayoutParams params_bt = new FrameLayout.LayoutParams(scanBtn_bitmap.getWidth(), scanBtn_bitmap.getHeight());
			params_bt.gravity = Gravity.CENTER_HORIZONTAL;
			// 5% of screen width from the top of the bottom area, 54 px on a 1080 px screen.
			params_bt.topMargin = (int) (rootActivity.getScreenWidth()*0.05);
			scanBtn.setLayoutParams(params_bt);


			// Puts the timeline button 20% of screen width down, below the scan button.
			half = 0.2;

			// In the shown code the click restores the main header and logs "move_member_barcode";
			// it makes no screen change itself.
			scanBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					rootActivity.setMainVisible(true);
					logger.logTagged(tag,"move_member_barcode",null);
				}
			});

			botton_frame_layout.addView(scanBtn);
		}else{
			// With a secondary ID the area shrinks to 23.5% of screen width, holds only the
			// timeline button, and places it 5% of screen width from the top.
			params_botton_frame = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.MATCH_PARENT, (int)(rootActivity.getScreenWidth()*0.235));

			half = 0.05;

		}

		// Placed after every stacked section, so its top is the sum of the title, card, lines,
		// barcode area and, when present, the secondary section.
		params_botton_frame.topMargin = (int) (contentHeight);
		botton_frame_layout.setLayoutParams(params_botton_frame);

		Bitmap timelinebtn_bitmap = BitmapFactory.decodeResource(resources, R.drawable.member_timeline);
		// Same rule as the scan button: resized, and divided by getScaleY(), only when the card
		// ratio is not 1.
		if(timelinebtn_bitmap_scale != 1.0f) {
			timelinebtn_bitmap = BitmapUtils.scale(
					timelinebtn_bitmap,
					(timelinebtn_bitmap.getWidth() * timelinebtn_bitmap_scale / rootActivity.getScaleY()),
					(timelinebtn_bitmap.getHeight() * timelinebtn_bitmap_scale / rootActivity.getScaleY()));
		}


		Activity timelineBtn_context = getActivity();
		ImageView timelineBtn = new ImageView(timelineBtn_context);
		timelineBtn.setImageBitmap(timelinebtn_bitmap);
		int width = timelinebtn_bitmap.getWidth();
		int height = timelinebtn_bitmap.getHeight();
		FrameLayout.LayoutParams params_timelinebt = new FrameLayout.LayoutParams(width, height);
		params_timelinebt.gravity = Gravity.CENTER_HORIZONTAL;
		// half is assigned in both branches above: 0.2 gives 216 px and 0.05 gives 54 px on a 1080
		// px screen.
		params_timelinebt.topMargin = (int)(rootActivity.getScreenWidth()*half);

		timelineBtn.setLayoutParams(params_timelinebt);

		// Like the scan button, the click only restores the main header and logs an event, here
		// "move_timeline_detail".
		timelineBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
		        rootActivity.setMainVisible(true);
				logger.logTagged(tag,"move_timeline_detail",null);
			}
		});

		botton_frame_layout.addView(timelineBtn);

		//カードレイアウトにボタン部を追加
		cardFrame.addView(botton_frame_layout);

	}


	//カード再描画
	public void reloadCard() {
		//FrameLayoutの中身をいったん全削除
		cardFrame.removeAllViews();

		//ProgressDialog表示
		rootActivity.setProgressVisible(true);

		// Clears the frame and shows progress first, then runs the same delayed build as the first
		// display; since buildCardViews reassigns contentHeight, the rebuilt sections stack from
		// the top again.
		new Thread(this).start();
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated and built on a fresh creation or when no contentView exists.
		// Otherwise the current contentView field is returned as it is.
		if (savedInstanceState == null || contentView == null) {
			//新しくレイアウトを読み込む
			contentView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_member_card_new, null);
			contentView.setBackgroundColor(Color.rgb(243,240,235));
			// The build is deferred to a thread that posts back to the main looper, so this method
			// returns the still-empty layout at once and the card is filled in afterward.
			new Thread(this).start();
		}
		return contentView;
	}

	@Override
	public void onDestroy() {
		if(contentView != null) {
			//全ビューを削除
			contentView.removeAllViews();
			// Nulling contentView makes the next onCreateView inflate and build a new layout
			// instead of reusing this one.
			contentView = null;
		}
		super.onDestroy();
	}

	@Override
	public void onResume() {
		super.onResume();

		// rootActivity is assigned in onCreate, so this block is skipped when that field is unset.
		if( rootActivity != null ){
			//タブヘッダ等を表示
			rootActivity.setMainVisible(true);
			// as every other screen does when it shows: the screen change is done
			rootActivity.clearCallPending();

			if(rootActivity.drawerLayout != null) {
				// The side drawer is locked closed while the card is shown, so it cannot be opened
				// by a swipe.
				rootActivity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
			}
			//画面最下部サイドメニュー（タブ）を表示
			if(rootActivity.footerBar != null) {
				rootActivity.setMainVisible(true);
			}
		}
	}

	//少し待ってからメインスレッドでカードを描画
	@Override
	public void run() {
		try {
			//あらかじめ設定したミリ秒だけスレッドが停止
			Thread.sleep(30);
			// Views may only be changed on the main thread, so after the 30 ms pause on this
			// worker thread the build is posted to the main looper; the progress indicator is
			// hidden only after buildCardViews returns.
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					//カード内の各種要素を表示
					buildCardViews();
					//ProgressDialog消す
					rootActivity.setProgressVisible(false);
				}
			});
		} catch (Exception e) {
			// If the sleep is interrupted, nothing is posted, so on this path the card is not
			// built and the progress indicator stays visible.
			e.printStackTrace();
		}
	}
}
