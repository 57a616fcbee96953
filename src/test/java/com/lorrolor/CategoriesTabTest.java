package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.Configuration;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.widget.AbsListView;

import com.lorrolor.categories.BlogsActivity;
import com.lorrolor.photo.ExtendedViewPager;
import com.lorrolor.stubs.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc802")
public class CategoriesTabTest {

    private static AbsListView grid(MainActivity activity) throws Exception {
        final AbsListView grid = (AbsListView) BlogsTabTest.page(activity, 0).findViewById(R.id.gridView);
        Device.settle(() -> BlogsTabTest.rows(grid).toString().contains("Tour"));
        return grid;
    }

    @Test
    public void theGridOpensACategoryPagingThroughTheCategoriesAndAtTheNextStartOffersTheSurvey() throws Exception {
        MainActivity main = Device.launch(MainActivity.class, null);
        AbsListView grid = grid(main);
        List<String> cells = BlogsTabTest.rows(grid);
        assertEquals(5, cells.size());
        assertEquals("[News\n, Music\n, Tour\n]", cells.subList(2, 5).toString());
        assertEquals("http://www.media-host.example/images/blogs/1024-1006.jpg",
                com.lorrolor.categories.FeedAccount.getInstance().getPicArray()[0]);
        ExtendedViewPager slider = (ExtendedViewPager) grid.getAdapter().getView(0, null, grid).findViewById(R.id.pagerView);
        assertEquals(3, slider.getAdapter().getCount());

        grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, 3);
        Intent opened = ArticleReaderTest.started(main, BlogsActivity.class);
        final BlogsActivity category = Device.launch(BlogsActivity.class, opened);
        TabLayout tabs = (TabLayout) category.findViewById(R.id.tabs);
        assertEquals("Music", tabs.getTabAt(0).getText().toString());
        assertEquals("Tour", tabs.getTabAt(1).getText().toString());
        final ViewPager pager = (ViewPager) category.findViewById(R.id.pager);
        BlogsFragment music = (BlogsFragment) pager.getAdapter().instantiateItem(pager, 0);
        final AbsListView posts = (AbsListView) music.getView().findViewById(R.id.listView);
        Device.settle(() -> BlogsTabTest.rows(posts).toString().contains("Studio diary"));
        List<String> rows = BlogsTabTest.rows(posts);
        assertEquals("Music\nNew single \"Midnight Signal\" out now\n", rows.get(1));
        assertEquals(3, rows.size());

        // A page paged out of view, whose download then fails, shows the error without its list.
        category.getSupportFragmentManager().beginTransaction().detach(music).commitNow();
        music.setFeedItems(null);
        assertEquals("Network Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // Turned sideways, the first page keeps its category.
        ActivityController<BlogsActivity> turned = Robolectric.buildActivity(BlogsActivity.class, opened).setup();
        Configuration sideways = new Configuration(turned.get().getResources().getConfiguration());
        sideways.orientation = Configuration.ORIENTATION_LANDSCAPE;
        turned.configurationChange(sideways);
        ViewPager pages = (ViewPager) turned.get().findViewById(R.id.pager);
        final AbsListView kept = (AbsListView) ((BlogsFragment) pages.getAdapter().instantiateItem(pages, 0)).getView().findViewById(R.id.listView);
        Device.settle(() -> BlogsTabTest.rows(kept).toString().contains("Studio diary"));
        assertEquals(rows, BlogsTabTest.rows(kept));

        // The survey the blogs feed gave is offered at the next start
        grid = grid(Device.launch(MainActivity.class, null));
        assertEquals("Tell us what you think of the app\n", BlogsTabTest.rows(grid).get(0));
    }
}
