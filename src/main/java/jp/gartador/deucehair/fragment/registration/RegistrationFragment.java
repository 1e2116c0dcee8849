/*
 * Builds a member registration screen in up to two steps: a user step with name and birthday and,
 * when user properties are switched on in the app settings, an attribute step with card number,
 * gender, age, two configurable properties and favorite shops. onCreateView inflates the layout
 * only once. It starts a thread whose run() just posts loadLayout() back to the main looper, so
 * the views are built on the UI thread after the empty layout has been returned. The attribute
 * step is built lazily when the user step's button is tapped, and it slides in over the user step.
 * Both step buttons share registClickListener, which validates input according to the settings
 * flags and logs the registration event once. favoriteIds is shared state: it is reloaded from
 * ServerClock on each resume, edited by the favorite list callback, checked by hasFavorites() and
 * drained one id at a time by nextFavoriteId().
 */
package jp.gartador.deucehair.fragment.registration;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.prefs.ServerClock;
import jp.gartador.deucehair.common.base.LoggingFragment;
import jp.gartador.deucehair.common.widget.EditTextWatcher;
import jp.gartador.deucehair.common.dialog.FavoriteListView;
import jp.gartador.deucehair.common.dialog.InputBoxView;
import jp.gartador.deucehair.common.method.BitmapUtils;
import jp.gartador.deucehair.data.AppConfig;
import jp.gartador.deucehair.data.ShopCategory;
import jp.gartador.deucehair.fragment.DatePickerFragment;

//会員登録
public class RegistrationFragment extends LoggingFragment implements Runnable {
    /**
     * Root view, cached across view recreation so the built form and its entered values survive;
     * onCreateView detaches and returns it instead of inflating again.
     */
    RelativeLayout contentView;
    RootActivityImpl activity;
    /**
     * userView holds the first step and attrView the second; the slide animation swaps their
     * visibility, and buildAttrSection re-reads attrView from contentView.
     */
    LinearLayout userView, attrView;
    DisplayMetrics metrics;
    Resources resources;
    private final int SBS_TAR_WIDTH_240 = -1;
    private final int SBS_TAR_HEIGHT_240 = -1;

    /**
     * Built by buildUserSection; validateUserInput and buildRegistParams read it, so it stays null
     * until the layout has run on the main thread.
     */
    InputBoxView nameBox;//会員登録情報
    public InputBoxView birthBox;
    /**
     * Each of these is null until buildAttrSection runs, and cardNumberBox stays null unless the
     * activity has a member card; validation and parameter building check for null before use.
     */
    InputBoxView cardNumberBox, genderBox, ageBox, propertyBox1, propertyBox2;//詳細情報
    TableLayout favoriteTable;

    /**
     * Set by the first click that passes validation, so the registration event is logged at most
     * once per fragment instance.
     */
    boolean submitting = false;
    /**
     * Both flags are copied from the app settings in onCreate: the first enables field checks on
     * submit, the second adds the attribute step and switches the first button from submit to
     * slide.
     */
    boolean requiresValidation = false, hasAttributeStep = false;
    /**
     * When true and validation is on, submitting also needs at least one id in favoriteIds.
     */
    boolean requiresFavorite = false;
    /**
     * attrRegistButton also acts as the marker that the attribute step is already built;
     * buildAttrSection returns early once it is set.
     */
    ImageButton registButton = null, attrRegistButton = null;
    /**
     * Written both by the grid setup in buildAttrSection and by every FavoriteRow.createRow call,
     * which overwrites it with the cell bitmap height; the last writer wins.
     */
    int favoriteImageHeight = 0;

    /**
     * Shop ids the member chose as favorites, in the order they were loaded or added; never null
     * in this class, because loadFavorites replaces it with a new list rather than null.
     */
    ArrayList<Integer> favoriteIds = new ArrayList<Integer>();
    /**
     * Selects the favorite UI in the attribute step: true builds a static table from stored ids,
     * false builds a FavoriteListView whose toggles feed favoriteChangeListener.
     */
    boolean useFavoriteGrid = false;
    /**
     * Stays non-null once the first slide starts, so the next button's slide handler runs only
     * once.
     */
    Animation slideAnimation = null;

    /**
     * Reports that this registration screen can be shown without a logged-in member.
     */
    public boolean isLoginRequired() {
        return false;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "RegistrationFragment";//ログタグ
        // activity, metrics and resources are cached here and used by every builder method and by
        // FavoriteRow, so they must be set before any view is built.
        activity = (RootActivityImpl) getActivity();
        metrics = getActivity().getResources().getDisplayMetrics();
        resources = getActivity().getResources();

        // These settings are read once per fragment instance; a change in appSettings after
        // onCreate does not affect this screen.
        requiresValidation = activity.appSettings.isUsersPropertyRequire();
        hasAttributeStep = activity.appSettings.isUsersPropertyOn();
        requiresFavorite = activity.appSettings.isFavoriteShop();
        useFavoriteGrid = activity.appSettings.isFavoriteShopCategory();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nothing to attach to, so no view is built and no loading
        // thread is started.
        if (container == null) {
            return null;
        }


        //再構築時はすでに存在するviewを返す
        if (contentView != null) {
            // A view can have only one parent, so the cached root is removed from its old parent
            // before it is handed back for reattachment.
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null) {
                parent.removeView(contentView);
            }
            return contentView;
        }


