/*
 * Runs a practice question-solving screen. On creation it reads the user profile from shared
 * preferences and the subject, chapter and question-bank source from the launch intent, then sends
 * two separate requests: one for a question and one for the exam types offered in the filter
 * dialog. Option taps build currentAnswer as a comma-joined list of option keys, and each change
 * is recorded through ExamActivity.saveTestActivity. Save submits myQuestion with that answer. A
 * successful reply sets the submitted flag, shows a right or wrong snackbar based on the returned
 * marks, and reveals the correct answer and the solution. Next, previous and the filter dialog's
 * apply button clear the option marks and request another question using the filter fields held in
 * selectedType, selectedLevel and selectedExam.
 */
package com.taldezo.erpandroidapp.ui.questionBank;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.domain.service.Chapter;
import com.taldezo.erpandroidapp.domain.service.ComplexOption;
import com.taldezo.erpandroidapp.domain.service.Exam;
import com.taldezo.erpandroidapp.domain.service.Question;
import com.taldezo.erpandroidapp.domain.service.java.EDOInstitute;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceRequest;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceResponse;
import com.taldezo.erpandroidapp.domain.service.java.EdoStudent;
import com.taldezo.erpandroidapp.domain.service.java.EdoSubject;
import com.taldezo.erpandroidapp.ui.adapter.ComplexOptionsAdapter;
import com.taldezo.erpandroidapp.ui.exam.ExamActivity;
import com.taldezo.erpandroidapp.ui.exam.ExamDetails;
import com.taldezo.erpandroidapp.ui.exam.ExamQuestionTabFragment;
import com.taldezo.erpandroidapp.ui.exam.PageViewModel;
import com.taldezo.erpandroidapp.util.RequestQueueProvider;
import com.taldezo.erpandroidapp.util.ServiceUtil;
import com.taldezo.erpandroidapp.util.Utils;
import com.ortiz.touchview.TouchImageView;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import io.github.kexanie.library.MathView;

import java.io.File;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;

import org.json.JSONObject;

public class QSolvedActivity extends AppCompatActivity {
    private ConstraintLayout mainLayout;
    private PhotoView questionImage;
    private MathView questionText;
    private TextView questionNumber;
    private ImageView option1Image;
    private CardView option1Layout;
    private TextView option1Label;
    private MathView option1Text;
    private ImageView option2Image;
    private CardView option2Layout;
    private MathView option2Text;
    private ImageView option3Image;
    private CardView option3Layout;
    private MathView option3Text;
    private ImageView option4Image;
    private CardView option4Layout;
    private MathView option4Text;
    private ImageView option5Image;
    private ConstraintLayout option5Layout;
    private MathView option5Text;
    private TextView questionType;
    private ImageButton next;
    private ImageButton previous;
    private Button saveAndNext;
    private Button review;
    private ImageView flagged;
    private CardView solutionLayout;
    private MathView solution;
    private TextView correctAnswer;
    private TextView timeSpent;
    private ImageView solutionImage;

    private Button applyFilters;
    private ViewGroup viewGroup;
    private AlertDialog filterDialog;
    private Spinner questDiff;
    private Spinner questType;
    private Spinner questExam;

    private TextView marks;
    private ConstraintLayout matchOptionsLayout;
    private RecyclerView matchOptions;
    private Snackbar snackbar;

    private LinearLayout filtersLayout;

    // Current status of the question
    private ProgressBar progress;
    /**
     * Assigned only when a getNextQuestion reply succeeds. The save button, option taps and the
     * submit listener all read it, so they rely on a question having loaded first.
     */
    private Question myQuestion;
    /**
     * Holds option keys such as "option2", joined by commas for multiple-correct questions (for
     * example "option1,option3"). It is "" after a clear and is seeded from the loaded question's
     * saved answer.
     */
    private String currentAnswer;
    private List<ComplexOption> currentMatchOptions;
    /**
     * Index into exam.getTest() used by setTtl to find the entry that receives the ttl value.
     */
    private Integer currentQuestion = 0;
    private Integer questionTime;
    private Integer chapter;
    private String chapterName;

    private PageViewModel pageViewModel;
    private UserInfo profile;
    private Exam exam;
    /**
     * Either "my", "legacy" or an institute id written as text. getNextQuestion and getExamTypes
     * turn it into the institute id they send.
     */
    private String source;
    private EdoSubject subject;
    private String selectedSubjectJson;
    private FirebaseAnalytics analytics;
    private ImageView option1Selected;
    private ImageView option2Selected;
    private ImageView option3Selected;
    private ImageView option4Selected;

    private AlertDialog pingAlert;
    private ImageView raiseDoubt;

    private Picasso picasso;

    /**
     * Filter state set by the dialog's apply button. For each field, null means no filter is sent
     * in getNextQuestion.
     */
    private String selectedType;
    /**
     * Difficulty level sent to the server: 1 for Easy, 3 for Medium, 5 for Hard, or null for any
     * difficulty.
     */
    private Integer selectedLevel;
    private String selectedExam;

    private Integer examId;
    /**
     * Defaults to false. When true, loadQuestion disables the numeric input and skips marking the
     * question visited, and changeForSubjective shows REVIEW ANSWERS instead of UPLOAD ANSWERS.
     */
    private boolean displayOnly;
    private ExamActivity activity;
    private EditText numberInput;

    private Timer ttlCounter;
    /**
     * Value written into the current test entry by setTtl, which then resets it to 0.
     */
    private int ttl;
    private RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before any findViewById call, including the numberInput lookup on
        // the next line and those inside initialize().
        setContentView(R.layout.activity_qsolved);
        numberInput = findViewById(R.id.numberInputTextView);

