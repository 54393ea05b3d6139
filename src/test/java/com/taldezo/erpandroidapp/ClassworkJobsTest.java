/*
 * Drives the classwork videos screen under Robolectric with real views: each test logs in through
 * LectureSteps.loginToDrawer, opens the videos list, then taps rows, the toolbar search, subject
 * chips and buttons while Waits.until polls for asynchronous answers to reach the adapter. The
 * feedback and upload flows start child activities. The tests build those activities from the
 * recorded intents and answer their file pickers through receiveResult with a file written to the
 * cache directory. Where the drawer needs the form's result, the test passes it back itself. The
 * last test binds ClassworkAdapter directly to check one view holder reused for two lectures.
 */
package com.taldezo.erpandroidapp;

import static com.taldezo.erpandroidapp.LearningScreens.settle;
import static com.taldezo.erpandroidapp.LectureSteps.loginToDrawer;
import static com.taldezo.erpandroidapp.LectureSteps.openVideos;
import static com.taldezo.erpandroidapp.LearningScreens.row;
import static com.taldezo.erpandroidapp.CoreJobs.text;
import static com.taldezo.erpandroidapp.LectureSteps.titles;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.SearchView;
import android.widget.Spinner;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.taldezo.erpandroidapp.domain.service.ClassworkData;
import com.taldezo.erpandroidapp.ui.adapter.ClassworkAdapter;
import com.taldezo.erpandroidapp.ui.classwork.FeedbackActivity;
import com.taldezo.erpandroidapp.ui.classwork.UploadVideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** Videos (classwork): the list and its pages, search, subject chips, feedback on a lecture, a teacher's upload. */
@RunWith(RobolectricTestRunner.class)
public class ClassworkJobsTest {

    @Test
    public void videosListNewestFirstAndScrollingAddsTheNextPageInOrder() {
        DrawerActivity drawer = loginToDrawer("S1001", "pass1001");
        RecyclerView list = openVideos(drawer);
        // A student login hides the add button, unlike the teacher login in
        // teacherUploadsAVideoThatListsInClasswork.
        assertEquals(View.GONE, drawer.findViewById(R.id.addNewVideoButton).getVisibility());
        // The first page holds 10 lectures, newest first.
        assertEquals(10, list.getAdapter().getItemCount());
        View first = row(list, 0);
        assertEquals("Newton's laws of motion", text(first, R.id.titleTextView));
        assertEquals("Ravi Kulkarni", text(first, R.id.uploadedByTextView));
        // Binding the last row of the first page is what this test uses to load the next page. The
        // list then grows from 10 to 13 rows.
        row(list, 9);
        Waits.until("the next page", () -> list.getAdapter().getItemCount() == 13);
        // Row 9 keeps its title and the three new rows come after it. The check on row 0 shows the
        // next page is appended, not put in front.
        assertEquals("Carbon compounds notes", text(row(list, 9), R.id.titleTextView));
        assertEquals("Statistics", text(row(list, 10), R.id.titleTextView));
        assertEquals("Probability notes", text(row(list, 12), R.id.titleTextView));
        assertEquals("Newton's laws of motion", text(row(list, 0), R.id.titleTextView));
    }

    @Test
    public void searchAndSubjectChipsNarrowTheList() {
        DrawerActivity drawer = loginToDrawer("S1001", "pass1001");
        RecyclerView list = openVideos(drawer);
        SearchView search = (SearchView) ((Toolbar) drawer.findViewById(R.id.toolbar)).getMenu()
                .findItem(R.id.action_search).getActionView();
        // After settle, the query "no" still leaves all 10 rows, while "notes" below narrows them.
        // Only the longer query filters here.
        search.setQuery("no", false);
        settle();
        assertEquals(10, list.getAdapter().getItemCount());
        search.setQuery("notes", false);
        Waits.until("the search results", () -> list.getAdapter().getItemCount() == 3);
        // The three matches keep the list's own order.
        assertEquals(List.of("Work and energy notes", "Carbon compounds notes", "Probability notes"), titles(list));
        search.setQuery("", false);
        // Clearing the query brings back the first page's 10 rows.
        Waits.until("the whole list", () -> list.getAdapter().getItemCount() == 10);

        RecyclerView subjects = drawer.findViewById(R.id.subjectsRecyclerView);
        // Chips are read by position, so index 2 must stay Mathematics for the rest of this test.
        View maths = row(subjects, 2);
        assertEquals("Mathematics", text(maths, R.id.subjectNameTextView));
        maths.performClick();
        Waits.until("the Mathematics lectures", () -> list.getAdapter().getItemCount() == 4);
        // The selected subject keeps four lectures, in list order.
        assertEquals(List.of("Quadratic equations", "Triangles and similarity", "Statistics", "Probability notes"), titles(list));
        // The row is looked up again, not reused from before, since the list may have rebound its
        // views. A second tap on the same chip clears the subject filter.
        row(subjects, 2).performClick();
        Waits.until("every subject again", () -> list.getAdapter().getItemCount() == 10);
    }

