/*
 * Shows a tabbed pager of BlogsFragment pages built from the shared FeedAccount arrays, starting
 * at FeedAccount's selection index, so the first tab is the selected item and later tabs are the
 * items after it. When R.string.bMiniPlayer is "Y", the blog layout is nested in a sliding panel
 * layout and the mini player is attached. The action bar and status bar are tinted from a stored
 * primary color, and the adapter records each BlogsFragment in aTabs by tab position so that
 * selecting a tab can notify it.
 */
package com.lorrolor.categories;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.lorrolor.BVActivity;
import com.lorrolor.BlogsFragment;
import com.lorrolor.R;
import com.lorrolor.music.MediaPlayerService;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;

public class BlogsActivity extends BVActivity {
    /**
     * Filled in both getItem and instantiateItem, because the pager can reuse a fragment the
     * FragmentManager already holds without calling getItem again.
     */
    private SparseArray<BlogsFragment> aTabs  = null;
    /**
     * Static, and rebuilt from FeedAccount's title array on every onCreate.
     */
    private static List<String> tabTitles = null;
    private TabLayout mTabLayout;
    private ViewPager pager = null;
    /**
     * Holds the absolute item index of whichever page getItem created last, which with preloading
     * need not be the visible one.
     */
    private int iCurIndex = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
            // Top Level Layout
            setContentView(R.layout.view_with_mini_player);
            // Inserting at index 0 makes the blog content the sliding layout's first child, its
            // main content, ahead of the panel.
            SlidingUpPanelLayout parentLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
            LayoutInflater inflater = (LayoutInflater) getSystemService( Context.LAYOUT_INFLATER_SERVICE );
            View includeLayout = inflater.inflate(R.layout.blog_container, parentLayout, false);
            // fixed id for the included content layout
            includeLayout.setId(1996);
            parentLayout.addView(includeLayout, 0);
        } else {
            setContentView(R.layout.blog_container);
        }

        aTabs = new SparseArray<>();
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarCommon);
        this.setSupportActionBar(toolbar);

        ActionBar actionBar = this.getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle("Main");


        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        String sPrimaryColor = prefs.getString("OWNER_PRIMARYCOLOR", "");
        Log.i(this.getClass().getSimpleName(), "Primary Color: " + sPrimaryColor);
        // A missing stored color falls back to the color resource.
        if (sPrimaryColor == null || sPrimaryColor.equalsIgnoreCase("")) {
            sPrimaryColor = getResources().getString(R.color.action_bar_bg_color);
        }
        if (sPrimaryColor != null && !sPrimaryColor.equalsIgnoreCase("")) {
            try {
                // Stripping "#" lets both "ff5722" and "#ff5722" become "#ff5722"; an unparsable
                // value throws, is caught, and leaves the bars uncolored.
                sPrimaryColor = sPrimaryColor.replace("#", "");
                ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#" + sPrimaryColor));
                actionBar.setBackgroundDrawable(colorDrawable);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && this.getWindow() != null) {
                    this.getWindow().setStatusBarColor(Color.parseColor("#" + sPrimaryColor));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Tab Initialization
        tabTitles = new ArrayList<>();

        // FeedAccount's title array must be set before this activity starts, since its length is
        // read here.
        for (int index = 0; index < FeedAccount.getInstance().getTitleArray().length; index++) {
            String strTitle = FeedAccount.getInstance().getTitleArray()[index];
            tabTitles.add(strTitle);
        }

        // Initilization
        pager = (ViewPager)findViewById(R.id.pager);
        pager.setAdapter(new TabsPagerAdapter (getSupportFragmentManager()));

        // Keeps two pages on each side alive, so getItem also runs for pages next to the current
        // one.
        pager.setOffscreenPageLimit(2);
        mTabLayout = (TabLayout) findViewById(R.id.tabs);
        mTabLayout.setSelectedTabIndicatorHeight(0);
        mTabLayout.setupWithViewPager(pager);

        // Selecting a tab moves the pager, rebuilds the options menu and tells that page's
        // fragment, if one is recorded, that it is now shown.
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                int position = tab.getPosition();
                pager.setCurrentItem(position);
                supportInvalidateOptionsMenu();
                if (aTabs.get(position) != null)
                    aTabs.get(position).onPageSelected();
                // Inside the anonymous listener, getClass names the listener class, not the
                // activity.
                Log.i(this.getClass().getSimpleName(), "onTabSelected");
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });


        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor(getResources().getString(R.color.action_bar_tab_bg_color)));
        actionBar.setStackedBackgroundDrawable(colorDrawable);

        // if there is an active player, open the mini player
        if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
            initMiniPlayer();
            // Reopens the mini player only when the player service reports an open player.
            if (MediaPlayerService.getInstance().isPlayerOpen())
                loadMiniPlayer(false, true);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Home closes the activity; every other item is also reported as handled without calling
     * super.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId())
        {
            case android.R.id.home:
                finish();
                break;
            default:
                return true;
        }
        return true;
    }

    public class TabsPagerAdapter extends FragmentPagerAdapter {

        public TabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index) {

            // Tab positions are offsets from the selection: with selection index 3, tab 1 shows
            // item 4, and only tab 0 is created as the first page.
            iCurIndex = FeedAccount.getInstance().getSelectionIndex() + index;

            // getItem is called to instantiate the fragment for the given page.
            Fragment fragment;
            // An index past the item ids gets a plain Fragment, which is never recorded in aTabs.
            if (iCurIndex < FeedAccount.getInstance().getItemIDArray().length) {
                fragment = new BlogsFragment((index==0), iCurIndex);
                aTabs.put(index, (BlogsFragment)fragment);
            } else {
                fragment = new Fragment();
            }

            return fragment;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            Object item = super.instantiateItem(container, position);
            if (item instanceof BlogsFragment)
                aTabs.put(position, (BlogsFragment) item);
            return item;
        }

        @Override
        public int getCount() {
            // One tab for each item from the selection to the end: 10 items with selection 3 give
            // 7 tabs. The selection index starts at -1 in FeedAccount, so it must be set to a
            // valid item first.
            return (FeedAccount.getInstance().getItemIDArray().length - FeedAccount.getInstance().getSelectionIndex());
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Uses the same offset as getItem, so the title array must be at least as long as the
            // item id array.
            return tabTitles.get(FeedAccount.getInstance().getSelectionIndex() + position);
        }
    }
}
