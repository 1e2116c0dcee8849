/*
 * Builds the member card screen: an illustration with a title and explanation, a tappable row for
 * barcode scanning, and a field for the card number with a register button under it. onCreate
 * caches the activity, its resources and the display metrics, and onCreateView inflates a new
 * layout every time and fills it through buildLayout. Sizes and positions are mostly fractions of
 * the activity's screen width, and many are divided by the system font scale. Each edit of the
 * number field is copied into the shared RootActivityImpl.memberInfo, and the register button
 * reads the number back from there. It shows an error dialog when the number is empty and
 * otherwise logs the step and shows the progress indicator.
 */
package jp.gartador.deucehair.fragment;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.common.base.LoggingFragment;
import jp.gartador.deucehair.common.method.BitmapUtils;

// メンバーバーコード　スキャンフラグメント
public class MemberScanFragment extends LoggingFragment {
    RootActivityImpl activity;
    Resources resources;
    RelativeLayout rootView;

    /**
     * Holds two different strings in turn: the label of the scan row, then the hint of the number
     * field.
     */
    String hintText;
    EditText cardNumberInput;
    String pendingText           = null;

    // 表示メトリクス（ピクセル変換用）
    DisplayMetrics displayMetrics;

    /**
     * フラグメント生成時に呼び出されるメソッドをオーバーライド
     */
    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        this.tag = "MemberCardNewFragment";

        // These fields are set on every creation, including after a restore.
        activity = (RootActivityImpl)this.getActivity();
        resources = getActivity().getResources();

        // 表示メトリクス（ピクセル変換用）
        displayMetrics = getActivity().getResources().getDisplayMetrics();

