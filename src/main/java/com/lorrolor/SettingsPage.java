/*
 * Hosts a bundled HTML settings page in a WebView and registers a JavaScript bridge named
 * "Android" that the page's scripts call into native code. onCreate sets up the WebView, attaches
 * an inner JavaScriptInterface bound to this activity, loads the asset page and sends an analytics
 * event. The bridge then handles requests on demand: device data, preferences, intents, dialogs,
 * notifications and alarm scheduling. Dialog choices return to the page by loading "javascript:"
 * URLs that call a callback function the script named. The only activity state the bridge writes
 * is the current page string, through setmCurrPage.
 */
package com.lorrolor;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.Toast;

import com.google.android.gcm.GCMRegistrar;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Calendar;
import java.util.List;

public class SettingsPage extends AppCompatActivity 
{
	/**
	 * The same WebView is used by dialog click handlers in the bridge to run script in the page.
	 */
	private WebView mWebView;
	/**
	 * Written by the page through the bridge's setCurrPage and exposed by getmCurrPage; nothing in
	 * this class reads it.
	 */
	private String mCurrPage;
	/**
	 * Activity-level tracker, built in onCreate and reused in onStart; the bridge builds its own
	 * tracker with the same ID.
	 */
	private Tracker myTracker;
	private GoogleAnalytics mGaInstance;
	

    @Override
    public void onCreate(Bundle savedInstanceState) 
    {    	Log.i(this.getClass().getSimpleName(), "Start");
        super.onCreate(savedInstanceState);
        // The up affordance is shown, but onOptionsItemSelected handles every item without acting,
        // so tapping it does not leave the page.
        getSupportActionBar().setHomeButtonEnabled(true);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		android.support.v7.app.ActionBar actionBar = getSupportActionBar();
		actionBar.setTitle(getTitle());
	    setContentView(R.layout.about);

	    mWebView = (WebView) findViewById(R.id.webView);
	    mWebView.setWebChromeClient(new WebChromeClient());
	    // JavaScript is enabled and the interface is added before loadUrl, because an added
	    // interface only becomes visible to pages loaded after the call.
	    mWebView.getSettings().setJavaScriptEnabled(true);
	    mWebView.addJavascriptInterface(new JavaScriptInterface(this),"Android");
	    if ( Build.VERSION.SDK_INT >= 16)
	    	mWebView.getSettings().setAllowUniversalAccessFromFileURLs(true);
	    
	    setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

	    //Load the local settings page
	    mWebView.loadUrl("file:///android_asset/www/settings.html");
	    
	    // The tracker ID comes from a string resource. One "About Page" event with no label is
	    // sent each time the activity is created.
	    mGaInstance = GoogleAnalytics.getInstance( this );
		myTracker = mGaInstance.newTracker(getResources().getString(R.string.GoogleAnalytics));
		myTracker.enableAdvertisingIdCollection(true);

		myTracker.send(new HitBuilders.EventBuilder()
				.setCategory(getResources().getString(R.string.app_name))
				.setAction("About Page")
				.setLabel(null)
				.build());

    }//end onCreate

/**
 * Runs each time the activity becomes visible and relies on the tracker that onCreate set up.
 */
@Override
	public void onStart() 
    {
		super.onStart();

		myTracker.setScreenName(getResources().getString(R.string.app_name));
    }//end start

    /**
     * Inflates settings_menu first, then returns the superclass result so its items are added too.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.settings_menu, menu);
    	return super.onCreateOptionsMenu(menu);
    }//end onCreateOptionsMenu

    /**
     * Every item, home included, is reported as handled and nothing else happens.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
    	return true;
    }//end onOptionsItemSelected

	/**
	 * Bridge object whose annotated methods page scripts call as Android.name(...). WebView runs
	 * these calls on a background thread, not the UI thread, which is why the dialogs are shown
	 * through runOnUiThread. As an inner class it reaches this activity's WebView, resources and
	 * startActivity.
	 */
	public class JavaScriptInterface
	{
		Context mContext;
	    Vibrator mVibrator;
	    /**
	     * Filled once by the constructor. They keep their defaults, 0 and null, if the package
	     * lookup fails.
	     */
	    private int versionNumber;
	    private String versionName;
	    private String deviceID;
	    NotificationManager mNotificationManager;
	    
	    private GoogleAnalytics mGaInstance;
		private Tracker myTracker;	    

