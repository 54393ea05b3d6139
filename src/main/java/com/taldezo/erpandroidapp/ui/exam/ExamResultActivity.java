/*
 * Shows the graded result of one exam fetched from the server and offers follow-up actions on it.
 * onCreate binds the views, hides the optional sections, wires the click handlers, loads the
 * stored user profile and then calls getExamResult. getExamResult posts a Volley JSON request
 * whose listener stores the returned test in the exam field and passes control to displayResult,
 * or to showResultError on failure. The exam and profile fields are shared by every click handler.
 * startExamAnalysisActivity merges the server's graded answers into a locally saved copy of the
 * exam, stores it and opens ExamActivity in display-only mode.
 */
package com.taldezo.erpandroidapp.ui.exam;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.taldezo.erpandroidapp.GeneralWebView;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.domain.service.Exam;
import com.taldezo.erpandroidapp.domain.service.Question;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceResponse;
import com.taldezo.erpandroidapp.util.FileUtils;
import com.taldezo.erpandroidapp.util.RequestQueueProvider;
import com.taldezo.erpandroidapp.util.Utils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ExamResultActivity extends AppCompatActivity {
    private static final String TAG = "ExamResultActivity";

    /**
     * Shown only when the activity is started with the isSubmitResult extra set to true.
     */
    private ConstraintLayout examSubmitLayout;
    private TextView examTitle, solvedCount, correctCount, wrongCount, score, reviewCount, totalQuestions, analysisError;

    private ConstraintLayout examAnalysisErrorLayout, examAnalysisLayout;

    private TextView rankTextView, topperScoreTextView;

    private Button examDetailedAnalysisButton, examReviewButton;

    /**
     * Read from shared preferences at the end of onCreate; its token and ids feed the result
     * request, its auth header and the web page URLs.
     */
    private UserInfo profile;
    private ProgressBar progressBar;
    /**
     * Stays null until a response with status code 200 arrives, then holds the test returned by
     * the server.
     */
    private Exam exam;
    /**
     * Comes from the examId intent extra and is 0 when that extra is missing, which getExamResult
     * reports as exam not found.
     */
    private Integer examId;

    private TextView reportProblem, viewFullReport, downloadOmrSheet, downloadPdfQuestionPaper;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_exam_result);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Test Result");
        }

        // UI elements
        examSubmitLayout = findViewById(R.id.examSubmitLayout);

        examAnalysisLayout = findViewById(R.id.analysisLayout);
        examAnalysisErrorLayout = findViewById(R.id.analysisErrorLayout);

        examTitle = findViewById(R.id.examTitleTextView);
        solvedCount = findViewById(R.id.attemptedCountTextView);
        correctCount = findViewById(R.id.correctCountTextView);
        wrongCount = findViewById(R.id.incorrectCountTextView);
        reviewCount = findViewById(R.id.reviewedCountTextView);
        totalQuestions = findViewById(R.id.totalQuestionsTextView);
        score = findViewById(R.id.examScoreTextView);
        analysisError = findViewById(R.id.examAnalysisErrorTextView);
        rankTextView = findViewById(R.id.rankTextView);
        topperScoreTextView = findViewById(R.id.topperScoreTextView);
        examDetailedAnalysisButton = findViewById(R.id.examAnalysisButton);
        examReviewButton = findViewById(R.id.reviewExamButton);
        progressBar = findViewById(R.id.progressBar);

        reportProblem = findViewById(R.id.examReportProblemButton);
        viewFullReport = findViewById(R.id.viewFullReportButton);
        downloadOmrSheet = findViewById(R.id.downloadOmrSheet);
        downloadPdfQuestionPaper = findViewById(R.id.downloadPDfQuestionPaper);

        // Optional sections start hidden and are revealed by displayResult or showResultError once
        // the response arrives; the two download links and viewFullReport are not touched here, so
        // their starting visibility comes from the layout.
        examTitle.setVisibility(View.GONE);

        reportProblem.setVisibility(View.GONE);
        examAnalysisErrorLayout.setVisibility(View.GONE);
        examAnalysisLayout.setVisibility(View.GONE);
        examSubmitLayout.setVisibility(View.GONE);
        examReviewButton.setVisibility(View.GONE);

        examId = getIntent().getIntExtra("examId", 0);
        Boolean isSubmitResult = getIntent().getBooleanExtra("isSubmitResult", false);

        if (isSubmitResult) {
            examSubmitLayout.setVisibility(View.VISIBLE);
        }

        // Both the analysis and the review buttons lead to the same merge-and-review flow.
        examDetailedAnalysisButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startExamAnalysisActivity();
            }
        });

        examReviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startExamAnalysisActivity();
            }
        });

        reportProblem.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Builds the report page URL from the profile token and the loaded exam's id, then
                // looks for the exam data saved on the device under matter_data as
                // <profileId>-<examId>.json in the app's external files directory.
                String url = "https://portal.example/add_students_ticket.php?token=" + profile.getUniversalToken() + "&test_id=" + exam.getId();
                String testData = null;
                try {
                    // Any read failure is only printed and leaves testData null, so it falls
                    // through to the not-found toast below.
                    testData = FileUtils.readFile(ExamResultActivity.this.getExternalFilesDir(null).getAbsolutePath() + "/matter_data/" + profile.getId() + "-" + exam.getId() + ".json");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (TextUtils.isEmpty(testData)) {
                    Utils.createToast(ExamResultActivity.this, "Could not find Exam Report");
                    return;
                }

                Intent i = new Intent(ExamResultActivity.this, GeneralWebView.class);
                // The raw file contents are passed as post parameters alongside the URL for
                // GeneralWebView.
                String postParams = "&testData=" + testData;
                i.putExtra("webViewUrl", url);
                i.putExtra("postParams", postParams);

                startActivity(i);
            }
        });

        viewFullReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(ExamResultActivity.this, GeneralWebView.class);
                // Uses examId from the intent rather than the exam field, so this link does not
                // depend on the result response having arrived.
                String url = "https://portal.example/37a5301a88da334dc5afc5b63979daa0f3f45e68.php?token=" + profile.getUniversalToken() + "&tid=" + examId.toString() + "&iid=" + profile.getInstituteId();
                System.out.println("Calling Result URL .. for exam " + examId);
                i.putExtra("webViewUrl", url);
                startActivity(i);
            }
        });

        downloadOmrSheet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // Without a loaded exam or an OMR URL nothing is enqueued and only a toast is
                    // shown.
                    if (exam == null || exam.getOmrSheetImageUrl() == null || TextUtils.isEmpty(exam.getOmrSheetImageUrl()) || exam.getOmrSheetImageUrl() == "") {
                        Utils.createToast(ExamResultActivity.this, "Cannot download OMR as it does not exist!");
                        return;
                    }

                    DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(exam.getOmrSheetImageUrl()));

                    // Allows the download over both mobile data and Wi-Fi.
                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);

                    // The file name is the last path segment of the URL; for example
                    // .../sheets/abc.jpg gives OMR_abc.jpg, and because split drops trailing empty
                    // strings, .../sheets/abc/ gives OMR_abc.
                    String[] urls = exam.getOmrSheetImageUrl().split("/");
                    String name = urls[urls.length - 1];
                    name = "OMR_" + name;

                    request.setTitle(name);
                    request.setDescription("Downloading the OMR answer sheet");
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    // Saved to the public Downloads directory, with a notification that stays
                    // after completion.
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
                    request.setMimeType("image/*");
                    downloadManager.enqueue(request);

                    Utils.createToast(ExamResultActivity.this, "Download started. Pls check the notification bar ..");
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.createToast(ExamResultActivity.this, "Cannot download OMR as it does not exist!");
                }
            }
        });

        downloadPdfQuestionPaper.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    // isUrlEmpty also returns true when exam is null, covering both missing cases
                    // in one check.
                    if (exam == null || isUrlEmpty(exam.getQuestionPaperPdf())) {
                        Utils.createToast(ExamResultActivity.this, "Cannot download question paper PDF as it does not exist!");
                        return;
                    }

                    DownloadManager downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Request request = new DownloadManager.Request(Uri.parse(exam.getQuestionPaperPdf()));

                    request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_MOBILE | DownloadManager.Request.NETWORK_WIFI);

                    String[] urls = exam.getQuestionPaperPdf().split("/");
                    String name = urls[urls.length - 1];
                    // Same naming as the OMR download, with a Question_Paper_ prefix on the last
                    // URL segment.
                    name = "Question_Paper_" + name;

                    request.setTitle(name);
                    request.setDescription("Downloading the question paper");
                    request.allowScanningByMediaScanner();
                    request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
                    request.setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, name);
                    request.setMimeType("application/pdf");
                    downloadManager.enqueue(request);

                    Utils.createToast(ExamResultActivity.this, "Download started. Pls check the notification bar ..");
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.createToast(ExamResultActivity.this, "Cannot download PDF question paper as it does not exist!");
                }
            }
        });

        // Loaded after the listeners are attached, which only read profile when clicked, and
        // before getExamResult, which needs it to build the request.
        this.profile = Utils.getSharedPrefsJson(this, UserInfo.class, "userProfile");

        getExamResult();
    }

    /**
     * Returns true when the exam is not loaded or the given URL is null or empty, so callers can
     * test only this result before using the URL.
     */
    private boolean isUrlEmpty(String url) {
        return (this.exam == null || url == null || TextUtils.isEmpty(url) || url == "");
    }

    /**
     * Keeps the locally saved exam's question order and content while taking grading data from the
     * server result, then stores the merged exam and opens the review screen.
     */
    private void startExamAnalysisActivity() {
        Exam savedExam = Utils.getSharedPrefsJson(ExamResultActivity.this, Exam.class, "Exam-" + this.examId);

        // Merging happens only when a saved copy exists under Exam-<examId> and has the same
        // number of questions as the server result; otherwise the server exam is stored unchanged
        // below.
        if (savedExam != null && savedExam.getTest() != null && (savedExam.getTest().size() == exam.getTest().size())) {
            // Each saved question is matched to result questions by Qn_id with a nested loop;
            // every match copies answer, grading, solution, timing and flag fields onto the saved
            // question.
            for (Question savedQ: savedExam.getTest()) {
                for (Question resultQ: exam.getTest()) {
                    if (savedQ.getQn_id().intValue() == resultQ.getQn_id().intValue()) {
                        savedQ.setAnswer(resultQ.getAnswer());
                        savedQ.setCorrectAnswer(resultQ.getCorrectAnswer());
                        savedQ.setCorrect(resultQ.isCorrect());
                        savedQ.setMarks(resultQ.getMarks());
                        savedQ.setWeightage(resultQ.getWeightage());
                        savedQ.setSolution(resultQ.getSolution());
                        savedQ.setSolutionImageUrl(resultQ.getSolutionImageUrl());
                        savedQ.setNegativeMarks(resultQ.getNegativeMarks());
                        savedQ.setLevel(resultQ.getLevel());
                        savedQ.setTimeSpent(resultQ.getTimeSpent());
                        savedQ.setFlagged(resultQ.getFlagged());

                        // Uploaded files are replaced only when the result carries a list, so
                        // files recorded in the saved copy survive a null from the server.
                        if (resultQ.getFilesUploaded() != null) {
                            savedQ.setFilesUploaded(resultQ.getFilesUploaded());
                        }
                    }
                }
            }

            // Set the saved exam with all the correct answers
            this.exam.setTest(savedExam.getTest());
        }

        // Stored before the review screen starts, which is launched with only the exam id and the
        // display-only flag.
        Utils.saveExam(this.examId, ExamResultActivity.this, this.exam);

        Intent examIntent = new Intent(ExamResultActivity.this, ExamActivity.class);
        examIntent.putExtra("examId", this.examId);
        // Show exam only for review ..
        examIntent.putExtra("ExamDisplayOnly", true);
        startActivity(examIntent);
    }

    private void getExamResult() {
        // A 0 here means the examId extra was absent, so no request is sent.
        if (this.examId == null || this.examId == 0) {
            examAnalysisErrorLayout.setVisibility(View.VISIBLE);
            analysisError.setText("Exam not found. Try again.");
            return;
        }

        try {
            // The request body is built from the exam id, the profile id and the profile token.
            JSONObject examRequest = ExamDetails.getExamRequest(this.examId, profile.getId(), this, null, profile.getUniversalToken());
            System.out.println("Calling get result  with " + examRequest);

            // Hides the progress bar, converts the JSON into EdoServiceResponse and chooses
            // between showing the result and showing an error based on the status code.
            final Response.Listener<JSONObject> responseListener = new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        progressBar.setVisibility(View.GONE);

                        System.out.println("Exam result ==>" + response);
                        EdoServiceResponse edoServiceResponse = Utils.convertJson(EdoServiceResponse.class, response.toString());

                        // Only status code 200 counts as success; for example a status of 500 with
                        // response text "Not found" shows that text, and a response with no status
                        // shows the default error.
                        if (edoServiceResponse != null && edoServiceResponse.getStatus() != null && edoServiceResponse.getStatus().getStatusCode() == 200) {
                            exam = edoServiceResponse.getTest();

                            displayResult();
                        } else if (edoServiceResponse != null && edoServiceResponse.getStatus() != null) {
                            showResultError(edoServiceResponse.getStatus().getResponseText());
                        } else {
                            showResultError(null);
                        }
                    } catch (Exception e) {
                        // Conversion or display failures are logged and shown as the default error
                        // rather than crashing the activity.
                        Log.e(TAG, "onResponse: Error: ", e);
                        showResultError(null);
                    }
                }
            };

            // Network and HTTP failures reported by Volley end here with a connection hint.
            final Response.ErrorListener errorListener = new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressBar.setVisibility(View.GONE);
                    showResultError("Error in getting result. Please check your internet connection ");
                }
            };

            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.POST, "https://portal.example:8443/app/service/getTestResult", examRequest, responseListener, errorListener
            ) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("AuthToken", profile.getUniversalToken());
                    return headers;
                }
            };

            // Sent through the app-wide request queue; Volley delivers the listeners on the main
            // thread, so they can update views directly.
            RequestQueueProvider.getInstance(getApplicationContext()).getRequestQueue().add(jsonObjectRequest);

        } catch (Exception e) {
            // Covers failures while building the request, such as in getExamRequest.
            e.printStackTrace();
            showResultError(null);
        }
    }

    private void displayResult() {
        // A 200 response without a test is reported as an unsubmitted exam.
        if (exam == null) {
            showResultError("Result not found for this exam. Make sure you have submitted this exam.");
            return;
        }

        examTitle.setVisibility(View.VISIBLE);
        examTitle.setText(exam.getName());

        // The OMR link appears only when the result carries a non-empty image URL.
        if (exam.getOmrSheetImageUrl() != null && !TextUtils.isEmpty(exam.getOmrSheetImageUrl())) {
            downloadOmrSheet.setVisibility(View.VISIBLE);
        }

        // The result counts as unpublished unless analysis is present and showResult is exactly
        // "Y", case-sensitive unlike the showQuestionPaper checks; the review button stays
        // available so the questions can still be opened.
        if (exam.getAnalysis() == null || exam.getShowResult() == null || !exam.getShowResult().equals("Y")) {
            examReviewButton.setVisibility(View.VISIBLE);
            showResultError("Exam result is not published by your institute yet. Please check later.");
        } else {
            // A null solved count is treated as the student not having attempted the exam.
            if (exam.getSolvedCount() == null) {
                showOnlyQuestionPaper();
            } else {
                examAnalysisLayout.setVisibility(View.VISIBLE);

                solvedCount.setText(Utils.toString(exam.getSolvedCount(), null));
                correctCount.setText(Utils.toString(exam.getCorrectCount(), null));
                if (exam.getSolvedCount() != null && exam.getCorrectCount() != null) {
                    // Wrong answers are derived as solved minus correct, so 40 solved and 32
                    // correct shows 8, and unanswered questions are not counted as wrong.
                    wrongCount.setText(Utils.toString(exam.getSolvedCount() - exam.getCorrectCount(), null));
                }
                reviewCount.setText(Utils.toString(exam.getFlaggedCount(), null));

                // Shown as score over total marks, for example 72/100.
                score.setText(Utils.toString(exam.getScore(), null) + "/" + Utils.toString(exam.getTotalMarks(), null));
                if (exam.getTest() != null) {
                    totalQuestions.setText("Total " + Utils.toString(exam.getTest().size(), null) + " questions");
                }

                if (exam.getAnalysis() != null) {

                    // A showRank of 0 hides rank and top score as NA; a null or any other value
                    // shows them.
                    if (exam.getShowRank() != null && exam.getShowRank() == 0) {
                        rankTextView.setText("NA");
                        topperScoreTextView.setText("NA");
                    } else {
                        System.out.println("Rank ==> " + exam.getRank() + " top score ==> " + exam.getAnalysis().getTopScore());
                        // Rank is shown over the number of students who appeared, for example
                        // 5/120, and the top score over total marks.
                        rankTextView.setText(Utils.toString(exam.getRank(), "number") + "/" + Utils.toString(exam.getAnalysis().getStudentsAppeared(), "number"));
                        topperScoreTextView.setText(Utils.toString(exam.getAnalysis().getTopScore(), "number") + "/" + Utils.toString(exam.getTotalMarks(), "number"));
                    }
                }
            }

            // In the published branch the PDF link depends only on a URL being present, not on
            // showQuestionPaper.
            if (!isUrlEmpty(exam.getQuestionPaperPdf())) downloadPdfQuestionPaper.setVisibility(View.VISIBLE);
        }

        // Runs after the branches above, so a showQuestionPaper of "N" in any case hides the
        // analysis, review and full-report controls even when they were made visible; the PDF link
        // is left as set above.
        if (exam.getShowQuestionPaper() != null && exam.getShowQuestionPaper().equalsIgnoreCase("N")) {
            examDetailedAnalysisButton.setVisibility(View.GONE);
            examReviewButton.setVisibility(View.GONE);

            viewFullReport.setVisibility(View.GONE);
        }

        // Lets an unpublished or unattempted result still offer the PDF when the question paper
        // may be shown.
        if (exam.getShowQuestionPaper() != null && exam.getShowQuestionPaper().equalsIgnoreCase("Y") && !isUrlEmpty(exam.getQuestionPaperPdf())) {
            downloadPdfQuestionPaper.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Used when the result is published but no solved count exists; it replaces the analysis with
     * a not-attempted message.
     */
    private void showOnlyQuestionPaper() {
        examAnalysisLayout.setVisibility(View.GONE);

        examAnalysisErrorLayout.setVisibility(View.VISIBLE);
        analysisError.setText("You did not attempt this exam");

        System.out.println("Show Q paper==>" + exam.getShowQuestionPaper());
        // The review button is relabelled but still runs startExamAnalysisActivity; the PDF link
        // also needs a non-empty URL.
        if (exam.getShowQuestionPaper() != null && exam.getShowQuestionPaper().equalsIgnoreCase("Y")) {
            examReviewButton.setText("VIEW EXAM QUESTIONS");
            examReviewButton.setVisibility(View.VISIBLE);
            if (!isUrlEmpty(exam.getQuestionPaperPdf())) {
                downloadPdfQuestionPaper.setVisibility(View.VISIBLE);
                System.out.println("Visible 432");
            }
        } else {
            // When the question paper may not be shown, the message is extended and the review
            // button stays hidden.
            analysisError.setText("You did not attempt this exam. You will be able to view the question paper after your institute publishes the result.");
        }
    }

    /**
     * Shows the error area with the given text, or a generic message when it is null; sections
     * made visible earlier are left as they are.
     */
    private void showResultError(String message) {
        examAnalysisErrorLayout.setVisibility(View.VISIBLE);

        if (message == null) {
            message = "There was some error getting your result. Please try again later.";
        }

        analysisError.setText(message);
    }
}
