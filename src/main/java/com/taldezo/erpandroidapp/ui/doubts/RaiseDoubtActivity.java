/*
 * Lets a student type a doubt, optionally attach one image, and submit it to the service. onCreate
 * fills the form from intent extras (earlier text and attachment, a question as JSON, a subject as
 * JSON, a chapter) and from the stored user profile. The attach button opens a Gallery/Camera
 * dialog whose result arrives in onActivityResult, which sets filePath; the camera's target path
 * survives recreation through the saved state. On submit, prepareFeedbackRequest builds the
 * request, and raiseDoubtWithFile posts it as multipart when filePath is set or otherwise hands it
 * to raiseDoubtWithoutFile over a Volley queue; both routes end in handleResponse.
 */
package com.taldezo.erpandroidapp.ui.doubts;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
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

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.taldezo.erpandroidapp.DrawerActivity;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.domain.service.Chapter;
import com.taldezo.erpandroidapp.domain.service.Exam;
import com.taldezo.erpandroidapp.domain.service.Question;
import com.taldezo.erpandroidapp.domain.service.java.EDOInstitute;
import com.taldezo.erpandroidapp.domain.service.java.EdoFeedback;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceRequest;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceResponse;
import com.taldezo.erpandroidapp.domain.service.java.EdoStudent;
import com.taldezo.erpandroidapp.domain.service.java.EdoSubject;
import com.taldezo.erpandroidapp.util.FileUtils;
import com.taldezo.erpandroidapp.util.RequestQueueProvider;
import com.taldezo.erpandroidapp.util.ServiceUtil;
import com.taldezo.erpandroidapp.util.Utils;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;

import io.github.kexanie.library.MathView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.file.Files;

public class RaiseDoubtActivity extends AppCompatActivity {

    private static final int REQUEST_STORAGE_PERMISSION = 1;
    /**
     * Request codes that onActivityResult uses to tell a gallery pick from a camera capture.
     */
    private static final int GALLERY_PICTURE = 123;
    private static final int CAMERA_REQUEST = 124;
    private static final int PICKFILE_RESULT_CODE = 1;
    /**
     * Path of the image to upload. Null means no attachment, which sends the submission down the
     * route without a file. For gallery picks it ends up as the cache copy, and for camera shots
     * it is the photo itself.
     */
    private String filePath;

