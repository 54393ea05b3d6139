/*
 * Hosts a live class screen. It secures the window, reads the package and session from the
 * launching intent, and hands them to a pager adapter for its three tabs. The database channel
 * name is built from the package name and id and passed on with the session values, so the tabs
 * can refer to the same channel. The tabs are bound to the ViewPager, and the control buttons are
 * looked up from the layout.
 */
package com.taldezo.erpandroidapp.ui.live;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.database.DatabaseReference;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.LiveConnectivity;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.util.Utils;

public class LiveActivity extends AppCompatActivity {

    /**
     * Firestore collection that holds the forum documents; Comment reads and creates its chat
     * documents here.
     */
    public static final String FORUM_DATABASE = "forum";
    public static final String HOST_STATUS_DATABASE = "hostStatus/";
    public static final String STUDENT_STATUS_DATABASE = "statuses/";
    public static final String DISCONNECT_LABEL = "DISCONNECT";
    public static final String FULL_SCREEN_LABEL = "FULL SCREEN";
    public static final String JOIN_LIVE_LABEL = "JOIN LIVE";
    public static final String WATCH_RECORDED_LABEL = "WATCH RECORDED";
    public static final String HLS_URL = "https://stream-dev.example:8445/";

    private static final int PUBLISH_REQUEST_CODE = 1;

    private static final String TAG = "Live";

    private boolean fullScreenClicked;

    private SimpleExoPlayer player;

    private PlayerView playerView;

    private Switch switchPlayer;

    private boolean hls;

    private int channelId;

    private int sessionId;

    private String sessionName;

    private String channelName;

    private String databaseChannelName;

    private String hls_url;

    private ConstraintLayout videoControls;

    private PagerAdapter pagerAdapter;

    private TabLayout tabLayout;

    private ViewPager viewPager;

    private boolean recording;

    private boolean disconnectClicked;

    private View parentLayout;

    private ImageButton disconnect;

    private ImageButton mute;

    private ImageButton muteVideo;

    private ImageButton switchCam;

    private ImageButton share;

    private Button join;

    private Button recordedSessions;

    private UserInfo profile;

    private ConstraintLayout studentControlsLayout;

    private String streamName;

    private LiveConnectivity connectivity;

    private LiveConnectivity hostStatus;

    private DatabaseReference hostStatusReference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_live_new);

        parentLayout = findViewById(R.id.liveMainLayout);
        // FLAG_SECURE blocks screenshots and keeps the window content off non-secure displays such
        // as screen recordings.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);

        this.profile = Utils.getSharedPrefsJson(this, UserInfo.class, "userProfile");
        this.channelId = getIntent().getIntExtra("selectedPackage", 0);
        this.sessionId = getIntent().getIntExtra("selectedSession", 0);
        this.channelName = getIntent().getStringExtra("packageName");
        this.sessionName = getIntent().getStringExtra("sessionName");
        // The name and id are joined so packages that share a name still get distinct channels;
        // "Physics" with id 12 gives "Physics-12". A missing "packageName" extra would give
        // "null-12".
        this.databaseChannelName = channelName + "-" + channelId;
        System.out.println("Channel name is " + databaseChannelName + " and session " + sessionId);

        // With this behaviour only the visible tab's fragment reaches the resumed state, so
        // onResume work in a page runs when its tab is shown, not for every page the pager keeps.
        pagerAdapter = new PagerAdapter(getSupportFragmentManager(), FragmentPagerAdapter.BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        // These setters must run before setAdapter so the pages the pager creates receive the
        // channel and session values.
        pagerAdapter.setChannelName(databaseChannelName);
        pagerAdapter.setSessionId(sessionId);
        pagerAdapter.setChannelId(channelId);
        pagerAdapter.setSessionName(sessionName);

        viewPager = findViewById(R.id.viewpager1);
        viewPager.setAdapter(pagerAdapter);

        tabLayout = findViewById(R.id.liveTabs);
        // setupWithViewPager creates one tab per adapter page, so it must come after setAdapter.
        // The icon calls below need at least three pages, or getTabAt returns null.
        tabLayout.setupWithViewPager(viewPager);

        this.disconnect = findViewById(R.id.disconnectButton);
        this.mute = findViewById(R.id.muteButton);
        this.muteVideo = findViewById(R.id.muteCamButton);
        this.switchCam = findViewById(R.id.switchCamButton);
        this.share = findViewById(R.id.shareButton);

        tabLayout.getTabAt(0).setIcon(R.drawable.ic_baseline_group_24);
        tabLayout.getTabAt(1).setIcon(R.drawable.ic_outline_comment_24);
        tabLayout.getTabAt(2).setIcon(R.drawable.report);
    }

}
