package com.taldezo.erpandroidapp.ui.exam;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.tabs.TabLayout;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.domain.service.EdoTestSectionSettings;
import com.taldezo.erpandroidapp.domain.service.Exam;
import com.taldezo.erpandroidapp.domain.service.Question;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceRequest;
import com.taldezo.erpandroidapp.domain.service.java.EdoStudent;
import com.taldezo.erpandroidapp.util.CustomViewPager;
import com.taldezo.erpandroidapp.util.RequestQueueProvider;
import com.taldezo.erpandroidapp.util.ServiceUtil;
import com.taldezo.erpandroidapp.util.Utils;
import com.taldezo.erpandroidapp.util.WebSocketManager;

import java.util.List;

/**
 * Exam player. Hosts the question tab and the summary tab for the exam saved under
 * "Exam-<examId>" and runs the exam clock. With "ExamDisplayOnly" the exam is only reviewed: no
 * clock, no submit and no socket.
 */
public class ExamActivity extends FragmentActivity {

    /**
     * Request code of UploadedAnswersActivity; its result carries "questionId" and "filesUploaded".
     */
    public static final int ANS_UPLOADED = 101;
    private static final String TAG = "ExamActivity";

    private Integer examId;
    private boolean displayOnly;
    private Exam exam;
    private UserInfo profile;
    private TextView title, timerText;
    private Button submit;
    private CustomViewPager viewPager;
    private CountDownTimer timer;
    private boolean timerCancelled = true;
    private boolean timeUp;
    /**
     * Seconds left on the exam clock; null when the exam gives no time.
     */
    private Long secondsLeft;
    private ExamSubmitDialog submitDialog;
    private WebSocketManager wsManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exam);
        examId = getIntent().getIntExtra("examId", 0);
        displayOnly = getIntent().getBooleanExtra("ExamDisplayOnly", false);
        profile = Utils.getSharedPrefsJson(this, UserInfo.class, "userProfile");
        exam = Utils.getSharedPrefsJson(this, Exam.class, "Exam-" + examId);
        if (exam == null || profile == null) {
            Utils.createToast(this, "Exam not found. Please go back and try again");
            finish();
            return;
        }

        title = findViewById(R.id.examTitleTextView);
        timerText = findViewById(R.id.examTimerTextView);
        submit = findViewById(R.id.submitExamButton);
        title.setText(exam.getName());

        // examId and displayOnly must reach the adapter before the pager asks for its first page.
        SectionsPagerAdapter sectionsPagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager());
        sectionsPagerAdapter.setExamId(examId);
        sectionsPagerAdapter.setDisplayOnly(displayOnly);
        viewPager = findViewById(R.id.examContentViewPager);
        viewPager.setAdapter(sectionsPagerAdapter);
        TabLayout tabs = findViewById(R.id.examTabs);
        tabs.setupWithViewPager(viewPager);
        // Both tabs are resumed together when the exam opens, so the summary is read again each time it is shown.
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                ExamQuestionSummaryTabFragment summary = findTab(ExamQuestionSummaryTabFragment.class);
                ExamQuestionTabFragment questionTab = findTab(ExamQuestionTabFragment.class);
                if (position == 1 && summary != null && summary.getView() != null) {
                    summary.reloadData(questionTab == null ? null : questionTab.getCurrentQuestion());
                }
            }
        });

        if (displayOnly) {
            submit.setVisibility(View.GONE);
            timerText.setText("Review");
            return;
        }
        // Minutes and seconds left from the saved copy; without them the full duration (seconds).
        if (exam.getMinLeft() != null) {
            secondsLeft = exam.getMinLeft() * 60 + (exam.getSecLeft() == null ? 0 : exam.getSecLeft());
        } else if (exam.getDuration() != null) {
            secondsLeft = Long.valueOf(exam.getDuration());
        }
        showTimeLeft();
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showSubmitDialog(false, null);
            }
        });
        wsManager = new WebSocketManager(examId, profile.getId(), this);
        wsManager.setModule("EXAM");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The question tab stops the clock again in its own onResume while its network alert shows.
        startTimer(null);
        connectToWebSocket("Resume");
    }

    @Override
    protected void onPause() {
        super.onPause();
        stopTimer();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        stopTimer();
        if (wsManager != null) {
            wsManager.disconnect("Exam closed");
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // UploadedAnswersActivity has already saved the count in the stored exam; the summary grid
        // only needs its cell updated.
        if (requestCode == ANS_UPLOADED && resultCode == RESULT_OK && data != null && data.hasExtra("filesUploaded")) {
            ExamQuestionSummaryTabFragment summary = findTab(ExamQuestionSummaryTabFragment.class);
            if (summary != null) {
                summary.updateQuestion(data.getIntExtra("questionId", 0), data.getIntExtra("filesUploaded", 0));
            }
        }
    }

    /**
     * Logs one student action of the exam ("Next", "Review", "option2", "RECONNECTED" ...) to the
     * server. Nothing is sent in display-only mode or without an exam id; the reply is only logged.
     */
    public static void saveTestActivity(String action, Integer examId, Integer studentId, Context ctx, Question q, boolean displayOnly, String token) {
        if (displayOnly || examId == null || ctx == null) return;
        try {
            EdoServiceRequest request = new EdoServiceRequest();
            Exam test = new Exam();
            test.setId(examId);
            request.setTest(test);
            EdoStudent student = new EdoStudent();
            student.setId(studentId);
            student.setToken(token);
            request.setStudent(student);
            if (q != null) {
                Question question = new Question();
                question.setId(q.getId());
                request.setQuestion(question);
            }
            request.setRequestType(action);
            StringRequest stringRequest = ServiceUtil.getStringRequest("saveTestActivity", new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.d(TAG, "Saved test activity " + action + " " + response);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    Log.d(TAG, "Could not save test activity " + action + " " + error);
                }
            }, request);
            RequestQueueProvider.getInstance(ctx).getRequestQueue().add(stringRequest);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Seconds left on the exam clock, or null when the exam has no time.
     */
    public Integer getCurrentTimeLeft() {
        return secondsLeft == null ? null : secondsLeft.intValue();
    }

    public void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        timerCancelled = true;
    }

    /**
     * Resumes the clock from the seconds left. ttl, the seconds an image took to load, is only
     * logged: the clock was stopped while it loaded. A running clock is left as it is.
     */
    public void startTimer(Integer ttl) {
        if (displayOnly || timeUp || secondsLeft == null || !timerCancelled || isFinishing()) return;
        Log.d(TAG, "Starting exam timer at " + secondsLeft + " s, image load time " + ttl);
        timerCancelled = false;
        timer = new CountDownTimer(secondsLeft * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                secondsLeft = (millisUntilFinished + 500) / 1000;
                showTimeLeft();
                saveTimeLeft();
            }

            @Override
            public void onFinish() {
                secondsLeft = 0L;
                showTimeLeft();
                saveTimeLeft();
                timer = null;
                timerCancelled = true;
                timeUp = true;
                timerText.setText("Time's up");
                showSubmitDialog(true, null);
            }
        };
        timer.start();
    }

    public boolean isTimerCancelled() {
        return timerCancelled;
    }

    public Exam getExam() {
        return exam;
    }

    public Integer getExamId() {
        return examId;
    }

    public UserInfo getProfile() {
        return profile;
    }

    /**
     * Shows the section of the question on screen next to the exam name.
     */
    public void setCurrentSection(String section) {
        title.setText(section == null ? exam.getName() : exam.getName() + " - " + section);
    }

    /**
     * Called by ExamSubmitDialog after a section was submitted and another one became current. The
     * question tab keeps its own copy of the exam and saves it on every question, so the new
     * section state is copied onto it too. The clock restarts from the new section's duration and
     * the first question of that section is shown.
     */
    public void changeCurrentSection(Exam updated) {
        EdoTestSectionSettings section = updated.getCurrentSection();
        exam.setCurrentSection(section);
        exam.setSectionStatus(updated.getSectionStatus());
        ExamQuestionTabFragment questionTab = findTab(ExamQuestionTabFragment.class);
        Exam tabExam = questionTab == null ? null : questionTab.getExam();
        if (tabExam != null) {
            tabExam.setCurrentSection(section);
            tabExam.setSectionStatus(updated.getSectionStatus());
            questionTab.setSubmitted(false);
            Utils.saveExam(examId, this, tabExam);
        }
        if (section != null && section.getDuration() != null) {
            stopTimer();
            timeUp = false;
            secondsLeft = Long.valueOf(section.getDuration());
            showTimeLeft();
            saveTimeLeft();
            startTimer(null);
        }
        if (tabExam != null && section != null && tabExam.getTest() != null) {
            List<Question> questions = tabExam.getTest();
            for (int i = 0; i < questions.size(); i++) {
                if (questions.get(i).getSection() != null && questions.get(i).getSection().equalsIgnoreCase(section.getSection())) {
                    viewPager.setCurrentItem(0);
                    questionTab.setCurrentQuestion(i, false);
                    break;
                }
            }
        }
        ExamQuestionSummaryTabFragment summary = findTab(ExamQuestionSummaryTabFragment.class);
        if (summary != null && summary.getView() != null) {
            summary.reloadData(null);
        }
    }

    /**
     * The server reported a broken exam rule: the clock stops and the exam is submitted at once.
     */
    public void submitExamForRuleBreak(String msg, ExamActivity activity) {
        if (submitDialog != null && submitDialog.isShowing()) return;
        stopTimer();
        timeUp = true;
        Utils.createToast(activity, msg == null ? "Exam rules were broken. Your exam is being submitted." : msg);
        ExamQuestionTabFragment questionTab = findTab(ExamQuestionTabFragment.class);
        if (questionTab != null) {
            questionTab.setSubmitted(true);
        }
        openSubmitDialog(true, null, "ruleBreak");
    }

    /**
     * Connects the exam's socket session, for example again after the server said it expired.
     */
    public void connectToWebSocket(String reason) {
        if (wsManager != null) {
            wsManager.connect(reason);
        }
    }

    /**
     * Shows a question on the question tab. With isPosition the number is the 1-based position in
     * the list, otherwise the question's own number (the position is used when no question has it).
     */
    public void goToQuestionNumber(Integer number, boolean isPosition) {
        ExamQuestionTabFragment questionTab = findTab(ExamQuestionTabFragment.class);
        if (number == null || questionTab == null) return;
        int index = number - 1;
        Exam tabExam = questionTab.getExam();
        if (!isPosition && tabExam != null && tabExam.getTest() != null) {
            for (int i = 0; i < tabExam.getTest().size(); i++) {
                if (number.equals(tabExam.getTest().get(i).getQuestionNumber())) {
                    index = i;
                    break;
                }
            }
        }
        viewPager.setCurrentItem(0);
        questionTab.jumpTo(index, true);
    }

    /**
     * Time up and the submit button both open ExamSubmitDialog. While another section is still
     * open in a sectioned exam, only the current section is submitted.
     */
    private void showSubmitDialog(boolean isTimeUp, String submissionType) {
        if (submitDialog != null && submitDialog.isShowing()) return;
        ExamQuestionTabFragment questionTab = findTab(ExamQuestionTabFragment.class);
        if (isTimeUp && questionTab != null) {
            questionTab.setSubmitted(true);
            questionTab.saveTimeSpentLastQuestion();
        }
        Exam live = questionTab != null && questionTab.getExam() != null ? questionTab.getExam() : exam;
        openSubmitDialog(isTimeUp, hasNextSection(live) ? live.getCurrentSection().getSection() : null, submissionType);
    }

    /**
     * With a section name only that section is submitted, otherwise the whole exam.
     */
    private void openSubmitDialog(boolean isTimeUp, String section, String submissionType) {
        submitDialog = new ExamSubmitDialog(this, examId);
        submitDialog.setExamActivity(this);
        if (section != null) {
            submitDialog.setSubmitSection(true);
            submitDialog.setSection(section);
        }
        submitDialog.setTimeUp(isTimeUp);
        submitDialog.setSubmissionType(submissionType);
        submitDialog.show();
    }

    /**
     * True when sections are taken one at a time and a section other than the current one is not
     * completed yet.
     */
    private boolean hasNextSection(Exam e) {
        if (e == null || e.getSectionSettings() == null || e.getSectionSettings() != 1 || e.getCurrentSection() == null
                || e.getCurrentSection().getSection() == null || e.getSectionStatus() == null) {
            return false;
        }
        for (EdoTestSectionSettings tss : e.getSectionStatus()) {
            if (tss.getSection() != null && !tss.getSection().equalsIgnoreCase(e.getCurrentSection().getSection())
                    && (tss.getStatus() == null || tss.getStatus().equals("STARTED"))) {
                return true;
            }
        }
        return false;
    }

    private void showTimeLeft() {
        if (secondsLeft == null) {
            timerText.setText("--:--");
        } else {
            long s = secondsLeft;
            timerText.setText(String.format("%02d:%02d:%02d", s / 3600, (s % 3600) / 60, s % 60));
        }
    }

    /**
     * Writes the time left into this activity's exam, the question tab's copy and the stored copy,
     * which ExamSubmitDialog and a later restart read.
     */
    private void saveTimeLeft() {
        setTimeLeft(exam);
        ExamQuestionTabFragment questionTab = findTab(ExamQuestionTabFragment.class);
        if (questionTab != null) {
            setTimeLeft(questionTab.getExam());
        }
        Exam saved = Utils.getSharedPrefsJson(this, Exam.class, "Exam-" + examId);
        if (saved != null) {
            setTimeLeft(saved);
            Utils.saveExam(examId, this, saved);
        }
    }

    private void setTimeLeft(Exam e) {
        if (e != null && secondsLeft != null) {
            e.setMinLeft(secondsLeft / 60);
            e.setSecLeft(secondsLeft % 60);
        }
    }

    /**
     * The pager's fragments as the fragment manager holds them, or null before they are added.
     */
    private <T extends Fragment> T findTab(Class<T> type) {
        for (Fragment f : getSupportFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        return null;
    }
}
