/*
 * Shows a paged grid of videos built from a JSON playlist feed, with an optional slider of up to
 * five featured videos placed inside the grid. On creation it fills the shared FeedAccount
 * singleton from resources and preferences, then shows any cached first page before touching the
 * network. Refresh, pull-to-refresh and scrolling to the bottom each start DownloadRSSTask, which
 * downloads a page, caches the first page to a private file, parses the items and writes them to a
 * local SQLite table. setFeedItems turns the items into parallel title, image, video-ID and
 * description arrays kept in FeedAccount and rebuilds the grid adapter. A click stores a selection
 * index and JSON key in FeedAccount before YoutubeActivity opens; bPageEnd and bRefreshing decide
 * when another page may load.
 */
package com.lorrolor.video;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.BVActivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.LoadBannerTask;
import com.lorrolor.R;
import com.lorrolor.TypefaceSpan;
import com.lorrolor.music.MediaPlayerService;
import com.lorrolor.photo.ExtendedViewPager;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.soundcloud.api.Http;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment acts as its own grid click listener, pull-to-refresh listener and slider
 * page-change listener, so the adapters and tasks below call back into its fields directly.
 */
@SuppressLint("InlinedApi")
public class YoutubeGridFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, ViewPager.OnPageChangeListener {
	
	/**
	 * Shared by both adapters and created lazily from the activity's layout inflater service by
	 * whichever adapter is constructed first.
	 */
	private LayoutInflater inflater = null;
	private GridView itemsListView;
	private ProgressBar loadingBar;
	private Tracker myTracker;
	/**
	 * Holds the raw first feed page; when a channel ID is set the name becomes "listing" plus the
	 * ID plus ".xml", e.g. channel "42" gives "listing42.xml".
	 */
	private String cacheFilename = "listing.xml";
	/**
	 * Set by parseJSON when the parsed response yields no next-page token, which includes every
	 * parse from cache; while true, scrolling to the bottom loads nothing more.
	 */
	private boolean bPageEnd = false;
	/**
	 * True from the construction of a DownloadRSSTask until its onPostExecute, so scrolling cannot
	 * start a second page download while one is running.
	 */
	private boolean bRefreshing = false;
	/**
	 * True only when the slider source resource is non-empty; the grid adapter then inserts two
	 * extra cells at positions 2 and 3.
	 */
	private boolean bSlider = false;
	private boolean bSliderSameAcct = false;
	/**
	 * Key under which slider items are stored in FeedAccount's item array dictionary; it also
	 * names the slider cache file "videos_slider1.xml".
	 */
	private String strSliderKey;
	private String strSliderSource;
	/**
	 * Assigned when the grid adapter builds the slider cell; loadSliderContent does nothing while
	 * it is null.
	 */
	private ExtendedViewPager pagerView = null;
	/**
	 * Caps both the number of slider items requested and the number of slider pages shown.
	 */
	private final int MAX_ITEMS_SLIDER = 5;
	
	private final String SLIDER_CHANNEL_ID = "2";
	/**
	 * Makes the banner task run at most once per fragment instance.
	 */
	private boolean bAdLoaded = false;
	/**
	 * Used for both the connect and the read timeout, converted to 20000 ms each.
	 */
	private final static int timeoutSeconds = 20;
	/**
	 * Mirrors the last value passed to setUserVisibleHint so onResume only touches the mini player
	 * for the visible fragment.
	 */
	private boolean bVisible = false;
	
	@Override 
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Views are looked up from the freshly inflated root because getView() is not yet
		// available while onCreateView runs.
		View rootView = inflater.inflate(R.layout.categories, container, false);
		
		loadingBar = (ProgressBar) rootView.findViewById(R.id.listProgressBar);
		itemsListView = (GridView) rootView.findViewById(R.id.gridView);
		
		strSliderSource = getResources().getString(R.string.tabVideosSliderSource);
    	bSlider = (strSliderSource != null && !strSliderSource.equalsIgnoreCase("") ? true : false);
    	strSliderKey = "slider1";
    	
    	FeedAccount.getInstance().setUserID(this.getResources().getString(R.string.userid));
    	FeedAccount.getInstance().setUsername(this.getResources().getString(R.string.username));
    	Log.i(this.getClass().getSimpleName(), "YouTube JSON URL:" + FeedAccount.getInstance().youtubeJSONURL() );
    	Log.v(this.getClass().getSimpleName(), "YouTube Channel ID:" + FeedAccount.getInstance().getChannelID() );
    	
