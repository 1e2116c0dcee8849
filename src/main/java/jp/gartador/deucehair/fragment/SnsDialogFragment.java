/*
 * Shows a sharing dialog whose views are built in code on top of a frame from an XML layout, with
 * a title for one of three pages, an editable pre-filled message, and cancel and share image
 * buttons. onCreate must run first: it reads the page number from the fragment arguments, creates
 * and styles the Dialog, then calls buildLayout, and onCreateDialog hands that same Dialog back to
 * the framework. updatePage reuses the views made by buildLayout to switch the title and reset the
 * message. Each button calls the registered SnsDialogListener and then dismisses the dialog, and
 * getMessage returns the text currently in the input.
 */
package jp.gartador.deucehair.fragment;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.common.method.BitmapUtils;

public class SnsDialogFragment extends DialogFragment {
    private String tag = "SNSDialogFragment";

    /**
     * Host activity cast in onCreate; it supplies scaleFactor, the layout ratio, appSettings and
     * memberInfo, so no layout code can run before onCreate has set it.
     */
    private RootActivityImpl rootActivity;
    Resources resources;

    // UI
    private Dialog dialog;

    private FrameLayout frame;
    private ImageView backgroundImage;
    private TextView titleText;
    private EditText messageInput;
    TextView introText;
    TextView footerText;

    ScrollView scrollView;

    ImageButton shareButton;
    ImageButton cancelButton;

    /**
     * Page read from the "PAGE_DIALOG" argument; 0, 1 and 2 each pick a title string, and any
     * other value leaves the title with no text.
     */
    private int dialogPage;

    /**
     * Callbacks fired by the share and cancel buttons just before the dialog dismisses itself.
     */
    public interface SnsDialogListener {
        abstract void onShare();
        abstract void onCancel();
    }
    /**
     * Stays null until setListener is called, and both button handlers call it without a check, so
     * it has to be set before either button can be tapped.
     */
    private SnsDialogListener listener = null;

