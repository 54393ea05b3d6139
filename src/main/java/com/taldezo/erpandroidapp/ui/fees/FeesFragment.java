/*
 * Shows the signed-in student's fee records in a list. When the view is created, it reads the
 * saved user profile, binds the views and at once sends a getStudentFees request through Volley.
 * That request carries the student's id and token and the institute id. The success listener then
 * either fills the RecyclerView or shows a no-data message, while failures go to the shared error
 * listener from ServiceUtil, which is given the progress bar and activity.
 */
package com.taldezo.erpandroidapp.ui.fees;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.domain.service.java.EDOInstitute;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceRequest;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceResponse;
import com.taldezo.erpandroidapp.domain.service.java.EdoStudent;
import com.taldezo.erpandroidapp.domain.service.java.EdoStudentFees;
import com.taldezo.erpandroidapp.ui.adapter.FeesAdapter;
import com.taldezo.erpandroidapp.util.FirebaseUtil;
import com.taldezo.erpandroidapp.util.ServiceUtil;
import com.taldezo.erpandroidapp.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class FeesFragment extends Fragment {
    /**
     * Rebuilt on every successful response and handed to a new FeesAdapter; it is empty when no
     * fees came back.
     */
    private List<EdoStudentFees> list;
    private RecyclerView feesRcv;
    private UserInfo profile;
    private TextView textView;
    private ProgressBar progressBar;
    private ImageView noData;
    private FirebaseAnalytics firebaseAnalytics;

    @Override
    public void onResume() {
        super.onResume();
    }

    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View root = inflater.inflate(R.layout.fragment_fees, container, false);

        // fetchStudentFees builds its request from this profile, so it must be loaded before that
        // call below.
        profile = Utils.getSharedPrefsJson(getContext(),UserInfo.class,"userProfile");
        feesRcv = root.findViewById(R.id.rcv_fees);
        Utils.setupRecyclerView(feesRcv,getActivity());
        textView=root.findViewById(R.id.fees_tv);
        progressBar = root.findViewById(R.id.fees_progressBar);
        noData = root.findViewById(R.id.no_data_found);
        // The message view starts visible and is hidden only when fees are found.
        textView.setVisibility(View.VISIBLE);
        FirebaseUtil.setCurrentScreen(getActivity(),this);
        fetchStudentFees();
        return root;
    }

    /**
     * Shows the progress bar, builds the request body from the cached profile and queues it on a
     * newly created Volley request queue. The success listener below hides the bar again.
     */
    private void fetchStudentFees() {
        progressBar.setVisibility(View.VISIBLE);

        EdoServiceRequest request = new EdoServiceRequest();
        EdoStudent student = new EdoStudent();
        student.setId(profile.getId());
        student.setToken(profile.getUniversalToken());
        request.setStudent(student);
        EDOInstitute edoInstitute = new EDOInstitute();
        edoInstitute.setId(profile.getInstituteId());
        request.setInstitute(edoInstitute);
        StringRequest stringRequest =
                ServiceUtil.getStringRequest("getStudentFees",createMyReqSuccessListener(), ServiceUtil.createMyReqErrorListener(progressBar,getActivity()),request);
        Volley.newRequestQueue(getContext()).add(stringRequest);
    }


    private Response.Listener<String> createMyReqSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                feesRcv.setVisibility(View.VISIBLE);
                progressBar.setVisibility(View.GONE);
                Log.d("TAG", "onResponse:studentFeesList is " + response);
                // A new list is created for each response, so rows from an earlier response are
                // not carried over.
                list=new ArrayList<>();
                EdoServiceResponse edoServiceResponse = Utils.convertJson(EdoServiceResponse.class, response);
                // Fees are shown only if the response passes ServiceUtil's check and carries a
                // non-empty fees list. For example, a valid response with zero fees takes the else
                // branch and shows the message instead.
                if(ServiceUtil.isResponseOk(edoServiceResponse) && edoServiceResponse.getStudent().getFeesList()!=null && edoServiceResponse.getStudent().getFeesList().size()>0){
                    textView.setVisibility(View.GONE);
                    Log.d("TAG", "onResponse: feeslists are  " +edoServiceResponse.getStudent().getFeesList());
                    noData.setVisibility(View.GONE);
                    for( EdoStudentFees currentStudentFees : edoServiceResponse.getStudent().getFeesList()){
                        Log.d("TAG", "onResponse:student fees are " + currentStudentFees);
                        list.add(currentStudentFees);
                    }
                }else{
                    // The no-data branch hides the list and replaces the message text, so the
                    // message reads the same however the response failed the check.
                    feesRcv.setVisibility(View.GONE);
                    textView.setText("No Fees related data found for your profile. Kindly contact your institute to know more");
                    textView.setVisibility(View.VISIBLE);
                }
                // The adapter is set on both branches, so a no-data response leaves the hidden
                // list holding an empty adapter.
                feesRcv.setAdapter(new FeesAdapter(list,getContext()));
            }
        };
    }


}
