/*
 * Builds and runs the "More" tab, a list of extra destinations (the owner's social profiles,
 * phone, text, email, web sites, photos, videos and settings) with an ad banner above it. The
 * adapter fills three parallel static lists of titles, icon names and identifiers once, from
 * shared preferences and string resources. It skips entries that are empty, switched off or
 * already shown as main tabs. The click listener reads the identifier at the tapped position,
 * starts the matching activity or view intent, and usually logs an analytics event. onPageSelected
 * drives each refresh, and on its first call it starts LoadBannerTask, which posts showBanner to
 * the main thread to place a Millennial Media or AdMob banner chosen by the stored publisher ID.
 */
package com.lorrolor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrolor.music.MusicListingActivity;
import com.lorrolor.photo.PhotoGalleryActivity;
import com.lorrolor.twitter.TwitterActivity;
import com.lorrolor.video.VideoChannelsListActivity;
import com.lorrolor.video.YoutubeListActivity;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The fragment holds per-instance UI and ad state, while the row lists, the inflater and the phone
 * and text values are static and shared by every instance in the process.
 */
public class MoreFragment extends Fragment {
	
	/**
	 * Row identifiers stored in moreIdentifiers; the click listener compares them ignoring case,
	 * so each value must differ from every other even when case is ignored.
	 */
	private static final String MORE_SITE = "site";
	private static final String MORE_SITE_2 = "site2";
	private static final String MORE_SITE_3 = "site3";
	
	private static final String MORE_VIDEO = "video";
	private static final String MORE_PHOTOS = "photos2";
	private static final String MORE_ABOUT = "about";
	private static final String MORE_SETTINGS = "settings";
	private static final String MORE_TWITTER = "twitter";
	private static final String MORE_FACEBOOK = "facebook";
	private static final String MORE_INSTAGRAM = "instagram";
	private static final String MORE_PERISCOPE = "periscope";
	private static final String MORE_HOME_MENU = "homemenu";
	
	private static final String MORE_TV = "tv";
	private static final String MORE_TEXT = "text";
	private static final String MORE_CALL = "call";
	private static final String MORE_CONTACT = "contact";
	private static final String MORE_BUY_MUSIC = "buymusic";
	private static final String MORE_MUSIC_2 = "music2";
	private static final String MORE_LINKS = "links";
	private static final String MORE_VIDEOLIST = "videolist";  // video channels list
	
	/**
	 * Parallel lists in which index i of each list describes the same row, and the click handler
	 * uses the list position as that index. They are filled only while moreTitles is null, so the
	 * rows reflect the preferences and resources read when the first adapter of the process was
	 * built.
	 */
	private static List<String> moreTitles = null;
	private static List<String> moreIcons = null;
	private static List<String> moreIdentifiers = null;
	/**
	 * Shared by all adapters; the adapter constructor replaces it when it is null or belongs to a
	 * context other than the adapter's activity.
	 */
	private static LayoutInflater inflater = null;
	
	/**
	 * Set while the row lists are built; the call and text rows are added only when these were
	 * non-empty, and their click branches also skip the action when they are null.
	 */
	private static String sOwnerPhone = null;
	private static String sOwnerText = null;
	
	/**
	 * Set after the first onPageSelected starts LoadBannerTask, so the banner task runs once per
	 * fragment instance.
	 */
	private boolean bAdLoaded = false;
	
	private String strPeriscopeText = "";
	
	private String sOwnerLinksLabel = "";
	
	/**
	 * Set by setPageContent when the dark theme resource is "Y"; getView then paints each row with
	 * white text on black.
	 */
	private boolean bDarkTheme = false;
	
    /**
     * Refresh handler for the current Millennial banner; showBanner replaces it on a Millennial
     * load and sets it to null when it switches to AdMob or removes the banner.
     */
    private RefreshHandler mmHandler;
	public RefreshHandler getMmHandler() {
		return mmHandler;
	}
	public void setMmHandler(RefreshHandler mmHandler) {
		this.mmHandler = mmHandler;
	}
	
	private MMAdView adViewMM;
	private AdView adView;
	/**
	 * Publisher ID of the banner now shown. showBanner loads a new banner only when the stored ID
	 * differs from this value ignoring case, and the value starts empty so the first usable ID
	 * loads.
	 */
	private String sCurrentPubID = "";
	
    private Tracker myTracker;   // For Google Analytics
	
    @Override
	public View onCreateView(LayoutInflater inflater, 
							 ViewGroup container, 
	        				 Bundle savedInstanceState) {
	    // We need to create and/or attach existing views here in onCreateView for this fragment.
	    View rootView = inflater.inflate(R.layout.more, container, false);
	    
		// Google Analytics
	    AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
	    // onPageSelected and the click handlers send hits through this tracker, so the view must
	    // be created before they run.
	    myTracker = application.getDefaultTracker();

	    return rootView;
	}
	
