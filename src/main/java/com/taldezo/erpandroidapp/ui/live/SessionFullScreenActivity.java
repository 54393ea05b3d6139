/*
 * Full-screen activity with its action bar hidden and its window marked secure, which keeps its
 * content out of screenshots. It reads a stream name from the "packageName" extra.
 */
package com.taldezo.erpandroidapp.ui.live;

import android.os.Bundle;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import com.taldezo.erpandroidapp.R;

public class SessionFullScreenActivity extends AppCompatActivity {

    private String streamName;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_session_full_screen);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        this.getSupportActionBar().hide();
        streamName= getIntent().getStringExtra("packageName");

    }
}
