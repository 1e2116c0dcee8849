/*
 * Screen for entering an app ID and a transfer ID, with its views built in code inside an inflated
 * layout. onCreate stores the hosting RootActivityImpl and the display metrics. The first
 * onCreateView inflates the layout and starts a thread that posts buildViews to the main thread;
 * later calls reuse that cached view after detaching it from its old parent. The transfer button
 * disables itself and logs a member_transfer event holding the typed transfer ID, and enableButton
 * makes it clickable again. onResume sets up the shared header bar, and onPause hides the soft
 * keyboard.
 */
package jp.gartador.deucehair.fragment.transfer2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.common.base.LoggingFragment;
import jp.gartador.deucehair.common.dialog.InputBoxView;

public class TransferFragment extends LoggingFragment implements Runnable {

    /**
     * Cached root view, kept past onDestroyView so that onCreateView can reattach it instead of
     * inflating and building again.
     */
    RelativeLayout contentView;
    RootActivityImpl activity;
    DisplayMetrics displayMetrics;
    /**
     * Created in buildViews, so these fields stay null until the posted build has run;
     * getHolderBox returns null before then.
     */
    InputBoxView appHolderBox;
    InputBoxView transferHolderBox;
    Button transferButton;

    public InputBoxView getHolderBox() {
        return this.appHolderBox;
    }

