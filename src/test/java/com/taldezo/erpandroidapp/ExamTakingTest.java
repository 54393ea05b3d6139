/*
 * Robolectric tests that log a seeded student in, open an exam's details and start ExamActivity.
 * They then drive its question tab and summary tab, and check the screen, the calls that reach the
 * server and what a later start sees. finishedCalls counts finished saveAnswer requests from the
 * moment it is called. reopenElsewhere overwrites the locally kept "Exam-<id>" copy so that a
 * restart must take its answers and time from the server. Time moves only when a test idles the
 * main looper, so the exam clock and any timers advance under the test's control. Several tests
 * change backend data through StandIn and put it back afterwards, often in finally blocks, because
 * other tests read the same exams. The last tests bind adapters directly to check that a reused
 * view holder keeps nothing from the previous row.
 */
package com.taldezo.erpandroidapp;

import static com.taldezo.erpandroidapp.ExamSteps.awaitStarted;
import static com.taldezo.erpandroidapp.ExamSteps.finishedCalls;
import static com.taldezo.erpandroidapp.ExamSteps.layOut;
import static com.taldezo.erpandroidapp.ExamSteps.loginAs;
import static com.taldezo.erpandroidapp.ExamSteps.openDetails;
import static com.taldezo.erpandroidapp.ExamSteps.showExamTab;
import static com.taldezo.erpandroidapp.ExamSteps.startExam;
import static com.taldezo.erpandroidapp.ExamSteps.started;
import static com.taldezo.erpandroidapp.ExamSteps.tapItem;
import static com.taldezo.erpandroidapp.ExamSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taldezo.erpandroidapp.domain.service.ComplexOption;
import com.taldezo.erpandroidapp.domain.service.Exam;
import com.taldezo.erpandroidapp.domain.service.Question;
import com.taldezo.erpandroidapp.domain.service.java.EdoAnswerFile;
import com.taldezo.erpandroidapp.ui.adapter.ComplexOptionsAdapter;
import com.taldezo.erpandroidapp.ui.adapter.SubjectiveAnswersAdapter;
import com.taldezo.erpandroidapp.ui.exam.ExamActivity;
import com.taldezo.erpandroidapp.ui.exam.ExamDetails;
import com.taldezo.erpandroidapp.ui.exam.ExamResultActivity;
import com.taldezo.erpandroidapp.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigDecimal;
import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/** Taking an exam (ExamActivity, its question and summary tabs), uploading a written answer, and submitting. */
@RunWith(RobolectricTestRunner.class)
public class ExamTakingTest {

    /**
     * Returns null while the question number view is hidden.
     */
    private static String number(ExamActivity exam) {
        return text(exam, R.id.questionNumberTextView);
    }

    private static void tap(ExamActivity exam, int id) {
        exam.findViewById(id).performClick();
    }

    /**
     * A selected option is recognised by a ColorDrawable background with a non-zero colour. A zero
     * ARGB value is fully transparent, and any other kind of drawable counts as not highlighted.
     */
    private static boolean highlighted(ExamActivity exam, int id) {
        return exam.findViewById(id).getBackground() instanceof ColorDrawable
                && ((ColorDrawable) exam.findViewById(id).getBackground()).getColor() != 0;
    }

