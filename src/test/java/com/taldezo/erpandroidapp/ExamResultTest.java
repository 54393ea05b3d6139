/*
 * Robolectric tests that log a seeded student in, go through the Exams screen's Past tab into
 * ExamResultActivity, and check what the result screen shows. They cover the score, counts and
 * rank, the messages for unpublished and unattempted results, the display-only review in
 * ExamActivity, and the OMR, paper and report links. openPastResult is the shared path: it reuses
 * or opens the exams home, selects the Past page, taps the exam row's action button and builds the
 * result activity from the intent the drawer started. The ExamSteps text helper returns null for a
 * hidden or non-text view, so assertNull here means the view is not shown.
 */
package com.taldezo.erpandroidapp;

import static com.taldezo.erpandroidapp.ExamSteps.list;
import static com.taldezo.erpandroidapp.ExamSteps.loginAs;
import static com.taldezo.erpandroidapp.ExamSteps.openExams;
import static com.taldezo.erpandroidapp.ExamSteps.row;
import static com.taldezo.erpandroidapp.ExamSteps.started;
import static com.taldezo.erpandroidapp.ExamSteps.tab;
import static com.taldezo.erpandroidapp.ExamSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.webkit.WebView;

import androidx.viewpager.widget.ViewPager;

import com.taldezo.erpandroidapp.ui.exam.ExamActivity;
import com.taldezo.erpandroidapp.ui.exam.ExamResultActivity;
import com.taldezo.erpandroidapp.ui.exam.ExamsHomeFragment;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDownloadManager;

/** The result of an exam (ExamResultActivity), its review with solutions, and the OMR, paper and report links. */
@RunWith(RobolectricTestRunner.class)
public class ExamResultTest {

    /** From the app's start: the student's Past tab, the exam's button, and its result once loaded. */
    private static ExamResultActivity openPastResult(DrawerActivity drawer, String examName) {
        // find looks only at child fragments of each hosted fragment. Reusing a home that is
        // already shown lets a second call in the same test skip tapping the dashboard card again.
        ExamsHomeFragment shown = ExamSteps.find(drawer, ExamsHomeFragment.class);
        ExamsHomeFragment home = shown != null ? shown : openExams(drawer);
        ((ViewPager) home.getView().findViewById(R.id.examContentViewPager)).setCurrentItem(2);
        Waits.until("the Past exams", () -> tab(home, 2).getView() != null && list(tab(home, 2)).getAdapter() != null);
        // row returns null when no row shows the name, so a missing exam fails here with a
        // NullPointerException.
        row(list(tab(home, 2)), examName).findViewById(R.id.examActionButton).performClick();
        // started takes the drawer's next started intent and asserts its class. Robolectric does
        // not launch that screen, so the test builds it from the intent.
        ExamResultActivity result = Robolectric.buildActivity(ExamResultActivity.class, started(drawer, ExamResultActivity.class)).setup().get();
        // Both conditions are needed. text gives null until the title is visible, and the progress
        // bar must be gone so the loaded values are read rather than placeholders.
        Waits.until("the result", () -> result.findViewById(R.id.progressBar).getVisibility() == View.GONE && text(result, R.id.examTitleTextView) != null);
        return result;
    }

    @Test
    public void resultShowsScoreCountsAndRankAmongThoseWhoSubmitted() {
        ExamResultActivity result = openPastResult(loginAs("S1001"), "English Grammar Quiz");
        assertEquals("English Grammar Quiz", text(result, R.id.examTitleTextView));
        // The counts agree with one another: 3 attempted is 2 correct plus 1 incorrect, and the
        // one reviewed question is the one flagged in the review test.
        assertEquals("3", text(result, R.id.attemptedCountTextView));
        assertEquals("2", text(result, R.id.correctCountTextView));
        assertEquals("1", text(result, R.id.incorrectCountTextView));
        assertEquals("1", text(result, R.id.reviewedCountTextView));
        assertEquals("4/6", text(result, R.id.examScoreTextView));
        // A rank of 2/3 is second place among the three who submitted. It agrees with the report
        // text below ("rank 2 of 3").
        assertEquals("2/3", text(result, R.id.rankTextView));
        assertEquals("6/6", text(result, R.id.topperScoreTextView));
        assertEquals("Total 3 questions", text(result, R.id.totalQuestionsTextView));
    }

    @Test
    public void unpublishedAndUnattemptedResultsSaySo() {
        DrawerActivity drawer = loginAs("S1001");
        ExamResultActivity unpublished = openPastResult(drawer, "Geography Test");
        assertEquals("Exam result is not published by your institute yet. Please check later.", text(unpublished, R.id.examAnalysisErrorTextView));
        // An unpublished result hides the whole analysis block but still offers the review button.
        assertEquals(View.GONE, unpublished.findViewById(R.id.analysisLayout).getVisibility());
        assertEquals(View.VISIBLE, unpublished.findViewById(R.id.reviewExamButton).getVisibility());

        ExamResultActivity missed = openPastResult(drawer, "History Unit Test");
        assertEquals("You did not attempt this exam", text(missed, R.id.examAnalysisErrorTextView));
        assertEquals("VIEW EXAM QUESTIONS", text(missed, R.id.reviewExamButton));
        assertEquals(View.VISIBLE, missed.findViewById(R.id.downloadPDfQuestionPaper).getVisibility());
        // A null here means the OMR link is hidden for an exam the student never attempted, while
        // the question paper link stays visible.
        assertNull(text(missed, R.id.downloadOmrSheet));
    }

