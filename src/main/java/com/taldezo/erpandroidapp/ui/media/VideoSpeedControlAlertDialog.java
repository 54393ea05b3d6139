/*
 * Shows seven preset playback speeds (0.5x to 2x) for an ExoPlayer passed in by the caller. It
 * checks the radio button that matches the player's current speed, then applies whichever speed
 * the user picks to that same player and closes. Nothing is returned to the caller: the only
 * effect is the change to the player's playback parameters.
 */
package com.taldezo.erpandroidapp.ui.media;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Window;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.service.ClassworkData;
import com.taldezo.erpandroidapp.domain.service.java.EdoFile;

import java.io.File;

public class VideoSpeedControlAlertDialog extends Dialog {
    private SimpleExoPlayer player;
    private RadioGroup videoSpeedGroup;
    private RadioButton x50;
    private RadioButton x75;
    private RadioButton normal;
    private RadioButton x125;
    private RadioButton x150;
    private RadioButton x175;
    private RadioButton x200;
    private Context ctx;
    private File output;
    private EdoFile file;
    private ClassworkData data;

    /**
     * Keeps a reference to the caller's player, since the dialog changes that player's speed
     * directly.
     */
    public VideoSpeedControlAlertDialog(Context context, SimpleExoPlayer player) {
        super(context);
        this.ctx = context;
        this.player = player;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, because Android rejects feature
        // requests once content has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alert_video_speeds);

        videoSpeedGroup = findViewById(R.id.videoSpeedRadioGroup);
        x50 = findViewById(R.id.videoSpeed50xRadioButton);
        x75 = findViewById(R.id.videoSpeed75xRadioButton);
        normal = findViewById(R.id.videoSpeedNormalRadioButton);
        x125 = findViewById(R.id.videoSpeed125xRadioButton);
        x150 = findViewById(R.id.videoSpeed150xRadioButton);
        x175 = findViewById(R.id.videoSpeed175xRadioButton);
         x200= findViewById(R.id.videoSpeed200xRadioButton);

        // The current speed is checked here, before the listener below is attached, so setting a
        // button checked does not apply a speed or dismiss the dialog. The exact == tests work
        // because all seven values are exact binary fractions. A speed such as 1.1 matches none of
        // them and leaves no button checked.
        PlaybackParameters playbackParameters = player.getPlaybackParameters();
        if(playbackParameters!=null) {
            if (playbackParameters.speed == 0.50f) {
                x50.setChecked(true);
            } else if (playbackParameters.speed == 0.75f) {
                x75.setChecked(true);
            } else if (playbackParameters.speed == 1f) {
                normal.setChecked(true);
            } else if (playbackParameters.speed == 1.25f) {
                x125.setChecked(true);
            } else if (playbackParameters.speed == 1.5f) {
                x150.setChecked(true);
            } else if (playbackParameters.speed == 1.75f) {
                x175.setChecked(true);
            } else if (playbackParameters.speed == 2f) {
                x200.setChecked(true);
            }
        }

        videoSpeedGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int i) {
                // The listener ignores the id it is given and reads each button's state. The
                // RadioGroup lets only one button be checked, so the first match decides: tapping
                // the 1.25x button builds PlaybackParameters(1.25f).
                if(x50.isChecked()){
                    player.setPlaybackParameters(new PlaybackParameters(0.50f));
                } else if(x75.isChecked()){
                    player.setPlaybackParameters(new PlaybackParameters(0.75f));
                } else if(normal.isChecked()){
                    player.setPlaybackParameters(new PlaybackParameters(1f));
                } else if(x125.isChecked()){
                    player.setPlaybackParameters(new PlaybackParameters(1.25f));
                } else if(x150.isChecked()){
                    player.setPlaybackParameters(new PlaybackParameters(1.5f));
                } else if(x175.isChecked()){
                    player.setPlaybackParameters(new PlaybackParameters(1.75f));
                } else if(x200.isChecked()){
                    player.setPlaybackParameters(new PlaybackParameters(2f));
                }
                // Runs after every check change, so any pick closes the dialog.
                dismiss();
            }
        });
    }

}
