/*
 * Robolectric tests for the exams screen, driven through the ExamSteps helpers. Each test logs in
 * as S1001 and opens ExamsHomeFragment. It then reads rows from the Active, Upcoming and Past
 * pages of the ViewPager by exam name, so the assertions hang on the names and fields of the
 * stored exams. The download tests go on from an exam row to DownloadExamActivity and check the
 * files in its private `test_903` directory. The countdown tests advance the main looper clock
 * with `idleFor` rather than waiting in real time.
 */
package com.taldezo.erpandroidapp;

import static com.taldezo.erpandroidapp.ExamSteps.findView;
import static com.taldezo.erpandroidapp.ExamSteps.list;
import static com.taldezo.erpandroidapp.ExamSteps.loginAs;
import static com.taldezo.erpandroidapp.ExamSteps.openExams;
import static com.taldezo.erpandroidapp.ExamSteps.row;
import static com.taldezo.erpandroidapp.ExamSteps.started;
import static com.taldezo.erpandroidapp.ExamSteps.tab;
import static com.taldezo.erpandroidapp.ExamSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.SearchView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.taldezo.erpandroidapp.domain.service.ExamData;
import com.taldezo.erpandroidapp.ui.adapter.ExamsAdapter;
import com.taldezo.erpandroidapp.ui.exam.DownloadExamActivity;
import com.taldezo.erpandroidapp.ui.exam.ExamDetails;
import com.taldezo.erpandroidapp.ui.exam.ExamsHomeFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;

/** The exams list: its three tabs, search, and downloading an exam for offline use. */
@RunWith(RobolectricTestRunner.class)
public class ExamsListTest {

    /** Shows the tab with the pager settled there at once, keeping only it and its neighbours, as after a tap. */
    private static RecyclerView showTab(ExamsHomeFragment home, int position) {
        // The pager is looked up again on each call, because a recreated fragment has a new view.
        ViewPager pager = home.getView().findViewById(R.id.examContentViewPager);
        pager.setCurrentItem(position, false);
        // The page's fragment builds its view and adapter some time after the page changes, so the
        // wait polls until both exist. `tab` is looked up again on each poll so that a fragment
        // replaced in the meantime is still found.
        Waits.until("tab " + position, () -> tab(home, position).getView() != null && list(tab(home, position)).getAdapter() != null);
        return list(tab(home, position));
    }

    /** The exam of a tab's list by its name. */
    private static ExamData exam(RecyclerView list, String name) {
        // Linear scan over the adapter's own dataset, so the returned ExamData is the object the
        // adapter binds. Duplicate names return the first match.
        for (ExamData exam : ((ExamsAdapter) list.getAdapter()).getmDataset()) {
            if (name.equals(exam.getExam_name())) {
                return exam;
            }
        }
        // An AssertionError rather than null, so a missing exam fails the test with its name.
        throw new AssertionError("no exam " + name);
    }

    @Test
    public void tabsShowEachExamWithItsButton() {
        DrawerActivity drawer = loginAs("S1001");
        ExamsHomeFragment home = openExams(drawer);
        RecyclerView active = list(tab(home, 0));
        // Active exams differ by their button: a new exam offers Start Exam and one already begun
        // offers Continue.
        assertEquals("Start Exam", text(row(active, "Physics Mock 1"), R.id.examActionButton));
        assertEquals("Continue", text(row(active, "Maths Weekly Test"), R.id.examActionButton));
        // The count and duration come back formatted; 30 minutes shows as 00:30.
        assertEquals("Questions: 5", text(row(active, "Physics Mock 1"), R.id.noOfQuestionsTextView));
        assertEquals("Duration: 00:30", text(row(active, "Physics Mock 1"), R.id.durationTextView));
        // An exam not yet open stays out of the Active list.
        assertNull(row(active, "Biology Olympiad"));

        RecyclerView upcoming = showTab(home, 1);
        View biology = row(upcoming, "Biology Olympiad");
        // The countdown text is passed as the assertion message, so a failure shows what was
        // displayed. Only the hour part is fixed, because the minutes depend on how long the test
        // has run.
        assertTrue(text(biology, R.id.examCountdownTextView), text(biology, R.id.examCountdownTextView).startsWith("STARTS IN 01:"));
        // An upcoming exam has a countdown and no action-button text.
        assertNull(text(biology, R.id.examActionButton));
        assertNull(row(upcoming, "Physics Mock 1"));

        RecyclerView past = showTab(home, 2);
        assertEquals("See Result", text(row(past, "English Grammar Quiz"), R.id.examActionButton));
        // Past exams split by outcome: one taken shows See Result, and one never taken shows
        // Expired.
        assertEquals("Expired", text(row(past, "History Unit Test"), R.id.examActionButton));

        row(active, "Physics Mock 1").findViewById(R.id.examActionButton).performClick();
        // Start Exam on Physics Mock 1 hands its id, 901, to ExamDetails as the `examId` extra.
        assertEquals(901, started(drawer, ExamDetails.class).getIntExtra("examId", 0));
    }