    	// Without a channel ID the account comes from preferences with resource fallbacks: a saved
    	// OWNER_YOUTUBE value wins over R.string.youtube, and a saved OWNER_PLAYLISTID over
    	// R.string.playlistid. With a channel ID, up navigation is enabled and a per-channel cache
    	// file is used instead.
    	if ( FeedAccount.getInstance().getChannelID() == "" )
    	{
    		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    	String sYouTube = preferences.getString("OWNER_YOUTUBE", "");
	    	Log.v(this.getClass().getSimpleName(), "YouTube: " + sYouTube );
	    	if ( sYouTube == null || sYouTube.equalsIgnoreCase("") )
			{
	    		sYouTube = this.getResources().getString(R.string.youtube);
	    		Log.v(this.getClass().getSimpleName(), "Use YouTube Override: " + sYouTube );
			}
	    	FeedAccount.getInstance().setYoutube(sYouTube);
	    	
	    	String sPlaylistId = preferences.getString("OWNER_PLAYLISTID", "");
	    	Log.v(this.getClass().getSimpleName(), "Playlist Id: " + sPlaylistId );
	    	if ( sPlaylistId == null || sPlaylistId.equalsIgnoreCase("") )
			{
	    		sPlaylistId = this.getResources().getString(R.string.playlistid);
	    		Log.v(this.getClass().getSimpleName(), "Use Playlist ID Override: " + sPlaylistId );
			}
	    	FeedAccount.getInstance().setPlaylistId(sPlaylistId);
    	}
    	else
    	{
    		((BVActivity) getActivity()).getSupportActionBar().setHomeButtonEnabled(true);
    		((BVActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    		// Applied to the initial "listing.xml", so channel "42" yields "listing42.xml".
    		cacheFilename = cacheFilename.replace(".xml", FeedAccount.getInstance().getChannelID() + ".xml");
    	}
		
		SwipeRefreshLayout mPullToRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.ptr_layout);
        mPullToRefreshLayout.setOnRefreshListener(this);
		
		// Captured for the banner task inside the anonymous listener, where this would refer to
		// the listener rather than the fragment.
		final Fragment fragment = this;

		itemsListView.setOnScrollListener(new AbsListView.OnScrollListener() {
		    public void onScrollStateChanged(AbsListView view, int scrollState) 
		    {
		    	
		    }
			// The end of the grid is reached only when the last visible position is the adapter's
			// final position and the last child's bottom edge lies within the grid's height; a
			// partly visible final cell does not count.
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
			{
				if ( itemsListView.getAdapter() != null )
				{
					View v = itemsListView.getChildAt(itemsListView.getChildCount() - 1);
					
					if( itemsListView.getLastVisiblePosition() == itemsListView.getAdapter().getCount() - 1 &&
							v != null && v.getBottom() <= itemsListView.getHeight() )
				    {
				        // Both checks must pass: at the last page nothing is left to fetch, and
				        // during a download another request would load the same page twice.
				        if ( !bPageEnd )
				        {
				        	if ( !bRefreshing )
				        	{
				        		Log.i(getClass().getSimpleName(), "Load Next Set of Data" );
				        		loadNextFeedPage();
				        	}
				        }
				    }
					
					// The banner loads once the user has scrolled past position 3, and the flag
					// keeps later scroll events from starting it again.
					if ( !bAdLoaded && itemsListView.getLastVisiblePosition() > 3)
					{
						LoadBannerTask bannerTask = new LoadBannerTask(getActivity(), fragment);
						bannerTask.execute();
						bAdLoaded = true;
					}
				}
			}
		});
		
		AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
		myTracker = application.getDefaultTracker();

        // Started last so the cached listing can fill the grid before any network refresh
        // completes.
        new LoadCachedFilesTask(this).execute();

        return rootView;
	}
	