        getArguments();
    }

    /**
     * このフラグメントのUIを生成をするメソッドをオーバーライド
     */
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState ) {
        //----------------------------
        // FragmentのUIを作成
        //----------------------------
        rootView = (RelativeLayout)( getActivity().getLayoutInflater().inflate( R.layout.fragment_member_scan, null ) );
        rootView.setBackgroundColor( Color.rgb( 243, 240, 235 ) );

        buildLayout();
        return rootView;
    }

    /**
     * フラグメント破棄時に呼ばれるメソッドをオーバーライド
     * ここでViewの破棄を明示的に行う
     */
    @Override
    public void onDestroy() {

        if( null != rootView ) {
            rootView.removeAllViews();
            rootView = null;
        }

        super.onDestroy();
    }


	@Override
	public void onResume() {
        super.onResume();

        if(activity!=null) {
            activity.clearCallPending();
            // Selects drawer slot 1 and footer tab 0 and hides the main area, while keeping the
            // same header modes as other screens.
            activity.currentDrawerSlot = 1;
            if(activity.headerBar!=null && activity.headerBar!=null) {
                activity.headerBar.setLeftMode(0);
                activity.headerBar.setLeftClickListener(0);
                activity.headerBar.setRightMode(2);
                activity.headerBar.setRightClickListener(2);
            }

            if(activity.footerBar!=null) {
                activity.footerBar.selectTab(0);
                activity.setMainVisible(false);
            }
        }
	}

    /**
     * このFragmentのUIを作成するメソッド
     */
    public void buildLayout() {


        ScrollView scroll = (ScrollView)rootView.findViewById(R.id.scrollView1);

        LinearLayout linearLayout = (LinearLayout) scroll.findViewById(R.id.member_scan_frame);
        linearLayout.setOrientation(LinearLayout.VERTICAL);

        // Context
        Context context = getContext();

        //----------------------------------------
        // 各ビットマップデータの準備
        //----------------------------------------
        Bitmap bitmapPhotoCard    = BitmapFactory.decodeResource( this.resources, R.drawable.card_illust );
			
		// Maps a few exact screen widths to a reference width, and any other width maps to itself.
		// For example, 1440 becomes 1240, which gives a scale of about 1.161, and 480 becomes 540,
		// which gives about 0.889. A width of 768 or any width not listed gives a scale of 1, and
		// then no resizing happens.
		int standardDeviceWidth = (int) activity.getScreenWidth();
		if(activity.getScreenWidth() == 1440.0f) {
			standardDeviceWidth = 1240;
		} else if(activity.getScreenWidth() == 768.0f) {
			standardDeviceWidth = 768;
		} else if(activity.getScreenWidth() == 480.0f) {
			standardDeviceWidth = 540;
		}

        //各ビットマップをリサイズ
        float scale = activity.getScreenWidth() / (float) standardDeviceWidth;
        if(scale != 1.0f){
        	// Also divides by the font scale, but only when resizing happens at all. For example,
        	// a scale of 1.161 and a font scale of 1.3 give a factor of about 0.893.
        	bitmapPhotoCard = BitmapUtils.resize(bitmapPhotoCard,
                    bitmapPhotoCard.getWidth() * scale / activity.getResources().getConfiguration().fontScale,
                    bitmapPhotoCard.getHeight() * scale / activity.getResources().getConfiguration().fontScale);
        }


        //----------------------------------------
        // 各機能の配置用フレーム
        //----------------------------------------
        // over all layout
        FrameLayout allFrame = new FrameLayout(context);
        // Children are placed by margins measured in fractions of the screen width. With a 1080 px
        // width this frame is 864 px tall, and the text block at 486 px plus its 378 px height
        // ends exactly at 864 (0.45 + 0.35 = 0.8).
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                (int) ( activity.getScreenWidth() * 0.8 )
        );
        allFrame.setLayoutParams(frameParams);

        //----------------------------------
        // go back button
        //----------------------------------
        TextView goBackTextView = new TextView(getActivity());

        goBackTextView.setText(R.string.title_button_yes);
        // setTextSize takes sp, which Android multiplies by the user's font scale. Dividing by the
        // font scale first cancels that, so the text keeps the same physical size whatever the
        // font setting is.
        goBackTextView.setTextSize(12.0f / activity.getResources().getConfiguration().fontScale);
        goBackTextView.setTextColor(Color.parseColor("#000000"));

        FrameLayout.LayoutParams paramsForGoBack = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        paramsForGoBack.gravity = Gravity.TOP;
        // A left margin of 88% of the width puts this short label near the right edge of the
        // screen.
        paramsForGoBack.leftMargin = (int)(activity.getScreenWidth()  * 0.88);
        paramsForGoBack.topMargin = (int)(activity.getScreenWidth() * 0.03);
        goBackTextView.setLayoutParams(paramsForGoBack);
        goBackTextView.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // A tap only calls the activity's logWarning with a null tag and the page_back
                // event.
                activity.logWarning(null, "page_back", null);
            }
        });
        allFrame.addView(goBackTextView);

        //----------------------------------
        // コンテンツ配置フレーム作成
        //----------------------------------

        ImageView iv;

        // illustration on top
        //表示写真設定
        iv = new ImageView(getActivity());
        iv.setImageBitmap(bitmapPhotoCard);
        //表示座標を生成
        FrameLayout.LayoutParams layoutTopPhotoParams = new FrameLayout.LayoutParams(
                bitmapPhotoCard.getWidth(),
                bitmapPhotoCard.getHeight()
        );
        layoutTopPhotoParams.gravity = Gravity.CENTER_HORIZONTAL;
        layoutTopPhotoParams.topMargin = (int)(activity.getScreenWidth() * 0.05);
        //表示座標を設定
        iv.setLayoutParams(layoutTopPhotoParams);

        allFrame.addView(iv);

        //----------------------------------
        // 会員証の説明
        //----------------------------------
        FrameLayout illustFrame = new FrameLayout(getActivity());
        FrameLayout.LayoutParams paramsForIllustFrame = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                (int)(activity.getScreenWidth() * 0.35)
        );
        paramsForIllustFrame.gravity = Gravity.TOP;
        paramsForIllustFrame.topMargin = (int) (activity.getScreenWidth() * 0.45);
        illustFrame.setLayoutParams(paramsForIllustFrame);

        //----------------------------------
        // member title
        //----------------------------------
        TextView titleCard = new TextView(getActivity());
        titleCard.setTextColor(Color.parseColor("#000000"));
        titleCard.setTextSize(20.0f / activity.getResources().getConfiguration().fontScale);
        titleCard.setText(R.string.member_title);

        FrameLayout.LayoutParams layoutMiddleLabelParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        layoutMiddleLabelParams.gravity = Gravity.CENTER_HORIZONTAL;
        titleCard.setLayoutParams(layoutMiddleLabelParams);
        illustFrame.addView(titleCard);

        //----------------------------------
        // member title content
        //----------------------------------
        TextView memberContent = new TextView(getActivity());
        memberContent.setText(R.string.member_content);
        memberContent.setTextColor(Color.parseColor("#000000"));
        memberContent.setTextSize(12.0f / activity.getResources().getConfiguration().fontScale);

        FrameLayout.LayoutParams paramsForMemberContent = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        paramsForMemberContent.gravity = Gravity.LEFT;
        paramsForMemberContent.leftMargin = (int) (activity.getScreenWidth()  * 0.02);
        paramsForMemberContent.topMargin = (int) (activity.getScreenWidth() * 0.09);
        memberContent.setLayoutParams(paramsForMemberContent);
        illustFrame.addView(memberContent);

        allFrame.addView(illustFrame);

        // Set ALL of the above background at top
        linearLayout.addView(allFrame);

        //----------------------------------
        // バーコードスキャン
        //----------------------------------
        Bitmap bitmapRow    = BitmapFactory.decodeResource( this.resources, R.drawable.setting_table_history_cell );
        // This row bitmap uses the activity's scaleFactor instead of the width-based scale above.
        // Its resulting size also sets the scan row frame, the height of the input box, and the
        // size of the number field.
        if(activity.scaleFactor != 1.0f){
        	bitmapRow = BitmapUtils.resize(bitmapRow, bitmapRow.getWidth() * activity.scaleFactor ,bitmapRow.getHeight() * activity.scaleFactor);
        }

        // 背景ＢＧ表示
        BitmapDrawable bd = new BitmapDrawable(getResources(), bitmapRow);

        FrameLayout barcodeCameraFrame = new FrameLayout(getActivity());
        FrameLayout.LayoutParams paramsForBarcodeCameraFrame = new FrameLayout.LayoutParams(
                bitmapRow.getWidth(),
                bitmapRow.getHeight()
        );
        barcodeCameraFrame.setLayoutParams(paramsForBarcodeCameraFrame);
        barcodeCameraFrame.setBackground(bd);

        barcodeCameraFrame.setOnClickListener(new OnClickListener(){
            public void onClick(View v) {
                // A tap on the scan row logs move_barcode under this fragment's tag through the
                // logger.
                logger.logTagged(tag, "move_barcode", null);
            }
        });

        Bitmap bitmapDetail    = BitmapFactory.decodeResource( getResources(), R.drawable.info_icon_arrow );

        ImageView cameraIv;
        cameraIv = new ImageView(getActivity());
        cameraIv.setImageBitmap(bitmapDetail);
        // Converts 5 dp to pixels with the screen density, for example 15 px at a density of 3.
        int footMarginRight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);
        FrameLayout.LayoutParams layoutBottomPointerParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        layoutBottomPointerParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        layoutBottomPointerParams.rightMargin = footMarginRight;
        cameraIv.setLayoutParams(layoutBottomPointerParams);
        barcodeCameraFrame.addView(cameraIv);

        //Input a message for barcodeCameraFrame to be seen
        hintText = resources.getString(R.string.member_barcode_camenra);
        TextView cblv = new TextView(getActivity());
        cblv.setText(hintText);
        // The size is cut to an int before the font scale is divided out. For example, a
        // scaleFactor of 1.4 gives 22.4, which becomes 22, and with a font scale of 1.1 that is
        // 20.0 sp.
        cblv.setTextSize(((int)(16.0f*activity.scaleFactor))/activity.getResources().getConfiguration().fontScale);
        cblv.setTextColor(Color.parseColor("#000000"));

        FrameLayout.LayoutParams layoutBarcodeLabelParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        layoutBarcodeLabelParams.gravity = Gravity.TOP;
        // Starts the label a quarter of the way down the row, so it sits near the vertical middle
        // of the row image.
        layoutBarcodeLabelParams.topMargin = bitmapRow.getHeight() / 4;
        layoutBarcodeLabelParams.leftMargin = (int)(activity.getScreenWidth()  * 0.04);
        cblv.setLayoutParams(layoutBarcodeLabelParams);
        barcodeCameraFrame.addView(cblv);
		linearLayout.addView(barcodeCameraFrame);

        //----------------------------------
        // 会員証番号入力と登録ボタン
        //----------------------------------
        FrameLayout layout5 = new FrameLayout(getActivity());
        // The block height is half the screen width, reduced by the font scale. For example, a
        // 1080 px width with a font scale of 1.0 gives 540 px.
        double standardLayout5Hi = activity.getScreenWidth() * 0.5 / activity.getResources().getConfiguration().fontScale;
        //表示座標を設定
        layout5.setLayoutParams(new FrameLayout.LayoutParams(
                ((int) ViewGroup.LayoutParams.MATCH_PARENT),
                ((int) standardLayout5Hi)));
        // 会員証番号バーコードボタン枠
        FrameLayout barcodeBox = new FrameLayout(getActivity());
        barcodeBox.setBackgroundResource(R.drawable.layout_border);

        //各ビットマップデータ準備
        Bitmap bitmapRegAbtn                          = BitmapFactory.decodeResource(resources, R.drawable.card_btn_register);

        //各ビットマップをリサイズ
        if(scale != 1.0f) {
            // Uses the same width-based scale and font-scale division as the illustration, so both
            // shrink or grow together.
            bitmapRegAbtn = BitmapUtils.resize(bitmapRegAbtn,
                    bitmapRegAbtn.getWidth() * scale / activity.getResources().getConfiguration().fontScale,
                    bitmapRegAbtn.getHeight() * scale / activity.getResources().getConfiguration().fontScale);
        }

        //表示位置
        FrameLayout.LayoutParams layout5FrameParams = new FrameLayout.LayoutParams(
                bitmapRegAbtn.getWidth(),
                bitmapRow.getHeight()
        );
        layout5FrameParams.gravity = Gravity.CENTER_HORIZONTAL;
        layout5FrameParams.topMargin = (int) (activity.getScreenWidth() * 0.05);
        barcodeBox.setLayoutParams(layout5FrameParams);

        // 会員証番号の入力欄
        cardNumberInput = new EditText(getActivity());
        // View.setBackground only exists from API 16 (Jelly Bean), so older versions use the
        // deprecated setBackgroundDrawable. Passing null removes the default EditText background,
        // which leaves the border of barcodeBox as the only frame.
        if(Integer.valueOf(Build.VERSION.SDK_INT) >= Build.VERSION_CODES.JELLY_BEAN) {
            cardNumberInput.setBackground(null);
        } else {
            cardNumberInput.setBackgroundDrawable(null);
        }
        //Input a message for edittext to be seen
        hintText = resources.getString(R.string.member_barcode_input);
        cardNumberInput.bringToFront();
        // The numeric input type brings up a number keyboard, and the filter below stops the text
        // at 20 characters.
        cardNumberInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        cardNumberInput.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        cardNumberInput.setTextSize(((int)(16.0f*activity.scaleFactor))/activity.getResources().getConfiguration().fontScale);
        cardNumberInput.setSingleLine();
        cardNumberInput.setHint(hintText);
        cardNumberInput.setEnabled(true);
        cardNumberInput.setMaxLines(1);
        // Text limitation
        InputFilter[] filterArray = new InputFilter[1];
        filterArray[0] = new InputFilter.LengthFilter(20);
        cardNumberInput.setFilters(filterArray);
        // The typeface is loaded from the app assets each time the layout is built.
        Typeface custom_font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
        cardNumberInput.setTypeface(custom_font);
        // The text size changes with the content: 16 sp (scaled) while the field is empty so the
        // hint fits, and twice that once digits are present. afterTextChanged makes the final
        // choice from the resulting text, so clearing the field brings back the small size.
        cardNumberInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                cardNumberInput.setTextSize(((int)(16.0f * activity.scaleFactor)) / activity.getResources().getConfiguration().fontScale);
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                cardNumberInput.setTextSize(((int)(32.0f * activity.scaleFactor)) / activity.getResources().getConfiguration().fontScale);
            }

            @Override
            public void afterTextChanged(Editable s) {
                SpannableStringBuilder sb = (SpannableStringBuilder) cardNumberInput.getText();
                String str = sb.toString();
                if (str == null || str.length() == 0) {
                    cardNumberInput.setTextSize(((int)(16.0f * activity.scaleFactor)) / activity.getResources().getConfiguration().fontScale);
                } else {
                    cardNumberInput.setTextSize(((int)(32.0f * activity.scaleFactor)) / activity.getResources().getConfiguration().fontScale);
                }
                // Every edit, including clearing the field, stores the current text in memberInfo.
                // The register button reads the number from there.
                RootActivityImpl.memberInfo.setCardNumber(str);
            }

        });

        // Set the text box in the inputBox.
        FrameLayout.LayoutParams layoutInputBoxParams = new FrameLayout.LayoutParams(
                bitmapRow.getWidth(),
                bitmapRow.getHeight()
        );
        layoutInputBoxParams.gravity = Gravity.LEFT | Gravity.CENTER_VERTICAL;
        // The small left and top margins move the text field slightly inside the border of
        // barcodeBox.
        layoutInputBoxParams.leftMargin = (int)(activity.getScreenWidth() * 0.02);
        layoutInputBoxParams.topMargin = ((int)(activity.getScreenWidth() * 0.01));
        cardNumberInput.setLayoutParams(layoutInputBoxParams);
        barcodeBox.addView(cardNumberInput);

        layout5.addView(barcodeBox);

        //表示写真設定
        iv = new ImageView(getActivity());
        iv.setImageBitmap(bitmapRegAbtn);
        //表示座標を生成
        FrameLayout.LayoutParams firstParams = new FrameLayout.LayoutParams(
                bitmapRegAbtn.getWidth(),
                bitmapRegAbtn.getHeight()
        );
        firstParams.gravity = Gravity.CENTER_HORIZONTAL;
        // A top margin of 22% of the width puts the button below the input box, which itself
        // starts at 5% of the width.
        firstParams.topMargin = (int)(activity.getScreenWidth() * 0.22);
        //表示座標を設定
        iv.setLayoutParams(firstParams);
        iv.setOnClickListener(
                new OnClickListener(){
                    public void onClick(View v) {
                        //会員画面(新規)に遷移
                        if (RootActivityImpl.memberInfo.getCardNumber().equals("")) {
                            String title   = resources.getString(R.string.dialog_error_title);
							String message = resources.getString(R.string.dialog_cardnumber_error);
							String button  = resources.getString(R.string.dialog_notification_close);
                            activity.showAlert(title, message, button);
                            return;
                        }

                        // Logs move_member_card_new under this fragment's tag and shows the
                        // progress indicator, then calls logWarning with the update_card_number
                        // event. The number itself is not passed here, because it is already
                        // stored in memberInfo.
                        activity.logTagged(tag, "move_member_card_new", "");
                        activity.setProgressVisible(true);
                        activity.logWarning(tag, "update_card_number", null);
                    }
                }
        );
        layout5.addView(iv);

        linearLayout.addView(layout5);

    }

}
