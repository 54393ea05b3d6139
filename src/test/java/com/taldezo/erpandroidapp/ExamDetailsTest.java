/*
 * Tests the exam details screen: its instructions, continuing a started exam, and the checks the
 * server makes before an exam can start. One test covers an app update, a location check and an
 * exam already submitted; another takes and uploads a proctor reference photo. Each check shows a
 * status text and an action button, and the test acts on it and then waits for the start button to
 * get text. takePicture answers the camera's intent with a small JPEG so the photo can be taken
 * without a camera app.
 */
package com.taldezo.erpandroidapp;

import static com.taldezo.erpandroidapp.ExamSteps.loginAs;
import static com.taldezo.erpandroidapp.ExamSteps.openDetails;
import static com.taldezo.erpandroidapp.ExamSteps.startExam;
import static com.taldezo.erpandroidapp.ExamSteps.started;
import static com.taldezo.erpandroidapp.ExamSteps.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;

import com.taldezo.erpandroidapp.ui.exam.ExamActivity;
import com.taldezo.erpandroidapp.ui.exam.ExamDetails;
import com.taldezo.erpandroidapp.ui.exam.ExamResultActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/** Exam instructions and the server's checks before an exam starts (ExamDetails). */
@RunWith(RobolectricTestRunner.class)
public class ExamDetailsTest {

    /** Answers the camera: writes a picture to the file the capture intent points at, as a camera app would. */
    static void takePicture(Activity activity, Intent capture) throws IOException {
        // The file is written under the files directory with the last segment of the EXTRA_OUTPUT
        // URI as its name, so the activity must point the capture there.
        Uri uri = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        try (FileOutputStream out = new FileOutputStream(new File(activity.getFilesDir(), uri.getLastPathSegment()))) {
            // A 16 by 12 pixel bitmap, stored as JPEG at quality 90, is enough to stand for the
            // photo.
            Bitmap.createBitmap(16, 12, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // Delivers RESULT_OK for the capture intent, which makes the activity go on with the
        // picture just written.
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
    }

    @Test
    public void continueShowsInstructionsWithSavedAnswersAndTimeLeft() {
        ExamDetails details = openDetails("S1001", "Maths Weekly Test");
        assertEquals("Maths Weekly Test", text(details, R.id.examTitleTextView));
        assertEquals("15 minutes", text(details, R.id.durationValueTextView));
        assertEquals("3", text(details, R.id.noOfQuestionsValueTextView));
        assertEquals("6", text(details, R.id.totalMarksValueTextView));
        assertEquals("Questions come as pictures.", text(details, R.id.customInstructionsTextView).trim());

        ExamActivity exam = startExam(details);
        assertEquals("Maths Weekly Test", text(exam, R.id.examTitleTextView));
        // The timer shows hours, minutes and seconds left; a continued attempt of the 15-minute
        // exam must show between 10 and 11 minutes.
        assertTrue(text(exam, R.id.examTimerTextView), text(exam, R.id.examTimerTextView).startsWith("00:10:"));
        // The answer saved earlier for the second question is restored when the exam continues.
        assertEquals("option2", exam.getExam().getTest().get(1).getAnswer());
    }

    @Test
    public void eachCheckShowsWhatTheServerAsks() {
        DrawerActivity drawer = loginAs("S1001");
        ExamDetails update = openDetails(drawer, "App Update Test");
        assertEquals("Please update the app to version 10.0 to take this exam", text(update, R.id.examStatusTextView));
        // While the update check stands, the start button has no text.
        assertNull(text(update, R.id.startTestButton));
        update.findViewById(R.id.examActionButton).performClick();
        Intent store = shadowOf(update).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://apps.example/store/com.taldezo.ksa", store.getDataString());

        ExamDetails location = openDetails(drawer, "Location Check Test");
        assertEquals("SEND LOCATION", text(location, R.id.examActionButton));
        // The permission is granted before the click, so the click goes on to read the location
        // that simulateLocation then supplies.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        location.findViewById(R.id.examActionButton).performClick();
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(18.52);
        here.setLongitude(73.85);
        shadowOf((LocationManager) location.getSystemService(LocationManager.class)).simulateLocation(here);
        Waits.until("the exam after the location", () -> text(location, R.id.startTestButton) != null
                && location.findViewById(R.id.examDetailsLayout).getVisibility() == View.VISIBLE);
        assertEquals("Location Check Test", text(location, R.id.examTitleTextView));

        // Submitted already (a list from before the submission still offers the exam).
        ExamDetails done = Robolectric.buildActivity(ExamDetails.class,
                new Intent(RuntimeEnvironment.getApplication(), ExamDetails.class).putExtra("examId", 905)).setup().get();
        Waits.until("the check", () -> text(done, R.id.examStatusTextView) != null);
        assertEquals("SEE RESULT", text(done, R.id.startTestButton));
        done.findViewById(R.id.startTestButton).performClick();
        // The result screen receives the same exam id.
        assertEquals(905, started(done, ExamResultActivity.class).getIntExtra("examId", 0));
    }

    @Test
    public void proctorPhotoIsTakenUploadedAndTheExamReloads() throws Exception {
        ExamDetails details = openDetails("S1095", "Proctored Test");
        assertEquals("Please take a reference photo before you start this exam", text(details, R.id.examStatusTextView));
        assertNull(text(details, R.id.startTestButton));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        details.findViewById(R.id.examActionButton).performClick();
        Intent capture = shadowOf(details).getNextStartedActivity();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        takePicture(details, capture);

        ImageView reference = details.findViewById(R.id.proctorImgRefView);
        // Uploading and reloading take several steps, so this waits until the start button has
        // text, the reference photo is shown and the progress bar is gone.
        Waits.untilWithClock("the photo's upload and the exam's reload", () -> text(details, R.id.startTestButton) != null
                && reference.getDrawable() != null && details.findViewById(R.id.examProgressBar).getVisibility() == View.GONE);
        assertEquals(View.VISIBLE, reference.getVisibility());
        assertEquals("Proctored Test", text(details, R.id.examTitleTextView));
        assertNotNull(startExam(details).getExam());
    }
}