    /** Taps the lecture's row and opens the feedback form it starts for result. */
    private static FeedbackActivity openFeedback(DrawerActivity drawer, View row) {
        // The tap must start FeedbackActivity for result with request code 2.
        // getNextStartedActivityForResult takes that start off the recorded queue, so a second
        // open sees only its own.
        row.performClick();
        ShadowActivity.IntentForResult form = shadowOf(drawer).getNextStartedActivityForResult();
        assertEquals(FeedbackActivity.class.getName(), form.intent.getComponent().getClassName());
        assertEquals(2, form.requestCode);
        // The form is built from the recorded intent, so it gets the same extras the drawer put
        // there.
        return Robolectric.buildActivity(FeedbackActivity.class, form.intent).setup().get();
    }

    @Test
    public void feedbackWithAFileReachesTheServerAndShowsOnTheLecture() throws Exception {
        DrawerActivity drawer = loginToDrawer("S1001", "pass1001");
        RecyclerView list = openVideos(drawer);
        FeedbackActivity feedback = openFeedback(drawer, row(list, 0));
        ((EditText) feedback.findViewById(R.id.feedbackEditText)).setText("Please solve one more example");
        // The attach button starts a picker, which the test answers with the URI of a file it
        // wrote into the cache.
        feedback.findViewById(R.id.attachFileButton).performClick();
        File working = new File(feedback.getCacheDir(), "my-working.png");
        Files.write(working.toPath(), "working for question 3".getBytes());
        shadowOf(feedback).receiveResult(shadowOf(feedback).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(working)));
        feedback.findViewById(R.id.feedbackSaveButton).performClick();
        // The form finishes only once the save has gone through, so finishing means the server
        // accepted it.
        Waits.until("the feedback to be saved", feedback::isFinishing);
        // The form's result code and intent go back to the drawer under the recorded intent. That
        // lets the drawer refresh the lecture row.
        shadowOf(drawer).receiveResult(feedback.getIntent(), shadowOf(feedback).getResultCode(), shadowOf(feedback).getResultIntent());
        settle();
        View lecture = row(list, 0);
        assertEquals(View.VISIBLE, lecture.findViewById(R.id.yourFeedbackSubtitle).getVisibility());
        assertEquals("Please solve one more example", text(lecture, R.id.feedback));

