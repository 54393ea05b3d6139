/*
 * Shows one tab page of doubts, filtered by the doubtType string taken from the fragment
 * arguments. When the view is created and again on each resume, the page sends two admin requests.
 * "getFeedbackData" returns the doubt list, narrowed to selectedSubject when that is positive.
 * "getFeedbackSummary" returns the subjects shown in a horizontal strip, whose adapter is handed
 * this fragment. setSelectedSubject and the public fetchDoubts let a subject choice narrow the
 * list and then reload it. The add button starts ChooseSubjectActivity for a result and is hidden
 * for parent accounts.
 */
package com.taldezo.erpandroidapp.ui.doubts;

import android.content.Intent;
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.domain.service.Question;
import com.taldezo.erpandroidapp.domain.service.java.EDOInstitute;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceRequest;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceResponse;
import com.taldezo.erpandroidapp.domain.service.java.EdoStudent;
import com.taldezo.erpandroidapp.ui.adapter.DoubtsAdapter;
import com.taldezo.erpandroidapp.ui.adapter.SubjectAdapter;
import com.taldezo.erpandroidapp.util.RequestQueueProvider;
import com.taldezo.erpandroidapp.util.ServiceUtil;
import com.taldezo.erpandroidapp.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class DoubtsContentFragment extends Fragment {
    private static final String TAG = "Doubts";
    private UserInfo profile;
    /**
     * A new subject adapter replaces this one on every successful summary response.
     */
    private SubjectAdapter subjectsAdapter;
    /**
     * The doubt adapter is created on the first non-empty response and reused afterwards.
     */
    private DoubtsAdapter adapter;
    private List<Question> list;
    private RecyclerView subjectsRecyclerView, doubtsRecyclerView;
    private SearchView searchView;
    private ProgressBar progress;
    private String doubtType;
    /**
     * A null or non-positive value leaves the doubt request without a subject filter.
     */
    private Integer selectedSubject;
    private TextView noDoubtsTextView;
    private ImageView noDoubtsImageView;
    private FloatingActionButton addDoubt;
    /**
     * These request codes are used for the subject and chapter screens in the doubt flow.
     */
    public static final int SUBJECT_ACTIVITY = 10;
    public static final int CHAPTER_ACTIVITY = 11;

    /**
     * The type is kept in the arguments bundle, so a fragment the system recreates keeps it.
     */
    public static DoubtsContentFragment newInstance(String doubtType) {
        DoubtsContentFragment fragment = new DoubtsContentFragment();
        Bundle args = new Bundle();
        args.putString("doubtType", doubtType);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * When the fragment has arguments, onCreateView overwrites this value with the one stored in
     * the arguments.
     */
    public void setDoubtType(String doubtType) {
        this.doubtType = doubtType;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_doubt_content, container, false);
        if (getArguments() != null) {
            // Read from the arguments here, so that both the first fetch below and later fetches
            // use the tab's type.
            doubtType = getArguments().getString("doubtType");
        }
        noDoubtsTextView = view.findViewById(R.id.noDoubtTextView);
        noDoubtsImageView = view.findViewById(R.id.noDoubtImageView);
        // The stored "is_parent" flag decides whether the add-doubt button is shown.
        boolean isParent = (boolean) Utils.getSharedPrefsValue(getContext(), "boolean", "is_parent");

        doubtsRecyclerView = view.findViewById(R.id.doubtsRecyclerView);
        Utils.setupRecyclerView(doubtsRecyclerView, getActivity());

        progress = view.findViewById(R.id.doubtsProgressBar);

        addDoubt = view.findViewById(R.id.btnAddNewDoubt);
        if (isParent) {
            addDoubt.setVisibility(View.GONE);
        } else {
            addDoubt.setVisibility(View.VISIBLE);
        }
        addDoubt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), ChooseSubjectActivity.class);
                startActivityForResult(intent, SUBJECT_ACTIVITY);
            }
        });

        // The profile must be loaded before the fetch calls below, because both of them stop with
        // a toast when it is null.
        profile = Utils.getSharedPrefsJson(getContext(), UserInfo.class, "userProfile");

        subjectsRecyclerView = view.findViewById(R.id.doubtSubjectsRecyclerView);
        // The subject strip scrolls horizontally; its adapter is attached only when the summary
        // response arrives.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        subjectsRecyclerView.setLayoutManager(layoutManager);
        // The calls here are followed by the same two calls in onResume.
        fetchDoubts();
        loadSummary();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        fetchDoubts();
        loadSummary();
    }

    /**
     * Builds the doubt-list request from the profile, the tab's type and the optional subject,
     * then queues it; the success listener fills the list.
     */
    public void fetchDoubts() {
        if (profile == null) {
            Toast.makeText(getContext(), "Invalid profile.. Please try again ..", Toast.LENGTH_LONG).show();
            return;
        }

        EdoServiceRequest request = new EdoServiceRequest();
        EdoStudent student = new EdoStudent();
        student.setId(profile.getId());
        student.setToken(profile.getUniversalToken());
        request.setStudent(student);
        EDOInstitute edoInstitute = new EDOInstitute();
        edoInstitute.setId(profile.getInstituteId());
        request.setInstitute(edoInstitute);
        // The page's doubtType is sent as the search filter, so each tab asks only for its own
        // kind of doubt.
        request.setSearchFilter(doubtType);

        progress.setVisibility(View.VISIBLE);
        // For example, a value of 0 or null sends no subject id, and 7 sends subject 7.
        if (selectedSubject != null && selectedSubject > 0) {
            request.setSubjectId(selectedSubject);
        }
        // This goes through ServiceUtil's admin request builder, not the plain one used by the
        // subject screens.
        StringRequest stringRequest = ServiceUtil.getAdminStringRequest("getFeedbackData", createMyReqSuccessListener(), ServiceUtil.createMyReqErrorListener(progress, getActivity()), request);
        RequestQueueProvider.getInstance(getActivity().getApplicationContext()).
                getRequestQueue().add(stringRequest);
    }

    private Response.Listener<String> createMyReqSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "onResponse:getFeedbackData Response ==> " + response);
                progress.setVisibility(View.GONE);
                EdoServiceResponse edoServiceResponse = Utils.convertJson(EdoServiceResponse.class, response);

                // The doubts sit two levels deep, in getTest().getTest(); every level must be
                // non-null and the list non-empty.
                if (ServiceUtil.isResponseOk(edoServiceResponse) && edoServiceResponse.getTest() != null
                        && edoServiceResponse.getTest().getTest() != null && edoServiceResponse.getTest().getTest().size() > 0) {
                    if (adapter == null) {
                        adapter = new DoubtsAdapter(edoServiceResponse.getTest().getTest(), profile);
                        doubtsRecyclerView.setAdapter(adapter);
                    } else {
                        // Later responses swap the data of the existing adapter instead of
                        // attaching a new one.
                        adapter.setmDataset(edoServiceResponse.getTest().getTest());
                        System.out.println("Setting doubts " + edoServiceResponse.getTest().getTest() + " for " + doubtType);
                    }
                    noDoubtsTextView.setVisibility(View.GONE);
                    noDoubtsImageView.setVisibility(View.GONE);
                } else {
                    // An empty or failed response gives the existing adapter an empty list, so
                    // doubts from a previous filter are no longer shown.
                    if (adapter != null){
                        adapter.setmDataset(new ArrayList<>());
                    }
                    noDoubtsTextView.setVisibility(View.VISIBLE);
                    noDoubtsImageView.setVisibility(View.VISIBLE);
                }
            }
        };
    }


    public void filterContent(String keyWords) {
    }

    public void reset() {
        if (adapter != null && list != null) {
            adapter.setmDataset(list);
        }
    }

    /**
     * Requests the per-subject summary for this tab's type; only the subject strip depends on it.
     */
    private void loadSummary() {
        if (profile == null) {
            Toast.makeText(getContext(), "Invalid profile.. Please try again ..", Toast.LENGTH_LONG).show();
            return;
        }

        EdoServiceRequest request = new EdoServiceRequest();
        EdoStudent student = new EdoStudent();
        student.setId(profile.getId());
        student.setToken(profile.getUniversalToken());
        request.setStudent(student);
        EDOInstitute edoInstitute = new EDOInstitute();
        edoInstitute.setId(profile.getInstituteId());
        request.setInstitute(edoInstitute);
        request.setSearchFilter(doubtType);
        // Null is passed as the progress bar because the summary request has no spinner of its
        // own.
        StringRequest stringRequest = ServiceUtil.getAdminStringRequest("getFeedbackSummary", summaryResponseListener(), ServiceUtil.createMyReqErrorListener(null, getActivity()), request);
        RequestQueueProvider.getInstance(getActivity().getApplicationContext()).
                getRequestQueue().add(stringRequest);
    }

    private Response.Listener<String> summaryResponseListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d(TAG, "onResponse: getFeedbackSummary Response ==> " + response);
                EdoServiceResponse edoServiceResponse = Utils.convertJson(EdoServiceResponse.class, response);

                // On a failed or empty summary, the strip keeps whatever adapter it already had.
                if (ServiceUtil.isResponseOk(edoServiceResponse) && edoServiceResponse.getSubjects() != null
                        && edoServiceResponse.getSubjects().size() > 0) {
                    // The service subjects are converted by ServiceUtil into the list type that
                    // SubjectAdapter takes.
                    subjectsAdapter = new SubjectAdapter(ServiceUtil.convertToSchoolSubjects(edoServiceResponse.getSubjects()));
                    subjectsAdapter.setFragment(DoubtsContentFragment.this);
                    subjectsRecyclerView.setAdapter(subjectsAdapter);
                }
            }
        };
    }

    /**
     * Only stores the id; the list changes on the next call to fetchDoubts.
     */
    public void setSelectedSubject(Integer selectedSubject) {
        this.selectedSubject = selectedSubject;
    }
}
