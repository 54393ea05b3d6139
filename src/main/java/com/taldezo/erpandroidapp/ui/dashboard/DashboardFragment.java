/*
 * Builds the dashboard screen: onCreateView reads the parent flag and the saved user profile from
 * shared preferences, wires the fixed student cards to this fragment's onClick, shows the app
 * version, name and photo, and sends a posts request. On each onResume the fragment sends requests
 * for posts, notifications and the institute config, and each Volley success listener later
 * updates its own part of the screen. The config reply picks the layout: a parent gets a grid of
 * cards built from a comma-separated list of allowed names, and anyone else gets the fixed student
 * cards. Every card and menu path swaps the content of nav_host_fragment, pushes a back-stack
 * entry and sets the action bar title.
 */
package com.taldezo.erpandroidapp.ui.dashboard;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.domain.service.java.EDOInstitute;
import com.taldezo.erpandroidapp.domain.service.java.EDONotification;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceRequest;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceResponse;
import com.taldezo.erpandroidapp.domain.service.java.EdoStudent;
import com.taldezo.erpandroidapp.ui.adapter.DashPostAdapter;
import com.taldezo.erpandroidapp.ui.classwork.ClassworkFragment;
import com.taldezo.erpandroidapp.ui.classwork.DownloadsFragment;
import com.taldezo.erpandroidapp.ui.dlp.DlpSubjectsFragment;
import com.taldezo.erpandroidapp.ui.doubts.DoubtsFragment;
import com.taldezo.erpandroidapp.ui.exam.ExamsFragment;
import com.taldezo.erpandroidapp.ui.exam.ExamsHomeFragment;
import com.taldezo.erpandroidapp.ui.fees.FeesFragment;
import com.taldezo.erpandroidapp.ui.posts.PostsFragment;
import com.taldezo.erpandroidapp.ui.profile.ProfileFragment;
import com.taldezo.erpandroidapp.ui.questionBank.SelectQuestionBankFragment;
import com.taldezo.erpandroidapp.ui.reports.PerformanceFragment;
import com.taldezo.erpandroidapp.ui.schedule.AttendanceFragment;
import com.taldezo.erpandroidapp.ui.schedule.NotificationFragment;
import com.taldezo.erpandroidapp.ui.schedule.ScheduleFragment;
import com.taldezo.erpandroidapp.util.RequestQueueProvider;
import com.taldezo.erpandroidapp.util.ServiceUtil;
import com.taldezo.erpandroidapp.util.Utils;
import com.squareup.picasso.Picasso;
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DashboardFragment extends Fragment implements View.OnClickListener {

    /**
     * Fixed cards of the student layout. onCreateView gives each one this fragment as its click
     * listener, and onClick tells them apart by view id.
     */
    CardView imgProfile, imgDownloads, imgVideos, imgExams, imgAttendance, imgQuestionBank, imgLearning, imgDoubts,
            imgMyPerformance, imgMySchedule, imgPosts, imgFees;

    TextView studName;

    CardView notifyCard;
    UserInfo profile;
    /**
     * Notifications from each successful notifications reply are added here with addAll. The list
     * is only emptied when onCreateView creates a new one.
     */
    public ArrayList<EDONotification> notificationList;
    private TextView appVersion;
    /**
     * Kept from onCreateOptionsMenu so the notifications listener can change the icon of item 0.
     * It stays null until the menu is created, and the listener checks for that.
     */
    private Menu menu;
    /**
     * Set in onAttach and used by the notifications listener to load drawables when a reply
     * arrives.
     */
    Context ctx;
    private ImageView profileImg;

    /**
     * Shows posts through a DashPostAdapter, paired with dotsIndicator once a non-empty posts
     * reply arrives.
     */
    private ViewPager viewPager;

    private DashPostAdapter adapter;
    private CardView postContainer;

    /**
     * Holds the cards built for a parent from the config reply. It is cleared and refilled on
     * every such reply.
     */
    GridLayout gridLayout;
    /**
     * Read from shared preferences in onCreateView. It only takes effect once a config reply with
     * a status arrives.
     */
    private boolean isParent;
    private String showFields;
    /**
     * Lowercased tokens of the config status string. It is empty until the first usable config
     * reply and is replaced by each later one.
     */
    private List<String> showFieldsList;
    private DotsIndicator dotsIndicator;

    private ConstraintLayout constraintLayout;

    /**
     * The order here is the order in which parent cards are added to the grid. Each name is a key
     * in fragmentMap and iconMap and becomes the card text and the action bar title. In lowercase,
     * each name is also the token looked for in the config list.
     */
    private String[] fieldNames = {"Profile", "Downloads", "Videos", "Exams", "Attendance", "QuestionBank", "Learning", "Doubts", "Performance", "Schedule", "Posts", "Fees"};
    /**
     * Filled only in the parent branch of the config reply. Repeat replies put the same entries
     * again, so the map never grows past twelve keys. Here "Exams" maps to ExamsFragment, while
     * the student card opens ExamsHomeFragment.
     */
    private Map<String, Class<? extends Fragment>> fragmentMap = new HashMap<>();
    private Map<String, Integer> iconMap = new HashMap<>();



    /**
     * Keeps the attached context for listeners that run later, after a network reply.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        this.ctx = context;
    }

    private boolean isNotificationReceive = false;

    /**
     * Runs before any reply arrives, so the student layout keeps its XML visibility until a config
     * reply decides otherwise. A null profile leaves the name blank and the default photo, and
     * loadPosts then shows its toast.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_dashboard, container, false);
          showFieldsList = new ArrayList<>();

        isParent = (Boolean) Utils.getSharedPrefsValue(getContext(), "boolean", "is_parent");
        Log.d("TAG", "onCreateView: is parent is  " + isParent+"\n lis is "+showFieldsList);

        // The profile is parsed from JSON stored under "userProfile". Every later use in this
        // method first checks it for null.
        profile = Utils.getSharedPrefsJson(this.getContext(), UserInfo.class, "userProfile");

        gridLayout = v.findViewById(R.id.grid_layout);
        constraintLayout = v.findViewById(R.id.stud_layout);
        appVersion = v.findViewById(R.id.app_version);
        imgProfile = v.findViewById(R.id.img_profile);
        imgDownloads = v.findViewById(R.id.img_downloads);
        imgVideos = v.findViewById(R.id.img_videos);
        imgExams = v.findViewById(R.id.img_exams);
        imgAttendance = v.findViewById(R.id.img_attendance);
        imgQuestionBank = v.findViewById(R.id.img_ques_bank);
        imgLearning = v.findViewById(R.id.img_learning);
        imgDoubts = v.findViewById(R.id.img_doubts);
        imgMyPerformance = v.findViewById(R.id.img_performance);
        imgMySchedule = v.findViewById(R.id.img_schedule);
        imgPosts = v.findViewById(R.id.img_posts);
        imgFees = v.findViewById(R.id.img_fees);
        profileImg = v.findViewById(R.id.profile_image);

        studName = v.findViewById(R.id.stud_name);
        dotsIndicator = v.findViewById(R.id.dots_indicator);

        postContainer = v.findViewById(R.id.dash_post_container);
        viewPager = v.findViewById(R.id.dash_view_pager);

        imgFees.setOnClickListener(this);
        imgDownloads.setOnClickListener(this);
        imgVideos.setOnClickListener(this);
        imgExams.setOnClickListener(this);
        imgAttendance.setOnClickListener(this);
        imgQuestionBank.setOnClickListener(this);
        imgLearning.setOnClickListener(this);
        imgDoubts.setOnClickListener(this);
        imgMySchedule.setOnClickListener(this);
        imgMyPerformance.setOnClickListener(this);
        imgPosts.setOnClickListener(this);
        imgProfile.setOnClickListener(this);

        // A new view gets a new list, so notifications appended for an earlier view are dropped.
        notificationList = new ArrayList<>();
        // Asks the package manager for this app's own package to read versionName. A
        // NameNotFoundException is only printed, and the version text is left as it is.
        try {
            PackageInfo pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            appVersion.setText("Version : " + pInfo.versionName.toString());
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // onResume calls loadPosts again, so the first showing of the view sends two posts
        // requests.
        loadPosts();

        // A missing or empty first name shows an empty string, not a placeholder.
        if (null != profile && null != profile.getFirstName() && !TextUtils.isEmpty(profile.getFirstName())) {
            studName.setText(profile.getFirstName());
        } else {
            studName.setText("");
        }

        // With a URL, Picasso shows round_img while the image loads. Without one, round_img is
        // loaded directly, so the view never shows a stale photo.
        if (null != profile && null != profile.getProfilePic() && !TextUtils.isEmpty(profile.getProfilePic())) {
            Picasso.get().load(profile.getProfilePic()).
                    placeholder(getContext().getResources().getDrawable(R.drawable.round_img))
                    .into(profileImg);
        } else {
            Picasso.get().load(R.drawable.round_img).into(profileImg);

        }

        // The photo opens Profile just as the profile card does. It sets the same title again
        // after LoadFragment has already set it.
        profileImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                LoadFragment(new ProfileFragment(), "Profile");
                ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Profile")  ;

            }
        });

        return v;
    }


    /**
     * Sends "getConfigValue" with an institute that carries the given id and the name
     * "PARENT_LOGIN_MODULES". The reply's institute status is read as the list of cards a parent
     * may see. A null id shows a toast and sends nothing.
     */
    private void getConfig(Integer id) {
        if (null == id) {
            Utils.createToast(getContext(), "Something went wrong , Please Login again!");
            return;
        }
        EdoServiceRequest edoRequest = new EdoServiceRequest();
        EDOInstitute institute = new EDOInstitute();
        institute.setId(id);
        institute.setName("PARENT_LOGIN_MODULES");

        edoRequest.setInstitute(institute);

        // Failures go to the shared error listener, so on error the success listener never runs
        // and the layout keeps its current visibility.
        StringRequest stringRequest = ServiceUtil.getStringRequest("getConfigValue", createReqSuccessListener(), ServiceUtil.createMyReqErrorListener(null, getActivity()), edoRequest);
        RequestQueueProvider.getInstance(getContext()).getRequestQueue().add(stringRequest);
    }

    private Response.Listener<String> createReqSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("TAG", "onResponse: getCOnfig response is " + response);
                EdoServiceResponse resp = Utils.convertJson(EdoServiceResponse.class, response);
                // A reply without a status string falls through to the student layout, even
                // for a parent; so does one that comes after the fragment has left its activity.
                if (isAdded() && ServiceUtil.isResponseOk(resp) && null != resp.getInstitute() && null != resp.getInstitute().getStatus()) {
                        Log.d("TAG", "onResponse: getConfig resp is " + resp.getInstitute().getStatus());
                        // The raw status string is also saved under "status" as a String, while
                        // the lowercased split is used for matching below.
                        Utils.saveToSharedPrefs(DashboardFragment.this.getContext(), "status", resp.getInstitute().getStatus(), "String");
                         // Arrays.asList gives a fixed-size list. The list is only reassigned,
                         // never added to. For example, "Exams,Fees" gives ["exams", "fees"].
                         showFieldsList = Arrays.asList(resp.getInstitute().getStatus().toLowerCase().split(","));
                        Log.d("TAG", "onResponse:field list is  " +showFieldsList);

                        // A parent gets the built grid with the student layout hidden. Anyone else
                        // gets all fixed cards whatever the list says.
                        if (isParent) {
                            constraintLayout.setVisibility(View.GONE);
                            // Define the fragment mappings
                            fragmentMap.put("Videos", ClassworkFragment.class);
                            fragmentMap.put("Exams", ExamsFragment.class);
                            fragmentMap.put("Attendance", AttendanceFragment.class);
                            fragmentMap.put("QuestionBank", SelectQuestionBankFragment.class);
                            fragmentMap.put("Learning", DlpSubjectsFragment.class);
                            fragmentMap.put("Doubts", DoubtsFragment.class);
                            fragmentMap.put("Performance", PerformanceFragment.class);
                            fragmentMap.put("Schedule", ScheduleFragment.class);
                            fragmentMap.put("Posts", PostsFragment.class);
                            fragmentMap.put("Fees", FeesFragment.class);
                            fragmentMap.put("Profile", ProfileFragment.class);
                            fragmentMap.put("Downloads", DownloadsFragment.class);

                            // Define the icon mappings
                            iconMap.put("Videos", R.drawable.ic_baseline_video_library_24);
                            iconMap.put("Exams", R.drawable.ic_emoji_events_black);
                            iconMap.put("Attendance", R.drawable.attendance);
                            iconMap.put("QuestionBank", R.drawable.ic_baseline_school_24);
                            iconMap.put("Learning", R.drawable.ic_baseline_menu_book_24);
                            iconMap.put("Doubts", R.drawable.ic_baseline_live_help_24);
                            iconMap.put("Performance", R.drawable.ic_baseline_insights_24);
                            iconMap.put("Schedule", R.drawable.ic_baseline_schedule_24);
                            iconMap.put("Posts", R.drawable.ic_baseline_posts);
                            iconMap.put("Fees", R.drawable.rupees);
                            iconMap.put("Profile", R.drawable.ic_person_black);
                            iconMap.put("Downloads", R.drawable.ic_file_download_black);

                            // The row count comes from all twelve names, not from the cards shown.
                            // ceil(12 / 2) = 6 rows, even when the config allows only two cards.
                            int totalCards = fieldNames.length;
                            int rows = (int) Math.ceil((double) totalCards / 2);
                            gridLayout.setRowCount(rows);

                            // Clearing first keeps repeat config replies, one per onResume, from
                            // stacking duplicate cards.
                            gridLayout.removeAllViews();

                            LayoutInflater inflater = LayoutInflater.from(getContext());

                            // A name is shown only if its lowercase form is in the config list, so
                            // a name that is not in fieldNames never becomes a card.
                            for (String fieldName : fieldNames) {
                                String lowerCaseFieldName = fieldName.toLowerCase();
                                // Config tokens are lowercased and matched against the lowercased
                                // names, so the list must be comma-separated with no spaces. For
                                // example "Exams,Fees" shows the Exams and Fees cards, but
                                // "Exams, Fees" yields " fees", which matches nothing.
                                if (showFieldsList.contains(lowerCaseFieldName)) {
                                    CardView cardView = new CardView(getContext());
                                    // Inflated with no parent, so the XML root's layout params are
                                    // dropped and the CardView wraps the view as its only child.
                                    View cardLayout = inflater.inflate(R.layout.custom_card_layout, null);

                                    ImageView cardImage = cardLayout.findViewById(R.id.card_img);
                                    TextView cardText = cardLayout.findViewById(R.id.card_txt);
                                    cardText.setText(fieldName);

                                    // A name without an icon entry keeps whatever image
                                    // custom_card_layout defines.
                                    Integer iconResId = iconMap.get(fieldName);
                                    if (iconResId != null) {
                                        cardImage.setImageResource(iconResId);
                                    }

                                    // Width 0 with a column weight of 1f makes the cards in a row
                                    // share its width equally.
                                    GridLayout.LayoutParams params = new GridLayout.LayoutParams();
                                    params.width = 0;
                                    params.height = GridLayout.LayoutParams.WRAP_CONTENT;
                                    params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, 1f);
                                    cardView.setLayoutParams(params);

                                    // These numbers are raw pixels, not dp, so elevation, radius,
                                    // margins and padding look smaller on dense screens.
                                    cardView.setElevation(10);
                                    cardView.setCardElevation(10);
                                    cardView.setRadius(10);

                                    // The card holds this same params object, so margins set after
                                    // setLayoutParams still apply when the card is added.
                                    params.setMargins(16, 16, 16, 16);
                                    cardView.setContentPadding(16, 16, 16, 16);

                                    cardView.addView(cardLayout);

                                    // The listener captures fieldName from the loop, so each card
                                    // opens its own entry in fragmentMap and uses the name as the
                                    // title.
                                    cardView.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // A missing mapping shows a toast instead of
                                            // navigating. Every name in fieldNames is put in the
                                            // map just above.
                                            Class<? extends Fragment> targetFragment = fragmentMap.get(fieldName);
                                            if (targetFragment != null) {
                                                loadFragment(targetFragment, fieldName);
                                            } else {
                                                Utils.createToast(getContext(), fieldName + " not found , please try again later ");
                                            }
                                        }
                                    });

                                    gridLayout.addView(cardView);
                                }
                            }
                        } else {
                            // Only the fixed cards are shown here, and showFieldsList is not
                            // consulted. The grid is not cleared, so cards built by an earlier
                            // parent reply stay in it.
                            constraintLayout.setVisibility(View.VISIBLE);
                            imgProfile.setVisibility(View.VISIBLE);
                            imgDownloads.setVisibility(View.VISIBLE);
                            imgVideos.setVisibility(View.VISIBLE);
                            imgExams.setVisibility(View.VISIBLE);
                            imgAttendance.setVisibility(View.VISIBLE);
                            imgQuestionBank.setVisibility(View.VISIBLE);
                            imgLearning.setVisibility(View.VISIBLE);
                            imgDoubts.setVisibility(View.VISIBLE);
                            imgMyPerformance.setVisibility(View.VISIBLE);
                            imgMySchedule.setVisibility(View.VISIBLE);
                            imgPosts.setVisibility(View.VISIBLE);
                            imgFees.setVisibility(View.VISIBLE);
                        }
                } else {
                    // A failed or empty-status reply only forces the student layout visible. It
                    // does not touch the grid or the individual cards.
                    constraintLayout.setVisibility(View.VISIBLE);
                }
            }
        };
    }


    /**
     * Sends "getPosts" with the student's id and universal token and the institute id. A null
     * profile shows a toast and sends nothing. The queue comes from the application context, so
     * the request is not tied to this fragment's lifetime.
     */
    private void loadPosts() {

        if (null == profile) {
            Toast.makeText(getContext(), "Invalid profile.." +
                    " Please try again ..", Toast.LENGTH_LONG).show();
            return;
        }

        EdoServiceRequest edoRequest = new EdoServiceRequest();
        EdoStudent student = new EdoStudent();
        student.setId(profile.getId());
        student.setToken(profile.getUniversalToken());
        edoRequest.setStudent(student);

        EDOInstitute institute = new EDOInstitute();
        institute.setId(profile.getInstituteId());
        edoRequest.setInstitute(institute);

        StringRequest stringRequest = ServiceUtil.getStringRequest("getPosts", createPostSuccessListener(), ServiceUtil.createMyReqErrorListener(null,getActivity()), edoRequest);
        // getActivity() is dereferenced here, so this must only be called while the fragment is
        // attached. Its callers, onCreateView and onResume, both run while it is attached.
        RequestQueueProvider.getInstance(getActivity().getApplicationContext())
                .getRequestQueue().add(stringRequest);

    }

    /**
     * Passed to DashPostAdapter when the posts reply builds it. It holds the title set by the last
     * card click, or "" before any click. The Posts card leaves it unchanged.
     */
    String title = "";

    /**
     * The posts area is shown only for an OK reply with at least one post. An empty list, a null
     * list or a failed status hides it.
     */
    private Response.Listener<String> createPostSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("TAG", "onResponse: Posts Response ==> " + response);
                EdoServiceResponse resp = Utils.convertJson(EdoServiceResponse.class, response);
                if (ServiceUtil.isResponseOk(resp)) {
                    if (null != resp.getPosts() && resp.getPosts().size() > 0) {
                        postContainer.setVisibility(View.VISIBLE);

                        // Each reply builds a new adapter from that reply's posts, so the pager
                        // never mixes posts from two replies.
                        adapter = new DashPostAdapter(resp.getPosts(), DashboardFragment.this, title);
                        viewPager.setAdapter(adapter);
                        // The dots are attached after setAdapter because the indicator reads the
                        // pager's adapter to size itself.
                        dotsIndicator.attachTo(viewPager);
                        adapter.notifyDataSetChanged();
                    } else {
                        postContainer.setVisibility(View.GONE);
                    }
                } else {
                    postContainer.setVisibility(View.GONE);
                }
            }
        };
    }

    /**
     * Without setHasOptionsMenu, onCreateOptionsMenu is never called, and the notification icon
     * and menu field stay absent.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }


    /**
     * The notification_menu items are added to the host's menu, and the Menu is kept so later
     * replies can change item 0's icon.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.notification_menu, menu);
        this.menu = menu;
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Only action_notify is handled here. Every item, handled or not, is still passed to super,
     * whose result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == R.id.action_notify) {
            LoadFragment(new NotificationFragment(), "Notifications");
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs each time the dashboard comes back, including after Back from a card's fragment, so
     * posts, notifications and config are all fetched again. The config request needs the
     * profile's institute id. Without it, a toast shows instead.
     */
    @Override
    public void onResume() {
        loadPosts();
        ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle("Dashboard")  ;
        super.onResume();
        loadNotifications();
        if (null != profile && null != profile.getInstituteId()) {
            getConfig(profile.getInstituteId());
        }
        else
        {
          Utils.createToast(getContext(),"Something went wrong, please login again!");
        }
    }

    /**
     * Handles only the fixed student cards. Titles here differ from the parent grid: "Question
     * Bank" and "My Performance" here, against "QuestionBank" and "Performance" from fieldNames.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.img_profile:
                LoadFragment(new ProfileFragment(), "Profile");
                title = "Profile";
                break;
            case R.id.img_downloads:
                LoadFragment(new DownloadsFragment(), "Downloads");
                title = "Downloads";
                break;
            case R.id.img_videos:
                LoadFragment(new ClassworkFragment(), "Videos");
                title = "Videos";
                break;
            case R.id.img_exams:
                LoadFragment(new ExamsHomeFragment(), "Exams");
                title = "Exams";
                break;
            case R.id.img_attendance:
                LoadFragment(new AttendanceFragment(), "Attendance");
                title = "Attendance";
                break;
            case R.id.img_ques_bank:
                LoadFragment(new SelectQuestionBankFragment(), "Question Bank");
                title = "Question Bank";
                break;
            case R.id.img_learning:
                LoadFragment(new DlpSubjectsFragment(), "Learning");
                title = "Learning";
                break;
            case R.id.img_doubts:
                LoadFragment(new DoubtsFragment(), "Doubts");
                title = "Doubts";
                break;
            case R.id.img_performance:
                LoadFragment(new PerformanceFragment(), "My Performance");
                title = "My Performance";
                break;
            case R.id.img_schedule:
                LoadFragment(new ScheduleFragment(), "My Schedule");
                title = "My Schedule";
                break;
            // This case opens Posts without updating the title field.
            case R.id.img_posts:
                LoadFragment(new PostsFragment(), "Posts");
                break;
            case R.id.img_fees:
                LoadFragment(new FeesFragment(), "Fees");
                title = "Fees";
                break;
        }
    }


    /**
     * Replaces whatever is in nav_host_fragment and adds an unnamed back-stack entry, so Back
     * returns to the dashboard. commit() is asynchronous, so the title is set before the swap
     * actually happens.
     */
    public void LoadFragment(Fragment fragment, String title) {
        FragmentTransaction fragmentTransaction = getFragmentManager().beginTransaction();
        fragmentTransaction.replace(R.id.nav_host_fragment, fragment);
        fragmentTransaction.addToBackStack(null);
        fragmentTransaction.commit();
        ((AppCompatActivity) requireActivity()).getSupportActionBar().setTitle(title);

    }

    /**
     * Creates the fragment by reflection, which needs a public no-argument constructor. Any
     * exception, including one from the title step after commit, is only printed, so a failed
     * creation leaves the dashboard on screen.
     */
    private void loadFragment(Class<? extends Fragment> fragmentClass, String title) {
        try {
            Fragment fragment = fragmentClass.newInstance();
            FragmentManager fragmentManager = getParentFragmentManager();
            FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
            fragmentTransaction.replace(R.id.nav_host_fragment, fragment);
            fragmentTransaction.addToBackStack(null);
            fragmentTransaction.commit();

            ((AppCompatActivity) requireActivity()).getSupportActionBar().setTitle(title);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Any result with data is treated as a new profile photo; the request code is only logged. The
     * "profileUrl" extra replaces the photo in the in-memory profile only, and nothing here writes
     * it back to preferences.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (null == data) {
            return;
        }
        Log.d("TAG", "onActivityResult: request code is " + requestCode);
        // profile is dereferenced with no null check, unlike in onCreateView.
        profile.setProfilePic(data.getStringExtra("profileUrl"));
        Log.d("TAG", "onActivityResult: local profile is " + profile.getProfilePic());

        // A missing or empty URL in the result resets the photo to round_img.
        if (null != profile.getProfilePic() && !TextUtils.isEmpty(profile.getProfilePic())) {
            Picasso.get().load(profile.getProfilePic()).placeholder(getResources().getDrawable(R.drawable.round_img)).into(profileImg);
        } else {
            Picasso.get().load(R.drawable.round_img).into(profileImg);

        }
    }

    /**
     * Needs both the profile and its institute id, since the id is also sent as a string on the
     * student. Sends "getStudentNotifications" with the student id and universal token.
     */
    private void loadNotifications() {
        if (null == profile || null == profile.getInstituteId()) {
            Toast.makeText(getContext(), "Invalid profile.." +
                    " Please try again ..", Toast.LENGTH_LONG).show();
            return;
        }

        EdoServiceRequest edoRequest = new EdoServiceRequest();
        EdoStudent student = new EdoStudent();
        student.setId(profile.getId());
        student.setInstituteId(profile.getInstituteId().toString());
        student.setToken(profile.getUniversalToken());
        edoRequest.setStudent(student);

        EDOInstitute institute = new EDOInstitute();
        institute.setId(profile.getInstituteId());
        edoRequest.setInstitute(institute);
        StringRequest stringRequest = ServiceUtil.getStringRequest("getStudentNotifications", createMyReqSuccessListener(), ServiceUtil.createMyReqErrorListener(null,getActivity()), edoRequest);
        RequestQueueProvider.getInstance(getActivity().getApplicationContext())
                .getRequestQueue().add(stringRequest);
    }

    /**
     * Counts unread notifications to choose the icon for menu item 0: "notify" if at least one is
     * unread, the plain bell otherwise. An empty, null or failed reply also sets the plain bell.
     * Nothing changes while the menu is still null or empty.
     */
    private Response.Listener<String> createMyReqSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("TAG", "onResponse: Notification Response on Dashboard ==> " + response);
                EdoServiceResponse resp = Utils.convertJson(EdoServiceResponse.class, response);
                if (ServiceUtil.isResponseOk(resp)) {
                    if (null != resp.getNotifications() && resp.getNotifications().size() > 0) {
                        // For example, three notifications with one unread give unReadCount = 1,
                        // so the "notify" icon is shown.
                        int unReadCount = 0;
                        Log.d("TAG", "onResponse: resp.getNotificationList is  " + resp.getNotifications());
                        for (EDONotification ednotify : resp.getNotifications()) {
                            Log.d("TAG", "onResponse: is read " + ednotify.isRead());
                            if (!ednotify.isRead()) {
                                unReadCount++;
                            }
                        }
                        notificationList.addAll(resp.getNotifications());
                        Bundle bundle = new Bundle();
                        bundle.putParcelableArrayList("arraylist", notificationList);

                        if (null != menu && menu.size() > 0) {
                            if (unReadCount > 0) {
                                menu.getItem(0).setIcon(ctx.getResources().getDrawable(R.drawable.notify));

                            } else {
                                menu.getItem(0).setIcon(ctx.getResources().getDrawable(R.drawable.baseline_notifications_24));

                            }
                        }
                    } else {
                        if (null != menu && menu.size() > 0) {
                            // Only the empty and failed branches check the SDK level. The unread
                            // branch above sets the icon on any version.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                menu.getItem(0).setIcon(ctx.getResources().getDrawable(R.drawable.baseline_notifications_24));
                            }
                        }
                    }
                } else {
                    if (null != menu && menu.size() > 0) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            menu.getItem(0).setIcon(ctx.getResources().getDrawable(R.drawable.baseline_notifications_24));
                        }
                    }
                }
            }
        };
    }
}
