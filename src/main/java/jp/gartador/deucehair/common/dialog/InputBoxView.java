/*
 * Builds one form row 50 dp high, with a bold title on the left. On the right is an editable
 * field, a read-only text box, or a text box with an arrow icon for dates. addEntry must run
 * first, because the other methods use the box it creates. addSpinnerEntry attaches a hidden
 * DialogSpinner whose dialog opens when the text box is tapped, and the chosen item is written
 * back into that box. setTextFilter limits what the editable field accepts, and setDisplayedDate
 * fills a date box when the member has a stored birthday.
 */
package jp.gartador.deucehair.common.dialog;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.common.method.BitmapUtils;

public class InputBoxView extends FrameLayout {
    RootActivityImpl activity;
    DisplayMetrics displayMetrics;
    String model;
    /**
     * Set only by a tap on the text box and cleared by the next selection, so selections not
     * started by a tap never overwrite the text.
     */
    private boolean pendingOpen = false;
    private boolean initialized = false;

    //テキストとエディットボックス用
    private TextView textBox;
    private EditText editBox;
    private ImageView arrowIcon;
    private DialogSpinner spinner;
    /**
     * The birthday to send; it stays null unless setDisplayedDate finds a stored birthday.
     */
    private String sendDate;

    /**
     * Only BOX_FILTER_TYPE_TRANSFER changes anything in setTextFilter; the other two leave the
     * field as it is.
     */
    public enum FilterType {
        BOX_FILTER_TYPE_NONE,//フィルタ無し
        BOX_FILTER_TYPE_TRANSFER,
        BOX_FILTER_TYPE_NUMBER
    }

    public enum BoxType {
        REGISTRATIONBOX_TEXTBOX, //テキストボックス
        REGISTRATIONBOX_EDITBOX, //エディットボックス
        REGISTRATIONBOX_DATEBOX  //日にちボックス
    }

    public InputBoxView(Context context) {
        super(context);
        // The context must be a RootActivityImpl; any other context makes this cast throw.
        activity = (RootActivityImpl) context;
        model = android.os.Build.MODEL;
    }
    /**
     * Needs a date entry added first, since it uses textBox and arrowIcon. With a stored birthday,
     * it shows str, hides the arrow and keeps the birthday for sending. In every case the text box
     * ends up disabled.
     */
    public void setDisplayedDate(String str){
        if(!RootActivityImpl.memberInfo.getBirthday().equals("")) {
            textBox.setText(str);
            arrowIcon.setVisibility(INVISIBLE);
            sendDate = RootActivityImpl.memberInfo.getBirthday();
        }
        textBox.setEnabled(false);
    }
    public void addEntry(String title, String hint) {
        addEntry(title, hint, BoxType.REGISTRATIONBOX_EDITBOX);
    }
    /**
     * Each call adds views to this same frame and resets its layout params. A second call
     * therefore stacks more views and replaces the editBox or textBox reference.
     */
    public void addEntry(String title, String hint,BoxType boxType) {
        setBackgroundResource(R.drawable.favorite_table_bg);
        Context context = getContext();

        float fontSize = 3.5f;
        displayMetrics = context.getResources().getDisplayMetrics();
        fontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,fontSize, displayMetrics);

        //-----------------------------------------------
        // タイトル項目
        //-----------------------------------------------
        TextView text = new TextView(context);
        text.setTextColor(Color.rgb( 187, 187, 187) );
        text.setTypeface(null, Typeface.BOLD);
        // The title size is 14 times the activity scale factor, in sp.
        text.setTextSize(activity.scaleFactor * 14);
        text.setGravity(Gravity.CENTER_VERTICAL);
        text.setText(title);

