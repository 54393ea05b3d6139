/*
 * Checks the dashboard fragment that the drawer shows after login: the posts ViewPager, each
 * student module card, the cards a parent login gets, the empty state, and two lifecycle cases
 * around the request for modules. Tests log in through CoreJobs.login or loginToDrawer and find
 * fragments with CoreJobs.shown, which waits for navigation to settle. They learn that a server
 * answer has arrived by searching the messages logged under the tag "TAG" through ShadowLog.
 */
package com.taldezo.erpandroidapp;

import static com.taldezo.erpandroidapp.CoreJobs.loginToDrawer;
import static com.taldezo.erpandroidapp.CoreJobs.shown;
import static com.taldezo.erpandroidapp.CoreJobs.text;
import static com.taldezo.erpandroidapp.CoreJobs.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.GridLayout;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.taldezo.erpandroidapp.ui.classwork.ClassworkFragment;
import com.taldezo.erpandroidapp.ui.classwork.DownloadsFragment;
import com.taldezo.erpandroidapp.ui.dashboard.DashboardFragment;
import com.taldezo.erpandroidapp.ui.dlp.DlpSubjectsFragment;
import com.taldezo.erpandroidapp.ui.doubts.DoubtsFragment;
import com.taldezo.erpandroidapp.ui.exam.ExamsHomeFragment;
import com.taldezo.erpandroidapp.ui.fees.FeesFragment;
import com.taldezo.erpandroidapp.ui.posts.PostsFragment;
import com.taldezo.erpandroidapp.ui.profile.ProfileFragment;
import com.taldezo.erpandroidapp.ui.questionBank.SelectQuestionBankFragment;
import com.taldezo.erpandroidapp.ui.reports.PerformanceFragment;
import com.taldezo.erpandroidapp.ui.schedule.AttendanceFragment;
import com.taldezo.erpandroidapp.ui.schedule.ScheduleFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** The dashboard: the posts carousel, the module cards, a parent's configured cards, the empty state. */
@RunWith(RobolectricTestRunner.class)
public class DashboardJobsTest {

    @Test
    public void carouselShowsThePostsNewestFirstAndItsVideoOpensYouTube() {
        DrawerActivity drawer = loginToDrawer("S1001", "pass1001", false);
        View dashboard = shown(drawer, DashboardFragment.class).requireView();
        ViewPager pager = dashboard.findViewById(R.id.dash_view_pager);
        // The pager gets its adapter only after the posts arrive.
        Waits.until("the posts", () -> pager.getAdapter() != null);
        assertEquals(4, pager.getAdapter().getCount());
        assertEquals(true, visible(dashboard, R.id.dash_post_container));
        // The pager has no page views until it is measured and laid out, so getChildAt would find
        // nothing without this.
        CoreJobs.layOut(pager);
        // Child 0 is the newest post.
        View first = pager.getChildAt(0);
        assertEquals("Revision lecture: Motion", text(first, R.id.postTitleTextView));
        assertEquals("Watch the revision lecture before Monday's test.", text(first, R.id.postActivationTextView));
        first.findViewById(R.id.post_watch_video).performClick();
        // The watch button starts an intent whose data is the post's video URL.
        Intent watch = shadowOf(drawer).getNextStartedActivity();
        assertEquals("https://www.youtube.com/watch?v=Mot10nRev01", watch.getDataString());
    }

    @Test
    public void eachStudentCardOpensItsModule() {
        // The LinkedHashMap keeps insertion order, so the cards are tried in the same order on
        // every run.
        Map<Integer, Class<? extends Fragment>> cards = new LinkedHashMap<>();
        cards.put(R.id.img_profile, ProfileFragment.class);
        cards.put(R.id.img_downloads, DownloadsFragment.class);
        cards.put(R.id.img_videos, ClassworkFragment.class);
        cards.put(R.id.img_exams, ExamsHomeFragment.class);
        cards.put(R.id.img_attendance, AttendanceFragment.class);
        cards.put(R.id.img_ques_bank, SelectQuestionBankFragment.class);
        cards.put(R.id.img_learning, DlpSubjectsFragment.class);
        cards.put(R.id.img_doubts, DoubtsFragment.class);
        cards.put(R.id.img_performance, PerformanceFragment.class);
        cards.put(R.id.img_schedule, ScheduleFragment.class);
        cards.put(R.id.img_posts, PostsFragment.class);
        cards.put(R.id.img_fees, FeesFragment.class);
        DrawerActivity drawer = loginToDrawer("S1001", "pass1001", false);
        for (Map.Entry<Integer, Class<? extends Fragment>> card : cards.entrySet()) {
            // Each pass starts from the dashboard, waits for the card's module fragment, and lets
            // its loads settle. It then goes back so the next card is found on the dashboard
            // again.
            shown(drawer, DashboardFragment.class).requireView().findViewById(card.getKey()).performClick();
            shown(drawer, card.getValue());
            Waits.settle();
            drawer.onBackPressed();
        }
    }

