package com.taldezo.erpandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.taldezo.erpandroidapp.ui.exam.ExamActivity;
import com.taldezo.erpandroidapp.ui.exam.ExamDetails;
import com.taldezo.erpandroidapp.ui.exam.ExamsFragment;
import com.taldezo.erpandroidapp.ui.exam.ExamsHomeFragment;
import com.taldezo.erpandroidapp.util.RequestQueueProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.concurrent.atomic.AtomicInteger;

/** Steps the exam tests share: log in as a seeded student, open Exams, find rows, follow started screens. */
final class ExamSteps {
    private ExamSteps() {
    }

    /** Logs the seeded student in (password "pass" + number) from the app's start, ending in the drawer. */
    static DrawerActivity loginAs(String rollNo) {
        Intent next = StartAndLoginTest.typeAndLogin(StartAndLoginTest.openLogin(), rollNo, "pass" + rollNo.substring(1));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ShadowActivity shadow = shadowOf(main);
        Waits.until("the device check", () -> shadow.peekNextStartedActivity() != null);
        return Robolectric.buildActivity(DrawerActivity.class, shadow.getNextStartedActivity()).setup().get();
    }

    /** Taps the dashboard's Exams card and waits for the Active tab's list. */
    static ExamsHomeFragment openExams(DrawerActivity drawer) {
        drawer.findViewById(R.id.img_exams).performClick();
        Waits.until("the exams screen", () -> find(drawer, ExamsHomeFragment.class) != null);
        ExamsHomeFragment home = find(drawer, ExamsHomeFragment.class);
        Waits.until("the Active exams", () -> tab(home, 0) != null && tab(home, 0).getView() != null
                && list(tab(home, 0)).getAdapter() != null);
        return home;
    }

    /** From the app's start: logs in, opens Exams and taps the Active exam's button; waits for its instructions or checks. */
    static ExamDetails openDetails(String rollNo, String examName) {
        return openDetails(loginAs(rollNo), examName);
    }

    /** As above for a student already in the drawer (the Exams screen is opened when not shown yet). */
    static ExamDetails openDetails(DrawerActivity drawer, String examName) {
        ExamsHomeFragment home = find(drawer, ExamsHomeFragment.class);
        row(list(tab(home != null ? home : openExams(drawer), 0)), examName).findViewById(R.id.examActionButton).performClick();
        ExamDetails details = Robolectric.buildActivity(ExamDetails.class, started(drawer, ExamDetails.class)).setup().get();
        Waits.until("the exam's checks", () -> details.findViewById(R.id.examProgressBar).getVisibility() == View.GONE);
        return details;
    }

    /** Taps Start on the loaded instructions and opens the exam. */
    static ExamActivity startExam(ExamDetails details) {
        details.findViewById(R.id.startTestButton).performClick();
        return Robolectric.buildActivity(ExamActivity.class, started(details, ExamActivity.class)).setup().get();
    }

    /** The number of finished calls (answered or failed) of a service, counted from now on. */
    static AtomicInteger finishedCalls(String service) {
        AtomicInteger count = new AtomicInteger();
        RequestQueueProvider.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue()
                .addRequestFinishedListener(request -> count.addAndGet(request.getUrl().endsWith("/" + service) ? 1 : 0));
        return count;
    }

    /** Shows a tab of the exam screen: 0 the question, 1 the summary. */
    static void showExamTab(ExamActivity exam, int position) {
        ((ViewPager) exam.findViewById(R.id.examContentViewPager)).setCurrentItem(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the child of a list (laid out in full) that shows the text. */
    static void tapItem(RecyclerView list, String label) {
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            if (label.equals(((TextView) list.getChildAt(i).findViewById(
                    list.getId() == R.id.sectionsRecyclerView ? R.id.subjectNameTextView : R.id.questionNumberSmallTextView)).getText().toString())) {
                list.getChildAt(i).performClick();
                return;
            }
        }
        throw new AssertionError("no item " + label);
    }

    static <T extends Fragment> T find(FragmentActivity activity, Class<T> type) {
        for (Fragment host : activity.getSupportFragmentManager().getFragments()) {
            for (Fragment f : host.getChildFragmentManager().getFragments()) {
                if (type.isInstance(f)) {
                    return type.cast(f);
                }
            }
        }
        return null;
    }

    /** The exams tab at the pager position (the current page or its neighbour), as the pager holds it. */
    static ExamsFragment tab(ExamsHomeFragment home, int position) {
        ViewPager pager = home.getView().findViewById(R.id.examContentViewPager);
        return (ExamsFragment) pager.getAdapter().instantiateItem(pager, position);
    }

    static RecyclerView list(ExamsFragment tab) {
        return tab.getView().findViewById(R.id.examsRecyclerView);
    }

    /** Lays the list out tall enough for every row and returns the row showing the exam name, or null. */
    static View row(RecyclerView list, String examName) {
        layOut(list);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            if (examName.equals(text(row, R.id.examNameTextView))) {
                return row;
            }
        }
        return null;
    }

    static void layOut(View view) {
        view.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(8000, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 1080, 8000);
    }

    static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }

    static String text(View parent, int id) {
        View view = parent.findViewById(id);
        return view instanceof TextView && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /** The next screen the activity started, checked to be of the given class. */
    static Intent started(Activity activity, Class<? extends Activity> type) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull("no screen started from " + activity, next);
        assertEquals(next.toString(), type.getName(), next.getComponent() == null ? null : next.getComponent().getClassName());
        return next;
    }

    /** Waits for the screen a network answer starts (the permission requests the screens make come first) and returns it. */
    static Intent awaitStarted(Activity activity, Class<? extends Activity> type) {
        Waits.until(type.getSimpleName(), () -> {
            Intent next = shadowOf(activity).peekNextStartedActivity();
            return next != null && next.getComponent() != null && type.getName().equals(next.getComponent().getClassName());
        });
        return started(activity, type);
    }

    /** The first view of the type under root (depth first), or null. */
    static <T extends View> T findView(View root, Class<T> type) {
        if (type.isInstance(root)) {
            return type.cast(root);
        }
        for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
            T found = findView(((ViewGroup) root).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
