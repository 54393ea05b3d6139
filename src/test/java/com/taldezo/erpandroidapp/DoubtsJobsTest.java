/*
 * Drives the doubts screen: a TabLayout of three tabs, each showing a DoubtsContentFragment with a
 * doubts list and a row of subject chips. The page method selects a tab and waits until
 * LearningScreens.resumed finds a page in the drawer's fragment manager; doubts then takes that
 * page's list. Tests read rows through LearningScreens helpers, tap chips and attachments, and
 * check the intents started for an image and for the full-screen player. Two tests bind the chip
 * adapter or DoubtsAdapter directly to check one view holder across two bindings.
 */
package com.taldezo.erpandroidapp;

import static com.taldezo.erpandroidapp.LearningScreens.loginAs;
import static com.taldezo.erpandroidapp.LearningScreens.nextStarted;
import static com.taldezo.erpandroidapp.LearningScreens.openCard;
import static com.taldezo.erpandroidapp.LearningScreens.resumed;
import static com.taldezo.erpandroidapp.LearningScreens.rowWith;
import static com.taldezo.erpandroidapp.LearningScreens.rows;
import static com.taldezo.erpandroidapp.LearningScreens.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.taldezo.erpandroidapp.domain.service.Question;
import com.taldezo.erpandroidapp.domain.service.java.EdoFeedback;
import com.taldezo.erpandroidapp.ui.adapter.DoubtsAdapter;
import com.taldezo.erpandroidapp.ui.dashboard.DashboardFragment;
import com.taldezo.erpandroidapp.ui.doubts.DoubtsContentFragment;
import com.taldezo.erpandroidapp.ui.doubts.DoubtsFragment;
import com.taldezo.erpandroidapp.ui.media.FullScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Doubts: the General, Exams and Videos tabs, the subject chips, a doubt's resolution. */
@RunWith(RobolectricTestRunner.class)
public class DoubtsJobsTest {

    /** The current tab's page, after selecting tab position (null: stay). */
    static DoubtsContentFragment page(DrawerActivity drawer, Integer position) {
        // With null, the current tab stays. Otherwise, settle lets the tab switch run before
        // looking for the page.
        if (position != null) {
            ((TabLayout) drawer.findViewById(R.id.doubtTabs)).getTabAt(position).select();
            settle();
        }
        // The method waits until a page is found and then looks it up again for the return value.
        Waits.until("the doubts page", () -> resumed(drawer.getSupportFragmentManager(), DoubtsContentFragment.class) != null);
        return resumed(drawer.getSupportFragmentManager(), DoubtsContentFragment.class);
    }

    static RecyclerView doubts(DoubtsContentFragment page) {
        // The page's view exists only after it is created, which page has already waited for.
        return page.getView().findViewById(R.id.doubtsRecyclerView);
    }

    @Test
    public void generalExamsAndVideoDoubtsBySubjectWithResolutionsImageAndVideo() {
        DrawerActivity drawer = loginAs("S1001", "pass1001").get();
        openCard(drawer, R.id.img_doubts, DoubtsFragment.class);
        TabLayout tabs = drawer.findViewById(R.id.doubtTabs);
        // The three tab labels are joined with spaces so that one assert checks them in order.
        assertEquals("GENERAL EXAMS CONTENT", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText() + " " + tabs.getTabAt(2).getText());

        DoubtsContentFragment general = page(drawer, null);
        List<String> rows = rows(doubts(general), 2);
        assertEquals(2, rows.size());
        // Each row comes back as one string. The checks therefore use the start or end of the
        // joined text, and the end carries the resolution and its author.
        assertTrue(rows.get(0), rows.get(0).startsWith("What is a mole?"));
        assertTrue(rows.get(1), rows.get(1).startsWith("Why is velocity a vector?")
                && rows.get(1).endsWith("It has a direction as well as a size. | By Mr. Deshmukh"));
        RecyclerView chips = general.getView().findViewById(R.id.doubtSubjectsRecyclerView);
        // Each chip label carries its number of doubts in parentheses.
        assertEquals(Arrays.asList("Physics (1)", "Chemistry (0)"), rows(chips, 2));
        // A chip narrows the list to its subject; tapping again shows all.
        Waits.settle(); // the summary is asked for twice (on create and on resume): both answers first
        // Tapping the Physics chip leaves its one doubt.
        rowWith(chips, "Physics").performClick();
        Waits.until("Physics doubts", () -> doubts(general).getAdapter().getItemCount() == 1);
        View resolved = rowWith(doubts(general), "Why is velocity a vector?");
        // The resolution's image opens as an ACTION_VIEW intent with the image URL and the
        // image/png type.
        resolved.findViewById(R.id.resolutionAttachedImageView).performClick();
        Intent image = shadowOf(drawer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, image.getAction());
        assertEquals("https://test.videoapp.example/doubts/1241-answer.png", image.getDataString());
        assertEquals("image/png", image.getType());
        // The PNG signature puts those three letters at byte offsets 1 to 3, so this checks that a
        // real PNG is fetched.
        assertEquals("PNG", new String(StandIn.fetch(image.getDataString()), 1, 3, StandardCharsets.US_ASCII));
        // A second tap on the same chip brings back both General doubts.
        rowWith(chips, "Physics").performClick();
        Waits.until("all General doubts", () -> doubts(general).getAdapter().getItemCount() == 2);

        List<String> exams = rows(doubts(page(drawer, 1)), 2);
        // The exam doubts keep their LaTeX markup as raw text in the row.
        assertTrue(exams.get(0), exams.get(0).startsWith("How many H2 molecules?") && exams.get(0).contains("Balance: $H_2 + O_2 \\rightarrow H_2O$"));
        assertTrue(exams.get(1), exams.get(1).startsWith("Is the answer 10 m/s?") && exams.get(1).contains("Find $v$ after 5 s."));

        RecyclerView videos = doubts(page(drawer, 2));
        assertEquals(2, rows(videos, 2).size());
        View explained = rowWith(videos, "Please explain the graph at 5:00");
        assertTrue(LearningScreens.texts(explained).endsWith("The slope of the graph is the acceleration. | By Mr. Deshmukh"));
        explained.findViewById(R.id.playVideoButton).performClick();
        Dialog quality = LearningScreens.qualityDialog();
        // This video has no medium version, so its option is hidden.
        assertEquals(View.GONE, quality.findViewById(R.id.videoQualityMediumRadioButton).getVisibility());
        // Choosing High and tapping the button starts the full-screen player with High's URL, the
        // classwork id and skipReadAck set.
        quality.findViewById(R.id.videoQualityHighRadioButton).performClick();
        ((TextView) quality.findViewById(R.id.downloadVideoButton)).performClick();
        Intent player = nextStarted(drawer, FullScreenActivity.class);
        assertEquals("https://streaming.videoapp.example/lectures/1222-720.mp4", player.getStringExtra("url"));
        assertEquals(1222, player.getIntExtra("classworkId", 0));
        assertTrue(player.getBooleanExtra("skipReadAck", false));
    }

