package com.taldezo.erpandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.navigation.NavigationView;
import com.taldezo.erpandroidapp.ui.classwork.ClassworkFragment;
import com.taldezo.erpandroidapp.ui.classwork.DownloadsFragment;
import com.taldezo.erpandroidapp.ui.dashboard.DashboardFragment;
import com.taldezo.erpandroidapp.ui.dlp.DlpSubjectsFragment;
import com.taldezo.erpandroidapp.ui.doubts.DoubtsFragment;
import com.taldezo.erpandroidapp.ui.exam.ExamsHomeFragment;
import com.taldezo.erpandroidapp.ui.fees.FeesFragment;
import com.taldezo.erpandroidapp.ui.posts.PostsFragment;
import com.taldezo.erpandroidapp.ui.profile.ProfileFragment;
import com.taldezo.erpandroidapp.ui.reports.PerformanceFragment;
import com.taldezo.erpandroidapp.ui.schedule.AttendanceFragment;
import com.taldezo.erpandroidapp.ui.schedule.ScheduleFragment;
import com.taldezo.erpandroidapp.util.Utils;
import com.taldezo.erpandroidapp.util.WebSocketManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/** The drawer (DrawerActivity): its sections, header, logout, presence socket and app update check. */
@RunWith(RobolectricTestRunner.class)
public class DrawerJobsTest {

    /**
     * The endpoint the second client connects to; messages sent there are expected at the drawer's
     * socket subscriptions.
     */
    private static final String SOCKET = "https://socket.service.example:8081/sock/websocket";

    private static Fragment shownSection(DrawerActivity drawer) {
        // The nav host's child manager tracks the shown section as its primary navigation
        // fragment.
        NavHostFragment host = (NavHostFragment) drawer.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        return host.getChildFragmentManager().getPrimaryNavigationFragment();
    }

    @Test
    public void eachDrawerItemOpensItsSectionUnderTheStudentsHeader() {
        DrawerActivity drawer = StartAndLoginTest.loginToDrawer();
        assertEquals("Asha Patil", ((TextView) drawer.findViewById(R.id.studentNameHeader)).getText().toString());
        assertEquals("Greenfield Academy", ((TextView) drawer.findViewById(R.id.instituteNameHeader)).getText().toString());
        ImageView picture = drawer.findViewById(R.id.profile_image);
        assertEquals(R.drawable.round_img, shadowOf(picture.getDrawable()).getCreatedFromResId());

        // items and sections are parallel arrays: item i must open the fragment class at the same
        // index, so adding a section means changing both at one index.
        int[] items = {R.id.nav_profile, R.id.nav_videos, R.id.nav_downloads, R.id.nav_exams, R.id.nav_attendance,
                R.id.nav_learning, R.id.nav_doubts, R.id.nav_performance, R.id.nav_schedule, R.id.nav_posts, R.id.nav_fees,
                R.id.nav_dashboard};
        Class<?>[] sections = {ProfileFragment.class, ClassworkFragment.class, DownloadsFragment.class,
                ExamsHomeFragment.class, AttendanceFragment.class, DlpSubjectsFragment.class, DoubtsFragment.class,
                PerformanceFragment.class, ScheduleFragment.class, PostsFragment.class, FeesFragment.class,
                DashboardFragment.class};
        Menu menu = ((NavigationView) drawer.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < items.length; i++) {
            assertTrue(menu.findItem(items[i]).isVisible());
            menu.performIdentifierAction(items[i], 0);
            // Idling the main looper lets the navigation transaction commit before the shown
            // fragment is read.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(sections[i], shownSection(drawer).getClass());
            // The action bar title must equal the title of the menu item that was chosen.
            assertEquals(menu.findItem(items[i]).getTitle().toString(), drawer.getSupportActionBar().getTitle().toString());
        }
    }

    @Test
    public void logoutItemClearsTheLoginAndOpensLogin() {
        DrawerActivity drawer = StartAndLoginTest.loginToDrawer();
        ((NavigationView) drawer.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_logout, 0);
        assertTrue(drawer.isFinishing());
        StartJobsTest.assertLoggedOut(drawer);
    }

