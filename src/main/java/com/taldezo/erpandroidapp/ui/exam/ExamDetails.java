/*
 * Shows an exam's instructions screen and decides from the server's reply what the student may do
 * next. onCreate reads the exam id and the stored profile, then getTest posts a body built by
 * getExamRequest. On success the reply is merged into the exam cached in shared preferences (or
 * the reply's own exam), and getSolvedQuestions posts the same body to restore answers, timers and
 * section state before showExamDetails fills the views. Other status codes offer a result screen,
 * a location fix, an app update link or a reference photo. The location path (onLocationChanged)
 * and the photo path (camera, Amplify upload, urlSuccess) both end by calling getTest again.
 */
package com.taldezo.erpandroidapp.ui.exam;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.amplifyframework.core.Amplify;
import com.amplifyframework.storage.StorageException;
import com.amplifyframework.storage.result.StorageGetUrlResult;
import com.amplifyframework.storage.result.StorageUploadFileResult;
import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.domain.service.EdoTestSectionSettings;
import com.taldezo.erpandroidapp.domain.service.Exam;
import com.taldezo.erpandroidapp.domain.service.Question;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceResponse;
import com.taldezo.erpandroidapp.util.FileUtils;
import com.taldezo.erpandroidapp.util.RequestQueueProvider;
import com.taldezo.erpandroidapp.util.ServiceUtil;
import com.taldezo.erpandroidapp.util.Utils;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ExamDetails extends AppCompatActivity implements LocationListener {

    /**
     * Request codes passed to requestPermissions and matched in onRequestPermissionsResult; only 1
     * and 3 have a case there.
     */
    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 1;
    private static final int EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE = 2;
    private static final int CAMERA_PERMISSIONS_REQUEST = 3;

    /**
     * Request code for the camera intent; onActivityResult acts only on this code with RESULT_OK.
     */
    private static final int TAKE_PICTURE = 5;
    private ProgressBar progress;
    private TextView examTitle;
    private TextView duration;
    private TextView marks;
    private TextView noOfQuestions;
    private TextView expiryDate;
    private TextView customInstructions;
    private TextView customInstructionsTitle;
    private TextView tryAgain;
    private ConstraintLayout layout;
    private Button start;
    /**
     * Taken from the launching intent, defaulting to 0; getExamRequest leaves out the "test" block
     * when this is not positive.
     */
    private int examId;

    private int studentId;

    private Button examActionButton;
    private TextView examStatus;

    private UserInfo profile;
    /**
     * Set only when a getTest reply has status 200; the start button listener and showExamDetails
     * read it, and the start button is shown only after it is set.
     */
    private Exam exam;
    private ImageButton refresh;
    /**
     * Read from shared preferences in onCreate; when true the start button shows a toast instead
     * of opening the exam.
     */
    private boolean isParent;
    private LocationManager locationManager;
    /**
     * Null until the first location fix arrives; once set, every later request body carries its
     * latitude and longitude.
     */
    private Location currLocation;

    /**
     * Camera output file, set by takePhoto and read back in onActivityResult after the camera
     * returns.
     */
    private File proctorImg;
    private ImageView proctorImgRefView;

    private TextView proctorMessage;

    private static final String TAG = "ExamDetails";

    /**
     * Both location permissions are requested together; getLocation proceeds if either one is
     * granted.
     */
    private String[] locationPermissions = {Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION};

    /**
     * The camera check in takePhoto looks only at CAMERA, but the request also asks for the two
     * storage permissions.
     */
    private String[] cameraPermissions = {Manifest.permission.CAMERA,
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam_details);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Test Instructions");
        }
        // The cast unboxes the stored value for the "is_parent" key.
        isParent = (boolean) Utils.getSharedPrefsValue(this, "boolean", "is_parent");

        progress = findViewById(R.id.examProgressBar);
        examTitle = findViewById(R.id.examTitleTextView);
        duration = findViewById(R.id.durationValueTextView);
        marks = findViewById(R.id.totalMarksValueTextView);
        noOfQuestions = findViewById(R.id.noOfQuestionsValueTextView);
        expiryDate = findViewById(R.id.expiryDateValueTextView);
        layout = findViewById(R.id.examDetailsLayout);
        start = findViewById(R.id.startTestButton);
        examStatus = findViewById(R.id.examStatusTextView);
        examActionButton = findViewById(R.id.examActionButton);

        customInstructions = findViewById(R.id.customInstructionsTextView);
        customInstructionsTitle = findViewById(R.id.customInstructionsTitle);

        refresh = findViewById(R.id.btnRefreshGetTest);
        tryAgain = findViewById(R.id.txtTryGetTest);
        proctorImgRefView = findViewById(R.id.proctorImgRefView);
        proctorMessage = findViewById(R.id.proctorMessage);

        // Hidden until a getTest reply decides which action, if any, the student gets.
        start.setVisibility(View.GONE);
        resetStartButton();

        // The details layout stays hidden until showExamDetails has data to put in it.
        layout.setVisibility(View.GONE);
        examId = getIntent().getIntExtra("examId", 0);

        // The profile supplies both the student id for request bodies and the token sent in the
        // AuthToken header of every request.
        profile = Utils.getSharedPrefsJson(this, UserInfo.class, "userProfile");
        studentId = profile.getId();

        locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // The first load runs without a location, because currLocation is still null here.
        getTest();

        refresh.setOnClickListener(view -> ExamDetails.this.getTest());
        // Fires the fine-location request alongside the first load; its result uses a request code
        // that onRequestPermissionsResult does not handle.
        requestPermission();
    }

    /**
     * Installs the default start action; called once from onCreate, and the status -101 branch of
     * getTest later replaces it with a listener that opens the results screen.
     */
    private void resetStartButton() {
        start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!isParent) {
                    // Saving under "Exam-<id>" is what getTest reads back first, so a later visit
                    // resumes from this copy instead of the server's fresh exam.
                    Utils.saveToSharedPrefs(ExamDetails.this, "Exam-" + exam.getId(), new Gson().toJson(exam), "String");
                    Intent intent = new Intent(ExamDetails.this, ExamActivity.class);
                    intent.putExtra("examId", exam.getId());
                    ExamDetails.this.startActivity(intent);
                    // Finishing removes this screen so that going back from ExamActivity does not
                    // return here.
                    ExamDetails.this.finish();
                } else {
                    Utils.createToast(ExamDetails.this, "You don't have any Privileges to access Exam.");
                }
            }
        });

    }

    /**
     * Resets the screen to a loading state, posts the request and branches on the reply's status
     * code; it is also the retry action and is re-entered after a location fix or a saved photo.
     */
    private void getTest() {
        try {
            refresh.setVisibility(View.GONE);
            tryAgain.setVisibility(View.GONE);
            progress.setVisibility(View.VISIBLE);
            examActionButton.setVisibility(View.GONE);
            examStatus.setVisibility(View.GONE);
            // currLocation is included only if a fix has arrived, so calls made after
            // onLocationChanged carry coordinates.
            JSONObject jsonBody = getExamRequest(examId, studentId,
                    this, currLocation, profile.getUniversalToken());
            System.out.println("Calling get test https://service.example:8443/app/service/getTest");
            JsonObjectRequest req = new JsonObjectRequest(
                    Request.Method.POST,
                    "https://service.example:8443/app/service/getTest", jsonBody,
                    response -> {
                        System.out.println("Reponse from read " + response);

                        try {

                            progress.setVisibility(View.GONE);
                            // Parses the raw JSON into the response type; a status of 200 is the
                            // only code that loads the exam.
                            EdoServiceResponse res = Utils.convertJson(EdoServiceResponse.class,response.toString());

                            if (res != null && res.getStatus() != null && res.getStatus().getStatusCode() == 200) {
                                // A locally cached exam takes priority so its saved answers are
                                // kept; the fields below overwrite its server-controlled settings
                                // with the reply's values.
                                exam = Utils.getSharedPrefsJson(ExamDetails.this,Exam.class, "Exam-" + examId);
                                if (exam == null) {
                                    exam = res.getTest();
                                }

                                if (exam != null) {

                                    // Progress stays visible on purpose; getSolvedQuestions hides
                                    // it when its own reply or error arrives.
                                    progress.setVisibility(View.VISIBLE);
                                    start.setVisibility(View.VISIBLE);

                                    exam.setPauseTimeout(res.getTest().getPauseTimeout());
                                    exam.setShowQuestionPaper(res.getTest().getShowQuestionPaper());
                                    exam.setName(res.getTest().getName());
                                    // Both timer parts are copied only when both are present, so a
                                    // reply with just minutes leaves the cached timer alone.
                                    if (res.getTest().getMinLeft() != null  && res.getTest().getSecLeft() != null) {
                                        exam.setMinLeft(res.getTest().getMinLeft());
                                        exam.setSecLeft(res.getTest().getSecLeft());
                                    }
                                    // Fallback when no time remains on record and section settings
                                    // equal 1: the current section's duration in seconds becomes
                                    // minutes and seconds, e.g. 1530 gives 25 minutes and 30
                                    // seconds.
                                    if (exam.getMinLeft() == null && res.getTest().getSectionSettings() != null && res.getTest().getSectionSettings() == 1
                                            && res.getTest().getCurrentSection() != null && res.getTest().getCurrentSection().getDuration() != null) {
                                        exam.setMinLeft((long) (res.getTest().getCurrentSection().getDuration() / 60));
                                        exam.setSecLeft((long)(res.getTest().getCurrentSection().getDuration() % 60));
                                    }

                                    // Cleared so the cached copy is treated as an unsubmitted
                                    // attempt again.
                                    exam.setSubmitted(false);
                                    exam.setStartDate(res.getTest().getStartDate());
                                    exam.setEndDate(res.getTest().getEndDate());
                                    exam.setOfflineConduction(res.getTest().getOfflineConduction());
                                    exam.setAcceptLocation(res.getTest().getAcceptLocation());
                                    exam.setInstructions(res.getTest().getInstructions());
                                    exam.setTestUi(res.getTest().getTestUi());
                                    exam.setJeeMaxNumeric(res.getTest().getJeeMaxNumeric());
                                    exam.setJeeNewFormatSections(res.getTest().getJeeNewFormatSections());
                                    exam.setImgProctor(res.getTest().getImgProctor());

                                    System.out.println("Exam UI " + exam.getTestUi());

                                    // A reference photo is shown only when the reply carries a
                                    // non-empty image URL; Picasso loads it in the background.
                                    if (!TextUtils.isEmpty(res.getTest().getProctoringImage())) {
                                        proctorImgRefView.setVisibility(View.VISIBLE);
                                        Picasso.get().load(res.getTest().getProctoringImage()).into(proctorImgRefView);
                                        proctorMessage.setVisibility(View.VISIBLE);
                                    }

                                    // Reuses the same request body, so getSolved is asked about
                                    // the same exam, student and location.
                                    getSolvedQuestions(jsonBody);
                                } else {
                                    Toast.makeText(ExamDetails.this, "No valid exam found! Try again later", Toast.LENGTH_LONG).show();
                                }

                            } else if (res.getStatus().getStatusCode() == -101) {
                                start.setText("SEE RESULT");
                                start.setVisibility(View.VISIBLE);
                                examStatus.setText("You have completed this exam. Please proceed to see the result");
                                examStatus.setVisibility(View.VISIBLE);
                                start.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(ExamDetails.this, ExamResultActivity.class);
                                        intent.putExtra("examId", examId);
                                        ExamDetails.this.startActivity(intent);
                                        ExamDetails.this.finish();
                                    }
                                });
                            } else if (res.getStatus().getStatusCode() == -106) {
                                examActionButton.setText("SEND LOCATION");
                                examActionButton.setVisibility(View.VISIBLE);
                                examStatus.setText(res.getStatus().getResponseText());
                                examStatus.setVisibility(View.VISIBLE);
                                examActionButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        getLocation();
                                    }
                                });
                            } else if (res.getStatus().getStatusCode() == -107) {
                                if (res.getInstitute() != null && res.getInstitute().getAppUrl() != null) {
                                    String appUrl = res.getInstitute().getAppUrl();
                                    examActionButton.setText("UPDATE APP");
                                    examActionButton.setVisibility(View.VISIBLE);
                                    examStatus.setText(res.getStatus().getResponseText());
                                    examStatus.setVisibility(View.VISIBLE);
                                    examActionButton.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            startActivity(new Intent(Intent.ACTION_VIEW,
                                                    Uri.parse(appUrl)));
                                        }
                                    });
                                }
                            } else if (res.getStatus().getStatusCode() == -108) {
                                FileUtils.initAmplify(getApplicationContext());
                                examActionButton.setText("TAKE PHOTO");
                                examActionButton.setVisibility(View.VISIBLE);
                                examStatus.setText(res.getStatus().getResponseText());
                                examStatus.setVisibility(View.VISIBLE);
                                examActionButton.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        takePhoto();
                                    }
                                });
                            } else {
                                Toast.makeText(ExamDetails.this, res.getStatus().getResponseText(), Toast.LENGTH_LONG).show();
                                examStatus.setText(res.getStatus().getResponseText());
                                examStatus.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            Toast.makeText(ExamDetails.this, "Please check internet connection and start test again "+ e.getMessage(), Toast.LENGTH_LONG).show();
                            refresh.setVisibility(View.VISIBLE);
                            tryAgain.setVisibility(View.VISIBLE);
                        }
                    },
                    error -> {
                        System.out.println("Some error in listener ..");
                        error.printStackTrace();
                        progress.setVisibility(View.GONE);
                        Toast.makeText(ExamDetails.this, "Some error in loading test: Please check internet connection and start test again", Toast.LENGTH_LONG).show();
                        refresh.setVisibility(View.VISIBLE);
                        tryAgain.setVisibility(View.VISIBLE);
                    }
            ) {
                // Every request to the service sends the profile's universal token in an AuthToken
                // header.
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("AuthToken", profile.getUniversalToken());
                    return params;
                }
            };


            ServiceUtil.addRetryPolicy(req);

            RequestQueueProvider.getInstance(getApplicationContext()).getRequestQueue().add(req);

        } catch (Exception e) {
            e.printStackTrace();
            progress.setVisibility(View.GONE);
        }

    }

    /**
     * Builds the shared request body, e.g. examId 7 and studentId 42 give
     * {"test":{"id":7,"device":"app","deviceInfo":"version=…,deviceInfo=…"},"student":{"id":42,"token":…}},
     * with locationLat and locationLong added as strings when a location is known. A non-positive
     * id drops its whole block.
     */
    public static JSONObject getExamRequest(int examId, int studentId, Context ctx, Location currLocation, String authToken) throws JSONException {
        JSONObject jsonBody = new JSONObject();
        JSONObject test = new JSONObject();
        if (examId > 0) {
            test.put("id", examId);
            test.put("device", "app");
            String deviceInfo = "version=" + Utils.appVersion(ctx) + ",deviceInfo=" + Utils.deviceInfo();
            test.put("deviceInfo",deviceInfo);
            if (currLocation != null) {
                test.put("locationLat", String.valueOf(currLocation.getLatitude()));
                test.put("locationLong", String.valueOf(currLocation.getLongitude()));
            }
            jsonBody.put("test", test);
        }
        if (studentId > 0) {
            JSONObject student = new JSONObject();
            student.put("id", studentId);
            student.put("token", authToken);
            jsonBody.put("student", student);
        }
        return jsonBody;
    }

    /**
     * Merges the server's saved progress into the exam before it is shown; showExamDetails runs
     * whether this call succeeds, fails or throws.
     */
    private void getSolvedQuestions(JSONObject jsonBody) {
        System.out.println("Calling get solved");
        JsonObjectRequest req = new JsonObjectRequest(
                Request.Method.POST,
                "https://service.example:8443/app/service/getSolved", jsonBody,
                response -> {

                    // Hiding progress here ends the loading state that getTest left visible.
                    progress.setVisibility(View.GONE);
                    try {

                        EdoServiceResponse res = Utils.convertJson(EdoServiceResponse.class, response.toString());

                        // The merge happens only when getTest has already set exam; otherwise
                        // showExamDetails is still called below.
                        if (res != null && res.getStatus() != null && res.getStatus().getStatusCode() == 200 && exam != null) {
                            if (res.getTest() != null && res.getTest().getTest() != null) {
                                // The smaller minute count wins so time cannot grow back: a local
                                // 30 against a reply of 25 takes 25 and the reply's seconds, a
                                // local 20 against 25 keeps 20, and equal minutes keep the local
                                // value.
                                if (res.getTest().getMinLeft() != null && res.getTest().getSecLeft() != null) {
                                    if (exam.getMinLeft() != null && exam.getSecLeft() != null) {
                                        if (exam.getMinLeft() > res.getTest().getMinLeft()) {
                                            exam.setMinLeft(res.getTest().getMinLeft());
                                            exam.setSecLeft(res.getTest().getSecLeft());
                                        }
                                    } else {
                                        exam.setMinLeft(res.getTest().getMinLeft());
                                        exam.setSecLeft(res.getTest().getSecLeft());
                                    }
                                }
                                // Matches each exam question to reply entries by comparing the
                                // exam's qn_id with the reply's id (which stops the scan) or the
                                // reply's qn_id (which does not, so a later match overwrites an
                                // earlier one).
                                for (Question examQuestion : exam.getTest()) {
                                    for (Question responseQuestion : res.getTest().getTest()) {
                                        if (responseQuestion.getId() != null && responseQuestion.getId().intValue() == examQuestion.getQn_id().intValue()) {
                                            setQuestion(examQuestion, responseQuestion);
                                            break;
                                        } else if (responseQuestion.getQn_id() != null && responseQuestion.getQn_id().intValue() == examQuestion.getQn_id().intValue()) {
                                            setQuestion(examQuestion, responseQuestion);
                                        }
                                    }
                                }

                                // A non-zero sectionSettings in the reply turns on section mode;
                                // zero or missing clears all section state in the else branch.
                                if (res.getTest().getSectionSettings() != null && res.getTest().getSectionSettings() != 0) {
                                    exam.setSectionSettings(res.getTest().getSectionSettings());
                                    if (res.getTest().getCurrentSection() != null
                                            && res.getTest().getCurrentSection().getSection() != null) {
                                        exam.setCurrentSection(res.getTest().getCurrentSection());
                                    }

                                    // An empty local list is replaced whole; otherwise each local
                                    // section takes allowSubmit and status from the first reply
                                    // section with an equal name, and the current section is kept
                                    // in step when it is the same section.
                                    if (res.getTest().getSectionStatus() != null && res.getTest().getSectionStatus().size() > 0) {
                                        if (exam.getSectionStatus() == null || exam.getSectionStatus().isEmpty()) {
                                            exam.setSectionStatus(res.getTest().getSectionStatus());
                                        } else {
                                            for (EdoTestSectionSettings sectionSettings : exam.getSectionStatus()) {
                                                for (EdoTestSectionSettings responseSection : res.getTest().getSectionStatus()) {
                                                    if (responseSection.getSection().equals(sectionSettings.getSection())) {
                                                        sectionSettings.setAllowSubmit(responseSection.getAllowSubmit());
                                                        sectionSettings.setStatus(responseSection.getStatus());
                                                        if (exam.getCurrentSection() != null && exam.getCurrentSection().getSection() != null &&
                                                                exam.getCurrentSection().getSection().equals(sectionSettings.getSection())) {
                                                            exam.getCurrentSection().setAllowSubmit(responseSection.getAllowSubmit());
                                                            exam.getCurrentSection().setStatus(responseSection.getStatus());
                                                        }
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                    }
                                } else {
                                    // Resetting these keeps a cached exam from keeping section
                                    // state that the server no longer reports.
                                    exam.setSectionSettings(0);
                                    exam.setSectionStatus(null);
                                    exam.setCurrentSection(null);
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    showExamDetails();
                },
                error -> {
                    progress.setVisibility(View.GONE);
                    showExamDetails();
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("AuthToken", profile.getUniversalToken());
                return params;
            }
        };

        RequestQueueProvider.getInstance(getApplicationContext()).getRequestQueue().add(req);
    }

    /**
     * Copies answer and flag, marks the question visited, and keeps existing uploaded files when
     * the reply has none.
     */
    private void setQuestion(Question examQuestion, Question responseQuestion) {
        examQuestion.setAnswer(responseQuestion.getAnswer());
        examQuestion.setFlagged(responseQuestion.getFlagged());
        examQuestion.setVisited(true);
        if (responseQuestion.getFilesUploaded() != null) {
            examQuestion.setFilesUploaded(responseQuestion.getFilesUploaded());
        }
    }

    /**
     * Fills the details views from exam and reveals the layout; callers invoke it only after
     * getTest has set exam.
     */
    private void showExamDetails() {
        examTitle.setText(exam.getName());
        if (exam.getDuration() != null) {
            // Duration is held in seconds and shown in whole minutes, e.g. 5400 shows "90
            // minutes".
            duration.setText((exam.getDuration() / 60) + " minutes");
        }
        noOfQuestions.setText(Utils.toString(exam.getNoOfQuestions(), null));
        marks.setText(Utils.toString(exam.getTotalMarks(), null));
        Log.d(TAG, "showExamDetails: END DATE: " + exam.getEndDate());
        // A preformatted end date string from the server is preferred; otherwise the raw end date
        // is formatted as "MMM dd hh:mm".
        if (exam.getEndDateString() != null) {
            expiryDate.setText(exam.getEndDateString());
        } else {
            expiryDate.setText(Utils.convertDate(exam.getEndDate(), "MMM dd hh:mm"));
        }
        layout.setVisibility(View.VISIBLE);

        //Code to set the custom intructions.
        if (exam.getInstructions() != null && !TextUtils.isEmpty(exam.getInstructions())) {
            customInstructions.setVisibility(View.VISIBLE);

            // API 24 and later need the mode argument for Html.fromHtml; older versions use the
            // one-argument form.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                customInstructions.setText(Html.fromHtml(exam.getInstructions(), Html.FROM_HTML_MODE_LEGACY));
            } else {
                customInstructions.setText(Html.fromHtml(exam.getInstructions()));
            }

            customInstructionsTitle.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Only the first fix is stored and triggers a reload; getLocation registers up to three single
     * updates, so later fixes are only logged.
     */
    @Override
    public void onLocationChanged(Location location) {
        if (currLocation == null) {
            currLocation = location;
            progress.setVisibility(View.GONE);
            getTest();
        }
        System.out.println("Location " + location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {

    }


    /**
     * Needs either location permission; with neither it requests both and returns, and
     * onRequestPermissionsResult calls back here once fine location is granted.
     */
    public void getLocation() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, locationPermissions, MY_PERMISSIONS_REQUEST_LOCATION);
            return;
        }
        // Single updates from GPS and network providers race, and whichever arrives first is the
        // one onLocationChanged keeps.
        locationManager.requestSingleUpdate(LocationManager.GPS_PROVIDER, this, null);
        locationManager.requestSingleUpdate(LocationManager.NETWORK_PROVIDER, this, null);
        try {
            // Only the passive-provider request is wrapped, so a failure there does not stop
            // progress from showing.
            locationManager.requestSingleUpdate(LocationManager.PASSIVE_PROVIDER, this, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Progress stays visible until onLocationChanged hides it on the first fix.
        progress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // grantResults[0] is fine location, the first entry of locationPermissions, and
            // getLocation is re-entered only when fine location is granted.
            case MY_PERMISSIONS_REQUEST_LOCATION:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) ==
                            PackageManager.PERMISSION_GRANTED) {
                        getLocation();
                    }
                } else {
                    Utils.createToast(this, "Please allow location permissions to continue");
                }
                break;
            // grantResults[0] is CAMERA, the first entry of cameraPermissions; granting it
            // restarts the photo capture.
            case CAMERA_PERMISSIONS_REQUEST:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) ==
                            PackageManager.PERMISSION_GRANTED) {
                        takePhoto();
                    }
                } else {
                    Utils.createToast(this, "Please allow camera permissions to continue!");
                }

        }
    }

    /**
     * Returns true when any one of read storage, write storage or fine location is not granted.
     */
    private boolean checkPermission() {
        int readPermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE);
        int writePermissionGranted = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        int locationPermission = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION);
        return readPermissionGranted != PackageManager.PERMISSION_GRANTED
                || writePermissionGranted != PackageManager.PERMISSION_GRANTED
                || locationPermission != PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Request permission from the user
     */
    private void requestPermission() {
        // Asks for fine location under the storage request code, which has no case in
        // onRequestPermissionsResult.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_FINE_LOCATION},
                EXTERNAL_STORAGE_PERMISSION_REQUEST_CODE);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including each return from the camera app and from permission
        // dialogs.
        Utils.storagePermissions(this, 1);
    }

    /**
     * Launches the camera to write a full-size photo into app storage; when camera permission is
     * missing it asks first, and the permission result calls back here.
     */
    public void takePhoto() {
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, cameraPermissions, CAMERA_PERMISSIONS_REQUEST);
            return;
        }
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The file name is fixed, so each new capture overwrites the previous reference photo.
        proctorImg = new File(getFilesDir(), "proctor_ref.jpg");
        // The authority is the package name plus ".provider" and must match a FileProvider
        // registered for this app, or getUriForFile throws.
        Uri imageUri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider",proctorImg);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
        // Both front-camera extras are hints that a camera app may ignore.
        intent.putExtra("android.intent.extras.CAMERA_FACING", Camera.CameraInfo.CAMERA_FACING_FRONT);
        intent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
        System.out.println("Extras " + intent.getExtras());
        // Grants the camera app access to the content URI so it can write the photo.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, TAKE_PICTURE);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // A cancelled capture does nothing, so the TAKE PHOTO button stays visible for another
        // try.
        if (requestCode == TAKE_PICTURE && resultCode == Activity.RESULT_OK) {
            try {
                // The action button is hidden during upload and shown again by the failure
                // callbacks or a non-200 save reply.
                examActionButton.setVisibility(View.GONE);
                //Save the image to storage ..
                Utils.createToast(this, "Saving the photo.. Please wait");
                progress.setVisibility(View.VISIBLE);

                // The photo is compressed and its orientation corrected in place before the same
                // file is uploaded.
                FileUtils.compressAndCorrectOrientation(proctorImg, 0);
                uploadFile(proctorImg);
            } catch (Exception e) {
                Toast.makeText(this, "Failed to load", Toast.LENGTH_SHORT).show();
                Log.e("Camera", e.toString());
            }
        }
    }

    /**
     * Uploads under a key such as "proctorRef/42_<millis>.jpg", where the timestamp keeps repeated
     * uploads from reusing a key; Amplify then calls uploadSuccess or uploadFailed.
     */
    private void uploadFile(File proctorImg) {
        try {
            Amplify.Storage.uploadFile(
                    "proctorRef/" + profile.getId() + "_" + System.currentTimeMillis() + ".jpg",
                    proctorImg,
                    result -> uploadSuccess(result),
                    error -> uploadFailed(error));
        } catch (Exception e) {
            // Catches errors thrown while starting the upload, separate from failures reported
            // through the error callback.
            e.printStackTrace();
            Utils.createToast(ExamDetails.this, "Could not save the image.. Please close the app and try again ..");
        }
        System.out.println("Saving the Picture .. ");
    }

    private void uploadFailed(StorageException error) {
        // Amplify reports on its own thread; the views change on the main thread.
        runOnUiThread(() -> {
            Utils.createToast(ExamDetails.this, "Could not save the picture.. Please try again ..");
            examActionButton.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
        });
    }

    /**
     * Turns the stored key into a URL with a second Amplify call, which reports to urlSuccess or
     * urlFailure.
     */
    private void uploadSuccess(StorageUploadFileResult result) {
        Amplify.Storage.getUrl(result.getKey(), res -> urlSuccess(res), fail -> urlFailure(fail));
    }

    private void urlFailure(StorageException fail) {
        // Same recovery as an upload failure: posted to the main thread, it restores the action
        // button and hides progress.
        runOnUiThread(() -> {
            Utils.createToast(ExamDetails.this, "Error saving the picture.. Please try again ..");
            examActionButton.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
        });
    }

    /**
     * Saves the uploaded photo's URL on the server, reusing getExamRequest's body with
     * proctorImageRef added to the student block; with no student block getJSONObject throws and
     * the method only logs.
     */
    private void urlSuccess(StorageGetUrlResult res) {
        Log.i("ProctorRef", "Got URL: " + res.getUrl());

        try {
            progress.setVisibility(View.VISIBLE);
            JSONObject jsonBody = ExamDetails.getExamRequest(examId, studentId, ExamDetails.this, currLocation, profile.getUniversalToken());
            // The URL is trimmed by FileUtils.trimUrl before it is sent.
            jsonBody.getJSONObject("student").put("proctorImageRef", FileUtils.trimUrl(res.getUrl().toString()));
            System.out.println("Calling save proctor image https://service.example:8443/app/service/saveProctorImageRef");
            JsonObjectRequest req = new JsonObjectRequest(
                    Request.Method.POST,
                    "https://service.example:8443/app/service/saveProctorImageRef", jsonBody,
                    response -> {
                        System.out.println("Reponse from read " + response);
                        try {
                            progress.setVisibility(View.GONE);
                            EdoServiceResponse resp = Utils.convertJson(EdoServiceResponse.class,response.toString());
                            // A 200 reply reloads the test, which is expected to get past the
                            // photo step; any other status brings the TAKE PHOTO button back.
                            if (resp != null && resp.getStatus() != null && resp.getStatus().getStatusCode() == 200) {
                                //Reload the test to allow student to take the test ..
                                Utils.createToast(ExamDetails.this, "Photo saved successfully!");
                                ExamDetails.this.getTest();
                            } else {
                                examActionButton.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {

                        }
                    },
                    error -> {
                        progress.setVisibility(View.GONE);
                        Toast.makeText(ExamDetails.this, "Some error in saving the photo: Please check internet connection and start test again", Toast.LENGTH_LONG).show();
                        examActionButton.setVisibility(View.VISIBLE);
                    }
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> params = new HashMap<>();
                    params.put("AuthToken", profile.getUniversalToken());
                    return params;
                }
            };

            RequestQueueProvider.getInstance(getApplicationContext()).getRequestQueue().add(req);

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
