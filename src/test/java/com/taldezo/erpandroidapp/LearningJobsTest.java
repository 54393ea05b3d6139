/*
 * Robolectric tests for the Learning section: subjects, then a subject's chapters, then a
 * chapter's content screen with Videos, Documents and Assignments tabs. `openMotion` walks the
 * whole path from the dashboard card for a logged-in student. `tab`, `tabList` and `search` then
 * read and filter the list of the content fragment that is currently resumed. Different students
 * cover playing lectures, taking a chapter test, and being refused because of the device limit, a
 * session open elsewhere, or a missing profile. `Waits.settle` and `settle` let background answers
 * arrive before each read.
 */
package com.taldezo.erpandroidapp;

import static com.taldezo.erpandroidapp.ExamSteps.awaitStarted;
import static com.taldezo.erpandroidapp.ExamSteps.startExam;
import static com.taldezo.erpandroidapp.ExamSteps.text;
import static com.taldezo.erpandroidapp.LearningScreens.loginAs;
import static com.taldezo.erpandroidapp.LearningScreens.nextStarted;
import static com.taldezo.erpandroidapp.LearningScreens.open;
import static com.taldezo.erpandroidapp.LearningScreens.openCard;
import static com.taldezo.erpandroidapp.LearningScreens.resumed;
import static com.taldezo.erpandroidapp.LearningScreens.row;
import static com.taldezo.erpandroidapp.LearningScreens.rowWith;
import static com.taldezo.erpandroidapp.LearningScreens.rows;
import static com.taldezo.erpandroidapp.LearningScreens.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioButton;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.taldezo.erpandroidapp.domain.service.Chapter;
import com.taldezo.erpandroidapp.ui.adapter.DlpChaptersAdapter;
import com.taldezo.erpandroidapp.ui.dlp.DlpChaptersActivity;
import com.taldezo.erpandroidapp.ui.dlp.DlpContentActivity;
import com.taldezo.erpandroidapp.ui.dlp.DlpContentFragment;
import com.taldezo.erpandroidapp.ui.dlp.DlpSubjectsFragment;
import com.taldezo.erpandroidapp.ui.exam.ExamActivity;
import com.taldezo.erpandroidapp.ui.exam.ExamDetails;
import com.taldezo.erpandroidapp.ui.exam.ExamResultActivity;
import com.taldezo.erpandroidapp.ui.media.FullScreenActivity;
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

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** Learning: subjects, a subject's chapters, a chapter's videos, documents and exams. */
@RunWith(RobolectricTestRunner.class)
public class LearningJobsTest {

    /** From the dashboard's Learning card to the Motion chapter's content screen. */
    static DlpContentActivity openMotion(DrawerActivity drawer) {
        // `openCard` returns the subjects fragment once the Learning card has been tapped.
        DlpSubjectsFragment subjects = openCard(drawer, R.id.img_learning, DlpSubjectsFragment.class);
        RecyclerView subjectList = subjects.getView().findViewById(R.id.subjectsRecyclerView);
        // `rows(list, 2)` waits for at least two rows and returns each row's texts joined with " |
        // ".
        assertEquals(Arrays.asList("Physics | Class X Science", "Chemistry | Class X Science"), rows(subjectList, 2));
        row(subjectList, 0).performClick();
        // The chapters screen is built from the intent that the subject tap started.
        DlpChaptersActivity chapters = open(DlpChaptersActivity.class, nextStarted(drawer, DlpChaptersActivity.class));
        assertEquals("Physics - Chapters", chapters.getTitle().toString());
        RecyclerView chapterList = chapters.findViewById(R.id.chaptersRecyclerView);
        assertEquals(Arrays.asList("Motion | 12 questions", "Laws of Motion | 8 questions"), rows(chapterList, 2));
        row(chapterList, 0).performClick();
        // The content screen is built from the intent started by tapping the Motion chapter.
        DlpContentActivity content = open(DlpContentActivity.class, nextStarted(chapters, DlpContentActivity.class));
        Waits.settle(); // the device check, then the tabs and their content
        return content;
    }

    /** The list of the tab now shown, once it has this many rows. */
    static List<String> tab(DlpContentActivity content, int position, int atLeast) {
        // Waits for a content fragment to be resumed before touching the tabs, which exist only
        // after the device check.
        tabList(content);
        ((TabLayout) content.findViewById(R.id.dlpTabs)).getTabAt(position).select();
        // Lets the newly selected tab's fragment resume and load its rows.
        settle();
        return rows(tabList(content), atLeast);
    }

