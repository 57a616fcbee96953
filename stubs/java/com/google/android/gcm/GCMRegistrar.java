/*
 * Stand-in for the GCM client library's GCMRegistrar (com.google.android.gcm), which no registry
 * serves. The client side does its real work: checkManifest checks the app's manifest entries,
 * the registration id is kept in the library's preferences. The push server and the device's
 * Google Services Framework are a plain stand-in here: register() answers at once with the
 * registration id for this app and its senders (unregister() with the app's unregistering),
 * delivered as the REGISTRATION intent to the app's receiver, as the server would deliver it.
 */
package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.text.TextUtils;

import java.util.List;
import java.util.UUID;

public final class GCMRegistrar {
    static final String INTENT_FROM_GCM_REGISTRATION_CALLBACK = "com.google.android.c2dm.intent.REGISTRATION";
    static final String INTENT_FROM_GCM_MESSAGE = "com.google.android.c2dm.intent.RECEIVE";
    static final String PERMISSION_GCM_INTENTS = "com.google.android.c2dm.permission.SEND";
    static final String EXTRA_REGISTRATION_ID = "registration_id";
    private static final String PREFERENCES = "com.google.android.gcm";
    private static final String PROPERTY_REG_ID = "regId";

    private GCMRegistrar() {
    }

    /** The push-server stand-in is always there, so every device can use it. */
    public static void checkDevice(Context context) {
    }

    /**
     * Throws IllegalStateException unless the app defines its C2D_MESSAGE permission and has a
     * receiver, open only to senders holding the GCM SEND permission, for both GCM intents.
     */
    public static void checkManifest(Context context) {
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        String permission = packageName + ".permission.C2D_MESSAGE";
        try {
            packageManager.getPermissionInfo(permission, 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException("Application does not define permission " + permission);
        }
        for (String action : new String[] {INTENT_FROM_GCM_REGISTRATION_CALLBACK, INTENT_FROM_GCM_MESSAGE}) {
            Intent intent = new Intent(action).setPackage(packageName).addCategory(packageName);
            List<ResolveInfo> receivers = packageManager.queryBroadcastReceivers(intent, 0);
            if (receivers.isEmpty()) {
                throw new IllegalStateException("No receivers for action " + action);
            }
            for (ResolveInfo receiver : receivers) {
                if (!PERMISSION_GCM_INTENTS.equals(receiver.activityInfo.permission)) {
                    throw new IllegalStateException("Receiver " + receiver.activityInfo.name
                            + " is not set with permission " + PERMISSION_GCM_INTENTS);
                }
            }
        }
    }

    /** The stored registration id, or "" when the app is not registered. */
    public static String getRegistrationId(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).getString(PROPERTY_REG_ID, "");
    }

    static void setRegistrationId(Context context, String registrationId) {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit()
                .putString(PROPERTY_REG_ID, registrationId).commit();
    }

    public static void register(Context context, String... senderIds) {
        String packageName = context.getPackageName();
        String registrationId = UUID.nameUUIDFromBytes(
                (packageName + ":" + TextUtils.join(",", senderIds)).getBytes()).toString();
        Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK).setPackage(packageName).addCategory(packageName);
        intent.putExtra(EXTRA_REGISTRATION_ID, registrationId);
        context.sendBroadcast(intent);
    }

    /** The push server's answer to an unregister request: the REGISTRATION intent saying the app was unregistered. */
    public static void unregister(Context context) {
        String packageName = context.getPackageName();
        Intent intent = new Intent(INTENT_FROM_GCM_REGISTRATION_CALLBACK).setPackage(packageName).addCategory(packageName);
        intent.putExtra("unregistered", packageName);
        context.sendBroadcast(intent);
    }
}
