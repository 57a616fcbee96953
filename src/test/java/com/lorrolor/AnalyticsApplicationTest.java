package com.lorrolor;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsApplicationTest {
    @Test
    public void theOwnersTrackingIdTakesOverTheBuiltInOneAndHitsReachTheTracker() {
        AnalyticsApplication application = (AnalyticsApplication) RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(application).edit().putString("OWNER_GA", "UA-77777-7").commit();

        Tracker tracker = application.getDefaultTracker();
        tracker.setScreenName("Blogs");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());

        String hit = ShadowLog.getLogsForTag("Analytics").get(0).msg;
        assertEquals("UA-77777-7 screen=Blogs", hit.substring(0, hit.indexOf(" adid")));
    }
}
