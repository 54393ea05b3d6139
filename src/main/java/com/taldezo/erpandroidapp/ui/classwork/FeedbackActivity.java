/*
 * Lets a student write feedback on one classwork item, optionally attach an image or PDF, and post
 * it as a multipart request to the classwork service. onCreate reads the classwork id, any earlier
 * feedback text and any earlier attachment from the launching intent, and prefills the form with
 * them. The file picker's result sets filePath, which submitFeedback sends as feedback_file. On an
 * HTTP 200 answer the activity returns result code 2 to its caller, carrying the text and id, and
 * finishes.
 */
package com.taldezo.erpandroidapp.ui.classwork;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.util.FileUtils;
import com.taldezo.erpandroidapp.util.Utils;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;

public class FeedbackActivity extends AppCompatActivity {

    private EditText feedback;
    private ImageButton attachment;
    private ProgressBar feedbackProgress;
    private UserInfo student;
    private TextView attachedFileName;
    private Button submitFeedback;
    private String filePath;
    private Integer classworkId;
    private static final int PICKFILE_RESULT_CODE = 1;
    private String existingText;
    private String existingFile;
    /**
     * Set to "edit" when the intent brought non-empty earlier text; otherwise it stays null when
     * sent.
     */
    private String requestType;
    /**
     * Label shown for an earlier attachment. The label's click handler compares against it to tell
     * whether the earlier file or a newly picked path is on display.
     */
    public static final String FILE_ATTACHED_MESSAGE = "1 file attached";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        // Defaults to 0 when the caller passes no id.
        classworkId = getIntent().getIntExtra("classworkId", 0);
        existingText= getIntent().getStringExtra("feedbackText");
        existingFile = getIntent().getStringExtra("attachment");
        if(getSupportActionBar()!=null){
            getSupportActionBar().setTitle("Feedback");
        }

        feedback = findViewById(R.id.feedbackEditText);
        attachment =  findViewById(R.id.attachFileButton);
        attachedFileName = findViewById(R.id.attachedFileNameTextView);
        feedbackProgress = findViewById(R.id.feedbackProgressBar);
        submitFeedback = findViewById(R.id.feedbackSaveButton);
        feedbackProgress.setVisibility(View.GONE);
        attachedFileName.setVisibility(View.GONE);
        attachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] mimeTypes = {"image/*", "application/pdf"};
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    // To search all document providers, set type to *\/*.
                    intent.setType("*/*");
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);

                } else
                {
                    String mimeTypesStr = "";
                    for (int i = 0; i < mimeTypes.length; i++) {
                        mimeTypesStr += mimeTypes[i] + "|";
                    }
                    intent.setType(mimeTypesStr.substring(0,mimeTypesStr.length() - 1));
                }
                startActivityForResult(intent, PICKFILE_RESULT_CODE);
            }
        });

        submitFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFeedback();
            }
        });

        student = Utils.getSharedPrefsJson(this, UserInfo.class, "userProfile");
        // Non-empty earlier text marks the request as an edit and prefills the box.
        if(!TextUtils.isEmpty(existingText)){
            requestType = "edit";
            feedback.setText(existingText);
        }


        if(existingFile!=null) {
            attachedFileName.setText(FILE_ATTACHED_MESSAGE);
            attachedFileName.setVisibility(View.VISIBLE);
            attachedFileName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // After a new file is picked the label shows its path instead, so a tap no
                    // longer opens the earlier attachment.
                    if (attachedFileName.getText() != null && attachedFileName.getText().equals(FILE_ATTACHED_MESSAGE)) {
                        FileUtils.downloadFileToOpen(existingFile, FeedbackActivity.this, "/attached.", null);
                    }
                }
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PICKFILE_RESULT_CODE:
                if (resultCode == Activity.RESULT_OK) {
                    Uri fileUri = data.getData();
                    // The content URI becomes a file path, which is shown as the label and later
                    // opened as a File by submitFeedback.
                    filePath = FileUtils.getPath(this, fileUri);
                    attachedFileName.setText(filePath);
                    attachedFileName.setVisibility(View.VISIBLE);
                }
                break;

        }
    }

    /**
     * Builds the form fields, then posts them with the user's token in the AuthToken header. Any
     * exception while building the parameters, such as a picked file that cannot be opened, shows
     * a toast and returns before the progress bar appears, so nothing is sent.
     */
    private void submitFeedback(){
        RequestParams params = new RequestParams();
        try {
            if(filePath!=null) {
                File originalFile = new File(filePath);
                params.put("feedback_file", originalFile);
            }
            params.put("feedback", feedback.getText());
            params.put("classwork_id", classworkId);
            params.put("id", student.getId());
            params.put("login", student.getLoginId());
            params.put("requestType" , requestType);
            if(existingFile!=null){
                // The earlier attachment value from the intent is sent back as original_file
                // whenever one was passed in.
                params.put("original_file" , existingFile);
            }
        }catch (Exception ex){
            ex.printStackTrace();
            Toast.makeText(this, "Failed to submit feedback " + ex.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }

        feedbackProgress.setVisibility(View.VISIBLE);

        System.out.println("Sending params => " + params);

        AsyncHttpClient client = new AsyncHttpClient();
        client.addHeader("AuthToken" , student.getUniversalToken());
        client.post("https://classwork.example:8443/app/service/ClassworkController/addFeedback", params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                feedbackProgress.setVisibility(View.GONE);
                // Only exactly 200 counts as success. Any other status that reaches onSuccess
                // shows the failure toast and keeps the activity open.
                if(statusCode == HttpURLConnection.HTTP_OK){
                    Toast.makeText(FeedbackActivity.this, "Feedback submitted successfully", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent();
                    intent.putExtra("feedbackText", feedback.getText().toString());
                    intent.putExtra("classworkId", classworkId);
                    // Result code 2, not RESULT_OK, so the caller must check for 2 to read
                    // feedbackText and classworkId.
                    setResult(2 , intent);
                    finish();

                }else{
                    Toast.makeText(FeedbackActivity.this , "Failed to submit feedback" , Toast.LENGTH_LONG).show();
                }

                // Logging still runs after finish(), since finish() does not stop this callback.
                // A 2xx answer may have no body (204).
                if (responseBody == null) {
                    return;
                }
                try {
                    String responce = new String(responseBody, "UTF-8");
                    System.out.println("Response is==>" + responce);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }



            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // The progress bar is hidden on both paths so the form can be used again after a
                // failure.
                feedbackProgress.setVisibility(View.GONE);
                Toast.makeText(FeedbackActivity.this , "Failed to submit feedback" , Toast.LENGTH_LONG).show();
                // No body is returned when the request never reached the server
                if (responseBody == null) {
                    return;
                }
                try {
                    String responce = new String(responseBody, "UTF-8");
                    System.out.println("Failed Response is==>" + responce);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        });
    }
}
