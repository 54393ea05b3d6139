/*
 * Hosts the main screen: a navigation drawer tied to a nav host fragment, whose menu and header
 * are built from the user profile and flags stored in shared preferences. For parent accounts the
 * drawer shows only the menu entries named in a comma-separated status preference; for other
 * accounts it shows all of them. A web socket session is opened on resume and closed on pause,
 * back and destroy. On creation the activity also asks Google Play for an immediate update.
 * Results from other screens come back through onActivityResult, which refreshes the header
 * picture and passes classwork feedback to a ClassworkFragment.
 */
package com.taldezo.erpandroidapp;

import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.navigation.NavController;
import androidx.navigation.Navigation;
import androidx.navigation.fragment.NavHostFragment;
import androidx.navigation.ui.AppBarConfiguration;
import androidx.navigation.ui.NavigationUI;

import com.google.android.material.navigation.NavigationView;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.play.core.tasks.Task;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.ui.classwork.ClassworkFragment;
import com.taldezo.erpandroidapp.util.Utils;
import com.taldezo.erpandroidapp.util.WebSocketManager;
import com.squareup.picasso.Picasso;
import com.tonyodev.fetch2.Fetch;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DrawerActivity extends AppCompatActivity {

    /**
     * Holds the set of top-level destinations; it is built in onCreate and reused by
     * onSupportNavigateUp, so both agree on where the drawer icon appears instead of an up arrow.
     */
    private AppBarConfiguration mAppBarConfiguration;
    /**
     * Read from the "userProfile" preference and may be null when nothing is stored; onCreate and
     * onResume check for that before using it.
     */
    private UserInfo profile;
    private NavigationView navigationView;
    /**
     * Cached in onCreate and reused by onResume, which relies on onCreate having run first.
     */
    private View navigationHeader;
    /**
     * Created only when a profile exists, so every lifecycle method checks it for null before
     * connecting or disconnecting.
     */
    private WebSocketManager wsManager;
    private static final String TAG = "DrawerActivity";
    public static final int PROFILE_UPDATE_REQUEST_CODE = 3;
    /**
     * Static, so one download client is shared by every instance of this activity in the process
     * and by any code that reads it.
     */
    public static Fetch config;
    private String showFields;
    /**
     * Starts empty so the parent filtering loop runs zero times when no status preference is
     * stored.
     */
    private List<String> showFieldsList;
    private boolean isParent;
    /**
     * Passed to the Play update flow and matched in onActivityResult to detect a failed or
     * cancelled update.
     */
    private static final int APP_UPDATE_REQUEST_CODE = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_drawer);
        showFieldsList = new ArrayList<>();
        profile = Utils.getSharedPrefsJson(this, UserInfo.class, "userProfile");
        showFields = (String) Utils.getSharedPrefsValue(this, "String", "status");
        isParent = (boolean) Utils.getSharedPrefsValue(this, "boolean", "is_parent");
        if(showFields != null){
            // Entries are not trimmed, so "Fees,Exams" gives ["Fees", "Exams"] but "Fees, Exams"
            // keeps the leading space on " Exams".
            showFieldsList = Arrays.asList(showFields.split(","));
        }
        Log.d(TAG, "onCreate: status fields List is " + showFieldsList + "\n is parent " + isParent);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The client is built only on the first creation and keeps the "Main" namespace, up to 10
        // parallel downloads and logging on.
        if(config == null) {
            config = new Fetch.Builder(this, "Main")
                    .setDownloadConcurrentLimit(10)
                    .enableLogging(true)
                    .build();
        }
        DrawerLayout drawer = findViewById(R.id.drawer_layout);
         navigationView = findViewById(R.id.nav_view);
        // Passing each menu ID as a set of Ids because each
        // menu should be considered as top level destinations.
        mAppBarConfiguration = new AppBarConfiguration.Builder(
                R.id.nav_videos, R.id.nav_downloads,R.id.nav_fees, R.id.nav_dashboard,
                R.id.nav_attendance, R.id.nav_learning,
                R.id.nav_profile, R.id.nav_exams,
                R.id.nav_doubts, R.id.nav_performance,
                R.id.nav_schedule, R.id.nav_posts,
                R.id.nav_logout)
                .setDrawerLayout(drawer)
                .build();
        // The controller can only be found after setContentView has inflated the nav host
        // fragment. It is then wired to both the action bar and the drawer.
        NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
        NavigationUI.setupActionBarWithNavController(this, navController, mAppBarConfiguration);
        NavigationUI.setupWithNavController(navigationView, navController);
        if(isParent){
            for(String status : showFieldsList) {
                // Each status is mapped to a menu id by name, so "Fees" looks up nav_fees. An
                // unknown name resolves to 0, findItem returns null, and that status is skipped.
                int resId = getResources().getIdentifier("nav_" + status.toLowerCase(), "id", getPackageName());
                MenuItem menuItem = navigationView.getMenu().findItem(resId);
                if(menuItem != null && menuItem.getTitle() != null) {
                    Log.d(TAG, "onCreate: menu item is " + menuItem.getTitle());
                    // The title must match the status exactly, case included. With a title of
                    // "Fees", the status "fees" still finds nav_fees but hides it. Items not named
                    // in the list keep the visibility set in the menu resource.
                    if (menuItem.getTitle().equals(status)) {
                        menuItem.setVisible(true);
                    } else {
                        menuItem.setVisible(false);
                    }
                }
            }
        } else {
            Menu menu = navigationView.getMenu();
            // Non-parent accounts see every drawer item, whatever the status preference says.
            for(int i = 0; i < menu.size(); i++){
                MenuItem menuItem = menu.getItem(i);
                menuItem.setVisible(true);
            }
        }
        navigationHeader = navigationView.getHeaderView(0);
        TextView studentName = navigationHeader.findViewById(R.id.studentNameHeader);
        TextView instituteName = navigationHeader.findViewById(R.id.instituteNameHeader);
        ImageView profileImageView = navigationHeader.findViewById(R.id.profile_image);
        // The placeholder shows while the remote picture loads. Without a stored picture, the
        // round placeholder drawable is shown instead.
        if(profile != null && profile.getProfilePic() != null && !TextUtils.isEmpty(profile.getProfilePic())) {
            Picasso.get().load(profile.getProfilePic()).placeholder(getResources().getDrawable(R.drawable.round_img)).into(profileImageView);
        }
        else{
            Picasso.get().load(R.drawable.round_img).into(profileImageView);

        }
         // Logout clears the stored login state, opens LoginActivity and finishes this activity so
         // back does not return here. Returning false leaves the click unconsumed, so the drawer's
         // normal item handling still runs.
         navigationView.getMenu().findItem(R.id.nav_logout).setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
             @Override
             public boolean onMenuItemClick(MenuItem item) {
                 Log.d(TAG, "onMenuItemClick: LOGGING OUT");
                 Utils.logoffPrefs(DrawerActivity.this);
                 Intent in = new Intent(DrawerActivity.this, LoginActivity.class);
                 startActivity(in);
                 finish();
                 return false;
             }
         });
        // Name, institute and the web socket session are set up only when a profile was stored.
        // Otherwise the header text keeps its layout defaults and no socket is used.
        if(profile != null) {
            Log.d(TAG, "onCreate: Name " + profile.getFullName());
            studentName.setText(profile.getFirstName());
            instituteName.setText(profile.getInstituteName());
            wsManager = new WebSocketManager(null, profile.getId(), this);
            wsManager.setModule("Dashboard");
        }
        checkAppUpdate();
    }

    /**
     * Asks Play for update info asynchronously. Only when an update is available and the immediate
     * type is allowed does it launch the full-screen update flow; the outcome arrives in
     * onActivityResult under APP_UPDATE_REQUEST_CODE. The outer catch covers failures while
     * creating the manager or requesting the info.
     */
    private void checkAppUpdate(){
        try {
            // Creates instance of the manager.
            AppUpdateManager appUpdateManager = AppUpdateManagerFactory.create(this);
            // Requests the current update info from the store.
            Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
            appUpdateInfoTask.addOnSuccessListener(appUpdateInfo -> {
                            System.out.println("App Update info " + appUpdateInfo);
                            if (appUpdateInfo.updateAvailability()
                                    == UpdateAvailability.UPDATE_AVAILABLE
                                    && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.IMMEDIATE)) {
                                // Update is available and allowed
                                try {
                                    appUpdateManager.startUpdateFlowForResult(
                                            appUpdateInfo,
                                            AppUpdateType.IMMEDIATE,
                                            DrawerActivity.this,
                                            APP_UPDATE_REQUEST_CODE);
                                    System.out.println("App update requested ..");
                                } catch (IntentSender.SendIntentException e) {
                                    System.out.println("Error in intent .." + e);
                                    e.printStackTrace();
                                }
                            }
                        });
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Reloads the header picture from the given URL. For a null or empty URL it does nothing and
     * the current image stays.
     */
    public void setImageDrawable(String profilePic) {
        Log.d(TAG, "setImageDrawable: " + profilePic);
        View navigationHeader = navigationView.getHeaderView(0);
        ImageView profileImageView = navigationHeader.findViewById(R.id.profile_image);
        if(profilePic != null && !TextUtils.isEmpty(profilePic)) {
            Picasso.get().load(profilePic).placeholder(getResources().getDrawable(R.drawable.round_img)).into(profileImageView);
        }
    }

    /**
     * Inflates nothing, so the options menu has no items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

    @Override
   public boolean onSupportNavigateUp() {
       NavController navController = Navigation.findNavController(this, R.id.nav_host_fragment);
       // On a top-level destination this opens the drawer; elsewhere it pops the back stack. The
       // superclass handles the case where the controller cannot navigate.
       return NavigationUI.navigateUp(navController, mAppBarConfiguration)
               || super.onSupportNavigateUp();
   }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result without an Intent is ignored, so an update-flow result that comes back with
        // no data also skips the failure toast below.
        if(data == null) {
            return;
        }
        Log.d(TAG, "onActivityResult: request code is " + requestCode);
        // Every result with data overwrites the picture URL, whatever the request code. If the
        // extra is absent the URL becomes null and the default image is shown.
        profile.setProfilePic( data.getStringExtra("profileUrl"));
        Log.d(TAG, "onActivityResult: local profile is " + profile.getProfilePic());
        View navigationHeader = navigationView.getHeaderView(0);
        ImageView profileImageView = navigationHeader.findViewById(R.id.profile_image);
        if(profile.getProfilePic() != null && !TextUtils.isEmpty(profile.getProfilePic())) {
            Picasso.get().load(profile.getProfilePic()).placeholder(getResources().getDrawable(R.drawable.round_img)).into(profileImageView);
        }
        else{
            Picasso.get().load(R.drawable.round_img).into(profileImageView);

        }
        // Request code 2 carries classwork feedback. It is passed to each ClassworkFragment among
        // the nav host's current children; classworkId falls back to 0 when the extra is missing.
        if(requestCode == 2){
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            if(fragments != null) {
                for (Fragment fragment : fragments) {
                    if (fragment instanceof NavHostFragment) {
                        NavHostFragment navHostFragment = (NavHostFragment) fragment;
                        if(navHostFragment != null && navHostFragment.getChildFragmentManager().getFragments() != null){
                            for(Fragment childFragment : navHostFragment.getChildFragmentManager().getFragments()){
                                if(childFragment instanceof ClassworkFragment){
                                    ((ClassworkFragment) childFragment).updateFeedback(data.getStringExtra("feedbackText"), data.getIntExtra("classworkId", 0));
                                }
                            }
                        }
                    }
                }
            }
        }
        else if(requestCode == APP_UPDATE_REQUEST_CODE && resultCode != RESULT_OK){
            // Shown whenever the immediate update flow returns without RESULT_OK and with result
            // data.
            Utils.createToast(this, "Could not update app .. Please try again later ..");
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if(wsManager != null) {
            // Disconnects after the superclass handles back. onPause may disconnect again when the
            // activity leaves the screen.
            wsManager.disconnect("Back");
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        System.out.print("Destroyed!!");
        if(wsManager != null) {
            wsManager.disconnect("Destroy");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Asks for storage permissions on every resume, so access revoked while the app was in the
        // background is requested again.
        Utils.storagePermissions(this, 1);
        ImageView profileImageView = navigationHeader.findViewById(R.id.profile_image);
        // Reloads the header picture on each resume so a picture changed elsewhere is shown.
        if(profile != null && profile.getProfilePic() != null && !TextUtils.isEmpty(profile.getProfilePic())) {
            Picasso.get().load(profile.getProfilePic()).placeholder(getResources().getDrawable(R.drawable.round_img)).into(profileImageView);
        }
        else{
            Picasso.get().load(R.drawable.round_img).into(profileImageView);

        }
        System.out.print("Resumed!!");
        if(wsManager != null) {
            // Paired with the disconnect in onPause, so the socket is open only while the activity
            // is in the foreground.
            wsManager.connect("Resume");
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        Log.d(TAG, "onResume: drawer activity pause" + (profile != null ? profile.getProfilePic() : null));
        System.out.print("Paused!!");
        if(wsManager != null) {
            wsManager.disconnect("Pause");
        }
    }
}
