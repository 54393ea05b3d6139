/*
 * Lets the user pick an image or PDF with the system content picker, then uploads it as a
 * multipart POST together with a JSON request describing the student and institute.
 * onActivityResult resolves the picked Uri to a file path through FileUtils and passes it to
 * uploadImage. uploadImage builds the request with prepareUploadImage, adds the AuthToken header
 * and posts through AsyncHttpClient. handleResponse parses the reply and, on a 200 status, brings
 * EditProfileActivity forward; failures show toasts. The profile loaded in onCreate supplies the
 * id, token and institute id.
 */
package com.taldezo.erpandroidapp.ui.profile;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.domain.service.java.EDOInstitute;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceRequest;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceResponse;
import com.taldezo.erpandroidapp.domain.service.java.EdoStudent;
import com.taldezo.erpandroidapp.util.FileUtils;
import com.taldezo.erpandroidapp.util.ServiceUtil;
import com.taldezo.erpandroidapp.util.Utils;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class UploadImageActivity extends AppCompatActivity {

    private static final String TAG = "TAG";
    private static final String UPLOAD_URL = "https://test.learning.example:8443/app/service/updateProfilePic";
    /**
     * Request code passed to startActivityForResult and matched in onActivityResult to recognise
     * the picker's reply.
     */
    private static final int PICKFILE_RESULT_CODE = 1;
    Button chooseImage;
    private String filePath;
    UserInfo profile;
    String profilePic;

    public static final String FILE_ATTACHED_MESSAGE = "1 file attached";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_image);

        profile = Utils.getSharedPrefsJson(this, UserInfo.class, "userProfile");
        chooseImage = findViewById(R.id.choose_img);

        chooseImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                String[] mimeTypes =
                        {"image/*", "application/pdf"};
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
                    intent.setType("*/*");
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                } else {
                    String mimeTypesStr = "";
                    for (int i = 0; i < 2; i++) {
                        mimeTypesStr += mimeTypes[i] + "|";
                    }
                    intent.setType(mimeTypesStr.substring(0, mimeTypesStr.length() - 1));
                }

                startActivityForResult(intent, PICKFILE_RESULT_CODE);
            }
        });
    }


    private void uploadImage(String filepath) {

        RequestParams params = new RequestParams();
        try {

            // With a null path no "file" part is added, and the request JSON is still posted on
            // its own.
            if(filepath!=null){
                params.put("file", new File(filepath));
                Log.d(TAG, "uploadImage:filepath is  "+filepath);
            }


            EdoServiceRequest req = prepareUploadImage();
            // The "request" part carries the JSON form of the student and institute request.
            params.put("request", Utils.convertToJson(req));

            AsyncHttpClient client = new AsyncHttpClient();
            // prepareUploadImage always sets a student, so the header carries the profile's
            // universal token.
            if (req.getStudent() != null) {
                client.addHeader("AuthToken", req.getStudent().getToken());
            }
            System.out.println("Calling URL " + UPLOAD_URL + " and headers " + client);
            client.post(UPLOAD_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // called when response HTTP status is "200 OK"

                    try {
                        // The body is decoded as UTF-8. Decoding or parsing errors are only
                        // printed, so the user sees no toast in that case.
                        String response = new String(responseBody, "UTF-8");
                        System.out.println("Profile Upload Response is ==>" + response);
                        handleResponse(response);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // The toast comes before the null check, so the user is told about the failure
                    // even when no response body arrived.
                    Toast.makeText(UploadImageActivity.this, "Failed to upload image", Toast.LENGTH_LONG).show();

                    // responseBody is null when no response was received
                    if (responseBody == null) {
                        return;
                    }
                    try {
                        String response = new String(responseBody, "UTF-8");
                        System.out.println("Failed Response is==>" + response + " : " + statusCode);
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(UploadImageActivity.this, "Failed to upload Image "+e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The profile's institute id is used twice: as a string on the student and as the id of a new
     * EDOInstitute. getInstituteId().toString() needs that id to be non-null.
     */
    private EdoServiceRequest prepareUploadImage(){
        EdoServiceRequest request = new EdoServiceRequest();
        EdoStudent stud = new EdoStudent();
        stud.setId(profile.getId());
        stud.setToken(profile.getUniversalToken());
        stud.setInstituteId(profile.getInstituteId().toString());
        request.setStudent(stud);
        EDOInstitute institute = new EDOInstitute();
        institute.setId(profile.getInstituteId());
        request.setInstitute(institute);
        return request;
    }


    private void handleResponse(String response) {
        EdoServiceResponse res = ServiceUtil.fromJson(response, EdoServiceResponse.class);
        Log.d(TAG, "handleResponse: "+response);
        // Uses the same success test as the other profile screens: a parsed response with a status
        // whose code is 200.
        if(res != null && res.getStatus() != null && res.getStatus().getStatusCode().intValue() == 200){
            Toast.makeText(UploadImageActivity.this, "Profile image submitted successfully", Toast.LENGTH_LONG).show();
            Intent i=new Intent(UploadImageActivity.this,EditProfileActivity.class);
            // CLEAR_TOP with SINGLE_TOP means that if EditProfileActivity is already lower in the
            // task, the activities above it, this one included, are removed. That existing
            // instance then receives the intent instead of a new one being created.
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(i);

        } else {
            Toast.makeText(UploadImageActivity.this, "Failed to submit Profile image", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case PICKFILE_RESULT_CODE:
                // A cancelled pick returns a code other than RESULT_OK and does nothing.
                if (resultCode == RESULT_OK) {

                    // The path is resolved and the upload started. filePath is then resolved again
                    // and kept, and in this class it is used only in the log line below.
                    uploadImage(FileUtils.getPath(this, data.getData()));
                    filePath = String.valueOf(FileUtils.getPath(this, data.getData()));

                    Log.d(TAG, "onActivityResult:filepath is  "+filePath);
                }
                break;

        }
    }
}
