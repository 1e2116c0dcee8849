/*
 * Builds and runs the settings screen: a profile area with photo, birthday, nickname and member
 * number, optional attribute pickers and favorite shops, a push-message switch and a menu of link
 * rows. onCreate copies feature flags from the host activity, onCreateView inflates the root once
 * and starts this fragment as a Runnable on a background thread, and run waits 400 ms and then
 * posts buildLayout to the main thread. buildLayout stacks every piece inside one FrameLayout by
 * top margins given in design units times scaleFactor times screen density, so each later block's
 * position depends on the heights added above it. User edits are written straight into
 * hostActivity.memberInfo, and each change is reported through logger with an event name and a
 * Bundle of extras. Photo loads and later birthday or photo choices come back through
 * onImageLoaded, setBirthday and setProfileImage, which update views that buildLayout created.
 */
package jp.gartador.deucehair.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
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
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.common.base.LoggingFragment;
import jp.gartador.deucehair.common.dialog.DialogSpinner;
import jp.gartador.deucehair.common.dialog.FavoriteListView;
import jp.gartador.deucehair.common.method.BitmapUtils;
import jp.gartador.deucehair.data.AppConfig;
import jp.gartador.deucehair.data.ShopCategory;
import jp.gartador.deucehair.network.loader.ImageLoader;

/**
 * One instance serves as its own background task, as the FavoriteListView change listener and as
 * the ImageLoader callback, so the build thread, favorite changes and photo loads all report back
 * to this same object.
 */
public class SettingFragment extends LoggingFragment implements Runnable, FavoriteListView.FavoriteChangeListener, ImageLoader.ImageCallback {
    /**
     * Set in onCreate by casting getActivity(), so the fragment only works inside a
     * RootActivityImpl; nearly every builder reads scaleFactor, memberInfo, appSettings or screen
     * size from it.
     */
    RootActivityImpl hostActivity;
    /**
     * メインレイアウト
     */
    RelativeLayout rootView;
    /**
     * ダイアログ
     */
    AlertDialog dialog;
    /**
     * Taken from the activity in onCreate and used to decode the drawables and strings of the
     * build, including inside the inner row classes.
     */
    Resources resources;
    /**
     * Supplies density for the design-unit scale and for the dp conversions; it is set in
     * onCreate, so setBirthday and the row builders depend on onCreate having run.
     */
    private DisplayMetrics displayMetrics;

    //画像変更imageView
    ImageView profileImage;
    /**
     * Created with this fragment as callback in onCreateView before the build thread starts, so
     * buildLayout can request the stored profile photo straight away.
     */
    ImageLoader networkLoader;

    private final int unsetIndex;
    private final int unsetPosition;

    /**
     * Both flags are copied from appSettings in onCreate and decide in buildLayout whether the
     * attribute block and the favorites block are added; they stay false until then.
     */
    boolean showAttributes = false;
    boolean showFavorites = false;

    //選択画像のindex
    int imageIndex, pendingIndex;
    //画像選択後のUri
    Uri imageUri;

    /**
     * Chooses the favorites form: the category table of FavoriteRows when true, a single
     * FavoriteListView when false; set in onCreate.
     */
    boolean useMultiFavorites;
    /**
     * Pixel height of the category favorites block, summed in buildLayout from its images and one
     * row height per stored shop id; it stays zero unless that form is built.
     */
    int favoriteHeight;

    /**
     * Fragments need a public no-argument constructor so the framework can recreate them; only
     * fixed defaults are set here, and all state that needs the activity waits for onCreate.
     */
    public SettingFragment() {
        unsetIndex = -1;
        unsetPosition = -1;
        pendingIndex = 0;
        useMultiFavorites = false;
        favoriteHeight = 0;
    }


    /**
     * Resizes by scaleFactor on both axes and returns the same bitmap untouched when the factor is
     * exactly 1.0; e.g. a 200 x 80 bitmap at 0.75 becomes 150 x 60.
     */
    private Bitmap scaleBitmap(Bitmap res) {
        if (hostActivity.scaleFactor != 1.0f)
            res = BitmapUtils.resize(res, res.getWidth() * hostActivity.scaleFactor, res.getHeight() * hostActivity.scaleFactor);
        return res;
    }


    /**
     * Both dimensions are -1, the MATCH_PARENT value, whatever values are passed in; the favorites
     * table uses these for each FavoriteRow.
     */
    private TableLayout.LayoutParams createMatchParams(int scaleWidth, int scaleHeight) {

        return new TableLayout.LayoutParams(-1, -1);
    }


