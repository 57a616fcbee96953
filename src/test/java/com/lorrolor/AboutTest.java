package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.lorrolor.stubs.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AboutTest {

    private static final String PICTURE = "<img src=\"http://www.media-host.example/images/users/1024-keianna.jpg\"";
    private static final String DESCRIPTION = "Keianna is a singer and songwriter.";

    static String page(WebView webView) {
        return shadowOf(webView).getLastLoadDataWithBaseURL().data;
    }

    @Test
    @Config(qualifiers = "mcc861")
    public void aboutTabShowsThePictureTheOwnersDescriptionAndVersion() throws Exception {
        final MainActivity activity = Device.launch(MainActivity.class, null);
        Device.settle(new Callable<Boolean>() {
            public Boolean call() {
                return !PreferenceManager.getDefaultSharedPreferences(activity).getString("OWNER_DESCRIPTION", "").equals("");
            }
        });
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(3).select();
        Device.settle(null);
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof AboutFragment) {
                String page = page((WebView) fragment.getView().findViewById(R.id.webView));
                assertTrue(page, page.contains("link=\"#e91e63\"") && page.contains(PICTURE)
                        && page.contains(DESCRIPTION) && page.contains("Version 1.0"));
                return;
            }
        }
        throw new AssertionError("no About tab");
    }

    @Test
    public void aboutRowOfTheMoreTabOpensAboutActivity() throws Exception {
        MainActivity activity = Device.launch(MainActivity.class, null);
        Intent intent = MoreTabTest.click(activity, MoreTabTest.moreRows(activity), 0);
        AboutActivity about = Device.launch(AboutActivity.class, intent);
        assertEquals("Keianna", about.getSupportActionBar().getTitle());
        String page = page((WebView) about.findViewById(R.id.webView));
        assertTrue(page, page.contains(PICTURE) && page.contains(DESCRIPTION) && page.contains("Version 1.0"));
    }
}
