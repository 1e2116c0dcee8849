/*
 * Builds the screen that guides users in introducing the shop: a framed box with a generated
 * introduction text that can be copied by long press, plus LINE, Twitter and Facebook buttons and
 * a note at the bottom. onCreate initializes the Facebook SDK and shows the progress indicator.
 * onCreateView inflates the layout and starts a thread whose run waits 400 ms, then posts
 * buildLayout to the main thread and hides the progress. Each SNS button sets the shared sharing
 * flag and looks for a launcher entry whose label matches; if none is found it shows an install
 * dialog. Otherwise LINE sends the intro text at once, Facebook opens its app, and Twitter opens
 * SnsDialogFragment, whose onShare callback routes the typed message by shareTarget.
 */
package jp.gartador.deucehair.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;

import java.util.List;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.common.base.LoggingFragment;
import jp.gartador.deucehair.common.method.BitmapUtils;
import jp.gartador.deucehair.data.AppConfig;
import jp.gartador.deucehair.network.oauth.FacebookFragment;
import jp.gartador.deucehair.network.oauth.TwitterSender;

/**
 * 紹介方法案内画面制御Fragmentクラスです。
 */
public class IntroduceFragment extends LoggingFragment implements Runnable, SnsDialogFragment.SnsDialogListener, TwitterSender.TwitterCallback {
    /**
     * Inflated root view; null before onCreateView and after onDestroy, and buildLayout does
     * nothing while it is null.
     */
    RelativeLayout rootLayout;
    /**
     * Host activity, cast in onCreate; buildLayout and onResume read screen width, scale factor,
     * header bar and footer bar from it.
     */
    RootActivityImpl activity;
    /**
     * Set in onCreate and used for every string lookup in buildLayout, the dialogs and the share
     * paths.
     */
    Resources resources;
    /////////////////////////////////////////////////////////////
    // FB本体との連携に関するインスタンス
    ////////////////////////////////////////////////////////////
    CallbackManager callbackManager;
    /**
     * Facebook token captured in onCreate; shareToFacebook reads
     * AccessToken.getCurrentAccessToken() again instead of this field.
     */
    AccessToken accessToken;
    FacebookFragment facebookHelper = null;
    /**
     * Created anew by each shareToTwitter call; setShareText calls into it, so that method needs a
     * Twitter share to have started first.
     */
    TwitterSender shareHelper = null;
    /**
     * The dialog opened by showShareDialog; onShare reads the typed message from it.
     */
    private SnsDialogFragment pendingListener = null;

    /**
     * Message to post, copied from the dialog in onShare and read by shareToTwitter, shareToLine
     * and shareToFacebook.
     */
    private String shareText = "";

    private String facebook_token = "";
    /**
     * Holds "TW", "LINE" or "FB" from showShareDialog; the open and share methods set it to null
     * once they launch.
     */
    private String shareTarget = "";
    public boolean sharing = false;
    /**
     * Introduction built in buildLayout; shown in the text box and sent unchanged by
     * shareIntroToLine.
     */
    private String introText = "";

