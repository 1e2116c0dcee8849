/*
 * Builds a full-screen, untitled custom dialog for choosing a birth date and hands it to
 * DialogFragment through onCreateDialog. onCreate creates the dialog and calls setupDialog.
 * setupDialog sizes the frame and picker from the activity's screen width, starts the picker at
 * today's date, keeps year, month and day in sync through its change listener, and adds OK and NO
 * buttons. OK closes the picker and opens a confirmation AlertDialog. On yes, the date is stored
 * unpadded in memberInfo and logged, then reformatted by formatBirthday and passed to the
 * registration fragment if one exists, otherwise to the setting fragment.
 */
package jp.gartador.deucehair.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.fragment.app.DialogFragment;

import java.util.Calendar;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;

public class DatePickerFragment extends DialogFragment {

    private RootActivityImpl activity;
    public String birthday;
    /**
     * Divisor for the picker's visual scale, set in onCreate from densityDpi for certain widths;
     * any other width leaves it at 1.0.
     */
    float scale = 1.0f;
    Resources resources;

    private Dialog dialog;
    private FrameLayout dialogFrame;
    DatePicker datePicker;

    public String dayText;
    public String monthText;

    // 生年月日
    int year;
    /**
     * Zero-based, as Calendar and DatePicker report it; both the OK handler and formatBirthday add
     * 1 before output.
     */
    int month;
    int day;
    AlertDialog confirmDialog;
    int selectedIndex = 0;

    public static DatePickerFragment newInstance()
    {
        DatePickerFragment datePickerFragment = new DatePickerFragment();
        datePickerFragment.setCancelable(false);   //ダイアログ外をタッチした際にダイアログを閉じない
        return datePickerFragment;  //インスタンスを返す
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.activity = (RootActivityImpl)getActivity();
        this.resources = getActivity().getResources();

        final DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
        final int density = metrics.densityDpi;
        // Widths 720–800 divide densityDpi by 320, width 1080 by 480 and width 1440 by 560. For
        // example, densityDpi 420 on a 1080-wide screen gives 0.875.
        if(activity.getScreenWidth() >= 720 && activity.getScreenWidth() <= 800) {
            this.scale = density / 320f;
        } else if(activity.getScreenWidth() == 1080) {
            this.scale = density / 480f;
        } else if(activity.getScreenWidth() == 1440) {
            this.scale = density / 560f;
        }

        this.dialog = new Dialog(getActivity());
        // The dialog is built here rather than in onCreateDialog. requestFeature has to come
        // before setContentView, or Android throws.
        this.dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        this.dialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        this.dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        this.dialog.setContentView(R.layout.dialog_datepicker);
        this.setupDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Returns the dialog built in onCreate, which the fragment lifecycle runs first.
        return this.dialog;
    }

