/*
 * Shows a grid of categories read from an XML feed, with an optional survey row and an optional
 * image slider of recent posts above the categories, plus a banner ad. On creation
 * LoadCachedFilesTask parses the cached categories.xml off the main thread and posts to the main
 * looper. There it fills the grid through setFeedItems, then either refreshes fully (no stored
 * version, or an older one) or runs CheckForNewItems to compare the server's latest post ID with
 * latestblogid. A refresh runs DownloadRSSTask, which downloads and caches both categories.xml and
 * blogs.xml before parsing, so setCategoryPictures and loadSliderContent then read the fresh
 * blogs.xml. Categories live in the package's shared FeedAccount arrays, which
 * CategoriesRowAdapter and onItemClick both index; the slider writes its picks into
 * com.lorrolor.FeedAccount instead.
 */
package com.lorrolor.categories;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrolor.AdListener;
import com.lorrolor.AnalyticsApplication;
import com.lorrolor.BlogActivity;
import com.lorrolor.BlogsFragment;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;
import com.lorrolor.RefreshHandler;
import com.lorrolor.photo.ExtendedViewPager;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;
import com.surveymonkey.surveymonkeyandroidsdk.SurveyMonkey;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Acts as its own click listener for the grid, its own pull-to-refresh listener and its own
 * page-change listener for the slider pager.
 */
