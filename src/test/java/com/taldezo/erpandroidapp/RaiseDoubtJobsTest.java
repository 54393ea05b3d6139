/*
 * Robolectric tests for raising a doubt from three starting points: the Doubts screen's add
 * button, through the subject and chapter choosers or past the chapter with Skip; a lecture's
 * full-screen player; and an exam question passed as JSON. Attaching goes through a dialog, where
 * the positive button opens the gallery picker and the negative one the camera. The test writes a
 * small JPEG where that app would and feeds the result back. After submitting, the drawer is
 * either resumed with the intent the raise screen started or reopened by going back. `listed` then
 * waits for the doubt to appear in the given tab.
 */
package com.taldezo.erpandroidapp;

import static com.taldezo.erpandroidapp.LearningScreens.loginAs;
import static com.taldezo.erpandroidapp.LearningScreens.nextStarted;
import static com.taldezo.erpandroidapp.LearningScreens.open;
import static com.taldezo.erpandroidapp.LearningScreens.openCard;
import static com.taldezo.erpandroidapp.LearningScreens.rowWith;
import static com.taldezo.erpandroidapp.LearningScreens.rows;
import static com.taldezo.erpandroidapp.LearningScreens.settle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.NetworkDispatcher;
import com.taldezo.erpandroidapp.domain.service.Question;
import com.taldezo.erpandroidapp.ui.dlp.DlpContentActivity;
import com.taldezo.erpandroidapp.ui.doubts.ChooseChapterActivity;
import com.taldezo.erpandroidapp.ui.doubts.ChooseSubjectActivity;
import com.taldezo.erpandroidapp.ui.doubts.DoubtsContentFragment;
import com.taldezo.erpandroidapp.ui.doubts.DoubtsFragment;
import com.taldezo.erpandroidapp.ui.doubts.RaiseDoubtActivity;
import com.taldezo.erpandroidapp.ui.media.FullScreenActivity;
import com.taldezo.erpandroidapp.util.Utils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** Raising a doubt: from the doubts button (subject, chapter or skip), a lecture's player and an exam question. */
@RunWith(RobolectricTestRunner.class)
public class RaiseDoubtJobsTest {

    /** The student has allowed the camera, which the screen asks for on opening. */
    @Before
    public void allowCamera() {
        // Granting on the application shadow makes camera permission checks succeed in every
        // activity the test opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
    }

    /** From the Doubts screen's add button to the chapter chooser of this subject. */
    static ChooseChapterActivity chooseSubject(DrawerActivity drawer, String subject) {
        // With `null`, `DoubtsJobsTest.page` gives the fragment whose view holds the add button.
        DoubtsContentFragment general = DoubtsJobsTest.page(drawer, null);
        general.getView().findViewById(R.id.btnAddNewDoubt).performClick();
        ChooseSubjectActivity subjects = open(ChooseSubjectActivity.class, nextStarted(drawer, ChooseSubjectActivity.class));
        RecyclerView list = subjects.findViewById(R.id.subjectsRecyclerView);
        // The subject chooser must show Physics, then Chemistry, before one is tapped.
        assertEquals(Arrays.asList("Physics", "Chemistry"), rows(list, 2));
        rowWith(list, subject).performClick();
        return open(ChooseChapterActivity.class, nextStarted(subjects, ChooseChapterActivity.class));
    }

    /** Types the doubt and submits it; waits for the success toast. */
    static void submit(RaiseDoubtActivity raise, String doubt) {
        ((EditText) raise.findViewById(R.id.feedbackEditText)).setText(doubt);
        raise.findViewById(R.id.feedbackSaveButton).performClick();
        // Each poll reads the latest toast, so an earlier toast cannot satisfy the wait once a
        // newer one has appeared.
        Waits.until("the doubt's submission", () -> "Doubt submitted successfully".equals(ShadowToast.getTextOfLatestToast()));
    }

