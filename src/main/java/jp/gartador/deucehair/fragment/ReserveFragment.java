/*
 * Shows a form for adding or editing one reservation on a single day, built in code over a scroll
 * view inflated from a layout. onCreate reads the day and id from the arguments and looks up any
 * existing reservation. onCreateView then calls buildLayout, which stacks images, a text field,
 * start and end time rows and buttons at offsets scaled by the activity's layout ratio and scale
 * factor. The time pickers write into startDate and endDate, and the submit and delete buttons
 * pass a Bundle of the form's values to the inherited logger. onResume sets up the host activity's
 * header and footer each time the screen is shown.
 */
package jp.gartador.deucehair.fragment;

import android.app.TimePickerDialog;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.common.base.LoggingFragment;
import jp.gartador.deucehair.common.method.BitmapUtils;
import jp.gartador.deucehair.data.ReserveData.Reserve;

public class ReserveFragment extends LoggingFragment {
    /**
     * Host activity. It is set in onCreateView before buildLayout runs, and stays null until then,
     * which is why onResume checks it.
     */
    RootActivityImpl activity;
    Resources resources;
    /**
     * Root view. It is kept between onCreateView calls so the built form can be returned again,
     * and cleared in onDestroy so the next creation rebuilds it.
     */
    RelativeLayout layoutRoot;

    /**
     * Id read from the arguments. The value -1 marks a new reservation, with no lookup, no delete
     * button and a midnight start time.
     */
    int reserveId;
    /**
     * Day string from the arguments. Every parse and format here puts it before a time, so it must
     * match the "yyyy/MM/dd" part of the "yyyy/MM/dd HH:mm:ss" pattern.
     */
    String reserveDate;
    EditText contentEdit;
    TextView startTimeView;
    TextView endTimeView;

    /**
     * Guards the submit button against repeat taps. It is cleared only when the form is rejected,
     * so after one accepted submission later taps do nothing until the fragment is created again.
     */
    boolean submitting = false;
    /**
     * Existing reservation whose id matches reserveId. It stays null for a new reservation or when
     * no stored entry has that id.
     */
    Reserve reserve = null;
    /**
     * Start time chosen for the form. updateStartTime seeds it, the start picker overwrites it,
     * and submit requires it.
     */
    Date startDate = null;
    /**
     * End time. It stays null unless the stored reservation has one or the user picks one, and
     * submit treats it as optional.
     */
    Date endDate = null;

