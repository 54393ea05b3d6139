/*
 * Robolectric tests drive LoginActivity through its views and check where each login leads: which
 * requests are queued, which screen starts next, and what lands in shared preferences and the
 * saved profile. servicesDuring is the shared probe. It hooks a listener onto the app's single
 * Volley queue for the span of an action and records the last URL segment of each queued request,
 * skipping pings. requestsDuring counts those records. Helpers in StartAndLoginTest and
 * StartJobsTest open the login screen, type credentials and read the next intent. The config test
 * puts the institute's module setting back in a finally block so later tests see it unchanged.
 */
package com.taldezo.erpandroidapp;

import static com.taldezo.erpandroidapp.StartJobsTest.savedProfile;
import static com.taldezo.erpandroidapp.StartJobsTest.screen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.google.android.material.navigation.NavigationView;
import com.taldezo.erpandroidapp.ui.Activity.ChooseLoginActivity;
import com.taldezo.erpandroidapp.util.RequestQueueProvider;
import com.taldezo.erpandroidapp.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Logging in (LoginActivity), and choosing parent or student mode (ChooseLoginActivity). */
@RunWith(RobolectricTestRunner.class)
public class LoginJobsTest {

    /**
     * Reads a shared preference through Utils, with the type given as a string ("String" or
     * "boolean" here). It returns an Object, so callers compare against boxed values such as true.
     */
    private static Object pref(String type, String key) {
        return Utils.getSharedPrefsValue(RuntimeEnvironment.getApplication(), type, key);
    }

    @Test
    public void loginKeepsTheInstitutesFormAndParentModules() {
        LoginActivity login = StartAndLoginTest.openLogin();
        List<Intent> next = new ArrayList<>();
        // The login must queue exactly these three services in this order. The next intent is
        // captured inside the lambda because servicesDuring returns the service list, not the
        // action's result.
        assertEquals(Arrays.asList("login", "getInstituteForm", "getConfigValue"),
                servicesDuring(login, () -> next.add(StartAndLoginTest.typeAndLogin(login, "S1001", "pass1001"))));
        assertEquals(ChooseLoginActivity.class.getName(), screen(next.get(0)));
        // The parent modules are kept as one comma-separated string under "status".
        assertEquals("Exams,Attendance,Fees", pref("String", "status"));
        // The form id comes with a later answer, so the test waits for it instead of reading the
        // profile right after login.
        Waits.until("the institute's form", () -> savedProfile().getFormId() != null);
        assertEquals(Integer.valueOf(31), savedProfile().getFormId());
        assertEquals("Asha Patil", savedProfile().getFirstName());
    }

    @Test
    public void wrongCredentialsAreRefusedByTheServer() {
        LoginActivity login = StartAndLoginTest.openLogin();
        ((TextView) login.findViewById(R.id.usernameEditText)).setText("S1001");
        ((TextView) login.findViewById(R.id.passwordEditText)).setText("pass1002");
        login.findViewById(R.id.loginButton).performClick();
        TextView error = login.findViewById(R.id.loginErrorTextView);
        // The answer arrives asynchronously, so the test polls the error text until the refusal
        // message appears.
        Waits.until("the login's answer", () -> error.getText().toString().equals("Invalid login credentials"));
        assertEquals(View.VISIBLE, error.getVisibility());
        // A refused login starts no screen and saves no profile.
        assertNull(shadowOf(login).getNextStartedActivity());
        assertNull(savedProfile());
    }

    /** How many requests the app queued while the action ran. */
    static int requestsDuring(Context context, Runnable action) {
        // Counts through servicesDuring, so pings from other screens are not counted.
        return servicesDuring(context, action).size();
    }

    @Test
    public void emptyFieldsAreRefusedBeforeAnyCall() {
        LoginActivity login = StartAndLoginTest.openLogin();
        TextView error = login.findViewById(R.id.loginErrorTextView);
        TextView username = login.findViewById(R.id.usernameEditText);
        TextView password = login.findViewById(R.id.passwordEditText);
        // Zero queued requests proves both checks run on the client before any network call.
        assertEquals(0, requestsDuring(login, () -> {
            // The username is left empty and the password is set, so only the username check can
            // fail.
            password.setText("pass1001");
            login.findViewById(R.id.loginButton).performClick();
            assertEquals("Please provide a valid username", error.getText().toString());
            username.setText("S1001");
            // A password of only spaces is refused like an empty one while the username is valid.
            password.setText("  ");
            login.findViewById(R.id.loginButton).performClick();
            assertEquals("Please provide a valid password", error.getText().toString());
        }));
    }

