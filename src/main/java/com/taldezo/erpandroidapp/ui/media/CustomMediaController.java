/*
 * Extends the platform media controller with a button that toggles between the inline player and
 * FullScreenActivity. The host activity's "fullScreenInd" extra tells which side the controller is
 * on. With "y" the button shows the exit icon and a click finishes the activity; with anything
 * else it shows the enter icon and a click starts FullScreenActivity with the stored video URL.
 * The context must be an Activity, because it is cast to one to read its intent and to start or
 * finish.
 */
package com.taldezo.erpandroidapp.ui.media;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;

import com.taldezo.erpandroidapp.R;

public class CustomMediaController extends MediaController {

    private ImageButton fullScreen;
    private String videoUrl;
    private String isFullScreen;

    public CustomMediaController(Context context, String url) {
        super(context);
        this.videoUrl = url;
    }

    public void setVideoUrl(String url) {
        this.videoUrl = url;
    }

    @Override
    public void setAnchorView(View view) {

        super.setAnchorView(view);
        // Each call to setAnchorView creates and adds a fresh button.
        fullScreen = new ImageButton(super.getContext());

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT
        );
        params.gravity = Gravity.RIGHT;
        // Right margin of 80 pixels from the controller's right edge.
        params.rightMargin = 80;
        addView(fullScreen, params);

        // Read when the controller is anchored and kept for the click handler, which branches on
        // the same value.
        isFullScreen = ((Activity) getContext()).getIntent().getStringExtra("fullScreenInd");
        if ("y".equals(isFullScreen)) {
            fullScreen.setImageResource(R.drawable.ic_full_screen_exit);
        } else {
            fullScreen.setImageResource(R.drawable.ic_full_screen);
        }

        fullScreen.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {

                // Toggle full screen: leave it if already full screen, otherwise open the full screen player
                Intent intent = new Intent(getContext(),
                        FullScreenActivity.class);
                intent.putExtra("url", videoUrl);
                // Inside full screen the click only finishes this activity, returning to the
                // screen beneath it.
                if ("y".equals(isFullScreen)) {
                    intent.putExtra("fullScreenInd", "");
                    ((Activity) CustomMediaController.this.getContext()).finish();
                } else {
                    intent.putExtra("fullScreenInd", "y");
                    ((Activity) CustomMediaController.this.getContext()).startActivity(intent);
                }
            }
        });
    }
}