    @Test
    public void upcomingExamOpensWhenItsCountdownEnds() {
        ExamsHomeFragment home = openExams(loginAs("S1001"));
        RecyclerView upcoming = showTab(home, 1);
        // Two hours and five seconds of looper time carries the countdown, which showed 01:..
        // hours, past the exam's start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2).plusSeconds(5));
        View biology = row(upcoming, "Biology Olympiad");
        // Once the start passes, the same row drops the countdown and offers Start Exam in place.
        assertNull(text(biology, R.id.examCountdownTextView));
        assertEquals("Start Exam", text(biology, R.id.examActionButton));
    }

    @Test
    public void searchFiltersTheTabShown() {
        DrawerActivity drawer = loginAs("S1001");
        ExamsHomeFragment home = openExams(drawer);
        SearchView search = findView(drawer.getWindow().getDecorView(), SearchView.class);
        RecyclerView active = list(tab(home, 0));
        // With "ph" Maths Weekly Test is still listed.
        search.setQuery("ph", false);
        assertNotNull(row(active, "Maths Weekly Test"));
        // "PHYSICS" leaves Physics Mock 1 and drops Maths, so the match ignores case.
        search.setQuery("PHYSICS", false);
        assertNotNull(row(active, "Physics Mock 1"));
        assertNull(row(active, "Maths Weekly Test"));
        // An empty query brings the full list back.
        search.setQuery("", false);
        assertNotNull(row(active, "Maths Weekly Test"));

        // Passing through Past and Active before Upcoming checks that search reaches the tab now
        // shown, not only the one searched first.
        showTab(home, 2);
        showTab(home, 0);
        RecyclerView upcoming = showTab(home, 1);
        search.setQuery("olympiad", false);
        assertNotNull(row(upcoming, "Biology Olympiad"));
        search.setQuery("chemistry", false);
        assertNull(row(upcoming, "Biology Olympiad"));
    }

