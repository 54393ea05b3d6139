/*
 * Plays one video full screen with ExoPlayer, reports viewing progress to the server, and blocks
 * playback while the account is logged in elsewhere. onCreate reads the URL, classwork id, HLS
 * flag and skip-ack flag from the intent, restores the saved seek position and builds the player,
 * but does not start it. onResume calls connectToWebSocket, whose status check either shows a
 * blocking dialog or opens the socket and starts or resumes playback. onPause and onStop
 * disconnect the socket and pause, saving the position and sending a VIDEO_STARTED report; Back
 * and onDestroy release the player. Reaching the end sends VIDEO_ENDED through the static
 * markAsRead unless skipReadAck is set.
 */
package com.taldezo.erpandroidapp.ui.media;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.domain.service.java.EDOPackage;
import com.taldezo.erpandroidapp.domain.service.java.EdoFeedback;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceRequest;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceResponse;
import com.taldezo.erpandroidapp.domain.service.java.EdoStudent;
import com.taldezo.erpandroidapp.ui.doubts.RaiseDoubtActivity;
import com.taldezo.erpandroidapp.ui.exam.ExamDetails;
import com.taldezo.erpandroidapp.util.RequestQueueProvider;
import com.taldezo.erpandroidapp.util.ServiceUtil;
import com.taldezo.erpandroidapp.util.Utils;
import com.taldezo.erpandroidapp.util.WebSocketManager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FullScreenActivity extends AppCompatActivity {

    private PlayerView videoView;
    private CustomMediaController mediaController;
    private String url;
    /**
     * Resume point in milliseconds, loaded from shared preferences under "seek-" plus the
     * classwork id and applied once in playVideo.
     */
    private long position;
    private SimpleExoPlayer exoPlayer;
    private DataSource.Factory dataSourceFactory;
    public static final String VIDEO_ENDED = "VIDEO_ENDED";
    public static final String VIDEO_STARTED = "VIDEO_STARTED";
    private UserInfo studentInfo;
    /**
     * Filled from getIntExtra, so it is 0, not null, when the extra is missing. A value of 0 turns
     * off position restore and markAsRead.
     */
    private Integer classworkId;
    /**
     * When true, reaching the end sends no VIDEO_ENDED report.
     */
    private boolean skipReadAck;
    private boolean hlsPlay;
    /**
     * Separates the first successful status check, which prepares and starts the player, from
     * later ones, which only resume it.
     */
    private boolean playStarted = false;
    private ImageButton speedControl, raiseDoubt;
    /**
     * Blocking dialog built once and reused across status checks.
     */
    private AlertDialog wsAlert;
    private WebSocketManager wsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_video);
        // This prevents screenshots and screen recording of the video
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // EXOPlayer related
        videoView = findViewById(R.id.videoView);

        speedControl = findViewById(R.id.videoSpeedControlButton);
        speedControl.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                new VideoSpeedControlAlertDialog(FullScreenActivity.this, exoPlayer).show();
            }
        });
        raiseDoubt = findViewById(R.id.videoRaiseDoubtButton);
        raiseDoubt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(FullScreenActivity.this, RaiseDoubtActivity.class);
                intent.putExtra("classworkId", classworkId);
                startActivity(intent);
            }
        });
        // For the "y" marker the full-screen flag is set again and the action bar is hidden as
        // well.
        if ("y".equals(getIntent().getStringExtra("fullScreenInd"))) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getSupportActionBar().hide();
        }
        // This prevents screen from going off when video is playing
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        url = getIntent().getStringExtra("url");
        // Without a URL, onCreate stops here, before the player, the student info and the socket
        // manager are created.
        if (TextUtils.isEmpty(url)) {
            Utils.createToast(this, "Please wait for video be available. Try again in sometime.");
            return;
        }
        classworkId = getIntent().getIntExtra("classworkId", 0);
        if (classworkId != null && classworkId > 0) {
            // Only a positive id has a stored position to restore. Otherwise position stays 0 and
            // playback starts at the beginning.
            this.position = (Long) Utils.getSharedPrefsValue(this, "long", "seek-" + classworkId);
        }
        studentInfo = Utils.getSharedPrefsJson(this, UserInfo.class, "userProfile");
        skipReadAck = getIntent().getBooleanExtra("skipReadAck", false);
        // Chooses between the HLS and progressive setups in both prepareExoPlayer and playVideo,
        // so it must be read before either runs.
        hlsPlay = getIntent().getBooleanExtra("hls", false);
        System.out.println("Got the position as " + position);
        // The player is built here but is prepared and started only when the status check in
        // connectToWebSocket succeeds.
        prepareExoPlayer();
        videoView.setPlayer(exoPlayer);
        // Landscape is forced whatever the device rotation.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        exoPlayer.addListener(new Player.EventListener() {
            @Override
            public void onTimelineChanged(Timeline timeline, @Nullable Object manifest, int reason) {

            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

            }

            @Override
            public void onLoadingChanged(boolean isLoading) {

            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady,
                                             int playbackState) {
                // ENDED is reached when playback runs to the end of the media.
                if (Player.STATE_ENDED == playbackState) {
                    System.out.println("Ended the video ..");
                    if (!skipReadAck) {
                        // Fraction watched: a position of 300,000 ms over a duration of 600,000 ms
                        // gives 0.5. The last argument converts the position to whole seconds,
                        // here 300.
                        double watchedPercent = ((double) exoPlayer.getCurrentPosition() /
                                (double) exoPlayer.getDuration());
                        // Mark as read on the server ...
                        markAsRead(VIDEO_ENDED, classworkId, studentInfo, FullScreenActivity.this, watchedPercent, exoPlayer.getCurrentPosition() / 1000);
                    }
                }
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {

            }

            @Override
            public void onPositionDiscontinuity(int reason) {

            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {

            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {

            }

            @Override
            public void onSeekProcessed() {

            }
        });

        // Created for the logged-in student's id. Its connection is opened only in
        // connectToWebSocket's success path and is closed on pause, stop and release.
        wsManager = new WebSocketManager(null, studentInfo.getId(), FullScreenActivity.this);
        wsManager.setModule("DLP");
    }

    private void prepareExoPlayer() {
        // The HLS player adds an explicit renderers factory and a default load control, and its
        // data source reports the "Exo2" user agent with a bandwidth meter. The progressive branch
        // uses the package name as the user agent.
        if (hlsPlay) {
            DefaultBandwidthMeter bandwidthMeterHls = new DefaultBandwidthMeter();
            AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                    new AdaptiveTrackSelection.Factory();

            exoPlayer = new SimpleExoPlayer.Builder(this,
                    new DefaultRenderersFactory(this))
                    .setTrackSelector(new DefaultTrackSelector(videoTrackSelectionFactory))
                    .setLoadControl(new DefaultLoadControl())
                    .build();
            DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
            dataSourceFactory = new DefaultDataSourceFactory(FullScreenActivity.this,
                    Util.getUserAgent(this, "Exo2"), bandwidthMeter);
        } else {
            DefaultBandwidthMeter bandwidthMeterA = new DefaultBandwidthMeter();
            AdaptiveTrackSelection.Factory videoTrackSelectionFactory =
                    new AdaptiveTrackSelection.Factory();
            exoPlayer = new SimpleExoPlayer.Builder(this).setTrackSelector(
                    new DefaultTrackSelector(videoTrackSelectionFactory)).build();
            dataSourceFactory = new DefaultDataSourceFactory(this, Util.getUserAgent(this,
                    FullScreenActivity.this.getApplication().getPackageName()));
        }
    }

    private void playVideo() {
        if (TextUtils.isEmpty(url)) {
            Utils.createToast(FullScreenActivity.this, "Could not play this video. No URL found. Please try again.");
            return;
        }
        if (hlsPlay) {
            Uri videoURL = Uri.parse(url);
            Handler mainHandler = new Handler();
            // HLS sources are built from the parsed URI with the shared data source factory.
            HlsMediaSource videoSource = new HlsMediaSource.Factory(
                    dataSourceFactory).createMediaSource(videoURL);
            // resetPosition is true and resetState is false, so the seek below decides the start
            // point.
            exoPlayer.prepare(videoSource, true, false);
        } else {
            ProgressiveMediaSource videoSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
                    .createMediaSource(Uri.parse(url));
            exoPlayer.prepare(videoSource);
        }
        // A positive restored position wins; for example, 240,000 resumes at 4:00. Otherwise
        // playback starts at window 0, position 0.
        if (this.position > 0) {
            exoPlayer.seekTo(this.position);
        } else {
            exoPlayer.seekTo(0, 0);
        }
        // Playback begins as soon as the player has buffered enough.
        exoPlayer.setPlayWhenReady(true);
        System.out.println("Playing video fullscreen HLS " + hlsPlay + " from exoplayer at " + url);
    }

    private boolean isLandScape() {
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        int rotation = display.getRotation();
        // True when the default display is turned a quarter turn either way.
        return rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // After Back the player is already null here, so only the socket is disconnected again.
        releasePlayer();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // super.onBackPressed finishes the activity, and the release right after saves the
        // position before the player is freed.
        releasePlayer();
    }

    private void releasePlayer() {
        // The position must be saved first, because the player is released and dropped just below.
        savePlayerPosition();
        if (this.exoPlayer != null) {
            this.exoPlayer.release();
            // A released player is no longer ENDED: the pause, stop and destroy after Back save nothing more
            this.exoPlayer = null;
        }
        if (this.wsManager != null) {
            this.wsManager.disconnect("Release");
        }
    }

    private void savePlayerPosition() {
        try {
            if (exoPlayer != null) {
                // A position of 0 means nothing has been watched yet, so nothing is reported or
                // stored.
                if (exoPlayer.getCurrentPosition() != 0) {
                    // Every save also sends a VIDEO_STARTED report with the current progress.
                    saveActivity(VIDEO_STARTED);
                    // Seek from the actual player, not from the variable; a video watched to its end
                    // starts from the beginning next time
                    Utils.saveToSharedPrefs(this, "seek-" + classworkId, Long.valueOf(exoPlayer.getPlaybackState() == Player.STATE_ENDED ? 0 : exoPlayer.getCurrentPosition()), "long");
                    System.out.println("Saved position at " + url + " as " + exoPlayer.getCurrentPosition());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        System.out.println("Stopped!!");
        if (this.wsManager != null) {
            this.wsManager.disconnect("Stop");
        }
        // Both onPause and onStop pause and save, so sending the screen to the background saves
        // and reports twice.
        pausePlay(false);
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this.wsManager != null) {
            this.wsManager.disconnect("Pause");
        }
        pausePlay(false);
    }

    private void pausePlay(boolean resume) {
        try {
            if (exoPlayer != null) {
                // false pauses and true resumes; the position is saved in both cases.
                exoPlayer.setPlayWhenReady(resume);
                // Save state to disk
                savePlayerPosition();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Playback starts or resumes only after the status check in connectToWebSocket succeeds,
        // so every return to the screen checks again for other logins.
        connectToWebSocket();
    }

    /**
     * Static so the player listener and other screens can report progress. Nothing is sent unless
     * classworkId is non-zero and userInfo is non-null. The header carries the login id, while the
     * feedback carries the student id. The request goes on the app's one queue.
     */
    public static void markAsRead(String type, Integer classworkId, UserInfo userInfo, Context context, double watchedPercent, Long exactDuration) {
        try {
            if (classworkId != null && classworkId != 0 && userInfo != null) {
                RequestQueue queue = RequestQueueProvider.getInstance(context).getRequestQueue();
                JSONObject saveVideoActivityRequest = new JSONObject();
                saveVideoActivityRequest.put("requestType", type);
                JSONObject studentHeader = new JSONObject();
                studentHeader.put("id", userInfo.getLoginId());
                saveVideoActivityRequest.put("student", studentHeader);
                JSONObject feedbackPayload = new JSONObject();
                feedbackPayload.put("videoId", classworkId);
                feedbackPayload.put("studentId", userInfo.getId());
                // Clamped so progress never exceeds the whole video; for example, 1.02 is sent as
                // 1.
                if (watchedPercent > 1) watchedPercent = 1;
                feedbackPayload.put("percentViewed", watchedPercent);
                // Seconds watched, as computed by the caller.
                feedbackPayload.put("durationViewed", exactDuration);
                saveVideoActivityRequest.put("feedback", feedbackPayload);
                // The server reply is only logged and an error only printed, so a failed report is
                // not sent again.
                JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                        "https://test.videoportal.example:8443/portal/service/saveVideoActivity",
                        saveVideoActivityRequest,
                        new Response.Listener<JSONObject>() {
                            @Override
                            public void onResponse(JSONObject response) {
                                System.out.println("Reponse from read " + response);
                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                // Handle error
                                System.out.println("Some error ..");
                            }
                        }) {
                };
                queue.add(jsonObjectRequest);
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    /**
     * Builds the typed service request with the student's id and token and the same progress
     * figures as markAsRead, then sends it as ServiceUtil's string request for the
     * "saveVideoActivity" service. Any exception, such as one from missing student info, is caught
     * and printed.
     */
    private void saveActivity(String type) {
        try {
            EdoServiceRequest saveVideoActivityRequest = new EdoServiceRequest();
            EdoStudent student = new EdoStudent();
            EDOPackage edoPackage = new EDOPackage();
            student.setId(studentInfo.getId());
            student.setToken(studentInfo.getUniversalToken());
            saveVideoActivityRequest.setStudent(student);
            saveVideoActivityRequest.setRequestType(type);
            EdoFeedback feedbackPayload = new EdoFeedback();
            double watchedPercent = ((double) exoPlayer.getCurrentPosition() /
                    (double) exoPlayer.getDuration());
            if (watchedPercent > 1) watchedPercent = 1;
            feedbackPayload.setVideoId(classworkId);
            feedbackPayload.setPercentViewed(new Float(watchedPercent));
            // Seconds as a fraction; for example, 240,500 ms becomes 240.5.
            feedbackPayload.setDurationViewed((float) exoPlayer.getCurrentPosition() / 1000);
            saveVideoActivityRequest.setFeedback(feedbackPayload);
            StringRequest stringRequest = ServiceUtil.getStringRequest(
                    "saveVideoActivity",
                    activityResponse(),
                    ServiceUtil.createMyReqErrorListener(null, this),
                    saveVideoActivityRequest);
            RequestQueueProvider.getInstance(this).getRequestQueue().add(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    private Response.Listener<String> activityResponse() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                System.out.println("Response ==> " + response);
            }
        };
    }

    /**
     * Posts a status check for this student, authenticated with the universal token, and acts on
     * whether the reply names another active session.
     */
    private synchronized void connectToWebSocket() {
        try {
            JSONObject checkStatus = ExamDetails.getExamRequest(0, studentInfo.getId(), this, null, studentInfo.getUniversalToken());
            // The stored WS_SESSION value is sent as the referrer, alongside the DLP access type.
            checkStatus.getJSONObject("student").put("referrer", Utils.getSharedPrefsValue(this, "string", "WS_SESSION"));
            checkStatus.getJSONObject("student").put("accessType", "DLP");
            System.out.println("Calling check status " + checkStatus);
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.POST,
                    "https://test.videoportal.example:8443/portal/service/checkStudentStatus",
                    checkStatus,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try {
                                System.out.println("Response from check status " + response);
                                EdoServiceResponse jsonResponse = Utils.convertJson(EdoServiceResponse.class, response.toString());
                                // A referrer in the reply means another session is active. The
                                // dialog blocks the screen, and playback is neither started nor
                                // resumed.
                                if (jsonResponse != null && jsonResponse.getStudent() != null && jsonResponse.getStudent().getReferrer() != null) {
                                    if (wsAlert == null) {
                                        wsAlert = new AlertDialog.Builder(FullScreenActivity.this)
                                                .setPositiveButton("RETRY", new DialogInterface.OnClickListener() {
                                                    @Override
                                                    public void onClick(DialogInterface dialog, int which) {
                                                        // Tapping RETRY dismisses the dialog and runs the
                                                        // check again; if the account is still blocked, the
                                                        // dialog is shown again.
                                                        wsAlert.setMessage("Checking again ..");
                                                        connectToWebSocket();
                                                    }
                                                })
                                                .create();
                                        wsAlert.setTitle("Blocked");
                                        wsAlert.setIcon(android.R.drawable.ic_dialog_alert);
                                        // Not cancelable, so Back or a tap outside cannot dismiss
                                        // it.
                                        wsAlert.setCancelable(false);
                                    }
                                    wsAlert.setMessage("Logins from multiple devices is detected. Please logout from other devices.");
                                    // Keeps repeated checks from showing the same dialog twice.
                                    if (!wsAlert.isShowing()) {
                                        wsAlert.show();
                                    }
                                    return;

                                } else {
                                    // Cleared check: open the socket, then either resume a paused
                                    // player or prepare and start it for the first time.
                                    wsManager.connect(null);
                                    if (playStarted) {
                                        pausePlay(true);
                                    } else {
                                        playStarted = true;
                                        playVideo();
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        // A failed check leaves the player as it is, either not yet started or
                        // still paused.
                        @Override
                        public void onErrorResponse(VolleyError error) {
                        }
                    }) {
                // The AuthToken header carries the student's universal token.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("AuthToken", studentInfo.getUniversalToken());
                    return params;
                }
            };
            RequestQueueProvider.getInstance(getApplicationContext()).getRequestQueue().add(jsonObjectRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
