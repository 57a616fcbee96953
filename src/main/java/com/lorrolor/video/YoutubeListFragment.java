/*
 * Shows a scrollable list of videos for one account, playlist or channel, with the FeedAccount
 * singleton holding the identifiers, the parsed feed and the selected index. On view creation the
 * fragment fills in the account identifiers from preferences or string resources, shows a cached
 * header image and starts LoadCachedFilesTask, which parses the last saved feed and posts it to
 * setFeedItems. The first onPageSelected, refresh and onRefresh each start DownloadRSSTask, which
 * fetches the JSON feed, rewrites the same cache file and passes the parsed items, or null on
 * failure, to setFeedItems. RefreshHeaderTask decides whether a newer header image exists, then
 * downloads and caches it. Tapping a row stores its index in FeedAccount and opens
 * YoutubeActivity.
 */
package com.lorrolor.video;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.BVActivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.soundcloud.api.Http;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

@SuppressLint("TrulyRandom") 
public class YoutubeListFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener {
	
	  /**
	   * List that displays the rows; setFeedItems also looks up R.id.listView again, and both
	   * references receive the same adapter.
	   */
	  private ListView itemsListView;
	  /**
	   * Shared by every row adapter; the adapter constructor replaces it whenever its context is
	   * not the adapter's activity, so rows are never inflated with another Activity's inflater.
	   */
	  private static LayoutInflater inflater = null;
	  private ProgressBar loadingBar;
	  private Tracker myTracker;
	  private ImageView logoImageView;
	  /**
	   * Base name of the feed cache; with a channel ID "abc" it becomes "listingabc.xml".
	   * DownloadRSSTask writes the raw downloaded feed text here and LoadCachedFilesTask parses it
	   * as JSON.
	   */
	  private String cacheFilename = "listing.xml";
	  
	  /**
	   * Used as both connect and read timeout by the two download tasks, converted with TimeUnit:
	   * 20 s becomes 20000 ms.
	   */
	  private static final int timeoutSeconds = 20;
	  /**
	   * Set from the bDarkTheme string resource and read by the row adapter to colour each row.
	   */
	  private boolean bDarkTheme = false;
	 
	@Override
	 public View onCreateView(LayoutInflater inflater, 
	   ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		View v;
		
		// The header flag picks the layout; logoImageView is null-checked below for the case where
		// findViewById finds no such view.
		if (FeedAccount.getInstance().showHeader())
		{
			v = inflater.inflate(R.layout.youtube_list, container,false);
		}
		else
		{
			v = inflater.inflate(R.layout.youtube_list_no_header, container,false);
		}
		
		loadingBar = (ProgressBar)v.findViewById(R.id.listProgressBar);
		itemsListView = (ListView)v.findViewById(R.id.listView);
		logoImageView = (ImageView)v.findViewById(R.id.logoImageView);
		
		// The theme switch is a string resource, and only the exact value "Y" turns it on.
		if (getResources().getString(R.string.bDarkTheme).equals("Y"))
		{
			Log.v(this.getClass().getSimpleName(),"Set Dark Theme");
			itemsListView.setBackgroundColor(Color.BLACK);
			bDarkTheme = true;
		}
		
		// User ID and name always come from resources, overwriting the singleton's values before
		// the feed URL is built and logged.
		FeedAccount.getInstance().setUserID(getResources().getString(R.string.userid));
		FeedAccount.getInstance().setUsername(getResources().getString(R.string.username));
		
		Log.v(this.getClass().getSimpleName(),"YouTube RSS URL:" + FeedAccount.getInstance().youtubeRSSURL());
		Log.v(this.getClass().getSimpleName(),"YouTube Channel ID:" + FeedAccount.getInstance().getChannelID());
		
		// Without a channel ID the feed is chosen by account and playlist; a saved preference
		// wins, otherwise the string resource is the fallback. onPageSelected and refresh repeat
		// the same fallback.
		if (FeedAccount.getInstance().getChannelID() == "")
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		
			String sYouTube = prefs.getString("OWNER_YOUTUBE", "");
			
			Log.v(this.getClass().getSimpleName(),"YouTube: " + sYouTube);
			
			if ( (sYouTube == null) || (sYouTube.equalsIgnoreCase("")))
			{
				sYouTube = getResources().getString(R.string.youtube);
				Log.v(this.getClass().getSimpleName(),"Use YouTube Override: " + sYouTube);
			}
			
			FeedAccount.getInstance().setYoutube(sYouTube);
			
			String sPlaylistId = prefs.getString("OWNER_PLAYLISTID", "");
			
			Log.v(this.getClass().getSimpleName(),"Playlist Id: " + sPlaylistId);
			
			
			if ( (sPlaylistId == null) || (sPlaylistId.equalsIgnoreCase("")))
			{
				sPlaylistId = getResources().getString(R.string.playlistid);
				Log.v(this.getClass().getSimpleName(),"Use Playlist ID Override: " + sPlaylistId);
			}
			
			FeedAccount.getInstance().setPlaylistId(sPlaylistId);
		}
		else
		{
			// With a channel ID the cache file name includes that ID, so each channel's feed is
			// cached in its own file.
			cacheFilename = cacheFilename.replace(".xml", FeedAccount.getInstance().getChannelID() + ".xml");
		}
		
