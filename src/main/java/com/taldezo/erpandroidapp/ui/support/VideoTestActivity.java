package com.taldezo.erpandroidapp.ui.support;

import android.os.Bundle;
import android.text.TextUtils;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerView;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.util.Utils;

/**
 * Plays the video at the "url" extra of a post. The player is built on start and released on
 * stop; the position is kept so playback continues where it was.
 */
public class VideoTestActivity extends AppCompatActivity {

    private PlayerView playerView;
    private SimpleExoPlayer exoPlayer;
    private String url;
    private long position;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_test);
        playerView = findViewById(R.id.videoView);
        url = getIntent().getStringExtra("url");
        if (TextUtils.isEmpty(url)) {
            Utils.createToast(this, "Could not play this video. No URL found. Please try again.");
            finish();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The media source (progressive or HLS) is picked from the URL by the default factory.
        exoPlayer = new SimpleExoPlayer.Builder(this).build();
        playerView.setPlayer(exoPlayer);
        exoPlayer.setMediaItem(MediaItem.fromUri(url));
        exoPlayer.prepare();
        exoPlayer.seekTo(position);
        exoPlayer.setPlayWhenReady(true);
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (exoPlayer != null) {
            position = exoPlayer.getCurrentPosition();
            playerView.setPlayer(null);
            exoPlayer.release();
            exoPlayer = null;
        }
    }
}