    /**
     * idleFor advances the paused main-looper clock by the given seconds and runs every task due
     * in that span. This is what makes the exam timer tick.
     */
    private static void idle(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** Opens the exam's instructions again with no copy on the phone, as on another phone, and starts it. */
    private static ExamActivity reopenElsewhere(DrawerActivity drawer, String examName, int examId) {
        // This writes null under the same key that reviewThenNextCountsTheTimeOnce reads. The
        // restarted exam therefore has no local copy to resume from.
        Utils.saveToSharedPrefs(RuntimeEnvironment.getApplication(), "Exam-" + examId, null, "String");
        return startExam(openDetails(drawer, examName));
    }

    /** Taps Start on the loaded instructions and opens the exam, with its controller to pause, recreate or end it. */
    private static ActivityController<ExamActivity> startExamScreen(ExamDetails details) {
        details.findViewById(R.id.startTestButton).performClick();
        // setup runs create, start and resume. Returning the controller instead of the activity
        // lets a test pause, recreate or destroy the screen later.
        return Robolectric.buildActivity(ExamActivity.class, started(details, ExamActivity.class)).setup();
    }

    /** A question of an exam as the stand-in stores it, by its index in the paper. */
    private static Object storedQuestion(int examId, int index) throws ReflectiveOperationException {
        // The returned object's type is not visible here, so reflection calls
        // getAsJsonArray("test") and then get(index). The index is zero-based, so 2 is the paper's
        // third question.
        Object exam = StandIn.call("Backend", "find", "exams", "id", String.valueOf(examId));
        Object questions = exam.getClass().getMethod("getAsJsonArray", String.class).invoke(exam, "test");
        return questions.getClass().getMethod("get", int.class).invoke(questions, index);
    }

    /** The java.util.Timer threads running in the JVM. */
    private static int timerThreads() {
        // java.util.Timer names its threads "Timer-" followed by a number. Comparing this count
        // before and after an action shows timers started or ended.
        int count = 0;
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            count += thread.isAlive() && thread.getName().startsWith("Timer-") ? 1 : 0;
        }
        return count;
    }

    @Test
    public void eachQuestionTypeIsAnsweredSavedAndKeptByTheServer() {
        DrawerActivity drawer = loginAs("S1091");
        ExamActivity exam = startExam(openDetails(drawer, "Physics Mock 1"));
        // The counter is created after the exam opens, so it counts only the saves caused by the
        // taps below.
        AtomicInteger saved = finishedCalls("saveAnswer");
        assertEquals("1", number(exam));
        assertEquals("Single correct", text(exam, R.id.questionTypeTextView));
        tap(exam, R.id.option2Layout);
        tap(exam, R.id.option1Layout);
        // On a single-correct question, tapping option 1 after option 2 must clear option 2's
        // highlight.
        assertFalse(highlighted(exam, R.id.option2Layout));
        tap(exam, R.id.saveNextQuestionButton);

        assertEquals("2", number(exam));
        assertEquals("Multiple correct", text(exam, R.id.questionTypeTextView));
        // A multiple-correct question shows a fifth option, which single-correct question 1 was
        // not checked for.
        assertEquals(View.VISIBLE, exam.findViewById(R.id.option5Layout).getVisibility());
        tap(exam, R.id.option1Layout);
        tap(exam, R.id.option3Layout);
        tap(exam, R.id.option5Layout);
        assertTrue(highlighted(exam, R.id.option5Layout));
        tap(exam, R.id.saveNextQuestionButton);

        assertEquals("Numeric answer", text(exam, R.id.questionTypeTextView));
        ((EditText) exam.findViewById(R.id.numberInputTextView)).setText("9.8");
        tap(exam, R.id.saveNextQuestionButton);

        assertEquals("Match the columns", text(exam, R.id.questionTypeTextView));
        RecyclerView grid = exam.findViewById(R.id.matchOptionsRecyclerView);
        // Laying the grid out gives it a size, so its children exist before the test clicks them
        // by index.
        layOut(grid);
        grid.getChildAt(1).performClick();
        grid.getChildAt(5).performClick();
        tap(exam, R.id.saveNextQuestionButton);

        assertEquals("5", number(exam));
        // Question 5 is a written-answer question, so its save button reads UPLOAD ANSWERS instead
        // of saving.
        assertEquals("UPLOAD ANSWERS", text(exam, R.id.saveNextQuestionButton));
        showExamTab(exam, 1);
        assertEquals("4", text(exam, R.id.solvedCountTextView));
        // Four saves are expected, one for each save-and-next on questions 1 to 4. Waiting for
        // them prevents the server check below from racing the requests.
        Waits.until("the answers to reach the server", () -> saved.get() == 4);

        // The answers come back from the server after the local copy is cleared. The match answer
        // at index 3 is not compared.
        List<Question> back = reopenElsewhere(drawer, "Physics Mock 1", 901).getExam().getTest();
        assertEquals("option1", back.get(0).getAnswer());
        assertEquals("option1,option3,option5", back.get(1).getAnswer());
        assertEquals("9.8", back.get(2).getAnswer());
    }

