/*
 * Shows the first-run screen: a welcome image above two or three tappable rows, for registering,
 * transferring an account and entering an introduction code. onCreate captures the host activity,
 * the display metrics and whether the code row is wanted. onCreateView inflates the layout once
 * and caches it. A short background thread then posts buildLayout onto the main looper, so the
 * rows are added after the view is returned. A tap disables every row before acting, and
 * enableButtons undoes that from the dialog's cancel button and from onPause.
 */
package jp.gartador.deucehair.fragment.registration;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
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
import jp.gartador.deucehair.data.AppConfig;

/**
 * インストール画面 
 *
 */
public class RegistrationTopFragment extends LoggingFragment implements Runnable {
    /** ルートビューレイアウト */
    RelativeLayout rootLayout;

    /** ボタン：会員登録 */
    RegistrationButton registerButton;
    
    /** ボタン：引き継ぎ */
    RegistrationButton transferButton;

    /** ボタン：紹介コード */
    RegistrationButton introduceButton;

    /** アクティビティパーツ */
    RootActivityImpl activity;

    /** ディスプレイメトリックス */
    DisplayMetrics displayMetrics;

    /** 入力ダイアログ */
    EditText inputField;

    /** 紹介コードボタンを表示するか */
    boolean showIntroduce = true;