	    /** Instantiate the interface and set the context */
	    JavaScriptInterface(Context context)
	    {
	        // Resolves services, version data and the device ID once, so the getters later return
	        // cached values.
	        mContext = context;
	        mVibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
	        try
			{
				PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
				versionNumber = pInfo.versionCode;
				versionName = pInfo.versionName;
			}
			catch (PackageManager.NameNotFoundException e)
			{
			}
			// Fallback chain for the ID: the telephony device ID, then Build.SERIAL if that is
			// null or empty, then the Wi-Fi MAC address. An exception from getDeviceId, such as a
			// SecurityException without the phone permission, is printed, and the chain carries on
			// from null.
			final TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
			try {
				deviceID = tm.getDeviceId();
			} catch (Exception e) {
				e.printStackTrace();
			}
			if ( deviceID == null || deviceID.equals("") )
				deviceID = Build.SERIAL;
			if ( deviceID == null || deviceID.equals("") )
			{
				final WifiManager m_wm = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
				deviceID = m_wm.getConnectionInfo().getMacAddress();
			}
			// NOTIFICATION_SERVICE is the constant inherited from the outer activity through
			// Context.
			mNotificationManager = (NotificationManager) mContext.getSystemService(NOTIFICATION_SERVICE);
			
			// A separate tracker with the activity's ID, used by launchURL and trackEvent.
			mGaInstance = GoogleAnalytics.getInstance( mContext );
			myTracker = mGaInstance.newTracker(getResources().getString(R.string.GoogleAnalytics));
			myTracker.enableAdvertisingIdCollection(true);
	    }

	    @android.webkit.JavascriptInterface
	    public void setCurrPage(String sPage)
	    {
	    	setmCurrPage(sPage);
	    }
	    
	    @android.webkit.JavascriptInterface
	    public void exitApp()
	    {
	    	SettingsPage.this.finish();
	    }

	    /**
	     * Sends the whole task to the background without finishing this activity.
	     */
	    @android.webkit.JavascriptInterface
	    public void requestBackground()
	    {
	    	Log.i(this.getClass().getSimpleName(), "requestBackground()");
	    	SettingsPage.this.moveTaskToBack(true);
	    }

	    @android.webkit.JavascriptInterface
	    @TargetApi(Build.VERSION_CODES.HONEYCOMB) 
	    public boolean hasVibrator() 
	    {
	    	boolean bRet;
	    	
	    	bRet = mVibrator.hasVibrator();
	    	return bRet;
	    }
	    
	    /**
	     * Does nothing on devices without a vibrator; the duration is in milliseconds.
	     */
	    @android.webkit.JavascriptInterface
	    public void vibrate(long iMilliSec)
	    {
	    	if ( hasVibrator() )
	    	{
		        mVibrator.vibrate(iMilliSec);
	    	}
	    }
	    
	    
	    @android.webkit.JavascriptInterface
	    public String getModel()
	    {
	    	return android.os.Build.MODEL;
	    }
	    
	    @android.webkit.JavascriptInterface
	    public String getOS()
	    {
	    	return android.os.Build.VERSION.RELEASE;
	    }
	    
	    @android.webkit.JavascriptInterface
	    public String getCarrier()
	    {
	      // The operator name is read fresh on each call, so it follows the current network and
	      // can be empty when the device has none.
	      TelephonyManager manager = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
	      String carrierName = manager.getNetworkOperatorName();
	      return carrierName;
	    }
	    
	    @android.webkit.JavascriptInterface
	    public int getVersionCode()
	    {
	    	return versionNumber;
	    }

	    @android.webkit.JavascriptInterface
	    public String getVersionName()
	    {
	    	return versionName;
	    }

	    @android.webkit.JavascriptInterface
	    public String getDeviceID()
	    {
	    	return deviceID;
	    }

	    @android.webkit.JavascriptInterface
	    public void launchURL(String sURL)
	    {
			if ( !sURL.startsWith("http://") && !sURL.startsWith("https://") )
					sURL = "http://"+sURL;
	    	Intent browserIntent = new Intent("android.intent.action.VIEW", Uri.parse(sURL));
	    	startActivity(browserIntent);
	    	myTracker.send(new HitBuilders.EventBuilder()
	    		.setCategory(getResources().getString(R.string.app_name))
				.setAction("Launch URL")
				.setLabel(sURL)
				.build());
	    }

