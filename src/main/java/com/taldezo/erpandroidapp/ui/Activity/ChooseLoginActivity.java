/*
 * Lets the user pick the parent or student view, stores that choice as the boolean preference
 * "is_parent", then opens MainActivity and closes itself. Both card handlers run the same three
 * steps and differ only in the value stored.
 */
package com.taldezo.erpandroidapp.ui.Activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.taldezo.erpandroidapp.MainActivity;
import com.taldezo.erpandroidapp.R;
import com.taldezo.erpandroidapp.domain.UserInfo;
import com.taldezo.erpandroidapp.util.Utils;

public class ChooseLoginActivity extends AppCompatActivity {
    private CardView studentCard;
    private CardView parentCard;
    private UserInfo profile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_choose_login);
        studentCard = findViewById(R.id.student_card);
        parentCard = findViewById(R.id.parent_card);

        profile = Utils.getSharedPrefsJson(this, UserInfo.class, "userProfile");
        parentCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.saveToSharedPrefs(ChooseLoginActivity.this, "is_parent", true, "boolean");
                Intent intent = new Intent(ChooseLoginActivity.this, MainActivity.class);
                startActivity(intent);
                // finish removes this chooser from the back stack, so pressing Back in
                // MainActivity does not return to it.
                finish();
            }
        });
        studentCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The student card stores false under the same key, overwriting any earlier parent
                // choice.
                Utils.saveToSharedPrefs(ChooseLoginActivity.this, "is_parent", false, "boolean");
                Intent intent = new Intent(ChooseLoginActivity.this, MainActivity.class);
                startActivity(intent);
                finish();
            }
        });
    }
}
