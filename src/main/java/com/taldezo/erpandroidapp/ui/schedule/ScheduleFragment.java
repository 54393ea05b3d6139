/*
 * Shows the student's schedule for one day and lets the user move between days, either by picking
 * a date in a dialog or by swiping left for the next day and right for the previous one. Every
 * date change, and every resume, goes through loadScheduleData, which posts the date to the
 * getScheduleInfo service; its success listener fills a ScheduleAdapter or shows the empty label.
 * The fragment and its DatePickerFragment each hold a date, and loadScheduleData prefers the
 * picker's, so changeDate pushes its new date into the picker before reloading.
 */
package com.taldezo.erpandroidapp.ui.schedule;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.domain.service.java.EDOInstitute;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceRequest;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceResponse;
import com.taldezo.erpandroidapp.domain.service.java.EdoStudent;
import com.taldezo.erpandroidapp.domain.service.java.Schedule;
import com.taldezo.erpandroidapp.ui.adapter.ScheduleAdapter;
import com.taldezo.erpandroidapp.util.FirebaseUtil;
import com.taldezo.erpandroidapp.util.RequestQueueProvider;
import com.taldezo.erpandroidapp.util.ServiceUtil;
import com.taldezo.erpandroidapp.util.SwipeTouchListener;
import com.taldezo.erpandroidapp.util.Utils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class ScheduleFragment extends Fragment {
    private static final String TAG = "ScheduleFragment";
    private TextView selectedDate;
    private TextView noScheduleTextView;
    private RecyclerView scheduleRv;
    private ProgressBar scheduleProgressBar;
    private UserInfo profile;
    /**
     * Day being shown; null until the first load, which sets it to today unless the picker already
     * holds a date.
     */
    private Date scheduleDate;
    private FirebaseAnalytics firebaseAnalytics;
    private ScheduleAdapter adapter;
    private Button loadSchedule;
    /**
     * Kept across button taps so the date chosen last stays in the picker and takes precedence in
     * loadScheduleData.
     */
    private ScheduleFragment.DatePickerFragment picker = null;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View root = inflater.inflate(R.layout.fragment_schedule, container, false);
        FirebaseUtil.setCurrentScreen(getActivity(),this);

        selectedDate = root.findViewById(R.id.selectedDateTextView);
        loadSchedule = root.findViewById(R.id.btnPickScheduleDate);
        noScheduleTextView = root.findViewById(R.id.noScheduleTextView);
        loadSchedule.setOnClickListener(v -> {
            if(picker == null) {
                picker = new DatePickerFragment();
            }
            // Given the label and this fragment on each tap, so onDateSet can relabel the date and
            // trigger a reload.
            picker.setDateTextView(selectedDate);
            picker.setCaller(this);
            picker.show(getParentFragmentManager(), "datePicker");
        });
        scheduleProgressBar = root.findViewById(R.id.loadScheduleProgress);
        scheduleRv = root.findViewById(R.id.scheduleRecyclerview);
        Utils.setupRecyclerView(scheduleRv, getActivity());
        profile = Utils.getSharedPrefsJson(getActivity(), UserInfo.class, "userProfile");
        if(profile != null) {
            Log.d(TAG, "onCreate: Schedule ==> " + profile.getUsername());
        }

        //change date on swipe left or right
        root.setOnTouchListener(new SwipeTouchListener(getActivity()) {
            public void onSwipeTop() {}
            public void onSwipeRight() {
                changeDate(-1);
            }
            public void onSwipeBottom() {}
            public void onSwipeLeft() {
                changeDate(1);
            }
        });

        return root;
    }


    @Override
    public void onResume() {
        // Reloads on every resume, which also sets the first date when the view is new.
        super.onResume();

        //load schedule
        loadScheduleData();
    }

    /**
     * Builds the request for the current date and queues it. The date comes from the picker if it
     * has one, else the date already shown, else today. Example: on the first resume, with no
     * picker and no date, today is sent and kept in scheduleDate. Without a profile only a toast
     * is shown.
     */
    private void loadScheduleData() {
        if(profile == null) {
            Toast.makeText(getContext(),"Invalid profile.. Please try again ..", Toast.LENGTH_LONG).show();
            return;
        }

        //reset data
        if(adapter != null){
            // Empties the adapter's data before the new request goes out.
            adapter.setmDataset(new ArrayList<>());
        }

        scheduleProgressBar.setVisibility(View.VISIBLE);
        EdoServiceRequest request = new EdoServiceRequest();

        EdoStudent edoStudent = new EdoStudent();
        edoStudent.setId(profile.getId());
        edoStudent.setToken(profile.getUniversalToken());
        request.setStudent(edoStudent);

        EDOInstitute edoInstitute = new EDOInstitute();
        edoInstitute.setId(profile.getInstituteId());
        request.setInstitute(edoInstitute);

        Schedule schedule = new Schedule();
        if(picker != null && picker.getScheduleDate() != null) {
            scheduleDate = picker.getScheduleDate();
        }else if(scheduleDate == null) {
            scheduleDate = new Date();
        }
        schedule.setDate(scheduleDate);
        request.setSchedule(schedule);

        System.out.println("Loading schedule for .. " + scheduleDate);
        StringRequest loadScheduleReq = ServiceUtil.
                getStringRequest("getScheduleInfo",
                        createMyReqSuccessListener(),
                        ServiceUtil.createMyReqErrorListener(scheduleProgressBar, getActivity()),
                        request);
        RequestQueueProvider.getInstance(getActivity().getApplicationContext()).getRequestQueue().add(loadScheduleReq);
    }


    /**
     * Fills the list when the reply is OK and its student has at least one schedule entry: the
     * first such reply creates and attaches the adapter, and later ones swap in the new rows. Any
     * other reply empties the adapter, if there is one, and shows the no-schedule label. The
     * spinner is hidden first in both cases.
     */
    private Response.Listener<String> createMyReqSuccessListener() {
        return response -> {
            Log.d(TAG, "onResponse: Response ==> " + response);
            scheduleProgressBar.setVisibility(View.GONE);

            EdoServiceResponse scheduleResponse = Utils.convertJson(EdoServiceResponse.class, response);

            if(ServiceUtil.isResponseOk(scheduleResponse) && scheduleResponse.getStudent() != null &&
                    scheduleResponse.getStudent().getSchedule() != null && scheduleResponse.getStudent().getSchedule().size() > 0)
            {
                if(adapter == null) {
                    adapter = new ScheduleAdapter(scheduleResponse.getStudent().getSchedule());
                    scheduleRv.setAdapter(adapter);
                }else {
                    //update data
                    adapter.setmDataset(scheduleResponse.getStudent().getSchedule());
                    adapter.notifyDataSetChanged();
                }
                noScheduleTextView.setVisibility(View.GONE);

            }else {
                //reset data
                if(adapter != null){
                    adapter.setmDataset(new ArrayList<>());
                    adapter.notifyDataSetChanged();
                }
                noScheduleTextView.setVisibility(View.VISIBLE);
            }
        };
    }


    /**
     * Update date by count and reload data
     *
     * @param count : to change date
     */
    private void changeDate(int count) {
        // Needs a date to count from; before the first load scheduleDate is null and the swipe is
        // dropped.
        if(scheduleDate == null) { return; }

        Calendar c = Calendar.getInstance();
        c.setTime(scheduleDate);
        // Calendar carries over months and years, e.g. 31 March plus 1 gives 1 April, and 1
        // January minus 1 gives 31 December of the year before.
        c.add(Calendar.DATE, count);
        scheduleDate = c.getTime();

        //update picker date
        if(picker != null) {
            // Without this the reload would take the picker's older date and undo the swipe.
            picker.setDate(scheduleDate);
        }
        setDateText(scheduleDate, selectedDate);

        //reload data
        loadScheduleData();
    }


    /**
     * Set date text in selectedDate text view,
     * If date is equal to today the label will be set to Schedule for Today else Schedule for Thu, Mar 30 21
     *
     * @param date : to set in text view
     * @param selectedDate : text view to set data
     */
    private static void setDateText(Date date, TextView selectedDate){
        if(Utils.isSameDay(new Date(), date)) {
            selectedDate.setText("Schedule for Today");
        }else {
            selectedDate.setText("Schedule for " + Utils.convertDate(date, "EEE, MMM dd yy"));
        }
    }


    /**
     * Date dialog that records the day the user sets, labels the given text view with it and asks
     * the calling ScheduleFragment to reload. setDate keeps it in step with swipes.
     */
    public static class DatePickerFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {
        private TextView dateTextView;
        private DatePickerDialog datePickerDialog;

        public void setDateTextView(TextView dateTextView) {
            this.dateTextView = dateTextView;
        }

        public Date getScheduleDate() {
            return scheduleDate;
        }

        /**
         * Date last set by the user or by setDate; null until one of them runs.
         */
        private Date scheduleDate;
        private Fragment caller;

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // Use the current date as the default date in the picker
            final Calendar c = Calendar.getInstance();
            // The dialog opens on today's date, whatever date the fragment is showing.
            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            // Create a new instance of DatePickerDialog and return it
            datePickerDialog = new DatePickerDialog(getActivity(), this, year, month, day);
            return datePickerDialog;
        }

        /**
         * Moves the dialog to the given day and records it as the picker's date. It relies on
         * datePickerDialog, which exists only after onCreateDialog has run.
         */
        public void setDate(Date date) {
            //update dialog
            final Calendar c = Calendar.getInstance();
            c.setTime(date);

            int year = c.get(Calendar.YEAR);
            int month = c.get(Calendar.MONTH);
            int day = c.get(Calendar.DAY_OF_MONTH);

            datePickerDialog.updateDate(year, month, day);
            this.scheduleDate = date;
        }

        /**
         * Called when the user sets a date; it does nothing unless a text view has been given.
         */
        public void onDateSet(DatePicker view, int year, int month, int day) {
            // Do something with the date chosen by the user
            System.out.println("Year " + year + " Month " + month + " Day " + day);

            if(dateTextView != null) {
                String ym = year + "";
                // DatePicker months count from 0, so one is added, and month and day are padded to
                // two digits. Example: year 2021, month 2, day 5 gives "2021-03-05".
                month = month + 1;
                if (month < 10) {
                    ym += "-0" + month;
                } else {
                    ym += "-" + month;
                }
                String ymd = "";
                if (day < 10) {
                    ymd = ym + "-0" + day;
                } else {
                    ymd = ym + "-" + day;
                }
                scheduleDate = Utils.parseDate(ymd, "yyyy-MM-dd");
                setDateText(scheduleDate, dateTextView);

                // The reload reads getScheduleDate, so the parsed date has to be stored before
                // this call.
                if(caller != null && caller instanceof ScheduleFragment)
                    ((ScheduleFragment) caller).loadScheduleData();
            }
        }

        public void setCaller(Fragment parent) {
            this.caller = parent;
        }
    }
}