    /**
     * Non-cancelable dialog with a single OK button; the title is the confirm title when
     * isErrorFlg is false and the error title when it is true.
     */
    private void showAlert(String msg, boolean isErrorFlg) {
        int titleId = !isErrorFlg ? R.string.dialog_confirm_title : R.string.dialog_error_title;
        String WarningDateFormat = getActivity().getResources().getString(titleId);
        AlertDialog.Builder ad = new AlertDialog.Builder(getActivity());
        ad.setTitle(WarningDateFormat).setMessage(msg)
                .setCancelable(false)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        dialog.dismiss();
                    }
                }).show();
    }


    /////////////////////////////////////////////////////////////
    // 自身のレイアウトを構成する関数
    ////////////////////////////////////////////////////////////
    private void buildLayout() {
        // Every view lookup below goes through rootLayout, so nothing is built without it.
        if (rootLayout == null) return;

        //画面サイズ計算
        ScrollView scroll = (ScrollView) rootLayout.findViewById(R.id.scrollView1);
        // The title, the text box frame, the three SNS buttons and the bottom note are all added
        // to introduce_frame inside the outer scroll view; messageScroll is a second scroll view
        // that holds only the intro text.
        FrameLayout frame = (FrameLayout) scroll.findViewById(R.id.introduce_frame);
        FrameLayout textSpace = (FrameLayout) frame.findViewById(R.id.scroll_frame);
        final ScrollView messageScroll = (ScrollView) rootLayout.findViewById(R.id.scrollIntro);
        final TextView mTextMessage = (TextView) messageScroll.findViewById(R.id.txt_introduce);
        //ヘッダー部 紹介テキスト
        TextView title = null;
        {

            // The header title is created in code and centred at the top of the frame.
            title = new TextView(getActivity());
            title.setText(resources.getString(R.string.introduce_title_top));
            title.setTypeface(null, Typeface.BOLD);
            title.setTextSize(16);
            title.setTextColor(Color.rgb(0x2a, 0x2a, 0x2a));
            FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.MATCH_PARENT
            );
            llp.gravity = Gravity.CENTER;
            // Margins follow screen width: on a 1080 px wide screen 0.035 gives 37.8, truncated to
            // 37 px.
            llp.topMargin = (int) (activity.getScreenWidth() * 0.035);
            title.setLayoutParams(llp);
            frame.addView(title);

        }

        /////////////////////////////////////
        ////テキストボックス部分
        /////////////////////////////////////
        Resources rs = getResources();
        // The box background is scaled by activity.scaleFactor, skipped when the factor is exactly
        // 1.0.
        Bitmap boxBmp = BitmapFactory.decodeResource(rs, R.drawable.box_copy_text);
        //画像リサイズ
        boxBmp = (activity.scaleFactor == 1.0f) ?
                boxBmp : BitmapUtils.scaleBitmap(boxBmp,
                boxBmp.getWidth() * activity.scaleFactor, boxBmp.getHeight() * activity.scaleFactor);
        // Design offsets for the buttons and the bottom note are multiplied by this combined
        // ratio.
        float scale = activity.getLayoutRatio() * activity.scaleFactor;

        FrameLayout.LayoutParams fllp;
        // Box size comes from fixed pixel steps by screen width: a width of 800 fails the 720 and
        // 768 checks, passes 1080 and gets 1020 by 440. Anything over 1600 uses the scaled
        // bitmap's own size.
        if (activity.getScreenWidth() <= 720) {
            fllp = new FrameLayout.LayoutParams(
                    680, 280);
        } else if (activity.getScreenWidth() <= 768) {

            fllp = new FrameLayout.LayoutParams(
                    730, 300);
        } else if (activity.getScreenWidth() <= 1080) {
            fllp = new FrameLayout.LayoutParams(
                    1020, 440);
        } else if (activity.getScreenWidth() <= 1440) {
            fllp = new FrameLayout.LayoutParams(
                    1360, 586);
        } else if (activity.getScreenWidth() <= 1600) {
            fllp = new FrameLayout.LayoutParams(
                    1450, 610);
        } else {
            fllp = new FrameLayout.LayoutParams(
                    boxBmp.getWidth(), boxBmp.getHeight());
        }

        fllp.gravity = Gravity.CENTER_HORIZONTAL;
        // The box starts 15 percent of the width down, 162 px on a 1080 px screen, leaving room
        // for the title.
        fllp.topMargin = (int) (activity.getScreenWidth() * 0.150);

        textSpace.setLayoutParams(fllp);
        Drawable draw = new BitmapDrawable(getResources(), boxBmp);
        textSpace.setBackground(draw);
        //画面の座標を入れるLayoutParamsの生成

        FrameLayout.LayoutParams llp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        // The inner scroll gets 3 percent top and 2 percent bottom margins of the width, 32 and 21
        // px at 1080.
        llp.topMargin = (int) (activity.getScreenWidth() * 0.030);
        llp.bottomMargin = (int) (activity.getScreenWidth() * 0.020);
        messageScroll.setLayoutParams(llp);

        //紹介テキストの本文
        introText = "\n\n" +
                RootActivityImpl.favoriteData.getShopName() + resources.getString(R.string.dialog_introduce_top) + "\n" +
                RootActivityImpl.favoriteData.getExplain() + resources.getString(R.string.dialog_introduce_center) +
                RootActivityImpl.appSettings.getAppName() + resources.getString(R.string.dialog_introduce_last);
        // The text is the shop name, its explanation and the app name joined with resource
        // fragments, after two leading newlines.
        mTextMessage.setText(introText);
        // Adds 6 dp, converted to pixels for this display, between lines with a spacing multiplier
        // of 1.
        mTextMessage.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()), 1);

        mTextMessage.setTextSize(13);
        mTextMessage.setTextColor(Color.rgb(42, 42, 42));
        FrameLayout.LayoutParams ulp = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
        );
        ulp.gravity = Gravity.CENTER;
        // Side margins are 4 percent of the width each, 43 px at 1080.
        ulp.leftMargin = (int) (activity.getScreenWidth() * 0.04);
        ulp.rightMargin = (int) (activity.getScreenWidth() * 0.04);
        mTextMessage.setLayoutParams(ulp);

        //テキストのリスナー
        mTextMessage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Long press copies the shown text as plain text to the clipboard and confirms
                // with a dialog; returning false does not consume the event.
                ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clipData = ClipData.newPlainText("", mTextMessage.getText().toString());
                clipboardManager.setPrimaryClip(clipData);
                String msg = resources.getString(R.string.dialog_copy_box);
                showMessageDialog(msg);
                return false;
            }
        });
        mTextMessage.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Touching the text lets its parent intercept again but asks the grandparent, and
                // through it the outer ancestors, not to intercept, so the drag stays with the
                // inner scroll.
                mTextMessage.getParent().requestDisallowInterceptTouchEvent(false);
                mTextMessage.getParent().getParent().requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });
        // A touch on the outer scroll re-allows interception by messageScroll's parent so the page
        // can scroll; returning false lets scrolling go on.
        scroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                messageScroll.getParent().requestDisallowInterceptTouchEvent(false);
                Log.v("PARENT", "PARENT TOUCH");

                return false;
            }
        });
        // The inner scroll asks its parent chain not to intercept, so it scrolls its own text
        // instead of the page.
        messageScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                v.getParent().requestDisallowInterceptTouchEvent(true);
                Log.v("PARENT", "PARENT TOUCH");
                return false;
            }
        });

        //////////////////////////////////////
        //// LINE
        //////////////////////////////////////
        Resources rs3 = getResources();
        // The LINE image is scaled the same way as the box background.
        Bitmap lineBmp = BitmapFactory.decodeResource(rs3, R.drawable.introduce_sns_line);
        //画像リサイズ
        lineBmp = (activity.scaleFactor == 1.0f) ?
                lineBmp : BitmapUtils.scaleBitmap(lineBmp,
                lineBmp.getWidth() * activity.scaleFactor, lineBmp.getHeight() * activity.scaleFactor);
        ImageButton lineBtn = new ImageButton(getActivity());
        //ボタンにイメージを指定
        lineBtn.setImageBitmap(lineBmp);

        // setBackground exists only from API 16, so older versions use setBackgroundDrawable; null
        // removes the default button frame so only the bitmap shows.
        if (Integer.valueOf(Build.VERSION.SDK_INT) < 16) {
            lineBtn.setBackgroundDrawable(null);
        } else {
            lineBtn.setBackground(null);
        }

        lineBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The sharing flag guards all three SNS buttons together, so a second tap on any
                // of them is ignored until the flag is cleared. It is cleared by the close button
                // of the install dialog, by the open or share methods, or by the listener
                // callbacks onTokenSaved, onFailure and onCancel.
                if (sharing) return;


                sharing = true;
                // True when no launcher entry matched LINE.
                if (!isLineInstalled() == true) {
                    String title = resources.getString(R.string.dialog_confirm_title);
                    String msg = resources.getString(R.string.dialog_install_line);
                    String closeTxt = resources.getString(R.string.dialog_button_close);
                    AlertDialog dlg = new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(msg)
                            .setPositiveButton(closeTxt,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface inDappIf, int inWhich) {
                                            sharing = false;

                                        }
                                    })
                            .show();
                    // The dialog is made non-cancelable after show, so only its close button
                    // dismisses it, and that button is the only thing clearing sharing on this
                    // path.
                    dlg.setCancelable(false);
                    return;
                }

                // LINE has no share dialog: shareIntroToLine sends the intro text and clears
                // sharing, then the screen is tracked.
                shareIntroToLine();
                activity.trackScreen(getActivity().getString(R.string.ga_line));
            }
        });
        FrameLayout.LayoutParams bllp = new FrameLayout.LayoutParams(
                lineBmp.getWidth(), lineBmp.getHeight()
        );
        bllp.gravity = Gravity.TOP;
        // The three buttons stack at design offsets 380, 535 and 690 times scale; with scale 1.5
        // the LINE button sits 570 px down and 21 px in.
        bllp.topMargin = (int) (380.0 * scale);
        bllp.leftMargin = (int) (14.0 * scale);
        lineBtn.setLayoutParams(bllp);
        frame.addView(lineBtn);

        /////////////////////////////////////
        ////TWITTER
        ///////////////////////////////////
        Resources rs1 = getResources();
        Bitmap twitterBmp = BitmapFactory.decodeResource(rs1, R.drawable.introduce_sns_twitter);
        //画像リサイズ
        twitterBmp = (activity.scaleFactor == 1.0f) ?
                twitterBmp : BitmapUtils.scaleBitmap(twitterBmp,
                twitterBmp.getWidth() * activity.scaleFactor, twitterBmp.getHeight() * activity.scaleFactor);
        //ボタンの作成

        ImageButton twitterBtn = new ImageButton(getActivity());
        //ボタンにイメージを指定
        twitterBtn.setImageBitmap(twitterBmp);
        if (Integer.valueOf(Build.VERSION.SDK_INT) < 16) {
            twitterBtn.setBackgroundDrawable(null);
        } else {
            twitterBtn.setBackground(null);
        }

        twitterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (sharing) return;
                sharing = true;
                // True when no launcher entry matched Twitter; the flow then stops at the install
                // dialog.
                if (!isTwitterInstalled() == true) {
                    String title = resources.getString(R.string.dialog_confirm_title);
                    String msg = resources.getString(R.string.dialog_install_twitter);
                    String closeTxt = resources.getString(R.string.dialog_button_close);
                    AlertDialog dlg = new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(msg)
                            .setPositiveButton(closeTxt,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface inDappIf, int inWhich) {
                                            sharing = false;

                                        }
                                    })
                            .show();
                    dlg.setCancelable(false);
                    return;
                }
                // Page 1 of the share dialog with target "TW"; sharing stays true until onShare's
                // branch or a TwitterSender callback clears it.
                showShareDialog(1, "TW");
                activity.trackScreen(getActivity().getString(R.string.ga_twitter));
            }
        });
        FrameLayout.LayoutParams bllp1 = new FrameLayout.LayoutParams(
                twitterBmp.getWidth(), twitterBmp.getHeight()
        );
        bllp1.gravity = Gravity.TOP;
        // 535 times scale, 802 px with scale 1.5, puts Twitter below LINE.
        bllp1.topMargin = (int) (535.0 * scale);
        bllp1.leftMargin = (int) (14.0 * scale);
        twitterBtn.setLayoutParams(bllp1);
        frame.addView(twitterBtn);

        //////////////////////////////////////
        ////FACEBOOK
        /////////////////////////////////////
        Resources rs2 = getResources();
        Bitmap facebookBmp = BitmapFactory.decodeResource(rs2, R.drawable.introduce_sns_facebook);
        //画像リサイズ
        facebookBmp = (activity.scaleFactor == 1.0f) ?
                facebookBmp : BitmapUtils.scaleBitmap(facebookBmp,
                facebookBmp.getWidth() * activity.scaleFactor, facebookBmp.getHeight() * activity.scaleFactor);
        //ボタンの作成
        ImageButton facebookBtn = new ImageButton(getActivity());
        //ボタンにイメージを指定
        facebookBtn.setImageBitmap(facebookBmp);
        if (Integer.valueOf(Build.VERSION.SDK_INT) < 16) {
            facebookBtn.setBackgroundDrawable(null);
        } else {
            facebookBtn.setBackground(null);
        }
        facebookBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if (sharing) return;

                sharing = true;
                // True when no launcher entry matched Facebook.
                if (!isFacebookInstalled() == true) {
                    String title = resources.getString(R.string.dialog_confirm_title);
                    String msg = resources.getString(R.string.dialog_install_facebook);
                    String closeTxt = resources.getString(R.string.dialog_button_close);
                    AlertDialog dlg = new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(msg)
                            .setPositiveButton(closeTxt,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface inDappIf, int inWhich) {
                                            sharing = false;

                                        }
                                    })
                            .show();
                    dlg.setCancelable(false);
                    return;
                }
                // Facebook gets no share dialog; openFacebook clears sharing and launches the app.
                openFacebook();
                activity.trackScreen(getActivity().getString(R.string.ga_facebook));

            }
        });
        FrameLayout.LayoutParams bllp2 = new FrameLayout.LayoutParams(
                facebookBmp.getWidth(), facebookBmp.getHeight()
        );
        bllp2.gravity = Gravity.TOP;
        // 690 times scale, 1035 px with scale 1.5, puts Facebook below Twitter.
        bllp2.topMargin = (int) (690.0 * scale);
        bllp2.leftMargin = (int) (14.0 * scale);
        facebookBtn.setLayoutParams(bllp2);

        frame.addView(facebookBtn);

        //全ビューへの要素配置後、以下のViewを配置する。最下部に配置される

        TextView explineText = new TextView(getActivity());
        // Text size follows scaleFactor: 12 becomes 18 with a factor of 1.5.
        explineText.setTextSize((float) (12 * activity.scaleFactor));
        explineText.setTextColor(Color.rgb(42, 42, 42));
        explineText.setGravity(Gravity.LEFT);
        explineText.setLineSpacing(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6, getResources().getDisplayMetrics()), 1);
        // Padding of 30 design units on the left, right and bottom, 45 px each at scale 1.5; the
        // top has none.
        explineText.setPadding((int) (30.0 * scale), 0, (int) (30.0 * scale), (int) (30.0 * scale));
        explineText.setText(resources.getString(R.string.introduce_expline_bot));

        //画面の座標を入れるLayoutParamsの生成
        FrameLayout.LayoutParams btnParamsEx = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        btnParamsEx.gravity = Gravity.TOP;
        // Offset 860 places the note below the Facebook button at 690 in the same design units.
        btnParamsEx.topMargin = (int) (860.0 * scale);
        explineText.setLayoutParams(btnParamsEx);
        //Viewを配置
        frame.addView(explineText);
    }

    /////////////////////////////////////////////////////////////
    //　LINE・フェイスブック・ツイッターアプリのインストールチェック
    ////////////////////////////////////////////////////////////
    private boolean isLineInstalled() {
        // Lists every activity with a MAIN launcher entry and compares each user-visible label;
        // the first match returns true, no match or a null list returns false.
        PackageManager pm = getActivity().getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        boolean installed = false;
        // インストールされているアプリの一覧を取得
        List<ResolveInfo> activities = pm.queryIntentActivities(mainIntent, 0);
        if (activities != null) {
            for (ResolveInfo info : activities) {
                //lineがインストールされているかどうかの判定
                if (info.loadLabel(pm).toString().equals("jp.naver.line.android") ||
                        info.loadLabel(pm).toString().equals("LINE")) {
                    return true;

                }
            }
        }
        return installed;
    }

    private boolean isTwitterInstalled() {
        PackageManager pm = getActivity().getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        boolean installed = false;
        // インストールされているアプリの一覧を取得
        List<ResolveInfo> activities = pm.queryIntentActivities(mainIntent, 0);
        if (activities != null) {
            for (ResolveInfo info : activities) {
                //Twitterがインストールされているかどうかの判定
                if (info.loadLabel(pm).toString().equals("com.twitter.android") ||
                        info.loadLabel(pm).toString().compareToIgnoreCase("TWITTER") == 0) {
                    return true;
                }
            }
        }
        return installed;
    }

    private boolean isFacebookInstalled() {
        PackageManager pm = getActivity().getPackageManager();
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        boolean installed = false;
        // インストールされているアプリの一覧を取得
        List<ResolveInfo> activities = pm.queryIntentActivities(mainIntent, 0);
        if (activities != null) {
            for (ResolveInfo info : activities) {
                //フェイスブックがインストールされているかどうかの判定
                if (info.loadLabel(pm).toString().equals("com.facebook.katana") ||
                        info.loadLabel(pm).toString().compareToIgnoreCase("FACEBOOK") == 0) {
                    return true;
                }
            }
        }
        return installed;
    }

    /////////////////////////////////////////////////////////////
    //　ツイッター・フェイスブック・LINEアプリのシェア準備
    ////////////////////////////////////////////////////////////

    private void shareToTwitter() {
        // A new sender is built for each share with the current shareText and reports back to this
        // fragment through TwitterCallback.
        shareHelper = new TwitterSender(getActivity(), shareText);
        shareHelper.setCallback(this);
        // The preferences file name joins the configured pref key and app id; the token and secret
        // saved there decide between login and sending.
        String accessPrefKey = AppConfig.getInstance().getPrefKey() + "_" + AppConfig.getInstance().getPalletAppId();
        SharedPreferences sp = getActivity().getSharedPreferences(accessPrefKey, Activity.MODE_PRIVATE);
        String token = sp.getString("OAUTH_TOKEN", null);
        String secret = sp.getString("OAUTH_TOKEN_SECRET", null);
        if ((token == null) || (secret == null)) {
            // Without both a saved token and secret the login flow starts; onTokenSaved or
            // onFailure clears sharing later.
            shareHelper.startLogin();
        } else {
            // Anything longer than 140 characters is refused before tweeting. The dialog shows the
            // actual count; a 150-character text, for example, shows "文字数:150", and the sharing
            // flag is cleared.
            if (shareText.length() > 140) {
                String title = resources.getString(R.string.dialog_confirm_title);
                String msg = resources.getString(R.string.twitter_share_error) +
                        "\n文字数:" + String.valueOf(shareText.length());
                String closeTxt = resources.getString(R.string.dialog_button_close);
                AlertDialog dlg = new AlertDialog.Builder(getActivity())
                        .setTitle(title)
                        .setMessage(msg)
                        .setPositiveButton(closeTxt,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface inDappIf, int inWhich) {
                                        //何もしない
                                    }
                                })
                        .show();
                dlg.setCancelable(false);
                sharing = false;
                return;

            }
            // Sends the message; the outcome comes back through onTokenSaved, onFailure or
            // onAuthorizeUrl.
            shareHelper.sendMessage();
        }
    }

    private void shareToLine() {
        // State is cleared before launching, so sharing is already false if the launch fails.
        shareTarget = null;
        sharing = false;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // Uri.encode percent-escapes spaces, newlines and non-ASCII text so the message fits in
        // the URI path.
        intent.setData(Uri.parse("line://msg/text/" + Uri.encode(shareText)));
        startActivity(intent);
    }

    private void shareIntroToLine() {
        shareTarget = null;
        sharing = false;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // Same launch as shareToLine, but with the intro text and a "?" between the path and the
        // text.
        intent.setData(Uri.parse("line://msg/text/?" + Uri.encode(introText)));
        startActivity(intent);
    }

    private void openTwitter() {
        shareTarget = null;
        sharing = false;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // Opens the Twitter home page with whatever handles the https URI.
        intent.setData(Uri.parse("https://twitter.com/"));
        startActivity(intent);
    }

    private void openFacebook() {
        shareTarget = null;
        sharing = false;
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        //facebookApp
        intent.setData(Uri.parse("fb://profile/"));
        startActivity(intent);
    }


    /** The share dialog of the page (0 LINE, 1 Twitter, 2 Facebook), whose share goes to onShare. */
    private void showShareDialog(int page, String target) {
        // The target is stored before the dialog opens because onShare, called later by the
        // dialog, routes by it; the page number goes in the "PAGE_DIALOG" argument.
        shareTarget = target;
        pendingListener = new SnsDialogFragment();
        pendingListener.setListener(this);
        Bundle bundle = new Bundle();
        bundle.putInt("PAGE_DIALOG", page);
        pendingListener.setArguments(bundle);
        pendingListener.show(getActivity().getSupportFragmentManager(), "share");
    }

    @Override
    public void onTokenSaved() {
        // Twitter login has saved its token; the button lock is released.
        sharing = false;
    }

    public void shareToFacebook() {
        // Posts shareText as a message to the user's feed through the Graph API with the current
        // access token.
        Bundle parameters = new Bundle();
        parameters.putString("message", shareText);

        GraphRequest request = new GraphRequest(
                AccessToken.getCurrentAccessToken(),
                "/me/feed",
                parameters,
                HttpMethod.POST,
                new GraphRequest.Callback() {
                    @Override
                    public void onCompleted(GraphResponse response) {
                        String msg = getResources().getString(R.string.sns_share_success);
                        showAlert(msg, false);
                    }
                }
        );
        // The request runs asynchronously and sharing is cleared as soon as it is queued; on
        // completion the callback shows the success message in a non-error alert.
        request.executeAsync();
        sharing = false;
    }

    public void setShareText(String text) {
        // Passes the given text to the sender as its verifier, then asks it for an access token;
        // needs shareHelper from shareToTwitter.
        shareHelper.setVerifier(text);
        shareHelper.requestAccessToken();
    }

    @Override
    public void onFailure() {
        // A Twitter step failed; the button lock is released.
        sharing = false;
    }


    @Override
    public void onAuthorizeUrl(String msg) {
        // The authorize URL is only logged.
        logger.log(msg);
    }

    @Override
    public void onShare() {
        // The typed message is read first, so every branch shares it; an unknown target just
        // clears the flag.
        shareText = pendingListener.getMessage();
        if (shareTarget.equals("TW")) {
            shareToTwitter();
        } else if (shareTarget.equals("LINE")) {
            shareToLine();
        } else if (shareTarget.equals("FB")) {
            shareToFacebook();
        } else {
            sharing = false;
        }

    }

    public void showMessageDialog(String msg) {
        // Non-cancelable dialog with the confirm title and the resource OK label; used after the
        // clipboard copy.
        String title = getActivity().getResources().getString(R.string.dialog_confirm_title);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(title).setMessage(msg)
                .setCancelable(false)
                .setPositiveButton(getActivity().getResources().getString(R.string.dialog_button_ok),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }
                        }).show();

    }

    @Override
    public void onCancel() {
        // The share dialog was cancelled; the button lock is released.
        sharing = false;
    }

    /////////////////////////////////////////////////////////////
    // Facebookの初期化・関連処理
    ////////////////////////////////////////////////////////////
    protected void initFacebookSdk() {
        // The SDK is initialized before the callback manager is created; onActivityResult forwards
        // results to that manager.
        FacebookSdk.sdkInitialize(getActivity());
        callbackManager = CallbackManager.Factory.create();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Hands activity results to the Facebook callback manager so login and share results reach
        // it.
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /////////////////////////////////////////////////////////////
    // オーバーライド処理群
    //　FragmentLifeCycleに基づき呼ばれる処理
    ////////////////////////////////////////////////////////////
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Tag used by the LoggingFragment base for this screen.
        tag = "IntroduceFragment";
        initFacebookSdk();

        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        accessToken = AccessToken.getCurrentAccessToken();
        // The progress indicator stays visible until the posted build in run finishes.
        activity.setProgressVisible(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (savedInstanceState == null || rootLayout == null) {
            // Inflated with no parent; the wood background is set here and the views are filled in
            // later by buildLayout.
            rootLayout = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_introduce, null);
            rootLayout.setBackgroundResource(R.drawable.base_wood_bg);
            // The thread is started only when a layout is inflated. When the fragment is restored
            // from saved state with rootLayout still present, the layout is neither inflated nor
            // built again.
            new Thread(this).start();

        }
        return rootLayout;
    }

    @Override
    public void onDestroy() {
        // Removes all child views and drops the reference, so a build still waiting in run finds
        // rootLayout null and does nothing.
        if (rootLayout != null) {
            //全ビューの削除
            rootLayout.removeAllViews();
            rootLayout = null;
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (activity != null) {

            // Each time the screen returns, pending calls are cleared and the drawer slot, header
            // modes and listeners and footer menu are set again.
            activity.clearCallPending();
            activity.currentDrawerSlot = 6;
            if (activity.headerBar != null) {
                // Left mode 0 and right mode 2 are passed as-is; the header bar interprets them.
                activity.headerBar.setLeftMode(0);
                activity.headerBar.setLeftClickListener(0);
                activity.headerBar.setRightMode(2);
                activity.headerBar.setRightClickListener(2);
            }
            if (activity.footerBar != null) {
                activity.footerBar.updateMenu();
                activity.setMainVisible(true);
            }
        }
    }

    /////////////////////////////////////////////////////////////
    // 少し待ってからメインスレッドでレイアウトを構築する
    ////////////////////////////////////////////////////////////
    @Override
    public void run() {

        try {
            // The 400 ms wait runs on the background thread, so the main thread stays free while
            // the progress shows.
            Thread.sleep(400);
            // Views may only be changed on the main thread, so the build is posted to the main
            // looper.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // buildLayout returns at once when rootLayout is null. That happens if
                    // onDestroy ran during the 400 ms wait.
                    buildLayout();
                    // Progress is hidden and the screen tracked only after the layout is built.
                    activity.setProgressVisible(false);
                    activity.trackScreen(resources.getString(R.string.ga_introduce));
                }
            });
        } catch (Exception e) {
            // If the wait is interrupted or posting throws, the stack trace is printed and nothing
            // is posted.
            e.printStackTrace();
        }
    }


}
