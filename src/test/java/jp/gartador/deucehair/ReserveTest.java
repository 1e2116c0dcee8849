package jp.gartador.deucehair;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ReserveTest {

    @Test
    public void aReservationIsAddedEditedAndDeletedFromTheCalendarAndItsReminderIsSet() throws Exception {
        RootActivityImpl activity = openHistory();
        ViewGroup frame = historyFrame(activity);
        // the next month, its 15th (or 16th: a tap on the cell still selected from today's month clears it)
        int today = index(frame, String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH)));
        Calendar next = Calendar.getInstance();
        next.add(Calendar.MONTH, 1);
        String title = next.get(Calendar.YEAR) + "年 " + (next.get(Calendar.MONTH) + 1) + "月";
        AppRun.views(frame, ImageButton.class).get(1).performClick();
        assertNotNull(AppRun.text(frame, title));
        String day = index(frame, "15") == today ? "16" : "15";
        tapDay(frame, day);
        AppRun.views(frame, ImageButton.class).get(2).performClick();
        ViewGroup form = reserveForm(activity);
        AppRun.views(form, EditText.class).get(0).setText("cut");
        pickTime(AppRun.views(form, Button.class).get(0), 10, 30);
        pickTime(AppRun.views(form, Button.class).get(1), 11, 15);
        AppRun.views(form, ImageButton.class).get(0).performClick();
        String date = String.format("%04d-%02d-%s", next.get(Calendar.YEAR), next.get(Calendar.MONTH) + 1, day);
        Map<String, String> stored = savedAndBack(activity, "cut");
        assertEquals(date, stored.get("reserve_date"));
        assertEquals("10:30:00", stored.get("reserve_time_start"));
        assertEquals("11:15:00", stored.get("reserve_time_end"));
        // the calendar marks the day; the reminder is set for 20:00 the evening before
        int cell = index(frame, day);
        assertEquals(View.VISIBLE, frame.findViewWithTag("reserve_" + cell).getVisibility());
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(android.content.Context.ALARM_SERVICE));
        assertEquals(1, alarms.getScheduledAlarms().size());
        Calendar ring = Calendar.getInstance();
        ring.setTimeInMillis(alarms.peekNextScheduledAlarm().triggerAtTime);
        assertEquals(Integer.parseInt(day) - 1, ring.get(Calendar.DAY_OF_MONTH));
        assertEquals(20, ring.get(Calendar.HOUR_OF_DAY));
        // that evening the system fires the alarm: its broadcast shows the notice
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        SystemClock.setCurrentTimeMillis(alarm.triggerAtTime);
        alarm.operation.send();
        AppRun.idle();
        android.app.NotificationManager notices = (android.app.NotificationManager) activity.getSystemService(android.content.Context.NOTIFICATION_SERVICE);
        assertEquals(activity.getString(R.string.notice_mes),
                shadowOf(notices).getAllNotifications().get(0).extras.getString("android.text"));


        // the day again: the form holds the reservation; its content is changed
        tapDay(frame, day);
        AppRun.views(frame, ImageButton.class).get(2).performClick();
        form = reserveForm(activity);
        assertEquals("cut", AppRun.views(form, EditText.class).get(0).getText().toString());
        AppRun.views(form, EditText.class).get(0).setText("color");
        AppRun.views(form, ImageButton.class).get(0).performClick();
        assertEquals(date, savedAndBack(activity, "color").get("reserve_date"));

        // and deleted: the marker goes
        tapDay(frame, day);
        AppRun.views(frame, ImageButton.class).get(2).performClick();
        form = reserveForm(activity);
        AppRun.views(form, ImageButton.class).get(1).performClick();
        savedAndBack(activity, " ");
        assertEquals(View.INVISIBLE, frame.findViewWithTag("reserve_" + cell).getVisibility());
    }

    @Test
    public void aReservationNeedsContentAndOneForTodaySetsNoReminder() throws Exception {
        RootActivityImpl activity = openHistory();
        // no day picked: the form is for today
        AppRun.views(historyFrame(activity), ImageButton.class).get(2).performClick();
        ViewGroup form = reserveForm(activity);
        AppRun.views(form, ImageButton.class).get(0).performClick();
        AppRun.settle(500);
        assertTrue(DrawerTest.shown(activity) instanceof jp.gartador.deucehair.fragment.ReserveFragment);
        assertTrue(AppRun.server().getEntries(AppRun.memberId(), "reserves").isEmpty());
        // with content it is saved at midnight of today, which is too late for a reminder
        AppRun.views(form, EditText.class).get(0).setText("perm");
        AppRun.views(form, ImageButton.class).get(0).performClick();
        Calendar now = Calendar.getInstance();
        Map<String, String> stored = savedAndBack(activity, "perm");
        assertEquals(String.format("%04d-%02d-%02d", now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1, now.get(Calendar.DAY_OF_MONTH)),
                stored.get("reserve_date"));
        assertEquals("00:00:00", stored.get("reserve_time_start"));
        assertEquals("", stored.get("reserve_time_end"));
        assertTrue(shadowOf((AlarmManager) activity.getSystemService(android.content.Context.ALARM_SERVICE)).getScheduledAlarms().isEmpty());
    }

    @Test
    public void aGreyedDayOfTheMonthBeforeIsNotTakenForThatDayOfTheShownMonth() throws Exception {
        // a later month that starts after a Sunday and has the day number of its first (greyed) cell
        Calendar month = Calendar.getInstance();
        month.set(Calendar.DAY_OF_MONTH, 1);
        int later = 0;
        int day;
        do {
            month.add(Calendar.MONTH, 1);
            later++;
            Calendar before = (Calendar) month.clone();
            before.add(Calendar.MONTH, -1);
            day = before.getActualMaximum(Calendar.DAY_OF_MONTH) - month.get(Calendar.DAY_OF_WEEK) + 2;
        } while (month.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY || day > month.getActualMaximum(Calendar.DAY_OF_MONTH));
        // the member holds a reservation on that day of that month
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        AppRun.endProcess(null);
        String member = AppRun.registerMember();
        AppRun.post("reserve_add_request", "users_id=" + member + "&content=cut&year=" + month.get(Calendar.YEAR)
                + "&month=" + (month.get(Calendar.MONTH) + 1) + "&date=" + day + "&start=10:00");
        RootActivityImpl.memberInfo = null;
        RootActivityImpl activity = openHistory(AppRun.launch());
        ViewGroup frame = historyFrame(activity);
        tapDay(frame, String.valueOf(Calendar.getInstance().get(Calendar.DAY_OF_MONTH))); // today's selection cleared
        for (int i = 0; i < later; i++) {
            AppRun.views(frame, ImageButton.class).get(1).performClick();
        }
        // the first cell, that day of the month before: its form is empty
        float size = activity.getScreenWidth() / 7f;
        long t = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, size / 2,
                125f * activity.getLayoutRatio() * activity.scaleFactor + size / 2, 0));
        AppRun.idle();
        AppRun.views(frame, ImageButton.class).get(2).performClick();
        assertEquals("", AppRun.views(reserveForm(activity), EditText.class).get(0).getText().toString());
    }

    static RootActivityImpl openHistory() throws Exception {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis()); // the device's clock: the time of day
        return openHistory(AppRun.launchRegistered());
    }

    static RootActivityImpl openHistory(RootActivityImpl activity) throws Exception {
        AppRun.waitFor(() -> HomeTest.pager(activity) != null, 20000);
        AppRun.settle(300);
        if (AppRun.fragment(activity, "open_ad") != null) {
            DrawerTest.closeAd(activity);
        }
        java.util.List<Button> buttons = new java.util.ArrayList<>();
        HomeTest.collect(AppRun.fragment(activity, "fragment_top").getView().findViewById(R.id.top_frame), buttons);
        buttons.get(1).performClick();
        AppRun.waitFor(() -> AppRun.fragment(activity, "fragment_history") != null && historyFrame(activity) != null
                && AppRun.views(historyFrame(activity), ImageButton.class).size() >= 4, 10000);
        return activity;
    }

    static ViewGroup historyFrame(RootActivityImpl activity) {
        View root = AppRun.fragment(activity, "fragment_history").getView();
        return root == null ? null : (ViewGroup) root.findViewById(R.id.history_frame);
    }

    /** The cell index of the day number shown in this month's part of the grid. */
    static int index(ViewGroup frame, String day) {
        List<TextView> cells = AppRun.views(frame, TextView.class);
        cells.removeIf(v -> v.getClass() != TextView.class || !(v.getLayoutParams() instanceof FrameLayout.LayoutParams)
                || ((FrameLayout.LayoutParams) v.getLayoutParams()).width != ((FrameLayout.LayoutParams) v.getLayoutParams()).height);
        for (int i = 0; i < cells.size(); i++) {
            if (day.contentEquals(cells.get(i).getText()) && (Integer.parseInt(day) < 15 ? i < 21 : i >= 7)) {
                return i;
            }
        }
        throw new AssertionError("no day " + day);
    }

    /**
     * A finger on the calendar, on the cell of that day: the calendar takes no gesture, so the
     * system hands it only the ACTION_DOWN. It goes to the frame, which passes it through the day
     * cells to the calendar background under them (the grid's 125 design units, of a design 640
     * wide, as HistoryFragment counts them).
     */
    static void tapDay(ViewGroup frame, String day) {
        int cell = index(frame, day);
        RootActivityImpl activity = (RootActivityImpl) frame.getContext();
        float size = activity.getScreenWidth() / 7f;
        float top = 125f * activity.getLayoutRatio() * activity.scaleFactor;
        float x = (cell % 7 + 0.5f) * size;
        float y = top + (cell / 7 + 0.5f) * size;
        long t = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        AppRun.idle();
    }

    static ViewGroup reserveForm(RootActivityImpl activity) throws InterruptedException {
        AppRun.waitFor(() -> DrawerTest.shown(activity) instanceof jp.gartador.deucehair.fragment.ReserveFragment
                && DrawerTest.shown(activity).getView() != null, 10000);
        return DrawerTest.shown(activity).getView().findViewById(R.id.reserve_frame);
    }

    /** Taps a time row, sets the clock of the picker and presses its OK button. */
    static void pickTime(Button row, int hour, int minute) {
        row.performClick();
        AppRun.idle();
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.idle();
    }

    /** Waits until the server holds the member's reservation with that content and the calendar is back. */
    static Map<String, String> savedAndBack(RootActivityImpl activity, String content) throws Exception {
        localserver.LocalServer server = AppRun.server();
        AppRun.waitFor(() -> AppRun.fragment(activity, "fragment_history").isVisible()
                && server.getEntries(AppRun.memberId(), "reserves").stream().anyMatch(r -> content.equals(r.get("content"))), 10000);
        AppRun.settle(300);
        List<Map<String, String>> all = server.getEntries(AppRun.memberId(), "reserves");
        assertEquals(1, all.size());
        assertTrue(all.get(0).get("content").equals(content));
        return all.get(0);
    }
}