		SwipeRefreshLayout mPullToRefreshLayout = (SwipeRefreshLayout)v.findViewById(R.id.ptr_layout);
		// Swipe gestures call this fragment's onRefresh.
		mPullToRefreshLayout.setOnRefreshListener(this);
		
		// Show the cached header image, if there is one
		if (FeedAccount.getInstance().showHeader())
		{
			// getFileStreamPath resolves the name in the app's private files directory, the same
			// place the RefreshHeaderTask callback saves videos_header.jpg, so the last downloaded
			// header shows before any network check.
			File file = getActivity().getFileStreamPath("videos_header.jpg");
			if (file.exists())
			{	
	    		FileInputStream fis = null;
	    		
	    		try {
	        		fis = getActivity().openFileInput("videos_header.jpg");
	        		// OutOfMemoryError is caught below so a large cached image cannot crash view
	        		// creation.
	        		Bitmap bm = BitmapFactory.decodeStream(fis);
	        		
	        		if (logoImageView != null)
	        		{
	        			logoImageView.setImageBitmap(bm);
	        		}
	        	} 
	        	catch(OutOfMemoryError e)
	        	{
	        		e.printStackTrace();
	        	}
	        	catch (IOException ie) 
	        	{
	        		ie.printStackTrace();
	        	}
	        	finally
	        	{
	        		// Runs whether decoding succeeded or failed, so the input stream is always
	        		// closed.
	        		if (fis != null)
	        		{
	        			try
	        			{			
	        				fis.close();	
	        			}
	        			catch (IOException ex)
	        			{
	        				ex.printStackTrace();
	        			}
	        		}
	        	}
			}
		}
		
		// Obtain the shared Tracker instance.
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        // The tracker must be set here because onStart and onPageSelected use it without a null
        // check, and onStart runs after onCreateView.
        myTracker = application.getDefaultTracker();
        
        // Shows the last known items before any download finishes; the task posts its result
        // itself instead of using onPostExecute.
        LoadCachedFilesTask task = new LoadCachedFilesTask(this);
        task.execute(new String[0]);
		
