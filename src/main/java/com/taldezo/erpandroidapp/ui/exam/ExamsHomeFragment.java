/*
 * Hosts the exam tabs: a TabLayout tied to a CustomViewPager whose pages come from
 * ExamPagerAdapter. The adapter is built with BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT, so only the
 * visible page is resumed, and each page's onResume fetch runs when its tab becomes current. The
 * fragment also adds a search action, and each change to the query text is passed to filterContent
 * on the page currently shown.
 */
package com.taldezo.erpandroidapp.ui.exam;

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
import android.widget.SearchView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.google.android.material.tabs.TabLayout;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.util.CustomViewPager;
import com.taldezo.erpandroidapp.util.Utils;

public class ExamsHomeFragment extends Fragment {

    private static final String TAG = "Exams";
    private CustomViewPager viewPager;
    private UserInfo profile;
    private SearchView searchView;
    private TabLayout tabLayout;
    private ExamPagerAdapter pagerAdapter;

    @Override
    public View onCreateView(
            LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState
    ) {
        View root = inflater.inflate(R.layout.fragment_exams_home, container, false);
        profile = Utils.getSharedPrefsJson(getContext(),UserInfo.class, "userProfile");
        // Child fragment manager, so the pages belong to this fragment and not to the activity.
        pagerAdapter = new ExamPagerAdapter(getChildFragmentManager(), FragmentStatePagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        viewPager = root.findViewById(R.id.examContentViewPager);
        viewPager.setAdapter(pagerAdapter);
        tabLayout = root.findViewById(R.id.examTabs);
        tabLayout.setupWithViewPager(viewPager);
        return root;
    }


    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is never called and no search action appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
        // Inflate the menu; this adds items to the action bar if it is present.
        inflater.inflate(R.menu.search_menu, menu);
        MenuItem menuItem = menu.findItem(R.id.action_search);
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        if (menuItem != null) {
            searchView = (SearchView) menuItem.getActionView();
        }
        // Null when the menu has no action_search item or that item has no action view; in that
        // case no listener is attached.
        if (searchView != null) {
            searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(String query) {
                    Log.i("onQueryTextSubmit", query);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(String newText) {
                    String query=newText;
                    // Queries of one or two characters are ignored
                    if (query != null && (query.length() != 0 && query.length() <= 2)) {
                        return false;
                    }
                    // Only the page visible now is filtered; other tabs keep their own state.
                    pagerAdapter.getFragment(viewPager.getCurrentItem()).filterContent(query);
                    return true;
                }
            });

        }
        super.onCreateOptionsMenu(menu, inflater);
    }
}
