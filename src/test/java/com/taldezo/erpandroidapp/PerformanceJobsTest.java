/*
 * Checks the My Performance screen end to end on Robolectric. A seeded student logs in to the
 * drawer and taps the performance card, and each exam row's texts are compared with an expected
 * list. The full report is then opened in the web view, and the page at its URL is checked. A
 * second test binds one ReportSubjectAdapter holder first to a subject without a score and then to
 * a scored one, to prove the second bind sets both visibility and text again.
 */
package com.taldezo.erpandroidapp;

import static com.taldezo.erpandroidapp.QuestionBankJobsTest.follow;
import static com.taldezo.erpandroidapp.QuestionBankJobsTest.list;
import static com.taldezo.erpandroidapp.QuestionBankJobsTest.rows;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.taldezo.erpandroidapp.domain.service.ExamStudentSubjectAnalysis;
import com.taldezo.erpandroidapp.ui.adapter.ReportSubjectAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/** My performance from the dashboard's My Performance card. */
@RunWith(RobolectricTestRunner.class)
public class PerformanceJobsTest {

    /**
     * Formats a start time with the device's default locale, so the expected strings follow
     * whatever locale the test runs under; this pattern has to match what the row shows, or every
     * row comparison below fails.
     */
    private static String date(long millis) {
        return new SimpleDateFormat("MMM dd HH:mm", Locale.getDefault()).format(new Date(millis));
    }

    @Test
    public void eachExamShowsScoreRankTopperAndSubjectsAndTheFullReportOpens() {
        DrawerActivity drawer = StartAndLoginTest.loginToDrawer();
        drawer.findViewById(R.id.img_performance).performClick();
        RecyclerView exams = list(drawer, R.id.performance_rcv);

        // Each row is compared as the ordered list of texts that rows reads from it, so an extra,
        // missing or reordered text fails the comparison.
        List<List<String>> rows = rows(exams);
        // Three exams are expected, newest first: the timestamps fall from 1710322200000 to
        // 1709112600000 to 1705300200000.
        assertEquals(3, rows.size());
        // absent: no rank, no subjects
        assertEquals(Arrays.asList("Weekly Quiz 3", date(1710322200000L), "20 questions", "40 marks", "Topper: 35 / 40", "AB"),
                rows.get(0));
        // A scored exam adds its rank, the score over the total and one Subject:score text per
        // subject; here the total shows as 132.0, while subject scores show as given, 70 and 62.
        assertEquals(Arrays.asList("Mid-term Examination", date(1709112600000L), "75 questions", "200 marks", "Rank :1 / 4",
                "Topper: 132 / 200", "132.0/200", "Physics:70", "Chemistry:62"), rows.get(1));
        assertEquals(Arrays.asList("Unit Test 1", date(1705300200000L), "50 questions", "100 marks", "Rank :2 / 3",
                "Topper: 78.5 / 100", "56.75/100", "Physics:30.5", "Chemistry:26.25"), rows.get(2));

        // The full report's URL carries the logged-in student's token and iid=1, and it is
        // asserted whole, so a change to either part fails.
        drawer.findViewById(R.id.view_full_report).performClick();
        WebView page = follow(drawer, GeneralWebView.class).findViewById(R.id.generalWebView);
        String url = shadowOf(page).getLastLoadedUrl();
        assertEquals("https://portal.example/perfeb366317bac1f27a9cdc51d26266d7fe02beeb51.php?token=ut-1001-7f3c9a&iid=1", url);
        // The page's bytes are read as UTF-8 and must list both a scored exam and an absent one
        // with its top score.
        String report = new String(StandIn.fetch(url), StandardCharsets.UTF_8);
        assertTrue(report, report.contains("Unit Test 1: score 56.75 of 100, rank 2 of 3, Physics 30.5, Chemistry 26.25, top score 78.5"));
        assertTrue(report, report.contains("Weekly Quiz 3: absent, top score 35"));
    }

    @Test
    public void subjectRowReusedForAScoredSubjectIsShownAgain() {
        // The first subject has no score. Binding it first leaves the holder in whatever state an
        // unscored subject gets, so the later bind of the scored subject must reset both
        // visibility and text.
        ExamStudentSubjectAnalysis unscored = new ExamStudentSubjectAnalysis();
        unscored.setSubject("Biology");
        ExamStudentSubjectAnalysis scored = new ExamStudentSubjectAnalysis();
        scored.setSubject("Physics");
        scored.setScore(new BigDecimal("70"));
        ReportSubjectAdapter adapter = new ReportSubjectAdapter(Arrays.asList(unscored, scored), RuntimeEnvironment.getApplication());
        // One holder is created under a plain FrameLayout parent and bound twice, the way a
        // RecyclerView reuses a row.
        ReportSubjectAdapter.SubjectViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        adapter.onBindViewHolder(holder, 0);
        adapter.onBindViewHolder(holder, 1);
        assertEquals(View.VISIBLE, holder.itemView.getVisibility());
        assertEquals("Physics:70", ((TextView) holder.itemView).getText().toString());
    }
}
