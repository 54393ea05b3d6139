/*
 * Drives the schedule screen end to end: a seeded student logs in, opens the schedule card, and
 * each day's load is treated as finished once the progress view hides. The day then changes two
 * ways, through the picker dialog found by its "datePicker" tag and through touch flings across
 * the date title. Each change is followed by waitForDay before rows are read, and swipes step from
 * whichever day is shown.
 */
package com.taldezo.erpandroidapp;

import static com.taldezo.erpandroidapp.CoreJobs.openCard;
import static com.taldezo.erpandroidapp.CoreJobs.rows;
import static com.taldezo.erpandroidapp.CoreJobs.text;
import static com.taldezo.erpandroidapp.CoreJobs.texts;
import static com.taldezo.erpandroidapp.CoreJobs.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.taldezo.erpandroidapp.ui.schedule.ScheduleFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

/** The schedule from the dashboard card: a day's classes with their goals, the date picker, swipes, the empty state. */
@RunWith(RobolectricTestRunner.class)
public class ScheduleJobsTest {

    /**
     * A day's load ends when the progress view hides, so every date change must pass through here
     * before the list is read.
     */
    private static void waitForDay(View screen) {
        Waits.until("the day's schedule", () -> !visible(screen, R.id.loadScheduleProgress));
    }

    /** A horizontal fling across the day's title: towards the left (next day) or the right (day before). */
    private static void swipe(View screen, boolean left) {
        // The screen is laid out at 480x800 first, so the title's getTop and getHeight give real
        // values for the touch y.
        CoreJobs.layOut((ViewGroup) screen);
        View title = screen.findViewById(R.id.selectedDateTextView);
        float y = title.getTop() + title.getHeight() / 2f;
        // A left fling runs x from 300 to 20 over 60 ms, passing 160 at 30 ms; a right fling runs
        // the same path reversed.
        float from = left ? 300 : 20;
        float to = left ? 20 : 300;
        long start = SystemClock.uptimeMillis();
        // All three events share the same down time, so the screen reads them as one gesture.
        screen.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, from, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(start, start + 30, MotionEvent.ACTION_MOVE, (from + to) / 2, y, 0));
        screen.dispatchTouchEvent(MotionEvent.obtain(start, start + 60, MotionEvent.ACTION_UP, to, y, 0));
    }

    @Test
    public void pickedDayShowsItsClassesAndGoalsAndSwipesChangeTheDay() {
        ScheduleFragment schedule = openCard("S1001", "pass1001", R.id.img_schedule, ScheduleFragment.class);
        View screen = schedule.requireView();
        waitForDay(screen);
        screen.findViewById(R.id.btnPickScheduleDate).performClick();
        Waits.until("the date picker", () -> schedule.getParentFragmentManager().findFragmentByTag("datePicker") != null);
        DatePickerDialog picker = (DatePickerDialog) ((DialogFragment) schedule.getParentFragmentManager()
                .findFragmentByTag("datePicker")).getDialog();
        // DatePicker months are zero-based, so 10 is November and this picks 2 Nov 2026, shown as
        // "Mon, Nov 02 26".
        picker.updateDate(2026, 10, 2);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until("the picked day", () -> "Schedule for Mon, Nov 02 26".equals(text(screen, R.id.selectedDateTextView)));
        waitForDay(screen);

        RecyclerView list = screen.findViewById(R.id.scheduleRecyclerview);
        List<View> rows = rows(list);
        assertEquals(Arrays.asList("Physics", "Mathematics"), texts(list, R.id.scheduleNameTextView));
        assertEquals("09:00", text(rows.get(0), R.id.scheduleStartsAtTextView));
        assertEquals("09:45", text(rows.get(0), R.id.scheduleEndsAtTextView));
        assertEquals("Class X - A", text(rows.get(0), R.id.scheduleSubjectTextView));
        assertEquals(Arrays.asList("Motion by Ravi Kulkarni", "Force by Ravi Kulkarni"),
                texts(rows.get(0).findViewById(R.id.goalsRv), R.id.goalNameTextView));

        swipe(screen, true);
        // The title is asserted right after the swipe and before waitForDay, so the title changes
        // at once while the day's classes load later.
        assertEquals("Schedule for Tue, Nov 03 26", text(screen, R.id.selectedDateTextView));
        waitForDay(screen);
        assertEquals(Arrays.asList("Chemistry", "Biology"), texts(list, R.id.scheduleNameTextView));
        // The second row, Biology, has no goals, so its goals list is not visible.
        assertFalse(visible(rows(list).get(1), R.id.goalsRv));

        // Two right flings from Tue 3 Nov step back through Mon 2 to Sun 1, a day with no classes.
        swipe(screen, false);
        waitForDay(screen);
        swipe(screen, false);
        assertEquals("Schedule for Sun, Nov 01 26", text(screen, R.id.selectedDateTextView));
        waitForDay(screen);
        assertTrue(visible(screen, R.id.noScheduleTextView));
    }

    @Test
    public void studentWithoutClassesSeesTheMessage() {
        // S1701 has no classes on the day the screen opens with, so the message shows without any
        // date change.
        View screen = openCard("S1701", "pass1701", R.id.img_schedule, ScheduleFragment.class).requireView();
        waitForDay(screen);
        assertTrue(visible(screen, R.id.noScheduleTextView));
    }
}
