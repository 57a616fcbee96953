/*
 * Shows the details of one selected video and lets the user play or share it. In onCreate the
 * entry is read from FeedAccount at its selection index, either from parallel arrays when no JSON
 * key is set or from the JSON item array stored under that key. The title and description are
 * rendered as white-on-black HTML in a WebView, and the thumbnail is fetched in the background.
 * The play button hands the video id to either a browser intent or YouTubePlayerActivity. The
 * share menu reuses the loaded thumbnail bitmap and the permalink built in onCreate. The banner
 * ad's pause, resume and destroy are forwarded from the activity lifecycle.
 */
package com.lorrolor.video;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageView;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.BVActivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.LoadBannerTask;
import com.lorrolor.R;
import com.lorrolor.ShareItem;
import com.lorrolor.music.MediaPlayerService;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.json.JSONArray;
import org.json.JSONObject;

public class YoutubeActivity extends BVActivity {

	/**
	 * Watch URL built from videoId in onCreate and passed to ShareItem when sharing.
	 */
	private String sPermalink;
	private String sVideoDesc;
	private String sVideoTitle;
	private String videoId;
	private String imageURL;
	/**
	 * An empty or null key selects the parallel-array source in onCreate; any other value is used
	 * to look up a JSON item array.
	 */
	private String strKey;
	private int selectionIndex = 0;
	