    static RecyclerView tabList(DlpContentActivity content) {
        Waits.until("the content tabs", () -> resumed(content.getSupportFragmentManager(), DlpContentFragment.class) != null);
        // The resumed DlpContentFragment is the tab currently shown. Every tab uses the same
        // recycler id, so this is the list of whichever tab is selected.
        return resumed(content.getSupportFragmentManager(), DlpContentFragment.class).getView().findViewById(R.id.dlpVideosRecyclerview);
    }

    static void search(DlpContentActivity content, String text) {
        Waits.settle(); // the tab's content answers first
        ((SearchView) shadowOf(content).getOptionsMenu().findItem(R.id.action_search).getActionView()).setQuery(text, false);
        // Lets the filter reach the list before the caller counts its rows.
        settle();
    }

    @Test
    public void subjectsChaptersAndAChaptersVideosDocumentsAndExamsInTabsWithSearch() {
        DlpContentActivity content = openMotion(loginAs("S1001", "pass1001").get());
        assertEquals("Motion", content.getTitle().toString());
        List<String> videos = tab(content, 0, 2);
        TabLayout tabs = content.findViewById(R.id.dlpTabs);
        // The tab labels are read in upper case.
        assertEquals("VIDEOS DOCUMENTS ASSIGNMENTS", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText() + " " + tabs.getTabAt(2).getText());
        assertEquals(2, videos.size());
        // The row text is the assertion message, so a mismatch shows the whole row.
        assertTrue(videos.get(0), videos.get(0).startsWith("Distance and displacement | Scalars and vectors in motion | Mr. Deshmukh"));
        assertTrue(videos.get(1), videos.get(1).startsWith("Velocity and acceleration"));
        search(content, "ve");
        // "ve" matches both lectures, in "vectors" and "Velocity", so nothing is filtered out.
        assertEquals(2, tabList(content).getAdapter().getItemCount());
        search(content, "velo");
        // The narrower query is awaited, because the count can drop later than `settle` returns.
        Waits.until("the search", () -> tabList(content).getAdapter().getItemCount() == 1);
        assertTrue(rows(tabList(content), 1).get(0).startsWith("Velocity and acceleration"));

        List<String> documents = tab(content, 1, 2);
        assertTrue(documents.get(0).startsWith("Motion notes") && documents.get(1).startsWith("Numericals on motion"));
        List<String> exams = tab(content, 2, 2);
        // Exam rows show the duration as hh:mm; here it is one hour.
        assertTrue(exams.get(0), exams.get(0).startsWith("Motion unit test | Duration: 01:00"));
        assertTrue(exams.get(0), exams.get(0).endsWith("Start Exam"));
        // A taken practice quiz ends with See Result and a new unit test with Start Exam.
        assertTrue(exams.get(1), exams.get(1).startsWith("Motion practice quiz") && exams.get(1).endsWith("See Result"));
        for (int i = 0; i < 2; i++) { // each chapter test runs when its exam does
            // The stored times of exams 1231 and 1232 are formatted the same way the row formats
            // them, so the times on each row must match its exam's record.
            String start = Utils.convertDate(new Date(Long.parseLong(StandIn.stored("exams", 1231 + i, "startDate"))), "MMM dd hh:mm");
            String end = Utils.convertDate(new Date(Long.parseLong(StandIn.stored("exams", 1231 + i, "endDate"))), "MMM dd hh:mm");
            assertTrue(exams.get(i), exams.get(i).contains("Starts at: " + start + " | Ends at: " + end));
        }
        search(content, "quiz");
        // The search also filters the Assignments tab: "quiz" leaves one exam.
        assertEquals(1, tabList(content).getAdapter().getItemCount());
    }