    /**
     * Builds every child view in code inside the frame from the layout. Positions are design
     * pixels times scaleImg, the image scale times the layout ratio (screen width / 640); on a
     * 1080 px screen, the input's top margin of 180 becomes 303.
     */
    public void buildLayout() {
        float scaleImg = rootActivity.scaleFactor * rootActivity.getLayoutRatio();

        frame = (FrameLayout) dialog.findViewById(R.id.sns_dialog_frame);

        // DIALOG BACKGROUND
        Bitmap bgImg = BitmapFactory.decodeResource(resources, R.drawable.introduce_sns_bg);
        // A scale of exactly 1 keeps the decoded bitmap; otherwise it is resized to its width and
        // height times scaleFactor.
        if (rootActivity.scaleFactor != 1f) {
            bgImg = BitmapUtils.resize(bgImg,
                    bgImg.getWidth()*rootActivity.scaleFactor, bgImg.getHeight()*rootActivity.scaleFactor);
        }

        backgroundImage = new ImageView(getActivity());
        backgroundImage.setImageBitmap(bgImg);

        // The background keeps its bitmap's pixel size and is centred in the frame; the input and
        // scroll area widths below are derived from this same bitmap size.
        FrameLayout.LayoutParams bgParams = new FrameLayout.LayoutParams(bgImg.getWidth(), bgImg.getHeight());
        bgParams.gravity = Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL;
        backgroundImage.setLayoutParams(bgParams);
        frame.addView(backgroundImage);

        // TITLE
        titleText = new TextView(getActivity());
        titleText.setTextColor(Color.WHITE);
        // The size is truncated to an int before it is set, so a scale of 1.5 gives 25 rather than
        // 25.5.
        titleText.setTextSize((int) (17 * rootActivity.scaleFactor));
        titleText.setTypeface(null, Typeface.BOLD); // setting as 'Bold'

        switch (dialogPage) {
            case 0:
                titleText.setText(resources.getString(R.string.dialog_introduce_line));
                break;
            case 1:
                titleText.setText(resources.getString(R.string.dialog_introduce_twitter));
                break;
            case 2:
                titleText.setText(resources.getString(R.string.dialog_introduce_facebook));
                break;
        }

        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        titleParams.topMargin = (int) (15.0 * scaleImg);
        titleParams.leftMargin = (int) (30.0 * scaleImg);
        titleText.setLayoutParams(titleParams);
        frame.addView(titleText);

        // INPUT
        messageInput = new EditText(getActivity());
        messageInput.setTextSize((int) (14 * rootActivity.scaleFactor));
        messageInput.setTextColor(Color.BLACK);
        // setBackground only exists from API 16, so older devices take the deprecated
        // setBackgroundDrawable; passing null removes the EditText's default background.
        if (Integer.valueOf(android.os.Build.VERSION.SDK_INT) < 16) {
            messageInput.setBackgroundDrawable(null);
        } else {
            messageInput.setBackground(null);
        }

        String introText01 = resources.getString(R.string.dialog_introduce_top);
        String introText02 = resources.getString(R.string.dialog_introduce_center);
        String introText03 = resources.getString(R.string.dialog_introduce_last);
        // The prefilled message joins app name, top text, introduction URL, centre text, member
        // name and last text in that order; updatePage rebuilds the same string, so both places
        // must change together.
        String inputText = rootActivity.appSettings.getAppName() + introText01 + rootActivity.appSettings.getIntroductionUrl() + introText02 + rootActivity.memberInfo.getName() + introText03;

        messageInput.setText(inputText);

        messageInput.setPadding(5, 5, 5, 5);
        messageInput.setGravity(Gravity.TOP|Gravity.LEFT);

        // The input takes 89% of the scaled background's width and half its height; a 600 x 800
        // background gives a 534 x 400 box.
        FrameLayout.LayoutParams inputParams = new FrameLayout.LayoutParams((int)(bgImg.getWidth() * 0.89), (int)(bgImg.getHeight() * 0.50));
        inputParams.topMargin = (int) (180.0 * scaleImg);
        inputParams.leftMargin = (int) (30.0 * scaleImg);
        messageInput.setLayoutParams(inputParams);
        frame.addView(messageInput);

        // INTRODUCE
        scrollView = new ScrollView(getActivity());

        LinearLayout scroolLayout = new LinearLayout(getActivity());
        scroolLayout.setOrientation(LinearLayout.VERTICAL);

        introText = new TextView(getActivity());
        introText.setTextColor(Color.BLACK);
        introText.setTextSize((int) (15 * rootActivity.scaleFactor));
        introText.setGravity(Gravity.CENTER_HORIZONTAL);
        introText.setEnabled(false);

        // The introduction text is the resource string followed by the member name and a
        // full-width closing parenthesis.
        String introductText = resources.getString(R.string.dialog_introduce_txt) + rootActivity.memberInfo.getName() + "）";

        introText.setText(introductText);

        LinearLayout.LayoutParams textParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        textParams.setMargins((int) (10*rootActivity.scaleFactor), (int) (30*scaleImg), (int) (10*rootActivity.scaleFactor), 0);
        introText.setLayoutParams(textParams);
        scroolLayout.addView(introText);

        footerText = new TextView(getActivity());
        footerText.setTextColor(Color.parseColor("#858585"));
        footerText.setTextSize((int) (10 * rootActivity.scaleFactor));
        footerText.setText(rootActivity.appSettings.getIntroductionUrl());
        footerText.setGravity(Gravity.CENTER_HORIZONTAL);

        LinearLayout.LayoutParams footerParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        footerParams.setMargins((int) (10*rootActivity.scaleFactor), (int) (10*rootActivity.scaleFactor), (int) (10*rootActivity.scaleFactor), 0);
        footerText.setLayoutParams(footerParams);

        scrollView.addView(scroolLayout);

        scrollView.setVerticalScrollBarEnabled(false);
        scrollView.setScrollBarStyle(3);

        // Both width and height come from the background's width, so a 600 px wide background
        // gives a 534 x 141 area regardless of its height.
        FrameLayout.LayoutParams scrollParams = new FrameLayout.LayoutParams((int)(bgImg.getWidth() * 0.89), (int)(bgImg.getWidth() * 0.235));
        scrollParams.topMargin = (int) (396.0 * scaleImg);
        scrollParams.leftMargin = (int) (30.0 * scaleImg);
        scrollView.setLayoutParams(scrollParams);
        // Returning true consumes every touch event, so the user can never scroll or tap inside
        // this area.
        scrollView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
        // The scroll area starts hidden, and updatePage hides it again; nothing in this class
        // makes it visible.
        scrollView.setVisibility(View.INVISIBLE);
        frame.addView(scrollView);

        // CANCEL BUTTON
        Bitmap cancelImg = BitmapFactory.decodeResource(resources, R.drawable.introduce_sns_cancel );
        if( rootActivity.scaleFactor != 1.0f ){
            cancelImg = BitmapUtils.resize( cancelImg, cancelImg.getWidth() * rootActivity.scaleFactor,
                    cancelImg.getHeight() * rootActivity.scaleFactor );
        }
        cancelButton = new ImageButton(getActivity());
        cancelButton.setImageBitmap(cancelImg);
        if( Integer.valueOf( android.os.Build.VERSION.SDK_INT ) < 16 ) {
            cancelButton.setBackgroundDrawable( null );
        } else {
            cancelButton.setBackground( null );
        }
        // The listener is told first and only then is the dialog dismissed.
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onCancel();
                dismiss();
            }
        });

        FrameLayout.LayoutParams cancelParams = new FrameLayout.LayoutParams(cancelImg.getWidth(), cancelImg.getHeight());
        cancelParams.topMargin = (int) (486.0 * scaleImg);
        cancelParams.leftMargin = (int) (30.0 * scaleImg);
        cancelButton.setLayoutParams(cancelParams);
        frame.addView( cancelButton );

        // SHARE BUTTON
        Bitmap shareImg = BitmapFactory.decodeResource(resources, R.drawable.introduce_sns_share );
        if( rootActivity.scaleFactor != 1.0f ){
            shareImg = BitmapUtils.resize( shareImg, shareImg.getWidth() * rootActivity.scaleFactor,
                    shareImg.getHeight() * rootActivity.scaleFactor );
        }
        shareButton = new ImageButton(getActivity());
        shareButton.setImageBitmap(shareImg);
        if( Integer.valueOf( android.os.Build.VERSION.SDK_INT ) < 16 ) {
            shareButton.setBackgroundDrawable( null );
        } else {
            shareButton.setBackground( null );
        }
        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onShare();
                dismiss();
            }
        });

        FrameLayout.LayoutParams shareParams = new FrameLayout.LayoutParams(shareImg.getWidth(), shareImg.getHeight());
        // The share button sits on the same row as cancel, 267 design pixels from the left instead
        // of 30.
        shareParams.topMargin = cancelParams.topMargin;
        shareParams.leftMargin = (int) (267.0 * scaleImg);;
        shareButton.setLayoutParams(shareParams);
        frame.addView( shareButton );
    }

    // DIALOG PAGE UPDATE
    public void updatePage(int page) {
        // Reuses titleText, scrollView, backgroundImage, messageInput and both buttons, so
        // buildLayout must already have run; the page argument only selects the title here and is
        // not stored.
        float scaleImg = rootActivity.scaleFactor * rootActivity.getLayoutRatio();

        switch (page) {
            case 0:
                titleText.setText(resources.getString(R.string.dialog_introduce_line));
                break;
            case 1:
                titleText.setText(resources.getString(R.string.dialog_introduce_twitter));
                break;
            case 2:
                titleText.setText(resources.getString(R.string.dialog_introduce_facebook));
                break;
        }
        titleText.invalidate();
        scrollView.setVisibility(View.INVISIBLE);

        // The background bitmap is decoded and scaled again and swapped into the existing
        // ImageView; its layout params stay as buildLayout set them.
        Bitmap bgImg = BitmapFactory.decodeResource(resources, R.drawable.introduce_sns_bg);
        if (rootActivity.scaleFactor != 1f) {
            bgImg = BitmapUtils.resize(bgImg,
                    bgImg.getWidth()*rootActivity.scaleFactor, bgImg.getHeight()*rootActivity.scaleFactor);
        }
        backgroundImage.setImageBitmap( bgImg );

        String introText01 = resources.getString(R.string.dialog_introduce_top);
        String introText02 = resources.getString(R.string.dialog_introduce_center);
        String introText03 = resources.getString(R.string.dialog_introduce_last);

        String inputText = rootActivity.appSettings.getAppName() + introText01 + rootActivity.appSettings.getIntroductionUrl() + introText02 + rootActivity.memberInfo.getName() + introText03;
        // Resetting the text discards anything the user typed into the input before the page
        // changed.
        messageInput.setText(inputText);

        messageInput.setPadding(5, 5, 5, 5);
        messageInput.setGravity(Gravity.TOP|Gravity.LEFT);

        FrameLayout.LayoutParams inputParams = new FrameLayout.LayoutParams((int)(bgImg.getWidth() * 0.89), (int)(bgImg.getHeight() * 0.50));
        inputParams.topMargin = (int) (180.0 * scaleImg);
        inputParams.leftMargin = (int) (30.0 * scaleImg);
        messageInput.setLayoutParams(inputParams);

        Bitmap cancelImg = BitmapFactory.decodeResource(resources, R.drawable.introduce_sns_cancel );
        if( rootActivity.scaleFactor != 1.0f ){
            cancelImg = BitmapUtils.resize( cancelImg, cancelImg.getWidth() * rootActivity.scaleFactor,
                    cancelImg.getHeight() * rootActivity.scaleFactor );
        }

        FrameLayout.LayoutParams cancelParams = new FrameLayout.LayoutParams(cancelImg.getWidth(), cancelImg.getHeight());
        cancelParams.topMargin = (int) (486.0 * scaleImg);
        cancelParams.leftMargin = (int) (30.0 * scaleImg);
        cancelButton.setLayoutParams(cancelParams);

        FrameLayout.LayoutParams shareParams = new FrameLayout.LayoutParams(cancelImg.getWidth(), cancelImg.getHeight());
        shareParams.topMargin = cancelParams.topMargin;
        shareParams.leftMargin = (int) (267.0 * scaleImg);
        shareButton.setLayoutParams(shareParams);
    }

    /**
     * Must be called before the user can press a button, because the click handlers use the
     * listener directly.
     */
    public void setListener(SnsDialogListener listener) {
        this.listener = listener;
    }

    public String getMessage() {
        // Returns the input's current contents as a plain String, including any edits the user
        // made to the prefilled message.
        return ((SpannableStringBuilder) messageInput.getText()).toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cast throws a ClassCastException unless the host activity is a RootActivityImpl.
        rootActivity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();

        Bundle args = getArguments();
        // getArguments must not be null here; if the key is missing, Bundle.getInt returns 0 and
        // the first page's title is used.
        dialogPage = args.getInt("PAGE_DIALOG");

        dialog = new Dialog(getActivity());
        // The no-title feature has to be requested before setContentView, which Android enforces
        // by throwing if the order is reversed.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // The window is transparent so that only the background image and the views drawn over it
        // are visible.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        dialog.setContentView(R.layout.fragment_sns_dialog);

        // buildLayout runs after setContentView because it looks up sns_dialog_frame inside the
        // dialog's content.
        buildLayout();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Returns the Dialog already built and filled in onCreate instead of creating a new one,
        // so the views from buildLayout are the ones shown.
        return dialog;
    }
}