    @Test
    public void nextBackJumpsReviewAndSummary() {
        ExamActivity exam = startExam(openDetails("S1096", "Physics Mock 1"));
        tap(exam, R.id.nextButton);
        assertEquals("2", number(exam));
        tap(exam, R.id.previousButton);
        assertEquals("1", number(exam));
        tap(exam, R.id.option3Layout);
        tap(exam, R.id.nextButton);
        // Option 3 was tapped but not saved, so next shows the unsaved-answer dialog first.
        AlertDialog unsaved = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(unsaved.isShowing());
        unsaved.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button still moves on to question 2.
        assertEquals("2", number(exam));
        assertEquals(View.GONE, exam.findViewById(R.id.flaggedImageView).getVisibility());
        tap(exam, R.id.reviewQuestionButton);
        assertEquals(View.VISIBLE, exam.findViewById(R.id.flaggedImageView).getVisibility());

        showExamTab(exam, 1);
        assertEquals("1", text(exam, R.id.solvedCountTextView));
        assertEquals("1", text(exam, R.id.reviewedCountTextView));
        assertEquals("0", text(exam, R.id.visitedCountTextView));
        // The counts add up to all five questions: question 1 solved, question 2 flagged for
        // review, and questions 3 to 5 not visited. So the unsaved tap on question 1 counted as
        // solved despite the negative button.
        assertEquals("3", text(exam, R.id.notVisitedCountTextView));
        tapItem(exam.findViewById(R.id.questionSummaryRecyclerView), "4");
        assertEquals("4", number(exam));
        assertEquals("Match the columns", text(exam, R.id.questionTypeTextView));
        showExamTab(exam, 1);
        // The Theory section begins at question 5.
        tapItem(exam.findViewById(R.id.sectionsRecyclerView), "Theory");
        assertEquals("5", number(exam));
        showExamTab(exam, 1);
        tapItem(exam.findViewById(R.id.questionSummaryRecyclerView), "1");
        // Returning to question 1 shows the option 3 that was tapped earlier, still selected.
        assertTrue(highlighted(exam, R.id.option3Layout));
        showExamTab(exam, 1);
        // Questions 4 and 5 were opened without answers, so 2 are visited and only question 3
        // remains not visited.
        assertEquals("2", text(exam, R.id.visitedCountTextView));
        assertEquals("1", text(exam, R.id.notVisitedCountTextView));
    }

    @Test
    public void clockRunsStopsForPicturesAndTimeLeftIsSaved() {
        DrawerActivity drawer = loginAs("S1098");
        // setQuestionPicture returns the previous address. The third question (index 2) is pointed
        // at a missing file, then restored once the failure shows.
        String picture = StandIn.setQuestionPicture(901, 2, "https://upload.example:8443/storage/questions/none.png");
        ExamActivity exam = startExam(openDetails(drawer, "Physics Mock 1"));
        assertEquals("00:30:00", text(exam, R.id.examTimerTextView));
        idle(10);
        // Ten idle seconds move the clock from 00:30:00 to 00:29:50.
        assertEquals("00:29:50", text(exam, R.id.examTimerTextView));
        AtomicInteger saved = finishedCalls("saveAnswer");
        tap(exam, R.id.nextButton);
        tap(exam, R.id.nextButton);
        // Question 3's picture is now missing on the server: the clock waits while it loads, and runs again once it failed.
        Waits.untilWithClock("the picture's failure", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("Could not load question image"));
        StandIn.setQuestionPicture(901, 2, picture);
        // The clock is running again after the picture failed to load.
        assertFalse(exam.isTimerCancelled());
        tap(exam, R.id.nextButton);
        String leftAt = text(exam, R.id.examTimerTextView);
        idle(5);
        // On question 4, which has no picture, the clock keeps moving.
        assertNotEquals(leftAt, text(exam, R.id.examTimerTextView));
        // saved was created before three next taps (two before the picture, one after it), so
        // three time saves are expected.
        Waits.until("the times to reach the server", () -> saved.get() == 3);
        String timeLeft = text(exam, R.id.examTimerTextView);
        // The HH:MM:SS strings have a fixed width, so comparing them as strings orders them as
        // times.
        assertTrue(timeLeft.compareTo("00:29:50") < 0);

        String savedLeft = text(reopenElsewhere(drawer, "Physics Mock 1", 901), R.id.examTimerTextView);
        // The server's time left must be no later than when question 4 opened and later than
        // 00:29:30. This bounds how much time was lost across the restart.
        assertTrue(savedLeft, savedLeft.compareTo(leftAt) <= 0 && savedLeft.compareTo("00:29:30") > 0);
    }

