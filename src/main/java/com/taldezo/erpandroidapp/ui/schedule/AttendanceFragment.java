/*
 * Shows a student's attendance over a chosen period as a list of days plus an overall percentage
 * badge. On creation it asks the server for the academic year containing today through getDates.
 * That reply's start and end dates feed fetchAttendance, whose reply fills the list and the badge.
 * Three buttons choose the period instead: a custom date range and a single month call
 * fetchAttendance directly, while the yearly picker goes back through getDates. Every request
 * reads the stored profile and the attached context ctx, and shows sessionsProgress until a
 * listener hides it.
 */
package com.taldezo.erpandroidapp.ui.schedule;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CalendarView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.datepicker.MaterialDatePicker;
import com.google.android.material.datepicker.MaterialPickerOnPositiveButtonClickListener;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.domain.service.java.EDOInstitute;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceRequest;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceResponse;
import com.taldezo.erpandroidapp.domain.service.java.EdoStudent;
import com.taldezo.erpandroidapp.domain.service.java.Schedule;
import com.taldezo.erpandroidapp.domain.service.java.StudentAnalysis;
import com.taldezo.erpandroidapp.ui.adapter.AttendanceAdapter;
import com.taldezo.erpandroidapp.ui.adapter.AttendanceDay;
import com.taldezo.erpandroidapp.util.FirebaseUtil;
import com.taldezo.erpandroidapp.util.RequestQueueProvider;
import com.taldezo.erpandroidapp.util.ServiceUtil;
import com.taldezo.erpandroidapp.util.Utils;
import com.whiteelephant.monthpicker.MonthPickerDialog;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.YearMonth;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AttendanceFragment extends Fragment {
    private CalendarView calendarView;
    private TextView selectedDate;
    private Button monthlyAttend;
    private Button yearlyAttend;
    private ImageView noDataImg;
    private Button customAttend;

    /**
     * Loaded once in onCreateView from shared preferences under "userProfile". Its id, universal
     * token and institute id are copied into every request, so it must exist before the initial
     * load or any button runs.
     */
    private UserInfo profile;
    /**
     * Created empty in onCreateView and only read for the log line at its end; the percentage
     * shown on screen comes from each attendance response instead.
     */
    private StudentAnalysis analysis;

    private MaterialDatePicker.Builder<Pair<Long, Long>> builder;
    private MaterialDatePicker<Pair<Long, Long>> materialDatePicker;
    private TextView totalScore;
    /**
     * Starts true and is not reassigned in this class, so each button handler restyles the three
     * buttons on every click, highlighting the one pressed.
     */
    private boolean isPressed = true;

    private RecyclerView recyclerView;
    private FirebaseAnalytics firebaseAnalytics;
    private FirebaseUtil firebaseUtil;
    /**
     * Set together with secondDate only by the custom range picker, as yyyy-MM-dd strings, and
     * only logged; fetchAttendance receives its own freshly formatted copies.
     */
    private String firstDate;
    private String secondDate;
    private ProgressBar sessionsProgress;
    /**
     * Rebuilt as a new list on every attendance response, left empty when no data comes back, and
     * handed to a new adapter so the old rows are replaced.
     */
    private List<AttendanceDay> days;
    /**
     * Assigned in onAttach, which the fragment lifecycle runs before onCreateView, so it is
     * available for the layout manager, the shared-preference read and the request queue.
     */
    Context ctx ;
    private TextView noData;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_attendance, container, false);


        calendarView = view.findViewById(R.id.calendarView);
        selectedDate = view.findViewById(R.id.seleced_range);
        totalScore = view.findViewById(R.id.total_percentage);

        // Hidden at once; the period is chosen through picker dialogs rather than this calendar.
        calendarView.setVisibility(View.GONE);

        monthlyAttend = view.findViewById(R.id.monthly_attendance);
        yearlyAttend = view.findViewById(R.id.yearly_attendance);
        customAttend = view.findViewById(R.id.custom_attendance);
        noDataImg = view.findViewById(R.id.no_data_found);
        noData = view.findViewById(R.id.no_data);
        recyclerView = view.findViewById(R.id.main_rcv);
        sessionsProgress = view.findViewById(R.id.attendanceProgressBar);
        analysis = new StudentAnalysis();
        recyclerView.setHasFixedSize(true);

        recyclerView.setLayoutManager(new LinearLayoutManager(ctx));
        profile = Utils.getSharedPrefsJson(ctx, UserInfo.class, "userProfile");
        FirebaseUtil.setCurrentScreen(getActivity(), this);


        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("MMM dd");
        LocalDateTime now = LocalDateTime.now();


        // Until the academic-year reply arrives, the label shows today's date as "MMM dd"; the
        // getDates listener later replaces it with the year's range.
        selectedDate.setText(formatter.format(now));
        Calendar cal = Calendar.getInstance();
       // Starts the getAcademicYear then getStudentAttendanceReport chain, so the screen fills
       // without any button press.
       getDates(cal.get(Calendar.YEAR)); //load the academic year of the current year
        Log.d("TAG", "onCreateView: current time" + Utils.convertDate(cal.getTime(), "yyyy MM dd"));

        noDataImg.setVisibility(View.GONE);

        customAttend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Marks the custom button active with the accent background and dims the other
                // two; the monthly and yearly handlers mirror this for their own button.
                if (isPressed){
                    customAttend.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                    customAttend.setTextColor(getResources().getColor(R.color.cardview_light_background));
                    monthlyAttend.setBackgroundColor(getResources().getColor(R.color.cardview_light_background));
                    monthlyAttend.setTextColor(getResources().getColor(R.color.question_visited));
                    yearlyAttend.setBackgroundColor(getResources().getColor(R.color.cardview_light_background));
                    yearlyAttend.setTextColor(getResources().getColor(R.color.question_visited));
                }


                 // A fresh builder and picker are made on each click, so listeners never pile up
                 // on an earlier picker; the isAdded check only stops this one being shown twice.
                 builder = MaterialDatePicker.Builder.dateRangePicker();
                builder.setTitleText("Select Date Range");
                 materialDatePicker = builder.build();
                materialDatePicker.addOnPositiveButtonClickListener(new MaterialPickerOnPositiveButtonClickListener() {
                    @Override
                    public void onPositiveButtonClick(Object selection) {
                        // The range picker delivers its selection as a pair of millisecond
                        // timestamps, first the start and second the end, which is why the untyped
                        // selection is cast to Pair<Long, Long>.
                        Pair<Long, Long> selectedDates = (Pair<Long, Long>) selection;
                        firstDate = Utils.convertDate(new Date(selectedDates.first), "yyyy-MM-dd");
                        secondDate = Utils.convertDate(new Date(selectedDates.second), "yyyy-MM-dd");
                        selectedDate.setText(Utils.convertDate(new Date(selectedDates.first), "MMM dd") + " -  " + Utils.convertDate(new Date(selectedDates.second), "MMM  dd"));
                        // Both ends go to the request as yyyy-MM-dd, the same shape the monthly
                        // and yearly paths send, while the label above uses the shorter
                        // month-and-day form.
                        fetchAttendance(Utils.convertDate(new Date(selectedDates.first), "yyyy-MM-dd"),(Utils.convertDate(new Date(selectedDates.second), "yyyy-MM-dd")));
                        Log.d("TAG", "onPositiveButtonClick: :"+firstDate+":"+secondDate);
                    }
                });
                // Dismissing just closes the dialog; cancelling the picker sends no request and
                // leaves the previous list on screen.
                materialDatePicker.addOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });
                if (!materialDatePicker.isAdded()){
                    // showNow adds the picker to the activity's fragment manager synchronously, so
                    // it appears before the click handler returns.
                    materialDatePicker.showNow(getActivity().getSupportFragmentManager(),"Select Dates");
                }

            }
        });
        monthlyAttend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPressed){
                    customAttend.setBackgroundColor(getResources().getColor(R.color.cardview_light_background));
                    customAttend.setTextColor(getResources().getColor(R.color.question_visited));
                    monthlyAttend.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                    monthlyAttend.setTextColor(getResources().getColor(R.color.fontWhiteEnable));
                    yearlyAttend.setBackgroundColor(getResources().getColor(R.color.cardview_light_background));
                    yearlyAttend.setTextColor(getResources().getColor(R.color.question_visited));
                }
                Calendar calendar = Calendar.getInstance();


                // The listener receives a zero-based month, which is why one is added before
                // building the YearMonth.
                MonthPickerDialog.Builder builder = new MonthPickerDialog.Builder(ctx, new MonthPickerDialog.OnDateSetListener() {
                    @Override
                    public void onDateSet(int selectedMonth, int selectedYear) {

                        // Month index 1 in a leap year gives February, so firstDay is the 1st and
                        // lastDay the 29th; atEndOfMonth takes care of month lengths and leap
                        // years.
                        YearMonth yearMonth = YearMonth.of(selectedYear, selectedMonth+1);
                        LocalDate firstDay = yearMonth.atDay(1);
                        LocalDate lastDay = yearMonth.atEndOfMonth();
                        // LocalDate's string form is ISO yyyy-MM-dd, matching what the custom
                        // range sends, so both paths hand fetchAttendance the same kind of
                        // strings.
                        fetchAttendance(String.valueOf(firstDay),String.valueOf(lastDay));
                        Log.d("TAG", "onDateSet: selected month is " + firstDay + "\nselected Year is " + lastDay);
                        try {
                            // The first day is re-parsed into a Date only to print the label as
                            // "MMM yyyy". A parse failure is just printed, and the request has
                            // already been sent by then.
                            Date date = new SimpleDateFormat("yyyy-MM-dd").parse(String.valueOf(firstDay));
                            selectedDate.setText(Utils.convertDate(date, "MMM yyyy"));
                            Log.d("TAG", "onDateSet: date sis " + Utils.convertDate(date, "MMM"));
                        } catch (ParseException e) {
                            e.printStackTrace();
                        }
                    }
                }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH));
                // Opens on the current month and year and limits years to 1990 through the current
                // year, so months in later years cannot be picked.
                builder.setActivatedMonth(calendar.get(Calendar.MONTH))
                        .setMinYear(1990)
                        .setActivatedYear(calendar.get(Calendar.YEAR))
                        .setMaxYear(calendar.get(Calendar.YEAR))
                        .setTitle("Select month")
                        .build().show();

            }
        });
        yearlyAttend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isPressed){
                    customAttend.setBackgroundColor(getResources().getColor(R.color.cardview_light_background));
                    customAttend.setTextColor(getResources().getColor(R.color.question_visited));
                    monthlyAttend.setBackgroundColor(getResources().getColor(R.color.cardview_light_background));
                    monthlyAttend.setTextColor(getResources().getColor(R.color.question_visited));
                    yearlyAttend.setBackgroundColor(getResources().getColor(R.color.colorAccent));
                    yearlyAttend.setTextColor(getResources().getColor(R.color.fontWhiteEnable));

                }

        Calendar calendar = Calendar.getInstance();

        // Only the year matters here. The month argument of onDateSet is ignored, and the selected
        // year goes to getDates, which resolves the academic year and then loads its attendance.
        MonthPickerDialog.Builder builder = new MonthPickerDialog.Builder(ctx, new MonthPickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(int selectedMonth, int selectedYear) {

                sessionsProgress.setVisibility(View.VISIBLE);
                getDates(selectedYear);
            }
        }, calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH) );
                // showYearOnly turns the same month picker into a year list bounded by 1990 and
                // the current year.
                builder.setActivatedMonth(calendar.get(Calendar.MONTH))
                        .setMinYear(1990)
                        .setActivatedYear(calendar.get(Calendar.YEAR))
                        .setMaxYear(calendar.get(Calendar.YEAR))
                        .setTitle("Select Academic Year")
                .showYearOnly()
                .build().show();
}
        });

        // Logs the score of the locally created analysis before any response has arrived.
        Log.d("TAG", "onCreateView:score is  "+analysis.getScore());

        return view;
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
       // Stored for onCreateView and for the response listeners, all of which run after this
       // callback.
       this.ctx = context;
       Log.d("TAG", "onAttach: Attendance fragment is attached ");


    }

    /**
     * Builds a getStudentAttendanceReport request for the profile's student and institute over the
     * given period and queues it; createMyReqSuccessListener handles the reply. Callers pass
     * yyyy-MM-dd strings.
     */
    private void fetchAttendance(String fromDate, String toDate){
        // Shown until the success listener hides it; the error listener is given this same
        // progress bar.
        sessionsProgress.setVisibility(View.VISIBLE);
        EdoServiceRequest request = new EdoServiceRequest();
        EdoStudent student = new EdoStudent();

        student.setId(profile.getId());
        student.setToken(profile.getUniversalToken());
        request.setStudent(student);
        EDOInstitute institute = new EDOInstitute();
        institute.setId(profile.getInstituteId());
        request.setInstitute(institute) ;
        if (fromDate == null && toDate == null){
            request.setEndTime(fromDate);
        }else {
            request.setStartTime(fromDate);
            request.setEndTime(toDate);
        }
        Log.d("TAG", "fetchAttendance: dates are  "+fromDate + "\n" + toDate);

        StringRequest myReq = ServiceUtil.getStringRequest("getStudentAttendanceReport",
                createMyReqSuccessListener(),
                ServiceUtil.createMyReqErrorListener(sessionsProgress,getActivity()),
                request);

        // The request goes on the shared queue from RequestQueueProvider, so its reply arrives
        // later through the listeners, not inside this method.
        RequestQueueProvider.getInstance(ctx).getRequestQueue().add(myReq);
    }

    private Response.Listener<String> createMyReqSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Hidden first so it goes away on every reply that reaches this listener,
                // including the no-data branch.
                sessionsProgress.setVisibility(View.GONE);
                System.out.println("Attendance Response ==> " + response);
                days = new ArrayList<>();
                EdoServiceResponse edoServiceResponse = Utils.convertJson(EdoServiceResponse.class, response);

                // The list is filled only when the reply is OK and carries a student with at least
                // one schedule. Otherwise the else branch shows the no-data text and days stays
                // empty.
                if (ServiceUtil.isResponseOk(edoServiceResponse) && edoServiceResponse.getStudent()!=null && edoServiceResponse.getStudent().getSchedule()!=null && edoServiceResponse.getStudent().getSchedule().size() > 0){

                    noDataImg.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.VISIBLE);
                    noData.setVisibility(View.GONE);
                    totalScore.setVisibility(View.VISIBLE);

                    // Groups schedules by date string. dateMap finds an existing day in one
                    // lookup, while days keeps the days in the order their first schedule
                    // appeared. For schedules dated A, A, B the list gets two days: A with two
                    // schedules and B with one.
                    Map<String,AttendanceDay> dateMap = new HashMap<>();


                    BigDecimal score = BigDecimal.ZERO;
                    for (Schedule schedule : edoServiceResponse.getStudent().getSchedule()) {

                        if (dateMap.get(schedule.getDate()) != null) {
                            dateMap.get(schedule.getDate()).getSchedules().add(schedule);
                        }
                        else {
                            AttendanceDay attendanceDay = new AttendanceDay();
                            attendanceDay.setDate(schedule.getDate());
                            attendanceDay.setSchedules(new ArrayList<Schedule>());
                            attendanceDay.getSchedules().add(schedule);
                            // The day's percentage comes from the first schedule seen for that
                            // date; later schedules on the same date join its list but do not
                            // change it.
                            attendanceDay.setPercentage(schedule.getAttendance());
                            days.add(attendanceDay);
                            dateMap.put(schedule.getDate(), attendanceDay);
                        }

                    }
                    // score stays zero when the response has no analysis or no score, which places it
                    // in the lowest band.
                    if (edoServiceResponse.getStudent().getAnalysis() != null && edoServiceResponse.getStudent().getAnalysis().getScore() !=null){
                        score=edoServiceResponse.getStudent().getAnalysis().getScore();
                    }

                    Log.d("TAG", "onResponse:Attendance fragment is context is  "+ctx );

                    // The band drawables are read through ctx, so badge styling is skipped if the
                    // fragment was detached while the reply was in flight.
                    if (isAdded()) {
                        // Bands: 50 or below is low, above 50 up to 75 is average, above 75 is
                        // high. The text is the score rounded to a whole number, so 75.4 gets the
                        // high drawable but reads 75%, and 62.5 reads 63%.
                        if (score.compareTo(new BigDecimal("50"))<=0){
                            totalScore.setBackground(ctx.getResources().getDrawable(R.drawable.low_percentage));
                            totalScore.setText(Math.round(Float.parseFloat(String.valueOf(score))) + "%");

                        } else  if (score.compareTo(new BigDecimal("50"))>0 && score.compareTo(new BigDecimal("75"))<=0){
                            totalScore.setBackground(ctx.getResources().getDrawable(R.drawable.average_percentage));
                            // Reads the score from the analysis again rather than from score. In
                            // this branch and the next they hold the same value, because score
                            // only exceeds 50 when it was copied from there.
                            totalScore.setText(Math.round(Float.parseFloat(String.valueOf(edoServiceResponse.getStudent().getAnalysis().getScore()))) + "%");

                        } else  if (score.compareTo(new BigDecimal("75"))>0){
                            totalScore.setBackground(ctx.getResources().getDrawable(R.drawable.percentage));
                            totalScore.setText(Math.round(Float.parseFloat(String.valueOf(edoServiceResponse.getStudent().getAnalysis().getScore()))) + "%");
                        }
                    }



                }
                else {
                    totalScore.setVisibility(View.GONE);
                    recyclerView.setVisibility(View.GONE);
                    noData.setVisibility(View.VISIBLE);
                    noData.setText("No attendance data found for your profile. Attendance will only be available when your institute uploads the same");
                }
                // Runs in both branches, so a reply with no data replaces the previous rows with
                // an empty list.
                AttendanceAdapter attendanceAdapter = new AttendanceAdapter(days,ctx);
                recyclerView.setAdapter(attendanceAdapter);
                attendanceAdapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * year is a calendar year. The server resolves the academic year that the request's from date
     * falls in.
     */
    private void getDates(int year) {

        // Sends a getAcademicYear request for the profile's institute. Its listener turns the
        // reply into an attendance request covering the whole academic year.
        sessionsProgress.setVisibility(View.VISIBLE);
        EdoServiceRequest request = new EdoServiceRequest();
        EdoStudent student = new EdoStudent();
        student.setToken(profile.getUniversalToken());
        student.setId(profile.getId());
        EDOInstitute institute = new EDOInstitute();
        institute.setId(profile.getInstituteId());
        request.setInstitute(institute);
        // Only the year is replaced, so the from date keeps today's month, day and time; choosing
        // an earlier year in the yearly picker sends the same calendar day in that year.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.YEAR, year);
        request.setFromDate(cal.getTime());
        Log.d("TAG", "getDates: selected year is "+ year );

        StringRequest myReq = ServiceUtil.getStringRequest("getAcademicYear",
                createGetDateSuccessListener(),
                ServiceUtil.createMyReqErrorListener(sessionsProgress,getActivity()),
                request);

        RequestQueueProvider.getInstance(ctx).getRequestQueue().add(myReq);
    }
    private Response.Listener<String> createGetDateSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                sessionsProgress.setVisibility(View.GONE);
                System.out.println("Getdates Response ==> " + response);

                try {
                    EdoServiceResponse edoServiceResponse = Utils.convertJson(EdoServiceResponse.class, response);
                    // At least two calendar entries are needed, because the first is read as the
                    // year's start and the second as its end. With fewer, only the progress bar is
                    // hidden and the screen keeps what it showed.
                    if (ServiceUtil.isResponseOk(edoServiceResponse) && edoServiceResponse.getCalendar() != null && edoServiceResponse.getCalendar().size() > 1) {

                        String startTime = edoServiceResponse.getCalendar().get(0).getDateString();
                        String endTime = edoServiceResponse.getCalendar().get(1).getDateString();

                        // Requested before the dates are parsed for the label. If parsing or
                        // formatting throws, the catch below prints it and the label is not
                        // updated, but the attendance request has already gone out.
                        fetchAttendance(startTime, endTime);

                        Date dateSt = Utils.parseDate(startTime, "yyyy-MM-dd");

                        Date dateE = Utils.parseDate(endTime, "yyyy-MM-dd");

                        selectedDate.setText(Utils.convertDate(dateSt, "MMM dd") + " - " + Utils.convertDate(dateE, "MMM dd"));

                    }
                } catch (Exception ex) {
                    ex.printStackTrace();

                }


            }
        };
    }


}
