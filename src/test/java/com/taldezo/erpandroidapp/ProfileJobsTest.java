/*
 * Drives the profile screens from the app's start on Robolectric. openProfile logs a student in
 * through the login screen and waits for the form id saved in the userProfile preference; it then
 * passes MainActivity's device check into DrawerActivity and opens the profile from the drawer
 * menu. openEditor starts EditProfileActivity from the started-for-result intent and waits for its
 * ten form fields, and pick answers a file picker as if the person chose a file. The drawer and
 * editorStart fields are shared between these helpers and the tests, so openProfile must run
 * before openEditor. After each test, restoreTheInstitutesModules puts back the institute's
 * PARENT_LOGIN_MODULES setting if that test changed it.
 */
package com.taldezo.erpandroidapp;

import static com.taldezo.erpandroidapp.CoreJobs.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.navigation.fragment.NavHostFragment;

import com.google.android.material.navigation.NavigationView;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.ui.profile.EditProfileActivity;
import com.taldezo.erpandroidapp.ui.profile.ProfileFragment;
import com.taldezo.erpandroidapp.util.Utils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;

import javax.imageio.ImageIO;

/** Profile, editing it with the institute's form, and uploading a profile picture, from the app's start. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {

    /** The institute's parent modules as seeded, while a test lists others. */
    private String seededModules;
    /**
     * The drawer opened by openProfile, which openEditor and the tests pause, resume and read; it
     * stays null until openProfile runs.
     */
    private ActivityController<DrawerActivity> drawer;

    @After
    public void restoreTheInstitutesModules() {
        // seededModules is set only by a test that replaced the setting, and holds what setConfig
        // returned then; that value is written back here.
        if (seededModules != null) {
            StandIn.setConfig(1, "PARENT_LOGIN_MODULES", seededModules);
        }
    }
    /**
     * The editor's for-result start, kept so the upload test can hand the editor's result back to
     * the drawer with the same intent.
     */
    private ShadowActivity.IntentForResult editorStart;

    /**
     * Reads the UserInfo that the app keeps as JSON under the userProfile key; the waits poll it
     * for the form id and for the saved picture.
     */
    private static UserInfo savedProfile() {
        return Utils.getSharedPrefsJson(RuntimeEnvironment.getApplication(), UserInfo.class, "userProfile");
    }

    /** Logs a seeded student in from the app's start and opens the profile from the drawer menu. */
    private View openProfile(String rollNo, String password) {
        Intent next = StartAndLoginTest.typeAndLogin(StartAndLoginTest.openLogin(), rollNo, password);
        // The institute's form id arrives in its own answer (LoginActivity.getForm).
        Waits.until("the institute's form", () -> savedProfile().getFormId() != null);
        // MainActivity is set up with the login's next intent, and the drawer is built from the
        // activity that MainActivity starts once its device check is done.
        ShadowActivity main = shadowOf(Robolectric.buildActivity(MainActivity.class, next).setup().get());
        Waits.until("the device check", () -> main.peekNextStartedActivity() != null);
        drawer = Robolectric.buildActivity(DrawerActivity.class, main.getNextStartedActivity()).setup();
        ((NavigationView) drawer.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_profile, 0);
        NavHostFragment host = (NavHostFragment) drawer.get().getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // The test waits for ProfileFragment to become the primary navigation fragment before
        // reading its view.
        Waits.until("the profile screen", () -> host.getChildFragmentManager().getPrimaryNavigationFragment() instanceof ProfileFragment);
        View profile = host.getChildFragmentManager().getPrimaryNavigationFragment().getView();
        // Both the roll number and at least one dynamic field must be present, because the profile
        // and its form come from separate service calls, getStudentProfile and getFormDetails.
        Waits.until("the profile and its form", () -> text(profile, R.id.user_roll_num).equals(rollNo)
                && ((LinearLayout) profile.findViewById(R.id.dynamic_container)).getChildCount() > 0);
        return profile;
    }

    /** Opens the editor by the profile's "Edit profile" (offered when the modules list lacks "Profile"). */
    private ActivityController<EditProfileActivity> openEditor(View profile) {
        // Earlier starts are cleared, so the next for-result start read is the editor's.
        shadowOf(drawer.get()).clearNextStartedActivities();
        profile.findViewById(R.id.edit_profile).performClick();
        editorStart = shadowOf(drawer.get()).getNextStartedActivityForResult();
        // The drawer is paused while the editor is in front; later tests resume it to see what the
        // editor changed.
        drawer.pause();
        ActivityController<EditProfileActivity> editor = Robolectric.buildActivity(EditProfileActivity.class, editorStart.intent).setup();
        // The editor builds ten fields into form_container, and the test waits for exactly that
        // count.
        Waits.until("the form", () -> ((LinearLayout) editor.get().findViewById(R.id.form_container)).getChildCount() == 10);
        return editor;
    }

    /** Answers the picker the editor started last with a file, as the person's choice. */
    private static void pick(ActivityController<EditProfileActivity> editor, int requestCode, File file) {
        // The picker must have been started with the expected request code: 2 for form files and 1
        // for the profile picture, as the tests use them.
        ShadowActivity.IntentForResult picker = shadowOf(editor.get()).getNextStartedActivityForResult();
        assertEquals(requestCode, picker.requestCode);
        // The editor is paused and resumed around receiveResult, as it would be while a picker
        // covers it; the result carries a file URI for the given file.
        editor.pause();
        shadowOf(editor.get()).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        editor.resume();
    }

    private static void type(Activity activity, int id, String text) {
        ((TextView) activity.findViewById(id)).setText(text);
    }

    @Test
    public void profileShowsDetailsAndFormValuesAndRefusesEditingWhenTheInstituteListsProfile() {
        // Adding Profile to the module list makes editing refused; the previous value is kept for
        // the restore after the test.
        seededModules = StandIn.setConfig(1, "PARENT_LOGIN_MODULES", "Profile,Exams,Attendance,Fees");
        View profile = openProfile("S1001", "pass1001");
        assertEquals("Asha Patil", text(profile, R.id.nameProfileText));
        assertEquals("asha.patil@mail.example", text(profile, R.id.emailProfileText));
        assertEquals("9800001001", text(profile, R.id.mobileProfileText));
        assertEquals("9811101001", text(profile, R.id.mobileParents));
        assertEquals("2008-05-14", text(profile, R.id.dobProfileText));
        assertEquals("Female", text(profile, R.id.genderProfileText));
        assertEquals("General", text(profile, R.id.casteProfileText));
        // Dynamic form fields have view ids counting up from 301, one per field; the date field
        // 304 shows 2022/6/1, as year/month/day without zero padding.
        assertEquals("Ramesh Patil", text(profile, 301));
        assertEquals("9811101001", text(profile, 302));
        assertEquals("O+", text(profile, 303));
        assertEquals("2022/6/1", text(profile, 304));
        assertEquals("Na", text(profile, 305));

        // The institute's PARENT_LOGIN_MODULES now holds "Profile".
        shadowOf(drawer.get()).clearNextStartedActivities();
        profile.findViewById(R.id.edit_profile).performClick();
        assertEquals("You don't have privileges to edit profile", ShadowToast.getTextOfLatestToast());
        // The refusal shows the toast and starts no editor.
        assertNull(shadowOf(drawer.get()).getNextStartedActivityForResult());
    }

    @Test
    public void editorBuildsTheFormWithTheSavedValuesOfEveryFieldType() {
        View profile = openProfile("S8001", "pass8001");
        assertEquals("rao.family@mail.example", text(profile, 305));
        // A multi-choice value lists each choice followed by a comma and a space, the last one
        // included: Music, Reading, .
        assertEquals("Music, Reading, ", text(profile, 307));
        assertEquals("marksheet.pdf", text(profile, 310));

        EditProfileActivity editor = openEditor(profile).get();
        assertEquals("Meera Rao", text(editor.getWindow().getDecorView(), R.id.edit_name));
        assertEquals("9811108001", text(editor.getWindow().getDecorView(), R.id.edit_parents_mob));
        View form = editor.findViewById(R.id.form_container);
        assertEquals("Suresh Rao", text(form, 301));
        assertEquals("9822208001", text(form, 302));
        // Field 303 is a Spinner with nine options, preselected to the saved value.
        assertEquals("B+", ((Spinner) form.findViewById(303)).getSelectedItem());
        assertEquals(9, ((Spinner) form.findViewById(303)).getCount());
        assertEquals("2023/6/15", text(form, 304));
        assertEquals("rao.family@mail.example", text(form, 305));
        // Field 306 has no saved value here, so only its hint shows.
        assertEquals("Interview slot", ((TextView) form.findViewById(306)).getHint().toString());
        assertEquals("12 Lake Road, Pune", text(form, 308));
        // File fields show the saved file's name.
        assertEquals("photo-id.png", text(form, 309));
        assertEquals("marksheet.pdf", text(form, 310));
    }

    @Test
    public void badEmailAndMobileNotTenDigitsAreRefused() {
        EditProfileActivity editor = openEditor(openProfile("S8001", "pass8001")).get();
        // An email without @ is refused with a toast.
        type(editor, R.id.edit_email, "meera.rao-at-mail.example");
        editor.findViewById(R.id.edit_update_profile).performClick();
        assertEquals("Please enter valid email address or mobile number", ShadowToast.getTextOfLatestToast());

        type(editor, R.id.edit_email, "meera.rao@mail.example");
        // Once the email is valid, a nine-digit mobile number is refused with the same toast.
        type(editor, R.id.edit_mobile, "980000800");
        // The toasts are reset so the next assertion reads the new toast, not the one shown
        // earlier.
        ShadowToast.reset();
        editor.findViewById(R.id.edit_update_profile).performClick();
        assertEquals("Please enter valid email address or mobile number", ShadowToast.getTextOfLatestToast());
        // The button keeps its label and the editor stays open.
        assertEquals("Update profile", text(editor.getWindow().getDecorView(), R.id.edit_update_profile));
        assertFalse(editor.isFinishing());
    }

    @Test
    public void savedEditsShowOnTheProfileAndAFormFileIsNotThePicture() throws IOException {
        View profile = openProfile("S8002", "pass8002");
        ActivityController<EditProfileActivity> controller = openEditor(profile);
        EditProfileActivity editor = controller.get();
        // A document and a picture are written to the cache directory and picked into fields 310
        // and 309 in turn; each pick must change only its own field.
        File document = new File(editor.getCacheDir(), "report-card.pdf");
        Files.writeString(document.toPath(), "%PDF-1.4 report card");
        editor.findViewById(310).performClick();
        pick(controller, 2, document);
        Waits.until("the picked document", () -> text(editor.findViewById(R.id.form_container), 310).equals(document.getPath()));
        assertEquals("photo-id.png", text(editor.findViewById(R.id.form_container), 309));
        File picture = new File(editor.getCacheDir(), "id-card.png");
        ImageIO.write(new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "png", picture);
        editor.findViewById(309).performClick();
        pick(controller, 2, picture);
        Waits.until("the picked picture", () -> text(editor.findViewById(R.id.form_container), 309).equals(picture.getPath()));
        assertEquals(document.getPath(), text(editor.findViewById(R.id.form_container), 310));

        type(editor, R.id.edit_name, "Kiran R. Rao");
        type(editor, R.id.edit_mobile, "9800018002");
        type(editor, 301, "Mahesh Rao");
        type(editor, 302, "9833308002");
        ((Spinner) editor.findViewById(303)).setSelection(5);
        type(editor, 305, "kiran.guardian@mail.example");
        type(editor, 308, "5 Hill Street, Nashik");
        // The update must go out as updateStudentWithForm, after which the editor finishes with
        // the success toast.
        assertTrue(LoginJobsTest.servicesDuring(editor, () -> editor.findViewById(R.id.edit_update_profile).performClick())
                .contains("updateStudentWithForm"));
        Waits.until("the update", editor::isFinishing);
        assertEquals("Updated your profile successfully", ShadowToast.getTextOfLatestToast());

        // Resuming the drawer reloads the profile, so the new values appear there.
        drawer.resume();
        Waits.until("the updated profile", () -> text(profile, R.id.nameProfileText).equals("Kiran R. Rao")
                && text(profile, 301).equals("Mahesh Rao"));
        assertEquals("9800018002", text(profile, R.id.mobileProfileText));
        assertEquals("9833308002", text(profile, 302));
        assertEquals("O+", text(profile, 303));
        assertEquals("kiran.guardian@mail.example", text(profile, 305));
        assertEquals("5 Hill Street, Nashik", text(profile, 308));
        assertEquals(document.getPath(), text(profile, 310));
        // Field 309 on the profile is an image view for the picked picture, while the user's
        // profile picture stays unset.
        Waits.untilWithClock("the picked picture on the profile", () -> ((ImageView) profile.findViewById(309)).getDrawable() != null);
        assertNull(savedProfile().getProfilePic());
    }

    @Test
    public void resumedProfileAndEditorAskOnTheAppsQueue() {
        View profile = openProfile("S8001", "pass8001");
        // Resuming the drawer asks for the profile and then its form, in that order; resuming the
        // editor asks only for the form.
        assertEquals(Arrays.asList("getStudentProfile", "getFormDetails"),
                LoginJobsTest.servicesDuring(drawer.get(), () -> drawer.pause().resume()));
        ActivityController<EditProfileActivity> editor = openEditor(profile);
        assertEquals(Arrays.asList("getFormDetails"), LoginJobsTest.servicesDuring(editor.get(), () -> editor.pause().resume()));
        Waits.settle(); // the answers arrive within this test, not in the next one's start
    }

    @Test
    public void leavingTheAppBeforeTheProfilesFormArrivesIsNoCrash() {
        ActivityController<DrawerActivity> screen = CoreJobs.login("S1001", "pass1001", false);
        ((NavigationView) screen.get().findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_profile, 0);
        NavHostFragment host = (NavHostFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // up to the profile's resume, which asks for its form; the answer has not arrived yet
        while (!(host.getChildFragmentManager().getPrimaryNavigationFragment() instanceof ProfileFragment
                && host.getChildFragmentManager().getPrimaryNavigationFragment().isResumed())) {
            // Tasks run one at a time, so the loop stops right after ProfileFragment has resumed
            // and asked for its form, before the answer is handled.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        // The drawer is torn down while the form request is still pending, and the test then waits
        // for the answer to be logged.
        screen.pause().stop().destroy();
        Waits.until("the form's answer", () -> DashboardJobsTest.logged("showDataActivity form response"));
    }

    @Test
    public void uploadedPictureIsSavedAndShownInTheDrawerHeader() throws IOException {
        ActivityController<EditProfileActivity> controller = openEditor(openProfile("S8003", "pass8003"));
        EditProfileActivity editor = controller.get();
        File picture = new File(editor.getCacheDir(), "face.png");
        ImageIO.write(new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "png", picture);
        // The upload button starts a picker with request code 1; once it is answered, the editor
        // sets a result carrying the profileUrl extra.
        editor.findViewById(R.id.edit_upload_pic).performClick();
        pick(controller, 1, picture);
        ShadowActivity shadowEditor = shadowOf(editor);
        Waits.until("the upload", () -> shadowEditor.getResultIntent() != null);
        String url = shadowEditor.getResultIntent().getStringExtra("profileUrl");
        assertTrue(url, url.startsWith("https://service.example:8443/files/"));

        // Back must finish the editor; its result is then delivered to the drawer here, with the
        // intent that started the editor.
        editor.findViewById(R.id.back_btn).performClick();
        assertTrue(editor.isFinishing());
        shadowOf(drawer.get()).receiveResult(editorStart.intent, shadowEditor.getResultCode(), shadowEditor.getResultIntent());
        drawer.resume();
        // The new URL must end up in the saved userProfile.
        Waits.until("the saved picture", () -> url.equals(savedProfile().getProfilePic()));
        ImageView header = ((NavigationView) drawer.get().findViewById(R.id.nav_view)).getHeaderView(0).findViewById(R.id.profile_image);
        // Picasso hands loaded images to the main thread in batches 200 ms apart on Robolectric's clock.
        Waits.until("the header picture", () -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            Drawable shown = header.getDrawable();
            // Only the uploaded 6 by 4 image has this size, so a placeholder or an earlier picture
            // cannot pass the check.
            return shown instanceof BitmapDrawable && ((BitmapDrawable) shown).getBitmap().getWidth() == 6
                    && ((BitmapDrawable) shown).getBitmap().getHeight() == 4;
        });
    }
}
