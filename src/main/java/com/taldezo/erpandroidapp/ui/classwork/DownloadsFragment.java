/*
 * Lists the classwork the user has downloaded, twenty rows at a time in a RecyclerView. The list
 * is read from the JSON stored in shared preferences under "downloads". onCreateView sets up the
 * list, the player and an endless scroll listener, then loads the first page. Each later scroll
 * calls fetchClasswork again with the current search text, and lastIndex carries the paging
 * position between calls. The search box restarts paging at index 0 with a title filter. onResume
 * recomputes the total size of the downloaded files and shows a warning past 500 MB, and
 * updateFeedback forwards feedback changes to the adapter, which holds a reference back to this
 * fragment.
 */
package com.taldezo.erpandroidapp.ui.classwork;

import android.app.SearchManager;
import android.content.Context;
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

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.Downloads;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.domain.service.ClassworkData;
import com.taldezo.erpandroidapp.ui.adapter.ClassworkAdapter;
import com.taldezo.erpandroidapp.util.EndlessRecyclerViewScrollListener;
import com.taldezo.erpandroidapp.util.FileUtils;
import com.taldezo.erpandroidapp.util.Utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DownloadsFragment extends Fragment {



    private ProgressBar classworkProgressBar;
    private RecyclerView recyclerView;
    /**
     * Position in the filtered download list where the next page begins. fetchClasswork sets it to
     * the adapter's item count after each page, and a search resets it to 0.
     */
    private Integer lastIndex = 0;
    /**
     * Page size: each fetch adds at most this many downloads.
     */
    public static final int OFFSET = 20;
    private ClassworkAdapter classworkAdapter;
    private EndlessRecyclerViewScrollListener scrollListener;
    private SimpleExoPlayer exoPlayer;
    private DataSource.Factory dataSourceFactory;
    private UserInfo userInfo;
    private TextView downloadsResultTextView;
    private ImageView noDownloadsImageView;
    private SearchView searchView;
    /**
     * Last query that passed the length check in the search box. Scroll loads reuse it so that
     * later pages stay filtered the same way.
     */
    private String searchText;
    private static final String TAG = "DownloadsFragment";
    private ConstraintLayout downloadsDataLayout;
    private TextView downloadsSize;
    private TextView downloadsWarning;
    private ImageView downloadsWarningImage;
    public static final int ONEMB = 1024 * 1024;
    /**
     * 500 * 1048576 = 524,288,000 bytes, which still fits in an int. toggleDownloadsDataLayout
     * compares the summed byte size against it.
     */
    public static final int TOTAL_OPTIMAL_DOWNLOAD_SIZE = 500 * ONEMB;
    private SearchView.OnQueryTextListener queryTextListener;
    /**
     * Shared by the permission request in onResume and the check in onRequestPermissionsResult.
     */
    private static final int REQUEST_CODE_WRITE_FILES = 1;


    public DownloadsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_classwork, container, false);
        classworkProgressBar = view.findViewById(R.id.classworkProgressBar);
        downloadsResultTextView = view.findViewById(R.id.downloadsResultTextView);
        noDownloadsImageView = view.findViewById(R.id.noContentAnimation);
        recyclerView = view.findViewById(R.id.classworkRecyclerView);
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        DividerItemDecoration itemDecor = new DividerItemDecoration(getContext(), DividerItemDecoration.VERTICAL);
        recyclerView.addItemDecoration(itemDecor);
        // The player is built once per view and released in onDestroyView.
        prepareExoPlayer();
        dataSourceFactory = new DefaultDataSourceFactory(
                getContext(), Util.getUserAgent(getContext(), getActivity().getApplication().getPackageName()));

        // Whenever the scroll listener asks for more, the next page is fetched with the current
        // search text and loadMore true. Passing no index keeps lastIndex where the previous page
        // left it.
        scrollListener = new EndlessRecyclerViewScrollListener(layoutManager) {

            @Override
            public void onLoadMore(int page, int totalItemsCount, RecyclerView view) {
                System.out.println("Scroll view called ..." + page + " index " + lastIndex);
                fetchClasswork(searchText, true, null);
            }
        };

