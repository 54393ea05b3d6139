/*
 * Opens attendance from the dashboard card for seeded students and checks the rows, percentages
 * and totals for each kind of pick. openAttendance waits for the first adapter, and pick records
 * the adapter held before a pick and waits for a different one, because each answer installs a new
 * adapter on main_rcv. Month and academic-year picks go through the latest AlertDialog, whose view
 * holds a month NumberPicker and then a year NumberPicker. A date range is typed into
 * MaterialDatePicker's text-input mode. Two tests skip the screen flow: one calls the private
 * success listener through reflection, and the other binds AttendanceAdapter and
 * ChildAttendanceAdapter holders by hand.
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
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.textfield.TextInputLayout;
import com.taldezo.erpandroidapp.domain.service.java.Schedule;
import com.taldezo.erpandroidapp.ui.adapter.AttendanceAdapter;
import com.taldezo.erpandroidapp.ui.adapter.AttendanceDay;
import com.taldezo.erpandroidapp.ui.adapter.ChildAttendanceAdapter;
import com.taldezo.erpandroidapp.ui.schedule.AttendanceFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

/** Attendance from the dashboard card: by month, by date range, by academic year, the empty state. */
@RunWith(RobolectricTestRunner.class)
public class AttendanceJobsTest {

    /** Opens attendance and waits for the current academic year's answer. */
    private static AttendanceFragment openAttendance(String rollNo, String password) {
        // openCard logs the student in and taps the img_attendance card, returning the
        // AttendanceFragment it opens.
        AttendanceFragment attendance = openCard(rollNo, password, R.id.img_attendance, AttendanceFragment.class);
        RecyclerView list = attendance.requireView().findViewById(R.id.main_rcv);
        // The list has no adapter until the first answer, for the current academic year, has been
        // shown.
        Waits.until("the academic year's attendance", () -> list.getAdapter() != null);
        return attendance;
    }

    /** Runs a pick and waits for the attendance it asks for. */
    private static RecyclerView pick(View screen, Runnable picking) {
        RecyclerView list = screen.findViewById(R.id.main_rcv);
        RecyclerView.Adapter<?> before = list.getAdapter();
        picking.run();
        // If a pick left the same adapter instance in place, this wait would never be satisfied.
        Waits.until("the picked attendance", () -> list.getAdapter() != before);
        return list;
    }

