/*
 * Sends the server's calls as Volley POSTs with JSON bodies and turns service replies into the
 * models the list screens show. getStringRequest and getAdminStringRequest differ only in base URL
 * and both build through jsonPost, which serializes the request when Volley asks for the body and
 * picks a token when it asks for headers. A request built here can get a longer timeout from
 * addRetryPolicy, and a parsed reply is tested with isResponseOk. The convert methods copy or fill
 * fields so the classwork, exam and subject lists can show service data.
 */
package com.taldezo.erpandroidapp.util;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.taldezo.erpandroidapp.domain.service.ClassworkData;
import com.taldezo.erpandroidapp.domain.service.Exam;
import com.taldezo.erpandroidapp.domain.service.ExamData;
import com.taldezo.erpandroidapp.domain.service.SchoolSubject;
import com.taldezo.erpandroidapp.domain.service.java.EDOPackage;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceRequest;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceResponse;
import com.taldezo.erpandroidapp.domain.service.java.EdoSubject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the requests of the school's services: the request object goes as a JSON POST to the
 * service's URL, with the user's token in the AuthToken header.
 */
public class ServiceUtil {
    private static final String SERVICE_URL = "https://service.example:8443/app/service/";
    private static final String ADMIN_SERVICE_URL = "https://service.example:8443/admin/service/";
    private static final int LONG_TIMEOUT_MS = 60000;

    /**
     * The service name is appended as it stands to a base URL that already ends in a slash, so a
     * name with its own leading slash gives a double slash.
     */
    public static StringRequest getStringRequest(String service, Response.Listener<String> listener,
                                                 Response.ErrorListener errorListener, EdoServiceRequest request) {
        return jsonPost(SERVICE_URL + service, listener, errorListener, request);
    }

    public static StringRequest getAdminStringRequest(String service, Response.Listener<String> listener,
                                                      Response.ErrorListener errorListener, EdoServiceRequest request) {
        return jsonPost(ADMIN_SERVICE_URL + service, listener, errorListener, request);
    }

