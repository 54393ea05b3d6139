/*
 * Robolectric tests that walk the question-bank flow as a user would. Each test logs in, taps the
 * dashboard's Question Bank card and picks a bank from the list shown in the drawer. It then
 * follows each started intent to the subject, chapter and question screens. Rows are read by
 * binding a fresh view holder for each adapter position, and the visible texts are gathered
 * recursively. Because lists, questions and filters fill in from network answers, every step waits
 * with `Waits.until` before it reads the screen. Each `follow` must come right after the click
 * that started its screen, because it takes that screen's pending intent.
 */
package com.taldezo.erpandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taldezo.erpandroidapp.ui.questionBank.QChaptersActivity;
import com.taldezo.erpandroidapp.ui.questionBank.QSolvedActivity;
import com.taldezo.erpandroidapp.ui.questionBank.QSubjectActivity;
import com.taldezo.erpandroidapp.util.RequestQueueProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import io.github.kexanie.library.MathView;

/** Question bank practice from the dashboard's Question Bank card. Each test works in its own chapter and bank. */
@RunWith(RobolectricTestRunner.class)
public class QuestionBankJobsTest {

    /**
     * Used two ways: as the expected second row of the bank list, and as the substring `openBank`
     * looks for.
     */
    private static final String MY_BANK = "My Institute question bank";

    /** Starts the activity the given one started last, as Android would. */
    static <T extends Activity> T follow(Activity from, Class<T> type) {
        // Robolectric hands each started intent out only once, so a second `follow` for the same
        // click finds no intent to start.
        Intent next = shadowOf(from).getNextStartedActivity();
        // Checking the component's class first makes a click that opens the wrong screen fail
        // here, with both class names shown.
        assertEquals(type.getName(), next.getComponent().getClassName());
        // `setup()` runs create, start and resume, so the new screen's requests are already under
        // way when it is returned.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    /** The list once its answer has filled it. */
    static RecyclerView list(Activity activity, int id) {
        // Waits only for the view and its adapter to exist, not for any item count; the adapter
        // being set is taken as the answer having arrived.
        Waits.until("the list", () -> activity.findViewById(id) != null && ((RecyclerView) activity.findViewById(id)).getAdapter() != null);
        return activity.findViewById(id);
    }

    /** Each row's shown texts, as a person scrolling the list reads them. */
    static List<List<String>> rows(RecyclerView list) {
        List<List<String>> rows = new ArrayList<>();
        // Counts from the adapter rather than the laid-out children, so rows that would be
        // off-screen are read as well.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(texts(row(list, i)));
        }
        return rows;
    }

