/*
 * Shows one type of the student's exams in a RecyclerView and reloads them from the server every
 * time the fragment resumes. The request sends the student id, token and institute id, with
 * examType as the request type. A successful reply is converted to ExamData and becomes the full
 * list. filterContent and reset, called from outside, narrow the adapter to matching names or
 * restore that list, and never change it.
 */
package com.taldezo.erpandroidapp.ui.exam;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.domain.service.ExamData;
import com.taldezo.erpandroidapp.domain.service.java.EDOInstitute;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceRequest;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceResponse;
import com.taldezo.erpandroidapp.domain.service.java.EdoStudent;
import com.taldezo.erpandroidapp.ui.adapter.ExamsAdapter;
import com.taldezo.erpandroidapp.util.FirebaseUtil;
import com.taldezo.erpandroidapp.util.RequestQueueProvider;
import com.taldezo.erpandroidapp.util.ServiceUtil;
import com.taldezo.erpandroidapp.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class ExamsFragment extends Fragment {

    private static final String TAG = "Exams";

    private RecyclerView examsRecyclerView;
    private ExamsAdapter adapter;
    private TextView noExamTextView;
    private ImageView noExamImageView;
    private UserInfo profile;
    private ProgressBar progress;
    private SearchView searchView;
    /**
     * The last full result from the server. Filtering always starts from this list, so clearing
     * the search brings back every exam.
     */
    private List<ExamData> list;
    private FirebaseAnalytics firebaseAnalytics;
    private String examType;

    /**
     * The given exam type is sent to the server as the request type. It is kept in the arguments
     * too, so a fragment the system recreates asks for the same exams.
     */
    public static ExamsFragment newInstance(String examType) {
        ExamsFragment fe = new ExamsFragment();
        fe.setExamType(examType);
        Bundle args = new Bundle();
        args.putString("examType", examType);
        fe.setArguments(args);
        return fe;
    }

    public void setExamType(String examType) {
        this.examType = examType;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View root = inflater.inflate(R.layout.fragment_exams, container, false);
        FirebaseUtil.setCurrentScreen(getActivity(), this);
        if (getArguments() != null) {
            examType = getArguments().getString("examType");
        }

        noExamTextView = root.findViewById(R.id.noExamTextView);
        noExamImageView = root.findViewById(R.id.noExamImageView);
        examsRecyclerView = root.findViewById(R.id.examsRecyclerView);
        Utils.setupRecyclerView(examsRecyclerView, getActivity());
        progress = root.findViewById(R.id.examsProgressBar);
        // Read once per view. fetchExams relies on it and stops early with a toast when it is
        // null.
        profile = Utils.getSharedPrefsJson(getContext(),UserInfo.class, "userProfile");
        return root;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Fetching on every resume refreshes the list, for example after returning from an exam.
        fetchExams();
    }

    private void fetchExams() {
        if(profile == null) {
            Toast.makeText(getContext(), "Invalid profile.. Please try again ..", Toast.LENGTH_LONG).show();
            return;
        }
        // On failure the shared error listener receives this progress bar, and the success
        // listener hides it.
        progress.setVisibility(View.VISIBLE);
        EdoServiceRequest request = new EdoServiceRequest();
        EdoStudent st = new EdoStudent();
        st.setId(profile.getId());
        st.setToken(profile.getUniversalToken());
        request.setStudent(st);
        EDOInstitute ins = new EDOInstitute();
        ins.setId(profile.getInstituteId());
        request.setInstitute(ins);
        request.setRequestType(examType);
        StringRequest stringRequest = ServiceUtil.getStringRequest("getStudentExams", createMyReqSuccessListener(),
                ServiceUtil.createMyReqErrorListener(progress, getActivity()), request);

        // Uses the application context, so the queue is not bound to this fragment's activity.
        RequestQueue requestQueue = RequestQueueProvider.getInstance(getActivity().getApplicationContext()).getRequestQueue();
        requestQueue.add(stringRequest);
    }

    private Response.Listener<String> createMyReqSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "onResponse: Response ==> "+response);
                progress.setVisibility(View.GONE);
                EdoServiceResponse edoServiceResponse = Utils.convertJson(EdoServiceResponse.class, response);
                // A failed or empty response shows the empty-state views and leaves the list and
                // adapter unchanged; exams hide those views again.
                if (ServiceUtil.isResponseOk(edoServiceResponse) && edoServiceResponse.getExams() != null && edoServiceResponse.getExams().size() > 0) {
                    noExamTextView.setVisibility(View.GONE);
                    noExamImageView.setVisibility(View.GONE);
                    Integer selectedPosition = null;
                    if (adapter != null && adapter.selectedPosition != null) {
                        selectedPosition = adapter.selectedPosition;
                    }

                    list = ServiceUtil.convertToExamData(edoServiceResponse.getExams());
                    // The adapter is created once and then reused; later refreshes only replace
                    // its data, so the RecyclerView keeps the same adapter.
                    if (adapter == null) {
                        adapter = new ExamsAdapter(list);
                        examsRecyclerView.setAdapter(adapter);
                    } else {
                        adapter.setExams(list);
                        System.out.println("Setting exams " + list);
                    }

                } else {
                    noExamTextView.setVisibility(View.VISIBLE);
                    noExamImageView.setVisibility(View.VISIBLE);
                }
            }
        };
    }

    /**
     * An adapter exists only after a successful fetch, which also sets list. Matching is a
     * case-insensitive substring test on the exam name: "MATH" becomes "math" and matches "Final
     * Maths Test". Exams with no name never match, and a null or blank query restores the full
     * list.
     */
    public void filterContent(String newText) {
        if (adapter == null) {
            return;
        }
        if (newText == null || newText.trim().length() == 0) {
            adapter.setExams(list);
            return;
        }
        newText = newText.toLowerCase();
        System.out.println("Searching for "+newText+" from "+list.size());
        // When the full list is empty, the adapter keeps whatever it currently shows.
        if (list != null && list.size() > 0) {
            List<ExamData> filtered = new ArrayList<>();
            for (ExamData ed : list) {
                if (ed.getExam_name() != null && ed.getExam_name().toLowerCase().contains(newText)) {
                    filtered.add(ed);
                }
            }
            adapter.setExams(filtered);
        }
    }

    /**
     * Puts the unfiltered list back, and does nothing before the first successful fetch.
     */
    public void reset() {
        if (adapter != null && list != null) {
            adapter.setExams(list);
        }
    }

}