        // The views must be looked up before the listeners below are attached to them and before
        // any reply listener touches them.
        initialize();
        analytics = FirebaseAnalytics.getInstance(getApplicationContext());

        requestQueue = RequestQueueProvider.getInstance(getApplicationContext()).getRequestQueue();
        // The profile may be null. In that case getNextQuestion and getExamTypes return early, so
        // no question ever loads and mainLayout stays hidden.
        profile = Utils.getSharedPrefsJson(this, UserInfo.class, "userProfile");

        selectedSubjectJson = getIntent().getStringExtra("selectedSubject");
        // The subject parsed here is dereferenced on every question request and every submit,
        // through subject.getId().
        subject = Utils.convertJson(EdoSubject.class, selectedSubjectJson);
        // Falls back to 0 when the intent carries no chapter.
        chapter = getIntent().getIntExtra("selectedChapter",0);
        chapterName = getIntent().getStringExtra("selectedChapterName");

        source = getIntent().getStringExtra("selectedQbank");
        // getIntExtra returns the default 0 when "selectedQbank" is missing or was stored as a
        // String, so the string read above is kept. A positive int such as 42 replaces it with
        // "42".
        Integer inst = getIntent().getIntExtra("selectedQbank", 0);
        if (inst!=null && inst>0){
            source = inst.toString();
        }

        // Stays hidden until a submit reply arrives for a question that has a solution image.
        solutionImage.setVisibility(View.GONE);

        // Submit the answer for the current question
        saveAndNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("Saveandnext", "SaveAndNext Button clicked");
                analytics.logEvent("Questions_Save_next", bundle);

                // Set by the submit success listener and cleared by loadQuestion, so each loaded
                // question accepts one successful submission.
                if (submitted) {
                    Utils.createToast(QSolvedActivity.this, "You have already submitted answer for this! Please move to next question.");
                    return;
                }

