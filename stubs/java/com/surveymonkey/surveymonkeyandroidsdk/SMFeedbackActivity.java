/*
 * Stand-in for the SurveyMonkey feedback SDK's survey screen: a plain screen naming the survey
 * with a Submit button. Submit answers RESULT_OK with the respondent (JSON) in the extra
 * "smRespondent"; leaving with Back answers RESULT_CANCELED with an SMError in "smError".
 */
package com.surveymonkey.surveymonkeyandroidsdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.surveymonkey.surveymonkeyandroidsdk.utils.SMError;

import org.json.JSONObject;

public class SMFeedbackActivity extends Activity {
    static final String EXTRA_SURVEY_HASH = "surveyHash";
    private static final int ERROR_CODE_RESPONDENT_LEFT = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final String surveyHash = getIntent().getStringExtra(EXTRA_SURVEY_HASH);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this);
        title.setText("Survey " + surveyHash);
        layout.addView(title);
        Button submit = new Button(this);
        submit.setText("Submit");
        submit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String respondent = "{\"survey_hash\":" + JSONObject.quote(surveyHash) + "}";
                setResult(RESULT_OK, new Intent().putExtra("smRespondent", respondent));
                finish();
            }
        });
        layout.addView(submit);
        setContentView(layout);
    }

    @Override
    public void onBackPressed() {
        SMError error = new SMError(ERROR_CODE_RESPONDENT_LEFT, "The respondent left the survey");
        setResult(RESULT_CANCELED, new Intent().putExtra("smError", error));
        super.onBackPressed();
    }
}