    /** Answers the attach dialog's choice (Gallery or Camera); the picker's intent. */
    static ShadowActivity.IntentForResult attach(RaiseDoubtActivity raise, int button) {
        raise.findViewById(R.id.attachFileButton).performClick();
        // Taps the chosen dialog button. `settle()` then lets the click's work finish before the
        // started-for-result intent is taken; Robolectric hands that intent out only once.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        settle();
        return shadowOf(raise).getNextStartedActivityForResult();
    }

    /**
     * Writes a black 8×6 JPEG and closes the stream, so the file is complete before the screen
     * reads it.
     */
    static void writeImage(OutputStream out) throws IOException {
        ImageIO.write(new BufferedImage(8, 6, BufferedImage.TYPE_INT_RGB), "jpg", out);
        out.close();
    }

    /** The Doubts screen's tab, back in the drawer, once it lists this doubt; the doubt's row. */
    static View listed(DrawerActivity drawer, int tab, String doubt) {
        // The list reloads after the drawer comes back, so this polls until an adapter exists and
        // its rows mention the doubt text.
        RecyclerView list = DoubtsJobsTest.doubts(DoubtsJobsTest.page(drawer, tab));
        Waits.until("the new doubt", () -> list.getAdapter() != null && LearningScreens.rows(list, 1).toString().contains(doubt));
        return rowWith(list, doubt);
    }

    @Test
    public void fromTheDoubtsButtonThroughSubjectAndChapterWithTextAlone() {
        // The controller is kept so the intent the raise screen starts can later be delivered to
        // this same drawer.
        ActivityController<DrawerActivity> controller = loginAs("S1203", "pass1203");
        DrawerActivity drawer = controller.get();
        openCard(drawer, R.id.img_doubts, DoubtsFragment.class);
        ChooseChapterActivity chapters = chooseSubject(drawer, "Physics");
        assertEquals("Choose Chapter - Physics", chapters.getTitle().toString());
        RecyclerView list = chapters.findViewById(R.id.chaptersRecyclerView);
        // Each chapter row reads as name and question count, joined with " | ".
        assertEquals(Arrays.asList("Motion | 12 questions", "Laws of Motion | 8 questions"), rows(list, 2));
        rowWith(list, "Laws of Motion").performClick();
        RaiseDoubtActivity raise = open(RaiseDoubtActivity.class, nextStarted(chapters, RaiseDoubtActivity.class));
        assertEquals("Raise doubt in Physics", ((TextView) raise.findViewById(R.id.raiseDoubtTitleLabel)).getText().toString());
        assertEquals("Your doubt in Laws of Motion", ((EditText) raise.findViewById(R.id.feedbackEditText)).getHint().toString());
        // An empty doubt is refused before any call.
        raise.findViewById(R.id.feedbackSaveButton).performClick();
        assertEquals("Please enter your doubt first", ShadowToast.getTextOfLatestToast());
        // The progress bar stays gone, so the empty doubt never reached a request.
        assertEquals(View.GONE, raise.findViewById(R.id.feedbackProgressBar).getVisibility());

        submit(raise, "Is friction a force?");
        Intent back = nextStarted(raise, DrawerActivity.class);
        // Exactly CLEAR_TOP and SINGLE_TOP: the drawer already running takes the intent in place,
        // as the pause, newIntent and resume on the next line act out.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, back.getFlags());
        controller.pause().newIntent(back).resume();
        View row = listed(drawer, 0, "Is friction a force?");
        // A doubt sent with text alone shows no attachment image in its row.
        assertEquals(View.GONE, row.findViewById(R.id.doubtAttachedImageView).getVisibility());
        RecyclerView chips = DoubtsJobsTest.page(drawer, null).getView().findViewById(R.id.doubtSubjectsRecyclerView);
        // the subjects' summary comes in its own answer, after the list
        Waits.until("the Physics chip", () -> rows(chips, 1).contains("Physics (0)"));
    }