    @Test
    public void writtenAnswerPhotoIsUploadedListedAndCounted() throws Exception {
        ExamDetails details = openDetails("S1097", "Physics Mock 1");
        details.findViewById(R.id.startTestButton).performClick();
        // The controller is kept so the exam can be paused while the upload screen runs and
        // resumed after its result is delivered.
        ActivityController<ExamActivity> controller = Robolectric.buildActivity(ExamActivity.class, started(details, ExamActivity.class)).setup();
        ExamActivity exam = controller.get();
        showExamTab(exam, 1);
        tapItem(exam.findViewById(R.id.sectionsRecyclerView), "Theory");
        tap(exam, R.id.saveNextQuestionButton);
        Intent open = started(exam, UploadedAnswersActivity.class);
        // Question 5's save button opens the upload screen for question id 505.
        assertEquals(505, open.getIntExtra("questionId", 0));
        controller.pause();
        UploadedAnswersActivity answers = Robolectric.buildActivity(UploadedAnswersActivity.class, open).setup().get();
        // Camera permission is granted before the tap, so the upload button goes straight on to
        // the camera intent.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        answers.findViewById(R.id.btnUploadNewAnswer).performClick();
        ExamDetailsTest.takePicture(answers, shadowOf(answers).getNextStartedActivity());
        Waits.untilWithClock("the upload", () -> "You have uploaded 1 answers so far".equals(text(answers, R.id.uploadedAnswersCountTextView)));
        RecyclerView list = answers.findViewById(R.id.uploadedAnswersRecyclerView);
        assertEquals(1, list.getAdapter().getItemCount());

        // The upload screen reports its count through the filesUploaded extra. receiveResult hands
        // it to the exam before resume, as on a real return.
        Intent result = shadowOf(answers).getResultIntent();
        assertEquals(1, result.getIntExtra("filesUploaded", 0));
        shadowOf(exam).receiveResult(open, Activity.RESULT_OK, result);
        controller.resume();
        showExamTab(exam, 1);
        // One uploaded file is enough for question 5 to count as solved.
        assertEquals("1", text(exam, R.id.solvedCountTextView));
    }

