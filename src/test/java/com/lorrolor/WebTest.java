package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.webkit.WebView;

import com.lorrolor.stubs.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;

import java.io.InputStream;
import java.net.URL;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class WebTest {

    @Test
    @Config(qualifiers = "mcc861")
    public void webTabShowsTheOwnersPageAndWebActivityTheAppsOwn() throws Exception {
        MainActivity activity = Device.launch(MainActivity.class, null);
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(4).select();
        Device.settle(null);
        String url = null;
        for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof WebFragment) {
                url = shadowOf((WebView) fragment.getView().findViewById(R.id.webView)).getLastLoadedUrl();
            }
        }
        assertEquals("https://www.appmaker.example/", url);
        assertTrue(read(new URL(url).openStream()).contains("<h1>Keianna</h1>"));

        WebActivity web = Device.launch(WebActivity.class, null);
        assertEquals("Web", web.getSupportActionBar().getTitle());
        url = shadowOf((WebView) web.findViewById(R.id.webView)).getLastLoadedUrl();
        assertEquals("file:///android_asset/index.html", url);
        assertTrue(read(web.getAssets().open("index.html")).contains("<h1>Keianna</h1>"));
        web.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(web.isFinishing());
    }

    static String read(InputStream in) {
        return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
    }
}