public class CategoriesFragment extends Fragment
		implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, ViewPager.OnPageChangeListener {
	
	/**
	 * Category feed URL, built in onCreateView from a string resource by replacing its USERID and
	 * USERNAME placeholders.
	 */
	private String mURL_XML_Cats = null;
	/**
	 * Read from preferences with an empty default; an empty value makes new URL throw inside
	 * DownloadRSSTask, so items stay null and the network error dialog is shown.
	 */
	private String mURL_XML_Blogs = null;
	/**
	 * URL whose response body is a single latest post ID, compared against latestblogid in
	 * CheckForNewItems.
	 */
	private String mURL_XML_LatestID = null;
	/**
	 * The category grid; its width also sizes the slider cell and the category thumbnails.
	 */
	private GridView itemsListView;
	/**
	 * Shared by CategoriesRowAdapter and TouchImageAdapter; whichever is built first fetches it
	 * from the activity.
	 */
	private LayoutInflater inflater = null;
	private Tracker myTracker;

	/**
	 * Zone ID of the banner currently shown, so showBanner skips rebuilding the ad when
	 * preferences still hold the same ID.
	 */
	private String sCurrentPubID = "";
	private boolean bAdLoaded = true;
	private AdView adView;
	
	/**
	 * Post ID of the first titled item in the cached blogs.xml, filled by setCategoryPictures only
	 * while it is still 0.
	 */
	private int latestblogid = 0;
	
	/**
	 * Name of the app-private file holding the raw category feed; its presence decides whether
	 * LoadCachedFilesTask shows cached data or refreshes at once.
	 */
	public static final String cacheFilename = "categories.xml";

	private ProgressBar loadingBar;

	/**
	 * Survey ID and row text, copied from preferences at the end of each parseXML; both must be
	 * non-empty for the survey row to appear.
	 */
	private String sOwnerSurvey = "";
	private String sOwnerSurveyText = "";
	private SurveyMonkey surveyMonkey = null;
	
	/**
	 * True when the categoriesSliderId resource is non-empty; it adds two leading grid positions
	 * for the slider and its hidden partner cell.
	 */
	private boolean bSlider = false;
	/**
	 * Pager inside the slider cell, replaced each time the adapter builds position 0 of the
	 * slider.
	 */
	private ExtendedViewPager pagerView = null;
	private MMAdView adViewMM;
	/**
	 * Holds a RefreshHandler wrapping the current MMAdView, or null when an AdMob banner or no
	 * banner is shown.
	 */
	private RefreshHandler mmHandler;
	public RefreshHandler getMmHandler() {
		return mmHandler;
	}
	public void setMmHandler(RefreshHandler mmHandler) {
		this.mmHandler = mmHandler;
	}
	
	/**
	 * Upper bound on slider pages and on the posts copied out when a slider page is tapped.
	 */
	private int MAX_ITEMS_SLIDER = 5;
	/**
	 * Posts from blogs.xml filtered to the slider category; null until loadSliderContent has
	 * parsed them.
	 */
	private List<Map<String, String>> itemsBlogs = null;
	
	/**
	 * Applied separately as connect and read timeout on every connection here: 20 seconds becomes
	 * 20000 ms each.
	 */
	private static final int timeoutSeconds = 20; 

	/**
	 * Builds the view, resolves the three feed URLs, wires pull-to-refresh and starts the
	 * cache-first load, so the grid shows cached data before any network request finishes.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Inflate the layout for this fragment
		View rootView = inflater.inflate(R.layout.categories, container, false);
		
		super.onCreate(savedInstanceState); 
		
		mURL_XML_Cats = new String(getResources().getString(R.string.url_getCategories));		
		// Example: a template containing USERID and USERNAME becomes the same URL with both words
		// replaced by the userid and username resources; any other text is kept as is.
		mURL_XML_Cats = mURL_XML_Cats.replace("USERID", getResources().getString(R.string.userid));
		mURL_XML_Cats = mURL_XML_Cats.replace("USERNAME", getResources().getString(R.string.username));
		Log.v(getClass().getSimpleName(), "Categories RSS URL:" + mURL_XML_Cats);

		// The blogs and latest-ID URLs come from default preferences rather than resources, so
		// they are empty until something else in the app has stored them.
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		mURL_XML_Blogs= preferences.getString("URL_GETBLOGS", "");
		Log.v(getClass().getSimpleName(), "Blogs RSS URL:" + mURL_XML_Blogs);

		mURL_XML_LatestID= preferences.getString("URL_GETLATESTBLOGID", "");
		Log.v(getClass().getSimpleName(), "Latest Blog ID URL:" + mURL_XML_LatestID);
		
		loadingBar = (ProgressBar)rootView.findViewById(R.id.listProgressBar);
		itemsListView = (GridView)rootView.findViewById(R.id.gridView);
		
		// Any non-empty slider category ID turns the slider on; the value itself is used later in
		// loadSliderContent to filter posts.
		bSlider = !getResources().getString(R.string.categoriesSliderId).equalsIgnoreCase("");
		SwipeRefreshLayout mPullToRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.ptr_layout);
		mPullToRefreshLayout.setOnRefreshListener(this);
		
		// The tracker must be set here because onPageSelected and launchSurvey send hits through
		// it.
		AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
		myTracker = application.getDefaultTracker();
		
		//Check Cache then Refresh
		new LoadCachedFilesTask(this).execute();

		// The cache task started above parses on a worker thread and touches views only from
		// runnables it posts to the main looper.
		return rootView;
	}
	
	/**
	 * Run when this screen becomes the visible page: resets the action bar title to the app name
	 * and records a screen view plus a "Categories" event under the app name.
	 */
	public void onPageSelected() {
		Log.i(getClass().getSimpleName(), "onPageSelected: " + this.getClass().getCanonicalName());
		
		((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.app_name));
		
		if (!bAdLoaded) {
			new LoadBannerTask().execute();
		}
		
		myTracker.setScreenName(getResources().getString(R.string.app_name));
		myTracker.send(new HitBuilders.ScreenViewBuilder().build());

        myTracker.send(new HitBuilders.EventBuilder()
				.setCategory(getResources().getString(R.string.app_name))
				.setAction("Categories")
				.setLabel(null)
				.build());
	}
	/**
	 * Full refresh: fetches the category feed and then the blogs feed, caches each to its own
	 * file, and returns the parsed categories, or null if any step failed.
	 */
	public class DownloadRSSTask extends AsyncTask<String, Void, List<Map<String, String>>> {
		private CategoriesFragment activity;
		   
		public DownloadRSSTask(CategoriesFragment activity){
	        this.activity = activity;
	    }
		@Override
		protected List<Map<String, String>> doInBackground(String... urls) {			
			// Only the first URL is read; callers pass mURL_XML_Cats, while the blogs URL comes
			// from the field.
			String rssURL = urls[0];
			InputStream inStream = null;
			String feedStrCats = "";
			String feedStrBlogs = "";
			FileOutputStream outputStream = null;
			List<Map<String, String>> items=null;
			try {				
				URL url = new URL(rssURL);
				URLConnection con = url.openConnection();				
		        // Without these timeouts a stalled server would keep the progress bar visible
		        // indefinitely.
		        con.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
		        con.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
				inStream = con.getInputStream();
				
				BufferedReader in = new BufferedReader(new InputStreamReader(inStream));
				String str;									
				// readLine strips line endings, so each line is re-terminated with a newline to
				// keep the cached file's layout.
				while ((str = in.readLine()) != null) { 
					feedStrCats += str;
					feedStrCats +="\n";
				}
				in.close();
				
				//Cache The Data
				outputStream = getActivity().openFileOutput(cacheFilename, Context.MODE_PRIVATE);
				// The category cache is written before the blogs download starts, so a failure in
				// the blogs step leaves a fresh categories.xml while items stay null.
				outputStream.write(feedStrCats.getBytes());
				outputStream.close();
				
				// The same connection variable and input stream field are reused, so the finally
				// block only closes the most recent stream.
				URL blogsUrl = new URL(mURL_XML_Blogs);
				con = blogsUrl.openConnection();				
		        con.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
		        con.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
				inStream = con.getInputStream();
				
				BufferedReader blogsIn = new BufferedReader(new InputStreamReader(inStream));											
				while ((str = blogsIn.readLine()) != null) { 
					feedStrBlogs += str;
					feedStrBlogs +="\n";
				}
				blogsIn.close();

				//Cache The Data
				outputStream = getActivity().openFileOutput("blogs.xml", Context.MODE_PRIVATE);
				outputStream.write(feedStrBlogs.getBytes());
				outputStream.close();
				
				// Parsing runs only after both files are written, so setFeedItems and
				// setCategoryPictures later read the blogs.xml saved by this run.
				items = parseXML(feedStrCats);	
				// The blogs feed goes through BlogsFragment's parser with the activity; its return
				// value is not kept here.
				BlogsFragment blogsFragment = new BlogsFragment(false);
				blogsFragment.parseXML(feedStrBlogs, getActivity());
				
			} catch(OutOfMemoryError memoryError) {
				// OutOfMemoryError is an Error rather than an Exception, so it needs its own
				// catch; either way items stays null.
				memoryError.printStackTrace();
			} catch (Exception ex) {
				ex.printStackTrace();
			} finally {
				// Close failures are ignored here because the streams may already be closed on the
				// success path.
				if(inStream != null) {
					try {
						inStream.close();
					} catch(IOException ex){					
					}
				}
				if(outputStream != null){
					try {
						outputStream.close();
					} catch(IOException ex){					
					}
				}		
			}		
			// A null result reaches onPostExecute, and setFeedItems treats it as a network
			// failure.
			return items;
		}
		@Override
	    protected void onPostExecute(List<Map<String, String>> items) {
	        // Runs on the main thread, so setFeedItems can update views directly.
	        activity.setFeedItems(items);
	    }
	}
	
	
	/**
	 * Startup loader: shows the cached category feed if one exists and then decides whether a full
	 * refresh or only a new-items check is needed.
	 */
	public class LoadCachedFilesTask  extends AsyncTask<String, Void, String> {
		/**
		 * The fragment argument is not stored; the task uses the enclosing fragment's members
		 * directly.
		 */
		public LoadCachedFilesTask(CategoriesFragment activity){
	        
	    }
		@Override
		protected String doInBackground(String... strings) {

			try {	
				// getFileStreamPath only builds the path in app-private storage; exists() is what
				// decides between cache and immediate refresh.
				File cacheImageFile = getActivity().getFileStreamPath(cacheFilename);
				if (cacheImageFile.exists()) {
					
					BufferedReader inputReader = new BufferedReader(new InputStreamReader(getActivity().openFileInput(cacheFilename)));
					StringBuffer stringBuffer = new StringBuffer();
					String inputString;

					while ((inputString = inputReader.readLine()) != null) {
						stringBuffer.append(inputString + "\n");
					}
					inputReader.close();
					
					// Parsing happens on the worker thread; the result is captured as final so the
					// main-thread runnable below can use it.
					final List<Map<String, String>> items = parseXML(stringBuffer.toString());
					
					// Views and later AsyncTasks are handled on the main looper, since this method
					// runs on a background thread.
					Handler mainHandler = new Handler(Looper.getMainLooper());

					Runnable myRunnable = new Runnable() {
					    @Override
					    public void run() {
							// Running setFeedItems first also runs setCategoryPictures, which
							// fills latestblogid from blogs.xml before CheckForNewItems compares
							// against it.
							if (items != null) {
								setFeedItems(items);
							}
							
							boolean bRefresh = false;
							try {
								PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
								int versionNumber = pInfo.versionCode;
								Log.i(getClass().getSimpleName(), "Version of Current App: " + String.valueOf(versionNumber));
								
								SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());		
								String strPrefCurrentVers = preferences.getString("PREF_CURRENT_VERSION", "");
								Log.i(getClass().getSimpleName(), "PREF_CURRENT_VERSION: " + strPrefCurrentVers);
								
								// Example: stored "12" with versionCode 13 refreshes; stored "13"
								// with versionCode 13 only checks for new items; no stored value
								// always refreshes.
								if (strPrefCurrentVers.equalsIgnoreCase("")) {
									bRefresh=true;
								} else { 
									int iCurrent = Integer.parseInt(strPrefCurrentVers);
									if (iCurrent < versionNumber) {
										bRefresh=true;
									}
								}
								// The new version is stored right after the refresh starts, not
								// after it succeeds, so a failed download is not retried by this
								// check on the next launch.
								if (bRefresh) {
									Log.i(getClass().getSimpleName(), "Newer Version so refresh app.");	
									refresh();
									SharedPreferences.Editor edit = preferences.edit();
									edit.putString("PREF_CURRENT_VERSION", String.valueOf(versionNumber));
									edit.commit();
								} else {
									// With an up-to-date version only the small latest-ID request
									// is made; a full download follows only if the server reports
									// a newer post.
									new CheckForNewItems().execute(mURL_XML_LatestID);
								}
								
							} catch (Exception e) {
								e.printStackTrace();
							}

					    }
					};
					mainHandler.post(myRunnable);					
				} else {	
					// No cached categories yet, so the only option is a full download, posted to
					// the main thread because refresh touches views.
					Log.i(getClass().getSimpleName(), "Cached File Does NOT Exist: " + cacheFilename + ".  Refresh!");
					
					Handler mainHandler = new Handler(Looper.getMainLooper());

					Runnable myRunnable = new Runnable() {
					    @Override
					    public void run() {
							Log.i(getClass().getSimpleName(), "We don't have the latest items so retrieve them.");
					    	refresh();
					    }
					};
					mainHandler.post(myRunnable);					
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				// Any failure while reading or parsing the cache falls back to a full refresh.
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						refresh();
					}
				});
			} 

			return(null);
		}

	}
	/**
	 * Fetches the latest post ID from the server and starts a full refresh only when it is greater
	 * than latestblogid.
	 */
	public class CheckForNewItems  extends AsyncTask<String, Void, String> {
		
		@Override
		protected String doInBackground(String... urls) {
			
			try {
				Log.i(getClass().getSimpleName(), "CheckForNewItems - doInBackground");	
				
				String rssURL = urls[0];
				InputStream inStream = null;
				String feedStr = "";
				try {				
					URL url = new URL(rssURL);
					URLConnection con = url.openConnection();				
			        con.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
			        con.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
					inStream = con.getInputStream();
					
					BufferedReader in = new BufferedReader(new InputStreamReader(inStream));
					String str;
					while ((str = in.readLine()) != null) { 
						// No newline is added between lines, since the body is read as a single
						// integer.
						feedStr += str;
					}
					in.close();
					Log.i(getClass().getSimpleName(), "Latest Blog ID: " + feedStr);
					Log.i(getClass().getSimpleName(), "Stored Blog ID: " + latestblogid);
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					if(inStream != null) {
						try {
							inStream.close();
						} catch(IOException ex){					
						}
					}
				}
				// Example: body "1234" parses to 1234; an empty body after a failed read makes
				// parseInt throw, which the outer catch logs without refreshing.
				final int blogid = Integer.parseInt(feedStr);
				if (Float.isNaN(blogid)) {
					Log.i(getClass().getSimpleName(), "Not valid value from the server.");	
				} else if (blogid <= latestblogid) {
					
					Log.i(getClass().getSimpleName(), "We already have the most recent items");	

				} else {
					// Example: server 1234 against stored 1200 refreshes; server 1200 against
					// stored 1200 does nothing; latestblogid 0 (no blogs.xml) refreshes for any
					// positive ID.
					Handler mainHandler = new Handler(Looper.getMainLooper());

					Runnable myRunnable = new Runnable() {
					    @Override
					    public void run() {
							Log.i(getClass().getSimpleName(), "We don't have the latest items so retrieve them.");
							refresh();
					    }
					};
					mainHandler.post(myRunnable);					
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			
			return(null);
		}
	}
	
	/**
	 * Pull-parses the category feed into one map per item element, keyed by child tag name or by
	 * "tag:attribute". Only items with a non-empty categoryid are kept. It also starts a banner
	 * load and reloads survey settings as side effects.
	 */
	private List<Map<String, String>> parseXML(String xml) throws XmlPullParserException, IOException {
	    List<Map<String, String>> items=null;
	    Map<String, String> currentItem = null;
	    XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
	    XmlPullParser parser = pullParserFactory.newPullParser();
	    // With namespace processing off, prefixed element names are kept exactly as written,
	    // prefix included, as map keys.
	    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
	    parser.setInput(new StringReader(xml) );
	    int eventType = parser.getEventType();		
	    String currentTag = "";
	    Map<String, String> userList = null;
	    // items is created on START_DOCUMENT, so it stays non-null for any input that reaches this
	    // loop.
	    while (eventType != XmlPullParser.END_DOCUMENT){
	    	// getName returns null for TEXT events, so tagName is null there and currentTag is
	    	// cleared after each text node.
	    	String tagName = parser.getName();
	    	switch(eventType){
	    	case XmlPullParser.START_DOCUMENT:
	    		items = new ArrayList<Map<String, String>>();
	    		userList = new HashMap<String, String>();
	    		break;
	    	case XmlPullParser.START_TAG:    		
	    		// Attributes go into the current item when inside one; for example <thumb
	    		// url="a"/> stores "thumb:url" = "a". Outside items they go into userList.
	    		if (currentItem != null) {
	    			for (int i=0;i<parser.getAttributeCount();i++) {		
	    				String attrib = parser.getAttributeName(i);
	    				String value = parser.getAttributeValue(null, attrib);
	    				currentItem.put(tagName+":"+attrib, value);    			
	    			}
	    		} else {
	    			for (int i=0;i<parser.getAttributeCount();i++) {		
	    				String attrib = parser.getAttributeName(i);
	    				String value = parser.getAttributeValue(null, attrib);
	    				userList.put(tagName+":"+attrib, value);    			
	    			}
	    		}
	    		// A nested item start tag is ignored while an item is open, and the first item end
	    		// tag closes it.
	    		if (tagName.equalsIgnoreCase("item") && currentItem == null){
	    			currentItem = new HashMap<String, String>();
	    		} 

	    		break;
	    	case XmlPullParser.END_TAG:	    		
	    		if (tagName.equalsIgnoreCase("item") && currentItem != null){
	    			// The key is named strTitle but holds categoryid; an item missing it or with
	    			// it empty is dropped.
	    			String strTitle = currentItem.get("categoryid");
	    			if (items != null && strTitle != null && !strTitle.equalsIgnoreCase("")) {
	    				items.add(currentItem);
	    			}					
	    			currentItem = null;
	    		}
	    		break;
	    	case XmlPullParser.TEXT:
	    		// Text is stored under the previous event's tag name, so <category>News</category>
	    		// stores "category" = "News"; whitespace-only text is skipped.
	    		if (currentTag != null && currentItem != null && !parser.isWhitespace()) {
	    			currentItem.put(currentTag, parser.getText());
	    		}
	    		// Outside items the first non-whitespace text seen for a tag wins; userList is
	    		// local and only logged, not returned.
	    		if (currentItem == null) {
					if (userList.get(currentTag) == null) { //Not found so store record
						try {
							if (!parser.isWhitespace()) {
								Log.i(getClass().getSimpleName(), "Tag Name: " + currentTag + " = " + parser.getText());
								userList.put(currentTag, parser.getText());	
							}
						}catch (Exception e) {
							e.printStackTrace();
						}
					}	    				
	    		}

	    		break;
	    	}
	    	eventType = parser.next();
	    	// Set after next() so the following event sees the name of this one, which is how text
	    	// finds its enclosing tag.
	    	currentTag = tagName;
	    }	    
	    
	    //Pre-Fetch banner ad
	    new LoadBannerTask().execute();
	    
	    //Retrieve Survey info
	    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());		
	    // The banner task is started just above and the survey fields are refreshed here on every
	    // parse, so the survey row reflects preferences at the time the adapter is built.
	    sOwnerSurvey = preferences.getString("OWNER_SURVEY", "");
	    Log.v(getClass().getSimpleName(), "Survey Monkey:" + sOwnerSurvey);
	    
	    sOwnerSurveyText = preferences.getString("OWNER_SURVEY_TEXT", "");
	    Log.v(getClass().getSimpleName(), "Survey Text:" + sOwnerSurveyText);
	    	    
	    return items;
	}
	/**
	 * Fills empty category pictures from blogs.xml: each titled post whose categoryid matches a
	 * category without a picture gives that category the full-size form of the post's image. It
	 * stops as soon as every category has one.
	 */
	@SuppressWarnings("null")
	private void setCategoryPictures() throws XmlPullParserException, IOException {
		String xml = "";
		try {	
			File cacheImageFile = getActivity().getFileStreamPath("blogs.xml");
			if (cacheImageFile.exists()) {			
				BufferedReader inputReader = new BufferedReader(new InputStreamReader(getActivity().openFileInput("blogs.xml")));
				StringBuffer stringBuffer = new StringBuffer();
				String inputString;
	
				while ((inputString = inputReader.readLine()) != null) {
					stringBuffer.append(inputString + "\n");
				}
				inputReader.close();
				xml = stringBuffer.toString();
			}				
		}catch (Exception ex) {
			ex.printStackTrace();
		}
		
		// A missing or unreadable blogs.xml leaves xml empty, so no pictures are set and
		// latestblogid stays as it was.
		if (xml != null && !xml.equalsIgnoreCase("")) {
			List<Map<String, String>> items=null;
		    Map<String, String> currentItem = null;
		    XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
		    XmlPullParser parser = pullParserFactory.newPullParser();
		    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		    parser.setInput(new StringReader(xml) );
		    int eventType = parser.getEventType();		
		    String currentTag = "";
		    Map<String, String> userList = null;
		    while (eventType != XmlPullParser.END_DOCUMENT){
		    	String tagName = parser.getName();
		    	switch(eventType){
		    	case XmlPullParser.START_DOCUMENT:
		    		items = new ArrayList<Map<String, String>>();
		    		userList = new HashMap<String, String>();
		    		break;
		    	case XmlPullParser.START_TAG:    		
		    		if (currentItem != null) {
		    			for (int i=0;i<parser.getAttributeCount();i++) {		
		    				String attrib = parser.getAttributeName(i);
		    				String value = parser.getAttributeValue(null, attrib);
		    				currentItem.put(tagName+":"+attrib, value);    			
		    			}
		    		} else {
		    			for (int i=0;i<parser.getAttributeCount();i++) {		
		    				String attrib = parser.getAttributeName(i);
		    				String value = parser.getAttributeValue(null, attrib);
		    				userList.put(tagName+":"+attrib, value);    			
		    			}
		    		}
		    		if (tagName.equalsIgnoreCase("item") && currentItem == null){
		    			currentItem = new HashMap<String, String>();
		    		} 
	
		    		break;
		    	case XmlPullParser.END_TAG:	    		
		    		if (tagName.equalsIgnoreCase("item") && currentItem != null){
		    			// Posts are only used when they have a non-empty title; items is never
		    			// added to here.
		    			String strTitle = currentItem.get("title");
		    			if (items != null && strTitle != null && !strTitle.equalsIgnoreCase("")) {
			    			// latestblogid is set before the picture check so the early return
			    			// below cannot skip it; later posts never overwrite it.
			    			if (latestblogid == 0) {
			    				latestblogid = Integer.parseInt(currentItem.get("blogid"));
			    			}
			    			
				    			
			    			//Set Category pictures if they aren't set already
			    			String strBlogCat = currentItem.get("categoryid");
			    			// Every category is scanned for each post, both to assign and to
			    			// recompute bAllPicsSet from scratch.
			    			if (strBlogCat != null && !strBlogCat.equalsIgnoreCase("")) {
			    				boolean bAllPicsSet = true;
						    	for(int i=0;i<FeedAccount.getInstance().getPicArray().length;i++) {
						    		if (FeedAccount.getInstance().getItemIDArray()[i].equalsIgnoreCase(strBlogCat)) {
						    			if (FeedAccount.getInstance().getPicArray()[i]==null || FeedAccount.getInstance().getPicArray()[i].equalsIgnoreCase("")) {
						    				// The URL is the image host prefix plus the post's
						    				// image name with "-s.jpg" turned into ".jpg"; for
						    				// example "cat7-s.jpg" becomes the prefix plus
						    				// "cat7.jpg".
						    				FeedAccount.getInstance().getPicArray()[i] = new StringBuilder().append("http://www.media-host.example/images/").append(currentItem.get("image")).toString();
						    				FeedAccount.getInstance().getPicArray()[i] = FeedAccount.getInstance().getPicArray()[i].replace("-s.jpg", ".jpg");		    			
						    			}
						    		}
	
						    		//We set the toggle to false if we don't have a title pic set for the current category we are reading						    		
						    		if (FeedAccount.getInstance().getPicArray()[i] == null || FeedAccount.getInstance().getPicArray()[i].equalsIgnoreCase("")){
						    			// Any category still without a picture after this post
						    			// keeps the scan going over later posts.
						    			bAllPicsSet = false;
						    		} 
						    	}
						    	// Returning ends parsing early once all categories have pictures,
						    	// so the rest of the feed is not read.
						    	if (bAllPicsSet) {
						    		Log.i(getClass().getSimpleName(), "All Pics have been set so return");
									return;
						    	}

			    			}   								    						
			    		}
		    			currentItem = null;
		    		}
		    		break;
		    	case XmlPullParser.TEXT:
		    		if (currentTag != null && currentItem != null && !parser.isWhitespace()) {
		    			currentItem.put(currentTag, parser.getText());
		    		}
		    		if (currentItem == null) {
						if (userList.get(currentTag) == null) { //Not found so store record
							try {
								if (!parser.isWhitespace()) {
									userList.put(currentTag, parser.getText());	
								}
							}catch (Exception e) {
								e.printStackTrace();
							}
						}	    				
		    		}
	
		    		break;
		    	}
		    	eventType = parser.next();
		    	currentTag = tagName;
		    }
		}		
	}
	
	/**
	 * Called by the pull-to-refresh gesture, where the layout already shows its own spinner; it
	 * only disables the grid and starts the download.
	 */
	@Override
	public void onRefresh() {
		loadingBar.setVisibility(View.VISIBLE);
		itemsListView.setEnabled(false);
		new DownloadRSSTask(this).execute(mURL_XML_Cats);		
	}

	/**
	 * Programmatic refresh: shows the pull-to-refresh spinner itself, since no gesture triggered
	 * it, then starts the same download as onRefresh.
	 */
	public void refresh() {	
		try {
			// getView is null before the view exists or after it is destroyed; the try block also
			// covers loadingBar or itemsListView being unset.
			if (getView() != null) {
				SwipeRefreshLayout mPullToRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
				mPullToRefreshLayout.setRefreshing(true);
			} 
			loadingBar.setVisibility(View.VISIBLE);
			itemsListView.setEnabled(false);
		} catch(Exception ex){
			ex.printStackTrace();
		}
		new DownloadRSSTask(this).execute(mURL_XML_Cats);
	}

	

	/**
	 * Copies parsed categories into the shared FeedAccount arrays and rebuilds the grid adapter;
	 * null items mean the load failed, so an error dialog is shown and the grid is rebuilt from
	 * whatever data is still held.
	 */
	public void setFeedItems(List<Map<String, String>> items) {
		if (items != null) {
			int numItems = items.size();
			// Fresh arrays sized to the new item count replace the old ones, so stale categories
			// never remain past the new end.
			FeedAccount.getInstance().setItemIDArray(new String[numItems]);
			FeedAccount.getInstance().setTitleArray(new String[numItems]);

			FeedAccount.getInstance().setPicArray(new String[numItems]);

			for (int i=0;i<numItems;i++) {
				Map<String, String> item = items.get(i);
				FeedAccount.getInstance().getItemIDArray()[i] = item.get("categoryid");
				FeedAccount.getInstance().getTitleArray()[i] = item.get("category");					
			}

			try {
				// Pictures are filled before the adapter is created because the adapter reads the
				// picture array in its constructor.
				setCategoryPictures();
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			// Both the looked-up grid and the cached itemsListView get the adapter; only the
			// cached one is re-enabled after being disabled during refresh.
			if (getView() != null) {
				CategoriesRowAdapter adapter = new CategoriesRowAdapter(this);
				GridView musicListView = (GridView)getView().findViewById(R.id.gridView);
				musicListView.setAdapter(adapter);
				musicListView.setOnItemClickListener(this);
				
				if (itemsListView != null) {
					itemsListView.setAdapter(adapter);
					itemsListView.setOnItemClickListener(this);
					itemsListView.setEnabled(true);
				}
			}
			
			if (loadingBar != null) {
				loadingBar.setVisibility(View.INVISIBLE);
			}
			
			if (getView() != null) {
				SwipeRefreshLayout mPullToRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
				mPullToRefreshLayout.setRefreshing(false);
			} 

		} else {
			// Failure path: loading indicators are cleared and the grid is re-enabled so the user
			// can try again.
			String error = "Network Error";
			String message = "Failed to connect to network. Please try again later.";

			if (getActivity() != null) {

				AlertDialog.Builder builder; 
				// From API 21 the dialog uses the platform Material light alert theme; older
				// versions use the default theme.
				if (Build.VERSION.SDK_INT >= 21) {
					builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
				} else {
					builder = new AlertDialog.Builder(getActivity());
				}
				builder.setTitle(error)
				.setMessage(message)
				.setPositiveButton("OK", null)
				.show();				
			}

			loadingBar.setVisibility(View.INVISIBLE);
			itemsListView.setEnabled(true);
			
			if (getView() != null) {
				SwipeRefreshLayout mPullToRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
				mPullToRefreshLayout.setRefreshing(false);
			} 
				
			// The adapter is rebuilt from the arrays already in FeedAccount, so cached categories
			// stay visible after a failed refresh.
			if (getView() != null) {
				CategoriesRowAdapter adapter = new CategoriesRowAdapter(this);
				GridView musicListView = (GridView)getView().findViewById(R.id.gridView);
				musicListView.setAdapter(adapter);
				musicListView.setOnItemClickListener(this);
			}
		}
	}

	/**
	 * Maps a grid position back to a category index. Example with survey and slider on: position 0
	 * opens the survey; position 3 becomes 3-1-2 = 0, the first category. Positions 1 and 2
	 * (slider cells) become negative indexes.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long arg3) {

		if (showSurveyRow()) {	
			position--;
			if (position == -1) {
				launchSurvey();
			} else {
				if (bSlider) {
					position--;
					position--;
				}
				
				// No category is opened when no categories have loaded yet.
				if (FeedAccount.getInstance().getItemIDArray() != null && FeedAccount.getInstance().getItemIDArray().length != 0) {
					Log.v(getClass().getSimpleName(), "Category ID: " + FeedAccount.getInstance().getItemIDArray()[position]);
					Log.v(getClass().getSimpleName(), "Category: " + FeedAccount.getInstance().getTitleArray()[position]);
	
					// The selection index in FeedAccount is how BlogsActivity learns which
					// category was tapped.
					FeedAccount.getInstance().setSelectionIndex(position);
	
					startActivity(new Intent(getActivity(), BlogsActivity.class));
				}
			}
		} else {
			if (bSlider) {
				position--;
				position--;
			}
			
			if (FeedAccount.getInstance().getItemIDArray() != null && FeedAccount.getInstance().getItemIDArray().length != 0) {
				Log.v(getClass().getSimpleName(), "Category ID: " + FeedAccount.getInstance().getItemIDArray()[position]);
				Log.v(getClass().getSimpleName(), "Category: " + FeedAccount.getInstance().getTitleArray()[position]);
	
				FeedAccount.getInstance().setSelectionIndex(position);
	
				startActivity(new Intent(getActivity(), BlogsActivity.class));
			}
		}			
	}

	/**
	 * Grid adapter laid out as: optional survey row, then two slider cells when bSlider is on,
	 * then one cell per category.
	 */
	public class CategoriesRowAdapter extends BaseAdapter {
		private String[] titleArray;
		private String[] imageURLArray;
		private Fragment fragment;
		private boolean bShowSurvey = false;
		public CategoriesRowAdapter (Fragment f) {
			fragment = f;
			// The arrays are captured once, so a new adapter must be built whenever setFeedItems
			// replaces them.
			titleArray = FeedAccount.getInstance().getTitleArray();
			imageURLArray = FeedAccount.getInstance().getPicArray();
			bShowSurvey = showSurveyRow();
			
			if (inflater == null) {
				inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
			}
		}
		
		@Override
		public int getCount() {
			// Example: 10 categories with survey and slider on gives 10 + 1 + 2 = 13 cells; with
			// no categories loaded only the extra rows are counted.
			int i=0;
			if(titleArray ==null){
				i = 0;
			} else {
				i = titleArray.length;
			} 
			if (bShowSurvey) {
				i++;
			}
			if (bSlider) {
				i = i + 2;
			}
			return i;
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
		 * Inflates a new view on every call without reusing convertView, and undoes the same
		 * offsets as onItemClick to find the category index.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			try {
				
				// After shifting past the survey row, position -1 is the survey row itself,
				// showing sOwnerSurveyText.
				if (bShowSurvey) {
					position--;
					if (position == -1) {
						v = inflater.inflate(R.layout.survey_row, parent, false);
						TextView title = (TextView) v.findViewById(R.id.titleTextViewSurvey);
					    title.setText(sOwnerSurveyText);
					    return v;
					} 
				}
				if (parent != null) {
					// Adjusted positions 0 and 1 are the slider pair: 0 holds the pager and 1 is a
					// hidden grid_item.
					if (bSlider && position >= 0 && position <= 1) {
						if (position == 0) {
							v = inflater.inflate(R.layout.categories_item_slider, parent, false);
							ViewGroup.LayoutParams params = v.getLayoutParams();
							// The slider cell is made square, its height and width both equal to
							// the grid's current width.
							params.height = itemsListView.getWidth();
							params.width = itemsListView.getWidth();
							
							if (bSlider) {
								pagerView = (ExtendedViewPager) v.findViewById(R.id.pagerView);
								pagerView.addOnPageChangeListener((ViewPager.OnPageChangeListener) fragment);						
								// The pager and its content are rebuilt each time this cell is
								// created, replacing pagerView and reparsing blogs.xml.
								loadSliderContent();
							}
						} else {
							// The second slider position gets a grid_item layout set to GONE.
							v = inflater.inflate(R.layout.grid_item, parent, false);
							ViewGroup.LayoutParams params = v.getLayoutParams();
							params.height = itemsListView.getWidth();

							v.setVisibility(View.GONE);
						}
					} else {
						// Category cells come after the two slider cells, so two is subtracted to
						// index the arrays.
						if (bSlider && position >= 2) {
							position--;
							position--;
						}
						v = inflater.inflate(R.layout.categories_item, parent, false);				
						TextView title = (TextView) v.findViewById(R.id.titleTextView);
					    title.setText(titleArray[position]);
					    
						ImageView thumbImageView = (ImageView) v.findViewById(R.id.thumbImageView);
						if (itemsListView != null) {
							ViewGroup.LayoutParams layoutparams = thumbImageView.getLayoutParams();
							// Thumbnail height is half the grid width; for example a 1080 px grid
							// gives 540 px thumbnails.
							layoutparams.height = itemsListView.getWidth()/2;

						}
						
						// Only categories with a picture URL show the spinner and start a
						// download; others keep the layout's default image.
						final String strImage = imageURLArray[position];
						if (strImage != null && !strImage.equalsIgnoreCase("")) {
							View parentView = (View) ((View) v.findViewById(R.id.thumbImageView)).getParent();
							if (parentView != null) {
								final ProgressBar spinner = (ProgressBar) parentView.findViewById(R.id.progressBar);
								if (spinner != null) {
									spinner.setVisibility(View.VISIBLE);
								}					
							}					
							new DownloadImageTask(thumbImageView) .execute(strImage);
						}
					}


				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			return v;
		}
	}
	/**
	 * Smooth-scrolls the grid back to the first cell; does nothing before the grid view exists.
	 */
	public void scrollToTop() {
		if (itemsListView != null) {
			itemsListView.smoothScrollToPosition(0);
		}
	}
	
	/**
	 * Shows, swaps or removes the banner according to the AdPublisherID preference. Its background
	 * step only posts showBanner to the main thread, since ad views must be built there.
	 */
	public class LoadBannerTask extends AsyncTask<String, Void, String> {
	    
		// Define ad dimension constants.
		private static final int IAB_LEADERBOARD_WIDTH = 728;
		private static final int IAB_LEADERBOARD_HEIGHT = 90;
		private static final int BANNER_AD_WIDTH = 320;
		private static final int BANNER_AD_HEIGHT = 50;
		private static final int MED_BANNER_WIDTH = 480;
		private static final int MED_BANNER_HEIGHT = 60;

	    @Override
		protected String doInBackground(String... params) {

			// All work runs in the posted runnable; doInBackground returns at once.
			Handler mainHandler = new Handler(Looper.getMainLooper());

			Runnable myRunnable = new Runnable() {
			    @Override
			    public void run() {
			    	showBanner();
			    }
			};
			mainHandler.post(myRunnable);
			
	    	return null;
	    }
	    
	    @SuppressLint("CutPasteId")
	    private void showBanner() {
	    	try {
		    	//AdMob
				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());		
				String sZoneID = preferences.getString("AdPublisherID", "");
				
				// Skipped when the bOverrideAd resource is "Y", when there is no zone ID, or when
				// that ID is already the one shown.
				if (!getResources().getString(R.string.bOverrideAd).equals("Y") && !sZoneID.equals("0") && !sZoneID.equals("") && !sZoneID.equalsIgnoreCase(sCurrentPubID)) {
					Log.i(getClass().getSimpleName(), "Load AdView for Publisher ID: (" + sZoneID + ")");
					
					RelativeLayout layout = (RelativeLayout)getView().findViewById(R.id.admob);	  
					
			    	// The old ad view is removed before the new one is added, so only one banner
			    	// is ever in the container.
			    	layout.removeAllViews();
			    	
			    	if (sZoneID.startsWith("mm")) {			    
				    	Log.i(getClass().getSimpleName(), "Load Millennial Media");
				    	
						sCurrentPubID = sZoneID;
						adViewMM = new MMAdView(getActivity());
						// Example: "mm12345" becomes "12345"; replace removes every "mm" in the
						// string.
						String sZoneIDalt = sZoneID.replace("mm", "");
						adViewMM.setApid(sZoneIDalt);
						adViewMM.setId(MMSDK.getDefaultAdId());
						
						int placementWidth = BANNER_AD_WIDTH;
						int placementHeight = BANNER_AD_HEIGHT;
					    
				        // The largest size whose width fits the screen wins: 728x90, then 480x60,
				        // otherwise 320x50.
				        if (canFit(IAB_LEADERBOARD_WIDTH)) {
				        	placementWidth = IAB_LEADERBOARD_WIDTH;
				        	placementHeight = IAB_LEADERBOARD_HEIGHT;
				        } else if (canFit(MED_BANNER_WIDTH)) {
				        	placementWidth = MED_BANNER_WIDTH;
				        	placementHeight = MED_BANNER_HEIGHT;
				        } 

						adViewMM.setWidth(placementWidth);
						adViewMM.setHeight(placementHeight);		        
						Log.i(getClass().getSimpleName(), "Placement Width = " + placementWidth + ", Height = " + placementHeight);

						//convert width/height due to pixel size of device
						int layoutWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placementWidth, getResources().getDisplayMetrics());
						// The ad sizes are in dp; applyDimension converts them to pixels, so 50 dp
						// at density 2.0 becomes 100 px of layout height.
						int layoutHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placementHeight, getResources().getDisplayMetrics());
						
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(layoutWidth, layoutHeight);
						params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						params.addRule(RelativeLayout.CENTER_HORIZONTAL);
						layout.addView(adViewMM, params);						
					
						// Build Meta data for ad request
						Map<String, String> metaData = new HashMap<String, String>();
						metaData.put("keywords", getResources().getString(R.string.description));
						
						MMRequest request = new MMRequest();
						request.setMetaValues(metaData);
						adViewMM.setMMRequest(request);
						
						// The listener receives the container and pixel height.
						adViewMM.setListener(new AdListener(layout, layoutHeight));
						adViewMM.getAd();										

						if (adViewMM != null) {
							// The refresh handler is stored through the setter so other code can
							// reach it via getMmHandler.
							setMmHandler(new RefreshHandler(adViewMM));
						}
						
						// Clearing the other network's view keeps only the active ad type
						// referenced.
						adView = null;
			    	} else {
			    		Log.i(getClass().getSimpleName(), "Load AdMob");
			    		
			    		// The smart banner fills the container width with wrap-content height.
			    		sCurrentPubID = sZoneID;
						adView = new AdView(getActivity());
						adView.setAdUnitId(sZoneID);
						adView.setAdSize(AdSize.SMART_BANNER);
						
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
					            RelativeLayout.LayoutParams.MATCH_PARENT,
					            RelativeLayout.LayoutParams.WRAP_CONTENT);
						layout.addView(adView, params);
						AdRequest adRequest = new AdRequest.Builder().build();
						adView.loadAd(adRequest);
						
						adViewMM = null;
						
						setMmHandler(null);
			    	}
				}
				
				// A zone ID of "0" or empty clears the container and stores that ID, so a later
				// non-empty ID no longer matches sCurrentPubID and loads again.
				if ((sZoneID.equals("0") || sZoneID.equals(""))
						&& (!sCurrentPubID.equalsIgnoreCase("0") || !sCurrentPubID.equalsIgnoreCase(""))) {
					Log.i(getClass().getSimpleName(), "Remove Banner");
					
					RelativeLayout layout = (RelativeLayout) getView().findViewById(R.id.admob);	   
					layout.removeAllViews();
					sCurrentPubID = sZoneID;
					
					adView = null;
					adViewMM = null;
					
					setMmHandler(null);
				}
	    	} catch (Exception ex) {
	    		ex.printStackTrace();
	    	}
	    }

		/**
		 * Example: 728 dp at density 2.0 is 1456 px, so the leaderboard needs a screen at least
		 * 1456 px wide.
		 */
		protected boolean canFit(int adWidth) {
	        int adWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth, getResources().getDisplayMetrics() );
	        DisplayMetrics metrics = getResources().getDisplayMetrics();
	        return metrics.widthPixels >= adWidthPx;
	    }
	}
	
	/**
	 * True only when both the survey ID and its row text are non-empty; the adapter and
	 * onItemClick both use it to offset positions by one.
	 */
	private boolean showSurveyRow () {
		boolean bShow = false;
		try {
			if (sOwnerSurvey != null && !sOwnerSurvey.equalsIgnoreCase("") && sOwnerSurveyText != null && !sOwnerSurveyText.equalsIgnoreCase("")) {
				bShow = true;
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return bShow;
	}

	/**
	 * Creates the survey client lazily on first use, opens the survey for sOwnerSurvey with
	 * request code 0 and empty custom data, then logs a "Launch Survey" event labelled with the
	 * row text.
	 */
	private void launchSurvey() {
		if (surveyMonkey == null){
			surveyMonkey = new SurveyMonkey();
		}
		surveyMonkey.startSMFeedbackActivityForResult(getActivity(), 0, sOwnerSurvey, new JSONObject());
        myTracker.send(new HitBuilders.EventBuilder()
				.setCategory(getResources().getString(R.string.app_name))
				.setAction("Launch Survey")
				.setLabel(sOwnerSurveyText)
				.build());   
	}
	
	/**
	 * No per-page action is needed: each slider page draws its own dot row with its own position
	 * highlighted, so the indicator follows swipes without these callbacks.
	 */
	@Override
	public void onPageScrollStateChanged(int arg0) {
		
	}
	@Override
	public void onPageScrolled(int arg0, float arg1, int arg2) {
		
	}
	@Override
	public void onPageSelected(int arg0) {
		
	}
	
	/**
	 * Reads the cached blogs.xml, keeps the posts of the slider category through BlogsFragment's
	 * parser, and installs a new TouchImageAdapter. Nothing happens before the pager exists or
	 * when blogs.xml is absent.
	 */
	private void loadSliderContent() {
		Log.i(getClass().getSimpleName(), "loadSliderContent");
		
		if (pagerView != null) {			
			File cacheImageFile = getActivity().getFileStreamPath("blogs.xml");
			if (cacheImageFile.exists()) {
				BufferedReader inputReader = null;
				try {
					inputReader = new BufferedReader(new InputStreamReader(getActivity().openFileInput("blogs.xml")));
					StringBuffer stringBuffer = new StringBuffer();
					String inputString;
		
					while ((inputString = inputReader.readLine()) != null) {
						stringBuffer.append(inputString + "\n");
					}
					inputReader.close();

					BlogsFragment blogsFragment = new BlogsFragment(false);
					// The slider category ID is set before parsing so the parser can limit results
					// to that category.
					blogsFragment.setCategoryId(getResources().getString(R.string.categoriesSliderId));
					itemsBlogs = blogsFragment.parseXML(stringBuffer.toString(), getActivity());
					
					// A new adapter is needed because its page count is fixed from itemsBlogs in
					// the constructor.
					pagerView.setAdapter(new TouchImageAdapter());
					pagerView.setCurrentItem(0);	
				} catch (Exception ex) {
					ex.printStackTrace();
				} finally {
					if (inputReader != null) {
						try {
							inputReader.close();
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				}
			}
		}
	}	

	/**
	 * Pager adapter for the slider: one full-size image page per post, capped at MAX_ITEMS_SLIDER,
	 * each page with its own row of indicator dots.
	 */
	public class TouchImageAdapter extends PagerAdapter {
		private int iCount = 0;
		
		public TouchImageAdapter() {
			if (itemsBlogs != null ) {
				// Example: 8 posts give 5 pages and 0 posts give 1 empty page; a null list gives 0
				// pages.
				iCount = Math.max(itemsBlogs.size(), 1);
			}
			
			if (iCount > MAX_ITEMS_SLIDER) { iCount = MAX_ITEMS_SLIDER; }

			if (inflater == null) {
				inflater = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);			
			}
		}

		@Override
		public int getCount() {
			return iCount;
		}

		@Override
		public View instantiateItem(ViewGroup container, final int position) {
			RelativeLayout layout = new RelativeLayout(container.getContext());
			container.addView(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			try {		       
			    final ImageView thumbImageView = new ImageView(container.getContext());
			    thumbImageView.setScaleType(ImageView.ScaleType.FIT_XY);

			    RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			    lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
				lp.addRule(RelativeLayout.CENTER_VERTICAL);
				thumbImageView.setLayoutParams(lp);
			    layout.addView(thumbImageView);	    
			    
			    thumbImageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// On tap, the first posts (up to 5) are copied into
						// com.lorrolor.FeedAccount, a different class from the package's own
						// FeedAccount, and BlogActivity opens at this page's index.
						if (itemsBlogs == null || itemsBlogs.size() == 0) { return; }					

						int numItems = itemsBlogs.size();
						if (numItems > MAX_ITEMS_SLIDER) { numItems = MAX_ITEMS_SLIDER; }
						com.lorrolor.FeedAccount.getInstance().setItemIDArray(new String[numItems]);
						com.lorrolor.FeedAccount.getInstance().setTitleArray(new String[numItems]);
						com.lorrolor.FeedAccount.getInstance().setLinkArray(new String[numItems]);
						com.lorrolor.FeedAccount.getInstance().setDateArray(new String[numItems]);
						com.lorrolor.FeedAccount.getInstance().setDescriptionArray(new String[numItems]);
						com.lorrolor.FeedAccount.getInstance().setPicArray(new String[numItems]);
						
						for (int i=0;i<numItems;i++) {
							Map<String, String> item = itemsBlogs.get(i);
							com.lorrolor.FeedAccount.getInstance().getItemIDArray()[i] = item.get("blogid");
							com.lorrolor.FeedAccount.getInstance().getTitleArray()[i] = item.get("title");
							com.lorrolor.FeedAccount.getInstance().getLinkArray()[i] = item.get("link");
							com.lorrolor.FeedAccount.getInstance().getDateArray()[i] = item.get("pubDate");
							com.lorrolor.FeedAccount.getInstance().getDescriptionArray()[i] = item.get("description");
							if (item.get("image") != null && !item.get("image").equalsIgnoreCase("")) {
								// Unlike the page image, these picture URLs keep the original
								// image name without the "-s.jpg" replacement.
								com.lorrolor.FeedAccount.getInstance().getPicArray()[i] = "http://www.media-host.example/images/" + item.get("image");
							} else {
								com.lorrolor.FeedAccount.getInstance().getPicArray()[i] = "";
							} 										
						}
						

						Log.v(getClass().getSimpleName(), "Blog ID: " + com.lorrolor.FeedAccount.getInstance().getItemIDArray()[position]);
						Log.v(getClass().getSimpleName(), "Title: " + com.lorrolor.FeedAccount.getInstance().getTitleArray()[position]);
						Log.v(getClass().getSimpleName(), "Date/Time: " + com.lorrolor.FeedAccount.getInstance().getDateArray()[position]);
						
						// Selection and current index are both set to the page position, which
						// always falls within the copied range because pages never exceed the cap.
						com.lorrolor.FeedAccount.getInstance().setSelectionIndex(position);
						com.lorrolor.FeedAccount.getInstance().setCurrentIndex(position);
						startActivity(new Intent(getActivity(), BlogActivity.class)); 
					}
				});
							    

			    // The placeholder page shown for an empty list has no post, so it gets no image
			    // and only shows its dots.
			    if (itemsBlogs.size() > position) {
			    	Map<String, String> item = itemsBlogs.get(position);
			    	if (item != null &&  item.get("image") != null && !item.get("image").equalsIgnoreCase("")) {		    	
				    	// The full-size image is used by changing "-s.jpg" to ".jpg" in the post's
				    	// image name.
				    	final String strImage = "http://www.media-host.example/images/" + item.get("image").replace("-s.jpg", ".jpg");
		
						// Images already in com.lorrolor.FeedAccount's cache are shown at once,
						// which avoids downloading again when pages are rebuilt on swipe.
						Bitmap img = com.lorrolor.FeedAccount.getInstance().getImage(strImage);
						if (img != null) {
							thumbImageView.setImageBitmap(img);
						} else {
							//add a load icon
							final ProgressBar progressBar = new ProgressBar(container.getContext());
							progressBar.setId(R.id.progressBar);
							RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
							lp1.addRule(RelativeLayout.CENTER_HORIZONTAL);
							lp1.addRule(RelativeLayout.CENTER_VERTICAL);
							progressBar.setLayoutParams(lp1);
							layout.addView(progressBar);
							
							// Downloaded images are stored in the cache under the same URL key
							// that the lookup above uses.
							new DownloadImageTask(thumbImageView, new DownloadImageTask.DownloadImageDelegate() {
								@Override
								public void imageDownloadFinished(ImageView imgView, Bitmap img) {
									com.lorrolor.FeedAccount.getInstance().cacheImage(strImage, img);
								}
							}).execute(strImage);
						}
			    	}
			    }
			    
			    
				//add page indicator		    
				LinearLayout pagerDots = new LinearLayout(container.getContext());
				RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp1.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				pagerDots.setLayoutParams(lp1);
				pagerDots.setGravity(Gravity.CENTER);	
				// getDPSize converts the 5 dp bottom padding to pixels for the current density.
				pagerDots.setPadding(0, 0, 0, getDPSize(5));
				
				//Secondary color for the selected dot
		    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		    	
		    	// OWNER_SECCOLOR is a hex color without '#'; empty falls back to a fixed hex value
		    	// and the '#' is added before parsing.
		    	String sSecColor = preferences.getString("OWNER_SECCOLOR", "");
		    	if (sSecColor == null || sSecColor.equalsIgnoreCase("")) {
		    		sSecColor = "0099ff";
		    	}
				List<ImageView> paegIndicators = new ArrayList<ImageView>();
				for(int i=0;i<iCount;i++) {
					ImageView dot = new ImageView(getActivity());
					dot.setImageDrawable(ContextCompat.getDrawable(container.getContext(), R.drawable.page_indicator));
					// Only this page's own dot is tinted with the secondary color; all other dots
					// are gray.
					if (i==position) { 
						dot.setColorFilter(Color.parseColor("#"+sSecColor));
					} else {
						dot.setColorFilter(Color.GRAY);
					}
					dot.setPadding(getDPSize(5), 0, getDPSize(5), 0);
					LinearLayout.LayoutParams paramsDots = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
					pagerDots.addView(dot, paramsDots);
					paegIndicators.add(dot);
				}
				layout.addView(pagerDots);				    
				
			} catch (Exception ex) {
				ex.printStackTrace();
			}		    
		    return layout;
		}
		
		/**
		 * Converts dp to pixels with rounding: 5 dp at density 1.5 gives 7.5 + 0.5 = 8 px, and at
		 * density 2.0 gives 10.5, truncated to 10 px.
		 */
		private int getDPSize(int iSize) {
			float scale = getResources().getDisplayMetrics().density;
			int dpAsPixels = (int) (iSize*scale + 0.5f);
			return dpAsPixels;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the page layout that instantiateItem returned as this position's key.
			container.removeView((RelativeLayout) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Identity check works because instantiateItem returns the page view itself as its key
			// object.
			return view == object;
		}
	}
}