    @Test
    public void aLecturePlaysInThePlayerAndExamsOpenAsInExams() {
        DlpContentActivity content = openMotion(loginAs("S1001", "pass1001").get());
        RecyclerView videos = tabList(content);
        // A streamed lecture: its versions come from getVideo, then PLAY at the chosen quality.
        rowWith(videos, "Distance and displacement").findViewById(R.id.playVideoButton).performClick();
        // Waits for the quality dialog, which is shown only once getVideo answers.
        Dialog quality = LearningScreens.qualityDialog();
        // Each choice shows its size in MB next to the quality name.
        assertEquals("High (50.0 MBs)", ((RadioButton) quality.findViewById(R.id.videoQualityHighRadioButton)).getText().toString());
        assertEquals("Medium (25.0 MBs)", ((RadioButton) quality.findViewById(R.id.videoQualityMediumRadioButton)).getText().toString());
        ((RadioButton) quality.findViewById(R.id.videoQualityMediumRadioButton)).setChecked(true);
        TextView play = quality.findViewById(R.id.downloadVideoButton);
        // When a lecture is only streamed, the dialog's button reads PLAY.
        assertEquals("PLAY", play.getText().toString());
        play.performClick();
        Intent player = nextStarted(content, FullScreenActivity.class);
        // The Medium choice picks the 480 version's address.
        assertEquals("https://streaming.example/lectures/1221/480.mp4", player.getStringExtra("url"));
        // The bytes at offset 4 of an MP4 file hold the `ftyp` box type. This checks that the
        // address serves an MP4 video.
        assertEquals("ftyp", new String(StandIn.fetch(player.getStringExtra("url")), 4, 4, StandardCharsets.US_ASCII));
        // The player is also told which lecture it plays.
        assertEquals(1221, player.getIntExtra("classworkId", 0));
        // A lecture at a plain address goes straight to the player.
        rowWith(videos, "Velocity and acceleration").findViewById(R.id.playVideoButton).performClick();
        player = nextStarted(content, FullScreenActivity.class);
        // No dialog opens here; the player gets the lecture's own address.
        assertEquals("https://streaming.videoapp.example/lectures/1222.mp4", player.getStringExtra("url"));
        assertEquals("ftyp", new String(StandIn.fetch(player.getStringExtra("url")), 4, 4, StandardCharsets.US_ASCII));

        // Switching to Assignments waits until both exams are listed.
        tab(content, 2, 2);
        RecyclerView exams = tabList(content);
        rowWith(exams, "Motion unit test").findViewById(R.id.examActionButton).performClick();
        // Start Exam opens ExamDetails for exam 1231, the same screen the Exams section uses.
        assertEquals(1231, nextStarted(content, ExamDetails.class).getIntExtra("examId", 0));
        rowWith(exams, "Motion practice quiz").findViewById(R.id.examActionButton).performClick();
        // See Result opens the result screen, which shows the quiz's 5/10 score.
        assertEquals("5/10", score(open(ExamResultActivity.class, nextStarted(content, ExamResultActivity.class))));
    }

    @Test
    public void aChapterTestIsTakenAndSubmittedAsInExams() {
        // S1203 is a student who has not yet taken the Motion unit test.
        DlpContentActivity content = openMotion(loginAs("S1203", "pass1203").get());
        tab(content, 2, 2);
        rowWith(tabList(content), "Motion unit test").findViewById(R.id.examActionButton).performClick();
        ExamDetails details = open(ExamDetails.class, nextStarted(content, ExamDetails.class));
        // The details load in the background; the hidden progress bar marks when they are ready.
        Waits.until("the exam", () -> details.findViewById(R.id.examProgressBar).getVisibility() == View.GONE);
        assertEquals("Motion unit test", text(details, R.id.examTitleTextView));
        assertEquals("3", text(details, R.id.noOfQuestionsValueTextView));
        // `startExam` moves from the details screen into ExamActivity.
        ExamActivity exam = startExam(details);
        // The first option is chosen for two of the three questions, each saved in turn; the third
        // is left unanswered.
        exam.findViewById(R.id.option1Layout).performClick();
        exam.findViewById(R.id.saveNextQuestionButton).performClick();
        exam.findViewById(R.id.option1Layout).performClick();
        exam.findViewById(R.id.saveNextQuestionButton).performClick();
        exam.findViewById(R.id.submitExamButton).performClick();
        // Submitting asks for confirmation in a dialog before the answers are sent.
        ShadowDialog.getLatestDialog().findViewById(R.id.submitExamConfirmButton).performClick();
        // The result screen is started only after submission finishes, so its start is awaited.
        assertEquals("4/12", score(open(ExamResultActivity.class, awaitStarted(exam, ExamResultActivity.class))));
    }

    private static String score(ExamResultActivity result) {
        // The score is read only after the analysis layout shows, since both fill in from the same
        // answer.
        Waits.until("the result", () -> result.findViewById(R.id.analysisLayout).getVisibility() == View.VISIBLE);
        return text(result, R.id.examScoreTextView);
    }

    @Test
    public void contentIsRefusedBeyondTheDeviceLimit() {
        // S1201 has reached the device limit.
        DlpContentActivity content = openMotion(loginAs("S1201", "pass1201").get());
        String refused = "You have exceeded limit for number of devices for content access. Please contact your Admin to re-activate your account.";
        Waits.until("the device check", () -> refused.equals(ShadowToast.getTextOfLatestToast()));
        settle();
        // After the refusal no tabs are built, so the pager has no adapter.
        assertNull(((ViewPager) content.findViewById(R.id.dlpContentViewPager)).getAdapter());
    }

