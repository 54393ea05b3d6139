/*
 * Exercises lecture playback from the drawer's video list on Robolectric. A YouTube lecture hands
 * its watch URL to YoutubeFullscreenActivity, and a link without a video id only shows a toast. A
 * streamed lecture first asks for a quality in a dialog; FullScreenActivity then plays it with
 * ExoPlayer, changes its speed and raises a doubt for the lecture's classwork id. Another test
 * stops partway and checks the position saved under seek-103, then checks that a second player
 * opens at exactly that position, plays to the end and resets the saved position to 0. The last
 * test shows a session held on another device keeping the player idle.
 */
package com.taldezo.erpandroidapp;

import static com.taldezo.erpandroidapp.LectureSteps.lecture;
import static com.taldezo.erpandroidapp.LectureSteps.loginToDrawer;
import static com.taldezo.erpandroidapp.LectureSteps.openVideos;
import static com.taldezo.erpandroidapp.LearningScreens.row;
import static com.taldezo.erpandroidapp.LectureSteps.tapPlay;
import static com.taldezo.erpandroidapp.CoreJobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.taldezo.erpandroidapp.ui.doubts.RaiseDoubtActivity;
import com.taldezo.erpandroidapp.ui.media.FullScreenActivity;
import com.taldezo.erpandroidapp.ui.media.YoutubeFullscreenActivity;
import com.taldezo.erpandroidapp.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Playing a lecture: YouTube, a streamed one after choosing a quality, and the full-screen player's own jobs. */
@RunWith(RobolectricTestRunner.class)
public class PlayerJobsTest {

    /**
     * Returns the ExoPlayer that FullScreenActivity attached to its PlayerView, so the tests can
     * read playback state, position and speed directly.
     */
    private static Player player(FullScreenActivity screen) {
        return ((PlayerView) screen.findViewById(R.id.videoView)).getPlayer();
    }

    @Test
    public void youtubeLectureOpensTheYoutubePlayer() {
        DrawerActivity drawer = loginToDrawer("S1001", "pass1001");
        RecyclerView list = openVideos(drawer);
        // Row 1 is the YouTube lecture and must show no download button.
        assertEquals(View.GONE, row(list, 1).findViewById(R.id.downloadContentButton).getVisibility());
        Intent intent = tapPlay(drawer, list, 1);
        assertEquals(YoutubeFullscreenActivity.class.getName(), intent.getComponent().getClassName());
        // The url extra is the watch URL exactly as listed.
        assertEquals("https://www.youtube.com/watch?v=Xw8pQ2r7sLk", intent.getStringExtra("url"));
        YoutubeFullscreenActivity youtube = Robolectric.buildActivity(YoutubeFullscreenActivity.class, intent).setup().get();
        assertNotNull(youtube.findViewById(R.id.youtube_player_view));
    }

