/*
 * Drives the live-classroom screens from login onward: the drawer's Live item lists a user's
 * classrooms, a classroom row starts LiveSessionsActivity, a session row starts LiveActivity, and
 * the recorded-sessions and create-session screens are reached from the sessions screen.
 * Robolectric does not launch a started activity by itself, so each step reads the Intent the
 * previous screen started and builds the next activity from it with follow. listOf, texts, follow
 * and openLive are also used by LiveScreenTest, whose every test enters session 71 through
 * openLive. Each test logs in from the app's start as the seeded student S1001 or teacher T2001.
 */
package com.taldezo.erpandroidapp;

import static com.taldezo.erpandroidapp.LearningScreens.row;
import static com.taldezo.erpandroidapp.LoginJobsTest.requestsDuring;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.taldezo.erpandroidapp.ui.live.CreateLiveSessionActivity;
import com.taldezo.erpandroidapp.ui.live.LiveActivity;
import com.taldezo.erpandroidapp.ui.live.LiveSessionsActivity;
import com.taldezo.erpandroidapp.ui.live.RecordedSessionsActivity;
import com.taldezo.erpandroidapp.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Live classrooms from the drawer: classrooms, their active and recorded sessions, a teacher starting a session. */
@RunWith(RobolectricTestRunner.class)
public class LiveClassroomsTest {

    static DrawerActivity drawerAs(String rollNo, String password) {
        return CoreJobs.loginToDrawer(rollNo, password, false);
    }

    /** Opens the drawer's "Live" item and waits for the classrooms. */
    static RecyclerView openClassrooms(DrawerActivity drawer) {
        NavigationView nav = drawer.findViewById(R.id.nav_view);
        // The item has to be visible to this user before it is tapped, and the title check pins
        // the menu label the user sees.
        assertTrue(nav.getMenu().findItem(R.id.nav_live).isVisible());
        assertEquals("Live", nav.getMenu().findItem(R.id.nav_live).getTitle().toString());
        // performIdentifierAction runs the menu item's action as a tap would, without opening the
        // drawer first.
        nav.getMenu().performIdentifierAction(R.id.nav_live, 0);
        return listOf(drawer, R.id.classroomsRecyclerView, "the classrooms");
    }

    static RecyclerView listOf(Activity activity, int id, String what) {
        // The list is looked up again on each check, because the view may not exist yet when the
        // wait starts; it counts as ready only once an adapter holds at least one row, so an empty
        // list never satisfies the wait.
        Waits.until(what, () -> {
            RecyclerView list = activity.findViewById(id);
            return list != null && list.getAdapter() != null && list.getAdapter().getItemCount() > 0;
        });
        // Looked up once more after the wait, because the list found inside the lambda is local to
        // it.
        return activity.findViewById(id);
    }