    /**
     * The request object is captured rather than serialized here: getBody calls
     * Utils.convertToJson each time Volley reads the body, so changes made to the request before
     * it is sent are included.
     */
    private static StringRequest jsonPost(String url, Response.Listener<String> listener,
                                          Response.ErrorListener errorListener, final EdoServiceRequest request) {
        return new StringRequest(Request.Method.POST, url, listener, errorListener) {
            @Override
            public String getBodyContentType() {
                return "application/json; charset=utf-8";
            }

            @Override
            public byte[] getBody() {
                return Utils.convertToJson(request).getBytes(StandardCharsets.UTF_8);
            }

            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                // A token on the student wins over the request's own token; when neither is set,
                // no AuthToken header is sent at all rather than an empty one.
                String token = request.getStudent() != null && request.getStudent().getToken() != null
                        ? request.getStudent().getToken() : request.getToken();
                if (token != null) {
                    headers.put("AuthToken", token);
                }
                return headers;
            }
        };
    }

    /**
     * Handles every Volley error the same way: it hides the progress bar and shows one generic
     * toast, without looking at the error.
     */
    public static Response.ErrorListener createMyReqErrorListener(final ProgressBar progressBar, final Context context) {
        return new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                if (progressBar != null) {
                    progressBar.setVisibility(View.GONE);
                }
                Utils.createToast(context, "Could not reach the server. Please try again.");
            }
        };
    }

    public static boolean isResponseOk(EdoServiceResponse response) {
        // Each step of response.status.statusCode is null-checked before the Integer is unboxed,
        // so a missing or partial reply counts as not OK instead of throwing.
        return response != null && response.getStatus() != null && response.getStatus().getStatusCode() != null
                && response.getStatus().getStatusCode() == 200;
    }

    public static <T> T fromJson(String json, Class<T> type) {
        // Uses Utils.convertJson, so null or malformed JSON gives null rather than an exception,
        // and the result needs a null check.
        return Utils.convertJson(type, json);
    }

    /**
     * Gives a slow call a minute before it times out.
     */
    public static void addRetryPolicy(Request<?> request) {
        // Only the first timeout changes; the retry count and backoff multiplier stay at Volley's
        // defaults.
        request.setRetryPolicy(new DefaultRetryPolicy(LONG_TIMEOUT_MS, DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
    }

    /**
     * True for a switched-on flag: "Y", "Yes", "1" or "true", ignoring case.
     */
    public static boolean isEnabled(String flag) {
        // Only "1" is compared exactly; anything else, including null, "0", "N" or "no", counts as
        // off.
        return flag != null && ("Y".equalsIgnoreCase(flag) || "Yes".equalsIgnoreCase(flag)
                || "1".equals(flag) || "true".equalsIgnoreCase(flag));
    }

    /**
     * The lectures as the classwork list shows them. The adapter plays from video_url and opens
     * or downloads from file_url, so a lecture that has only one of the two gets it in both.
     */
    public static List<ClassworkData> convertToClasswork(List<ClassworkData> lectures) {
        // The lecture objects are changed in place and the same instances go into the new list, so
        // the caller's list also sees the filled-in URLs.
        List<ClassworkData> classwork = new ArrayList<>();
        for (ClassworkData lecture : lectures) {
            if (lecture.getVideo_url() == null) {
                lecture.setVideo_url(lecture.getFile_url());
            }
            // This runs after the video fill: a lecture with only file_url "a.pdf" has video_url
            // "a.pdf" by now and keeps its file URL, while a lecture with neither URL keeps both
            // null.
            if (lecture.getFile_url() == null) {
                lecture.setFile_url(lecture.getVideo_url());
            }
            classwork.add(lecture);
        }
        return classwork;
    }

    /**
     * The exams as the exam list shows them. The list's status is worked out from the exam's
     * dates: ACTIVE while it runs, EXPIRED after its end, and before its start the seconds left
     * for the countdown. A submitted exam is COMPLETED for the student, else the attempt's status
     * (STARTED) is kept.
     */
    public static List<ExamData> convertToExamData(List<Exam> exams) {
        List<ExamData> list = new ArrayList<>();
        // One timestamp is taken for the whole loop, so every exam is judged against the same
        // moment.
        long now = System.currentTimeMillis();
        for (Exam exam : exams) {
            ExamData data = new ExamData();
            data.setId(exam.getId());
            data.setExam_name(exam.getName());
            data.setExam_start_date(exam.getStartDate());
            data.setExam_end_date(exam.getEndDate());
            data.setEndDateString(exam.getEndDateString());
            data.setDuration(exam.getDuration());
            data.setNo_of_questions(exam.getNoOfQuestions());
            // questionsAdded is set from the question count as well, so both fields start out
            // equal.
            data.setQuestionsAdded(exam.getNoOfQuestions());
            data.setTotal_marks(exam.getTotalMarks());
            data.setOffline(exam.getOfflineConduction());
            data.setShowQuestionPaper(exam.getShowQuestionPaper());
            data.setTestUi(exam.getTestUi());
            data.setTestAnalysis(exam.getAnalysis());
            Date start = exam.getStartDate();
            Date end = exam.getEndDate();
            // Expiry is tested first, so a past end date gives EXPIRED whatever the start is. A
            // null start or end skips its test, so an exam with neither date is ACTIVE.
            if (end != null && end.getTime() < now) {
                data.setExamStatus("EXPIRED");
            } else if (start != null && start.getTime() > now) {
                // In this branch only secsLeft is set and the exam status stays unset. The
                // division truncates: a start 90,500 ms away gives 90 seconds.
                data.setSecsLeft((start.getTime() - now) / 1000);
            } else {
                data.setExamStatus("ACTIVE");
            }
            // A submitted exam shows COMPLETED even when the server sends another attempt status.
            data.setStudentExamStatus(exam.isSubmitted() ? "COMPLETED" : exam.getStatus());
            list.add(data);
        }
        return list;
    }

    public static List<SchoolSubject> convertToSchoolSubjects(List<EdoSubject> subjects) {
        List<SchoolSubject> list = new ArrayList<>();
        for (EdoSubject subject : subjects) {
            SchoolSubject schoolSubject = new SchoolSubject();
            // The subject's id becomes the SchoolSubject's subject field.
            schoolSubject.setSubject(subject.getId());
            schoolSubject.setSubject_name(subject.getSubjectName());
            schoolSubject.setUnreadCount(subject.getUnreadCount());
            list.add(schoolSubject);
        }
        return list;
    }

    /**
     * Recorded live sessions as video items of the classwork list.
     */
    public static List<ClassworkData> packagesToClasswork(List<EDOPackage> packages) {
        List<ClassworkData> list = new ArrayList<>();
        for (EDOPackage edoPackage : packages) {
            ClassworkData classwork = new ClassworkData();
            classwork.setId(edoPackage.getId());
            classwork.setTitle(edoPackage.getName());
            // Every package becomes a Video item, and its recording URL fills both file_url and
            // video_url, so the list plays and downloads from the same address.
            classwork.setType("Video");
            classwork.setFile_url(edoPackage.getRecordingUrl());
            classwork.setVideo_url(edoPackage.getRecordingUrl());
            list.add(classwork);
        }
        return list;
    }
}
