package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdView;
import com.millennialmedia.android.MMAdView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoadBannerTaskTest {

    private Activity activity;

    private void showBanner(String publisherId) throws Exception {
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putString("AdPublisherID", publisherId).commit();
        LoadBannerTask task = new LoadBannerTask(activity);
        task.execute();
        task.get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
    }

    @Test
    public void thePublisherIdPicksAdMobMillennialOrNoBanner() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        RelativeLayout admob = new RelativeLayout(activity);
        admob.setId(R.id.admob);
        activity.setContentView(admob);

        showBanner("ca-app-pub-1234/5678");
        assertTrue(admob.getChildAt(0) instanceof AdView);

        showBanner("mm98765");
        assertTrue(admob.getChildAt(0) instanceof MMAdView);
        assertEquals(admob.getChildAt(0).getLayoutParams().height, admob.getLayoutParams().height);

        showBanner("0");
        assertEquals(0, admob.getChildCount());
    }
}