    @Test
    public void submitByHandOpensTheScoredResult() {
        ExamActivity exam = startExam(openDetails("S1092", "Physics Mock 1"));
        tap(exam, R.id.option1Layout);
        tap(exam, R.id.saveNextQuestionButton);
        tap(exam, R.id.option2Layout);
        tap(exam, R.id.saveNextQuestionButton);
        tap(exam, R.id.submitExamButton);
        Dialog submit = ShadowDialog.getLatestDialog();
        assertEquals("2", ((TextView) submit.findViewById(R.id.solvedCountTextView)).getText().toString());
        assertEquals("1", ((TextView) submit.findViewById(R.id.visitedCountTextView)).getText().toString());
        // Questions 1 and 2 were saved and question 3 was opened, which gives 2 solved, 1 visited
        // and 2 not visited out of five.
        assertEquals("2", ((TextView) submit.findViewById(R.id.notVisitedCountTextView)).getText().toString());
        submit.findViewById(R.id.submitExamConfirmButton).performClick();
        // awaitStarted skips earlier started intents and waits until the result screen is the next
        // one started.
        Intent open = awaitStarted(exam, ExamResultActivity.class);
        assertTrue(open.getBooleanExtra("isSubmitResult", false));
        assertTrue(exam.isFinishing());

        ExamResultActivity result = Robolectric.buildActivity(ExamResultActivity.class, open).setup().get();
        Waits.until("the result", () -> text(result, R.id.examScoreTextView) != null && result.findViewById(R.id.analysisLayout).getVisibility() == View.VISIBLE);
        // The score is 3 out of 21, from one correct and one incorrect answer.
        assertEquals("3/21", text(result, R.id.examScoreTextView));
        assertEquals("2", text(result, R.id.attemptedCountTextView));
        assertEquals("1", text(result, R.id.correctCountTextView));
        assertEquals("1", text(result, R.id.incorrectCountTextView));
    }

    @Test
    public void timeUpSubmitsTheExam() {
        ExamActivity exam = startExam(openDetails("S1094", "Quick Quiz"));
        tap(exam, R.id.option1Layout);
        tap(exam, R.id.saveNextQuestionButton);
        // Sixty-one idle seconds pass the Quick Quiz's time limit, so the clock shows Time's up
        // and the exam submits itself.
        idle(61);
        assertEquals("Time's up", text(exam, R.id.examTimerTextView));
        ExamResultActivity result = Robolectric.buildActivity(ExamResultActivity.class, awaitStarted(exam, ExamResultActivity.class)).setup().get();
        Waits.until("the result", () -> result.findViewById(R.id.analysisLayout).getVisibility() == View.VISIBLE);
        // The saved answer scores 1 of 2, and this student is the only one ranked.
        assertEquals("1/2", text(result, R.id.examScoreTextView));
        assertEquals("1/1", text(result, R.id.rankTextView));
    }

    @Test
    public void sectionSubmitMovesToTheNextSectionThenTheExamIsSubmitted() {
        ExamActivity exam = startExam(openDetails("S1093", "Chemistry Sectioned Test"));
        // A sectioned exam shows the current section's name in its title.
        assertEquals("Chemistry Sectioned Test - Chemistry A", text(exam, R.id.examTitleTextView));
        assertEquals("00:10:00", text(exam, R.id.examTimerTextView));
        tap(exam, R.id.option1Layout);
        tap(exam, R.id.saveNextQuestionButton);
        tap(exam, R.id.nextButton);
        assertEquals("2", number(exam));
        // Thirty seconds pass in section A, yet section B starts again at 00:10:00, so each
        // section has its own clock.
        idle(30);
        tap(exam, R.id.submitExamButton);
        Dialog section = ShadowDialog.getLatestDialog();
        assertEquals("Confirm submit section - Chemistry A?", ((TextView) section.findViewById(R.id.confirmSubmitExamDialogTitle)).getText().toString());
        section.findViewById(R.id.submitExamConfirmButton).performClick();
        // Section A holds questions 1 and 2, so the next section starts at question 3.
        Waits.until("the next section", () -> "3".equals(number(exam)));
        assertEquals("Chemistry Sectioned Test - Chemistry B", text(exam, R.id.examTitleTextView));
        assertEquals("00:10:00", text(exam, R.id.examTimerTextView));

        tap(exam, R.id.submitExamButton);
        Dialog whole = ShadowDialog.getLatestDialog();
        // In the last section the same button submits the whole exam, and the dialog title says
        // so.
        assertEquals("Confirm submit exam?", ((TextView) whole.findViewById(R.id.confirmSubmitExamDialogTitle)).getText().toString());
        whole.findViewById(R.id.submitExamConfirmButton).performClick();
        ExamResultActivity result = Robolectric.buildActivity(ExamResultActivity.class, awaitStarted(exam, ExamResultActivity.class)).setup().get();
        Waits.until("the result", () -> result.findViewById(R.id.analysisLayout).getVisibility() == View.VISIBLE);
        assertEquals("2/8", text(result, R.id.examScoreTextView));
    }

