/*
 * Drives the student's account screens under Robolectric. A student with a pending reset logs in
 * and lands on ChangePasswordActivity, and a student without an e-mail is sent from MainActivity
 * to UpdateEmailActivity for a result before reaching the drawer. A new push token is handed to
 * MessageService, and a start without Play Services must still leave the drawer open. The shared
 * helpers from StartJobsTest and StartAndLoginTest give the screen an intent names, the saved
 * profile and the intent that follows a login. Each check whose outcome arrives later waits
 * through Waits.until before asserting. MainActivity.skipEmailUpdate is static, so the test that
 * sets it puts it back in a finally block.
 */
package com.taldezo.erpandroidapp;

import static com.taldezo.erpandroidapp.StartJobsTest.appStart;
import static com.taldezo.erpandroidapp.StartJobsTest.savedProfile;
import static com.taldezo.erpandroidapp.StartJobsTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.util.Log;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.taldezo.erpandroidapp.ui.profile.ChangePasswordActivity;
import com.taldezo.erpandroidapp.ui.profile.UpdateEmailActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The student's account: changing the password, giving an e-mail, and the push token. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

    /** Opens ChangePasswordActivity the way a reset request does, for a student whose reset is pending. */
    private static ChangePasswordActivity openChangePassword(String rollNo, String password) {
        // The intent the app starts after this login must name ChangePasswordActivity, and the
        // activity is built from that same intent so it gets whatever the launch carried.
        Intent next = StartAndLoginTest.start(StartAndLoginTest.loginAsStudent(rollNo, password));
        assertEquals(ChangePasswordActivity.class.getName(), screen(next));
        return Robolectric.buildActivity(ChangePasswordActivity.class, next).setup().get();
    }

    /**
     * The two fields are filled separately so a test can leave the retype empty or make it differ
     * from the password.
     */
    private static void type(ChangePasswordActivity change, String password, String retyped) {
        ((TextView) change.findViewById(R.id.newPasswordEt)).setText(password);
        ((TextView) change.findViewById(R.id.retypePasswordEt)).setText(retyped);
        change.findViewById(R.id.btnSavePassword).performClick();
    }

    @Test
    public void changedPasswordReplacesTheOldOneAndLogsOff() {
        ChangePasswordActivity change = openChangePassword("S1602", "pass1602");
        type(change, "fresh1602", "fresh1602");
        ShadowActivity shadow = shadowOf(change);
        // Peeking waits for the next start without consuming it, so getNextStartedActivity below
        // still finds the LoginActivity intent.
        Waits.until("the password change", () -> shadow.peekNextStartedActivity() != null);
        assertEquals(LoginActivity.class.getName(), screen(shadow.getNextStartedActivity()));
        // A null saved profile shows that the change also logged the student off.
        assertNull(savedProfile());

        // The old password must now be refused, and the new one must reach DrawerActivity, so the
        // password was replaced and not merely added.
        LoginActivity login = StartAndLoginTest.openLogin();
        ((TextView) login.findViewById(R.id.usernameEditText)).setText("S1602");
        ((TextView) login.findViewById(R.id.passwordEditText)).setText("pass1602");
        login.findViewById(R.id.loginButton).performClick();
        TextView error = login.findViewById(R.id.loginErrorTextView);
        Waits.until("the old password's refusal", () -> error.getText().toString().equals("Invalid login credentials"));
        Intent next = StartAndLoginTest.start(StartAndLoginTest.loginAsStudent("S1602", "fresh1602"));
        assertEquals(DrawerActivity.class.getName(), screen(next));
    }

    @Test
    public void unconfirmedPasswordIsRefusedBeforeAnyCall() {
        ChangePasswordActivity change = openChangePassword("S1606", "pass1606");
        // Two presses, one with an empty retype and one with "fresh1660" against "fresh1606", must
        // be stopped on the screen itself, so requestsDuring counts zero requests.
        assertEquals(0, LoginJobsTest.requestsDuring(change, () -> {
            type(change, "fresh1606", "");
            type(change, "fresh1606", "fresh1660");
        }));
        // Between them the two presses leave both the confirmation toast and the mismatch error on
        // re_pass_cont.
        assertTrue(ShadowToast.showedToast("Please type the password again to confirm"));
        assertEquals("Passwords do not match.", ((TextInputLayout) change.findViewById(R.id.re_pass_cont)).getError().toString());
    }

    @Test
    public void studentWithoutEmailGivesOneAndGoesOnToTheDrawer() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                StartAndLoginTest.loginAsStudent("S1604", "pass1604")).setup().get();
        ShadowActivity shadow = shadowOf(main);
        Waits.until("the device check", () -> shadow.peekNextStartedActivity() != null);
        // Taking the start as a for-result request keeps its intent, which receiveResult needs
        // below to return the e-mail screen's answer to MainActivity.
        ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
        assertEquals(UpdateEmailActivity.class.getName(), screen(asked.intent));
        UpdateEmailActivity email = Robolectric.buildActivity(UpdateEmailActivity.class, asked.intent).setup().get();
        ((TextView) email.findViewById(R.id.updateEmailEditText)).setText("neha.rao@mail.example");
        email.findViewById(R.id.btnSaveEmail).performClick();
        Waits.until("the e-mail's update", email::isFinishing);
        // After the save the screen finishes with result code 1, and the locally saved profile
        // already holds the typed address.
        assertEquals(1, shadowOf(email).getResultCode());
        assertEquals("neha.rao@mail.example", savedProfile().getEmail());

        // Handing the result back lets MainActivity go on to DrawerActivity, and the
        // StandIn.stored check shows that the address also reached student 1604's record.
        shadow.receiveResult(asked.intent, shadowOf(email).getResultCode(), shadowOf(email).getResultIntent());
        assertEquals(DrawerActivity.class.getName(), screen(shadow.getNextStartedActivity()));
        assertEquals("neha.rao@mail.example", StandIn.stored("students", 1604, "email"));
    }

    @Test
    public void skippedEmailIsNotAskedAgain() {
        // skipEmailUpdate is a static flag set by the skip button, so it is reset in finally;
        // otherwise it would carry into other tests run in the same process.
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class,
                    StartAndLoginTest.loginAsStudent("S1605", "pass1605")).setup().get();
            ShadowActivity shadow = shadowOf(main);
            Waits.until("the device check", () -> shadow.peekNextStartedActivity() != null);
            ShadowActivity.IntentForResult asked = shadow.getNextStartedActivityForResult();
            UpdateEmailActivity email = Robolectric.buildActivity(UpdateEmailActivity.class, asked.intent).setup().get();
            email.findViewById(R.id.btnSkipUpdateEmail).performClick();
            assertTrue(email.isFinishing());
            assertTrue(MainActivity.skipEmailUpdate);

            // The skip finishes the screen without a result intent, so null is passed back.
            shadow.receiveResult(asked.intent, shadowOf(email).getResultCode(), null);
            assertEquals(DrawerActivity.class.getName(), screen(shadow.getNextStartedActivity()));
            assertEquals("", savedProfile().getEmail());
            // the e-mail screen's start stays listed beside its result: the restart's screen is the one to read
            shadow.clearNextStartedActivities();
            // A fresh start through appStart goes straight to the drawer, which shows the skipped
            // e-mail is not asked for again.
            assertEquals(DrawerActivity.class.getName(), screen(StartAndLoginTest.start(appStart())));
        } finally {
            MainActivity.skipEmailUpdate = false;
        }
    }

    @Test
    public void newPushTokenIsKeptForTheStudent() {
        StartAndLoginTest.typeAndLogin(StartAndLoginTest.openLogin(), "S1001", "pass1001");
        // nanoTime makes each run's token distinct, so the wait cannot be satisfied by a token
        // stored on an earlier run.
        String token = "push-1001-" + System.nanoTime();
        // The NEW_TOKEN action carries the token in the way Firebase Messaging delivers it, and
        // the wait then looks for it in student 1001's record.
        Robolectric.setupService(MessageService.class)
                .handleIntent(new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", token));
        Waits.until("the stand-in to keep the token", () -> token.equals(StandIn.stored("students", 1001, "pushToken")));
    }

    @Test
    public void startWithoutPlayServicesGetsNoPushTokenAndGoesOn() {
        DrawerActivity drawer = StartAndLoginTest.loginToDrawer();
        // The token lookup's failure shows up only as a WARN log "getInstanceId failed" under the
        // MainActivity tag; once it appears, the drawer must still be open.
        Waits.until("the push token's failure", () -> ShadowLog.getLogsForTag("MainActivity").stream()
                .anyMatch(log -> log.type == Log.WARN && log.msg.equals("getInstanceId failed")));
        assertFalse(drawer.isFinishing());
    }
}