    @Test
    public void downloadSavesQuestionImagesWhereTheQuestionTabReadsThem() {
        DrawerActivity drawer = loginAs("S1001");
        RecyclerView active = list(tab(openExams(drawer), 0));
        View maths = row(active, "Maths Weekly Test");
        // Only exams offered offline show a download icon; Physics Mock 1 has it hidden.
        assertEquals(View.GONE, row(active, "Physics Mock 1").findViewById(R.id.examDownloadIconImageView).getVisibility());
        maths.findViewById(R.id.examDownloadIconImageView).performClick();
        Intent intent = started(drawer, DownloadExamActivity.class);
        DownloadExamActivity download = Robolectric.buildActivity(DownloadExamActivity.class, intent).setup().get();
        View button = download.findViewById(R.id.btnDownloadExam);
        // The button appears only once the activity has loaded the exam, so clicking earlier would
        // do nothing.
        Waits.until("the exam to download", () -> button.getVisibility() == View.VISIBLE);
        // The size of the static IMG_DOWNLOADS collection is taken before the click. After the
        // download it must be back at this size, so a finished download leaves no entries behind.
        int targets = DownloadExamActivity.IMG_DOWNLOADS.size();
        button.performClick();
        // `untilWithClock` is used here, presumably because the download needs the clock to move.
        Waits.untilWithClock("the download", () -> "Download complete".equals(text(download, R.id.downloadExamStatusTextView)));
        assertEquals(targets, DownloadExamActivity.IMG_DOWNLOADS.size());

        File dir = download.getDir("test_903", Context.MODE_PRIVATE);
        assertTrue(new File(dir, "Q9031.png").length() > 0);
        assertTrue(new File(dir, "Q9033.png").length() > 0);
        // The directory holds only these two images, one per question picture, and nothing else.
        assertEquals(2, dir.list().length);
        ActivityController<DownloadExamActivity> opened = Robolectric.buildActivity(DownloadExamActivity.class, intent);
        // Opening the exam again calls only getTest. The stored images are not fetched a second
        // time.
        assertEquals(Arrays.asList("getTest"), LoginJobsTest.servicesDuring(drawer, opened::setup)); // on the app's one queue
        DownloadExamActivity again = opened.get();
        Waits.until("the exam again", () -> text(again, R.id.downloadExamStatusTextView) != null);
        // The status then tells the student the exam is already downloaded.
        assertTrue(text(again, R.id.downloadExamStatusTextView).startsWith("Seems like you have already downloaded"));
    }

    @Test
    public void downloadGoesOnWhenAPictureCannotBeSaved() {
        DrawerActivity drawer = loginAs("S1001");
        row(list(tab(openExams(drawer), 0)), "Maths Weekly Test").findViewById(R.id.examDownloadIconImageView).performClick();
        DownloadExamActivity download = Robolectric.buildActivity(DownloadExamActivity.class, started(drawer, DownloadExamActivity.class)).setup().get();
        File dir = download.getDir("test_903", Context.MODE_PRIVATE);
        // The directory stands where the image file would be written, so only that one picture
        // fails.
        assertTrue(new File(dir, "Q9031.png").mkdir()); // the first picture's file can't be opened for writing
        View button = download.findViewById(R.id.btnDownloadExam);
        Waits.until("the exam to download", () -> button.getVisibility() == View.VISIBLE);
        button.performClick();
        Waits.untilWithClock("the download", () -> "Download complete".equals(text(download, R.id.downloadExamStatusTextView)));
        // The failure is reported by a toast while the download still reaches Download complete.
        assertEquals("Could not download one of the images", ShadowToast.getTextOfLatestToast());
        // The second picture is saved despite the first one failing.
        assertTrue(new File(dir, "Q9033.png").length() > 0);
    }

