/*
 * Background service that polls a server for the newest blog ID and posts a notification when a
 * higher one appears. onCreate reads the owner ID, username and two endpoint URLs from resources
 * and stops the service when either URL is blank. onStartCommand reads the refresh interval and
 * starts the polling Timer. Each tick fetches the latest ID, compares it with the one stored under
 * LATEST_BLOGID and with the last one notified, then fetches its details, notifies and stores the
 * ID. Requests are blocking GETs run on the Timer's own thread.
 */
package com.lorrolor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class PushService extends Service {

    /** Interval in milliseconds between updates */
    private long UPDATE_INTERVAL;
    /**
     * Refreshed from preferences on every tick, so the stored value, not this field, carries state
     * across restarts.
     */
    private long LATEST_BLOGID;
    /**
     * Last ID notified in this process, which stops a repeat notification if the stored value has
     * not caught up.
     */
    private int iBlogIDNotified;
    private NotificationManager mNotificationManager;
    private SharedPreferences mPreferences;
	private String OWNER_USERID, OWNER_USERNAME, URL_LATEST_BLOGID_g, URL_BLOG_DETAILS_g;
	
	// Timer used to poll for updates at the specified interval
	private  Timer timer = new Timer();

	@Override
    public void onCreate() {
        super.onCreate();
        
        // Zero until onStartCommand reads the preference.
        UPDATE_INTERVAL = 0;
        LATEST_BLOGID = 0;
        iBlogIDNotified = 0;
        
        mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        
    	OWNER_USERID = this.getResources().getString(R.string.userid);
    	OWNER_USERNAME = this.getResources().getString(R.string.username);
    	URL_LATEST_BLOGID_g = this.getResources().getString(R.string.url_latest_blogid);
    	URL_BLOG_DETAILS_g = this.getResources().getString(R.string.url_latest_blogdetails);
    
    	//Proceed Only if all URL's are specified
    	if (URL_LATEST_BLOGID_g.equals("") || URL_BLOG_DETAILS_g.equals(""))
    	{
    		// Both endpoints are required; without them no polling can happen.
    		this.stopSelf();
    		return;
    	}
    	
        //Complete URL Request
    	URL_LATEST_BLOGID_g += "&id="+OWNER_USERID+"&username="+OWNER_USERNAME;
    	// Parameters are appended with "&", so each resource URL is expected to already contain a
    	// query string.
    	URL_BLOG_DETAILS_g += "&id="+OWNER_USERID+"&username="+OWNER_USERNAME;
    	
        Log.i(getClass().getSimpleName(), "PushService Created");        
    }

	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(getClass().getSimpleName(), "PushService Starting");
		
        //Get the refresh interval in hours
		String sTemp = mPreferences.getString("PREF_REFRESH_CONTENT", "24");
		// The preference is in hours: the default "24" gives 24 × 1000 × 60 × 60 = 86,400,000 ms.
		UPDATE_INTERVAL =  Long.parseLong(sTemp) * 1000 * 60 * 60;
		Log.i(getClass().getSimpleName(), "Update Interval = "+UPDATE_INTERVAL);
		
    	// Zero or a negative number of hours disables polling and stops the service.
    	if (UPDATE_INTERVAL<=0)
        {
    		this.stopSelf();
    		return Service.START_NOT_STICKY;
        }
    	
    	pollForUpdates();
    	
    	// START_STICKY asks the system to recreate the service if it is killed.
    	return Service.START_STICKY;
    }	
	
	private void pollForUpdates()
	{
		//Set an interval to check or updates and notify the user if needed.		
		timer.cancel();
		// A cancelled Timer cannot be reused, so a fresh one replaces it; this also stops an
		// earlier schedule from running twice after repeated start commands.
		timer = new Timer();
		// A delay of 0 checks at once, then every UPDATE_INTERVAL ms.
		timer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				String sResp = sendRequest(URL_LATEST_BLOGID_g);
		        
		        // An empty reply means the request failed; the tick waits for the next run.
		        if (!sResp.equals("")){
		        	int iBlogID;
		        	try {
		        		// A non-numeric reply ends this tick without notifying.
		        		iBlogID = Integer.parseInt(sResp.trim());
		        	} catch (NumberFormatException e) {
		        		return;
		        	}
		        	String sTemp = mPreferences.getString("LATEST_BLOGID", "0");
		        	LATEST_BLOGID = Integer.parseInt(sTemp);

					// With 120 stored and 125 returned, 125 is notified once; later ticks
					// returning 125 fail both tests.
					if (iBlogID > LATEST_BLOGID && iBlogID != iBlogIDNotified)
					{
						String sBlogDetails = sendRequest(URL_BLOG_DETAILS_g+"&blogid="+iBlogID);
						// The detail reply must be exactly "headline;;;story"; any other split
						// uses the app name and a generic text.
						String sArry[] = sBlogDetails.split(";;;");
						
						String sHeadline, sStory;
						
						if (sArry.length==2)
						{
							sHeadline = sArry[0];
							sStory = sArry[1];
						} else 
						{
							sHeadline = getResources().getString(R.string.app_name);
							sStory = "New Content Available";
						}
						
						boolean bVibrate = false;
						boolean bLED = false;
						
						if ("1".equals(mPreferences.getString("PREF_VIBRATE","0")))
							bVibrate = true;
						
						if ("1".equals(mPreferences.getString("PREF_VISUAL_NOTIFY","0")))
							bLED = true;
						
						// The blog ID is the notification ID, so a repeat for the same ID replaces
						// the earlier notification.
						notifyUser(iBlogID, bVibrate, bLED, sHeadline, sHeadline, sStory);
						iBlogIDNotified = iBlogID;
						// Committing the ID makes it the new baseline across service restarts.
						mPreferences.edit().putString("LATEST_BLOGID", String.valueOf(iBlogID)).commit();
						Log.i(getClass().getSimpleName(), "Notified User = "+iBlogID);
					}
				}				
			}
		}, 0, UPDATE_INTERVAL);
		Log.i(getClass().getSimpleName(), "Timer started.");		
	}
	
   //Send notification to the user
	public void notifyUser(int notifyid, boolean bVibrate, boolean bLED, String sTicker, String sTitle, String sText)
	{
		int icon = R.drawable.ic_launcher;
		CharSequence tickerText = sTicker;
		long when = System.currentTimeMillis();
		
		CharSequence contentTitle = sTitle;
		CharSequence contentText = sText;
		
		Intent notificationIntent = new Intent(this, MainActivity.class);
		// Tapping the notification opens MainActivity, and auto-cancel removes it.
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
		
		// Both flags set give DEFAULT_VIBRATE | DEFAULT_LIGHTS; both clear give 0, so no default
		// vibration or light.
		Notification notification = new Notification.Builder(this)
					.setTicker(tickerText)
					.setSmallIcon(icon)
					.setWhen(when)
					.setContentTitle(contentTitle)
					.setContentText(contentText)
					.setContentIntent(contentIntent)
					.setAutoCancel(true)
					.setDefaults((bVibrate ? Notification.DEFAULT_VIBRATE : 0) | (bLED ? Notification.DEFAULT_LIGHTS : 0))
					.build();
        
		mNotificationManager.notify(notifyid, notification);
	}
	
    // Utility method to send remote requests to url and return results
	@SuppressWarnings("deprecation")
	private String sendRequest(String sURL)
	{
        Log.i(getClass().getSimpleName(), "Send Request: "+sURL);
		String sResponse = "";
		
		// BasicResponseHandler returns the body for 2xx statuses and throws for 300 and above,
		// which the catches turn into an empty string.
		ResponseHandler<String> handler = new BasicResponseHandler();
        // A new client per call; the finally block shuts down its connection manager.
        HttpClient httpClient = new DefaultHttpClient();
        try 
        {
                HttpGet request = new HttpGet(sURL);

                sResponse = httpClient.execute(request, handler);
        } 
        catch (ClientProtocolException e)
        { e.printStackTrace();
        } 
        catch (IOException e) 
        { e.printStackTrace(); } 
        catch (Exception e) { e.printStackTrace(); }
        finally { httpClient.getConnectionManager().shutdown(); }
        
        Log.i(getClass().getSimpleName(), "Response: "+sResponse);
		return sResponse;
	}
	
    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service only runs through start commands.
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        
        // Cancelling the Timer stops further polling once the service is destroyed.
        if (timer!=null)
        	timer.cancel();
        
        Log.i(getClass().getSimpleName(), "PushService Destoyed");
    }
}
