/*
 * Shows a MusicListingFragment under a toolbar, optionally inside a sliding mini-player layout,
 * and configures it from intent extras. onCreate picks the layout from the bMiniPlayer string
 * resource, adds the fragment to the matching container, passes extras such as title, dictKey,
 * dictSource and row layout to it, and tints the toolbar and status bar with the owner's stored
 * primary color. onStart notifies the fragment that its page is selected, and the menu offers
 * refresh and up navigation.
 */
package com.lorrolor.music;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.lorrolor.BVActivity;
import com.lorrolor.R;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class MusicListingActivity extends BVActivity {

    private MusicListingFragment musicListingFragment;

    @SuppressLint("NewApi")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Mini-player mode inflates the toolbar layout without attaching it so its id can be set
        // to 1996 before it is added as the sliding layout's first child.
        if ( getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") )
        {
            setContentView(R.layout.view_with_mini_player);
            SlidingUpPanelLayout parentLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
            LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View includeLayout = inflater.inflate(R.layout.activity_with_toolbar, parentLayout, false);
            includeLayout.setId(1996);
            parentLayout.addView(includeLayout, 0);
        }
        else
        {
            setContentView(R.layout.activity_with_toolbar);
        }

        // Set Title
        String strTitle = this.getResources().getString(R.string.tabMusic);
        // A title extra overrides the tabMusic resource title.
        if ( getIntent().getExtras() != null ) {
            if ( getIntent().getExtras().getString("title") != null ) {
                strTitle = getIntent().getExtras().getString("title");
            }
        }

        // Read owner primary color from Preferences.
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
        // An empty default lets a missing preference fall through to the resource color below.
        String sPrimaryColor = preferences.getString("OWNER_PRIMARYCOLOR", "");

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarCommon);

        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeButtonEnabled(true);
        // With home enabled, the up arrow arrives as android.R.id.home in onOptionsItemSelected,
        // which finishes the activity.
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(strTitle);


        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        musicListingFragment = new MusicListingFragment();

        if ( this.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") )

        {
            // 1996 must match the id given to the inflated toolbar layout above, otherwise the
            // fragment has no container.
            ft.replace(1996, musicListingFragment ).commit();
        }
        else
        {
            ft.replace( R.id.mainFrame, musicListingFragment ).commit();

        }

        if ( this.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") ) {
            initMiniPlayer();

            // Restores the mini player only when the shared MediaPlayerService instance has had a
            // track loaded.
            if (MediaPlayerService.getInstance().isPlayerOpen())
                loadMiniPlayer(false, true);
        }

        // Set before the second-tab check so that the SecondMusicTabName title can replace it.
        musicListingFragment.setActionBarTitle(strTitle);
        if ( getIntent().getExtras() != null ) {
            String strValue = getIntent().getExtras().getString("bSecondMusicTab");
            if ( strValue != null ) {
                Log.i(this.getClass().getSimpleName(), "bSecondMusicTab: " + strValue);
                // Compared case-sensitively, so only "Y" enables the second tab, while
                // bRemoveRegHeader below also accepts "y".
                if ( strValue.equals("Y") ) {
                    musicListingFragment.setSecondMusicTab(true);
                    strTitle = this.getResources().getString(R.string.SecondMusicTabName);
                    musicListingFragment.setActionBarTitle(strTitle);
                }
            }

            strValue = getIntent().getExtras().getString("bRemoveRegHeader");
            if ( strValue != null ) {
                Log.i(this.getClass().getSimpleName(), "bRemoveRegHeader: " + strValue);
                if ( strValue.equalsIgnoreCase("Y")) {
                    musicListingFragment.setRemoveRegHeader(true);
                }
            }

            strValue = getIntent().getExtras().getString("dictKey");
            if ( strValue != null ) {
                Log.i(this.getClass().getSimpleName(), "dictKey: " + strValue);
                musicListingFragment.setDictKey(strValue);
            }

            strValue = getIntent().getExtras().getString("dictSource");
            if ( strValue != null ) {
                Log.i(this.getClass().getSimpleName(), "dictSource: " + strValue);
                musicListingFragment.setDictSource(strValue);
            }

            // Falls back to music_listing_row when the extra is absent; nothing from this block
            // runs if the intent has no extras.
            int rowLayoutResourceID = getIntent().getExtras().getInt("rowAdapter", R.layout.music_listing_row);
            musicListingFragment.setRowAdapter(rowLayoutResourceID);
        }

        // Set default primary color if no color was specified.
        if ( sPrimaryColor == null || sPrimaryColor.equalsIgnoreCase("")) {
            // Falls back to the action bar color resource when the owner has no stored color.
            sPrimaryColor = getResources().getString(R.color.action_bar_bg_color);
        }

        // Set background for toolbar
        if ( sPrimaryColor != null && !sPrimaryColor.equalsIgnoreCase("")) {
            try {
                String ownerPrimaryColor = sPrimaryColor;
                // Stripping and re-adding '#' lets both "336699" and "#336699" parse to the same
                // color; a value parseColor rejects is caught below and leaves the default
                // toolbar.
                ownerPrimaryColor = ownerPrimaryColor.replace("#", "");
                ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#" + ownerPrimaryColor));
                actionBar.setBackgroundDrawable(colorDrawable);

                // setStatusBarColor needs Lollipop or later, so older devices keep the default
                // status bar.
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    getWindow().setStatusBarColor(Color.parseColor("#" + ownerPrimaryColor));
                }

            } catch ( Exception e ) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // Runs each time the activity becomes visible, not only after creation, so the fragment is
        // told its page is selected on every return.
        musicListingFragment.onPageSelected();

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.refresh_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Returns true for every item, including ones neither branch handles.
     */
    public boolean onOptionsItemSelected(MenuItem item) {

        // action with ID action_refresh was selected

        if (item.getItemId() == R.id.action_refresh ) {
            musicListingFragment.refresh();

        } else if ( item.getItemId() == android.R.id.home )
        {
            finish();

        }

        return true;
    }

}