    @Test
    public void skippingTheChapterWithAPhotoFromTheGallery() throws IOException {
        ActivityController<DrawerActivity> controller = loginAs("S1203", "pass1203");
        DrawerActivity drawer = controller.get();
        openCard(drawer, R.id.img_doubts, DoubtsFragment.class);
        ChooseChapterActivity chapters = chooseSubject(drawer, "Chemistry");
        // Skip goes straight to the raise screen without a chapter; the title still names the
        // subject.
        chapters.findViewById(R.id.btnSkipChapterSelect).performClick();
        RaiseDoubtActivity raise = open(RaiseDoubtActivity.class, nextStarted(chapters, RaiseDoubtActivity.class));
        assertEquals("Raise doubt in Chemistry", ((TextView) raise.findViewById(R.id.raiseDoubtTitleLabel)).getText().toString());

        ShadowActivity.IntentForResult pick = attach(raise, AlertDialog.BUTTON_POSITIVE);
        // The intent's text is the failure message, so a wrong action shows the whole intent.
        assertEquals(pick.intent.toString(), Intent.ACTION_PICK, pick.intent.getAction());
        File photo = new File(raise.getCacheDir(), "gallery-photo.jpg");
        writeImage(Files.newOutputStream(photo.toPath()));
        // The bytes are read before the result is delivered, to compare the file afterwards.
        byte[] picked = Files.readAllBytes(photo.toPath());
        shadowOf(raise).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The attachment label shows the picked file's path.
        assertEquals(photo.getPath(), ((TextView) raise.findViewById(R.id.attachedFileNameTextView)).getText().toString());
        // the student's own photo is left as it was
        assertArrayEquals(picked, Files.readAllBytes(photo.toPath()));
        submit(raise, "Which gas turns lime water milky?");
        controller.pause().newIntent(nextStarted(raise, DrawerActivity.class)).resume();
        View row = listed(drawer, 0, "Which gas turns lime water milky?");
        // A doubt with a photo shows its attachment image in the listed row.
        assertEquals(View.VISIBLE, row.findViewById(R.id.doubtAttachedImageView).getVisibility());
    }

    /** The screen recreated while the camera app is open (as on low memory): the photo still comes back to it. */
    @Test
    public void photoFromTheCameraAfterTheScreenWasRecreated() throws IOException {
        // Built without extras, since only the camera path and the survival of the output file
        // across recreation are under test.
        ActivityController<RaiseDoubtActivity> raise = Robolectric.buildActivity(RaiseDoubtActivity.class).setup();
        ShadowActivity.IntentForResult capture = attach(raise.get(), AlertDialog.BUTTON_NEGATIVE);
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Strips the "/external_files/" prefix from the content path and resolves the rest under
        // the external files directory. For example, "/external_files/a.jpg" becomes `<external
        // files dir>/a.jpg`.
        File photo = new File(raise.get().getExternalFilesDir(null), output.getPath().substring("/external_files/".length()));
        // Recreated before the photo exists, so the new instance must still know where the camera
        // was told to write.
        raise.recreate();
        writeImage(Files.newOutputStream(photo.toPath()));
        // The camera result carries no data (null), so the screen has to use the output address it
        // set itself.
        shadowOf(raise.get()).receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertEquals(photo.getPath(), ((TextView) raise.get().findViewById(R.id.attachedFileNameTextView)).getText().toString());
    }