// Adds the scroll listener to RecyclerView
        recyclerView.addOnScrollListener(scrollListener);

        downloadsDataLayout = view.findViewById(R.id.downloadsDataLayout);
        downloadsSize = view.findViewById(R.id.totalDownloadedSizeTextView);
        downloadsWarning = view.findViewById(R.id.dowloadSizeLargeWarningTextView);
        downloadsWarningImage = view.findViewById(R.id.downloadsWarningIcon);
        downloadsDataLayout.setVisibility(View.VISIBLE);
        // Must be read before the first fetch, since fetchClasswork shows a login error and loads
        // nothing when the profile is null.
        userInfo = Utils.getSharedPrefsJson(getActivity(), UserInfo.class, "userProfile");
        // A view made again (back from the back stack) starts from the first page with a new
        // adapter, as the new list has none.
        classworkAdapter = null;
        lastIndex = 0;
        fetchClasswork(null, true, null);
        return view;
    }

    /**
     * Builds the fragment's player with a track selector that uses adaptive track selection.
     */
    private void prepareExoPlayer() {
        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(trackSelectionFactory);
        exoPlayer = new SimpleExoPlayer.Builder(this.getContext()).setTrackSelector(trackSelector).build();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Asks for storage permission on every resume; the answer arrives in
        // onRequestPermissionsResult under REQUEST_CODE_WRITE_FILES.
        Utils.storagePermissions(getActivity(), REQUEST_CODE_WRITE_FILES);
        // Recomputed on every resume, so the total follows the downloads as they are stored now.
        toggleDownloadsDataLayout();
    }


    /**
     * Sums the sizes FileUtils reports for each downloaded file URL, shows the total in whole
     * megabytes rounded up, and makes the warning views visible when the byte total passes
     * TOTAL_OPTIMAL_DOWNLOAD_SIZE. Any exception while reading or summing is printed, and the
     * views are left as they were.
     */
    public void toggleDownloadsDataLayout() {
        try {
            System.out.println("Updating downloads layout ..");
            float size = 0;
            Downloads downloads = Utils.getSharedPrefsJson(getActivity(), Downloads.class, "downloads");
            if (downloads != null && downloads.getClassworkList() != null && downloads.getClassworkList().size() > 0) {
                for (ClassworkData classworkData : downloads.getClassworkList()) {
                    size += FileUtils.getFileSize(classworkData.getFile_url());
                }
            }
            System.out.println("Size is " + size);
            Log.d(TAG, "toggleDownloadsDataLayout: size of the files is: " + size);
            float totalBytes = size;
            // Example: 3,670,016 bytes / 1,048,576 = 3.5, which Math.ceil turns into 4, so the
            // text reads "Total downloaded = 4 MBs".
            size = size / ONEMB;
            // The pattern has no fraction digits, so only the rounded whole number is shown.
            DecimalFormat decimalFormat = new DecimalFormat("######");
            downloadsSize.setText("Total downloaded = " + decimalFormat.format(Math.ceil(size)) + " MBs");
            // The check uses the byte total, not the rounded megabytes, so 524,288,001 bytes
            // already shows the warning.
            if (totalBytes > TOTAL_OPTIMAL_DOWNLOAD_SIZE) {
                downloadsWarning.setVisibility(View.VISIBLE);
                downloadsWarningImage.setVisibility(View.VISIBLE);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A non-null index resets paging to that position, as the search does with 0. loadMore is
     * passed on to the adapter's addData. A non-null searchText lists only the matching titles.
     */
    private void fetchClasswork(String searchText, boolean loadMore, Integer index) {

        // Without a stored profile nothing is loaded, and the user is told to log in again.
        if (userInfo == null || lastIndex == null) {
            classworkProgressBar.setVisibility(View.GONE);
            Toast.makeText(getContext(), "Could not fetch classwork.. Please login again ..", Toast.LENGTH_LONG).show();
        } else {
            if (index != null) {
                lastIndex = index;
            }
            classworkProgressBar.setVisibility(View.VISIBLE);
            // The list is read from preferences on every call, so the filter and the page slice
            // below work on the stored downloads as they are now.
            Downloads downloadedClasswork = Utils.getSharedPrefsJson(getActivity(), Downloads.class, "downloads");
            classworkProgressBar.setVisibility(View.GONE);
            // A search keeps the downloads whose title holds the text, in any case.
            if (searchText != null && downloadedClasswork != null && downloadedClasswork.getClassworkList() != null) {
                for (Iterator<ClassworkData> it = downloadedClasswork.getClassworkList().iterator(); it.hasNext(); ) {
                    ClassworkData classworkData = it.next();
                    // A null title never matches, so such downloads drop out of any search, even
                    // an empty one, where contains("") is true for every other title.
                    if (classworkData.getTitle() == null || !classworkData.getTitle().toLowerCase().contains(searchText.toLowerCase())) {
                        it.remove();
                    }
                }
            }
            // Reached when nothing is stored or when the filter removed every entry.
            if (downloadedClasswork == null || downloadedClasswork.getClassworkList() == null || downloadedClasswork.getClassworkList().size() <= 0) {
                if (recyclerView.getAdapter() != null) {
                    // An existing adapter is given an empty list with the caller's loadMore flag.
                    setAdapterData(new ArrayList<ClassworkData>(), loadMore);
                }
                // The empty message appears only for a first page (lastIndex 0), so a scroll past
                // the end does not show it.
                if (lastIndex == 0) {
                    Toast.makeText(getContext(), "No downloads found for your class", Toast.LENGTH_LONG).show();
                    downloadsResultTextView.setVisibility(View.VISIBLE);
                    noDownloadsImageView.setVisibility(View.VISIBLE);
                }

            } else {


                List<ClassworkData> classworkDataList = downloadedClasswork.getClassworkList();
                // Example: 45 downloads with lastIndex 40 gives toIndex = min(60, 45) = 45, so the
                // page is the last 5 entries.
                int toIndex = Math.min(lastIndex + OFFSET, classworkDataList.size());
                // Once lastIndex has reached the list size, no page is added and lastIndex stays
                // put, so extra scroll calls do nothing.
                if (lastIndex < classworkDataList.size()) {
                    List<ClassworkData> page = classworkDataList.subList(lastIndex, toIndex);
                    // The first page builds the adapter in delete mode with a back reference to
                    // this fragment. Later pages and search results go through setAdapterData
                    // instead.
                    if (classworkAdapter == null) {
                        classworkAdapter = new ClassworkAdapter(page, userInfo);
                        classworkAdapter.setDownloadsFragment(this);
                        classworkAdapter.setDeleteVideo(true);
                        recyclerView.setAdapter(classworkAdapter);
                    } else {
                        setAdapterData(page, loadMore);
                        System.out.println("Adding data to existing adapter " + lastIndex);
                    }
                    // Taken from the adapter rather than from toIndex, so the next page starts
                    // after whatever rows the adapter holds.
                    lastIndex = classworkAdapter.getItemCount();
                }
                // A search that found nothing earlier may have shown the empty message.
                downloadsResultTextView.setVisibility(View.GONE);
                noDownloadsImageView.setVisibility(View.GONE);

            }
        }
    }


    /**
     * Casts the RecyclerView's current adapter, so it may only be called once a ClassworkAdapter
     * is set. A null list is ignored.
     */
    private void setAdapterData(List<ClassworkData> classworkList, boolean loadMore) {
        if (classworkList == null) {
            return;
        }
        ((ClassworkAdapter) recyclerView.getAdapter()).addData(classworkList, loadMore);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Only REQUEST_CODE_WRITE_FILES is handled; other codes fall through with no effect.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_FILES: {
                // If request is cancelled, the result arrays are empty.
                if (!(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    Toast.makeText(getActivity(), "Permission to write data denied!", Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu runs and the search item is added.
        setHasOptionsMenu(true);
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.search_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.action_search);

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

        if (searchItem != null) {
            searchView = (SearchView) searchItem.getActionView();
        }
        // searchView stays null when the menu has no search item, and then no listener is set.
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));

            queryTextListener = new SearchView.OnQueryTextListener() {
                public boolean onQueryTextChange(String newText) {
                    // Queries of one or two characters are ignored and return false. Empty text
                    // and anything of three or more characters restart the list at index 0 with
                    // loadMore false. The single & evaluates both sides but gives the same result
                    // as &&.
                    if (null != newText && newText.length() != 0 & newText.length() <= 2) {
                        return false;
                    }
                    fetchClasswork(newText, false, 0);
                    // Stored so that later scroll pages use the same filter.
                    searchText = newText;
                    return true;
                }

                public boolean onQueryTextSubmit(String query) {
                    Log.i("onQueryTextSubmit", query);

                    // Submitting only logs the query, since filtering already happened as the text
                    // changed.
                    return true;
                }
            };
            searchView.setOnQueryTextListener(queryTextListener);
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Passes a new feedback text for a classwork id to the adapter. Nothing happens before an
     * adapter is set.
     */
    public void updateFeedback(String feedbackText, Integer classworkId) {
        if (recyclerView.getAdapter() != null) {
            ((ClassworkAdapter) recyclerView.getAdapter()).feedbackChanged(classworkId, feedbackText);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each view made its own player, released with it.
        exoPlayer.release();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