    private Button submitFeedback;
    private EditText feedback;
    private ProgressBar feedbackProgress;
    private ImageButton attachment;
    /**
     * Is 0 when the intent has no "classworkId". Only a value above 0 is sent as the feedback id,
     * and only then does a successful submission simply finish.
     */
    private Integer contentId;
    private String existingText;
    private String existingFile;
    private TextView attachedFileName;
    private UserInfo student;
    private String requestType;
    private EdoSubject subject;
    private Integer chapterId;
    private String chapterName;
    private ConstraintLayout doubtDetails;
    private MathView questionText;
    private Question question;
    private ImageView questionImage;
    private TextView title;
    /**
     * The click handler for an earlier attachment compares the label against this text. Once a new
     * pick replaces the label with a path, tapping it no longer downloads the earlier file.
     */
    public static final String FILE_ATTACHED_MESSAGE = "1 file attached";
    /**
     * Absolute path of the temp file the camera app writes into. It is set before the camera
     * starts because a capture with EXTRA_OUTPUT delivers its image through that file, and it is
     * kept in onSaveInstanceState.
     */
    private String currentPhoto;
    private Uri imgUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_raise_doubt);
        if (getSupportActionBar() != null)
            getSupportActionBar().setTitle("Raise Doubt");

        feedback = findViewById(R.id.feedbackEditText);
        attachment = findViewById(R.id.attachFileButton);
        attachedFileName = findViewById(R.id.attachedFileNameTextView);
        feedbackProgress = findViewById(R.id.feedbackProgressBar);
        submitFeedback = findViewById(R.id.feedbackSaveButton);
        title = findViewById(R.id.raiseDoubtTitleLabel);
        doubtDetails = findViewById(R.id.doubtDetailsLayout);
        questionText = findViewById(R.id.doubtQuestionTextView);
        questionImage = findViewById(R.id.doubtQuestionImageView);

        // Values passed as intents
        contentId = getIntent().getIntExtra("classworkId", 0);
        existingText = getIntent().getStringExtra("feedbackText");
        existingFile = getIntent().getStringExtra("attachment");
        // This local shadows the questionText field, hence the this. prefix on the view below.
        String questionText = getIntent().getStringExtra("question");
        if(questionText != null) {
            // The details panel is made visible only when the JSON converts to a non-null
            // Question. An empty question text or image URL then hides just that part.
            question = Utils.convertJson(Question.class, questionText);
            if(question != null) {
                doubtDetails.setVisibility(View.VISIBLE);
                if(TextUtils.isEmpty(question.getQuestion())) {
                    this.questionText.setVisibility(View.GONE);
                } else {
                    Utils.setTex(this.questionText, question.getQuestion(), this);
                }
                if(TextUtils.isEmpty(question.getQuestionImageUrl())) {
                    this.questionImage.setVisibility(View.GONE);
                } else {
                    Picasso.get().load(question.getQuestionImageUrl()).into(this.questionImage);
                }
            }
        }

        feedbackProgress.setVisibility(View.GONE);
        attachedFileName.setVisibility(View.GONE);

        attachment.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openCamera();

            }
        });

        submitFeedback.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                raiseDoubtWithFile();
            }
        });

        // prepareFeedbackRequest reads this profile's id, token and institute id, so submitting
        // needs it. A failure there is caught in raiseDoubtWithFile and shown as a toast.
        student = Utils.getSharedPrefsJson(this, UserInfo.class, "userProfile");
        if (!TextUtils.isEmpty(existingText)) {
            requestType = "edit";
            feedback.setText(existingText);
        }
        // An earlier attachment is only shown as a label that downloads and opens it on tap. It is
        // not copied into filePath, so it is not uploaded again.
        if (existingFile != null) {
            attachedFileName.setText(FILE_ATTACHED_MESSAGE);
            attachedFileName.setVisibility(View.VISIBLE);
            attachedFileName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (attachedFileName.getText() != null) {
                        if (attachedFileName.getText().equals(FILE_ATTACHED_MESSAGE)) {
                            FileUtils.downloadFileToOpen(existingFile, RaiseDoubtActivity.this, "/attached.", null);
                        }
                    }
                }
            });
        }
        // Both chapter extras are optional: chapterId defaults to 0, and a null or empty name
        // keeps the layout's hint.
        chapterId = getIntent().getIntExtra("selectedChapter", 0);
        chapterName = getIntent().getStringExtra("selectedChapterName");
        String selectedSubject = getIntent().getStringExtra("selectedSubject");
        if(selectedSubject != null) {
            subject = Utils.convertJson(EdoSubject.class, selectedSubject);
            if (this.subject != null &&  subject.getSubjectName() != null) {
                title.setText("Raise doubt in " + subject.getSubjectName());
            }
        }
        if(this.chapterName!=null && !TextUtils.isEmpty(this.chapterName)){
            feedback.setHint("Your doubt in " + this.chapterName);
        }
        // Requests the camera permission on each creation while it is not granted, with request
        // code 101; nothing here waits for the answer.
        cameraPermission();
        // The camera's file, when the screen was recreated while the camera app was open
        if (savedInstanceState != null) {
            currentPhoto = savedInstanceState.getString("currentPhoto");
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("currentPhoto", currentPhoto);
    }

    /**
     * The positive button is Gallery and the negative is Camera. Each starts an activity for
     * result with its own request code.
     */
    private void openCamera() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Upload Your Doubt ");
        builder.setMessage("How do you want to upload your doubt?");
        builder.setIcon(getResources().getDrawable(R.drawable.edofox_logo));
        builder.setPositiveButton("Gallery", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent photoPickerIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                startActivityForResult(photoPickerIntent, GALLERY_PICTURE);
            }
        });
        builder.setNegativeButton("Camera", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The photo goes to a uniquely named temp file, Photo plus a generated number plus
                // .jpg, in the app's external pictures folder. The camera receives it as a content
                // Uri from the FileProvider whose authority is the package name plus ".provider",
                // so the manifest must declare that provider.
                File imageDirectory = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
                File imageFile = null;
                try {
                    imageFile = File.createTempFile("Photo", ".jpg", imageDirectory);
                    currentPhoto = imageFile.getAbsolutePath();
                    imgUri = FileProvider.getUriForFile(RaiseDoubtActivity.this, getApplicationContext().getPackageName() + ".provider", imageFile);

                } catch (IOException e) {
                    throw new RuntimeException(e);
                }
                Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, imgUri);
                startActivityForResult(cameraIntent, CAMERA_REQUEST);
            }
        });
        builder.show();
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("TAG", "onActivityResult: "+resultCode  +"  "+requestCode +"  "+data);
        super.onActivityResult(requestCode, resultCode, data);
        // Gallery picks are resolved from the content Uri to a file path. compressFile with rotation 0
        // then re-encodes that file into a copy in the cache, which is sent, leaving the student's
        // own photo as it is; its orientation is checked rather than a fixed rotation applied.
        if (resultCode == RESULT_OK && requestCode == GALLERY_PICTURE){
            Log.d("TAG", "onActivityResult:data is  "+data.getData());
            if(data.getData() != null){
                try {
                    // FileUtils resolves the picked content Uri to a path. The label shows that
                    // original path, while filePath is then switched to the re-encoded copy.
                    filePath = FileUtils.getPath(this, data.getData());
                    File file = new File(filePath);
                    attachedFileName.setText(filePath);
                    attachedFileName.setVisibility(View.VISIBLE);
                    // The copy is named after its source, so picking IMG_1.jpg writes
                    // doubt_IMG_1.jpg in the cache, and picking the same file again overwrites it.
                    File copy = new File(getCacheDir(), "doubt_" + file.getName());
                    compressFile(file,0, copy);
                    filePath = copy.getPath();
                    Bitmap bm = null;
                    Log.d("TAG", "onActivityResult:from local file size is  "+bm);
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }else if (resultCode == RESULT_OK && requestCode == CAMERA_REQUEST){
            Log.d("TAG", "onActivityResult: img is  "+currentPhoto);
            filePath = currentPhoto;
            attachedFileName.setText(filePath);
            attachedFileName.setVisibility(View.VISIBLE);
            Log.d("TAG", "onActivityResult: by camera ,file path is "+filePath);
            Log.d("TAG", "onActivityResult: data is capture from camera file path is  "+filePath.length());
        }
    }
    /**
     * Re-encodes the image into destFile. rotation above 0 is passed to
     * FileUtils.rotateImage; otherwise FileUtils.checkImageOrientation decides.
     * Files.newInputStream and File.toPath exist only from API 26 (O), hence the version guard
     * around decoding.
     */
    private static void compressFile(File file,int rotation, File destFile) throws IOException {
        System.out.println(" File size Before compression "+file.length());
        Bitmap bmp = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            bmp = BitmapFactory.decodeStream(Files.newInputStream(file.toPath()));
        }
        Bitmap fixedBitmap = null;
        if(rotation>0){
            fixedBitmap = FileUtils.rotateImage(bmp, rotation);
        }else {
            fixedBitmap = FileUtils.checkImageOrientation(file, bmp);

        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Quality 100 is the highest JPEG setting, so the copy is re-encoded rather than lowered
        // in quality; the size printouts before and after show the difference.
        fixedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);


        // The image is fully encoded into memory first, then written to destFile.
        FileOutputStream outputStream = new FileOutputStream(destFile);
        outputStream.write(out.toByteArray());
        outputStream.flush();
        outputStream.close();
        System.out.println("File size after compression!!"+destFile.length());
    }

    /**
     * Builds a request whose Exam carries the question as currentQuestion, with the typed
     * feedback, chapter and subject set on it, plus the student and institute taken from the
     * stored profile.
     */
    private EdoServiceRequest prepareFeedbackRequest() {
        EdoFeedback feedback = new EdoFeedback();
        if (contentId != null && contentId > 0) {
            feedback.setId(contentId);
        }
        feedback.setFeedback(this.feedback.getText().toString());
        // q is this.question itself, so changing its id below also changes the field that later
        // submits use.
        Question q = this.question;
        if(q == null) {
            q = new Question();
        } else if (q.getId() == null || (this.question.getQn_id() != null && this.question.getId() < this.question.getQn_id())) {
            q.setId(this.question.getQn_id());
        }
        q.setFeedback(feedback);
        // A chapter is attached only for a positive id, so the default of 0, used when the extra
        // is absent, sends none.
        if(this.chapterId != null && this.chapterId > 0) {
            Chapter c = new Chapter();
            c.setChapterId(this.chapterId);
            q.setChapter(c);
        }
        if(this.subject != null) {
            q.setSubjectId(this.subject.getId());
        }
        Exam exam = new Exam();
        exam.setCurrentQuestion(q);
        EdoServiceRequest serviceRequest = new EdoServiceRequest();
        serviceRequest.setTest(exam);
        EdoStudent eStud = new EdoStudent();
        eStud.setId(student.getId());
        eStud.setToken(student.getUniversalToken());
        // The institute id goes out twice: as a string on the student and unchanged on a separate
        // institute object.
        eStud.setInstituteId(student.getInstituteId().toString());
        serviceRequest.setStudent(eStud);

        EDOInstitute institute = new EDOInstitute();
        institute.setId(student.getInstituteId());
        serviceRequest.setInstitute(institute);

        return serviceRequest;
    }

    /**
     * Validates the text, then picks the upload route by whether filePath is set. Any exception
     * from building or sending, such as a file that no longer exists or a missing profile, lands
     * in the catch below and its message is shown in a toast.
     */
    private void raiseDoubtWithFile() {

        RequestParams params = new RequestParams();
        try {
            // An empty box stops here with a toast before any request is built or sent.
            if (TextUtils.isEmpty(feedback.getText())) {
                Utils.createToast(this, "Please enter your doubt first");
                return;
            }
            Log.d("TAG", "raiseDoubtWithFile: file is "+filePath);
            if(filePath!=null){
                params.put("data", new File(filePath));
            }

            EdoServiceRequest serviceRequest = prepareFeedbackRequest();


            // The request travels as JSON in the "request" field next to the file in "data", in
            // one multipart post.
            params.put("request", Utils.convertToJson(serviceRequest));
            if(filePath!=null){
                feedbackProgress.setVisibility(View.VISIBLE);
                System.out.println("raiseDoubtWithFile Sending params");
                AsyncHttpClient client = new AsyncHttpClient();
                // The student's token goes in an AuthToken header. prepareFeedbackRequest always
                // sets a student, so this check passes here.
                if (serviceRequest.getStudent() != null) {
                    client.addHeader("AuthToken", serviceRequest.getStudent().getToken());
                }

                Log.d("TAG", "raiseDoubtWithFile: url is"+ "https://test.learnhub.example:8443/app/service/raiseDoubtWithFile");
                client.post("https://test.learnhub.example:8443/app/service/raiseDoubtWithFile", params,
                        new AsyncHttpResponseHandler() {
                            @Override
                            public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                                try {
                                    feedbackProgress.setVisibility(View.GONE);
                                    // The body is read as UTF-8 text. HTTP success alone is not
                                    // taken as acceptance, because handleResponse checks the
                                    // status code inside the body.
                                    String strResponse = new String(response, "UTF-8");
                                    System.out.println("raiseDoubtWithFile Response is==>" + strResponse);
                                    handleResponse(strResponse);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                                // Any failure hides the spinner and shows the same toast; an error
                                // body, when present, is only printed.
                                feedbackProgress.setVisibility(View.GONE);
                                Toast.makeText(RaiseDoubtActivity.this, "Failed to submit doubt", Toast.LENGTH_LONG).show();
                                // No body is delivered when the request never reached the server
                                if (errorResponse == null) {
                                    return;
                                }
                                try {
                                    String strError = new String(errorResponse, "UTF-8");
                                    System.out.println("raiseDoubtWithFile Failed Response is==>" + strError);
                                } catch (UnsupportedEncodingException e1) {
                                    e1.printStackTrace();
                                }
                            }
                        });
            }else{
                // Without a file, the same request object goes through the Volley route, which
                // uses the "raiseDoubt" service instead of the multipart URL.
                raiseDoubtWithoutFile(serviceRequest);
            }
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this, "Failed to submit feedback " + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Success requires a parsed response with a status whose code is 200; a null parse result or
     * any other code gives the failure toast. If the screen was opened for a question or for
     * existing content, it just closes. Otherwise DrawerActivity is started with CLEAR_TOP and
     * SINGLE_TOP, which brings an existing DrawerActivity in the task back to the front and
     * removes the activities above it, this one included.
     */
    private void handleResponse(String strResponse) {
        EdoServiceResponse response = ServiceUtil.fromJson(strResponse, EdoServiceResponse.class);
        if(response != null && response.getStatus() != null && response.getStatus().getStatusCode() == 200) {
            Toast.makeText(this, "Doubt submitted successfully", Toast.LENGTH_LONG).show();
            if((question != null)  || (contentId != null && contentId > 0)) {
                finish();
            } else {
                Intent intent = new Intent(this, DrawerActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(intent);
            }
        } else {
            Toast.makeText(this, "Failed to submit feedback", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Shows the spinner and queues the request on the shared Volley queue. Success comes back
     * through createMyReqSuccessListener, and errors go to a listener that ServiceUtil builds
     * around the spinner.
     */
    private void raiseDoubtWithoutFile(EdoServiceRequest request) {
        feedbackProgress.setVisibility(View.VISIBLE);

        System.out.println("Raising doubt without file " + request);
        StringRequest stringRequest = ServiceUtil.getStringRequest("raiseDoubt", createMyReqSuccessListener(),
                ServiceUtil.createMyReqErrorListener(feedbackProgress, this), request);
        RequestQueueProvider.getInstance(getApplicationContext()).getRequestQueue().add(stringRequest);
    }

    /**
     * Hides the spinner and passes the raw body to handleResponse, the same end point as the
     * multipart route.
     */
    private Response.Listener<String> createMyReqSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                feedbackProgress.setVisibility(View.GONE);
                System.out.println("Raise doubt response ==> " + response);
                handleResponse(response);
            }
        };
    }

    private void cameraPermission() {

        if (ContextCompat.checkSelfPermission(RaiseDoubtActivity.this, android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(RaiseDoubtActivity.this, new String[]{android.Manifest.permission.CAMERA}, 101);
        }
    }
    private Bitmap reduceBitmapSize(File file) throws IOException {
        Bitmap original = BitmapFactory.decodeStream(new FileInputStream(file));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        original.compress(Bitmap.CompressFormat.JPEG, 50, out); // 0 - worst, 100 - best
        return original;
    }
}
