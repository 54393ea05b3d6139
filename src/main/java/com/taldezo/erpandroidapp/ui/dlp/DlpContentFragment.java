/*
 * Shows one kind of chapter content in a list and filters it by title from the search bar. A null
 * type lists video lectures, "DOC" lists documents, and "EXAM" lists exams. newInstance stores the
 * ids and type both in fields and in arguments, and onCreate reads them back from the arguments.
 * onCreateView and onResume both call loadContent, which queues a service request; its success
 * listener picks the exam or classwork adapter and toggles the empty-state views. filterContent
 * works on the lists that listener stores, so search has no effect until a load succeeds.
 */
package com.taldezo.erpandroidapp.ui.dlp;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.domain.service.ClassworkData;
import com.taldezo.erpandroidapp.domain.service.ExamData;
import com.taldezo.erpandroidapp.domain.service.java.EDOPackage;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceRequest;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceResponse;
import com.taldezo.erpandroidapp.domain.service.java.EdoStudent;
import com.taldezo.erpandroidapp.ui.adapter.ClassworkAdapter;
import com.taldezo.erpandroidapp.ui.adapter.ExamsAdapter;
import com.taldezo.erpandroidapp.util.RequestQueueProvider;
import com.taldezo.erpandroidapp.util.ServiceUtil;
import com.taldezo.erpandroidapp.util.Utils;
import com.tonyodev.fetch2.Fetch;

import java.util.ArrayList;
import java.util.List;

public class DlpContentFragment extends Fragment {
    public static final CharSequence TITLE = "";

    private List<ClassworkData> list;
    private List<ExamData> examList;
    private ClassworkAdapter adapter;

    private RecyclerView recyclerView;
    private ExamsAdapter examsAdapter;

    private ProgressBar progress;

    /**
     * Argument keys for the ids; these are stored as Serializable, so a null id survives
     * separately from 0.
     */
    private static final String ARG_CHAPTER_ID = "param1";
    private static final String ARG_CLASSROOM_ID = "param2";
    private static final String TAG = "DlpContentFragment";

    private UserInfo userInfo;

    private SearchView searchView;
    private String contentType;
    private ImageView noContentAnimationView;
    private TextView result;
    /**
     * The download client is not put into the arguments, so it is present only when set through
     * newInstance or setConfig.
     */
    private Fetch config;
    /**
     * Boxed so that "not set" stays null; loadContent treats null and 0 alike as invalid.
     */
    private Integer chapterId,classroomId;

    public void setChapterId(Integer chapterId) {
        this.chapterId = chapterId;
    }

