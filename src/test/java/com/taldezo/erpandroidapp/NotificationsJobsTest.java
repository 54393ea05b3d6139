/*
 * Robolectric tests log in, open the notification list from the dashboard toolbar's bell, and
 * check its rows through CoreJobs helpers. The list loads ten items per page: scrolling the
 * NestedScrollView to its bottom appends the next page, a scroll after the last page shows a
 * toast, and the sort item reloads one page in oldest-first order. bellAfterReturning pauses and
 * resumes the drawer activity and waits for one more dashboard log line, so the bell icon it reads
 * reflects a fresh answer. One test binds the adapter by hand to check that rebinding a row resets
 * its typeface.
 */
package com.taldezo.erpandroidapp;

import static com.taldezo.erpandroidapp.CoreJobs.count;
import static com.taldezo.erpandroidapp.CoreJobs.loginToDrawer;
import static com.taldezo.erpandroidapp.CoreJobs.shown;
import static com.taldezo.erpandroidapp.CoreJobs.texts;
import static com.taldezo.erpandroidapp.CoreJobs.visible;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;

import com.taldezo.erpandroidapp.domain.service.java.EDONotification;
import com.taldezo.erpandroidapp.ui.adapter.NotifiactionAdapter;
import com.taldezo.erpandroidapp.ui.dashboard.DashboardFragment;
import com.taldezo.erpandroidapp.ui.schedule.NotificationFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Date;

/** Notifications from the dashboard's bell: the list, its order, more on scroll, marking read, the empty state. */
@RunWith(RobolectricTestRunner.class)
public class NotificationsJobsTest {

    static Menu menu(DrawerActivity drawer) {
        return ((Toolbar) drawer.findViewById(R.id.toolbar)).getMenu();
    }

    /** The drawable resource the bell shows. */
    static int bellIcon(DrawerActivity drawer) {
        // Returns the resource id the icon was created from, so tests compare against R.drawable
        // constants rather than drawable objects.
        return shadowOf(menu(drawer).findItem(R.id.action_notify).getIcon()).getCreatedFromResId();
    }

    static View openBell(DrawerActivity drawer) {
        // The dashboard must be showing before the bell item is fired; the helper then waits for
        // NotificationFragment and returns its root view.
        shown(drawer, DashboardFragment.class);
        menu(drawer).performIdentifierAction(R.id.action_notify, 0);
        return shown(drawer, NotificationFragment.class).requireView();
    }

    @Test
    public void newestFirstThenMoreOnScrollThenOldestFirst() {
        DrawerActivity drawer = loginToDrawer("S1001", "pass1001", false);
        View screen = openBell(drawer);
        RecyclerView list = screen.findViewById(R.id.rcv_notify);
        Waits.until("the first page", () -> count(screen, R.id.rcv_notify) > 0);
        // The first page holds ten titles, newest first.
        assertEquals(Arrays.asList("Revision lecture on Motion posted", "Exam timetable posted", "Annual Day photos posted",
                "Annual Day rehearsal at 3 pm", "Parent meeting on Saturday", "Sports day registrations open",
                "Mathematics test on Monday", "Term 2 tuition fee reminder", "Library books due on Friday",
                "Chemistry lab moved to room 12"), texts(list, R.id.notify_text));

        scrollToTheEnd(screen);
        // The second page is appended, so its items start at index 10.
        Waits.until("the second page", () -> count(screen, R.id.rcv_notify) > 10);
        assertEquals(Arrays.asList("Physics goals for November published", "Welcome to the second term"),
                texts(list, R.id.notify_text).subList(10, 12));

        // filter_olot switches to oldest first; the list restarts with one page of ten and the
        // oldest item on top.
        menu(drawer).performIdentifierAction(R.id.filter_olot, 0);
        Waits.until("the oldest first", () -> "Welcome to the second term".equals(texts(list, R.id.notify_text).get(0)));
        assertEquals(10, count(screen, R.id.rcv_notify));
    }

    private static void scrollToTheEnd(View screen) {
        NestedScrollView scroll = screen.findViewById(R.id.nested_scroll);
        // Laying out first gives the views measured heights; without it both heights are zero and
        // the scroll target is 0.
        CoreJobs.layOut((ViewGroup) screen);
        // Bottom offset is content height minus viewport height, e.g. content 2000 and viewport
        // 800 gives 1200.
        scroll.scrollTo(0, scroll.getChildAt(0).getMeasuredHeight() - scroll.getMeasuredHeight());
    }

