/*
 * Shows an owner-supplied block of link HTML in a WebView. The page is loaded first from a locally
 * cached XML feed and then refreshed from the network. onCreate builds the screen and starts
 * LoadCachedFilesTask and LoadBannerTask; the cache task parses links.xml, hands its items to
 * setFeedItems and then posts refresh, which runs DownloadRSSTask to fetch the feed, overwrite the
 * cache file and pass freshly parsed items back to setFeedItems. The shared flags bLoadedCache and
 * bRefreshing tell setFeedItems whether a network failure needs an alert and whether a download
 * must carry a newer date before it replaces the page. LoadBannerTask separately places an
 * MMAdView, an AdView or no banner in the admob layout, chosen by the publisher ID stored in
 * preferences.
 */
package com.lorrolor;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class LinksActivity extends BVActivity {
	/**
	 * Name of the private app file that DownloadRSSTask overwrites with each downloaded feed and
	 * LoadCachedFilesTask reads at start-up.
	 */
	public final static String cacheFilename = "links.xml";
	/**
	 * Used for both the connect and the read timeout; TimeUnit turns 20 seconds into 20000 ms.
	 */
	private final static int timeoutSeconds = 20;
	/**
	 * RefreshHandler built around the current MMAdView; it is set to null whenever the banner
	 * becomes an AdView or ads are removed.
	 */
	private RefreshHandler mmHandler;

	private ProgressDialog loadingDialog;
	private String sLinks;
	/**
	 * The lastmod value from the first parsed item, saved to preferences after a refresh redraws
	 * the page.
	 */
	private String sLastMod;
	/**
	 * Modification date read from preferences in onCreate; setFeedItems compares each downloaded
	 * lastmod against it.
	 */
	private String sCurMod;
	private String sSecColor;
	private String sOwnerLinksLabel;
	private String mURL_XML_Links = null;
	private AdView adView;
	private MMAdView adViewMM;
	private WebView mWebView;
	/**
	 * Set by LoadCachedFilesTask once the cache file has been read and parsed; it suppresses the
	 * network-error alert when a later download fails.
	 */
	private boolean bLoadedCache = false;
	/**
	 * Set by DownloadRSSTask just before parsing so that setFeedItems treats the items as a
	 * network result; cleared at the end of setFeedItems.
	 */
	private boolean bRefreshing = false;
	private Tracker myTracker;
	/**
	 * Publisher ID of the banner now shown, compared case-insensitively so that showBanner
	 * rebuilds the ad only when the stored ID changes.
	 */
	private String sCurrentPubID = "";

	@SuppressLint("NewApi")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.i(getClass().getSimpleName(),"Start");

		// Variables used in this onCreate method.
		String sPrimaryColor;

		super.onCreate(savedInstanceState);

		// When the mini-player flag is "Y", the links layout is inflated into the sliding panel at
		// index 0 under a fixed id and the mini player is started; otherwise links is the whole
		// content view. Either way, R.id.toolbarCommon and R.id.webView must be found below.
		if (getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
			setContentView(R.layout.view_with_mini_player);
			SlidingUpPanelLayout parentLayout = (SlidingUpPanelLayout) findViewById(R.id.sliding_layout);
			LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View includeLayout = inflater.inflate(R.layout.links, parentLayout, false);
			includeLayout.setId(1996);
			parentLayout.addView(includeLayout, 0);
			initMiniPlayer();
		} else {
			setContentView(R.layout.links);
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarCommon);
		setSupportActionBar(toolbar);

		// Show The Up Button In The Action Bar.
		ActionBar actionBar = getSupportActionBar();
		actionBar.setHomeButtonEnabled(true);
		actionBar.setDisplayHomeAsUpEnabled(true);

		// Setup URL For XML
		mURL_XML_Links = new String(getResources().getString(R.string.url_getLinks));
		// Fills the placeholders USERID and USERNAME in the URL template with the app's userid and
		// username strings.
		mURL_XML_Links = mURL_XML_Links.replace("USERID",getResources().getString(R.string.userid));
		mURL_XML_Links = mURL_XML_Links.replace("USERNAME",getResources().getString(R.string.username));
		Log.v(getClass().getSimpleName(), "Links RSS URL:"+mURL_XML_Links);

		// Get The Shared Preferences.
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		sPrimaryColor = prefs.getString("OWNER_PRIMARYCOLOR", "");
		sSecColor = prefs.getString("OWNER_SECCOLOR", "");
		sOwnerLinksLabel = prefs.getString("OWNER_LINKS_LABEL", "");
		// sCurMod is read only here, so every comparison in setFeedItems during this activity's
		// life uses the value present at creation.
		sCurMod = prefs.getString("OWNER_LINKS_LAST_MOD", "");
		actionBar.setTitle(sOwnerLinksLabel);

		// Update the Header Bar

		// Where are we getting the color, base app or server?
		// This handles the case where the server doesnt send a Primary Color.
		if (sPrimaryColor == null || sPrimaryColor.equalsIgnoreCase(""))
			sPrimaryColor = getResources().getString(R.color.action_bar_bg_color);

		if (sPrimaryColor == null || sPrimaryColor.equalsIgnoreCase("")) {
			// No color sent from server or app, us system color
		} else {
			try {
				// Stripping any '#' and then prepending one lets both "#1a2b3c" and "1a2b3c"
				// parse; an unparseable value throws IllegalArgumentException, which is caught so
				// the default bar colours stay.
				sPrimaryColor = sPrimaryColor.replace("#","");
				ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#"+sPrimaryColor));
				actionBar.setBackgroundDrawable(colorDrawable);

				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
					getWindow().setStatusBarColor(Color.parseColor("#"+sPrimaryColor));
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		// Setup the web view
		mWebView = (WebView) findViewById(R.id.webView);
		mWebView.setWebChromeClient(new WebChromeClient());
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
			mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
		}
		// Portrait is requested after the views exist; the ad-size checks in canFit read the
		// display width under this orientation.
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		// Created before the tasks start because setFeedItems and showPage use it; it is shown
		// only by setFeedItems, on a refresh that redraws the page.
		loadingDialog = new ProgressDialog(this);
	    loadingDialog.setCancelable(true);
	    loadingDialog.setMessage("Loading...");		

		// Try load the Local file to display
		new LoadCachedFilesTask(this).execute();

		// Load banner
		new LoadBannerTask(this).execute();

		// Analytics
		AnalyticsApplication application = (AnalyticsApplication) getApplication();
		// The event's action is the links label read from preferences above, not the one a later
		// download may bring.
		myTracker = application.getDefaultTracker();
		myTracker.send(new HitBuilders.EventBuilder()
				.setCategory(getResources().getString(R.string.app_name))
				.setAction(sOwnerLinksLabel)
				.setLabel(null)
				.build());
	}

	// This is how we push HTML in to View 
	private void showPage(String sPage) {
		// Wraps the fragment in a full HTML 4.01 document; with sSecColor "3366cc" the body tag
		// becomes <body link="#3366cc">, and with none it is a bare <body>. Because one '#' is
		// added here, sSecColor is used exactly as stored.
		String strHTML = "<!DOCTYPE html PUBLIC \"-//W3C//DTD HTML 4.01 Transitional//EN\" \"http://www.w3.org/TR/html4/loose.dtd\"><html><head><title></title></head><body ";
		if (sSecColor != null && !sSecColor.equalsIgnoreCase("")) {
			strHTML += "link=\"#" + sSecColor + "\"";
		}
		strHTML += ">";
		strHTML += sPage;
		strHTML += "</body></html>";
		mWebView.loadDataWithBaseURL("", strHTML, "text/html", "UTF-8", "");
		
		// Delay so page has time to load
	    final Handler mainHandler = new Handler(Looper.getMainLooper());
	    final Runnable myRunnable = new Runnable() {
	        @Override
	        public void run() {
	    		loadingDialog.dismiss();
	        } 
	    };
	    // The dismiss runs 2000 ms later on the main looper whether or not the dialog was shown,
	    // and dismissing a dialog that is not showing does nothing.
	    mainHandler.postDelayed(myRunnable, 2000);
	}

	/**
	 * Each call builds a new task, since an AsyncTask instance can execute only once; its result
	 * reaches setFeedItems through DownloadRSSTask.onPostExecute.
	 */
	private void refresh() {
		// Call the Async HTTP Get Task.
        new DownloadRSSTask(this).execute(mURL_XML_Links);
	}

	@Override
	public void onStart()
	{
		super.onStart();

		// Relies on myTracker being assigned in onCreate, which always runs before onStart.
		myTracker.setScreenName(getResources().getString(R.string.app_name));
		myTracker.send(new HitBuilders.ScreenViewBuilder().build());
	}

	// Handle action bar item clicks here.
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// Up finishes the activity; every item, handled or not, reports true.
		switch (id) {
			case android.R.id.home:
				this.finish();
			break;
		}

		return true;
	}

	/**
	 * Returns one map per item element whose linkid text is non-empty, keyed by child tag name for
	 * text and by "tag:attribute" for attributes. For
	 * <item><linkid>7</linkid><links>HTML</links></item> the list holds {linkid=7, links=HTML}.
	 * The parser's first event is START_DOCUMENT, so the list is created and comes back empty when
	 * no item qualifies; malformed XML throws instead.
	 */
	private List<Map<String, String>> parseXML (String feedStr) throws XmlPullParserException, IOException
	{
		List<Map<String, String>> items = null;

		Map<String,String> currentItem = null;

		XmlPullParserFactory pullParserFactory = XmlPullParserFactory.newInstance();
		XmlPullParser parser = pullParserFactory.newPullParser();

		parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
		parser.setInput( new StringReader(feedStr));

		int eventType = parser.getEventType(); 
		String currentTag = "";
		String lastTag = "";
		Map<String,String> userList = null;

		while (eventType != XmlPullParser.END_DOCUMENT)
		{
			// getName is null for TEXT events; because lastTag is updated after next(), a TEXT
			// event sees the name of the tag event just before it, so the text after <links> is
			// stored under "links".
			currentTag = parser.getName();
	
			switch (eventType)
			{
				case XmlPullParser.START_DOCUMENT:
					items = new ArrayList<Map<String, String>>();
					userList = new HashMap<String, String>();
				break;

				case XmlPullParser.START_TAG:

					// First list the attributes if setup
					if (currentItem != null) {
						for (int i=0; i < parser.getAttributeCount(); i++) {
							String attrib = parser.getAttributeName(i);
							String value = parser.getAttributeValue(null, attrib);
							currentItem.put(currentTag + ":" +attrib, value);
						}
					} else {
						for (int i=0; i < parser.getAttributeCount(); i++) {
							// Until the top "Channel" is completed usually this happens with a "channel" tag then start over
							// Do nothing for now
						}
					}

					// A nested item start tag reuses the open map rather than starting a new one.
					if (currentTag.equalsIgnoreCase("item")) {
						if (currentItem == null) {
							currentItem = new HashMap<String,String>();
						}
					}

				break;

				case XmlPullParser.END_TAG:
					if (currentTag.equalsIgnoreCase("item")) {

						if (currentItem != null) {
							// Items without a non-empty linkid are discarded, but the map is still
							// cleared so the next item starts fresh.
							if (items !=null && currentItem.get("linkid") != null && !currentItem.get("linkid").equalsIgnoreCase("")) {
								items.add(currentItem);
							}
							currentItem = null;
						}

					}
				break;

				case XmlPullParser.TEXT:
					if (lastTag != null) {
						// Whitespace-only text between tags is skipped, so it never overwrites a
						// value; non-whitespace text after an end tag is stored under that end
						// tag's name.
						if (currentItem != null && !parser.isWhitespace()) {
							currentItem.put(lastTag, parser.getText());
						}
					}

					// Outside items, the first non-whitespace text for each tag, such as channel
					// fields, goes into userList and is logged; userList is not returned.
					if (currentItem == null && userList.get(lastTag) == null) {
						try {
							if (!parser.isWhitespace()) {
								Log.i(getClass().getSimpleName(),"Tag Name: "+lastTag+" = "+parser.getText());
								userList.put(lastTag,parser.getText());
							}
				        } catch (Exception e) {
							e.printStackTrace();
				        }
					}
				break;
				}

			eventType = parser.next();
			lastTag = currentTag;
		}

		return items;
	}

	/**
	 * Runs on the main thread both with cached items (bRefreshing false) and with downloaded items
	 * (bRefreshing true). A null list means the download failed; the alert appears only when no
	 * cache was loaded and the activity is not finishing.
	 */
	public void setFeedItems (List<Map<String, String>> items)
	{
		if (items == null)
		{
			if (!bLoadedCache && !isFinishing())
			{
				String error = "Network Error";
				String message = "Failed to connect to network. Please try again later.";

				new AlertDialog.Builder(this)
				.setTitle(error)
				.setMessage(message)
				.setPositiveButton("OK", null)
				.show();
			}
		}
		else
		{
			try {
				// Handle Links content
				boolean bUpdateScreen = true;

				int numItems = items.size();

				if (bRefreshing) {
					// When refreshing, only update if the downloaded copy is newer
					bUpdateScreen = false;

				} else {
					// Always show the cached copy
					bUpdateScreen = true;
				}

				// Only the first item is used; it supplies the links HTML, lastmod and linkslabel.
				if (numItems > 0) {
					// Usually will only be one link item per channel, one channel per XML
					Map<String,String> item = items.get(0);
		
					sLinks = item.get("links");
					sLastMod = item.get("lastmod");
					sOwnerLinksLabel = item.get("linkslabel");
	
					if (sCurMod == null  || sCurMod.equalsIgnoreCase("")) {
						// Current Modification Date is null, must be first time. Must have data
						bUpdateScreen = true;
					} else {
						// Else, need to compare
						SimpleDateFormat ISO8601DATEFORMAT = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
						// Non-lenient, so a lastmod that does not match the pattern exactly raises
						// ParseException, which forces a redraw.
						ISO8601DATEFORMAT.setLenient(false);
				        try {
				        	Date dtLastMod = ISO8601DATEFORMAT.parse(sLastMod);
				        	Date dtCurMod = ISO8601DATEFORMAT.parse(sCurMod);
				        	// Equal dates keep the current page; only a strictly later lastmod
				        	// counts as newer.
				        	if (dtLastMod.after(dtCurMod)) {
				        		// Newer then current, reload
					        	bUpdateScreen = true;
				        	}
				        } catch (ParseException e) {
							e.printStackTrace();
							// Something wrong with the date, reload
				        	bUpdateScreen = true;
				        }
					}
	
					// On a refresh that qualifies, the dialog shows until the delayed dismiss in
					// showPage, and the new label and lastmod are committed so that the next
					// activity start compares against them; cached loads only render.
					if (bUpdateScreen) {
						// Newer then current, reload
						if (bRefreshing) {
							// Display progress
							loadingDialog.show();
			
							// Rebuild Header
							ActionBar actionBar = getSupportActionBar();
			
							actionBar.setTitle(sOwnerLinksLabel);
			
							SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			
							SharedPreferences.Editor editor = prefs.edit();
							editor.putString("OWNER_LINKS_LABEL", sOwnerLinksLabel);
							editor.putString("OWNER_LINKS_LAST_MOD", sLastMod);
	
							editor.commit();
						}
						showPage(sLinks);
					}
				}

			} catch (Exception e) {
				e.printStackTrace();
			}

			// Reset after any non-null result, even one with no items or one that threw, so a
			// later call is not taken for a refresh.
			bRefreshing = false;
		}
	}	
		
	/**
	 * Fetches the feed in the background, writes it to the cache file and returns the parsed
	 * items, or null after any exception. As an inner class, it sets the activity's bRefreshing
	 * directly.
	 */
	public class DownloadRSSTask extends AsyncTask<String, Void, List<Map<String, String>>>
	{
		private LinksActivity activity;

		public DownloadRSSTask(LinksActivity hostActivity)
		{
			super();
			activity = hostActivity;
		}

		@Override
		protected List<Map<String, String>> doInBackground (String... urls)
		{
			String rssURL = urls[0];
			List<Map<String, String>> items = null;
			InputStream inStream  = null;
			String feedStr = "";
			FileOutputStream outputStream = null;

			try
			{
				URL url = new URL(rssURL);
				URLConnection con = url.openConnection();

				con.setConnectTimeout((int)TimeUnit.SECONDS.toMillis(timeoutSeconds));
				con.setReadTimeout((int)TimeUnit.SECONDS.toMillis(timeoutSeconds));
				inStream = con.getInputStream();
				
				BufferedReader in = new BufferedReader(new InputStreamReader(inStream));
				String line;

				// Each line gets a trailing "\n", the same way LoadCachedFilesTask rebuilds the
				// cached text.
				while ((line = in.readLine()) != null)
				    feedStr += line +"\n";

				in.close();

				// Store XML from web to local cache				
				// Create the path
				outputStream = activity.openFileOutput(cacheFilename, Context.MODE_PRIVATE);

				outputStream.write(feedStr.getBytes());
				outputStream.close();

				// Set before parsing so that, when parsing succeeds, setFeedItems applies the
				// newer-date rule.
				bRefreshing = true;

				// Parse the XML from web
				items = parseXML(feedStr);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				// Streams are closed again here in case an exception skipped the earlier close;
				// errors from this second close are ignored.
				if (inStream != null)
				{
					try
					{
						inStream.close();
					}
					catch (IOException e)
					{
					}
				}
				if (outputStream != null)
				{
					try
					{
						outputStream.close();
					}
					catch (IOException e)
					{
					}
				}

			}

			return items;
		}

		@Override
		protected void onPostExecute (List<Map<String, String>> item)
		{
			// Runs on the main thread, so setFeedItems may touch views and dialogs.
			activity.setFeedItems(item);
		}

	}

	/**
	 * Reads and parses the cache in the background, then posts work to the main looper: with no
	 * cache file, only refresh; otherwise setFeedItems with the cached items, followed by refresh.
	 * Posts on one looper run in order, so the cached page is handled before the download starts.
	 */
	public class LoadCachedFilesTask extends AsyncTask<String, Void, String> {
		LinksActivity activity;

		public LoadCachedFilesTask(LinksActivity hostActivity)
		{
			super();
			activity = hostActivity;
		}

		@Override
		protected String doInBackground(String... strings) {
			// Retrieve the local cache
			try {
				List<Map<String, String>> items = null;
				File cacheImageFile = activity.getFileStreamPath(cacheFilename);

				// Check if the cache file exists, if not, download it
				if(!cacheImageFile.exists()) {
					// Call the Async HTTP Get Task.
					Log.i(getClass().getSimpleName(),"Cached File Does NOT Exist: "+cacheFilename+".  Refresh!");

					final Handler mainHandler = new Handler(Looper.getMainLooper());
				    final Runnable myRunnable = new Runnable() {
				        @Override
				        public void run() {
				    		refresh();
				        } 
				    };
					mainHandler.post(myRunnable);

					// Returns early, so refresh is posted only once when the file is missing.
					return null;
				} else {
					// Continue Processing Cache
					BufferedReader inputReader = new BufferedReader(new InputStreamReader(activity.openFileInput(cacheFilename)));
					StringBuffer stringBuffer = new StringBuffer();
					String inputString;

					while ((inputString = inputReader.readLine()) != null) {
						stringBuffer.append(inputString + "\n");
					}
					
					inputReader.close();

					items = parseXML(stringBuffer.toString());

					final Handler mainHandler = new Handler(Looper.getMainLooper());
					final List<Map<String, String>> finalItems = items;
				    final Runnable myRunnable = new Runnable() {
				        @Override
				        public void run() {
							if (finalItems != null)
								setFeedItems(finalItems);
				        } 
				    };
					mainHandler.post(myRunnable);

					// Set on the background thread before the refresh posted below can start a
					// download, so a failed download finds it true.
					bLoadedCache = true;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			// Reached after a successful cache load or after any exception while reading it, so an
			// unreadable cache still leads to a download.
			final Handler mainHandler = new Handler(Looper.getMainLooper());
		    final Runnable myRunnable = new Runnable() {
		        @Override
		        public void run() {
		    		refresh();
		        } 
		    };
			mainHandler.post(myRunnable);

			return null;
		}		
	}	

	/**
	 * Its background step only posts showBanner to the main looper, since views must be created
	 * and attached on that thread. The size constants are in dp.
	 */
	public class LoadBannerTask extends AsyncTask<String, Void, String> {
		// Banner
		private static final int BANNER_AD_WIDTH = 320; // dp
		private static final int BANNER_AD_HEIGHT = 50; // dp
		private static final int MED_BANNER_WIDTH = 480;
		private static final int MED_BANNER_HEIGHT = 60;
		private static final int IAB_LEADERBOARD_WIDTH = 728;;
		private static final int IAB_LEADERBOARD_HEIGHT = 90;;
		private LinksActivity activity;
	
		public LoadBannerTask(LinksActivity hostActivity)
		{
			super();
			activity = hostActivity;
		}
		
		@Override
		protected String doInBackground(String... params) {

			final Handler mainHandler = new Handler(Looper.getMainLooper());
		    final Runnable myRunnable = new Runnable() {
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
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
			String sZoneID = prefs.getString("AdPublisherID", "");

			try {
				// Load Ad View
		    	if (!getResources().getString(R.string.bOverrideAd).equals("Y") && !sZoneID.equals("0") && !sZoneID.equals("") && !sZoneID.equalsIgnoreCase(sCurrentPubID)) {
		    		Log.i(getClass().getSimpleName(),"Load AdView for Publisher ID: (" + sZoneID + ")");
		    		RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.admob);
		    		layout.removeAllViews();

		    		if (sZoneID.startsWith("mm")) {
			    		Log.i(getClass().getSimpleName(),"Load Millennial Media");
			    		sCurrentPubID = sZoneID;

			    		adViewMM = new MMAdView(activity);
			    		
						// replace removes every "mm", so "mm12345" becomes "12345".
						String sZoneIDalt = sZoneID.replace("mm","");
						adViewMM.setApid(sZoneIDalt);
						adViewMM.setId(MMSDK.getDefaultAdId());

			            // default size for a 320x50 placement
			            int width = BANNER_AD_WIDTH;
			            int height = BANNER_AD_HEIGHT;

			            // The largest placement that fits the screen width wins: 728x90, then
			            // 480x60, else 320x50. On a 1080 px screen at density 2.0, 728 dp needs
			            // 1456 px and fails, while 480 dp needs 960 px and fits, giving 480x60.
			            if (canFit(IAB_LEADERBOARD_WIDTH)) {
			                width = IAB_LEADERBOARD_WIDTH;
			                height = IAB_LEADERBOARD_HEIGHT;
			            } else if (canFit(MED_BANNER_WIDTH)) {
			                width = MED_BANNER_WIDTH;
			                height = MED_BANNER_HEIGHT;
			            }
			            adViewMM.setWidth(width);
			            adViewMM.setHeight(height);
			            
						Log.i(getClass().getSimpleName(),"Placement Width = " + width + ", Height = " + height);

						// Convert from DP to pixels
			            int widthDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, getResources().getDisplayMetrics());
			            int heightDP = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getResources().getDisplayMetrics());
			            
						RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(widthDP, heightDP);
						params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						params.addRule(RelativeLayout.CENTER_HORIZONTAL);
						layout.addView(adViewMM, params);

						// Adding some Keywords
						Map<String, String> metaData = new HashMap<String, String>();
						metaData.put("keywords", getResources().getString(R.string.description));
						
						MMRequest request = new MMRequest();
						request.setMetaValues(metaData);
						
						adViewMM.setMMRequest(request);

						// Listen for ad events
						adViewMM.setListener(new AdListener(layout, heightDP));
	
						// Start the ad
				    	adViewMM.getAd();

			    		if (adViewMM != null) {
			    			setMmHandler(new RefreshHandler(adViewMM));
						}
	
			    		adView = null;

		    		} else {
			    		Log.i(getClass().getSimpleName(),"Load AdMob");

			    		sCurrentPubID = sZoneID;

			    		adView = new AdView(activity);
				    	adView.setAdUnitId(sZoneID);
				    	adView.setAdSize(AdSize.SMART_BANNER);

				    	RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				    			ViewGroup.LayoutParams.MATCH_PARENT,
				    			ViewGroup.LayoutParams.WRAP_CONTENT);
				    	layout.addView(adView, params);

						AdRequest adRequest = new AdRequest.Builder()
							.build();

				        adView.loadAd(adRequest);
	
				        // Clears the other banner type's references so that only the active banner
				        // keeps a view and a handler.
				        adViewMM = null;
			    		setMmHandler(null);
		    		}
		    	}
	
				// Don't display Ads
		    	if (sZoneID.equals("0") || sZoneID.equals("")) {
		    		// Switch off if not already off
		    		if (!sCurrentPubID.equalsIgnoreCase("0") && !sCurrentPubID.equalsIgnoreCase("")) {
		    			Log.i(getClass().getSimpleName(),"Remove Banner");
		    			RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.admob);
		    			layout.removeAllViews();

		    			sCurrentPubID = sZoneID;
				        
				        adView = null;
				        adViewMM = null;
			    		setMmHandler(null);
		    		}

		    	}
	
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		/**
		 * Converts the ad width from dp to pixels at the current density and compares it with the
		 * full display width, not the width of the parent layout.
		 */
		protected boolean canFit(int adWidth) {
			// Convert from DP to pixels
            int widthDp = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth, getResources().getDisplayMetrics());

            // get the absolute device display width
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            return metrics.widthPixels >= widthDp;
		}
	}

	/**
	 * Returns the MMAdView refresh handler, which is null unless the current banner is an
	 * MMAdView.
	 */
	public RefreshHandler getMmHandler() {
		return mmHandler;
	}

	public void setMmHandler(RefreshHandler mmHandler) {
		this.mmHandler = mmHandler;
	}	

}