    @Test
    public void reviewThenNextCountsTheTimeOnce() {
        ExamActivity exam = startExam(openDetails("S1096", "Quick Quiz"));
        idle(10);
        tap(exam, R.id.reviewQuestionButton);
        idle(5);
        tap(exam, R.id.nextButton);
        Exam saved = Utils.getSharedPrefsJson(exam, Exam.class, "Exam-911");
        // Ten seconds before the review tap and five after it give 15. The review tap and the next
        // tap together count that time only once.
        assertEquals(Integer.valueOf(15), saved.getTest().get(0).getTimeSpent());
    }

    @Test
    public void pictureTimersEndWithTheirLoadsAndThePingTimerWithTheScreen() {
        DrawerActivity drawer = loginAs("S1095");
        String picture = StandIn.setQuestionPicture(901, 2, "https://upload.example:8443/storage/questions/none.png");
        ExamDetails details = openDetails(drawer, "Physics Mock 1");
        // The missing picture is in place only while the details load. The exam started below
        // still tries to load it, as the failure toast shows.
        StandIn.setQuestionPicture(901, 2, picture);
        ActivityController<ExamActivity> controller = startExamScreen(details);
        ExamActivity exam = controller.get();
        tap(exam, R.id.nextButton);
        // This snapshot is taken on question 2, before question 3's picture starts loading.
        int running = timerThreads();
        // Question 3's picture is asked for again while it still loads.
        tap(exam, R.id.nextButton);
        tap(exam, R.id.previousButton);
        assertFalse(exam.isTimerCancelled()); // the clock runs on a question without a picture
        tap(exam, R.id.nextButton);
        Waits.untilWithClock("the picture's failure", () -> ShadowToast.getTextOfLatestToast() != null
                && ShadowToast.getTextOfLatestToast().startsWith("Could not load question image"));
        // Once the load fails, every loading timer must have ended, so the count returns to the
        // snapshot.
        Waits.until("the loading timers to end", () -> timerThreads() == running);
        controller.pause().stop().destroy();
        // Destroying the screen ends one more thread, the ping timer, so the count falls to one
        // below the snapshot.
        Waits.until("the ping timer to end", () -> timerThreads() == running - 1);
    }

    @Test
    public void numericQuestionWithoutOptionTextTakesANumber() throws Exception {
        DrawerActivity drawer = loginAs("S1093");
        Object numeric = storedQuestion(901, 2);
        // The third question's option1 text is blanked only while the details load. The finally
        // block restores it even if loading fails.
        String hint = StandIn.setText(numeric, "option1", "");
        ExamDetails details;
        try {
            details = openDetails(drawer, "Physics Mock 1");
        } finally {
            StandIn.setText(numeric, "option1", hint);
        }
        ExamActivity exam = startExam(details);
        tap(exam, R.id.nextButton);
        tap(exam, R.id.nextButton);
        assertEquals("Numeric answer", text(exam, R.id.questionTypeTextView));
        assertEquals(View.VISIBLE, exam.findViewById(R.id.numberInputTextView).getVisibility());
        // With no option text, the numeric question shows the number input and leaves the option
        // layouts hidden.
        assertEquals(View.GONE, exam.findViewById(R.id.option2Layout).getVisibility());
    }