    @Test
    public void parentSeesOnlyTheModulesTheInstituteOffers() {
        Intent choose = StartAndLoginTest.typeAndLogin(StartAndLoginTest.openLogin(), "S1001", "pass1001");
        // Picking the parent card leads to MainActivity and stores is_parent as true.
        Intent main = StartAndLoginTest.choose(choose, R.id.parent_card);
        assertEquals(MainActivity.class.getName(), screen(main));
        assertEquals(true, pref("boolean", "is_parent"));

        // MainActivity starts DrawerActivity at once, so the drawer is built from that intent to
        // inspect its navigation menu.
        MainActivity start = Robolectric.buildActivity(MainActivity.class, main).setup().get();
        Intent drawer = shadowOf(start).getNextStartedActivity();
        assertEquals(DrawerActivity.class.getName(), screen(drawer));
        Menu menu = ((NavigationView) Robolectric.buildActivity(DrawerActivity.class, drawer).setup().get()
                .findViewById(R.id.nav_view)).getMenu();
        List<String> shown = new ArrayList<>();
        // Collects titles of visible items only, so module entries the institute does not offer
        // drop out.
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).isVisible()) {
                shown.add(menu.getItem(i).getTitle().toString());
            }
        }
        // The three modules from "status" appear between Dashboard and Logout in the same order.
        assertEquals(Arrays.asList("Dashboard", "Exams", "Attendance", "Fees", "Logout"), shown);

        View logout = start.findViewById(R.id.parent_logout);
        assertEquals(View.VISIBLE, logout.getVisibility());
        logout.performClick();
        StartJobsTest.assertLoggedOut(start);
        Waits.settle(); // the drawer's answers arrive within this test, not in the next one's start
    }

    @Test
    public void registerAndForgotPasswordOpenTheirPages() {
        LoginActivity login = StartAndLoginTest.openLogin();
        login.findViewById(R.id.registerButton).performClick();
        Intent signup = shadowOf(login).getNextStartedActivity();
        assertEquals(GeneralWebView.class.getName(), screen(signup));
        // Fetches the URL passed in the extra and checks the page's first line, not merely that
        // some URL was set.
        assertTrue(new String(StandIn.fetch(signup.getStringExtra("webViewUrl")), StandardCharsets.UTF_8)
                .startsWith("Registration at Greenfield Academy\n"));
        login.findViewById(R.id.forgotPasswordButton).performClick();
        Intent forgot = shadowOf(login).getNextStartedActivity();
        assertEquals(GeneralWebView.class.getName(), screen(forgot));
        assertTrue(new String(StandIn.fetch(forgot.getStringExtra("webViewUrl")), StandardCharsets.UTF_8)
                .startsWith("Forgot password\n"));
    }

    @Test
    public void instituteWithoutParentModulesGoesStraightToTheStart() {
        // setConfig returns the previous value, kept so the finally block can restore it; null
        // clears the institute's parent modules.
        String modules = StandIn.setConfig(1, "PARENT_LOGIN_MODULES", null);
        try {
            Intent next = StartAndLoginTest.typeAndLogin(StartAndLoginTest.openLogin(), "S1001", "pass1001");
            // With no parent modules, login skips ChooseLoginActivity and nothing is stored under
            // "status".
            assertEquals(MainActivity.class.getName(), screen(next));
            assertNull(pref("String", "status"));
        } finally {
            StandIn.setConfig(1, "PARENT_LOGIN_MODULES", modules);
        }
    }

    /**
     * The services (the last part of each URL) of the requests the app queued on its one queue while the action ran;
     * not the pings of exam screens that earlier tests left open, which go on on their own timers.
     */
    static List<String> servicesDuring(Context context, Runnable action) {
        List<String> services = new ArrayList<>();
        RequestQueue.RequestEventListener listener = (request, event) -> {
            // Only REQUEST_QUEUED counts, so each request is recorded once rather than again at
            // each later event.
            if (event == RequestQueue.RequestEvent.REQUEST_QUEUED && !request.getUrl().endsWith("/ping")) {
                // Keeps the text after the last slash, so a URL ending in "/login" gives "login".
                services.add(request.getUrl().substring(request.getUrl().lastIndexOf('/') + 1));
            }
        };
        RequestQueue queue = RequestQueueProvider.getInstance(context).getRequestQueue();
        queue.addRequestEventListener(listener);
        // Removing the listener in finally stops it from outliving the action even when an
        // assertion inside the action fails.
        try {
            action.run();
        } finally {
            queue.removeRequestEventListener(listener);
        }
        return services;
    }
}
