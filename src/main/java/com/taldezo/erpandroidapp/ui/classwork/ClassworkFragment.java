/*
 * Shows a paged, searchable list of video lectures ("classwork") for the logged-in user, fetched
 * from the "getVideoLectures" service through a shared Volley request queue. Each fetch runs from
 * onResume, the endless-scroll listener, a search-text change or a subject chosen in the subject
 * strip, and builds a request from the stored user profile, the current start index and the
 * optional search text and subject. The response handler creates or reuses the lecture adapter,
 * fills the subject strip once per view, and moves lastIndex to the adapter's item count so the
 * next page starts after the items already shown. Teachers also get a button that opens the upload
 * screen.
 */
package com.taldezo.erpandroidapp.ui.classwork;

import android.Manifest;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.ExoTrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.taldezo.erpandroidapp.DrawerActivity;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.domain.service.ClassworkData;
import com.taldezo.erpandroidapp.domain.service.java.EDOInstitute;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceRequest;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceResponse;
import com.taldezo.erpandroidapp.domain.service.java.EdoStudent;
import com.taldezo.erpandroidapp.ui.adapter.ClassworkAdapter;
import com.taldezo.erpandroidapp.ui.adapter.SubjectAdapter;
import com.taldezo.erpandroidapp.util.DownloadUtils;
import com.taldezo.erpandroidapp.util.EndlessRecyclerViewScrollListener;
import com.taldezo.erpandroidapp.util.FirebaseUtil;
import com.taldezo.erpandroidapp.util.RequestQueueProvider;
import com.taldezo.erpandroidapp.util.ServiceUtil;
import com.taldezo.erpandroidapp.util.Utils;
import com.tonyodev.fetch2.Fetch;

import java.util.ArrayList;
import java.util.List;

public class ClassworkFragment extends Fragment{
    private RecyclerView recyclerView;
    private EndlessRecyclerViewScrollListener scrollListener;
    private ClassworkAdapter classworkAdapter;
    private ProgressBar classworkProgressBar;
    private RecyclerView subjectsRecyclerView;
    private TextView downloadsResultTextView;
    private ImageView noDownloadsImageView;
    private DataSource.Factory dataSourceFactory;
    /**
     * Public and static, so it is shared by every instance; it is set from DownloadUtils.config
     * each time the view is created.
     */
    public static Fetch config;
    private FloatingActionButton addNewVideo;
    private String searchText;
    /**
     * Start index sent with the next lecture request; reset to 0 on resume or by a search, and
     * advanced to the adapter's item count after each non-empty response.
     */
    private Integer lastIndex = 0;
    private SearchView.OnQueryTextListener queryTextListener;
    private UserInfo userInfo;
    /**
     * Subject filter for requests; null sends no subject id, and a non-null value makes each fetch
     * hand the adapter an empty list before sending.
     */
    private Integer selectedSubject;
    private FirebaseAnalytics firebaseAnalytics;

    private SearchView searchView;

    private static final String TAG = "ClassworkFragment";
    private static final int REQUEST_CODE_WRITE_FILES = 1;
    private static final int REQUEST_STORAGE_PERMISSION = 2;

    public View onCreateView(@NonNull LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_classwork, container, false);
        FirebaseUtil.setCurrentScreen(getActivity(), this);
        classworkProgressBar = root.findViewById(R.id.classworkProgressBar);
        downloadsResultTextView = root.findViewById(R.id.downloadsResultTextView);
        noDownloadsImageView = root.findViewById(R.id.noContentAnimation);
        recyclerView = root.findViewById(R.id.classworkRecyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager classworkLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(classworkLayoutManager);

        subjectsRecyclerView = root.findViewById(R.id.subjectsRecyclerView);
        LinearLayoutManager subjectRecyclerManager = new LinearLayoutManager(getActivity(),
                LinearLayoutManager.HORIZONTAL, false);
        subjectsRecyclerView.setLayoutManager(subjectRecyclerManager);

        prepareExoPlayer();
        dataSourceFactory = new DefaultDataSourceFactory(getContext(),
                Util.getUserAgent(getContext(), getActivity().getApplication().
                        getPackageName()));
        // Scrolling near the end loads the next page with the current search text, scrolled set to
        // true and no page index, so the request starts at whatever lastIndex the last response
        // left.
        scrollListener = new EndlessRecyclerViewScrollListener(classworkLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                System.out.println("Scroll view called ..."+page + " index "
                + String.valueOf(lastIndex));
                fetchClasswork(searchText, true, null);
            }
        };

        recyclerView.addOnScrollListener(scrollListener);
        // The storage permission is asked for through the activity with request code 0.
        if (ContextCompat.checkSelfPermission(getActivity(),
                Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(),
                    new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, 0);
        }

