package com.taldezo.erpandroidapp;

import static com.taldezo.erpandroidapp.LearningScreens.settle;
import static com.taldezo.erpandroidapp.LectureSteps.lecture;
import static com.taldezo.erpandroidapp.LectureSteps.loginToDrawer;
import static com.taldezo.erpandroidapp.LectureSteps.openDownloads;
import static com.taldezo.erpandroidapp.LectureSteps.openVideos;
import static com.taldezo.erpandroidapp.LearningScreens.row;
import static com.taldezo.erpandroidapp.LectureSteps.tapPlay;
import static com.taldezo.erpandroidapp.CoreJobs.text;
import static com.taldezo.erpandroidapp.LectureSteps.titles;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;

import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.taldezo.erpandroidapp.domain.service.ClassworkData;
import com.taldezo.erpandroidapp.ui.adapter.ClassworkAdapter;
import com.taldezo.erpandroidapp.ui.media.FullScreenActivity;
import com.taldezo.erpandroidapp.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;

/** Downloading lectures for offline use, opening them, and the Downloads screen. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {

    private static String saved(DrawerActivity drawer, ClassworkData item) {
        return (String) Utils.getSharedPrefsValue(drawer, "String", "download-" + item.getId());
    }

    /**
     * Taps the streamed video's download button and picks the quality; runs the main looper one task at a time
     * until the copy is saved, and returns the download progress (percent) the lecture showed meanwhile.
     */
    private static Set<Integer> downloadVideo(DrawerActivity drawer, RecyclerView list, int position, int quality)
            throws InterruptedException {
        ClassworkData item = ((ClassworkAdapter) list.getAdapter()).getmDataset().get(position);
        row(list, position).findViewById(R.id.downloadContentButton).performClick();
        Waits.until("the quality dialog", () -> ShadowDialog.getLatestDialog() != null);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("DOWNLOAD", text(dialog, R.id.downloadVideoButton));
        dialog.findViewById(quality).performClick();
        dialog.findViewById(R.id.downloadVideoButton).performClick();
        Set<Integer> progress = new TreeSet<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        for (int i = 0; i < 20000 && saved(drawer, item) == null; i++) {
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
            if (item.getDownloadProgress() != null) {
                progress.add(item.getDownloadProgress());
            }
        }
        assertNotNull("the video saved", saved(drawer, item));
        settle();
        return progress;
    }

    private static File downloadDocument(DrawerActivity drawer, RecyclerView list, int position) {
        ClassworkData item = ((ClassworkAdapter) list.getAdapter()).getmDataset().get(position);
        row(list, position).findViewById(R.id.downloadContentButton).performClick();
        Waits.until("the document saved", () -> saved(drawer, item) != null);
        settle();
        return new File(saved(drawer, item));
    }

    @Test
    public void streamedVideoDownloadsWithProgressAndPlaysFromTheOfflineCopy() throws Exception {
        DrawerActivity drawer = loginToDrawer("S1001", "pass1001");
        RecyclerView list = openVideos(drawer);
        Set<Integer> progress = downloadVideo(drawer, list, 0, R.id.videoQualityLowRadioButton);
        assertTrue("progress " + progress, progress.stream().anyMatch(percent -> percent > 0 && percent < 100));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.downloadContentButton).getVisibility());

        Intent intent = tapPlay(drawer, list, 0);
        File offline = new File(intent.getStringExtra("url"));
        assertEquals(drawer.getFilesDir(), offline.getParentFile());
        assertArrayEquals(StandIn.fetch("https://streaming.example/lectures/lecture-101-low.mp3"), Files.readAllBytes(offline.toPath()));
        FullScreenActivity screen = Robolectric.buildActivity(FullScreenActivity.class, intent).setup().get();
        Player player = ((PlayerView) screen.findViewById(R.id.videoView)).getPlayer();
        Waits.untilWithClock("the offline copy", () -> player.getPlaybackState() == Player.STATE_READY);
        assertEquals(80, Math.round(player.getDuration() / 1000f));
        assertEquals(List.of("Newton's laws of motion"), titles(openDownloads(drawer)));
    }

    @Test
    public void documentDownloadsAndOpensFromVideosAndFromDownloads() throws Exception {
        DrawerActivity drawer = loginToDrawer("S1001", "pass1001");
        RecyclerView list = openVideos(drawer);
        // The row changes from download to open as the file is saved: only the main thread may redraw it.
        List<Thread> refreshedOn = new CopyOnWriteArrayList<>();
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                refreshedOn.add(Thread.currentThread());
            }
        });
        File notes = downloadDocument(drawer, list, 3);
        assertEquals(Set.of(Looper.getMainLooper().getThread()), Set.copyOf(refreshedOn));
        assertArrayEquals(StandIn.fetch("https://api.example/lectures/notes-104.pdf"), Files.readAllBytes(notes.toPath()));
        Waits.until("the download report", () -> lecture(1001, "ut-1001-7f3c9a", "Work and energy notes").getDownloaded() == 1);
        assertEquals(View.GONE, row(list, 3).findViewById(R.id.downloadContentButton).getVisibility());
        assertEquals(View.VISIBLE, row(list, 3).findViewById(R.id.playVideoButton).getVisibility());
        Intent open = tapPlay(drawer, list, 3);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(FileProvider.getUriForFile(drawer, drawer.getPackageName() + ".provider", notes), open.getData());

        RecyclerView downloads = openDownloads(drawer);
        assertEquals(List.of("Work and energy notes"), titles(downloads));
        assertEquals(open.getData(), tapPlay(drawer, downloads, 0).getData());
    }

    @Test
    public void downloadsShowTheirTotalSizeAndDeleteOne() throws Exception {
        DrawerActivity drawer = loginToDrawer("S1001", "pass1001");
        RecyclerView list = openVideos(drawer);
        downloadVideo(drawer, list, 0, R.id.videoQualityHighRadioButton);
        downloadDocument(drawer, list, 3);
        RecyclerView downloads = openDownloads(drawer);
        View screen = drawer.getWindow().getDecorView();
        assertEquals(List.of("Work and energy notes", "Newton's laws of motion"), titles(downloads));
        assertEquals("Total downloaded = 2 MBs", text(screen, R.id.totalDownloadedSizeTextView));

        File video = new File(((ClassworkAdapter) downloads.getAdapter()).getmDataset().get(1).getFile_url());
        row(downloads, 1).findViewById(R.id.moreOptionsButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.delete_video));
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertEquals(List.of("Work and energy notes"), titles(downloads));
        assertEquals("Total downloaded = 1 MBs", text(screen, R.id.totalDownloadedSizeTextView));
        assertFalse(video.exists());
    }

    @Test
    public void withNothingDownloadedDownloadsSaysSo() {
        DrawerActivity drawer = loginToDrawer("S1001", "pass1001");
        drawer.findViewById(R.id.img_downloads).performClick();
        settle();
        assertEquals("No downloads found for your class", ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.downloadsResultTextView).getVisibility());
        assertEquals("Total downloaded = 0 MBs", text(drawer.getWindow().getDecorView(), R.id.totalDownloadedSizeTextView));
    }
}
