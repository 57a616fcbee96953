package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ListView;

import com.lorrolor.stubs.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    /** What the page's save() does with its choices. */
    private static void save(SettingsPage.JavaScriptInterface android, String refresh, String vibrate, String visual) {
        android.savePref("PREF_REFRESH_CONTENT", refresh);
        android.savePref("PREF_VIBRATE", vibrate);
        android.savePref("PREF_VISUAL_NOTIFY", visual);
        android.stopPushService();
        if (!refresh.equals("0")) android.startPushService();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The GCM intents the app's receiver handed to its GCMIntentService since the last call. */
    private static String gcmIntents() {
        StringBuilder all = new StringBuilder();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().equals("com.lorrolor.GCMIntentService")) {
                all.append(intent.hasExtra("unregistered") ? "unregistered " : "registered ");
            }
        }
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        return all.toString().trim();
    }

    @Test
    public void settingsRowSavesTheNoticeChoicesAndSchedulesOrStopsTheAlarm() throws Exception {
        MainActivity activity = Device.launch(MainActivity.class, null);
        ListView rows = MoreTabTest.moreRows(activity);
        Intent intent = MoreTabTest.click(activity, rows, rows.getAdapter().getCount() - 1);
        // Android 6 and later: the phone-state permission is not granted
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
        SettingsPage settings = Device.launch(SettingsPage.class, intent);

        WebView page = (WebView) settings.findViewById(R.id.webView);
        assertEquals("file:///android_asset/www/settings.html", shadowOf(page).getLastLoadedUrl());
        SettingsPage.JavaScriptInterface android = (SettingsPage.JavaScriptInterface) shadowOf(page).getJavascriptInterface("Android");
        Matcher calls = Pattern.compile("window\\.Android\\.(\\w+)\\(").matcher(WebTest.read(settings.getAssets().open("www/settings.html")));
        while (calls.find()) {
            boolean callable = false;
            for (Method method : android.getClass().getMethods()) {
                callable |= method.getName().equals(calls.group(1)) && method.isAnnotationPresent(JavascriptInterface.class);
            }
            assertTrue(calls.group(1), callable);
        }
        assertTrue(android.getDeviceID().length() > 0);
        gcmIntents();

        ShadowAlarmManager alarms = shadowOf((AlarmManager) settings.getSystemService(Context.ALARM_SERVICE));
        save(android, "6", "1", "0");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(settings);
        assertEquals("6 1 0", prefs.getString("PREF_REFRESH_CONTENT", "") + " " + prefs.getString("PREF_VIBRATE", "")
                + " " + prefs.getString("PREF_VISUAL_NOTIFY", ""));
        assertEquals(1, alarms.getScheduledAlarms().size());
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getScheduledAlarms().get(0);
        assertEquals(6 * 60 * 60 * 1000L, alarm.getIntervalMs());
        assertEquals(AlarmService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        save(android, "0", "1", "0");
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals("unregistered", gcmIntents());

        save(android, "-1", "1", "0");
        assertEquals(24 * 60 * 60 * 1000L, alarms.getScheduledAlarms().get(0).getIntervalMs());
        assertEquals("registered", gcmIntents());

        // The page's scripts run, and the bridge's calls work from the bridge's own thread.
        assertTrue(page.getSettings().getJavaScriptEnabled());
        android.notifyUser(7, false, true, "New", "Title", "Text");
        NotificationManager notices = (NotificationManager) settings.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(Notification.DEFAULT_LIGHTS, shadowOf(notices).getNotification(7).defaults);
        Thread bridge = new Thread(() -> android.showAlert("Refresh", new String[] {"6 hours", "24 hours"}, 0, false, "picked"));
        bridge.start();
        bridge.join();
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("javascript:picked('1');", shadowOf(page).getLastLoadedUrl());
        android.requestBackground();
    }
}
