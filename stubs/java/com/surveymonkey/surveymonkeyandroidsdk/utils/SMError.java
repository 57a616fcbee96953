/*
 * Stand-in for the SurveyMonkey feedback SDK's SMError
 * (com.surveymonkey.surveymonkeyandroidsdk.utils): why a survey ended without a response.
 */
package com.surveymonkey.surveymonkeyandroidsdk.utils;

import java.io.Serializable;

public class SMError implements Serializable {
    private final int errorCode;
    private final String description;

    public SMError(int errorCode, String description) {
        this.errorCode = errorCode;
        this.description = description;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getDescription() {
        return description;
    }
}
