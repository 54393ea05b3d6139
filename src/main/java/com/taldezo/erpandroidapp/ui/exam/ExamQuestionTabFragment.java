/*
 * Shows one exam question at a time from an exam kept in shared preferences, records the
 * candidate's choice or typed number, and saves answers both locally and to a web service. Every
 * move between questions (next, previous, jumpTo) goes through setCurrentQuestion, which times and
 * reports the question being left, checks the section rule in isAllowed, and then redraws through
 * showCurrentQuestion. The fields currentQuestion, currentAnswer and currentMatchOptions hold the
 * unsaved state of the question on screen, and isAnswerChanged compares them with the stored
 * Question before the candidate leaves it. A repeating ping and the image loader stop and restart
 * the host ExamActivity's exam clock, and a dialog that cannot be dismissed hides the question
 * while the ping fails.
 */
package com.taldezo.erpandroidapp.ui.exam;

import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProviders;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.github.chrisbanes.photoview.PhotoView;
import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.UploadedAnswersActivity;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.domain.service.ComplexOption;
import com.taldezo.erpandroidapp.domain.service.Exam;
import com.taldezo.erpandroidapp.domain.service.Question;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceResponse;
import com.taldezo.erpandroidapp.ui.adapter.ComplexOptionsAdapter;
import com.taldezo.erpandroidapp.ui.adapter.QuestionNumberAdapter;
import com.taldezo.erpandroidapp.ui.doubts.RaiseDoubtActivity;
import com.taldezo.erpandroidapp.util.RequestQueueProvider;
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
import java.util.TimerTask;

import org.json.JSONObject;

/**
 * Also acts as the click listener for the five option rows. Its host must be an ExamActivity,
 * because onCreateView casts getActivity() to that type.
 */
public class ExamQuestionTabFragment extends Fragment implements View.OnClickListener {
    /**
     * The ping interval in milliseconds, used as the period of pingTimer.
     */
    public static final int PING_PERIOD = 10000;
    /**
     * Holds the pending choice for the question on screen as comma-separated option keys, for
     * example "option1,option3" for a multiple-choice question or "option2" for a single one.
     * showCurrentQuestion copies it from the Question, and the SAVE handler writes it back.
     */
    private String currentAnswer;
    private static final String ARG_SECTION_NUMBER = "section_number";
    private static final String ARG_EXAM_ID = "exam_id";
    private static final String ARG_DISPLAY_ONLY = "display_only";
    /**
     * When true, the option rows get no listeners, and saveAnswerToServer and calculateTimeSpent
     * return at once. It comes from the arguments, and onCreateView forces it on when the loaded
     * exam is already submitted.
     */
    private boolean displayOnly;
    /**
     * Loaded from shared preferences under "Exam-" plus examId in onCreateView and saved back
     * through Utils.saveExam. A null exam is checked before each handler uses it.
     */
    private Exam exam;
    private RequestQueue requestQueue;
    private PageViewModel pageViewModel;

    private TextView timeSpent, correctAnswer, marks, questionType;
    private TextView questionNumber;
    private MathView questionText, option1Text, option2Text, option3Text, option4Text, option5Text, solution;
    private TextView numberInput;
    private PhotoView questionImage;
    private TextView option1Label;
    private ImageView option1Image, option2Image, option3Image, option4Image, option5Image, solutionImage, flagged;
    private ConstraintLayout option1Layout, option2Layout, option3Layout, option4Layout, option5Layout, matchOptionsLayout;
    private Button saveAndNext, review;
    private ImageButton next, previous;
    Context ctx;
    private UserInfo profile;
    /**
     * currentQuestion is a zero-based index into exam.getTest(). questionTime is the value of
     * getCurrentTimeLeft() when the current question was drawn or last timed, and
     * calculateTimeSpent measures from it.
     */
    private Integer examId, currentQuestion = 0, questionTime;
    private ConstraintLayout solutionLayout;

    private RecyclerView matchOptions;
    /**
     * A deep copy of the match question's options, taken when it is drawn. When the candidate
     * leaves without saving, this copy is put back on the Question, and isAnswerChanged compares
     * the Question's options against it.
     */
    private List<ComplexOption> currentMatchOptions;
    /**
     * Counts whole seconds while a question image downloads. It is passed to activity.startTimer
     * and stored on the question by setTtl.
     */
    private int ttl;
    private Timer ttlCounter;
    /**
     * Runs pingServer every PING_PERIOD in answering mode and is cancelled in onDestroyView.
     */
    private Timer pingTimer;
    /**
     * Filled lazily in setImage from the Picasso singleton installed in onCreateView.
     */
    private Picasso picasso;