        // Going back and reopening the videos loads the lecture again. The reopened form must show
        // the saved text, the attached-file message and an attachment whose fetched bytes equal
        // the written file.
        drawer.onBackPressed();
        RecyclerView again = openVideos(drawer);
        FeedbackActivity reopened = openFeedback(drawer, row(again, 0));
        View form = reopened.getWindow().getDecorView();
        assertEquals("Please solve one more example", text(form, R.id.feedbackEditText));
        assertEquals(FeedbackActivity.FILE_ATTACHED_MESSAGE, text(form, R.id.attachedFileNameTextView));
        assertArrayEquals(Files.readAllBytes(working.toPath()), StandIn.fetch(reopened.getIntent().getStringExtra("attachment")));
    }

    @Test
    public void refusedFeedbackKeepsTheFormOpen() {
        DrawerActivity drawer = loginToDrawer("S1001", "pass1001");
        // Saving on the second lecture without text is refused.
        FeedbackActivity feedback = openFeedback(drawer, row(openVideos(drawer), 1));
        feedback.findViewById(R.id.feedbackSaveButton).performClick();
        Waits.until("the refusal", () -> "Failed to submit feedback".equals(ShadowToast.getTextOfLatestToast()));
        // A refusal leaves the form open instead of finishing it.
        assertFalse(feedback.isFinishing());
    }

    @Test
    public void teacherUploadsAVideoThatListsInClasswork() throws Exception {
        // The teacher login shows the add button that a student login hides.
        DrawerActivity drawer = loginToDrawer("T2001", "teach2001");
        openVideos(drawer);
        View add = drawer.findViewById(R.id.addNewVideoButton);
        assertEquals(View.VISIBLE, add.getVisibility());
        add.performClick();
        ActivityController<UploadVideoActivity> controller = Robolectric.buildActivity(UploadVideoActivity.class,
                shadowOf(drawer).getNextStartedActivity()).setup();
        UploadVideoActivity upload = controller.get();
        Spinner subjects = upload.findViewById(R.id.videoSubjectSpinner);
        Spinner classrooms = upload.findViewById(R.id.videoClassroomSpinner);
        // The spinners fill asynchronously. The wait needs both counts, because selecting before
        // they fill would select nothing.
        Waits.until("the subjects and classrooms", () -> subjects.getCount() == 4 && classrooms.getCount() == 5);
        // Index 1 is Physics and index 3 is Class IX Science, as the two asserts below show.
        subjects.setSelection(1);
        classrooms.setSelection(3);
        assertEquals("Physics", subjects.getSelectedItem());
        assertEquals("Class IX Science", classrooms.getSelectedItem());
        ((EditText) upload.findViewById(R.id.videoTitleEditText)).setText("Sound waves");
        upload.findViewById(R.id.videoFileUploadButton).performClick();
        File clip = new File(upload.getCacheDir(), "sound-waves.mp4");
        Files.write(clip.toPath(), "a teacher's recording".getBytes());
        // The activity is paused and stopped before the picker's result arrives, then restarted
        // and resumed. This follows the lifecycle of a picker shown on top of it.
        controller.pause().stop();
        shadowOf(upload).receiveResult(shadowOf(upload).getNextStartedActivity(), Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(clip)));
        controller.restart().resume();
        settle();
        upload.findViewById(R.id.videoSaveButton).performClick();
        Waits.until("the upload", upload::isFinishing);
        // The upload ends with this toast once the activity finishes.
        assertEquals("Uploaded video successfully", ShadowToast.getTextOfLatestToast());

        drawer.onBackPressed();
        RecyclerView list = openVideos(drawer);
        // Newest first, so the new upload is row 0 of the reloaded list.
        assertEquals("Sound waves", text(row(list, 0), R.id.titleTextView));
        Intent play = LectureSteps.tapPlay(drawer, list, 0);
        // The play intent's url extra must fetch back exactly the bytes of the picked clip.
        assertArrayEquals(Files.readAllBytes(clip.toPath()), StandIn.fetch(play.getStringExtra("url")));
    }

    @Test
    public void subjectChipsShowAgainOnReturnToVideos() {
        DrawerActivity drawer = loginToDrawer("S1001", "pass1001");
        openVideos(drawer);
        // Leaving the videos and returning must build the subject chips again. The wait is on the
        // adapter being set, not on a count.
        LectureSteps.awayAndBack(drawer);
        RecyclerView subjects = drawer.findViewById(R.id.subjectsRecyclerView);
        Waits.until("the subjects", () -> subjects.getAdapter() != null);
        assertEquals("Mathematics", text(row(subjects, 2), R.id.subjectNameTextView));
    }

    /**
     * Builds a lecture of type Video whose file_url ends with its id, with a fixed date string.
     * Description and feedback may be null.
     */
    private static ClassworkData lecture(int id, String title, String description, String feedback) {
        ClassworkData lecture = new ClassworkData();
        lecture.setId(id);
        lecture.setTitle(title);
        lecture.setDescription(description);
        lecture.setFeedback_text(feedback);
        lecture.setType("Video");
        lecture.setFile_url("https://www.youtube.com/watch?v=Rv" + id);
        lecture.setCreatedDateString("Dec 01");
        return lecture;
    }

    @Test
    public void reusedLectureRowShowsItsOwnDescriptionAndFeedback() {
        DrawerActivity drawer = loginToDrawer("S1001", "pass1001");
        RecyclerView list = openVideos(drawer);
        ClassworkData answered = lecture(901, "Revision", null, "My working is attached");
        answered.setAttachment("https://service.example/files/working.png");
        ClassworkData described = lecture(902, "Motion graphs", "Slopes and areas", "Thank you");
        // Both lectures share one view holder below, so each binding must reset what the previous
        // one set.
        ClassworkAdapter adapter = new ClassworkAdapter(new ArrayList<>(List.of(answered, described)), null);
        ClassworkAdapter.ClassworkViewHolder holder = adapter.onCreateViewHolder(list, 0);
        adapter.onBindViewHolder(holder, 0);
        // The holder is bound first to a lecture with no description and with an attachment, then
        // to one with a description and no attachment.
        adapter.onBindViewHolder(holder, 1);
        // After the second binding, the description is visible and the feedback view is neither
        // clickable nor holds a listener.
        assertEquals(View.VISIBLE, holder.description.getVisibility());
        View feedback = holder.itemView.findViewById(R.id.feedback);
        assertFalse(feedback.hasOnClickListeners());
        assertFalse(feedback.isClickable());
    }
}
