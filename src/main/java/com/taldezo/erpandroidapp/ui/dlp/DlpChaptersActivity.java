/*
 * Shows the chapters of one subject for one classroom as a list. The classroom and subject ids and
 * the subject name arrive as intent extras. onCreate binds the views, reads the stored profile and
 * sets the title from the name, and every onResume requests the chapters again through the Volley
 * queue. The success listener hands the chapters of the first returned subject to
 * DlpChaptersAdapter, or shows the result text when nothing usable comes back.
 */
package com.taldezo.erpandroidapp.ui.dlp;

import android.os.Bundle;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.Response;
import com.android.volley.toolbox.StringRequest;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.domain.service.java.EDOPackage;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceRequest;
import com.taldezo.erpandroidapp.domain.service.java.EdoServiceResponse;
import com.taldezo.erpandroidapp.domain.service.java.EdoStudent;
import com.taldezo.erpandroidapp.domain.service.java.EdoSubject;
import com.taldezo.erpandroidapp.ui.adapter.DlpChaptersAdapter;
import com.taldezo.erpandroidapp.util.RequestQueueProvider;
import com.taldezo.erpandroidapp.util.ServiceUtil;
import com.taldezo.erpandroidapp.util.Utils;

import java.io.UnsupportedEncodingException;

public class DlpChaptersActivity extends AppCompatActivity {
    private UserInfo profile;
    private ProgressBar progress;
    private TextView resultText;
    private RecyclerView chaptersRv;
    /**
     * Both ids default to 0 when the extra is absent, and fetchChapters treats 0 as no selection.
     */
    private Integer selectedClassroom;
    private Integer selectedSubject;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dlp_chapters);

        profile = Utils.getSharedPrefsJson(this, UserInfo.class, "userProfile");
        chaptersRv = findViewById(R.id.chaptersRecyclerView);
        Utils.setupRecyclerView(chaptersRv, this);
        progress = findViewById(R.id.chaptersProgressBar);
        resultText = findViewById(R.id.chaptersResultText);

        selectedClassroom = getIntent().getIntExtra("selectedPackage", 0);
        selectedSubject = getIntent().getIntExtra("selectedSubject", 0);
        String subjectName = getIntent().getStringExtra("selectedSubjectName");

        // Re-decode the name, which arrives as ISO-8859-1 bytes of UTF-8 text
        try {
            subjectName = new String(subjectName.getBytes("ISO-8859-1"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            subjectName = "";
        }

        // The text goes through Html.fromHtml twice. The first pass turns "&amp;amp;" into "&amp;"
        // and the second turns that into "&".
        Spanned result = Html.fromHtml(subjectName);
        // The title is set only when the twice-decoded name has text, so an empty name keeps the
        // default title.
        if(!TextUtils.isEmpty(Html.fromHtml(result.toString()))) {
            setTitle(Html.fromHtml(result.toString()) + " - Chapters");
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, so returning to this screen reloads the chapters.
        fetchChapters();
    }

    private void fetchChapters() {
        // Both guards run before any request is made, and the progress bar is shown only after
        // both pass.
        if (selectedSubject == 0 || selectedClassroom == 0) {
            Utils.createToast(this, "Invalid subject selected. Go back and try again.");
            return;
        }
        if (profile == null) {
            Utils.createToast(this, "Invalid Profile. Logout and try again.");
            return;
        }
        progress.setVisibility(View.VISIBLE);
        EdoServiceRequest request = new EdoServiceRequest();
        EdoStudent student = new EdoStudent();
        EDOPackage p = new EDOPackage();
        p.setId(selectedClassroom);
        // The classroom goes in as the student's current package and the subject id on the request
        // itself; the token is the only user data sent.
        student.setCurrentPackage(p);
        student.setToken(profile.getUniversalToken());
        request.setStudent(student);
        request.setSubjectId(selectedSubject);
        StringRequest chaptersRequest = ServiceUtil.getStringRequest("getStudentChapters", createMyReqSuccessListener(), ServiceUtil.createMyReqErrorListener(this.progress, this), request);
        RequestQueueProvider.getInstance(getApplicationContext()).getRequestQueue().add(chaptersRequest);
    }

    private Response.Listener<String> createMyReqSuccessListener() {
        return new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Hidden first so it disappears whatever the response holds.
                progress.setVisibility(View.GONE);
                System.out.println("Response ==> " + response);
                EdoServiceResponse chaptersResponse = Utils.convertJson(EdoServiceResponse.class, response);
                if(ServiceUtil.isResponseOk(chaptersResponse) && chaptersResponse.getSubjects() != null && chaptersResponse.getSubjects().size() > 0) {
                    // Only the first subject in the reply is used; its chapters fill the list.
                    EdoSubject s = chaptersResponse.getSubjects().get(0);
                    if(s != null) {
                        DlpChaptersAdapter chaptersAdapter = new DlpChaptersAdapter(s.getChapters());
                        chaptersAdapter.setSelectedPackage(selectedClassroom);
                        // The adapter also gets the classroom id and the profile type as its
                        // access setting.
                        chaptersAdapter.setAccess(profile.getType());
                        chaptersRv.setAdapter(chaptersAdapter);
                    }
                } else {
                    // A failed status or an empty subject list shows the result text instead of a
                    // list; a null first subject shows neither.
                    resultText.setVisibility(View.VISIBLE);
                }
            }
        };
    }
}
