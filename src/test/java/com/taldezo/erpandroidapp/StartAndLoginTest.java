package com.taldezo.erpandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.navigation.fragment.NavHostFragment;

import com.taldezo.erpandroidapp.ui.Activity.ChooseLoginActivity;
import com.taldezo.erpandroidapp.ui.dashboard.DashboardFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** The app's start: MainActivity routes to the login, and a login ends in the drawer. */
@RunWith(RobolectricTestRunner.class)
public class StartAndLoginTest {

    static LoginActivity openLogin() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    }

    static Intent typeAndLogin(LoginActivity login, String rollNo, String password) {
        ((TextView) login.findViewById(R.id.usernameEditText)).setText(rollNo);
        ((TextView) login.findViewById(R.id.passwordEditText)).setText(password);
        login.findViewById(R.id.loginButton).performClick();
        ShadowActivity shadow = shadowOf(login);
        Waits.until("the login's next screen", () -> shadow.peekNextStartedActivity() != null);
        return shadow.getNextStartedActivity();
    }

    /** Clicks a card (R.id.student_card or R.id.parent_card) of ChooseLoginActivity opened with the intent. */
    static Intent choose(Intent chooseLogin, int card) {
        assertEquals(ChooseLoginActivity.class.getName(), chooseLogin.getComponent().getClassName());
        ChooseLoginActivity choose = Robolectric.buildActivity(ChooseLoginActivity.class, chooseLogin).setup().get();
        choose.findViewById(card).performClick();
        return shadowOf(choose).getNextStartedActivity();
    }

    /** Opens MainActivity with the intent and returns the screen it starts (after the device check, if any). */
    static Intent start(Intent main) {
        ShadowActivity shadow = shadowOf(Robolectric.buildActivity(MainActivity.class, main).setup().get());
        Waits.until("the device check", () -> shadow.peekNextStartedActivity() != null);
        return shadow.getNextStartedActivity();
    }

    /** Logs a student in from the app's start (as a student where the institute offers parent mode) and returns
     * the intent that opens MainActivity. */
    static Intent loginAsStudent(String rollNo, String password) {
        Intent next = typeAndLogin(openLogin(), rollNo, password);
        if (next.getComponent().getClassName().equals(ChooseLoginActivity.class.getName())) {
            next = choose(next, R.id.student_card);
        }
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Logs the seeded student in from the app's start and returns the drawer it ends in. */
    static DrawerActivity loginToDrawer() {
        Intent drawer = start(loginAsStudent("S1001", "pass1001"));
        assertEquals(DrawerActivity.class.getName(), drawer.getComponent().getClassName());
        return Robolectric.buildActivity(DrawerActivity.class, drawer).setup().get();
    }

    @Test
    public void loginEndsInDrawerShowingDashboardAndStudentName() {
        DrawerActivity drawer = loginToDrawer();
        TextView name = drawer.findViewById(R.id.studentNameHeader);
        assertEquals("Asha Patil", name.getText().toString());
        NavHostFragment host = (NavHostFragment) drawer.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        Fragment shown = host.getChildFragmentManager().getPrimaryNavigationFragment();
        assertTrue(shown instanceof DashboardFragment);
    }

    @Test
    public void emptyPasswordIsRefusedBeforeAnyCall() {
        LoginActivity login = openLogin();
        ((TextView) login.findViewById(R.id.usernameEditText)).setText("S1001");
        login.findViewById(R.id.loginButton).performClick();
        assertEquals("Please provide a valid password",
                ((TextView) login.findViewById(R.id.loginErrorTextView)).getText().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