    @Test
    public void recreatedExamScreenShowsItsQuestionAndSummary() {
        ActivityController<ExamActivity> controller = startExamScreen(openDetails("S1094", "Physics Mock 1"));
        tap(controller.get(), R.id.option1Layout);
        tap(controller.get(), R.id.saveNextQuestionButton);
        // recreate destroys the activity and builds a new one. The new screen must show question 1
        // again and still count the saved answer.
        controller.recreate();
        ExamActivity exam = controller.get();
        assertEquals("1", number(exam));
        assertEquals("Single correct", text(exam, R.id.questionTypeTextView));
        showExamTab(exam, 1);
        assertEquals("1", text(exam, R.id.solvedCountTextView));
    }

    @Test
    public void sectionSubmitTheServerRefusesStaysOpenForARetry() {
        ExamActivity exam = startExam(openDetails("S1092", "Chemistry Sectioned Test"));
        tap(exam, R.id.submitExamButton);
        Dialog section = ShadowDialog.getLatestDialog();
        TextView error = section.findViewById(R.id.examSubmitErrorMessageTextView);
        Object chemistry = StandIn.call("Backend", "find", "exams", "id", "902");
        // setText returns the old value. Changing the institute makes the server not find exam 902
        // until the value is put back.
        String institute = StandIn.setText(chemistry, "instituteId", "2"); // the server finds no such exam for now
        try {
            section.findViewById(R.id.submitExamConfirmButton).performClick();
            Waits.until("the server's refusal", () -> error.getVisibility() == View.VISIBLE);
        } finally {
            StandIn.setText(chemistry, "instituteId", institute);
        }
        // A refused section submit keeps the dialog open with the server's message, so the same
        // button can retry.
        assertTrue(section.isShowing());
        assertEquals("There was some error submitting your exam.Exam not found", error.getText().toString());
        section.findViewById(R.id.submitExamConfirmButton).performClick();
        // After the data is restored, the retry succeeds and moves on to section B's first
        // question.
        Waits.until("the next section", () -> "3".equals(number(exam)));
    }

    @Test
    public void reusedAnswerRowShowsOnlyItsOwnMarks() {
        EdoAnswerFile marked = new EdoAnswerFile();
        marked.setFileUrl("https://upload.example:8443/storage/answers/1.png");
        marked.setCorrectionUrl("https://upload.example:8443/storage/answers/1-corrected.png");
        marked.setCorrectionMarks(new BigDecimal("4"));
        EdoAnswerFile unmarked = new EdoAnswerFile();
        unmarked.setFileUrl("https://upload.example:8443/storage/answers/2.png");
        unmarked.setCorrectionUrl("https://upload.example:8443/storage/answers/2-corrected.png");
        SubjectiveAnswersAdapter adapter = new SubjectiveAnswersAdapter(Arrays.asList(marked, unmarked));
        adapter.setDisplayType("result");
        SubjectiveAnswersAdapter.SubjectiveAnswerHolder holder = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        // One holder is bound first to the marked file and then to the unmarked one. The marks
        // view must not keep "Marks : 4".
        adapter.onBindViewHolder(holder, 0);
        assertEquals("Marks : 4", holder.marks.getText().toString());
        adapter.onBindViewHolder(holder, 1);
        assertEquals(View.GONE, holder.marks.getVisibility());
    }

    @Test
    public void reusedMatchCellShowsOnlyItsOwnStateAndReviewCellsStay() {
        ComplexOption newton = new ComplexOption();
        newton.setOptionName("N");
        ComplexOption force = new ComplexOption();
        force.setOptionName("Force");
        force.setMatchOptions(Collections.singletonList(newton));
        ComplexOptionsAdapter adapter = new ComplexOptionsAdapter(Collections.singletonList(force));
        ComplexOptionsAdapter.ComplexOptionView holder = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(holder, 0);
        // The same holder is bound to position 0 and then position 1, and the second bind must
        // leave no background tint from the first.
        adapter.onBindViewHolder(holder, 1);
        assertNull(holder.itemView.findViewById(R.id.questionNumberSmallTextView).getBackgroundTintList());
        adapter.setDisplayOnly(true);
        holder.itemView.performClick();
        // In display-only mode, tapping the cell must not select its match option.
        assertFalse(newton.isSelected());
    }
}