    /**
     * Makes a new holder of the row's view type and binds it with the adapter. Each call returns a
     * new view, not one the RecyclerView shows, so a click on it reaches only the listeners set
     * while binding.
     */
    static View row(RecyclerView list, int position) {
        // The unchecked cast lets `createViewHolder` and `bindViewHolder` be called with the
        // wildcard holder type.
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) list.getAdapter();
        RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(position));
        adapter.bindViewHolder(holder, position);
        return holder.itemView;
    }

    /** The first row showing the text. */
    static View row(RecyclerView list, String text) {
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // A matching row is bound twice: once here to read its texts, and once more to return
            // a view for the caller to click.
            if (texts(row(list, i)).contains(text)) {
                return row(list, i);
            }
        }
        // The failure message lists every row's texts, so a missing entry shows what was there
        // instead.
        throw new AssertionError(text + " is not in " + rows(list));
    }

    /** The texts of the shown text views under the view, nested lists' rows included. */
    static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // A hidden or gone view yields no texts, and neither do any of its children.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // Subclasses of TextView, such as EditText and Button, also count here.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof RecyclerView && ((RecyclerView) view).getAdapter() != null) {
            for (List<String> row : rows((RecyclerView) view)) {
                texts.addAll(row);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** Logs in and taps the dashboard's Question Bank card. */
    private static DrawerActivity questionBanks() {
        DrawerActivity drawer = StartAndLoginTest.loginToDrawer();
        // The bank list then appears in the drawer itself, which is why `openBank` reads it from
        // the drawer and not from a new activity.
        drawer.findViewById(R.id.img_ques_bank).performClick();
        return drawer;
    }

    /** Taps the bank whose name holds the text. */
    private static QSubjectActivity openBank(DrawerActivity drawer, String bank) {
        RecyclerView banks = list(drawer, R.id.qbankRecylclerView);
        for (int i = 0; i < banks.getAdapter().getItemCount(); i++) {
            // The row's texts are joined with spaces and matched as a substring. This lets "legacy
            // question bank" match a longer bank name that contains it.
            if (String.join(" ", texts(row(banks, i))).contains(bank)) {
                row(banks, i).performClick();
                // The tapped row starts the subject screen, whose intent `follow` takes next.
                return follow(drawer, QSubjectActivity.class);
            }
        }
        throw new AssertionError(bank + " is not in " + rows(banks));
    }

    /** Taps the subject and the chapter, and waits for the chapter's first question and the exam types. */
    private static QSolvedActivity openChapter(QSubjectActivity subjects, String subject, String chapter) {
        row(list(subjects, R.id.subjectsRecyclerView), subject).performClick();
        QChaptersActivity chapters = follow(subjects, QChaptersActivity.class);
        row(list(chapters, R.id.chaptersRecyclerView), chapter).performClick();
        // Set from inside the request listener and read by the wait's lambda; both need an
        // effectively final holder they can share.
        AtomicBoolean examTypes = new AtomicBoolean();
        // Registered before `follow` sets up the question screen, so the exam-types request cannot
        // finish before anything is listening for it.
        RequestQueueProvider.getInstance(chapters).getRequestQueue()
                .addRequestFinishedListener(request -> {
                    // Matches on the URL's ending alone, so any request to that endpoint, from any
                    // screen, sets the flag.
                    if (request.getUrl().endsWith("/getExamTypes")) {
                        examTypes.set(true);
                    }
                });
        QSolvedActivity questions = follow(chapters, QSolvedActivity.class);
        // The filter dialog's exam spinner is later picked by name (for example "NEET"). Waiting
        // for this request first keeps `pick` from finding the spinner still empty.
        Waits.until("the exam types", examTypes::get);
        return questions;
    }

    /**
     * Polls until the question view shows exactly this text and the main layout is visible. The
     * failure message includes the text shown when the wait began.
     */
    private static void waitForQuestion(QSolvedActivity questions, String text) {
        MathView question = questions.findViewById(R.id.questionTextTextView);
        // Matching text alone is not enough, since the main layout is hidden when no question
        // matches the filters.
        Waits.until("the question " + text + " (shown: " + question.getText() + ")", () -> text.equals(question.getText())
                && questions.findViewById(R.id.mainLayout).getVisibility() == View.VISIBLE);
    }

    private static String shown(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Looks for the result message among all visible texts under the decor view. The message is
     * therefore expected as a view in the layout, not as a toast.
     */
    private static void submitAndSee(QSolvedActivity questions, String message) {
        questions.findViewById(R.id.saveNextQuestionButton).performClick();
        Waits.until(message, () -> texts(questions.getWindow().getDecorView()).contains(message));
    }

    /** Opens the filters from the menu, picks a difficulty, type and exam and applies them. */
    private static void filter(QSolvedActivity questions, String difficulty, String type, String exam) {
        // The menu item `R.id.one` opens the filter dialog, and the most recently shown dialog is
        // taken as that one.
        shadowOf(questions).clickMenuItem(R.id.one);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        pick(dialog.findViewById(R.id.que_difficulty_filter), difficulty);
        pick(dialog.findViewById(R.id.que_type_filter), type);
        pick(dialog.findViewById(R.id.que_exam_filter), exam);
        // Apply is tapped only after all three spinners are set, so each call replaces every
        // filter at once.
        dialog.findViewById(R.id.btn_apply_filters).performClick();
    }

    /**
     * Compares each adapter item to the text with `equals`, so only items that equal the given
     * String match. The first match is selected.
     */
    private static void pick(Spinner spinner, String item) {
        for (int i = 0; i < spinner.getCount(); i++) {
            if (item.equals(spinner.getItemAtPosition(i))) {
                spinner.setSelection(i);
                return;
            }
        }
        throw new AssertionError(item + " is not offered");
    }

    @Test
    public void practiseAChapterGoingThroughQuestionsAndCheckingAnswers() {
        DrawerActivity drawer = questionBanks();
        RecyclerView banks = list(drawer, R.id.qbankRecylclerView);
        // The row at index 0 is not checked. Rows 1 to 3 must be the three named banks, and the
        // list must hold exactly four rows.
        List<List<String>> bankRows = rows(banks);
        assertEquals(Arrays.asList(Arrays.asList(MY_BANK), Arrays.asList("Pinnacle Test Series"), Arrays.asList("Northstar Publications")),
                bankRows.subList(1, 4));
        assertEquals(4, bankRows.size());
        QSubjectActivity subjects = openBank(drawer, MY_BANK);
        RecyclerView subjectList = list(subjects, R.id.subjectsRecyclerView);
        assertEquals(Arrays.asList(Arrays.asList("Physics", "Class X Science"), Arrays.asList("Chemistry", "Class X Science")),
                rows(subjectList));
        row(subjectList, "Physics").performClick();
        QChaptersActivity chapters = follow(subjects, QChaptersActivity.class);
        assertEquals("Choose Chapter - Physics", chapters.getTitle().toString());
        RecyclerView chapterList = list(chapters, R.id.chaptersRecyclerView);
        // Each chapter row shows its name, then its question count.
        assertEquals(Arrays.asList(Arrays.asList("Motion", "3 questions"), Arrays.asList("Light", "4 questions")), rows(chapterList));
        row(chapterList, "Motion").performClick();
        QSolvedActivity questions = follow(chapters, QSolvedActivity.class);

        waitForQuestion(questions, "A car covers 100 m in 5 s. What is its average speed?");
        assertEquals("Single correct", shown(questions, R.id.questionTypeTextView));
        // Option 2 holds the right answer: 100 m / 5 s = 20 m/s.
        assertEquals("20 m/s", ((MathView) questions.findViewById(R.id.option2ValueTextView)).getText());
        questions.findViewById(R.id.nextButton).performClick();
        waitForQuestion(questions, "Which of these are vector quantities?");
        assertEquals("Multiple correct", shown(questions, R.id.questionTypeTextView));
        // Previous goes back from the second question to the first, so navigation moves both ways
        // before anything is answered.
        questions.findViewById(R.id.previousButton).performClick();
        waitForQuestion(questions, "A car covers 100 m in 5 s. What is its average speed?");

        // 10 m/s is wrong, and this question takes a mark off for it (marks -1.00)
        questions.findViewById(R.id.option1Layout).performClick();
        submitAndSee(questions, "Wrong Answer!");
        // After a wrong answer, the solution panel opens with the correct option key and the
        // worked solution.
        assertTrue(visible(questions, R.id.solutionLayout));
        assertEquals("Correct Answer : option2", shown(questions, R.id.correctAnswerTextView));
        assertEquals("Average speed = distance / time = 100 m / 5 s = 20 m/s.",
                ((MathView) questions.findViewById(R.id.solutionTextView)).getText());
        // Option 2's marker shows after submitting, even though option 1 was the one tapped.
        assertTrue(visible(questions, R.id.option2_selected));

        questions.findViewById(R.id.nextButton).performClick();
        waitForQuestion(questions, "Which of these are vector quantities?");
        // Moving on hides the previous question's solution until this one is submitted.
        assertFalse(visible(questions, R.id.solutionLayout));
        // Both options 1 and 3 are tapped before submitting, matching the key "option1,option3".
        questions.findViewById(R.id.option1Layout).performClick();
        questions.findViewById(R.id.option3Layout).performClick();
        submitAndSee(questions, "Correct Answer! Well done!");
        assertEquals("Correct Answer : option1,option3", shown(questions, R.id.correctAnswerTextView));
    }

    @Test
    public void filtersPickQuestionsByDifficultyTypeAndExam() {
        QSolvedActivity questions = openChapter(openBank(questionBanks(), MY_BANK), "Physics", "Light");
        waitForQuestion(questions, "What is the speed of light in vacuum?");

        // Hard, across all types and exams, leaves only the mirror question, which is shown first.
        filter(questions, "Hard", "All Types", "All Exams");
        waitForQuestion(questions, "An object is 30 cm in front of a concave mirror of focal length 10 cm. Where is its image?");
        filter(questions, "Any Difficulty", "MULTIPLE", "All Exams");
        waitForQuestion(questions, "Which of these can form a real image?");
        // Type and exam filters combine: NUMBER with NEET narrows the chapter to the
        // refractive-index question, which takes a typed number.
        filter(questions, "Any Difficulty", "NUMBER", "NEET");
        waitForQuestion(questions, "Light travels at 2 × 10⁸ m/s in glass. What is the refractive index of glass?");
        assertEquals("Numeric answer", shown(questions, R.id.questionTypeTextView));
        assertTrue(visible(questions, R.id.numberInputTextView));

        // Hard with NEET matches no question in this chapter. The main layout is hidden and a
        // toast asks for other filters.
        filter(questions, "Hard", "All Types", "NEET");
        Waits.until("the no-question message", () -> !visible(questions, R.id.mainLayout));
        assertEquals("Question not found for this criteria! Please change the filter and try again!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void answersAreKeptAndNumbersComparedAsNumbers() {
        QSolvedActivity questions = openChapter(openBank(questionBanks(), MY_BANK), "Chemistry", "Atoms and Molecules");
        waitForQuestion(questions, "What is the atomic number of carbon?");
        questions.findViewById(R.id.option1Layout).performClick();
        submitAndSee(questions, "Wrong Answer!");
        // A second submit on an answered question does not re-check it; it only shows a toast.
        questions.findViewById(R.id.saveNextQuestionButton).performClick();
        assertEquals("You have already submitted answer for this! Please move to next question.", ShadowToast.getTextOfLatestToast());

        questions.findViewById(R.id.nextButton).performClick();
        waitForQuestion(questions, "What is the molar mass of water in g/mol?");
        // the key is 18.0
        ((TextView) questions.findViewById(R.id.numberInputTextView)).setText("18");
        // Typing "18" against the key 18.0 counts as correct, which a plain text comparison would
        // not allow.
        submitAndSee(questions, "Correct Answer! Well done!");

        // going back shows the answers given
        questions.findViewById(R.id.previousButton).performClick();
        waitForQuestion(questions, "What is the atomic number of carbon?");
        // Going back shows option 1, the one given earlier, still marked, while option 2 stays
        // unmarked.
        assertTrue(visible(questions, R.id.option1_selected));
        assertFalse(visible(questions, R.id.option2_selected));
        questions.findViewById(R.id.nextButton).performClick();
        waitForQuestion(questions, "What is the molar mass of water in g/mol?");
        // The typed number comes back in the input field when the question is shown again.
        assertEquals("18", shown(questions, R.id.numberInputTextView));
    }

    @Test
    public void eachBankHasItsOwnSubjectsChaptersAndQuestions() {
        DrawerActivity drawer = questionBanks();
        // The legacy bank has its own Physics chapters and counts (2 and 0) for the same chapter
        // names.
        QSubjectActivity legacy = openBank(drawer, "legacy question bank");
        row(list(legacy, R.id.subjectsRecyclerView), "Physics").performClick();
        QChaptersActivity legacyChapters = follow(legacy, QChaptersActivity.class);
        assertEquals(Arrays.asList(Arrays.asList("Motion", "2 questions"), Arrays.asList("Light", "0 questions")),
                rows(list(legacyChapters, R.id.chaptersRecyclerView)));
        row(list(legacyChapters, R.id.chaptersRecyclerView), "Motion").performClick();
        waitForQuestion(follow(legacyChapters, QSolvedActivity.class), "What is the SI unit of acceleration?");

        QSubjectActivity pinnacle = openBank(drawer, "Pinnacle Test Series");
        assertEquals(Arrays.asList(Arrays.asList("Mathematics", "JEE Foundation"), Arrays.asList("Biology", "NEET Foundation")),
                rows(list(pinnacle, R.id.subjectsRecyclerView)));
        QSolvedActivity questions = openChapter(pinnacle, "Mathematics", "Quadratic Equations");
        // This chapter has two questions, so the second Next runs past the end and shows the first
        // one again.
        waitForQuestion(questions, "What are the roots of x² − 5x + 6 = 0?");
        questions.findViewById(R.id.nextButton).performClick();
        waitForQuestion(questions, "What is the sum of the roots of 2x² − 8x + 3 = 0?");
        // past the last question the chapter starts over
        questions.findViewById(R.id.nextButton).performClick();
        waitForQuestion(questions, "What are the roots of x² − 5x + 6 = 0?");

        QSubjectActivity northstar = openBank(drawer, "Northstar Publications");
        // This bank has no subjects, so the screen shows its no-subjects message instead of a
        // list.
        Waits.until("the no-subjects message", () -> visible(northstar, R.id.noDlpSubjectTextView));
    }

    @Test
    public void numericQuestionWithoutOptionTextTakesANumber() {
        Object refraction = StandIn.call("Backend", "find", "qbankQuestions", "id", "7014");
        // The value `setText` returns is written back in the finally block, so the question record
        // with id 7014 is left as it was for other tests.
        String unit = StandIn.setText(refraction, "option1", "");
        try {
            QSolvedActivity questions = openChapter(openBank(questionBanks(), MY_BANK), "Physics", "Light");
            waitForQuestion(questions, "What is the speed of light in vacuum?");
            // With option 1's text empty, the NUMBER filter must still offer the question, and it
            // must still show the number input.
            filter(questions, "Any Difficulty", "NUMBER", "All Exams");
            waitForQuestion(questions, "Light travels at 2 × 10⁸ m/s in glass. What is the refractive index of glass?");
            assertTrue(visible(questions, R.id.numberInputTextView));
        } finally {
            StandIn.setText(refraction, "option1", unit);
        }
    }
}