    /** A link in none of YouTube's forms has no video id: the screen says so and starts no player. */
    @Test
    public void youtubeLinkWithoutAVideoIdStartsNoPlayer() {
        // The activity is started directly, without the list, with a channel link that holds no
        // video id to extract.
        Intent intent = new Intent().putExtra("url", "https://www.youtube.com/channel/UCx7pQ2r");
        Robolectric.buildActivity(YoutubeFullscreenActivity.class, intent).setup();
        assertEquals("Please wait for video be available. Try again in sometime.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void streamedLectureAsksForAQualityThenPlaysAtAnotherSpeedAndRaisesADoubt() {
        DrawerActivity drawer = loginToDrawer("S1001", "pass1001");
        row(openVideos(drawer), 0).findViewById(R.id.playVideoButton).performClick();
        // The quality dialog appears after the play tap, so the test waits for it before reading
        // its views from the dialog window's decor view.
        Waits.until("the quality dialog", () -> ShadowDialog.getLatestDialog() != null);
        View quality = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("PLAY", text(quality, R.id.downloadVideoButton));
        assertEquals("Medium (1.0 MBs)", text(quality, R.id.videoQualityMediumRadioButton));
        assertEquals(View.VISIBLE, quality.findViewById(R.id.videoQualityAutoRadioButton).getVisibility());
        // Pressing PLAY before any quality is chosen must only show this toast.
        quality.findViewById(R.id.downloadVideoButton).performClick();
        assertEquals("Please choose a video quality", ShadowToast.getTextOfLatestToast());
        quality.findViewById(R.id.videoQualityMediumRadioButton).performClick();
        quality.findViewById(R.id.downloadVideoButton).performClick();
        // After Medium is chosen, the started intent carries the medium file's URL, whose name
        // ends in -medium.
        Intent intent = shadowOf(drawer).getNextStartedActivity();
        assertEquals("https://streaming.example/lectures/lecture-101-medium.mp3", intent.getStringExtra("url"));

        FullScreenActivity screen = Robolectric.buildActivity(FullScreenActivity.class, intent).setup().get();
        Player player = player(screen);
        // Duration and play-when-ready are only checked once the player reports STATE_READY;
        // before that, ExoPlayer does not yet know the duration.
        Waits.untilWithClock("the stream", () -> player.getPlaybackState() == Player.STATE_READY);
        assertTrue("playing once the status check passed", player.getPlayWhenReady());
        // The duration is in milliseconds, and dividing by 1000 and rounding gives whole seconds:
        // for example, 79600 ms becomes 79.6 and rounds to 80.
        assertEquals(80, Math.round(player.getDuration() / 1000f));
        screen.findViewById(R.id.videoSpeedControlButton).performClick();
        Dialog speeds = ShadowDialog.getLatestDialog();
        // Normal speed starts checked; choosing 1.5x must set the player's speed exactly and close
        // the dialog.
        assertTrue(((RadioButton) speeds.findViewById(R.id.videoSpeedNormalRadioButton)).isChecked());
        speeds.findViewById(R.id.videoSpeed150xRadioButton).performClick();
        assertEquals(1.5f, player.getPlaybackParameters().speed, 0f);
        assertFalse(speeds.isShowing());
        screen.findViewById(R.id.videoRaiseDoubtButton).performClick();
        Intent doubt = shadowOf(screen).getNextStartedActivity();
        assertEquals(RaiseDoubtActivity.class.getName(), doubt.getComponent().getClassName());
        // The doubt screen receives the lecture's classwork id, 101, the same lecture whose
        // lecture-101 file was played above.
        assertEquals(101, doubt.getIntExtra("classworkId", 0));
    }

    @Test
    public void playerResumesWhereTheStudentLeftAndReportsStartedAndEnded() {
        DrawerActivity drawer = loginToDrawer("S1001", "pass1001");
        // Row 2 is lecture 103, whose resume position is stored under the preference key seek-103.
        Intent intent = tapPlay(drawer, openVideos(drawer), 2);
        assertEquals("https://api.example/lectures/lecture-103.mp3", intent.getStringExtra("url"));
        ActivityController<FullScreenActivity> first = Robolectric.buildActivity(FullScreenActivity.class, intent).setup();
        Player player = player(first.get());
        Waits.untilWithClock("the lecture", () -> player.getPlaybackState() == Player.STATE_READY);
        first.get().findViewById(R.id.exo_play).performClick();
        Waits.untilWithClock("a second of the lecture", () -> player.getCurrentPosition() >= 1000);
        // The position is read before the teardown. The saved value can only be at or past it,
        // because the player may move on between this read and the save.
        long reached = player.getCurrentPosition();
        // the reports go on the app's one queue
        assertTrue(LoginJobsTest.servicesDuring(drawer, () -> first.pause().stop().destroy()).contains("saveVideoActivity"));
        // the position where the student left, saved as the player stopped (its thread may have gone on a little)
        long left = (Long) Utils.getSharedPrefsValue(drawer, "long", "seek-103");
        assertTrue(left + " < " + reached, left >= reached);
        // After the report, the backend's record for this student and lecture moves to Started.
        Waits.until("the started report", () -> "Started".equals(lecture(1001, "ut-1001-7f3c9a", "Quadratic equations").getStatus()));

        // The second screen is only created, not set up, so that the listener is attached before
        // start and resume trigger the seek to the saved position.
        ActivityController<FullScreenActivity> second = Robolectric.buildActivity(FullScreenActivity.class, intent).create();
        Player resumed = player(second.get());
        // the position the player is sent to as it opens (it plays on at once, so a position read later has moved on)
        long[] sought = {-1};
        resumed.addListener(new Player.Listener() {
            @Override
            public void onPositionDiscontinuity(Player.PositionInfo from, Player.PositionInfo to, int reason) {
                // Only the first seek is kept, so no later seek can overwrite the position the
                // player opened at.
                if (reason == Player.DISCONTINUITY_REASON_SEEK && sought[0] < 0) {
                    sought[0] = to.positionMs;
                }
            }
        });
        second.start().postCreate(null).resume().visible();
        Waits.untilWithClock("the lecture again", () -> sought[0] >= 0);
        // The new player must open exactly where the first one left off.
        assertEquals(left, sought[0]);
        second.get().findViewById(R.id.exo_play).performClick();
        // Playing through to STATE_ENDED must send another saveVideoActivity, which moves the
        // record to Completed.
        assertTrue(LoginJobsTest.servicesDuring(drawer, () -> Waits.untilWithClock("the end of the lecture",
                () -> resumed.getPlaybackState() == Player.STATE_ENDED)).contains("saveVideoActivity"));
        Waits.until("the ended report", () -> "Completed".equals(lecture(1001, "ut-1001-7f3c9a", "Quadratic equations").getStatus()));
        // watched to the end and left with Back: the next time it starts from the beginning
        second.get().onBackPressed();
        second.pause().stop().destroy();
        // After the lecture ends and the student leaves with Back, the saved position for lecture
        // 103 is 0.
        assertEquals(0L, Utils.getSharedPrefsValue(drawer, "long", "seek-103"));
    }

    @Test
    public void aSessionHeldOnAnotherDeviceBlocksPlayback() {
        // Student S1102 is seeded with a session held on another device, so the device check
        // answers with the Blocked dialog.
        DrawerActivity drawer = loginToDrawer("S1102", "pass1102");
        Intent intent = tapPlay(drawer, openVideos(drawer), 2);
        FullScreenActivity screen = Robolectric.buildActivity(FullScreenActivity.class, intent).setup().get();
        Waits.until("the device check", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog blocked = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Blocked", shadowOf(blocked).getTitle().toString());
        assertEquals("Logins from multiple devices is detected. Please logout from other devices.", shadowOf(blocked).getMessage().toString());
        // The positive button runs the check again: the dialog shows once more and the player
        // stays in STATE_IDLE.
        blocked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Waits.until("the check again", blocked::isShowing);
        assertEquals(Player.STATE_IDLE, player(screen).getPlaybackState());
    }
}
