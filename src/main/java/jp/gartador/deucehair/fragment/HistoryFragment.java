/*
 * Draws a six-week month calendar from absolutely positioned views inside the scroll view's frame,
 * marks days that have reservations (star) or timeline entries (circle), and shows the next
 * upcoming reservation below the grid. onCreateView inflates the layout and starts run, which
 * waits 400 ms and then calls buildLayout, updateCalendar and markScheduledDays on the main thread
 * in that order, because the last two need the views the first creates. The calendar field holds
 * the shown month and the arrow buttons move it. The selection fields hold the tapped cell and the
 * ids that selectDay finds in the shared static reserveData and timelineData. The reserve button
 * and moveToTimeline turn that selection, or today, into a year/month/day string and pass it with
 * the matching id to logger.logTagged.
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
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import jp.gartador.deucehair.R;
import jp.gartador.deucehair.RootActivityImpl;
import jp.gartador.deucehair.common.base.LoggingFragment;
import jp.gartador.deucehair.common.method.CommonUtil;
import jp.gartador.deucehair.data.ReserveData.Reserve;
import jp.gartador.deucehair.data.TimelineData.TimelineItem;

/**
 * Implements Runnable so that the fragment itself is the body of the build thread started in
 * onCreateView.
 */
public class HistoryFragment
    extends LoggingFragment
    implements Runnable
{

    /**
     * Root view, inflated once and kept across onCreateView calls until onDestroy sets it to null;
     * run checks that null to skip a build that is still pending.
     */
    RelativeLayout contentView;
    RootActivityImpl activity;
    Resources resources;
    ImageView todayMarker;
    ImageView selectedMarker;
    TextView monthTitle;
    ImageView calendarBg;
    /**
     * Month shown. Its day of month is set to 1 by updateCalendar, so later month steps and
     * weekday lookups work from the 1st.
     */
    Calendar calendar = Calendar.getInstance();
    /**
     * The 42 day cells in row-major order, so a cell's index is row * 7 + column, e.g. row 2,
     * column 3 is index 17.
     */
    ArrayList<TextView> dayViews = new ArrayList<>();
    TextView timeText;
    TextView separatorText;
    ImageView reserveLabel;
    /**
     * Selected cell; -1 in both means no selection, and every reader checks for that before
     * indexing dayViews.
     */
    int selectedColumn = -1;
    int selectedRow = -1;
    int lastColumn = -1;
    int lastRow = -1;
    /**
     * Cell holding today's number when the shown month is the current month, else -1; the touch
     * handler uses it to give today back its colour after a deselect.
     */
    int todayRow = -1;
    int todayColumn = -1;
    /**
     * Same product as the local f in buildLayout, computed once in onCreate; the marker code uses
     * it for the grid's top offset.
     */
    float scale;
    TextView dateText;
    String pendingText = "";
    /**
     * Ids found by selectDay for the selected day, or -1 when none matches; they go into the
     * bundles of the reserve button and moveToTimeline.
     */
    int selectedReserveId = -1;
    int selectedTimelineId = -1;

    /**
     * Stores the cell, then finds the date it shows and takes the first reservation and the first
     * timeline entry on that date, in list order. The Calendar field numbers used throughout are
     * the java.util.Calendar constants: 1 YEAR, 2 MONTH (0-based), 5 DAY_OF_MONTH, 7 DAY_OF_WEEK.
     */
    private void selectDay(int column, int row)
    {
        selectedReserveId = -1;
        selectedTimelineId = -1;
        selectedColumn = column;
        selectedRow = row;
        if (dayViews != null && dayViews.size() != 0)
        {
            // The cell shows only a day number. Year and month come from the displayed month,
            // moved to the neighbouring month for a greyed cell in the first or last rows.
            String dayText = (String) dayViews.get(column + row * 7).getText();
            Calendar cellMonth = (Calendar) calendar.clone();
            // Only the year and month of cellMonth are read afterwards, so the day is pinned to 1
            // before the month shift.
            cellMonth.set(5, 1);
            // The first row holds current-month days 1 to 7 at most, and rows 4 and 5 hold
            // current-month days of 23 or more. So a number above 20 in row 0 belongs to the
            // previous month, and one below 15 in row 4 or 5 belongs to the next. For example,
            // March 2024 begins on a Friday, so row 0 shows 25 to 29 (February) and then 1 and 2.
            if (Integer.valueOf(dayText).intValue() > 20 && row == 0)
            {
                cellMonth.add(2, -1);
            }
            else if (Integer.valueOf(dayText).intValue() < 15 && row > 3)
            {
                cellMonth.add(2, 1);
            }
            int year = cellMonth.get(1);
            int month = cellMonth.get(2) + 1;
            if (RootActivityImpl.reserveData.getReserves() != null
                    && !RootActivityImpl.reserveData.getReserves().isEmpty()
                    && RootActivityImpl.reserveData.getReserves().size() != 0)
            {
                for (Reserve item : RootActivityImpl.reserveData.getReserves())
                {
                    // Reservations whose isFlag is true are never matched, here or in
                    // showTodaySchedule and markScheduledDays.
                    if (item.isFlag())
                    {
                        continue;
                    }
                    // The date is formatted as yyyy/MM/dd and split, so each part is compared as a
                    // number: "2024/03/05" gives 2024, 3 and 5.
                    String[] parts = new SimpleDateFormat("yyyy/MM/dd").format(item.getReserveDate()).split("/");
                    if (Integer.valueOf(parts[0]).intValue() != year || Integer.valueOf(parts[1]).intValue() != month
                            || Integer.valueOf(parts[2]) != Integer.valueOf(dayText))
                    {
                        continue;
                    }
                    // The first matching reservation wins; any later one on the same day is
                    // ignored.
                    selectedReserveId = item.getId();
                    break;
                }
            }
            String installText = resources.getString(R.string.timeline_install_txt);
            if (RootActivityImpl.timelineData.getItems() != null
                    && !RootActivityImpl.timelineData.getItems().isEmpty()
                    && RootActivityImpl.timelineData.getItems().size() != 0)
            {
                for (TimelineItem item : RootActivityImpl.timelineData.getItems())
                {
                    // Entries with image id -1 and entries titled with the install text never count as a
                    // day's timeline entry.
                    if (item.getImage1Id() == -1 || item.getContent().equals(installText))
                    {
                        continue;
                    }
                    String[] parts = new SimpleDateFormat("yyyy/MM/dd").format(item.getReserveDate()).split("/");
                    if (Integer.valueOf(parts[0]).intValue() != year || Integer.valueOf(parts[1]).intValue() != month
                            || Integer.valueOf(dayText) != Integer.valueOf(parts[2]))
                    {
                        continue;
                    }
                    // The timeline search is the last step, so returning here only ends the loop
                    // at the first match.
                    selectedTimelineId = item.getId();
                    return;
                }
            }
        }
    }

    /**
     * Adds one marker icon for cell index, a star for a reservation or a circle for a timeline
     * entry. It is tagged "reserve_" or "timeline_" plus the index so that markScheduledDays can
     * find it again instead of adding another. Reservation icons are screen width / 32 square and
     * timeline icons screen width / 45.
     */
    private void addScheduleMarker(int index, boolean isReserve)
    {
        FrameLayout layout = (FrameLayout) ((ScrollView) contentView.findViewById(R.id.scrollView1))
                .findViewById(R.id.history_frame);
        Bitmap bitmap = BitmapFactory.decodeResource(resources,
                isReserve ? R.drawable.calendar_icon_star : R.drawable.calendar_icon_circle);
        // The bitmap is resized only when scaleFactor is not 1; in both cases the layout params
        // below fix the displayed size.
        Bitmap scaledBitmap = activity.scaleFactor != 1.0F
                ? CommonUtil.resizeBitmap(bitmap, (double) (int) (activity.getScreenWidth() / 32.0F),
                (double) (int) (activity.getScreenWidth() / 32.0F)) : bitmap;
        ImageView imageview = new ImageView(getActivity());
        imageview.setImageBitmap(scaledBitmap);
        FrameLayout.LayoutParams layoutparams;
        if (isReserve)
        {
            imageview.setTag("reserve_" + String.valueOf(index));
            layoutparams = new FrameLayout.LayoutParams((int) (activity.getScreenWidth() / 32.0F),
                    (int) (activity.getScreenWidth() / 32.0F));
        }
        else
        {
            imageview.setTag("timeline_" + String.valueOf(index));
            layoutparams = new FrameLayout.LayoutParams((int) (activity.getScreenWidth() / 45.0F),
                    (int) (activity.getScreenWidth() / 45.0F));
        }
        // 48 is Gravity.TOP; with no horizontal gravity the margins place the view from the
        // frame's top-left corner, as for every positioned view in this class.
        layoutparams.gravity = 48;
        double top = scale * 140.0F + index / 7 * (int) (activity.getScreenWidth() / 7.0F);
        double cellHeight = (int) (activity.getScreenWidth() / 7.0F);
        // The icon sits 58% of a cell down the cell. With a 1080 px screen the cell is (int)(1080
        // / 7) = 154, so index 10 (row 1) gets topMargin (int)(scale * 140 + 154 + 89.32).
        layoutparams.topMargin = (int) (top + cellHeight * 0.58);
        int column = index % 7;
        // The extra "+ column" adds one pixel per column, the same as the day cells, so icons stay
        // in line. For index 10 (column 3) on a 1080 px screen, left = 154 * 3 + 3 = 465, and
        // leftMargin = (int)(465 + 61.6) = 526.
        double left = (int) (activity.getScreenWidth() / 7.0F) * column + column;
        double cellWidth = (int) (activity.getScreenWidth() / 7.0F);
        layoutparams.leftMargin = (int) (left + cellWidth * 0.4);
        imageview.setLayoutParams(layoutparams);
        imageview.setVisibility(View.VISIBLE);
        layout.addView(imageview);
    }

    /**
     * Fills the detail area under the calendar. All four views are hidden first, then either the
     * date, time and comment are shown, or only reserveLabel is shown.
     */
    private void showScheduleDetail(String comment, Date start, Date end)
    {
        dateText.setVisibility(View.INVISIBLE);
        timeText.setVisibility(View.INVISIBLE);
        separatorText.setVisibility(View.INVISIBLE);
        reserveLabel.setVisibility(View.INVISIBLE);
        // start is tested first, so the (null, null, null) call from showTodaySchedule takes the
        // else branch without reaching comment.equals. A comment of a single space is treated like
        // no reservation.
        if (start != null && !comment.equals(" "))
        {
            dateText.setVisibility(View.VISIBLE);
            timeText.setVisibility(View.VISIBLE);
            separatorText.setVisibility(View.VISIBLE);
            Calendar startCalendar = Calendar.getInstance();
            startCalendar.setTimeInMillis(start.getTime());
            String weekday = CommonUtil.getWeekdayText(startCalendar.get(7));
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm");
            String startTime = timeFormat.format(start);
            // A missing end time leaves the range open, e.g. "10:00" followed by the separator and
            // nothing after it.
            String endTime = end != null ? timeFormat.format(end) : "";
            String yearText = resources.getString(R.string.date_year);
            String monthText = resources.getString(R.string.date_month);
            String dayText = resources.getString(R.string.date_day);
            String dateString = new SimpleDateFormat("yyyy" + yearText + "MM" + monthText + "dd" + dayText).format(start);
            dateText.setText(dateString + "(" + weekday + ")");
            timeText.setText(startTime + " \uff5e " + endTime);
            // When the comment is empty, separatorText keeps whatever text it had before.
            if (!comment.isEmpty() && !comment.equals(""))
            {
                separatorText.setText(comment);
            }
        }
        else
        {
            reserveLabel.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Creates every view of the page. Views added later draw above earlier ones, so the day
     * numbers, added after both markers, stay readable on top of them. It ends by filling the
     * detail area, which needs dateText, timeText, separatorText and reserveLabel to exist, so
     * showTodaySchedule must stay after their creation.
     */
    private void buildLayout()
    {
        FrameLayout layout = (FrameLayout) ((ScrollView) contentView.findViewById(R.id.scrollView1))
                .findViewById(R.id.history_frame);
        Bitmap bitmap = BitmapFactory.decodeResource(resources, R.drawable.history_calendar_bg);
        // The background is enlarged by scaleFactor, and its bitmap size becomes its view size at
        // the next step.
        if (activity.scaleFactor != 1.0F)
        {
            bitmap = CommonUtil.resizeBitmap(bitmap, bitmap.getWidth() * activity.scaleFactor,
                    bitmap.getHeight() * activity.scaleFactor);
        }
        // f converts design units into pixels. All fixed offsets below (18, 126, 565, 694, ...)
        // are in that design unit, on a design 640 units wide: f is the layout ratio, screen width /
        // 640 (the day grid scales by screen width / 7 too), times the image scale; 1.6875 on a
        // 1080 px screen.
        float f = activity.getLayoutRatio() * activity.scaleFactor;
        Context context = getActivity();
        calendarBg = new ImageView(context);
        calendarBg.setImageBitmap(bitmap);
        int width = bitmap.getWidth();
        int height = bitmap.getHeight();
        FrameLayout.LayoutParams bgParams = new FrameLayout.LayoutParams(width, height);
        calendarBg.setLayoutParams(bgParams);
        layout.addView(calendarBg);
        Context titleContext = getActivity();
        monthTitle = new TextView(titleContext);
        monthTitle.setTextSize(activity.scaleFactor * 20.0F);
        // Gravity 1 is CENTER_HORIZONTAL; in layout params, -1 is MATCH_PARENT and -2 is
        // WRAP_CONTENT.
        monthTitle.setGravity(1);
        monthTitle.setTextColor(Color.rgb(114, 105, 58));
        FrameLayout.LayoutParams titleParams = new FrameLayout.LayoutParams(-1, -2);
        titleParams.gravity = 48;
        titleParams.topMargin = (int) (18.0F * f);
        monthTitle.setLayoutParams(titleParams);
        layout.addView(monthTitle);

        Bitmap leftArrow = BitmapFactory.decodeResource(resources, R.drawable.history_calendar_arrow_left);
        Bitmap leftArrowScaled = activity.scaleFactor != 1.0F
                ? CommonUtil.resizeBitmap(leftArrow, leftArrow.getWidth() * activity.scaleFactor,
                leftArrow.getHeight() * activity.scaleFactor) : leftArrow;
        Context leftContext = getActivity();
        ImageButton leftButton = new ImageButton(leftContext);
        leftButton.setImageBitmap(leftArrowScaled);
        // setBackground exists from API 16, so older versions use setBackgroundDrawable; the same
        // branch is repeated for every button and image below.
        if (Integer.valueOf(Build.VERSION.SDK_INT).intValue() < 16)
        {
            leftButton.setBackgroundDrawable(null);
        }
        else
        {
            leftButton.setBackground(null);
        }
        FrameLayout.LayoutParams leftParams = new FrameLayout.LayoutParams(-2, -2);
        leftParams.gravity = 48;
        // j is the arrows' top margin; it is reused as the reserve button's left margin.
        int j = (int) (10.0F * f);
        leftParams.topMargin = j;
        leftButton.setLayoutParams(leftParams);
        leftButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showPreviousMonth();
            }
        });
        layout.addView(leftButton);

        Bitmap rightArrow = BitmapFactory.decodeResource(resources, R.drawable.history_calendar_arrow_right);
        Bitmap rightArrowScaled = activity.scaleFactor != 1.0F
                ? CommonUtil.resizeBitmap(rightArrow, rightArrow.getWidth() * activity.scaleFactor,
                rightArrow.getHeight() * activity.scaleFactor) : rightArrow;
        Context rightContext = getActivity();
        ImageButton rightButton = new ImageButton(rightContext);
        rightButton.setImageBitmap(rightArrowScaled);
        if (Integer.valueOf(Build.VERSION.SDK_INT).intValue() < 16)
        {
            rightButton.setBackgroundDrawable(null);
        }
        else
        {
            rightButton.setBackground(null);
        }
        FrameLayout.LayoutParams rightParams = new FrameLayout.LayoutParams(-2, -2);
        rightParams.gravity = 48;
        rightParams.topMargin = j;
        // The right arrow sits 565 design units from the left, while the left arrow keeps margin
        // 0.
        rightParams.leftMargin = (int) (565.0F * f);
        rightButton.setLayoutParams(rightParams);
        rightButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                showNextMonth();
            }
        });
        layout.addView(rightButton);

        Bitmap todayBitmap = BitmapFactory.decodeResource(resources, R.drawable.history_calendar_today);
        Bitmap todayScaled = activity.scaleFactor != 1.0F
                ? CommonUtil.resizeBitmap(todayBitmap, todayBitmap.getWidth() * activity.scaleFactor,
                todayBitmap.getHeight() * activity.scaleFactor) : todayBitmap;
        Context todayContext = getActivity();
        todayMarker = new ImageView(todayContext);
        todayMarker.setImageBitmap(todayScaled);
        layout.addView(todayMarker);

        Bitmap selectedBitmap = BitmapFactory.decodeResource(resources, R.drawable.history_calendar_selected);
        Bitmap selectedScaled = activity.scaleFactor != 1.0F
                ? CommonUtil.resizeBitmap(selectedBitmap, selectedBitmap.getWidth() * activity.scaleFactor,
                selectedBitmap.getHeight() * activity.scaleFactor) : selectedBitmap;
        Context selectedContext = getActivity();
        selectedMarker = new ImageView(selectedContext);
        selectedMarker.setImageBitmap(selectedScaled);
        // The selection marker is one cell square. It starts hidden at the grid top and is moved
        // by the touch handler.
        int markerWidth = (int) (activity.getScreenWidth() / 7.0F);
        int markerHeight = (int) (activity.getScreenWidth() / 7.0F);
        FrameLayout.LayoutParams markerParams = new FrameLayout.LayoutParams(markerWidth, markerHeight);
        markerParams.gravity = 48;
        markerParams.topMargin = (int) (126.0F * f);
        selectedMarker.setLayoutParams(markerParams);
        selectedMarker.setVisibility(View.INVISIBLE);
        layout.addView(selectedMarker);

        // Maps a touch on the background to a grid cell, moves the selection marker there,
        // restores the previous cell's colour, and either deselects (same cell tapped again) or
        // selects the new cell. Every path returns false, so the touch is never consumed here.
        calendarBg.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View view, MotionEvent event)
            {
                float f = activity.getLayoutRatio() * activity.scaleFactor;
                // With a 1080 px screen a cell is about 154.3 px wide, so x = 500 gives column 3;
                // y 320 px below the grid top gives row 2.
                int column = (int) (event.getX() / (activity.getScreenWidth() / 7.0F));
                float y = event.getY();
                float gridTop = 125.0F * f;
                int row = (int) ((y - gridTop) / (activity.getScreenWidth() / 7.0F));
                // Touches outside the six calendar rows are ignored
                if (row > 5)
                {
                    return false;
                }
                if (row < 0)
                {
                    return false;
                }
                // The int cast truncates toward zero, so a touch up to one cell above the grid
                // would still give row 0; this check rejects it.
                if (event.getY() - gridTop < 0.0F)
                {
                    return false;
                }
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                        (int) (activity.getScreenWidth() / 7.0F), (int) (activity.getScreenWidth() / 7.0F));
                params.gravity = 48;
                // The marker steps by screen width / 7, the same as the day cells.
                params.topMargin = (int) (126.0F * f + row * (int) (activity.getScreenWidth() / 7.0F));
                // Same x formula as the day cells, including the one pixel per column.
                params.leftMargin = (int) (activity.getScreenWidth() / 7.0F) * column + column;
                selectedMarker.setLayoutParams(params);
                // Restore the colour of the previously selected day
                if (selectedColumn + selectedRow * 7 < 42 && selectedColumn + selectedRow * 7 >= 0)
                {
                    TextView previous = dayViews.get(selectedColumn + selectedRow * 7);
                    String text = previous.getText().toString();
                    if (todayColumn == selectedColumn && todayRow == selectedRow)
                    {
                        previous.setTextColor(-1);
                    }
                    else if (selectedRow >= 4 && Integer.valueOf(text).intValue() <= 14
                            || selectedRow < 2 && Integer.valueOf(text).intValue() > 14)
                    {
                        previous.setTextColor(-3355444);
                    }
                    else
                    {
                        previous.setTextColor(Color.rgb(114, 105, 58));
                    }
                }
                // A second tap on the selected cell clears the selection and both ids; its colour
                // was already restored above.
                if (column == selectedColumn && row == selectedRow)
                {
                    selectedMarker.setVisibility(View.INVISIBLE);
                    selectedColumn = -1;
                    selectedRow = -1;
                    selectedReserveId = -1;
                    selectedTimelineId = -1;
                    return false;
                }
                int index = row * 7 + column;
                // column has no upper bound, so a touch past the seventh column in the last row
                // can give an index beyond 41. These guards keep dayViews.get in range.
                if (index >= dayViews.size())
                {
                    selectedMarker.setVisibility(View.INVISIBLE);
                    return false;
                }
                if (index < 0)
                {
                    selectedMarker.setVisibility(View.INVISIBLE);
                    return false;
                }
                // The selected number is drawn in -1, the same colour as today's number, over the
                // marker.
                dayViews.get(index).setTextColor(-1);
                selectedMarker.setVisibility(View.VISIBLE);
                selectDay(column, row);
                return false;
            }
        });
        // If the layout is built again, the list starts empty, so the 42 new cells keep index =
        // row * 7 + column.
        if (dayViews.size() != 0)
        {
            dayViews.clear();
            dayViews = new ArrayList<>();
        }
        // Six weeks of seven day cells
        for (int index = 0; index < 42; index++)
        {
            Context dayContext = getActivity();
            TextView textview = new TextView(dayContext);
            textview.setTextSize(activity.scaleFactor * 20.0F);
            textview.setGravity(1);
            textview.setTextColor(Color.rgb(114, 104, 58));
            int cellWidth = (int) (activity.getScreenWidth() / 7.0F);
            int cellHeight = (int) (activity.getScreenWidth() / 7.0F);
            FrameLayout.LayoutParams dayParams = new FrameLayout.LayoutParams(cellWidth, cellHeight);
            dayParams.gravity = 48;
            // Numbers start 140 design units down, while the markers use 126, so each number sits
            // 14 units lower inside its marker square.
            dayParams.topMargin = (int) (140.0F * f + index / 7 * (int) (activity.getScreenWidth() / 7.0F));
            int column = index % 7;
            dayParams.leftMargin = (int) (activity.getScreenWidth() / 7.0F) * column + column;
            textview.setLayoutParams(dayParams);
            layout.addView(textview);
            dayViews.add(textview);
        }

        Bitmap reserveBitmap = BitmapFactory.decodeResource(resources, R.drawable.history_reserve_button);
        Bitmap reserveScaled = activity.scaleFactor != 1.0F
                ? CommonUtil.resizeBitmap(reserveBitmap, reserveBitmap.getWidth() * activity.scaleFactor,
                reserveBitmap.getHeight() * activity.scaleFactor) : reserveBitmap;
        Context reserveContext = getActivity();
        ImageButton reserveButton = new ImageButton(reserveContext);
        reserveButton.setImageBitmap(reserveScaled);
        if (Integer.valueOf(Build.VERSION.SDK_INT).intValue() < 16)
        {
            reserveButton.setBackgroundDrawable(null);
        }
        else
        {
            reserveButton.setBackground(null);
        }
        FrameLayout.LayoutParams reserveParams = new FrameLayout.LayoutParams(-2, -2);
        reserveParams.gravity = 48;
        // buttonTop is reused as the timeline button's top, keeping both buttons on one line.
        int buttonTop = reserveParams.topMargin = (int) (694.0F * f);
        reserveParams.leftMargin = j;
        reserveButton.setLayoutParams(reserveParams);
        // Builds the date of the selected cell, or today's date when nothing is selected, and
        // passes it with selectedReserveId under the event "move_reserve". The date is not
        // zero-padded, e.g. "2024/3/5".
        reserveButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                int year;
                int month;
                int day;
                if (selectedColumn != -1 && selectedRow != -1)
                {
                    year = calendar.get(1);
                    month = calendar.get(2) + 1;
                    day = Integer.valueOf((String) dayViews.get(selectedColumn + selectedRow * 7).getText());
                    // Cells in the first and last rows may belong to the neighbouring months
                    if (day > 20 && selectedRow == 0)
                    {
                        // The 0-based month of the shown calendar equals the 1-based previous
                        // month. In January it is 0, so it becomes 12 and the year drops by one: a
                        // "29" in row 0 of January 2025 gives "2024/12/29".
                        month = calendar.get(2);
                        if (month == 0)
                        {
                            month = calendar.get(2) + 12;
                            year = calendar.get(1) - 1;
                        }
                    }
                    else if (day < 15 && selectedRow > 3)
                    {
                        // 0-based month + 2 is the 1-based next month. In December, 11 + 2 = 13,
                        // so it becomes 11 - 10 = 1 and the year goes up by one.
                        month = calendar.get(2) + 2;
                        if (month == 13)
                        {
                            month = calendar.get(2) - 10;
                            year = calendar.get(1) + 1;
                        }
                    }
                }
                else
                {
                    Calendar now = Calendar.getInstance();
                    year = now.get(1);
                    month = now.get(2) + 1;
                    day = now.get(5);
                }
                String date = String.valueOf(year) + "/" + String.valueOf(month) + "/" + String.valueOf(day);
                Bundle bundle = new Bundle();
                bundle.putString("RESERVE_DATE", date);
                // selectedReserveId is -1 when the day has no reservation, or when today was used
                // because nothing is selected.
                bundle.putInt("RESERVE_ID", selectedReserveId);
                logger.logTagged(tag, "move_reserve", bundle);
            }
        });
        layout.addView(reserveButton);

        Bitmap timelineBitmap = BitmapFactory.decodeResource(resources, R.drawable.history_timeline_button);
        Bitmap timelineScaled = activity.scaleFactor != 1.0F
                ? CommonUtil.resizeBitmap(timelineBitmap, timelineBitmap.getWidth() * activity.scaleFactor,
                timelineBitmap.getHeight() * activity.scaleFactor) : timelineBitmap;
        Context timelineContext = getActivity();
        ImageButton timelineButton = new ImageButton(timelineContext);
        timelineButton.setImageBitmap(timelineScaled);
        if (Integer.valueOf(Build.VERSION.SDK_INT).intValue() < 16)
        {
            timelineButton.setBackgroundDrawable(null);
        }
        else
        {
            timelineButton.setBackground(null);
        }
        // Passes no bundle, unlike the reserve button and moveToTimeline.
        timelineButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                logger.logTagged(tag, "move_timeline_detail", null);
            }
        });
        FrameLayout.LayoutParams timelineParams = new FrameLayout.LayoutParams(-2, -2);
        timelineParams.gravity = 48;
        timelineParams.topMargin = buttonTop;
        timelineParams.leftMargin = (int) (305.0F * f);
        timelineButton.setLayoutParams(timelineParams);
        layout.addView(timelineButton);

        Bitmap frameBitmap = BitmapFactory.decodeResource(resources, R.drawable.history_reserve_frame);
        Bitmap frameScaled = activity.scaleFactor != 1.0F
                ? CommonUtil.resizeBitmap(frameBitmap, frameBitmap.getWidth() * activity.scaleFactor,
                frameBitmap.getHeight() * activity.scaleFactor) : frameBitmap;
        Context frameContext = getActivity();
        ImageView frameView = new ImageView(frameContext);
        frameView.setImageBitmap(frameScaled);
        if (Integer.valueOf(Build.VERSION.SDK_INT).intValue() < 16)
        {
            frameView.setBackgroundDrawable(null);
        }
        else
        {
            frameView.setBackground(null);
        }
        FrameLayout.LayoutParams frameParams = new FrameLayout.LayoutParams(-2, -2);
        frameParams.gravity = 48;
        // The frame is drawn behind the date, time, separator and label views added after it,
        // which are placed 845 to 890 design units down.
        frameParams.topMargin = (int) (786.0F * f);
        frameParams.leftMargin = (int) (30.0F * f);
        frameParams.bottomMargin = (int) (150.0F * f);
        frameView.setLayoutParams(frameParams);
        layout.addView(frameView);

        Context dateContext = getActivity();
        dateText = new TextView(dateContext);
        dateText.setTextSize(activity.scaleFactor * 17.0F);
        // Gravity 5 is RIGHT, so the date ends at the right edge of its box. The width is 59% of
        // the screen minus the left margin, so that right edge falls at 59% of the screen width:
        // about 637 px on a 1080 px screen.
        dateText.setGravity(5);
        dateText.setTextColor(Color.rgb(74, 65, 48));
        dateText.setTypeface(Typeface.create(Typeface.SANS_SERIF, 1));
        double screenWidth = activity.getScreenWidth();
        float dateLeft = 58.0F * f;
        double dateLeftMargin = dateLeft;
        FrameLayout.LayoutParams dateParams = new FrameLayout.LayoutParams((int) (screenWidth * 0.59 - dateLeftMargin), -2);
        dateParams.gravity = 48;
        dateParams.topMargin = (int) (845.0F * f);
        dateParams.leftMargin = (int) dateLeft;
        dateText.setLayoutParams(dateParams);
        layout.addView(dateText);

        Context timeContext = getActivity();
        timeText = new TextView(timeContext);
        timeText.setTextSize(activity.scaleFactor * 15.0F);
        timeText.setGravity(3);
        timeText.setTextColor(-16777216);
        // This text is only shown after showScheduleDetail replaces it; otherwise
        // showTodaySchedule hides the view.
        timeText.setText("8:00 \uff5e 12:00");
        FrameLayout.LayoutParams timeParams = new FrameLayout.LayoutParams(-2, -2);
        timeParams.gravity = 48;
        timeParams.topMargin = (int) (850.0F * f);
        timeParams.leftMargin = (int) (390.0F * f);
        timeText.setLayoutParams(timeParams);
        layout.addView(timeText);

        Context separatorContext = getActivity();
        separatorText = new TextView(separatorContext);
        separatorText.setTextSize(activity.scaleFactor * 12.0F);
        separatorText.setGravity(1);
        separatorText.setTextColor(-3355444);
        // Kept as the separator text whenever showScheduleDetail gets an empty comment.
        separatorText.setText("\uff5e");
        // This height is scaled by scaleFactor only, not by the layout ratio as the margins are.
        int separatorHeight = (int) (activity.scaleFactor * 50.0F);
        FrameLayout.LayoutParams separatorParams = new FrameLayout.LayoutParams(-1, separatorHeight);
        separatorParams.gravity = 48;
        separatorParams.topMargin = (int) (890.0F * f);
        separatorText.setLayoutParams(separatorParams);
        layout.addView(separatorText);

        // Shown alone in the detail area when no upcoming reservation is found.
        Bitmap labelBitmap = BitmapFactory.decodeResource(resources, R.drawable.history_reserve_label);
        Bitmap labelScaled = activity.scaleFactor != 1.0F
                ? CommonUtil.resizeBitmap(labelBitmap, labelBitmap.getWidth() * activity.scaleFactor,
                labelBitmap.getHeight() * activity.scaleFactor) : labelBitmap;
        Context labelContext = getActivity();
        reserveLabel = new ImageView(labelContext);
        reserveLabel.setImageBitmap(labelScaled);
        if (Integer.valueOf(Build.VERSION.SDK_INT).intValue() < 16)
        {
            reserveLabel.setBackgroundDrawable(null);
        }
        else
        {
            reserveLabel.setBackground(null);
        }
        FrameLayout.LayoutParams labelParams = new FrameLayout.LayoutParams(-2, -2);
        labelParams.gravity = 48;
        labelParams.topMargin = (int) (860.0F * f);
        labelParams.leftMargin = (int) (f * 275.0F);
        reserveLabel.setLayoutParams(labelParams);
        layout.addView(reserveLabel);
        // Runs last so that all four detail views exist.
        showTodaySchedule();
    }

    /**
     * Writes the 42 numbers for the shown month: trailing days of the previous month in grey, the
     * month's days, then leading days of the next month in grey. It also moves the today marker
     * and re-runs selectDay, so the ids follow the month now shown.
     */
    private void updateCalendar()
    {
        todayRow = -1;
        todayColumn = -1;
        todayMarker.setVisibility(View.INVISIBLE);
        // Day 1 makes DAY_OF_WEEK below the weekday of the 1st (1 is Sunday, 7 Saturday), which
        // puts day 1 in column firstWeekday - 1.
        calendar.set(5, 1);
        // previousMonth is built from the shown month, so its year follows the calendar.
        Calendar previousMonth = (Calendar) calendar.clone();
        previousMonth.set(5, 1);
        // In January this sets month -1, which the lenient Calendar turns into December of the
        // previous year, giving that month's length.
        previousMonth.set(2, calendar.get(2) - 1);
        int previousMax = previousMonth.getActualMaximum(5);
        Calendar now = Calendar.getInstance();
        // today stays -1 unless the shown month is the current one, so the marker branch below can
        // only match in that month.
        int today = calendar.get(1) == now.get(1) && calendar.get(2) == now.get(2) ? now.get(5) : -1;
        String title = String.format("%d\u5e74 %d\u6708", Integer.valueOf(calendar.get(1)),
                Integer.valueOf(calendar.get(2) + 1));
        monthTitle.setText(title);
        int monthMax = calendar.getActualMaximum(5);
        int firstWeekday = calendar.get(7);
        // The cell at index i gets the number i + 2 - firstWeekday. For March 2024 (firstWeekday
        // 6), index 0 gives -4, shown as -4 + 29 = 25 of February, index 4 gives 0, shown as 29,
        // and index 5 gives 1, March 1st.
        int day = -firstWeekday + 1;
        String.format("lastmax %d day %d", Integer.valueOf(previousMax), Integer.valueOf(day));
        int size = dayViews.size();
        int index = 0;
        while (index < size)
        {
            TextView textview = dayViews.get(index);
            int next = day + 1;
            if (day < 0)
            {
                // Trailing days of the previous month
                textview.setText(String.valueOf(next + previousMax));
                textview.setTextColor(-3355444);
            }
            else if (next <= monthMax)
            {
                if (next == today)
                {
                    todayMarker.setVisibility(View.VISIBLE);
                    // cell equals the loop index, since day + firstWeekday - 1 = index + 1 -
                    // firstWeekday + firstWeekday - 1.
                    int cell = day + firstWeekday - 1;
                    int row = cell / 7;
                    int column = cell % 7;
                    todayRow = row;
                    todayColumn = column;
                    float f = activity.getLayoutRatio() * activity.scaleFactor;
                    FrameLayout.LayoutParams layoutparams = new FrameLayout.LayoutParams(
                            (int) (activity.getScreenWidth() / 7.0F), (int) (activity.getScreenWidth() / 7.0F));
                    layoutparams.gravity = 48;
                    layoutparams.topMargin = (int) (126.0F * f + row * (int) (activity.getScreenWidth() / 7.0F));
                    layoutparams.leftMargin = (int) (activity.getScreenWidth() / 7.0F) * column + column;
                    todayMarker.setLayoutParams(layoutparams);
                    textview.setText(String.valueOf(next));
                    textview.setTextColor(-1);
                    // With nothing selected, today becomes the selection without showing the
                    // marker, so the ids for today are ready for the buttons.
                    if (selectedColumn == -1 && selectedRow == -1)
                    {
                        selectDay(column, row);
                    }
                }
                else
                {
                    textview.setText(String.valueOf(next));
                    textview.setTextColor(Color.rgb(114, 105, 58));
                }
            }
            else
            {
                // Leading days of the next month
                textview.setText(String.valueOf(-monthMax + next));
                textview.setTextColor(-3355444);
            }
            index++;
            day = next;
        }
        // Runs after the loop so the ids are looked up again for the kept selection in the month
        // now shown.
        if (selectedColumn != -1 && selectedRow != -1)
        {
            selectDay(selectedColumn, selectedRow);
        }
    }

    private void showPreviousMonth()
    {
        // The day is already 1 from updateCalendar, so stepping the month cannot overflow into
        // another month, e.g. a 31 in February. A lenient month of -1 or 12 rolls the year. The
        // selected cell is kept and re-matched by updateCalendar.
        calendar.set(2, calendar.get(2) - 1);
        updateCalendar();
        markScheduledDays();
    }

    private void showNextMonth()
    {
        calendar.set(2, calendar.get(2) + 1);
        updateCalendar();
        markScheduledDays();
    }

    /**
     * Hides every marker, then shows or creates one for each reservation (by start time) and each
     * timeline entry (by reserve date) in the shown month. Finally it places the two markers side
     * by side on days that have both. Markers are reused by tag, so repeated calls do not stack
     * icons.
     */
    private void markScheduledDays()
    {
        FrameLayout layout = (FrameLayout) ((ScrollView) contentView.findViewById(R.id.scrollView1))
                .findViewById(R.id.history_frame);
        // Markers from the previous month are hidden, and the loops below show again only those
        // that match this month.
        for (int i = 0; i < 42; i++)
        {
            ImageView reserveMarker = (ImageView) layout.findViewWithTag("reserve_" + String.valueOf(i));
            if (reserveMarker != null)
            {
                reserveMarker.setVisibility(View.INVISIBLE);
            }
            ImageView timelineMarker = (ImageView) layout.findViewWithTag("timeline_" + String.valueOf(i));
            if (timelineMarker != null)
            {
                timelineMarker.setVisibility(View.INVISIBLE);
            }
        }

        if (RootActivityImpl.reserveData.getReserves() != null
                && RootActivityImpl.reserveData.getReserves().size() != 0)
        {
            for (Reserve item : RootActivityImpl.reserveData.getReserves())
            {
                // Reservations here are keyed by start date, while selectDay matches on getReserveDate.
                if (item.isFlag() || item.getStartTime() == null || item.getContent().equals(" "))
                {
                    continue;
                }
                String itemMonth = new SimpleDateFormat("yyyy/MM").format(item.getStartTime());
                // The shown month is zero-padded, e.g. "2024/03", to compare as text with the
                // "yyyy/MM" format of the item.
                String shownMonth = String.format("%1$02d", Integer.valueOf(calendar.get(1))) + "/"
                        + String.format("%1$02d", Integer.valueOf(calendar.get(2) + 1));
                String[] parts = new SimpleDateFormat("yyyy/MM/dd").format(item.getStartTime()).split("/");
                if (shownMonth.equals(itemMonth))
                {
                    calendar.set(5, 1);
                    // offset is the column of the 1st, so day d sits at cell d + offset - 1. In
                    // March 2024 (offset 5), day 10 gives cell 14: row 2, column 0.
                    int offset = calendar.get(7) - 1;
                    ImageView marker = (ImageView) layout.findViewWithTag("reserve_"
                            + String.valueOf(Integer.valueOf(parts[2]).intValue() + offset - 1));
                    // An existing marker for the cell is reused, and a new one is created only
                    // when none has that tag yet.
                    if (marker != null)
                    {
                        marker.setVisibility(View.VISIBLE);
                        continue;
                    }
                    addScheduleMarker(offset + Integer.valueOf(parts[2]).intValue() - 1, true);
                }
            }
        }
        if (RootActivityImpl.timelineData.getItems() != null
                && RootActivityImpl.timelineData.getItems().size() != 0)
        {
            String installMessage = resources.getString(R.string.timeline_install_txt);
            for (TimelineItem item : RootActivityImpl.timelineData.getItems())
            {
                if (item.getReserveDate() == null || item.getImage1Id() == -1 || item.getContent().equals(installMessage))
                {
                    continue;
                }
                String itemMonth = new SimpleDateFormat("yyyy/MM").format(item.getReserveDate());
                String shownMonth = String.format("%1$02d", Integer.valueOf(calendar.get(1))) + "/"
                        + String.format("%1$02d", Integer.valueOf(calendar.get(2) + 1));
                String[] parts = new SimpleDateFormat("yyyy/MM/dd").format(item.getReserveDate()).split("/");
                if (shownMonth.equals(itemMonth))
                {
                    calendar.set(5, 1);
                    int offset = calendar.get(7) - 1;
                    ImageView marker = (ImageView) layout.findViewWithTag("timeline_"
                            + String.valueOf(Integer.valueOf(parts[2]).intValue() + offset - 1));
                    if (marker != null)
                    {
                        marker.setVisibility(View.VISIBLE);
                        continue;
                    }
                    addScheduleMarker(offset + Integer.valueOf(parts[2]).intValue() - 1, false);
                }
            }
        }
        // Place both markers side by side when a day has a reservation and a timeline entry
        for (int l = 0; l < 42; l++)
        {
            ImageView reserveMarker = (ImageView) layout.findViewWithTag("reserve_" + String.valueOf(l));
            ImageView timelineMarker = (ImageView) layout.findViewWithTag("timeline_" + String.valueOf(l));
            if (reserveMarker != null && timelineMarker != null)
            {
                // Visibility 0 is VISIBLE. Only when both markers are shown are they set apart,
                // the star at 20% and the circle at 60% of the cell width, both screen width / 32
                // square. On a 1080 px screen, column 2 starts at 310, giving left margins 340 and
                // 402.
                if (reserveMarker.getVisibility() == 0 && timelineMarker.getVisibility() == 0)
                {
                    FrameLayout.LayoutParams reserveParams = new FrameLayout.LayoutParams(
                            (int) (activity.getScreenWidth() / 32.0F), (int) (activity.getScreenWidth() / 32.0F));
                    reserveParams.gravity = 48;
                    float gridTop = scale * 140.0F;
                    int row = l / 7;
                    double top = gridTop + (int) (activity.getScreenWidth() / 7.0F) * row;
                    double cellHeight = (int) (activity.getScreenWidth() / 7.0F);
                    reserveParams.topMargin = (int) (top + cellHeight * 0.58);
                    int column = l % 7;
                    double left = (int) (activity.getScreenWidth() / 7.0F) * column + column;
                    double cellWidth = (int) (activity.getScreenWidth() / 7.0F);
                    reserveParams.leftMargin = (int) (left + cellWidth * 0.2);
                    reserveMarker.setLayoutParams(reserveParams);
                    FrameLayout.LayoutParams timelineParams = new FrameLayout.LayoutParams(
                            (int) (activity.getScreenWidth() / 32.0F), (int) (activity.getScreenWidth() / 32.0F));
                    timelineParams.gravity = 48;
                    double timelineTop = scale * 140.0F + row * (int) (activity.getScreenWidth() / 7.0F);
                    double timelineCellHeight = (int) (activity.getScreenWidth() / 7.0F);
                    timelineParams.topMargin = (int) (timelineTop + timelineCellHeight * 0.58);
                    double timelineLeft = (int) (activity.getScreenWidth() / 7.0F) * column + column;
                    double timelineCellWidth = (int) (activity.getScreenWidth() / 7.0F);
                    timelineParams.leftMargin = (int) (timelineLeft + timelineCellWidth * 0.6);
                    timelineMarker.setLayoutParams(timelineParams);
                }
                else
                {
                    // Otherwise both markers share one set of params at the centred 40% spot and
                    // the width / 32 size, undoing an earlier side-by-side placement. Days with
                    // only one kind of marker keep the position addScheduleMarker gave them.
                    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                            (int) (activity.getScreenWidth() / 32.0F), (int) (activity.getScreenWidth() / 32.0F));
                    params.gravity = 48;
                    double top = scale * 140.0F + l / 7 * (int) (activity.getScreenWidth() / 7.0F);
                    double cellHeight = (int) (activity.getScreenWidth() / 7.0F);
                    params.topMargin = (int) (top + cellHeight * 0.58);
                    int column = l % 7;
                    double left = (int) (activity.getScreenWidth() / 7.0F) * column + column;
                    double cellWidth = (int) (activity.getScreenWidth() / 7.0F);
                    params.leftMargin = (int) (left + cellWidth * 0.4);
                    reserveMarker.setLayoutParams(params);
                    timelineMarker.setLayoutParams(params);
                }
            }
        }
    }

    /**
     * Fills the detail area with the first reservation, in list order, whose reserve date is today
     * or later, regardless of the shown month or the selection; with none it shows only
     * reserveLabel.
     */
    private void showTodaySchedule()
    {
        dateText.setVisibility(View.INVISIBLE);
        timeText.setVisibility(View.INVISIBLE);
        separatorText.setVisibility(View.INVISIBLE);
        reserveLabel.setVisibility(View.INVISIBLE);
        Calendar now = Calendar.getInstance();
        boolean flag = false;
        int year = now.get(1);
        int month = now.get(2) + 1;
        int day = now.get(5);
        if (RootActivityImpl.reserveData.getReserves() != null
                && !RootActivityImpl.reserveData.getReserves().isEmpty()
                && RootActivityImpl.reserveData.getReserves().size() != 0)
        {
            for (Reserve item : RootActivityImpl.reserveData.getReserves())
            {
                if (item.isFlag() || item.getContent().equals(" "))
                {
                    continue;
                }
                String[] parts = new SimpleDateFormat("yyyy/MM/dd").format(item.getReserveDate()).split("/");
                // First reservation on or after today
                if (year < Integer.valueOf(parts[0]).intValue() || year <= Integer.valueOf(parts[0]).intValue()
                        && (month < Integer.valueOf(parts[1]).intValue() || month
                        <= Integer.valueOf(parts[1]).intValue() && day <= Integer.valueOf(parts[2]).intValue()))
                {
                    // With today 2024/03/15, a reservation on 2024/03/20 passes (same year and
                    // month, 15 ≤ 20) and one on 2024/02/28 fails on the month.
                    showScheduleDetail(item.getContent(), item.getStartTime(), item.getEndTime());
                    flag = true;
                    break;
                }
            }
        }
        if (!flag)
        {
            showScheduleDetail(null, null, null);
        }
    }

    /**
     * The month page shown, counted in months from the current month: 0 while it is shown.
     */
    public int getCurrentPage()
    {
        // With February 2025 shown and now in November 2024, this gives (2025 - 2024) * 12 + 1 -
        // 10 = 3.
        Calendar now = Calendar.getInstance();
        return (calendar.get(1) - now.get(1)) * 12 + calendar.get(2) - now.get(2);
    }

    /**
     * Derives the date exactly as the reserve button does, but sends selectedTimelineId under the
     * event "move_timeline". Any exception, such as a cell text that does not parse, is printed
     * and not thrown to the caller.
     */
    public void moveToTimeline()
    {
        try
        {
            int year;
            int month;
            int day;
            if (selectedColumn != -1 && selectedRow != -1)
            {
                year = calendar.get(1);
                month = calendar.get(2) + 1;
                // Cell text is always a day number written by updateCalendar, so it parses as an
                // integer.
                day = Integer.valueOf((String) dayViews.get(selectedColumn + selectedRow * 7).getText());
                // Cells in the first and last rows may belong to the neighbouring months
                if (day > 20 && selectedRow == 0)
                {
                    month = calendar.get(2);
                    // January shown: month 0 becomes 12 of the previous year, e.g. a row-0 "30" in
                    // January 2025 gives "2024/12/30".
                    if (month == 0)
                    {
                        month = calendar.get(2) + 12;
                        year = calendar.get(1) - 1;
                    }
                }
                else if (day < 15 && selectedRow > 3)
                {
                    month = calendar.get(2) + 2;
                    if (month == 13)
                    {
                        month = calendar.get(2) - 10;
                        year = calendar.get(1) + 1;
                    }
                }
            }
            else
            {
                Calendar now = Calendar.getInstance();
                year = now.get(1);
                month = now.get(2) + 1;
                day = now.get(5);
            }
            // Not zero-padded, e.g. "2025/1/7".
            String date = String.valueOf(year) + "/" + String.valueOf(month) + "/" + String.valueOf(day);
            Bundle bundle = new Bundle();
            bundle.putString("TIMELINE_DATE", date);
            bundle.putInt("TIMELINE_ID", selectedTimelineId);
            logger.logTagged(tag, "move_timeline", bundle);
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Caches the activity, its resources and the scale used by the marker code. It shows the
     * progress indicator, which run hides once the calendar is built.
     */
    @Override
    public void onCreate(Bundle bundle)
    {
        super.onCreate(bundle);
        tag = "HistoryFragment";
        activity = (RootActivityImpl) getActivity();
        resources = getActivity().getResources();
        scale = activity.getLayoutRatio() * activity.scaleFactor;
        activity.setProgressVisible(true);
    }

    /**
     * Returns the kept view when one exists, detaching it from its old parent first, because a
     * view can have only one parent.
     */
    @Override
    public View onCreateView(LayoutInflater layoutinflater, ViewGroup viewgroup, Bundle bundle)
    {
        if (contentView != null)
        {
            ViewGroup parent = (ViewGroup) contentView.getParent();
            if (parent != null)
            {
                parent.removeView(contentView);
            }
            if (selectedMarker != null)
            {
                selectedMarker.setVisibility(View.INVISIBLE);
                selectedColumn = selectedRow = -1; // the hidden selection is no longer held, so a tap on that day selects it
                selectedReserveId = selectedTimelineId = -1;
            }
            // The selection was just cleared, so updateCalendar selects today again if the shown
            // month is the current one.
            updateCalendar();
            markScheduledDays();
            showTodaySchedule();
            return contentView;
        }
        // With no view kept, including on state restore, the view is inflated and built.
        if (contentView == null)
        {
            // With no parent given, the inflated root gets no layout params from a container.
            contentView = (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.fragment_history, null);
            contentView.setBackgroundColor(-1);
            // The build runs later through run, which posts it back to the main thread.
            new Thread(this).start();
        }
        return contentView;
    }

    /**
     * Drops the cells and the root. A build still pending in run then returns early on the null
     * contentView.
     */
    @Override
    public void onDestroy()
    {
        if (dayViews != null)
        {
            dayViews.clear();
            // Set to null; run() recreates it before the next build.
            dayViews = null;
        }
        if (contentView != null)
        {
            // Removes the calendar views so the root no longer holds them.
            contentView.removeAllViews();
            contentView = null;
        }
        super.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
    }

    /**
     * Each time the screen resumes, it sets the activity's shared header, footer and drawer state
     * for this screen; the header and footer are optional and skipped when null.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        if (activity != null)
        {
            activity.clearCallPending();
            activity.currentDrawerSlot = 3;
            if (activity.headerBar != null)
            {
                activity.headerBar.setLeftMode(0);
                activity.headerBar.setLeftClickListener(0);
                activity.headerBar.setRightMode(1);
                activity.headerBar.setRightClickListener(1);
            }
            if (activity.footerBar != null)
            {
                activity.footerBar.updateMenu();
                activity.setMainVisible(true);
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }

    /**
     * Runs on the thread started in onCreateView. It waits 400 ms, then posts the build to the
     * main looper, because views must be created and changed on the main thread.
     */
    @Override
    public void run()
    {
        try
        {
            // An interrupt during the sleep lands in the catch below, and the build is then never
            // posted.
            Thread.sleep(400L);
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    // The fragment may have been destroyed or detached during the delay; building
                    // then would use views or an activity that no longer apply.
                    if (contentView == null || getActivity() == null)
                    {
                        return;
                    }
                    // onDestroy sets dayViews to null, so it is recreated before buildLayout adds
                    // the 42 cells.
                    if (dayViews == null)
                    {
                        dayViews = new ArrayList<>();
                    }
                    buildLayout();
                    updateCalendar();
                    markScheduledDays();
                    // Hides the progress indicator shown in onCreate, only after the calendar and
                    // markers are in place.
                    activity.setProgressVisible(false);
                    activity.trackScreen(getActivity().getString(R.string.ga_history));
                }
            });
        }
        catch (Exception exception)
        {
            exception.printStackTrace();
        }
    }
}
