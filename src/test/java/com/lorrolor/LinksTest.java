package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.lorrolor.stubs.Device;
import com.lorrolor.stubs.WebHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class LinksTest {

    private static final String OLDER = "Sun, 1 Nov 2026 09:15:00 GMT", NEWER = "Tue, 1 Dec 2026 09:15:00 GMT";

    @Test
    public void linksRowShowsTheCachedLinksAndANewerCopyReplacesThem() throws Exception {
        MainActivity activity = Device.launch(MainActivity.class, null);
        ListView rows = MoreTabTest.moreRows(activity);
        Intent intent = null;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            if (MainActivityTest.texts(rows.getAdapter().getView(i, null, rows)).equals("Links\n")) {
                intent = MoreTabTest.click(activity, rows, i);
            }
        }
        // Left before its first download fails: no error is shown on the closed screen.
        LinksActivity left = Robolectric.buildActivity(LinksActivity.class, intent).create().get();
        left.finish();
        left.setFeedItems(null);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // What an earlier visit left: the copy of November and its date.
        FileOutputStream cache = activity.openFileOutput(LinksActivity.cacheFilename, Context.MODE_PRIVATE);
        cache.write(("<rss><channel><item><linkid>1</linkid><linkslabel>Links</linkslabel><lastmod>" + OLDER
                + "</lastmod><links>&lt;p&gt;Old links&lt;/p&gt;</links></item></channel></rss>").getBytes());
        cache.close();
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        prefs.edit().putString("OWNER_LINKS_LAST_MOD", OLDER).commit();

        final LinksActivity links = Device.launch(LinksActivity.class, intent);
        Device.settle(new Callable<Boolean>() {
            public Boolean call() {
                return prefs.getString("OWNER_LINKS_LAST_MOD", "").equals(NEWER);
            }
        });
        assertTrue(WebHost.requests().contains("GET www.appmaker.example/feeds/links.asp?id=1024&username=keianna"));
        assertEquals("Links", links.getSupportActionBar().getTitle());
        String page = shadowOf((WebView) links.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("link=\"#e91e63\"") && page.contains("Tour dates") && !page.contains("Old links"));

        // The next visit shows the cached copy under the stored label.
        LinksActivity again = Device.launch(LinksActivity.class, intent);
        assertEquals("Links", again.getSupportActionBar().getTitle());
        page = shadowOf((WebView) again.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("Tour dates"));
    }
}