	/**
	 * Created only at the end of onCreate, so the lifecycle methods null-check it in case onCreate
	 * returned early after a load error.
	 */
	private LoadBannerTask bannerAd;
	private Tracker myTracker;
	
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
		// Set the main content.
		if(getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y"))
		{
			setContentView(R.layout.view_with_mini_player);
			
			SlidingUpPanelLayout parentLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
			
			// Setup the main Feed UI    	
	    	LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);  
	    	View includeLayout = inflater.inflate(R.layout.youtube, parentLayout, false);
			includeLayout.setId(1996);
	    	parentLayout.addView(includeLayout, 0);
		}
		else
		{
			setContentView(R.layout.youtube);
		}
		
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarCommon);
		setSupportActionBar(toolbar);
		
		// Action Bar
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);
		
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		// A saved owner color takes priority; an empty or missing value falls back to the color
		// resource.
		String sPrimaryColor = preferences.getString("OWNER_PRIMARYCOLOR", "");
		if(sPrimaryColor == null || sPrimaryColor.equalsIgnoreCase(""))
			sPrimaryColor = getResources().getString(R.color.action_bar_bg_color);
		
		 // Setup action bar and status bar colors...
	    if(sPrimaryColor != null && !sPrimaryColor.equalsIgnoreCase(""))
	    {
	    	try
		    {
	    		// The '#' is stripped and added back so both "1A2B3C" and "#1A2B3C" become
	    		// "#1A2B3C" for parseColor. A malformed value throws and is caught, leaving the
	    		// default bar colors.
	    		sPrimaryColor = sPrimaryColor.replace("#", "");
		    	ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#" + sPrimaryColor));
			    actionBar.setBackgroundDrawable(colorDrawable);
			    
			    // setStatusBarColor needs API 21 or later.
			    if (Build.VERSION.SDK_INT >= 21)
				{
					getWindow().setStatusBarColor(Color.parseColor("#" + sPrimaryColor));
				}
		    } catch (Exception e) {
		    	e.printStackTrace();
		    }
	    }
		
		setTitle("Videos");
		
		// Get the video resource
		strKey = FeedAccount.getInstance().getJsonKey();
		selectionIndex = FeedAccount.getInstance().getSelectionIndex();
		
		if(strKey == null || strKey.equalsIgnoreCase(""))
		{
			// The video id, title and description arrays are read at the same selection index, so
			// they must stay aligned and hold that index.
			videoId = FeedAccount.getInstance().getVideoIDArray()[selectionIndex];
			imageURL = FeedAccount.getInstance().youtubeLargeThumbnailURL(videoId);
			sVideoTitle = FeedAccount.getInstance().getTitleArray()[selectionIndex];		
			sVideoDesc = parseDescription(FeedAccount.getInstance().getDescriptionArray()[selectionIndex]);
			sPermalink = "https://www.youtube.com/watch?v=" + videoId;
		}
		else
		{
			try
			{
				// If the key has no array or the item is null, the video fields stay null and the
				// screen is still built.
				JSONArray itemArray = FeedAccount.getInstance().getItemArrayDict(strKey);
				if(itemArray != null)
				{
					JSONObject item = itemArray.getJSONObject(selectionIndex);
					if(item != null)
					{
						videoId = item.getString("videoid");
						imageURL = FeedAccount.getInstance().youtubeLargeThumbnailURL(videoId);
						sVideoTitle = item.getString("title");		
						sVideoDesc = item.getString("description");
						sPermalink = "https://www.youtube.com/watch?v=" + videoId;
					}
				}
			} catch (Exception e) {
				
				e.printStackTrace();
				// On any JSON or index failure an error dialog is shown and onCreate stops here,
				// so no WebView content, ad or analytics event is set up.
				final String error = "Error";
				final String message = "Unable to load this content. Please try again later.";
				
				new AlertDialog.Builder(this).setTitle(error).setMessage(message).setPositiveButton("OK", null).show();
				return;
			}
		}

		// Check to see if we need to hide the description.
		if(getResources().getString(R.string.bHideVideoDesc).equalsIgnoreCase("Y"))
		{
			// The description is blanked after loading, so the hide option applies to both data
			// sources.
			sVideoDesc = "";
		}
		
		// Load up the html for the title and desc
		WebView wv = (WebView)findViewById(R.id.titleDescWebView);
		wv.setBackgroundColor(0xFF000000); // Black
		WebSettings settings = wv.getSettings();
		settings.setDefaultTextEncodingName("utf-8");
		
		Button playButton = (Button) findViewById(R.id.playButton);
		playButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{
				// When the os.name property is "qnx" or the manufacturer is Amazon, the video
				// opens through a generic VIEW intent instead of the in-app player.
				if(System.getProperty("os.name").equalsIgnoreCase("qnx") || 
						android.os.Build.MANUFACTURER.equalsIgnoreCase("amazon"))
				{
					// Use the browser intent for BB or Amazon devices...
					try
					{
						Intent browserIntentBB = new Intent("android.intent.action.VIEW", Uri.parse("http://www.youtube.com/watch?v=" + videoId));
						
						startActivity(browserIntentBB);
					} catch (Exception e) {
						e.printStackTrace();
					}
					
				}
				else
				{
					// Stop the current playing item
					if(MediaPlayerService.getInstance().isCurrentSelectionPlaying())
						MediaPlayerService.getInstance().stop();
					
					// Open the YouTube player activity
					Intent intent = new Intent(YoutubeActivity.this, YouTubePlayerActivity.class);
					intent.putExtra("video_id", videoId);
					// NO_HISTORY keeps the player activity off the back stack once the user leaves
					// it.
					intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
					startActivity(intent);
				}
			}
		});
		
		// Load up the youtube image
		ImageView youtubeImageView = (ImageView) findViewById(R.id.youtubeView);
		// The download runs in the background, so the image may still be empty when the user
		// shares.
		new DownloadImageTask(youtubeImageView).execute(imageURL);
		
		String htmlData = "<html><head><meta charset=\"UTF-8\"></head><body><h2 style=\"color:#ffffff;\">" + sVideoTitle + "</h2><p style=\"color:#ffffff;\">" + sVideoDesc + "</p></body></html>";
		wv.loadDataWithBaseURL(null, htmlData, "text/html", "utf-8", null);

		// Setup the mini player
		if(getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y"))
		{
			initMiniPlayer();
			
			// A player that is already open is shown again in the mini player when this screen
			// opens.
			if(MediaPlayerService.getInstance().isPlayerOpen())
				loadMiniPlayer(false, true);
		}
		
		// Setup the banner ad
		this.bannerAd = new LoadBannerTask(this);
		this.bannerAd.execute();
	
		myTracker = ((AnalyticsApplication)getApplication()).getDefaultTracker();
		// One event per opened video, labelled with its title.
		myTracker.send(new HitBuilders.EventBuilder()
        .setCategory(getResources().getString(R.string.app_name))
        .setAction("Videos")
        .setLabel(sVideoTitle)
        .build());
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    
		if(this.bannerAd != null)
			this.bannerAd.onPause();
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    
	    if(this.bannerAd != null)
	    	this.bannerAd.onResume();
	    
	    // This stays null if onCreate returned early after a load error.
	    if(myTracker != null)
	    {
	    	myTracker.setScreenName(getResources().getString(R.string.app_name));
		    myTracker.send(new HitBuilders.ScreenViewBuilder().build());
	    }
	}
	
	@Override
	public void onDestroy() 
	{
		super.onDestroy();

		if(this.bannerAd != null)
			this.bannerAd.onDestroy();
	}
	
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) 
	{
	    super.onConfigurationChanged(newConfig);
	}
	
	@Override
	 public boolean onCreateOptionsMenu(Menu menu) {
        
        
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.youtube_menu, menu);
        
        return super.onCreateOptionsMenu(menu);
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		if (item.getItemId() == android.R.id.home) 
		{
			// After finishing, the method still checks the share id, which cannot match here, and
			// then returns true.
			finish();
		}
		
	    if (item.getItemId() == R.id.shareButtonMenu) 
	    {	
	    	// Get current album art image				
			Bitmap img = null;
			
			try
			{
				ImageView albumImage = (ImageView) findViewById(R.id.youtubeView);
				// If no image has loaded yet, the drawable is null and the share goes out without
				// an image. A drawable that is not a BitmapDrawable throws and is caught, with the
				// same result.
				BitmapDrawable bitDraw = (BitmapDrawable)albumImage.getDrawable();
				if(bitDraw != null)
					img = bitDraw.getBitmap();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
    	   	ShareItem shareItem = new ShareItem(this);
    	   	shareItem.setCustomCaption(getResources().getString(R.string.shareVideoCaption), 
					getResources().getString(R.string.shareVideoCaptionMaxLength));
    	   	shareItem.Share(sVideoTitle, sPermalink, img);
	    	
	    	return true;
	    }
	    
	    // Every item is reported as handled and none are passed to the superclass.
	    return true;
	}
	
	/**
	 * Takes the text between the first "span>" and the next "<span". For "a</span>Body<span>b",
	 * spanIndex is 3, pastSpanIndex 8 and endSpanIndex 12, giving "Body". If either marker is
	 * missing, the whole string is converted from HTML to plain text instead.
	 */
	private String parseDescription(String htmlDesc)
	{
		int spanIndex = htmlDesc.indexOf("span>");
		int pastSpanIndex = spanIndex + "span>".length();
		int endSpanIndex = htmlDesc.indexOf("<span", pastSpanIndex);
		String strPlainText = "";
		
		if(spanIndex < 0 || endSpanIndex < 0)
		{
			strPlainText = Html.fromHtml(htmlDesc).toString();
		}
		else
		{
			 strPlainText = htmlDesc.substring(pastSpanIndex, endSpanIndex);
		}

		return strPlainText;
		
	}
}
