package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.widget.AbsListView;

import com.lorrolor.stubs.Device;
import com.lorrolor.stubs.WebHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc801")
public class BlogsTabTest {

    /** The texts of every row of a list, as its adapter builds them (not only those on screen). */
    static List<String> rows(AbsListView list) {
        List<String> rows = new ArrayList<String>();
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            rows.add(MainActivityTest.texts(list.getAdapter().getView(i, null, list)));
        return rows;
    }

    /** The view of the tab at this position. */
    static android.view.View page(MainActivity activity, int position) {
        android.support.v4.view.ViewPager pager = (android.support.v4.view.ViewPager) activity.findViewById(R.id.pager);
        return ((android.support.v4.app.Fragment) pager.getAdapter().instantiateItem(pager, position)).getView();
    }

    @Test
    public void theBlogsTabsListTheFeedRefreshedForANewerPostAndKeepTheOwnersSettings() throws Exception {
        // A cache from an earlier start, before post 1006 came out
        String feed = new String(Files.readAllBytes(Paths.get("stubs/content/www.appmaker.example/feeds/blogs.asp")), "UTF-8");
        Context app = RuntimeEnvironment.getApplication();
        FileOutputStream cache = app.openFileOutput("blogs.xml", Context.MODE_PRIVATE);
        cache.write(feed.replaceFirst("(?s)<item>\\s*<blogid>1006</blogid>.*?</item>", "").getBytes("UTF-8"));
        cache.close();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("PREF_CURRENT_VERSION", "1").commit();

        final MainActivity activity = Device.launch(MainActivity.class, null);
        Device.settle(() -> rows(Device.list(activity.findViewById(R.id.pager))).toString().contains("Live at the Lounge"));

        List<String> rows = rows(Device.list(activity.findViewById(R.id.pager)));
        assertEquals("Tell us what you think of the app\n", rows.get(0));
        assertEquals("Keianna News\nLive at the Lounge: the winter season is on\n", rows.get(1));
        assertEquals("New single \"Midnight Signal\" out now\nDec 11, 2026\n", rows.get(2));
        assertEquals(7, rows.size());
        assertTrue(WebHost.requests().contains("GET www.appmaker.example/feeds/latestblogid.asp?id=1024&username=keianna"));
        assertTrue(new String(Files.readAllBytes(app.getFileStreamPath("blogs.xml").toPath()), "UTF-8").contains("<blogid>1006</blogid>"));
        assertEquals("e91e63", PreferenceManager.getDefaultSharedPreferences(app).getString("OWNER_SECCOLOR", ""));
        assertEquals(0xff5e2a84, activity.getWindow().getStatusBarColor());

        // The second blogs tab shows the Tour category only
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        final AbsListView second = (AbsListView) page(activity, 1).findViewById(R.id.listView);
        Device.settle(() -> rows(second).toString().contains("Winter tour"));
        rows = rows(second);
        assertEquals("[Tell us what you think of the app\n, Features\nWinter tour: four new dates\n]", rows.toString());
    }
}
