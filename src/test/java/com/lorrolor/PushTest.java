package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.google.android.gcm.GCMRegistrar;
import com.lorrolor.stubs.Device;
import com.lorrolor.stubs.WebHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PushTest {

    private final android.app.Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

    /** Runs GCMIntentService for the GCM intents the app's receiver handed to it, as Android does. */
    private void runGcmIntentService(Callable<Boolean> done) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (new ComponentName(app, GCMIntentService.class).equals(intent.getComponent())) {
                Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
            }
        }
        Device.settle(done);
    }

    @Test
    public void registrationReachesTheCollectorAndAPushedMessageBecomesANotice() throws Exception {
        Device.launch(MainActivity.class, null);
        runGcmIntentService(new Callable<Boolean>() {
            public Boolean call() {
                return prefs.getString("PUSH_REGISTERED", "").equals("Y");
            }
        });
        String regId = GCMRegistrar.getRegistrationId(app);
        String posted = "";
        for (String request : WebHost.requests()) {
            if (request.startsWith("POST www.appmaker.example/push/collector.asp ")) posted = request;
        }
        assertTrue(posted, regId.length() > 0 && posted.matches(".* deviceid=[^&]+&regid=" + regId + "&userid=1024"));

        // The push server delivers a message to the app's receiver.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
                .addCategory(app.getPackageName()).putExtra("id", "1007")
                .putExtra("headline", "Spring tour announced").putExtra("story", "Twelve cities, tickets on Friday."));
        final ShadowNotificationManager notices = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
        runGcmIntentService(new Callable<Boolean>() {
            public Boolean call() {
                return notices.getNotification(1007) != null;
            }
        });
        Notification notice = notices.getNotification(1007);
        assertEquals("Spring tour announced", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Twelve cities, tickets on Friday.", notice.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("Y", prefs.getString("PUSH_RECEIVED", ""));
    }
}
