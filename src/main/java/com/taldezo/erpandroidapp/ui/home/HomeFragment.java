/*
 * Builds the home screen by inflating the layout, loading the saved user profile, binding the
 * notices list views and observing the view model's text. When a profile is present, each text
 * change is overridden by a welcome line with the user's first name, and a snackbar repeats it.
 * Without a profile, the view model's own text is shown unchanged.
 */
package com.taldezo.erpandroidapp.ui.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.ui.adapter.NoticesAdapter;
import com.taldezo.erpandroidapp.util.FirebaseUtil;
import com.taldezo.erpandroidapp.util.Utils;

public class HomeFragment extends Fragment {
    private HomeViewModel homeViewModel;
    private RecyclerView noticesRecyclerView;
    private UserInfo profile;
    private ProgressBar noticesProgress;
    private TextView noticesResult;
    private NoticesAdapter adapter;
    private static final String TAG="Notices";
    private ImageView noNoticeImageView;
    private FirebaseAnalytics firebaseAnalytics;

    @Override
    public View onCreateView(
            LayoutInflater inflater, final ViewGroup container,
            Bundle savedInstanceState
    ) {
        homeViewModel =
                ViewModelProviders.of(this).get(HomeViewModel.class);
        View root = inflater.inflate(R.layout.fragment_home, container, false);
        FirebaseUtil.setCurrentScreen(getActivity(),this);
        // Read before the observer is registered, so the first onChanged call can already use it.
        profile = Utils.getSharedPrefsJson(getContext(),UserInfo.class,"userProfile");
        noticesRecyclerView = root.findViewById(R.id.noticesRecyclerview);
        Utils.setupRecyclerView(noticesRecyclerView,getActivity());
        noticesProgress = root.findViewById(R.id.noticesProgressBar);
        noticesResult = root.findViewById(R.id.noticesResultTextView);
        noNoticeImageView = root.findViewById(R.id.noNoticeImageView);
        final TextView textView = root.findViewById(R.id.text_home);
        // Observing with the view lifecycle owner ties the callback to this view instance, so it
        // stops when the view is destroyed and is registered again for a new view.
        homeViewModel.getText().observe(getViewLifecycleOwner(), new Observer<String>() {
            @Override
            public void onChanged(@Nullable String s) {
                textView.setText(s);
                    // The profile is checked on every change, and the greeting replaces the value
                    // just set from the view model.
                    if(profile!=null) {
                        textView.setText("Welcome " + profile.getFirstName());
                        // The snackbar is anchored on the container passed to onCreateView, which
                        // is why that parameter is final.
                        Snackbar.make(container,"Welcome " + profile.getFirstName(), Snackbar.LENGTH_LONG).show();
                    }
                }
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void fetchNotices() {
    }


}