    @Test
    public void drawerHoldsThePresenceSocketWhileShown() {
        ActivityController<DrawerActivity> drawer = Robolectric.buildActivity(DrawerActivity.class,
                StartAndLoginTest.start(StartAndLoginTest.loginAsStudent("S1001", "pass1001"))).setup();
        // a socket left open by an earlier screen closes on pause, so this resume opens the drawer's own
        drawer.pause().resume();
        Waits.until("the socket's CONNECTED", () -> WebSocketManager.wsClient != null && WebSocketManager.wsClient.isConnected());
        String session = WebSocketManager.wsClient.getSessionId();
        // The session id is stored in shared preferences under WS_SESSION and must be among the
        // broker's sessions for student 1001.
        assertEquals(session, Utils.getSharedPrefsValue(drawer.get(), "String", "WS_SESSION"));
        assertTrue(sessionsOf1001().contains(session));

        List<String> received = new ArrayList<>();
        // The listener collects message bodies in arrival order; a body sent by the second client
        // must reach this subscription.
        WebSocketManager.wsClient.subscribe("//chat-room/null").addListener(message -> received.add(message.getContent()));
        sendFromAnotherClient("//chat-room/null", "hello 1001");
        Waits.until("the message to the drawer's subscription", () -> received.contains("hello 1001"));

        // Pausing closes the socket and clears the static wsClient, and the broker then drops the
        // session.
        drawer.pause();
        assertNull(WebSocketManager.wsClient);
        Waits.until("the broker to drop the session", () -> !sessionsOf1001().contains(session));
    }

    @Test
    public void appUpdateCheckWithoutTheStoreLeavesTheDrawerWorking() {
        DrawerActivity drawer = StartAndLoginTest.loginToDrawer();
        // Waits for the PlayCore log line with the error, so the update check has finished before
        // the drawer is checked.
        Waits.until("the play core's answer", () -> ShadowLog.getLogsForTag("PlayCore").stream()
                .anyMatch(log -> log.msg.contains("AppUpdateService : onError(-9)")));
        assertFalse(drawer.isFinishing());
        assertFalse(ShadowToast.showedToast("Could not update app .. Please try again later .."));
        ((NavigationView) drawer.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_fees, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(FeesFragment.class, shownSection(drawer).getClass());
    }

    @Test
    public void drawerAndProfileWithoutAStoredProfileAskToLogInAgain() {
        // Built without the login intent and after no login, so no profile is stored.
        ActivityController<DrawerActivity> drawer = Robolectric.buildActivity(DrawerActivity.class).setup();
        drawer.pause().resume();
        ((NavigationView) drawer.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_profile, 0);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ProfileFragment.class, shownSection(drawer.get()).getClass());
        assertEquals("Something went wrong , kindly login again ! ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void socketManagerWithoutAnActivityLeavesTheSharedTimerWorking() {
        // The manager is built with a null activity; the drawer opened afterwards must still not
        // finish.
        new WebSocketManager(null, 1001, null);
        // the timer runs the new manager's check at once; the drawer's manager is scheduled on the same timer
        Waits.settle();
        assertFalse(StartAndLoginTest.loginToDrawer().isFinishing());
    }

    @Test
    public void socketMessageKeepsAColonInItsDestinationAndTheLinesOfItsBody() {
        ActivityController<DrawerActivity> drawer = Robolectric.buildActivity(DrawerActivity.class,
                StartAndLoginTest.start(StartAndLoginTest.loginAsStudent("S1001", "pass1001"))).setup();
        drawer.pause().resume();
        Waits.until("the socket's CONNECTED", () -> WebSocketManager.wsClient != null && WebSocketManager.wsClient.isConnected());
        List<String> received = new ArrayList<>();
        // Both the destination and the body contain a colon and the body also a newline, so the
        // text received must equal the text sent exactly.
        WebSocketManager.wsClient.subscribe("//chat-room/10:30").addListener(message -> received.add(message.getContent()));
        sendFromAnotherClient("//chat-room/10:30", "Class at 10:30\nRoom 4");
        Waits.until("the message to the subscription", () -> !received.isEmpty());
        assertEquals("Class at 10:30\nRoom 4", received.get(0));
        drawer.pause();
    }

    @SuppressWarnings("unchecked")
    private static List<String> sessionsOf1001() {
        return (List<String>) StandIn.call("StompBroker", "sessionsOf", "1001");
    }

    /** Another STOMP client: connects, sends one message to the destination, disconnects. */
    private static void sendFromAnotherClient(String destination, String body) {
        new OkHttpClient().newWebSocket(new Request.Builder().url(SOCKET).build(), new WebSocketListener() {
            @Override
            public void onOpen(WebSocket socket, Response response) {
                // A STOMP frame is a command line, header lines, a blank line and a body ended by
                // a NUL character.
                socket.send("CONNECT\naccept-version:1.2\nhost:socket.service.example\n\n\0");
            }

            @Override
            public void onMessage(WebSocket socket, String text) {
                // The message is sent only after the broker's CONNECTED frame; the client then
                // disconnects and closes with code 1000, a normal closure.
                if (text.startsWith("CONNECTED")) {
                    socket.send("SEND\ndestination:" + destination + "\n\n" + body + "\0");
                    socket.send("DISCONNECT\n\n\0");
                    socket.close(1000, null);
                }
            }
        });
    }
}
