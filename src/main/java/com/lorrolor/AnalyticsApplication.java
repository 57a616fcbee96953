package com.lorrolor;

import android.app.Application;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

public class AnalyticsApplication extends Application {
	private Tracker mTracker;

	/**
	 * Gets the default {@link Tracker} for this {@link Application}.
	 * @return tracker
	 */
	synchronized public Tracker getDefaultTracker() {
		
	    if (mTracker == null) {
	        GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);

		    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
		    String sOwnerGA = preferences.getString("OWNER_GA", "");
		    if (sOwnerGA == null || sOwnerGA.equalsIgnoreCase("")) {
		    	sOwnerGA = getResources().getString(R.string.GoogleAnalytics);
		    }
		    
	        Log.i(this.getClass().getSimpleName(), "Google Analytics: " + sOwnerGA);
	        
			mTracker = analytics.newTracker(sOwnerGA);
			mTracker.enableAdvertisingIdCollection(true);
	    }
	    return mTracker;
	}
	
	/**
	 * Clears the default {@link Tracker} for this {@link Application}.
	 */
	synchronized public void clearDefaultTracker() {
	        mTracker = null;
	}
}
