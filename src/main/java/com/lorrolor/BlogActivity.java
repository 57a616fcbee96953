/*
 * Shows a swipeable run of blog articles taken from the FeedAccount singleton, one page per item
 * from its selection index to the end of its item list, with tabs titled from the feed's title
 * array. onCreate picks the layout, colours the action bar, fills tabTitles, then attaches
 * TabsPagerAdapter and the TabLayout in that order. The adapter records each BlogFragment it
 * creates in aTabs by page position. The tab listener uses aTabs to call the page's
 * onPageSelected, which sets FeedAccount's current index. The share menu item reads that index.
 */
package com.lorrolor;

import android.content.Context;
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
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.lorrolor.music.MediaPlayerService;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.List;

public class BlogActivity extends BVActivity
{
    private ViewPager pager = null;
    private TabLayout mTabLayout;
    /**
     * Keyed by pager position, not feed index; filled lazily by getItem, so a position has no
     * entry until its fragment is created or when it maps past the end of the items.
     */
    private SparseArray<BlogFragment> aTabs = null;
    /**
     * Holds titles in feed order, so getPageTitle adds the selection index to the page position;
     * rebuilt on every onCreate.
     */
    private static List<String> tabTitles = null;

    /**
     * Last feed index computed by getItem; nothing outside getItem reads it.
     */
    private int iCurIndex =0;


    @SuppressWarnings("deprecation")
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The bMiniPlayer resource equal to "Y" (any case) puts the blog container inside a
        // sliding panel as its first child, so the mini player can be shown over it; otherwise the
        // container is the whole content view.
        if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
            setContentView(R.layout.view_with_mini_player);

            SlidingUpPanelLayout parentLayout =
                    (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);

            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View includeLayout = null;
            // Inflated without attaching so it can be inserted at child index 0 rather than
            // appended.
            includeLayout = inflater.inflate(R.layout.blog_container, parentLayout, false);
            includeLayout.setId(1996);
            parentLayout.addView(includeLayout, 0);
        }else{
            setContentView(R.layout.blog_container);
        }

        aTabs = new SparseArray<BlogFragment>();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarCommon);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();

        actionBar.setHomeButtonEnabled(true);
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(FeedAccount.getInstance().getBlogTitle());


        // An empty owner colour falls back to the action bar colour resource read as a string;
        // stripping '#' and adding it back lets both "FF0000" and "#FF0000" parse, and a bad value
        // is caught, leaving the default bar colour.
        String sPrimaryColor = PreferenceManager.getDefaultSharedPreferences(this).getString("OWNER_PRIMARYCOLOR", "");
        if(sPrimaryColor==null || sPrimaryColor.equalsIgnoreCase(""))
            sPrimaryColor = getResources().getString(R.color.action_bar_bg_color);
        if(sPrimaryColor !=null && !sPrimaryColor.equalsIgnoreCase("")) {
            try {
                sPrimaryColor = sPrimaryColor.replace("#", "");
                ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#" + sPrimaryColor));
                actionBar.setBackgroundDrawable(colorDrawable);
                // Window.setStatusBarColor exists only from API 21, so older devices keep their
                // status bar.
                if (Build.VERSION.SDK_INT >= 21) {
                    getWindow().setStatusBarColor(Color.parseColor("#" + sPrimaryColor));
                }
            }catch (Exception e) {
                e.printStackTrace();
            }
        }

        //Set Tab Title List:
        tabTitles = new ArrayList<String>();
        // With no title array, tabTitles stays empty.
        if(FeedAccount.getInstance().getTitleArray()!=null){
            for(int i=0; i<FeedAccount.getInstance().getTitleArray().length;i++) {
                tabTitles.add(FeedAccount.getInstance().getTitleArray()[i]);
            }
        }

        // Get the ViewPager and set it's PagerAdapter so that it can display items
        pager = (ViewPager) findViewById(R.id.pager);
        // Titles must be in place before this, because setupWithViewPager below builds tabs from
        // the adapter's page titles.
        pager.setAdapter(new TabsPagerAdapter(getSupportFragmentManager()));

        // Give the TabLayout the ViewPager
        mTabLayout = (TabLayout) findViewById(R.id.tabs);
        mTabLayout.setupWithViewPager(pager);
        mTabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener()
        {
            @Override
            public void onTabUnselected(TabLayout.Tab tab){}

            @Override
            public void onTabSelected(TabLayout.Tab tab)
            {
                int position = tab.getPosition();
                pager.setCurrentItem(position);
                BlogActivity.this.supportInvalidateOptionsMenu();
                // No entry exists if the fragment for this position has not been created yet or
                // the position mapped to a blank page, so no notification is sent then.
                if(aTabs.get(position)!=null)
                    aTabs.get(position).onPageSelected();
                Log.i(getClass().getSimpleName(), "onTabSelected");
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab)
            {
            }
        });

        // Unlike the primary colour, this resource colour is parsed with no try, so a bad value
        // would throw here.
        ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor(getResources().getString(R.color.action_bar_tab_bg_color)));
        actionBar.setStackedBackgroundDrawable(colorDrawable);

        if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
            initMiniPlayer();
            // The mini player is loaded only when the media service reports its player open.
            if(MediaPlayerService.getInstance().isPlayerOpen())
                loadMiniPlayer(false, true);
        }
    }


    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.blog_menu, menu);
        return super.onCreateOptionsMenu(menu);

    }

    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId()==R.id.shareButtonMenu)
        {
            // Uses the current index set by BlogFragment.onPageSelected, and swaps the "-s.jpg"
            // suffix for ".jpg" as the fragment does for its header image, e.g. "a-s.jpg" becomes
            // "a.jpg".
            String sImage = FeedAccount.getInstance().getPicArray()[FeedAccount.getInstance().getCurrentIndex()].replace("-s.jpg", ".jpg");
            ShareItem shareitem = new ShareItem(this);
            shareitem.ShareDownloadImage(FeedAccount.getInstance().getTitleArray()[FeedAccount.getInstance().getCurrentIndex()],FeedAccount.getInstance().getLinkArray()[FeedAccount.getInstance().getCurrentIndex()],sImage);
        }else if(item.getItemId()== android.R.id.home){
            finish();
        }
        // Every item is reported handled, including ones matched by neither branch.
        return true;
    }



    public class TabsPagerAdapter extends FragmentPagerAdapter
    {
        public TabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int index)
        {
            Fragment fragment = null;

            // Page position plus selection index gives the feed index, e.g. selection 3 and
            // position 2 open item 5; an index at or past the item count yields an empty Fragment
            // that is not recorded in aTabs.
            iCurIndex = FeedAccount.getInstance().getSelectionIndex() + index;

            if(iCurIndex<FeedAccount.getInstance().getItemIDArray().length) {

                fragment = new BlogFragment(iCurIndex);
                aTabs.put(index, (BlogFragment)fragment);
            }else{
                fragment = new Fragment();
            }
            return fragment;
        }

        @Override
        public int getCount()
        {
            // Pages run from the selection index to the last item, e.g. 10 items with selection 3
            // give 7 pages covering items 3 to 9.
            if(FeedAccount.getInstance().getItemIDArray() ==null)
                return 0;
            else
                return (FeedAccount.getInstance().getItemIDArray().length - FeedAccount.getInstance().getSelectionIndex());
        }

        @Override
        public CharSequence getPageTitle(int position)
        {
            return tabTitles.get(FeedAccount.getInstance().getSelectionIndex() + position);
        }

    }



}