        // The layout is inflated whenever no view exists yet. Its contents are filled in later by
        // run(), not here.
        if (contentView == null) {
            // Inflated with a null root, so no parent layout params are applied here; the
            // container attaches it later.
            contentView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_registration, null);
            contentView.setBackgroundColor(Color.rgb(242, 240, 235));
            userView = (LinearLayout) contentView.findViewById(R.id.registrationUserView);
            attrView = (LinearLayout) contentView.findViewById(R.id.registrationAttrView);

            // The background thread only posts work to the main looper, so loadLayout runs after
            // this method has returned the still-empty layout.
            new Thread(this).start();
        }

        return contentView;
    }


    @Override
    public void onStart() {
        super.onStart();
    }


    /**
     * Set up the initial view for this fragment
     */
    private void loadLayout() {
        // Only the user step is built up front; the attribute step waits for the next button.
        buildUserSection();
    }


    /**
     * Every favorite row gets match-parent width and a fixed height of 50 pixels.
     */
    private TableLayout.LayoutParams createRowParams(int w, int h) {
        TableLayout.LayoutParams lp = new TableLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 50);
        return lp;
    }

    /**
     * Builds a numeric entry box, used for the member card number. Empty boxes show the hint at 14
     * times the scale factor in bold; filled boxes use 32 times the scale factor. For example,
     * with scaleFactor 1.5, an empty box gets size 21 and a prefilled one gets size 48.
     */
    private InputBoxView createInputBox(String name, String hintText, String defaultValue) {
        Context context = getContext();
        InputBoxView box = new InputBoxView(context);
        box.addEntry(name, hintText);
        // Only the digit keyboard is offered, and the 20-character length filter below caps longer
        // pastes.
        box.getEditBox().setInputType(InputType.TYPE_CLASS_NUMBER);
        box.getEditBox().setHintTextColor(Color.rgb(150, 150, 150));
        InputFilter[] filterArray = {new InputFilter.LengthFilter(20)};
        box.getEditBox().setFilters(filterArray);
        box.getEditBox().setTypeface(null, Typeface.BOLD);

        // The initial size has to match the filled or empty state here, because the watcher below
        // only runs when the text changes.
        if (defaultValue != null && defaultValue.length() > 0) {
            box.getEditBox().setText(defaultValue);
            box.getEditBox().setTextSize((int) ((32) * activity.scaleFactor));
        } else {
            box.getEditBox().setTextSize((int) ((14) * activity.scaleFactor));
        }

        // The edit field takes 77% of the screen width and sits at the right of the box; for
        // example, a 1080 px screen gives (int) 831.6 = 831 px.
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (activity.getScreenWidth() * 0.77), ViewGroup.LayoutParams.WRAP_CONTENT);
        layoutParams.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
        box.getEditBox().setLayoutParams(layoutParams);

        // Switches the look on every edit: empty text goes back to the small bold hint style, and
        // any text switches to the large size with the font loaded from assets.
        box.getEditBox().addTextChangedListener(new EditTextWatcher(getActivity(), box.getEditBox()) {//リスナー登録
            @Override
            public void onAfterText(View v, Editable s) {//テキストを変更した後のコールバック
                EditText edit = (EditText) v;
                // The cast relies on the edit box holding its text as a SpannableStringBuilder,
                // which is what an EditText normally returns.
                String value = ((SpannableStringBuilder) edit.getText()).toString();
                if (value == null || value.equals("")) {
                    edit.setTextSize((int) (14 * RegistrationFragment.this.activity.scaleFactor));
                    edit.setTypeface(null, Typeface.BOLD);
                } else {
                    edit.setTextSize((int) (32 * RegistrationFragment.this.activity.scaleFactor));
                    // The font is loaded from assets on each non-empty change, not cached.
                    Typeface typeface = Typeface.createFromAsset(RegistrationFragment.this.getActivity().getAssets(), "fonts/OSP-DIN.ttf");
                    edit.setTypeface(typeface);
                }
            }
        });
        return box;
    }

    /**
     * Reads the view's text whatever its CharSequence type (an edit box holds a
     * SpannableStringBuilder, a text box a String). The only thing checked is that it is non-empty.
     */
    private boolean isFilled(TextView v) {
        String str = v.getText().toString();
        return str != null && !str.equals("");
    }

    /**
     * Adds, in order: the title image, the explanation text, the name label and box, the birthday
     * label and box, and the next or start button. The button's behaviour depends on
     * hasAttributeStep.
     */
    private void buildUserSection() {
        ScrollView scrollView = (ScrollView) contentView.findViewById(R.id.scrollView1);

        LinearLayout containger = (LinearLayout) contentView.findViewById(R.id.registrationUserView);

        // Every image in this class is decoded at resource size and then rescaled by
        // activity.scaleFactor, so at factor 1.0 the decoded bitmap is used as is.
        Bitmap title = BitmapFactory.decodeResource(getResources(), R.drawable.install_attribute_title);

        if (activity.scaleFactor != 1.0f) {//画像調整
            title = BitmapUtils.scaleBitmap(title, title.getWidth() * activity.scaleFactor,
                    title.getHeight() * activity.scaleFactor);
        }

        ImageView iv = new ImageView(getActivity());
        iv.setImageBitmap(title);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        iv.setLayoutParams(layoutParams);
        containger.addView(iv);

        // With COMPLEX_UNIT_PX, applyDimension returns the value unchanged, so these are 0.02 em
        // of letter spacing and a 1.1 line-spacing multiplier.
        float letterSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 0.02f, metrics);
        float lineSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 1.1f, metrics);


        String labelText = getResources().getString(R.string.registration_register_explain);
        TextView label = new TextView(getContext());
        label.setTypeface(null, Typeface.BOLD);
        // setLetterSpacing exists only from API 21, so older devices skip the letter spacing and
        // keep the line spacing.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            label.setLetterSpacing(letterSpacing);
        }
        label.setLineSpacing(0, lineSpacing);
        label.setTextColor(Color.rgb(95, 95, 95));
        label.setTextSize(12);
        label.setText(labelText);

        // Converts dp to pixels through the display density; for example, at density 2.0, 15 dp
        // gives a 30 px top margin and 10 dp gives 20 px side margins.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, metrics);
        int margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
        int padding_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = padding;
        params.leftMargin = margin;
        params.rightMargin = padding_margin;

        label.setLayoutParams(params);
        containger.addView(label);

        labelText = getResources().getString(R.string.registration_name_tag);
        label = new TextView(getContext());
        label.setTypeface(null, Typeface.BOLD);
        label.setTextColor(Color.rgb(63, 63, 63));
        label.setTextSize(14);
        label.setText(labelText);

        padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
        int bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);

        params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = padding;
        params.leftMargin = margin;
        params.bottomMargin = bottomMargin;

        label.setLayoutParams(params);
        containger.addView(label);

        labelText = getResources().getString(R.string.registration_name_placeholder);
        nameBox = new InputBoxView(getActivity());
        nameBox.addEntry(labelText, "");

        // The name box keeps the default entry type, unlike the card box, which goes through
        // createInputBox.
        nameBox.getEditBox().setTextSize(30 * activity.scaleFactor);


        containger.addView(nameBox);

        labelText = getResources().getString(R.string.registration_birth_tag);
        label = new TextView(getContext());
        label.setTypeface(null, Typeface.BOLD);
        label.setTextColor(Color.rgb(63, 63, 63));
        label.setTextSize(14);
        label.setText(labelText);

        padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, metrics);
        bottomMargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, metrics);

        params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = padding;
        params.leftMargin = margin;
        params.bottomMargin = bottomMargin;

        label.setLayoutParams(params);
        containger.addView(label);

        labelText = getResources().getString(R.string.registration_birth_placeholder);
        // A date-type entry shows its value in the text box, not the edit box, which is why the
        // size is set on getTextBox().
        birthBox = new InputBoxView(getActivity());
        birthBox.addEntry(labelText, "", InputBoxView.BoxType.REGISTRATIONBOX_DATEBOX);

        birthBox.getTextBox().setTextSize(30 * activity.scaleFactor);

        // A stored birthday is shown read-only; only an empty one makes the box open the date
        // picker.
        String sendDate = activity.memberInfo.getBirthday();
        // Calling equals on the result assumes memberInfo returns an empty string, not null, when
        // no birthday is stored.
        if (sendDate.equals("")) {
            birthBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    DatePickerFragment newFragment = DatePickerFragment.newInstance();
                    newFragment.show(transaction, "Tag");
                }
            });
        } else {
            // No click listener is set on this branch, so an existing birthday cannot be changed
            // from this screen.
            birthBox.setDisplayedDate(sendDate);
        }
        containger.addView(birthBox);


        //次へボタン
        registButton = new ImageButton(getActivity());
        registButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        Bitmap bg;
        // With user properties on, the button shows the next image and only slides to the
        // attribute step; otherwise it shows the start image and submits directly.
        if (activity.appSettings.isUsersPropertyOn()) {
            bg = BitmapFactory.decodeResource(getResources(), R.drawable.member_btn_next);
        } else {
            bg = BitmapFactory.decodeResource(getResources(), R.drawable.member_btn_start);
            // The tag names the button that triggers registration; the attribute step's start
            // button gets the tag AttrRegist.
            registButton.setTag("UserRegist");
        }

        if (activity.scaleFactor != 1.0f) {//画像調整
            bg = BitmapUtils.scaleBitmap(bg, bg.getWidth() * activity.scaleFactor,
                    bg.getHeight() * activity.scaleFactor);
        }
        registButton.setImageBitmap(bg);
        registButton.setBackground(null);

        padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, metrics);
        margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, metrics);

        params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.LEFT;
        params.topMargin = padding;
        params.leftMargin = 0;
        params.bottomMargin = margin;

        registButton.setLayoutParams(params);
        containger.addView(registButton);

        // The direct path submits through the same listener as the attribute step's button, and
        // that listener skips attribute checks because hasAttributeStep is false.
        if (!hasAttributeStep) {
            registButton.setOnClickListener(registClickListener);
        } else {
            registButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Blocks repeat taps once the slide has started; the attribute step is built
                    // and animated only once.
                    if (slideAnimation != null)
                        return;

                    // attrView is hidden while it is built and during the slide, and becomes
                    // visible only when the animation ends.
                    attrView.setVisibility(View.INVISIBLE);
                    // Must run before the animation starts, so attrView already holds all its
                    // children when it slides in.
                    buildAttrSection();
                    slideAnimation = AnimationUtils.loadAnimation(getActivity(),
                            R.anim.fragment_slide_left_enter);
                    slideAnimation.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationStart(Animation animation) {
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        // The user step is hidden only after the slide completes, so both steps
                        // are on screen while the animation runs.
                        public void onAnimationEnd(Animation animation) {
                            attrView.setVisibility(View.VISIBLE);
                            userView.setVisibility(View.INVISIBLE);
                        }
                    });
                    attrView.startAnimation(slideAnimation);
                }
            });
        }
    }

    /**
     * Builds the attribute step into attrView: the title, an optional card block, an explanation,
     * gender and age pickers, two configurable property pickers, an optional favorites block and
     * the final start button.
     */
    private void buildAttrSection() {
        // attrRegistButton is set only at the end of a full build, so a second call after that
        // adds no duplicate views.
        if (attrRegistButton != null) return;

        ScrollView scrollView = (ScrollView) contentView.findViewById(R.id.scrollView1);

        // The view is looked up again from contentView, so the method does not depend on the field
        // set in onCreateView.
        attrView = (LinearLayout) contentView.findViewById(R.id.registrationAttrView);
        attrView.setBackgroundColor(Color.rgb(242, 240, 235));


        Bitmap title = BitmapFactory.decodeResource(getResources(), R.drawable.install_attribute_title);

        if (activity.scaleFactor != 1.0f) {//画像調整
            title = BitmapUtils.scaleBitmap(title, title.getWidth() * activity.scaleFactor,
                    title.getHeight() * activity.scaleFactor);
        }

        Context context = getActivity();
        ImageView iv = new ImageView(context);
        iv.setImageBitmap(title);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        iv.setLayoutParams(layoutParams);
        attrView.addView(iv);


        String labelText;
        TextView label;
        int padding;
        int margin;
        int padding_margin;
        LinearLayout.LayoutParams params;
        String hintText;

        // The card number block appears only when the activity has a member card, and
        // validateAttrInput and buildRegistParams use the same flag to decide whether
        // cardNumberBox matters.
        if (activity.hasMemberCard == true) {
            labelText = getResources().getString(R.string.registration_card_tag);
            context = getContext();
            label = new TextView(context);
            label.setTypeface(null, Typeface.BOLD);
            label.setTextColor(Color.rgb(63, 63, 63));
            label.setTextSize(14);
            label.setText(labelText);

            padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, metrics);
            margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
            padding_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);

            params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = padding;
            params.leftMargin = margin;
            params.rightMargin = padding_margin;

            label.setLayoutParams(params);
            attrView.addView(label);

            float letterSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 0.02f, metrics);
            float lineSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 1.1f, metrics);

            String explainText = getResources().getString(R.string.registration_card_explain);
            context = getContext();
            label = new TextView(context);
            label.setTypeface(null, Typeface.BOLD);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                label.setLetterSpacing(letterSpacing);
            }

            label.setLineSpacing(0, lineSpacing);

            label.setTextColor(Color.rgb(95, 95, 95));
            label.setTextSize(12);
            label.setText(explainText);

            int explainBottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);

            params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            params.topMargin = padding;
            params.leftMargin = margin;
            params.rightMargin = padding_margin;
            params.bottomMargin = explainBottom;

            label.setLayoutParams(params);
            attrView.addView(label);

            hintText = getContext().getResources().getString(R.string.member_cardnumber_hint);
            // The card tag text is used as the entry name, and any stored card number prefills the
            // box and selects the large text style.
            cardNumberBox = createInputBox(labelText, hintText, activity.memberInfo.getCardNumber());
            attrView.addView(cardNumberBox);
        }


        float letterSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 0.02f, metrics);
        float lineSpacing = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 1.1f, metrics);

        String label_str = getResources().getString(R.string.registration_register_explain);
        context = getContext();
        label = new TextView(context);
        label.setTypeface(null, Typeface.BOLD);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            label.setLetterSpacing(letterSpacing);
        }

        label.setLineSpacing(0, lineSpacing);
        label.setTextColor(Color.rgb(95, 95, 95));
        label.setTextSize(12);
        label.setText(label_str);

        padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, metrics);
        margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
        padding_margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, metrics);
        int padding_bottom = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 15, metrics);

        params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = padding;
        params.leftMargin = margin;
        params.rightMargin = padding_margin;
        params.bottomMargin = padding_bottom;

        label.setLayoutParams(params);
        attrView.addView(label);

        // All four pickers share the same dialog title; each is a text-type box whose value comes
        // from a spinner selection.
        String title_str = getResources().getString(R.string.dialog_attribute_title);
        ArrayList<String> gender_list = activity.appSettings.genders;
        // The configured gender and age lists are copied into new lists before they are given to
        // the spinners.
        ArrayList<String> spinner_gender = new ArrayList<String>(gender_list);//Gender
        hintText = getResources().getString(R.string.registration_gender_tag);
        genderBox = new InputBoxView(getActivity());
        genderBox.addEntry(hintText, "", InputBoxView.BoxType.REGISTRATIONBOX_TEXTBOX);
        genderBox.addSpinnerEntry(title_str, spinner_gender);
        attrView.addView(genderBox);

        ArrayList<String> age_list = activity.appSettings.ages;
        ArrayList<String> spinner_age = new ArrayList<String>(age_list);//Age
        hintText = getResources().getString(R.string.registration_age_tag);
        ageBox = new InputBoxView(getActivity());
        ageBox.addEntry(hintText, "", InputBoxView.BoxType.REGISTRATIONBOX_TEXTBOX);
        ageBox.addSpinnerEntry(title_str, spinner_age);
        attrView.addView(ageBox);

        propertyBox1 = new InputBoxView(getActivity());
        propertyBox1.addEntry(activity.appSettings.getUsersPropertyParam1Name(), "", InputBoxView.BoxType.REGISTRATIONBOX_TEXTBOX);
        // A missing value list becomes an empty spinner list, so the box is still added but offers
        // no choices.
        if (activity.appSettings.getUsersPropertyParam1Values() != null) {
            propertyBox1.addSpinnerEntry(title_str, activity.appSettings.getUsersPropertyParam1Values());
        } else {
            propertyBox1.addSpinnerEntry(title_str, new ArrayList<String>());
        }
        attrView.addView(propertyBox1);

        propertyBox2 = new InputBoxView(getActivity());
        propertyBox2.addEntry(activity.appSettings.getUsersPropertyParam2Name(), "", InputBoxView.BoxType.REGISTRATIONBOX_TEXTBOX);
        if (activity.appSettings.getUsersPropertyParam2Values() != null) {
            propertyBox2.addSpinnerEntry(title_str, activity.appSettings.getUsersPropertyParam2Values());
        } else {
            propertyBox2.addSpinnerEntry(title_str, new ArrayList<String>());
        }
        attrView.addView(propertyBox2);

        // This block is driven by appSettings.isFavoriteShop() directly, the same setting that
        // filled requiresFavorite in onCreate.
        if (activity.appSettings.isFavoriteShop()) {
            ViewGroup favoriteParent;

            // Grid mode lists only the favorites already stored through ServerClock, in a table;
            // list mode shows a FavoriteListView that reports every toggle to
            // favoriteChangeListener.
            if (useFavoriteGrid) {
                favoriteParent = new LinearLayout(getActivity());
                ((LinearLayout) favoriteParent).setOrientation(LinearLayout.VERTICAL);

                iv = new ImageView(getActivity());
                Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.install_attribute_favtitle);
                if (activity.scaleFactor != 1.0f) {//画像調整
                    bitmap = BitmapUtils.scaleBitmap(bitmap, bitmap.getWidth() * activity.scaleFactor,
                            bitmap.getHeight() * activity.scaleFactor);
                }
                iv.setImageBitmap(bitmap);

                layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.LEFT | Gravity.TOP;

                // A 40 dp top margin separates the favorites title from the property pickers; for
                // example, it is 80 px at density 2.0.
                int titleTop = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40, metrics);
                layoutParams.topMargin = titleTop;
                layoutParams.leftMargin = margin;

                iv.setLayoutParams(layoutParams);
                ((LinearLayout) favoriteParent).addView(iv);

                iv = new ImageView(getActivity());
                bitmap = BitmapFactory.decodeResource(resources, R.drawable.multi_setting);
                if (activity.scaleFactor != 1.0f) {//画像調整
                    bitmap = BitmapUtils.scaleBitmap(bitmap, bitmap.getWidth() * activity.scaleFactor,
                            bitmap.getHeight() * activity.scaleFactor);
                }
                // The height is taken from the already scaled bitmap and multiplied by scaleFactor
                // once more; any later createRow call overwrites the field.
                favoriteImageHeight = (int) (bitmap.getHeight() * activity.scaleFactor);
                iv.setImageBitmap(bitmap);

                layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);

                // margin is reused here as 2.5% of the screen width, for example 27 px on a 1080
                // px screen; it is set again before the start button uses it.
                margin = (int) (activity.getScreenWidth() * 0.025);
                layoutParams.topMargin = margin;
                iv.setLayoutParams(layoutParams);
                ((LinearLayout) favoriteParent).addView(iv);
                // Tapping the settings image only logs a move_category event with memberToShop set
                // to true; no navigation happens in this class.
                iv.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Bundle args = new Bundle();
                        args.putBoolean("memberToShop", true);
                        activity.logTagged(tag, "move_category", args);
                    }
                });

                //お気に入りテーブル表示
                loadFavorites();
                // Rows follow the order of the shop list, not the order of favoriteIds, and each
                // row gets the shop's index in that list; shops not in favoriteIds get no row.
                ArrayList<ShopCategory> shops = activity.shopCategory.getShops();
                favoriteTable = new TableLayout(getActivity());
                for (int i = 0; i < shops.size(); i++) {
                    // A stored id with no matching shop adds no row.
                    if (favoriteIds != null && favoriteIds.contains(shops.get(i).getShopId())) {
                        FavoriteRow favorite = new FavoriteRow(getActivity());
                        favoriteTable.addView(favorite.createRow(i), createRowParams(-1, -1));
                    }
                }
                FrameLayout.LayoutParams paramas = new FrameLayout.LayoutParams(-1, -2);
                favoriteTable.setLayoutParams(paramas);
                ((LinearLayout) favoriteParent).addView(favoriteTable);
            } else {
                //お気に入りリスト表示
                favoriteParent = new FavoriteListView(getActivity());
                ((FavoriteListView) favoriteParent).populate(activity, true);
                ((FavoriteListView) favoriteParent).setOnFavoriteChangeFrameCallbackListener(favoriteChangeListener);

                // The list is given the full screen width and its own reported content height, so
                // it does not scroll inside the outer scroll view.
                int w = (int) (activity.getScreenWidth());
                int h = ((FavoriteListView) favoriteParent).contentHeight;//高さ合わせ

                layoutParams = new LinearLayout.LayoutParams(w, h);

                // A 30 dp gap separates the list from the property pickers.
                margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, metrics);
                layoutParams.topMargin = margin;

                ((FavoriteListView) favoriteParent).setLayoutParams(layoutParams);
            }
            // Both modes end in a single favoriteParent, so the start button below always follows
            // the favorites block.
            attrView.addView(favoriteParent);
        }

        //登録ボタン
        attrRegistButton = new ImageButton(getActivity());
        // This button ends the two-step flow and uses the same submit listener as the user step's
        // start button.
        attrRegistButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
        attrRegistButton.setTag("AttrRegist");

        // The start image is used here, the same one the user step shows when there is no
        // attribute step.
        Bitmap bg = BitmapFactory.decodeResource(getResources(), R.drawable.member_btn_start);
        if (activity.scaleFactor != 1.0f) {//画像調整
            bg = BitmapUtils.scaleBitmap(bg, bg.getWidth() * activity.scaleFactor,
                    bg.getHeight() * activity.scaleFactor);
        }
        attrRegistButton.setImageBitmap(bg);
        attrRegistButton.setBackground(null);

        padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, metrics);
        margin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 30, metrics);

        params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.gravity = Gravity.BOTTOM | Gravity.LEFT;
        params.topMargin = padding;
        params.leftMargin = 0;
        params.bottomMargin = margin;

        attrRegistButton.setLayoutParams(params);
        // The listener runs the user checks again as well, so a name cleared after the slide still
        // blocks submission.
        attrRegistButton.setOnClickListener(registClickListener);
        attrView.addView(attrRegistButton);
    }

    /**
     * Returns false when the name is empty, or when the birthday box reports an empty send date.
     * Any box that has not been built is skipped.
     */
    private boolean validateUserInput() {

        if (nameBox != null && !isFilled(nameBox.getEditBox())) {
            return false;
        }

        // The birthday check fails only when a send date exists and is empty; a null send date
        // passes.
        if (birthBox != null && birthBox.getSendDate() != null && birthBox.getSendDate().length() <= 0) {
            return false;
        }

        return true;
    }

    /**
     * Checks each attribute field in screen order and stops at the first empty one. The card box
     * is checked only when the activity has a member card, and other boxes that have not been
     * built are skipped.
     */
    private boolean validateAttrInput() {

        // cardNumberBox is built whenever hasMemberCard is true and buildAttrSection has run, and
        // this method is only called when the attribute step exists.
        if (activity.hasMemberCard == true && !isFilled(cardNumberBox.getEditBox())) {
            return false;
        }


        // Picker boxes are read through getTextBox, since their chosen value is shown as text, not
        // typed.
        if (genderBox != null && !isFilled(genderBox.getTextBox())) {
            return false;
        }

        if (ageBox != null && !isFilled(ageBox.getTextBox())) {
            return false;
        }

        if (propertyBox1 != null && !isFilled(propertyBox1.getTextBox())) {
            return false;
        }

        if (propertyBox2 != null && !isFilled(propertyBox2.getTextBox())) {
            return false;
        }

        return true;
    }

    //会員登録完了ボタン
    View.OnClickListener registClickListener = new View.OnClickListener() {
        // The checks run only when validation is required; each failure logs ATTR_ALERT and
        // returns before the button is disabled, so the user can correct the input and tap again.
        @Override
        public void onClick(View v) {
            if (requiresValidation) {
                if (!validateUserInput()) {
                    logEventWith(tag, "ATTR_ALERT", null);
                    return;
                }
                // Attribute fields and favorites are checked only in their configured modes;
                // favorites are checked whenever requiresFavorite is set.
                if (hasAttributeStep && !validateAttrInput()) {
                    logEventWith(tag, "ATTR_ALERT", null);
                    return;
                }
                if (requiresFavorite && !hasFavorites()) {
                    logEventWith(tag, "ATTR_ALERT", null);
                    return;
                }
            }


            ((ImageButton) v).setClickable(false);
            // The clicked button is disabled first; submitting also covers a tap on the other
            // step's button, so member_regist is logged at most once.
            if (submitting) return;
            submitting = true;

            // The event is logged with ATTR_REGIST false on both the one-step and the two-step
            // path.
            Bundle params = new Bundle();
            params.putBoolean("ATTR_REGIST", false);
            logEventWith(tag, "member_regist", params);
        }
    };

    /**
     * True once at least one favorite id is held; for example, it is false after loadFavorites
     * reads an empty stored value.
     */
    private boolean hasFavorites() {
        return favoriteIds != null && favoriteIds.size() != 0;
    }

    /**
     * Rebuilds favoriteIds from the comma-separated shop ids stored in ServerClock; for example,
     * "3,7" gives [3, 7]. A null or empty stored value leaves the list empty.
     */
    private void loadFavorites() {
        // Any ids held before are dropped, including ones added by favoriteChangeListener, so
        // after this call the list always matches the stored value.
        if (favoriteIds != null && favoriteIds.size() > 0) {
            favoriteIds.clear();
            favoriteIds = new ArrayList<Integer>();
        }
        ServerClock serClock = ServerClock.getInstance(activity.getApplicationContext());
        String fav = serClock.getShopId();

        List<String> dataList = new ArrayList<String>();
        if (fav != null && !fav.equals("")) {
            // Each piece must be a plain integer: Integer.parseInt throws NumberFormatException on
            // spaces, empty pieces between commas or other text.
            String data[] = fav.split(",");
            dataList = new ArrayList<String>(Arrays.asList(data));
        }

        if (fav != null && !fav.equals("")) {
            for (int i = 0; i < dataList.size(); i++) {
                favoriteIds.add(Integer.parseInt(dataList.get(i)));
            }
        }
    }

    /**
     * Rebuilds the grid-mode table from favoriteIds; in list mode, or before the attribute step
     * exists, favoriteTable is null and nothing happens.
     */
    private void refreshFavorites() {
        if (favoriteTable == null) return;

        // Each row's children are removed before the rows themselves, leaving the old rows empty.
        for (int i = 0; i < favoriteTable.getChildCount(); i++) {
            View view = favoriteTable.getChildAt(i);
            if (view instanceof TableRow) ((TableRow) view).removeAllViews();
        }
        favoriteTable.removeAllViews();

        // Same filter and order as the first build in buildAttrSection: one row per shop whose id
        // is in favoriteIds, in shop-list order.
        ArrayList<ShopCategory> shops = activity.shopCategory.getShops();
        for (int i = 0; i < shops.size(); i++) {
            if (favoriteIds != null && favoriteIds.contains(shops.get(i).getShopId())) {
                FavoriteRow favorite = new FavoriteRow(getActivity());
                favoriteTable.addView(favorite.createRow(i), createRowParams(-1, 10));
            }
        }
    }

    /**
     * Returns a parameter string in which each non-empty field adds "&key=value", in the order
     * name, birthday, card, gender, age, property1, property2. For example, name "abc" and gender
     * "F" give "&USER_NAME=abc&gender=F", and all fields empty give "".
     */
    public String buildRegistParams() {
        String params = "";

        // Boxes that were never built yield null and are left out; the user step's fields are read
        // the same way even when the attribute step exists.
        String name = nameBox != null ? BitmapUtils.getText(nameBox.getEditBox()) : null;
        if (name != null && !name.equals("")) {
            params += "&USER_NAME=" + name;
        }

        if (birthBox != null) {
            String birth = birthBox.getSendDate();
            if (birth != null && !birth.equals("")) {
                params += "&USER_BIRTHDAY=" + birth;
            }
        }

        // The card number is sent only when the activity has a member card and the box was built.
        if (activity.hasMemberCard == true && cardNumberBox != null) {
            String cardNo = BitmapUtils.getText(cardNumberBox.getEditBox());
            if (cardNo != null && !cardNo.equals("")) {
                // The key depends on whether the configured app id is in activity.specialIds:
                // card_number if it is, membership_number if not.
                if (java.util.Arrays.asList(activity.specialIds).contains(AppConfig.getInstance().getPalletAppId())) {
                    params += "&card_number=" + cardNo;
                } else {
                    params += "&membership_number=" + cardNo;
                }

            }
        }

        // Picker values are sent exactly as shown in the text box.
        String gender = genderBox != null ? BitmapUtils.getText(genderBox.getTextBox()) : null;
        if (gender != null && !gender.equals("")) {
            params += "&gender=" + gender;
        }

        String age = ageBox != null ? BitmapUtils.getText(ageBox.getTextBox()) : null;
        if (age != null && !age.equals("")) {
            params += "&age=" + age;
        }

        String text1 = propertyBox1 != null ? BitmapUtils.getText(propertyBox1.getTextBox()) : null;
        if (text1 != null && !text1.equals("")) {
            params += "&property_param1=" + text1;
        }

        String text2 = propertyBox2 != null ? BitmapUtils.getText(propertyBox2.getTextBox()) : null;
        if (text2 != null && !text2.equals("")) {
            params += "&property_param2=" + text2;
        }

        return params;
    }

    //先頭のお気に入りIDを取り出す（登録済みのIDならnull）
    public String nextFavoriteId() {
        // Always removes the head of the list when there is one, so repeated calls drain
        // favoriteIds. A null return can mean either an empty list or an id that shopData already
        // holds; hasPendingFavorites tells them apart. For example, with favoriteIds [5, 9] and
        // shop ids [9], the calls return "5", then null, and the list is then empty.
        if (favoriteIds.size() != 0) {
            int favoriteId = favoriteIds.get(0);
            favoriteIds.remove(0);
            // If shopData has no ids, every popped id is returned.
            if (RootActivityImpl.shopData.getShopIds() != null && RootActivityImpl.shopData.getShopIds().size() != 0) {
                if (RootActivityImpl.shopData.getShopIds().contains(favoriteId)) {
                    return null;
                }
                return String.valueOf(favoriteId);
            }
            return String.valueOf(favoriteId);
        }
        return null;
    }

    /**
     * Lets a caller keep calling nextFavoriteId until this returns false, since a null from
     * nextFavoriteId does not mean the list is empty.
     */
    public boolean hasPendingFavorites() {
        return favoriteIds.size() > 0;
    }

    //お気に入り
    FavoriteListView.FavoriteChangeListener favoriteChangeListener = new FavoriteListView.FavoriteChangeListener() {
        // Receives toggles from the list-mode FavoriteListView through a Bundle with
        // FAVORITE_REGIST and FAVORITE_ID; turning a shop on adds its id once, turning it off
        // removes it.
        @Override
        public void onFavoriteChanged(Bundle args) {
            // Missing keys read as false and 0, so a Bundle without them is treated as removing id
            // 0.
            boolean status = args.getBoolean("FAVORITE_REGIST");
            int favoriteId = args.getInt("FAVORITE_ID");

            if (status) {
                // A duplicate add is ignored, so each id appears at most once.
                if (favoriteIds.size() > 0 && favoriteIds.contains(favoriteId)) return;
                favoriteIds.add(favoriteId);
            } else {
                if (!favoriteIds.contains(favoriteId)) return;
                // The id is looked up by position and removed by index, because remove() on an int
                // argument removes by position, not by value.
                int i = favoriteIds.indexOf(favoriteId);
                favoriteIds.remove(i);
            }

        }
    };

    /**
     * Resets the shared activity state for this screen on each resume, then reloads the favorites
     * from storage and redraws the grid table if there is one.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (activity != null) {
            // Unlocks screen transitions and clears any pending call left by the previous screen.
            activity.transitionLocked = false;
            activity.clearCallPending();
            activity.currentDrawerSlot = 11;
            if (activity.headerBar != null) {
                activity.headerBar.setLeftMode(3);
                activity.headerBar.setLeftClickListener(3);
                activity.headerBar.setRightMode(4);
                activity.headerBar.setRightClickListener(4);
            }
            // The main area is hidden only when the activity has a footer bar.
            if (activity.footerBar != null) activity.setMainVisible(false);
        }

        // The reload replaces any favorites toggled in list mode that were not stored, and
        // refreshFavorites then redraws the grid from the reloaded list.
        loadFavorites();
        refreshFavorites();
    }

    @Override
    public void onPause() {
        super.onPause();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clears the activity's flag that this registration screen is active.
        activity.registrationActive = false;
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    /**
     * Runs on the thread started in onCreateView. It only posts the layout work to the main
     * looper, because views may only be built and changed on the UI thread.
     */
    @Override
    public void run() {

        try {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    // The progress indicator is hidden only after the user step has been built.
                    loadLayout();
                    activity.setProgressVisible(false);

                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * A table row for one favorite shop, drawn as a white text cell with a divider line just below
     * it; it uses the fragment's metrics, resources and activity.
     */
    public class FavoriteRow extends TableRow {
        Bitmap line;

        /**
         * The row is empty until createRow adds its content.
         */
        public FavoriteRow(Context pContext) {
            super(pContext);

        }

        /**
         * Fills this row for the shop at index i of activity.shopCategory.getShops() and returns
         * the row itself; i must be a valid index into that list.
         */
        public TableRow createRow(final int i) {

            TableRow row = this;
            // Combines screen density and app scale; for example, density 2.0 and scaleFactor 1.0
            // give 2.0, so the text gets 20 px padding at top and bottom and 30 px at the right.
            float scale = metrics.density * activity.scaleFactor;


            FrameLayout frameLayout = new FrameLayout(getActivity());
            Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.stting_cell_bg_center);

            if (activity.scaleFactor != 1.0f) {//画像調整
                bitmap = BitmapUtils.scaleBitmap(bitmap, bitmap.getWidth() * activity.scaleFactor,
                        bitmap.getHeight() * activity.scaleFactor);
            }

            // The cell height is taken from the scaled background bitmap, and it also sets the
            // divider's top offset below.
            favoriteImageHeight = bitmap.getHeight();
            TextView textCtrl = new TextView(getActivity());
            // The text view spans the full screen width, and its height equals the cell bitmap
            // height.
            FrameLayout.LayoutParams paramas = new FrameLayout.LayoutParams((int) activity.getScreenWidth(), favoriteImageHeight);
            textCtrl.setEllipsize(TextUtils.TruncateAt.END);
            textCtrl.setLayoutParams(paramas);
            textCtrl.setSingleLine();
            textCtrl.setBackgroundColor(Color.parseColor("#FFFFFF"));
            textCtrl.setGravity(Gravity.CENTER_VERTICAL);
            // The left padding is 4.5% of the screen width, for example (int) 48.6 = 48 px on a
            // 1080 px screen.
            textCtrl.setPadding((int) (activity.getScreenWidth() * 0.045), (int) (10 * scale), (int) (15 * scale), (int) (10 * scale));
            textCtrl.setTextColor(Color.rgb(187, 187, 187));
            textCtrl.setTextSize((int) ((14) * activity.scaleFactor));
            // The index selects the same shop that the caller matched by id, since both read the
            // same shop list.
            ShopCategory shopCategory = activity.shopCategory.getShops().get(i);
            textCtrl.setText(shopCategory.getShopName());
            frameLayout.addView(textCtrl);

            // The divider bitmap is stretched to the full screen width when the scale factor is
            // not 1.0.
            line = BitmapFactory.decodeResource(resources, R.drawable.common_line);
            if (activity.scaleFactor != 1.0f) {//画像調整
                line = BitmapUtils.scaleBitmap(line, activity.getScreenWidth(),
                        line.getHeight() * activity.scaleFactor);
            }

            ImageView imageView = new ImageView(getActivity());
            imageView.setImageBitmap(line);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);

            // The divider is 2 times scale pixels high, for example 4 px at scale 2.0, and FIT_XY
            // stretches the bitmap to that box.
            paramas = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.FILL_PARENT,
                    (int) (2 * scale));
            paramas.gravity = Gravity.LEFT | Gravity.TOP;
            // The top margin equals the cell height, so the divider starts right below the text.
            paramas.topMargin = favoriteImageHeight;
            imageView.setLayoutParams(paramas);
            frameLayout.addView(imageView);

            addView(frameLayout);
            return row;
        }
    }

}
