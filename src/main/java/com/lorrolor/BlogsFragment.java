/*
 * Shows the blog posts of an XML feed as a list, keeps the raw feed in a private file, and reads
 * owner profile values from the same feed. When the page is selected, LoadCachedFilesTask parses
 * the cached file with parseXML and posts setFeedItems to the main thread, then either refreshes
 * after an app upgrade or asks CheckForNewItems whether the server holds a newer post id. refresh
 * and onRefresh start DownloadRSSTask, which rewrites the cache, parses it and hands the items to
 * setFeedItems. setFeedItems fills the package's FeedAccount singleton arrays, which
 * BlogsListingRowAdapter and BlogActivity read by index. A live event found through LiveEventTask
 * and the billing service, and a survey link from the feed, each add one leading row, and adapter
 * and click handler must apply the same offsets.
 */
package com.lorrolor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.vending.billing.BillingParameters;
import com.android.vending.billing.IInAppBillingService;
import com.android.vending.billing.QueryBillingTask;
import com.lorrolor.categories.BlogsActivity;
import com.lorrolor.donation.DonationActivity;
import com.lorrolor.liveevent.LiveEventActivity;
import com.lorrolor.liveevent.LiveEventTask;
import com.lorrolor.music.MusicPlayerActivity;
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
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * One instance receives list clicks, pull-to-refresh, live event lookups and billing query
 * results, and its nested tasks write straight back into its fields.
 */
@SuppressLint("InlinedApi")
public class BlogsFragment extends Fragment implements AdapterView.OnItemClickListener, SwipeRefreshLayout.OnRefreshListener, LiveEventTask.LiveEventDelegate, QueryBillingTask.QueryBillingDelegate {
	private ProgressBar loadingBar;
	private ListView itemsListView;
	private AdView adView;		// google admob

    /**
     * Millennial Media banner. While it is set, adView is null, and the reverse, so only one
     * banner kind sits in the layout.
     */
    private MMAdView adViewMM;  //MillennialMedia Ad

    /**
     * Billing service binder, set in onServiceConnected and cleared when the connection drops.
     */
    private IInAppBillingService mService;
    /**
     * Refresh handler for the Millennial banner, replaced or cleared by LoadBannerTask each time
     * the banner kind changes.
     */
    private RefreshHandler mmHandler;
    /**
     * Analytics tracker. parseXML swaps it for a new one when the feed's ga value differs from the
     * one saved before.
     */
    private Tracker myTracker;

	/**
	 * Feed address from shared preferences, read in onCreateView. It is empty when nothing was
	 * stored, and DownloadRSSTask then fails and returns null.
	 */
	private String mURL_XML_Blogs = null;
	/**
	 * Address that returns only the newest post id as plain text, used by CheckForNewItems.
	 */
	private String mURL_XML_LatestID = null;
	/**
	 * Shared by every adapter built by this fragment. The first adapter creates it from the system
	 * service, and later adapters reuse it.
	 */
	private LayoutInflater inflater = null;
	/**
	 * Category filter for parseXML. When empty, every titled item is kept. Otherwise only items
	 * whose categoryid matches it, ignoring case, are kept.
	 */
	private String strCategoryID = "";
	/**
	 * Category name that onPageSelected shows in the action bar ahead of the default titles.
	 */
	private String strCategory = "";
	/**
	 * Publisher id of the banner now in the layout. showBanner rebuilds the banner only when the
	 * stored id differs from it.
	 */
	private String sCurrentPubID = "";
	private boolean bAdLoaded = true;
	/**
	 * Header text of the first list row, set at the end of each parseXML call.
	 */
	private String title = "";
    /**
     * Set only while it is 0, from the blogid of the first titled item parsed before the category
     * filter. Later parses leave it as it is, and CheckForNewItems compares the server's newest id
     * against it.
     */
    private int latestblogid = 0;
	/**
	 * Index into the categories FeedAccount arrays that selects this page's category id and title.
	 */
	private int iSelected;
	/**
	 * A first-tab page loads itself in onCreateView. Other pages wait until onPageSelected is
	 * called.
	 */
	private boolean bFirstTab = false;
	/**
	 * When true, every onPageSelected reloads the cached feed, because several blog pages fill the
	 * same FeedAccount singleton.
	 */
	private boolean bMultipleBlogs = false;
	/**
	 * True until the first onPageSelected call, so each page reloads its cache at least once.
	 */
	private boolean bFirstLoad = true;
    /**
     * Set by DownloadRSSTask just before parsing, so that parseXML saves the links label only for
     * network data. parseXML then clears it.
     */
    private boolean bRefreshing = false;
    /**
     * Fixed page title that takes the place of the feed's own title when it is non-empty.
     */
    private String titleOverride = "";
    /**
     * Set once the billing query or the splash activity reports that the event was bought. It
     * decides whether tapping the event row plays the event or shows the splash.
     */
    private boolean bPurchasedIAP = false;
    /**
     * Whether the event is live at the moment, recomputed when billing returns, when the splash
     * returns and when the timer fires.
     */
    private boolean bLiveEventNow = false;
    /**
     * Timer that reruns the live event check at the event's start or end. scheduleEventRefresh,
     * the timer task and onDestroy cancel it.
     */
    private Timer mEventTimer = null;
    private boolean bDarkTheme = false;
    /**
     * Survey address and row text, both taken from the feed. The survey row shows only when both
     * are non-empty.
     */
    private String sOwnerSurvey = "";
    private String sOwnerSurveyText = "";
    private SurveyMonkey surveyMonkey = null;

	/**
	 * Fixed id, so a later live event notification replaces an earlier one instead of stacking.
	 */
	public static final int NOTIFICATION_ID_LIVE_EVENT = 50;

	/**
	 * Event details from LiveEventTask. queryComplete and onActivityResult add the event name,
	 * description, price and purchase flag. It stays null until retrieveIAP runs, and that keeps
	 * handleLiveEvent from querying again.
	 */
	private Map<String, String> itemIAP;
	/**
	 * Used for both connect and read timeouts. TimeUnit converts it to 20000 ms.
	 */
	private static final int timeoutSeconds = 20;

	/**
	 * Alias of this, passed to QueryBillingTask from inside the anonymous ServiceConnection, where
	 * this means the connection.
	 */
	private final BlogsFragment activity = this;

	/**
	 * Private file that DownloadRSSTask overwrites and LoadCachedFilesTask reads back.
	 */
	public static final String cacheFilename = "blogs.xml";
	
	/**
	 * Needed when the system recreates the fragment. It sets no arguments, so the fields keep
	 * their defaults unless arguments were saved earlier.
	 */
	public BlogsFragment() { }
	
	/**
	 * Stores no arguments, so onCreateView's restore branch does not run for an instance built
	 * this way.
	 */
	public BlogsFragment(boolean bFirstTab) { 
		this.iSelected = 0;
		this.bFirstTab = bFirstTab;
	}
	
	/**
	 * Reads the category id and title at iSelected, which must be a valid index into both
	 * categories arrays. It also saves both values as arguments so onCreateView can rebuild them
	 * after recreation.
	 */
	public BlogsFragment(boolean bFirstTab, int iSelected) { 
		this.iSelected = iSelected; 	
		this.bFirstTab = bFirstTab; 
		this.strCategoryID = com.lorrolor.categories.FeedAccount.getInstance().getItemIDArray()[iSelected];
		this.titleOverride = com.lorrolor.categories.FeedAccount.getInstance().getTitleArray()[iSelected];
		Bundle args = new Bundle();
		args.putBoolean("bFirstTab", bFirstTab);
		args.putInt("iSelected", iSelected);
		setArguments(args);
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.blogs_list, container, false);

        super.onCreate(savedInstanceState);

        // a category page restored by the system gets its category back
        if (getArguments() != null) {
            // Runs for every instance built with the two-argument constructor too. It reads the
            // same index again and fetches the category values from the singleton once more.
            bFirstTab = getArguments().getBoolean("bFirstTab");
            iSelected = getArguments().getInt("iSelected");
            strCategoryID = com.lorrolor.categories.FeedAccount.getInstance().getItemIDArray()[iSelected];
            titleOverride = com.lorrolor.categories.FeedAccount.getInstance().getTitleArray()[iSelected];
        }