    public void buildViews() {
        ScrollView scrollView = (ScrollView)this.contentView.findViewById(R.id.scrollView1);

        LinearLayout transferLayout = (LinearLayout)this.contentView.findViewById(R.id.transferView);

        // Titleラベル
        String titleStr = getResources().getString(R.string.registration_trans_title);
        TextView titleLabel = new TextView(getActivity());
        titleLabel.setTypeface(null, Typeface.BOLD);
        titleLabel.setBackgroundColor(Color.rgb(48, 35, 34));
        titleLabel.setTextColor(Color.WHITE);
        titleLabel.setTextSize(18.0f);
        titleLabel.setGravity(Gravity.CENTER);
        titleLabel.setText(titleStr);
        // 43dp is converted to pixels using the screen density and then truncated to int, e.g.
        // 86px at density 2.0.
        int titleHeight = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 43.0f, this.displayMetrics);
        LinearLayout.LayoutParams titleLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                titleHeight
        );
        titleLabel.setLayoutParams(titleLp);
        transferLayout.addView(titleLabel);

        // 説明文ラベル
        float font_spacing = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX, 0.02f, this.displayMetrics);
        float font_line_spacing = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_PX, 1.1f, this.displayMetrics);

        String explainStr = getResources().getString(R.string.registration_trans_explain);
        TextView explainLabel = new TextView(getContext());
        explainLabel.setTypeface(null, Typeface.BOLD);
        // setLetterSpacing exists only from API 21, so older devices keep the default spacing.
        if( android.os.Build.VERSION.SDK_INT >= 21 ){
            explainLabel.setLetterSpacing(font_spacing);
        }
        explainLabel.setLineSpacing(0,font_line_spacing);
        explainLabel.setTextColor(Color.rgb(95, 95, 95));
        explainLabel.setTextSize(12.0f);
        explainLabel.setText(explainStr);
        int explainMarginTop = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 15.0f, this.displayMetrics);
        int explainMarginLeft = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 10.0f, this.displayMetrics);
        int explainMarginRight = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 10.0f, this.displayMetrics);
        int explainMarginBottom = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 15.0f, this.displayMetrics);
        LinearLayout.LayoutParams explainLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        explainLp.topMargin = explainMarginTop;
        explainLp.leftMargin = explainMarginLeft;
        explainLp.rightMargin = explainMarginRight;
        explainLp.bottomMargin = explainMarginBottom;
        explainLabel.setLayoutParams(explainLp);
        transferLayout.addView(explainLabel);

        // アプリIDボックス(数字7桁まで)
        InputFilter[] filters = new InputFilter[1];
        filters[0] = new InputFilter.LengthFilter(7);
        String appHolderStr = getResources().getString(R.string.registration_trans_app_holder);
        appHolderBox = new InputBoxView(getActivity());
        appHolderBox.addEntry(appHolderStr, "");
        appHolderBox.getEditBox().setFilters(filters);
        appHolderBox.getEditBox().setInputType(InputType.TYPE_CLASS_NUMBER);
        // Text size scales with activity.scaleFactor and is truncated to int, e.g. 32 × 1.5 gives
        // 48; the transfer box below uses 29, so 29 × 1.3 gives 37.
        appHolderBox.getEditBox().setTextSize((int)(32.0f*activity.scaleFactor));
        appHolderBox.getEditBox().setTypeface(
                Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf")
        );
        transferLayout.addView(appHolderBox);

        // 引き継ぎIDボックス
        String transferHolderStr = getResources().getString(R.string.registration_trans_trans_holder);
        this.transferHolderBox = new InputBoxView(getActivity());
        this.transferHolderBox.addEntry(transferHolderStr, "");
        // Unlike the app ID box, this box gets no input type or length filter here; only
        // InputBoxView's transfer filter type is applied.
        this.transferHolderBox.setTextFilter(InputBoxView.FilterType.BOX_FILTER_TYPE_TRANSFER);
        this.transferHolderBox.getEditBox().setTextSize((int)(29.0f*activity.scaleFactor));
        this.transferHolderBox.getEditBox().setTypeface(
                Typeface.createFromAsset(getActivity().getAssets(), "fonts/Allerta-Regular.ttf")
        );
        transferLayout.addView(this.transferHolderBox);

        // 引き継ぎボタン
        String transferButtonStr = getResources().getString(R.string.registration_trans_button);
        this.transferButton = new Button(getActivity());
        this.transferButton.setBackgroundResource(R.drawable.transfer_button);
        this.transferButton.setTextColor(Color.rgb(48, 35, 34));
        this.transferButton.setTypeface(null, Typeface.BOLD);
        this.transferButton.setText(transferButtonStr);
        int buttonMarginTop = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 30.0f, this.displayMetrics);
        int buttonMarginBottom = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 30.0f, this.displayMetrics);
        LinearLayout.LayoutParams buttonLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        buttonLp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        buttonLp.topMargin = buttonMarginTop;
        buttonLp.leftMargin = 0;
        buttonLp.bottomMargin = buttonMarginBottom;
        this.transferButton.setLayoutParams(buttonLp);
        transferLayout.addView(this.transferButton);

        this.transferButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            Button b = (Button) v;
            Bundle bundle = new Bundle();
            // The button turns itself off before logging, so repeated taps do not log again; only
            // enableButton makes it clickable again.
            b.setClickable(false);
            String sText = ((SpannableStringBuilder) transferHolderBox.getEditBox().getText()).toString();
            // An empty transfer field is logged as a single space, not as an empty string.
            if( null==sText || sText.equals("") ) sText = " ";
            bundle.putString("TRANSFER", sText);
            // The bundle goes to logEventWith under this fragment's tag, which onCreate sets to
            // TransferFragment.
            logEventWith(TransferFragment.this.tag, "member_transfer", bundle);
        }
        });
    }

    /**
     * Call only after buildViews has run, because transferButton is null before that.
     */
    public void enableButton() {
        this.transferButton.setClickable(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.tag = "TransferFragment";
        // The host activity must be a RootActivityImpl, or the cast throws; scaleFactor, header
        // and footer access all go through this field.
        this.activity = (RootActivityImpl)this.getActivity();
        this.displayMetrics = getActivity().getResources().getDisplayMetrics();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nothing to attach to, so no view is returned and no build
        // thread starts.
        if( null==container ) return null;
        if( null!=this.contentView ){
            // A cached view may still be a child of the previous container; it must be removed
            // before being returned, because a view can have only one parent.
            ViewGroup pv = (ViewGroup)this.contentView.getParent();
            if( null!=pv ){
                pv.removeView(this.contentView);
            }
        }else{
            // With no cached view, it is built, also after a state restore.
            if( null==this.contentView ){
                // The layout is inflated without a parent, and the thread started next fills it in
                // later, so the returned view first appears without the code-built children.
                this.contentView = (RelativeLayout)getActivity().getLayoutInflater().inflate(R.layout.fragment_transfer, null);
                this.contentView.setBackgroundColor(Color.rgb(242, 240, 235));
                (new Thread(this)).start();
            }
        }
        return this.contentView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the activity-wide fragmentActive flag when this fragment is destroyed.
        RootActivityImpl.fragmentActive = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Moving focus to the transfer box gives a valid window token for hiding the keyboard.
        // Nothing is done if buildViews has not yet created the box.
        if( null==this.transferHolderBox ) return;
        this.transferHolderBox.getEditBox().requestFocus();
        InputMethodManager inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(this.transferHolderBox.getEditBox().getApplicationWindowToken(), 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Each step is guarded, so a missing activity, header bar or footer bar skips only its own
        // setup.
        if( null!=this.activity ){
            this.activity.clearCallPending();
            // Resets the drawer slot to 0; the left side of the header gets mode and listener 1,
            // and the right side gets 4.
            this.activity.currentDrawerSlot = 0;
            if( null!=this.activity.headerBar ){
                this.activity.headerBar.setLeftMode(1);
                this.activity.headerBar.setLeftClickListener(1);
                this.activity.headerBar.setRightMode(4);
                this.activity.headerBar.setRightClickListener(4);
            }
            if( null!=this.activity.footerBar ){
                // The main view is hidden only when a footer bar exists.
                this.activity.setMainVisible(false);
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

    @Override
    public void run() {
        try {
            // ビューの構築はUIスレッドで行う
            Handler uiThreadHandler = new Handler(Looper.getMainLooper());
            uiThreadHandler.post(new Runnable() {
                @Override
                public void run() {
                    buildViews();
                    // The progress indicator hides only after buildViews returns, within the same
                    // main-thread task.
                    activity.setProgressVisible(false);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