        // The user profile is read from shared preferences under "userProfile"; if it is null,
        // every fetch stops early with a "login again" toast.
        userInfo = Utils.getSharedPrefsJson(getActivity(), UserInfo.class,
                "userProfile");
        addNewVideo = root.findViewById(R.id.addNewVideoButton);
        addNewVideo.setVisibility(View.GONE);
        // The upload button stays hidden unless the profile belongs to a teacher.
        if (Utils.isTeacher(userInfo)) {
            addNewVideo.setVisibility(View.VISIBLE);
            addNewVideo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View onClickView) {
                    startActivity(new Intent(getActivity(), UploadVideoActivity.class));
                }
            });
        }

        config = DownloadUtils.config;
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Paging restarts from the first item on each resume, and the fetch is sent without search
        // text or page index.
        lastIndex = 0;
        System.out.println("Resumed "+ config);
        fetchClasswork(null, false, null);
    }

    private void prepareExoPlayer() {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        ExoTrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory();
        TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
    }


    /**
     * A non-null pageIndex overrides lastIndex, so a search restarts at 0, while a null pageIndex
     * continues from where the last response left off. The scrolled flag travels to the success
     * listener and to the adapter's addData calls.
     */
    public void fetchClasswork(final String searchText, final boolean scrolled, final Integer pageIndex) {
        // Nothing is sent without a stored profile, and the progress bar is hidden so it does not
        // stay visible.
        if (userInfo == null || this.lastIndex == null) {
            classworkProgressBar.setVisibility(View.GONE);
            Toast.makeText(getContext(), "Could not fetch classwork.. Please login again ..",
                    Toast.LENGTH_LONG).show();
            return;
        }
        classworkProgressBar.setVisibility(View.VISIBLE);
        if (pageIndex != null) {
            this.lastIndex = pageIndex;
        }
        EdoServiceRequest request = new EdoServiceRequest();
        // A search hands the existing adapter an empty list before the filtered results arrive,
        // and only if an adapter is already attached.
        if (searchText != null) {
            request.setSearchFilter(searchText);
            if (recyclerView.getAdapter() != null) {
                setAdapterData(new ArrayList<>(), scrolled);
                System.out.println("Clearing data to existing adapter ");
            }
        }
        if (selectedSubject != null && recyclerView.getAdapter() != null) {
            setAdapterData(new ArrayList<>(), scrolled);
            System.out.println("Clearing data to existing adapter ");
        }
        EdoStudent student = new EdoStudent();
        student.setId(userInfo.getId());
        student.setToken(userInfo.getUniversalToken());
        // Student id and token, institute id, start index and subject id all go into the one
        // request object that ServiceUtil turns into the string request.
        request.setStartIndex(this.lastIndex);
        request.setSubjectId(selectedSubject);
        request.setStudent(student);
        EDOInstitute institute = new EDOInstitute();
        institute.setId(userInfo.getInstituteId());
        request.setInstitute(institute);
        // The error listener receives the progress bar and activity, so failures are handled
        // outside this class; success goes to handleResponse with the same scrolled flag.
        StringRequest videoRequest = ServiceUtil.getStringRequest("getVideoLectures",
                createMyReqSuccessListener(scrolled),
                ServiceUtil.createMyReqErrorListener(classworkProgressBar, getActivity()), request);
        RequestQueueProvider.getInstance(getActivity()
                .getApplicationContext()).getRequestQueue().add(videoRequest);
    }

    private Response.Listener<String> createMyReqSuccessListener(final boolean appendData) {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                handleResponse(response, appendData);
            }
        };
    }

    private void handleResponse(final String response, final boolean scrolled) {
        Log.d(TAG, "onResponse: Response ==> " + response);
        classworkProgressBar.setVisibility(View.GONE);

        // Convert JSON string to response object
        EdoServiceResponse edoVideoLecturesResponse = Utils.convertJson(EdoServiceResponse.class, response);
        if (ServiceUtil.isResponseOk(edoVideoLecturesResponse) && edoVideoLecturesResponse.getLectures() != null &&
                edoVideoLecturesResponse.getLectures().size() > 0) {
            List<ClassworkData> classwork = ServiceUtil.convertToClasswork(edoVideoLecturesResponse.getLectures());
            // The adapter is created only for the first non-empty response; after that it is
            // reused, and DrawerActivity's config is passed on only when the host activity is a
            // DrawerActivity.
            if (classworkAdapter == null) {
                classworkAdapter = new ClassworkAdapter(classwork, userInfo);
                if (getActivity() instanceof DrawerActivity) {
                    classworkAdapter.setConfig(DrawerActivity.config);
                }
                recyclerView.setAdapter(classworkAdapter);
            } else {
                // A recreated view has a new RecyclerView with no adapter, so the kept adapter is
                // attached again before the new data is applied.
                if (recyclerView.getAdapter() == null) {
                    recyclerView.setAdapter(classworkAdapter);
                }
                // An adapter that already holds items receives the page through updateItems; an
                // empty one receives it through addData with the scrolled flag.
                if (classworkAdapter.getItemCount() > 0) {
                    classworkAdapter.updateItems(classwork);
                } else {
                    setAdapterData(classwork, scrolled);
                }
                System.out.println("Adding data to existing adapter "+ lastIndex);
            }
            // Set Subjects, on the first answer and on the first one a new view gets (back from the
            // back stack, with the adapter kept)
            if (edoVideoLecturesResponse != null && edoVideoLecturesResponse.getSubjects() != null &&
                    edoVideoLecturesResponse.getSubjects().size() > 0 &&
                    subjectsRecyclerView.getAdapter() == null) {
                SubjectAdapter subjectsAdapter = new SubjectAdapter
                        (ServiceUtil.convertToSchoolSubjects(edoVideoLecturesResponse.getSubjects()));
                subjectsAdapter.setFragment(ClassworkFragment.this);
                subjectsRecyclerView.setAdapter(subjectsAdapter);
            }
            // Track the scroll position for the next page
            if (recyclerView.getAdapter() != null) {
                // The next start index equals the number of items now in the adapter; for example,
                // after pages of 20 and 20 items the next scroll request starts at 40.
                lastIndex = recyclerView.getAdapter().getItemCount();
            }
            noDownloadsImageView.setVisibility(View.GONE);
            downloadsResultTextView.setVisibility(View.GONE);
        } else {
            // Empty the last items in the adapter
            if (recyclerView.getAdapter() != null) {
                // An error or empty response still hands the adapter an empty list with the
                // scrolled flag.
                setAdapterData(new ArrayList<>(), scrolled);
            }
            // The "no classwork" toast and empty-state views show only when the first page is
            // empty, not when a later scroll page comes back empty. Any exception from showing
            // them is printed rather than thrown.
            if (lastIndex == 0) {
                try {
                    Toast.makeText(getContext(), "No classwork found for your class",
                            Toast.LENGTH_LONG).show();
                    downloadsResultTextView.setVisibility(View.VISIBLE);
                    noDownloadsImageView.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Does nothing until an adapter is attached to the lecture list, and assumes that adapter is a
     * ClassworkAdapter; what an empty list does to the items is left to the adapter's addData.
     */
    private void setAdapterData(final List<ClassworkData> classwork, final boolean scrolled) {
        if (recyclerView.getAdapter() == null) {
            return;
        }
        ((ClassworkAdapter) recyclerView.getAdapter()).addData(classwork, scrolled);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only REQUEST_CODE_WRITE_FILES is handled here; a grant does nothing, and an empty result
        // array counts as a denial and shows the toast.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_FILES:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                } else {
                    Toast.makeText(getActivity(), "Permission to write data denied!",
                            Toast.LENGTH_LONG).show();
                }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call the fragment's onCreateOptionsMenu would not be called and no search
        // box would appear.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_menu, menu);
        final MenuItem item = menu.findItem(R.id.action_search);
        final SearchManager searchManager = (SearchManager) this.getActivity()
                .getSystemService(Context.SEARCH_SERVICE);

        // If the menu has no search item, searchView keeps any view set by an earlier call.
        if (item != null) {
            searchView = (SearchView) item.getActionView();
        }

        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.
                    getSearchableInfo(getActivity().getComponentName()));

            queryTextListener = new SearchView.OnQueryTextListener() {
                public boolean onQueryTextChange(String newText) {
                    // Non-empty text of one or two characters is ignored; empty or null text, or
                    // three or more characters, sends a new fetch from index 0. For example, "ma"
                    // returns false with no request, "mat" searches, and clearing the box to ""
                    // sends a request with an empty filter.
                    if (newText != null && !newText.isEmpty() & newText.length() <= 2) {
                        return false;
                    } else {
                        fetchClasswork(newText, false, 0);
                        // The text is stored after the fetch so later scroll loads keep the same
                        // filter.
                        searchText = newText;
                        return true;
                    }
                }

                // Submitting only logs the query, because results already follow each text change.
                public boolean onQueryTextSubmit(String query) {
                    Log.i("onQueryTextSubmit", query);
                    return true;
                }
            };
            searchView.setOnQueryTextListener(queryTextListener);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Passes the new feedback for the item at itemIndex to the attached adapter; does nothing if
     * no adapter is attached.
     */
    public void updateFeedback(final String feedback, final Integer itemIndex) {
        if (recyclerView.getAdapter() != null) {
            ((ClassworkAdapter) recyclerView.getAdapter()).feedbackChanged(itemIndex, feedback);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        System.out.println("Paused");
    }

    @Override
    public void onStop() {
        super.onStop();
        System.out.println("Stopped");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        System.out.println("Destroyed");
    }

    /**
     * Only stores the subject; it takes effect on the next fetchClasswork call, which the caller
     * has to make.
     */
    public void setSelectedSubject(final Integer selectedSubject) {
        this.selectedSubject = selectedSubject;
    }

    // Empties the adapter data
    public void clearAdapter() {
        // Checks the stored adapter field, and setAdapterData then also requires the list to have
        // an adapter attached, so nothing happens before the first non-empty response.
        if (classworkAdapter != null) {
            setAdapterData(new ArrayList<>(), false);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The result is only logged; no state changes here.
        System.out.println("Got the storage permissions as "+resultCode + " for "+requestCode);
    }
}
