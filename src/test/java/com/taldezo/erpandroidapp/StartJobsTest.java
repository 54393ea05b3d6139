package com.taldezo.erpandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceRequest;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceResponse;
import com.taldezo.erpandroidapp.domain.service.java.EdoStudent;
import com.taldezo.erpandroidapp.ui.profile.ChangePasswordActivity;
import com.taldezo.erpandroidapp.util.RequestQueueProvider;
import com.taldezo.erpandroidapp.util.ServiceUtil;
import com.taldezo.erpandroidapp.util.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/** The app's start: MainActivity checks a student's saved login with students_token.php and routes by its answer. */
@RunWith(RobolectricTestRunner.class)
public class StartJobsTest {

    static String screen(Intent intent) {
        return intent.getComponent().getClassName();
    }

    static UserInfo savedProfile() {
        return Utils.getSharedPrefsJson(RuntimeEnvironment.getApplication(), UserInfo.class, "userProfile");
    }

    /** The activity opened the login screen, and the login is gone: the app starts at the login again. */
    static void assertLoggedOut(Activity from) {
        assertEquals(LoginActivity.class.getName(), screen(shadowOf(from).getNextStartedActivity()));
        assertNull(savedProfile());
        assertEquals(LoginActivity.class.getName(), screen(StartAndLoginTest.start(appStart())));
    }

    static Intent appStart() {
        return new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
    }

    @Test
    public void newDeviceTokenIsSavedAndAcceptedAtTheNextStart() {
        Intent choose = StartAndLoginTest.typeAndLogin(StartAndLoginTest.openLogin(), "S1001", "pass1001");
        Waits.until("the institute's form", () -> savedProfile().getFormId() != null);
        Intent next = StartAndLoginTest.start(StartAndLoginTest.choose(choose, R.id.student_card));
        assertEquals(DrawerActivity.class.getName(), screen(next));
        String token = savedProfile().getToken();
        assertEquals(StandIn.stored("students", 1001, "deviceToken"), token);
        assertEquals(token, Utils.getSharedPrefsValue(RuntimeEnvironment.getApplication(), "string", "studentToken"));

        assertEquals(DrawerActivity.class.getName(), screen(StartAndLoginTest.start(appStart())));
        assertEquals(token, savedProfile().getToken());
    }

    @Test
    public void blockedStudentSeesWhyAndLogsOutWithTheIcon() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class,
                StartAndLoginTest.loginAsStudent("S1601", "pass1601")).setup().get();
        TextView message = main.findViewById(R.id.mainActivityTextView);
        Waits.until("the device check", () -> message.getText().toString().contains("blocked"));
        assertEquals("Your account has been blocked. Please contact your Admin to activate your account.",
                message.getText().toString());
        assertEquals(main.getResources().getColor(R.color.question_visited), message.getCurrentTextColor());
        View logout = main.findViewById(R.id.parent_logout);
        assertEquals(View.VISIBLE, logout.getVisibility());
        assertNull(shadowOf(main).peekNextStartedActivity());

        logout.performClick();
        assertLoggedOut(main);
    }

    @Test
    public void passwordChangedOnAnotherDeviceLogsOff() {
        Intent main = StartAndLoginTest.loginAsStudent("S1603", "pass1603");
        changePasswordElsewhere(savedProfile().getUniversalToken(), "moved1603");

        assertEquals(LoginActivity.class.getName(), screen(StartAndLoginTest.start(main)));
        assertNull(savedProfile());
    }

    @Test
    public void passwordResetOpensChangePasswordWithItsReasonAndItsLogout() {
        Intent next = StartAndLoginTest.start(StartAndLoginTest.loginAsStudent("S1606", "pass1606"));
        assertEquals(ChangePasswordActivity.class.getName(), screen(next));
        ChangePasswordActivity change = Robolectric.buildActivity(ChangePasswordActivity.class, next).setup().get();
        assertEquals("As per our new security policy, you need to update your password to better protect your account. "
                        + "Please update the password and login again.",
                ((TextView) change.findViewById(R.id.txtPasswordChangeMessage)).getText().toString());

        change.findViewById(R.id.btnLogout).performClick();
        assertLoggedOut(change);
    }

    /** The changePassword service, called as another device of the student would. */
    private static void changePasswordElsewhere(String universalToken, String password) {
        EdoStudent student = new EdoStudent();
        student.setToken(universalToken);
        student.setPassword(password);
        EdoServiceRequest request = new EdoServiceRequest();
        request.setStudent(student);
        AtomicReference<Object> answer = new AtomicReference<>();
        RequestQueueProvider.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue()
                .add(ServiceUtil.getStringRequest("changePassword", answer::set, answer::set, request));
        Waits.until("the password change", () -> answer.get() != null);
        assertEquals(200, ServiceUtil.fromJson((String) answer.get(), EdoServiceResponse.class).getStatus().getStatusCode().intValue());
    }
}