    private static long volleyThreads() {
        // Counts live Volley dispatcher threads. Every started request queue adds its own, so a
        // rise means a new queue was started.
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread instanceof NetworkDispatcher).count();
    }

    /** The subject picker resumed again (back from the chapter screen) starts no new request threads. */
    @Test
    public void subjectPickerResumedAgainStartsNoThreads() {
        DrawerActivity drawer = loginAs("S1203", "pass1203").get();
        openCard(drawer, R.id.img_doubts, DoubtsFragment.class);
        DoubtsJobsTest.page(drawer, null).getView().findViewById(R.id.btnAddNewDoubt).performClick();
        ActivityController<ChooseSubjectActivity> subjects = Robolectric.buildActivity(ChooseSubjectActivity.class,
                nextStarted(drawer, ChooseSubjectActivity.class)).setup();
        RecyclerView list = subjects.get().findViewById(R.id.subjectsRecyclerView);
        // Reading the rows waits for the first load before the baseline count is taken.
        rows(list, 2);
        long threads = volleyThreads();
        // Two pause and resume cycles; the thread count afterwards must equal the baseline and the
        // list must still show both subjects.
        subjects.pause().resume().pause().resume();
        Waits.settle();
        assertEquals(Arrays.asList("Physics", "Chemistry"), rows(list, 2));
        assertEquals(threads, volleyThreads());
    }

    @Test
    public void fromALecturesPlayerWithAPhotoFromTheCamera() throws IOException {
        DrawerActivity drawer = loginAs("S1203", "pass1203").get();
        DlpContentActivity content = LearningJobsTest.openMotion(drawer);
        rowWith(LearningJobsTest.tabList(content), "Velocity and acceleration").findViewById(R.id.playVideoButton).performClick();
        FullScreenActivity player = open(FullScreenActivity.class, nextStarted(content, FullScreenActivity.class));
        player.findViewById(R.id.videoRaiseDoubtButton).performClick();
        Intent fromPlayer = nextStarted(player, RaiseDoubtActivity.class);
        // The player passes its lecture's id (1222) as `classworkId`, which links the doubt to
        // that lecture.
        assertEquals(1222, fromPlayer.getIntExtra("classworkId", 0));
        RaiseDoubtActivity raise = open(RaiseDoubtActivity.class, fromPlayer);

        // The negative button picks the camera, and the capture intent's output extra is where the
        // photo must be written.
        ShadowActivity.IntentForResult capture = attach(raise, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(capture.intent.toString(), MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The camera writes the photo to that address: a file under the provider's "external_files" root.
        assertEquals("external_files", output.getPathSegments().get(0));
        // Same mapping as above, from the provider path to a file under the external files
        // directory.
        File photo = new File(raise.getExternalFilesDir(null), output.getPath().substring("/external_files/".length()));
        writeImage(Files.newOutputStream(photo.toPath()));
        shadowOf(raise).receiveResult(capture.intent, Activity.RESULT_OK, null);
        submit(raise, "What does the slope of this graph mean?");
        // Started from the player, the raise screen finishes after submitting.
        assertTrue(raise.isFinishing());

        // Going back and reopening the Doubts card makes the lists load again with the new doubt.
        drawer.onBackPressed();
        openCard(drawer, R.id.img_doubts, DoubtsFragment.class);
        View row = listed(drawer, 2, "What does the slope of this graph mean?");
        assertEquals(View.VISIBLE, row.findViewById(R.id.doubtAttachedImageView).getVisibility());
        // A lecture doubt's row shows both the photo and a play button for the lecture.
        assertEquals(View.VISIBLE, row.findViewById(R.id.playVideoButton).getVisibility());
    }

    @Test
    public void fromAnExamQuestionWithTextAlone() {
        ActivityController<DrawerActivity> controller = loginAs("S1203", "pass1203");
        // Only the id, text and subject id are set, the fields a doubt about this question is
        // built from.
        Question question = new Question();
        question.setId(9101);
        question.setQuestion("Which force keeps the Moon in orbit?");
        question.setSubjectId(1201);
        // As the exam's question screen starts it: the question as JSON.
        Intent intent = new Intent(controller.get(), RaiseDoubtActivity.class).putExtra("question", Utils.convertToJson(question));
        RaiseDoubtActivity raise = open(RaiseDoubtActivity.class, intent);
        // A question-based doubt shows the details layout with the question.
        assertEquals(View.VISIBLE, raise.findViewById(R.id.doubtDetailsLayout).getVisibility());
        submit(raise, "Is it gravity alone?");
        assertTrue(raise.isFinishing());
        // Unlike the doubts-button path, this screen finishes without starting any other screen.
        assertNull(shadowOf(raise).getNextStartedActivity());

        openCard(controller.get(), R.id.img_doubts, DoubtsFragment.class);
        View row = listed(controller.get(), 1, "Is it gravity alone?");
        // The listed row repeats the question's text and shows no "By " line.
        assertTrue(LearningScreens.texts(row).contains("Which force keeps the Moon in orbit?"));
        assertFalse(LearningScreens.texts(row).contains("By "));
    }
}