		return v;
	}
	
	/**
	 * Sets the action bar title, starts the header check, downloads the feed on first load, and
	 * sends an analytics screen view and event. The host activity is cast to BVActivity, so it
	 * must be one.
	 */
	public void onPageSelected()
	{
		Log.i(this.getClass().getSimpleName(),"onPageSelected: " + this.getClass().getCanonicalName());
		
		if (getActivity() != null)
		{
			// Uses the channel name as the title when one is set, otherwise the videos tab label.
			if (FeedAccount.getInstance().getChannelName() != "")
			{
				((BVActivity)getActivity()).getSupportActionBar().setTitle(FeedAccount.getInstance().getChannelName());
			}
			else
			{
				((BVActivity)getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.tabVideos));
			}
		}
		
		// The spinner is found as a sibling of the logo image through its parent view, and it
		// stays visible until RefreshHeaderTask or its image callback hides it.
		if (FeedAccount.getInstance().showHeader())
		{
			if (this.getView() != null)
			{
				View parent = (View)this.getView().findViewById(R.id.logoImageView).getParent();
				if (parent != null)
				{
					ProgressBar spinner = (ProgressBar)parent.findViewById(R.id.progressBar);
					if (spinner != null)
					{
						spinner.setVisibility(View.VISIBLE);
					}
				}
			}
			RefreshHeaderTask task = new RefreshHeaderTask(this);
			task.execute(new String[0]);
		}
				
		// The singleton's first-load flag limits this download to one page selection. It is
		// cleared as soon as the task starts, whatever the outcome, so later downloads come only
		// from refresh or onRefresh.
		if (FeedAccount.getInstance().getFirstLoad())
		{
			if (FeedAccount.getInstance().getChannelID() == "")
			{
				SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				
				String sYouTube = prefs.getString("OWNER_YOUTUBE", "");
				
				Log.v(this.getClass().getSimpleName(),"YouTube: " + sYouTube);
				
				if ( (sYouTube == null) || (sYouTube.equalsIgnoreCase("")))
				{
					sYouTube = getResources().getString(R.string.youtube);
					Log.v(this.getClass().getSimpleName(),"Use YouTube Override: " + sYouTube);
				}
				
				FeedAccount.getInstance().setYoutube(sYouTube);
				
				String sPlaylistId = prefs.getString("OWNER_PLAYLISTID", "");
				
				Log.v(this.getClass().getSimpleName(),"Playlist Id: " + sPlaylistId);
				
				
				if ( (sPlaylistId == null) || (sPlaylistId.equalsIgnoreCase("")))
				{
					sPlaylistId = getResources().getString(R.string.playlistid);
					Log.v(this.getClass().getSimpleName(),"Use Playlist ID Override: " + sPlaylistId);
				}
				
				FeedAccount.getInstance().setPlaylistId(sPlaylistId);
			}
			
			// setFeedItems hides this bar again when the download reports back.
			loadingBar.setVisibility(View.VISIBLE);
			
			DownloadRSSTask task = new DownloadRSSTask(this);
			task.execute(FeedAccount.getInstance().youtubeJSONURL());
			
			FeedAccount.getInstance().setFirstLoad(false);
		}
		
		// Set screen name.
        myTracker.setScreenName(getResources().getString(R.string.app_name));
        
        // Send a screen view.
        myTracker.send(new HitBuilders.ScreenViewBuilder().build());
        
        // Event with the app name as category, "Videos" as action and no label.
        myTracker.send(new HitBuilders.EventBuilder()
        								.setCategory(getResources().getString(R.string.app_name))
        								.setAction("Videos")
        								.setLabel(null)
        								.build());
	}
	
	/**
	 * Only sets the screen name; the screen view hit itself is sent from onPageSelected.
	 */
	@Override
    public void onStart() {
        super.onStart();

        // Set screen name.
        myTracker.setScreenName(getResources().getString(R.string.app_name));
    }
	
	/**
	 * Public re-download. Unlike onRefresh, it applies the resource fallbacks and puts the swipe
	 * layout into its refreshing state. Exceptions from these view updates are swallowed so the
	 * download still starts.
	 */
	public void refresh()
	{
		if (FeedAccount.getInstance().getChannelID() == "")
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			
			String sYouTube = prefs.getString("OWNER_YOUTUBE", "");
			
			Log.v(this.getClass().getSimpleName(),"YouTube: " + sYouTube);
			
			if ( (sYouTube == null) || (sYouTube.equalsIgnoreCase("")))
			{
				sYouTube = getResources().getString(R.string.youtube);
				Log.v(this.getClass().getSimpleName(),"Use YouTube Override: " + sYouTube);
			}
			
			FeedAccount.getInstance().setYoutube(sYouTube);
		
			String sPlaylistId = prefs.getString("OWNER_PLAYLISTID", "");
			
			Log.v(this.getClass().getSimpleName(),"Playlist Id: " + sPlaylistId);
			
			
			if ( (sPlaylistId == null) || (sPlaylistId.equalsIgnoreCase("")))
			{
				sPlaylistId = getResources().getString(R.string.playlistid);
				Log.v(this.getClass().getSimpleName(),"Use Playlist ID Override: " + sPlaylistId);
			}
			
			FeedAccount.getInstance().setPlaylistId(sPlaylistId);
				
		}
		else
		{
			// Rebuilt from the fixed base name each time, so repeated refreshes give the same
			// name, for example "listingabc.xml".
			cacheFilename = "listing.xml".replace(".xml", FeedAccount.getInstance().getChannelID() + ".xml");
		}
		
		try
		{
			if (this.getView() != null)
			{
				SwipeRefreshLayout mPullToRefreshLayout = (SwipeRefreshLayout)this.getView().findViewById(R.id.ptr_layout);
				mPullToRefreshLayout.setRefreshing(true);
			}
			if (loadingBar != null)
			{
				loadingBar.setVisibility(View.VISIBLE);
			}
			
			if (itemsListView != null)
			{
				// The list stays disabled while downloading; setFeedItems enables it again.
				itemsListView.setEnabled(false);
			}
			
		}
		catch (Exception e)
		{
			// Just swallow it.
			e.printStackTrace();
		}
		
		DownloadRSSTask task = new DownloadRSSTask(this);
		task.execute(FeedAccount.getInstance().youtubeJSONURL());
	}
	
	/**
	 * Expects a top-level object with an "items" array, where each item needs snippet.title,
	 * snippet.resourceId.videoId and snippet.description, or a JSONException aborts the whole
	 * parse. For
	 * {"items":[{"snippet":{"title":"A","description":"d","resourceId":{"videoId":"x1"}}}]} the
	 * result is one map: title=A, videoId=x1, description=d, imageUrl="". An empty "items" array
	 * gives an empty list, not null.
	 */
	private List<Map<String,String>> parseJSON(String json) throws JSONException
	{
	    List<Map<String,String>> retVal = null;
	    
	    JSONArray jArray;
	    JSONObject jObject = new JSONObject(json);    
	    
	    jArray = jObject.getJSONArray("items");
	    
	    if (jArray != null)
	    {
		    int numItems = jArray.length();
		    
		    retVal = new ArrayList<Map<String,String>>();
		 		    
		    for (int i=0; i < numItems; i++)
		    {
		    	JSONObject jItem = jArray.getJSONObject(i);
		    	
		    	Map<String, String> currentItem = new HashMap<String, String>();
		    	currentItem.put("title", jItem.getJSONObject("snippet").getString("title"));
		    	currentItem.put("videoId", jItem.getJSONObject("snippet").getJSONObject("resourceId").getString("videoId"));
		    	currentItem.put("description", jItem.getJSONObject("snippet").getString("description"));
		    	
		    	if (jItem.getJSONObject("snippet").has("thumbnails"))
		    	{
		    		// Only the "default" thumbnail is used; thumbnails without a "default" entry
		    		// throw JSONException for the whole feed.
		    		currentItem.put("imageUrl", jItem.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("default").getString("url"));
		    	}
		    	else
		    	{
		    		currentItem.put("imageUrl", "");
		    	}
		    	
		    	retVal.add(currentItem);
		    }
	    }
	    
	    return retVal;
	}
	
	/**
	 * Swipe-to-refresh callback. It takes the account from preferences only, with no resource
	 * fallback, and leaves the playlist unchanged. It also forces a fresh header check. loadingBar
	 * and itemsListView are used without null checks, so the view must exist.
	 */
	public void onRefresh()
	{
		if (FeedAccount.getInstance().getChannelID() == "")
		{
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			
			String sYouTube = prefs.getString("OWNER_YOUTUBE", "");
			
			Log.v(this.getClass().getSimpleName(),"onRefresh - YouTube: " + sYouTube);
			
			FeedAccount.getInstance().setYoutube(sYouTube);				
		}
		
		loadingBar.setVisibility(View.VISIBLE);
		itemsListView.setEnabled(false);
		
		DownloadRSSTask task = new DownloadRSSTask(this);
		task.execute(FeedAccount.getInstance().youtubeJSONURL());
		
		if (FeedAccount.getInstance().showHeader())
		{
			// An empty header date makes RefreshHeaderTask.doInBackground take its network branch
			// instead of trusting the stored values.
			FeedAccount.setHeaderDate("");
			
			View parent = (View)getActivity().findViewById(R.id.logoImageView).getParent();
			if (parent != null)
			{
				ProgressBar spinner = (ProgressBar)parent.findViewById(R.id.progressBar);
				if (spinner != null)
				{
					spinner.setVisibility(View.VISIBLE);
				}
			}
			RefreshHeaderTask icondtask = new RefreshHeaderTask(this);
			icondtask.execute(new String[0]);
		}
	}
	
	/**
	 * A non-null list is a successful load, stored and shown; null means the load failed and
	 * produces an error dialog and a placeholder row. Both branches stop the progress bar and
	 * swipe spinner.
	 */
	@SuppressLint("InlinedApi")
	public void setFeedItems(List<Map<String,String>> items)
	{
		if (items != null)
		{
			FeedAccount.getInstance().setFeedItems(items);
			
			int numItems = items.size();
			
			String[] titleArray = new String[numItems];
			String[] imageURLArray = new String[numItems];
			String[] videoIDArray = new String[numItems];
			String[] descriptionArray = new String[numItems];
			
			
			for (int i=0; i < numItems; i++)
			{
				Map<String, String> item = items.get(i);
				
				titleArray[i] = item.get("title");
				String description = item.get("description");
				imageURLArray[i] = item.get("imageUrl");
				videoIDArray[i] = item.get("videoId");
				descriptionArray[i] = description;
			}
			
			// Parallel arrays in the singleton, so the index set in onItemClick picks the title,
			// video ID and description of the same item.
			FeedAccount.getInstance().setDescriptionArray(descriptionArray);
			FeedAccount.getInstance().setVideoIDArray(videoIDArray);
			FeedAccount.getInstance().setTitleArray(titleArray);
			if (this.getView() != null)
			{
				YoutubeListingRowAdapter adapter = new YoutubeListingRowAdapter(getActivity(), titleArray, imageURLArray);
					        
				ListView musicListView = (ListView)this.getView().findViewById(R.id.listView);
		        musicListView.setAdapter(adapter);
		        musicListView.setOnItemClickListener(this);
		        
		        if (itemsListView != null)
		        {
		            itemsListView.setAdapter(adapter);
		            itemsListView.setOnItemClickListener(this);
		            itemsListView.setEnabled(true);
		        }
			}
			
			if (loadingBar != null)
			{
				loadingBar.setVisibility(View.INVISIBLE);
			}
			// Hide Refresh Spinner
			if (this.getView() != null)
			{
				SwipeRefreshLayout mPullToRefreshLayout = (SwipeRefreshLayout)this.getView().findViewById(R.id.ptr_layout);
				mPullToRefreshLayout.setRefreshing(false);
			}
		}
		else
		{
			// Separates a missing account (empty, or the text "undefined") from a network failure:
			// an empty account gives "No Videos", any other value gives "Network Error".
			Boolean bNoAccount = (FeedAccount.getInstance().getYoutube().length() == 0 || FeedAccount.getInstance().getYoutube().equalsIgnoreCase("undefined"));
			
			String error = (bNoAccount ? "No Videos" : "Network Error");
			String message = (bNoAccount ? "There are no videos available at this time.  Please click Refresh on the Main tab or try again later."
										 : "Failed to connect to network. Please try again later.");
			
			// Not sure what error occurred
			if (getActivity() != null)
			{				
				AlertDialog.Builder builder;
				// Material light alert theme on API 21 and later, the default dialog theme before
				// that.
				if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
					 builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
				else
					 builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(error)
					.setMessage(message)
					.setPositiveButton("OK", null)
					.show();
				
				loadingBar.setVisibility(View.INVISIBLE);
				itemsListView.setEnabled(true);
				
				// Hide Refresh Spinner
				if (this.getView() != null)
				{
					SwipeRefreshLayout mPullToRefreshLayout = (SwipeRefreshLayout)this.getView().findViewById(R.id.ptr_layout);
					mPullToRefreshLayout.setRefreshing(false);
				}
				
				// Clear listview
				if (this.getView() != null)
				{
				// An adapter with null arrays shows one no-videos placeholder row, because
				// getCount returns 1.
				YoutubeListingRowAdapter adapter = new YoutubeListingRowAdapter(getActivity(), null, null);
					        
				ListView musicListView = (ListView)this.getView().findViewById(R.id.listView);
		        musicListView.setAdapter(adapter);
		        musicListView.setOnItemClickListener(this);
				}
			}
		}
	}

	
	/**
	 * Clicks are ignored when the stored title array is missing or empty. The JSON key is cleared
	 * before YoutubeActivity opens.
	 */
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {

		if (FeedAccount.getInstance().getTitleArray() != null && FeedAccount.getInstance().getTitleArray().length != 0)
		{
			FeedAccount.getInstance().setSelectionIndex(position);
			FeedAccount.getInstance().setJsonKey("");
			
			startActivity(new Intent(getActivity(),YoutubeActivity.class));
		}
	}
	
	/**
	 * Smooth-scrolls back to row 0 when the list exists.
	 */
	public void scrollToTop()
	{
		if (itemsListView != null)
		{
			itemsListView.smoothScrollToPosition(0);
		}
	}
	
	/**
	 * Builds one row per title with alternating layouts and starts each row's thumbnail download.
	 */
	public class YoutubeListingRowAdapter extends BaseAdapter
	{
		private Activity activity;
		private String[] titleArray;
		private String[] imageURLArray;

		public YoutubeListingRowAdapter(Activity a, String[] titles, String[] imageURLs)
		{
			activity = a;
			titleArray = titles;
			imageURLArray = imageURLs;
			if (YoutubeListFragment.inflater == null || YoutubeListFragment.inflater.getContext() != activity)
	        {
	        	YoutubeListFragment.inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        }
		}
		
		public int getCount()
		{
			// Always at least one row: null or empty titles give 1 for the placeholder, three
			// titles give 3.
			return ((titleArray == null || titleArray.length == 0) ? 1 : titleArray.length);
		}
		
		public Object getItem(int position)
		{
			return position;
		}
		
		public long getItemId(int position)
		{
			return position;
		}
		
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = null;
			
			try
			{
				// Even positions use the normal layout and odd ones the alt layout; convertView is
				// not reused, so each call inflates a new view.
				if ((position % 2) == 0)
				{
					v = inflater.inflate(R.layout.youtube_listing_row, parent, false);
				}
				else 
				{
					v = inflater.inflate(R.layout.youtube_listing_row_alt, parent, false);
				}
				
				TextView title = (TextView)v.findViewById(R.id.titleTextView);
				
				// The placeholder row replaces the view inflated above.
				if (titleArray == null || titleArray.length == 0)
				{
					v = inflater.inflate(R.layout.no_videos_listing_row, parent, false);
				}
				else
				{
					title.setText(titleArray[position]);
					
					ImageView thumbImageView = (ImageView)v.findViewById(R.id.thumbImageView);
					// Each bind starts its own asynchronous thumbnail download; an empty URL from
					// parseJSON is passed on unchanged.
					DownloadImageTask task = new DownloadImageTask(thumbImageView);
					task.execute(new String[] {imageURLArray[position]});
					
					if (bDarkTheme == true)
					{
						title.setTextColor(Color.WHITE);
						v.setBackgroundColor(Color.BLACK);
					}
				}
	        }
	        catch (Exception e)
	        {
	        	// Exceptions are logged, and the view built so far is returned.
	        	e.printStackTrace();
	        }
			
			return v;
		}
	}
	
	/**
	 * Downloads the feed from the first URL argument, caches it, parses it, and hands the result
	 * to setFeedItems.
	 */
	@SuppressLint("TrulyRandom") 
	public class DownloadRSSTask extends AsyncTask<String, Void, List<Map<String,String>>> {
		
		private YoutubeListFragment activity;
		
		public DownloadRSSTask(YoutubeListFragment act)
		{
			activity = act;
		}
	    
	    @SuppressLint("TrulyRandom") @Override
	    protected List<Map<String,String>> doInBackground(String... urls) {
	        
	    	String rssURL = urls[0];
	        	        
	        Log.i(this.getClass().getSimpleName(),"Retrieve URL: " + rssURL);
	        
	        List<Map<String,String>> retVal = null;
	        
	        String feedStr = "";
	        
	        FileOutputStream outputStream = null;
	        InputStream inStream = null;
	        
	        try {
	        		
	        		// Create connection to get the input stream
	        		URLConnection con = new URL(rssURL).openConnection();
	        		
            		// The same 20-second limit applies to connecting and to each read.
            		con.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
            		con.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
            		inStream = con.getInputStream();	
            		BufferedReader in = new BufferedReader(new InputStreamReader(inStream));
  				
  				  	String str;
  				
  				  	// readLine drops line breaks, so the lines are joined with no separator.
  				  	while ((str = in.readLine()) != null) {
  				  		feedStr += str;
  				  	}
  				
  				  	in.close();		

  				  	// Write the file to cache
  					outputStream = activity.getActivity().openFileOutput(cacheFilename, Context.MODE_PRIVATE);
  					// The raw text is cached before formatting, using the platform default
  					// charset; LoadCachedFilesTask parses this file on the next view creation.
  					outputStream.write(feedStr.getBytes()); 
  					outputStream.close();
  				  	
  				  // Format the JSON
  	            feedStr = Http.formatJSON(feedStr);
  	            			
  				Log.i(this.getClass().getSimpleName(),"json=" + feedStr);
	        
	        	retVal = parseJSON(feedStr);
	        	
	        } catch (OutOfMemoryError e) {
	    		e.printStackTrace();  
	    	} 
	        catch (JSONException e) {
	            e.printStackTrace();
	        }
	        catch (Exception e)
	        {
	        	e.printStackTrace();
	        }
	        finally
	        {
	        	// Both streams are closed even after a failure part-way through.
	        	if (inStream != null)
  	        	{
  	        		try
  	        		{			
  	        			inStream.close();	
  	        		}
  	        		catch (Exception ex)
  	        		{
  	        			ex.printStackTrace();
  	        		}
  	        	}
  	        	if (outputStream != null)
  	        	{
  	        		try
  	        		{			
  	  				  	outputStream.close();	
  	        		}
  	        		catch (Exception ex)
  	        		{
  	        			ex.printStackTrace();
  	        		}
  	        	}
	        }
	       
	        // Any caught error leaves retVal null, which setFeedItems treats as a failed load.
	        return retVal;
	    }
	
	    @Override
	    protected void onPostExecute(List<Map<String,String>> result) {
	    	// Runs on the UI thread, so setFeedItems can touch views.
	    	activity.setFeedItems(result);
	    }
	}
	/**
	 * Yields the header image URL when a newer header should be loaded, or null when there is
	 * nothing to update or the check failed.
	 */
	public class RefreshHeaderTask extends AsyncTask<String, Void, String> {
		
		
		/**
		 * Walks the XML for a videosheader element. If its lastupdate attribute is not newer by
		 * shouldUpdateHeader, it returns null at once; otherwise the element's text is returned.
		 * For <videosheader lastupdate="v">u</videosheader> with a newer "v", the result is "u".
		 */
		private String parseHeaderURL(String feedStr) throws Exception
		{
			Log.v(this.getClass().getSimpleName(),"parseHeaderURL");
			// Create a new XML pull parser
	        XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
	        XmlPullParser parser = pullParserFactory.newPullParser(); 
	                
	        // don't bother with XML namespaces
	        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false); 
	        
	        // Give the parser the new XML document to work with
	        parser.setInput(new StringReader(feedStr)); 
	        
	        int eventType = parser.getEventType();
	        String name = "";
	        	
	        while (eventType != XmlPullParser.END_DOCUMENT) 
	        {
	        	// TEXT events have no name, so name keeps the last tag name seen, and text is
	        	// matched to the videosheader element.
	        	if (parser.getName() != null)
	        	{
	        		name = parser.getName();
	        	}
	        	
	        	switch(eventType)
	        	{
				  	case XmlPullParser.START_TAG:
				  		
				  		if (name.equalsIgnoreCase("videosheader"))
				  		{
		  					//got start tag
		  					//now find if it has attributes
		  					for(int i=0;i<parser.getAttributeCount();i++)
		  					{
		  						String attrib = parser.getAttributeName(i);
		  						
		  						if (attrib.equalsIgnoreCase("lastupdate"))
		  						{
	  								// A null namespace works here because namespace processing was
	  								// turned off above.
	  								String value = parser.getAttributeValue(null, attrib);
	  		
	  								if (!FeedAccount.getInstance().shouldUpdateHeader(getActivity(), value))
	  								{
	  									Log.v(this.getClass().getSimpleName(),"Checked Header Date.  No need to update");
	  									return null;
	  								}
		  						}
		  					}
				  		}
				  		
				  		break;
				  	
				  	case XmlPullParser.END_TAG:
				  		
				  		break;
				  	
				  	case XmlPullParser.TEXT: 
				  		//get text value only if it is there to prevent null pointer exception
	  					
	  					if (name.equalsIgnoreCase("videosheader")) 
	  					{
	  						// Whitespace-only text, such as indentation between tags, is skipped
	  						// so it is never returned as a URL.
	  						if (!parser.isWhitespace()) 
	  						{ 
	  							
	  							Log.v(this.getClass().getSimpleName(),"More recent header available.  Update It.");
	  							return parser.getText();
	  						}
	  					}  
	  					
	  					break;
				  	
				  	default: break;
	        	}
	        	
	            eventType = parser.next();      
	        } 
	        
	        Log.v(this.getClass().getSimpleName(),"Reached End of Document so Return");
	        return null;
		}
		
		/**
		 * The argument is ignored; the task uses its enclosing fragment directly.
		 */
		public RefreshHeaderTask(YoutubeListFragment act)
		{
		}
	    
	    @Override
	    protected String doInBackground(String... urls) {
	        
	    	
	    		Log.v(this.getClass().getSimpleName(),"Videos sHeaderDate: " + FeedAccount.getHeaderDate());
	    		Log.v(this.getClass().getSimpleName(),"Videos sHeaderURL: " + FeedAccount.getHeaderURL());
	    		
	    		// If either stored value is empty, the check XML is fetched from the network;
	    		// otherwise the stored date and URL decide. onRefresh empties the date to force
	    		// the network path.
	    		if (FeedAccount.getHeaderDate().equalsIgnoreCase("") || FeedAccount.getHeaderURL().equalsIgnoreCase(""))
	    		{
	    			String refreshCheckURL = FeedAccount.getInstance().refreshHeaderURL();

	    			Log.v(this.getClass().getSimpleName(),"refreshCheckURL: " + refreshCheckURL);

	    			String feedStr = "";
	    	        URL url;
	    	        
	    	        FileOutputStream outputStream = null;
	    	        InputStream inStream = null;
	    	        
	    	        if (refreshCheckURL != null)
	    	        {
	    	        	try {
		    	        		// Create connection to get the input stream
		    	        		url = new URL(refreshCheckURL);
		    	        		
		                		URLConnection con = url.openConnection();
		                		con.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
		                		con.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
		                		inStream = con.getInputStream();
		                		BufferedReader in = new BufferedReader(new InputStreamReader(inStream));
						
							  	String str;
						
							  	while ((str = in.readLine()) != null) {
							  		feedStr += str;
							  	}
						
							  	in.close();		  	
					  				  	
							  // write it to the cache
					  		  outputStream = getActivity().openFileOutput("blogs.xml", Context.MODE_PRIVATE);
						  	  // The check response is cached under "blogs.xml" before parsing;
						  	  // parse or network exceptions are caught below and the task returns
						  	  // null.
						  	  outputStream.write(feedStr.getBytes());
						  	  outputStream.close();
						  	  
						  	  return parseHeaderURL(feedStr);
					    } 
		    	        catch (Exception e)
		    	        {
		    	        	e.printStackTrace();
		    	        }
		    	        finally
		    	        {
		    	        	if (inStream != null)
	    		        	{
	    		        		try
	    		        		{			
	    		        			inStream.close();	
	    		        		}
	    		        		catch (IOException ex)
	    		        		{
	    		        			ex.printStackTrace();
	    		        		}
	    		        	}
	    		        	if (outputStream != null)
	    		        	{
	    		        		try
	    		        		{			
	    		  				  	outputStream.close();	
	    		        		}
	    		        		catch (IOException ex)
	    		        		{
	    		        		}
	    		        	}
		    	        }
	    	        }
	    		}
	    		else
	    		{
	    			Log.v(this.getClass().getSimpleName(),"Use Stored Values to check header");
	    			
	    			try
					{
						// A ParseException from the date comparison is logged and leads to null,
						// meaning no update.
						if (FeedAccount.getInstance().shouldUpdateHeader(getActivity(), FeedAccount.getHeaderDate()))
						{
							Log.v(this.getClass().getSimpleName(),"More recent header available.  Update It.");
							return FeedAccount.getHeaderURL();
						}
						else
						{
							Log.v(this.getClass().getSimpleName(),"Checked Header Date.  No need to update");
						}
					} 
	    			catch (ParseException e) 
	    			{
						e.printStackTrace();
					}
	    		}
	    	
	        return null;
	    }

	    @Override
	    protected void onPostExecute(String url) {
	         
	    	 // Does nothing if the fragment's view no longer exists.
	    	 if (getView() != null)
	    	 {
		    	 // Null means no update or a failure, so only the spinner is hidden.
		    	 if (url == null)
		    	 {
					// Hide Refresh Spinner
		    		 View parent = (View)getView().findViewById(R.id.logoImageView).getParent();
					if (parent != null)
					{
						ProgressBar spinner = (ProgressBar)parent.findViewById(R.id.progressBar);
						if (spinner != null)
						{
							spinner.setVisibility(View.INVISIBLE);
						}
					}
		    	 }
		    	 else
		    	 {
		    		 // Load image into header
		    		final ImageView imgView = (ImageView)getView().findViewById(R.id.logoImageView);
		    		// The callback checks view and activity again because the fragment may have
		    		// lost them during the image download.
		    		new DownloadImageTask(imgView, 
		    				new DownloadImageTask.DownloadImageDelegate() {
		    			public void imageDownloadFinished(ImageView imgView, Bitmap img)
		    			{
		    				if (getView() == null || getActivity() == null)
		    				{
		    					return;
		    				}
		    				View parent = (View)getView().findViewById(R.id.logoImageView).getParent();
		    				if (img == null)
		    				{
		    					if (parent != null)
		    					{
		    						ProgressBar spinner = (ProgressBar)parent.findViewById(R.id.progressBar);
		    						if (spinner != null)
		    						{
		    							spinner.setVisibility(View.INVISIBLE);
		    						}
		    					}
		    					return;
		    				}
		    				
		    				// Save bitmap to local cache so we can use it next time it's not available over network
		    				
		    				File file = getActivity().getFileStreamPath("videos_header.jpg");
			    			// The old file is deleted and the new bitmap written as JPEG at
			    			// quality 100; a null bitmap skips saving and only hides the spinner.
			    			if (file.exists())
			    			{
			    				file.delete();
			    			}
				    		FileOutputStream out = null;

				    		try {
				    		       out = getActivity().openFileOutput("videos_header.jpg", Context.MODE_PRIVATE);
				    		       img.compress(Bitmap.CompressFormat.JPEG, 100, out);
				    		       out.flush();
				    		} 
				    		catch (Exception e) 
				    		{
				    		       e.printStackTrace();
				    		} 
				    		finally 
				    		{
				    		       try 
				    		       {
				    		              if (out != null) 
				    		              {
				    		                     out.close();
				    		              }
				    		       } 
				    		       catch (IOException e) 
				    		       {
				    		              e.printStackTrace();
				    		       }
				        	}
				    		
				    		// The spinner is hidden after the save attempt, whether or not it
				    		// succeeded.
				    		if (parent != null)
							{
								ProgressBar spinner = (ProgressBar)parent.findViewById(R.id.progressBar);
								if (spinner != null)
								{
									spinner.setVisibility(View.INVISIBLE);
								}
							}
		    			}
		    		}).execute(new String[] {url});
		    	 }
	    	 }
	    }
	}
	
	/**
	 * Reads the feed cache on a background thread and shows its items without touching the
	 * network.
	 */
	public class LoadCachedFilesTask extends AsyncTask<String, Void, String> {
		
		public LoadCachedFilesTask(YoutubeListFragment act)
		{
			
		}
		
	    @Override
	    protected String doInBackground(String... strings) {
	        
	    	try {
		    	// Despite the variable name, this is the feed cache file named by cacheFilename.
		    	File headerImageFile = getActivity().getFileStreamPath(cacheFilename);
		    	
		    	if (headerImageFile.exists())
		    	{
		    		// Create a new BufferReader to read the cached feed
		            BufferedReader inputReader = new BufferedReader(new InputStreamReader(getActivity().openFileInput(cacheFilename)));
		            String inputString;
		            
		            // Convert BufferReader to strings
		            StringBuffer stringBuffer = new StringBuffer(); 
		            
		            while ((inputString = inputReader.readLine()) != null) {
		                // A newline is appended after each line, unlike in DownloadRSSTask; the
		                // JSON parser accepts either form.
		                stringBuffer.append(inputString + "\n");
		            }
		            
		            inputReader.close(); 
		            
		            final List<Map<String,String>> items = parseJSON(stringBuffer.toString());
			    	
			    	if (items == null)
			    	{
			    		// A null parse result is thrown so the catch below only logs it, and the
			    		// list is left unchanged.
			    		throw new Exception();
			    	}
			    	
			    	// Update the UI on main thread
			    	// Create a Handler object.
		            Handler mainHandler = new Handler(Looper.getMainLooper());
		            /*  Create the Runnable object, 
		             *  which will updated the UI through    
		             *  the interface. 
		             */
		            Runnable myRunnable = new Runnable() {
		                // doInBackground runs off the main thread while setFeedItems touches
		                // views, so the update is posted to the main looper instead of being
		                // returned through onPostExecute.
		                public void run() {
		                    
		                	setFeedItems(items);
		                	
		                }
		            };
		            
		            //Get the Handler to run the Runnable.
		            mainHandler.post(myRunnable); 
		            
		            return null;
		    	}
		    	else
		    	{
		    		Log.i(this.getClass().getSimpleName(),"Cached File Does NOT Exist.  Exit");
		    	}
	    	} 
	    	catch (Exception e) 
	        {
	            	e.printStackTrace();
	        }
	        
	        return null;
	    }
	}
}
