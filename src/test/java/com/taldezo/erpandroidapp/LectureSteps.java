package com.taldezo.erpandroidapp;

import static com.taldezo.erpandroidapp.LearningScreens.row;
import static com.taldezo.erpandroidapp.LearningScreens.settle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;
import com.taldezo.erpandroidapp.domain.service.ClassworkData;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceRequest;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceResponse;
import com.taldezo.erpandroidapp.domain.service.java.EdoStudent;
import com.taldezo.erpandroidapp.ui.adapter.ClassworkAdapter;
import com.taldezo.erpandroidapp.util.RequestQueueProvider;
import com.taldezo.erpandroidapp.util.ServiceUtil;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

/** Steps shared by the lecture tests: log in, open Videos or Downloads, reach a row, let the player run. */
final class LectureSteps {
    private LectureSteps() {
    }

    /** Logs this user in from the app's start and returns the drawer it ends in. */
    static DrawerActivity loginToDrawer(String rollNo, String password) {
        return CoreJobs.loginToDrawer(rollNo, password, false);
    }

    /** Taps the dashboard's Videos card and waits for the first page of lectures. */
    static RecyclerView openVideos(DrawerActivity drawer) {
        drawer.findViewById(R.id.img_videos).performClick();
        Waits.until("the lectures", () -> list(drawer) != null && list(drawer).getAdapter() != null);
        settle();
        return list(drawer);
    }

    /** Goes back to the dashboard and taps its Downloads card. */
    static RecyclerView openDownloads(DrawerActivity drawer) {
        drawer.onBackPressed();
        settle();
        drawer.findViewById(R.id.img_downloads).performClick();
        settle();
        return list(drawer);
    }

    static RecyclerView list(DrawerActivity drawer) {
        return drawer.findViewById(R.id.classworkRecyclerView);
    }



    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (ClassworkData item : ((ClassworkAdapter) list.getAdapter()).getmDataset()) {
            titles.add(item.getTitle());
        }
        return titles;
    }

    /** Taps the row's play (or open) button and returns the screen it starts. */
    static Intent tapPlay(DrawerActivity drawer, RecyclerView list, int position) {
        row(list, position).findViewById(R.id.playVideoButton).performClick();
        ShadowActivity shadow = shadowOf(drawer);
        Waits.until("the next screen", () -> shadow.peekNextStartedActivity() != null);
        return shadow.getNextStartedActivity();
    }

    /** The lecture as the backend now lists it for the student, read with the app's own getVideoLectures request. */
    static ClassworkData lecture(int studentId, String token, String title) {
        EdoStudent student = new EdoStudent();
        student.setId(studentId);
        student.setToken(token);
        EdoServiceRequest request = new EdoServiceRequest();
        request.setStudent(student);
        request.setSearchFilter(title);
        AtomicReference<String> answer = new AtomicReference<>();
        RequestQueueProvider.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue()
                .add(ServiceUtil.getStringRequest("getVideoLectures", answer::set, error -> answer.set(""), request));
        Waits.until("the lecture list", () -> answer.get() != null);
        List<ClassworkData> lectures = ServiceUtil.fromJson(answer.get(), EdoServiceResponse.class).getLectures();
        assertEquals(title, lectures.get(0).getTitle());
        return lectures.get(0);
    }

    /** Opens Posts from the drawer's menu and comes back with Back: the screen left is shown again in a new view. */
    static void awayAndBack(DrawerActivity drawer) {
        ((NavigationView) drawer.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_posts, 0);
        settle();
        drawer.onBackPressed();
        settle();
    }
}