	/**
	 * Sets the action bar title, runs the first refresh and sends analytics hits. The title is the
	 * channel name when one is set, otherwise the videos tab label; with a header font configured
	 * the whole title is wrapped in a TypefaceSpan.
	 */
	public void onPageSelected()
	{
		Log.i(this.getClass().getSimpleName(), "onPageSelected: " + this.getClass().getCanonicalName() );
		String strActionBarTitle;
    	if ( getActivity() != null )
    	{    		
    		if ( FeedAccount.getInstance().getChannelName() != "" )
    		{
    			strActionBarTitle = FeedAccount.getInstance().getChannelName();
    		}
    		else
    		{
    			strActionBarTitle = getResources().getString(R.string.tabVideos);
    		}
    		if ( !getResources().getString(R.string.headerFont).equalsIgnoreCase("") )
	    	{
    			SpannableString s = new SpannableString(strActionBarTitle);
    	        s.setSpan(new TypefaceSpan(getActivity(), getResources().getString(R.string.headerFont)), 0, s.length(),
    	                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    	        
    	       ((BVActivity) getActivity()).getSupportActionBar().setTitle(s);
	    	}
	    	else
	    	{
	    		((BVActivity) getActivity()).getSupportActionBar().setTitle(strActionBarTitle);
	    	}
    	}
    	
		// The first-load flag lives in FeedAccount, so only the first call across instances
		// triggers a network refresh, after which the flag is cleared.
		if ( FeedAccount.getInstance().getFirstLoad() )
		{
			this.refresh();
	        FeedAccount.getInstance().setFirstLoad(false);
		}
		
		// Sends one screen view and one "Videos" event under the app name each time this runs.
		myTracker.setScreenName(getResources().getString(R.string.app_name));
        myTracker.send(new HitBuilders.ScreenViewBuilder().build());
        myTracker.send(new HitBuilders.EventBuilder()
        	.setCategory(getResources().getString(R.string.app_name))
        	.setAction("Videos")
        	.setLabel(null)
        	.build());
	}
	
	/**
	 * The mini player is handled only when this fragment is visible and the bMiniPlayer resource
	 * is "Y": it loads when the media service reports an open player and unloads otherwise.
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		
		if ( bVisible && getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y") )
		{
        	BVActivity activity = (BVActivity) getActivity();
			if ( activity != null )
			{
				if ( MediaPlayerService.getInstance().isPlayerOpen() )
		    	{
		    		activity.loadMiniPlayer(false, true);
		    	}
		    	else
				{
		    		activity.unloadMiniPlayer();
				}
			}
        }
	}
	
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) 
	{	
		super.setUserVisibleHint(isVisibleToUser);
		bVisible = isVisibleToUser;
    }
	
	/**
	 * The next-page token is not reset here, so parseJSON appends the downloaded page to the items
	 * already held in FeedAccount instead of starting a new list.
	 */
	private void loadNextFeedPage()
	{
		loadingBar.setVisibility(View.VISIBLE);
		new DownloadRSSTask(this).execute(FeedAccount.getInstance().youtubeJSONURL());
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		myTracker.setScreenName(getResources().getString(R.string.app_name));
	}
	
	/**
	 * Fetches slider items only when the slider is enabled and nothing is stored yet under the
	 * slider key. The callback stores the result and fills the pager if it exists; otherwise the
	 * grid adapter loads the stored items when it builds the slider cell.
	 */
	private void checkSlider()
	{
		if ( this.bSlider && !bSliderSameAcct )
		{
	    	JSONArray currentArray = FeedAccount.getInstance().getItemArrayDict(strSliderKey);
	    	if ( currentArray == null )
	    	{
	    		RetrieveYouTubeTask.RetrieveYouTubeDelegate delegate = new RetrieveYouTubeTask.RetrieveYouTubeDelegate() {
		    		@Override 
		    		public void youTubeComplete(String strKey, JSONArray itemArray)
		    		{
		    			if ( itemArray != null )
		    			{
		    				FeedAccount.getInstance().setItemArrayDict(strSliderKey, itemArray);
		    				if ( pagerView != null )
		    					loadSliderContent(itemArray);
		    			}
		    		}
		    	};
		    			
		    	new RetrieveYouTubeTask(delegate, this.getActivity(), strSliderKey, SLIDER_CHANNEL_ID, null, "", MAX_ITEMS_SLIDER ).execute(FeedAccount.getInstance().youtubeJSONURL(strSliderSource, "", MAX_ITEMS_SLIDER ));
	    	}	
		}
	}
	
	/**
	 * Resets paging and stored items, clears slider items so checkSlider fetches them again,
	 * re-reads account settings, shows progress, disables the grid until setFeedItems enables it
	 * again, and downloads the first page. The token must be empty before the download so the page
	 * is cached and parsed into a fresh list.
	 */
	public void refresh() 
	{
		FeedAccount.getInstance().setNextPageToken("");
		bPageEnd = false;
		FeedAccount.getInstance().setFeedItems(null);
		if ( this.bSlider )
		{
			FeedAccount.getInstance().setItemArrayDict(strSliderKey, null);
		}
		
		if ( FeedAccount.getInstance().getChannelID() == "" )
    	{
    		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    	String sYouTube = preferences.getString("OWNER_YOUTUBE", "");
	    	Log.v(this.getClass().getSimpleName(), "YouTube: " + sYouTube );
	    	if ( sYouTube == null || sYouTube.equalsIgnoreCase("") )
			{
	    		sYouTube = this.getResources().getString(R.string.youtube);
	    		Log.v(this.getClass().getSimpleName(), "Use YouTube Override: " + sYouTube );
			}
	    	FeedAccount.getInstance().setYoutube(sYouTube);
	    	
	    	String sPlaylistId = preferences.getString("OWNER_PLAYLISTID", "");
	    	Log.v(this.getClass().getSimpleName(), "Playlist Id: " + sPlaylistId );
	    	if ( sPlaylistId == null || sPlaylistId.equalsIgnoreCase("") )
			{
	    		sPlaylistId = this.getResources().getString(R.string.playlistid);
	    		Log.v(this.getClass().getSimpleName(), "Use Playlist ID Override: " + sPlaylistId );
			}
	    	FeedAccount.getInstance().setPlaylistId(sPlaylistId);
    	}
    	else
    	{
    		// Built from the literal name rather than the current field because replacing ".xml"
    		// in "listing42.xml" with "42.xml" would give "listing4242.xml".
    		cacheFilename = "listing.xml".replace(".xml", FeedAccount.getInstance().getChannelID() + ".xml");
    	}
		
		// Views may be gone when this runs outside the visible lifecycle, so each is checked and
		// any failure is only logged.
		try
		{
			if ( getView() != null )
			{
				SwipeRefreshLayout mPullToRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
				mPullToRefreshLayout.setRefreshing(true);
			}
			if ( loadingBar != null )
			{
				loadingBar.setVisibility(View.VISIBLE);
			}
			if ( itemsListView != null )
			{
				itemsListView.setEnabled(false);
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	    checkSlider();
		new DownloadRSSTask(this).execute(FeedAccount.getInstance().youtubeJSONURL());
	}
	
	/**
	 * Turns feed JSON into maps with the keys title, videoid, description and, when thumbnails
	 * exist, imageUrl. If a next-page token is already held, items are appended to FeedAccount's
	 * current list; otherwise a new list is built. For network data it also saves the new token
	 * and upserts each video into the Videos table. Errors are caught and logged, so the result
	 * may be null or hold only the items parsed before the failure.
	 */
	private List<Map<String, String>> parseJSON(String json, boolean bCache) throws JSONException
	{
		List<Map<String, String>> items = null;
		
		SQLiteDatabase appDB = null;
		String sChannelID = FeedAccount.getInstance().getChannelID();
		
		try
		{
			if ( !FeedAccount.getInstance().getNextPageToken().equalsIgnoreCase("") )
			{
				items = FeedAccount.getInstance().getFeedItems();
			}
			
			JSONArray jArray;
			// Rows are stored under channel "1" when no channel ID is set.
			if ( sChannelID == null || sChannelID == "" )
				sChannelID = "1";
			
			JSONObject jObject = new JSONObject(json);
			
			String nextPageToken = "";
			// Cached text never sets the token, so nextPageToken stays empty and bPageEnd becomes
			// true below; cached content cannot page further until a network load succeeds.
			if ( jObject.has("nextPageToken") )
			{
				if ( !bCache )
				{
					nextPageToken = jObject.getString("nextPageToken");
					Log.i(this.getClass().getSimpleName(), "NextPageToken: " + nextPageToken );
					FeedAccount.getInstance().setNextPageToken(nextPageToken);
				}
				else
				{
					Log.i(this.getClass().getSimpleName(), "NextPageToken: Don't set from cache" );
				}
			}
			else
			{
				Log.i(this.getClass().getSimpleName(), "NextPageToken: OBJECT NOT FOUND" );
			}
			
			if ( nextPageToken == null || nextPageToken.equalsIgnoreCase("") )
			{
				bPageEnd = true;
			}
			else
			{
				bPageEnd = false;
			}
			// A missing "items" array throws a JSONException, which is caught below and leaves the
			// list as it was before this call.
			jArray = jObject.getJSONArray("items");
						
			if ( jArray != null )
			{
				int numItems = jArray.length();
				JSONObject jItem;
				Map<String, String> currentItem;
				
				if ( items == null )
					items = new ArrayList<Map<String, String>>();
				
				String sql;
				// The database is opened only for network data; the table is created if absent,
				// with VideoId as its primary key.
				if ( !bCache )
				{
					appDB = getActivity().openOrCreateDatabase(getActivity().getResources().getString(R.string.dbName), SQLiteDatabase.OPEN_READWRITE, null);
					appDB.execSQL("CREATE TABLE IF NOT EXISTS Videos(VideoId TEXT PRIMARY KEY ASC, ChannelId TEXT, VideoName TEXT, VideoDesc TEXT, VideoDate FLOAT);");
				}
				
				for ( int i = 0; i < numItems; i++ )
				{
					jItem = jArray.getJSONObject(i);
					currentItem = new HashMap<String, String>();
					// Each item needs snippet.title, snippet.resourceId.videoId and
					// snippet.description; a missing field throws and ends the loop, keeping the
					// items already added.
					currentItem.put("title", jItem.getJSONObject("snippet").getString("title"));
					currentItem.put("videoid", jItem.getJSONObject("snippet").getJSONObject("resourceId").getString("videoId"));
					currentItem.put("description", jItem.getJSONObject("snippet").getString("description"));
					if ( jItem.getJSONObject("snippet").has("thumbnails") ) {
						// Only the "default" thumbnail URL is kept; setFeedItems later swaps in a
						// larger size.
						currentItem.put("imageUrl", jItem.getJSONObject("snippet").getJSONObject("thumbnails").getJSONObject("default").getString("url"));
					}
					
					items.add(currentItem);
					
					if ( !bCache )
					{
						// publishedAt is parsed strictly in UTC, first with a three-digit
						// millisecond part and then without; if both fail, the current time is
						// stored. The value is saved as epoch milliseconds.
						String sVideoDate = jItem.getJSONObject("snippet").getString("publishedAt");
						SimpleDateFormat dateFormatLong = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
						dateFormatLong.setLenient(false);
						dateFormatLong.setTimeZone(TimeZone.getTimeZone("UTC"));
						Date dtVideoDate = dateFormatLong.parse(sVideoDate, new ParsePosition(0));
						if ( dtVideoDate == null )
						{
							SimpleDateFormat dateFormatShort = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
							dateFormatShort.setLenient(false);
							dateFormatShort.setTimeZone(TimeZone.getTimeZone("UTC"));
							dtVideoDate = dateFormatShort.parse(sVideoDate, new ParsePosition(0));
						}
						if ( dtVideoDate == null )
							dtVideoDate = new Date();
						
						// INSERT OR REPLACE keyed on VideoId means a video downloaded again
						// overwrites its row instead of failing as a duplicate.
						sql = "INSERT OR REPLACE INTO Videos(VideoId, ChannelId, VideoName, VideoDesc, VideoDate) ";
						sql+= " VALUES(?,?,?,?,?);";
						Log.i(this.getClass().getSimpleName(), "SQL: " + sql );
						appDB.execSQL(sql, new Object[] { currentItem.get("videoid"), sChannelID, currentItem.get("title"),
								currentItem.get("description"), dtVideoDate.getTime() });
					}
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			// Closed in finally so the handle is released even when parsing or an insert fails.
			if ( appDB != null )
				appDB.close();			
		}
		
		return items;
	}
	
	/**
	 * Pull-to-refresh reset: unlike refresh it keeps the slider items, the playlist ID and the
	 * cache file name, and only re-reads the account setting before downloading the first page.
	 */
	@Override
	public void onRefresh() {
		FeedAccount.getInstance().setNextPageToken("");
		bPageEnd = false;
		FeedAccount.getInstance().setFeedItems(null);
		if ( FeedAccount.getInstance().getChannelID() == "" )
    	{
    		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    	String sYouTube = preferences.getString("OWNER_YOUTUBE", "");
	    	Log.v(this.getClass().getSimpleName(), "onRefresh - YouTube: " + sYouTube );
	    	if ( sYouTube == null || sYouTube.equalsIgnoreCase("") )
			{
	    		sYouTube = this.getResources().getString(R.string.youtube);
			}
	    	FeedAccount.getInstance().setYoutube(sYouTube);
    	}
    	
		loadingBar.setVisibility(View.VISIBLE);
		itemsListView.setEnabled(false);
		new DownloadRSSTask(this).execute(FeedAccount.getInstance().youtubeJSONURL());
	}
	
	/**
	 * Each construction sets bRefreshing true on the creating thread, and onPostExecute clears it
	 * once the result has been applied.
	 */
	public class DownloadRSSTask extends AsyncTask<String, Void, List<Map<String, String>>> {

		private YoutubeGridFragment activity;

		public DownloadRSSTask(YoutubeGridFragment activity) {
			this.activity = activity;
			bRefreshing = true;
		}

		/**
		 * Reads the whole response line by line, joining the lines without separators, writes the
		 * first page raw to the cache file, then parses it. Any failure is logged and null is
		 * returned, which setFeedItems reports as an error.
		 */
		@Override
		protected List<Map<String, String>> doInBackground(String... urls) {
			String rssURL = urls[0];
			List<Map<String, String>> items = null;
			FileOutputStream outputStream = null;
			InputStream inStream = null;
			
			Log.i(this.getClass().getSimpleName(), "YouTube JSON URL:" + FeedAccount.getInstance().youtubeJSONURL() );
			
			String feedStr = "";
			
			try 
			{
				URL feedUrl = new URL(rssURL);
				URLConnection con = feedUrl.openConnection();
				// Both timeouts are 20 seconds, so a stalled server ends in an exception and a
				// null result rather than a hang.
				con.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
				con.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
				inStream = con.getInputStream();
				BufferedReader reader = new BufferedReader(new InputStreamReader(inStream));
				String line;
				while( (line = reader.readLine()) != null)
				{
					feedStr += line;
				}
				reader.close();
				
				// only the first page is cached
				if ( FeedAccount.getInstance().getNextPageToken().equalsIgnoreCase("") )
				{
					outputStream = getActivity().openFileOutput(cacheFilename, Context.MODE_PRIVATE); 
			        outputStream.write(feedStr.getBytes());
			        outputStream.close();
				}
				
				// Formatting is applied only to the copy that is parsed; the cache keeps the raw
				// text, and the cache loader parses that raw text directly.
				feedStr = Http.formatJSON(feedStr);
				Log.i(this.getClass().getSimpleName(), "json="+feedStr );
				
				items = parseJSON(feedStr, false);
				
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				if ( inStream != null )
				{
					try 
					{
						inStream.close(); 
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					}
				}
				if ( outputStream != null )
				{
					try 
					{
						outputStream.close();
					} 
					catch (Exception e) 
					{
						e.printStackTrace();
					} 
				}
			}

			return items;
		}

		/**
		 * Runs on the main thread, so setFeedItems can update views; a null list leads to the
		 * error dialog.
		 */
		@Override
		protected void onPostExecute(List<Map<String, String>> items) {
			activity.setFeedItems(items);
			bRefreshing = false;
		}
	}
	
	/**
	 * Loads the cached first page and, in slider mode, cached slider items, then shows them
	 * without any network access. The constructor argument is ignored because the inner class
	 * reads the enclosing fragment's fields directly.
	 */
	public class LoadCachedFilesTask extends AsyncTask<String, Void, String> {
		
		public LoadCachedFilesTask(YoutubeGridFragment activity) {
			
		}

		protected String doInBackground(String... strings) 
		{
			try 
			{
				File listingFile = getActivity().getFileStreamPath(cacheFilename);
				if ( listingFile.exists() )
				{
					BufferedReader inputReader = new BufferedReader(new InputStreamReader(getActivity().openFileInput(cacheFilename)));
					String inputString;
					StringBuffer stringBuffer = new StringBuffer();                
					while ((inputString = inputReader.readLine()) != null) 
					{
						// Lines are rejoined with newlines, unlike the download path, before being
						// parsed with bCache set, which skips database writes and the page token.
						stringBuffer.append(inputString + "\n");
					}
					inputReader.close();
					
					final List<Map<String, String>> items = parseJSON(stringBuffer.toString(), true);
					if ( items == null )
					{
						// Thrown on a null result so the catch below ends the load without showing
						// anything.
						throw new Exception();
					}
					
					if ( bSlider )
					{
						String strFileName = "videos_" + strSliderKey + ".xml";
						File cacheFile = getActivity().getFileStreamPath(strFileName);
						if ( cacheFile.exists() )
						{
							inputReader = new BufferedReader(new InputStreamReader(getActivity().openFileInput(strFileName)));
							stringBuffer = new StringBuffer();                
							while ((inputString = inputReader.readLine()) != null) 
							{
								stringBuffer.append(inputString + "\n");
							}
							inputReader.close();
						}
						
						// Slider JSON is parsed by RetrieveYouTubeTask in cache mode only when its
						// file exists, and the result is stored under the slider key for the
						// adapter to use.
						if ( cacheFile.exists() )
						{
							JSONArray itemArray = new RetrieveYouTubeTask().parseJSON(stringBuffer.toString(), true);
							FeedAccount.getInstance().setItemArrayDict(strSliderKey, itemArray);
						}
						
					}
					
                    // setFeedItems touches views, so it is posted to the main looper instead of
                    // running on this background thread.
                    Handler mainHandler = new Handler(Looper.getMainLooper());

                    Runnable myRunnable = new Runnable() {
                         @Override
                         public void run() {
                            setFeedItems(items);
                         }
                    };

                    mainHandler.post(myRunnable);
				}
				else
				{
					Log.i(this.getClass().getSimpleName(), "Cached File Does NOT Exist.  Exit" );
				}
			} 
	        catch (Exception e) 
	        {
	            e.printStackTrace();
	        }

			return null;
		}
	}
	
	/**
	 * With items, it stores them, builds the arrays that FeedAccount and the adapter use, and
	 * replaces the adapter. With null, it shows a no-videos or network error dialog, re-enables
	 * the grid and stops the refresh spinner.
	 */
	public void setFeedItems(List<Map<String, String>> items) {
		
		if (items != null ) {
			FeedAccount.getInstance().setFeedItems(items);
			int numItems = items.size();
			String[] titleArray = new String[numItems];
			String[] imageURLArray = new String[numItems];
			String[] videoIDArray = new String[numItems];
			String[] descriptionArray = new String[numItems];
			
			Map<String, String> item;
			String description;
			
			for (int i = 0; i < numItems; i++) 
			{
				item = items.get(i);
				titleArray[i] = item.get("title");
				description = item.get("description");
				imageURLArray[i] = item.get("imageUrl");
				if ( imageURLArray[i] != null)
				{
					// Every "default" in the URL is replaced: at 800 px or wider ".../default.jpg"
					// becomes ".../hqdefault.jpg", narrower grids get "mqdefault".
					if ( this.itemsListView.getWidth() >= 800  )
					{
						imageURLArray[i] = imageURLArray[i].replace("default", "hqdefault");
					}
					else 
					{
						imageURLArray[i] = imageURLArray[i].replace("default", "mqdefault");
					}
				}
				videoIDArray[i] = item.get("videoid");
				descriptionArray[i] = description;
			}

			FeedAccount.getInstance().setDescriptionArray(descriptionArray);
			FeedAccount.getInstance().setVideoIDArray(videoIDArray);
			FeedAccount.getInstance().setTitleArray(titleArray);
			
			if ( this.getView() != null )
			{				
				// Saved before the adapter is replaced so that, when appending a later page, the
				// grid can return to the same scroll position.
				Parcelable state = itemsListView.onSaveInstanceState();

				YoutubeGridRowAdapter adapter = new YoutubeGridRowAdapter(this, titleArray, imageURLArray);
				
				if ( itemsListView != null )
				{
					itemsListView.setAdapter(adapter);
					itemsListView.setOnItemClickListener(this);
					itemsListView.setEnabled(true);
					
					// Restored only while a next-page token is held, so a first-page load starts
					// at the top while an appended page keeps the user's place.
					if ( !FeedAccount.getInstance().getNextPageToken().equalsIgnoreCase("") )
					{
						itemsListView.onRestoreInstanceState(state);
					}
				}
			}
			
			if ( loadingBar != null )
			{
				loadingBar.setVisibility(View.INVISIBLE);
			}
			
			if ( this.getView() != null )
			{
				SwipeRefreshLayout mPullToRefreshLayout = (SwipeRefreshLayout) this.getView().findViewById(R.id.ptr_layout);
				mPullToRefreshLayout.setRefreshing(false);
			}
		} else {
			// No account means the YouTube setting is empty or "undefined"; any other null result
			// is treated as a network failure.
			Boolean bNoAccount = (FeedAccount.getInstance().getYoutube().length() == 0 || FeedAccount.getInstance().getYoutube().equalsIgnoreCase("undefined") ? true : false);
			
			String error = (bNoAccount ? "No Videos" : "Network Error");
			String message = (bNoAccount ? "There are no videos available at this time.  Please click Refresh on the Main tab or try again later." : 
												 "Failed to connect to network. Please try again later.");
			
			AlertDialog.Builder builder;
			// The Material light alert theme is used on API 21 and above, the default dialog theme
			// otherwise.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) 
			{
			    builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
			} 
			else 
			{
			    builder = new AlertDialog.Builder(getActivity());
			}
			builder.setTitle(error)
		        .setMessage(message)
			    .setPositiveButton("OK", null)
			    .show();
			
			loadingBar.setVisibility(View.INVISIBLE);
			itemsListView.setEnabled(true);
			
			if ( this.getView() != null )
			{
				SwipeRefreshLayout mPullToRefreshLayout = (SwipeRefreshLayout) this.getView().findViewById(R.id.ptr_layout);
				mPullToRefreshLayout.setRefreshing(false);
			}

			// An empty adapter, showing the no-videos row, replaces the grid only when the first
			// page failed; a failed later page leaves the loaded items in place.
			if ( this.getView() != null && FeedAccount.getInstance().getNextPageToken().equalsIgnoreCase("") )
			{
				YoutubeGridRowAdapter adapter = new YoutubeGridRowAdapter(this, null, null);
				GridView gridView = (GridView) this.getView().findViewById(R.id.gridView);
				gridView.setAdapter(adapter);
				gridView.setOnItemClickListener(this);
			}
		}
	}

	/**
	 * Opens the detail screen for a grid cell when titles exist. Cells after the slider shift back
	 * by two, e.g. position 5 gives index 3, while positions 0 and 1 map directly. The empty JSON
	 * key marks a selection from the main feed rather than the slider.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		if ( FeedAccount.getInstance().getTitleArray() != null && FeedAccount.getInstance().getTitleArray().length != 0 )
		{
			// the slider takes grid positions 2 and 3
			int selectedIndex = (bSlider && position > 3 ? position - 2 : position);
			FeedAccount.getInstance().setSelectionIndex(selectedIndex);
			FeedAccount.getInstance().setJsonKey("");
			
			Intent detailIntent = new Intent(getActivity(), YoutubeActivity.class);
			startActivity(detailIntent);
		}
	}
	
	/**
	 * Lays out the grid: feed items at every position except 2 and 3 in slider mode, which hold
	 * the slider cell and a hidden filler.
	 */
	public class YoutubeGridRowAdapter extends BaseAdapter {
		
		private String[] titleArray;
		private String[] imageURLArray;
		private Fragment fragment;
		
		public YoutubeGridRowAdapter(Fragment hostFragment, String []titles, String []imageURLs) {
			fragment = hostFragment;
			titleArray = titles;
			imageURLArray = imageURLs;			
			
			if ( inflater == null ){ 
	            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);    
			}
		}

		/**
		 * Null titles give 0 cells, an empty array 1 cell for the no-videos row, and slider mode
		 * adds 2; e.g. 10 titles with the slider give 12.
		 */
		@Override
		public int getCount() {
			int iCount = 0;
			if ( titleArray != null )
			{
				iCount = Math.max(titleArray.length, 1);
			}
			if ( bSlider )
				iCount += 2;
			return iCount;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Inflates a new view on every call, then picks a feed cell, the slider cell or the filler
		 * by position. Exceptions are logged and may leave the returned view null.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			TextView title;
			
			try 
			{
				if ( !bSlider || (position < 2 || position > 3) )
				{
					int iPos = position;
					if ( bSlider && position > 3 )
					{
						iPos -= 2;
					}
					
					// Inflated first so the title view exists; an empty title array then swaps in
					// the no-videos row instead.
					v = (View) inflater.inflate(R.layout.videos_item, parent, false);
					title = (TextView) v.findViewById(R.id.titleTextView);
	
					if ( titleArray == null || titleArray.length == 0 )
					{
						v = (View) inflater.inflate(R.layout.no_videos_listing_row, parent, false);
					}
					else
					{
						title.setText(titleArray[iPos]);
						
						ImageView thumbImageView = (ImageView) v.findViewById(R.id.thumbImageView);
						
						if ( itemsListView != null )
						{
							ViewGroup.LayoutParams params = thumbImageView.getLayoutParams();
							// The thumbnail height is set to half the grid width.
							params.height = itemsListView.getWidth() / 2;
						}
		
						final String strImage = imageURLArray[iPos];
						// A bitmap cached in FeedAccount is shown at once; otherwise the cell's
						// spinner is shown and the download result is cached under the same URL
						// for later cells.
						Bitmap img = FeedAccount.getInstance().getImage(strImage);
						if ( img != null )
						{
							thumbImageView.setImageBitmap(img);
						}
						else if ( strImage != null && !strImage.equalsIgnoreCase("") )
						{
							View parentView = (View) v.findViewById(R.id.thumbImageView).getParent();
							if ( parentView != null )
							{
								ProgressBar spinner = (ProgressBar)parentView.findViewById(R.id.progressBar);
								if ( spinner != null )
									spinner.setVisibility(View.VISIBLE);
							}
							
							DownloadImageTask.DownloadImageDelegate delegate = new DownloadImageTask.DownloadImageDelegate() {
					    		@Override 
					    		public void imageDownloadFinished(ImageView imgView, Bitmap img)
					    		{
					    			FeedAccount.getInstance().cacheImage(strImage, img);
					    		}
					    	};	
							
							new DownloadImageTask(thumbImageView, delegate).execute(strImage);
						}
					}
				}
				else if ( position == 2 )
				{
					// The slider cell is made square at the full grid width; the fragment is
					// registered for its page changes so onPageScrollStateChanged can adjust the
					// grid scroll.
					v = (View) inflater.inflate(R.layout.categories_item_slider, parent, false);
					ViewGroup.LayoutParams params = v.getLayoutParams();
					params.height = itemsListView.getWidth();
					params.width = itemsListView.getWidth();
					
					if ( bSlider )
				    {					
						pagerView = (ExtendedViewPager)v.findViewById(R.id.pagerView);
						pagerView.addOnPageChangeListener((ViewPager.OnPageChangeListener)fragment);
				    	
				    	if ( FeedAccount.getInstance().getItemArrayDict(strSliderKey) != null )
				    	{
				    		loadSliderContent(FeedAccount.getInstance().getItemArrayDict(strSliderKey));
				    	}
				    }
				}
				else
				{
					// Position 3 in slider mode: the filler is sized and then hidden, so it takes
					// no space and shows nothing.
					v = (View) inflater.inflate(R.layout.grid_item, parent, false);
					ViewGroup.LayoutParams params = v.getLayoutParams();
					params.height = itemsListView.getWidth();
					
					v.setVisibility(View.GONE);
				}
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
			return v;
		}
	}
	
	/**
	 * Scrolls smoothly to the first cell, or does nothing if the grid view has not been created.
	 */
	public void scrollToTop()
	{
		if ( this.itemsListView != null )
		{
			itemsListView.smoothScrollToPosition(0);
		}
	}
	
	/**
	 * Supplies the slider pages, each built in code from a title and an optional image URL.
	 */
	public class TouchImageAdapter extends PagerAdapter 
	{        
		private String[] titleArray;
	    private String[] imageURLArray;
	    
		public TouchImageAdapter(String []titles, String []imageURLs) {
			titleArray = titles;
			imageURLArray = imageURLs;
			if ( inflater == null )
		    {
	            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);    
		    }
		}

	    @Override
	    public int getCount() {
	    	// At least 1 page and at most MAX_ITEMS_SLIDER, e.g. 8 titles give 5 pages.
	    	int iCount = Math.max(titleArray.length, 1);
	    	if ( iCount > MAX_ITEMS_SLIDER )
	    		iCount = MAX_ITEMS_SLIDER;
	    	return iCount;
	    }

	    /**
	     * Builds a page from a full-size center-cropped image, a translucent title bar at the
	     * bottom and a row of page dots. Tapping the image selects this position under the slider
	     * key and opens YoutubeActivity. Exceptions are logged and the page is returned with
	     * whatever was added.
	     */
	    @Override
	    public View instantiateItem(ViewGroup container, final int position) 
	    {
	    	RelativeLayout layout = new RelativeLayout(container.getContext());
	    	container.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
	    	
	    	try
	    	{
	    		ImageView thumbImageView = new ImageView(container.getContext());
	    		thumbImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
			    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			    lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
			    lp.addRule(RelativeLayout.CENTER_VERTICAL);
			    thumbImageView.setLayoutParams(lp);
			    layout.addView(thumbImageView);
		        
			    thumbImageView.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View v) {
						FeedAccount.getInstance().setSelectionIndex(position);	
						FeedAccount.getInstance().setJsonKey(strSliderKey);
						
						Intent detailIntent = new Intent(getActivity(), YoutubeActivity.class);
						startActivity(detailIntent);
					}
			    });
			    
			    // Uses a bitmap cached in FeedAccount when present; otherwise a centered spinner
			    // is added and the downloaded image is cached under its URL.
			    if ( imageURLArray.length > position  )
				{
			    	final String strImage = imageURLArray[position];
					Bitmap img = FeedAccount.getInstance().getImage(strImage);
					if ( img != null )
					{
						thumbImageView.setImageBitmap(img);
					}
					else if ( strImage != null && !strImage.equalsIgnoreCase("") )
					{
				    	ProgressBar progressBar = new ProgressBar(container.getContext());
				    	progressBar.setId(R.id.progressBar);
				    	RelativeLayout.LayoutParams prg_lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				    	prg_lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				    	prg_lp.addRule(RelativeLayout.CENTER_VERTICAL);
				    	progressBar.setLayoutParams(prg_lp);
				    	layout.addView(progressBar);
				    	
				    	DownloadImageTask.DownloadImageDelegate delegate = new DownloadImageTask.DownloadImageDelegate() {
				    		@Override 
				    		public void imageDownloadFinished(ImageView imgView, Bitmap img)
				    		{
				    			FeedAccount.getInstance().cacheImage(strImage, img);
				    		}
				    	};	
				    	
						new DownloadImageTask(thumbImageView, delegate).execute(strImage);
					}
				}
			    
			    LinearLayout vLayout = new LinearLayout(container.getContext());
			    RelativeLayout.LayoutParams vl_lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			    vl_lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
			    vLayout.setClipChildren(false);
			    vLayout.setOrientation(LinearLayout.VERTICAL);
			    vLayout.setLayoutParams(vl_lp);
			    vLayout.setBackgroundColor(Color.parseColor("#DD942192"));
			    layout.addView(vLayout);
			    
			    TextView titleTextView = new TextView(container.getContext());
			    titleTextView.setId(position + 1234);
			    titleTextView.setText(titleArray[position]);
			    titleTextView.setTextColor(Color.WHITE);
			    titleTextView.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
			    titleTextView.setPadding(getDPSize(5), getDPSize(5), getDPSize(5), getDPSize(5));
			    titleTextView.setTextSize(16);
			    titleTextView.setLines(2);
			    titleTextView.setEllipsize(TextUtils.TruncateAt.END);
			    RelativeLayout.LayoutParams tv_lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			    titleTextView.setLayoutParams(tv_lp);
			    vLayout.addView(titleTextView);
				
				// The dot row is aligned to the bottom of the page and raised by 57 dp of bottom
				// padding.
				int iPadding = getDPSize(57);
		        LinearLayout pagerDots = new LinearLayout(container.getContext());
		        RelativeLayout.LayoutParams ll_lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		        ll_lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		        pagerDots.setLayoutParams(ll_lp);
		        pagerDots.setGravity(Gravity.CENTER);
		        pagerDots.setPadding(0, 0, 0, iPadding);
		        final List<ImageView> pageIndicators = new ArrayList<ImageView>();
		        // One dot is drawn per title, with the dot for this page tinted and the rest gray.
		        for (int i = 0; i < titleArray.length; i++)
		        {
		        	ImageView dot = new ImageView(getActivity());
		        	dot.setImageDrawable(ContextCompat.getDrawable(container.getContext(), R.drawable.page_indicator));
		        	if ( i == position )
		        	{
		        		dot.setColorFilter(Color.parseColor("#942192"));
		        	}
		        	else
		        	{
		        		dot.setColorFilter(Color.GRAY);
		        	}
		        	dot.setPadding(getDPSize(5), 0, getDPSize(5), 0);
		        	LinearLayout.LayoutParams paramsDots = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT );
		        	pagerDots.addView(dot, paramsDots);
		        	pageIndicators.add(dot);
		        }
			    layout.addView(pagerDots);	
	    	}
	    	catch ( Exception e )
	    	{
	    		e.printStackTrace();
	    	}
	    		    	
	        return layout;
	    }
	    
	    /**
	     * Converts dp to pixels rounded to the nearest pixel, e.g. 5 dp at density 1.5 gives
	     * (int)(7.5 + 0.5) = 8.
	     */
	    private int getDPSize(int iSize)
	    {
	    	final float scale = getResources().getDisplayMetrics().density;
	    	int dpAsPixels = (int) (iSize*scale + 0.5f);
	    	
	    	return dpAsPixels;
	    }

	    /**
	     * Removes the RelativeLayout that instantiateItem added to the container and returned.
	     */
	    @Override
	    public void destroyItem(ViewGroup container, int position, Object object) {
	        (container).removeView((RelativeLayout) object);
	    }

	    /**
	     * The page view itself is the key object returned by instantiateItem, so identity
	     * comparison is enough.
	     */
	    @Override
	    public boolean isViewFromObject(View view, Object object) {
	        return view == object;
	    }
	}
	