        int startpadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10,displayMetrics);
        // The title takes a third of screen width and the box two thirds, anchored to opposite
        // sides: 356 and 720 pixels on a 1080-pixel screen.
        LayoutParams textlp = new LayoutParams((int) (activity.getScreenWidth()*0.33), LayoutParams.MATCH_PARENT);
        textlp.gravity = Gravity.CENTER_VERTICAL | Gravity.LEFT;
        textlp.leftMargin = startpadding;
        text.setLayoutParams(textlp);
        addView(text);

        //-----------------------------------------------
        // エディットボックス
        //-----------------------------------------------
        fontSize = 3.5f;
        // 3.5 sp converted to pixels, for example 7 pixels at a scaled density of 2.
        fontSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP,fontSize, displayMetrics);
        // Only the edit type creates editBox; the others leave it null, which callers of
        // getEditBox must allow for.
        if(boxType == BoxType.REGISTRATIONBOX_EDITBOX) {
            int endpadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, displayMetrics);
            editBox = new EditText(getContext());
            editBox.setBackground(null);
            editBox.setTypeface(null, Typeface.BOLD);
            editBox.setInputType(InputType.TYPE_CLASS_TEXT);
            // applyDimension already gives pixels, so setTextSize reads them as pixels.
            editBox.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
            editBox.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            editBox.setHint(hint);
            editBox.setEllipsize(TextUtils.TruncateAt.END);
            editBox.setSingleLine();
            editBox.setHintTextColor(Color.rgb(210, 210, 210));
            editBox.setTextColor(Color.rgb(48, 45, 34));
            editBox.setEnabled(true);
            editBox.setMaxLines(1);
            // The top padding is 10 raw pixels, while the right padding is 10 dp.
            editBox.setPadding(0, 10, endpadding, 0);
            LayoutParams boxlp = new LayoutParams((int) (activity.getScreenWidth() * 0.667), LayoutParams.WRAP_CONTENT);
            boxlp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            editBox.setLayoutParams(boxlp);
            addView(editBox);
        }
        else{
            //テキストボックス
            textBox = new TextView(getContext());
            textBox.setBackground(null);
            textBox.setTextSize(activity.scaleFactor * 14);
            textBox.setTypeface(null, Typeface.BOLD);
            textBox.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
            textBox.setHint(hint);
            textBox.setEllipsize(TextUtils.TruncateAt.END);
            textBox.setSingleLine();
            textBox.setHintTextColor(Color.rgb(210, 210, 210));
            textBox.setTextColor(Color.rgb(48, 45, 34));
            textBox.setEnabled(true);
            textBox.setMaxLines(1);

            int endmargin = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,10,displayMetrics);
            LayoutParams boxlp = new LayoutParams((int) (activity.getScreenWidth()*0.667), LayoutParams.MATCH_PARENT);
            boxlp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
            boxlp.rightMargin = endmargin;
            textBox.setLayoutParams(boxlp);
            addView(textBox);

            if(boxType == BoxType.REGISTRATIONBOX_DATEBOX){
                Bitmap setting_icon_arrow = BitmapFactory.decodeResource(getResources(), R.drawable.setting_icon_arrow);
                // At scale 1 the rescale is skipped.
                if(activity.scaleFactor != 1) {
                    setting_icon_arrow = BitmapUtils.scale(setting_icon_arrow, setting_icon_arrow.getWidth() * activity.scaleFactor, setting_icon_arrow.getHeight() * activity.scaleFactor);
                }
                arrowIcon = new ImageView(getContext());
                arrowIcon.setImageBitmap(setting_icon_arrow);
                LayoutParams arrowlp = new LayoutParams(setting_icon_arrow.getWidth(), setting_icon_arrow.getHeight());
                arrowlp.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
                // The arrow sits 40 scaled pixels from the right edge, inside the text box's area,
                // since both are right-aligned in the frame.
                arrowlp.rightMargin = (int) (40 * activity.scaleFactor);
                arrowIcon.setLayoutParams(arrowlp);
                addView(arrowIcon);
            }
        }
        // The row is 50 dp high, for example 150 pixels at density 3.
        int h =  (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,50,displayMetrics);
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, h);
        setLayoutParams(lp);
    }
    /**
     * Requires a text or date entry first: textBox gets the click listener and receives the chosen
     * item.
     */
    public void addSpinnerEntry(String title, ArrayList<String> items) {
        spinner = BitmapUtils.createSpinner(getContext(), items);
        spinner.set_title(title);
        AdapterView.OnItemSelectedListener listener = new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id){
                // コンテンツ切り替え処理
                // 　引数positionで選択位置を取得できる
                if(!pendingOpen) return;
                pendingOpen = false;
                String str = items.get(position);
                textBox.setText(str);
            }

            public void onNothingSelected(AdapterView<?> parent) {
                // Do nothing
            }
        };
        //スピナーが選択されたときのイベント
        spinner.setOnItemSelectedListener( listener );
        // Registered on both paths so that picking the current position still arrives through
        // DialogSpinner's setSelection. pendingOpen lets only the first callback after a tap write
        // the text.
        spinner.setOnItemSelectedEvenIfUnchangedListener(listener);

        textBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pendingOpen = true;
                spinner.performClick();
            }
        });
        // The spinner stays invisible; only its dialog is ever seen.
        spinner.setVisibility(INVISIBLE);
        addView(spinner);
    }
    public EditText getEditBox(){
        return editBox;
    }
    public String getSendDate(){return sendDate;}
    public TextView getTextBox() {return textBox;}
    /**
     * Does nothing without an editable entry. The transfer type caps input at 6 characters and
     * rejects inserted text that is not all ASCII letters and digits. Typing "a1" keeps both
     * characters; pasting "ab-1" inserts nothing.
     */
    public void setTextFilter(FilterType type){
        if(editBox == null)
            return;
        if(type == FilterType.BOX_FILTER_TYPE_TRANSFER){
            InputFilter filter = new InputFilter() {
                @Override
                public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                    // A deletion passes an empty source, which fails the pattern. The empty result
                    // still replaces the range, so the deletion goes through.
                    if(source.toString().matches("^[0-9a-zA-Z]+$")){
                        return source;
                    }
                    return "";
                }
            };
            // The length filter runs first, so the pattern check sees text already cut to fit.
            InputFilter[] filters = new InputFilter[] {
                    new InputFilter.LengthFilter(6)
                    ,filter
            };
            editBox.setFilters(filters);
        }
    }
}
