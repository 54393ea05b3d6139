/*
 * Shows the signed-in student's notifications in a list that pages in more rows as the user
 * scrolls to the bottom, and marks them read on the server. onCreateView reads the stored profile,
 * starts the first load and queues the mark-as-read call. The first-load listener replaces the
 * rows and builds a fresh adapter, while the load-more listener appends to the same list. Both
 * loads post to the getStudentNotifications service and share notificationsList, sortFilter and
 * isDataAvailable. The options menu reloads from the first row with newest-first or oldest-first
 * sort, and every service call needs a profile with an institute id, else a toast is shown.
 */
package com.taldezo.erpandroidapp.ui.schedule;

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
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.domain.service.java.EDOInstitute;
import com.taldezo.erpandroidapp.domain.service.java.EDONotification;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceRequest;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceResponse;
import com.taldezo.erpandroidapp.domain.service.java.EdoStudent;
import com.taldezo.erpandroidapp.ui.adapter.NotifiactionAdapter;
import com.taldezo.erpandroidapp.util.FirebaseUtil;
import com.taldezo.erpandroidapp.util.RequestQueueProvider;
import com.taldezo.erpandroidapp.util.ServiceUtil;
import com.taldezo.erpandroidapp.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class NotificationFragment extends Fragment {

    /**
     * Created anew by createMyReqSuccessListener on each first load that returns rows;
     * loadMoreNotify refreshes it after appending a page.
     */
    private NotifiactionAdapter adapter;
    /**
     * Rows shown, in the order the server sends them; a first load clears and refills it and each
     * further page extends it, so its size is the next page's start index.
     */
    private List<EDONotification> notificationsList;
    private UserInfo profile;
    /**
     * progressBar covers the first load and mark-as-read, while loadMore shows only while a
     * further page is on its way.
     */
    private ProgressBar progressBar,loadMore;
    /**
     * Empty-state image, shown until a load brings rows and shown again when a first load returns
     * none.
     */
    private ImageView noNotify;
    private Menu menu;
    private SearchView searchView;

    private NestedScrollView nestedScrollView;
    /**
     * While true, reaching the bottom of the scroll view asks for another page. An empty or null
     * load-more response clears it, and so does an empty first load; a first load with rows sets
     * it again.
     */
    private boolean isDataAvailable =true;
    /**
     * The sort of the list shown (null, "Desc" or "Asc"), which its further pages keep.
     */
    private String sortFilter;

    /**
     * Never changed in this class, so every loadNotifications call that passes it asks for start
     * index 0.
     */
    private int size =0;
    /**
     * Context kept from onAttach and used for the layout manager, the divider and the no-more
     * toast.
     */
    private Context ctx;

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        ctx = context;
    }
    private RecyclerView notifyRcv;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View root = inflater.inflate(R.layout.fragment_notification, container, false);
        // Profile stored as JSON in shared preferences; every request below takes the student id,
        // institute id and token from it, and a null result turns each call into a toast.
        profile = Utils.getSharedPrefsJson(getActivity(), UserInfo.class, "userProfile");
        FirebaseUtil.setCurrentScreen(getActivity(), this);
        progressBar = root.findViewById(R.id.notify_progress);
        noNotify=root.findViewById(R.id.no_notify);
        loadMore=root.findViewById(R.id.loadmore);
        nestedScrollView= root.findViewById(R.id.nested_scroll);
        loadMore.setVisibility(View.GONE);
        noNotify.setVisibility(View.VISIBLE);

        notificationsList = new ArrayList<>();
        notifyRcv = root.findViewById(R.id.rcv_notify);
        LinearLayoutManager layoutManager = new LinearLayoutManager(ctx, LinearLayoutManager.VERTICAL, false);
        // Rows are laid out from the bottom edge up, so a list shorter than the view sits at its
        // foot.
        layoutManager.setStackFromEnd(true);
        notifyRcv.setLayoutManager(layoutManager);
        notifyRcv.addItemDecoration(new DividerItemDecoration(ctx, DividerItemDecoration.VERTICAL));
        // First page with no search, no sort and start index 0; this also resets sortFilter to
        // null.
        loadNotifications(null,null,size);

        nestedScrollView.setOnScrollChangeListener(new NestedScrollView.OnScrollChangeListener() {
            @Override
            public void onScrollChange(@NonNull NestedScrollView v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
                // The child's height minus the viewport's height is the largest scroll offset, so
                // this fires only at the exact bottom; e.g. content 3000 px tall in a 1200 px view
                // fires at scrollY 1800.
                if (isDataAvailable && scrollY == v.getChildAt(0).getMeasuredHeight() - v.getMeasuredHeight()){
                    // notificationsList holds the rows shown, so the next page starts after them.
                    moreNotifications(null,sortFilter,notificationsList.size());
                    isDataAvailable =true;
                }
            }
        });

        //update notification read status
        markAsRead();
        return root;
    }

    @Override
    public void onResume() {
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Notifications");
        super.onResume();
    }

    /**
     * Asks the updateNotifications service to mark this student's notifications read, sending the
     * same student and institute fields the loads send. The success listener only logs, so hiding
     * the spinner shown here is left to the first-load listener.
     */
    private void markAsRead() {
        if (profile != null && profile.getInstituteId() != null) {
            progressBar.setVisibility(View.VISIBLE);
            EdoServiceRequest request = new EdoServiceRequest();

            EdoStudent edoStudent = new EdoStudent();
            edoStudent.setId(profile.getId());
            // The student carries the institute id as a string, while the institute object takes
            // it unchanged.
            edoStudent.setInstituteId(profile.getInstituteId().toString());
            edoStudent.setToken(profile.getUniversalToken());
            request.setStudent(edoStudent);

            EDOInstitute edoInstitute = new EDOInstitute();
            edoInstitute.setId(profile.getInstituteId());
            request.setInstitute(edoInstitute);

            StringRequest markAsReadReq = ServiceUtil.
                    getStringRequest("updateNotifications",
                            markAsReadSuccessListener(),
                            ServiceUtil.createMyReqErrorListener(progressBar, getActivity()), request);
            RequestQueueProvider.getInstance(getActivity().getApplicationContext()).getRequestQueue().add(markAsReadReq);
        }else {
            Toast.makeText(getContext(),"Invalid profile.. Please try again ..", Toast.LENGTH_LONG).show();
        }
    }

    private Response.Listener<String> markAsReadSuccessListener() {
        return response -> Log.d("TAG", "onResponse: marks as read Response ==> "+response);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Needed for onCreateOptionsMenu to be called, which adds the two sort filters.
        setHasOptionsMenu(true);

    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        inflater.inflate(R.menu.notification_filters,menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Both sort items reload from the first row instead of reordering the rows in place;
        // loadNotifications stores the sort so later pages follow it.
        switch (item.getItemId()){
            case R.id.filter_nwot: {
                Log.d("notify","rearrange data as newest on top");

                loadNotifications(null,"Desc",size);


                return true;
            }
            case R.id.filter_olot: {
                Log.d("notify","rearrange data as oldest on top");

                loadNotifications(null,"Asc",size);

                return true;
            }

            default:
                return super.onOptionsItemSelected(item);
        }
    }
    /**
     * Requests the page starting at the given index and hands it to loadMoreNotify, which appends
     * it. Unlike loadNotifications it leaves sortFilter untouched and shows loadMore instead of
     * progressBar. Example: with 20 rows shown, the scroll listener asks for start index 20 with
     * the current sort.
     */
    private void moreNotifications(String searchValue,String filterBy, int size) {
        if (profile != null && profile.getInstituteId() != null) {

            Log.d("TAG", "moreNotifications: start Index is  "+size+" "+filterBy );
            noNotify.setVisibility(View.GONE);
            loadMore.setVisibility(View.VISIBLE);

            EdoServiceRequest request = new EdoServiceRequest();

            EdoStudent edoStudent = new EdoStudent();
            edoStudent.setId(profile.getId());
            edoStudent.setInstituteId(profile.getInstituteId().toString());
            edoStudent.setToken(profile.getUniversalToken());
            request.setStudent(edoStudent);

            EDOInstitute edoInstitute = new EDOInstitute();
            edoInstitute.setId(profile.getInstituteId());
            request.setInstitute(edoInstitute);

            // Both branches send the value as given, so a null search or sort goes out as null.
            if(searchValue != null){
                request.setSearchFilter(searchValue);
            }else {
                request.setSearchFilter(null);
            }

            if(filterBy != null){
                request.setSortFilter(filterBy);
            }else {
                request.setSortFilter(null);
            }
            request.setStartIndex(size);

            StringRequest loadNotificationReq = ServiceUtil.
                    getStringRequest("getStudentNotifications",
                            loadMoreNotify(),
                            ServiceUtil.createMyReqErrorListener(progressBar, getActivity()),
                            request);
            RequestQueueProvider.getInstance(getActivity().getApplicationContext()).getRequestQueue().add(loadNotificationReq);
        }else {
            Toast.makeText(getContext(),"Invalid profile.. Please try again ..", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Appends a further page when the reply is OK; an OK reply with no rows stops paging and tells
     * the user with a toast. Both spinners are hidden only on an OK reply.
     */
    private Response.Listener<String> loadMoreNotify() {
        return response -> {
            Log.d("TAG", "onResponse: Notification Response ==> "+response);

            // Turns the raw JSON text into the service response before its status is checked.
            EdoServiceResponse notifyResponse = Utils.convertJson(EdoServiceResponse.class,response);

            if (ServiceUtil.isResponseOk(notifyResponse)) {
                noNotify.setVisibility(View.GONE);
                loadMore.setVisibility(View.GONE);

                if (notifyResponse.getNotifications() != null && !notifyResponse.getNotifications().isEmpty() && notifyResponse.getNotifications().size() != 0) {
                    Log.d("TAG", "onResponse: data is "+notifyResponse.getNotifications());
                    isDataAvailable = true;
                    // The adapter shows notificationsList, so the new rows are added there.
                    notificationsList.addAll(notifyResponse.getNotifications());
                    adapter.notifyDataSetChanged();

                    Log.d("TAG", "onResponse:data is list"+notificationsList+"\nsize is "+size);

                } else {
                    isDataAvailable = false;
                    Utils.createToast(ctx,"No more notifications available");
                    Log.d("TAG", "onResponse: data is null"+isDataAvailable);
                }
            }

        };
    }


    /**
     * Starts a fresh load: sends the student, institute, sort, search and start index to
     * getStudentNotifications and hands the reply to createMyReqSuccessListener, which replaces
     * whatever rows are shown. The sort is kept in sortFilter so that pages fetched on scroll ask
     * for the same order.
     */
    private void loadNotifications(String searchValue,String filterBy, int size) {
        if (profile != null && profile.getInstituteId() != null) {

            noNotify.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            EdoServiceRequest request = new EdoServiceRequest();

            EdoStudent edoStudent = new EdoStudent();
            edoStudent.setId(profile.getId());
            edoStudent.setInstituteId(profile.getInstituteId().toString());
            edoStudent.setToken(profile.getUniversalToken());
            request.setStudent(edoStudent);

            EDOInstitute edoInstitute = new EDOInstitute();
            edoInstitute.setId(profile.getInstituteId());
            request.setInstitute(edoInstitute);

            request.setSortFilter(filterBy);
            sortFilter = filterBy;
            request.setSearchFilter(searchValue);
            request.setStartIndex(size);

            StringRequest loadNotificationReq = ServiceUtil
                    .getStringRequest("getStudentNotifications",
                            createMyReqSuccessListener(),
                            ServiceUtil.createMyReqErrorListener(null, getActivity()),
                            request);
            RequestQueueProvider.getInstance(getActivity().getApplicationContext())
                    .getRequestQueue().add(loadNotificationReq);
        }else {
            Toast.makeText(getContext(),"Invalid profile.. Please try again ..", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Replaces the rows with the first page when the reply is OK and has rows, and turns paging
     * back on. Otherwise it hides the list, shows the empty image and stops paging. The spinner is
     * hidden whatever the reply.
     */
    private Response.Listener<String> createMyReqSuccessListener() {
        return response -> {
            Log.d("TAG", "onResponse: loadNotification Response is  " + response);
            EdoServiceResponse notifyResponse = Utils.convertJson(EdoServiceResponse.class, response);
            progressBar.setVisibility(View.GONE);
            if (ServiceUtil.isResponseOk(notifyResponse) && notifyResponse.getNotifications() != null && notifyResponse.getNotifications().size() > 0) {
                //data received successfully..
                isDataAvailable = true;
                // Cleared first so that a sort reload does not leave the old rows above the new
                // first page.
                notificationsList.clear();
                notificationsList.addAll(notifyResponse.getNotifications());
                // Built around notificationsList itself, the same list that loadMoreNotify later
                // appends to.
                adapter = new NotifiactionAdapter(notificationsList,getContext());
                notifyRcv.setAdapter(adapter);
                notifyRcv.setVisibility(View.VISIBLE);
                notifyRcv.getAdapter().notifyDataSetChanged();
            }else {
                isDataAvailable =false;
                notifyRcv.setVisibility(View.GONE);
                noNotify.setVisibility(View.VISIBLE);
            }
        };
    }
}
