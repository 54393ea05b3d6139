/*
 * Sends a login request straight to the backend without any activity and checks the decoded
 * response: a seeded student's id, token and current institute, or status code -111 for a wrong
 * password. login builds the request, queues it, and pumps the main looper until a Volley callback
 * fills the answer.
 */
package com.taldezo.erpandroidapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.taldezo.erpandroidapp.domain.service.java.EdoServiceRequest;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceResponse;
import com.taldezo.erpandroidapp.domain.service.java.EdoStudent;
import com.taldezo.erpandroidapp.util.RequestQueueProvider;
import com.taldezo.erpandroidapp.util.ServiceUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.atomic.AtomicReference;

/** Logs in as LoginActivity does: ServiceUtil's "login" request on RequestQueueProvider's queue. */
@RunWith(RobolectricTestRunner.class)
public class LoginServiceTest {

    private EdoServiceResponse login(String rollNo, String password) throws InterruptedException {
        EdoStudent student = new EdoStudent();
        student.setRollNo(rollNo);
        student.setPassword(password);
        // Institute id "1" matches the institute the success test expects in the response.
        student.setInstituteId("1");
        EdoServiceRequest request = new EdoServiceRequest();
        request.setStudent(student);
        // The success and error listeners both write to this reference, so the wait ends on
        // either; only a String counts as a success answer.
        AtomicReference<Object> answer = new AtomicReference<>();
        RequestQueueProvider.getInstance(RuntimeEnvironment.getApplication()).getRequestQueue()
                .add(ServiceUtil.getStringRequest("login", answer::set, answer::set, request));
        // Up to 500 rounds of 20 ms, about ten seconds; idling the main looper lets the callback
        // posted there run.
        for (int i = 0; i < 500 && answer.get() == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A Volley error object, or null after the time runs out, fails here with its text in the
        // message.
        assertTrue("no answer: " + answer.get(), answer.get() instanceof String);
        return ServiceUtil.fromJson((String) answer.get(), EdoServiceResponse.class);
    }

    @Test
    public void seededStudentLogsInWithCurrentPackagesInstitute() throws Exception {
        EdoServiceResponse response = login("S1001", "pass1001");
        assertTrue(ServiceUtil.isResponseOk(response));
        assertEquals(Integer.valueOf(1001), response.getStudent().getId());
        assertNotNull(response.getStudent().getToken());
        assertEquals(Integer.valueOf(1), response.getStudent().getCurrentPackage().getInstitute().getId());
        assertEquals("Greenfield Academy", response.getStudent().getCurrentPackage().getInstitute().getName());
    }

    @Test
    public void wrongPasswordAnswersMinus111() throws Exception {
        EdoServiceResponse response = login("S1001", "wrong");
        assertEquals(-111, response.getStatus().getStatusCode().intValue());
    }
}
