/*
 * Builds the transfer-settings screen: a title, an explanation, the member's app number, the
 * transfer code, a change button and a warning. onCreate captures the host activity and the
 * display metrics. onCreateView inflates the layout once and caches it, then a background thread
 * posts buildContent onto the main looper, so the content appears after the view is returned.
 * Tapping the code box copies the code to the clipboard, and the change button only logs an event.
 * onResume rewrites the code box from the shared member info, and onDestroy clears the activity's
 * static transferSettingOpen flag.
 */
package jp.gartador.deucehair.fragment.settingtransfer;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.ClipboardManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.common.base.LoggingFragment;
import jp.gartador.deucehair.common.dialog.InputBoxView;
import jp.gartador.deucehair.common.dialog.InputBoxView.BoxType;

/**
 * 引き継ぎ設定画面表示
 *
 */
public class SettingTransferFragment extends LoggingFragment implements Runnable {
    /** ルートビュー */
    RelativeLayout rootLayout;

    /** メインアクティビティ */
    RootActivityImpl activity;

    /** ディスプレイメトリックス */
    DisplayMetrics displayMetrics;

    /** ボタン：変更へ */
    Button changeButton;

    /** 番号ボックス */
    InputBoxView numberBox;

    /** 引き継ぎコードボックス */
    InputBoxView holderBox;

