/*
 * Shows the chapters of one subject handed over in the launching intent, without any network call.
 * onCreate loads the cached profile, binds the list and progress views, decodes the subject JSON
 * from the "selectedSubject" extra and resolves the question bank source from "selectedQbank".
 * setupChapters then builds a DlpChaptersAdapter from the subject's chapters, that source and the
 * raw subject JSON.
 */
package com.taldezo.erpandroidapp.ui.questionBank;

import android.os.Bundle;
import android.text.TextUtils;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.domain.service.java.EdoSubject;
import com.taldezo.erpandroidapp.ui.adapter.DlpChaptersAdapter;
import com.taldezo.erpandroidapp.util.Utils;

public class QChaptersActivity extends AppCompatActivity {
    private UserInfo profile;
    private RecyclerView chaptersRv;

    /**
     * Info about the progress currently happening on the screen
     */
    private ProgressBar progress;
    private TextView resultText;

    private EdoSubject selectedSubject;
    private Integer selectedClassroom;
    private Integer selectedPacakge;
    private String subjectJson;
    /**
     * Question bank source given to the adapter: the string extra, or the decimal text of a
     * positive int extra stored under the same key.
     */
    private String source;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chapters);
        profile = Utils.getSharedPrefsJson(QChaptersActivity.this, UserInfo.class, "userProfile");

        //Setup recycler for chapters
        chaptersRv = findViewById(R.id.chaptersRecyclerView);
        Utils.setupRecyclerView(chaptersRv, this);
        progress = findViewById(R.id.chaptersProgressBar);
        resultText = findViewById(R.id.chaptersResultText);

        // The raw JSON is kept next to the decoded subject because the adapter is given the JSON
        // string, not the object.
        subjectJson = getIntent().getStringExtra("selectedSubject");
        selectedSubject = Utils.convertJson(EdoSubject.class, subjectJson);
        String subjectName = getIntent().getStringExtra("selectedSubjectName");
        if(!TextUtils.isEmpty(subjectName)) {
            setTitle("Choose Chapter - " + subjectName);
        }
        source = getIntent().getStringExtra("selectedQbank");
        //A positive question bank id overrides the string source
        Integer source = getIntent().getIntExtra("selectedQbank", 0);
        // getIntExtra yields the default 0 when the extra is absent or not an int, so a string
        // extra such as "my" stays as it is, while an int extra 12 turns source into "12".
        if(source != null && source > 0 ) {
            this.source = source.toString();
        }
        setupChapters();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    private void setupChapters() {
        // If the extra was missing or did not decode, no adapter is set and the list stays empty.
        if(selectedSubject != null) {
            DlpChaptersAdapter adapter = new DlpChaptersAdapter(selectedSubject.getChapters());
            adapter.setSelectedPackage(selectedClassroom);
            adapter.setAccess(source);
            adapter.setType(3);
            adapter.setSelectedSubject(subjectJson);
            chaptersRv.setAdapter(adapter);
        }
    }

}
