/*
 * Builds one of four forms of the membership screen, chosen by the MEMBER_ID argument. Ids 0 and 2
 * give an entry screen with transfer and invite code fields. Id 3 gives a card-number and
 * attribute form or an attribute-only form, depending on the activity's hasMemberCard. Any other
 * id gives a finished card showing a rank image and the zero-padded member code. onCreate reads
 * the settings and the id, and onCreateView inflates the root once and starts a thread that waits
 * 400 ms and then posts the chosen builder to the main thread. Each builder places images and
 * inputs at offsets scaled from the screen or image size, and reports its button taps through
 * logEventWith, while favorite changes arrive in onFavoriteChanged, which keeps favoriteIds and
 * removedFavoriteIds in step.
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
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import java.util.ArrayList;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.common.base.LoggingFragment;
import jp.gartador.deucehair.common.dialog.DialogSpinner;
import jp.gartador.deucehair.common.dialog.FavoriteListView;
import jp.gartador.deucehair.common.method.BitmapUtils;

/**
 * Serves as its own drawing Runnable, as a TextWatcher registered on inviteEdit, and as the
 * FavoriteListView change listener. The view fields below are filled in by whichever builder run()
 * picked, so the fields of the other forms stay null; isFormComplete relies on this when it skips
 * null views.
 */
public class MemberFragment extends LoggingFragment implements TextWatcher, Runnable, FavoriteListView.FavoriteChangeListener {
    /**
     * 親のActivity
     */
    RootActivityImpl activity;
    /**
     * 本フラグメントで描画に利用するリソース
     */
    Resources resources;
    /**
     * タブ毎やインストール後に描画するViewGroup
     */
    RelativeLayout contentView;
    /**
     * タブ毎やインストール後に表示するmember_idを指定
     */
    int memberId;
    /**
     * 背景を白で表示するか
     */
    boolean useLightBackground = false;
    /**
     * 属性の設定を必須とするか
     */
    boolean attrRequired = false;
    /**
     * メンバー移行の入力テキスト
     */
    EditText transferEdit;
    /**
     * 招待コードの入力テキスト
     */
    EditText inviteEdit;
    /**
     * 会員カード番号の入力テキスト
     */
    EditText cardEdit;
    /**
     * 属性1の表示
     */
    TextView attr1Text;
    /**
     * 属性1の選択 Picker
     */
    DialogSpinner attr1Picker;
    /**
     * 属性2の表示
     */
    TextView attr2Text;
    /**
     * 属性2の選択 Picker
     */
    DialogSpinner attr2Picker;
    /**
     * 属性3の表示
     */
    TextView attr3Text;
    /**
     * 属性3の選択 Picker
     */
    DialogSpinner attr3Picker;
    /**
     * 属性4の表示
     */
    TextView attr4Text;
    /**
     * 属性4の選択 Picker
     */
    DialogSpinner attr4Picker;

    /**
     * Each flag is set true only by a tap on the matching attribute TextView, just before its
     * picker opens, and is cleared by the first selection callback that follows. While the flag is
     * false, selection events from that picker are ignored, so a selection the picker makes on its
     * own does not overwrite the shown or saved value. attrNPending pairs with attrNPicker and
     * attrNText.
     */
    boolean attr1Pending = false;
    boolean attr2Pending = false;
    boolean attr3Pending = false;
    boolean attr4Pending = false;

    /**
     * 登録を解除したお気に入りのID
     */
    ArrayList<Integer> removedFavoriteIds = new ArrayList<Integer>();

    /**
     * 登録したお気に入りのID
     */
    ArrayList<Integer> favoriteIds = new ArrayList<Integer>();

    /**
     * お気に入りの登録を行うか
     */
    boolean favoriteEnabled = false;

    /**
     * メンバー登録の処理中か
     */
    private boolean registering = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // tag is the inherited field passed as the first argument of every logEventWith call
        // below, so it must be set before any button can be tapped.
        tag = "MemberFragment";

        // インスタンス状態の復帰時は変数の再取得は行わない
        if (savedInstanceState != null) {
            // On a restore the method returns before activity, resources, the settings flags and
            // memberId are assigned in this call; onResume returns early when activity is null.
            return;
        }

        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        // The progress indicator is shown here and is hidden only at the end of the runnable
        // posted by run(), after the chosen builder has run.
        activity.setProgressVisible(true);

        // Read once per creation. These flags decide the root background color in onCreateView and
        // whether the registration buttons check the form and the favorites.
        useLightBackground = RootActivityImpl.appSettings.isLightBackground();
        attrRequired = RootActivityImpl.appSettings.isUsersPropertyRequire();

        /**
         * お気に入りを利用するか
         */
        favoriteEnabled = RootActivityImpl.appSettings.isFavoriteShop();

