package com.taldezo.erpandroidapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.taldezo.erpandroidapp.ui.Activity.ChooseLoginActivity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;

/** Shared steps of the dashboard, posts, notifications, fees, schedule and attendance jobs tests. */
final class CoreJobs {
    private CoreJobs() {
    }

    /**
     * Logs in from the app's start and returns the drawer it ends in; as a parent, through the parent card of
     * ChooseLoginActivity (opened here when the login does not open it itself).
     */
    static DrawerActivity loginToDrawer(String rollNo, String password, boolean parent) {
        return login(rollNo, password, parent).get();
    }

    /** As loginToDrawer, with the drawer's controller to pause and resume it. */
    static ActivityController<DrawerActivity> login(String rollNo, String password, boolean parent) {
        Intent next = StartAndLoginTest.typeAndLogin(StartAndLoginTest.openLogin(), rollNo, password);
        boolean choose = ChooseLoginActivity.class.getName().equals(next.getComponent().getClassName());
        if (parent || choose) {
            ChooseLoginActivity chooser = Robolectric.buildActivity(ChooseLoginActivity.class, choose ? next : null).setup().get();
            chooser.findViewById(parent ? R.id.parent_card : R.id.student_card).performClick();
            next = shadowOf(chooser).getNextStartedActivity();
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowActivity shadow = shadowOf(main);
        Waits.until("the drawer", () -> shadow.peekNextStartedActivity() != null);
        Intent drawer = shadow.getNextStartedActivity();
        assertEquals(DrawerActivity.class.getName(), drawer.getComponent().getClassName());
        return Robolectric.buildActivity(DrawerActivity.class, drawer).setup();
    }

    /** The fragment the drawer's navigation host shows, once the pending transactions have run. */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T shown(DrawerActivity drawer, Class<T> type) {
        NavHostFragment host = (NavHostFragment) drawer.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        Waits.until(type.getSimpleName(), () -> type.isInstance(host.getChildFragmentManager().findFragmentById(R.id.nav_host_fragment)));
        return (T) host.getChildFragmentManager().findFragmentById(R.id.nav_host_fragment);
    }

    /** Logs the student in and opens a module by its dashboard card. */
    static <T extends Fragment> T openCard(String rollNo, String password, int card, Class<T> type) {
        DrawerActivity drawer = loginToDrawer(rollNo, password, false);
        shown(drawer, com.taldezo.erpandroidapp.ui.dashboard.DashboardFragment.class).requireView().findViewById(card).performClick();
        return shown(drawer, type);
    }

    /** The rows of a list as laid out on a tall screen, so that every row is bound. */
    static List<View> rows(RecyclerView list) {
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 8000);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            rows.add(list.getChildAt(i));
        }
        return rows;
    }

    static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The texts of one view id in each row of a list. */
    static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (View row : rows(list)) {
            texts.add(text(row, id));
        }
        return texts;
    }

    static boolean visible(View view) {
        return view.getVisibility() == View.VISIBLE;
    }

    static boolean visible(View parent, int id) {
        return visible(parent.findViewById(id));
    }

    /** The number of rows of a list's adapter (0 without one). */
    static int count(View parent, int id) {
        RecyclerView.Adapter<?> adapter = ((RecyclerView) parent.findViewById(id)).getAdapter();
        return adapter == null ? 0 : adapter.getItemCount();
    }

    static void layOut(ViewGroup root) {
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
    }
}