	 /**
	  * Each call rebuilds the adapter and click listener on the current view, sets the action bar
	  * title, and sends a screen view plus a "More" event. The banner task starts only on the
	  * first call. The host must be an AppCompatActivity with a support action bar.
	  */
	 public void onPageSelected() {
		 Log.i(getClass().getSimpleName(), "onPageSelected: " + getClass().getCanonicalName());
		 
		 // This is a good place to data or update data in this fragment
         setPageContent(null);
		 
         ((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(getResources().getString(R.string.tabMore));
		 
		 // load the ads
		 if (!bAdLoaded) {
			 // doInBackground only posts showBanner back to the main looper, so every view and ad
			 // call happens on the UI thread.
			 new LoadBannerTask().execute();
			 bAdLoaded = true;
		 }
		 
	    	// Google Analytics
			myTracker.setScreenName(getResources().getString(R.string.app_name));
			myTracker.send(new HitBuilders.ScreenViewBuilder().build());
			myTracker.send(new HitBuilders.EventBuilder()
			    .setCategory(getResources().getString(R.string.app_name))
			    .setAction("More")
			    .setLabel(null)
			    .build());
	 }
	
	/**
	 * Uses the given view or, when that is null, the fragment's own view; if neither exists yet,
	 * as before onCreateView, nothing happens. A new MoreRowAdapter is set each time, but its
	 * static lists are filled only on the first build.
	 */
	private void setPageContent(View view) { 
		if (view == null) {
			view = getView();
		}
		
		if (view != null) {
			ListView lv = (ListView)view.findViewById(R.id.moreListView);
			
			// The theme flag is a string resource, and only the exact value "Y" turns the list
			// black and sets bDarkTheme for the rows. Once set, the flag stays true for this
			// fragment.
			if (getResources().getString(R.string.bDarkTheme).equals("Y")) {
				// dark theme
				Log.v(getClass().getSimpleName(), "Set Dark Theme");
				lv.setBackgroundColor(0xff000000);
				bDarkTheme = true;
			}
			// The adapter is created before the listener is attached because its constructor fills
			// moreIdentifiers, which the listener reads by position.
			lv.setAdapter(new MoreRowAdapter(getActivity()));
			
			// Each tap branches on the identifier at the tapped position; an identifier that
			// matches no branch does nothing.
			lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {	
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					
					// Read on every tap, so the URL and handle branches use the current preference
					// values even though the row titles were fixed at the first build.
					SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
					// Used as the analytics action for both the home menu row and the video stream
					// row.
					String sHomeMenuText = sharedPrefs.getString("OWNER_HOME_MENU_TEXT", "");
					
					// About
					if(moreIdentifiers.get(position).equalsIgnoreCase(MORE_ABOUT)) {
						startActivity(new Intent(getActivity(), AboutActivity.class));
					}
					// Buy Music
					else if(moreIdentifiers.get(position).equalsIgnoreCase(MORE_BUY_MUSIC)) {
						  // The buy-music row exists only when this resource is non-empty, so the
						  // parsed URL is not blank.
						  String url = getResources().getString(R.string.buymusic);
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(url));
							startActivity(i);
						  // Google Analytics
							myTracker.send(new HitBuilders.EventBuilder()
							    .setCategory(getResources().getString(R.string.app_name))
							    .setAction("Launch Site")
							    .setLabel(url)
							    .build());
					}
					else if(moreIdentifiers.get(position).equalsIgnoreCase(MORE_SITE_2)) {
						  String url = getResources().getString(R.string.more_site_2);
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(url));
							startActivity(i);
						  // Google Analytics
							myTracker.send(new HitBuilders.EventBuilder()
							    .setCategory(getResources().getString(R.string.app_name))
							    .setAction("Launch Site")
							    .setLabel(url)
							    .build());
					}
					else if(moreIdentifiers.get(position).equalsIgnoreCase(MORE_HOME_MENU)) {
						  // The home menu row was added only when this URL and its label were both
						  // non-empty at build time.
						  String url = sharedPrefs.getString("OWNER_HOME_MENU_URL", "");
							Intent i = new Intent(Intent.ACTION_VIEW);
							i.setData(Uri.parse(url));
							startActivity(i);
						  // Google Analytics
							myTracker.send(new HitBuilders.EventBuilder()
							    .setCategory(getResources().getString(R.string.app_name))
							    .setAction(sHomeMenuText)
							    .setLabel(url)
							    .build());
					}
					// Contact
					else if(moreIdentifiers.get(position).equalsIgnoreCase(MORE_CONTACT)) {
							// The app's version name goes in the email body; if the package lookup
							// fails, it stays empty.
							String version = "";
							try {
								PackageInfo pinfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(),0);
								version = pinfo.versionName;
							} catch (PackageManager.NameNotFoundException e1) {
								
							}
			            // For maker M, model X1, release 9 and version 2.1 the body reads "Model:
			            // M X1", "OS: 9" and "Version: 2.1" on separate lines, then a dashed
			            // separator and a blank line where the user writes.
			            String messageBody = "Model: " + Build.MANUFACTURER + " " + Build.MODEL + "\n" +
			            					 "OS: " +    Build.VERSION.RELEASE + "\n" +
			            					 "Version: " + version + "\n-----\n\n";
						// A missing or empty OWNER_EMAIL preference falls back to the fixed
						// support address.
						String strOwnerEmail = sharedPrefs.getString("OWNER_EMAIL", "");
						if (strOwnerEmail == null || strOwnerEmail.equals(""))
							strOwnerEmail = "support@apps.example";
				        // The subject is the app name with ">>> " in front of it.
				        sendEmail(strOwnerEmail, ">>> " + getResources().getString(R.string.app_name), messageBody);
						// Google Analytics
						myTracker.send(new HitBuilders.EventBuilder()
						    .setCategory(getResources().getString(R.string.app_name))
						    .setAction("Email")
						    .setLabel(strOwnerEmail)
						    .build());
					}
					// Website
					else if(moreIdentifiers.get(position).equalsIgnoreCase(MORE_SITE)) {
						  // An empty preference falls back to the site string resource. The site
						  // row is added unconditionally, so this branch can run even when the
						  // owner never set a site.
						  String sOwnerSite = sharedPrefs.getString("OWNER_SITE", "");
						  if (sOwnerSite.equalsIgnoreCase("")) { 
							  // Site not set, use the string resource
							  sOwnerSite = getResources().getString(R.string.site);
						  }
						  Log.i(getClass().getSimpleName(), "sOwnerSite=" + sOwnerSite);
						  Intent i = new Intent(Intent.ACTION_VIEW);
						  i.setData(Uri.parse(sOwnerSite));
						  startActivity(i);
						  
						  // Google Analytics
						  myTracker.send(new HitBuilders.EventBuilder()
						      .setCategory(getResources().getString(R.string.app_name))
						      .setAction("Launch Site")
						      .setLabel(sOwnerSite)
						      .build());
					}
					// Settings
					else if(moreIdentifiers.get(position).equalsIgnoreCase(MORE_SETTINGS)) {
						startActivity(new Intent(getActivity(), SettingsPage.class)); 
					}
					// Video
					else if(moreIdentifiers.get(position).equalsIgnoreCase(MORE_VIDEO)) {
						startActivity(new Intent(getActivity(), YoutubeListActivity.class)); 
					}
					// Video channels list
					else if(moreIdentifiers.get(position).equalsIgnoreCase(MORE_VIDEOLIST)) {
						startActivity(new Intent(getActivity(), VideoChannelsListActivity.class)); 
					}
					// Photos
					else if(moreIdentifiers.get(position).equalsIgnoreCase(MORE_PHOTOS)) {
						startActivity(new Intent(getActivity(), PhotoGalleryActivity.class)); 
					}
					// Twitter
					else if(moreIdentifiers.get(position).equalsIgnoreCase(MORE_TWITTER)) {
						startActivity(new Intent(getActivity(), TwitterActivity.class)); 
					}
					// Periscope
					else if(moreIdentifiers.get(position).equalsIgnoreCase(MORE_PERISCOPE)) {
						// The raw handle is appended to the service's base URL. The row exists
						// only when the handle was non-empty at build time.
						String sOwnerPeriscope = sharedPrefs.getString("OWNER_PERISCOPE", "");
						String url = "http://www.periscope.tv/" + sOwnerPeriscope;
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));
						startActivity(i);
						// Google Analytics
						myTracker.send(new HitBuilders.EventBuilder()
						    .setCategory(getResources().getString(R.string.app_name))
						    .setAction("Launch Periscope")
						    .setLabel(sOwnerPeriscope)
						    .build());
					}
					// FACEBOOK
					else if(moreIdentifiers.get(position).equalsIgnoreCase(MORE_FACEBOOK)) {
						// Uses the raw preference value; the "/" shown in the row title is not
						// part of the URL.
						String sOwnerFacebook = sharedPrefs.getString("OWNER_FACEBOOK", "");
						String url = "http://www.facebook.com/" + sOwnerFacebook;
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));
						startActivity(i);
						
						// Google Analytics
						myTracker.send(new HitBuilders.EventBuilder()
						    .setCategory(getResources().getString(R.string.app_name))
						    .setAction("Launch Facebook")
						    .setLabel(sOwnerFacebook)
						    .build());
					}
					// INSTAGRAM
					else if(moreIdentifiers.get(position).equalsIgnoreCase(MORE_INSTAGRAM)) {
						// Uses the raw handle without the "@" that the row title shows.
						String sOwnerInstagram = sharedPrefs.getString("OWNER_INSTAGRAM", "");
						String url = "http://www.instagram.com/" + sOwnerInstagram;
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));
						startActivity(i);
						// Google Analytics
						myTracker.send(new HitBuilders.EventBuilder()
						    .setCategory(getResources().getString(R.string.app_name))
						    .setAction("Launch Instagram")
						    .setLabel(sOwnerInstagram)
						    .build());
					}
					// CALL
					else if(moreIdentifiers.get(position).equalsIgnoreCase(MORE_CALL)) {
						// ACTION_DIAL opens the dialer with the number filled in and does not
						// place the call. Any exception while starting it, such as no app handling
						// the intent, shows an alert instead.
						if (sOwnerPhone != null) {
							try {
								Intent contactIntent = new Intent(Intent.ACTION_DIAL,Uri.parse("tel:" + sOwnerPhone));
								startActivity(contactIntent);   
								// Google Analytics
								myTracker.send(new HitBuilders.EventBuilder()
								    .setCategory(getResources().getString(R.string.app_name))
								    .setAction("Call")
								    .setLabel(sOwnerPhone)
								    .build());
							} catch (Exception anfe) {
						          String title = "Not supported on this Device";
						          String message = "Unable to call this number from this device.";
						          new AlertDialog.Builder(getActivity())
						              .setTitle(title)
						              .setMessage(message)
						              .setPositiveButton("OK",null)
						              .show();
							}
					    }
					}
					// TEXT
					else if(moreIdentifiers.get(position).equalsIgnoreCase(MORE_TEXT)) {
						if (sOwnerText != null) {
							try {
								// ACTION_SENDTO with an sms: URI opens a messaging app addressed
								// to the number; failures show an alert, as they do for calls.
								Intent contactIntent = new Intent(Intent.ACTION_SENDTO,Uri.parse("sms:" + sOwnerText));
								startActivity(contactIntent);  
								// Google Analytics
								myTracker.send(new HitBuilders.EventBuilder()
								    .setCategory(getResources().getString(R.string.app_name))
								    .setAction("Text")
								    .setLabel(sOwnerText)
								    .build());
							} catch (Exception anfe) {
						          String title = "Not supported on this Device";
						          String message = "Unable to send text messages from this device.";
						          new AlertDialog.Builder(getActivity())
						              .setTitle(title)
						              .setMessage(message)
						              .setPositiveButton("OK",null)
						              .show();
							}
					    }
					}
					// Video Stream Link
					else if(moreIdentifiers.get(position).equalsIgnoreCase(MORE_TV)) {
						// The stream row was added only when this link was non-empty at build
						// time; the analytics action reuses the home menu label.
						String sOwnerVideoStreamLink = sharedPrefs.getString("OWNER_VIDEO_STREAM_LINK", "");
						
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(sOwnerVideoStreamLink));
						
						startActivity(i);
						  // Google Analytics
						myTracker.send(new HitBuilders.EventBuilder()
						    .setCategory(getResources().getString(R.string.app_name))
						    .setAction(sHomeMenuText)
						    .setLabel(sOwnerVideoStreamLink)
						    .build());
					}
					// Links
					else if(moreIdentifiers.get(position).equalsIgnoreCase(MORE_LINKS)) {
						
						startActivity(new Intent(getActivity(), LinksActivity.class)); 
					    
					}
					// Music #2
					else if(moreIdentifiers.get(position).equalsIgnoreCase(MORE_MUSIC_2)) {
						// The row exists only when the bSecondMusicTab resource is "Y" and music2
						// is not a main tab; the same flag is passed on as an extra.
						startActivity(new Intent(getActivity(), MusicListingActivity.class).putExtra("bSecondMusicTab","Y"));
					}
					// Site #3
					else if(moreIdentifiers.get(position).equalsIgnoreCase(MORE_SITE_3)) {
						String url = getResources().getString(R.string.more_site_3);
						Intent i = new Intent(Intent.ACTION_VIEW);
						i.setData(Uri.parse(url));
						startActivity(i);
						// Google Analytics
						myTracker.send(new HitBuilders.EventBuilder()
						    .setCategory(getResources().getString(R.string.app_name))
						    .setAction("Launch Site")
						    .setLabel(url)
						    .build());
					}
				}
			});
			
		}
	}
	
	/**
	 * Needs the fragment's view to exist, since getView() is null before onCreateView.
	 */
	public void scrollToTop() {
		ListView lv = (ListView)this.getView().findViewById(R.id.moreListView);
		lv.smoothScrollToPosition(0);
	}
    
    /**
     * The row data live in the fragment's static lists rather than in the adapter, so every
     * instance shows the same rows; the constructor fills them on first use.
     */
    public class MoreRowAdapter extends BaseAdapter 
    {
        private Activity activity;
       
        public MoreRowAdapter(Activity context)
        {
            this.activity = context;
            
            // Get the inflater for this adapter's activity
            if(inflater == null || inflater.getContext() != this.activity) {
            	// The cached inflater is replaced whenever it belongs to a context other than this
            	// adapter's activity.
            	inflater = (LayoutInflater)this.activity.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
            }
            
            // Populate titles and icon filenames
            if (moreTitles == null) {
            	
            	  // Get the values from shared preferences
    			  SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
                  // Each value defaults to an empty string when its key is missing.
                  String sOwnerTwitter    = sharedPrefs.getString("OWNER_TWITTER", "");
                  String sOwnerFacebook   = sharedPrefs.getString("OWNER_FACEBOOK", "");
                  String sOwnerInstagram  = sharedPrefs.getString("OWNER_INSTAGRAM", "");
                  String sOwnerPeriscope  = sharedPrefs.getString("OWNER_PERISCOPE", "");
                  String sOwnerHomeMenuUrl = sharedPrefs.getString("OWNER_HOME_MENU_URL", "");
                  String sOwnerHomeMenuLabel = sharedPrefs.getString("OWNER_HOME_MENU_TEXT", "");
                  String sOwnerVideoStreamName = sharedPrefs.getString("OWNER_VIDEO_STREAM_NAME", "");
                  String sOwnerVideoStreamLink = sharedPrefs.getString("OWNER_VIDEO_STREAM_LINK", "");
                  String sContactLabel = sharedPrefs.getString("OWNER_CONTACT_LABEL", "");
                  String sPlaylistId = sharedPrefs.getString("OWNER_PLAYLISTID", "");
                  
                  // Stored in the fragment field; a non-empty label adds the Links row.
                  sOwnerLinksLabel = sharedPrefs.getString("OWNER_LINKS_LABEL", "");
                  
                  Log.i(getClass().getSimpleName(), "sOwnerTwitter=" + sOwnerTwitter);
                  
                  // Display forms: the handle "band" becomes the title "@band" for Twitter and
                  // Instagram and "/band" for Facebook.
                  if (sOwnerTwitter != null && !sOwnerTwitter.equals("")) {
                	  sOwnerTwitter = "@" + sOwnerTwitter;
                  }
                  if (sOwnerFacebook != null && !sOwnerFacebook.equalsIgnoreCase("")) {
                	  sOwnerFacebook = "/" + sOwnerFacebook;
                  }
                  if (sOwnerInstagram != null && !sOwnerInstagram.equalsIgnoreCase("")) {
                	  sOwnerInstagram = "@" + sOwnerInstagram;
                  }
                      
                  // An empty contact label falls back to the standard email row text.
                  if (sContactLabel == null || sContactLabel.equalsIgnoreCase("")) {
                	  sContactLabel = context.getString(R.string.more_row_email);
                  }
                  
            	// Rows appear in the order they are added: About, Twitter, Facebook, Instagram,
            	// Periscope, buy music, call, home menu, contact, second music, site, site 2,
            	// photos, links, text, videos, video list, stream, site 3 and settings.
            	moreTitles = new ArrayList<String>();
            	moreIcons = new ArrayList<String>();
            	moreIdentifiers = new ArrayList<String>();
            	
            	  // About
            	  if (!isMainTab(MORE_ABOUT)) {
            		    // Added only when About is not one of the four main tabs, checked through
            		    // isMainTab.
            		    moreTitles.add(context.getString(R.string.more_row_about));
	            		moreIcons.add("icon_info");
	            		moreIdentifiers.add(MORE_ABOUT);
            	  }
            	  
            	  // Twitter
            	  if (!isMainTab(MORE_TWITTER)) {
	            	  if (sOwnerTwitter != null && !sOwnerTwitter.equalsIgnoreCase("")) {
		            		moreTitles.add(sOwnerTwitter);
		            		moreIcons.add("icon_twitter");
		            		moreIdentifiers.add(MORE_TWITTER);
	            	  }
            	  }
            	  
            	  // FACEBOOK 
            	  if (sOwnerFacebook != null && !sOwnerFacebook.equals("")) {
	            		moreTitles.add(sOwnerFacebook);
	            		moreIcons.add("icon_facebook");
	            		moreIdentifiers.add(MORE_FACEBOOK);
		          }
            	  // INSTAGRAM
            	  if (sOwnerInstagram != null && !sOwnerInstagram.equals("")) {
	            		moreTitles.add(sOwnerInstagram);
	            		moreIcons.add("icon_instagram");
	            		moreIdentifiers.add(MORE_INSTAGRAM);
		          }
            	  // Periscope
            	  if (sOwnerPeriscope != null && !sOwnerPeriscope.equals("")) {
            		    strPeriscopeText = "@" + sOwnerPeriscope;  // set here
	            		moreTitles.add(strPeriscopeText);
	            		moreIcons.add("icon_periscope");
	            		moreIdentifiers.add(MORE_PERISCOPE);
		          }
            	  
            	  // Buy music
            	  if (!context.getString(R.string.buymusic).equalsIgnoreCase("")) {
            		  // Rows driven by resources appear only when their URL resource is non-empty,
            		  // and their icon names also come from resources.
            		  moreTitles.add(context.getString(R.string.more_row_buy));
            		  moreIcons.add(context.getString(R.string.more_row_buy_icon));
            		  moreIdentifiers.add(MORE_BUY_MUSIC);
            	  }
            	  
            	  // Kept in the static field so the click handler can dial it; the row title is
            	  // the call label, a space and the number.
            	  sOwnerPhone = sharedPrefs.getString("OWNER_PHONE", "");
            	  if (sOwnerPhone != null && !sOwnerPhone.equals("")) {
            		  moreTitles.add(context.getString(R.string.more_row_call) + " " + sOwnerPhone);
	            		moreIcons.add("icon_phone");
	            		moreIdentifiers.add(MORE_CALL);
		           }
            	  
            	  // Home Menu
            	  if (sOwnerHomeMenuUrl != null && !sOwnerHomeMenuUrl.equals("") 
            			  && sOwnerHomeMenuLabel != null && !sOwnerHomeMenuLabel.equals("")) {
            			  // Reached only when both the URL and the label are non-empty; a URL
            			  // alone adds no row.
            			  moreTitles.add(sOwnerHomeMenuLabel);
	            		  moreIcons.add("icon_home_menu");
	            		  moreIdentifiers.add(MORE_HOME_MENU);
            	  }
            	  // CONTACT
            	  if (!context.getString(R.string.bShowContactLink).equalsIgnoreCase("N")) {
            		  // The contact row shows unless the resource is "N" in any case, so any other
            		  // value, including empty, keeps it.
            		  moreTitles.add(sContactLabel);
            		  moreIcons.add("icon_email");
            		  moreIdentifiers.add(MORE_CONTACT);
            	  }
          		 
            	  // Music #2
            	  if (!isMainTab(MORE_MUSIC_2) && context.getString(R.string.bSecondMusicTab).equalsIgnoreCase("Y")) {
            		  moreTitles.add(context.getString(R.string.SecondMusicTabName));
            		  moreIcons.add("icon_music2");
            		  moreIdentifiers.add(MORE_MUSIC_2);
            	  }
            	  // App Site
            	  moreTitles.add(context.getString(R.string.more_row_site));
            	  // Added unconditionally; the click handler falls back to the site resource when
            	  // the owner site preference is empty.
            	  moreIcons.add("icon_site");
            	  moreIdentifiers.add(MORE_SITE);
            	  // Site #2
            	  if (!context.getString(R.string.more_site_2).equalsIgnoreCase("")) {
	            	  moreTitles.add(context.getString(R.string.more_site_2_text));
	            	  moreIcons.add(context.getString(R.string.more_site_2_icon));
	            	  moreIdentifiers.add(MORE_SITE_2);
            	  }
            	  
            	  // The main-tab name checked here is "photos", which is distinct from the row
            	  // identifier "photos2".
            	  if (!isMainTab("photos") && context.getString(R.string.bPhotosTab).equalsIgnoreCase("Y")) {
            		  // Photos
            		  moreTitles.add(context.getString(R.string.more_row_photos));
            		  moreIcons.add("icon_photos");
            		  moreIdentifiers.add(MORE_PHOTOS);
            	  }
            	  
            	  // Links
                  if (sOwnerLinksLabel != null && !sOwnerLinksLabel.equals("")) {
                	  moreTitles.add(sOwnerLinksLabel);
	            	  moreIcons.add("icon_links");
	            	  moreIdentifiers.add(MORE_LINKS);
            	  }
            	  
            	  // TEXT
            	  sOwnerText = sharedPrefs.getString("OWNER_TEXT", "");
            	  // Kept statically for the click handler, like the phone number.
            	  if (sOwnerText != null && !sOwnerText.equals("")) {
	            		moreTitles.add(context.getString(R.string.more_row_text) + " " + sOwnerText);
	            		moreIcons.add("icon_message");
	            		moreIdentifiers.add(MORE_TEXT);
		            }
            	  
            	  // Videos (youtube/playlist front end)
            	  if (!isMainTab("videos")
            		&& !isMainTab("videosgrid")
            		&& context.getString(R.string.bVideosTab).equalsIgnoreCase("Y")
            		&& sPlaylistId != null && !sPlaylistId.equalsIgnoreCase("") ) {
            		  	 // Reached only when neither "videos" nor "videosgrid" is a main tab, the
            		  	 // videos tab resource is "Y" and a playlist ID is set.
            		  	 moreTitles.add(context.getString(R.string.more_row_videos));
            		  	 moreIcons.add("icon_video");
              		  	 moreIdentifiers.add(MORE_VIDEO);
              	 }
            	  // Video channels list
	           	  if (context.getString(R.string.bVideoListMore).equalsIgnoreCase("Y")) {
	           		  	 // Uses the same title and icon as the playlist row but opens the channels
	           		  	 // list.
	           		  	 moreTitles.add(context.getString(R.string.more_row_videos));
          		  		 moreIcons.add("icon_video");
            		  	 moreIdentifiers.add(MORE_VIDEOLIST);
	                }
	           	  // Video Stream Link
	           	  if (!sOwnerVideoStreamLink.equals("")) {
	           		  	 // The title is the stream name preference, which may be empty even when
	           		  	 // the link is set.
	           		  	 moreTitles.add(sOwnerVideoStreamName);
	           		  	 moreIcons.add("icon_tv");
	           		  	 moreIdentifiers.add(MORE_TV);
	           	  }
            	  
            	  // App Site #3
            	  if (!context.getString(R.string.more_site_3).equalsIgnoreCase("")) {
	            	  moreTitles.add(context.getString(R.string.more_site_3_text));
	            	  moreIcons.add(context.getString(R.string.more_site_3_icon));
	            	  moreIdentifiers.add(MORE_SITE_3);
            	  }
            	  // Settings
            	  moreTitles.add(context.getString(R.string.more_row_settings));
            	  // Settings is always the last row.
            	  moreIcons.add("icon_settings");
            	  moreIdentifiers.add(MORE_SETTINGS);
            }
            
        }
        
        /**
         * Reads the static list, so it is valid only after a constructor has filled it.
         */
        public int getCount() {
            
        	return moreTitles.size();
        }

        /**
         * Returns the position itself, because rows are identified by their index into the
         * parallel lists.
         */
        public Object getItem(int position) {
            return position;
        }

        public long getItemId(int position) {
            return position;
        }
        
        /**
         * Returns null when parent is null. Otherwise it inflates more_row and fills the title and
         * icon from the same index of the static lists.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {	
        	View vi = null;
        	
            if (parent != null) {
            	vi = inflater.inflate(R.layout.more_row, parent, false);
            	
                //Set Title
    			TextView rowTextView = (TextView)vi.findViewById(R.id.rowTextView);
    			rowTextView.setText(moreTitles.get(position));
    			
    			// Set Icon
    			int resourceID = 0;
    			ImageView rowImgView = (ImageView)vi.findViewById(R.id.rowIconView);
    			// The icon name is looked up as a drawable in the app package; a name with no
    			// matching drawable gives ID 0.
    			resourceID = getResources().getIdentifier(moreIcons.get(position), "drawable", getActivity().getPackageName());
    	    	Drawable d = ContextCompat.getDrawable(getActivity(), resourceID);
    	    	rowImgView.setImageDrawable(d);
    	    	
    	    	if (bDarkTheme) {
    	    		rowTextView.setTextColor(0xffffffff);
    	    		vi.setBackgroundColor(0xff000000);
    	    	}
            }
            
            return vi;
        }

    }
    
	/**
	 * Places the banner. Its background step only posts showBanner to the main thread, where the
	 * views and ad SDKs are used.
	 */
	public class LoadBannerTask extends AsyncTask<String, Void, String> {
	    
		/**
		 * Banner sizes in dp: standard 320x50, medium 480x60 and leaderboard 728x90.
		 */
		private final static int BANNER_AD_HEIGHT = 50;
		private final static int BANNER_AD_WIDTH = 320;
		private final static int MED_BANNER_HEIGHT = 60;
		private final static int MED_BANNER_WIDTH = 480;
		private final static int IAB_LEADERBOARD_HEIGHT = 90;
		private final static int IAB_LEADERBOARD_WIDTH = 728;
		
		public LoadBannerTask() {
			Log.v(getClass().getSimpleName(), "Load Banner Task()");
		}
		
	    @Override
	    protected String doInBackground(String... params) {
	    	// Show the banner on the UI thread
	    	Handler uiHandler = new Handler(Looper.getMainLooper());
	    	Runnable myRunnable = new Runnable() {
	    	  public void run() {
	    		 
	    		  showBanner();
				  
	    	  }
	    	};
	    	// Returns at once; showBanner runs later on the main thread.
	    	uiHandler.post(myRunnable);
			

			return null;
	    }
	    
	    /**
	     * Converts the width from dp to pixels with the display density and compares it with the
	     * screen width. For example, at density 2.0, 728 dp is 1456 px, which fails on a 1440 px
	     * screen, while 480 dp is 960 px and fits.
	     */
	    protected boolean canFit(int adWidth) {
	    	
	    	int adWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth, getResources().getDisplayMetrics());
	    	
	    	DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
	        if (displayMetrics.widthPixels >= adWidthPx)
	            return true;
	        
	        return false;
	    }
		
		@SuppressLint("CutPasteId")
		private void showBanner() {
			
			// Get the values from shared preferences
			SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
			  
			// A missing key reads as empty; "0" and empty both mean no banner.
			String sZoneID = sharedPrefs.getString("AdPublisherID","");
			
			// A new banner loads only when the override resource is not "Y", the ID is neither "0"
			// nor empty, and it differs from sCurrentPubID ignoring case, so repeated calls with
			// the same ID keep the existing banner.
			try {
				// Load a new banner unless overridden, empty or unchanged
				if (!getResources().getString(R.string.bOverrideAd).equals("Y")
						&& !sZoneID.equals("0") && !sZoneID.equals("")
						&& !sZoneID.equalsIgnoreCase(sCurrentPubID)) {
					Log.i(getClass().getSimpleName(),"Load AdView for Publisher ID: (" + sZoneID + ")");
					
					// Remove ad first, if any
					RelativeLayout layout = (RelativeLayout)getView().findViewById(R.id.admob);
					// Clears any earlier banner before the new one is added.
					layout.removeAllViews();
					
					// MILLENNIAL MEDIA APPLICATION ID (if "mm" as prefix)
					if (sZoneID.startsWith("mm")) {
						Log.i(getClass().getSimpleName(),"Load Millennial Media");
						sCurrentPubID = sZoneID;
						
						adViewMM =  new MMAdView(getActivity()); 
				        // String.replace drops every "mm" in the ID, so "mm12345" gives "12345".
				        String sZoneIDalt = sZoneID.replace("mm","");
						adViewMM.setApid(sZoneIDalt);    // Portal ID without the "mm" prefix
						adViewMM.setId(MMSDK.getDefaultAdId());
						
						// Set size - Check if 728x90 will fit
						int nWidth = BANNER_AD_WIDTH;
						int nHeight = BANNER_AD_HEIGHT;
						// The largest size that fits the screen width wins, and the fallback is
						// 320x50.
						if (canFit(IAB_LEADERBOARD_WIDTH)) {
				        	nWidth = IAB_LEADERBOARD_WIDTH;
				        	nHeight = IAB_LEADERBOARD_HEIGHT;
				        } else if (canFit(MED_BANNER_WIDTH)) {
				        	nWidth = MED_BANNER_WIDTH;
				        	nHeight = MED_BANNER_HEIGHT;
				        }
						adViewMM.setWidth(nWidth);
						adViewMM.setHeight(nHeight);
						Log.i(getClass().getSimpleName(), "Placement Width = " + nWidth + ", Height = " + nHeight);
						// Convert DP to PX (scale to screen resolution)
						int pixelsWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, nWidth, getResources().getDisplayMetrics());
						int pixelsHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, nHeight, getResources().getDisplayMetrics());
						// Add to view
						RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(pixelsWidth, pixelsHeight);
						layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
						layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
						layout.addView(adViewMM, layoutParams);
						
						// Create an MMRequest with the meta data
						Map<String,String> metaData = new HashMap<String,String>();
						// The app description resource is sent as the keywords metadata of the
						// request.
						metaData.put("keywords", getResources().getString(R.string.description));
						MMRequest request = new MMRequest();	
						request.setMetaValues(metaData);
						adViewMM.setMMRequest(request);
						
						// Define listener for Millennial Ads
						adViewMM.setListener(new AdListener(layout, pixelsHeight)); 
						// Load an ad
						adViewMM.getAd();
						
						// Refresh handler for the Millennial ad
						if (adViewMM != null) {
							// Replaces any earlier handler with one bound to the new Millennial
							// view.
							setMmHandler( new RefreshHandler( adViewMM ) );
						}
						// Only one provider's view is kept, so the AdMob reference is dropped.
						adView = null;
						
					} else {
						// Admob - not Millennial Media
						Log.i(getClass().getSimpleName(),"Load AdMob");
						sCurrentPubID = sZoneID;
				    	adView = new AdView(getActivity());
				        adView.setAdUnitId(sZoneID);
				        // SMART_BANNER sizes the ad to the screen width, so no fit check is needed
				        // with MATCH_PARENT width.
				        adView.setAdSize(AdSize.SMART_BANNER);
				        
				        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				        layout.addView(adView,params);
				        
				        // Request an ad
				        adView.loadAd(new AdRequest.Builder()
				        	.build());
				        
				        // Clear Millennial Media
						adViewMM = null;
						// Clearing the Millennial view and its refresh handler leaves only the
						// AdMob banner referenced.
						setMmHandler(null);
					}
				    
				}
				
				// PUB ID = EMPTY, REMOVE BANNER
				if ((sZoneID.equals("0") || sZoneID.equals(""))
						&& (!sCurrentPubID.equalsIgnoreCase("0") || !sCurrentPubID.equalsIgnoreCase(""))) {
					// Remove Banner
					Log.i(getClass().getSimpleName(),"Remove Banner");
					// Removes the banner and records the empty ID as current, so a later non-empty
					// ID loads again.
					RelativeLayout layout = (RelativeLayout)getView().findViewById(R.id.admob);
					layout.removeAllViews();
					sCurrentPubID = sZoneID;
					adView = null;
					adViewMM = null;
					setMmHandler(null);
				}
				
			}catch(Exception e) 
			{
				// Any exception, such as the fragment view being gone when the post runs, is
				// printed and not rethrown.
				e.printStackTrace();
			}
		}
		
	}
	
    /**
     * Builds an ACTION_SEND intent with the subject and body, using the message/rfc822 type so the
     * chooser lists email apps. A non-empty address goes in as a one-element array, and an empty
     * one is put as an empty string.
     */
    private void sendEmail(String to, String subject, String body) {
        Intent emailIntent = new Intent(Intent.ACTION_SEND);

        if(!to.equals("")){
            final String[] strRecip = {to};
            emailIntent.putExtra(Intent.EXTRA_EMAIL, strRecip);
        } else {
            emailIntent.putExtra(Intent.EXTRA_EMAIL, "");
        }

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, body);

        emailIntent.setType("message/rfc822");

        startActivity(Intent.createChooser(emailIntent, "Send email..."));
    }
	
	/**
	 * True when the name equals any of the four main tab resources, ignoring case; the row builder
	 * uses it so that no main tab is repeated in this list.
	 */
	private boolean isMainTab(String tabName) {
		boolean bRet = (
				getResources().getString(R.string.tab1).equalsIgnoreCase(tabName)
			 || getResources().getString(R.string.tab2).equalsIgnoreCase(tabName)
			 || getResources().getString(R.string.tab3).equalsIgnoreCase(tabName)
			 || getResources().getString(R.string.tab4).equalsIgnoreCase(tabName));
		return bRet;
	}

}