    /**
     * コンテンツ構築
     */
    public void buildContent() {
        // スクロールビュー設定
        ScrollView scrollView = (ScrollView)rootLayout.findViewById(R.id.scrollView1);
        // レイアウト指定
        LinearLayout layout = (LinearLayout)rootLayout.findViewById(R.id.transferView);
                
        // 引き継ぎコード変更タイトル
        String titleText = getResources().getString(R.string.transcode_change_title);
        TextView titleLabel = new TextView(getActivity());
        titleLabel.setTypeface(null, Typeface.BOLD);
        titleLabel.setBackgroundColor(Color.rgb(48, 35, 34));
        titleLabel.setTextColor(Color.WHITE);
        titleLabel.setTextSize(18.0f);
        titleLabel.setGravity(Gravity.CENTER);
        titleLabel.setText(titleText);
        // タイトル表示レイアウト高さ設定
        int frameHeight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 43.0f, displayMetrics);
        // The title bar is a fixed 43dp tall. At a density of 3.0 that is 129 pixels, with any
        // fraction dropped by the int cast.
        LinearLayout.LayoutParams titleLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, frameHeight);
        titleLabel.setLayoutParams(titleLayout);
        layout.addView(titleLabel);
        
        // レイアウト共通値計算
        float letterSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 0.02f, displayMetrics);
        // COMPLEX_UNIT_PX returns the value unchanged, so these stay 0.02 and 1.1 whatever the
        // density. setLetterSpacing reads 0.02 in ems, and setLineSpacing uses 1.1 as a
        // line-height multiplier with no extra pixels added.
        float lineSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 1.1f, displayMetrics);
        
        // 項目①説明
        String entryLabel = getResources().getString(R.string.registration_trans_explain);
        TextView entryTitle = new TextView(getContext());
        entryTitle.setTypeface(null, Typeface.BOLD);
        // setLetterSpacing exists only from Lollipop (API 21), so older devices skip it and keep
        // the default letter spacing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            entryTitle.setLetterSpacing(letterSpacing);
        }
        entryTitle.setLineSpacing(0.0f, lineSpacing);
        entryTitle.setTextColor(Color.rgb(95, 95, 95));
        entryTitle.setTextSize(12.0f);
        entryTitle.setText(entryLabel);
        // ラベル配置設定
        int entryMarginTop = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, displayMetrics);
        int entryMarginLeft = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, displayMetrics);
        int entryMarginRight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, displayMetrics);
        int entryMarginBottom = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, displayMetrics);
        LinearLayout.LayoutParams entryLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        entryLayout.topMargin     = entryMarginTop;
        entryLayout.leftMargin    = entryMarginLeft;
        entryLayout.rightMargin   = entryMarginRight;
        entryLayout.bottomMargin  = entryMarginBottom;
        entryTitle.setLayoutParams(entryLayout);
        layout.addView(entryTitle);

        // 項目② アプリ番号（7桁ゼロ埋め）
        String numberText = getResources().getString(R.string.registration_trans_app_holder);
        // Only a non-null, non-empty member code is parsed and zero-padded to seven digits;
        // otherwise the box is left empty. Example: "123" becomes "0000123", and "0042" parses to
        // 42 and becomes "0000042". A code longer than seven digits is printed in full, and a
        // non-numeric one makes Integer.valueOf throw NumberFormatException.
        // RootActivityImpl.memberInfo must be non-null when this runs.
        String numberUser = (RootActivityImpl.memberInfo.getMemberCode() != null && RootActivityImpl.memberInfo.getMemberCode().length() > 0)
                ? String.format("%1$07d", Integer.valueOf(RootActivityImpl.memberInfo.getMemberCode()))
                : "";
        numberBox = new InputBoxView(getActivity());
        numberBox.addEntry(numberText, "", BoxType.REGISTRATIONBOX_TEXTBOX);
        // テキスト表示設定
        numberBox.getTextBox().setTextSize((int)(32 * activity.scaleFactor));
        // The font is loaded from the app's assets by path each time the content is built. The
        // size set just above is 32 times the activity's scaleFactor, with the fraction dropped,
        // so a scaleFactor of 1.5 gives 48.
        numberBox.getTextBox().setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));
        numberBox.getTextBox().setText(numberUser);
        layout.addView(numberBox);
        
        // 項目③ 引き継ぎコード
        String holderText = getResources().getString(R.string.registration_trans_trans_holder);
        holderBox = new InputBoxView(getActivity());
        holderBox.addEntry(holderText, "", BoxType.REGISTRATIONBOX_TEXTBOX);
        holderBox.getTextBox().setTextSize((int)(29 * activity.scaleFactor));
        holderBox.getTextBox().setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/Allerta-Regular.ttf"));
        // The code is filled in here once from the shared member info. onResume writes it again,
        // so a code changed elsewhere is shown when the screen returns.
        holderBox.getTextBox().setText(RootActivityImpl.memberInfo.getTransferCode());
        // The listener is on the whole box view, so a tap anywhere on it copies whatever the text
        // box shows at that moment.
        holderBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // データを作成
                ClipData.Item item = new ClipData.Item(holderBox.getTextBox().getText());
                String[] clipDescription = {ClipDescription.MIMETYPE_TEXT_PLAIN};
                // The clip carries the text as plain text under the label "text_data".
                ClipData copyData = new ClipData(new ClipDescription("text_data", clipDescription), item);

                // クリップボードにデータを設定
                ClipboardManager copyBoard = (ClipboardManager) getActivity()
                    .getSystemService(getActivity().getApplicationContext().CLIPBOARD_SERVICE);
                // setPrimaryClip replaces whatever the clipboard held before.
                copyBoard.setPrimaryClip(copyData);
            }
        } );
        layout.addView(holderBox);
        
        // 変更ボタンを表示
        String changeText = getResources().getString(R.string.transcode_change_button);
        changeButton = new Button(getActivity());
        changeButton.setBackgroundResource(R.drawable.transfer_button);
        changeButton.setTextColor(Color.rgb(48, 35, 34));
        changeButton.setTypeface(null, Typeface.BOLD);
        changeButton.setText(changeText);
        // ボタン配置設定
        int buttonMarginTop = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.0f, displayMetrics);
        int buttonMarginBottom = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.0f, displayMetrics);
        LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        // WRAP_CONTENT keeps the button to the width of its text and background. It is centred
        // horizontally in the vertical LinearLayout, with 30dp above and below.
        buttonLayout.gravity      = Gravity.CENTER | Gravity.BOTTOM;
        buttonLayout.topMargin    = buttonMarginTop;
        buttonLayout.leftMargin   = 0;
        buttonLayout.bottomMargin = buttonMarginBottom;
        changeButton.setLayoutParams(buttonLayout);
        layout.addView(changeButton);
        
        // 変更ボタンへが押された時の動作
        changeButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view) {
                // ボタン連打抑制のためボタンをOFFにしておく
                Button button = (Button)view;
                // Disabling, logging and re-enabling all run in this one click callback on the
                // main thread. The only work between the two setClickable calls is the
                // move_changetrans log entry.
                button.setClickable(false);

                // The event is tagged with the tag set in onCreate, and this click does nothing
                // besides logging it.
                logger.logTagged(tag, "move_changetrans", null);

                // ボタン連打抑制のためボタンをONに戻す
                button.setClickable(true);
            }
        });
        
        // 項目④ 注意事項
        String warningText = getResources().getString(R.string.setting_transfer_explain);
        TextView warningContext = new TextView(getContext());
        warningContext.setTypeface(null, Typeface.BOLD);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            warningContext.setLetterSpacing(letterSpacing);
        }
        warningContext.setLineSpacing(0.0f, lineSpacing);
        // The warning uses the same bold text and spacing as the explanation but in red, with 15dp
        // above and below and 10dp on each side.
        warningContext.setTextColor(Color.rgb(239, 59, 50));
        warningContext.setTextSize(12.0f);
        warningContext.setText(warningText);
        // ラベル配置設定
        int warningMarginTop = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, displayMetrics);
        int warningMarginLeft = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, displayMetrics);
        int warningMarginRight = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, displayMetrics);
        int warningMarginBottom = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15.0f, displayMetrics);
        LinearLayout.LayoutParams warningLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        warningLayout.topMargin = warningMarginTop;
        warningLayout.leftMargin = warningMarginLeft;
        warningLayout.rightMargin = warningMarginRight;
        warningLayout.bottomMargin = warningMarginBottom;
        warningContext.setLayoutParams(warningLayout);
        layout.addView(warningContext);
    }
    
    /* (非 Javadoc)
     * アクティビティ生成完了
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /* (非 Javadoc)
     * フラグメント作成
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "SettingTransferFragment";
        // The cast requires the host to be a RootActivityImpl. The reference supplies scaleFactor
        // to buildContent and the header and footer calls in onResume.
        this.activity = (RootActivityImpl)getActivity();
        // ディスプレイメトリクス
        displayMetrics = getActivity().getResources().getDisplayMetrics();
    }

    /* (非 Javadoc)
     * フラグメントのビューを作成する
     */
    @Override
    public View onCreateView(
        LayoutInflater inflater,
        ViewGroup container,
        Bundle savedInstanceState)
    {
        // With no container, nothing is inflated and buildContent is never posted.
        if (container == null) {
            // If root Container is null returns.
            return null;
        }
        // A cached view is detached from its old parent before it is returned, because a View that
        // still has a parent cannot be added to another. Its content is not rebuilt, so it keeps
        // its old text until onResume updates the code.
        if (rootLayout != null) {
            ViewGroup parentGroup = (ViewGroup)rootLayout.getParent();
            if (parentGroup != null) {
                parentGroup.removeView(rootLayout);
            }
            return rootLayout;
        }

        if (rootLayout == null) {
            // レイアウト読み込み
            rootLayout = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_settingtransfer, null);
            rootLayout.setBackgroundColor(Color.rgb(242, 240, 235));

            // The thread only posts buildContent to the main looper. The view returned below is
            // therefore still empty, and the content is added afterwards.
            new Thread(this).start();
        }
        return rootLayout;
    }

    /* (非 Javadoc)
     * フラグメント廃棄
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // The static flag is reset only here, when the fragment itself is destroyed, not when its
        // view is destroyed or it pauses.
        RootActivityImpl.transferSettingOpen = false;
    }

    /* (非 Javadoc)
     * ビュー廃棄する
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /* (非 Javadoc)
     * 一時停止
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /* (非 Javadoc) フラグメント再開
     */
    @Override
    public void onResume() {
        super.onResume();

        if (activity != null) {
            activity.clearCallPending();
            // 画面番号登録
            activity.currentDrawerSlot = 0;
            if (activity.headerBar != null) {
                activity.headerBar.setLeftMode(1);
                activity.headerBar.setLeftClickListener(1);
                activity.headerBar.setRightMode(2);
                activity.headerBar.setRightClickListener(2);
            }
            if (activity.footerBar != null) {
                activity.setMainVisible(false);
            }

            // holderBox stays null until the posted buildContent has run. A resume before that
            // skips this refresh, and the code then comes from buildContent itself.
            if (holderBox != null) {
                holderBox.getTextBox().setText(RootActivityImpl.memberInfo.getTransferCode());
            }
        }
	}

    /* (非 Javadoc)
     * フラグメント開始
     */
    @Override
    public void onStart() {
        super.onStart();
    }

    /* (非 Javadoc)
     * フラグメント停止
     */
    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * メインスレッドでコンテンツを構築する
     */
	@Override
	public void run() {
		try{
		    Handler handler = new Handler(Looper.getMainLooper());
		    handler.post(new Runnable() {
		        public void run() {
		        	// buildContent runs here on the main thread, where views may be changed.
		        	// Exceptions thrown inside it are not caught by the surrounding try block,
		        	// which ends before this runs.
		        	buildContent();
		        }
		    });
		} catch (Exception e) {
			// Only a failure in creating the Handler or in posting reaches this catch. It is
			// printed, and the content is then never built.
			e.printStackTrace();
		}
	}
}
