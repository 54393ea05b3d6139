/*
 * Lets a user compose a poll question and store it in Firestore, under the polls collection of the
 * forum document named by the packageName intent extra. The question type spinner decides which
 * answer inputs are visible. The attach button opens an image picker, and onActivityResult records
 * the chosen file's path and display name as shared state. On submit, addNewPoll builds a Poll
 * from the form and either writes it at once or first uploads the image to Firebase Storage and
 * stores its download URL. addPollDetails then does the final write and closes the screen on
 * success.
 */
package com.taldezo.erpandroidapp.ui.live;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.firebase.Timestamp;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.domain.service.Poll;
import com.taldezo.erpandroidapp.util.FileUtils;
import com.taldezo.erpandroidapp.util.FirebaseUtil;
import com.taldezo.erpandroidapp.util.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public class AddPollActivity extends AppCompatActivity {

    /**
     * Request code matched in onActivityResult to recognise the picker's result.
     */
    private static final int PICKFILE_RESULT_CODE = 1;
    private EditText questionText;
    private ImageButton questionImage;
    private TextView attachmentName;
    private Spinner questionType;
    private EditText option1;
    private EditText option2;
    private EditText option3;
    private EditText option4;
    /**
     * Local path of the picked image; while it is empty, addNewPoll skips the upload and writes
     * the poll directly.
     */
    private String filePath;
    private ConstraintLayout optionLayout;
    private Button addPoll;
    private CollectionReference pollsRef;
    private UserInfo profile;
    private Spinner correctAnswer;
    private ProgressBar progressBar;
    private String displayName;
    private EditText timeMins;
    private EditText timeSecs;
    private EditText correctAnswerText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_poll);

        questionText = findViewById(R.id.questionTextEditText);
        questionImage = findViewById(R.id.attachQuestionImageButton);
        attachmentName = findViewById(R.id.questionAttachmentTextView);
        questionType = findViewById(R.id.questionTypeSpinner);
        option1 = findViewById(R.id.option1EditText);
        option2 = findViewById(R.id.option2EditText);
        option3 = findViewById(R.id.option3EditText);
        option4 = findViewById(R.id.option4EditText);
        optionLayout = findViewById(R.id.multipleOptionsLayout);
        timeMins = findViewById(R.id.questionTimeMinsTextView);
        timeSecs = findViewById(R.id.questionTimeSecsTextView);
        addPoll = findViewById(R.id.addPollButton);
        correctAnswer = findViewById(R.id.correctAnswerSpinner);
        correctAnswerText = findViewById(R.id.correctAnswerEditText);
        progressBar = findViewById(R.id.addPollProgressBar);
        progressBar.setVisibility(View.GONE);
        attachmentName.setVisibility(View.GONE);
        correctAnswerText.setVisibility(View.GONE);
        questionImage.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                String[] mimeTypes =
                        {"image/*"};

                // ACTION_GET_CONTENT with CATEGORY_OPENABLE asks for content that can be opened as
                // a stream.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);

                // From KitKat on, the type is set and the allowed types are also passed as
                // EXTRA_MIME_TYPES, while earlier versions get a single combined type string.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    intent.setType(mimeTypes[0]);
                    intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
                } else {
                    // Pre-Kitkat.
                    String mimeTypesStr = "";
                    for (int i=0;i < mimeTypes.length; i++) {
                        mimeTypesStr += mimeTypes[i] + "|";
                    }
                    intent.setType(mimeTypesStr.substring(0,
                            mimeTypesStr.length() - 1));
                }
                startActivityForResult(intent, PICKFILE_RESULT_CODE);

            }
        });
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.question_types, android.R.layout.simple_spinner_item);
// Specify the layout to use when the list of choices appears
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
// Apply the adapter to the spinner
        questionType.setAdapter(adapter);
        questionType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Positions follow the question_types array. Position 3 hides the options and
                // takes a typed answer, 2 keeps the options but takes a typed answer, and every
                // other position shows the options with the answer spinner.
                if(position==3){
                    optionLayout.setVisibility(View.GONE);
                    correctAnswer.setVisibility(View.GONE);
                    correctAnswerText.setVisibility(View.VISIBLE);
                }else if(position==2){
                    optionLayout.setVisibility(View.VISIBLE);
                    correctAnswer.setVisibility(View.GONE);
                    correctAnswerText.setVisibility(View.VISIBLE);
                }else{
                    optionLayout.setVisibility(View.VISIBLE);
                    correctAnswer.setVisibility(View.VISIBLE);
                    correctAnswerText.setVisibility(View.GONE);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        addPoll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addNewPoll();
            }
        });

        // The forum document is named by the packageName extra, and polls go into its polls
        // subcollection.
        pollsRef = FirebaseUtil.firestore.collection(LiveActivity.FORUM_DATABASE).document(getIntent().getStringExtra("packageName")).collection("polls");
        profile = Utils.getSharedPrefsJson(this, UserInfo.class,"userProfile");
        ArrayAdapter<CharSequence> correctAnswerAdapter= ArrayAdapter.createFromResource(this, R.array.options, android.R.layout.simple_spinner_item);
        correctAnswerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        correctAnswer.setAdapter(correctAnswerAdapter);

    }

    private void addNewPoll() {
        // Position 0 is rejected, so a type must be chosen before anything is built, uploaded or
        // shown as in progress.
        if(questionType.getSelectedItemPosition()==0){
            Utils.createToast(this,"Please select question type");
            return;
        }
        // The progress bar stays up until the write succeeds or a failure path hides it.
        progressBar.setVisibility(View.VISIBLE);
        Poll poll = new Poll();
        poll.setQuestion(questionText.getText().toString());
        poll.setOption1(option1.getText().toString());
        poll.setOption2(option2.getText().toString());
        poll.setOption3(option3.getText().toString());
        poll.setOption4(option4.getText().toString());
        // The type is stored as the spinner's displayed text, not its position.
        poll.setType(questionType.getSelectedItem().toString());
        // The spinner's answer is taken while the spinner is shown, even if a typed answer was left
        // in its field before a type change hid it. A spinner answer is stored lowercased, while a
        // typed answer is stored as entered.
        if(TextUtils.isEmpty(correctAnswerText.getText()) || correctAnswer.getVisibility() == View.VISIBLE)
        poll.setCorrectAnswer(correctAnswer.getSelectedItem().toString().toLowerCase());
        else
            poll.setCorrectAnswer(correctAnswerText.getText().toString());
        poll.setStudentName(profile.getFirstName());
        poll.setFromId(profile.getId());
        poll.setArchived(false);
        poll.setLive(true);
        // Empty time fields leave minutes or seconds unset, and values are stored as typed; for
        // example, 90 in the seconds field is kept as 90 and not carried into minutes.
        if(!TextUtils.isEmpty(timeMins.getText())) {
            poll.setMinutes(new Integer(timeMins.getText().toString()));
        }
        if(!TextUtils.isEmpty(timeSecs.getText())){
            poll.setSeconds(new Integer(timeSecs.getText().toString()));
        }
        // The timestamp is taken at submit time, before any upload, so a slow upload does not
        // delay it.
        poll.setTimestamp(Timestamp.now());
           // With no picked file there is nothing to upload, so the poll is written at once.
           if(TextUtils.isEmpty(filePath)){
            addPollDetails(poll);
               return;
           }else{
            try {

                File file = new File(filePath);
                // A path that does not point to an existing file stops the submit and hides the
                // progress bar.
                if(!file.exists()){
                    Utils.createToast(this,"Please select a valid file!");
                    progressBar.setVisibility(View.GONE);
                    return;
                }
                // The object path is built from the display name alone, so two picks with the same
                // name map to the same storage path.
                StorageReference storageReference = FirebaseUtil.storage.getReference("forumFiles/" + displayName);
                System.out.println("Uploading file " + displayName);
                InputStream stream = new FileInputStream(filePath);
                UploadTask uploadTask = storageReference.putStream(stream);
                Poll finalPoll = poll;
                // Two failure listeners are attached: the first only logs, and the second tells
                // the user and hides the progress bar. On success the download URL is fetched, and
                // only then is the poll written.
                uploadTask.addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        System.out.println("Upload failed ");
                        exception.printStackTrace();
                    }}).addOnSuccessListener(new OnSuccessListener<UploadTask.TaskSnapshot>() {
                    @Override
                    public void onSuccess(UploadTask.TaskSnapshot taskSnapshot) {
                        System.out.println("Upload done fetching URL now ");
                        // The write waits for the download URL, so the stored poll holds a link to
                        // the image rather than a storage path.
                        taskSnapshot.getStorage().getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                            @Override
                            public void onSuccess(Uri uri) {
                                System.out.println("Got URL as " + uri);
                                finalPoll.setQuestionImage(uri.toString());
                                 addPollDetails(finalPoll);
                            }
                        });
                    }
                }).addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(@NonNull Exception exception) {
                        Utils.createToast(AddPollActivity.this,"Could not upload question image");
                        progressBar.setVisibility(View.GONE);
                    }
                });
            } catch (Exception e) {
                // Covers exceptions raised while opening the file or starting the upload; upload
                // failures reported later go to the listeners above.
                e.printStackTrace();
                Utils.createToast(this,"Could not upload question image");
                progressBar.setVisibility(View.GONE);
            }
        }


    }

    /**
     * Adds the poll as a new document with a generated id. On success the progress bar is hidden
     * and the activity finishes, and on failure the user is told and stays on the form to retry.
     */
    private void addPollDetails(Poll finalPoll) {
        pollsRef.add(finalPoll).addOnSuccessListener(new OnSuccessListener<DocumentReference>() {
            @Override
            public void onSuccess(DocumentReference documentReference) {
                System.out.println("Message written successfully!!");
                progressBar.setVisibility(View.GONE);
                finish();
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e) {
                Utils.createToast(AddPollActivity.this,"Could not create poll");
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves the earlier filePath and displayName in place.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case PICKFILE_RESULT_CODE:
                    Uri fileUri = data.getData();
                    // The resolved local path is shown to the user and later checked and read by
                    // addNewPoll.
                    filePath = FileUtils.getPath(this, fileUri);
                    attachmentName.setText(filePath);
                    attachmentName.setVisibility(View.VISIBLE);
                    // For content URIs the display name comes from the provider's DISPLAY_NAME
                    // column, and for file URIs from the path's last segment; other schemes leave
                    // displayName unchanged.
                    if (fileUri.toString().startsWith("content://")) {
                        Cursor cursor = null;
                        try {
                            cursor = this.getContentResolver().query(fileUri, null, null, null, null);
                            if (cursor != null && cursor.moveToFirst()) {
                                displayName = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME));
                            }
                        } finally {
                            // Closing in finally releases the cursor even if reading the column
                            // throws.
                            if (cursor != null) {
                                cursor.close();
                            }
                        }
                    } else if (fileUri.toString().startsWith("file://")) {
                        displayName = new File(filePath).getName();
                    }
                    break;

            }

        }

    }
}