	/**
	 * When a slider drag changes state while the grid sits at its very top, the grid scrolls over
	 * 1 s so the slider cell's bottom lines up with the grid's bottom, e.g. slider bottom 1500 and
	 * grid height 1200 scroll by 300 px. Child 2 is the slider cell only while the first child is
	 * position 0, which the top check ensures.
	 */
	@Override
	public void onPageScrollStateChanged(int arg0) {
		try
		{
			if ( this.itemsListView != null && this.itemsListView.getAdapter() != null )
			{
				View vTop = itemsListView.getChildAt(0);
				View vSlider = itemsListView.getChildAt(2);
				if ( vTop != null && vSlider != null )
					if ( vTop.getTop() == 0 )
					{
						itemsListView.smoothScrollBy(vSlider.getBottom() - itemsListView.getHeight(), 1000);
					}
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}

	@Override
	public void onPageSelected(int position) {
		
	}
	
	/**
	 * Reads "title" and, when present, "imageUrl" from each item; a malformed item ends the load
	 * without changing the pager. Otherwise it installs a new page adapter and shows the first
	 * page.
	 */
	private void loadSliderContent(JSONArray trackArray )
    {
    	if ( pagerView != null )
		{
			int numItems = trackArray.length();
			String []titleArray = new String[numItems];
			String []imageURLArray = new String[numItems];
			JSONObject track;
			
			for ( int i = 0; i < numItems; i++ )
			{
				try
				{
					track = trackArray.getJSONObject(i);
					
					titleArray[i] = track.getString("title");
					if ( track.has("imageUrl") )
						imageURLArray[i] = track.getString("imageUrl");
				}
				catch ( JSONException e )
				{
					e.printStackTrace();
					return;
				}		
			}
			
			pagerView.setAdapter(new TouchImageAdapter(titleArray, imageURLArray));
			pagerView.setCurrentItem(0);
		}
    }
}