        // getArguments() must carry MEMBER_ID. A missing key yields 0 from Bundle.getInt, which
        // run() treats as the entry screen.
        memberId = getArguments().getInt("MEMBER_ID");
    }

    /**
     * なるべく重い処理はonCreate以降に実装する
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // インスタンス状態からの復帰時は、戻り値のViewは保持している変数を利用
        if (savedInstanceState == null) {
            // 初回時はcontentViewを生成
            contentView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_member, null);
            // The color goes on the freshly inflated root. The attribute and card builders later
            // give the inner frame a light fill of its own.
            if (useLightBackground) {
                contentView.setBackgroundColor(Color.WHITE);
            } else {
                contentView.setBackgroundColor(Color.rgb(198, 21, 11));
            }
            // 描画処理は別スレッドで待機してから行う
            new Thread(this).start();
        }

        // When savedInstanceState is non-null, no view is inflated and no drawing thread starts.
        // The method then returns the contentView this instance already holds, which is null if it
        // never inflated one.
        return contentView;
    }

    /**
     * memberIdに応じた画面を描画する
     */
    @Override
    public void run() {
        // Runs on the thread started in onCreateView. The 400 ms sleep lets the progress indicator
        // appear first; every view operation then happens in the runnable posted to the main
        // looper, because Android views may only be touched on the UI thread.
        try {
            // ローディング表示を出してから描画処理を行う
            Thread.sleep(400);
            // A Handler built on the main looper runs the posted code on the UI thread whatever
            // thread calls run(). The surrounding try covers only the sleep and the post, not the
            // code that later runs inside the posted runnable.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // memberId 0 and 2 build the install screen, 3 builds the card or attribute
                    // form depending on hasMemberCard, anything else builds the member card and
                    // records a screen view.
                    if ((memberId == 0) || (memberId == 2)) {
                        buildMemberView();
                    } else if (memberId == 3) {
                        // ユーザーカードを表示する場合は、カード番号を入力する
                        if (activity.hasMemberCard) {
                            buildCardView();
                        } else {
                            // 属性情報を入力するViewを生成
                            buildAttributeView();
                        }
                    } else if (getActivity() != null && contentView != null) {
                        // Only this branch checks getActivity() and contentView. A fragment
                        // destroyed during the 400 ms wait has its contentView nulled by
                        // onDestroy, so it skips the card and only hides the progress indicator.
                        // trackScreen is called for this form alone.
                        activity.trackScreen(getActivity().getString(R.string.ga_member));
                        buildMemberCard();
                    }
                    // Runs after whichever builder was picked, so the indicator is also cleared
                    // when a builder's own catch stopped it part way.
                    activity.setProgressVisible(false);
                }
            });
        } catch (Exception e) {
            // If the sleep is interrupted or the post fails, nothing is posted, so the screen
            // stays empty and the progress indicator stays shown.
            e.printStackTrace();
            return;
        }
    }

    /**
     * Builds the entry screen for memberId 0 or 2. It places a background image scaled to the
     * screen width, the transfer field from the layout, an invite field created in code, and a
     * button near the bottom. The two fields are positioned by fractions of the scaled image
     * height, so they keep the same place on the image at any screen width. The whole method is
     * inside one try: a failure prints a trace and keeps the views already added.
     */
    public void buildMemberView() {
        try {
            // activity and resources are reassigned from getActivity() here, so they are set even
            // when onCreate skipped assigning them.
            activity = (RootActivityImpl) getActivity();
            resources = getActivity().getResources();

            // Both ids must exist in R.layout.fragment_member. All builders add their views to
            // member_frame inside scrollView1, so a tall form scrolls.
            ScrollView scrollView = (ScrollView) contentView.findViewById(R.id.scrollView1);
            FrameLayout frameLayout = (FrameLayout) scrollView.findViewById(R.id.member_frame);

            Bitmap bgBitmap = BitmapFactory.decodeResource(resources, R.drawable.member_install);
            // memberId 2 swaps only this background and, further down, the button image; the field
            // positions are computed the same way for both ids.
            if (memberId == 2) {
                bgBitmap = BitmapFactory.decodeResource(resources, R.drawable.member_install_attr_0);
            }
            // 背景画像を画面幅に合わせて拡縮する
            float bitmapScale = activity.getScreenWidth() / bgBitmap.getWidth();
            // bitmapScale is the screen width divided by the image width; a 1440-pixel screen and
            // a 720-pixel image give 2.0. At exactly 1.0 the decoded bitmap is used as it is and
            // scaleBitmap is skipped.
            Bitmap scaledBgBitmap = bgBitmap;
            if (bitmapScale != 1.0F) {
                scaledBgBitmap = BitmapUtils.scaleBitmap(bgBitmap, bgBitmap.getWidth() * bitmapScale, bgBitmap.getHeight() * bitmapScale);
            }
            // scale multiplies the display density by bitmapScale and turns the fixed design
            // offsets below (538, 52, 86, 48) into pixels. With density 2.0 and bitmapScale 1.0 it
            // is 2.0, so a field is 1076 pixels wide with a 104-pixel left margin.
            final float scale = BitmapUtils.getDisplayDensity(getActivity()) * bitmapScale;
            Context ctx = getActivity();
            ImageView bgImageView = new ImageView(ctx);
            bgImageView.setImageBitmap(scaledBgBitmap);
            frameLayout.addView(bgImageView);

            // imageHeight is final so that the text watchers can reposition the fields against the
            // same scaled image height after this method returns.
            final int imageHeight = scaledBgBitmap.getHeight();

            /**
             * メンバー移行の表示位置とサイズを設定
             */
            int moveWidth = (int) (538 * scale);
            // The transfer box is 8.57% of the image height; a 1400-pixel image gives (int)119.98
            // = 119.
            int moveHeight = (int) (imageHeight * 0.0857);

            String placeholder = resources.getString(R.string.member_transfer_placeholder);
            InputFilter[] filterArray = new InputFilter[1];
            // The length filter limits the transfer code to 6 characters and truncates anything
            // longer that is typed or pasted.
            filterArray[0] = new InputFilter.LengthFilter(6);

            // Unlike the invite field, the transfer field already exists in the layout inside
            // member_frame. Here it is made visible, styled and placed rather than created.
            transferEdit = (EditText) frameLayout.findViewById(R.id.member_move_text);
            transferEdit.setFilters(filterArray);

            transferEdit.setVisibility(View.VISIBLE);
            // setBackground exists only from API 16 (JELLY_BEAN), so older versions use
            // setBackgroundDrawable. Clearing the background removes the default field decoration,
            // so only the image behind shows.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                transferEdit.setBackgroundDrawable(null);
            } else {
                transferEdit.setBackground(null);
            }
            // bringToFront moves the field above the background ImageView that was just added to
            // the same frame, so it is drawn over the image and receives touches.
            transferEdit.bringToFront();
            transferEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            // Text sizes are multiplied by activity.scaleFactor and truncated to int before use. A
            // size of 13 with a scaleFactor of 1.5 becomes 19, in scaled pixels, the default unit.
            transferEdit.setTextSize((int) (activity.scaleFactor * 13));
            transferEdit.setGravity(Gravity.CENTER);
            transferEdit.setHint(placeholder);
            transferEdit.setEllipsize(TextUtils.TruncateAt.END);

            transferEdit.setSingleLine();

            transferEdit.setHintTextColor(Color.rgb(187, 187, 187));
            transferEdit.setEnabled(true);
            transferEdit.setMaxLines(1);
            // The font is loaded from assets on every build. A missing asset throws, and the
            // method's catch then leaves the screen partly built.
            Typeface AllertaFont = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Allerta-Regular.ttf");
            transferEdit.setTypeface(AllertaFont);

            // テキストが更新された際に描画位置/サイズを更新
            transferEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                // Switches the field between two layouts. When empty, it shows the hint centered
                // at size 13, in a box 8.57% of the image tall, placed at half the image height.
                // Once it holds text, it uses size 32, top-center gravity and wrap-content height,
                // and moves up to 48.5%; the width and left margin do not change.
                @Override
                public void afterTextChanged(Editable s) {
                    // getText() is cast to SpannableStringBuilder, the Editable type an EditText
                    // uses by default; the empty-string test alone picks the branch.
                    SpannableStringBuilder ssb = (SpannableStringBuilder) transferEdit.getText();
                    String text = ssb.toString();
                    FrameLayout.LayoutParams layoutParams = null;
                    if (text == null || text.equals("")) {
                        transferEdit.setGravity(Gravity.CENTER);
                        transferEdit.setTextSize((int) (activity.scaleFactor * 13));
                        int edit_width = (int) (scale * 538);
                        layoutParams = new FrameLayout.LayoutParams(
                                edit_width, (int) (imageHeight * 0.0857));
                        layoutParams.gravity = Gravity.TOP;
                        layoutParams.leftMargin = (int) (scale * 52.0);
                        layoutParams.topMargin = (int) (imageHeight * 0.5);
                    } else {
                        transferEdit.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                        transferEdit.setTextSize((int) (activity.scaleFactor * 32));
                        int edit_width = (int) (scale * 538);
                        layoutParams = new FrameLayout.LayoutParams(
                                edit_width, FrameLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.gravity = Gravity.TOP;
                        layoutParams.leftMargin = (int) (scale * 52.0);
                        // For a 1400-pixel image the empty state sits 700 pixels from the top and
                        // the filled state at (int)679.0 = 679, 21 pixels higher, so the larger
                        // text starts a little above the hint.
                        layoutParams.topMargin = (int) (imageHeight * 0.485);
                    }
                    // Setting new layout params requests a fresh layout on each edit, so the field
                    // moves whenever its text switches between empty and non-empty. Edits that
                    // stay in the same state reapply identical values.
                    transferEdit.setLayoutParams(layoutParams);
                }
            });

            // The first placement matches the watcher's empty-text layout, so clearing the field
            // returns it to exactly this spot.
            FrameLayout.LayoutParams moveLayoutParams = new FrameLayout.LayoutParams(
                    moveWidth, moveHeight);
            moveLayoutParams.gravity = Gravity.TOP;
            moveLayoutParams.leftMargin = (int) (52.0 * scale);
            moveLayoutParams.topMargin = (int) (imageHeight * 0.5);
            transferEdit.setLayoutParams(moveLayoutParams);

            /**
             * 招待コードの表示位置とサイズを設定
             */
            int inviteWidth = (int) (538 * scale);

            placeholder = resources.getString(R.string.member_invite_placeholder);
            filterArray = new InputFilter[1];
            // Invite codes are limited to 7 characters by this filter.
            filterArray[0] = new InputFilter.LengthFilter(7);

            // Created in code and added to the frame at the end of this block. Its first text size
            // is 12, while the watcher applies 13 once the text is cleared.
            inviteEdit = new EditText(ctx);
            inviteEdit.setFilters(filterArray);

            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                inviteEdit.setBackgroundDrawable(null);
            } else {
                inviteEdit.setBackground(null);
            }

            inviteEdit.setTextSize((int) (activity.scaleFactor * 12));

            inviteEdit.setInputType(InputType.TYPE_CLASS_TEXT);
            inviteEdit.setGravity(Gravity.CENTER);
            inviteEdit.setHint(placeholder);
            inviteEdit.setEllipsize(TextUtils.TruncateAt.END);
            inviteEdit.setSingleLine();

            inviteEdit.setHintTextColor(Color.rgb(187, 187, 187));
            // The fragment itself is registered as a watcher, but its three TextWatcher methods
            // are empty; the layout switch comes from the anonymous watcher added next.
            inviteEdit.addTextChangedListener(this);
            inviteEdit.setMaxLines(1);

            Typeface OSP_DIN = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
            inviteEdit.setTypeface(OSP_DIN);

            // テキストが更新された際に描画位置/サイズを更新
            inviteEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                // The same two-state layout as the transfer field, but lower on the image. When
                // empty, the field sits at 73% of the image height with size 13; when filled, at
                // 71.5% with size 35. For a 1400-pixel image that is 1022 and 1001 pixels.
                @Override
                public void afterTextChanged(Editable s) {
                    SpannableStringBuilder ssb = (SpannableStringBuilder) inviteEdit.getText();
                    String text = ssb.toString();
                    FrameLayout.LayoutParams layoutParams = null;
                    if (text == null || text.equals("")) {
                        inviteEdit.setGravity(Gravity.CENTER);
                        inviteEdit.setTextSize((int) (activity.scaleFactor * 13));
                        int edit_width = (int) (scale * 538);
                        layoutParams = new FrameLayout.LayoutParams(
                                edit_width, (int) (imageHeight * 0.0857));
                        layoutParams.gravity = Gravity.TOP;
                        layoutParams.leftMargin = (int) (scale * 52.0);
                        layoutParams.topMargin = (int) (imageHeight * 0.73);
                    } else {
                        inviteEdit.setTextSize((int) (activity.scaleFactor * 35));

                        int edit_width = (int) (scale * 538);
                        layoutParams = new FrameLayout.LayoutParams(
                                edit_width, FrameLayout.LayoutParams.WRAP_CONTENT);

                        inviteEdit.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
                        layoutParams.gravity = Gravity.TOP;
                        layoutParams.leftMargin = (int) (scale * 52.0);
                        layoutParams.topMargin = (int) (imageHeight * 0.715);
                    }

                    inviteEdit.setLayoutParams(layoutParams);
                }
            });

            // The first height is 86 × scale, which is 172 pixels at scale 2.0. The watcher's
            // empty state uses 8.57% of the image height instead; the top margin matches the
            // watcher's 73%.
            FrameLayout.LayoutParams inviteLayoutParams = new FrameLayout.LayoutParams(
                    inviteWidth, (int) (86 * scale));

            inviteLayoutParams.gravity = Gravity.TOP;
            inviteLayoutParams.leftMargin = (int) (52.0 * scale);
            inviteLayoutParams.topMargin = (int) (scaledBgBitmap.getHeight() * 0.73);

            inviteEdit.setLayoutParams(inviteLayoutParams);
            frameLayout.addView(inviteEdit);

            // 各メンバー画像の開始ボタンを表示する
            ImageButton btn_view = new ImageButton(ctx);
            btn_view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Bitmap btn_bitmap;
            // memberId 2 shows the next-step button image and any other id the start image. Both
            // are scaled by the same bitmapScale as the background.
            if (memberId == 2) {
                btn_bitmap = BitmapFactory.decodeResource(resources, R.drawable.member_btn_next);
            } else {
                btn_bitmap = BitmapFactory.decodeResource(resources, R.drawable.member_btn_start);
            }
            if (bitmapScale != 1.0F) {
                btn_bitmap = BitmapUtils.scaleBitmap(btn_bitmap, btn_bitmap.getWidth() * bitmapScale, btn_bitmap.getHeight() * bitmapScale);
            }
            btn_view.setImageBitmap(btn_bitmap);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                btn_view.setBackgroundDrawable(null);
            } else {
                btn_view.setBackground(null);
            }

            FrameLayout.LayoutParams btn_LayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // Anchored to the bottom-left of the frame with a bottom margin of 48 × scale, which
            // is 96 pixels at scale 2.0. It is not placed from a computed top offset.
            btn_LayoutParams.gravity = Gravity.BOTTOM | Gravity.LEFT;
            btn_LayoutParams.leftMargin = 0;
            btn_LayoutParams.bottomMargin = (int) (48 * scale);
            btn_view.setLayoutParams(btn_LayoutParams);

            frameLayout.addView(btn_view);

            btn_view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Bundle bundle = new Bundle();

                    String transfer;
                    String invite;

                    // Empty fields are sent as placeholders, a single space for transfer and a
                    // dash for invite, so TRANSFER and INVITE always carry a non-empty string.
                    SpannableStringBuilder ssb = (SpannableStringBuilder) transferEdit.getText();
                    transfer = ssb.toString();
                    if ((transfer == null) || (transfer.equals(""))) {
                        transfer = " ";
                    }
                    bundle.putString("TRANSFER", transfer);
                    ssb = (SpannableStringBuilder) inviteEdit.getText();
                    invite = ssb.toString();
                    if ((invite == null) || (invite.equals(""))) {
                        invite = "-";
                    }
                    bundle.putString("INVITE", invite);

                    // For memberId 2 the event carries ATTR_SET true and is logged on every tap.
                    // For other ids the registering flag lets only the first tap through, with
                    // ATTR_SET false.
                    if (memberId == 2) {
                        bundle.putBoolean("ATTR_SET", true);
                    } else {
                        // registering is private and nothing in this class sets it back to false.
                        // After one accepted tap, any further tap on a registration button of this
                        // instance returns here.
                        if (registering) {
                            return;
                        }
                        registering = true;
                        bundle.putBoolean("ATTR_SET", false);
                    }

                    // The bundle goes to the base class's logEventWith under the event name
                    // member_regist, together with tag.
                    logEventWith(tag, "member_regist", bundle);
                }
            });
        } catch (Exception e) {
            // A failure anywhere in the build, such as a missing layout view or font, prints a
            // trace and returns, keeping the views added so far.
            e.printStackTrace();
            return;
        }
    }

    /**
     * Part of the fragment's own TextWatcher, which is registered on inviteEdit; this method is
     * empty, as are beforeTextChanged and onTextChanged.
     */
    @Override
    public void afterTextChanged(Editable s) {

    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    /**
     * Builds the attribute-only form, used when memberId is 3 and the activity has no member card.
     * It places a title image and a list image, then four attribute rows, each a hidden
     * DialogSpinner under a tappable TextView. Two grey note labels, an optional favorites list
     * and a start button follow. The rows use fixed fractions of the screen width, and only the
     * button position depends on whether favorites are shown.
     */
    public void buildAttributeView() {

        try {
            activity = (RootActivityImpl) getActivity();
            resources = getActivity().getResources();

            ScrollView scrollView = (ScrollView) contentView.findViewById(R.id.scrollView1);
            FrameLayout frameLayout = (FrameLayout) scrollView.findViewById(R.id.member_frame);

            // The inner frame gets its own light fill regardless of useLightBackground.
            frameLayout.setBackgroundColor(Color.rgb(241, 240, 235));

            Bitmap bgBitmap = BitmapFactory.decodeResource(resources, R.drawable.install_attribute_title);

            // タイトル画像を画面幅に合わせて拡縮する
            float bitmapScale = activity.getScreenWidth() / bgBitmap.getWidth();
            // The title scaling repeats buildMemberView. The same bitmapScale is reused for the
            // list image and the start button, so all three keep the title image's ratio.
            Bitmap scaledBgBitmap = bgBitmap;
            if (bitmapScale != 1.0F) {
                scaledBgBitmap = BitmapUtils.scaleBitmap(bgBitmap, bgBitmap.getWidth() * bitmapScale, bgBitmap.getHeight() * bitmapScale);
            }
            // Here scale sizes only the favorites spacing (35 and 55 design units) and the
            // button's bottom margin; the attribute rows use screen-width fractions instead.
            float scale = BitmapUtils.getDisplayDensity(getActivity()) * bitmapScale;
            Context ctx = getActivity();
            ImageView bgImageView = new ImageView(ctx);
            bgImageView.setImageBitmap(scaledBgBitmap);
            // MATCH_PARENT width with WRAP_CONTENT height lets the ImageView span the frame while
            // its height follows the scaled bitmap.
            FrameLayout.LayoutParams imgLayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            imgLayoutParams.gravity = Gravity.TOP;

            bgImageView.setLayoutParams(imgLayoutParams);
            frameLayout.addView(bgImageView);


            // リスト画像を表示
            int listTopMargin = scaledBgBitmap.getHeight();
            // The list image starts 30 × scaleFactor below the title; a 300-pixel title with
            // scaleFactor 1.5 gives (int)(300 + 45.0) = 345.
            listTopMargin = (int) (listTopMargin + 30 * activity.scaleFactor);
            bgBitmap = BitmapFactory.decodeResource(resources, R.drawable.install_attribute_list);
            scaledBgBitmap = bgBitmap;
            if (bitmapScale != 1.0F) {
                scaledBgBitmap = BitmapUtils.scaleBitmap(bgBitmap, bgBitmap.getWidth() * bitmapScale, bgBitmap.getHeight() * bitmapScale);
            }
            ctx = getActivity();
            bgImageView = new ImageView(ctx);
            bgImageView.setImageBitmap(scaledBgBitmap);
            imgLayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

            imgLayoutParams.topMargin = listTopMargin;

            bgImageView.setLayoutParams(imgLayoutParams);
            frameLayout.addView(bgImageView);

            // 各属性情報を選択するdialogを作成
            String picker_title = resources.getString(R.string.dialog_attribute_title);
            // Each picker is created by BitmapUtils.createSpinner from a settings list.
            // activity.appSettings and RootActivityImpl.appSettings name the same static field.
            // The listener reads the chosen string back from that list by position, so the picker
            // order and the list order must match.
            attr1Picker = BitmapUtils.createSpinner(getActivity(),
                    RootActivityImpl.appSettings.genders);
            attr1Picker.set_title(picker_title);
            // The listener is registered through both setters below, so whichever one the spinner
            // calls reaches it; the attr1Pending check keeps only the first callback after a tap.
            AdapterView.OnItemSelectedListener pickerListener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (!attr1Pending) {
                        return;
                    }
                    attr1Pending = false;

                    String attr1Value = activity.appSettings.genders.get(position);
                    attr1Text.setText(attr1Value);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };
            attr1Picker.setOnItemSelectedListener(pickerListener);
            attr1Picker.setOnItemSelectedEvenIfUnchangedListener(pickerListener);

            // One hint string serves all four attribute rows and shows whenever a row has no text.
            String placeholder = resources.getString(R.string.member_attribute_hint);
            // 属性名を表示するTextViewを作成
            ctx = getActivity();
            attr1Text = new TextView(ctx);

            // フォントカラーの変更
            attr1Text.setTextColor(Color.rgb(61, 49, 28));

            attr1Text.setHint(placeholder);
            attr1Text.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            attr1Text.setPadding(20, 0, 0, 0);

            // Fills the row from the saved member info, and an empty saved value leaves the hint
            // showing. getAttr1Saved must not return null, because isEmpty is called on its result
            // directly.
            String attr1Placeholder = activity.memberInfo.getAttr1Saved();
            if (!(attr1Placeholder.isEmpty() || attr1Placeholder.equals(""))) {
                attr1Text.setText(attr1Placeholder);
            }

            // A tap on the visible text arms attr1Pending and then opens the hidden picker with
            // performClick. The order matters: a selection delivered before the flag is set would
            // be discarded.
            attr1Text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    attr1Pending = true;
                    attr1Picker.performClick();
                }
            });

            // 属性1の表示位置とサイズを設定
            // Pickerは非表示にし、TextViewの位置を指定
            int textWidth = (int) activity.getScreenWidth();
            // Rows span the full screen width and are 13.75% of it tall. On a 1080-pixel screen a
            // row is 148 pixels high (148.5 truncated), and attribute 1 starts at (int)382.32 =
            // 382.
            int textHeight = (int) (activity.getScreenWidth() * 0.1375);
            FrameLayout.LayoutParams textLayoutParams = new FrameLayout.LayoutParams(textWidth, textHeight);
            textLayoutParams.gravity = Gravity.RIGHT;
            textLayoutParams.topMargin = (int) (activity.getScreenWidth() * 0.354);

            // pickerはとりあえず見えないように...
            attr1Picker.setVisibility(View.INVISIBLE);
            // The picker is added to the frame but made invisible, so it draws nothing yet can
            // still open its dialog through performClick. It is added before its TextView, so the
            // text is drawn above it.
            frameLayout.addView(attr1Picker);

            attr1Text.setLayoutParams(textLayoutParams);
            // This call replaces the earlier padding of 20 on the left with zero, and adds a right
            // inset of 4.6% of the screen width. On a 1080-pixel screen that is 49 pixels, keeping
            // the right-aligned text off the edge.
            attr1Text.setPadding(0, 0, (int) (activity.getScreenWidth() * 0.046), 0);
            frameLayout.addView(attr1Text);

            // 各属性情報を選択するdialogを作成
            attr2Picker = BitmapUtils.createSpinner(getActivity(),
                    RootActivityImpl.appSettings.ages);
            // Attribute 2 repeats the pattern with the ages list, attr2Pending and attr2Text.
            attr2Picker.set_title(picker_title);
            AdapterView.OnItemSelectedListener pickerListener2 = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (!attr2Pending) {
                        return;
                    }
                    attr2Pending = false;

                    String attr2Value = activity.appSettings.ages.get(position);
                    attr2Text.setText(attr2Value);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };
            attr2Picker.setOnItemSelectedListener(pickerListener2);
            attr2Picker.setOnItemSelectedEvenIfUnchangedListener(pickerListener2);

            // 属性名を表示するTextViewを作成
            ctx = getActivity();
            attr2Text = new TextView(ctx);

            // フォントカラーの変更
            attr2Text.setTextColor(Color.rgb(61, 49, 28));

            attr2Text.setHint(placeholder);
            attr2Text.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            attr2Text.setPadding(20, 0, 0, 0);

            String attr2Placeholder = activity.memberInfo.getAttr2Saved();
            if (!(attr2Placeholder.isEmpty() || attr2Placeholder.equals(""))) {
                attr2Text.setText(attr2Placeholder);
            }

            attr2Text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    attr2Pending = true;
                    attr2Picker.performClick();
                }
            });

            // 属性2の表示位置とサイズを設定
            // Pickerは非表示にし、TextViewの位置を指定
            textWidth = (int) activity.getScreenWidth();
            textHeight = (int) (activity.getScreenWidth() * 0.1375);
            textLayoutParams = new FrameLayout.LayoutParams(textWidth, textHeight);
            textLayoutParams.gravity = Gravity.RIGHT;
            // Attribute 2 sits at 49.05% of the screen width, which is (int)529.74 = 529 on a
            // 1080-pixel screen.
            textLayoutParams.topMargin = (int) (activity.getScreenWidth() * 0.4905);

            attr2Picker.setVisibility(View.INVISIBLE);
            // pickerはとりあえず見えないように...
            frameLayout.addView(attr2Picker);

            attr2Text.setLayoutParams(textLayoutParams);
            attr2Text.setPadding(0, 0, (int) (activity.getScreenWidth() * 0.046), 0);
            frameLayout.addView(attr2Text);

            // 属性2の補足情報を格納するTextViewを作成
            ctx = getActivity();
            // The two grey note labels show the names of the two user properties. They sit at the
            // left end of the attribute 3 and attribute 4 rows, at the same top offsets of 62% and
            // 75.75% of the screen width.
            TextView attrNoteText = new TextView(ctx);

            // フォントカラーの変更
            attrNoteText.setTextColor(Color.rgb(187, 187, 187));

            attrNoteText.setGravity(Gravity.CENTER_VERTICAL);
            // COMPLEX_UNIT_DIP gives 16 density-independent pixels, not multiplied by scaleFactor
            // like the other texts. setLines(2) fixes the label at two lines of height, so a long
            // name wraps inside the box.
            attrNoteText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            attrNoteText.setLines(2);
            attrNoteText.setText(activity.appSettings.getUsersPropertyParam1Name());

            // Each label box is 23.03% of the screen width wide (248 pixels on 1080) and one row
            // high. Its left margin equals the 4.6% right inset used for the values.
            int attr2NoteWidth = (int) (activity.getScreenWidth() * 0.2303);
            int attr2NoteHeight = (int) (activity.getScreenWidth() * 0.1375);

            FrameLayout.LayoutParams attrNoteLayoutParams = new FrameLayout.LayoutParams(
                    attr2NoteWidth, attr2NoteHeight);

            attrNoteLayoutParams.gravity = Gravity.LEFT;
            attrNoteLayoutParams.leftMargin = (int) (activity.getScreenWidth() * 0.046);
            attrNoteLayoutParams.topMargin = (int) (activity.getScreenWidth() * 0.62);

            attrNoteText.setLayoutParams(attrNoteLayoutParams);
            frameLayout.addView(attrNoteText);


            // 各属性情報を選択するdialogを作成
            if (activity.appSettings.getUsersPropertyParam1Values() != null) {
                // When the first user property has no value list, the picker is built from an
                // empty list, so createSpinner is never given null.
                attr3Picker = BitmapUtils.createSpinner(getActivity(),
                        RootActivityImpl.appSettings.getUsersPropertyParam1Values());
            } else {
                attr3Picker = BitmapUtils.createSpinner(getActivity(),
                        new ArrayList<String>());
            }

            attr3Picker.set_title(picker_title);
            AdapterView.OnItemSelectedListener pickerListener3 = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (!attr3Pending) {
                        return;
                    }
                    attr3Pending = false;

                    // The choice is read again from getUsersPropertyParam1Values(), not from the
                    // picker. That list must be the same one the picker was built from.
                    String attr3Value = activity.appSettings.getUsersPropertyParam1Values().get(position);
                    attr3Text.setText(attr3Value);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };
            attr3Picker.setOnItemSelectedListener(pickerListener3);
            attr3Picker.setOnItemSelectedEvenIfUnchangedListener(pickerListener3);

            // 属性名を表示するTextViewを作成
            ctx = getActivity();
            attr3Text = new TextView(ctx);

            // フォントカラーの変更
            attr3Text.setTextColor(Color.rgb(61, 49, 28));

            attr3Text.setHint(placeholder);
            attr3Text.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            attr3Text.setPadding(20, 0, 0, 0);

            String attr3Placeholder = activity.memberInfo.getAttr3Saved();
            if (!(attr3Placeholder.isEmpty() || attr3Placeholder.equals(""))) {
                attr3Text.setText(attr3Placeholder);
            }

            attr3Text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    attr3Pending = true;
                    attr3Picker.performClick();
                }
            });

            // 属性3の表示位置とサイズを設定
            // Pickerは非表示にし、TextViewの位置を指定
            textWidth = (int) activity.getScreenWidth();
            textHeight = (int) (activity.getScreenWidth() * 0.1375);
            textLayoutParams = new FrameLayout.LayoutParams(textWidth, textHeight);
            textLayoutParams.gravity = Gravity.RIGHT;
            // Attribute 3 sits at 62% of the screen width (669 pixels on 1080), the same top as
            // the first note label. It spans the full width like rows 1 and 2.
            textLayoutParams.topMargin = (int) (activity.getScreenWidth() * 0.62);

            // pickerはとりあえず見えないように...
            attr3Picker.setVisibility(View.INVISIBLE);
            frameLayout.addView(attr3Picker);

            attr3Text.setLayoutParams(textLayoutParams);
            attr3Text.setPadding(0, 0, (int) (activity.getScreenWidth() * 0.046), 0);
            frameLayout.addView(attr3Text);

            // 属性3の補足情報を格納するTextViewを作成
            ctx = getActivity();
            TextView attr3NoteText = new TextView(ctx);

            // フォントカラーの変更
            attr3NoteText.setTextColor(Color.rgb(187, 187, 187));

            attr3NoteText.setGravity(Gravity.CENTER_VERTICAL);
            attr3NoteText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            attr3NoteText.setLines(2);
            attr3NoteText.setText(activity.appSettings.getUsersPropertyParam2Name());

            int attr3NoteWidth = (int) (activity.getScreenWidth() * 0.2303);
            int attr3NoteHeight = (int) (activity.getScreenWidth() * 0.1375);

            attrNoteLayoutParams = new FrameLayout.LayoutParams(
                    attr3NoteWidth, attr3NoteHeight);

            attrNoteLayoutParams.gravity = Gravity.LEFT;
            attrNoteLayoutParams.leftMargin = (int) (activity.getScreenWidth() * 0.046);
            attrNoteLayoutParams.topMargin = (int) (activity.getScreenWidth() * 0.7575);

            attr3NoteText.setLayoutParams(attrNoteLayoutParams);
            frameLayout.addView(attr3NoteText);

            // 各属性情報を選択するdialogを作成
            if (activity.appSettings.getUsersPropertyParam2Values() != null) {
                attr4Picker = BitmapUtils.createSpinner(getActivity(),
                        RootActivityImpl.appSettings.getUsersPropertyParam2Values());
            } else {
                attr4Picker = BitmapUtils.createSpinner(getActivity(),
                        new ArrayList<String>());
            }

            attr4Picker.set_title(picker_title);
            AdapterView.OnItemSelectedListener pickerListener4 = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (!attr4Pending) {
                        return;
                    }
                    attr4Pending = false;

                    String attr4Value = activity.appSettings.getUsersPropertyParam2Values().get(position);
                    attr4Text.setText(attr4Value);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };
            attr4Picker.setOnItemSelectedListener(pickerListener4);
            attr4Picker.setOnItemSelectedEvenIfUnchangedListener(pickerListener4);

            // 属性名を表示するTextViewを作成
            ctx = getActivity();
            attr4Text = new TextView(ctx);

            // フォントカラーの変更
            attr4Text.setTextColor(Color.rgb(61, 49, 28));

            attr4Text.setHint(placeholder);
            attr4Text.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            attr4Text.setPadding(20, 0, 0, 0);

            String attr4Placholder = activity.memberInfo.getAttr4Saved();
            if (!(attr4Placholder.isEmpty() || attr4Placholder.equals(""))) {
                attr4Text.setText(attr4Placholder);
            }

            attr4Text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    attr4Pending = true;
                    attr4Picker.performClick();
                }
            });

            // 属性4の表示位置とサイズを設定
            // Pickerは非表示にし、TextViewの位置を指定
            textWidth = (int) (activity.getScreenWidth() * 0.547);
            // Attribute 4 is narrower: 54.7% of the screen width, right-aligned with a 4.6% right
            // margin. On 1080 pixels it is 590 wide and ends 49 pixels from the edge, leaving the
            // left part of the row to the second note label.
            textHeight = (int) (activity.getScreenWidth() * 0.1375);

            textLayoutParams = new FrameLayout.LayoutParams(textWidth, textHeight);
            textLayoutParams.gravity = Gravity.RIGHT;
            textLayoutParams.rightMargin = (int) (activity.getScreenWidth() * 0.046);
            textLayoutParams.topMargin = (int) (activity.getScreenWidth() * 0.7575);

            attr4Picker.setVisibility(View.INVISIBLE);
            // pickerはとりあえず見えないように...
            frameLayout.addView(attr4Picker);

            attr4Text.setLayoutParams(textLayoutParams);
            attr4Text.setPadding(0, 0, (int) (activity.getScreenWidth() * 0.046), 0);
            frameLayout.addView(attr4Text);

            // favoriteSpace is 35 × scale. top starts below the attribute block, at 89.5% of the
            // screen width plus that space, and ends up as the start button's top margin. With
            // 1080 pixels and scale 2.0: (int)966.6 + 70 = 1036.
            int favoriteSpace = (int) (scale * 35);
            int top = (int) (activity.getScreenWidth() * 0.895) + favoriteSpace;

            /**
             * お気に入りの設定を表示
             */
            if (RootActivityImpl.appSettings.isFavoriteShop()) {
                // This check reads the setting directly rather than favoriteEnabled; both come
                // from isFavoriteShop, whose value onCreate stored in the field.
                FavoriteListView favoriteListLayout = new FavoriteListView(getActivity());
                // contentHeight is read for the layout height after populate has run. Registering
                // the fragment sends each change in the list to onFavoriteChanged.
                favoriteListLayout.populate(activity, true);
                favoriteListLayout.setOnFavoriteChangeFrameCallbackListener(this);
                int favoriteWidth = (int) (activity.getScreenWidth());
                int favoriteHeight = favoriteListLayout.contentHeight;
                FrameLayout.LayoutParams favoriteParams = new FrameLayout.LayoutParams(favoriteWidth,
                        favoriteHeight);
                // FIXME: なおしてね
                favoriteParams.topMargin = (int) (activity.getScreenWidth() * 0.895) + (int) (55 * scale);
                favoriteListLayout.setLayoutParams(favoriteParams);
                frameLayout.addView(favoriteListLayout);
                // The button moves below the list. With the numbers above and a contentHeight of
                // 400, top becomes 1036 + 400 + 70 = 1506, while the list itself starts at 966 +
                // 110 = 1076.
                top += favoriteListLayout.contentHeight + favoriteSpace;
                // Shop ids already stored in shopData are copied into favoriteIds, so a user with
                // stored favorites passes hasFavoriteIds without touching the list.
                if (activity.shopData.getShopIds() != null && (activity.shopData.getShopIds().size() != 0)) {
                    favoriteIds.addAll(activity.shopData.getShopIds());
                }
            }

            // 各メンバー画像の開始ボタンを表示する
            ctx = getActivity();
            ImageButton btn_view = new ImageButton(ctx);
            btn_view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Bitmap btn_bitmap = BitmapFactory.decodeResource(resources, R.drawable.member_btn_start);
            if (bitmapScale != 1.0F) {
                btn_bitmap = BitmapUtils.scaleBitmap(btn_bitmap, btn_bitmap.getWidth() * bitmapScale, btn_bitmap.getHeight() * bitmapScale);
            }
            btn_view.setImageBitmap(btn_bitmap);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                btn_view.setBackgroundDrawable(null);
            } else {
                btn_view.setBackground(null);
            }

            FrameLayout.LayoutParams btn_LayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            // Anchored top-left, with the top margin computed above. A bottom margin of 48 × scale
            // is also set.
            btn_LayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            btn_LayoutParams.leftMargin = 0;
            btn_LayoutParams.topMargin = top;
            btn_LayoutParams.bottomMargin = (int) (48 * scale);
            btn_view.setLayoutParams(btn_LayoutParams);

            frameLayout.addView(btn_view);

            btn_view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Validation runs only when the settings mark the attributes as required.
                    // Otherwise the tap goes straight to the double-tap guard.
                    if (attrRequired) {
                        // 入力チェック
                        if (!isFormComplete()) {
                            // 未入力があればダイアログ表示
                            logEventWith(tag, "ATTR_ALERT", null);
                            return;
                        }

                        // お気に入りが必須の場合は、一つ以上選択されているかチェックを行う
                        if (favoriteEnabled && !hasFavoriteIds()) {
                            logEventWith(tag, "ATTR_ALERT", null);
                            return;
                        }
                    }

                    // 二重に登録処理を行わない
                    if (registering) {
                        return;
                    }
                    // The flag is set before the event is logged, so a later tap is rejected. A
                    // tap that fails validation returns before this point and leaves the flag
                    // false, so the form can be corrected and submitted again.
                    registering = true;

                    Bundle bundle = new Bundle();
                    boolean isMember = false;

                    // ATTR_REGIST is true only when memberInfo holds a non-null, non-empty member
                    // code.
                    if (activity.memberInfo.getMemberCode() != null) {
                        if (!activity.memberInfo.getMemberCode().equals("")) {
                            isMember = true;
                        }
                    }
                    bundle.putBoolean("ATTR_REGIST", isMember);
                    logEventWith(tag, "member_regist", bundle);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * True when favoriteIds holds at least one id. It counts the ids copied from shopData when the
     * favorites list was built and the ids added through onFavoriteChanged.
     */
    private boolean hasFavoriteIds() {
        return (favoriteIds != null && favoriteIds.size() != 0);
    }

    // 入力チェック
    private boolean isFormComplete() {
        // カード番号
        if (cardEdit != null) {
            // A null view means that field was not built on this screen and is skipped, so the
            // attribute-only form never requires a card number. A non-null cardEdit with no text
            // fails the check.
            String str;
            SpannableStringBuilder ssb = (SpannableStringBuilder) cardEdit.getText();

            str = ssb.toString();
            if (str == null || str.equals("")) {
                return false;
            }
        }

        // 属性1
        if (attr1Text != null) {
            // An attribute text stays empty until a saved value fills it or a picker choice is
            // made. The hint does not count, because getText returns only the text that was set.
            String str = attr1Text.getText().toString();
            if (str == null || str.equals("")) {
                return false;
            }
        }
        // 属性2
        if (attr2Text != null) {
            String str = attr2Text.getText().toString();
            if (str == null || str.equals("")) {
                return false;
            }
        }
        // 属性3
        if (attr3Text != null) {
            String str = attr3Text.getText().toString();
            if (str == null || str.equals("")) {
                return false;
            }
        }
        // 属性4
        if (attr4Text != null) {
            String str = attr4Text.getText().toString();
            if (str == null || str.equals("")) {
                return false;
            }
        }

        // Reached only when every built field has text; with no fields built at all it also
        // returns true.
        return true;
    }


    /**
     * Builds the form used when memberId is 3 and the activity has a member card. It places a
     * title image, a card image with a numeric card-number field, and the attribute list image
     * with four attribute rows set lower than in buildAttributeView. The optional favorites list
     * and the start button follow. Unlike buildAttributeView, the list, favorites and button
     * follow a running top value built from the image heights.
     */
    public void buildCardView() {
        try {
            activity = (RootActivityImpl) getActivity();
            resources = getActivity().getResources();

            ScrollView scrollView = (ScrollView) contentView.findViewById(R.id.scrollView1);
            FrameLayout frameLayout = (FrameLayout) scrollView.findViewById(R.id.member_frame);

            frameLayout.setBackgroundColor(Color.rgb(241, 240, 235));

            Bitmap bgBitmap = BitmapFactory.decodeResource(resources, R.drawable.install_attribute_title);

            // タイトル画像を画面幅に合わせて拡縮する
            float bitmapScale = activity.getScreenWidth() / bgBitmap.getWidth();
            Bitmap scaledBgBitmap = bgBitmap;
            if (bitmapScale != 1.0F) {
                scaledBgBitmap = BitmapUtils.scaleBitmap(bgBitmap, bgBitmap.getWidth() * bitmapScale, bgBitmap.getHeight() * bitmapScale);
            }
            // scale is final because the card field's watcher captures it.
            final float scale = BitmapUtils.getDisplayDensity(getActivity()) * bitmapScale;
            Context ctx = getActivity();
            ImageView bgImageView = new ImageView(ctx);
            bgImageView.setImageBitmap(scaledBgBitmap);
            FrameLayout.LayoutParams imgLayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            imgLayoutParams.gravity = Gravity.TOP;

            bgImageView.setLayoutParams(imgLayoutParams);
            frameLayout.addView(bgImageView);

            // top starts below the title plus 30 × scaleFactor and becomes the card image's top
            // margin.
            int top = scaledBgBitmap.getHeight();
            top = (int) (top + 30 * activity.scaleFactor);

            /**
             * カード番号を入力する画像を貼り付ける
             */
            bgBitmap = BitmapFactory.decodeResource(resources, R.drawable.install_user_card);
            scaledBgBitmap = bgBitmap;
            if (bitmapScale != 1.0F) {
                scaledBgBitmap = BitmapUtils.scaleBitmap(bgBitmap, bgBitmap.getWidth() * bitmapScale, bgBitmap.getHeight() * bitmapScale);
            }
            // imageHeight holds the card image's scaled height, which the card field's watcher
            // uses.
            final int imageHeight = scaledBgBitmap.getHeight();
            ctx = getActivity();
            bgImageView = new ImageView(ctx);
            bgImageView.setImageBitmap(scaledBgBitmap);
            imgLayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

            imgLayoutParams.topMargin = top;

            bgImageView.setLayoutParams(imgLayoutParams);
            frameLayout.addView(bgImageView);

            String placeholder = resources.getString(R.string.member_cardnumber_hint);

            // テキストフィールドを生成
            cardEdit = new EditText(getActivity());
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                cardEdit.setBackgroundDrawable(null);
            } else {
                cardEdit.setBackground(null);
            }
            cardEdit.bringToFront();
            // A number input type brings up a numeric keyboard, and the 20-character length filter
            // below limits the entry length.
            cardEdit.setInputType(InputType.TYPE_CLASS_NUMBER);
            cardEdit.setTextSize((int) (activity.scaleFactor * 13));
            cardEdit.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            cardEdit.setHint(placeholder);
            cardEdit.setEllipsize(TextUtils.TruncateAt.END);

            cardEdit.setSingleLine();

            // Here the hint uses the dark text color rather than the grey used on the entry
            // screen.
            cardEdit.setHintTextColor(Color.rgb(61, 49, 28));
            cardEdit.setEnabled(true);
            cardEdit.setMaxLines(1);
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(20);
            cardEdit.setFilters(filterArray);
            Typeface OSP_DIN = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
            cardEdit.setTypeface(OSP_DIN);

            // 保存済みのカード番号があれば表示する
            if (activity.memberInfo.getSavedCardNumber() != null) {
                // A saved card number is shown at the filled size of 32. setText runs before the
                // watcher is attached, so this pre-fill does not trigger it.
                if (activity.memberInfo.getSavedCardNumber().length() > 0) {
                    cardEdit.setText(activity.memberInfo.getSavedCardNumber());
                    cardEdit.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                    cardEdit.setTextSize((int) (activity.scaleFactor * 32));
                }
            }

            // テキストが更新された際に文字サイズを更新
            cardEdit.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                }

                // Between the two branches only the text size differs: 13 for an empty field and
                // 32 once a digit is entered. The gravity is the same right-aligned vertical
                // centering in both.
                @Override
                public void afterTextChanged(Editable s) {
                    SpannableStringBuilder ssb = (SpannableStringBuilder) cardEdit.getText();
                    String text = ssb.toString();
                    FrameLayout.LayoutParams layoutParams = null;
                    if (text == null || text.equals("")) {
                        cardEdit.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                        cardEdit.setTextSize((int) (activity.scaleFactor * 13));
                        int edit_width = (int) (scale * 538);
                        layoutParams = new FrameLayout.LayoutParams(
                                edit_width, (int) (imageHeight * 0.0857));
                        layoutParams.gravity = Gravity.TOP;
                        layoutParams.leftMargin = (int) (scale * 52.0);
                        layoutParams.topMargin = (int) (imageHeight * 0.5);
                    } else {
                        cardEdit.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
                        cardEdit.setTextSize((int) (activity.scaleFactor * 32));
                        int edit_width = (int) (scale * 538);
                        layoutParams = new FrameLayout.LayoutParams(
                                edit_width, FrameLayout.LayoutParams.WRAP_CONTENT);
                        layoutParams.gravity = Gravity.TOP;
                        layoutParams.leftMargin = (int) (scale * 52.0);
                        layoutParams.topMargin = (int) (imageHeight * 0.495);
                    }
                }
            });

            // The card field spans the full screen width, 35.4% of it from the top, with the same
            // row height and right inset as the attribute rows. This offset is fixed and does not
            // use top.
            int textWidth = (int) activity.getScreenWidth();
            int textHeight = (int) (activity.getScreenWidth() * 0.1375);
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(textWidth, textHeight);
            layoutParams.gravity = Gravity.RIGHT;
            layoutParams.topMargin = (int) (activity.getScreenWidth() * 0.354);

            cardEdit.setLayoutParams(layoutParams);
            cardEdit.setPadding(0, 0, (int) (activity.getScreenWidth() * 0.046), 0);
            frameLayout.addView(cardEdit);

            // 属性情報を選択するViewを貼り付けるY位置を設定(画像リストの上)
            // カード下に余白を設ける
            top += (int) (scaledBgBitmap.getHeight() + (30 * activity.scaleFactor));

            // リスト画像を表示
            int listTopMargin = top;

            // top has moved past the card image plus another 30 × scaleFactor. For example, a
            // 300-pixel title, a 400-pixel card and a scaleFactor of 1.5 give 345, then (int)(345
            // + 445.0) = 790.
            bgBitmap = BitmapFactory.decodeResource(resources, R.drawable.install_attribute_list);
            // hasMemberCard selects the second list image; run() calls this method only when that
            // flag is set.
            if (activity.hasMemberCard) {
                bgBitmap = BitmapFactory.decodeResource(resources, R.drawable.install_attribute_list_2);
            }
            scaledBgBitmap = bgBitmap;
            if (bitmapScale != 1.0F) {
                scaledBgBitmap = BitmapUtils.scaleBitmap(bgBitmap, bgBitmap.getWidth() * bitmapScale, bgBitmap.getHeight() * bitmapScale);
            }
            ctx = getActivity();
            bgImageView = new ImageView(ctx);
            bgImageView.setImageBitmap(scaledBgBitmap);
            imgLayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

            imgLayoutParams.topMargin = top;

            bgImageView.setLayoutParams(imgLayoutParams);
            frameLayout.addView(bgImageView);

            // 各属性情報を選択するdialogを作成
            String picker_title = resources.getString(R.string.dialog_attribute_title);
            // The pickers and attribute texts repeat buildAttributeView, including the
            // pending-flag gating, with the same settings lists.
            attr1Picker = BitmapUtils.createSpinner(getActivity(),
                    RootActivityImpl.appSettings.genders);
            attr1Picker.set_title(picker_title);
            AdapterView.OnItemSelectedListener pickerListener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (!attr1Pending) {
                        return;
                    }
                    attr1Pending = false;

                    String attr1Value = activity.appSettings.genders.get(position);
                    attr1Text.setText(attr1Value);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };
            attr1Picker.setOnItemSelectedListener(pickerListener);
            attr1Picker.setOnItemSelectedEvenIfUnchangedListener(pickerListener);

            placeholder = resources.getString(R.string.member_attribute_hint);
            // 属性名を表示するTextViewを作成
            ctx = getActivity();
            attr1Text = new TextView(ctx);

            // フォントカラーの変更
            attr1Text.setTextColor(Color.rgb(61, 49, 28));

            attr1Text.setHint(placeholder);
            attr1Text.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            attr1Text.setPadding(20, 0, 0, 0);

            String attr1Placeholder = activity.memberInfo.getAttr1Saved();
            if (!(attr1Placeholder.isEmpty() || attr1Placeholder.equals(""))) {
                attr1Text.setText(attr1Placeholder);
            }

            attr1Text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    attr1Pending = true;
                    attr1Picker.performClick();
                }
            });

            // 属性1の表示位置とサイズを設定
            // Pickerは非表示にし、TextViewの位置を指定
            textWidth = (int) activity.getScreenWidth();
            textHeight = (int) (activity.getScreenWidth() * 0.1375);
            layoutParams = new FrameLayout.LayoutParams(textWidth, textHeight);
            layoutParams.gravity = Gravity.RIGHT;
            // The rows move down to 66.15%, 79.8%, 92.75% and 106.5% of the screen width, which is
            // 714, 861, 1001 and 1150 pixels on a 1080-pixel screen. These are fixed fractions and
            // do not come from top.
            layoutParams.topMargin = (int) (activity.getScreenWidth() * 0.6615);

            // pickerはとりあえず見えないように...
            attr1Picker.setVisibility(View.INVISIBLE);
            frameLayout.addView(attr1Picker);

            attr1Text.setLayoutParams(layoutParams);
            attr1Text.setPadding(0, 0, (int) (activity.getScreenWidth() * 0.046), 0);
            frameLayout.addView(attr1Text);

            // 各属性情報を選択するdialogを作成
            attr2Picker = BitmapUtils.createSpinner(getActivity(),
                    RootActivityImpl.appSettings.ages);
            attr2Picker.set_title(picker_title);
            AdapterView.OnItemSelectedListener pickerListener2 = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (!attr2Pending) {
                        return;
                    }
                    attr2Pending = false;

                    String attr2Value = activity.appSettings.ages.get(position);
                    attr2Text.setText(attr2Value);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };
            attr2Picker.setOnItemSelectedListener(pickerListener2);
            attr2Picker.setOnItemSelectedEvenIfUnchangedListener(pickerListener2);

            // 属性名を表示するTextViewを作成
            ctx = getActivity();
            attr2Text = new TextView(ctx);

            // フォントカラーの変更
            attr2Text.setTextColor(Color.rgb(61, 49, 28));

            attr2Text.setHint(placeholder);
            attr2Text.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            attr2Text.setPadding(20, 0, 0, 0);

            String attr2Placeholder = activity.memberInfo.getAttr2Saved();
            if (!(attr2Placeholder.isEmpty() || attr2Placeholder.equals(""))) {
                attr2Text.setText(attr2Placeholder);
            }

            attr2Text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    attr2Pending = true;
                    attr2Picker.performClick();
                }
            });

            // 属性2の表示位置とサイズを設定
            // Pickerは非表示にし、TextViewの位置を指定
            textWidth = (int) activity.getScreenWidth();
            textHeight = (int) (activity.getScreenWidth() * 0.1375);
            layoutParams = new FrameLayout.LayoutParams(textWidth, textHeight);
            layoutParams.gravity = Gravity.RIGHT;
            layoutParams.topMargin = (int) (activity.getScreenWidth() * 0.798);

            attr2Picker.setVisibility(View.INVISIBLE);
            // pickerはとりあえず見えないように...
            frameLayout.addView(attr2Picker);

            attr2Text.setLayoutParams(layoutParams);
            attr2Text.setPadding(0, 0, (int) (activity.getScreenWidth() * 0.046), 0);
            frameLayout.addView(attr2Text);

            // 属性2の補足情報を格納するTextViewを作成
            ctx = getActivity();
            TextView attrNoteText = new TextView(ctx);

            // フォントカラーの変更
            attrNoteText.setTextColor(Color.rgb(187, 187, 187));

            attrNoteText.setGravity(Gravity.CENTER_VERTICAL);
            attrNoteText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            attrNoteText.setLines(2);
            attrNoteText.setText(activity.appSettings.getUsersPropertyParam1Name());

            int attr2NoteWidth = (int) (activity.getScreenWidth() * 0.2303);
            int attr2NoteHeight = (int) (activity.getScreenWidth() * 0.1375);
            layoutParams = new FrameLayout.LayoutParams(attr2NoteWidth, attr2NoteHeight);

            layoutParams.gravity = Gravity.LEFT;
            layoutParams.leftMargin = (int) (activity.getScreenWidth() * 0.046);
            // The first note label shares attribute 3's top of 92.75%, and the second shares
            // attribute 4's top of 106.5%, as in the attribute-only form.
            layoutParams.topMargin = (int) (activity.getScreenWidth() * 0.9275);

            attrNoteText.setLayoutParams(layoutParams);
            frameLayout.addView(attrNoteText);

            // 各属性情報を選択するdialogを作成
            if (activity.appSettings.getUsersPropertyParam1Values() != null) {
                attr3Picker = BitmapUtils.createSpinner(getActivity(),
                        RootActivityImpl.appSettings.getUsersPropertyParam1Values());
            } else {
                attr3Picker = BitmapUtils.createSpinner(getActivity(),
                        new ArrayList<String>());
            }

            attr3Picker.set_title(picker_title);
            AdapterView.OnItemSelectedListener pickerListener3 = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (!attr3Pending) {
                        return;
                    }
                    attr3Pending = false;

                    String attr3Value = activity.appSettings.getUsersPropertyParam1Values().get(position);
                    attr3Text.setText(attr3Value);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };
            attr3Picker.setOnItemSelectedListener(pickerListener3);
            attr3Picker.setOnItemSelectedEvenIfUnchangedListener(pickerListener3);

            // 属性名を表示するTextViewを作成
            ctx = getActivity();
            attr3Text = new TextView(ctx);

            // フォントカラーの変更
            attr3Text.setTextColor(Color.rgb(61, 49, 28));

            attr3Text.setHint(placeholder);
            attr3Text.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            attr3Text.setPadding(20, 0, 0, 0);

            String attr3Placeholder = activity.memberInfo.getAttr3Saved();
            if (!(attr3Placeholder.isEmpty() || attr3Placeholder.equals(""))) {
                attr3Text.setText(attr3Placeholder);
            }

            attr3Text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    attr3Pending = true;
                    attr3Picker.performClick();
                }
            });

            // 属性3の表示位置とサイズを設定
            // Pickerは非表示にし、TextViewの位置を指定
            textWidth = (int) activity.getScreenWidth();
            textHeight = (int) (activity.getScreenWidth() * 0.1375);
            layoutParams = new FrameLayout.LayoutParams(textWidth, textHeight);
            layoutParams.gravity = Gravity.RIGHT;
            layoutParams.topMargin = (int) (activity.getScreenWidth() * 0.9275);

            // pickerはとりあえず見えないように...
            attr3Picker.setVisibility(View.INVISIBLE);
            frameLayout.addView(attr3Picker);

            attr3Text.setLayoutParams(layoutParams);
            attr3Text.setPadding(0, 0, (int) (activity.getScreenWidth() * 0.046), 0);
            frameLayout.addView(attr3Text);

            // 属性3の補足情報を格納するTextViewを作成
            ctx = getActivity();
            TextView attr3NoteText = new TextView(ctx);

            // フォントカラーの変更
            attr3NoteText.setTextColor(Color.rgb(187, 187, 187));

            attr3NoteText.setGravity(Gravity.CENTER_VERTICAL);
            attr3NoteText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            attr3NoteText.setLines(2);
            attr3NoteText.setText(activity.appSettings.getUsersPropertyParam2Name());

            int attr3NoteWidth = (int) (activity.getScreenWidth() * 0.2303);
            int attr3NoteHeight = (int) (activity.getScreenWidth() * 0.1375);
            layoutParams = new FrameLayout.LayoutParams(
                    attr3NoteWidth, attr3NoteHeight);

            layoutParams.gravity = Gravity.LEFT;
            layoutParams.leftMargin = (int) (activity.getScreenWidth() * 0.046);
            layoutParams.topMargin = (int) (activity.getScreenWidth() * 1.065);

            attr3NoteText.setLayoutParams(layoutParams);
            frameLayout.addView(attr3NoteText);

            // 各属性情報を選択するdialogを作成
            if (activity.appSettings.getUsersPropertyParam2Values() != null) {
                attr4Picker = BitmapUtils.createSpinner(getActivity(),
                        RootActivityImpl.appSettings.getUsersPropertyParam2Values());
            } else {
                attr4Picker = BitmapUtils.createSpinner(getActivity(),
                        new ArrayList<String>());
            }

            attr4Picker.set_title(picker_title);
            AdapterView.OnItemSelectedListener pickerListener4 = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    if (!attr4Pending) {
                        return;
                    }
                    attr4Pending = false;

                    String attr4Value = activity.appSettings.getUsersPropertyParam2Values().get(position);
                    attr4Text.setText(attr4Value);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };
            attr4Picker.setOnItemSelectedListener(pickerListener4);
            attr4Picker.setOnItemSelectedEvenIfUnchangedListener(pickerListener4);

            // 属性名を表示するTextViewを作成
            ctx = getActivity();
            attr4Text = new TextView(ctx);

            // フォントカラーの変更
            attr4Text.setTextColor(Color.rgb(61, 49, 28));

            attr4Text.setHint(placeholder);
            attr4Text.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            attr4Text.setPadding(20, 0, 0, 0);

            String attr4Placeholder = activity.memberInfo.getAttr4Saved();
            if (!(attr4Placeholder.isEmpty() || attr4Placeholder.equals(""))) {
                attr4Text.setText(attr4Placeholder);
            }

            attr4Text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    attr4Pending = true;
                    attr4Picker.performClick();
                }
            });

            // 属性4の表示位置とサイズを設定
            // Pickerは非表示にし、TextViewの位置を指定
            textWidth = (int) (activity.getScreenWidth() * 0.547);
            textHeight = (int) (activity.getScreenWidth() * 0.1375);

            layoutParams = new FrameLayout.LayoutParams(textWidth, textHeight);
            layoutParams.gravity = Gravity.RIGHT;
            layoutParams.rightMargin = (int) (activity.getScreenWidth() * 0.046);
            layoutParams.topMargin = (int) (activity.getScreenWidth() * 1.065);

            attr4Picker.setVisibility(View.INVISIBLE);
            // pickerはとりあえず見えないように...
            frameLayout.addView(attr4Picker);

            attr4Text.setLayoutParams(layoutParams);
            attr4Text.setPadding(0, 0, (int) (activity.getScreenWidth() * 0.046), 0);
            frameLayout.addView(attr4Text);

            // リスト画像の分を加える
            top = listTopMargin;
            // top restarts from the list image's top and adds that image's height plus 30 ×
            // scaleFactor. The favorites and the button therefore follow the real list image
            // height, not the row fractions.
            top += (int)((scaledBgBitmap.getHeight() + (30 * activity.scaleFactor)));

            if (activity.appSettings.isFavoriteShop()) {
                FavoriteListView favoriteListLayout = new FavoriteListView(getActivity());
                favoriteListLayout.populate(activity, true);
                favoriteListLayout.setOnFavoriteChangeFrameCallbackListener(this);
                int favoriteWidth = (int) (activity.getScreenWidth());
                int favoriteHeight = favoriteListLayout.contentHeight;
                FrameLayout.LayoutParams favoriteParams = new FrameLayout.LayoutParams(favoriteWidth,
                        favoriteHeight);
                // Unlike the attribute-only form, the favorites list starts exactly at top, and
                // the button follows contentHeight plus 35 × scale below it.
                favoriteParams.topMargin = top;
                favoriteListLayout.setLayoutParams(favoriteParams);
                frameLayout.addView(favoriteListLayout);
                top += favoriteListLayout.contentHeight + (int) (35 * scale);

                if (activity.shopData.getShopIds() != null && (activity.shopData.getShopIds().size() != 0)) {
                    favoriteIds.addAll(activity.shopData.getShopIds());
                }
            }

            // 各メンバー画像の開始ボタンを表示する
            ctx = getActivity();
            ImageButton btn_view = new ImageButton(ctx);
            btn_view.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Bitmap btn_bitmap = BitmapFactory.decodeResource(resources, R.drawable.member_btn_start);
            if (bitmapScale != 1.0F) {
                btn_bitmap = BitmapUtils.scaleBitmap(btn_bitmap, btn_bitmap.getWidth() * bitmapScale, btn_bitmap.getHeight() * bitmapScale);
            }
            btn_view.setImageBitmap(btn_bitmap);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                btn_view.setBackgroundDrawable(null);
            } else {
                btn_view.setBackground(null);
            }

            FrameLayout.LayoutParams btn_LayoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            btn_LayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
            btn_LayoutParams.leftMargin = 0;
            btn_LayoutParams.topMargin = top;
            btn_LayoutParams.bottomMargin = (int)(48 * scale);
            btn_view.setLayoutParams(btn_LayoutParams);

            frameLayout.addView(btn_view);

            // Same checks and double-tap guard as the attribute-only button. Here isFormComplete
            // also requires a non-empty card number, because cardEdit is set.
            btn_view.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (attrRequired) {
                        // 入力チェック
                        if (!isFormComplete()) {
                            // 未入力があればダイアログ表示
                            logEventWith(tag, "ATTR_ALERT", null);
                            return;
                        }

                        // お気に入りが必須の場合は、一つ以上選択されているかチェックを行う
                        if (favoriteEnabled && !hasFavoriteIds()) {
                            logEventWith(tag, "ATTR_ALERT", null);
                            return;
                        }
                    }

                    // 二重に登録処理を行わない
                    if (registering) {
                        return;
                    }
                    registering = true;

                    Bundle bundle = new Bundle();
                    boolean isMember = false;

                    if (activity.memberInfo.getMemberCode() != null) {
                        if (!activity.memberInfo.getMemberCode().equals("")) {
                            isMember = true;
                        }
                    }
                    bundle.putBoolean("ATTR_REGIST", isMember);
                    logEventWith(tag, "member_regist", bundle);
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }

    /**
     * Shows the finished card for any memberId other than 0, 2 or 3: a rank image with the member
     * code in large digits near its bottom.
     */
    public void buildMemberCard() {
        // Here scale multiplies density by scaleFactor, matching the bitmap scaling below. With
        // density 2.0 and scaleFactor 1.5 it is 3.0, which makes the 90-unit left margin 270
        // pixels.
        final float scale = BitmapUtils.getDisplayDensity(getActivity()) * activity.scaleFactor;

        ScrollView scrollView = (ScrollView) contentView.findViewById(R.id.scrollView1);
        FrameLayout frameLayout = (FrameLayout) scrollView.findViewById(R.id.member_frame);

        int image_id;
        // Ranks are matched case-sensitively against bronze, silver, gold and platinum, and any
        // other string selects the family's plain image. rank must be non-null, because equals is
        // called on it.
        String rank = activity.memberInfo.getRankName();

        // hasMemberCard chooses between two image families, member_card_ and member_member_, each
        // with the same four ranks and a default.
        if (activity.hasMemberCard) {
            if (rank.equals("bronze")) {
                image_id = R.drawable.member_card_bronze;
            } else if (rank.equals("silver")) {
                image_id = R.drawable.member_card_silver;
            } else if (rank.equals("gold")) {
                image_id = R.drawable.member_card_gold;
            } else if (rank.equals("platinum")) {
                image_id = R.drawable.member_card_platinum;
            } else {
                image_id = R.drawable.member_card;
            }
        } else {
            if (rank.equals("bronze")) {
                image_id = R.drawable.member_member_bronze;
            } else if (rank.equals("silver")) {
                image_id = R.drawable.member_member_silver;
            } else if (rank.equals("gold")) {
                image_id = R.drawable.member_member_gold;
            } else if (rank.equals("platinum")) {
                image_id = R.drawable.member_member_platinum;
            } else {
                image_id = R.drawable.member_user_id;
            }
        }

        Bitmap bgBitmap = BitmapFactory.decodeResource(resources, image_id);

        // The image is scaled on both sides by scaleFactor; at exactly 1 the decoded bitmap is
        // used as it is.
        if (activity.scaleFactor != 1) {
            bgBitmap = BitmapUtils.scaleBitmap(bgBitmap, bgBitmap.getWidth()*activity.scaleFactor, bgBitmap.getHeight()*activity.scaleFactor);
        }
        ImageView bgImageView = new ImageView(getActivity());
        bgImageView.setImageBitmap(bgBitmap);

        frameLayout.addView(bgImageView);

        TextView textView = new TextView(getActivity());
        textView.setInputType(InputType.TYPE_CLASS_TEXT);
        Typeface OSP_DIN = Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf");
        textView.setTypeface(OSP_DIN);

        textView.setTextSize((int) (activity.scaleFactor * 70));
        textView.setTextColor(Color.BLACK);
        textView.setGravity(Gravity.CENTER);

        // The member code is parsed as an integer and printed zero-padded to seven digits: 42
        // becomes 0000042, and a code of eight or more digits prints in full. A code
        // Integer.valueOf cannot parse, including null or an empty string, throws
        // NumberFormatException.
        textView.setText(String.format("%1$07d", Integer.valueOf(activity.memberInfo.getMemberCode())));

        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 340, getActivity().getResources().getDisplayMetrics());

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        // The code is centered horizontally and raised from the frame bottom by 22.5% of the
        // scaled image height. Its left margin shifts it right of center.
        layoutParams.gravity = Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL;
        layoutParams.bottomMargin = (int) (bgBitmap.getHeight() * 0.225);
        layoutParams.leftMargin = (int) (90 * scale);

        textView.setLayoutParams(layoutParams);

        frameLayout.addView(textView);
    }

    /**
     * 表示中のViewを破棄する
     */
    @Override
    public void onDestroy() {
        // コンテンツを削除
        if (contentView != null) {
            // Removing the views releases the built screen. Nulling contentView makes the
            // member-card branch of run() skip drawing if it has not run yet.
            contentView.removeAllViews();
            contentView = null;
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();

        // activity is null when onCreate returned early on a restore; the header and drawer are
        // then left untouched.
        if (activity == null) {
            return;
        }

        // Each time the screen returns, pending calls are cleared and drawer slot 1 is marked as
        // current.
        activity.clearCallPending();
        activity.currentDrawerSlot = 1;

        if (activity.headerBar != null) {
            // Only memberId 1 gets the card-screen header: left mode 1 with a member card or 0
            // without, and right mode 2. Every other id uses left mode 3 and right mode 4, and
            // each mode number is paired with the click listener of the same number.
            if (memberId == 1) {
                if (activity.hasMemberCard) {
                    activity.headerBar.setLeftMode(1);
                    activity.headerBar.setLeftClickListener(1);
                } else {
                    activity.headerBar.setLeftMode(0);
                    activity.headerBar.setLeftClickListener(0);
                }
                activity.headerBar.setRightMode(2);
                activity.headerBar.setRightClickListener(2);
            } else {
                activity.headerBar.setLeftMode(3);
                activity.headerBar.setLeftClickListener(3);
                activity.headerBar.setRightMode(4);
                activity.headerBar.setRightClickListener(4);
            }
        }

        if (activity.drawerLayout != null) {
            // The drawer menu is refreshed and then locked closed, so it cannot be swiped open
            // while this screen shows.
            activity.updateDrawerMenu();
            activity.drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * The third empty TextWatcher callback; the fragment itself does nothing with typed text.
     */
    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Called by FavoriteListView with FAVORITE_REGIST, telling whether an item was turned on, and
     * FAVORITE_ID, its id. favoriteIds holds the ids currently on, starting from the stored shop
     * ids. removedFavoriteIds holds stored ids the user turned off. Neither add path inserts an id
     * already present.
     */
    @Override
    public void onFavoriteChanged(Bundle bundle) {
        boolean isFavoriteRegist = bundle.getBoolean("FAVORITE_REGIST");
        int categoryId = bundle.getInt("FAVORITE_ID");

        if (isFavoriteRegist) {
            // Turning an id back on drops it from removedFavoriteIds. indexOf and remove(int) are
            // used together because remove with an int argument removes by position, not by value.
            if (removedFavoriteIds.contains(categoryId)) {
                int index = removedFavoriteIds.indexOf(categoryId);
                removedFavoriteIds.remove(index);
            }

            // An id already stored in shopData and still held in favoriteIds is not re-added, so
            // favoriteIds only gains ids added in this session on top of those copied in at build time.
            if (activity.shopData.getShopIds() != null && (activity.shopData.getShopIds().size() != 0)
                    && activity.shopData.getShopIds().contains(categoryId)
                    && favoriteIds.contains(categoryId)) {
                return;
            }

            // The condition reduces to "not already present": an empty list always takes the id,
            // and a non-empty list only if the id is absent. For example, favoriteIds [3] and id 5
            // give [3, 5], while id 3 again leaves the list unchanged.
            if (favoriteIds.size() != 0 && !favoriteIds.contains(categoryId) || favoriteIds.size() == 0) {
                favoriteIds.add(categoryId);
            }
        } else {
            // Turning off an id that is among the stored shop ids records it in
            // removedFavoriteIds, at most once. An id added only in this session is not recorded
            // there.
            if (activity.shopData.getShopIds() != null && (activity.shopData.getShopIds().size() != 0)
                    && activity.shopData.getShopIds().contains(categoryId)) {

                if ((removedFavoriteIds.size() != 0 && !removedFavoriteIds.contains(categoryId)
                        || removedFavoriteIds.size() == 0)) {
                    removedFavoriteIds.add(categoryId);
                }
            }

            // The id then leaves favoriteIds wherever it came from; an id not in the list changes
            // nothing here. For example, with [3, 5], turning off 3, which is stored in shopData,
            // gives favoriteIds [5] and removedFavoriteIds [3].
            if (favoriteIds.contains(categoryId)) {
                int index = favoriteIds.indexOf(categoryId);
                favoriteIds.remove(index);
            }
        }
    }
}
