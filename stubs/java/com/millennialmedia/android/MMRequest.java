/*
 * Stand-in for Millennial Media's MMRequest (com.millennialmedia.android): the meta values (such
 * as the keywords) sent with an ad request.
 */
package com.millennialmedia.android;

import java.util.Map;

public class MMRequest {
    private Map<String, String> metaValues;

    public void setMetaValues(Map<String, String> metaValues) {
        this.metaValues = metaValues;
    }
}