    /**
     * レイアウト構築
     */
    private void buildLayout() {
        // スクロールビュー設定
        ScrollView scrollView = (ScrollView)rootLayout.findViewById(R.id.scrollView1);
        // レイアウト指定
        LinearLayout layout = (LinearLayout)rootLayout.findViewById(R.id.registrationView);
        
        // ウェルカム画像
        int marginTop = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30.0f, displayMetrics);
        // The welcome bitmap is decoded at its resource size, and the ImageView, with MATCH_PARENT
        // width and WRAP_CONTENT height, sizes itself from it. The 30dp margin computed above goes
        // both above and below it. Example: at a density of 2.0, 30dp becomes 60 pixels, with any
        // fraction dropped by the int cast.
        Bitmap imageBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.install_welcome);
        ImageView logoView = new ImageView(getActivity());
        logoView.setImageBitmap(imageBitmap);
        LinearLayout.LayoutParams logoLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        logoLayout.topMargin = marginTop;
        logoLayout.bottomMargin = marginTop;
        logoView.setLayoutParams(logoLayout);
        layout.addView(logoView);
        
        // 登録ボタン
        String mainLabel = getResources().getString(R.string.registration_register_btn_main);
        String subLabel = getResources().getString(R.string.registration_register_btn_sub);
        // Action 0 makes setAction route the click to the move_registration log event. setLabels
        // is called once per row because each call appends another label column and arrow to the
        // frame.
        registerButton = new RegistrationButton(getActivity());
        registerButton.setAction(0);
        registerButton.setLabels(mainLabel, subLabel);
        // This 10dp gap is used between the later rows, while the first row takes the larger 30dp
        // gap below the welcome image.
        int buttonMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, displayMetrics);
        LinearLayout.LayoutParams buttonLayout = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        buttonLayout.topMargin = marginTop;
        registerButton.setLayoutParams(buttonLayout);
        layout.addView(registerButton);

        // 引き継ぎボタン
        String mainLabelB = getResources().getString(R.string.registration_transfer_btn_main);
        String subLabelB = getResources().getString(R.string.registration_transfer_btn_sub);
        transferButton = new RegistrationButton(getActivity());
        // Action 1 makes a click log the move_transfer event.
        transferButton.setAction(1);
        transferButton.setLabels(mainLabelB, subLabelB);
        buttonLayout.topMargin = buttonMargin;
        transferButton.setLayoutParams(buttonLayout);
        layout.addView(transferButton);

        // showIntroduce is read from AppConfig in onCreate. When it is false, introduceButton
        // stays null, which is why setAction and enableButtons check it before use.
        if (showIntroduce) {
            // 紹介コードボタン
            String mainLabelC = getResources().getString(R.string.registration_introduce_btn_main);
            String subLabelC = getResources().getString(R.string.registration_introduce_btn_sub);
            introduceButton = new RegistrationButton(getActivity());
            // Action 2 opens the numeric code dialog instead of logging straight away.
            introduceButton.setAction(2);
            introduceButton.setLabels(mainLabelC, subLabelC);
            buttonLayout.bottomMargin = buttonMargin;
            introduceButton.setLayoutParams(buttonLayout);
            layout.addView(introduceButton);
        }
    }
    
    /**
     * ボタン表示
     */
    public class RegistrationButton extends FrameLayout {
        /**
         *  コンストラクタ
         *  @param context コンテキスト
         */
        public RegistrationButton(Context context) {
            // The row has no content until setLabels runs and no click behaviour until setAction
            // runs. Both read fields of the enclosing fragment, so the row only works inside a
            // fragment whose onCreate has already run.
            super(context);
        }
        
        /**
         *  ラベルを指定する
         *  @param mainString メイン文字列
         *  @param subString サブ文字列
         */
        public void setLabels(String mainString, String subString) {
            // 背景設定
            setBackgroundResource(R.drawable.favorite_table_bg);
            
            // ラベルレイアウト作成
            LinearLayout labelLayout = new LinearLayout(getContext());
            // Vertical, so the main label sits above the sub label inside the frame.
            labelLayout.setOrientation(LinearLayout.VERTICAL);
            
            // メイン文字列表示設定
            TextView mainLabel = new TextView(getContext());
            // The main label is bold red at 12sp, and the sub label below it is bold grey at 8sp.
            mainLabel.setTypeface(null, Typeface.BOLD);
            mainLabel.setTextColor(Color.rgb(239, 59, 50));
            mainLabel.setTextSize(12.0f);
            mainLabel.setText(mainString);
            // メインラベル登録
            labelLayout.addView(mainLabel);
            
            // サブ文字列表示設定
            TextView subLabel = new TextView(getContext());
            subLabel.setTypeface(null, Typeface.BOLD);
            subLabel.setTextColor(Color.rgb(121, 121, 121));
            subLabel.setTextSize(8.0f);
            subLabel.setText(subString);
            // サブラベル登録
            labelLayout.addView(subLabel);
            
            // ラベルレイアウトの配置設定
            int marginTop = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, displayMetrics);
            // These margins use the enclosing fragment's displayMetrics, which onCreate fills. The
            // label column fills the frame with 10dp above and below and 5dp on the left, and that
            // sets the row's height.
            int marginLeft = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f, displayMetrics);
            int marginBottom = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10.0f, displayMetrics);
            LayoutParams layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            layoutParams.topMargin = marginTop;
            layoutParams.leftMargin = marginLeft;
            layoutParams.bottomMargin = marginBottom;
            labelLayout.setLayoutParams(layoutParams);
            // ボタンのフレームに追加
            addView(labelLayout);
            
            // 矢印表示設定
            Bitmap arrowBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.info_icon_arrow);
            ImageView arrowView = new ImageView(RegistrationTopFragment.this.getActivity());
            arrowView.setImageBitmap(arrowBitmap);
            
            // 矢印の配置設定
            int arrowMargin = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5.0f, displayMetrics);            
            LayoutParams arrowLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // The arrow is placed at the right edge, vertically centred in the FrameLayout, so it
            // overlaps the right end of the label column instead of taking its own space. The 5dp
            // margin keeps it off the edge.
            arrowLayout.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
            arrowLayout.rightMargin = arrowMargin;
            arrowView.setLayoutParams(arrowLayout);
            // ボタンのフレーム中央右端に追加
            addView(arrowView);
        }

        /**
         * ダイアログ表示
         */
        private void showIntroDialog() {
            // 入力ダイアログ
            inputField = new EditText(getActivity());
            // The EditText is kept in the fragment's inputField so the send listener can read it
            // when pressed. TYPE_CLASS_NUMBER asks for a numeric keyboard.
            inputField.setInputType(InputType.TYPE_CLASS_NUMBER);

            // アラートダイアログのタイトルを設定
            String dialogTitle = getContext().getResources().getString(R.string.dialog_introduce_title);
            String sendButtonText = getContext().getResources().getString(R.string.dialog_button_send);
            String cancelButtonText = getContext().getResources().getString(R.string.dialog_button_cancel);
            
            AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity())
                .setTitle(dialogTitle)
                .setView(inputField)
                .setNegativeButton(cancelButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel makes the rows tappable again after the click that opened this
                        // dialog disabled all of them.
                        enableButtons();
                    }
                })
                .setPositiveButton(sendButtonText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The entered text goes in as the "INVITE" value of a member_regist event,
                        // tagged with the fragment's tag set in onCreate.
                        String readString = BitmapUtils.readText(inputField);
                        Bundle metrics = new Bundle();
                        metrics.putString("INVITE", readString);
                        logEventWith(tag, "member_regist", metrics);
                    }
                });

            // アラートダイアログを表示
            alertDialog.show().setCancelable(false);
        }

        /**
         * ボタンのアクションを設定
         */
        public void setAction(final int action) {
            // Each call replaces the row's click listener. The action is captured as final, so
            // every later click uses the value given here.
            this.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // All rows are disabled first, so a second tap cannot start another action
                    // while this one proceeds. registerButton and transferButton are both created
                    // in the same main-thread buildLayout call before anything can be clicked, so
                    // neither is null here.
                    registerButton.setClickable(false);
                    transferButton.setClickable(false);
                    if (introduceButton != null) {
                        introduceButton.setClickable(false);
                    }

                    // Example: a tap on the transfer row (action 1) disables every row and then
                    // logs move_transfer. Any action other than 0, 1 or 2 only leaves the rows
                    // disabled until enableButtons runs.
                    switch (action) {
                        case 0:
                            logger.logTagged(tag, "move_registration", null);
                            break;
                        case 1:
                            logger.logTagged(tag, "move_transfer", null);
                            break;
                        case 2:
                            showIntroDialog();
                            break;
                        default:
                            break;
                    }
                }
            });
        }
    }

    /**
     * Restores clicking on every button that exists; before buildLayout has created the buttons
     * there is nothing to restore.
     */
    public void enableButtons() {
        if (registerButton == null) {
            return;
        }
        registerButton.setClickable(true);
        // transferButton is created in the same buildLayout call as registerButton, so a non-null
        // registerButton means it exists too.
        transferButton.setClickable(true);
        if (introduceButton != null) {
            introduceButton.setClickable(true);
        }
    }

    /* (非 Javadoc)
     * アクティビティ生成完了
     *
     * @param savedInstanceState フラグメントマネージャーの復帰情報
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /* (非 Javadoc)
     * フラグメント作成
     *
     * @param savedInstanceState フラグメントマネージャーの復帰情報
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "RegistrationTopFragment";
        // The cast requires the host to be a RootActivityImpl; otherwise onCreate fails with a
        // ClassCastException. The reference is kept for onResume and for the posted build.
        this.activity = (RootActivityImpl)getActivity();
        // ディスプレイメトリックス
        displayMetrics = getActivity().getResources().getDisplayMetrics();

        AppConfig config = AppConfig.getInstance();
        // This value is read once, before any view exists. buildLayout later uses it to decide
        // whether a third row appears, and a change to the config after that point does not alter
        // a screen already built.
        showIntroduce = config.isIntroduceVisible();
    }

    /* (非 Javadoc)
     * フラグメントのビューを作成する
     *
     * @param inflater レイアウトインフレーター (必須)
     * @param container コンテナーのビュー (オプショナル)
     * @param savedInstanceState フラグメントマネージャーの復帰情報
     */
    @Override
    public View onCreateView(
        LayoutInflater inflater, 
        ViewGroup container,
        Bundle savedInstanceState)
    {
        // With no container, nothing is inflated and the background build is never started.
        if (container == null) {
            // If root Container is null returns. 
            return null;
        }

        // A cached view keeps its built rows, so it is detached from its old parent and returned
        // without another build. A View can have only one parent, and adding one that still has a
        // parent throws IllegalStateException.
        if (rootLayout != null) {
            ViewGroup parentGroup = (ViewGroup)rootLayout.getParent();
            if (parentGroup != null) {
                parentGroup.removeView(rootLayout);
            }
            return rootLayout;
        }

        // With no cached rootLayout the layout is inflated, also on a restore.
        if (rootLayout == null) {
            // レイアウト読み込み
            rootLayout = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_registration_top, null);
            rootLayout.setBackgroundColor(Color.rgb(242, 240, 235));

            // The thread only posts work to the main looper. buildLayout therefore runs after this
            // method has returned the inflated, still empty layout.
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
    }
    
    /* (非 Javadoc)
     * ビュー廃棄する
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }
    
    /* (非 Javadoc)
     * 一時停止時にボタンを押せる状態に戻す
     */
    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen, for example after a row click has moved on, makes the rows tappable
        // again for when the user comes back.
        enableButtons();
    }
    
    /* (非 Javadoc) フラグメント再開
     */
    @Override
    public void onResume() {
        super.onResume();

        if (activity != null) {
            // Each time the screen shows, this resets the activity's registration flag, calls
            // clearCallPending and records slot 11. It then sets the header's left and right modes
            // and listeners to 3 and 4. The main area is hidden only when a footer bar exists.
            activity.registrationFlag = false;
            activity.clearCallPending();
            // 画面番号登録
            activity.currentDrawerSlot = 11;
            if (activity.headerBar != null) {
                activity.headerBar.setLeftMode(3);
                activity.headerBar.setLeftClickListener(3);
                activity.headerBar.setRightMode(4);
                activity.headerBar.setRightClickListener(4);
            }
            if (activity.footerBar != null) {
                activity.setMainVisible(false);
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
     * メインスレッドでレイアウトを構築する
     */
	@Override
	public void run() {		
		try{
		    Handler handler = new Handler(Looper.getMainLooper());
		    handler.post(new Runnable() {
		        public void run() {
		        	// Views may only be touched on the main thread, which is why the work is
		        	// posted to the main looper. A fragment left before this runs builds nothing.
		        	if (getActivity() == null) {
		        		return;
		        	}
		        	buildLayout();
		        	// Once the rows exist, the activity's progress indicator is hidden and the
		        	// screen is reported under the ga_top string.
		        	activity.setProgressVisible(false);
							activity.trackScreen(
									getActivity().getString(R.string.ga_top));
		        }
		    });			    
		} catch (Exception e) {
			// Only an exception from creating the Handler or from posting ends up here; it is
			// printed and dropped. The posted runnable runs later on the main thread, outside this
			// try block.
			e.printStackTrace();
		}
	}
}
