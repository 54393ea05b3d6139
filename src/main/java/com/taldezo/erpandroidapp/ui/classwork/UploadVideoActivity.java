/*
 * Lets a user publish a video lecture by picking a video file, giving it a title and assigning it
 * to a subject and a classroom, then posting it as a multipart upload. onCreate binds the views
 * and reads the stored user profile. onResume requests the subject and classroom lists through the
 * Volley queue, and each response fills its spinner behind a placeholder entry at position 0. The
 * file picker result stores the chosen path, and the save button runs uploadVideo, which maps the
 * spinner positions back into the loaded lists and sends the form with android-async-http, showing
 * progress and the outcome on screen.
 */
package com.taldezo.erpandroidapp.ui.classwork;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.domain.service.java.EDOInstitute;
import com.taldezo.erpandroidapp.domain.service.java.EDOPackage;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceRequest;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceResponse;
import com.taldezo.erpandroidapp.domain.service.java.EdoStudent;
import com.taldezo.erpandroidapp.domain.service.java.EdoSubject;
import com.taldezo.erpandroidapp.util.FileUtils;
import com.taldezo.erpandroidapp.util.RequestQueueProvider;
import com.taldezo.erpandroidapp.util.ServiceUtil;
import com.taldezo.erpandroidapp.util.Utils;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class UploadVideoActivity extends AppCompatActivity {

    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult to
     * recognise the picker's reply.
     */
    private static final int PICKFILE_RESULT_CODE = 1;
    private UserInfo profile;
    /**
     * Stays null until a non-empty subject list arrives; its index i matches spinner position i +
     * 1 because of the placeholder entry.
     */
    private List<EdoSubject> subjectList;
    /**
     * Stays null until a non-empty list arrives; index i matches spinner position i + 1, and the
     * extra ALL entry after the last classroom has no list entry.
     */
    private List<EDOPackage> classroomsList;
    private ProgressBar progress;
    private EditText videoTitle;
    private Spinner classrooms;
    private Spinner subjects;
    private ImageButton uploadFile;
    private Button save;
    private TextView videoUploadStatus;

    private TextView attachedFileName;
    /**
     * Set only by a successful pick; uploadVideo refuses to send while it is null, and a cancelled
     * pick keeps the previous value.
     */
    private String filePath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_video);
        videoTitle = findViewById(R.id.videoTitleEditText);
        classrooms = findViewById(R.id.videoClassroomSpinner);
        subjects = findViewById(R.id.videoSubjectSpinner);
        uploadFile = findViewById(R.id.videoFileUploadButton);
        attachedFileName = findViewById(R.id.videoUploadedFileName);
        save = findViewById(R.id.videoSaveButton);
        progress = findViewById(R.id.videoUploadProgressBar);
        videoUploadStatus = findViewById(R.id.videoUploadProgressStatus);
        videoUploadStatus.setVisibility(View.GONE);

        // Profile saved under "userProfile"; its institute id, user id and token feed the requests
        // made here.
        profile = Utils.getSharedPrefsJson(this, UserInfo.class, "userProfile");

        uploadFile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] mimeTypes =
                        {"video/*"};

                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);

                // From KitKat the picker reads the accepted types from EXTRA_MIME_TYPES, with the
                // first type also set as the base type.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    intent.setType(mimeTypes[0]);
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                } else {
                    // Older versions take the MIME types joined with "|"
                    String mimeTypesStr = "";
                    for (int i = 0; i < mimeTypes.length; i++) {
                        mimeTypesStr += mimeTypes[i] + "|";
                    }
                    intent.setType(mimeTypesStr.substring(0,mimeTypesStr.length() - 1));
                }

                startActivityForResult(intent , PICKFILE_RESULT_CODE);
            }
        });

        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                uploadVideo();
            }
        });
    }

    /**
     * Requests each list until it has loaded, so the return from the file picker keeps the
     * subject and classroom already chosen.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (subjectList == null) loadSubjects();
        if (classroomsList == null) loadClassrooms();
    }

    private void loadSubjects() {
        EdoServiceRequest req = new EdoServiceRequest();
        EDOInstitute inst = new EDOInstitute();
        inst.setId(profile.getInstituteId());
        req.setInstitute(inst);
        // Errors go to the shared error listener, which receives the progress bar and this
        // activity.
        StringRequest subjectsRequest = ServiceUtil.getStringRequest("getAllSubjects", subjectsListener(), ServiceUtil.createMyReqErrorListener(this.progress, this), req);
        RequestQueueProvider.getInstance(getApplicationContext()).getRequestQueue().add(subjectsRequest);
    }

    private Response.Listener<String> subjectsListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                EdoServiceResponse subjectsResponse = ServiceUtil.fromJson(response, EdoServiceResponse.class);
                // An unsuccessful status, a null list or an empty list all count as failure and
                // leave subjectList null, so the next onResume asks again.
                if (ServiceUtil.isResponseOk(subjectsResponse) && subjectsResponse.getSubjects() != null && subjectsResponse.getSubjects().size() > 0) {
                    subjectList = subjectsResponse.getSubjects();
                    List<String> subjectNameList = new ArrayList();
                    // Placeholder at position 0; uploadVideo treats position 0 as no subject
                    // chosen.
                    subjectNameList.add("Choose a subject");
                    for (EdoSubject s : subjectsResponse.getSubjects()) {
                        subjectNameList.add(s.getSubjectName());
                    }
                    ArrayAdapter<Object> subjectsAdapter = new ArrayAdapter<Object>(UploadVideoActivity.this, android.R.layout.simple_spinner_item, subjectNameList.toArray());
                    subjectsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    subjects.setAdapter(subjectsAdapter);
                } else {
                    Utils.createToast(UploadVideoActivity.this, "Could not load subjects");
                }
            }
        };
    }

    private void loadClassrooms() {
        EdoServiceRequest req = new EdoServiceRequest();
        EdoStudent student = new EdoStudent();
        // The student's id and token, together with the institute, pick whose classrooms are
        // returned.
        student.setId(profile.getId());
        student.setToken(profile.getUniversalToken());
        req.setStudent(student);
        EDOInstitute inst = new EDOInstitute();
        inst.setId(profile.getInstituteId());
        req.setInstitute(inst);
        StringRequest classroomsRequest = ServiceUtil.getStringRequest("getStudentPackages", classroomsListener(), ServiceUtil.createMyReqErrorListener(this.progress, this), req);
        RequestQueueProvider.getInstance(getApplicationContext()).getRequestQueue().add(classroomsRequest);
    }

    private Response.Listener<String> classroomsListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                EdoServiceResponse classroomsResponse = ServiceUtil.fromJson(response, EdoServiceResponse.class);
                if (ServiceUtil.isResponseOk(classroomsResponse) && classroomsResponse.getPackages() != null && classroomsResponse.getPackages().size() > 0) {
                    classroomsList = classroomsResponse.getPackages();
                    List<String> classroomsNameList = new ArrayList();
                    classroomsNameList.add("Choose a classroom");
                    for(EDOPackage p : classroomsResponse.getPackages()) {
                        classroomsNameList.add(p.getName());
                    }
                    // Appended after the real classrooms, so with n classrooms it sits at position
                    // n + 1.
                    classroomsNameList.add("ALL");
                    ArrayAdapter<Object> classroomsAdapter = new ArrayAdapter<Object>(UploadVideoActivity.this, android.R.layout.simple_spinner_item, classroomsNameList.toArray());
                    classroomsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    classrooms.setAdapter(classroomsAdapter);
                } else {
                    Utils.createToast(UploadVideoActivity.this, "Could not load classrooms");
                }
                // Runs on both the success and the failure branch, so the progress bar goes away
                // whenever a classroom response arrives.
                progress.setVisibility(View.GONE);
            }
        };
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        switch(requestCode) {
            case PICKFILE_RESULT_CODE:
                if(resultCode == RESULT_OK){
                    // FileUtils turns the returned content Uri into a file path, which is shown to
                    // the user and later read by uploadVideo.
                    filePath = FileUtils.getPath(this,data.getData());
                    attachedFileName.setText(filePath);
                    attachedFileName.setVisibility(View.VISIBLE);
                }
                break;
        }
    }

    private void uploadVideo() {
        // Checks run in the order title, file, subject, classroom; the first one that fails shows
        // a toast and stops the upload.
        if(TextUtils.isEmpty(videoTitle.getText())) {
            Utils.createToast(UploadVideoActivity.this, "Please add a video title");
            return;
        }
        if(filePath == null) {
            Utils.createToast(UploadVideoActivity.this, "Please select a file to upload");
            return;
        }
        if(subjects.getSelectedItemPosition() == 0) {
            Utils.createToast(UploadVideoActivity.this, "Please assign a subject");
            return;
        }
        if(classrooms.getSelectedItemPosition() == 0) {
            Utils.createToast(UploadVideoActivity.this, "Please assign a classroom. Select ALL to assign to all classrooms");
            return;
        }
        RequestParams params = new RequestParams();
        try {
            File file = new File(filePath);
            params.put("data", file);
            // Position 0 is the placeholder, so position p picks subjectList entry p - 1; e.g.
            // position 2 sends the id of the second subject.
            params.put("subjectId", subjectList.get(subjects.getSelectedItemPosition() - 1).getId());
            // The last entry ("ALL") has no package, so no packageId is sent for it
            int index = classrooms.getSelectedItemPosition() - 1;
            // With 3 classrooms, positions 1 to 3 give index 0 to 2 and send that package's id,
            // while ALL at position 4 gives index 3, which fails this check.
            if(index < classroomsList.size()) {
                params.put("packageId", classroomsList.get(index).getId());
            }
            params.put("instituteId", profile.getInstituteId());
            params.put("title", videoTitle.getText().toString());
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(UploadVideoActivity.this, "Failed to upload video. Please check whether all fields are correct. ", Toast.LENGTH_LONG).show();
            return;
        }
        // The progress bar stays up until onSuccess or onFailure hides it.
        progress.setVisibility(View.VISIBLE);
        System.out.println("Sending params => " + params);
        AsyncHttpClient client = new AsyncHttpClient();
        client.post("https://upload.example:8443/app/service/uploadVideoLecture", params, new AsyncHttpResponseHandler() {

            @Override
            public void onSuccess(int statusCode, Header[] header, byte[] responseBody) {
                progress.setVisibility(View.GONE);
                videoUploadStatus.setVisibility(View.GONE);
                // android-async-http calls onSuccess for any 2xx status, but only 200 is parsed;
                // any other success status is reported as a failure.
                if (statusCode == HttpURLConnection.HTTP_OK) {
                    try {
                        EdoServiceResponse res = ServiceUtil.fromJson(new String(responseBody, "UTF-8"), EdoServiceResponse.class);
                        // A 200 reply can still carry an error status in its body, whose response
                        // text is added to the toast; only an OK status closes the activity.
                        if (ServiceUtil.isResponseOk(res)) {
                            Toast.makeText(UploadVideoActivity.this, "Uploaded video successfully", Toast.LENGTH_LONG).show();
                            finish();
                        } else {
                            Toast.makeText(UploadVideoActivity.this, "Error in upload." + res.getStatus().getResponseText(), Toast.LENGTH_LONG).show();
                        }
                    } catch (UnsupportedEncodingException e) {
                        Toast.makeText(UploadVideoActivity.this, "Failed to get video upload response", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(UploadVideoActivity.this, "Failed to upload video", Toast.LENGTH_LONG).show();
                }
            }

            @Override
            public void onProgress(long bytesWritten, long totalSize) {
                super.onProgress(bytesWritten, totalSize);
                videoUploadStatus.setVisibility(View.VISIBLE);
                // Fraction of the request body written, e.g. 5,000,000 of 20,000,000 bytes gives
                // 0.25 and shows "25%".
                float percent = (float) bytesWritten / (float) totalSize;
                // Once every byte is written the server has not answered yet, so a wait message
                // replaces the percentage.
                if(percent >= 1) {
                    videoUploadStatus.setText("PLEASE WAIT ..");
                } else {
                    videoUploadStatus.setText(Math.round(100 * percent) + "%");
                }
                System.out.println("Upload progress .. " + percent);
            }

            @Override
            public void onFailure(int statusCode, Header[] headerArray, byte[] errorResponse, Throwable e) {
                progress.setVisibility(View.GONE);
                videoUploadStatus.setVisibility(View.GONE);
                Toast.makeText(UploadVideoActivity.this, "Failed to upload video", Toast.LENGTH_LONG).show();
                try {
                    // The body is only logged; a null errorResponse makes the String constructor
                    // throw, which the catch absorbs.
                    String response = new String(errorResponse, "UTF-8");
                    System.out.println("Failed Response is==>" + response);
                }catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
    }
}