	    @android.webkit.JavascriptInterface
	    public void sendEmail(String sTo, String sSubject, String sBody)
	    {
		      // The recipient is passed as a one-element array only when sTo is non-empty. The
		      // rfc822 type limits the chooser to mail handlers, and the chooser is always shown.
		      Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		      
		      if ( !sTo.equals("") )
		      {
			      String[] strRecip = new String[] {sTo};
		    	  emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, strRecip);
		      }
		      else
		    	  emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, "");
		      
		      emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, sSubject);
		      emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, sBody);
		      emailIntent.setType("message/rfc822");
		      
	    	  startActivity(Intent.createChooser(emailIntent, "Send email..."));	    	
	    }

	    @android.webkit.JavascriptInterface
	    public void sendSMS(String sTo, String sBody)
	    {
		      // ACTION_SENDTO with an sms: URI opens a composer with the number and body filled
		      // in; nothing is sent automatically.
		      Intent smsIntent = new Intent(Intent.ACTION_SENDTO, Uri.parse("sms:"+sTo));
		      
		      smsIntent.putExtra("sms_body", sBody);
		      
	    	  startActivity(smsIntent);	    	
	    }

	    @android.webkit.JavascriptInterface
	    public void callPhone(String sNumber)
	    {
	    	// ACTION_DIAL only pre-fills the dialer; the user still has to place the call.
	    	Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:"+sNumber));
	    	startActivity(phoneIntent);		    	
	    }

	    @android.webkit.JavascriptInterface
	    public void sendTweet(String sTweet, String sOldMethodURL)
	    {
	    	// Tries a share intent aimed at the first app whose package or activity name contains
	    	// "twi". If none is found, it opens sOldMethodURL through launchURL, which also logs a
	    	// "Launch URL" event.
	    	if ( !initShareIntent("twi","",sTweet) )
	    	{
	    		Log.v(getClass().getSimpleName(),"Can't Launch Twitter app so send via Browser");
	    		launchURL(sOldMethodURL);
	    	}
	    }	 

	    /**
	     * The image/jpeg type is used only to list share targets. The first ResolveInfo whose
	     * lowercased package or activity name contains type wins: its package is pinned on the
	     * intent, the extras are attached and a chooser is started. The method returns true only
	     * in that case. An empty list or no match starts nothing and returns false.
	     */
	    @android.webkit.JavascriptInterface
		private boolean initShareIntent(String type, String sSubject, String sText) 
		{
			boolean found = false;
			boolean bRet = false;
			Intent share = new Intent(android.content.Intent.ACTION_SEND);
			share.setType("image/jpeg");
	
			// gets the list of intents that can be loaded.
			
			List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(share, 0);
			if (!resInfo.isEmpty())
			{
				for (ResolveInfo info : resInfo) 
				{
					// Only the candidate names are lowercased, so type itself must be lowercase to
					// ever match.
					if (info.activityInfo.packageName.toLowerCase().contains(type) || info.activityInfo.name.toLowerCase().contains(type) )
					{
						share.putExtra(Intent.EXTRA_SUBJECT, sSubject);			
						share.putExtra(Intent.EXTRA_TEXT, sText);
						share.setPackage(info.activityInfo.packageName);
						found = true;
						break;
					}
				}
				if ( found )
				{
					startActivity(Intent.createChooser(share, "Select"));
					bRet = true;
				}	
			}
			return bRet;
		}//end initShareInt	    
	    
	    /**
	     * Shows aArg as a list. Tapping item n calls funcCallback('n') in the page, so the second
	     * item yields callback('1'). An empty callback name suppresses the call. The method
	     * returns -1 at once because the choice arrives later, through the callback.
	     */
	    @android.webkit.JavascriptInterface
	    public int showAlert( String sMsg, String[] aArg, int iDefault, boolean bVal, String funcCallback)
	    {
	    	final String funcCallback_f = funcCallback;
	    	final AlertDialog.Builder alert = new AlertDialog.Builder(mContext);
	    	
	    	alert.setTitle(sMsg);
	    	alert.setItems (aArg, new DialogInterface.OnClickListener()
	    	{
	    		public void onClick(DialogInterface dialog, int item)		    		
	    		{
	    			if ( !"".equals(funcCallback_f) )
	    				mWebView.loadUrl("javascript:"+funcCallback_f+"('"+item+"');"); 
	    		}
			});
	    	
	    	// The builder is created on the bridge thread, but show must run on the UI thread.
	    	runOnUiThread(new Runnable()
	    	{
	    		public void run()
	    		{
	    			alert.show();
	    		}
	    	});
	    	return -1;
	    }

	    @android.webkit.JavascriptInterface
	    public int showConfirm( String sMsg, String[] aArg, int iDefault, boolean bVal, String funcCallback)
	    {
	    	final String funcCallback_f = funcCallback;
	    	final AlertDialog.Builder confirm = new AlertDialog.Builder(mContext);
	    	
	    	confirm.setMessage(sMsg);
	    	// Buttons map by position: aArg[0] is positive and sends '0', aArg[1] is negative and
	    	// sends '1', aArg[2] is neutral and sends '2'. Entries past the third are ignored.
	    	// aArg must hold at least one entry because index 0 is read unconditionally.
	    	confirm.setPositiveButton(aArg[0], new DialogInterface.OnClickListener() 
	    	{
				public void onClick(DialogInterface dialog, int id)
				{
	    			if ( !"".equals(funcCallback_f) )
	    				mWebView.loadUrl("javascript:"+funcCallback_f+"('0');"); 
				}
			});
	    	if ( aArg.length > 1 )
		    	confirm.setNegativeButton(aArg[1], new DialogInterface.OnClickListener() 
		    	{
					public void onClick(DialogInterface dialog, int id)
					{
		    			if ( !"".equals(funcCallback_f) )
		    				mWebView.loadUrl("javascript:"+funcCallback_f+"('1');"); 
					}
				});
	    	
	    	if ( aArg.length > 2 )
		    	confirm.setNeutralButton(aArg[2], new DialogInterface.OnClickListener() 
		    	{
					public void onClick(DialogInterface dialog, int id)
					{
		    			if ( !"".equals(funcCallback_f) )
		    				mWebView.loadUrl("javascript:"+funcCallback_f+"('2');"); 
					}
				});
	    	
	    	runOnUiThread(new Runnable()
	    	{
	    		public void run()
	    		{
	    			confirm.show();
	    		}
	    	});
	    	return -1;
	    }

	    @android.webkit.JavascriptInterface
	    public void notifyUser(int notifyid, boolean bVibrate, boolean bLED, String sTicker, String sTitle, String sText)
	    {
	    	// Uses the launcher icon, and tapping opens AboutActivity and dismisses the
	    	// notification. A repeated notifyid replaces the earlier notification. Every call uses
	    	// request code 0 with flags 0, so all notifications share one PendingIntent.
	    	int icon = R.drawable.ic_launcher;
	    	CharSequence tickerText = sTicker;
	    	long when = System.currentTimeMillis();
	    	Context context = mContext;
	    	CharSequence contentTitle = sTitle;
	    	CharSequence contentText = sText;
	    	Intent notificationIntent = new Intent(mContext, AboutActivity.class);
	    	PendingIntent contentIntent = PendingIntent.getActivity(mContext, 0, notificationIntent, 0);

	    	// build the Notification from the configurations above
	    	Notification notification = new Notification.Builder(context)
				    .setTicker( tickerText )
				    .setSmallIcon( icon )
				    .setWhen( when )
				    .setContentTitle( contentTitle )
				    .setContentText(contentText)
				    .setContentIntent(contentIntent)
				    .setAutoCancel(true)
				    .setDefaults( (bVibrate ? Notification.DEFAULT_VIBRATE : 0) | (bLED ? Notification.DEFAULT_LIGHTS : 0) )
				    .build();
	    	
		    mNotificationManager.notify(notifyid, notification);
	    }

	    @android.webkit.JavascriptInterface
	    public void clearNotifications()
	    {
		    // Removes every notification this app has posted, not just those posted with a given
		    // ID.
		    mNotificationManager.cancelAll();
	    }

	    @android.webkit.JavascriptInterface
	    public void showToast( String sMsg )
	    {
	    	Toast.makeText(mContext, sMsg, Toast.LENGTH_SHORT).show();
	    }
	    
	    @android.webkit.JavascriptInterface
	    public void savePref( String sPref, String sVal )
	    {
	    	// Stores into the app's default SharedPreferences, which getPref and the push-service
	    	// methods read. commit writes synchronously before returning.
	    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( mContext );
	    	SharedPreferences.Editor edit = preferences.edit();
	    	edit.putString(sPref, sVal);
	    	edit.commit();
	    
	    }
	    
	    @android.webkit.JavascriptInterface
	    public String getPref( String sPref, String sDefault )
	    {
	    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences( mContext );
	    	// Returns sDefault when the key has never been saved.
	    	return (preferences.getString(sPref, sDefault));
	    }
	    
	    @android.webkit.JavascriptInterface
	    public void setPhotosHeader( String sDate, String sURL )
	    {
	    	// Only logs the values; nothing is stored.
	    	Log.i(this.getClass().getSimpleName(), "Photos Header Date: "+sDate);
	    	Log.i(this.getClass().getSimpleName(), "Photos Header URL: "+sURL);
	    }

	    @android.webkit.JavascriptInterface
	    public void setVideosHeader( String sDate, String sURL )
	    {
	    	Log.i(this.getClass().getSimpleName(), "Videos Header Date: "+sDate);
	    	Log.i(this.getClass().getSimpleName(), "Videos Header URL: "+sURL);
	    }

	    @android.webkit.JavascriptInterface
	    public void startPushService()
	    {
	    	// The preference holds an interval in hours, with "24" used when it is absent. "-1"
	    	// selects cloud messaging: the app registers if there is no registration ID yet, and
	    	// the interval falls back to 24 hours.
	    	String sPrefRefresh = getPref("PREF_REFRESH_CONTENT","24");	//24 hours Default
	    	long iUpdateInt;

	    	Log.i(this.getClass().getSimpleName(), "startPushService ("+sPrefRefresh+")");

        	if ( sPrefRefresh.equalsIgnoreCase("-1") )
        	{
        		sPrefRefresh = "24";	//restart the regular update timer
        		
				final String regId = GCMRegistrar.getRegistrationId(mContext);			
				if (regId.equals("")) 
				{
					GCMRegistrar.register(mContext, getResources().getString(R.string.GCM_SenderID));
				} 
				else 
				{
					Log.v(this.getClass().getSimpleName(), "Already registered");
				}        		
        	}//endif
	    	
    		// Hours to milliseconds in long arithmetic, for example "24" gives 86,400,000. A
    		// non-numeric value makes parseLong throw NumberFormatException.
    		iUpdateInt = Long.parseLong(sPrefRefresh) * 1000 * 60 * 60;	//in milliseconds
    	
    		Log.i(this.getClass().getSimpleName(), "iUpdateInt = "+iUpdateInt);
    		// "0" or any negative interval schedules no alarm.
    		if ( iUpdateInt > 0 )
    		{
	    		AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
	
	        	Calendar calendar = Calendar.getInstance();
	        	calendar.setTimeInMillis(System.currentTimeMillis());
	        	// The first run is 5 seconds from now. RTC does not wake a sleeping device, so a
	        	// due alarm waits until the device is awake.
	        	calendar.add(Calendar.SECOND, 5);
	        	
	        	// startAlarmService returns an equal PendingIntent on every call, so scheduling
	        	// again replaces the earlier repeating alarm instead of adding another.
	        	alarmManager.setRepeating(AlarmManager.RTC, calendar.getTimeInMillis(), iUpdateInt, startAlarmService(mContext));
    		}//endif uint    	
	    }//end startPushService

	    @android.webkit.JavascriptInterface
	    public void stopPushService()
	    {
	    	// The default is "", so an absent preference cancels the alarm but does not
	    	// unregister.
	    	String sPrefRefresh = getPref("PREF_REFRESH_CONTENT","");
	    	Log.i(this.getClass().getSimpleName(), "stopPushService ("+sPrefRefresh+")");
	    	AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
	    	// Cancel matches the PendingIntent that startPushService scheduled, because both come
	    	// from startAlarmService. The running service is stopped as well.
	    	alarmManager.cancel(startAlarmService(mContext));
	    	mContext.stopService(new Intent(mContext, AlarmService.class));
	    	
	    	//a refresh setting of 0 also unregisters from cloud messaging
	    	if ( sPrefRefresh.equalsIgnoreCase("0") )
	    	{
	    		GCMRegistrar.unregister(mContext);
	    	}//endif
	    }

	    /**
	     * Only builds the PendingIntent and does not start the service. Request code 0 with
	     * FLAG_UPDATE_CURRENT gives every call the same identity, and both scheduling and
	     * cancelling rely on that.
	     */
	    @android.webkit.JavascriptInterface
	    private PendingIntent startAlarmService(Context context) 
	    {
	        Intent intent = new Intent(context, AlarmService.class);
	        PendingIntent pendingIntent = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	        return pendingIntent;
	    }
	
	    @android.webkit.JavascriptInterface
	    public void trackEvent(String sAction, String sLabel )
	    {
	    	// An empty label becomes null so the event is sent without one; the log then prints
	    	// "null".
	    	if ( "".equals(sLabel) )
	    		sLabel = null;
	    	myTracker.send(new HitBuilders.EventBuilder()
			.setCategory(getResources().getString(R.string.app_name))
			.setAction(sAction)
			.setLabel(sLabel)
			.build());
	    	String s = sLabel == null? "null" : sLabel;
	    	Log.i(this.getClass().getSimpleName(), "trackEvent ("+sAction+","+s+")");
	    }
	    
	    @android.webkit.JavascriptInterface
	    public String getOSName()
	    {
	    	// Reads the JVM system property, not the Android version that getOS returns.
	    	return (System.getProperty("os.name") ); 
	    }
	    
	    @android.webkit.JavascriptInterface
	    public String getOwnerUserID()
	    {
	    	// These owner getters return string resources unchanged, so their values are fixed at
	    	// build time.
	    	return(SettingsPage.this.getResources().getString(R.string.userid));
	    }
	    
	    @android.webkit.JavascriptInterface
	    public String getOwnerUsername()
	    {
	    	return(SettingsPage.this.getResources().getString(R.string.username));
	    }
	    @android.webkit.JavascriptInterface
	    public String getOwnerUserListenLive()
	    {
	    	return(SettingsPage.this.getResources().getString(R.string.listenlive));
	    }
	    @android.webkit.JavascriptInterface
	    public String getOwnerUserSite()
	    {
	    	return(SettingsPage.this.getResources().getString(R.string.site));
	    }
	    @android.webkit.JavascriptInterface
	    public String getOwnerUserAppName()
	    {
	    	return(SettingsPage.this.getResources().getString(R.string.app_name));
	    }
	    @android.webkit.JavascriptInterface
	    public String getOwnerUserDesc()
	    {
	    	return(SettingsPage.this.getResources().getString(R.string.description));
	    }
	    @android.webkit.JavascriptInterface
	    public String getOwnerUserEmail()
	    {
	    	return(SettingsPage.this.getResources().getString(R.string.email));
	    }
	    @android.webkit.JavascriptInterface
	    public String getOwnerUserFB()
	    {
	    	return(SettingsPage.this.getResources().getString(R.string.facebook));
	    }
	    @android.webkit.JavascriptInterface
	    public String getOwnerUserTwitter()
	    {
	    	return(SettingsPage.this.getResources().getString(R.string.twitter));
	    }
	    @android.webkit.JavascriptInterface
	    public String getOwnerUserYoutube()
	    {
	    	return(SettingsPage.this.getResources().getString(R.string.youtube));
	    }
	    @android.webkit.JavascriptInterface
	    public String getOwnerUserAID()
	    {
	    	return(SettingsPage.this.getResources().getString(R.string.aid));
	    }
	    @android.webkit.JavascriptInterface
	    public String getInitQueryString()
	    {
	    	return(SettingsPage.this.getResources().getString(R.string.initQueryString));
	    }
	    @android.webkit.JavascriptInterface
	    public String getLargeMainHeader()
	    {
	    	// Flags come back as resource strings; the page has to interpret their text itself.
	    	return(SettingsPage.this.getResources().getString(R.string.bLargeMainHeader));
	    }
	    @android.webkit.JavascriptInterface
	    public String getDarkTheme()
	    {
	    	return(SettingsPage.this.getResources().getString(R.string.bDarkTheme));
	    }
	    @android.webkit.JavascriptInterface
	    public String getDonateLink()
	    {
	    	return(SettingsPage.this.getResources().getString(R.string.donateLink));
	    }
	    @android.webkit.JavascriptInterface
	    public String getBuildManufacturer()
	    {
	    	// Lowercased so the page can compare manufacturer names without worrying about case.
	    	return(android.os.Build.MANUFACTURER.toLowerCase());
	    }
	    
	}//end JavaScriptInterface
	
	
	public String getmCurrPage() 
	{
		return mCurrPage;
	}//end getmCurrPage

	/**
	 * Called from the bridge's background thread whenever the page reports its current page.
	 */
	public void setmCurrPage(String mCurrPage) 
	{
		this.mCurrPage = mCurrPage;
	}//end setmCurrPage




}//end class