    /**
     * Creates every view on the screen, so it must run on the main thread after rootView is
     * inflated; run() posts it there. The profile rows use fixed design-unit offsets, while the
     * attribute, favorites and notification blocks start below sTop + sectionHeight, and
     * sectionHeight and bannerHeight grow as blocks are added so each later block clears the ones
     * above it.
     */
    private void buildLayout() {

        // Converts design units to pixels: e.g. scaleFactor 1.0 on a density-2.0 screen gives
        // scale 2.0, so the 530-unit section top lands at 1060 px.
        float scale = hostActivity.scaleFactor * displayMetrics.density;


        //スクロールレイアウト
        ScrollView sv = (ScrollView) rootView.findViewById(R.id.scrollView1);
        // Every built view goes into this frame inside the scroll view, positioned by margins
        // alone, so the order of addView only decides which view draws on top.
        FrameLayout layout = (FrameLayout) sv.findViewById(R.id.setting_frame);


        //ヘッダーイメージ生成
        Bitmap headerImg = BitmapFactory.decodeResource(resources, R.drawable.setting_header_img);
        // The header view takes its size from the resized bitmap, so at scaleFactor 1.0 it shows
        // at the decoded resource size.
        if (hostActivity.scaleFactor != 1.0f) {
            headerImg = BitmapUtils.resize(headerImg,
                    headerImg.getWidth() * hostActivity.scaleFactor,
                    headerImg.getHeight() * hostActivity.scaleFactor);
        }
        Activity activity = getActivity();
        ImageView headerView = new ImageView(activity);
        headerView.setImageBitmap(headerImg);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(headerImg.getWidth(), headerImg.getHeight());
        headerView.setLayoutParams(params);
        layout.addView(headerView);

        //プロファイル画像選択アイコン生成
        Bitmap imgIcon = BitmapFactory.decodeResource(resources, R.drawable.setting_profile_icon);
        if (hostActivity.scaleFactor != 1.0f) {
            imgIcon = BitmapUtils.resize(imgIcon,
                    imgIcon.getWidth() * hostActivity.scaleFactor,
                    imgIcon.getHeight() * hostActivity.scaleFactor);
        }
        activity = getActivity();
        FrameLayout frame = new FrameLayout(activity);
        // The frame draws the drawable itself as background, stretched to the scaled bitmap's
        // size; imgIcon was decoded only to measure it.
        frame.setBackgroundResource(R.drawable.setting_profile_icon);
        frame.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Tapping the photo frame only reports setting_img_get through logger; nothing on
                // screen changes here.
                logger.logWarning(tag, "setting_img_get", null);
            }
        });
        params = new FrameLayout.LayoutParams(imgIcon.getWidth(), imgIcon.getHeight());
        params.gravity = Gravity.TOP;
        // The photo frame sits 320 units down and 17 units in from the left, e.g. 640 px and 34 px
        // at scale 2.
        params.topMargin = (int) ((float) 320 * scale);
        params.leftMargin = (int) ((float) 17 * scale);
        frame.setLayoutParams(params);
        layout.addView(frame);


        //画像読み出し
        activity = getActivity();
        // Fills the frame under a 2-unit padding and crops to cover; it stays blank until
        // onImageLoaded or setProfileImage hands it a bitmap.
        profileImage = new ImageView(activity);
        int padding = (int) ((float) 2 * scale);
        profileImage.setPadding(padding, padding, padding, padding);
        profileImage.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // An image id of zero or below means no stored photo, so no request is made and the frame
        // shows only its background.
        if (hostActivity.memberInfo.getUserImageId() > 0) {
            String userImageId = String.valueOf(hostActivity.memberInfo.getUserImageId());
            // The request string is the id prefixed with id=, and the bare id string is passed as
            // the third argument; onImageLoaded handles a key of maintenance apart from real
            // images.
            String url = "id=" + userImageId;
            networkLoader.loadImage(getActivity(), url, userImageId);
        }
        //サイズ設定
        FrameLayout.LayoutParams imageParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        profileImage.setLayoutParams(imageParams);

        //ユーザ画像レイアウトに追加
        frame.addView(profileImage);


        //[注意事項]
        int fontSize = (int) (10 * hostActivity.scaleFactor);
        String message = resources.getString(R.string.birthday_explain);

        activity = getActivity();
        TextView explain = new TextView(activity);
        // Font sizes scale by scaleFactor alone and are cut to int before use, e.g. 10 * 0.85 =
        // 8.5 becomes 8; setTextSize then applies sp scaling for the screen.
        explain.setTextSize(fontSize);
        // Adds 1.2 px of extra spacing and multiplies the line height by 1.2.
        explain.setLineSpacing(1.2f, 1.2f);
        explain.setTextColor(Color.parseColor("#767573"));
        explain.setTypeface(null, Typeface.BOLD);
        // cut is the 25-unit side inset, reused as the right margin of the nickname, member number
        // and attribute values so their right edges line up.
        int cut = (int) ((float) 25 * scale);
        explain.setPadding(cut, (int) ((float) 10 * scale), cut, 0);
        explain.setText(message);


        // The note takes the width right of its 200-unit left margin, beside the profile icon; a
        // fixed 70% of the screen width from there ran off the right edge.
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);

        params.gravity = Gravity.TOP;
        params.topMargin = (int) ((float) 380 * scale);
        params.leftMargin = (int) ((float) 200 * scale);

        explain.setLayoutParams(params);
        layout.addView(explain);


        //セクション1
        Bitmap sectionBmp = BitmapFactory.decodeResource(resources, R.drawable.section_1);
        // The meaca configuration swaps in its own section image; the bitmap is decoded only for
        // its size, and the ImageView below draws the same drawable as background.
        if (AppConfig.getInstance().isMeaca()) {
            sectionBmp = BitmapFactory.decodeResource(resources, R.drawable.section_1_meaca);
        }
        if (hostActivity.scaleFactor != 1.0f) {
            sectionBmp = BitmapUtils.resize(sectionBmp,
                    sectionBmp.getWidth() * hostActivity.scaleFactor,
                    sectionBmp.getHeight() * hostActivity.scaleFactor);
        }

        // sectionHeight starts as this image's height and later also absorbs the attribute block,
        // so every block placed after it is pushed down by it.
        int sectionHeight = sectionBmp.getHeight();
        // sTop, the section's top, anchors the birthday row and every block placed after the
        // profile area.
        int sTop = (int) ((float) 530 * scale);


        activity = getActivity();
        ImageView sectionView = new ImageView(activity);
        sectionView.setBackgroundResource(AppConfig.getInstance().isMeaca() ? R.drawable.section_1_meaca : R.drawable.section_1);


        params = new FrameLayout.LayoutParams(sectionBmp.getWidth(), sectionBmp.getHeight());
        params.gravity = Gravity.TOP;
        params.topMargin = sTop;


        sectionView.setLayoutParams(params);
        layout.addView(sectionView);


        //アロー生成
        Bitmap arrowImg = BitmapFactory.decodeResource(resources, R.drawable.setting_icon_arrow);
        if (hostActivity.scaleFactor != 1.0f) {
            arrowImg = BitmapUtils.resize(arrowImg,
                    arrowImg.getWidth() * hostActivity.scaleFactor,
                    arrowImg.getHeight() * hostActivity.scaleFactor);
        }
        activity = getActivity();
        // Kept in a field because setBirthday hides this arrow once a birthday is chosen.
        arrowIcon = new ImageView(activity);
        arrowIcon.setImageBitmap(arrowImg);
        params = new FrameLayout.LayoutParams(arrowImg.getWidth(), arrowImg.getHeight());
        params.gravity = Gravity.TOP;
        params.topMargin = (int) ((float) 560 * scale);
        params.rightMargin = (int) ((float) 40 * scale);
        // This second assignment replaces TOP; with no vertical gravity bits FrameLayout still
        // places the child from the top, so the 560-unit top margin holds and the arrow is pinned
        // 40 units from the right edge.
        params.gravity = Gravity.RIGHT;


        //arrowをレイアウトに追加
        arrowIcon.setLayoutParams(params);
        layout.addView(arrowIcon);
        message = resources.getString(R.string.birthday_hint);
        activity = getActivity();

        // Kept in a field because setBirthday later restyles this same view.
        birthdayText = new TextView(activity);

        //誕生日入力TextView
        {
            birthdayText.setLines(1);
            birthdayText.setMaxLines(1);
            birthdayText.setHint(message);
            // setBackground exists only from API 16, so older devices take the deprecated call;
            // both branches clear the default background so the text sits directly on the section
            // image.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                birthdayText.setBackgroundDrawable(null);
            } else {
                birthdayText.setBackground(null);
            }
            birthdayText.setTextSize((int) (12 * hostActivity.scaleFactor));
            birthdayText.setGravity(Gravity.RIGHT);
            birthdayText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);


            // A stored birthday is shown fixed: the view is disabled and the arrow hidden, so it
            // can't be opened for editing from this screen.
            if (hostActivity.memberInfo.getBirthday() != null && !hostActivity.memberInfo.getBirthday().equals("")) {
                birthdayText.setText(hostActivity.memberInfo.getBirthday());
                birthdayText.setTextColor(Color.BLACK);
                birthdayText.setTypeface(null, Typeface.BOLD);
                birthdayText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 35);
                birthdayText.setEnabled(false);
                arrowIcon.setVisibility(View.INVISIBLE);
                BitmapUtils.setDisplayHeight(getActivity(), 320);

                // The birthday box is 400 x 90 units, e.g. 800 x 180 px at scale 2.
                params = new FrameLayout.LayoutParams((int) (400 * scale), (int) (90 * scale));
                params.gravity = Gravity.TOP;
                params.gravity = Gravity.RIGHT;
                // The set birthday sits in the birthday row at 530 units like the unset one; 82.5%
                // of screen width from the top drew it over the profile icon.
                params.topMargin = (int) ((float) 530 * scale);
                params.rightMargin = (int) ((float) 45 * scale);
                birthdayText.setLayoutParams(params);
            } else {
                // Records that no birthday was stored when the screen was built; only this branch
                // attaches the date-picker click.
                birthdayUnset = true;
                params = new FrameLayout.LayoutParams((int) (400 * scale), (int) (90 * scale));
                params.gravity = Gravity.TOP;
                params.gravity = Gravity.RIGHT;
                params.topMargin = (int) ((float) 530 * scale);
                params.rightMargin = (int) ((float) 75 * scale);
                birthdayText.setLayoutParams(params);
                //ハンドラー登録
                birthdayText.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        //ダイアログの作成
                        FragmentManager manager = getActivity().getSupportFragmentManager();
                        // Shows DatePickerFragment as a dialog through a new transaction on the
                        // activity's support FragmentManager under the tag Tag; this listener
                        // returns right after show.
                        FragmentTransaction fragmentTransaction = manager.beginTransaction();
                        DatePickerFragment newFragment = DatePickerFragment.newInstance();
                        newFragment.show(fragmentTransaction, "Tag");
                    }
                });
            }
        }

        layout.addView(birthdayText);
        //ニックネーム入力テキストボックス生成
        message = resources.getString(R.string.username_not_selected);

        activity = getActivity();
        // A background-less single-line text field; the stored user name is filled in only when
        // non-null and non-empty, otherwise the hint shows.
        nameInput = new EditText(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            //noinspection deprecation
            nameInput.setBackgroundDrawable(null);
        } else {
            nameInput.setBackground(null);
        }
        nameInput.setInputType(InputType.TYPE_CLASS_TEXT);
        fontSize = (int) (16 * hostActivity.scaleFactor);
        nameInput.setTextSize(fontSize);
        nameInput.setHint(message);
        nameInput.setGravity(Gravity.RIGHT);
        nameInput.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        nameInput.setLines(1);
        if (hostActivity.memberInfo.getUserName() != null && !hostActivity.memberInfo.getUserName().equals("")) {
            nameInput.setText(hostActivity.memberInfo.getUserName());
        }

        params = new FrameLayout.LayoutParams((int) (400 * scale), (int) (90 * scale));
        params.gravity = Gravity.TOP;
        params.gravity = Gravity.RIGHT;
        // 645 units down, one row under the 530-unit birthday row; scale is already a float, so
        // the product needs no extra cast.
        params.topMargin = (int) (645 * scale);
        params.rightMargin = cut;
        nameInput.setLayoutParams(params);
        //ニックネーム入力完了後イベントハンドラ
        nameInput.setOnKeyListener(new View.OnKeyListener() {
            // The name is saved only when Enter is pressed; text typed without pressing Enter
            // never reaches memberInfo.
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                // Only key-down is acted on, so the matching Enter key-up falls through to return
                // false.
                if (event.getAction() == KeyEvent.ACTION_DOWN) {
                    // キーボードが入力された時の処理
                    if (keyCode == KeyEvent.KEYCODE_ENTER) {
                        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                        // Hides the soft keyboard opened for the field, using the field's own
                        // window token.
                        imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                        ((SpannableStringBuilder) nameInput.getText()).toString();
                        String name = nameInput.getText().toString();
                        nameInput.setText(name);
                        // Writes the text into memberInfo and logs update_name with a NAME extra;
                        // returning true consumes Enter so the field's default handling doesn't
                        // also get it.
                        hostActivity.memberInfo.setUserName(name);
                        Bundle extras = new Bundle();
                        extras.putString("NAME", name);
                        logger.logWarning(tag, "update_name", extras);
                        return true;
                    }
                }
                // Other keys and all key-up events return false so the EditText handles them as
                // usual.
                return false;
            }
        });

        layout.addView(nameInput);
        activity = getActivity();

        //ユーザーID表示TextView生成
        TextView userIdText = new TextView(activity);
        userIdText.setInputType(InputType.TYPE_CLASS_TEXT);
        // The DIN face is loaded from assets/fonts on each build.
        userIdText.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), "fonts/OSP-DIN.ttf"));
        userIdText.setTextSize(36 * hostActivity.scaleFactor);
        userIdText.setTextColor(Color.BLACK);
        userIdText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
        // Zero-pads the member id to at least seven digits: 42 becomes 0000042, while an
        // eight-digit id prints in full.
        userIdText.setText(String.format("%1$07d", Integer.valueOf(hostActivity.memberInfo.getUserId())));
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP | Gravity.RIGHT;
        params.topMargin = (int) (735 * scale);
        params.rightMargin = cut;
        userIdText.setLayoutParams(params);
        layout.addView(userIdText);

        // bannerHeight totals the favorites block's height so the notification section can be
        // placed below it; it stays 0 when favorites are hidden.
        int bannerHeight = 0;
        // 属性表示時は属性画像の幅をお気に入り枠にも使う
        Bitmap attrImg = arrowImg;
        // When attributes are hidden, attrImg remains the arrow bitmap, and its width is what the
        // single-list favorites view receives.
        if (showAttributes) {
            // Decoded only for its size, since the view draws the same drawable as background; its
            // scaled height drives every attribute row offset below.
            attrImg = BitmapFactory.decodeResource(resources, R.drawable.attribute);
            message = resources.getString(R.string.attribute_setting_selected);
            if (hostActivity.scaleFactor != 1.0f) {


                attrImg = BitmapUtils.resize(attrImg,
                        attrImg.getWidth() * hostActivity.scaleFactor,
                        attrImg.getHeight() * hostActivity.scaleFactor);
            }
            activity = getActivity();
            ImageView attrView = new ImageView(activity);
            attrView.setBackgroundResource(R.drawable.attribute);
            params = new FrameLayout.LayoutParams(attrImg.getWidth(), attrImg.getHeight());
            params.gravity = Gravity.TOP;
            // A 55-unit gap below the section; e.g. at scale 2 with a 100-px section image the
            // block starts at 1060 + 100 + 110 = 1270 px.
            int offset = (int) ((float) 55 * scale);
            params.topMargin = sTop + sectionHeight + offset;
            int attrTop = params.topMargin;
            attrView.setLayoutParams(params);
            layout.addView(attrView);

            //ダイアログタイトル取得
            String title = resources.getString(R.string.dialog_attribute_title);

            //性別属性プルダウン選択
            activity = getActivity();
            // Each attribute pairs a hidden DialogSpinner holding the choices with a visible
            // TextView showing the pick; tapping the text opens the spinner.
            genderDialog = BitmapUtils.createSpinner(activity, hostActivity.appSettings.genders);
            genderDialog.set_title(title);
            genderDialog.set_cancelable(true);
            AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Selections that don't follow a tap are dropped: the flag is set only in
                    // genderText's click handler and cleared by the first selection after it, so
                    // selections made while the spinner is set up don't overwrite memberInfo.
                    if (!genderPicking) {
                        return;
                    }
                    genderPicking = false;
                    // The position indexes the same genders list the spinner was built from, so
                    // the list must not change while the spinner is showing.
                    String gender = hostActivity.appSettings.genders.get(position);
                    genderText.setText(gender);
                    hostActivity.memberInfo.setGender(gender);
                    Bundle extras = new Bundle();
                    extras.putString("GENDER", gender);
                    logger.logWarning(tag, "update_gender", extras);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };
            // The same listener goes to both DialogSpinner hooks; because the first delivery
            // clears the picking flag, one tap is handled at most once even if both hooks fire.
            genderDialog.setOnItemSelectedListener(listener);
            genderDialog.setOnItemSelectedEvenIfUnchangedListener(listener);

            //性別選択テキスト生成
            activity = getActivity();
            genderText = new TextView(activity);
            fontSize = (int) (16 * hostActivity.scaleFactor);
            genderText.setTextSize(fontSize);
            genderText.setTextColor(Color.BLACK);
            genderText.setHint(message);
            genderText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            // The 20 px left padding is raw pixels and is not scaled.
            genderText.setPadding(20, 0, 0, 0);

            String existingGender = hostActivity.memberInfo.getGender();
            // Empty values, or values containing any of the three unselected markers, leave the
            // text empty so the hint shows instead.
            if (existingGender != null && !existingGender.equals("") && !existingGender.contains("UnSelected") && !existingGender.contains("ไม่ระบุ") && !existingGender.contains("未選択")) {
                genderText.setText(existingGender);
            }
            genderText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The flag is set before performClick so the listener accepts the selection
                    // the opened spinner reports.
                    genderPicking = true;
                    genderDialog.performClick();
                }
            });
            // Value cell of 54.7% of screen width by 22% of the attribute image height,
            // right-aligned with the cut inset; e.g. a 1080-px-wide screen gives 590 px.
            params = new FrameLayout.LayoutParams((int) ((double) hostActivity.getScreenWidth() * 0.547), (int) ((double) attrImg.getHeight() * 0.22));
            params.gravity = Gravity.RIGHT;
            params.rightMargin = cut;
            // The four rows sit at 10.4%, 32.7%, 55.24% and 76.72% of the attribute image height
            // below attrTop, e.g. gender at 1270 + 52 = 1322 px for a 500-px image.
            params.topMargin = attrTop + (int) ((double) attrImg.getHeight() * 0.104);
            // The spinner is added invisible so performClick can still open its choices while
            // genderText is what the user sees.
            genderDialog.setVisibility(View.INVISIBLE);
            layout.addView(genderDialog);
            genderText.setLayoutParams(params);
            layout.addView(genderText);

            // Age follows the gender pattern on the second row, with its own picking flag and the
            // ages list.
            Activity activityF1 = getActivity();
            ageDialog = BitmapUtils.createSpinner(activityF1, hostActivity.appSettings.ages);
            ageDialog.set_title(title);
            ageDialog.set_cancelable(true);
            AdapterView.OnItemSelectedListener listener1 = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View arg1, int pos, long id) {
                    if (!agePicking) {
                        return;
                    }
                    agePicking = false;
                    String age = hostActivity.appSettings.ages.get(pos);
                    ageText.setText(age);
                    hostActivity.memberInfo.setAge(age);
                    Bundle extras1 = new Bundle();
                    extras1.putString("AGE", age);
                    logger.logWarning(tag, "update_age", extras1);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };
            ageDialog.setOnItemSelectedListener(listener1);
            ageDialog.setOnItemSelectedEvenIfUnchangedListener(listener1);

            ageText = new TextView(activityF1);
            ageText.setTextColor(Color.BLACK);
            ageText.setTextSize((int) (16 * hostActivity.scaleFactor));
            ageText.setHint(message);
            ageText.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            ageText.setPadding(20, 0, 0, 0);

            String existingAge = hostActivity.memberInfo.getAge();
            if (existingAge != null && !existingAge.equals("") && !existingAge.contains("UnSelected") && !existingAge.contains("ไม่ระบุ") && !existingAge.contains("未選択")) {
                ageText.setText(existingAge);
            }
            ageText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    agePicking = true;
                    ageDialog.performClick();
                }
            });
            params = new FrameLayout.LayoutParams((int) ((double) hostActivity.getScreenWidth() * 0.547), (int) ((double) attrImg.getHeight() * 0.22));
            params.gravity = Gravity.RIGHT;
            params.rightMargin = cut;
            params.topMargin = attrTop + (int) ((double) attrImg.getHeight() * 0.327);
            ageDialog.setVisibility(View.INVISIBLE);
            layout.addView(ageDialog);
            ageText.setLayoutParams(params);
            layout.addView(ageText);
            Activity activityF12 = getActivity();
            TextView attr1LabelText = new TextView(activityF12);
            attr1LabelText.setTextColor(Color.rgb(187, 187, 187));
            attr1LabelText.setTypeface(null, Typeface.BOLD);
            attr1LabelText.setTextSize((int) (14 * hostActivity.scaleFactor));
            attr1LabelText.setGravity(Gravity.CENTER_VERTICAL);
            attr1LabelText.setLines(1);
            // The attribute row names come from appSettings rather than string resources.
            attr1LabelText.setText(hostActivity.appSettings.getUsersPropertyParam1Name());
            params = new FrameLayout.LayoutParams((int) ((double) hostActivity.getScreenWidth() * 0.5), (int) ((double) attrImg.getHeight() * 0.22));
            params.gravity = Gravity.LEFT;
            params.leftMargin = (int) ((double) hostActivity.getScreenWidth() * 0.039);
            params.topMargin = attrTop + (int) ((double) attrImg.getHeight() * 0.5524);
            attr1LabelText.setLayoutParams(params);
            layout.addView(attr1LabelText);
            // A null list from appSettings becomes an empty one so the spinner can still be built.
            ArrayList<String> attr1Options = hostActivity.appSettings.getUsersPropertyParam1Values() != null ? hostActivity.appSettings.getUsersPropertyParam1Values() : new ArrayList<String>();
            Activity activityF13 = getActivity();
            attr1Dialog = BitmapUtils.createSpinner(activityF13, attr1Options);
            attr1Dialog.set_title(title);
            attr1Dialog.set_cancelable(true);
            AdapterView.OnItemSelectedListener listener2 = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View arg1, int pos, long id) {
                    if (!attr1Picking) {
                        return;
                    }
                    attr1Picking = false;
                    // Reads the values from appSettings again rather than attr1Options; these are
                    // the same list whenever appSettings returned one.
                    String attr1 = hostActivity.appSettings.getUsersPropertyParam1Values().get(pos);
                    attr1Text.setText(attr1);
                    hostActivity.memberInfo.setPropertyParam1(attr1);
                    Bundle extras12 = new Bundle();
                    extras12.putString("ATTR1", attr1);
                    logger.logWarning(tag, "update_attr1", extras12);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };
            attr1Dialog.setOnItemSelectedListener(listener2);
            attr1Dialog.setOnItemSelectedEvenIfUnchangedListener(listener2);

            // Setup ATTR 1 Text
            attr1Text = new TextView(activityF13);
            attr1Text.setTextColor(Color.BLACK);
            attr1Text.setTextSize((int) (16 * hostActivity.scaleFactor));
            attr1Text.setHint(message);
            attr1Text.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            attr1Text.setPadding(20, 0, 0, 0);

            String existingAttr1 = hostActivity.memberInfo.getPropertyParam1();
            if (existingAttr1 != null && !existingAttr1.equals("") && !existingAttr1.contains("UnSelected") && !existingAttr1.contains("ไม่ระบุ") && !existingAttr1.contains("未選択")) {
                attr1Text.setText(existingAttr1);
            }
            attr1Text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    attr1Picking = true;
                    attr1Dialog.performClick();
                }
            });
            params = new FrameLayout.LayoutParams((int) ((double) hostActivity.getScreenWidth() * 0.547), (int) ((double) attrImg.getHeight() * 0.22));
            params.gravity = Gravity.RIGHT;
            params.rightMargin = cut;
            params.topMargin = attrTop + (int) ((double) attrImg.getHeight() * 0.5524);
            attr1Dialog.setVisibility(View.INVISIBLE);
            layout.addView(attr1Dialog);
            attr1Text.setLayoutParams(params);
            layout.addView(attr1Text);
            Activity activityF14 = getActivity();
            TextView attr2LabelText = new TextView(activityF14);
            attr2LabelText.setTextColor(Color.rgb(187, 187, 187));
            attr2LabelText.setTypeface(null, Typeface.BOLD);
            attr2LabelText.setTextSize((int) (14 * hostActivity.scaleFactor));
            attr2LabelText.setGravity(Gravity.CENTER_VERTICAL);
            attr2LabelText.setLines(1);
            attr2LabelText.setText(hostActivity.appSettings.getUsersPropertyParam2Name());
            params = new FrameLayout.LayoutParams((int) ((double) hostActivity.getScreenWidth() * 0.5), (int) ((double) attrImg.getHeight() * 0.22));
            params.gravity = Gravity.LEFT;
            params.leftMargin = (int) ((double) hostActivity.getScreenWidth() * 0.039);
            params.topMargin = attrTop + (int) ((double) attrImg.getHeight() * 0.7672);
            attr2LabelText.setLayoutParams(params);
            layout.addView(attr2LabelText);
            ArrayList<String> attr2Options = hostActivity.appSettings.getUsersPropertyParam2Values() != null ? hostActivity.appSettings.getUsersPropertyParam2Values() : new ArrayList<String>();
            Activity activityF15 = getActivity();
            attr2Dialog = BitmapUtils.createSpinner(activityF15, attr2Options);
            attr2Dialog.set_title(title);
            attr2Dialog.set_cancelable(true);

            AdapterView.OnItemSelectedListener listener3 = new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View arg1, int pos, long id) {
                    if (!attr2Picking) {
                        return;
                    }
                    attr2Picking = false;
                    String attr2 = hostActivity.appSettings.getUsersPropertyParam2Values().get(pos);
                    attr2Text.setText(attr2);
                    hostActivity.memberInfo.setPropertyParam2(attr2);
                    Bundle extras13 = new Bundle();
                    extras13.putString("ATTR2", attr2);
                    logger.logWarning(tag, "update_attr2", extras13);
                }

                @Override
                public void onNothingSelected(AdapterView<?> parent) {
                }
            };
            attr2Dialog.setOnItemSelectedListener(listener3);
            attr2Dialog.setOnItemSelectedEvenIfUnchangedListener(listener3);
            // Setup ATTR 2 Text
            attr2Text = new TextView(activityF15);
            attr2Text.setTextSize((int) (16 * hostActivity.scaleFactor));
            attr2Text.setTextColor(Color.BLACK);
            attr2Text.setHint(message);
            attr2Text.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            attr2Text.setPadding(20, 0, 0, 0);

            String existingAttr2 = hostActivity.memberInfo.getPropertyParam2();
            if (existingAttr2 != null && !existingAttr2.equals("") && !existingAttr2.contains("UnSelected") && !existingAttr2.contains("ไม่ระบุ") && !existingAttr2.contains("未選択")) {
                attr2Text.setText(existingAttr2);
            }
            attr2Text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    attr2Picking = true;
                    attr2Dialog.performClick();
                }
            });
            params = new FrameLayout.LayoutParams((int) ((double) hostActivity.getScreenWidth() * 0.547), (int) ((double) attrImg.getHeight() * 0.22));
            params.gravity = Gravity.RIGHT;
            params.rightMargin = cut;
            params.topMargin = attrTop + (int) ((double) attrImg.getHeight() * 0.7672);
            attr2Dialog.setVisibility(View.INVISIBLE);
            layout.addView(attr2Dialog);
            attr2Text.setLayoutParams(params);
            layout.addView(attr2Text);

            // Grows sectionHeight by the gap and the attribute image so favorites and
            // notifications start below the attribute block.
            sectionHeight += offset + attrImg.getHeight();
        }


        if (showFavorites) {
            // The same 55-unit gap used above the attribute block.
            int offset = (int) ((float) 55 * scale);
            //レイアウト生成
            if (useMultiFavorites) {
                activity = getActivity();
                LinearLayout favsLayout = new LinearLayout(activity);
                favsLayout.setOrientation(LinearLayout.VERTICAL);
                params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.TOP;
                // bannerHeight is still 0 here, so the block starts right after the section and
                // the optional attribute block.
                params.topMargin = sTop + sectionHeight + offset + bannerHeight;
                favsLayout.setLayoutParams(params);

                // top is a 15-unit gap used above the title image and the caption, and counted
                // again in favoriteHeight.
                int top = (int) ((float) 15 * scale);
                activity = getActivity();
                ImageView imgFavs = new ImageView(activity);
                Bitmap bmpFavs = BitmapFactory.decodeResource(resources, R.drawable.install_attribute_favtitle);
                bmpFavs = scaleBitmap(bmpFavs);

                imgFavs.setImageBitmap(bmpFavs);

                // favoriteHeight restarts at the title height on each build, then adds the multi
                // image with its gap, one row height per stored id, and the caption with its gap.
                favoriteHeight = bmpFavs.getHeight();
                LinearLayout.LayoutParams paramsLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                paramsLayout.gravity = Gravity.START;
                paramsLayout.topMargin = top;
                imgFavs.setLayoutParams(paramsLayout);
                favsLayout.addView(imgFavs);

                int left = (int) ((float) 25 * scale);
                imgFavs = new ImageView(activity);
                bmpFavs = BitmapFactory.decodeResource(resources, R.drawable.multi_setting);
                bmpFavs = scaleBitmap(bmpFavs);
                favoriteHeight += bmpFavs.getHeight() + top;

                imgFavs.setImageBitmap(bmpFavs);
                paramsLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // The 25-unit value named left serves here as this image's top margin.
                paramsLayout.topMargin = left;
                imgFavs.setLayoutParams(paramsLayout);
                favsLayout.addView(imgFavs);

                // Tapping the multi image logs move_category with memberToShop false through
                // hostActivity.logTagged.
                imgFavs.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle extras = new Bundle();
                        extras.putBoolean("memberToShop", false);
                        hostActivity.logTagged(tag, "move_category", extras);
                    }
                });


                // The category list from which FavoriteRow later takes each shop name by index.
                ArrayList<ShopCategory> shops = hostActivity.shopCategory.getShops();

                activity = getActivity();
                favoriteTable = new TableLayout(activity);
                int idx;
                // With no stored ids no rows are added and idx is 0, so no row height is counted.
                if (hostActivity.shopData.getShopIds() == null || hostActivity.shopData.getShopIds().size() == 0) {
                    idx = 0;
                } else {
                    idx = hostActivity.shopData.getShopIds().size();
                    // Walks the stored ids from last to first and adds a row for every category
                    // whose shop id matches, so the last stored id is listed first; an id with no
                    // matching category adds no row.
                    for (int i = idx - 1; i >= 0; i--) {
                        for (int j = 0; j < shops.size(); j++) {
                            if (shops.get(j).getShopId() == hostActivity.shopData.getShopIds().get(i)) {
                                activity = getActivity();
                                FavoriteRow favoriteRow = new FavoriteRow(activity);
                                favoriteTable.addView(favoriteRow.buildFavoriteRow(j), createMatchParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.MATCH_PARENT));
                            }
                        }
                    }
                }


                paramsLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                paramsLayout.gravity = Gravity.TOP;
                favoriteTable.setLayoutParams(paramsLayout);
                favsLayout.addView(favoriteTable);
                // Counts one multi_setting image height per stored id as the row height of the
                // table.
                favoriteHeight += bmpFavs.getHeight() * idx;

                activity = getActivity();
                ImageView imageView = new ImageView(activity);
                Bitmap bitmap = BitmapFactory.decodeResource(this.resources, R.drawable.setting_attribute_favtxt);
                bitmap = scaleBitmap(bitmap);

                imageView.setImageBitmap(bitmap);
                LinearLayout.LayoutParams caseLayout = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                caseLayout.topMargin = top;
                imageView.setLayoutParams(caseLayout);
                favsLayout.addView(imageView);
                layout.addView(favsLayout);

                // Worked total: a 60-px title, an 80-px multi image, a 30-px gap, 3 stored ids and
                // a 40-px caption give 60 + 110 + 240 + 70 = 480 px.
                favoriteHeight += bitmap.getHeight() + top;
                // bannerHeight gains the block plus a 55-unit gap, which pushes the notification
                // section down.
                bannerHeight += favoriteHeight + offset;
            } else {
                activity = getActivity();
                // Single-list form: FavoriteListView fills itself from hostActivity and reports
                // changes to onFavoriteChanged; its height is contentHeight read after populate,
                // so populate has to come before the layout params.
                FavoriteListView favorites = new FavoriteListView(activity);
                favorites.populate(hostActivity);
                favorites.setOnFavoriteChangeFrameCallbackListener(this);
                params = new FrameLayout.LayoutParams(attrImg.getWidth(), favorites.contentHeight);
                params.gravity = Gravity.TOP;
                params.topMargin = sTop + sectionHeight + offset + bannerHeight;
                favorites.setLayoutParams(params);
                layout.addView(favorites);
                bannerHeight += favorites.contentHeight + offset;
            }
        }


        // The notification heading, switch and transfer rows, with the menu table appended inside
        // the same vertical layout.
        LinearLayout systemLayout = createNotificationSection();
        params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.TOP;
        // Placed after the section, the optional attribute block and the favorites, plus one more
        // 55-unit gap.
        params.topMargin = sTop + sectionHeight + (int) ((float) 55 * scale) + bannerHeight;
        systemLayout.setLayoutParams(params);


        activity = getActivity();
        TableLayout tableMenu = new TableLayout(activity);


        // Rows are added in display order: FAQ and how-to always, then guide, rules, privacy and
        // contact when enabled, and License last; the type numbers only pick icon, label,
        // background and logged event.
        activity = getActivity();
        MenuRow rowMenu = new MenuRow(activity);
        tableMenu.addView(rowMenu.buildMenuRow(0));
        activity = getActivity();
        rowMenu = new MenuRow(activity);
        tableMenu.addView(rowMenu.buildMenuRow(1));

        if (hasOption1) {
            activity = getActivity();
            rowMenu = new MenuRow(activity);
            tableMenu.addView(rowMenu.buildMenuRow(2));
        }

        if (hasOption2) {
            activity = getActivity();
            rowMenu = new MenuRow(activity);
            tableMenu.addView(rowMenu.buildMenuRow(4));
        }

        if (hasOption3) {
            activity = getActivity();
            rowMenu = new MenuRow(activity);
            tableMenu.addView(rowMenu.buildMenuRow(5));
        }

        if (AppConfig.getInstance().isInquiry()) {
            activity = getActivity();
            rowMenu = new MenuRow(activity);
            tableMenu.addView(rowMenu.buildMenuRow(6));
        }

        activity = getActivity();
        rowMenu = new MenuRow(activity);
        tableMenu.addView(rowMenu.buildMenuRow(3));

        // The menu gets 30 dp above it and 150 design units below it, e.g. 300 px at scale 2.
        int tableTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, displayMetrics);

        LinearLayout.LayoutParams menuParams =
                new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        menuParams.topMargin = tableTop;
        int tableBottom = (int) (150 * scale);
        menuParams.bottomMargin = tableBottom;
        tableMenu.setLayoutParams(menuParams);
        systemLayout.addView(tableMenu);
        layout.addView(systemLayout);
    }

    /**
     * These are assigned in buildLayout; setBirthday uses birthdayText and arrowIcon, so it must
     * not be called before the layout is built.
     */
    EditText nameInput;
    ImageView arrowIcon;
    public TextView birthdayText;

    /**
     * Returns a vertical LinearLayout with a bold heading, a push-message switch row and two arrow
     * rows that log move_settingtrans and move_transfer; buildLayout sets its position and appends
     * the menu table to it.
     */
    private LinearLayout createNotificationSection() {

        LinearLayout linearLayout = new LinearLayout(getActivity());
        linearLayout.setOrientation(LinearLayout.VERTICAL);
        // Each item row is 50 dp tall.
        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50, displayMetrics);


        String block = getResources().getString(R.string.setting_notif_tag);
        TextView textView = new TextView(getContext());
        textView.setTypeface(null, Typeface.BOLD);
        textView.setTextColor(Color.rgb(63, 63, 63));

        textView.setTextSize(20 * hostActivity.scaleFactor);
        textView.setText(block);


        int paddingLeft = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, displayMetrics);
        int paddingBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, displayMetrics);

        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        param.leftMargin = paddingLeft;
        param.bottomMargin = paddingBottom;
        textView.setLayoutParams(param);
        linearLayout.addView(textView);


        String label = getResources().getString(R.string.setting_notif_placeholder);
        SettingItemView settingItemView = new SettingItemView(getActivity());
        // numItem 1 makes bindItem build the push switch; this row also gets a 40 dp bottom gap
        // before the arrow rows.
        settingItemView.bindItem(label, 1);
        // Colors set after bindItem replace the red that bindItem gives every label.
        settingItemView.itemLabel.setTextColor(Color.rgb(187, 187, 187));
        int paddingBot = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, displayMetrics);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        params.bottomMargin = paddingBot;
        settingItemView.setLayoutParams(params);
        linearLayout.addView(settingItemView);


        label = getResources().getString(R.string.setting_transcode_change_tag);
        settingItemView = new SettingItemView(getActivity());
        settingItemView.bindItem(label, 0);
        settingItemView.itemLabel.setTextColor(Color.rgb(62, 62, 62));
        settingItemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.logTagged(tag, "move_settingtrans", null);
            }
        });
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        settingItemView.setLayoutParams(params);
        linearLayout.addView(settingItemView);


        label = getResources().getString(R.string.setting_transcode_tag);
        SettingItemView itemView = new SettingItemView(getActivity());
        itemView.bindItem(label, 0);
        itemView.itemLabel.setTextColor(Color.rgb(62, 62, 62));
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                logger.logTagged(tag, "move_transfer", null);
            }
        });
        params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, height);
        itemView.setLayoutParams(params);
        linearLayout.addView(itemView);
        return linearLayout;
    }


    boolean showAttrAnimation = false;

    /**
     * Each visible value text pairs with the hidden spinner of the same attribute; all of them
     * stay null when showAttributes was false at build time.
     */
    TextView genderText, ageText, attr1Text, attr2Text;
    DialogSpinner genderDialog, ageDialog, attr1Dialog, attr2Dialog;

    TableLayout favoriteTable;

    /**
     * Picking flags gate each spinner's listener; as fields they start false, so no selection is
     * accepted until the matching text is tapped.
     */
    boolean genderPicking, agePicking, attr1Picking, attr2Picking;
    /**
     * Switches for the guide, rules and privacy menu rows, copied from appSettings and AppConfig
     * in onCreate.
     */
    boolean hasOption1, hasOption2, hasOption3;

    /**
     * Returns the Uri recorded by the last setProfileImage, or null before any call.
     */
    public Uri getImageUri() {
        if (imageUri != null) {
            return imageUri;
        }
        return null;
    }

    /**
     * Stores the id both in memberInfo and in imageIndex; the photo on screen is left as it is.
     */
    public void setImageIndex(int idx) {
        hostActivity.memberInfo.setUserImageId(idx);
        imageIndex = idx;
    }

    /**
     * Shrinks the bitmap to fit the screen, width first and then height, shows it in the profile
     * frame and records uri for getImageUri; profileImage must already exist, so buildLayout must
     * have run.
     */
    public void setProfileImage(Bitmap bmp, Uri uri) {

        if (bmp.getWidth() > hostActivity.getScreenWidth()) {
            float ratio = hostActivity.getScreenWidth() / bmp.getWidth();
            bmp = BitmapUtils.resize(bmp, bmp.getWidth() * ratio, bmp.getHeight() * ratio);
        }
        if (bmp.getHeight() > hostActivity.getScreenHeight()) {
            // E.g. a 1000 x 2400 bitmap on a 1080 x 1920 screen skips the width step and scales by
            // 1920 / 2400 = 0.8 to 800 x 1920.
            float ratio = ((float) hostActivity.getScreenHeight()) / bmp.getHeight();
            bmp = BitmapUtils.resize(bmp, bmp.getWidth() * ratio, bmp.getHeight() * ratio);
        }

        profileImage.setImageBitmap(bmp);
        profileImage.invalidate();
        imageUri = uri;

        // Reports the photo change as setting_img_regist.
        logger.logWarning(tag, "setting_img_regist", null);
    }

    String valueR = "", valueS = "", valueT = "";


    /**
     * A key of maintenance is only logged; any other bitmap is resized by scaleFactor and handed
     * to the main looper, since views may only be touched on the main thread, and skipped if
     * profileImage isn't set.
     */
    @Override
    public void onImageLoaded(Bitmap bmp, String key) {
        if (key.equals("maintenance")) {
            logger.logWarning(tag, "maintenance", null);
            return;
        }

        // Resized even at scaleFactor 1.0, unlike scaleBitmap.
        bmp = BitmapUtils.resize(bmp, bmp.getWidth() * hostActivity.scaleFactor, bmp.getHeight() * hostActivity.scaleFactor);
        final Bitmap scaled = bmp;
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (profileImage != null) {
                    profileImage.setImageBitmap(scaled);
                }
            }
        });
    }

    /**
     * Favorite list changes are only logged as FAVORITE_CHANGE, passing along the list's extras.
     */
    @Override
    public void onFavoriteChanged(Bundle extras) {
        logger.logWarning(tag, "FAVORITE_CHANGE", extras);
    }


    /**
     * Shows a newly chosen birthday like a stored one: bold black, disabled, arrow hidden, in the
     * 530-unit row. Here the size is 30 dip and the right margin 75 units, where the build path
     * uses 35 dip and 45 units. buildLayout must have run; memberInfo is not written here.
     */
    public void setBirthday(String nds) {
        birthdayText.setText(nds);
        birthdayText.setTextColor(Color.BLACK);
        birthdayText.setTypeface(null, Typeface.BOLD);
        birthdayText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 30);
        birthdayText.setEnabled(false);
        arrowIcon.setVisibility(View.INVISIBLE);
        float scale = displayMetrics.density * hostActivity.scaleFactor;
        BitmapUtils.setDisplayHeight(getActivity(), 320);

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) (400 * scale), (int) (90 * scale));
        params.gravity = Gravity.TOP;
        params.gravity = Gravity.RIGHT;
        params.topMargin = (int) ((float) 530 * scale);
        params.rightMargin = (int) ((float) 75 * scale);
        birthdayText.setLayoutParams(params);
    }

    //onCreate()メソッド
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // tag names this fragment in every logger call.
        tag = "SettingFragment";
        // The fragment is attached by onCreate, so getActivity is available and the host,
        // resources and metrics are captured once here.
        hostActivity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        displayMetrics = getActivity().getResources().getDisplayMetrics();

        // Flags are read once per fragment; changing appSettings later doesn't alter a screen that
        // is already built.
        showAttributes = hostActivity.appSettings.isUsersPropertyOn();
        showFavorites = hostActivity.appSettings.isFavoriteShop();
        hasOption1 = hostActivity.appSettings.isIntroduction();
        hasOption2 = AppConfig.getInstance().isRule();
        hasOption3 = AppConfig.getInstance().isPrivacy();
        useMultiFavorites = hostActivity.appSettings.isFavoriteShopCategory();

        // The progress indicator stays up until run's posted task has finished buildLayout.
        hostActivity.setProgressVisible(true);
    }


    boolean birthdayUnset;

    //onCreateView()メソッド
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The fragment keeps its root across view recreation: a repeat call detaches the old root
        // from its former parent, since a view can have only one parent, and returns it without
        // rebuilding, so buildLayout runs once per root.
        if (rootView != null) {
            // すでに onCreateView() が呼び出されている場合は、既存のビューを親から外して返す。
            ViewGroup parent = (ViewGroup) rootView.getParent();
            if (parent != null)
                parent.removeView(rootView);

            return rootView;
        }

        // The view is inflated and the build thread started whenever no root exists yet, with or
        // without saved state.
        if (rootView == null) {

            // Inflated with no parent, so the layout root's own params aren't resolved against a
            // container.
            rootView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_setting, null);

            rootView.setBackgroundColor(Color.parseColor("#f3f0ea"));

            networkLoader = new ImageLoader(getActivity());
            networkLoader.setCallback(this);
            // The background thread only waits; all view work is posted back to the main thread by
            // run.
            Thread t = new Thread(this);
            t.start();

        }
        return rootView;
    }


    //onDestroy()メソッド
    @Override
    public void onDestroy() {
        // Dropping the root makes a later onCreateView inflate and build afresh, and makes a
        // still-pending build task return early.
        if (rootView != null) {
            rootView.removeAllViews();
            rootView = null;
        }

        super.onDestroy();
    }

    // onResume()メソッド
    @Override
    public void onResume() {
        super.onResume();

        // Each return to the screen resets the host chrome: pending call cleared, drawer slot 10,
        // header modes 0 and 2, footer tab 4.
        if (hostActivity != null) {
            hostActivity.clearCallPending();
            hostActivity.currentDrawerSlot = 10;

            if (hostActivity.headerBar != null) {
                hostActivity.headerBar.setLeftMode(0);
                hostActivity.headerBar.setLeftClickListener(0);

                hostActivity.headerBar.setRightMode(2);
                hostActivity.headerBar.setRightClickListener(2);
            }
            if (hostActivity.footerBar != null) {
                hostActivity.footerBar.selectTab(4);
                // The main area is made visible only when a footer bar exists.
                hostActivity.setMainVisible(true);
            }
        }
    }


    // run()メソッド
    @Override
    public void run() {

        // 少し待ってからメインスレッドでレイアウトを生成
        try {
            // Waits 400 ms on the background thread before posting the build.
            Thread.sleep(400);

            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The fragment may be destroyed or detached during the wait; then nothing is
                    // built.
                    if (rootView == null || getActivity() == null) {
                        return;
                    }
                    buildLayout();
                    // Hides the progress shown in onCreate and reports the screen under the
                    // ga_setting string.
                    hostActivity.setProgressVisible(false);
                    String title = getActivity().getString(R.string.ga_setting);
                    hostActivity.trackScreen(title);
                }
            });
        } catch (Exception e) {
            // An interrupted sleep is printed here and the layout is never posted.
            e.printStackTrace();
        }
    }


    /**
     * A one-cell table row showing the name of one shop category, found by index in
     * hostActivity.shopCategory.getShops(), with a thin divider line under it.
     */
    private class FavoriteRow extends TableRow {

        Bitmap img;

        public FavoriteRow(Context context) {
            super(context);

        }

        /**
         * idx must be valid for getShops(); buildLayout passes the matched index j. The row adds
         * its own frame and returns itself for the table.
         */
        private TableRow buildFavoriteRow(final int idx) {


            float scale = displayMetrics.density * hostActivity.scaleFactor;

            FrameLayout frame = new FrameLayout(getActivity());
            Bitmap bmpBG = BitmapFactory.decodeResource(resources, R.drawable.stting_cell_bg_center);
            if (hostActivity.scaleFactor != 1.0f) {
                bmpBG = BitmapUtils.resize(bmpBG,
                        bmpBG.getWidth() * hostActivity.scaleFactor,
                        bmpBG.getHeight() * hostActivity.scaleFactor);
            }
            // Row height comes from the scaled cell background bitmap, which is only measured, not
            // drawn.
            int height = bmpBG.getHeight();
            TextView text = new TextView(getActivity());

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams((int) hostActivity.getScreenWidth(), height);
            text.setEllipsize(TextUtils.TruncateAt.END);
            text.setLayoutParams(params);
            text.setSingleLine();
            text.setBackgroundColor(Color.parseColor("#FFFFFF"));
            text.setGravity(Gravity.CENTER_VERTICAL);
            float left = (float) 10 * scale;
            // Left padding is 4.5% of screen width, e.g. 48 px on a 1080-px screen; top and bottom
            // padding are 10 units each.
            int paddingLeft = (int) ((double) hostActivity.getScreenWidth() * 0.045);
            int paddingRight = (int) ((float) 15 * scale);
            text.setPadding(paddingLeft, (int) left, paddingRight, (int) left);
            text.setTextColor(Color.rgb(187, 187, 187));
            int fontSize = (int) (14 * hostActivity.scaleFactor);
            text.setTextSize(fontSize);
            ArrayList<ShopCategory> shopArray = hostActivity.shopCategory.getShops();
            text.setText(shopArray.get(idx).getShopName());


            frame.addView(text);

            img = BitmapFactory.decodeResource(resources, R.drawable.common_line);
            // When scaling, the divider bitmap is stretched to full screen width; FIT_XY then
            // fills the 2-unit-tall view in any case.
            if (hostActivity.scaleFactor != 1.0f) {
                img = BitmapUtils.resize(img,
                        hostActivity.getScreenWidth(),
                        img.getHeight() * hostActivity.scaleFactor);
            }

            ImageView phs = new ImageView(getActivity());
            phs.setImageBitmap(img);
            phs.setScaleType(ImageView.ScaleType.FIT_XY);
            params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, (int) (scale * 2));
            params.gravity = Gravity.TOP | Gravity.LEFT;
            // The divider is drawn just under the text by a top margin equal to the text height.
            params.topMargin = height;
            phs.setLayoutParams(params);
            frame.addView(phs);
            addView(frame);

            return this;
        }


    }


    /**
     * A table row with an icon and label for one menu entry, chosen by type; tapping it logs the
     * matching move_ event.
     */
    private class MenuRow extends TableRow {

        public MenuRow(Context context) {
            super(context);

        }

        /**
         * Types 0 to 6 pick the icon, label and cell background: 0 uses the top cell, 3 the bottom
         * cell and the rest the center cell. Labels for 0 to 3 are literal strings; 4 to 6 come
         * from resources.
         */
        private TableRow buildMenuRow(final int type) {

            float scale = displayMetrics.density * hostActivity.scaleFactor;

            int iconId = 0;
            String label = "";
            switch (type) {
                case 0:
                    iconId = R.drawable.setting_icon_faq;
                    label = "よくあるご質問";
                    setBackgroundResource(R.drawable.stting_cell_bg_top);
                    break;
                case 1:
                    iconId = R.drawable.setting_icon_howto;
                    label = "アプリの使い方";
                    setBackgroundResource(R.drawable.stting_cell_bg_center);
                    break;
                case 2:
                    iconId = R.drawable.setting_icon_guide;
                    label = "アプリガイド";
                    setBackgroundResource(R.drawable.stting_cell_bg_center);
                    break;
                case 3:
                    iconId = R.drawable.setting_icon_license;
                    label = "License";
                    setBackgroundResource(R.drawable.stting_cell_bg_bottom);
                    break;
                case 4:
                    iconId = R.drawable.setting_icon_rules;
                    label = resources.getString(R.string.setting_rule);
                    setBackgroundResource(R.drawable.stting_cell_bg_center);
                    break;
                case 5:
                    iconId = R.drawable.setting_icon_privacy;
                    label = resources.getString(R.string.setting_privacy);
                    setBackgroundResource(R.drawable.stting_cell_bg_center);
                    break;
                case 6:
                    iconId = R.drawable.setting_icon_contact;
                    label = resources.getString(R.string.setting_contact);
                    setBackgroundResource(R.drawable.stting_cell_bg_center);
                    break;
            }
            // Icon padding scales by scaleFactor alone and is raw pixels.
            int padding = (int) (15 * hostActivity.scaleFactor);


            ImageView imageView = new ImageView(getActivity());
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            Bitmap bmp = BitmapFactory.decodeResource(resources, iconId);
            if (hostActivity.scaleFactor != 1.0f) {
                bmp = BitmapUtils.resize(bmp,
                        bmp.getWidth() * hostActivity.scaleFactor,
                        bmp.getHeight() * hostActivity.scaleFactor);
            }
            imageView.setImageBitmap(bmp);
            imageView.setPadding(padding, padding, padding, padding);

            TextView textView = new TextView(getActivity());
            int fontSize = (int) (15 * hostActivity.scaleFactor);
            textView.setTextSize(fontSize);
            textView.setTypeface(null, Typeface.BOLD);
            textView.setGravity(Gravity.CENTER_VERTICAL);
            textView.setTextColor(Color.parseColor("#5b5b5a"));
            textView.setMaxLines(1);
            textView.setText(label);

            TableRow.LayoutParams params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER_VERTICAL;
            addView(imageView, params);

            params = new TableRow.LayoutParams(TableRow.LayoutParams.WRAP_CONTENT, TableRow.LayoutParams.MATCH_PARENT);
            // The label starts 30 units after the icon.
            int leftMargin = (int) (30 * scale);
            params.leftMargin = leftMargin;
            addView(textView, params);

            setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Type 3, and any number not listed, logs move_license.
                    if (type == 0) {
                        logger.logTagged(tag, "move_faq", null);
                    } else if (type == 1) {
                        logger.logTagged(tag, "move_howto", null);
                    } else if (type == 2) {
                        logger.logTagged(tag, "move_guide", null);
                    } else if (type == 4) {
                        logger.logTagged(tag, "move_rule", null);
                    } else if (type == 5) {
                        logger.logTagged(tag, "move_privacy", null);
                    } else if (type == 6) {
                        logger.logTagged(tag, "move_contact", null);
                    } else {
                        logger.logTagged(tag, "move_license", null);
                    }
                }
            });

            return this;
        }


    }


    /**
     * A row on the favorite_table_bg background with a bold label and either a right arrow or a
     * push-message switch, built by bindItem.
     */
    public class SettingItemView extends FrameLayout {

        /**
         * Private, yet reached from createNotificationSection because an enclosing class may use
         * its inner class's private members; it is null until bindItem runs.
         */
        private TextView itemLabel;
        private SeekBar switchBar;

        private Drawable onDrawable;
        private Drawable offDrawable;


        public SettingItemView(Context context) {
            super(context);
        }

        /**
         * numItem 0 adds the arrow and any other value adds the switch. Each call adds a new label
         * and control, so it is called once per view.
         */
        public void bindItem(final String label, int numItem) {


            float scale = displayMetrics.density * hostActivity.scaleFactor;

            setBackgroundResource(R.drawable.favorite_table_bg);

            itemLabel = new TextView(getContext());
            itemLabel.setTypeface(null, Typeface.BOLD);
            itemLabel.setTextColor(Color.rgb(239, 59, 50));
            itemLabel.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            itemLabel.setTextSize(14 * hostActivity.scaleFactor);
            itemLabel.setText(label);

            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            // The label inset is 3.9% of screen width, the same as the attribute labels.
            params.leftMargin = (int) ((double) hostActivity.getScreenWidth() * 0.039);
            itemLabel.setLayoutParams(params);
            addView(itemLabel);

            if (numItem == 0) { //矢印表示ケース
                Bitmap bmp = BitmapFactory.decodeResource(getResources(), R.drawable.info_icon_arrow);

                ImageView imageView = new ImageView(getActivity());
                imageView.setImageBitmap(bmp);

                TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, displayMetrics);
                params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                // The arrow is centered vertically 25 units from the right edge.
                params.rightMargin = (int) (25 * scale);
                imageView.setLayoutParams(params);
                addView(imageView);
            } else { //switchBarが必要なケース
                Bitmap bmpBG = BitmapFactory.decodeResource(getResources(), R.drawable.setting_switch_bg);
                if (hostActivity.scaleFactor != 1.0f) {
                    bmpBG = BitmapUtils.resize(bmpBG,
                            bmpBG.getWidth() * hostActivity.scaleFactor,
                            bmpBG.getHeight() * hostActivity.scaleFactor);
                }
                onDrawable = new BitmapDrawable(getResources(), bmpBG);
                // A SeekBar serves as a two-state switch: its progress is only ever left at 0
                // (off) or getMax() (on), with no progress drawable and the track image as
                // background.
                switchBar = new SeekBar(getActivity());

                // The thumb is a square of 11.5% of screen width, e.g. 124 px on a 1080-px screen.
                double thumbS = (int) ((double) hostActivity.getScreenWidth() * 0.115);
                Bitmap thumb = BitmapFactory.decodeResource(getResources(), R.drawable.setting_switch_thumb);
                thumb = BitmapUtils.resize(thumb, thumbS, thumbS);
                Drawable thumbDrawable = new BitmapDrawable(getResources(), thumb);
                switchBar.setThumb(thumbDrawable);

                switchBar.setBackground(onDrawable);
                switchBar.setProgressDrawable(null);
                switchBar.setPadding(5, 2, 5, 6);
                switchBar.setThumbOffset(10);

                Bitmap offBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.setting_switch_bg_off);
                // The off background is built from the decoded bitmap without resizing, while the
                // on background uses the scaled one.
                offDrawable = new BitmapDrawable(getResources(), offBitmap);

                //OFF 状態の初期表示
                if (!hostActivity.memberInfo.isPushMessageOn()) {
                    // The starting position and background follow memberInfo.isPushMessageOn.
                    switchBar.setProgress(0);
                    switchBar.setBackground(offDrawable);
                } else { //ON 状態の初期表示
                    switchBar.setProgress(switchBar.getMax());
                    switchBar.setBackground(onDrawable);
                }

                switchBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    // Dragging only moves the thumb; nothing is saved until release.
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    // On release the thumb snaps to the nearer end: with the default max of 100,
                    // 49 turns the switch off and 50 turns it on. The choice is written to
                    // memberInfo and logged as PUBLISH_UPDATE with NEWS_PUBLISH 0 or 1.
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        Bundle extras = new Bundle();

                        if (((double) switchBar.getProgress() < ((double) switchBar.getMax() / 2))) { //OFF スライド後イベント処理
                            hostActivity.memberInfo.setPushMessageOn(false);
                            switchBar.setProgress(0);
                            extras.putInt("NEWS_PUBLISH", 0);
                            switchBar.setBackground(offDrawable);
                        } else { //ON スライド後イベント処理
                            hostActivity.memberInfo.setPushMessageOn(true);
                            switchBar.setProgress(switchBar.getMax());
                            extras.putInt("NEWS_PUBLISH", 1);
                            switchBar.setBackground(onDrawable);
                        }
                        logger.logWarning(tag, "PUBLISH_UPDATE", extras);
                    }
                });
                // The switch is sized to the scaled track bitmap, right-aligned and vertically
                // centered, with a 25-unit right margin and a 450-unit left margin.
                int left = (int) ((float) 450 * scale);
                int right = (int) ((float) 25 * scale);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(bmpBG.getWidth(), bmpBG.getHeight());
                layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
                layoutParams.leftMargin = left;
                layoutParams.rightMargin = right;

                switchBar.setLayoutParams(layoutParams);

                addView(switchBar);
            }
        }
    }


}