    /** After the last page, oldest first: scrolling loads the next page again, in that order. */
    @Test
    public void sortingAfterTheLastPageThenMoreOnScrollInTheNewOrder() {
        DrawerActivity drawer = loginToDrawer("S1001", "pass1001", false);
        View screen = openBell(drawer);
        RecyclerView list = screen.findViewById(R.id.rcv_notify);
        Waits.until("the first page", () -> count(screen, R.id.rcv_notify) > 0);
        scrollToTheEnd(screen);
        Waits.until("the second page", () -> count(screen, R.id.rcv_notify) > 10);
        scrollToTheEnd(screen);
        // This third scroll finds no further page, and the app reports it with this toast.
        Waits.until("the end", () -> "No more notifications available".equals(ShadowToast.getTextOfLatestToast()));

        menu(drawer).performIdentifierAction(R.id.filter_olot, 0);
        Waits.until("the oldest first", () -> "Welcome to the second term".equals(texts(list, R.id.notify_text).get(0)));
        scrollToTheEnd(screen);
        Waits.until("the second page, oldest first", () -> count(screen, R.id.rcv_notify) > 10);
        // Oldest first, the second page ends with the two newest items, the reverse of the first
        // test's order.
        assertEquals(Arrays.asList("Exam timetable posted", "Revision lecture on Motion posted"),
                texts(list, R.id.notify_text).subList(10, 12));
    }

    private static EDONotification notification(String text, boolean read) {
        EDONotification notification = new EDONotification();
        notification.setText(text);
        // The date is simply now; only the text and read flag matter to this test.
        notification.setDate(new Date());
        notification.setRead(read);
        return notification;
    }

    /** A row bound to an unread notification, then to a read one, is drawn as a fresh row of a read one. */
    @Test
    public void reboundRowOfAReadNotificationIsNotBold() {
        View screen = openBell(loginToDrawer("S1001", "pass1001", false));
        RecyclerView list = screen.findViewById(R.id.rcv_notify);
        Waits.until("the first page", () -> count(screen, R.id.rcv_notify) > 0);
        NotifiactionAdapter adapter = new NotifiactionAdapter(Arrays.asList(notification("Exam timetable posted", false),
                notification("Welcome to the second term", true)), list.getContext());
        // Two holders from one adapter: reused is bound to the unread item and then the read one,
        // fresh only to the read one.
        NotifiactionAdapter.NotificationViewHolder reused = adapter.onCreateViewHolder(list, 0);
        NotifiactionAdapter.NotificationViewHolder fresh = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(reused, 0);
        adapter.onBindViewHolder(reused, 1);
        adapter.onBindViewHolder(fresh, 1);
        // Equal typefaces show that binding a read item clears the bold left by the earlier unread
        // one.
        assertEquals(((TextView) fresh.itemView.findViewById(R.id.notify_text)).getTypeface(),
                ((TextView) reused.itemView.findViewById(R.id.notify_text)).getTypeface());
    }

    /**
     * The bell after the dashboard's next notifications answer: the student leaves the app and comes back once
     * the bell is there (an answer that comes before the menu exists is not shown).
     */
    private static int bellAfterReturning(ActivityController<DrawerActivity> app) {
        DrawerActivity drawer = app.get();
        shown(drawer, DashboardFragment.class);
        // Counting starts only once the bell exists in the toolbar menu.
        Waits.until("the bell", () -> menu(drawer).findItem(R.id.action_notify) != null);
        long answers = dashboardAnswers();
        // Pausing and resuming has the dashboard ask again; the rise in its log lines shows the
        // new answer was handled.
        app.pause().resume();
        Waits.until("the notifications answer", () -> dashboardAnswers() > answers);
        return bellIcon(drawer);
    }

    private static long dashboardAnswers() {
        // Counts log lines under tag "TAG" that carry the dashboard's notification message, as
        // captured by ShadowLog.
        return ShadowLog.getLogsForTag("TAG").stream().filter(log -> log.msg.contains("Notification Response on Dashboard")).count();
    }

    @Test
    public void bellShowsUnreadUntilTheNotificationsAreOpened() {
        ActivityController<DrawerActivity> app = CoreJobs.login("S1702", "pass1702", false);
        DrawerActivity drawer = app.get();
        // This student has unread notifications, so the bell shows the notify drawable.
        assertEquals(R.drawable.notify, bellAfterReturning(app));
        View screen = openBell(drawer);
        Waits.until("the notifications", () -> count(screen, R.id.rcv_notify) == 2);
        assertEquals(Arrays.asList("Bus route 4 changes from Monday", "Your library card is ready"),
                texts(screen.findViewById(R.id.rcv_notify), R.id.notify_text));
        // After leaving the list, the bell turns to the plain icon, showing that opening the list
        // marked them read.
        drawer.onBackPressed();
        assertEquals(R.drawable.baseline_notifications_24, bellAfterReturning(app));
    }

    @Test
    public void studentWithoutNotificationsSeesTheEmptyImage() {
        View screen = openBell(loginToDrawer("S1701", "pass1701", false));
        // The progress view hides once the answer arrives.
        Waits.until("the answer", () -> !visible(screen, R.id.notify_progress));
        // With no notifications, the empty image shows while the list stays hidden and has no
        // rows.
        assertTrue(visible(screen, R.id.no_notify));
        assertFalse(visible(screen, R.id.rcv_notify));
        assertEquals(0, count(screen, R.id.rcv_notify));
    }
}
