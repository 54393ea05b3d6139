package com.taldezo.erpandroidapp;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.taldezo.erpandroidapp.util.Utils;

import java.nio.charset.StandardCharsets;

/**
 * Shows the web page given in the "webViewUrl" extra. With a "postParams" extra (form parameters
 * such as "&testData=...") the page is requested with a POST of those parameters, otherwise with
 * a GET.
 */
public class GeneralWebView extends AppCompatActivity {

    private WebView webView;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general_web_view);
        webView = findViewById(R.id.generalWebView);
        progressBar = findViewById(R.id.webViewProgressBar);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        // Links open inside this view rather than in a browser app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                progressBar.setVisibility(View.GONE);
            }
        });

        String url = getIntent().getStringExtra("webViewUrl");
        String postParams = getIntent().getStringExtra("postParams");
        if (TextUtils.isEmpty(url)) {
            progressBar.setVisibility(View.GONE);
            Utils.createToast(this, "Page not found. Please go back and try again");
        } else if (postParams != null) {
            webView.postUrl(url, postParams.getBytes(StandardCharsets.UTF_8));
        } else {
            webView.loadUrl(url);
        }
    }

    @Override
    public void onBackPressed() {
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }
}
