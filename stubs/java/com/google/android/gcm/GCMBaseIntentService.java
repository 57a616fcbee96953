/*
 * Stand-in for the GCM client library's GCMBaseIntentService (com.google.android.gcm): an
 * IntentService that stores the registration id a REGISTRATION intent brings (or clears it when
 * the intent says the app was unregistered) and calls onRegistered, onUnregistered or onError,
 * and calls onMessage for each RECEIVE intent. The push-server stand-in never answers
 * SERVICE_NOT_AVAILABLE, so no retry is ever scheduled.
 */
package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

public abstract class GCMBaseIntentService extends IntentService {

    protected GCMBaseIntentService() {
        super("GCMIntentService");
    }

    protected abstract void onRegistered(Context context, String registrationId);

    protected abstract void onUnregistered(Context context, String registrationId);

    protected abstract void onMessage(Context context, Intent intent);

    protected abstract void onError(Context context, String errorId);

    protected boolean onRecoverableError(Context context, String errorId) {
        return true;
    }

    @Override
    protected final void onHandleIntent(Intent intent) {
        Context context = getApplicationContext();
        String action = intent.getAction();
        if (GCMRegistrar.INTENT_FROM_GCM_REGISTRATION_CALLBACK.equals(action)) {
            String registrationId = intent.getStringExtra(GCMRegistrar.EXTRA_REGISTRATION_ID);
            String unregistered = intent.getStringExtra("unregistered");
            String error = intent.getStringExtra("error");
            if (unregistered != null) {
                GCMRegistrar.setRegistrationId(context, "");
                onUnregistered(context, unregistered);
            } else if (error != null) {
                onError(context, error);
            } else {
                GCMRegistrar.setRegistrationId(context, registrationId);
                onRegistered(context, registrationId);
            }
        } else if (GCMRegistrar.INTENT_FROM_GCM_MESSAGE.equals(action)) {
            onMessage(context, intent);
        }
    }
}