    /** ダイアログのUI表示を行う */
    private void setupDialog(){
        // フレームの調節
        this.dialogFrame = (FrameLayout)this.dialog.findViewById(R.id.layout_dialog_frame);
        this.datePicker = (DatePicker)this.dialog.findViewById(R.id.date_picker);

        this.dialogFrame.setBackgroundColor(Color.argb(255,0,0,0));
        // Frame sized from the screen width; a 1080-wide screen gives 993x658 px.
        FrameLayout.LayoutParams dialogFrameLP = new FrameLayout.LayoutParams(
                (int)((double)this.activity.getScreenWidth() * 0.92),
                (int)((double)this.activity.getScreenWidth() * 0.61)
        );
        this.dialogFrame.setLayoutParams(dialogFrameLP);

        // パラメータに現在の日時をセット
        Calendar calendar = Calendar.getInstance();
        this.year = calendar.get(Calendar.YEAR);
        this.month = calendar.get(Calendar.MONTH);
        this.day = calendar.get(Calendar.DATE);

        //DatePickerの大きさを調整
        FrameLayout.LayoutParams datePickerLP = new FrameLayout.LayoutParams(
                (int)((double)this.activity.getScreenWidth() * 0.85),
                (int)((double)this.activity.getScreenWidth() * 0.42)
        );
        datePickerLP.gravity = Gravity.CENTER_HORIZONTAL;
        datePickerLP.topMargin = (int)((double)this.activity.getScreenWidth() * 0.01);

        // The listener copies every change into the fields, which are the values the OK handler
        // reads later.
        this.datePicker.init(
                this.year,
                this.month,
                this.day,
                new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
                        DatePickerFragment.this.year = year;
                        DatePickerFragment.this.month = monthOfYear;
                        DatePickerFragment.this.day = dayOfMonth;
                    }
                }
        );

        // 月日フォント文字サイズ変更処理
        ViewGroup datePickerMonthContainer =(ViewGroup) this.datePicker.findViewById(
                Resources.getSystem().getIdentifier("month", "id", "android"));
        // Finds the platform's month, day and year spinner ids inside the picker and takes child 1
        // of each as its text field to enlarge the font. This relies on the picker's internal
        // spinner layout.
        EditText datePickerMonthTextView = (EditText) datePickerMonthContainer.getChildAt(1);
        datePickerMonthTextView.setTextSize(20);
        ViewGroup datePickerDayContainer =(ViewGroup) this.datePicker.findViewById(
                Resources.getSystem().getIdentifier("day", "id", "android"));
        EditText datePickerDayTextView = (EditText) datePickerDayContainer.getChildAt(1);
        datePickerDayTextView.setTextSize(20);
        ViewGroup datePickerYearContainer =(ViewGroup) this.datePicker.findViewById(
                Resources.getSystem().getIdentifier("year", "id", "android"));
        EditText datePickerYearTextView = (EditText) datePickerYearContainer.getChildAt(1);
        datePickerYearTextView.setTextSize(20);

        // Widths 540–1080 scale the picker by 1.2 / scale and width 1440 by 1.4 / scale; other
        // widths keep the default. For example, scale 0.875 gives about 1.37.
        if(this.activity.getScreenWidth() >= 540 && this.activity.getScreenWidth() <= 1080) {
            this.datePicker.setScaleX(1.2f / scale);
            this.datePicker.setScaleY(1.2f / scale);
        } else if (this.activity.getScreenWidth() == 1440) {
            this.datePicker.setScaleX(1.4f / scale);
            this.datePicker.setScaleY(1.4f / scale);
        }

        this.datePicker.setLayoutParams(datePickerLP);

        FrameLayout fLayout = new FrameLayout(this.getActivity());
        fLayout.setBackgroundColor(Color.GRAY);
        FrameLayout.LayoutParams fLayoutLP = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                (int)((double)this.activity.getScreenWidth() * 0.17));
        fLayoutLP.gravity = Gravity.BOTTOM;
        fLayout.setLayoutParams(fLayoutLP);

        // OKボタンを設置
        Button okButton = new Button(this.getActivity());
        okButton.setText(R.string.dialog_button_ok);
        FrameLayout.LayoutParams okButtonLP = new FrameLayout.LayoutParams(
                (int)((double)this.activity.getScreenWidth() * 0.43),
                (int)((double)this.activity.getScreenWidth() * 0.15));
        okButtonLP.gravity = Gravity.CENTER_VERTICAL;
        // OK starts at 0.02 of the width and NO at 0.47, each 0.43 wide; on a 1080-wide screen OK
        // spans 21–485 px and NO spans 507–971 px.
        okButtonLP.leftMargin = (int)((double)this.activity.getScreenWidth() * 0.02);
        okButton.setLayoutParams(okButtonLP);
        fLayout.addView(okButton);
        okButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // Clearing focus commits any value typed into a spinner field, so the change
                // listener updates the fields before they are read.
                datePicker.clearFocus();
                DatePickerFragment.this.dialog.dismiss();
                String title = resources.getString(R.string.dialog_confirm_title);
                String message = resources.getString(R.string.setting_birthday_attention);
                String yes = resources.getString(R.string.dialog_button_yes);
                String no = resources.getString(R.string.dialog_button_no);

                confirmDialog = new AlertDialog.Builder(getContext())
                        .setTitle(title)
                        .setMessage(message)
                        .setPositiveButton(yes, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                // Stored unpadded with a one-based month; for example, month 2 and
                                // day 5 become .../3/5 here and .../03/05 after formatBirthday.
                                birthday = year + "/" + (month + 1) + "/" + day;
                                RootActivityImpl.memberInfo.setBirthday(birthday);
                                //logger
                                Bundle b = new Bundle();
                                b.putString("Birthday", birthday);
                                activity.logWarning("DatePickerDialog", "setting_regist_birth", b);
                                // dateFormat：年/月/日（月と日は１から始まる）
                                birthday = formatBirthday();
                                // The registration fragment takes precedence when present;
                                // otherwise the setting fragment receives the formatted date.
                                if(activity.registrationFragment != null) {
                                    activity.registrationFragment.birthBox.setDisplayedDate(birthday);
                                } else {
                                    activity.settingFragment.setBirthday(birthday);
                                }
                            }
                        })
                        .setNegativeButton(no, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                confirmDialog.dismiss();
                            }
                        })
                        .show();
                // Set after show, so touching outside the confirmation does not close it.
                confirmDialog.setCancelable(false);
            }
        });

        // NOボタンを設置
        Button noButton = new Button(this.getActivity());
        noButton.setText(R.string.dialog_button_no);
        FrameLayout.LayoutParams noButtonLP = new FrameLayout.LayoutParams(
                (int)((double)this.activity.getScreenWidth() * 0.43),
                (int)((double)this.activity.getScreenWidth() * 0.15));
        noButtonLP.gravity = Gravity.CENTER_VERTICAL;
        noButtonLP.leftMargin = (int)((double)this.activity.getScreenWidth() * 0.47);
        noButton.setLayoutParams(noButtonLP);
        fLayout.addView(noButton);
        noButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View view){
                // Closes the picker without touching birthday or memberInfo.
                DatePickerFragment.this.dialog.dismiss();
            }
        });

        this.dialogFrame.addView(fLayout);
    }

    // Birthdayフォーマット変換
    public String formatBirthday() {
        // Pads the day with a leading 0 when it is below 10. The month test uses the zero-based
        // value, so month 8 becomes "09" and month 9 becomes "10".
        if (this.day < 10) {
            this.dayText = "0" +this.day;
        } else {
            this.dayText = String.valueOf(this.day);
        }
        if (this.month < 9) {
            this.monthText = "0" + (this.month +1);
        } else {
            this.monthText = String.valueOf(this.month +1);
        }
        // Overwrites the birthday field as well as returning it, replacing the unpadded value set
        // in the OK handler.
        this.birthday = this.year + "/" + this.monthText + "/" + this.dayText;
        return this.birthday;
    }

}