    /** The drawer recreated (a rotation) on the doubts screen: its tab's doubts again; leaving it closes its pages. */
    @Test
    public void pagesKeepTheirTabWhenRecreatedAndGoWithTheScreen() {
        ActivityController<DrawerActivity> app = loginAs("S1001", "pass1001");
        openCard(app.get(), R.id.img_doubts, DoubtsFragment.class);
        // The rows are loaded before recreate, so the page being recreated has content.
        rows(doubts(page(app.get(), null)), 2);
        app.recreate();
        // After recreate, the General tab's page is found again with its doubts.
        List<String> general = rows(doubts(page(app.get(), null)), 2);
        assertTrue(general.get(0), general.get(0).startsWith("What is a mole?"));
        app.get().onBackPressed();
        CoreJobs.shown(app.get(), DashboardFragment.class);
        // Back returns to the dashboard, and no resumed doubts page is left behind.
        assertNull(resumed(app.get().getSupportFragmentManager(), DoubtsContentFragment.class));
    }

    /** The chosen subject's chip, bound again to another subject, is drawn as not chosen. */
    @Test
    @SuppressWarnings("unchecked")
    public void reboundChipOfAnotherSubjectIsNotHighlighted() {
        DrawerActivity drawer = loginAs("S1001", "pass1001").get();
        openCard(drawer, R.id.img_doubts, DoubtsFragment.class);
        RecyclerView chips = page(drawer, null).getView().findViewById(R.id.doubtSubjectsRecyclerView);
        rows(chips, 2);
        Waits.settle(); // the summary's second answer first
        // After the tap, the chip at position 0 is the chosen subject.
        rowWith(chips, "Physics").performClick();
        RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = (RecyclerView.Adapter<RecyclerView.ViewHolder>) chips.getAdapter();
        RecyclerView.ViewHolder chip = adapter.onCreateViewHolder(chips, 0);
        TextView name = chip.itemView.findViewById(R.id.subjectNameTextView);
        // One view holder is bound first to the chosen chip, which gets a background tint. It is
        // then bound to position 1, which must clear that tint.
        adapter.onBindViewHolder(chip, 0);
        assertNotNull(name.getBackgroundTintList());
        adapter.onBindViewHolder(chip, 1);
        assertNull(name.getBackgroundTintList());
    }

    /** A doubt's video whose details have no versions, played at Auto: the video's own file plays. */
    @Test
    public void autoPlaysAVideoWithoutVersions() {
        DrawerActivity drawer = loginAs("S1001", "pass1001").get();
        openCard(drawer, R.id.img_doubts, DoubtsFragment.class);
        RecyclerView list = doubts(page(drawer, 2));
        rows(list, 2);
        // The feedback has only a source video URL and no versions.
        EdoFeedback feedback = new EdoFeedback();
        feedback.setFeedback("How are the roots found?");
        feedback.setSourceVideoUrl("https://streaming.videoapp.example/lectures/103");
        Question doubt = new Question();
        doubt.setId(103);
        doubt.setFeedback(feedback);
        // The adapter holds this single doubt, so position 0 binds it.
        DoubtsAdapter adapter = new DoubtsAdapter(Collections.singletonList(doubt), null);
        DoubtsAdapter.DoubtsViewHolder row = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(row, 0);
        row.itemView.findViewById(R.id.playVideoButton).performClick();
        Dialog quality = LearningScreens.qualityDialog();
        // Auto is chosen, then the button starts the player.
        quality.findViewById(R.id.videoQualityAutoRadioButton).performClick();
        quality.findViewById(R.id.downloadVideoButton).performClick();
        Intent player = nextStarted(drawer, FullScreenActivity.class);
        // With no versions, Auto starts the player with the URL checked here.
        assertEquals("https://api.example/lectures/lecture-103.mp3", player.getStringExtra("url"));
    }
}
