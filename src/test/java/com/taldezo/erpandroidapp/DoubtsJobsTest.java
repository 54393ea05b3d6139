package com.taldezo.erpandroidapp;

import static com.taldezo.erpandroidapp.LearningScreens.loginAs;
import static com.taldezo.erpandroidapp.LearningScreens.nextStarted;
import static com.taldezo.erpandroidapp.LearningScreens.openCard;
import static com.taldezo.erpandroidapp.LearningScreens.resumed;
import static com.taldezo.erpandroidapp.LearningScreens.rowWith;
import static com.taldezo.erpandroidapp.LearningScreens.rows;
import static com.taldezo.erpandroidapp.LearningScreens.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.tabs.TabLayout;
import com.taldezo.erpandroidapp.ui.doubts.DoubtsContentFragment;
import com.taldezo.erpandroidapp.ui.doubts.DoubtsFragment;
import com.taldezo.erpandroidapp.ui.media.FullScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

/** Doubts: the General, Exams and Videos tabs, the subject chips, a doubt's resolution. */
@RunWith(RobolectricTestRunner.class)
public class DoubtsJobsTest {

    /** The current tab's page, after selecting tab position (null: stay). */
    static DoubtsContentFragment page(DrawerActivity drawer, Integer position) {
        if (position != null) {
            ((TabLayout) drawer.findViewById(R.id.doubtTabs)).getTabAt(position).select();
            settle();
        }
        Waits.until("the doubts page", () -> resumed(drawer.getSupportFragmentManager(), DoubtsContentFragment.class) != null);
        return resumed(drawer.getSupportFragmentManager(), DoubtsContentFragment.class);
    }

    static RecyclerView doubts(DoubtsContentFragment page) {
        return page.getView().findViewById(R.id.doubtsRecyclerView);
    }

    @Test
    public void generalExamsAndVideoDoubtsBySubjectWithResolutionsImageAndVideo() {
        DrawerActivity drawer = loginAs("S1001", "pass1001").get();
        openCard(drawer, R.id.img_doubts, DoubtsFragment.class);
        TabLayout tabs = drawer.findViewById(R.id.doubtTabs);
        assertEquals("GENERAL EXAMS CONTENT", tabs.getTabAt(0).getText() + " " + tabs.getTabAt(1).getText() + " " + tabs.getTabAt(2).getText());

        DoubtsContentFragment general = page(drawer, null);
        List<String> rows = rows(doubts(general), 2);
        assertEquals(2, rows.size());
        assertTrue(rows.get(0), rows.get(0).startsWith("What is a mole?"));
        assertTrue(rows.get(1), rows.get(1).startsWith("Why is velocity a vector?")
                && rows.get(1).endsWith("It has a direction as well as a size. | By Mr. Deshmukh"));
        RecyclerView chips = general.getView().findViewById(R.id.doubtSubjectsRecyclerView);
        assertEquals(Arrays.asList("Physics (1)", "Chemistry (0)"), rows(chips, 2));
        // A chip narrows the list to its subject; tapping again shows all.
        Waits.settle(); // the summary is asked for twice (on create and on resume): both answers first
        rowWith(chips, "Physics").performClick();
        Waits.until("Physics doubts", () -> doubts(general).getAdapter().getItemCount() == 1);
        View resolved = rowWith(doubts(general), "Why is velocity a vector?");
        resolved.findViewById(R.id.resolutionAttachedImageView).performClick();
        Intent image = shadowOf(drawer).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, image.getAction());
        assertEquals("https://test.videoapp.example/doubts/1241-answer.png", image.getDataString());
        assertEquals("image/png", image.getType());
        assertEquals("PNG", new String(StandIn.fetch(image.getDataString()), 1, 3, StandardCharsets.US_ASCII));
        rowWith(chips, "Physics").performClick();
        Waits.until("all General doubts", () -> doubts(general).getAdapter().getItemCount() == 2);

        List<String> exams = rows(doubts(page(drawer, 1)), 2);
        assertTrue(exams.get(0), exams.get(0).startsWith("How many H2 molecules?") && exams.get(0).contains("Balance: $H_2 + O_2 \\rightarrow H_2O$"));
        assertTrue(exams.get(1), exams.get(1).startsWith("Is the answer 10 m/s?") && exams.get(1).contains("Find $v$ after 5 s."));

        RecyclerView videos = doubts(page(drawer, 2));
        assertEquals(2, rows(videos, 2).size());
        View explained = rowWith(videos, "Please explain the graph at 5:00");
        assertTrue(LearningScreens.texts(explained).endsWith("The slope of the graph is the acceleration. | By Mr. Deshmukh"));
        explained.findViewById(R.id.playVideoButton).performClick();
        Dialog quality = LearningScreens.qualityDialog();
        assertEquals(View.GONE, quality.findViewById(R.id.videoQualityMediumRadioButton).getVisibility());
        quality.findViewById(R.id.videoQualityHighRadioButton).performClick();
        ((TextView) quality.findViewById(R.id.downloadVideoButton)).performClick();
        Intent player = nextStarted(drawer, FullScreenActivity.class);
        assertEquals("https://streaming.videoapp.example/lectures/1222-720.mp4", player.getStringExtra("url"));
        assertEquals(1222, player.getIntExtra("classworkId", 0));
        assertTrue(player.getBooleanExtra("skipReadAck", false));
    }
}