    @Test
    public void parentSeesOnlyTheConfiguredModuleCards() {
        // Passing true logs in through the parent card of ChooseLoginActivity.
        DrawerActivity drawer = loginToDrawer("S1001", "pass1001", true);
        View dashboard = shown(drawer, DashboardFragment.class).requireView();
        GridLayout grid = dashboard.findViewById(R.id.grid_layout);
        // The grid starts empty and fills with cards built from the parent's configured modules.
        Waits.until("the parent's cards", () -> grid.getChildCount() > 0);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < grid.getChildCount(); i++) {
            names.add(text(grid.getChildAt(i), R.id.card_txt));
        }
        // Only these three cards appear, in this order, and the student layout is hidden.
        assertEquals(Arrays.asList("Exams", "Attendance", "Fees"), names);
        assertFalse(visible(dashboard, R.id.stud_layout));
        // Child 2 is the Fees card, so it must open FeesFragment.
        grid.getChildAt(2).performClick();
        shown(drawer, FeesFragment.class);
    }

    @Test
    public void studentWithoutPostsOrNotificationsSeesNoCarouselAndAPlainBell() {
        DrawerActivity drawer = loginToDrawer("S1701", "pass1701", false);
        View dashboard = shown(drawer, DashboardFragment.class).requireView();
        // Both responses must be logged first, or the hidden carousel and plain bell could simply
        // mean nothing has loaded yet.
        Waits.until("the posts and notifications", () -> logged("Posts Response") && logged("Notification Response on Dashboard"));
        assertFalse(visible(dashboard, R.id.dash_post_container));
        assertEquals(R.drawable.baseline_notifications_24, NotificationsJobsTest.bellIcon(drawer));
    }

    @Test
    public void resumedDashboardAsksForTheParentModulesOnTheAppsQueue() {
        ActivityController<DrawerActivity> drawer = CoreJobs.login("S1001", "pass1001", false);
        shown(drawer.get(), DashboardFragment.class);
        // servicesDuring collects the service calls made while the drawer pauses and resumes.
        // getConfigValue must be among them.
        assertTrue(LoginJobsTest.servicesDuring(drawer.get(), () -> drawer.pause().resume()).contains("getConfigValue"));
        Waits.settle(); // the answers arrive within this test, not in the next one's start
    }

    @Test
    public void leavingTheAppBeforeTheModulesArriveIsNoCrash() throws Exception {
        ActivityController<DrawerActivity> drawer = CoreJobs.login("S1001", "pass1001", false);
        // The first answer for the modules must arrive before the pause, so that the next answer
        // comes only from the resume.
        Waits.until("the first modules", () -> logged("getCOnfig response"));
        drawer.pause();
        // Logs build up during a test, so clearing them makes the wait at the end match only the
        // answer that comes after the activity is destroyed.
        ShadowLog.clear();
        // the stand-in answers nothing while it is held: the modules asked for on resume come once the app has gone
        synchronized (ClassLoader.getSystemClassLoader().loadClass("backend.Backend")) {
            // While the lock is held, the resume asks for the modules again and the activity is
            // torn down fully.
            drawer.resume().pause().stop().destroy();
        }
        // After the lock is released, the late answer must still be handled and logged without a
        // crash.
        Waits.until("the modules' answer", () -> logged("getCOnfig response"));
    }

    static boolean logged(String text) {
        // The match is a substring test on each message under the tag "TAG", so a part of a
        // message is enough.
        return ShadowLog.getLogsForTag("TAG").stream().anyMatch(log -> log.msg.contains(text));
    }
}
