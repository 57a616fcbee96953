/*
 * Hosts PhotoGalleryFragment under a themed toolbar, optionally inside the mini-player sliding
 * panel, and passes the toolbar refresh action to it. onCreate creates and adds the fragment, and
 * onStart tells it its page is selected, so onCreate must run first for photoGalleryFragment to be
 * non-null.
 */
package com.lorrolor.photo;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.lorrolor.BVActivity;
import com.lorrolor.R;
import com.lorrolor.music.MediaPlayerService;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

public class PhotoGalleryActivity extends BVActivity
{
	private PhotoGalleryFragment photoGalleryFragment;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	
    	// In mini-player mode, the toolbar layout goes into the sliding panel with id 1996, the
    	// same id the fragment is added to below. Otherwise the fragment goes into R.id.mainFrame
    	// of the plain layout.
    	if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y"))
		{
    		setContentView(R.layout.view_with_mini_player);
    		SlidingUpPanelLayout parentLayout = (SlidingUpPanelLayout)findViewById(R.id.sliding_layout);
    		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	View includeLayout = inflater.inflate(R.layout.activity_with_toolbar, parentLayout, false);
	    	includeLayout.setId(1996);
	    	parentLayout.addView(includeLayout, 0);			
		}
    	else
    	{
    		setContentView(R.layout.activity_with_toolbar);
    	}
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarCommon);        
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getResources().getString(R.string.tabPhotos));
		
		// Set primary color
		String sPrimaryColor = PreferenceManager.getDefaultSharedPreferences(this).getString("OWNER_PRIMARYCOLOR", "");
		// An empty preference falls back to the action_bar_bg_color resource. A "#" is stripped
		// and re-added before parsing, and a bad colour is only logged.
		if (sPrimaryColor == null || sPrimaryColor.equalsIgnoreCase(""))
		{
			sPrimaryColor = getResources().getString(R.color.action_bar_bg_color);
		}
		
		if (sPrimaryColor != null && !sPrimaryColor.equalsIgnoreCase(""))
		{
			try
			{
				sPrimaryColor = sPrimaryColor.replace("#", "");
				ColorDrawable cd = new ColorDrawable(Color.parseColor("#" + sPrimaryColor));
				actionBar.setBackgroundDrawable(cd);
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				{
					getWindow().setStatusBarColor(Color.parseColor("#" + sPrimaryColor));
				}
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
		}
		
		// A fragment restored by the fragment manager is reused; otherwise a new one is created and added.
		int containerId = getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") ? 1996 : R.id.mainFrame;
		photoGalleryFragment = (PhotoGalleryFragment) getSupportFragmentManager().findFragmentById(containerId);
		if (photoGalleryFragment == null)
		{
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			photoGalleryFragment = new PhotoGalleryFragment();
			if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y"))
			{
				ft.add(1996, photoGalleryFragment).commit();
			}
			else
			{
				ft.add(R.id.mainFrame, photoGalleryFragment).commit();
			}
		}
    	
    	if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y"))
		{
			initMiniPlayer();
			if (MediaPlayerService.getInstance().isPlayerOpen())
			{
				loadMiniPlayer(false, true);
			}
		}
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
		// Called on every start, including a return from another activity, not only the first.
		photoGalleryFragment.onPageSelected();		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
		MenuInflater inflater = getMenuInflater();
		// Adds the action_refresh item that onOptionsItemSelected sends to the fragment.
		inflater.inflate(R.menu.refresh_menu, menu);
	    return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    if (item.getItemId() == R.id.action_refresh)
	    {
	    	photoGalleryFragment.refresh();
	    }
	    else if (item.getItemId() == android.R.id.home)
		{
			finish();
		}
	    // Returns true for any item, so unhandled items never reach the superclass.
	    return true;
	}
}
