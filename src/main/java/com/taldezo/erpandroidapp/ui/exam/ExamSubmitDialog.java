/*
 * Confirms and sends an exam submission, either for the whole test or for one section, using the
 * exam and user profile stored in shared preferences. The setters must be called before the dialog
 * is shown, because onCreate reads them to choose the title, the section and the submission type,
 * and to decide whether to submit at once. submitExam posts the full exam; on success it writes
 * the stored exam JSON to a file, opens ExamResultActivity and finishes the hosting activity.
 * submitTestSection posts only the exam id, time left, student id and section name; on success it
 * updates the section statuses, saves the exam and dismisses the dialog. Any failure puts the
 * buttons back and shows an error so the user can retry.
 */
package com.taldezo.erpandroidapp.ui.exam;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.gson.Gson;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.domain.service.EdoTestSectionSettings;
import com.taldezo.erpandroidapp.domain.service.Exam;
import com.taldezo.erpandroidapp.domain.service.Question;
import com.taldezo.erpandroidapp.domain.service.java.ApiStatus;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceRequest;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceResponse;
import com.taldezo.erpandroidapp.domain.service.java.EdoStudent;
import com.taldezo.erpandroidapp.util.RequestQueueProvider;
import com.taldezo.erpandroidapp.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ExamSubmitDialog extends Dialog  implements View.OnClickListener  {

    private TextView visitedCount, solvedCount, unvisitedCount, reviewedCount, totalQuestions, error;
    private Button submit, cancel;
    /**
     * When this is true by the time onCreate runs, the dialog submits straight away without
     * waiting for a tap.
     */
    private boolean timeUp;
    /**
     * The value sent with the full submission. onCreate overwrites it with "manual" unless timeUp
     * is set, so a value from setSubmissionType only survives on the time-up path.
     */
    private String submissionType;
    private Exam exam;
    private UserInfo profile;
    /**
     * Used both as the suffix of the shared-preferences key "Exam-"+examId and as the extra passed
     * to the result screen.
     */
    private Integer examId;
    private ProgressBar progress;
    /**
     * Must be an Activity, since a successful full submission casts it to Activity to finish it.
     */
    private Context context;
    /**
     * Used only after a successful section submit, to save the exam and switch the current
     * section.
     */
    private ExamActivity activity;
    private TextView msg;
    private TextView title;
    /**
     * The section path runs only when this flag is set. If section is still null, tapping submit
     * does nothing at all.
     */
    private boolean submitSection;
    private String section;

    public void setTimeUp(boolean timeUp) {
        this.timeUp = timeUp;
    }

    public void setSubmitSection(boolean submitSection) {
        this.submitSection = submitSection;
    }

    public void setSection(String section) {
        this.section = section;
    }

    public ExamSubmitDialog(Context context, Integer examId) {
        super(context);
        this.examId = examId;
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.alert_exam_submit);
        visitedCount = findViewById(R.id.visitedCountTextView);
        unvisitedCount = findViewById(R.id.notVisitedCountTextView);
        solvedCount = findViewById(R.id.solvedCountTextView);
        reviewedCount = findViewById(R.id.reviewedCountTextView);
        totalQuestions = findViewById(R.id.totalQuestionsTextView);

        submit = findViewById(R.id.submitExamConfirmButton);
        cancel = findViewById(R.id.submitExamCancelButton);

        submit.setOnClickListener(this);
        cancel.setOnClickListener(this);

        progress = findViewById(R.id.examSubmitProgressBar);
        error = findViewById(R.id.examSubmitErrorMessageTextView);
        title = findViewById(R.id.confirmSubmitExamDialogTitle);
        msg = findViewById(R.id.examSubmitConfirmationMessageTextView);
        // Without a section submit, the title and message keep the text from the layout.
        if (section != null && submitSection) {
            title.setText("Confirm submit section - "+section+"?");
            msg.setText("Are you sure you want to submit section - "+section+"? Once submitted you cannot change the answers");
        }
        profile = Utils.getSharedPrefsJson(getContext(),UserInfo.class, "userProfile");
        exam = Utils.getSharedPrefsJson(context,Exam.class, "Exam-"+ examId);
        // Passing section limits the counts to that section's questions.
        ExamQuestionSummaryTabFragment.setSummaryParameters(exam, visitedCount, solvedCount, unvisitedCount, reviewedCount, totalQuestions, null, null, null, section);
        if (timeUp) {
            title.setText("Time's up");
            // A type the caller set before showing the dialog is kept. Otherwise the time-up path
            // records "timeout".
            if (submissionType == null) {
                submissionType = "timeout";
            }
            // Submitting from onCreate means the progress bar appears without any tap, and the
            // buttons stay hidden until a response arrives.
            submitExam();
        } else {
            submissionType = "manual";
        }
    }

    public void setSubmissionType(String submissionType) {
        this.submissionType = submissionType;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.submitExamCancelButton:
                dismiss();
                break;
            case R.id.submitExamConfirmButton:
                submitExam();
                break;
        }
    }

    private void submitExam() {
        try{
            if (submitSection) {
                submitTestSection();
                return;
            }
            progress.setVisibility(View.VISIBLE);
            submit.setVisibility(View.GONE);
            cancel.setVisibility(View.GONE);
            // The base request already carries the exam id, student id and token; the serialized
            // exam is added under "test" further down.
            JSONObject request = ExamDetails.getExamRequest(exam.getId(), profile.getId(), getContext(), null, profile.getUniversalToken());
            // This only changes the in-memory copy. Gson leaves null fields out by default, so the
            // dates are not sent.
            exam.setStartDate(null);
            exam.setEndDate(null);
            System.out.println("Time left fetched as "+exam.getMinLeft());
            if (exam.getTest() != null) {
                for (Question s : exam.getTest()) {
                    ExamQuestionTabFragment.resetUnwantedFields(s);
                }
            }
            exam.setSubmissionType(submissionType);
            exam.setDevice("app");
            exam.setDeviceInfo("version="+ Utils.appVersion(getContext())+",deviceInfo="+Utils.deviceInfo());
            Gson gson = new Gson();
            String json = gson.toJson(exam);

            // JsonObjectRequest takes an org.json body, so the Gson string is parsed back into a
            // JSONObject.
            JSONObject examQSet = new JSONObject(json);
            request.put("test", examQSet);
            System.out.println("Saving test .... " + request);
            JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.POST, "https://api.exams.example:8443/app/service/saveTest",
                            request,
                            new Response.Listener<JSONObject>() {
                                @Override
                                public void onResponse(JSONObject response) {
                                    System.out.println("Save test Response ==> " + response);
                                    try {
                                        submit.setVisibility(View.VISIBLE);
                                        cancel.setVisibility(View.VISIBLE);
                                        progress.setVisibility(View.GONE);
                                        EdoServiceResponse edoServiceResponse = Utils.convertJson(EdoServiceResponse.class, response.toString());
                                        // Success needs a status object with code 200. A missing
                                        // status code throws inside this block, and the catch then
                                        // shows the generic message.
                                        if (edoServiceResponse != null && edoServiceResponse.getStatus() != null && edoServiceResponse.getStatus().getStatusCode().intValue() == 200) {
                                            // saveJson writes the string stored in preferences,
                                            // not this edited copy, so the cleared dates and reset
                                            // question fields are not reflected in the file.
                                            saveJson();
                                            Intent resultIntent = new Intent(context, ExamResultActivity.class);
                                            resultIntent.putExtra("isSubmitResult",true);
                                            resultIntent.putExtra("examId", examId);
                                            // The hosting activity is finished after the result
                                            // screen starts, so Back does not return to the exam.
                                            context.startActivity(resultIntent);
                                            ((Activity)context).finish();
                                            System.out.println("Starting result activity ..");
                                        } else if (edoServiceResponse != null && edoServiceResponse.getStatus() != null) {
                                            // The server's response text is shown after the fixed
                                            // sentence, and the buttons are already visible again
                                            // for a retry.
                                            showExamError(edoServiceResponse.getStatus().getResponseText());
                                        } else {
                                            showExamError(null);
                                        }
                                    } catch (Exception e) {
                                        showExamError(null);
                                        e.printStackTrace();
                                    }
                                }
                            },
                            new Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    submit.setVisibility(View.VISIBLE);
                                    cancel.setVisibility(View.VISIBLE);
                                    progress.setVisibility(View.GONE);
                                    showExamError(null);
                                    error.printStackTrace();
                                }
                            }) {
                        @Override
                        public Map<String, String> getHeaders() throws AuthFailureError {
                            Map<String, String> mReqHeader = new HashMap<String, String>();
                            mReqHeader.put("AuthToken", profile.getUniversalToken());
                            return mReqHeader;
                        }
                    };

            RequestQueueProvider.getInstance(getContext()).getRequestQueue().add(objectRequest);

        } catch (Exception e) {
            e.printStackTrace();
            showExamError(null);
            // This restores the buttons when building or queuing the request throws, for example
            // while converting the exam to JSON.
            submit.setVisibility(View.VISIBLE);
            cancel.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
        }
    }

    /**
     * Only the section name and the remaining time are sent here; the answers are not included.
     */
    private void submitTestSection() {

        try {
            // Returning before the progress bar is shown leaves the dialog unchanged.
            if (section == null) {
                return;
            }
            progress.setVisibility(View.VISIBLE);
            submit.setVisibility(View.GONE);
            cancel.setVisibility(View.GONE);
            EdoServiceRequest request = new EdoServiceRequest();
            // A new Exam carries just the id and the minutes and seconds left, taken from the
            // stored exam.
            Exam e = new Exam();
            e.setId(examId);
            e.setMinLeft(exam.getMinLeft());
            e.setSecLeft(exam.getSecLeft());

            request.setTest(e);
            EdoStudent s = new EdoStudent();
            s.setId(profile.getId());
            request.setStudent(s);
            Question question = new Question();
            question.setSection(section);
            request.setQuestion(question);
            Gson gson = new Gson();
            String json = gson.toJson(request);

            JSONObject examQSet = new JSONObject(json);
            System.out.println("Saving section .... " + examQSet);
            JsonObjectRequest objectRequest = new JsonObjectRequest(Request.Method.POST, "https://api.exams.example:8443/app/service/submitTestSection",
                    examQSet,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            System.out.println("Save section Response ==> " + response);
                            try {
                                submit.setVisibility(View.VISIBLE);
                                cancel.setVisibility(View.VISIBLE);
                                progress.setVisibility(View.GONE);
                                // This endpoint's reply is parsed directly as an ApiStatus, unlike
                                // saveTest, whose status sits inside EdoServiceResponse.
                                ApiStatus apiStatus = Utils.convertJson(ApiStatus.class, response.toString());
                                if (apiStatus != null && apiStatus.getStatusCode().intValue() == 200) {
                                    if (exam.getSectionStatus() != null &&  exam.getSectionStatus().size() > 0) {
                                        System.out.println("Checking sections .. " + exam.getSectionStatus());
                                        boolean changeSection = false;
                                        // The submitted section is matched ignoring case and
                                        // marked COMPLETED. The first other section whose status
                                        // is null or STARTED becomes current. For example, with A
                                        // COMPLETED, B STARTED and C null, submitting B completes
                                        // B and makes C current. A STARTED section listed before
                                        // the submitted one would be picked instead.
                                        for (EdoTestSectionSettings tss : exam.getSectionStatus()) {
                                            if (tss.getSection() != null && tss.getSection().equalsIgnoreCase(section)) {
                                                tss.setStatus("COMPLETED");
                                            } else if (tss.getSection() != null && (tss.getStatus() == null || tss.getStatus().equals("STARTED")) && !changeSection) {
                                                exam.setCurrentSection(tss);
                                                changeSection = true;
                                            }
                                        }
                                        // The exam is saved even when no next section is found,
                                        // such as after the last section; in that case only the
                                        // COMPLETED mark changes.
                                        Utils.saveExam(examId, activity, exam);
                                        if (changeSection) {
                                            activity.changeCurrentSection(exam);
                                        }
                                    }
                                    // The dialog closes on any 200 status, including when the exam
                                    // has no section list.
                                    dismiss();
                                } else {
                                    // The dialog stays open with the error, so the user can retry.
                                    if (apiStatus == null) {
                                        showExamError(null);
                                    } else {
                                        showExamError(apiStatus.getResponseText());
                                    }
                                }
                            } catch (Exception e) {
                                showExamError(null);
                                e.printStackTrace();
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            submit.setVisibility(View.VISIBLE);
                            cancel.setVisibility(View.VISIBLE);
                            progress.setVisibility(View.GONE);
                            showExamError(null);
                            error.printStackTrace();
                        }
                    }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> mReqHeader = new HashMap<String, String>();
                    mReqHeader.put("AuthToken", profile.getUniversalToken());
                    return mReqHeader;
                }
            };
            RequestQueueProvider.getInstance(getContext()).getRequestQueue().add(objectRequest);
        } catch (Exception e) {
            e.printStackTrace();
            showExamError(null);
            submit.setVisibility(View.VISIBLE);
            cancel.setVisibility(View.VISIBLE);
            progress.setVisibility(View.GONE);
        }
    }

    private void showExamError(String errorMessage) {
        error.setVisibility(View.VISIBLE);
        if (errorMessage == null) {
            error.setText("There was some error submitting your exam. Please check your internet connection and try again.");
        } else {
            // The server text is joined straight after the full stop, with no space between them.
            error.setText("There was some error submitting your exam." + errorMessage);
        }
    }

    /**
     * Writes the JSON to matter_data/<studentId>-<examId>.json in the app's external files
     * directory, replacing any earlier file. Every exception is only printed, so the result screen
     * still opens when the write fails.
     */
    private void saveJson() {
        try{
            System.out.println("External storage "+Environment.getExternalStorageState());
            String jsonData = (String)Utils.getSharedPrefsValue(context, "string", "Exam-"+examId);
            File externalFilesDir = context.getExternalFilesDir(null);
            File localFile = new File(externalFilesDir.getAbsolutePath()  + "/matter_data");
            localFile.mkdirs();
            Log.d("ExamSubmit", "Created directory "+localFile);
            File file = new File(localFile, profile.getId() + "-" + exam.getId() + ".json");
            FileOutputStream os = new FileOutputStream(file);
            PrintWriter pw = new PrintWriter(os);
            pw.println(jsonData);
            pw.flush();
            pw.close();
            os.close();
            Log.d("ExamSubmit", "Written Exam JSON to "+file.getAbsolutePath());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Must be set before a section submit succeeds, because the success handler passes this
     * activity to saveExam and changeCurrentSection.
     */
    public void setExamActivity(ExamActivity examActivity) {
        this.activity = examActivity;
    }


}
