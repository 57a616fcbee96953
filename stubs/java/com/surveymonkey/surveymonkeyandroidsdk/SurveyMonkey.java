/*
 * Stand-in for the SurveyMonkey feedback SDK's SurveyMonkey class
 * (com.surveymonkey.surveymonkeyandroidsdk), which no registry serves: starts the stand-in survey
 * screen for the survey, whose outcome comes back to the activity's onActivityResult.
 */
package com.surveymonkey.surveymonkeyandroidsdk;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;

public class SurveyMonkey {

    public void startSMFeedbackActivityForResult(Activity activity, int requestCode, String surveyHash,
            JSONObject... customVariables) {
        Intent intent = new Intent(activity, SMFeedbackActivity.class);
        intent.putExtra(SMFeedbackActivity.EXTRA_SURVEY_HASH, surveyHash);
        activity.startActivityForResult(intent, requestCode);
    }
}