    // Reads the hour typed into the picker's text field, which the listener's value may not reflect yet
    private String readHourText(TimePicker timePicker) {
        try {
            // Looks the hour field up by name on the framework TimePicker. If the method is absent
            // or the view is not an EditText, the caller gets "" and keeps the listener's value.
            Method method = TimePicker.class.getDeclaredMethod("getHourView");
            method.setAccessible(true);
            View view = (View)method.invoke(timePicker);
            return view instanceof EditText ? ((EditText)view).getText().toString() : "";
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return "";
    }

    // Reads the minute typed into the picker's text field, which the listener's value may not reflect yet
    private String readMinuteText(TimePicker timePicker) {
        try {
            // Same lookup as readHourText, for the minute field. An empty result tells the caller
            // to keep the listener's minute.
            Method method = TimePicker.class.getDeclaredMethod("getMinuteView");
            method.setAccessible(true);
            View view = (View)method.invoke(timePicker);
            return view instanceof EditText ? ((EditText)view).getText().toString() : "";
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
        return "";
    }

    private void buildLayout() {
        Bitmap bitmap;
        double d1;
        int offset;
        ScrollView scrollView = (ScrollView)layoutRoot.findViewById(R.id.scrollView1);
        FrameLayout frameLayout = (FrameLayout)scrollView.findViewById(R.id.reserve_frame);

        bitmap = BitmapFactory.decodeResource(resources, R.drawable.reserve_add_event_pic);
        // The image is scaled only when the factor differs from 1. Its width and height are then
        // reused as the view's exact size, so the view matches the scaled bitmap.
        if (activity.scaleFactor != 1.0f) {
            bitmap = BitmapUtils.scale(bitmap, bitmap.getWidth() * activity.scaleFactor, bitmap.getHeight() * activity.scaleFactor);
        }
        offset = (int) (400 * (activity.getLayoutRatio() * activity.scaleFactor));
        ImageView imageView = new ImageView(getActivity());
        imageView.setImageBitmap(bitmap);
        FrameLayout.LayoutParams layout = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
        layout.gravity = Gravity.TOP;
        imageView.setLayoutParams(layout);
        frameLayout.addView(imageView);

        bitmap = BitmapFactory.decodeResource(resources, R.drawable.reserve_event_add);
        if (activity.scaleFactor != 1.0f) {
            bitmap = BitmapUtils.scale(bitmap, bitmap.getWidth() * activity.scaleFactor, bitmap.getHeight() * activity.scaleFactor);
        }
        // Every vertical position below is a design-pixel value multiplied by this ratio. With a
        // ratio of 1.5, rows are (int)(86*1.5)=129 px tall, the text field sits at 684, the start
        // row at 945, its button at 930, the end row at 1072 and the submit button at 1263.
        float ratio = activity.getLayoutRatio() * activity.scaleFactor;
        d1 = ratio;
        offset = (int) (400 * ratio);
        imageView = new ImageView(getActivity());
        imageView.setImageBitmap(bitmap);
        layout = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
        layout.gravity = Gravity.TOP;
        layout.setMargins(0, offset, 0, 0);
        imageView.setLayoutParams(layout);
        frameLayout.addView(imageView);

        contentEdit = new EditText(getActivity());
        if (Build.VERSION.SDK_INT >= 16) {
            contentEdit.setBackground(null);
        } else {
            contentEdit.setBackgroundDrawable(null);
        }
        contentEdit.setInputType(InputType.TYPE_CLASS_TEXT);
        contentEdit.setTextColor(Color.BLACK);
        contentEdit.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        String strHint = resources.getString(R.string.reserve_edit_title);
        contentEdit.setHint(strHint);
        // A stored content of "" or a single space is not copied into the field, so the hint shows
        // instead.
        if (reserve != null && !reserve.getContent().equals("") && !reserve.getContent().equals(" ")) {
            contentEdit.setText(reserve.getContent());
        }
        int rowHeight = (int) (86 * ratio);
        layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, rowHeight);
        layout.gravity = Gravity.TOP;
        layout.setMargins(0, (int) (456 * d1), 0, 0);
        contentEdit.setLayoutParams(layout);
        frameLayout.addView(contentEdit);

        startTimeView = new TextView(getActivity());
        startTimeView.setTextSize(16 * activity.scaleFactor);
        startTimeView.setTextColor(Color.BLACK);
        startTimeView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        // Right margin shared by the two time labels and the submit button, so they line up on the
        // right.
        int rightMargin = (int) (20 * d1);
        layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, rowHeight);
        layout.gravity = Gravity.TOP;
        layout.setMargins(0, (int) (630 * d1), rightMargin, 0);
        startTimeView.setLayoutParams(layout);
        frameLayout.addView(startTimeView);
        // This must run after startTimeView exists, because it sets the label's text as well as
        // startDate.
        updateStartTime();

        // The transparent button is laid over the start time row, 10 design pixels higher, so
        // tapping the row opens the picker.
        Button buttonTime = new Button(getActivity());
        if (Build.VERSION.SDK_INT >= 16) {
            buttonTime.setBackground(null);
        } else {
            buttonTime.setBackgroundDrawable(null);
        }
        buttonTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int hour=0, minute=0;
                // The picker opens on the current startDate, or on 00:00 when none is set. The
                // dialog uses the 24-hour format.
                if (startDate!=null) {
                    hour = startDate.getHours();
                    minute = startDate.getMinutes();
                }
                TimePickerDialog dlg = new TimePickerDialog(getActivity(),
                        new TimePickerDialog.OnTimeSetListener() {
                            @Override
                            public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                                String strHour = readHourText(view);
                                // A non-empty typed hour replaces the listener's hourOfDay, and
                                // the minute is handled the same way below.
                                if (!TextUtils.isEmpty(strHour)) {
                                    hourOfDay = Integer.parseInt(strHour);
                                }
                                String strMinute = readMinuteText(view);
                                if (!TextUtils.isEmpty(strMinute)) {
                                    minute = Integer.parseInt(strMinute);
                                }

                                // Both parts are zero-padded to two digits. For example, hour 9
                                // and minute 5 become "09:05", and the string reserveDate + "
                                // 09:05:00" is then parsed with the full pattern.
                                String time = String.format("%1$02d", hourOfDay)
                                        + ":" + String.format("%1$02d", minute);
                                startDate = BitmapUtils.parseDate(reserveDate + " " + time + ":00",
                                        "yyyy/MM/dd HH:mm:ss");
                                // The label shows the parsed date to the minute, so it stays in
                                // step with startDate.
                                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                                String tt = sdf.format(startDate);
                                startTimeView.setText(tt);
                            }
                        }, hour, minute, true);
                dlg.show();
            }
        });
        layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, rowHeight);
        layout.gravity = Gravity.TOP;
        layout.setMargins(0, (int) (620 * d1), 0, 0);
        buttonTime.setLayoutParams(layout);
        frameLayout.addView(buttonTime);

        endTimeView = new TextView(getActivity());
        endTimeView.setTextSize(16 * activity.scaleFactor);
        endTimeView.setTextColor(Color.BLACK);
        endTimeView.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL);

        layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, rowHeight);
        layout.gravity = Gravity.TOP;
        layout.setMargins(0, (int) (715 * d1), rightMargin, 0);
        endTimeView.setLayoutParams(layout);
        frameLayout.addView(endTimeView);
        // End time is set up the same way as the start row. When there is no stored end time, the
        // label is left empty and endDate stays as it was.
        updateEndTime();

        buttonTime = new Button(getActivity());
        if (Build.VERSION.SDK_INT >= 16) {
            buttonTime.setBackground(null);
        } else {
            buttonTime.setBackgroundDrawable(null);
        }
        buttonTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The end picker opens on endDate, or on 00:00 when no end time exists yet.
                int hour=0, minute=0;
                if (endDate!=null) {
                    hour = endDate.getHours();
                    minute = endDate.getMinutes();
                }
                TimePickerDialog dlg = new TimePickerDialog(getActivity(), new TimePickerDialog.OnTimeSetListener() {
                    @Override
                    public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
                        String strHour = readHourText(view);
                        if (!TextUtils.isEmpty(strHour)) {
                            hourOfDay = Integer.parseInt(strHour);
                        }

                        String strMinute = readMinuteText(view);
                        if (!TextUtils.isEmpty(strMinute)) {
                            minute = Integer.parseInt(strMinute);
                        }

                        // Builds the end time on reserveDate in the same way as the start picker.
                        // Only endDate and its label change.
                        String time = String.format("%1$02d", hourOfDay)
                                + ":" + String.format("%1$02d", minute);
                        endDate = BitmapUtils.parseDate(reserveDate + " " + time + ":00",
                                "yyyy/MM/dd HH:mm:ss");
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
                        String tt = sdf.format(endDate);
                        endTimeView.setText(tt);
                    }
                }, hour, minute, true);
                dlg.show();
            }
        });
        layout = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, rowHeight);
        layout.gravity = Gravity.TOP;
        layout.setMargins(0, (int) (700 * d1), 0, 0);
        buttonTime.setLayoutParams(layout);
        frameLayout.addView(buttonTime);

        bitmap = BitmapFactory.decodeResource(resources, R.drawable.reserve_event_add_cell);
        if (activity.scaleFactor != 1.0f) {
            bitmap = BitmapUtils.scale(bitmap, bitmap.getWidth()*activity.scaleFactor,
                    bitmap.getHeight()*activity.scaleFactor);
        }
        ImageButton imageButton = new ImageButton(getActivity());
        imageButton.setImageBitmap(bitmap);
        if (Build.VERSION.SDK_INT >= 16) {
            imageButton.setBackground(null);
        } else {
            imageButton.setBackgroundDrawable(null);
        }
        imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Submit checks run in order: content, then start time, then the optional end
                // time. Each failed check clears submitting and returns without passing anything
                // on.
                if (!submitting) {
                    submitting = true;
                    Bundle bundle = new Bundle();
                    bundle.putInt("RESERVE_ID", reserveId);

                    // The editable text is cast to SpannableStringBuilder before converting, so
                    // the check below sees the plain string.
                    String content = ((SpannableStringBuilder)contentEdit.getText()).toString();
                    if (!content.isEmpty() && content.length()!=0) {
                        bundle.putString("RESERVE_CONTENT", content);
                    } else {
                        submitting = false;
                        return;
                    }

                    if (startDate!=null) {
                        // The day and the start time go into separate keys, with the start time
                        // reduced to "HH:mm".
                        bundle.putString("RESERVE_DATE", reserveDate);
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                        bundle.putString("RESERVE_START", sdf.format(startDate));
                    } else {
                        submitting = false;
                        return;
                    }

                    // A missing end time is not an error: the RESERVE_END key is simply left out
                    // of the bundle.
                    if (endDate!=null) {
                        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm");
                        bundle.putString("RESERVE_END", sdf.format(endDate));
                    }

                    // The bundle goes to the inherited logger under the "reserve_add" key, with
                    // the fragment's tag.
                    logger.logWarning(tag, "reserve_add", bundle);
                }
            }
        });
        layout = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
        layout.gravity = Gravity.TOP;
        layout.setMargins(0, (int)(842*d1), rightMargin, 0);
        imageButton.setLayoutParams(layout);
        frameLayout.addView(imageButton);

        //delete button
        if (reserveId!=-1 && (reserve==null || !reserve.getContent().equals(" "))) {
            bitmap = BitmapFactory.decodeResource(resources, R.drawable.reserve_event_remove);
            if (activity.scaleFactor != 1.0f) {
                bitmap = BitmapUtils.scale(bitmap, bitmap.getWidth() * activity.scaleFactor,
                        bitmap.getHeight() * activity.scaleFactor);
            }
            imageButton = new ImageButton(getActivity());
            imageButton.setImageBitmap(bitmap);
            if (Build.VERSION.SDK_INT >= 16) {
                imageButton.setBackground(null);
            } else {
                imageButton.setBackgroundDrawable(null);
            }
            imageButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Delete reuses the "reserve_add" key with empty content and start time,
                    // keeping the id and day. It has no submitting guard, so every tap sends
                    // again.
                    Bundle bundle = new Bundle();
                    bundle.putInt("RESERVE_ID", reserveId);
                    bundle.putString("RESERVE_CONTENT", "");
                    bundle.putString("RESERVE_DATE", reserveDate);
                    bundle.putString("RESERVE_START", "");

                    logger.logWarning(tag, "reserve_add", bundle);
                }
            });

            int margin =(int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    2, getActivity().getResources().getDisplayMetrics());
            // This replaces the density-based value computed just above. With a scale factor of
            // 1.5 the margin is 3 px.
            margin = (int) (activity.scaleFactor * 2);
            layout = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
            layout.gravity = Gravity.TOP;
            // The delete button sits directly under the submit button, starting at the submit top
            // of 842 design pixels plus the bitmap height, minus the small margin, so the two
            // images overlap slightly. The bottom margin leaves 50 design pixels of scroll space
            // below it.
            layout.setMargins(0, (int)((842*d1)+bitmap.getHeight()-margin),
                    0, (int)(50*ratio));
            imageButton.setLayoutParams(layout);
            frameLayout.addView(imageButton);
        } else {
            // With no delete button, the submit button's parameters are replaced after it was
            // added. This drops its right margin and adds the 50 design-pixel bottom margin, so
            // the form still ends with space below it.
            layout = new FrameLayout.LayoutParams(bitmap.getWidth(), bitmap.getHeight());
            layout.gravity = Gravity.TOP;
            layout.setMargins(0, (int)(842*d1), 0, (int)(50*ratio));
            imageButton.setLayoutParams(layout);
        }
    }

    private void updateStartTime() {
        // A new or unmatched reservation starts at midnight on reserveDate. For a stored one, the
        // start time is formatted to the minute and parsed back with ":00", so startDate loses any
        // seconds and matches the label.
        if (reserveId==-1 || reserve==null) {
            startDate = BitmapUtils.parseDate(reserveDate + " 00:00:00",
                    "yyyy/MM/dd HH:mm:ss");
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            String tt = sdf.format(startDate);
            startTimeView.setText(tt);
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            String tt = sdf.format(reserve.getStartTime());
            startTimeView.setText(tt);

            startDate = BitmapUtils.parseDate(tt + ":00",
                    "yyyy/MM/dd HH:mm:ss");
        }
    }

    private void updateEndTime() {
        // endDate is only assigned when a stored end time exists. Otherwise the label is cleared
        // and the field is left unchanged.
        if (reserveId==-1 || reserve==null || reserve.getEndTime()==null) {
            endTimeView.setText("");
        } else {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm");
            String tt = sdf.format(reserve.getEndTime());
            endTimeView.setText(tt);

            endDate = BitmapUtils.parseDate(tt + ":00",
                    "yyyy/MM/dd HH:mm:ss");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tag = "ReserveFragment";

        submitting = false;
        // The arguments must hold RESERVE_ID and RESERVE_DATE. A missing id reads as 0, not -1,
        // and so is treated as an existing reservation.
        Bundle bundle = getArguments();
        reserveDate = bundle.getString("RESERVE_DATE");
        reserveId = bundle.getInt("RESERVE_ID");
        if (reserveId!=-1) {
            // Linear search of the shared reservation list. The first entry with a matching id
            // wins, and reserve stays null if none matches.
            for (Reserve rr : RootActivityImpl.reserveData.getReserves()) {
                if (rr.getId()==reserveId) {
                    reserve = rr;
                    break;
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Views are built on a fresh creation or when no layoutRoot is held. When state is restored
        // and a layoutRoot is already held, it is returned.
        if (savedInstanceState == null || layoutRoot == null)
        {
            layoutRoot = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_reserve, null);
            layoutRoot.setBackgroundResource(R.drawable.base_wood_bg);

            // activity and resources must be set before buildLayout, which reads both.
            activity = (RootActivityImpl) getActivity();
            resources = getActivity().getResources();

            buildLayout();
        }

        return layoutRoot;
    }

    @Override
    public void onDestroy() {
        if (layoutRoot != null)
        {
            // Emptying and dropping the root means a later onCreateView on this instance builds a
            // fresh form, not one holding detached views.
            layoutRoot.removeAllViews();
            layoutRoot = null;
        }

        super.onDestroy();
    }

    @Override
    public void onResume() {
        super.onResume();
        // activity is only set by onCreateView, so before the view exists there is nothing to set
        // up. The header modes and listeners, the first footer tab, the hidden main view and the
        // tracked screen name are applied again on every resume.
        if (activity != null)
        {
            activity.clearCallPending();
            if (activity.headerBar != null) {
                activity.headerBar.setLeftMode(2);
                activity.headerBar.setLeftClickListener(2);
                activity.headerBar.setRightMode(4);
                activity.headerBar.setRightClickListener(4);
            }
            if (activity.footerBar != null) {
                activity.footerBar.selectTab(0);
                activity.setMainVisible(false);
            }
            activity.trackScreen(getActivity().getString(R.string.ga_reserve));
        }
    }


}