    static List<String> texts(RecyclerView list, int textId) {
        List<String> texts = new ArrayList<>();
        // Each row is reached through row(), which scrolls its position into place, because a
        // RecyclerView only holds views for positions on screen; reading the list's children
        // directly would miss later rows.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            // Every row must contain a TextView with this id, or the lookup yields null and the
            // read fails.
            texts.add(((TextView) row(list, i).findViewById(textId)).getText().toString());
        }
        return texts;
    }

    static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        // Takes, and so removes, the next Intent the source activity started, without waiting; the
        // caller must already have caused the start, or next is null and the check below fails.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // setup() takes the new activity through create, start, post-create, resume and visible,
        // with the same extras the app put in the Intent.
        return Robolectric.buildActivity(type, next).setup();
    }

    /** From the app's start: the user's classroom at that position, its active sessions screen. */
    static ActivityController<LiveSessionsActivity> openSessions(String rollNo, String password, int classroom) {
        DrawerActivity drawer = drawerAs(rollNo, password);
        // Position 0 is the first classroom listed; for S1001 that is Class X Science, as the
        // first test asserts.
        row(openClassrooms(drawer), classroom).performClick();
        return follow(drawer, LiveSessionsActivity.class);
    }

    /** From the app's start: the live screen of "Light: Reflection and Refraction" (session 71 of Class X Science). */
    static LiveActivity openLive(String rollNo, String password) {
        LiveSessionsActivity sessions = openSessions(rollNo, password, 0).get();
        row(listOf(sessions, R.id.liveSessionsRecyclerView, "the live sessions"), 0).performClick();
        return follow(sessions, LiveActivity.class).get();
    }

    @Test
    public void liveDrawerItemListsTheStudentsClassrooms() {
        DrawerActivity drawer = drawerAs("S1001", "pass1001");
        RecyclerView[] classrooms = new RecyclerView[1];
        // The one-element array lets the lambda hand the list out; requestsDuring must report
        // exactly one request while the classrooms open.
        assertEquals(1, requestsDuring(drawer, () -> classrooms[0] = openClassrooms(drawer)));
        assertEquals(Arrays.asList("Class X Science", "Class X Mathematics"), texts(classrooms[0], R.id.classroomNameTextView));
    }

    @Test
    public void classroomListsItsActiveSessionsAndOpensTheLiveScreen() {
        LiveSessionsActivity sessions = openSessions("S1001", "pass1001", 0).get();
        RecyclerView list = listOf(sessions, R.id.liveSessionsRecyclerView, "the live sessions");
        assertEquals(Arrays.asList("Light: Reflection and Refraction", "The Human Eye"), texts(list, R.id.classroomNameTextView));
        // The student is not offered the button that creates a session.
        assertEquals(View.GONE, sessions.findViewById(R.id.createLiveSessionButton).getVisibility());

        // Row 1 is the second session, so the Intent must carry classroom 11, session 72 and both
        // names.
        row(list, 1).performClick();
        Intent live = shadowOf(sessions).getNextStartedActivity();
        assertEquals(LiveActivity.class.getName(), live.getComponent().getClassName());
        // getIntExtra falls back to 0, so a missing extra fails as a wrong number rather than as
        // an exception.
        assertEquals(11, live.getIntExtra("selectedPackage", 0));
        assertEquals(72, live.getIntExtra("selectedSession", 0));
        assertEquals("Class X Science", live.getStringExtra("packageName"));
        assertEquals("The Human Eye", live.getStringExtra("sessionName"));
    }

    @Test
    public void recordedSessionsAreListedAndDownloaded() throws Exception {
        LiveSessionsActivity sessions = openSessions("S1001", "pass1001", 0).get();
        sessions.findViewById(R.id.watchRecordedLecturesButton).performClick();
        RecordedSessionsActivity recorded = follow(sessions, RecordedSessionsActivity.class).get();
        RecyclerView list = listOf(recorded, R.id.recordedSessionsRecyclerview, "the recorded sessions");
        assertEquals(Arrays.asList("Acids, Bases and Salts", "Metals and Non-metals"), texts(list, R.id.titleTextView));

        // Only row 1 is downloaded; the wait treats its button turning GONE as the end of the
        // download.
        row(list, 1).findViewById(R.id.downloadContentButton).performClick();
        Waits.until("the download", () -> row(list, 1).findViewById(R.id.downloadContentButton).getVisibility() == View.GONE);
        // The saved path is read back from shared preferences and the file itself is opened, so
        // the check covers the bytes on disk and not just the row's state.
        String path = (String) Utils.getSharedPrefsValue(recorded, "String", "download-62");
        // The four bytes from offset 4 of the file, read as ASCII, must match the expected marker;
        // a missing or too short file fails here.
        assertEquals("ftyp", new String(Files.readAllBytes(new File(path).toPath()), 4, 4, StandardCharsets.US_ASCII));
        // Row 0 was not downloaded, so its button still shows: a download changes only its own
        // row.
        assertEquals(View.VISIBLE, row(list, 0).findViewById(R.id.downloadContentButton).getVisibility());
    }

    @Test
    public void classroomWithoutRecordingsSaysSo() {
        // Classroom 1 has no recordings for this student, so a status text becomes visible in
        // place of a list.
        LiveSessionsActivity sessions = openSessions("S1001", "pass1001", 1).get();
        sessions.findViewById(R.id.watchRecordedLecturesButton).performClick();
        ActivityController<RecordedSessionsActivity> controller = follow(sessions, RecordedSessionsActivity.class);
        RecordedSessionsActivity recorded = controller.get();
        View status = recorded.findViewById(R.id.recordedSessionsStatusTextView);
        Waits.until("the answer", () -> status.getVisibility() == View.VISIBLE);
        // Pausing and resuming asks the server again, and exactly one request must go out.
        assertEquals(1, requestsDuring(recorded, () -> controller.pause().resume()));
        Waits.settle(); // the answer arrives within this test, not in the next one's start
        // The list gets no adapter when there is nothing to show, even after the repeated request.
        assertNull(((RecyclerView) recorded.findViewById(R.id.recordedSessionsRecyclerview)).getAdapter());
    }

    @Test
    public void teacherStartsASessionThatIsThenListedAsActive() {
        // The teacher's classroom 1 starts with a single active session.
        ActivityController<LiveSessionsActivity> controller = openSessions("T2001", "teach2001", 1);
        LiveSessionsActivity sessions = controller.get();
        assertEquals(Arrays.asList("Quadratic Equations"),
                texts(listOf(sessions, R.id.liveSessionsRecyclerView, "the live sessions"), R.id.classroomNameTextView));
        sessions.findViewById(R.id.createLiveSessionButton).performClick();
        CreateLiveSessionActivity create = follow(sessions, CreateLiveSessionActivity.class).get();

        create.findViewById(R.id.startLiveSessionButton).performClick();
        // Starting with an empty name is refused with this toast and starts nothing.
        assertEquals("Please enter lecture name", ShadowToast.getTextOfLatestToast());
        ((TextView) create.findViewById(R.id.liveSessionNameEditText)).setText("Polynomials");
        // With a name filled in, the same button now creates the session.
        create.findViewById(R.id.startLiveSessionButton).performClick();
        // The wait is needed because LiveActivity is started only after the new session exists.
        Waits.until("the new session", () -> shadowOf(create).peekNextStartedActivity() != null);
        Intent live = shadowOf(create).getNextStartedActivity();
        assertEquals(LiveActivity.class.getName(), live.getComponent().getClassName());
        assertEquals("Polynomials", live.getStringExtra("sessionName"));
        assertEquals(12, live.getIntExtra("selectedPackage", 0));
        // The new session's id is not known in advance, so only a lower bound is checked.
        assertTrue(live.getIntExtra("selectedSession", 0) > 81);
        // The create screen finishes itself once it has started LiveActivity.
        assertTrue(create.isFinishing());

        // Pause and resume make the sessions screen load its list again; two rows afterwards show
        // the new session was listed on reload.
        controller.pause().resume();
        RecyclerView list = sessions.findViewById(R.id.liveSessionsRecyclerView);
        Waits.until("the sessions again", () -> list.getAdapter().getItemCount() == 2);
        // The new session is listed after the existing one.
        assertEquals(Arrays.asList("Quadratic Equations", "Polynomials"), texts(list, R.id.classroomNameTextView));
    }
}
