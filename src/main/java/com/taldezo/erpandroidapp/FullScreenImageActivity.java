/*
 * Shows one image full screen in a TouchImageView, which supports zooming. Picasso loads the image
 * from the URL passed in the "imageUrl" Intent extra, and the back button finishes the activity.
 */
package com.taldezo.erpandroidapp;

import android.os.Bundle;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.ortiz.touchview.TouchImageView;
import com.squareup.picasso.Picasso;

public class FullScreenImageActivity extends AppCompatActivity {

    private Button back;
    private TouchImageView fullScreenImage;
    private ScaleGestureDetector scaleGestureDetector;
    private float mScaleFactor = 1.0f;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_full_screen_image);
        back = findViewById(R.id.imageScreenBackButton);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        fullScreenImage = findViewById(R.id.fullScreenImageView);
        // Picasso loads the image asynchronously, so the view stays blank until the download
        // completes.
        Picasso.get().load(getIntent().getStringExtra("imageUrl")).into(fullScreenImage);
    }

}
