package com.taldezo.erpandroidapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.RecyclerView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import io.github.kexanie.library.MathView;

/** Steps shared by the learning and doubts tests: log in, open a dashboard card, read and tap list rows. */
final class LearningScreens {
    private LearningScreens() {
    }

    /** Logs a seeded student in from the app's start; the drawer's controller, to pause and resume it. */
    static ActivityController<DrawerActivity> loginAs(String rollNo, String password) {
        return CoreJobs.login(rollNo, password, false);
    }

    /** Taps a dashboard card once the dashboard shows it; the fragment it opens. */
    static <T extends Fragment> T openCard(DrawerActivity drawer, int card, Class<T> screen) {
        View view = drawer.findViewById(card);
        Waits.until("the dashboard's cards", view::isShown);
        view.performClick();
        settle();
        return resumed(drawer.getSupportFragmentManager(), screen);
    }

    /** The resumed fragment of this class in the manager or its children (a pager's current page). */
    static <T extends Fragment> T resumed(FragmentManager manager, Class<T> type) {
        for (Fragment fragment : manager.getFragments()) {
            if (type.isInstance(fragment) && fragment.isResumed()) {
                return type.cast(fragment);
            }
            T child = fragment.isAdded() ? resumed(fragment.getChildFragmentManager(), type) : null;
            if (child != null) {
                return child;
            }
        }
        return null;
    }

    /** The activity the given one started, checked to be of this class. */
    static Intent nextStarted(Activity activity, Class<? extends Activity> type) {
        ShadowActivity shadow = shadowOf(activity);
        Waits.until("the start of " + type.getSimpleName(), () -> shadow.peekNextStartedActivity() != null);
        Intent next = shadow.getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    static <T extends FragmentActivity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The video quality dialog a play button opens once the video's versions arrive. */
    static Dialog qualityDialog() {
        Waits.until("the quality dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.videoQualityRadioGroup) != null);
        return ShadowDialog.getLatestDialog();
    }

    /** Runs the main looper a little, so views lay out. */
    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Waits for the list to hold at least this many rows; the text each row shows. */
    static List<String> rows(RecyclerView list, int atLeast) {
        Waits.until("a list of " + atLeast, () -> list.getAdapter() != null && list.getAdapter().getItemCount() >= atLeast);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            rows.add(texts(row(list, i)));
        }
        return rows;
    }

    /** The row's view at this position, scrolled into place. */
    static View row(RecyclerView list, int position) {
        list.scrollToPosition(position);
        for (int frame = 0; frame < 50 && list.findViewHolderForAdapterPosition(position) == null; frame++) {
            settle();
        }
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The row showing this text. */
    static View rowWith(RecyclerView list, String text) {
        List<String> rows = rows(list, 1);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                return row(list, i);
            }
        }
        throw new AssertionError("no row shows " + text + " in " + rows);
    }

    /** The texts the view shows (visible text and formula views), joined by " | ". */
    static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (view instanceof TextView) {
            return ((TextView) view).getText().toString();
        }
        if (view instanceof MathView) {
            return ((MathView) view).getText();
        }
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                if (!text.isEmpty()) {
                    all.append(all.length() > 0 ? " | " : "").append(text);
                }
            }
        }
        return all.toString();
    }
}
