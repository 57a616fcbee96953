/*
 * Shows the currently selected album as a grid of thumbnails, reading the album list and index
 * from the FeedAccount singleton. On a tap, it stores the position as the current photo index and
 * then starts PhotoPageActivity, which reads the index from the same singleton. Thumbnails come
 * from FeedAccount's image cache when present; otherwise a DownloadImageTask loads them into the
 * cell. The activity themes its toolbar, can host a mini player, and forwards pause, resume and
 * destroy to the banner ad task.
 */
package com.lorrolor.photo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.BVActivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.LoadBannerTask;
import com.lorrolor.R;
import com.lorrolor.music.MediaPlayerService;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.google.android.gms.analytics.HitBuilders;

import java.util.List;

public class PhotoAlbumActivity extends BVActivity implements AdapterView.OnItemClickListener
{
	/**
	 * Static, so it is shared by all adapters; it is set again whenever an adapter is built for
	 * a different activity, and cleared when its activity is destroyed.
	 */
	private static LayoutInflater inflater=null;
	private LoadBannerTask bannerAd;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
    	super.onCreate(savedInstanceState);
    	
    	// When the mini-player flag is "Y", the album layout is inflated into the sliding panel at
    	// index 0 instead of being the content view. Either way, the later findViewById calls find
    	// gridView and the toolbar.
    	if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y"))
		{
    		setContentView(R.layout.view_with_mini_player);
    		SlidingUpPanelLayout parentLayout = (SlidingUpPanelLayout)findViewById(R.id.sliding_layout);
    		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	    	View includeLayout = inflater.inflate(R.layout.photo_album, parentLayout, false);
	    	includeLayout.setId(1996);
	    	parentLayout.addView(includeLayout, 0);			
		}
    	else
    	{
    		setContentView(R.layout.photo_album);
    	}
    	
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarCommon);        
		setSupportActionBar(toolbar);
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setTitle(getTitle());
		
		// Set primary color
		String sPrimaryColor = PreferenceManager.getDefaultSharedPreferences(this).getString("OWNER_PRIMARYCOLOR", "");
		// An empty preference falls back to the action_bar_bg_color resource. A leading "#" is
		// stripped and re-added so values with or without it parse alike; an unparseable colour is
		// only logged and default styling stays.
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
				// setStatusBarColor is available only from API 21.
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
		
    	// Requires albums to be loaded and the current album index to be valid; otherwise this
    	// line throws before the grid is built.
    	Album curAlbum = FeedAccount.getInstance().getAlbums().get(FeedAccount.getInstance().getCurrentAlbumIndex());
    	setTitle(curAlbum.albumName);
    	
    	GridView gridView = (GridView) findViewById(R.id.gridView); 
        gridView.setAdapter(new PhotoAlbumRowAdapter(this));
        gridView.setOnItemClickListener(this);
    	
    	// initMiniPlayer runs first, and the player is loaded only if the service reports it open.
    	if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y"))
		{
			initMiniPlayer();
			if (MediaPlayerService.getInstance().isPlayerOpen())
			{
				loadMiniPlayer(false, true);
			}
		}
    	
    	bannerAd = new LoadBannerTask(this);
		bannerAd.execute();
		
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
	    myTracker = application.getDefaultTracker();
	    myTracker.send(new HitBuilders.EventBuilder()
    	.setCategory(getResources().getString(R.string.app_name))
    	.setAction("Photos")
    	.setLabel(curAlbum.albumName)
    	.build()); 
	}
	
	@Override
	protected void onPause() 
	{
		super.onPause();
		if (bannerAd != null)
		{
			bannerAd.onPause();
		}
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		if (bannerAd != null)
		{
			bannerAd.onResume();
		}
		if (myTracker != null)
		{
			myTracker.setScreenName(getResources().getString(R.string.app_name));
		    myTracker.send(new HitBuilders.ScreenViewBuilder().build());
		}
	}
	
	@Override
    public void onDestroy()
    {
    	super.onDestroy();
    	if (inflater != null && inflater.getContext() == this)
    	{
    		inflater = null;
    	}
    	if (bannerAd != null)
    	{
    		bannerAd.onDestroy();
    	}
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
		// Returns true for every item, so no item reaches the superclass handler.
		if (item.getItemId() == android.R.id.home)
		{
			finish();
		}
	    return true;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,	long id) 
	{
		// A grid position equals the index in the album's photoList because the adapter shows that
		// list in order.
		FeedAccount.getInstance().setCurrentPhotoIndex(position);
    	Intent intent = new Intent(this,PhotoPageActivity.class);
    	startActivity(intent);		
	}
	
	public class PhotoAlbumRowAdapter extends BaseAdapter 
    {
    	private Activity activity;
    	private List<Album.Photo> photos;
    	
    	public PhotoAlbumRowAdapter(Activity a) 
    	{
    		activity = a;
    		// The current album's list is fetched once here; changing currentAlbumIndex later does
    		// not switch this adapter to another album.
    		photos = FeedAccount.getInstance().getCurrentAlbumPhotos();
    		if (inflater == null || inflater.getContext() != activity)
    			inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	}

    	@Override
    	public int getCount() 
    	{
    		return (photos == null ? 0 : photos.size());
    	}

    	@Override
    	public Object getItem(int position) 
    	{
    		// Returns the position itself, not the Photo at that position.
    		return position;
    	}

    	@Override
    	public long getItemId(int position) 
    	{
    		return position;
    	}

    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) 
    	{
    		// A new cell is inflated on every call; convertView is not reused.
    		View v = inflater.inflate(R.layout.photo_album_item, null);
    		if (photos != null && photos.size() != 0)
    		{
    			Album.Photo photo = photos.get(position);
    			ImageView thumbImageView = (ImageView)v.findViewById(R.id.imageView);
    			
    			// On a cache hit the progress bar is hidden and the thumbnail shown at once. On a
    			// miss the cell keeps its progress bar while DownloadImageTask fetches the same
    			// thumbnail URL.
    			Bitmap b = FeedAccount.getInstance().getImage(photo.getThumbURL());
				if (b != null)
				{					
					ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
					progressBar.setVisibility(View.INVISIBLE);
					thumbImageView.setImageBitmap(b);
				}
				else
				{
					new DownloadImageTask(thumbImageView).execute(photo.getThumbURL());
				}					
    		}
    		return v;
    	}
    }


}