    public void setClassroomId(Integer classroomId) {
        this.classroomId = classroomId;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    public DlpContentFragment() {

    }

    /**
     * The type picks the service call: "EXAM" calls getChapterExams, and any other value,
     * including null, calls getChapterContent with the type passed on as the request type.
     */
    public static DlpContentFragment newInstance(Integer chapterId, Integer classroomId, String type, Fetch config) {

        DlpContentFragment fragment = new DlpContentFragment();
        fragment.setChapterId(chapterId);
        fragment.setClassroomId(classroomId);
        fragment.setContentType(type);
        fragment.setConfig(config);
        // Kept in the arguments too, which a fragment made again (rotation, process restore) gets back.
        Bundle args = new Bundle();
        args.putSerializable(ARG_CHAPTER_ID, chapterId);
        args.putSerializable(ARG_CLASSROOM_ID, classroomId);
        args.putString("type", type);
        fragment.setArguments(args);

        Log.d(TAG, "newInstance: chapterId = "+chapterId);
        Log.d(TAG, "newInstance: classroomId = "+classroomId);
        Log.d(TAG, "newInstance: contentType = "+type);
        Log.d(TAG, "newInstance: config = "+config);

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate: STARTED");
        // Needed for onCreateOptionsMenu to be called, which is what adds the search action.
        setHasOptionsMenu(true);
        // The arguments win over values set through the setters; after newInstance both hold the
        // same ids and type.
        if (getArguments() != null) {
            chapterId = (Integer) getArguments().getSerializable(ARG_CHAPTER_ID);
            classroomId = (Integer) getArguments().getSerializable(ARG_CLASSROOM_ID);
            contentType = getArguments().getString("type");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        Log.d(TAG, "onCreateView: STARTED DLP Fragment");
        View rootView =  inflater.inflate(R.layout.fragment_dlp_videos, container, false);
        recyclerView = rootView.findViewById(R.id.dlpVideosRecyclerview);
        progress = rootView.findViewById(R.id.dlpVideoProgressBar);
        noContentAnimationView = rootView.findViewById(R.id.noContentAnimation);
        result = rootView.findViewById(R.id.dlpVideoResultTextView);


        Utils.setupRecyclerView(recyclerView,getActivity());

        // Read once here; loadContent tries shared preferences again if this returned null.
        userInfo = Utils.getSharedPrefsJson(getActivity(),UserInfo.class, "userProfile");

        // Each call queues a new request; this call and the one in onResume can both run when the
        // fragment first appears, and the later reply replaces the adapter.
        loadContent();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadContent();
    }

    /**
     * Builds an EdoServiceRequest from the student id and token, the classroom as the current
     * package, and the chapter as subject. For example, chapterId 0 shows a toast and the
     * empty-state views and sends no request.
     */
    private void loadContent(){
        Log.d(TAG, "loadContent: chapterId = "+chapterId);
        Log.d(TAG, "loadContent: classroomId = "+classroomId);
        if(chapterId==null || classroomId==null || chapterId==0 || classroomId==0){
            Utils.createToast(getActivity(), "Invalid subject/chapter selected. Go back and try again.");
            noContentAnimationView.setVisibility(View.VISIBLE);
            result.setVisibility(View.VISIBLE);
            return;
        }
        if(userInfo==null && getContext()!=null){
            userInfo = Utils.getSharedPrefsJson(getContext(),UserInfo.class, "userProfile");
        }
        if(userInfo==null){
            Utils.createToast(getContext(), "Invalid profile! Please logout and login again.");
            return;
        }
        progress.setVisibility(View.VISIBLE);
        String myRequest = "getChapterContent";

        EdoServiceRequest edoServiceRequest = new EdoServiceRequest();
        EdoStudent student = new EdoStudent();
        student.setId(userInfo.getId());
        student.setToken(userInfo.getUniversalToken());
        EDOPackage edop = new EDOPackage();
        edop.setId(classroomId);
        student.setCurrentPackage(edop);
        edoServiceRequest.setStudent(student);
        edoServiceRequest.setSubjectId(chapterId);
        // For videos this is null and for documents it is "DOC"; the server tells the two lists
        // apart by this value.
        edoServiceRequest.setRequestType(contentType);

        if(contentType!=null && contentType.equals("EXAM")){
            myRequest = "getChapterExams";
        }

        // ServiceUtil's error listener receives the progress bar and activity, so a failed request
        // is handled there.
        StringRequest myReq = ServiceUtil.getStringRequest(myRequest,createMyReqSuccessListener(), ServiceUtil.createMyReqErrorListener(progress,getActivity()),edoServiceRequest);

        RequestQueueProvider.getInstance(getActivity().getApplicationContext()).getRequestQueue().add(myReq);
    }

    private Response.Listener<String> createMyReqSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Hidden before any branching, so it is cleared whether or not the reply holds
                // content.
                progress.setVisibility(View.GONE);
                System.out.println("Response getChapterContent==> " + response);
                EdoServiceResponse edoResponse = Utils.convertJson(EdoServiceResponse.class, response);

                // Uses the same contentType test as loadContent, so the reply is read the way it
                // was requested: exams for "EXAM", lectures otherwise.
                if(contentType!=null && contentType.equals("EXAM")){
                    //Exam elements into Exams Adapter
                    if (ServiceUtil.isResponseOk(edoResponse) && edoResponse.getExams() != null
                            && edoResponse.getExams().size() > 0) {

                        examList = ServiceUtil.convertToExamData(edoResponse.getExams());

                        examsAdapter = new ExamsAdapter(examList);
                        recyclerView.setAdapter(examsAdapter);
                        noContentAnimationView.setVisibility(View.GONE);
                        result.setVisibility(View.GONE);

                    }else{
                        noContentAnimationView.setVisibility(View.VISIBLE);
                        result.setVisibility(View.VISIBLE);

                    }
                }else{
                    //Video/PDF elements into Classwork Adapter
                    if (ServiceUtil.isResponseOk(edoResponse) && edoResponse.getLectures() != null
                            && edoResponse.getLectures().size() > 0) {

                        list = ServiceUtil.convertToClasswork(edoResponse.getLectures());
                        // The classwork adapter also receives the profile and the shared download
                        // client.
                        adapter = new ClassworkAdapter(list,userInfo);
                        adapter.setConfig(config);
                        recyclerView.setAdapter(adapter);
                        if (recyclerView != null) {
                            // Posting the refresh places it after the work already queued on the
                            // view's main thread.
                            recyclerView.post(new Runnable() {
                                @Override
                                public void run() {
                                    recyclerView.getAdapter().notifyDataSetChanged();
                                }
                            });
                        }
                        noContentAnimationView.setVisibility(View.GONE);
                        result.setVisibility(View.GONE);

                    }else{
                        noContentAnimationView.setVisibility(View.VISIBLE);
                        result.setVisibility(View.VISIBLE);
                    }
                }
            }
        };
    }


    public void setConfig(Fetch config) {
        this.config = config;
    }

    public Fetch getConfig() {
        return config;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The search item comes from this fragment's menu resource, and its SearchView is tied to
        // the activity's searchable configuration.
        inflater.inflate(R.menu.search_menu, menu);
        MenuItem item = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        if (item != null) {
            searchView = (SearchView) item.getActionView();
        }
        if (searchView != null) {

            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
                public boolean onQueryTextChange(String newText) {
                    // Queries of one or two characters are ignored
                    if (newText != null && newText.length() != 0 & newText.length() <= 2) {
                        return false;
                    }
                    filterContent(newText);
                    return true;
                }

                public boolean onQueryTextSubmit(String query) {
                    // Submitting only logs the query; filtering happens as the text changes.
                    Log.i("onQueryTextSubmit", query);
                    return true;
                }

            };
            searchView.setOnQueryTextListener(queryTextListener);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Case-insensitive substring match on the title or exam name; for example, "alg" keeps "Linear
     * Algebra". Each pass filters the full stored list, so both narrowing and widening a query
     * work. Blank or whitespace-only text restores the full list.
     */
    private void filterContent(String searchedText) {
        if(adapter!=null) {
            if ((searchedText == null) || (searchedText.trim().length() == 0)) {
                adapter.setmDataset(list);
                return;
            }
            searchedText = searchedText.toLowerCase();
            // With no stored items the adapter is left unchanged.
            if (list != null && list.size() > 0) {
                List<ClassworkData> filteredResult = new ArrayList<>();
                for (ClassworkData cd : list) {
                    if (cd.getTitle() != null && cd.getTitle().toLowerCase().contains(searchedText)) {
                        filteredResult.add(cd);
                    }
                }
                adapter.setmDataset(filteredResult);
            }
        }else if(examsAdapter!=null){

            if ((searchedText == null) || (searchedText.trim().length() == 0)) {
                examsAdapter.setExams(examList);
                return;
            }
            searchedText = searchedText.toLowerCase();
            if (examList != null && examList.size() > 0) {
                List<ExamData> filteredResult = new ArrayList<>();
                for (ExamData ed : examList) {
                    if (ed.getExam_name() != null && ed.getExam_name().toLowerCase().contains(searchedText)) {
                        filteredResult.add(ed);
                    }
                }
                examsAdapter.setExams(filteredResult);
            }

        }
    }
}
