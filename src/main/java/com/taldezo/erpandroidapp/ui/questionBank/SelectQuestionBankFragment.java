/*
 * Lists the question bank sources a student can pick from. onCreateView inflates the layout, loads
 * the cached profile, binds the list and progress views and sets the title. onResume then calls
 * fetchSubjects, which sends the student's id, token and institute id to "getQuestionBankSources"
 * through the queue from RequestQueueProvider. The success listener always starts the list with a
 * built-in legacy entry and, when the profile has an institute id, an own-institute entry. It then
 * appends the institutes returned in the response's admins and hands the result to a QBankAdapter.
 */
package com.taldezo.erpandroidapp.ui.questionBank;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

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
import com.taldezo.erpandroidapp.ui.adapter.QBankAdapter;
import com.taldezo.erpandroidapp.util.FirebaseUtil;
import com.taldezo.erpandroidapp.util.RequestQueueProvider;
import com.taldezo.erpandroidapp.util.ServiceUtil;
import com.taldezo.erpandroidapp.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class SelectQuestionBankFragment extends Fragment {
    public static final String TITLE = "Question Banks";
    private static final String TAG="QSelect";
    private UserInfo profile;
    private RecyclerView qbankRv;

    /**
     * Info about the progress currently happening on the screen
     */
    private ProgressBar progress;
    private TextView noSubjectsResult;

    /**
     * Firebase analytics for logging events
     */
    private FirebaseAnalytics firebaseAnalytics;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_select_q_bank, container, false);
        // The profile is read here so it is ready by onResume; fetchSubjects reads it again only
        // when it is still null and a context is attached.
        profile = Utils.getSharedPrefsJson(getContext(), UserInfo.class, "userProfile");
        qbankRv = view.findViewById(R.id.qbankRecylclerView);
        Utils.setupRecyclerView(qbankRv, getActivity());
        progress = view.findViewById(R.id.qbankProgressBar);
        FirebaseUtil.setCurrentScreen(getActivity(), this);
        getActivity().setTitle(TITLE);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Running the request on every resume rebuilds the source list each time the fragment
        // becomes visible again.
        fetchSubjects();
    }

    /**
     * Loads the bank sources. An exception while building or queuing the request, such as a null
     * activity once the fragment is detached, is caught and shown as the profile message.
     */
    private void fetchSubjects() {
        try {
            if(profile == null && getContext() != null ) {
                profile = Utils.getSharedPrefsJson(getContext(), UserInfo.class, "userProfile");
            }
            if(profile == null) {
                Utils.createToast(getContext(), "Invalid profile! Please logout and login again.");
                return;
            }
            progress.setVisibility(View.VISIBLE);
            EdoServiceRequest request = new EdoServiceRequest();
            EdoStudent student = new EdoStudent();
            student.setId(profile.getId());
            student.setToken(profile.getUniversalToken());
            request.setStudent(student);
            EDOInstitute institute = new EDOInstitute();
            // Unlike the subject screen, this request always carries the student's own institute
            // id and no status.
            institute.setId(profile.getInstituteId());
            request.setInstitute(institute);

            StringRequest stringRequest = ServiceUtil.getStringRequest(
                    "getQuestionBankSources", createMyReqSuccessListener(),
                    ServiceUtil.createMyReqErrorListener(progress, getActivity()), request);

            //Add the request to the request queue
            RequestQueueProvider.getInstance(getActivity().getApplicationContext()).getRequestQueue().add(stringRequest);
        } catch(Exception e) {
            Utils.createToast(getContext(), "Invalid profile! Please logout and login again.");
        }

    }

    private Response.Listener<String> createMyReqSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                progress.setVisibility(View.GONE);
                System.out.println("Question Bank sources ==> " + response);

                EdoServiceResponse ers = Utils.convertJson(EdoServiceResponse.class, response);

                //Legacy and own institute banks are always listed first
                List<EDOInstitute> sourcesList = new ArrayList<>();
                // The legacy entry is built locally with no id and status "legacy", the value
                // QSubjectActivity maps to the student's own institute.
                EDOInstitute myEdofox = new EDOInstitute();
                myEdofox.setName("Edofox legacy question bank");
                myEdofox.setStatus("legacy");
                sourcesList.add(myEdofox);
                // With institute id 7 the list starts as legacy, then My Institute with id 7, and
                // the returned admins follow in response order; without an institute id only the
                // legacy entry leads.
                if(profile != null && profile.getInstituteId() != null) {
                    EDOInstitute myInstitute = new EDOInstitute();
                    myInstitute.setName("My Institute question bank");
                    myInstitute.setId(profile.getInstituteId());
                    sourcesList.add(myInstitute);
                }
                //Add found ones from the api
                if(ServiceUtil.isResponseOk(ers) && ers.getAdmins() != null && ers.getAdmins().size() > 0 ) {
                    for (EDOInstitute institute: ers.getAdmins()) {
                        sourcesList.add(institute);
                    }
                }
                // A new adapter replaces the previous one on each reply, so the list shown always
                // comes from the latest response.
                QBankAdapter adapter = new QBankAdapter(sourcesList);
                qbankRv.setAdapter(adapter);

            }
        };
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }

}