    @Test
    public void reusedRowShowsOnlyItsOwnExamsCountdownAndDownloadIcon() throws IOException {
        DrawerActivity drawer = loginAs("S1001");
        ExamsHomeFragment home = openExams(drawer);
        RecyclerView active = list(tab(home, 0));
        ExamData maths = exam(active, "Maths Weekly Test");
        ExamData physics = exam(active, "Physics Mock 1");
        // Physics is marked as offered offline, but nothing is stored under its id, 901.
        physics.setOffline(1); // offered offline too, not downloaded
        // An empty file in Maths' `test_903` directory is enough to mark it as downloaded.
        assertTrue(new File(drawer.getDir("test_903", Context.MODE_PRIVATE), "Q9031.png").createNewFile());
        // One adapter over one exam from each kind: upcoming, past, and two active. A single
        // holder then shows that each rebind clears what the previous exam set.
        ExamsAdapter adapter = new ExamsAdapter(Arrays.asList(exam(showTab(home, 1), "Biology Olympiad"),
                exam(showTab(home, 2), "English Grammar Quiz"), maths, physics));
        ExamsAdapter.ExamViewHolder holder = adapter.onCreateViewHolder(active, 0);
        adapter.onBindViewHolder(holder, 0);
        // Biology Olympiad is bound first and starts a countdown; the holder is then rebound to
        // English Grammar Quiz.
        adapter.onBindViewHolder(holder, 1);
        // The countdown started for Biology would have ended by now. The row must still show the
        // English quiz's See Result and no countdown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(2).plusSeconds(5));
        assertEquals("See Result", text(holder.itemView, R.id.examActionButton));
        assertNull(text(holder.itemView, R.id.examCountdownTextView));

        ImageView icon = holder.itemView.findViewById(R.id.examDownloadIconImageView);
        adapter.onBindViewHolder(holder, 2);
        // Maths, with a file already stored, shows the grey cloud icon.
        assertEquals(R.drawable.ic_baseline_cloud_download_24_grey, shadowOf(icon.getDrawable()).getCreatedFromResId());
        adapter.onBindViewHolder(holder, 1);
        // A past exam hides the icon left visible by Maths.
        assertEquals(View.GONE, icon.getVisibility());
        adapter.onBindViewHolder(holder, 2);
        adapter.onBindViewHolder(holder, 3);
        // Physics, offered offline but not stored, gets the black download icon rather than the
        // grey one Maths left behind.
        assertEquals(R.drawable.ic_file_download_black, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void tabsAskForTheirOwnExamsAndSearchAfterTheScreenIsRecreated() {
        // `login` hands back the controller, so the same DrawerActivity can be recreated below.
        ActivityController<DrawerActivity> controller = CoreJobs.login("S1001", "pass1001", false);
        openExams(controller.get());
        // Recreating rebuilds the activity and restores its fragments from saved state.
        controller.recreate();
        DrawerActivity drawer = controller.get();
        // The exams screen comes back on its own, so the test finds it rather than opening it
        // again.
        Waits.until("the exams screen again", () -> ExamSteps.find(drawer, ExamsHomeFragment.class) != null);
        ExamsHomeFragment home = ExamSteps.find(drawer, ExamsHomeFragment.class);
        Waits.until("the Active exams again", () -> tab(home, 0).getView() != null && list(tab(home, 0)).getAdapter() != null);
        RecyclerView active = list(tab(home, 0));
        // The restored Active tab still asks for active exams only: Physics is shown and the
        // upcoming Biology is not.
        assertNotNull(row(active, "Physics Mock 1"));
        assertNull(row(active, "Biology Olympiad"));
        findView(drawer.getWindow().getDecorView(), SearchView.class).setQuery("PHYSICS", false);
        // The search view of the new activity still filters the restored tab.
        assertNull(row(active, "Maths Weekly Test"));
    }

    @Test
    public void noExamsMessageGoesOnceTheTabHasExams() {
        // The looked-up object is the exam record whose institute is switched below; Biology
        // Olympiad is the exam that leaves and returns with it.
        Object biology = StandIn.call("Backend", "find", "exams", "id", "904");
        String institute = StandIn.setText(biology, "instituteId", "2"); // the Upcoming tab has no exam for now
        ExamsHomeFragment home = openExams(loginAs("S1001"));
        try {
            ((ViewPager) home.getView().findViewById(R.id.examContentViewPager)).setCurrentItem(1, false);
            Waits.until("the no-exams message", () -> tab(home, 1).getView() != null
                    && tab(home, 1).getView().findViewById(R.id.noExamTextView).getVisibility() == View.VISIBLE);
        } finally {
            // The earlier institute is put back even when the wait fails, so later steps and tests
            // see the exam again.
            StandIn.setText(biology, "instituteId", institute);
        }
        // Leaving for Active and coming back to Upcoming, now that the exam exists again, must
        // bring it into the list.
        showTab(home, 0);
        assertNotNull(row(showTab(home, 1), "Biology Olympiad"));
        // Once the tab has an exam, both the message and its image are hidden.
        assertEquals(View.GONE, tab(home, 1).getView().findViewById(R.id.noExamTextView).getVisibility());
        assertEquals(View.GONE, tab(home, 1).getView().findViewById(R.id.noExamImageView).getVisibility());
    }
}
