package com.lorrolor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.util.Log;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;

public class AlarmService extends Service {
	private SharedPreferences mPreferences;
	private long UPDATE_INTERVAL = 0;
	private long LATEST_BLOGID = 0;
	private NotificationManager mNotificationManager;
	private String URL_LATEST_BLOGID_g;
	private String URL_BLOG_DETAILS_g;
	private int iBlogIDNotified = 0;
	
	private String OWNER_USERID;
	private String OWNER_USERNAME;
	
	@Override
	public void onCreate() {
		Log.i(getClass().getSimpleName(), "AlarmService Created");
		
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		
		OWNER_USERID = getResources().getString(R.string.userid);
		OWNER_USERNAME = getResources().getString(R.string.username);
		
		URL_LATEST_BLOGID_g = getResources().getString(R.string.url_latest_blogid);
		URL_BLOG_DETAILS_g = getResources().getString(R.string.url_latest_blogdetails);
		if (URL_LATEST_BLOGID_g.equals("") || URL_BLOG_DETAILS_g.equals("")) {
			stopSelf();
		} else {
			URL_LATEST_BLOGID_g = URL_LATEST_BLOGID_g + "&id=" + OWNER_USERID + "&username=" + OWNER_USERNAME;
			URL_BLOG_DETAILS_g = URL_BLOG_DETAILS_g + "&id=" + OWNER_USERID + "&username=" + OWNER_USERNAME;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.i(getClass().getSimpleName(), "AlarmService Bind");
		return null;
	}
	
    @Override
    public void onDestroy() {
        super.onDestroy();
		Log.i(getClass().getSimpleName(), "AlarmService Destroyed");
    }

	// Called when service start
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	super.onStartCommand(intent, flags, startId);
		Log.i(getClass().getSimpleName(), "AlarmService Started");
		
    	// Find out how often the user wants to get updates, set the interval
		String sTemp = mPreferences.getString("PREF_REFRESH_CONTENT", "24");
   		UPDATE_INTERVAL = Long.parseLong(sTemp) * 1000 * 60 * 60;
   		Log.i(getClass().getSimpleName(), "Update Interval = " + UPDATE_INTERVAL);
		
		if (UPDATE_INTERVAL <= 0) {
			stopSelf();
		} else {
			// Get latest available ID and then get the content for it, away from the main thread
			new Thread(new Runnable() {
				public void run() {
					pollForUpdates();
				}
			}).start();
		}

    	return Service.START_NOT_STICKY;
    }

    // Query server for latest blog ID
    private void pollForUpdates() {
		// Get latest ID available from the server
    	String sResp = sendRequest(URL_LATEST_BLOGID_g);
		if (!sResp.equals(""))
		{
			int iBlogID;
			try {
				iBlogID = Integer.parseInt(sResp.trim());
			} catch (NumberFormatException e) {
				return;
			}
			
			// See if we need to update (get latest ID the user has loaded)
			String sTemp = mPreferences.getString("LATEST_BLOGID", "0");
	   		LATEST_BLOGID = Integer.parseInt(sTemp);
	   		
	   		// Need to load the content
	   		if (iBlogID > LATEST_BLOGID && iBlogID != iBlogIDNotified) {
	   			// Get the Content
				String sHeadline = getResources().getString(R.string.app_name);
				String sStory = "New Content Available";
	   			sResp = sendRequest(URL_BLOG_DETAILS_g + "&blogid=" + iBlogID);
	   			String[] spliter = sResp.split(";;;");
	   			if (spliter.length == 2) {
	   				sHeadline = spliter[0];
	   				sStory = spliter[1];
	   			}
	   			
	   			boolean bVibrate = false;
	   	    	sTemp = mPreferences.getString("PREF_VIBRATE", "0");
	   			if (sTemp.equalsIgnoreCase("1")) {
	   				bVibrate = true;
	   			}
	   			
	   			boolean bVisual = false;
	   	    	sTemp = mPreferences.getString("PREF_VISUAL_NOTIFY", "0");
	   			if (sTemp.equalsIgnoreCase("1")) {
	   				bVisual = true;
	   			}

	       		// Alert User
	       		notifyUser(iBlogID, bVibrate, bVisual, sHeadline, sHeadline, sStory);
	       		iBlogIDNotified = iBlogID;
	       		mPreferences.edit().putString("LATEST_BLOGID", String.valueOf(iBlogID)).commit();
	       		Log.i(getClass().getSimpleName(), "Notified User = " + iBlogID);
	   		}
		}		
   		stopSelf();
    }
        
    // Notify the user
	public void notifyUser(int notifyid, boolean bVibrate, boolean bLED, String sTicker, String sTitle, String sText) {
		// The icon displayed in the status bar when the notification arrives 
		int icon = R.drawable.ic_launcher;
		// Text that displays briefly in the status bar when the notification arrives
		CharSequence tickerText = (CharSequence) sTicker; 
		// The time stamp in the notification panel
		long when = System.currentTimeMillis();
		// Text displayed in the notification panel
		CharSequence contentTitle = (CharSequence) sTitle;
		// Displayed in the notification panel below the title
		CharSequence contentText = (CharSequence) sText;
		
		Intent notificationIntent = new Intent(this, MainActivity.class);
		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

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
	
	private String sendRequest(String sURL) {
		Log.i(getClass().getSimpleName(), "Send Request: " + sURL);
		
		String sResponse = "";
		
		HttpClient httpClient = new DefaultHttpClient();
		try {
	        HttpGet request = new HttpGet(sURL);
	        request.addHeader("BVAPPNAME", getResources().getString(R.string.username));
	        ResponseHandler<String> handler = new BasicResponseHandler();    
	        sResponse = httpClient.execute(request, handler);
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
		
		Log.i(getClass().getSimpleName(), "Response: " + sResponse);
		
		return sResponse;
	}
	
    @Override
    public boolean onUnbind(Intent intent) {
		Log.i(getClass().getSimpleName(), "AlarmService Unbind");
        return super.onUnbind(intent);
    }
}