        // get URL from Shared Preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        // Both feed addresses default to empty strings, so they are never null.
        mURL_XML_Blogs = preferences.getString("URL_GETBLOGS", "");
        Log.v(this.getClass().getSimpleName(),"Blogs RSS URL:" + mURL_XML_Blogs);
        mURL_XML_LatestID = preferences.getString("URL_GETLATESTBLOGID", "");
        Log.v(this.getClass().getSimpleName(),"Latest Blog ID URL:" + mURL_XML_LatestID);
		
		bFirstLoad = true;
		// Resource-driven and fixed for this instance, so it is computed once per view creation.
		bMultipleBlogs = isMultipleBlogs();

        loadingBar = (ProgressBar) rootView.findViewById(R.id.listProgressBar);
        itemsListView = (ListView) rootView.findViewById(R.id.listView);

        // The layout may lack a donate button, hence the null check.
        Button btnDonate = (Button) rootView.findViewById(R.id.btnDonate);
        if (btnDonate != null) {
            btnDonate.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    startActivity(new Intent(getActivity(), DonationActivity.class));
                }
            });
        }

        // Exact, case-sensitive match on "Y". Any other value keeps the layout's default
        // background.
        if(getResources().getString(R.string.bDarkTheme).equals("Y")){
            Log.v(this.getClass().getSimpleName(),"Set Dark Theme");
            itemsListView.setBackgroundColor(Color.BLACK);
            bDarkTheme = true;
        }

        // A pull gesture calls onRefresh, which starts a fresh download.
        final SwipeRefreshLayout mPullToRefreshLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.ptr_layout);
        mPullToRefreshLayout.setOnRefreshListener(this);

        // The cast requires the application class to be AnalyticsApplication, and the tracker it
        // returns may later be replaced in parseXML.
        AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
        myTracker = application.getDefaultTracker();

        // Only the first tab loads at once. Clearing bFirstLoad afterwards means a later
        // onPageSelected reloads the cache only when several blog tabs exist.
        if(bFirstTab)
        {
            onPageSelected();
            bFirstLoad = false;
        }

        return rootView;
    }

    /**
     * Reloads the list when required, sets the action bar title, starts the live event lookup once
     * and records a screen view and an event hit. onCreateView calls it for the first tab.
     */
    public void onPageSelected(){
        Log.i(this.getClass().getSimpleName(), "onPageSelected: " + this.getClass().getCanonicalName());

		// if there is more than 1 blogs tab then display it
		if((bFirstLoad) || (bMultipleBlogs)){
			new LoadCachedFilesTask(this).execute();
		}
		
        // Title order is the category name, then the tabBlogs string when non-empty, then the app
        // name.
        if(strCategory != null && !strCategory.equalsIgnoreCase(""))
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(strCategory);
        else if(!getResources().getString(R.string.tabBlogs).equalsIgnoreCase(""))
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.tabBlogs));
        else
            ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.app_name));

        // if live event is enabled then retrieve it
        handleLiveEvent();

        // Reload the banner
        if (!bAdLoaded)
            new LoadBannerTask().execute();

        myTracker.setScreenName(getResources().getString(R.string.app_name));
        myTracker.send(new HitBuilders.ScreenViewBuilder().build());
        myTracker.send(new HitBuilders.EventBuilder().setCategory(getResources().getString(R.string.app_name)).setAction("Main").setLabel(null).build());
    }

    /**
     * Called on background threads by both loading tasks. It returns the kept items and, on the
     * side, sets title and latestblogid, saves owner profile values, passes header data to other
     * FeedAccount classes and posts header color and menu updates to the UI thread. An item field
     * whose blogid is missing or not numeric makes Integer.parseInt throw, and the exception
     * reaches the calling task.
     */
    public List<Map<String, String>> parseXML(String feedStr, Activity activity) throws XmlPullParserException, IOException {

        XmlPullParserFactory pullParserFactory;
        List<Map<String, String>>items = null;
        Map<String, String> currentItem = null;
        Map<String, String> userList = null;

        pullParserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser parser = pullParserFactory.newPullParser();

        // Namespace processing off means prefixed element names arrive unchanged.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(feedStr));
        int parserEvent = parser.getEventType();		// initial event type
        String name="",lastName="";

		// With no override, title is blanked and later refilled from the feed's profile title.
		if((titleOverride == null) || (titleOverride.equalsIgnoreCase("")))
			title = "";
        while (parserEvent != XmlPullParser.END_DOCUMENT) {
            // getName returns null for text events, so the name from the previous event, kept in
            // lastName, tells which element a text belongs to.
            name = parser.getName();

            switch (parserEvent) {
                case XmlPullParser.START_DOCUMENT:
                    // START_DOCUMENT is the first event, so both maps exist before any tag is
                    // handled.
                    items = new ArrayList<>();
                    userList = new HashMap<>(); // for profile info
                    break;

                case XmlPullParser.START_TAG:
                    // Attributes go in as "element:attribute". For example, lastupdate on
                    // photosheader outside any item becomes the profile key
                    // "photosheader:lastupdate". The item tag's own attributes land in userList,
                    // because currentItem is still null when that tag is handled.
                    if (currentItem != null) {
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            String attrib = parser.getAttributeName(i);
                            String value = parser.getAttributeValue(null, attrib);
                            currentItem.put(name+":"+attrib, value);
                        }
                    } else {
                        for (int i = 0; i < parser.getAttributeCount(); i++) {
                            String attrib = parser.getAttributeName(i);
                            String value = parser.getAttributeValue(null, attrib);
                            userList.put(name+":"+attrib, value);
                        }
                    }
					// An item start tag seen while an item is open does not open a second map.
					if (name.equalsIgnoreCase("item") && (currentItem == null)) {
						currentItem = new HashMap<>();
					}

                    break;

                case XmlPullParser.END_TAG:
                    // Keeps the finished item only when its title is non-empty. currentItem is
                    // cleared either way, so the next item starts fresh.
                    if (name.equalsIgnoreCase("item") && (currentItem != null)) {
						if(items != null && currentItem.get("title") != null &&
						 !currentItem.get("title").equalsIgnoreCase("")){

                            if(latestblogid == 0)
                                latestblogid = Integer.parseInt(currentItem.get("blogid"));

							String strBlogCat = currentItem.get("categoryid");

							// Example: with strCategoryID "3", an item whose categoryid is "3" is
							// kept and one with "5" is dropped. With an empty id, both are kept.
							if(strCategoryID == null || strCategoryID.equalsIgnoreCase(""))
								items.add(currentItem);
							else if(strCategoryID.equalsIgnoreCase(strBlogCat))
								items.add(currentItem);
						}
                        currentItem = null;
                    }
                    break;

                case XmlPullParser.TEXT:
                    // Inside an item, <title>Post</title> gives a start tag that sets lastName to
                    // "title" and a text event that stores "Post" under "title". A repeated child
                    // element overwrites the earlier value.
                    if ((lastName != null) && (currentItem != null) && (!parser.isWhitespace())) {
						currentItem.put(lastName, parser.getText());
                    }
                    // Outside items, only the first non-whitespace text for each name is kept, so
                    // a channel-level title read early wins over any later one.
                    if(currentItem == null)
                        if(userList.get(lastName) == null)
                        {
                            try {
                                if(!parser.isWhitespace())
                                    userList.put(lastName, parser.getText());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    break;
            }
            // After a text event lastName becomes null, because getName returned null there.
            lastName = name;
            parserEvent = parser.next();
        }

		// set the title
		if((titleOverride != null) && (!titleOverride.equalsIgnoreCase("")))
			title = titleOverride;
		else {
			title = userList.get("title");
			Log.i(this.getClass().getSimpleName(),"Title: " + userList.get("title"));
		}

        // Save owner's website, email and phone number in preferences
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(activity);
        // Read before the editor overwrites OWNER_GA, so the change test further down compares the
        // old value with the new one.
        String prevGA = preferences.getString("OWNER_GA","");
        if(prevGA == null){ prevGA = ""; }
        SharedPreferences.Editor edit = preferences.edit();
        edit.putString("OWNER_DESCRIPTION", userList.get("description"));
        edit.putString("OWNER_EMAIL", userList.get("email"));
        edit.putString("OWNER_SITE", userList.get("website"));
        edit.putString("OWNER_TWITTER", userList.get("twitter"));
        edit.putString("OWNER_FACEBOOK", userList.get("facebook"));
        edit.putString("OWNER_YOUTUBE", userList.get("youtube"));
        edit.putString("OWNER_INSTAGRAM", userList.get("instagram"));
        edit.putString("OWNER_BLOGTALK", userList.get("blogtalkradio"));
        edit.putString("OWNER_SOUNDCLOUD", userList.get("soundcloud"));
        edit.putString("OWNER_MUSICFEED", userList.get("musicfeed"));
        edit.putString("OWNER_MIXCLOUD", userList.get("mixcloud"));
        edit.putString("OWNER_AUDIOSOURCE", userList.get("audiosource"));
        edit.putString("OWNER_VIMEO", userList.get("vimeo"));
        edit.putString("OWNER_FLICKR", userList.get("flickr"));
        edit.putString("OWNER_AUDIOSTREAM", userList.get("audiostream"));
        edit.putString("OWNER_AUDIOSTREAMNAME", userList.get("audiostreamname"));
        edit.putString("OWNER_PLAYLISTID", userList.get("playlistid"));
        // showBanner reads this key to choose and load the banner.
        edit.putString("AdPublisherID", userList.get("apublisherid"));
        edit.putString("OWNER_PRIMARYCOLOR", userList.get("primarycolor"));
        edit.putString("OWNER_SECCOLOR", userList.get("seccolor"));
        edit.putString("OWNER_PHONE", userList.get("phonenum"));
        edit.putString("OWNER_TEXT", userList.get("textnum"));
        edit.putString("OWNER_BBWORLD", userList.get("bbworld"));
        edit.putString("OWNER_AMAZON", userList.get("amazon"));
        edit.putString("OWNER_PACKAGE", userList.get("package"));
        edit.putString("OWNER_HOME_MENU_URL", userList.get("homemenu"));
        edit.putString("OWNER_HOME_MENU_TEXT", userList.get("homemenutext"));
        edit.putString("OWNER_GA", userList.get("ga"));
        edit.putString("OWNER_AUDIOMACK", userList.get("audiomack"));
        edit.putString("OWNER_PERISCOPE", userList.get("periscope"));
        edit.putString("OWNER_VIDEO_STREAM_NAME", userList.get("videostreamname"));
        edit.putString("OWNER_VIDEO_STREAM_LINK", userList.get("videostreamlink"));
        edit.putString("OWNER_VIDEO_STREAM_EMBED", userList.get("videostreamembed"));
        edit.putString("OWNER_CONTACT_LABEL", userList.get("contactlabel"));
        edit.putString("OWNER_LIVE_EVENT", userList.get("liveevent"));
        edit.putString("OWNER_SURVEY", userList.get("surveymonkey"));
        edit.putString("OWNER_SURVEY_TEXT", userList.get("surveytext"));

        // The links label is updated only after a network download, not when the cache is parsed
        // again.
        if(bRefreshing)
            edit.putString("OWNER_LINKS_LABEL", userList.get("linkslabel"));

        // commit writes synchronously, so the banner task started below reads the new publisher
        // id.
        edit.commit();

        final String sPrimaryColor = userList.get("primarycolor");
        final String sSecColor = userList.get("seccolor");
        final Activity finalActivity = activity;
        // parseXML runs on a background thread, and action bar and menu changes must run on the UI
        // thread.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                setHeaderColor(finalActivity, sPrimaryColor, sSecColor);
                setHomeMenu(finalActivity);
            }
        });

        // Photo, video and radio header values are passed on only when present. The music header
        // values below are passed even when null.
        String sPhotosHeaderDate = userList.get("photosheader:lastupdate");
        if(sPhotosHeaderDate != null)
            com.lorrolor.photo.FeedAccount.setHeaderDate(sPhotosHeaderDate);
        String sPhotosHeaderURL = userList.get("photosheader");
        if(sPhotosHeaderURL != null)
            com.lorrolor.photo.FeedAccount.setHeaderURL(sPhotosHeaderURL);

        String sVideosHeaderDate = userList.get("videosheader:lastupdate");
        if(sVideosHeaderDate != null)
            com.lorrolor.video.FeedAccount.setHeaderDate(sVideosHeaderDate);
        String sVideosHeaderURL = userList.get("videosheader");
        if(sVideosHeaderURL != null)
            com.lorrolor.video.FeedAccount.setHeaderURL(sVideosHeaderURL);

        String sRadioHeaderDate = userList.get("radiophoto:lastupdate");
        if(sRadioHeaderDate != null)
            com.lorrolor.radio.FeedAccount.setHeaderDate(sRadioHeaderDate);
        String sRadioHeaderURL = userList.get("radiophoto");
        if(sRadioHeaderURL != null)
            com.lorrolor.radio.FeedAccount.setHeaderURL(sRadioHeaderURL);

        String sMusicHeaderDate = userList.get("musicheader:lastupdate");
        com.lorrolor.music.FeedAccount.setHeaderDate(sMusicHeaderDate);
        String sMusicHeaderURL = userList.get("musicheader");
        com.lorrolor.music.FeedAccount.setHeaderURL(sMusicHeaderURL);

        // A missing ga value counts as empty, so "" against "" is no change and keeps the current
        // tracker.
        String currentGA = userList.get("ga");
        if(currentGA == null) { currentGA = ""; }

        Log.i(this.getClass().getSimpleName(),"Google Analytics: Previous - " + prevGA + " / Current - " + currentGA);
        // A changed ga value drops the cached tracker and creates a new one, and the new one at
        // once sends a screen view.
        if(!currentGA.equalsIgnoreCase(prevGA)){
            AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
            application.clearDefaultTracker();
            myTracker = application.getDefaultTracker();
            myTracker.setScreenName(getResources().getString(R.string.app_name));
            myTracker.send(new HitBuilders.ScreenViewBuilder().build());
        }

        // Skipped when the fragment has no view, because showBanner looks up the banner layout in
        // it.
        if(getView() != null)
            new LoadBannerTask().execute();

        bRefreshing = false;
        // Kept for showSurveyRow, which the adapter checks when it is built after parsing.
        sOwnerSurvey = userList.get("surveymonkey");
        sOwnerSurveyText = userList.get("surveytext");

        return items;
    }

    /**
     * Colors come without the leading '#'. For example, "3F51B5" is parsed as "#3F51B5". A bad
     * value makes parseColor throw, and the catch leaves the action bar as it was. The status bar
     * is tinted only on API 21 and later.
     */
    private void setHeaderColor(Activity activity, String sPrimaryColor, String sSecColor){

        Log.i(this.getClass().getSimpleName(),"setHeaderColor");

        // The posted runnable may run after the fragment was detached, and then getActivity() is
        // null.
        if(getActivity() == null){
            Log.v(this.getClass().getSimpleName(),"BlogsFragment is not attached to an activity so return");
            return;
        }

        if((sPrimaryColor != null) && (!sPrimaryColor.equalsIgnoreCase(""))) {
            try{
                Log.i(this.getClass().getSimpleName(), "Primary Color: " + sPrimaryColor);
                ActionBar actionBar = ((AppCompatActivity)activity).getSupportActionBar();
                ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#"+sPrimaryColor));
                actionBar.setBackgroundDrawable(colorDrawable);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    getActivity().getWindow().setStatusBarColor(Color.parseColor("#"+sPrimaryColor));
                }

                actionBar.setDisplayShowTitleEnabled(false);
                actionBar.setDisplayShowTitleEnabled(true);
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        else{ Log.i(this.getClass().getSimpleName(), "Primary Color is null or blank"); }
    }

    // force menu item redraw with Home item
    private void setHomeMenu(Activity activity){
        // Matches on the activity's simple class name before the cast. The invalidation makes the
        // activity rebuild its options menu after the owner values were saved.
        try	{
            if(activity.getClass().getSimpleName().equalsIgnoreCase("MainActivity")) {
                MainActivity mainActivity = (MainActivity) activity;
                mainActivity.supportInvalidateOptionsMenu();
            }
            if(activity.getClass().getSimpleName().equalsIgnoreCase("BlogsActivity")) {
                BlogsActivity blogsActivity = (BlogsActivity) activity;
                blogsActivity.supportInvalidateOptionsMenu();
            }
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Called by the pull gesture, which already shows the pull indicator, so only the loading bar
     * and the disabled list are set here.
     */
    @Override
    public void onRefresh() {
        loadingBar.setVisibility(View.VISIBLE);
        itemsListView.setEnabled(false);

        DownloadRSSTask refreshTask = new DownloadRSSTask(this);
        refreshTask.execute(mURL_XML_Blogs);
    }

	public void refresh(View v) {
        refresh();
    }

	/**
	 * Shows the pull indicator, shows the loading bar and disables the list while the download
	 * runs. A failure here, such as the views not existing yet, is caught so the download still
	 * starts.
	 */
	public void refresh() {

		try {
            if (getView() != null) {
                SwipeRefreshLayout mPullToRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
                mPullToRefreshLayout.setRefreshing(true);
            }
            loadingBar.setVisibility(View.VISIBLE);
            itemsListView.setEnabled(false);
		}catch (Exception e) {
			e.printStackTrace();
		}
		
    	// A new task each call, since an AsyncTask instance can be executed only once.
    	DownloadRSSTask refreshTask = new DownloadRSSTask(this);
        refreshTask.execute(mURL_XML_Blogs);
    }

    /**
     * A null list means the download or parse failed. The user then gets an error dialog, the
     * controls are restored and the list is rebuilt from whatever FeedAccount still holds.
     */
    public void setFeedItems(List<Map<String, String>> items) {

        if(items == null) {
            String error = "Network Error";
            String message = "Failed to connect to network. Please try again later.";

            // When detached, nothing is shown or reset.
            if(getActivity() != null) { // check to see if activity is in focus
                AlertDialog.Builder builder;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
                } else {
                    builder = new AlertDialog.Builder(getActivity());
                }

                builder.setTitle(error)
                        .setMessage(message)

                        .setPositiveButton("OK", null)
                        .show();

                loadingBar.setVisibility(View.INVISIBLE);
                itemsListView.setEnabled(true);

                if (getView() != null) {
                    try {
                        SwipeRefreshLayout mPullToRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
                        mPullToRefreshLayout.setRefreshing(false);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                if (getView() != null) {
                    // Rebuilds from the arrays already in FeedAccount, so the previous posts stay
                    // visible after a failed refresh.
                    BlogsListingRowAdapter adapter = new BlogsListingRowAdapter(getActivity());
                    ListView musicListView = (ListView) getView().findViewById(R.id.listView);
                    musicListView.setAdapter(adapter);
                    musicListView.setOnItemClickListener(this);
                }
            }
        }
        else {
            int numItems;
            numItems = items.size();
            // All six arrays are replaced with the same length, so index i describes the same post
            // in each. BlogActivity reads them through the selection index.
            FeedAccount.getInstance().setItemIDArray(new String[numItems]);
            FeedAccount.getInstance().setTitleArray(new String[numItems]);
            FeedAccount.getInstance().setLinkArray(new String[numItems]);
            FeedAccount.getInstance().setDateArray(new String[numItems]);
            FeedAccount.getInstance().setDescriptionArray(new String[numItems]);
            FeedAccount.getInstance().setPicArray(new String[numItems]);

            for (int i = 0; i < numItems; i++) {
                Map<String, String> item = items.get(i);
                FeedAccount.getInstance().getItemIDArray()[i] = item.get("blogid");
                FeedAccount.getInstance().getTitleArray()[i] = item.get("title");
                FeedAccount.getInstance().getLinkArray()[i] = item.get("link");
                FeedAccount.getInstance().getDateArray()[i] = item.get("pubDate");
                FeedAccount.getInstance().getDescriptionArray()[i] = item.get("description");

                // Image names get the fixed media address as a prefix. Items without an image get
                // "", which the adapter treats as having no image to download.
                if ((item.get("image") != null) && (!item.get("image").equalsIgnoreCase("")))
                    FeedAccount.getInstance().getPicArray()[i] = "http://www.media.example/images/" + item.get("image");
                else
                    FeedAccount.getInstance().getPicArray()[i] = "";
            }
            // Each call builds a new adapter, so row flags such as the event and survey rows are
            // evaluated again.
            if (getView() != null) {
                BlogsListingRowAdapter adapter = new BlogsListingRowAdapter(getActivity());
                ListView musicListView = (ListView) getView().findViewById(R.id.listView);
				musicListView.setAdapter(adapter);
				musicListView.setOnItemClickListener(this);

                if (itemsListView != null) {
                    itemsListView.setAdapter(adapter);
                    itemsListView.setOnItemClickListener(this);
                    // Re-enables the list that refresh disabled.
                    itemsListView.setEnabled(true);
                }
			}

            if (loadingBar != null)
                loadingBar.setVisibility(View.INVISIBLE);

            // Stops the pull indicator whether the load came from a pull or from refresh.
            if (getView() != null) {
                SwipeRefreshLayout mPullToRefreshLayout = (SwipeRefreshLayout) getView().findViewById(R.id.ptr_layout);
                mPullToRefreshLayout.setRefreshing(false);
            }
		}
	}

	/**
	 * Downloads the feed, overwrites the cache file and parses it, all on a background thread. The
	 * items go to setFeedItems on the main thread.
	 */
	public class DownloadRSSTask extends AsyncTask<String, Void, List<Map<String, String>>> {
        private BlogsFragment activity;

        public DownloadRSSTask(BlogsFragment activity) {
            this.activity = activity;
        }

        @Override
        protected List<Map<String, String>> doInBackground(String... urls) {
            // An empty feed address makes new URL throw. The exception is caught and the task
            // returns null.
            String rssURL = urls[0];
            URL url;
            String feedStr = "";
            List<Map<String, String>> items = null;
            InputStream inStream = null;
            FileOutputStream outputStream = null;

            try {
                try {
                    url = new URL(rssURL);
                    URLConnection con = url.openConnection();
                    // Both timeouts are 20000 ms, so a stalled server ends in an exception and a
                    // null result.
                    con.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
                    con.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));

                    inStream = con.getInputStream();

					BufferedReader in = new BufferedReader(new InputStreamReader(inStream));
					String str;
					// readLine drops line endings, so each line is rejoined with "\n" before
					// caching and parsing.
					while ((str = in.readLine()) != null) {
						feedStr += (str + "\n");
					}
					in.close();


                    // MODE_PRIVATE overwrites the previous cache file. The file is written only
                    // while the fragment is attached.
                    if(getActivity() != null) {
                        outputStream = getActivity().openFileOutput(cacheFilename, Context.MODE_PRIVATE);
                        outputStream.write(feedStr.getBytes());
                    }

                    outputStream.close();
					
					// Set just before parsing so parseXML saves the links label for network data.
					bRefreshing=true;
                    items = activity.parseXML(feedStr, getActivity());
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } finally {
                if (inStream != null) {
                    try {
                        inStream.close();
                    } catch (IOException e) {
                        // Ignore.
                    }
                }
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        // Ignore.
                    }
                }
            }

            return items;
        }

        @Override
        protected void onPostExecute(List<Map<String, String>> items) {
            // onPostExecute runs on the main thread, so setFeedItems may touch views.
            if(activity != null)
                activity.setFeedItems(items);
        }
    }

    /**
     * Reads the cached feed on a background thread. If it exists, the task parses it, shows it and
     * then checks for newer data. If it is missing or reading fails, the task starts a network
     * refresh on the main thread.
     */
    public class LoadCachedFilesTask extends AsyncTask<String, Void, String> {
        private BlogsFragment activity;

        public LoadCachedFilesTask(BlogsFragment activity) {
            this.activity = activity;
        }
        @Override
        protected String doInBackground(String... strings) {
            try {
                String inputString;
                // getFileStreamPath points at the same private file that DownloadRSSTask writes.
                File cacheImageFile = getActivity().getFileStreamPath(cacheFilename);
                if (cacheImageFile.exists()) {
                    BufferedReader inputReader = new BufferedReader(new InputStreamReader(getActivity().openFileInput(cacheFilename)));
                    StringBuffer stringBuffer = new StringBuffer();

                    while ((inputString = inputReader.readLine()) != null) {
                        stringBuffer.append(inputString + "\n");
                    }
                    inputReader.close();

                    // Parsing happens here on the background thread. Only the list update and the
                    // checks below are posted to the main thread.
                    List<Map<String, String>> items = activity.parseXML(stringBuffer.toString(), getActivity());

                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    final List<Map<String, String>> finalItems = items;
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // The fragment may be detached by the time the runnable runs.
                            if(getActivity() == null)
                                return;
                            if(finalItems != null)
                                setFeedItems(finalItems);

                            // Refreshes on first run, or when the app's versionCode is above the
                            // stored one. For example, stored "12" and versionCode 13 trigger a
                            // refresh and store "13". Equal values lead to only the cheap
                            // newest-id check.
                            try{
                                boolean bRefresh = false;
                                PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                                int versionNumber = pInfo.versionCode;
                                Log.i(this.getClass().getSimpleName(), "Version of Current App: " + String.valueOf(versionNumber));

                                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                                String strPrefCurrentVers = preferences.getString("PREF_CURRENT_VERSION", "");
                                Log.i(this.getClass().getSimpleName(), "PREF_CURRENT_VERSION: " + strPrefCurrentVers);

                                if(strPrefCurrentVers.equalsIgnoreCase("")){
                                    bRefresh = true;
                                }
                                else{
                                    int iCurrent = Integer.parseInt(strPrefCurrentVers);
                                    if(iCurrent < versionNumber)
                                        bRefresh = true;
                                }

                                if(bRefresh){
                                    Log.i(this.getClass().getSimpleName(), "Newer Version so refresh app.");
                                    refresh();
                                    SharedPreferences.Editor edit = preferences.edit();
                                    edit.putString("PREF_CURRENT_VERSION", String.valueOf(versionNumber));
                                    edit.commit();
                                }
                                else{
                                    // The constructor argument is not kept. The task compares the
                                    // server's newest id with latestblogid, set by the parse
                                    // above.
                                    CheckForNewItems checkTask = new CheckForNewItems(activity);
                                    checkTask.execute(mURL_XML_LatestID);
                                }
                            }catch(PackageManager.NameNotFoundException nnfe){
                            }
                        }
                    };

                    mainHandler.post(myRunnable);
                }
                else {
                    // No cache yet means nothing to show, so a full download starts at once.
                    Log.i(this.getClass().getSimpleName(), "Cached File Does NOT Exist.  Refresh!");
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            Log.i(this.getClass().getSimpleName(), "We don't have the latest items so retrieve them.");
                            BlogsFragment.this.refresh();
                        }
                    };

                    mainHandler.post(myRunnable);
                }
            } catch (Exception e) {
                // Any read or parse failure falls back to a network refresh, posted to the main
                // thread because refresh touches views.
                e.printStackTrace();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        refresh();
                    }
                });
            }
            return null;
        }
    }

	/**
	 * Takes effect at the next parseXML call, which filters items by this id.
	 */
	public void setCategoryId(String strCatId){
		this.strCategoryID = strCatId;
	}
	
	public String getCategoryId(){
		return this.strCategoryID;
	}
	
	/**
	 * Also sets titleOverride, so the next parse uses the category name as the header title.
	 */
	public void setCategory(String strCategory){
		this.strCategory = strCategory;
		this.titleOverride = strCategory;
	}
	
	public String getCategory(){
		return this.strCategory;
	}
	
	/**
	 * Removes the event and survey row offsets before indexing FeedAccount. With both rows shown,
	 * position 2 becomes 0 and opens the first post.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
        // Covers the placeholder row shown when no posts are loaded.
        if (FeedAccount.getInstance().getItemIDArray() == null || FeedAccount.getInstance().getItemIDArray().length == 0)
            return;

        if (this.showLiveEventRow()) {
            position--;
            if (position == -1) {
                // The event row plays the event only when the event is live and bought. Otherwise
                // it opens the splash page.
                if (LiveEventTask.isEventLive(itemIAP)) {
                    if (bPurchasedIAP) launchEvent();
                    else showSplash();
                } else
                    showSplash();
                return;
            }
        }

        // When the survey row is shown, its branch also opens posts. The plain path below serves
        // lists without a survey row.
        if (this.showSurveyRow()) {
            position--;
            if (position == -1)
                launchSurvey();
            else {
                Log.v(this.getClass().getSimpleName(), "Blog ID: " + FeedAccount.getInstance().getItemIDArray()[position]);
                Log.v(this.getClass().getSimpleName(), "Title: " + FeedAccount.getInstance().getTitleArray()[position]);
                Log.v(this.getClass().getSimpleName(), "Date/Time: " + FeedAccount.getInstance().getDateArray()[position]);

                // BlogActivity reads the post at these indexes from the same singleton.
                FeedAccount.getInstance().setSelectionIndex(position);
                FeedAccount.getInstance().setCurrentIndex(position);
                startActivity(new Intent(getActivity(), BlogActivity.class));
            }
            return;
        }

        Log.v(this.getClass().getSimpleName(), "Blog ID: " + FeedAccount.getInstance().getItemIDArray()[position]);
        Log.v(this.getClass().getSimpleName(), "Title: " + FeedAccount.getInstance().getTitleArray()[position]);
        Log.v(this.getClass().getSimpleName(), "Date/Time: " + FeedAccount.getInstance().getDateArray()[position]);

        FeedAccount.getInstance().setSelectionIndex(position);
		FeedAccount.getInstance().setCurrentIndex(position);
		startActivity(new Intent(getActivity(), BlogActivity.class));
	}
	
	/**
	 * Copies FeedAccount's array references and the event and survey flags at construction. A list
	 * change therefore needs a new adapter, which is why setFeedItems builds one each time. Row
	 * order is the event row, then the survey row, then the posts, the first of them drawn as a
	 * feature row.
	 */
	public class BlogsListingRowAdapter extends BaseAdapter {
		
		private Activity activity;
		private String[] titleArray;
		private String[] dateArray;
		private String[] imageURLArray;
        private boolean bShowEvent = false;
        private boolean bShowSurvey = false;

		public BlogsListingRowAdapter(Activity a) {
			activity = a;
			titleArray = FeedAccount.getInstance().getTitleArray();
			dateArray = FeedAccount.getInstance().getDateArray();
			imageURLArray = FeedAccount.getInstance().getPicArray();
            bShowEvent = showLiveEventRow();
            bShowSurvey = showSurveyRow();
			
			if(inflater == null)
				inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Example: 5 posts plus event and survey rows gives 7. When the arrays were never set, the
		 * count starts at 1 for the placeholder row. An empty array starts at 0.
		 */
		public int getCount() {
            int iCount = 1;
            if (titleArray != null)
                iCount=titleArray.length;
            if(bShowEvent)
                iCount++;
            if(bShowSurvey)
                iCount++;

			return iCount;
		}

		/**
		 * Both return the position, since rows are looked up by index in FeedAccount.
		 */
		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = null;
			try {
                // Removes the event row's offset. Position -1 is that row itself.
                if(bShowEvent){
                    position--;
                    if (position == -1) {
                        v = inflater.inflate(R.layout.live_event_row, parent, false);

                        TextView title = (TextView)v.findViewById(R.id.titleTextView);
                        title.setText(itemIAP.get("event_name"));
                        TextView secondLine = (TextView)v.findViewById(R.id.liveEventSecondLine);
                        // Shows "Listen Now" while live. Otherwise it shows the start time from
                        // event_start converted to a shorter form.
                        if (bLiveEventNow)
                            secondLine.setText("Listen Now");
                        else {
                            String sEventStart = itemIAP.get("event_start");

                            SimpleDateFormat dateFormatLong = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
                            // With strict parsing, a start time that does not fit the pattern
                            // throws. The outer catch then returns the row with only its title
                            // filled in.
                            dateFormatLong.setLenient(false);
                            Date dtStart = dateFormatLong.parse(sEventStart);

                            SimpleDateFormat dateOutput = new SimpleDateFormat("EEE, MMMM d 'at' hh:mm a", Locale.US);
                            String sEventText = "Starts: " + dateOutput.format(dtStart);

                            secondLine.setTextSize(14);
                            secondLine.setText(sEventText);
                        }

                        // Shows the spinner placed beside the thumbnail before the image download
                        // starts.
                        View parentView = (View) v.findViewById(R.id.thumbImageView).getParent();
                        if (parentView != null) {
                            ProgressBar spinner = (ProgressBar) parentView.findViewById(R.id.progressBar);
                            if (spinner != null) {
                                spinner.setVisibility(View.VISIBLE);
                            }
                        }

                        // Starts the image download for this row's thumbnail.
                        ImageView thumbImageView = (ImageView) v.findViewById(R.id.thumbImageView);
                        DownloadImageTask task = new DownloadImageTask(thumbImageView);
                        task.execute(itemIAP.get("event_pic"));

                        // Schedules the next check at the start when the event is not live, or at
                        // the end when it is. Each time this row is drawn, the previous timer is
                        // replaced.
                        if(!LiveEventTask.isEventLive(itemIAP))
                            scheduleEventRefresh(itemIAP.get("event_start"));
                        else
                            scheduleEventRefresh(itemIAP.get("event_end"));

                        return v;
                    }
                }
                // Removes the survey row's offset. Position -1 is that row itself.
                if(bShowSurvey){
                    position--;
                    if(position == -1) {
                        v = inflater.inflate(R.layout.survey_row, parent, false);

                        TextView title = (TextView) v.findViewById(R.id.titleTextViewSurvey);
                        title.setText(sOwnerSurveyText);

                        return v;
                    }
                }
                // From here the position indexes the post arrays directly.
                if ((titleArray != null) && (titleArray.length != 0)) {
                    String strImage = imageURLArray[position];

					// The first post uses the feature layout with the header title. Its image name
					// drops the "-s" suffix, so "pic-s.jpg" loads as "pic.jpg".
					if(position == 0) {
                        v = inflater.inflate(R.layout.blogs_list_feature, parent, false);
                        if(strImage != null)
                            strImage = strImage.replace("-s.jpg",".jpg");

						TextView blogTitle = (TextView)v.findViewById(R.id.blogTitle);

						// This title is the fragment's header text field. The TextView named title
						// is declared further down.
						if((title != null) && (!title.equalsIgnoreCase(""))) {
							blogTitle.setText(title);
                            // The chosen header is also saved in FeedAccount, falling back to the
                            // BlogTitle string when the feed has none.
                            FeedAccount.getInstance().setBlogTitle(title);
                        }else {
							blogTitle.setText(getResources().getString(R.string.BlogTitle));
                            FeedAccount.getInstance().setBlogTitle(getResources().getString(R.string.BlogTitle));
                        }

                        // The header background uses the secondary color that parseXML saved. An
                        // invalid value is caught and leaves the default background.
                        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                        String sSecColor = preferences.getString("OWNER_SECCOLOR", "");
                        if((sSecColor != null) && (!sSecColor.equalsIgnoreCase(""))) {
                            try {
                                ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#" + sSecColor));
                                // setBackground exists from API 16. Older devices use the older
                                // setter.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                                    blogTitle.setBackground(colorDrawable);
                                else
                                    blogTitle.setBackgroundDrawable(colorDrawable);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    } else {
						v = inflater.inflate(R.layout.blogs_list_row, parent, false);
						
						TextView dateTextView = (TextView)v.findViewById(R.id.dateTextView);
				        // Post dates have no seconds and are shown as "MMM dd, yyyy". A date that
				        // cannot be parsed throws, and the row is returned without its title set.
				        SimpleDateFormat format= new SimpleDateFormat("EEE, d MMM yyyy HH:mm z", Locale.US);
				        Date date = format.parse(dateArray[position]);
				        
				        String dateStr = DateFormat.format("MMM dd, yyyy", date).toString();
				        dateTextView.setText(dateStr);

						// set the date color
						if(!getResources().getString(R.string.dateColor).equals(""))
							dateTextView.setTextColor(Color.parseColor(getResources().getString(R.string.dateColor)));
					}
				
					TextView title = (TextView) v.findViewById(R.id.titleTextView);
					title.setText(titleArray[position]);
					
					// Posts with an empty image string get no spinner and no download.
					if ((strImage != null) && (!strImage.equalsIgnoreCase(""))) {
                        View parentView = (View) v.findViewById(R.id.thumbImageView).getParent();
                        if (parentView != null) {
                            ProgressBar spinner = (ProgressBar) parentView.findViewById(R.id.progressBar);
                            if (spinner != null) {
                                spinner.setVisibility(View.VISIBLE);
                            }
                        }

                        ImageView thumbImageView = (ImageView) v.findViewById(R.id.thumbImageView);
						DownloadImageTask task = new DownloadImageTask(thumbImageView);
						task.execute(strImage);
					}
					
					// Dark theme makes the text white on a black row.
					if(bDarkTheme){
						title.setTextColor(Color.WHITE);
						v.setBackgroundColor(Color.BLACK);
					}
				} else {
					// Placeholder row used when no post arrays exist or they are empty.
					v = inflater.inflate(R.layout.no_items_listing_row, parent, false);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			return v;
		}
	};
	
	/**
	 * smoothScrollToPosition animates to the first row, which is the event row when shown.
	 */
	public void scrollToTop(){
		if (itemsListView != null) {
            itemsListView.smoothScrollToPosition(0);
		}
	}
	
	/*
	 * Millennial Media Ad refresh handler
	 */
	public RefreshHandler getMmHandler() {
	    return mmHandler;
	}

	public void setMmHandler(RefreshHandler mmHandler) {
	    this.mmHandler = mmHandler;
	}
	
	/**
	 * tab1 set to "categories" counts as multiple at once. Otherwise tabs whose name starts with
	 * "blogs" are counted. For example, tab1 "blogs" and tab3 "blogs2" give 2, so the result is
	 * true. A single such tab gives false.
	 */
	private boolean isMultipleBlogs(){
		boolean bMultiple = true;
		int iCount = 0;

        if(getResources().getString(R.string.tab1).equals("categories"))
            return true;

		if(getResources().getString(R.string.tab1).startsWith("blogs"))
			iCount++;
		if(getResources().getString(R.string.tab2).startsWith("blogs"))
			iCount++;
		if(getResources().getString(R.string.tab3).startsWith("blogs"))
			iCount++;
		if(getResources().getString(R.string.tab4).startsWith("blogs"))
			iCount++;
		if(getResources().getString(R.string.tab5).startsWith("blogs"))
			iCount++;
		
		if(iCount > 1)
			bMultiple = true;
		else
			bMultiple = false;
		
		return bMultiple;
	}

    /**
     * Fetches the server's newest post id as plain text and starts a full refresh on the main
     * thread only when that id is above latestblogid.
     */
    public class CheckForNewItems extends AsyncTask<String, Void, String> {

        /**
         * The argument is not kept. Fields are reached through the enclosing fragment.
         */
        public CheckForNewItems(BlogsFragment activity) { }

        @Override
        protected String doInBackground(String... urls) {
            try {
                Log.i(this.getClass().getSimpleName(), "CheckForNewItems - doInBackground");

                URL url;
                String rssURL = urls[0];
                String feedStr = "";
                InputStream inStream = null;

                try {
                    try {
                        url = new URL(rssURL);
                        URLConnection con = url.openConnection();
                        con.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));
                        con.setReadTimeout((int) TimeUnit.SECONDS.toMillis(timeoutSeconds));

                        inStream = con.getInputStream();

                        BufferedReader in = new BufferedReader(new InputStreamReader(inStream));
                        String str;
                        while ((str = in.readLine()) != null) {
                            // Lines are joined without separators, so a reply of "1234" is parsed
                            // as 1234.
                            feedStr += str;
                        }
                        in.close();

                        Log.i(this.getClass().getSimpleName(),"Latest Blog ID: " + feedStr);
                        Log.i(this.getClass().getSimpleName(),"Stored Blog ID: " + latestblogid);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } finally {
                    if (inStream != null) {
                        try {
                            inStream.close();
                        } catch (IOException e) {
                        }
                    }
                }

                // When the fetch failed, feedStr is "" and parseInt throws. The outer catch then
                // ends the task with no refresh.
                int blogid = Integer.parseInt(feedStr);
                if(Float.isNaN(blogid))
                    Log.i(this.getClass().getSimpleName(),"Not valid value from the server.");
                else if (blogid > latestblogid) {
                    // launch a UI task to reload the blogs
                    Handler mainHandler = new Handler(Looper.getMainLooper());
                    Runnable myRunnable = new Runnable() {
                        @Override
                        public void run() {
                            Log.i(this.getClass().getSimpleName(), "We don't have the latest items so retrieve them.");
                            refresh();
                        }
                    };

                    mainHandler.post(myRunnable);
                } else {
                    Log.i(this.getClass().getSimpleName(), "We already have the most recent items");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }
    }

    /**
     * doInBackground only posts showBanner to the main thread, because it builds and adds views.
     */
    public class LoadBannerTask extends AsyncTask<String, Void, String> {

        /**
         * Ad sizes are in dp. canFit converts them to pixels for the screen.
         */
        private static final int BANNER_AD_WIDTH = 320;
        private static final int BANNER_AD_HEIGHT = 50;
        private static final int MED_BANNER_WIDTH = 480;
        private static final int MED_BANNER_HEIGHT = 60;
        private static final int IAB_LEADERBOARD_WIDTH = 728;
        private static final int IAB_LEADERBOARD_HEIGHT = 90;

        @Override
        protected String doInBackground(String... arg0) {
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
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
                String sZoneID = preferences.getString("AdPublisherID", "");

				// no banner ad when ads are overridden
				if(getResources().getString(R.string.bOverrideAd).equals("Y")) {

				}
				else if((!sZoneID.equals("0")) && (!sZoneID.equals(""))){
					if(!sZoneID.equalsIgnoreCase(sCurrentPubID)) {
                        Log.i(this.getClass().getSimpleName(), "Load AdView for Publisher ID: (" + sZoneID + ")");
                        RelativeLayout layout = (RelativeLayout) getView().findViewById(R.id.admob);
                        layout.removeAllViews();

                        /*
                         * Millennial Media
                         */
                        if (sZoneID.startsWith("mm")) {
                            Log.i(this.getClass().getSimpleName(), "Load Millennial Media");
                            sCurrentPubID = sZoneID;
                            adViewMM = new MMAdView(getActivity());

                            // this is to remove 'mm' so it can be a valid value
                            String sZoneIDalt = sZoneID.replace("mm", "");
                            adViewMM.setApid(sZoneIDalt);
                            adViewMM.setId(MMSDK.getDefaultAdId());

                            int placementWidth = BANNER_AD_WIDTH;

                            int placementHeight = BANNER_AD_HEIGHT;
                            // Picks the widest size that fits. On a screen 1080 px wide at density
                            // 2.625, 728 dp needs about 1911 px and 480 dp about 1260 px, so
                            // 320x50 is used. A tablet 800 dp wide gets the leaderboard.
                            if (canFit(IAB_LEADERBOARD_WIDTH)) {
                                placementWidth = IAB_LEADERBOARD_WIDTH;
                                placementHeight = IAB_LEADERBOARD_HEIGHT;
                            } else if (canFit(MED_BANNER_WIDTH)) {
                                placementWidth = MED_BANNER_WIDTH;
                                placementHeight = MED_BANNER_HEIGHT;
                            }

                            adViewMM.setWidth(placementWidth);
                            adViewMM.setHeight(placementHeight);
                            Log.i(this.getClass().getSimpleName(), "Placement Width = " + String.valueOf(placementWidth) + ", Height = " + String.valueOf(placementHeight));

                            // convert from dp to px
                            int layoutWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placementWidth, getResources().getDisplayMetrics());
                            int layoutHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placementHeight, getResources().getDisplayMetrics());

                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(layoutWidth, layoutHeight);
                            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                            layout.addView(adViewMM, layoutParams);

                            Map<String, String> metaData = new HashMap<>();
                            metaData.put("keywords", getResources().getString(R.string.description));
                            MMRequest request = new MMRequest();
                            request.setMetaValues(metaData);
                            adViewMM.setMMRequest(request);
                            adViewMM.setListener(new AdListener(layout, layoutHeight));
                            adViewMM.getAd();
                            // Keeps a refresh handler for the new Millennial view.
                            if (adViewMM != null)
                                setMmHandler(new RefreshHandler(adViewMM));

                            adView = null;
                        }
                        /*
                         * Google AdMob
                         */
                        else {
                            Log.i(this.getClass().getSimpleName(), "Load AdMob");
                            sCurrentPubID = sZoneID;
                            adView = new AdView(getActivity());

                            adView.setAdUnitId(sZoneID);
                            // A smart banner spans the full width, so the layout uses MATCH_PARENT
                            // and WRAP_CONTENT.
                            adView.setAdSize(AdSize.SMART_BANNER);
                            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                            layout.addView(adView, params);

                            adView.loadAd(new AdRequest.Builder().build());

                            adViewMM = null;
                            setMmHandler(null);
                        }


					}
				}
				
				// remove the banner when there is no publisher id
				if (((sZoneID.equals("0")) || (sZoneID.equals(""))) && (!sCurrentPubID.equalsIgnoreCase("0") || !sCurrentPubID.equalsIgnoreCase(""))){
					Log.i(this.getClass().getSimpleName(), "Remove Banner");
					RelativeLayout layout = (RelativeLayout) getView().findViewById(R.id.admob);
					layout.removeAllViews();
					sCurrentPubID = sZoneID;
					adView = null;
					adViewMM = null;
					setMmHandler(null);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
        }
        
        /**
         * Example: 480 dp at density 2 is 960 px, which fits a 1080 px wide screen.
         */
        protected boolean canFit(int adWidth) {
            int adWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth, getResources().getDisplayMetrics());
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            return (metrics.widthPixels >= adWidthPx);
        }
    }

    /**
     * LiveEventTask calls this with the event found. The fragment keeps the event and binds the
     * billing service with an explicit package, and mServiceConn continues once bound.
     */
    @Override
    public void retrieveIAP(Map<String, String> item) {
        itemIAP = item;
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");

        getActivity().bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    /**
     * On connect, it wraps the binder and queries the event's product id through QueryBillingTask,
     * which reports back through queryComplete.
     */
    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
        }

        @Override
        public void onServiceConnected(ComponentName name,
                                       IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            String sIAProductID = itemIAP.get("id");

            new QueryBillingTask(activity).execute(new BillingParameters(sIAProductID, getActivity().getPackageName(), mService));
        }
    };

    /**
     * Unbinds the billing service, then requires title, description and price in the reply. It
     * stores them on itemIAP and refreshes so the event row appears, then prompts or shows the
     * splash when the event is already live.
     */
    @Override
    public void queryComplete(Integer iStatus, JSONObject json){
        // unbind inapp
        if (mServiceConn != null)
            getActivity().unbindService(mServiceConn);

        if (json == null)
            Log.i(this.getClass().getSimpleName(), "ERROR: json was null in queryComplete");
        else {
            try {
                if (!json.has("title"))
                    Log.i(this.getClass().getSimpleName(), "ERROR: json doesn't have TITLE ");
                else if (!json.has("description"))
                    Log.i(this.getClass().getSimpleName(), "ERROR: json doesn't have DESCRIPTION ");
                else if (!json.has("price"))
                    Log.i(this.getClass().getSimpleName(), "ERROR: json doesn't have PRICE ");
                else {
                    // Keeps the text before the first "(". For example, "Concert (Radio)" gives
                    // "Concert " with its trailing space.
                    String[] aSpliter = json.getString("title").split("[\\(]");
                    itemIAP.put("event_name", aSpliter[0]);

                    itemIAP.put("event_desc", json.getString("description"));
                    itemIAP.put("event_price", json.getString("price"));

                    // Rebuilding the list makes the adapter evaluate showLiveEventRow again with
                    // the event name now set.
                    refresh();

                    // Decided before the purchase branch, so both branches act only while the
                    // event is live.
                    boolean bStarted = LiveEventTask.isEventLive(itemIAP);
                    if (bStarted)
                        bLiveEventNow = true;

                    if (iStatus == 2) {
                        // already purchased so offer to launch the event
                        Log.i(this.getClass().getSimpleName(), "Event has already been purchased");
                        bPurchasedIAP = true;
                        itemIAP.put("event_purchased", "Y");

                        if (bStarted)
                            promptEvent();
                    } else {
                        // event is live and not unlocked so show splash page
                        if (bStarted)
                            showSplash();
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Request code 1 is the one onActivityResult handles. Every event field is passed as an extra,
     * null where absent.
     */
    private void showSplash(){
        if (itemIAP != null)
            startActivityForResult(new Intent(getActivity(), LiveEventActivity.class)
                    .putExtra("id", itemIAP.get("id"))
                    .putExtra("event_name", itemIAP.get("event_name"))
                    .putExtra("event_desc", itemIAP.get("event_desc"))
                    .putExtra("event_pic", itemIAP.get("event_pic"))
                    .putExtra("event_background", itemIAP.get("event_background"))
                    .putExtra("event_text_color", itemIAP.get("event_text_color"))
                    .putExtra("event_price", itemIAP.get("event_price"))
                    .putExtra("event_url", itemIAP.get("event_url"))
                    .putExtra("event_start", itemIAP.get("event_start"))
                    .putExtra("event_end", itemIAP.get("event_end"))
                    .putExtra("event_purchased", itemIAP.get("event_purchased")), 1);
    }

    /**
     * Asks only while the event is live. "Yes" starts playback through launchEvent.
     */
    private void promptEvent(){
        if(itemIAP != null && bLiveEventNow){
            AlertDialog.Builder builder;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(getActivity());
            }
            builder.setTitle(itemIAP.get("event_name"))
                    .setMessage("Would you like to listen to the event?")

                    .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // access to inapp worked so launch the event
                            launchEvent();
                        }
                    })
                    .setNegativeButton("No", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {}
                    })
                    .show();
        }
    }

    /** Callback for when a child activity returns a result */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1 && resultCode == -1 && data != null) {
            Log.i(this.getClass().getSimpleName(),"Returned from Activity with Intent");
            switch(data.getExtras().getString("function")){
                case "launchEvent":
                    bPurchasedIAP = true;
                    itemIAP.put("event_purchased", "Y");
                    bLiveEventNow = LiveEventTask.isEventLive(itemIAP);

                    refresh();

                    if (bLiveEventNow)
                        launchEvent();
                    break;
                default:
                    Log.i(this.getClass().getSimpleName(),"NO FUNCTION DEFINED for onActivityResult");
            }
        }
    }

    /**
     * Replaces the radio FeedAccount arrays with one entry for the event stream and selects it,
     * then opens the player in live mode. FLAG_ACTIVITY_CLEAR_TOP reuses a player already in the
     * back stack.
     */
    public void launchEvent() {
        if (itemIAP != null) {
            com.lorrolor.radio.FeedAccount.getInstance().setItemIDArray(new String[1]);
            com.lorrolor.radio.FeedAccount.getInstance().setTitleArray(new String[1]);
            com.lorrolor.radio.FeedAccount.getInstance().setStreamArray(new String[1]);
            com.lorrolor.radio.FeedAccount.getInstance().setPicArray(new String[1]);

            com.lorrolor.radio.FeedAccount.getInstance().getItemIDArray()[0] = itemIAP.get("id");
            com.lorrolor.radio.FeedAccount.getInstance().getTitleArray()[0] = itemIAP.get("event_name");
            com.lorrolor.radio.FeedAccount.getInstance().getStreamArray()[0] = itemIAP.get("event_url");
            com.lorrolor.radio.FeedAccount.getInstance().getPicArray()[0] = itemIAP.get("event_pic");

            com.lorrolor.radio.FeedAccount.getInstance().setSelectionIndex(0);

            startActivity(new Intent(getActivity(), MusicPlayerActivity.class).putExtra("accttype", "listenlive").putExtra("btnBack", getResources().getString(R.string.liveEvent)).putExtra("origin", this.getClass().getSimpleName()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        }
    }

    /**
     * Runs only when the live event resource flag is "Y" and no event is known yet. The URL comes
     * from the feed's saved liveevent value, or else from the resource template with USERID and
     * USERNAME replaced.
     */
    private void handleLiveEvent(){

        if (getResources().getString(R.string.bLiveEvent).equalsIgnoreCase("Y") && (itemIAP == null)) {
            // get OWNER_LIVE_EVENT url and launch call to get live event
            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            String sLiveEventURL = preferences.getString("OWNER_LIVE_EVENT", "");
            if (sLiveEventURL == null || sLiveEventURL.equalsIgnoreCase("")) {
                sLiveEventURL = new String(getResources().getString(R.string.url_getLiveEvents));
                sLiveEventURL = sLiveEventURL.replace("USERID", getResources().getString(R.string.userid));
                sLiveEventURL = sLiveEventURL.replace("USERNAME", getResources().getString(R.string.username));
            }

            Log.v(this.getClass().getSimpleName(), "Live Event RSS URL: " + sLiveEventURL);
            new LiveEventTask(this).execute(sLiveEventURL);
        }
    }

    /**
     * Cancels any earlier timer and schedules one run at the given time. java.util.Timer runs a
     * task whose time is already past at once. A bad date is caught, and then no timer is set.
     */
    private void scheduleEventRefresh(String strDate) {
        try {
            if (mEventTimer != null)
                mEventTimer.cancel();

            SimpleDateFormat dateFormatLong = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
            dateFormatLong.setLenient(false);

            Date dtAlert = dateFormatLong.parse(strDate);
            EventTimerTask eventTask = new EventTimerTask();

            mEventTimer = new Timer();
            mEventTimer.schedule(eventTask, dtAlert);

            Log.i(this.getClass().getSimpleName(), "Schedule Event Refresh for " + dtAlert.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops the timer thread so no check fires after the fragment is destroyed.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mEventTimer != null)
            mEventTimer.cancel();
    }

    /**
     * Runs on the Timer's own thread and posts its work to the main thread. The refresh there
     * redraws the event row, which schedules the next check, from start to end. After the end,
     * showLiveEventRow hides the row.
     */
    private class EventTimerTask extends TimerTask {
        @Override
        public void run() {
            Log.i(this.getClass().getSimpleName(), "EventTimerTask - Run at " + new Date());

            Handler mainHandler = new Handler(Looper.getMainLooper());
            Runnable myRunnable = new Runnable() {
                @Override
                public void run() {
                    if (getActivity() == null)
                        return;

                    // cancel the timer, on the main thread that schedules it
                    mEventTimer.cancel();
                    mEventTimer = null;

                    // Recomputed from the event times at the moment the timer fires.
                    bLiveEventNow = LiveEventTask.isEventLive(itemIAP);
                    refresh();
                    promptEvent();

                    if(bLiveEventNow)
                        notifyLiveEvent();
                }
            };

            mainHandler.post(myRunnable);
        }
    }

    /**
     * The content text ends as the app name, since the second setContentText replaces "Listen
     * Now". Tapping the notification opens MainActivity as a launcher entry, and auto-cancel
     * removes the notification.
     */
    private void notifyLiveEvent(){
        if(itemIAP != null){
            String eventTitle = itemIAP.get("event_name");

            NotificationCompat.Builder mBuilder =
                    new NotificationCompat.Builder(getActivity())
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle(eventTitle)
                            .setContentText("Listen Now")
                            .setAutoCancel(true)
                            .setDefaults(Notification.DEFAULT_VIBRATE);

            mBuilder.setContentText(getResources().getString(R.string.app_name));

            Intent intent = new Intent(getActivity(), MainActivity.class);
            intent.setAction(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_LAUNCHER);
            PendingIntent pendingIntent = PendingIntent.getActivity(getActivity(), 0, intent, 0);

            mBuilder.setContentIntent(pendingIntent);

            NotificationManager mNotificationManager =
                    (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
            mNotificationManager.notify(NOTIFICATION_ID_LIVE_EVENT, mBuilder.build());
        }
    }

    /**
     * Shows the event row only when an event with a non-empty name exists and has not ended. Any
     * failure counts as hidden.
     */
    private boolean showLiveEventRow() {
        boolean bShow = false;
        try {
            if (itemIAP != null) {
                if(itemIAP.get("event_name") != null && !itemIAP.get("event_name").equalsIgnoreCase("")) {
                    // only show if the event has not ended
                    boolean bEnded = LiveEventTask.hasEventEnded(itemIAP);
                    if (!bEnded)
                        bShow = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bShow;
    }

    /**
     * Both the survey address and its row text must be non-empty.
     */
    private boolean showSurveyRow() {
        boolean bShow = false;
        try {
            if (sOwnerSurvey != null && !sOwnerSurvey.equalsIgnoreCase("")) {
                if (sOwnerSurveyText != null && !sOwnerSurveyText.equalsIgnoreCase("")) {
                    bShow = true;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return bShow;
    }

    /**
     * Creates the survey client on first use. Request code 0 is not handled by onActivityResult.
     * Each launch is recorded as an analytics event labeled with the row text.
     */
    private void launchSurvey(){
        if (surveyMonkey == null)
            surveyMonkey = new SurveyMonkey();

        surveyMonkey.startSMFeedbackActivityForResult(getActivity(), 0, sOwnerSurvey, new JSONObject());
        myTracker.send(new HitBuilders.EventBuilder().setCategory(getResources().getString(R.string.app_name)).setAction("Launch Survey").setLabel(sOwnerSurveyText).build());
    }
}