                EdoServiceRequest request = new EdoServiceRequest();
                EdoStudent student = new EdoStudent();
                student.setId(profile.getId());
                student.setToken(profile.getUniversalToken());
                request.setStudent(student);
                EDOInstitute institute = new EDOInstitute();
                institute.setId(profile.getInstituteId());
                request.setInstitute(institute);
                ExamQuestionTabFragment.resetUnwantedFields(myQuestion);
                //need to reset  chapter id before submitting answer
                Chapter chapter = new Chapter();
                chapter.setChapterId(QSolvedActivity.this.chapter);
                myQuestion.setChapter(chapter);
                // A numeric answer is taken from the typed text. Every other type uses
                // currentAnswer, which the option taps build.
                if(isNumeric(myQuestion)){
                    myQuestion.setAnswer(numberInput.getText().toString());
                }else{
                    myQuestion.setAnswer(currentAnswer);
                }
                myQuestion.setSubjectId(subject.getId());
                request.setQuestion(myQuestion);
                // The "submitAnswer" reply is handled by createMySubSuccessListener. Failures go
                // to the shared error listener, which is given the progress bar.
                StringRequest stringRequest = ServiceUtil.getStringRequest("submitAnswer", createMySubSuccessListener(), ServiceUtil.createMyReqErrorListener(progress, QSolvedActivity.this), request);
                RequestQueueProvider.getInstance(getApplicationContext()).getRequestQueue().add(stringRequest);
            }
        });

        //next question
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle bundle = new Bundle();
                bundle.putString("Next_Question_button", "Next Button clicked");
                analytics.logEvent("Next_Question_btn", bundle);
                // Hides the tick marks, solution card and flag from the previous question, because
                // loadQuestion only ever turns ticks on.
                resetOptions();
                // A null request type fetches the next question, while "PREV" (used below) fetches
                // the previous one.
                getNextQuestion(null);
            }
        });

        // previous question

        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                resetOptions();
                getNextQuestion("PREV");

            }
        });

        //Options onclicks

        option1Layout.setOnClickListener(this::onClick);
        option2Layout.setOnClickListener(this::onClick);
        option3Layout.setOnClickListener(this::onClick);
        option4Layout.setOnClickListener(this::onClick);

        // The two requests are independent and their replies may arrive in either order.
        // examsArray stays null until the exam types reply succeeds.
        getNextQuestion(null);
        getExamTypes();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        //inflate the menu
        getMenuInflater().inflate(R.menu.filters, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        //handle item selection
        switch (menuItem.getItemId()) {
            case R.id.one:
                    // The dialog is built on the first menu tap and then reused, so spinner
                    // selections persist between openings. examsArray is read only at build time.
                    if (filterDialog==null) {
                        AlertDialog.Builder builder = new AlertDialog.Builder(QSolvedActivity.this);
                        final View viewer = getLayoutInflater().inflate(R.layout.alert_question_filters, null);
                        builder.setView(viewer);
                        questDiff = viewer.findViewById(R.id.que_difficulty_filter);
                        questType = viewer.findViewById(R.id.que_type_filter);
                        questExam = viewer.findViewById(R.id.que_exam_filter);

                        //create a adapter fd difficulty
                        String[] diffArray = new String[] { "Any Difficulty", "Easy", "Medium", "Hard" };
                        ArrayAdapter adapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, diffArray);
                        questDiff.setAdapter(adapter);
                        //Create a adapter for type
                        String[] typeArray = new String[] {"All Types", "SINGLE", "MULTIPLE", "MATCH", "PASSAGE", "NUMBER"};
                        ArrayAdapter adapter1 = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, typeArray);
                        questType.setAdapter(adapter1);
                        //show exam filters only when we have exams
                        if(examsArray!=null && examsArray.length>0){
                            //Create a adapter for exam
                            ArrayAdapter adapter2 = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, examsArray);
                            questExam.setAdapter(adapter2);
                        }else{
                            questExam.setVisibility(View.GONE);
                        }
                        applyFilters = viewer.findViewById(R.id.btn_apply_filters);
                        applyFilters.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                selectedType = questType.getSelectedItem().toString();
                                // Matched without regard to case against the "All Types" entry. A
                                // null type sends no type filter.
                                if (selectedType.equalsIgnoreCase("All types")){
                                    selectedType = null;
                                }
                                String level = questDiff.getSelectedItem().toString();

                                // Maps the label to a level, for example "Medium" → 3. "Any
                                // Difficulty" falls to the else branch and gives null.
                                if (level.equalsIgnoreCase("Hard")){
                                    selectedLevel = 5;
                                }else if(level.equalsIgnoreCase("Medium")){
                                    selectedLevel = 3;
                                }else if (level.equalsIgnoreCase("Easy")){
                                    selectedLevel = 1;
                                }else {
                                    selectedLevel = null;
                                }
                                // position is -1 when the exam filter has no items
                                if (questExam.getSelectedItemPosition()<=0) {
                                    selectedExam = null;
                                } else {
                                    selectedExam = questExam.getSelectedItem().toString();
                                }
                                filterDialog.dismiss();
                                resetOptions();
                                getNextQuestion(null);
                            }
                        });
                        filterDialog = builder.create();
                    }
                filterDialog.show();
                return true;
            default:
                filterDialog.dismiss();
                return super.onOptionsItemSelected(menuItem);
        }
    }

    /**
     * Filled by the exam types listener. Index 0 is always "All Exams" and the exam names follow
     * it.
     */
    private String[] examsArray;

    @Override
    protected void onResume() {
        super.onResume();
    }

    // For interacting with server - Send and Receive
    private Response.Listener<String> createMySubSuccessListener(){
        return new Response.Listener<String>(){
            public void onResponse(String response){

                final String TAG = "TAG";
                Log.d(TAG, "onResponse: submit answer response is " +response);
                EdoServiceResponse serviceResponse = Utils.convertJson(EdoServiceResponse.class, response);

                // Only a response that is OK and contains a question counts as accepted. Setting
                // submitted blocks any further submit until the next question loads.
                if (ServiceUtil.isResponseOk(serviceResponse) && serviceResponse.getQuestion()!=null) {
                    submitted = true;
                    if(serviceResponse.getQuestion().getMarks()!=null){
                        // Zero or negative marks (a wrong answer under negative marking) show
                        // "Wrong Answer!"; positive marks show the correct message.
                        BigDecimal marks = serviceResponse.getQuestion().getMarks();
                        Log.d(TAG, "onResponse: marks are  " + marks);
                        if (marks.signum() <= 0) {
                            snackbar = Snackbar
                                    .make(findViewById(R.id.clayout), "Wrong Answer!", Snackbar.LENGTH_LONG);
                            snackbar.setBackgroundTint(getResources().getColor(R.color.solution_wrong));
                            snackbar.show();
                        } else {
                            snackbar = Snackbar
                                    .make(findViewById(R.id.clayout), "Correct Answer! Well done!", Snackbar.LENGTH_LONG);
                            snackbar.setBackgroundTint(getResources().getColor(R.color.colorAccent));
                            snackbar.show();
                        }
                    }
                    //after submitting, display correct answer and solution information
                    correctAnswer.setText("Correct Answer : " + myQuestion.getCorrectAnswer());
                    solutionLayout.setVisibility(View.VISIBLE);
                    correctAnswer.setVisibility(View.VISIBLE);
                    // hide solution text if No solution given in question
                    if (TextUtils.isEmpty(myQuestion.getSolution())) {
                        solution.setVisibility(View.GONE);
                    } else {
                        Utils.setTex(solution, myQuestion.getSolution(), QSolvedActivity.this);
                    }
                    if (TextUtils.isEmpty(myQuestion.getSolutionImageUrl())) {
                        solutionImage.setVisibility(View.GONE);
                    } else {
                        setImage(myQuestion.getSolutionImageUrl(), solutionImage, myQuestion, true);
                    }
                    // Check icons are drawn over the same tick views the student's selections use,
                    // so correct options show a check whatever was chosen.
                    highlightCorrect(myQuestion.getCorrectAnswer());

                } else {
                    Log.d(TAG, "onResponse: Something went wrong");
                    Utils.createToast(QSolvedActivity.this, "Error in processing!");
                }
            }
        };
    }

    /**
     * Set true by the submit success listener and reset by loadQuestion.
     */
    boolean submitted = false;


    private void initialize(){
        // This is the container with id clayout, the same view the submit snackbars attach to.
        layout = findViewById(R.id.clayout);

        progress = findViewById(R.id.quest_progressbar);
        progress.setVisibility(View.VISIBLE);
        mainLayout = findViewById(R.id.mainLayout);

        questionImage = findViewById(R.id.questionImageView);
        questionText = findViewById(R.id.questionTextTextView);
        questionNumber = findViewById(R.id.questionNumberTextView);

        option1Image = findViewById(R.id.option1ImageView);
        option1Layout = findViewById(R.id.option1Layout);
        option1Label = findViewById(R.id.option1TextView);
        option1Text = findViewById(R.id.option1ValueTextView);
        option2Image = findViewById(R.id.option2ImageView);
        option2Layout = findViewById(R.id.option2Layout);
        option2Text = findViewById(R.id.option2ValueTextView);
        option3Image = findViewById(R.id.option3ImageView);
        option3Layout = findViewById(R.id.option3Layout);
        option3Text = findViewById(R.id.option3ValueTextView);
        option4Image = findViewById(R.id.option4ImageView);
        option4Layout = findViewById(R.id.option4Layout);
        option4Text = findViewById(R.id.option4ValueTextView);
        option5Image = findViewById(R.id.option5ImageView);
        option5Layout = findViewById(R.id.option5Layout);
        option5Text = findViewById(R.id.option5ValueTextView);
        questionType = findViewById(R.id.questionTypeTextView);
        next = findViewById(R.id.nextButton);
        previous = findViewById(R.id.previousButton);
        saveAndNext = findViewById(R.id.saveNextQuestionButton);
        review = findViewById(R.id.reviewQuestionButton);
        flagged = findViewById(R.id.flaggedImageView);
        solutionLayout = findViewById(R.id.solutionLayout);
        solution = findViewById(R.id.solutionTextView);
        correctAnswer = findViewById(R.id.correctAnswerTextView);
        timeSpent =  findViewById(R.id.timeSpentTextView);
        solutionImage = findViewById(R.id.solutionImageView);
        marks = findViewById(R.id.marksTextView);
        matchOptionsLayout = findViewById(R.id.matchOptionsLayout);
        matchOptions = findViewById(R.id.matchOptionsRecyclerView);
        raiseDoubt = findViewById(R.id.btnRaiseDoubtExam);

        option1Selected = findViewById(R.id.option1_selected);
        option2Selected = findViewById(R.id.option2_selected);
        option3Selected = findViewById(R.id.option3_selected);
        option4Selected = findViewById(R.id.option4_selected);

        //Hide the main layout and the review button until a question loads
        mainLayout.setVisibility(View.GONE);
        review.setVisibility(View.GONE);
    }

    /**
     * A tap is ignored for numeric questions. For single-type questions every tick is hidden
     * first, so at most one shows. setAnswer returns true when the tap cleared that option, which
     * hides its tick; false shows it.
     */
    public void onClick(View v){
        Integer resourceId = v.getId();
        Question currentQuestion = myQuestion;
        if (isNumeric(currentQuestion)){
            return;
        }
        boolean val = false;
        ImageView image = null;
        if (isSingle(currentQuestion)){
            resetOptions();
        }
        switch (resourceId){
            case R.id.option1Layout:
                val = setAnswer(currentQuestion,"option1");
                image = option1Selected;
                break;
            case R.id.option2Layout:
                val = setAnswer(currentQuestion,"option2");
                image = option2Selected;
                break;
            case R.id.option3Layout:
                val = setAnswer(currentQuestion,"option3");
                image = option3Selected;
                break;
            case R.id.option4Layout:
                val = setAnswer(currentQuestion,"option4");
                image = option4Selected;
                break;
            case R.id.option5Layout:
                val = setAnswer(currentQuestion,"option5");
                break;
        }
        if (val){
            showNotSelected(image);
        }else{
            showSelected(image);
        }
    }

    /**
     * Toggles one option in currentAnswer and records the change through saveTestActivity,
     * returning true for a clear. For single type, or while no answer exists, re-tapping the
     * stored option gives "" and a different option replaces it. For multiple type,
     * "option1,option3" tapped on option3 rebuilds as "option1", while "option1" tapped on option2
     * gives "option1,option2". The membership test is a substring match.
     */
    private boolean setAnswer(Question quest, String option){
        if (isSingle(quest)||this.currentAnswer==null) {
            if (currentAnswer != null && currentAnswer.equalsIgnoreCase(option)) {
                currentAnswer = "";
                ExamActivity.saveTestActivity("Cleared", examId, profile.getId(), this, quest, displayOnly,profile.getUniversalToken());
                Utils.createToast(QSolvedActivity.this, "Answer cleared. Please click on SAVE to proceed");
                return true;
            } else {
                currentAnswer = option;
                //As student marks an option / response, we need to synch with server
                ExamActivity.saveTestActivity(option, examId, profile.getId(), this, quest, displayOnly, profile.getUniversalToken());
                return false;
            }
        }else{
            if (currentAnswer!=null && currentAnswer.contains(option)){
                // With only one option stored, a comma-free answer skips the split and becomes "".
                if (currentAnswer.contains(",")){
                    String[] array = currentAnswer.split(",");
                    if (array != null && array.length > 0) {
                        StringBuilder bobTheBuilder = new StringBuilder();
                        for (String i : array) {
                            // add only if it does NOT match
                            if (i!=null && !i.equalsIgnoreCase(option)) {
                                bobTheBuilder.append(i).append(",");
                            }
                        }
                        // remove trailing comma
                        if (bobTheBuilder.length() > 0 && bobTheBuilder.charAt(bobTheBuilder.length() - 1) == ',') {
                            bobTheBuilder.deleteCharAt(bobTheBuilder.length() - 1);
                        }
                        currentAnswer = bobTheBuilder.toString();
                    }
                }else{
                    currentAnswer = "";
                }
                //As student clears an option, we need to synch with server
                ExamActivity.saveTestActivity("Cleared", examId, profile.getId(), this, quest, displayOnly,profile.getUniversalToken());
                Utils.createToast(QSolvedActivity.this, "Option cleared. Please click on SAVE to proceed");
                return true;
            }else{
                if (TextUtils.isEmpty(currentAnswer)){
                    currentAnswer = option;
                }else{
                    currentAnswer += ","+option;
                }
                //As student marks an option / response, we need to synch with server
                ExamActivity.saveTestActivity(option, examId, profile.getId(), this, quest, displayOnly, profile.getUniversalToken());
                return false;
            }
        }
    }

    /**
     * Resets only the visuals. currentAnswer is left as it is.
     */
    private void resetOptions(){
        resetSelected(option1Selected);
        resetSelected(option2Selected);
        resetSelected(option3Selected);
        resetSelected(option4Selected);
        solutionLayout.setVisibility(View.GONE);
        flagged.setVisibility(View.GONE);
    }

    private void showNotSelected(ImageView imageView){
        imageView.setVisibility(View.GONE);
    }

    private void resetSelected(ImageView iv){
        iv.setVisibility(View.GONE);
    }

    /**
     * Shows the tick for one option using the mark-as-read icon. highlightCorrect later swaps it
     * for a check icon.
     */
    private void showSelected(ImageView imageView){
        imageView.setVisibility(View.VISIBLE);
        imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_mark_as_read));
    }

    /**
     * Uses substring checks on the answer key, so "option1,option4" checks both options 1 and 4.
     * Option 5 has no tick view here, and a null answer shows nothing.
     */
    private void highlightCorrect(String answer){
        if (answer==null){
            return;
        }
        if (answer.contains("option1")){
            option1Selected.setVisibility(View.VISIBLE);
            option1Selected.setImageDrawable(getResources().getDrawable(R.drawable.check));
        }
        if (answer!=null && answer.contains("option2")){
            option2Selected.setVisibility(View.VISIBLE);
            option2Selected.setImageDrawable(getResources().getDrawable(R.drawable.check));
        }
        if (answer!=null && answer.contains("option3")){
            option3Selected.setVisibility(View.VISIBLE);
            option3Selected.setImageDrawable(getResources().getDrawable(R.drawable.check));
        }
        if (answer!=null && answer.contains("option4")){
            option4Selected.setVisibility(View.VISIBLE);
            option4Selected.setImageDrawable(getResources().getDrawable(R.drawable.check));
        }
    }

    /**
     * Builds the exam request, adds the question as Gson-produced JSON, writes the exam's
     * remaining minutes and seconds into the "test" object and adds requestType when given. It
     * then posts the request with an AuthToken header. Status 200 does nothing, and -101 hands the
     * server text to submitExamForRuleBreak. Any other status shows that text as a toast. A reply
     * with no status, a parse failure or a network error shows showExamError.
     */
    private void saveAnswerToServer(Question question, String type) {
        try {
            JSONObject jo = ExamDetails.getExamRequest(examId, profile.getId(),this, null,profile.getUniversalToken());
            ExamQuestionTabFragment.resetUnwantedFields(question);
            Gson gson = new Gson();
            JSONObject qJSon = new JSONObject(gson.toJson(question));

            jo.put("question", qJSon);
            JSONObject test = jo.getJSONObject("test");
            test.put("minLeft",exam.getMinLeft());
            test.put("secLeft",exam.getSecLeft());
            if (type!=null) {
                jo.put("requestType", type);
            }

            System.out.println("Calling save answer  with "+jo);

            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST, "https://api.qbank.example:8443/service/saveAnswer", jo,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            try{
                                System.out.println("Save answer response "+response);
                                EdoServiceResponse serviceResponse = Utils.convertJson(EdoServiceResponse.class, response.toString());
                                if (serviceResponse!= null && serviceResponse.getStatus()!=null &&
                                        serviceResponse.getStatus().getStatusCode()==200){

                                }else{
                                    if (serviceResponse!=null && serviceResponse.getStatus()!=null) {
                                        if (serviceResponse.getStatus().getStatusCode() == -101 ){
                                            activity.submitExamForRuleBreak(serviceResponse.getStatus().getResponseText(), activity);
                                        }else{
                                            Toast.makeText(getApplicationContext(), serviceResponse.getStatus().getResponseText(), Toast.LENGTH_LONG).show();
                                        }
                                    }else{
                                        showExamError();
                                    }
                                }
                            }catch (Exception e){
                                e.printStackTrace();
                                showExamError();
                            }
                        }
                    }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showExamError();
                }
            }){
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> params = new HashMap<String, String>();
                    params.put("AuthToken", profile.getUniversalToken());
                    return params;
                }
            };
            requestQueue.add(jsonRequest);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private void showExamError() {
        Toast.makeText(this, "There was an error saving the question response. Please check your internet ..",Toast.LENGTH_LONG).show();
    }


    /**
     * A null type counts as single, and so does every type except exactly "MULTIPLE". For example,
     * "MATCH" → true.
     */
    private boolean isSingle(Question quest){
        return quest.getType()==null?true:!quest.getType().equals("MULTIPLE");
    }

    /**
     * Sends a probe question carrying the chapter, the subject and any active filters. When a type
     * or level filter is set, the probe's correct flag is also set. The reply is rendered by
     * createMyReqSuccessListener.
     */
    private void getNextQuestion(String type) {
        if (profile==null){
            return;
        }
        Log.d("TAG", "getNextQuestion: token is " + profile.getUniversalToken());
        EdoServiceRequest request = new EdoServiceRequest();
        EdoStudent student = new EdoStudent();
        student.setId(profile.getId());
        student.setToken(profile.getUniversalToken());

        request.setStudent(student);
        EDOInstitute institute = new EDOInstitute();
        institute.setId(profile.getInstituteId());
        request.setInstitute(institute);
        Question question = new Question();
        Chapter chapter = new Chapter();
        chapter.setChapterId(this.chapter);
        question.setChapter(chapter);
        question.setSubjectId(subject.getId());
        if (selectedType!=null){
            question.setType(selectedType);
            question.setCorrect(true);
        }
        if (selectedLevel!=null){
            question.setLevel(selectedLevel);
            question.setCorrect(true);
        }
        if (selectedExam!=null){
            question.setExamType(selectedExam);
        }
        // "my" uses the profile's institute, and "legacy" sends no institute id. Any other value
        // is parsed as an id, for example "42" → 42.
        if (source!=null) {
            if (source.equals("my")) {
                question.setInstituteId(profile.getInstituteId());
            } else if (!source.equals("legacy")) {
                question.setInstituteId(Integer.parseInt(source));
            }
        }

        request.setQuestion(question);
        request.setRequestType(type);
        StringRequest stringRequest = ServiceUtil.getStringRequest("getNextQuestion", createMyReqSuccessListener(), ServiceUtil.createMyReqErrorListener(progress, this), request);
        RequestQueueProvider.getInstance(getApplicationContext()).getRequestQueue().add(stringRequest);
    }

    /**
     * Hides the spinner whether or not the reply succeeds. loadQuestion renders from its argument,
     * so assigning myQuestion after it does not affect rendering. On failure the question area is
     * hidden and the user is asked to change the filters.
     */
    private Response.Listener<String> createMyReqSuccessListener(){
        return new Response.Listener<String>(){
            public void onResponse(String response){
                progress.setVisibility(View.GONE);
                System.out.println("response of Question Solving ==> " + response);
                EdoServiceResponse serviceResponse = Utils.convertJson(EdoServiceResponse.class, response);
                if (ServiceUtil.isResponseOk(serviceResponse) && serviceResponse.getQuestion()!=null) {
                    loadQuestion(serviceResponse.getQuestion());
                    myQuestion = serviceResponse.getQuestion();
                    mainLayout.setVisibility(View.VISIBLE);
                } else {
                    Log.d("TAG", "onResponse: Something went wrong");
                    mainLayout.setVisibility(View.GONE);
                    Utils.createToast(QSolvedActivity.this, "Question not found for this criteria! Please change the filter and try again!");
                }
            }
        };
    }

    /**
     * Resets submitted and seeds currentAnswer from the question's saved answer, so earlier
     * selections show ticks again. Option 1 decides which answer widget is used (numeric input,
     * match grid, descriptive layout or the four option cards). Options 2 to 5, the flag, the
     * visited state and the type label are then set in turn.
     */
    public void loadQuestion(Question question){
        submitted = false;
        currentAnswer = question.getAnswer();
        if (TextUtils.isEmpty(question.getQuestion())) {
            // A question with no text and a dummyQuestion value of 1 shows a placeholder message
            // instead of hiding the text view.
            if (question.getDummyQuestion()!=null && question.getDummyQuestion() == 1){
                questionText.setVisibility(View.VISIBLE);
                questionText.setText("Question details not available for this question. Please download the PDF question paper to refer questions.");
            }else{
                questionText.setVisibility(View.GONE);
            }
        } else {
            System.out.println("Setting text for "+question.getId()+" ID "+question.getQn_id());
            Utils.setTex(questionText, question.getQuestion(), activity);
        }

        if (TextUtils.isEmpty(question.getQuestionImageUrl())) {
            questionImage.setVisibility(View.GONE);
        } else {
            setImage(question.getQuestionImageUrl(), questionImage, question, true);
        }

        // Cleared so match state from the previous question cannot carry over. Only the match
        // branch below sets it again.
        currentMatchOptions = null;

        // Set Option1; numeric, match and descriptive questions are set up below even without
        // option 1 text.
        if (TextUtils.isEmpty(question.getOption1()) && !isNumeric(question) && !isMatchType(question) && !isDescriptive(question)) {
            option1Layout.setVisibility(View.GONE);
        } else {
            if (TextUtils.isEmpty(question.getOption1())) {
                option1Text.setVisibility(View.GONE);
            } else {
                Utils.setTex(option1Text,question.getOption1(), activity);
            }
            if (TextUtils.isEmpty(question.getOption1ImageUrl())) {
                option1Image.setVisibility(View.GONE);
            } else {
                setImage(question.getOption1ImageUrl(), option1Image, question, false);
            }
            if (currentAnswer != null && currentAnswer.contains("option1")) {
                showSelected(option1Selected);
            }
            // The input is cleared for every type that reaches this block. Only the numeric branch
            // then refills it with the saved answer.
            numberInput.setText("");
            if (isNumeric(question)){
                numberInput.setVisibility(View.VISIBLE);
                numberInput.setText(currentAnswer);
                if (displayOnly){
                    numberInput.setEnabled(false);
                }
                option1Layout.setVisibility(View.VISIBLE);
                option1Label.setVisibility(View.GONE);
                option1Text.setVisibility(View.GONE);
                option2Layout.setVisibility(View.GONE);
                option3Layout.setVisibility(View.GONE);
                option4Layout.setVisibility(View.GONE);
                option5Layout.setVisibility(View.GONE);
                matchOptionsLayout.setVisibility(View.GONE);
                System.out.println("Option layouts visible");
            }else if (isMatchType(question)) {
                matchOptionsLayout.setVisibility(View.VISIBLE);
                if (question.getComplexOptions()!=null && question.getComplexOptions().size()>0
                        && question.getComplexOptions().get(0).getMatchOptions()!=null && question.getComplexOptions().get(0).getMatchOptions().size()>0) {
                    // The grid uses one more column than the first row's match options, for
                    // example 4 match options → 5 columns.
                    matchOptions.setLayoutManager(new GridLayoutManager(this, question.getComplexOptions().get(0).getMatchOptions().size() + 1));
                    matchOptions.setAdapter(new ComplexOptionsAdapter(question.getComplexOptions()));
                }else{
                    matchOptionsLayout.setVisibility(View.GONE);
                    Utils.createToast(this, "This question was not created properly. Please contact your admin.");
                }
                option1Layout.setVisibility(View.GONE);
                option2Layout.setVisibility(View.GONE);
                option3Layout.setVisibility(View.GONE);
                option4Layout.setVisibility(View.GONE);
                option5Layout.setVisibility(View.GONE);
                // A copy two levels deep of the complex options, taken even when the grid was
                // rejected above.
                currentMatchOptions = copyMatchOptions(question.getComplexOptions(),true);
            }else if (isDescriptive(question)) {
                changeForSubjective(question);
            } else {
                numberInput.setVisibility(View.GONE);
                matchOptionsLayout.setVisibility(View.GONE);
                option1Text.setVisibility(View.VISIBLE);
                option1Label.setVisibility(View.VISIBLE);
                option1Layout.setVisibility(View.VISIBLE);
                option2Layout.setVisibility(View.VISIBLE);
                option3Layout.setVisibility(View.VISIBLE);
                option4Layout.setVisibility(View.VISIBLE);
                System.out.println("Option layouts visible");
            }
        }

        // The blocks for options 2 to 4 hide a card when its text is empty, but never make one
        // visible. Visibility therefore stays as the option 1 block left it, which is hidden for
        // numeric, match and descriptive questions.
        if (TextUtils.isEmpty(question.getOption2())) {
            option2Layout.setVisibility(View.GONE);
        } else {
            Utils.setTex(option2Text, question.getOption2(), activity);

            if (TextUtils.isEmpty(question.getOption2ImageUrl())) {
                option2Image.setVisibility(View.GONE);
            } else {
                setImage(question.getOption2ImageUrl(), option2Image, question, false);
            }
            if (currentAnswer != null && currentAnswer.contains("option2")) {
                showSelected(option2Selected);
            }
        }

        //set Values-Option Three

        if (TextUtils.isEmpty(question.getOption3())) {
            option3Layout.setVisibility(View.GONE);
        } else {
            Utils.setTex(option3Text, question.getOption3(), activity);
            if (TextUtils.isEmpty(question.getOption3ImageUrl())) {
                option3Image.setVisibility(View.GONE);
            } else {
                setImage(question.getOption3ImageUrl(), option3Image, question, false);
            }
            if (currentAnswer != null && currentAnswer.contains("option3")) {
                showSelected(option3Selected);
            }
        }

        //set Values-Option Four

        if (TextUtils.isEmpty(question.getOption4())) {
            option4Layout.setVisibility(View.GONE);
        } else {
            Utils.setTex(option4Text, question.getOption4(), activity);
            if (TextUtils.isEmpty(question.getOption4ImageUrl())) {
                option4Image.setVisibility(View.GONE);
            } else {
                setImage(question.getOption4ImageUrl(), option4Image, question, false);
            }
            if (currentAnswer != null && currentAnswer.contains("option4")) {
                showSelected(option4Selected);
            }
        }

        // Set option5
        if (TextUtils.isEmpty(question.getOption5())) {
            option5Layout.setVisibility(View.GONE);

        } else {
            Utils.setTex(option5Text,question.getOption5(), activity);
            if (TextUtils.isEmpty(question.getOption5ImageUrl())) {
                option5Image.setVisibility(View.GONE);
            } else {
                setImage(question.getOption5ImageUrl(), option5Image, question, false);
            }
        }
        // A flagged value of 1 shows the flag icon. resetOptions hides it again before the next
        // load.
        if (question.getFlagged()!=null && question.getFlagged() == 1){
            flagged.setVisibility(View.VISIBLE);
        }
        // Marks the question visited and saves the exam state unless the screen is display-only.
        if (!displayOnly) {
            question.setVisited(true);
            Utils.saveExam(examId, this, exam);
        }

        // Set Question Type
        if (question.getType() == null || question.getType().equalsIgnoreCase("SINGLE")) {
            questionType.setText("Single correct");
        } else if (question.getType().equalsIgnoreCase("MULTIPLE")) {
            questionType.setText("Multiple correct");
        } else if (question.getType().equalsIgnoreCase("MATCH")) {
            questionType.setText("Match the columns");
        }else if (question.getType().equalsIgnoreCase("NUMBER")) {
            questionType.setText("Numeric answer");
        }else if (question.getType().contains("PASSAGE")) {
            questionType.setText("Passage");
        }else if (isDescriptive(question)) {
            questionType.setText("Descriptive Answer");
        }else {
            questionType.setText("Single correct");
        }
    }

    /**
     * Looks in the app-private directory "test_" plus the exam id for "Q" plus the question id
     * plus ".png", for example test_7/Q15.png for exam 7 and question 15. If that file exists its
     * file URI is returned; otherwise the given url is returned unchanged. Any exception returns
     * null. Context.getDir creates the directory when it is absent.
     */
    private String getURLFromMemory(Question question, String url){
        try {
            ContextWrapper cw = new ContextWrapper(this);
            File directory = cw.getDir("test_"+exam.getId(), Context.MODE_PRIVATE);
            if (directory.exists()){
                File file = new File(directory,"Q"+question.getId()+".png");
                if (file.exists()) {
                    url = Uri.fromFile(file).toString();
                    System.out.println("Loading from memory as "+url);
                }
            }
        }catch (Exception e){
            e.printStackTrace();
            return null;
        }
        return url;
    }

    /**
     * Copies the name, root and selected flags of each option into new objects. With recurse true
     * the nested match lists are copied one level down, and those copies get no children of their
     * own. A null or empty list gives null.
     */
    private List<ComplexOption> copyMatchOptions(List<ComplexOption> matchOptions, boolean recurse){
        if (matchOptions!=null && matchOptions.size()>0){
            List<ComplexOption> options = new ArrayList<>();
            for (ComplexOption option : matchOptions) {
                ComplexOption newOption = new ComplexOption();
                newOption.setOptionName(option.getOptionName());
                newOption.setRoot(option.isRoot());
                newOption.setSelected(option.isSelected());
                if (recurse){
                    newOption.setMatchOptions(copyMatchOptions(option.getMatchOptions(),false));
                }
                options.add(newOption);
            }
            return options;
        }
        return null;
    }

    private boolean isDescriptive(Question question){
        // The comparison is exact and case-sensitive, so only "DESCRIPTIVE" matches.
        return( question!=null && question.getType()!=null && question.getType().equals("DESCRIPTIVE"));
    }

    /**
     * Stores ttl on the test entry at currentQuestion, then zeroes it. If any step throws, for
     * example because exam is null or the index is out of range, the exception is printed and ttl
     * keeps its value.
     */
    private void setTtl(){
        try {
            exam.getTest().get(currentQuestion).setTtl(ttl);
            ttl = 0;
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    private boolean isNumeric(Question question){
        // The match is exact and case-sensitive, like isMatchType and isDescriptive.
        return (question.getType()!=null && question.getType().equals("NUMBER"));
    }

    /**
     * Hides every answer widget and the review button, then relabels the save button. It shows
     * REVIEW ANSWERS when the screen is display-only and UPLOAD ANSWERS otherwise.
     */
    private void changeForSubjective(Question question){
        if (isDescriptive(question)) {
            review.setVisibility(View.GONE);
            option1Layout.setVisibility(View.GONE);
            option2Layout.setVisibility(View.GONE);
            option3Layout.setVisibility(View.GONE);
            option4Layout.setVisibility(View.GONE);
            option5Layout.setVisibility(View.GONE);
            matchOptionsLayout.setVisibility(View.GONE);
            numberInput.setVisibility(View.GONE);
            System.out.println("Option layouts gone");
            if (displayOnly) {
                saveAndNext.setText("REVIEW ANSWERS");
                saveAndNext.setVisibility(View.VISIBLE);
            } else {
                saveAndNext.setText("UPLOAD ANSWERS");
            }
            ConstraintSet set = new ConstraintSet();
            set.constrainPercentWidth(R.id.saveNextQuestionButton, 0.5f);
        }
    }

    private boolean isMatchType(Question q){
        return (q.getType()!=null && q.getType().equals("MATCH"));
   }


    CoordinatorLayout layout;

    /**
     * Creates the Picasso instance on first use with logging turned on. A loading placeholder
     * shows until the image arrives. On success a TouchImageView has its zoom reset, and a view
     * hidden for an earlier question becomes visible again. On failure the user gets a toast.
     * Nothing happens for an empty url.
     */
    private void setImage(String url, ImageView imageView, Question question, boolean findInMemory){
        System.out.println("Loading image url "+url);
        if (!TextUtils.isEmpty(url)){
            System.out.println("Downloading image so stopping timer ..");
            if (picasso==null){
                picasso = Picasso.get();
                picasso.setLoggingEnabled(true);
            }
            RequestCreator creator = picasso.load(url);
            creator.placeholder(R.drawable.loading);
            creator.into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                    System.out.println("Image loaded .. resuming timer ..");
                    if (imageView instanceof TouchImageView){
                        ((TouchImageView) imageView).resetZoom();
                    }
                    if(imageView.getVisibility()==View.GONE) {
                        imageView.setVisibility(View.VISIBLE);
                    }
                }
                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                    System.out.println("Could not load image ..");
                    Toast.makeText(QSolvedActivity.this, "Could not load question image. Please check your network connection.", Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    /**
     * Resolves the institute id the same way getNextQuestion does. "my" and "legacy" keep the
     * profile's institute, while any other source replaces it with the parsed id, for example "42"
     * → 42.
     */
    private void getExamTypes() {
        if (profile==null){
            return;
        }
        EdoServiceRequest request = new EdoServiceRequest();
        EdoStudent student = new EdoStudent();
        student.setId(profile.getId());
        student.setToken(profile.getUniversalToken());
        request.setStudent(student);

        EDOInstitute institute = new EDOInstitute();
        institute.setId(profile.getInstituteId());
        if (source!=null && !source.equals("my") && !source.equals("legacy")) {
            institute.setId(Integer.parseInt(source));
        }
        request.setInstitute(institute);

        StringRequest stringRequest = ServiceUtil.getStringRequest("getExamTypes",
                createExamTypesSuccessListener(), ServiceUtil.createMyReqErrorListener(progress, this), request);
        RequestQueueProvider.getInstance(getApplicationContext()).getRequestQueue().add(stringRequest);
    }

    /**
     * On a successful, non-empty reply it builds examsArray with one extra slot, for example 3
     * exams → ["All Exams", name1, name2, name3]. Any other reply leaves examsArray as it was, and
     * the filter dialog hides the exam spinner if it is built while the array is still null or
     * empty.
     */
    private Response.Listener<String> createExamTypesSuccessListener(){
        return new Response.Listener<String>(){
            public void onResponse(String response){
                progress.setVisibility(View.GONE);
                System.out.println("response of exam types ==> " + response);
                EdoServiceResponse serviceResponse = Utils.convertJson(EdoServiceResponse.class, response);
                if (ServiceUtil.isResponseOk(serviceResponse) && serviceResponse.getExams()!=null && serviceResponse.getExams().size()>0) {
                    examsArray = new String[serviceResponse.getExams().size()+1];
                    examsArray[0] = "All Exams";
                    int i = 1;
                    for (Exam exam : serviceResponse.getExams()) {
                        examsArray[i] = exam.getName();
                        i++;
                    }
                }
            }
        };
    }

}