    @Test
    public void reviewShowsEachAnswerWithItsSolution() {
        ExamResultActivity result = openPastResult(loginAs("S1001"), "English Grammar Quiz");
        result.findViewById(R.id.examAnalysisButton).performClick();
        Intent open = started(result, ExamActivity.class);
        // The result screen opens ExamActivity in display-only mode through this boolean extra.
        assertTrue(open.getBooleanExtra("ExamDisplayOnly", false));
        ExamActivity review = Robolectric.buildActivity(ExamActivity.class, open).setup().get();
        assertEquals("Review", text(review, R.id.examTimerTextView));
        // Both checks are null because review mode hides the submit and save buttons.
        assertNull(text(review, R.id.submitExamButton));
        assertNull(text(review, R.id.saveNextQuestionButton));
        assertEquals(View.VISIBLE, review.findViewById(R.id.solutionLayout).getVisibility());
        assertEquals("Correct answer: option2", text(review, R.id.correctAnswerTextView));
        assertEquals("Time spent: 30 s", text(review, R.id.timeSpentTextView));
        assertEquals("Marks:2", text(review, R.id.marksTextView));
        review.findViewById(R.id.nextButton).performClick();
        // Two taps move the review from question 1 to question 3. That question is the flagged
        // one, which scores 0 marks.
        review.findViewById(R.id.nextButton).performClick();
        assertEquals("3", text(review, R.id.questionNumberTextView));
        assertEquals("Correct answer: option3", text(review, R.id.correctAnswerTextView));
        assertEquals("Marks:0", text(review, R.id.marksTextView));
        assertEquals(View.VISIBLE, review.findViewById(R.id.flaggedImageView).getVisibility());
    }

    @Test
    public void omrSheetAndPaperDownloadAndFullReportOpens() {
        ExamResultActivity result = openPastResult(loginAs("S1001"), "English Grammar Quiz");
        // Under Robolectric the DownloadManager is shadowed, so enqueued requests are recorded and
        // not run. getRequestCount counts those requests.
        DownloadManager downloads = result.getSystemService(DownloadManager.class);
        ShadowDownloadManager shadowDownloads = shadowOf(downloads);
        result.findViewById(R.id.downloadOmrSheet).performClick();
        result.findViewById(R.id.downloadPDfQuestionPaper).performClick();
        assertEquals(2, shadowDownloads.getRequestCount());
        // The requests keep the click order: index 0 is the OMR sheet and index 1 is the question
        // paper.
        ShadowDownloadManager.ShadowRequest omr = shadowOf(shadowDownloads.getRequest(0));
        assertEquals("https://upload.example:8443/storage/omr/905.png", omr.getUri().toString());
        assertEquals("OMR_905.png", omr.getTitle().toString());
        assertEquals("image/*", omr.getMimeType().toString());
        // The file is saved under the public Downloads directory, with the same name as the
        // request title.
        assertTrue(omr.getDestination().getPath().endsWith(Environment.DIRECTORY_DOWNLOADS + "/OMR_905.png"));
        ShadowDownloadManager.ShadowRequest paper = shadowOf(shadowDownloads.getRequest(1));
        assertEquals("https://upload.example:8443/storage/papers/905.pdf", paper.getUri().toString());
        assertEquals("Question_Paper_905.pdf", paper.getTitle().toString());
        assertEquals("application/pdf", paper.getMimeType().toString());
        // Bytes 1 to 3 of a PNG file are the ASCII letters "PNG", and a PDF file begins with
        // "%PDF". These checks confirm the served files match their MIME types.
        assertEquals("PNG", new String(StandIn.fetch(omr.getUri().toString()), 1, 3, StandardCharsets.US_ASCII));
        assertTrue(new String(StandIn.fetch(paper.getUri().toString()), StandardCharsets.US_ASCII).startsWith("%PDF"));

        result.findViewById(R.id.viewFullReportButton).performClick();
        Intent report = started(result, GeneralWebView.class);
        String url = report.getStringExtra("webViewUrl");
        // Passing url as the message shows the actual address when the check fails. The query must
        // end exactly with the token, tid and iid shown.
        assertTrue(url, url.startsWith("https://portal.example/") && url.endsWith("?token=ut-1001-7f3c9a&tid=905&iid=1"));
        GeneralWebView page = Robolectric.buildActivity(GeneralWebView.class, report).setup().get();
        // getLastLoadedUrl confirms the WebView loaded exactly the URL passed in the extra.
        assertEquals(url, shadowOf((WebView) page.findViewById(R.id.generalWebView)).getLastLoadedUrl());
        // The report's figures must match the result screen asserted in the first test: 4 of 6,
        // rank 2 of 3, and 2 correct.
        assertEquals("Report of English Grammar Quiz for Asha Patil\nScore 4 of 6, rank 2 of 3, top score 6\n"
                + "Solved 3, correct 2, flagged 1\nQ1: 2 marks\nQ2: 2 marks\nQ3: 0 marks\n",
                new String(StandIn.fetch(url), StandardCharsets.UTF_8));
    }
}