    /**
     * The section index, the exam id and display-only mode go into the arguments bundle, so a
     * fragment the system recreates has them too.
     */
    public static ExamQuestionTabFragment newInstance(int index, Integer examId) {
        // The field is set directly for callers that read it before onCreate, and onCreate reads
        // it again from the bundle.
        ExamQuestionTabFragment fragment = new ExamQuestionTabFragment();
        fragment.setExamId(examId);
        Bundle bundle = new Bundle();
        bundle.putInt(ARG_SECTION_NUMBER, index);
        bundle.putInt(ARG_EXAM_ID, examId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Kept for shared-preference reads, toasts and intents. Several of these run before or
        // outside the fragment's view lifecycle.
        this.ctx = context;
    }

    public void setDisplayOnly(boolean displayOnly) {
        this.displayOnly = displayOnly;
        // Must be called after newInstance, which creates the arguments bundle, and before
        // onCreate, which reads the flag back from it. Writing to the bundle keeps the mode when
        // the system recreates the fragment.
        getArguments().putBoolean(ARG_DISPLAY_ONLY, displayOnly);
    }

    public void setExamId(Integer examId) {
        this.examId = examId;
    }

    public Exam getExam() {
        return exam;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The view model is scoped to this fragment, and only the section index is passed to it.
        pageViewModel = ViewModelProviders.of(this).get(PageViewModel.class);
        // Defaults to the first section when the fragment was built without arguments.
        int index = 1;
        if (getArguments() != null) {
            index = getArguments().getInt(ARG_SECTION_NUMBER);
            // Bundle.getInt returns 0 when the key is absent, so a bundle without an exam id
            // leaves examId at 0 rather than null.
            examId = getArguments().getInt(ARG_EXAM_ID);
            displayOnly = getArguments().getBoolean(ARG_DISPLAY_ONLY);
        }
        pageViewModel.setIndex(index);
    }

    private ConstraintLayout mainLayout;
    private ExamActivity activity;
    private ImageView raiseDoubt;
    private ViewGroup viewGroup;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // The view is not attached here (attachToRoot is false), because the fragment manager adds
        // it to the container itself.
        View view = inflater.inflate(R.layout.fragment_exam, container, false);
        // Kept as the anchor view for the Snackbar in showPingError.
        this.viewGroup = container;
        //Prevent screen shot
        getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        // mainLayout is the part that showPingError hides while the network is down and that
        // pingServer shows again.
        this.mainLayout = view.findViewById(R.id.mainLayout);
        questionImage = view.findViewById(R.id.questionImageView);
        questionText = view.findViewById(R.id.questionTextTextView);
        questionNumber = view.findViewById(R.id.questionNumberTextView);
        option1Image = view.findViewById(R.id.option1ImageView);
        option1Layout = view.findViewById(R.id.option1Layout);
        option1Label = view.findViewById(R.id.option1TextView);
        option1Text = view.findViewById(R.id.option1ValueTextView);
        numberInput = view.findViewById(R.id.numberInputTextView);
        option2Image = view.findViewById(R.id.option2ImageView);
        option2Layout = view.findViewById(R.id.option2Layout);
        option2Text = view.findViewById(R.id.option2ValueTextView);
        option3Image = view.findViewById(R.id.option3ImageView);
        option3Layout = view.findViewById(R.id.option3Layout);
        option3Text = view.findViewById(R.id.option3ValueTextView);
        option4Image = view.findViewById(R.id.option4ImageView);
        option4Layout = view.findViewById(R.id.option4Layout);
        option4Text = view.findViewById(R.id.option4ValueTextView);
        option5Image = view.findViewById(R.id.option5ImageView);
        option5Layout = view.findViewById(R.id.option5Layout);
        option5Text = view.findViewById(R.id.option5ValueTextView);
        questionType = view.findViewById(R.id.questionTypeTextView);

        next = view.findViewById(R.id.nextButton);
        previous = view.findViewById(R.id.previousButton);
        saveAndNext = view.findViewById(R.id.saveNextQuestionButton);
        review = view.findViewById(R.id.reviewQuestionButton);
        flagged = view.findViewById(R.id.flaggedImageView);

        solutionLayout = view.findViewById(R.id.solutionLayout);
        solution = view.findViewById(R.id.solutionTextView);
        correctAnswer = view.findViewById(R.id.correctAnswerTextView);
        timeSpent = view.findViewById(R.id.timeSpentTextView);
        solutionImage = view.findViewById(R.id.solutionImageView);
        marks = view.findViewById(R.id.marksTextView);

        matchOptionsLayout = view.findViewById(R.id.matchOptionsLayout);
        matchOptions = view.findViewById(R.id.matchOptionsRecyclerView);

        raiseDoubt = view.findViewById(R.id.btnRaiseDoubtExam);
        // The cast fails if the host is not an ExamActivity. The rest of the class relies on it
        // for the exam clock, the section label and the exam's remaining minutes.
        activity = (ExamActivity) getActivity();
        // One shared queue is built from the application context, so queued saves and pings do not
        // depend on this activity.
        this.requestQueue = RequestQueueProvider.getInstance(getActivity().getApplicationContext()).getRequestQueue();
        // In answering mode only, the option rows become clickable, the review button is wired and
        // network pinging starts.
        if (!displayOnly) {

            option1Layout.setOnClickListener(this);
            option2Layout.setOnClickListener(this);
            option3Layout.setOnClickListener(this);
            option4Layout.setOnClickListener(this);
            option5Layout.setOnClickListener(this);

            // Marks the current question for review. It saves the exam locally, sends the question
            // to the server and logs a "Review" activity, but does not move on. The pending
            // selection in currentAnswer is not copied into the question here.
            review.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (exam != null && exam.getTest() != null) {
                        if (exam.isSubmitted()) {
                            submitExamWarning();
                        } else {
                            // Adds the time spent so far before the question is stored, so both
                            // the local copy and the server copy carry it.
                            calculateTimeSpent();
                            //Save the question in shared preferences
                            Question q = exam.getTest().get(currentQuestion);
                            q.setFlagged(1);
                            Utils.saveExam(examId, getActivity(), exam);
                            // Shows the flag at once, because the view is not redrawn until the
                            // next question change.
                            flagged.setVisibility(View.VISIBLE);
                            saveAnswerToServer(q, null);
                            ExamActivity.saveTestActivity("Review", examId, profile.getId(), ctx, q, displayOnly, profile.getUniversalToken());
                        }
                    } else {
                        Utils.createToast(getActivity(), "Exam not found. Please go back and try again");
                    }
                }
            });


            // Pings the server immediately and then every PING_PERIOD ms (10 s) from the timer's
            // own thread, until the view is destroyed. Volley delivers the responses on the main
            // thread.
            pingTimer = new Timer();
            pingTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    Log.i("tag", "Calling ping server");
                    pingServer();
                }
            }, 0, PING_PERIOD);
        } else {
            // In display-only mode both buttons start hidden. changeForSubjective shows the save
            // button again, labelled for reviewing uploaded answers, on descriptive questions.
            saveAndNext.setVisibility(View.GONE);
            review.setVisibility(View.GONE);
        }

        // This listener is set in both modes, because in display-only mode a descriptive question
        // still uses the button to open the list of uploaded answers.
        saveAndNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (exam != null && exam.getTest() != null) {
                    // Assumes currentQuestion is a valid index. setCurrentQuestion and
                    // showCurrentQuestion keep it inside the list.
                    Question qn = exam.getTest().get(currentQuestion);
                    if (!displayOnly) {
                        if (exam.isSubmitted()) {
                            submitExamWarning();
                        } else {
                            calculateTimeSpent();
                            // A descriptive answer is made of uploaded files rather than an option
                            // or a number, so saving means going to the upload screen.
                            if (isDescriptive(qn)) {
                                //Show list of uploaded answers
                                startUploadActivity();
                            } else {
                                //Keep the old answer in case the new one fails the section limits
                                String backup = qn.getAnswer();
                                // A numeric answer is taken from the text field, and every other
                                // type from the pending option keys.
                                if (isNumeric(qn)) {
                                    qn.setAnswer(numberInput.getText().toString());
                                } else {
                                    qn.setAnswer(currentAnswer);
                                }
                                // The new answer is set before this check so that isQuestionSolved
                                // and the section count see it. An answer that does not count as
                                // solved, such as a cleared one, skips the section limit, so
                                // clearing an answer is never blocked.
                                if (!QuestionNumberAdapter.isQuestionSolved(qn) || passesAdditionalCriteria(qn)) {
                                    Utils.saveExam(examId, getActivity(), exam);
                                    saveAnswerToServer(qn, null);
                                    // Passes false because the answer was just sent. On the last
                                    // question the index is out of range, so setCurrentQuestion
                                    // does nothing and the view stays.
                                    setCurrentQuestion(currentQuestion + 1, false);
                                    ExamActivity.saveTestActivity("Save And Next", examId, profile.getId(), ctx, qn, displayOnly, profile.getUniversalToken());
                                } else {
                                    // The section limit refused the answer, so the question gets
                                    // its earlier answer back. currentAnswer still holds the
                                    // refused choice on screen.
                                    qn.setAnswer(backup);
                                    System.out.println("Set question answer back to " + backup);
                                }
                            }
                        }
                    } else {
                        if (isDescriptive(qn)) {
                            //Show list of uploaded answers
                            startUploadActivity();
                        }
                    }
                } else {
                    Utils.createToast(getActivity(), "Exam not found. Please go back and try again");
                }
            }
        });

        // Moves forward one question. If the pending answer differs from the stored one, it asks
        // first whether to drop it or save it.
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (exam != null && exam.getTest() != null) {
                    final Question qn = exam.getTest().get(currentQuestion);
                    // The question is still on screen, so its pending state in currentAnswer,
                    // numberInput or currentMatchOptions is compared with what is stored.
                    if (!displayOnly && qn != null && isAnswerChanged(qn)) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Confirm")
                                .setMessage("Are you sure you want to go ahead without saving the answer? Click on SAVE to save your answer and go to next question.")

                                // Specifying a listener allows you to take an action before dismissing the dialog.
                                // The dialog is automatically dismissed when a dialog button is clicked.
                                .setPositiveButton("GO TO NEXT QUESTION", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        // The adapter changed the question's own option list, so
                                        // the snapshot taken at draw time is put back to discard
                                        // those changes.
                                        if (isMatchType(qn)) {
                                            qn.setComplexOptions(currentMatchOptions);
                                        }
                                        calculateTimeSpent();
                                        // true makes setCurrentQuestion send a SAVE_TIME request
                                        // for the question being left.
                                        setCurrentQuestion(currentQuestion + 1, true);
                                    }
                                })

                                .setNegativeButton("SAVE THIS ANSWER", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Runs the full save path, which also advances by one
                                        // question.
                                        saveAndNext.callOnClick();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    } else {
                        // Nothing changed, so it moves on without asking and logs a "Next"
                        // activity.
                        calculateTimeSpent();
                        setCurrentQuestion(currentQuestion + 1, true);
                        ExamActivity.saveTestActivity("Next", examId, profile.getId(), ctx, qn, displayOnly, profile.getUniversalToken());
                    }
                } else {
                    Utils.createToast(getActivity(), "Exam not found. Please go back and try again");
                }
            }
        });

        // The same as the next button, but one question back. At index 0 the target is -1, which
        // setCurrentQuestion ignores.
        previous.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (exam != null && exam.getTest() != null) {
                    final Question qn = exam.getTest().get(currentQuestion);
                    // Asks only in answering mode when the pending answer differs from the stored
                    // one, as for the next button.
                    if (!displayOnly && qn != null && isAnswerChanged(qn)) {
                        new AlertDialog.Builder(getActivity())
                                .setTitle("Confirm")
                                .setMessage("Are you sure you want to go back without saving the answer? Click on SAVE to save your answer and go to next question.")

                                // Specifying a listener allows you to take an action before dismissing the dialog.
                                // The dialog is automatically dismissed when a dialog button is clicked.
                                .setPositiveButton("GO TO PREV QUESTION", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        if (isMatchType(qn)) {
                                            // Restores the match snapshot taken when the question
                                            // was drawn, dropping the unsaved selections.
                                            qn.setComplexOptions(currentMatchOptions);
                                        }
                                        calculateTimeSpent();
                                        // Times the question and then moves one back, sending
                                        // SAVE_TIME for the question being left.
                                        setCurrentQuestion(currentQuestion - 1, true);
                                    }
                                })

                                .setNegativeButton("SAVE THIS ANSWER", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Saving goes through the save button's handler, which
                                        // advances to the next question even from this backward
                                        // dialog.
                                        saveAndNext.callOnClick();
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    } else {
                        // No unsaved change, so it goes back directly and logs a "Previous"
                        // activity.
                        calculateTimeSpent();
                        setCurrentQuestion(currentQuestion - 1, true);
                        ExamActivity.saveTestActivity("Previous", examId, profile.getId(), ctx, qn, displayOnly, profile.getUniversalToken());
                    }
                } else {
                    Utils.createToast(getActivity(), "Exam not found. Please go back and try again");
                }
            }
        });

        // The profile supplies the user id and token used by the save, activity-log and ping
        // calls. The handlers dereference it, so it is expected to be present once the exam is
        // open.
        profile = Utils.getSharedPrefsJson(this.ctx, UserInfo.class, "userProfile");
        this.exam = Utils.getSharedPrefsJson(this.ctx, Exam.class, "Exam-" + examId);
        // Resets to the first question, then moves to the first question of the exam's current
        // section when one is set.
        this.currentQuestion = 0;

        // Picks the first index whose section matches the current one, ignoring case. With
        // sections A, A, B, B and current section "b", the pointer becomes 2.
        if (exam != null && exam.getCurrentSection() != null && exam.getCurrentSection().getSection() != null && exam.getTest() != null && exam.getTest().size() > 0) {
            int i = 0;
            for (Question q : exam.getTest()) {
                if (q.getSection() != null && q.getSection().equalsIgnoreCase(exam.getCurrentSection().getSection())) {
                    this.currentQuestion = i;
                    Log.d("SECTION_FEATURE", "Setting current section pointer to - " + i);
                    break;
                }
                i++;
            }
        }

        // When section settings are on, this runs the same search again with a case-sensitive
        // match, in case the case-insensitive search above left it on another section.
        setupCurrentQuestionForSectionSettings();

        try {
            // Picasso throws once a singleton already exists, for example when this fragment is
            // created again, and the empty catch lets that pass.
            Picasso.setSingletonInstance(new Picasso.Builder(getActivity()).build());
        } catch (Exception e) {
        }
        // Sends the current question as JSON to the doubt screen. A missing exam or an invalid
        // index is caught and only printed.
        raiseDoubt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try {
                    Question question = exam.getTest().get(currentQuestion);

                    Intent raiseDoubtIntent = new Intent(getActivity(), RaiseDoubtActivity.class);
                    raiseDoubtIntent.putExtra("question", Utils.convertToJson(question));
                    startActivity(raiseDoubtIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // This runs after the listeners and the ping timer are set up, so on a submitted exam taps
        // still arrive. The displayOnly checks in the save and timing methods, and the early
        // return in showCurrentQuestion, then stop them.
        if (this.exam == null) {
            Utils.createToast(getActivity(), "Exam not found. Please go back and try again");
        } else if (this.exam.isSubmitted()) {
            displayOnly = true;
        }
        return view;
    }

    /**
     * Applies only when section settings equal 1 and a current section is named. If the question
     * at currentQuestion belongs to another section, the pointer jumps to the first question of
     * the current one. It assumes the test list exists and currentQuestion is inside it.
     */
    private void setupCurrentQuestionForSectionSettings() {
        if (exam != null && exam.getSectionSettings() != null && exam.getSectionSettings() == 1) {
            if (exam.getCurrentSection() == null || exam.getCurrentSection().getSection() == null) {
                return;
            }

            Question currentQn = this.exam.getTest().get(this.currentQuestion);

            if (currentQn != null && currentQn.getSection() != null) {
                // This match is case-sensitive, unlike the search in onCreateView and the check in
                // isAllowed.
                if (!currentQn.getSection().equals(exam.getCurrentSection().getSection())) {
                    int i = 0;
                    for (Question q : exam.getTest()) {
                        if (q.getSection() != null && q.getSection().equals(exam.getCurrentSection().getSection())) {
                            this.currentQuestion = i;
                            return;
                        }
                        i++;
                    }
                }
            }
        }
    }

    /**
     * For match questions, it compares the selected flag of every row and column pair that has the
     * same names in the snapshot and in the question, and returns true at the first difference.
     * For other types it compares text. For example, a stored answer of "option2" with
     * currentAnswer "option2" gives false, and an empty stored answer with "5" typed gives true.
     */
    private boolean isAnswerChanged(Question q) {
        if (isMatchType(q)) {
            if (currentMatchOptions != null && currentMatchOptions.size() > 0) {
                for (ComplexOption option : currentMatchOptions) {
                    if (q.getComplexOptions() != null && q.getComplexOptions().size() > 0) {
                        for (ComplexOption ansOption : q.getComplexOptions()) {
                            if (isSameOption(option, ansOption)) {
                                //Options are same.. so lets look at the matches
                                if (option.getMatchOptions() != null && option.getMatchOptions().size() > 0 &&
                                        ansOption.getMatchOptions() != null && ansOption.getMatchOptions().size() > 0) {

                                    for (ComplexOption matchedOption : option.getMatchOptions()) {
                                        for (ComplexOption ansMatchedOption : ansOption.getMatchOptions()) {
                                            if (isSameOption(matchedOption, ansMatchedOption)) {
                                                System.out.println("Matching options " + matchedOption.getOptionName() + " = " + matchedOption.isSelected() + " with " + ansMatchedOption.getOptionName() + " = " + ansMatchedOption.isSelected());
                                                if (matchedOption.isSelected() != ansMatchedOption.isSelected()) return true;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                // No pair that shares names differs, so it is unchanged. Options with no
                // counterpart of the same name are not compared at all.
                return false;
            } else if (q.getComplexOptions() != null && q.getComplexOptions().size() > 0) {
                // The snapshot is empty while the question has options, which counts as a change.
                return true;
            } else {
                return false;
            }
        } else {

            // With no stored answer, anything pending in either the option keys or the number
            // field counts as a change.
            if (TextUtils.isEmpty(q.getAnswer())) {
                return !TextUtils.isEmpty(currentAnswer) || !TextUtils.isEmpty(numberInput.getText());
            } else {
                if (isNumeric(q)) {
                    // TextUtils.equals compares character content, so the CharSequence from the
                    // text field can be compared with the stored String.
                    if (TextUtils.equals(numberInput.getText(), q.getAnswer())) return false;
                } else {
                    System.out.print("Comparing " + currentAnswer + " with " + q.getAnswer());
                    if (TextUtils.equals(currentAnswer, q.getAnswer())) return false;
                }
            }
            return true;
        }
    }

    /**
     * Two options match only by name, and a null name never matches anything, even another null.
     */
    private boolean isSameOption(ComplexOption option, ComplexOption ansOption) {
        return option.getOptionName() != null && ansOption.getOptionName() != null && TextUtils.equals(option.getOptionName(), ansOption.getOptionName());
    }

    /**
     * Descriptive questions have no options, number field or review button. The candidate answers
     * by uploading files, so the save button is relabelled for that.
     */
    private void changeForSubjective(Question q) {
        if (isDescriptive(q)) {
            //Hide the review button and options
            this.review.setVisibility(View.GONE);
            this.option1Layout.setVisibility(View.GONE);
            this.option2Layout.setVisibility(View.GONE);
            this.option3Layout.setVisibility(View.GONE);
            this.option4Layout.setVisibility(View.GONE);
            this.option5Layout.setVisibility(View.GONE);
            this.matchOptionsLayout.setVisibility(View.GONE);
            this.numberInput.setVisibility(View.GONE);
            System.out.println("Option layouts gone");
            // Display-only mode hid the save button in onCreateView, so it is shown again here as
            // the way into the uploaded answers.
            if (displayOnly) {
                this.saveAndNext.setText("REVIEW ANSWERS");
                this.saveAndNext.setVisibility(View.VISIBLE);
            } else {
                this.saveAndNext.setText("UPLOAD ANSWERS");
            }
            ConstraintSet set = new ConstraintSet();
            set.constrainPercentWidth(R.id.saveNextQuestionButton, 0.5f);
        }
    }

    /**
     * In display-only mode the upload screen is told to open as "result" when the exam's
     * showResult is "Y", and as "review" otherwise. In answering mode no display type is sent.
     */
    private void startUploadActivity() {
        Intent intent = new Intent(this.ctx, UploadedAnswersActivity.class);
        if (this.displayOnly) {
            if (exam.getShowResult() != null && exam.getShowResult().equals("Y")) {
                intent.putExtra("displayType", "result");
            } else {
                intent.putExtra("displayType", "review");
            }
        }
        intent.putExtra("examId", examId);
        // The question id is sent only when the index is valid, so the upload screen may receive
        // the exam id alone.
        if (currentQuestion >= 0 && currentQuestion < exam.getTest().size()) {
            intent.putExtra("questionId", exam.getTest().get(currentQuestion).getQn_id());
        }
        // Started through the activity, so ExamActivity, not this fragment, receives the result
        // under ANS_UPLOADED.
        getActivity().startActivityForResult(intent, ExamActivity.ANS_UPLOADED);
    }

    private boolean isDescriptive(Question q) {
        // The match is exact and case-sensitive, while the type label in showCurrentQuestion
        // compares the other types ignoring case.
        return q != null && q.getType() != null && q.getType().equals("DESCRIPTIVE");
    }

    private void submitExamWarning() {
        Toast.makeText(this.ctx, "Time is up. Please submit the exam.", Toast.LENGTH_LONG).show();
    }

    /**
     * Adds the time elapsed since questionTime to the question's total. If questionTime is 1800,
     * the time left is now 1740 and the stored total is 20, the total becomes 80 and questionTime
     * becomes 1740. Nothing is added until showCurrentQuestion has set questionTime.
     */
    public void calculateTimeSpent() {
        if (displayOnly) return;
        try {
            // The remaining time comes from the host's exam clock, so the elapsed value is in
            // whatever unit that clock reports.
            Integer timeLeft = ((ExamActivity) getActivity()).getCurrentTimeLeft();
            if (timeLeft != null && questionTime != null) {
                Question q = exam.getTest().get(currentQuestion);
                q.setTimeSpent((q.getTimeSpent() == null ? 0 : q.getTimeSpent()) + (questionTime - timeLeft));
                // The next interval starts now, so it is not counted twice.
                questionTime = timeLeft;
                System.out.println("calculated time taken as " + q.getTimeSpent() + " for " + q.getQuestionNumber());
                // Each measurement is saved locally at once, so elapsed time survives even if the
                // server call that follows fails.
                Utils.saveExam(examId, getActivity(), exam);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public ImageView getQuestionImage() {
        return this.questionImage;
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume follows onCreateView, so this is where the first question is drawn. It runs
        // again after returning from another screen, such as the upload screen, and file lists
        // refreshed there show up on the redraw.
        checkAnswersForSubjective();
        showCurrentQuestion();
        // While the network alert is still up, this keeps the exam clock stopped after the redraw.
        if (pingAlert != null && pingAlert.isShowing()) {
            //Stop the timer
            if (activity != null) {
                activity.stopTimer();
            }
        }
    }

    /**
     * Not null exactly while the network alert is showing. pingServer clears it on success, and
     * the clock-restart code in showCurrentQuestion and setImage checks it first.
     */
    private AlertDialog pingAlert;

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (pingTimer != null) {
            // Stops further pings. A request already in the queue can still deliver its response.
            pingTimer.cancel();
        }
    }

    /**
     * Reads the stored copy for question ids and uploaded files, but passes this fragment's exam
     * to updateFilesUploaded.
     */
    private void checkAnswersForSubjective() {
        // Reads a fresh copy from preferences, which UploadedAnswersActivity may have updated, and
        // copies each question's uploaded files into the in-memory exam.
        Exam e = Utils.getSharedPrefsJson(this.ctx, Exam.class, "Exam-" + examId);
        if (e != null && e.getTest() != null && e.getTest().size() > 0) {
            for (Question q : e.getTest()) {
                UploadedAnswersActivity.updateFilesUploaded(exam, q.getQn_id(), q.getFilesUploaded());
            }
        }
    }

    /**
     * Returns false only when section settings equal 1, both sections are named and they differ
     * ignoring case. Any exception, for example from a null exam, falls through to true.
     */
    public boolean isAllowed(Question q) {
        try {
            if (q != null && q.getSection() != null && exam.getSectionSettings() != null && exam.getSectionSettings() == 1) {
                if (exam.getCurrentSection() != null && exam.getCurrentSection().getSection() != null) {
                    if (!exam.getCurrentSection().getSection().equalsIgnoreCase(q.getSection())) {
                        return false;
                    }
                }
            }
        } catch (Exception e) {
        }
        return true;
    }

    /**
     * Moves to any zero-based index, asking first if the pending answer changed. An index outside
     * the list is passed straight to setCurrentQuestion, which ignores it.
     */
    public void jumpTo(final int index, boolean saveQuestion) {
        if (exam != null && exam.getTest() != null && exam.getTest().size() > 0 && index < exam.getTest().size() && index >= 0) {
            final Question qn = this.exam.getTest().get(this.currentQuestion);
            if (!displayOnly && qn != null && isAnswerChanged(qn)) {
                new AlertDialog.Builder(getActivity())
                        .setTitle("Confirm")
                        .setMessage("Are you sure you want to go ahead without saving the answer? Click on SAVE to save your updated answer and go to next question.")
                        .setPositiveButton("JUMP TO QUESTION", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if (isMatchType(qn)) {
                                    qn.setComplexOptions(currentMatchOptions);
                                }
                                calculateTimeSpent();
                                // saveQuestion is passed on to setCurrentQuestion, where it
                                // decides whether SAVE_TIME is sent for the question being left.
                                setCurrentQuestion(index, saveQuestion);
                            }
                        })

                        .setNegativeButton("SAVE THIS ANSWER", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                saveAndNext.callOnClick();
                            }
                        })
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            } else {
                setCurrentQuestion(index, saveQuestion);
            }
        } else {
            setCurrentQuestion(index, saveQuestion);
        }
    }

    /**
     * The parameter hides the field, so this.currentQuestion below still means the question being
     * left and currentQuestion means the target.
     */
    public void setCurrentQuestion(int currentQuestion, boolean updateBackend) {
        if (exam != null && exam.getTest() != null && exam.getTest().size() > 0 && currentQuestion < exam.getTest().size() && currentQuestion >= 0) {
            if (updateBackend) {
                //Save the time spent on the question being left
                if (!displayOnly) {
                    try {
                        Question qn = exam.getTest().get(this.currentQuestion);
                        // Measures only when no time has been recorded yet. The usual callers
                        // already ran calculateTimeSpent just before.
                        if (qn.getTimeSpent() == null) {
                            calculateTimeSpent();
                        }
                        System.out.println("Saving time spent for " + qn.getQuestionNumber());
                        Log.d("Time Spent", "Saving time spent for " + qn.getQuestionNumber());
                        // The SAVE_TIME request type marks this as a time-only update. The
                        // question is sent with whatever answer it already stores.
                        saveAnswerToServer(qn, "SAVE_TIME");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
            Question q = exam.getTest().get(currentQuestion);
            // The target is checked after SAVE_TIME was already sent. A refused jump keeps the
            // current question and does not redraw.
            if (!isAllowed(q)) {
                Utils.createToast(this.activity, "Cannot jump to any question from another section in this exam");
                if (exam.getCurrentSection() != null) {
                    Log.d("SECTION_FEATURE", "Question jump not allowed .... " + q.getSection() + "  " + q.getQuestionNumber() + " " + exam.getCurrentSection().getSection());
                }
                return;
            }
            this.currentQuestion = currentQuestion;
            showCurrentQuestion();
        }
    }

    /**
     * Times the question on screen and sends it with no request type. Any failure is printed and
     * swallowed.
     */
    public void saveTimeSpentLastQuestion() {
        try {
            Question q = exam.getTest().get(this.currentQuestion);
            calculateTimeSpent();
            System.out.println("Saving time spent before submit for " + q.getQuestionNumber());
            Log.d("Time Spent", "Saving time spent before submit for " + q.getQuestionNumber());
            saveAnswerToServer(q, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public Integer getCurrentQuestion() {
        return currentQuestion;
    }

    /**
     * Draws the question at currentQuestion: text, number, image, options with the stored
     * selection highlighted, the type label and, in display-only mode with results allowed, the
     * solution. It also marks the question visited and may restart the exam clock.
     */
    private void showCurrentQuestion() {
        if (exam == null) {
            Utils.createToast(getActivity(), "Invalid exam. Please go back and try again");
            return;
        } else if (exam.isSubmitted()) {
            // A submitted exam is not redrawn. The last drawn question stays on screen and only
            // the warning shows.
            submitExamWarning();
            return;
        }
        // Starts a new timing interval for the question about to be shown.
        this.questionTime = ((ExamActivity) getActivity()).getCurrentTimeLeft();
        // Repairs an index left outside the list before it is used.
        if (currentQuestion < 0 || currentQuestion >= exam.getTest().size()) {
            //For whatever reason if this is not set just assign first question
            currentQuestion = 0;
        }
        if (!displayOnly) {
            this.saveAndNext.setText("SAVE");
            this.review.setVisibility(View.VISIBLE);
            ConstraintSet set = new ConstraintSet();
            set.constrainPercentWidth(R.id.saveNextQuestionButton, 0.3f);
        } else {
            this.saveAndNext.setVisibility(View.GONE);
        }

        ConstraintSet set = new ConstraintSet();
        set.constrainPercentWidth(R.id.saveNextQuestionButton, 0.5f);

        final Question q = exam.getTest().get(currentQuestion);

        // The same section check as in setCurrentQuestion. This one also covers the first draw
        // after a section change.
        if (!isAllowed(q)) {
            Utils.createToast(this.activity, "Cannot jump to any question from another section in this exam");
            if (exam.getCurrentSection() != null) {
                Log.d("SECTION_FEATURE", "Question jump not allowed ... Show question .... " + q.getSection() + "  " + q.getQuestionNumber() + " " + exam.getCurrentSection().getSection());
            }
            return;
        }

        if (exam != null && exam.getCurrentSection() != null && exam.getCurrentSection().getSection() != null) {
            // Keeps the host's section display in step with the question shown.
            this.activity.setCurrentSection(q.getSection());
        }

        // The pending answer starts as the stored one, so isAnswerChanged is false until the
        // candidate changes something.
        currentAnswer = q.getAnswer();
        // Clears every option highlight and hides the flag icon. The flag is shown again further
        // down when the question is flagged.
        resetOptions();
        if (TextUtils.isEmpty(q.getQuestion())) {
            // A question marked as a dummy has no text and shows a fixed note instead. Any other
            // question without text hides the text view.
            if (q.getDummyQuestion() != null && q.getDummyQuestion() == 1) {
                this.questionText.setVisibility(View.VISIBLE);
                this.questionText.setText("Question details not available for this question. Please download the PDF question paper to refer questions.");
            } else {
                this.questionText.setVisibility(View.GONE);
            }
        } else {
            System.out.println("Setting tex for " + q.getId() + " ID " + q.getQn_id());
            Utils.setTex(this.questionText, q.getQuestion(), this.activity);
        }

        if (q.getQuestionNumber() != null) {
            questionNumber.setText(Utils.toString(q.getQuestionNumber(), null));
        } else {
            // Without a stored question number, the one-based position is shown, so index 4 shows
            // "5".
            questionNumber.setText(Utils.toString(currentQuestion + 1, null));
        }
        //  Setting question image
        if (TextUtils.isEmpty(q.getQuestionImageUrl())) {
            this.questionImage.setVisibility(View.GONE);
        } else {
            // Only the question image may be read from a file downloaded ahead of time, because
            // findInMemory is true here alone.
            setImage(q.getQuestionImageUrl(), this.questionImage, q, true);
        }

        // Cleared so that a match snapshot from the previous question is not compared against this
        // one.
        currentMatchOptions = null;

        // The numeric, match and descriptive layouts are set up inside this branch, which those
        // types take even when option1 has no text.
        if (TextUtils.isEmpty(q.getOption1()) && !isNumeric(q) && !isMatchType(q) && !isDescriptive(q)) {
            this.option1Layout.setVisibility(View.GONE);
        } else {
            //  Setting option 1 text
            if (TextUtils.isEmpty(q.getOption1())) {
                this.option1Text.setVisibility(View.GONE);
            } else {
                Utils.setTex(this.option1Text, q.getOption1(), this.activity);
            }
            //  Setting image
            if (TextUtils.isEmpty(q.getOption1ImageUrl())) {
                this.option1Image.setVisibility(View.GONE);
            } else {
                setImage(q.getOption1ImageUrl(), this.option1Image, q, false);
            }
            //  Show selected
            if (currentAnswer != null && currentAnswer.contains("option1")) {
                showSelected(this.option1Layout);
            }

            // Cleared first so that a number typed on the previous question does not remain when
            // the new one has no answer.
            numberInput.setText("");
            if (isNumeric(q)) {
                numberInput.setVisibility(View.VISIBLE);
                numberInput.setText(currentAnswer);
                if (displayOnly) {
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
            } else if (isMatchType(q)) {
                matchOptionsLayout.setVisibility(View.VISIBLE);
                if (q.getComplexOptions() != null && q.getComplexOptions().size() > 0 && q.getComplexOptions().get(0).getMatchOptions() != null && q.getComplexOptions().get(0).getMatchOptions().size() > 0) {
                    // The grid gets one more span than the first row's match options, so four
                    // column options give five spans.
                    matchOptions.setLayoutManager(new GridLayoutManager(ctx, q.getComplexOptions().get(0).getMatchOptions().size() + 1));
                    matchOptions.setAdapter(new ComplexOptionsAdapter(q.getComplexOptions()));
                } else {
                    matchOptionsLayout.setVisibility(View.GONE);
                    Utils.createToast(ctx, "This question was not created properly. Please contact your admin.");
                }
                option1Layout.setVisibility(View.GONE);
                option2Layout.setVisibility(View.GONE);
                option3Layout.setVisibility(View.GONE);
                option4Layout.setVisibility(View.GONE);
                option5Layout.setVisibility(View.GONE);
                // The snapshot is taken after the adapter receives the question's list, so the
                // copy holds the selections as drawn.
                currentMatchOptions = copyMatchOptions(q.getComplexOptions(), true);
            } else if (isDescriptive(q)) {
                changeForSubjective(q);
            } else {
                // Single and multiple choice questions: the options are shown here, and each one
                // without text is hidden again below.
                numberInput.setVisibility(View.GONE);
                matchOptionsLayout.setVisibility(View.GONE);
                option1Text.setVisibility(View.VISIBLE);
                option1Label.setVisibility(View.VISIBLE);
                option1Layout.setVisibility(View.VISIBLE);
                option2Layout.setVisibility(View.VISIBLE);
                option3Layout.setVisibility(View.VISIBLE);
                option4Layout.setVisibility(View.VISIBLE);
                option5Layout.setVisibility(View.VISIBLE);
                System.out.println("Option layouts visible");
            }
        }
        // Options 2 to 5 only set text, image and highlight when present. Their visibility when
        // present comes from the branch above.
        if (TextUtils.isEmpty(q.getOption2())) {
            this.option2Layout.setVisibility(View.GONE);
        } else {
            //  Setting option 2 text
            Utils.setTex(this.option2Text, q.getOption2(), this.activity);
            //  Setting image
            if (TextUtils.isEmpty(q.getOption2ImageUrl())) {
                this.option2Image.setVisibility(View.GONE);
            } else {
                setImage(q.getOption2ImageUrl(), this.option2Image, q, false);
            }
            //  Show selected
            if (currentAnswer != null && currentAnswer.contains("option2")) {
                showSelected(this.option2Layout);
            }
        }

        if (TextUtils.isEmpty(q.getOption3())) {
            this.option3Layout.setVisibility(View.GONE);
        } else {
            //  Setting option 3 text
            Utils.setTex(this.option3Text, q.getOption3(), this.activity);

            //  Setting image
            if (TextUtils.isEmpty(q.getOption3ImageUrl())) {
                this.option3Image.setVisibility(View.GONE);
            } else {
                setImage(q.getOption3ImageUrl(), this.option3Image, q, false);
            }
            //  Show selected
            if (currentAnswer != null && currentAnswer.contains("option3")) {
                showSelected(this.option3Layout);
            }
        }
        if (TextUtils.isEmpty(q.getOption4())) {
            this.option4Layout.setVisibility(View.GONE);
        } else {
            //  Setting option 4 text
            Utils.setTex(this.option4Text, q.getOption4(), this.activity);
            //  Setting image
            if (TextUtils.isEmpty(q.getOption4ImageUrl())) {
                this.option4Image.setVisibility(View.GONE);
            } else {
                setImage(q.getOption4ImageUrl(), this.option4Image, q, false);
            }
            //  Show selected
            if (currentAnswer != null && currentAnswer.contains("option4")) {
                showSelected(option4Layout);
            }
        }
        if (TextUtils.isEmpty(q.getOption5())) {
            this.option5Layout.setVisibility(View.GONE);
        } else {
            //  Setting option 5 text
            Utils.setTex(this.option5Text, q.getOption5(), this.activity);
            //  Setting image
            if (TextUtils.isEmpty(q.getOption5ImageUrl())) {
                this.option5Image.setVisibility(View.GONE);
            } else {
                setImage(q.getOption5ImageUrl(), this.option5Image, q, false);
            }
            //  Show selected
            if (currentAnswer != null && currentAnswer.contains("option5")) {
                showSelected(option5Layout);
            }
        }

        //  Flagged
        if (q.getFlagged() != null && q.getFlagged() == 1) {
            // Shows the flag icon again, which resetOptions hid.
            this.flagged.setVisibility(View.VISIBLE);
        }

        if (!displayOnly) {
            // Visiting is recorded and saved locally at once in answering mode only.
            q.setVisited(true);
            Utils.saveExam(examId, getActivity(), exam);
        }

        // The solution appears only in display-only mode, when the question has a correct answer
        // and the summary fragment's showResult allows results for this exam.
        if (displayOnly && q.getCorrectAnswer() != null && ExamQuestionSummaryTabFragment.showResult(exam)) {
            //  Show solution, correct answer, time spent
            solutionLayout.setVisibility(View.VISIBLE);
            correctAnswer.setText("Correct answer: " + q.getCorrectAnswer());
            timeSpent.setText("Time spent: " + Utils.toString(q.getTimeSpent(), "number") + " s");
            marks.setText("Marks:" + Utils.toString(q.getMarks(), "number"));
            if (q.getSolution() != null) {
                Utils.setTex(this.solution, q.getSolution(), this.activity);
            } else {
                this.solution.setVisibility(View.GONE);
            }

            if (!TextUtils.isEmpty(q.getSolutionImageUrl())) {
                System.out.println("Solution==>" + q.getSolutionImageUrl());
                setImage(q.getSolutionImageUrl(), this.solutionImage, q, false);
            } else {
                solutionImage.setVisibility(View.GONE);
            }
            // The background colour follows the marks. A positive mark counts as correct, zero or
            // negative as wrong, and an unanswered question or one without marks gets the default
            // colour.
            if (q.getMarks() != null && !TextUtils.isEmpty(q.getAnswer())) {
                if (q.getMarks().compareTo(BigDecimal.ZERO) > 0) {
                    solutionLayout.setBackgroundColor(getResources().getColor(R.color.solution_correct));
                } else {
                    solutionLayout.setBackgroundColor(getResources().getColor(R.color.solution_wrong));
                }
            } else {
                solutionLayout.setBackgroundColor(getResources().getColor(R.color.design_default_color_background));
            }
        } else {
            this.solutionLayout.setVisibility(View.GONE);
        }

        // The label is case-insensitive. A null type or "SINGLE" reads as single correct, as does
        // any unknown type. Any type that contains "PASSAGE" reads as a passage.
        if (q.getType() == null || q.getType().equalsIgnoreCase("SINGLE")) {
            questionType.setText("Single correct");
        } else {
            if (q.getType().equalsIgnoreCase("MULTIPLE")) {
                questionType.setText("Multiple correct");
            } else if (q.getType().equalsIgnoreCase("MATCH")) {
                questionType.setText("Match the columns");
            } else if (q.getType().equalsIgnoreCase("NUMBER")) {
                questionType.setText("Numeric answer");
            } else if (q.getType().contains("PASSAGE")) {
                questionType.setText("Passage");
            } else if (isDescriptive(q)) {
                questionType.setText("Descriptive Answer");
            } else {
                questionType.setText("Single correct");
            }
        }
        hideKeyboard();
        // The clock is restarted here only when no question image is loading, because setImage's
        // callback restarts it in that case. It is not restarted while the network alert is up.
        if (TextUtils.isEmpty(q.getQuestionImageUrl()) && activity.isTimerCancelled() && pingAlert == null) {
            //Start timer
            activity.startTimer(null);
        }
    }

    /**
     * Copies name, root flag and selected flag two levels deep. The copied second level has no
     * match options of its own, and a null or empty list gives null.
     */
    private List<ComplexOption> copyMatchOptions(List<ComplexOption> matchOptions, boolean levelTwo) {
        if (matchOptions != null && matchOptions.size() > 0) {
            List<ComplexOption> newOptions = new ArrayList<>();
            for (ComplexOption option : matchOptions) {
                ComplexOption complexOption = new ComplexOption();
                complexOption.setOptionName(option.getOptionName());
                complexOption.setRoot(option.isRoot());
                complexOption.setSelected(option.isSelected());
                if (levelTwo) { //For level 2 settings copy match options below
                    // The recursive call passes false, so the copy stops after the second level.
                    complexOption.setMatchOptions(copyMatchOptions(option.getMatchOptions(), false));
                }
                newOptions.add(complexOption);
            }
            return newOptions;
        }
        return null;
    }


    private boolean isNumeric(Question q) {
        // An exact, case-sensitive match on "NUMBER".
        return q.getType() != null && q.getType().equals("NUMBER");
    }

    private boolean isMatchType(Question q) {
        // An exact, case-sensitive match on "MATCH".
        return q.getType() != null && q.getType().equals("MATCH");
    }

    /**
     * Stops the exam clock while an image downloads. In answering mode it counts the seconds in
     * ttl and then restarts the clock with that count. Each call cancels the previous counter and
     * resets ttl, so only the latest image is timed.
     */
    private void setImage(final String url, final ImageView imageView, final Question q, boolean findInMemory) {
        System.out.println("Loading image url " + url);
        if (!TextUtils.isEmpty(url)) {
            System.out.println("Downloading image so stopping timer ..");
            this.activity.stopTimer();
            if (this.ttlCounter != null) {
                this.ttlCounter.cancel();
            }
            this.ttlCounter = null;
            // Resetting ttl here means a failed or superseded load does not carry its seconds into
            // the next image.
            ttl = 0;
            if (currentQuestion != null && !displayOnly) {
                ttlCounter = new Timer();
                // The first tick comes after one second and then one each second. The increment
                // runs on the timer's own thread.
                ttlCounter.scheduleAtFixedRate(new TimerTask() {
                    @Override
                    public void run() {
                        ttl++;
                    }
                }, 1000, 1000);
            }
            if (picasso == null) {
                // Returns the singleton installed in onCreateView, or Picasso's default one if
                // that install did not happen.
                picasso = Picasso.get();
                picasso.setLoggingEnabled(true);
            }
            String finalUrl = url;
            if (findInMemory) {
                // Prefers a file stored in the app's private storage. A null result keeps the
                // network URL.
                String memUrl = getURLFromMemory(q, url);
                if (memUrl != null && !TextUtils.isEmpty(memUrl)) {
                    finalUrl = memUrl;
                }
            }
            RequestCreator request = picasso.load(finalUrl);
            // Shows the loading drawable until the image arrives or fails.
            request.placeholder(R.drawable.loading);
            request.into(imageView, new Callback() {
                @Override
                public void onSuccess() {
                    System.out.println("Image loaded .. resuming timer ..");
                    if (imageView instanceof TouchImageView) {
                        ((TouchImageView) imageView).resetZoom();
                    }
                    // Gives the host the seconds spent loading, presumably so the download time
                    // does not count against the candidate.
                    activity.startTimer(ttl);
                    if (ttlCounter != null) {
                        ttlCounter.cancel();
                        // Stores the load time on the current question and resets ttl.
                        setTtl();
                    }
                    // Makes the view visible again in case an earlier question without an image
                    // hid it.
                    if (imageView.getVisibility() == View.GONE) {
                        imageView.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void onError(Exception e) {
                    e.printStackTrace();
                    System.out.println("Could not load image ..");
                    if (ctx != null) {
                        Toast.makeText(ctx, "Could not load question image. Please check your network connection.",
                                Toast.LENGTH_LONG).show();
                    }
                    // The exam clock runs again, unless the network alert holds it.
                    if (pingAlert == null) {
                        activity.startTimer(ttl);
                    }
                    // Stops counting. The seconds already in ttl stay until the next setImage call
                    // resets them.
                    if (ttlCounter != null) {
                        ttlCounter.cancel();
                    }
                }
            });
        }
    }

    /**
     * Looks for a file named "Q" plus the question id plus ".png" in the app's private directory
     * "test_" plus the exam id, and returns its file URI when it exists. Otherwise it returns the
     * given URL, or null on an exception. Context.getDir creates the directory when it is missing.
     */
    private String getURLFromMemory(Question q, String defaultUrl) {
        try {
            ContextWrapper cw = new ContextWrapper(ctx);
            File directory = cw.getDir("test_" + exam.getId(), Context.MODE_PRIVATE);
            if (directory.exists()) {
                File mypath = new File(directory, "Q" + q.getId() + ".png");
                if (mypath.exists()) {
                    defaultUrl = Uri.fromFile(mypath).toString();
                    System.out.println("Loading from memory as " + defaultUrl);
                }
            }
            return defaultUrl;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Moves the load time onto the current question and resets the counter. An invalid index is
     * caught and printed.
     */
    private void setTtl() {
        try {
            Question q = exam.getTest().get(currentQuestion);
            q.setTtl(ttl);
            ttl = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles the tapped option. For a single-answer question, every highlight is cleared first,
     * so only the new choice stays lit. setAnswer returns true when the tap removed the option,
     * which decides whether the row is unhighlighted or highlighted.
     */
    @Override
    public void onClick(View v) {
        if (exam != null && exam.getTest() != null) {
            Integer id = v.getId();
            Question q = exam.getTest().get(currentQuestion);
            boolean clear = false;

            // Numeric questions take typed input, so taps on their option row are ignored.
            if (isNumeric(q)) return;

            if (isSingle(q)) {
                // resetOptions also hides the flag icon, so a flagged single-answer question loses
                // the icon on screen until its next redraw.
                resetOptions();
            }
            switch (id) {

                case R.id.option1Layout:
                    clear = setAnswer(q, "option1");
                    break;
                case R.id.option2Layout:
                    clear = setAnswer(q, "option2");
                    break;
                case R.id.option3Layout:
                    clear = setAnswer(q, "option3");
                    break;
                case R.id.option4Layout:
                    clear = setAnswer(q, "option4");
                    break;
                case R.id.option5Layout:
                    clear = setAnswer(q, "option5");
                    break;
                default:
                    break;
            }
            //Flip the selection
            if (clear) {
                // Only the tapped row changes. Other highlights stay as they are, which keeps the
                // remaining choices of a multiple-choice question lit.
                showNotSelected(v);
            } else {
                showSelected(v);
            }
        } else {
            Utils.createToast(getActivity(), "Exam not found. Please go back and try again");
        }
    }

    /**
     * Turns all five rows back to transparent and hides the flag icon. It does not touch
     * currentAnswer.
     */
    private void resetOptions() {
        resetSelected(option1Layout);
        resetSelected(option2Layout);
        resetSelected(option3Layout);
        resetSelected(option4Layout);
        resetSelected(option5Layout);
        flagged.setVisibility(View.GONE);

    }

    private void showSelected(View v) {
        // The selected colour is the theme's secondary design colour.
        v.setBackgroundColor(getResources().getColor(R.color.design_default_color_secondary));
    }

    private void showNotSelected(View v) {
        // Colour 0 is fully transparent, the unselected state.
        v.setBackgroundColor(0);
    }

    private void resetSelected(View v) {
        v.setBackgroundColor(0);
    }

    private boolean isSingle(Question q) {
        // Only the exact type "MULTIPLE" allows several choices. Every other type, including a
        // null type, is treated as single choice.
        return q.getType() == null || (q.getType() != null && !q.getType().equals("MULTIPLE")); //Default is single
    }

    /*
     * Set answer based on option selected
     * */
    private boolean setAnswer(Question q, String option) {
        boolean single = isSingle(q);

        // A multiple-choice question with no answer yet goes to the single-choice branch, where
        // the first tap sets just that option.
        if (!single && currentAnswer != null) {
            // A substring test on the joined keys, which is exact for the five keys "option1" to
            // "option5".
            if (currentAnswer.contains(option)) {
                //Remove option
                if (currentAnswer.contains(",")) {
                    // The keys are split, the tapped one is dropped ignoring case, and the rest
                    // are joined again with commas.
                    String[] parts = currentAnswer.split(",");
                    //Reset the answer after removing the clear answer
                    if (parts != null && parts.length > 0) {
                        StringBuilder builder = new StringBuilder();
                        for (String str : parts) {
                            if (str != null && !str.equalsIgnoreCase(option)) {
                                builder.append(str);
                                builder.append(",");
                            }
                        }
                        // Removes the trailing comma left by the join loop, so "option1," becomes
                        // "option1".
                        if (builder.length() > 0 && builder.charAt(builder.length() - 1) == ',') {
                            builder.deleteCharAt(builder.length() - 1);
                        }
                        currentAnswer = builder.toString();
                    }
                } else {
                    currentAnswer = "";
                }

                ExamActivity.saveTestActivity("Cleared", examId, profile.getId(), ctx, q, displayOnly, profile.getUniversalToken());
                // Clearing changes only the pending answer. Nothing is stored until the candidate
                // saves.
                Utils.createToast(getActivity(), "Option cleared. Please click on SAVE to proceed");
                return true; //Means cleared
            } else {
                if (TextUtils.isEmpty(currentAnswer)) {
                    currentAnswer = option;
                } else {
                    currentAnswer = currentAnswer + "," + option;
                }
                ExamActivity.saveTestActivity(option, examId, profile.getId(), ctx, q, displayOnly, profile.getUniversalToken());
                return false; //Added an option
            }
        } else {
            // Tapping the option already chosen clears it. A tap on any other option replaces the
            // answer.
            if (currentAnswer != null && currentAnswer.equalsIgnoreCase(option)) {
                currentAnswer = ""; //Clear the answer
                ExamActivity.saveTestActivity("Cleared", examId, profile.getId(), ctx, q, displayOnly, profile.getUniversalToken());
                Utils.createToast(getActivity(), "Answer cleared. Please click on SAVE to proceed");
                return true; //Means cleared
            } else {
                currentAnswer = option;
                ExamActivity.saveTestActivity(option, examId, profile.getId(), ctx, q, displayOnly, profile.getUniversalToken());
                return false; //Set a new answer
            }
        }
    }

    /**
     * Counts the questions in the given section that isQuestionSolved reports as solved. The
     * section names must match exactly, including case.
     */
    private int getSectionSolvedQuestions(String section) {
        int result = 0;
        for (Question q : exam.getTest()) {
            if (QuestionNumberAdapter.isQuestionSolved(q)) {
                if (q.getSection() != null && q.getSection().equals(section)) {
                    result++;
                }
            }
        }
        return result;
    }

    /**
     * Applies only when the exam lists limited sections and sets a maximum, and the question is in
     * a listed section. The count already includes the new answer, so with a maximum of 5 and five
     * others solved it reaches 6 and is refused. Saving again an answer that was already counted
     * keeps 5 and passes.
     */
    private boolean passesAdditionalCriteria(Question qn) {
        if (qn == null || exam == null || exam.getJeeNewFormatSections() == null || exam.getJeeNewFormatSections().size() == 0) {
            return true;
        } else if (exam.getJeeMaxNumeric() != null) {
            for (String section : exam.getJeeNewFormatSections()) {
                if (qn.getSection() != null && qn.getSection().equals(section)) {
                    Integer solvedSQ = getSectionSolvedQuestions(section);
                    int max = exam.getJeeMaxNumeric();
                    if (solvedSQ > max) {
                        Utils.createToast(this.ctx, "You have already attempted " + exam.getJeeMaxNumeric() + " questions from this section. Please clear one of the answers before solving this one.");
                        return false;
                    }
                }
            }
        }
        return true;
    }

    /**
     * Builds the common exam request, adds the question and the remaining time, and posts it. In
     * display-only mode it sends nothing. The response is handled only to show errors or react to
     * special status codes, and nothing waits for it.
     */
    private void saveAnswerToServer(Question q, String type) {
        if (displayOnly) return;
        try {
            JSONObject request = ExamDetails.getExamRequest(examId, profile.getId(), getActivity(), null, profile.getUniversalToken());
            // Changes the question object itself, so the root flags are also cleared on the
            // in-memory exam.
            resetUnwantedFields(q);
            request.put("question", new JSONObject(new Gson().toJson(q)));
            JSONObject test = request.getJSONObject("test");
            // Prefers the remaining time on the activity's exam and falls back to this fragment's
            // copy.
            if (activity.getExam() != null && activity.getExam().getMinLeft() != null) {
                test.put("minLeft", activity.getExam().getMinLeft());
                test.put("secLeft", activity.getExam().getSecLeft());
            } else {
                test.put("minLeft", exam.getMinLeft());
                test.put("secLeft", exam.getSecLeft());
            }
            // Only the time-only updates from setCurrentQuestion pass a type.
            if (type != null) request.put("requestType", type);
            // Adds the stored WS_SESSION value as the student's referrer when both the value and
            // the student object exist.
            String appRef = (String) Utils.getSharedPrefsValue(getActivity(), "string", "WS_SESSION");
            if (appRef != null && request.getJSONObject("student") != null)
                request.getJSONObject("student").put("referrer", appRef);
            System.out.println("Calling save answer  with " + request);
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.POST
                    , "https://exams.example:8443/app/service/saveAnswer", request, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        System.out.println("Save answer response " + response);
                        EdoServiceResponse edoServiceResponse = Utils.convertJson(EdoServiceResponse.class, response.toString());
                        // A 200 status needs no action. Any other status runs one of the branches
                        // below, and a missing status or a failed parse shows the generic save
                        // error.
                        if (edoServiceResponse != null && edoServiceResponse.getStatus() != null && edoServiceResponse.getStatus().getStatusCode() == 200) {
                            //All good
                        } else if (edoServiceResponse != null && edoServiceResponse.getStatus() != null) {
                            if (edoServiceResponse.getStatus().getStatusCode() == -101) {
                                //Rule broken exam is submitted
                                activity.submitExamForRuleBreak(edoServiceResponse.getStatus().getResponseText(), activity);
                            } else if (edoServiceResponse.getStatus().getStatusCode() == -109) {
                                //Socket session has expired
                                activity.connectToWebSocket(null);
                            } else {
                                // Any other status shows the server's own response text to the
                                // candidate.
                                Toast.makeText(getActivity(), edoServiceResponse.getStatus().getResponseText(), Toast.LENGTH_LONG).show();
                            }
                        } else {
                            showExamError();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        showExamError();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showExamError();
                }
            }) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    headers.put("AuthToken", profile.getUniversalToken());
                    return headers;
                }
            };
            requestQueue.add(jsonRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the root flag on every option and on every option beneath it, changing the question
     * in place before it is serialised.
     */
    public static void resetUnwantedFields(Question q) {
        if (q != null && q.getComplexOptions() != null && q.getComplexOptions().size() > 0) {
            for (ComplexOption co : q.getComplexOptions()) {
                co.setRoot(null);
                if (co.getMatchOptions() != null && co.getMatchOptions().size() > 0) {
                    for (ComplexOption opt : co.getMatchOptions()) {
                        opt.setRoot(null);
                    }
                }
            }
        }
    }

    private void showExamError() {
        Utils.createToast(this.ctx, "There was an error saving the question response. Please check your internet ..");
    }

    /**
     * Changes only the in-memory flag. Nothing is saved to preferences here.
     */
    public void setSubmitted(boolean submitted) {
        if (exam != null) {
            exam.setSubmitted(submitted);
        }
    }

    /**
     * Runs on the ping timer's thread and only queues a GET. The first 200 response after an
     * outage dismisses the alert, restarts the exam clock, shows the question again and logs a
     * "RECONNECTED" activity.
     */
    private void pingServer() {
        try {
            System.out.println("Calling ping null");
            JsonObjectRequest jsonRequest = new JsonObjectRequest(Request.Method.GET
                    , "https://exams.example:8443/app/service/ping", null, new Response.Listener<JSONObject>() {
                @Override
                public void onResponse(JSONObject response) {
                    try {
                        EdoServiceResponse edoServiceResponse = Utils.convertJson(EdoServiceResponse.class, response.toString());
                        if (edoServiceResponse != null && edoServiceResponse.getStatus() != null && edoServiceResponse.getStatus().getStatusCode() == 200) {
                            // With no alert showing, a successful ping does nothing more.
                            if (pingAlert != null) {
                                pingAlert.dismiss();
                                pingAlert = null;
                                activity.startTimer(null);
                                mainLayout.setVisibility(View.VISIBLE);
                                //Save backend update
                                ExamActivity.saveTestActivity("RECONNECTED", examId, profile.getId(), getActivity(), null, displayOnly, profile.getUniversalToken());

                            }
                        } else {
                            // A missing or non-200 status counts as a network failure, the same as
                            // a transport error.
                            showPingError();
                        }
                    } catch (Exception e) {
                        showPingError();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    showPingError();
                }
            }) {

                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    HashMap<String, String> headers = new HashMap<String, String>();
                    // The token header is added only when a profile and a token exist, because a
                    // ping can run before the profile is read.
                    if (profile != null && profile.getUniversalToken() != null) {
                        headers.put("AuthToken", profile.getUniversalToken());
                    }
                    return headers;
                }
            };
            requestQueue.add(jsonRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * When offline conduction equals 1, a failed ping only shows a Snackbar. Otherwise it hides
     * the question area and shows a network alert once, stopping the exam clock. Later failures
     * keep the area hidden without adding another dialog, and each exception is printed.
     */
    private void showPingError() {
        try {
            if (exam != null && exam.getOfflineConduction() != null && exam.getOfflineConduction() == 1) {
                // Anchored to the container saved in onCreateView.
                Snackbar.make(this.viewGroup, "Your internet connection is unstable. Please check ..", Snackbar.LENGTH_LONG).show();
            } else {
                mainLayout.setVisibility(View.INVISIBLE);
                if (pingAlert == null) {
                    pingAlert = new AlertDialog.Builder(getActivity()).create();
                    pingAlert.setTitle("Network error");
                    pingAlert.setMessage("Please check your internet connection. The test will resume automatically after internet connection resumes.");
                    pingAlert.setIcon(android.R.drawable.ic_dialog_alert);
                    // The alert cannot be cancelled by the user. In this class only a successful
                    // ping dismisses it.
                    pingAlert.setCancelable(false);
                    pingAlert.show();
                    //Stop the timer
                    activity.stopTimer();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Hides the soft keyboard, for example one left open by the number field. It does nothing
     * before the view exists, and exceptions are printed.
     */
    private void hideKeyboard() {
        try {
            View view = getView();
            if (view != null) {
                InputMethodManager inputMethodManager = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
