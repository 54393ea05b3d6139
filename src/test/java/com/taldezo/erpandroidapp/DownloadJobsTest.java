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
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.SearchView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;
import com.google.android.material.navigation.NavigationView;
import com.taldezo.erpandroidapp.domain.service.ClassworkData;
import com.taldezo.erpandroidapp.ui.adapter.ClassworkAdapter;
import com.taldezo.erpandroidapp.ui.media.FullScreenActivity;
import com.taldezo.erpandroidapp.util.Utils;
import com.tonyodev.fetch2.Fetch;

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
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

/** Downloading lectures for offline use, opening them, and the Downloads screen. */
@RunWith(RobolectricTestRunner.class)
public class DownloadJobsTest {

    /**
     * Returns the stored path of the lecture's offline copy, or null while none is stored; every
     * wait in this class for a finished download polls this value.
     */
    private static String saved(DrawerActivity drawer, ClassworkData item) {
        return (String) Utils.getSharedPrefsValue(drawer, "String", "download-" + item.getId());
    }

    /**
     * Taps the streamed video's download button and picks the quality; runs the main looper one task at a time
     * until the copy is saved, and returns the download progress (percent) the lecture showed meanwhile.
     */
    private static Set<Integer> downloadVideo(DrawerActivity drawer, RecyclerView list, int position, int quality)
            throws InterruptedException {
        // The item is taken from the adapter's dataset before the click so that its progress field
        // and id can be watched while the download runs.
        ClassworkData item = ((ClassworkAdapter) list.getAdapter()).getmDataset().get(position);
        row(list, position).findViewById(R.id.downloadContentButton).performClick();
        // The dialog may open from a posted task, so the click alone does not guarantee it exists
        // yet.
        Waits.until("the quality dialog", () -> ShadowDialog.getLatestDialog() != null);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertEquals("DOWNLOAD", text(dialog, R.id.downloadVideoButton));
        // quality is a radio button id; checking it before pressing DOWNLOAD picks which file is
        // fetched, e.g. the low-quality file whose bytes the first test compares.
        dialog.findViewById(quality).performClick();
        dialog.findViewById(R.id.downloadVideoButton).performClick();
        // A TreeSet keeps each distinct percent once, so the caller can ask whether any value
        // strictly between 0 and 100 was seen.
        Set<Integer> progress = new TreeSet<>();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // The looper is run one task at a time instead of idled all at once, so the progress
        // posted by each task can be sampled before the next one overwrites it; at 5 ms per idle
        // round the cap of 20000 rounds bounds the wait to about 100 seconds.
        for (int i = 0; i < 20000 && saved(drawer, item) == null; i++) {
            // An idle looper means the download's thread has posted nothing new yet, so a short
            // sleep gives it time before the next check.
            if (looper.isIdle()) {
                Thread.sleep(5);
            } else {
                looper.runOneTask();
            }
            if (item.getDownloadProgress() != null) {
                progress.add(item.getDownloadProgress());
            }
        }
        // Fails here if the loop ran out of rounds before a path was stored.
        assertNotNull("the video saved", saved(drawer, item));
        // Lets the remaining posted updates, such as the row hiding its download button, run
        // before the caller asserts on the row.
        settle();
        return progress;
    }