    @Test
    public void contentIsRefusedWhileOpenOnAnotherDevice() {
        // S1202 has the content open on another device.
        DlpContentActivity content = openMotion(loginAs("S1202", "pass1202").get());
        Waits.until("the session check", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && "Blocked".equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
        AlertDialog blocked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Logins from multiple devices is detected. Please logout from other devices.", shadowOf(blocked).getMessage().toString());
        // The Blocked dialog cannot be cancelled, so it cannot be dismissed to reach the content.
        assertFalse(shadowOf(blocked).isCancelable());
        assertNull(((ViewPager) content.findViewById(R.id.dlpContentViewPager)).getAdapter());
    }

    @Test
    public void contentWithoutAStoredProfileClosesWithAMessage() {
        // The intent is built by hand with no login, so no profile is stored.
        Intent motion = new Intent(RuntimeEnvironment.getApplication(), DlpContentActivity.class)
                .putExtra("selectedChapter", 1211).putExtra("selectedPackage", 11).putExtra("selectedChapterName", "Motion");
        // The activity finishes in `create`, both with no saved state and with an empty Bundle.
        assertTrue(Robolectric.buildActivity(DlpContentActivity.class, motion).create().get().isFinishing());
        assertTrue(Robolectric.buildActivity(DlpContentActivity.class, motion).create(new Bundle()).get().isFinishing());
        // The toast tells the student to log in again.
        assertEquals("Invalid profile! Please logout and login again.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void contentMadeAgainShowsTheChapterAgain() {
        Intent motion = openMotion(loginAs("S1001", "pass1001").get()).getIntent();
        // A second screen built from the first screen's intent loads the same chapter.
        ActivityController<DlpContentActivity> content = Robolectric.buildActivity(DlpContentActivity.class, motion).setup();
        Waits.settle();
        assertEquals(2, rows(tabList(content.get()), 2).size());
        // After recreate the new instance must load the Motion chapter's videos again from the
        // same intent.
        content.recreate();
        Waits.settle();
        List<String> videos = rows(tabList(content.get()), 2);
        assertTrue(videos.get(0), videos.get(0).startsWith("Distance and displacement"));
    }

    @Test
    public void lawsOfMotionShowsItsCountOnAReusedRowAndPlaysALectureWithoutVersions() {
        DrawerActivity drawer = loginAs("S1001", "pass1001").get();
        DlpSubjectsFragment subjects = openCard(drawer, R.id.img_learning, DlpSubjectsFragment.class);
        rowWith(subjects.getView().findViewById(R.id.subjectsRecyclerView), "Physics").performClick();
        DlpChaptersActivity chapters = open(DlpChaptersActivity.class, nextStarted(drawer, DlpChaptersActivity.class));
        RecyclerView chapterList = chapters.findViewById(R.id.chaptersRecyclerView);
        // Revision is given no question count, unlike Laws of Motion.
        Chapter revision = new Chapter();
        revision.setChapterName("Revision");
        Chapter laws = new Chapter();
        laws.setChapterName("Laws of Motion");
        laws.setQuestionsCount(8);
        DlpChaptersAdapter adapter = new DlpChaptersAdapter(List.of(revision, laws));
        DlpChaptersAdapter.ChaptersViewHolder holder = adapter.onCreateViewHolder(chapterList, 0);
        adapter.onBindViewHolder(holder, 0);
        // One holder is bound to Revision and then Laws of Motion. Laws must show its own count,
        // 8, with nothing left from Revision.
        adapter.onBindViewHolder(holder, 1);
        assertEquals("Laws of Motion | 8 questions", LearningScreens.texts(holder.itemView));

        // Newton's first law is streamed but its server lists no versions: a picked quality plays it as it is.
        rowWith(chapterList, "Laws of Motion").performClick();
        DlpContentActivity content = open(DlpContentActivity.class, nextStarted(chapters, DlpContentActivity.class));
        // Waits for the device check and the tabs before the list is read.
        Waits.settle();
        rowWith(tabList(content), "Newton's first law").findViewById(R.id.playVideoButton).performClick();
        Dialog quality = LearningScreens.qualityDialog();
        ((RadioButton) quality.findViewById(R.id.videoQualityMediumRadioButton)).setChecked(true);
        quality.findViewById(R.id.downloadVideoButton).performClick();
        // With no versions to choose from, the lecture's base address goes to the player as it
        // stands.
        assertEquals("https://streaming.example/lectures/1225", nextStarted(content, FullScreenActivity.class).getStringExtra("url"));
    }
}
