/*
 * Handles GCM push callbacks: on registration it works out a device identifier and posts it with
 * the registration id to a collector URL, and on each message it shows a status-bar notification
 * that opens the app's launch activity. Both paths are skipped when the default preference
 * PREF_REFRESH_CONTENT equals "0", ignoring case. Results are kept as string flags in default
 * shared preferences: PUSH_REGISTERED becomes "Y" after a 2xx reply and "N" on unregistration, and
 * PUSH_RECEIVED becomes "Y" once a notification is shown.
 */
package com.lorrolor;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class GCMIntentService extends GCMBaseIntentService {
	/**
	 * Reloaded from the default preferences at the start of each method that uses it, so no
	 * earlier callback has to have set it.
	 */
	private SharedPreferences mPreferences;
	
	@Override
	public void onRegistered(Context context, String regId) {
		Log.v(this.getClass().getSimpleName(), "onRegistered");
		Log.v(this.getClass().getSimpleName(), "regId = " + regId);
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		// A missing preference reads as "", which is not "0", so registration is posted unless "0"
		// was stored.
		boolean bNever = mPreferences.getString("PREF_REFRESH_CONTENT", "").equalsIgnoreCase("0") ?  true : false;
		if(!bNever){
			final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);  
			String deviceId = null;
			// getDeviceId can throw; the failure is only printed and the id stays null, so the
			// fallbacks below run.
			try{deviceId = tm.getDeviceId();}
			catch(Exception ex){ex.printStackTrace();}
			// Fallback order is telephony id, then Build.SERIAL, then the Wi-Fi MAC address; each
			// step runs only when the one before gave null or "".
			if (deviceId == null || deviceId.equals("")){deviceId = Build.SERIAL;}	    
			if (deviceId == null || deviceId.equals("")){
				WifiManager m_wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
				deviceId = m_wm.getConnectionInfo().getMacAddress();
			}
			// Runs the HTTP post synchronously on this callback; the flag is set only if the
			// server answers with 2xx.
			this.postData(getResources().getString(R.string.url_collector_regid),deviceId, regId);
		}	    
	}

	@Override
	public void onUnregistered(Context context, String regId) {
		Log.v(this.getClass().getSimpleName(), "onUnregistered");
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String deviceId = null;
        try{deviceId = tm.getDeviceId();}
        catch(Exception ex){ex.printStackTrace();}        
        if (deviceId == null || deviceId.equals("")){deviceId = Build.SERIAL;}
        if (deviceId == null || deviceId.equals("")){
        	final WifiManager m_wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        	deviceId = m_wm.getConnectionInfo().getMacAddress();
        }
                
        // Only the local flag is reset; nothing is sent to the collector here.
        savePref("PUSH_REGISTERED", "N");
	}

	@Override
	public void onMessage(Context context, Intent intent) {
		Log.v(this.getClass().getSimpleName(), "onMessage");
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		boolean bNever = mPreferences.getString("PREF_REFRESH_CONTENT", "").equalsIgnoreCase("0") ?  true : false;
		if(!bNever){
			// Defaults for absent extras: notification id 1, the app name as title and a fixed
			// body text.
			int iBlogID = 1;
		    String headline = getResources().getString(R.string.app_name);
		    String story = "New Content Available";
			try{
				if(intent!=null){
					if(intent.getExtras()!=null){
						for(String key: intent.getExtras().keySet()){
							Log.v(this.getClass().getSimpleName(), key + "=" + intent.getExtras().getString(key));
						}
						String sId = intent.getExtras().getString("id");
						// A missing or empty "id" gives 1; a non-numeric one such as "abc" throws,
						// is logged below, and headline and story keep their defaults because they
						// are read after this line.
						iBlogID = (sId!=null && !sId.equals("")?Integer.parseInt(sId):1);
					    headline = intent.getExtras().getString("headline", headline);
					    story = intent.getExtras().getString("story", story);
					}
				}    		    			
				
			}
			catch(Exception ex){Log.e(this.getClass().getSimpleName(), "An Error Occurred :" + ex);}
			// Runs even after an exception above, so every message not suppressed produces a
			// notification.
			createNotification(iBlogID,headline, story);		
		}
	
	}	

	@Override
	public void onError(Context context, String errorId) {
		Log.v(this.getClass().getSimpleName(), "onError");				
	}

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Log.v(this.getClass().getSimpleName(), "onRecoverableError");
		// The base class decides whether the failed registration is retried.
		return super.onRecoverableError(context, errorId);
	}
	
	private void savePref(String sPref, String sVal){
		mPreferences = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor edit = mPreferences.edit();
		edit.putString(sPref, sVal);
		// commit writes synchronously; its success result is ignored.
		edit.commit();
	}
		
	private void createNotification(int id, String title, String desc) {
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		String packageName = getPackageName();
		// Looks up the activity the package marks as its launcher and loads it by name;
		// MainActivity is used only if that class cannot be loaded.
		Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
		String className = launchIntent.getComponent().getClassName();
		Class<?> desiredClass = null;
		try {desiredClass = Class.forName(className);} 
		catch (ClassNotFoundException e) {e.printStackTrace();}
		Intent intent = null;
		if (desiredClass != null) {intent = new Intent(this, desiredClass);}
		else {intent = new Intent(this, MainActivity.class);}
		
		int icon = R.drawable.ic_launcher;
		CharSequence tickerText = title;
		long when = System.currentTimeMillis();		
	       
		 // Auto-cancel removes the notification once tapped; only vibration is taken from the
		 // system defaults.
		 Notification notification = new Notification.Builder(this)
		 	.setTicker(tickerText)
	        .setSmallIcon(icon)
	        .setWhen(when)
	        .setContentTitle(title)
	        .setContentText(desc)	       
	        .setContentIntent(PendingIntent.getActivity(this, 0, intent, 0))	        
	        .setAutoCancel(true)
	        .setDefaults(Notification.DEFAULT_VIBRATE)
		    .build();		
		// A notification with an id already on screen is replaced, so messages sharing an id
		// collapse into one.
		notificationManager.notify(id, notification);
		savePref("PUSH_RECEIVED", "Y");
	}
	
	private void postData(String sURL, String deviceID, String regID) {
		// Create a new HttpClient and Post Header
		HttpClient httpClient = new DefaultHttpClient();
		try {
			HttpPost httpPost = new HttpPost(sURL);
			// Identifies the app through a custom header; the form body carries the device id,
			// registration id and the user id resource.
			httpPost.addHeader("BVAPPNAME", getResources().getString(R.string.username));
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(2);
			nameValuePairs.add(new BasicNameValuePair("deviceid", deviceID));
			nameValuePairs.add(new BasicNameValuePair("regid", regID));
			nameValuePairs.add(new BasicNameValuePair("userid", getResources().getString(R.string.userid)));
			// Encodes the pairs as application/x-www-form-urlencoded; an encoding failure here is
			// an IOException and is caught below.
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			// Execute HTTP Post Request
			HttpResponse response = httpClient.execute(httpPost);
			int status = response.getStatusLine().getStatusCode();
			// Only statuses 200 to 299 mark registration; any other status or exception leaves
			// PUSH_REGISTERED unchanged.
			if (status >= 200 && status < 300) {savePref("PUSH_REGISTERED", "Y");}
		}
		catch (ClientProtocolException e) {e.printStackTrace();}
		catch (IOException e) {e.printStackTrace();}
		catch (Exception e) {e.printStackTrace();}
		finally {httpClient.getConnectionManager().shutdown();}
	}
}