    /**
     * Documents open no quality dialog: one click starts the download, and the file at the stored
     * path is returned once that path appears.
     */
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
        // The progress set must hold a value strictly between 0 and 100, so a download that only
        // reported its start and end would fail.
        Set<Integer> progress = downloadVideo(drawer, list, 0, R.id.videoQualityLowRadioButton);
        assertTrue("progress " + progress, progress.stream().anyMatch(percent -> percent > 0 && percent < 100));
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.downloadContentButton).getVisibility());

        // The intent fired by the play button now carries the path of the offline copy in its
        // "url" extra, which must sit directly in the app's files directory.
        Intent intent = tapPlay(drawer, list, 0);
        File offline = new File(intent.getStringExtra("url"));
        assertEquals(drawer.getFilesDir(), offline.getParentFile());
        assertArrayEquals(StandIn.fetch("https://streaming.example/lectures/lecture-101-low.mp3"), Files.readAllBytes(offline.toPath()));
        FullScreenActivity screen = Robolectric.buildActivity(FullScreenActivity.class, intent).setup().get();
        Player player = ((PlayerView) screen.findViewById(R.id.videoView)).getPlayer();
        // The player prepares the file asynchronously, so the duration is read only after it
        // reaches STATE_READY.
        Waits.untilWithClock("the offline copy", () -> player.getPlaybackState() == Player.STATE_READY);
        // getDuration is in milliseconds; dividing by 1000f and rounding gives whole seconds, e.g.
        // 80400 ms gives 80.4, which rounds to 80.
        assertEquals(80, Math.round(player.getDuration() / 1000f));
        assertEquals(List.of("Newton's laws of motion"), titles(openDownloads(drawer)));
    }

    @Test
    public void documentDownloadsAndOpensFromVideosAndFromDownloads() throws Exception {
        DrawerActivity drawer = loginToDrawer("S1001", "pass1001");
        RecyclerView list = openVideos(drawer);
        // The row changes from download to open as the file is saved: only the main thread may redraw it.
        List<Thread> refreshedOn = new CopyOnWriteArrayList<>();
        // Records the thread of every item change the adapter reports, so the check after the
        // download can see which threads redrew rows.
        list.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                refreshedOn.add(Thread.currentThread());
            }
        });
        // A one-element array lets the lambda hand back the file, since a lambda may only capture
        // effectively final locals.
        File[] saved = new File[1];
        // the download is reported on the app's one queue
        assertEquals(List.of("saveVideoActivity"), LoginJobsTest.servicesDuring(drawer, () -> saved[0] = downloadDocument(drawer, list, 3)));
        File notes = saved[0];
        assertTrue(notes.getName(), notes.getName().endsWith("_notes-104.pdf")); // the name the server's header gives
        // Set.copyOf drops repeats, so equality with a one-element set holds only if at least one
        // refresh happened and every refresh ran on the main looper's thread.
        assertEquals(Set.of(Looper.getMainLooper().getThread()), Set.copyOf(refreshedOn));
        assertArrayEquals(StandIn.fetch("https://api.example/lectures/notes-104.pdf"), Files.readAllBytes(notes.toPath()));
        Waits.until("the download report", () -> lecture(1001, "ut-1001-7f3c9a", "Work and energy notes").getDownloaded() == 1);
        assertEquals(View.GONE, row(list, 3).findViewById(R.id.downloadContentButton).getVisibility());
        assertEquals(View.VISIBLE, row(list, 3).findViewById(R.id.playVideoButton).getVisibility());
        // For a saved document the play button fires ACTION_VIEW with a content URI from
        // FileProvider under the package name plus ".provider", not a file path.
        Intent open = tapPlay(drawer, list, 3);
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals(FileProvider.getUriForFile(drawer, drawer.getPackageName() + ".provider", notes), open.getData());

        // Downloads opens the same document with the same URI as the lecture list.
        RecyclerView downloads = openDownloads(drawer);
        assertEquals(List.of("Work and energy notes"), titles(downloads));
        assertEquals(open.getData(), tapPlay(drawer, downloads, 0).getData());
    }

    @Test
    public void downloadsShowTheirTotalSizeAndDeleteOne() throws Exception {
        DrawerActivity drawer = loginToDrawer("S1001", "pass1001");
        RecyclerView list = openVideos(drawer);
        // Saves one high-quality video and one document, so both kinds count towards the total.
        downloadVideo(drawer, list, 0, R.id.videoQualityHighRadioButton);
        downloadDocument(drawer, list, 3);
        RecyclerView downloads = openDownloads(drawer);
        View screen = drawer.getWindow().getDecorView();
        assertEquals(List.of("Work and energy notes", "Newton's laws of motion"), titles(downloads));
        // With both files saved the total reads 2 MBs; after the video is deleted below it must
        // drop to 1 MBs.
        assertEquals("Total downloaded = 2 MBs", text(screen, R.id.totalDownloadedSizeTextView));

        // The video's path is read before deletion so its removal from disk can be checked at the
        // end.
        File video = new File(((ClassworkAdapter) downloads.getAdapter()).getmDataset().get(1).getFile_url());
        row(downloads, 1).findViewById(R.id.moreOptionsButton).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        // The Delete item's handler is called through the popup's shadow, and the confirming
        // dialog's positive button then performs the deletion.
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
        // Opens Downloads from the drawer's image button before anything has been downloaded.
        drawer.findViewById(R.id.img_downloads).performClick();
        settle();
        assertEquals("No downloads found for your class", ShadowToast.getTextOfLatestToast());
        // With no downloads the empty-result text is shown along with the toast, and the total
        // reads 0 MBs.
        assertEquals(View.VISIBLE, drawer.findViewById(R.id.downloadsResultTextView).getVisibility());
        assertEquals("Total downloaded = 0 MBs", text(drawer.getWindow().getDecorView(), R.id.totalDownloadedSizeTextView));
    }

    /** Points a lecture of the stand-in at another file (one it does not have: gone from the server); returns the old one. */
    private static String setFileUrl(int lectureId, String url) {
        Object lecture = StandIn.call("Backend", "find", "lectures", "id", String.valueOf(lectureId));
        String previous = (String) StandIn.call("Backend", "text", lecture, "file_url");
        try {
            // The record's type is only known at runtime, so its addProperty method is reached by
            // reflection to overwrite file_url.
            lecture.getClass().getMethod("addProperty", String.class, String.class).invoke(lecture, "file_url", url);
        } catch (ReflectiveOperationException e) {
            // A reflection failure becomes an AssertionError, so the test fails instead of
            // carrying on with the old URL.
            throw new AssertionError(e);
        }
        return previous;
    }

    @Test
    public void documentGoneFromTheServerIsNeitherSavedNorReportedAsDownloaded() {
        // The old URL is kept so the finally block can restore it even when an assertion in
        // between fails.
        String notes = setFileUrl(110, "https://api.example/lectures/withdrawn-110.pdf");
        try {
            DrawerActivity drawer = loginToDrawer("S1001", "pass1001");
            RecyclerView list = openVideos(drawer);
            ClassworkData item = ((ClassworkAdapter) list.getAdapter()).getmDataset().get(9);
            // Checks the title so that row 9 is known to be the lecture whose file was redirected.
            assertEquals("Carbon compounds notes", item.getTitle());
            row(list, 9).findViewById(R.id.downloadContentButton).performClick();
            Waits.until("the failure", () -> ShadowToast.showedToast("Download failed. Please check your internet connection.."));
            Waits.settle();
            // After the failure toast nothing may be stored for the lecture and the server's
            // downloaded flag must stay 0.
            assertNull(saved(drawer, item));
            assertEquals(0, lecture(1001, "ut-1001-7f3c9a", "Carbon compounds notes").getDownloaded());
        } finally {
            setFileUrl(110, notes);
        }
    }

    @Test
    public void documentProgressAndPathReachTheListOnlyOnTheMainThread() throws Exception {
        DrawerActivity drawer = loginToDrawer("S1001", "pass1001");
        RecyclerView list = openVideos(drawer);
        ClassworkData item = ((ClassworkAdapter) list.getAdapter()).getmDataset().get(3);
        // The length of the served document identifies the moment its file in the files directory
        // is fully written.
        int size = StandIn.fetch("https://api.example/lectures/notes-104.pdf").length;
        row(list, 3).findViewById(R.id.downloadContentButton).performClick();
        // The main looper stands still while the download's thread writes the file and ends.
        for (int i = 0; i < 500 && Arrays.stream(drawer.getFilesDir().listFiles()).noneMatch(f -> f.length() == size); i++) {
            Thread.sleep(10);
        }
        // The extra 300 ms lets the download's thread finish; since the main looper has not run
        // meanwhile, progress and path must still be null, showing they reach the item only
        // through main-thread tasks.
        Thread.sleep(300);
        assertNull(item.getDownloadProgress());
        assertNull(saved(drawer, item));
        Waits.until("the document saved", () -> saved(drawer, item) != null);
    }

    @Test
    public void videoGoneFromTheServerIsGivenUpAfterItsRetries() {
        String clip = setFileUrl(103, "https://api.example/lectures/withdrawn-103.mp3");
        try {
            DrawerActivity drawer = loginToDrawer("S1001", "pass1001");
            RecyclerView list = openVideos(drawer);
            // The row is found by title because its index in the list is not fixed here.
            int position = titles(list).indexOf("Quadratic equations");
            ClassworkData item = ((ClassworkAdapter) list.getAdapter()).getmDataset().get(position);
            row(list, position).findViewById(R.id.downloadContentButton).performClick();
            NotificationManager notifications = (NotificationManager) drawer.getSystemService(Context.NOTIFICATION_SERVICE);
            Waits.until("the download given up", () -> {
                // Each poll advances the main looper's clock by one retry period, so scheduled
                // retries run without real waiting, until notification 103, the same number as the
                // redirected lecture, reads "Download failed".
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ClassworkAdapter.DOWNLOAD_RETRY_PERIOD_MILLIS));
                Notification shown = shadowOf(notifications).getNotification(103);
                return shown != null && "Download failed".equals(String.valueOf(shown.extras.getCharSequence(Notification.EXTRA_TEXT)));
            });
            // Once the download is given up, progress is cleared, nothing is stored and the
            // download button is shown again for another try.
            assertNull(item.getDownloadProgress());
            assertNull(saved(drawer, item));
            assertEquals(View.VISIBLE, row(list, position).findViewById(R.id.downloadContentButton).getVisibility());
        } finally {
            setFileUrl(103, clip);
        }
    }

    @Test
    public void aListAddsOneDownloadListenerHoweverManyRowsItMakes() throws Exception {
        DrawerActivity drawer = loginToDrawer("S1001", "pass1001");
        // Reads Fetch's private listeners field by reflection on the shared DrawerActivity.config
        // instance, and counts its entries before any list exists.
        Field field = Fetch.class.getDeclaredField("listeners");
        field.setAccessible(true);
        List<?> listeners = (List<?>) field.get(DrawerActivity.config);
        int before = listeners.size();
        RecyclerView list = openVideos(drawer);
        // Asking for row 9 and then row 12, after the next page brings the count to 13, makes the
        // list build rows on both pages; the assert then requires exactly one new listener.
        row(list, 9);
        Waits.until("the next page", () -> list.getAdapter().getItemCount() == 13);
        row(list, 12);
        assertEquals(before + 1, listeners.size());
    }

    @Test
    public void downloadsSearchListsTheMatchingTitles() {
        DrawerActivity drawer = loginToDrawer("S1001", "pass1001");
        RecyclerView list = openVideos(drawer);
        downloadDocument(drawer, list, 3);
        downloadDocument(drawer, list, 4);
        RecyclerView downloads = openDownloads(drawer);
        assertEquals(List.of("Periodic classification worksheet", "Work and energy notes"), titles(downloads));
        SearchView search = (SearchView) ((Toolbar) drawer.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        // The query is in capitals, so the match on "worksheet" must ignore case; clearing it
        // brings back both titles in their first order.
        search.setQuery("WORKSHEET", false);
        settle();
        assertEquals(List.of("Periodic classification worksheet"), titles(downloads));
        search.setQuery("", false);
        settle();
        assertEquals(List.of("Periodic classification worksheet", "Work and energy notes"), titles(downloads));
    }

    private static Set<Thread> players() {
        // Collects the live threads named ExoPlayer:Playback, so sets taken at two moments show
        // whether a player created in between has ended.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("ExoPlayer:Playback")).collect(Collectors.toSet());
    }

    @Test
    public void downloadsLeftForAnotherScreenReleaseTheirPlayerAndListAgainOnReturn() {
        DrawerActivity drawer = loginToDrawer("S1001", "pass1001");
        downloadDocument(drawer, openVideos(drawer), 3);
        Set<Thread> before = players();
        assertEquals(List.of("Work and energy notes"), titles(openDownloads(drawer)));
        ((NavigationView) drawer.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_posts, 0);
        // Done once every playback thread still alive already existed before Downloads opened,
        // meaning the player made by Downloads has been released.
        Waits.until("the Downloads' player released", () -> before.containsAll(players()));
        // Going back returns to Downloads, which must show its list again.
        drawer.onBackPressed();
        settle();
        assertEquals(List.of("Work and energy notes"), titles(LectureSteps.list(drawer)));
    }
}
