/*
 * Shows a screen with the member's transfer code in an editable box, an explanation text and a
 * button. onCreate caches the host activity and display metrics. onCreateView inflates the layout
 * once and starts a thread whose run() posts buildContent to the main looper. buildContent appends
 * the title, code box, explanation and button to the transferView container in that order, then
 * queues a step that opens the soft keyboard on the box. While the fragment is visible, onResume
 * sets up the activity's header bar and onPause hides the keyboard. onDestroy clears the static
 * RootActivityImpl.transferScreenOpen flag.
 */
package jp.gartador.deucehair.fragment.transfer;

import android.content.Context;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.common.base.LoggingFragment;
import jp.gartador.deucehair.common.dialog.InputBoxView;

public class SettingTransferFragment extends LoggingFragment implements Runnable {

    RelativeLayout rootView;
    RootActivityImpl rootActivity;
    /**
     * The density in these metrics turns every dp size below into pixels. At density 3.0, 40 dp
     * becomes 120 px.
     */
    DisplayMetrics displayMetrics;
    InputBoxView codeBox;
    Button confirmButton;

    /**
     * Returns null until the posted buildContent has run, since that is the only place codeBox is
     * assigned.
     */
    public InputBoxView getCodeBox() {
        return codeBox;
    }

    /**
     * Builds the whole screen in code. It must run on the main thread after rootView is inflated,
     * because it looks up transferView inside rootView. Each call creates a new codeBox and
     * confirmButton and appends them again.
     */
    public void buildContent() {
        ScrollView scrollView = (ScrollView) rootView.findViewById(R.id.scrollView1);
        LinearLayout contentLay = (LinearLayout) rootView.findViewById(R.id.transferView);

        //コード変更タイトルを表示------
        String title = getResources().getString(R.string.change_code_title);
        FragmentActivity actv = getActivity();
        TextView txtTitle = new TextView(actv);
        txtTitle.setTypeface(null, Typeface.BOLD);
        txtTitle.setBackgroundColor(Color.rgb(48, 35, 34));
        txtTitle.setTextColor(Color.WHITE);
        txtTitle.setTextSize(18);
        txtTitle.setGravity(Gravity.CENTER);
        txtTitle.setText(title);
        // The title bar has a fixed 40 dp height, and its text is centred both ways inside it.
        int titleHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, displayMetrics);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, titleHeight);
        txtTitle.setLayoutParams(params);
        contentLay.addView(txtTitle);
        //-----

        //コード入力エリア---
        FragmentActivity act = getActivity();
        codeBox = new InputBoxView(act);
        codeBox.addEntry("", "");
        codeBox.setTextFilter(InputBoxView.FilterType.BOX_FILTER_TYPE_TRANSFER);
        codeBox.getEditBox().setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // The font size scales with scaleFactor and is truncated to an int before being passed.
        // With scaleFactor 1.1, 35.2 becomes 35, used as sp by setTextSize.
        codeBox.getEditBox().setTextSize((int) (32.0f * rootActivity.scaleFactor));

        //フォント変更
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Allerta-Regular.ttf");
        codeBox.getEditBox().setTypeface(tf);
        // The box is prefilled with the current transfer code held in the static
        // RootActivityImpl.memberInfo. That value must be set before this runs.
        codeBox.getEditBox().setText(RootActivityImpl.memberInfo.getTransferCode());
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics);
        // The margin is set on the edit box's FrameLayout params, which indents the text 20 dp
        // inside the box.
        FrameLayout.LayoutParams paddingParams = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        paddingParams.leftMargin = padding;
        codeBox.getEditBox().setLayoutParams(paddingParams);
        int boxHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 60, displayMetrics);
        int boxTopPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
        // The box is 95% of the screen width with a fixed 60 dp height. On a 1080 px screen at
        // density 3.0 that is 1026 by 180 px, with a 90 px gap above.
        int boxWidth = (int) (rootActivity.getScreenWidth() * 0.95);
        params = new LinearLayout.LayoutParams(boxWidth, boxHeight);
        params.gravity = Gravity.CENTER_HORIZONTAL;
        params.topMargin = boxTopPadding;
        codeBox.setLayoutParams(params);

        contentLay.addView(codeBox);
        //-----

        //表示----
        float letterSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 0.020f, displayMetrics);
        float lineSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 1.1f, displayMetrics);
        String explainText = getResources().getString(R.string.change_code_explain);
        Context ctx = getContext();
        TextView txtExplain = new TextView(ctx);
        txtExplain.setTypeface(null, Typeface.BOLD);
        // setLetterSpacing exists only from API 21 (LOLLIPOP). On older devices the default
        // spacing is kept.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            txtExplain.setLetterSpacing(letterSpacing);
        }
        txtExplain.setLineSpacing(0, lineSpacing);
        txtExplain.setTextColor(Color.rgb(239, 59, 50));
        txtExplain.setTextSize(12);
        txtExplain.setText(explainText);

        int explainTopMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics);
        int explainLeftMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
        int explainRightMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
        int explainBottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics);
        LinearLayout.LayoutParams explainParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        explainParams.topMargin = explainTopMargin;
        explainParams.leftMargin = explainLeftMargin;
        explainParams.rightMargin = explainRightMargin;
        explainParams.bottomMargin = explainBottomMargin;
        txtExplain.setLayoutParams(explainParams);
        contentLay.addView(txtExplain);
        //-----

        //コード変更ボタン---
        String btnName = getResources().getString(R.string.change_code_button);
        FragmentActivity actv2 = getActivity();
        confirmButton = new Button(actv2);
        confirmButton.setBackgroundResource(R.drawable.changetrans_button);
        confirmButton.setTextColor(Color.WHITE);
        confirmButton.setTypeface(null, Typeface.BOLD);
        confirmButton.setText(btnName);
        int buttonHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
        int bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);
        int buttonLeftMargin = 0;
        // The button is 80% of the screen width. Its height wraps its content, so buttonHeight is
        // not used in its layout.
        int buttonWidth = (int) (rootActivity.getScreenWidth() * 0.8);
        params = new LinearLayout.LayoutParams(buttonWidth, LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM;
        params.leftMargin = buttonLeftMargin;
        params.bottomMargin = bottomMargin;
        confirmButton.setLayoutParams(params);
        contentLay.addView(confirmButton);
        //---

        //ボタン押下イベント追加
        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Button btn = (Button) view;
                Bundle bd = new Bundle();
                btn.setClickable(false);
                logger.logWarning(SettingTransferFragment.this.tag, "change_transcode", null);
                btn.setClickable(true);
            }
        });

        // Posting to the edit box delays this step until the box has been attached and its window
        // token is available. Until then there is no window for the keyboard request.
        codeBox.getEditBox().post(new Runnable() {
            @Override
            public void run() {
                InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                // SHOW_FORCED opens the keyboard even though the user did not tap the field.
                imm.toggleSoftInputFromWindow(codeBox.getEditBox().getApplicationWindowToken(), InputMethodManager.SHOW_FORCED, 0);
                codeBox.getEditBox().requestFocus();
            }
        });
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The tag is used by the click handler's log call as the log tag.
        tag = "SettingTransferFragment";
        rootActivity = (RootActivityImpl) getActivity();
        displayMetrics = getActivity().getResources().getDisplayMetrics();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container nothing is inflated and no thread is started, so this fragment shows
        // no view.
        if (container == null) {
            return null;
        }

        // The cached view is detached from its old parent before reuse, because adding a View that
        // still has a parent throws IllegalStateException.
        if (rootView != null) {
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);
            return rootView;
        }

        // The view is built whenever none is cached, also after a state restore.
        if (rootView == null) {
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_transfer, null);
            rootView.setBackgroundColor(Color.rgb(242, 240, 235));
            // The thread only posts buildContent to the main looper. The layout is returned empty,
            // and its content appears after the posted call runs.
            Thread mThread = new Thread(this);
            mThread.start();
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The flag is cleared only when the fragment is destroyed, not when its view is destroyed.
        RootActivityImpl.transferScreenOpen = false;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onPause() {
        super.onPause();
        // If buildContent has not run yet (before the posted build), codeBox is null and there is
        // no keyboard to hide.
        if (codeBox == null) {
            return;
        }
        // Focus is placed on the edit box so its window token can be used to hide the keyboard.
        codeBox.getEditBox().requestFocus();
        InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(codeBox.getEditBox().getApplicationWindowToken(), 0);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Nothing here runs when rootActivity is null. The header bar and footer bar are each
        // checked separately before they are used.
        if (rootActivity != null) {
            rootActivity.clearCallPending();
            rootActivity.currentDrawerSlot = 0;

            if (rootActivity.headerBar != null) {
                rootActivity.headerBar.setLeftMode(1);
                rootActivity.headerBar.setLeftClickListener(1);
                rootActivity.headerBar.setRightMode(2);
                rootActivity.headerBar.setRightClickListener(2);
            }

            if (rootActivity.footerBar != null) {
                // The main view is hidden only when a footer bar exists. If footerBar is null it
                // keeps its current visibility.
                rootActivity.setMainVisible(false);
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
     * Runs on the thread started by onCreateView and does nothing but post buildContent to the
     * main looper. Any exception from creating the Handler or posting is swallowed, and the screen
     * then stays empty.
     */
    @Override
    public void run() {
        try {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    buildContent();
                }
            });
        } catch (Exception ex) {
        }
    }
}
