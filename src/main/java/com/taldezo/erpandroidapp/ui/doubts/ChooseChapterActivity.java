/*
 * Lists the chapters of one subject so the user can pick one when raising a doubt. The subject
 * arrives as a JSON string in the "selectedSubject" intent extra and is parsed once in onCreate.
 * The raw JSON is passed unchanged to the chapter adapter and to the skip button. The skip button
 * opens RaiseDoubtActivity directly, without a chapter.
 */
package com.taldezo.erpandroidapp.ui.doubts;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.domain.service.java.EdoSubject;
import com.taldezo.erpandroidapp.ui.adapter.DlpChaptersAdapter;
import com.taldezo.erpandroidapp.util.Utils;

public class ChooseChapterActivity extends AppCompatActivity {
    private UserInfo profile;
    private RecyclerView chaptersRv;
    private EdoSubject selectedSubject;
    private Integer selectedClassroom;
    private ProgressBar progress;
    private TextView resultText;
    private Button skipChapterSelect;
    /**
     * The raw JSON is kept so it can be forwarded as received, with no need to serialise the
     * parsed object again.
     */
    private String subjectJson;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_chapter);
        profile = Utils.getSharedPrefsJson(this, UserInfo.class, "userProfile");

        chaptersRv = findViewById(R.id.chaptersRecyclerView);
        Utils.setupRecyclerView(chaptersRv, this);
        progress = findViewById(R.id.chaptersProgressBar);
        resultText = findViewById(R.id.chaptersResultText);
        skipChapterSelect = findViewById(R.id.btnSkipChapterSelect);

        subjectJson = getIntent().getStringExtra("selectedSubject");
        selectedSubject = Utils.convertJson(EdoSubject.class, subjectJson);
        String subjectName = getIntent().getStringExtra("selectedSubjectName");
        // When the name extra is missing or empty, the title is left as it is.
        if (!TextUtils.isEmpty(subjectName))
            setTitle("Choose Chapter - " + subjectName);

        skipChapterSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ChooseChapterActivity.this, RaiseDoubtActivity.class);
                intent.putExtra("selectedSubject", subjectJson);
                // The request code is the CHAPTER_ACTIVITY constant shared with
                // DoubtsContentFragment.
                startActivityForResult(intent, DoubtsContentFragment.CHAPTER_ACTIVITY);
            }
        });
        setupChapters();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    private void setupChapters() {
        // If the extra did not parse, no adapter is set, so the list stays blank and the result
        // text stays hidden.
        if (selectedSubject != null) {
            // The adapter is built even for a null or empty chapter list; that case is then
            // signalled by the result text below.
            DlpChaptersAdapter adapter = new DlpChaptersAdapter(selectedSubject.getChapters());
            adapter.setSelectedPackage(selectedClassroom);
            adapter.setAccess(profile.getType());
            adapter.setType(2);
            // The adapter receives the same subject JSON that the skip button forwards.
            adapter.setSelectedSubject(subjectJson);
            chaptersRv.setAdapter(adapter);
            // A null list and a list of size 0 both count as having no chapters.
            if (selectedSubject.getChapters() == null || selectedSubject.getChapters().size() == 0){
                resultText.setVisibility(View.VISIBLE);
            }
        }
    }

}
