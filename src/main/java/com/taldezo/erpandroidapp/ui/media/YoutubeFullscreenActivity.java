/*
 * Plays one YouTube video full screen, taken from the "url" intent extra, in a window marked
 * FLAG_SECURE. A regex pulls the video id out of the URL. Without an id, the screen shows a toast
 * and stops before any player setup. With an id, it finds the YouTubePlayerView, turns off
 * automatic initialization and initializes the view itself with a listener. When the player
 * reports ready, the listener loads the video from 0 seconds, installs a DefaultPlayerUiController
 * without the YouTube button, and starts playback. onDestroy releases the view only if setup got
 * that far.
 */
package com.taldezo.erpandroidapp.ui.media;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubePlayer;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.util.Utils;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.customui.DefaultPlayerUiController;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.AbstractYouTubePlayerListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.listeners.FullscreenListener;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.options.IFramePlayerOptions;
import com.pierfrancescosoffritti.androidyoutubeplayer.core.player.views.YouTubePlayerView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public class YoutubeFullscreenActivity extends YouTubeBaseActivity {
    private static final String TAG = "YoutubeFullscreenActivi";

    private String url;
    YouTubePlayerView youTubePlayerView;


    YouTubePlayer.OnInitializedListener onInitializedListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_youtube_fullscreen);
        // FLAG_SECURE keeps the window's content out of screenshots and screen recordings.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);


        url = getIntent().getStringExtra("url");

        // With a missing or empty url, or one in none of the accepted forms (no video id), the
        // player is never looked up or initialized. youTubePlayerView stays null, which onDestroy
        // checks for.
        if(TextUtils.isEmpty(url) || extractYTId(url) == null) {
            Utils.createToast(this, "Please wait for video be available. Try again in sometime.");
            return;
        }

        Log.d(TAG, "onCreate: URL: "+url);
        Log.d(TAG, "onCreate: New Player VIDEO ID: "+extractYTId(url));
        String video_id = extractYTId(url);


        youTubePlayerView = findViewById(R.id.youtube_player_view);
        // Automatic initialization is off, so the explicit initialize call at the end of onCreate,
        // with its listener and options, is what starts the player.
        youTubePlayerView.setEnableAutomaticInitialization(false);
        youTubePlayerView.addFullscreenListener(new FullscreenListener() {
            @Override
            public void onEnterFullscreen(View view, Function0<Unit> function0) {
                Log.d(TAG, "onFullScreen: "+url);
            }

            @Override
            public void onExitFullscreen() {
            }
        });

        IFramePlayerOptions iFramePlayerOptions = new IFramePlayerOptions.Builder()
                .controls(0).fullscreen(1).modestBranding(1).rel(0).build();

        AbstractYouTubePlayerListener youTubePlayerListener = new AbstractYouTubePlayerListener() {
            @Override
            public void onReady(com.pierfrancescosoffritti.androidyoutubeplayer.core.player.YouTubePlayer youTubePlayer) {
                super.onReady(youTubePlayer);
                // The start time of 0 seconds plays the video from the beginning. The custom UI is
                // attached before play() is called.
                youTubePlayer.loadVideo(video_id, 0);
                DefaultPlayerUiController defaultPlayerUiController =
                        new DefaultPlayerUiController(youTubePlayerView, youTubePlayer);


                defaultPlayerUiController.showYouTubeButton(false);
                // Swaps the view's player UI for the controller's root view, which has the YouTube
                // button hidden.
                youTubePlayerView.setCustomPlayerUi(defaultPlayerUiController.getRootView());
                youTubePlayer.play();
                Log.d(TAG, "Playing youtube video now ... " + video_id);

            }
        };

        // The options given to initialize set only controls(0), which hides the IFrame player's
        // own controls. The DefaultPlayerUiController supplies the visible controls instead.
        IFramePlayerOptions.Builder builder = new IFramePlayerOptions.Builder();
        builder.controls(0);

        youTubePlayerView.initialize(youTubePlayerListener, builder.build());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers the early return in onCreate, where the view is never looked up.
        if (youTubePlayerView != null) {
            youTubePlayerView.release();
        }
    }


    private static String extractYTId(String ytUrl) {
        String vId = null;
        Pattern pattern = Pattern.compile("^https?://.*(?:youtu.be/|v/|u/\\w/|embed/|watch\\?v=)([^#&?]*).*$",
                Pattern.CASE_INSENSITIVE);
        Matcher matcher = pattern.matcher(ytUrl);
        if (matcher.matches()){
            vId = matcher.group(1);
        }
        return vId;
    }
}
