package com.lorrolor.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.widget.SearchView;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;

import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.Screens;
import com.lorrolor.SearchActivity;
import com.lorrolor.photo.ExtendedViewPager;
import com.lorrolor.stubs.Device;

import com.lorrolor.stubs.Store;
import com.lorrolor.stubs.WebHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc813")
public class VideosGridTest {

    @Before
    public void newStart() throws Exception {
        Screens.newProcess();
    }

    @Test
    public void theGridPagesOnWithItsSliderAndKeepsTheVideosForSearch() throws Exception {
        MainActivity main = Screens.start();
        final GridView grid = (GridView) Screens.tab(main, 1, YoutubeGridFragment.class).getView().findViewById(R.id.gridView);
        Screens.rows(grid, 2 + 4);
        assertEquals("Night Drive (Live at the Roxy)", Screens.title(grid, 4));
        final ExtendedViewPager slider = (ExtendedViewPager) grid.getChildAt(2).findViewById(R.id.pagerView);
        Device.settle(new Callable<Boolean>() {
            public Boolean call() {
                return slider.getChildCount() > 0;
            }
        });
        ((ViewGroup) slider.getChildAt(0)).getChildAt(0).performClick();
        assertTrue(page(Device.launch(YoutubeActivity.class, shadowOf(main).getNextStartedActivity())).contains("Midnight Signal (Acoustic)"));
        grid.performItemClick(null, 4, 4);
        assertTrue(page(Device.launch(YoutubeActivity.class, shadowOf(main).getNextStartedActivity())).contains("Night Drive (Live at the Roxy)"));

        grid.setSelection(5);
        Screens.rows(grid, 2 + 5);
        assertEquals("Midnight Signal (Acoustic)", Screens.title(grid, 6));

        shadowOf(main).clickMenuItem(R.id.action_search);
        SearchActivity search = Device.launch(SearchActivity.class, shadowOf(main).getNextStartedActivity());
        ((SearchView) search.findViewById(R.id.searchView)).setQuery("Midnight", true);
        ListView found = (ListView) search.findViewById(R.id.listView);
        Screens.rows(found, 2);
    }

    /* The app comes back (recreated) while a channel chosen on the channels tab is still open. */
    @Test
    public void theGridUnderAChosenChannelShowsItsNameAndANetworkError() throws Exception {
        WebHost.start();
        Store.install(RuntimeEnvironment.getApplication());
        final ActivityController<MainActivity> app = Robolectric.buildActivity(MainActivity.class).setup();
        Device.settle(null);
        ListView channels = (ListView) Screens.tab(app.get(), 2, VideoChannelsListFragment.class).getView().findViewById(R.id.listView);
        Screens.rows(channels, 3);
        Device.settle(new Callable<Boolean>() {
            public Boolean call() {
                return app.get().getFileStreamPath("videos_header.jpg").exists();
            }
        });
        channels.performItemClick(null, 2, 2);

        MainActivity main = app.recreate().get();
        Screens.tab(main, 1, YoutubeGridFragment.class);
        Device.settle(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        assertEquals("Coming Soon", main.getSupportActionBar().getTitle().toString());
        assertEquals("Network Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("Failed to connect to network. Please try again later.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    private static String page(YoutubeActivity video) {
        return shadowOf((WebView) video.findViewById(R.id.titleDescWebView)).getLastLoadDataWithBaseURL().data;
    }
}
