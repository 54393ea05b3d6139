/*
 * Hosts the doubts screen as a tabbed ViewPager of pages supplied by DoubtsPagerAdapter. The tabs
 * are linked to the pager and take their titles from it. The screen is reported through
 * FirebaseUtil. When an options menu is created, a search item is inflated and bound to the
 * activity's searchable configuration. Its listener logs a submitted query and treats queries of
 * one or two characters as unhandled.
 */
package com.taldezo.erpandroidapp.ui.doubts;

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
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.util.CustomViewPager;
import com.taldezo.erpandroidapp.util.FirebaseUtil;
import com.taldezo.erpandroidapp.util.Utils;

public class DoubtsFragment extends Fragment {
	private static final String TAG = "Doubts";
	private UserInfo profile;
	private SearchView searchView;
	private DoubtsPagerAdapter pagerAdapter;
	private CustomViewPager viewPager;
	private TabLayout tabLayout;
	private RecyclerView subjectsRecyclerView;
	private FirebaseAnalytics firebaseAnalytics;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_doubts, container, false);
		profile = Utils.getSharedPrefsJson(getContext(), UserInfo.class, "userProfile");

		// With BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT only the visible page reaches onResume. Pages
		// that fetch in onResume therefore reload when their tab becomes current. The adapter uses
		// this fragment's child fragment manager, so the pages go with this screen.
		pagerAdapter = new DoubtsPagerAdapter(getChildFragmentManager(),
				FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
		viewPager = view.findViewById(R.id.doubtContentViewPager);
		viewPager.setAdapter(pagerAdapter);

		tabLayout = view.findViewById(R.id.doubtTabs);
		// setupWithViewPager builds one tab per page from the adapter's page titles and keeps the
		// selected tab and the current page in step.
		tabLayout.setupWithViewPager(viewPager);
		FirebaseUtil.setCurrentScreen(getActivity(), this);

		return view;
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.search_menu, menu);
		MenuItem searchItem = menu.findItem(R.id.action_search);
		// The search manager supplies the searchable configuration registered for the host
		// activity.
		SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);

		if (null != searchItem) {
			// The action view is used only if the menu contains the search item.
			searchView = (SearchView) searchItem.getActionView();
		}

		if (null != searchView) {
			searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
			SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
				@Override
				public boolean onQueryTextSubmit(String newText) {
					Log.i("onQueryTextSubmit", newText);
					// Returning true marks the submit as handled, so SearchView does not start its
					// default search.
					return true;
				}

				@Override
				public boolean onQueryTextChange(String query) {
					// For example, "ab" returns false and leaves the change to SearchView's
					// default handling, while "" or "abc" returns true.
					if (null != query && (query.length() != 0 & query.length() <= 2))
						return false;
					return true;
				}
			};
			searchView.setOnQueryTextListener(queryTextListener);
		}
		super.onCreateOptionsMenu(menu, inflater);
	}
}
