/*
 * Hosts the video list screen: a toolbar colored from the owner preference, plus one
 * YoutubeListFragment in the main frame. onCreate reuses a fragment restored by the fragment
 * manager or adds a new one. onStart then notifies it that its page is selected, and the refresh
 * menu item is forwarded to it. When the activity is destroyed for good, the shared FeedAccount
 * channel state is reset.
 */
package com.lorrolor.video;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.lorrolor.BVActivity;
import com.lorrolor.R;

public class YoutubeListActivity extends BVActivity {

    /**
     * Set in onCreate, before onStart and menu handling use it.
     */
    private YoutubeListFragment youtubeListFragment;
    
    @SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
		setContentView(R.layout.activity_with_toolbar);
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarCommon);
		setSupportActionBar(toolbar);
		
		// Action Bar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getTitle());
		
		String sPrimaryColor = "";
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		sPrimaryColor = preferences.getString("OWNER_PRIMARYCOLOR", "");
		if(sPrimaryColor == null || sPrimaryColor.equalsIgnoreCase(""))
			sPrimaryColor = getResources().getString(R.color.action_bar_bg_color);
		
		 // Setup action bar and status bar colors...
	    if(sPrimaryColor != null && !sPrimaryColor.equalsIgnoreCase(""))
	    {
	    	try
		    {
	    		// A color with or without a leading '#' is normalized to "#RRGGBB" form. An
	    		// unparseable value is caught and leaves the default colors.
	    		sPrimaryColor = sPrimaryColor.replace("#", "");
		    	ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#" + sPrimaryColor));
			    actionBar.setBackgroundDrawable(colorDrawable);
			    
			    if (Build.VERSION.SDK_INT >= 21)
				{
					getWindow().setStatusBarColor(Color.parseColor("#" + sPrimaryColor));
				}
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
	    }
 
        
	    FragmentManager fm = getSupportFragmentManager();
	    FragmentTransaction ft = fm.beginTransaction();
			
		// Main Menu, or the one restored with the screen
	    youtubeListFragment = (YoutubeListFragment) fm.findFragmentById(R.id.mainFrame);
	    // After a configuration change the fragment manager restores the existing fragment, so
	    // adding another would stack a duplicate list in the frame.
	    if (youtubeListFragment == null) {
	        youtubeListFragment = new YoutubeListFragment();
	        ft.add(R.id.mainFrame, youtubeListFragment).commit();
	    }
    }
    
    @Override
    public void onStart() {
        super.onStart();
        
        // Runs each time the activity becomes visible, including returns from a video screen, not
        // only on first creation.
        youtubeListFragment.onPageSelected();
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Leaving a channel: the videos tabs and rows show the owner's videos again
        if (!isChangingConfigurations()) {
            FeedAccount.getInstance().setChannelID("");
            FeedAccount.getInstance().setChannelName("");
            FeedAccount.getInstance().setShowHeader(true);
            FeedAccount.getInstance().setFirstLoad(true);
        }
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.refresh_menu, menu);
        
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (item.getItemId() == R.id.action_refresh) 
	    {
			youtubeListFragment.refresh();
	    }
		else if (item.getItemId() == android.R.id.home) 
		{
			finish();
		}

		// Every item is reported as handled, including ones this menu does not define.
		return true;
	}
	
}