    /** Chooses in the month picker stand-in (month 0 = January) and presses OK. */
    private static void chooseInMonthPicker(int month, int year) {
        // The latest dialog is the one the click just before opened; child 0 of its view sets the
        // month and child 1 sets the year.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ViewGroup pickers = (ViewGroup) shadowOf(dialog).getView();
        ((NumberPicker) pickers.getChildAt(0)).setValue(month);
        ((NumberPicker) pickers.getChildAt(1)).setValue(year);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void byMonthShowsEachDayWithItsPercentage() {
        View screen = openAttendance("S1001", "pass1001").requireView();
        RecyclerView list = pick(screen, () -> {
            screen.findViewById(R.id.monthly_attendance).performClick();
            // Calendar.NOVEMBER is 10 because months here count from 0.
            chooseInMonthPicker(Calendar.NOVEMBER, 2026);
        });
        assertEquals("Nov 2026", text(screen, R.id.seleced_range));
        assertEquals(Arrays.asList("Nov 02 2026", "Nov 03 2026", "Nov 04 2026"), texts(list, R.id.attendance_date));
        assertEquals(Arrays.asList("100%", "50%", "100%"), texts(list, R.id.attend_percent));
        assertEquals(Arrays.asList("Physics", "Mathematics"),
                texts(rows(list).get(0).findViewById(R.id.child_rcv), R.id.session_title));
        // The total is not the mean of the three day figures, which would be about 83%, so it does
        // not come from averaging the rows.
        assertEquals("80%", text(screen, R.id.total_percentage));
    }

    @Test
    public void byDateRangeShowsTheDaysBetween() {
        AttendanceFragment attendance = openAttendance("S1001", "pass1001");
        View screen = attendance.requireView();
        RecyclerView list = pick(screen, () -> {
            screen.findViewById(R.id.custom_attendance).performClick();
            // The range picker is found by its tag "Select Dates" in the activity's fragment
            // manager.
            MaterialDatePicker<?> picker = (MaterialDatePicker<?>) attendance.requireActivity()
                    .getSupportFragmentManager().findFragmentByTag("Select Dates");
            View dialog = picker.requireView();
            // The header toggle switches to text input so that month/day/year dates can be typed,
            // here from 11/03/2026 to 12/01/2026.
            dialog.findViewById(R.id.mtrl_picker_header_toggle).performClick();
            ((TextInputLayout) dialog.findViewById(R.id.mtrl_picker_text_input_range_start)).getEditText().setText("11/03/2026");
            ((TextInputLayout) dialog.findViewById(R.id.mtrl_picker_text_input_range_end)).getEditText().setText("12/01/2026");
            dialog.findViewById(R.id.confirm_button).performClick();
        });
        // Nov 02 falls before the start and is left out, while Dec 01, the end date, is included.
        assertEquals(Arrays.asList("Nov 03 2026", "Nov 04 2026", "Dec 01 2026"), texts(list, R.id.attendance_date));
        assertEquals(Arrays.asList("50%", "100%", "50%"), texts(list, R.id.attend_percent));
        // Again the total of 60% differs from the day mean of about 67%.
        assertEquals("60%", text(screen, R.id.total_percentage));
    }

    @Test
    public void byAcademicYearShowsTheWholeYear() {
        View screen = openAttendance("S1001", "pass1001").requireView();
        // The app asks for the academic year holding today's day and month in the picked year; the seeded
        // year runs from June 2026 to May 2027.
        int year = Calendar.getInstance().get(Calendar.MONTH) >= Calendar.JUNE ? 2026 : 2027;
        // The lambda can only assign to an effectively final variable, so a one-element array
        // carries the picked list out of it.
        RecyclerView[] picked = new RecyclerView[1];
        // both asked on the app's one queue
        assertEquals(Arrays.asList("getAcademicYear", "getStudentAttendanceReport"), LoginJobsTest.servicesDuring(screen.getContext(),
                () -> picked[0] = pick(screen, () -> {
                    screen.findViewById(R.id.yearly_attendance).performClick();
                    // Today's month is paired with the chosen year. For example, in March the pick
                    // is March 2027, which falls in the seeded June 2026 to May 2027 year.
                    chooseInMonthPicker(Calendar.getInstance().get(Calendar.MONTH), year);
                })));
        RecyclerView list = picked[0];
        // The label shows the year's bounds without years, and the rows span all four seeded days.
        assertEquals("Jun 01 - May 31", text(screen, R.id.seleced_range));
        assertEquals(Arrays.asList("Nov 02 2026", "Nov 03 2026", "Nov 04 2026", "Dec 01 2026"),
                texts(list, R.id.attendance_date));
        assertEquals("71%", text(screen, R.id.total_percentage));
    }

    /** A report with classes but no analysis (so no score): the total shows 0% in the low band. */
    @Test
    @SuppressWarnings("unchecked")
    public void reportWithoutAnalysisShowsZeroPercent() throws Exception {
        AttendanceFragment attendance = openAttendance("S1001", "pass1001");
        // The private listener is reached by reflection and fed a hand-written answer whose
        // schedule has one class but no analysis.
        Method answer = AttendanceFragment.class.getDeclaredMethod("createMyReqSuccessListener");
        answer.setAccessible(true);
        ((Response.Listener<String>) answer.invoke(attendance)).onResponse("{\"status\":{\"statusCode\":200},\"student\":"
                + "{\"schedule\":[{\"title\":\"Physics\",\"date\":\"2026-11-02\",\"present\":true,\"attendance\":100}]}}");
        assertEquals("0%", text(attendance.requireView(), R.id.total_percentage));
    }

    /**
     * Builds a present Regular class; passing null for startsAt or conductedAt makes the untimed
     * cases.
     */
    private static Schedule session(String title, String startsAt, Date conductedAt) {
        Schedule session = new Schedule();
        session.setTitle(title);
        session.setType("Regular");
        session.setPresent(true);
        session.setStartsAt(startsAt);
        session.setConductedAt(conductedAt);
        return session;
    }

    /**
     * Every day gets the same date, since only its percentage and its single class matter here.
     */
    private static AttendanceDay day(BigDecimal percentage, Schedule session) {
        AttendanceDay day = new AttendanceDay();
        day.setDate("2026-11-02");
        day.setPercentage(percentage);
        day.setSchedules(Arrays.asList(session));
        return day;
    }

    /** A day's row and a class's row, each bound first to one without a percentage or time, then to one with it. */
    @Test
    public void reboundRowsShowTheirOwnPercentageTimeAndTap() {
        RecyclerView list = openAttendance("S1001", "pass1001").requireView().findViewById(R.id.main_rcv);
        Schedule conducted = session("Physics", "09:00", new Date());
        Schedule untimed = session("Chemistry", null, null);
        Schedule timed = session("Biology", "10:00", null);
        // One holder is bound first to a day without a percentage and then to a day with 50, so it
        // must show the second day's percentage again after the first bind.
        AttendanceAdapter days = new AttendanceAdapter(Arrays.asList(day(null, untimed), day(new BigDecimal("50"), timed)), list.getContext());
        AttendanceAdapter.AttendanceViewHolder dayRow = days.onCreateViewHolder(list, 0);
        days.onBindViewHolder(dayRow, 0);
        days.onBindViewHolder(dayRow, 1);
        assertTrue(visible(dayRow.itemView, R.id.attend_percent));
        assertEquals("50%", text(dayRow.itemView, R.id.attend_percent));

        ChildAttendanceAdapter sessions = new ChildAttendanceAdapter(Arrays.asList(conducted, untimed, timed));
        ChildAttendanceAdapter.ChildViewHolder row = sessions.onCreateViewHolder(list, 0);
        sessions.onBindViewHolder(row, 0);
        sessions.onBindViewHolder(row, 1);
        // The toast count is taken before tapping the row now bound to the untimed class; no new
        // toast means the tap did not keep the conducted class's time.
        int toasts = ShadowToast.shownToastCount();
        row.itemView.findViewById(R.id.child_post_container).performClick();
        assertEquals("no conducted time to tell", toasts, ShadowToast.shownToastCount());
        sessions.onBindViewHolder(row, 2);
        // The Biology class has a start time but no conducted time, so 10:00 comes from startsAt.
        assertTrue(visible(row.itemView, R.id.session_time));
        assertEquals("10:00", text(row.itemView, R.id.session_time));
    }

    @Test
    public void studentWithoutAttendanceSeesTheMessage() {
        // S1701 has no attendance, so the no_data message shows while the list and the total stay
        // hidden.
        View screen = openAttendance("S1701", "pass1701").requireView();
        assertTrue(text(screen, R.id.no_data).startsWith("No attendance data found for your profile."));
        assertFalse(visible(screen, R.id.main_rcv));
        assertFalse(visible(screen, R.id.total_percentage));
    }
}
