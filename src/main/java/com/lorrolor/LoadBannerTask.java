/*
 * Places a banner ad into the RelativeLayout with id admob, from either Millennial Media or AdMob
 * depending on the publisher ID. Running the task only posts showBanner to the main thread with a
 * two-second delay. showBanner reads the ID, builds the matching ad view and records which network
 * and ID are live in iAdType and sCurrentPubID. The host must forward its pause, resume and
 * destroy callbacks to onPause, onResume and onDestroy, which act on whatever view showBanner last
 * created. The layout is looked up through the fragment when one was given, otherwise through the
 * activity.
 */
package com.lorrolor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;

import java.util.HashMap;
import java.util.Map;

public class LoadBannerTask extends AsyncTask<String, Void, String> {
	
	//Millennial Media - Banner Ad Sizes
	private static final int BANNER_AD_WIDTH = 320;
	/**
	 * Millennial Media placement sizes are in dp; they are converted to pixels before being
	 * compared with the screen or used in layout parameters.
	 */
	private static final int BANNER_AD_HEIGHT = 50;
	private static final int IAB_LEADERBOARD_WIDTH = 728;
	private static final int IAB_LEADERBOARD_HEIGHT = 90;
	private static final int MED_BANNER_WIDTH  = 480;
	private static final int MED_BANNER_HEIGHT = 60;
	
	/**
	 * Values stored in iAdType; it stays 0 until a banner has been loaded, so onPause and onResume
	 * skip AdMob before then.
	 */
	private static final int ADMOB = 1;
	private static final int MILLENIAL_MEDIA = 2;
	
	private Activity activity;
	private Fragment fragment;
	
	/**
	 * Last publisher ID acted on; it starts empty, so the first usable ID always triggers a load,
	 * and an unchanged ID on a later run leaves the current banner in place.
	 */
	private String sCurrentPubID = "";
	private int iAdType = 0;
	
	//AdMob
	private AdView adView;

	//Millennial Media
    private MMAdView adViewMM;
    private RefreshHandler mmHandler;
	
	public LoadBannerTask(Activity activity)
	{
		this.activity = activity;
	}
	
	/**
	 * Given a fragment, showBanner searches the fragment's view for the admob layout instead of
	 * the activity.
	 */
	public LoadBannerTask(Activity activity, Fragment fragment) {
		this.activity = activity;
		this.fragment = fragment;
	}
	
    @Override
    protected String doInBackground(String... params) {
    	// The background thread only schedules work; showBanner touches views, so it is posted to
    	// the main looper and returns null at once.
    	Handler mainHandler = new Handler(Looper.getMainLooper());
    	Runnable myRunnable = new Runnable() {			
			@Override
			public void run() {
				showBanner();
			}
		};
    	// Until this delayed call runs, adView, adViewMM and mmHandler are still null, so
    	// lifecycle calls made earlier do nothing.
    	mainHandler.postDelayed(myRunnable, 2000); // Display Ad After 2 seconds
        return null;
    }
    
    //Show the advertisement
    //Either Millennial Media or AdMob
    @SuppressLint("CutPasteId")
	private void showBanner(){
    	try {
    		//Determine if the Publisher ID has change
	    	SharedPreferences mPreferences = PreferenceManager.getDefaultSharedPreferences(activity);
			String sZoneID = mPreferences.getString("AdPublisherID", "");
			
			// A non-empty AdPublisherID resource takes precedence over the value saved in
			// preferences.
			if (!this.activity.getResources()
					.getString(R.string.AdPublisherID).equals(""))
				sZoneID = this.activity.getResources()
						.getString(R.string.AdPublisherID);

			// Loads only when bOverrideAd is not "Y", the ID is neither "0" nor empty, and it
			// differs case-insensitively from sCurrentPubID.
			if (!this.activity.getResources().getString(R.string.bOverrideAd)
					.equals("Y") && !sZoneID.equals("0") && !sZoneID.equals("")
					&& !sZoneID.equalsIgnoreCase(sCurrentPubID)) {

				Log.i(getClass().getSimpleName(),
						"LoadBannerTask: Load AdView for Publisher ID: ("
								+ sZoneID + ")");

				RelativeLayout layout = null;

				if (this.fragment != null)
					layout = (RelativeLayout) this.fragment.getView()
							.findViewById(R.id.admob);
				else
					layout = (RelativeLayout) this.activity
							.findViewById(R.id.admob);
				
				// Clears the previous banner from either network before the new view is added.
				layout.removeAllViews();

				//Millennial Media
				if (sZoneID.startsWith("mm")) {
					Log.i(getClass().getSimpleName(),
							"LoadBannerTask: Load Millennial Media");
					// An ID starting with "mm" selects Millennial Media; the network and ID are
					// recorded before the view is built.
					iAdType = MILLENIAL_MEDIA;
					sCurrentPubID = sZoneID;

					// Create the ad view.
					this.adViewMM = new MMAdView(
							this.activity);

					// Every "mm" is removed, so "mm12345" becomes "12345".
					String sZoneIDalt = sZoneID.replace("mm", "");
					this.adViewMM.setApid(sZoneIDalt);
					this.adViewMM.setId(MMSDK.getDefaultAdId());

					int adWidth = BANNER_AD_WIDTH;
					int adHeight = BANNER_AD_HEIGHT;

					// Picks the widest size that fits: at density 2.0 a 1080-pixel screen fails
					// 728 dp (1456 px) but fits 480 dp (960 px), giving 480 by 60.
					if (this.canFit(IAB_LEADERBOARD_WIDTH)) {
						adWidth = IAB_LEADERBOARD_WIDTH;
						adHeight = IAB_LEADERBOARD_HEIGHT;
					} else if (this.canFit(MED_BANNER_WIDTH)) {
						adWidth = MED_BANNER_WIDTH;
						adHeight = MED_BANNER_HEIGHT;
					}

					this.adViewMM.setWidth(adWidth);
					this.adViewMM.setHeight(adHeight);

					Log.i(getClass().getSimpleName(),
							"LoadBannerTask: Placement Width = " + adWidth
									+ ", Height = " + adHeight);

					// The dp sizes become pixels for the layout, so 60 dp at density 2.0 is 120
					// px.
					int adWidthPx = (int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, adWidth, this.activity
									.getResources().getDisplayMetrics());

					int adHeightPx = (int) TypedValue.applyDimension(
							TypedValue.COMPLEX_UNIT_DIP, adHeight,
							this.activity.getResources()
									.getDisplayMetrics());

					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							adWidthPx, adHeightPx);
					params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					params.addRule(RelativeLayout.CENTER_HORIZONTAL);

					layout.addView(this.adViewMM, params);

					Map<String, String> metaData = new HashMap<String, String>();
					metaData.put("keywords", this.activity
							.getResources().getString(R.string.description));

					MMRequest request = new MMRequest();
					request.setMetaValues(metaData);
					this.adViewMM.setMMRequest(request);

					int BANNER_HEIGHT = adHeightPx;

					// The listener receives the layout and the banner height in pixels, not dp.
					adViewMM.setListener(new AdListener(layout,BANNER_HEIGHT));

					this.adViewMM.getAd();

					if (this.adViewMM != null)
						this.setMmHandler(new RefreshHandler(
								this.adViewMM));

					// Dropping the AdMob reference keeps onPause, onResume and onDestroy from
					// acting on a banner no longer shown.
					this.adView = null;

				} else {
					Log.i(getClass().getSimpleName(), "Load AdMob");
					iAdType = ADMOB;
					sCurrentPubID = sZoneID;

					// Create the adView.
					this.adView = new AdView(this.activity);
					this.adView.setAdUnitId(sZoneID);
					this.adView.setAdSize(AdSize.SMART_BANNER);

					// Add the AdView to the view hierarchy. The view will have
					// no size
					// until the ad is loaded.
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

					layout.addView(this.adView, params);

					// Start loading the ad.
					AdRequest adRequest = new AdRequest.Builder().build();
					
					this.adView.loadAd(adRequest);

					// Switching to AdMob drops the Millennial view and its handler so only one
					// network stays active.
					this.adViewMM = null;
					this.setMmHandler(null);
				}

			}
			//Remove AdView if the publisher id is set to 0 blank.
			if (sZoneID.equals("0") || sZoneID.equals("")) {
				if (!sCurrentPubID.equalsIgnoreCase("0")
						|| !sCurrentPubID.equalsIgnoreCase("")) {
					// Reached only for an ID of "0" or empty, which the load branch above
					// excludes, so the two branches never both run.
					Log.i(getClass().getSimpleName(),
							"LoadBannerTask: Remove Banner");
					RelativeLayout layout = null;
					if (this.fragment != null)
						layout = (RelativeLayout) this.fragment.getView()
								.findViewById(R.id.admob);
					else
						layout = (RelativeLayout) this.activity
								.findViewById(R.id.admob);
					layout.removeAllViews();
					// Recording the blank ID means a later non-blank ID differs from it and loads
					// again.
					sCurrentPubID = sZoneID;
					adView = null;
					adViewMM = null;
					setMmHandler(null);
				}
			}			
              
        } catch (Exception e){
        	// Any exception, such as a missing admob layout, is printed and swallowed, so nothing
        	// propagates into the main looper.
        	e.printStackTrace();
        }
        return;
    }
    
    //Check Ad Size
    protected boolean canFit(int adWidth) {
        // Compares the screen width in pixels with the ad width converted from dp at the current
        // density.
        int adWidthPx = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth, this.activity.getResources().getDisplayMetrics());
        DisplayMetrics metrics = this.activity.getResources().getDisplayMetrics();
        return (metrics.widthPixels >= adWidthPx);
    }    
    
    //mmHandler
    private void setMmHandler(RefreshHandler mmHandler) {
    	this.mmHandler = mmHandler;
    }

    //When main activity is paused
    public void onPause()
    {
    	// The Millennial handler is told to pause when one exists; AdMob pauses only when it is
    	// the active network.
    	Log.i(getClass().getSimpleName(), "LoadBannerTask: onPause");
    	
    	//Millennial Media
    	if (mmHandler != null)
    		mmHandler.onPause();
    	
    	//AdMob
    	if (iAdType == ADMOB && adView != null)
    	{
    		Log.i(getClass().getSimpleName(), "LoadBannerTask: Pause AdMob");
    		adView.pause();
    	}	
    	
    }

    //When main activity is resumed
    public void onResume()
    {
    	// Mirrors onPause, resuming whichever banner is active.
    	Log.i(getClass().getSimpleName(), "LoadBannerTask: onResume");
    	
    	//Millennial Media
    	if (mmHandler != null)
    		mmHandler.onResume();
    	
    	//AdMob
    	if (iAdType == ADMOB && adView != null)
    	{
    		Log.i(getClass().getSimpleName(), "LoadBannerTask: Resume AdMob");
    		adView.resume();
    	}
    }

    //Destroy
    public void onDestroy()
    {
    	// Only the AdMob view is destroyed here; the Millennial view and handler are left
    	// untouched.
    	Log.i(getClass().getSimpleName(), "LoadBannerTask: onDestroy");
    	
    	//AdMob
    	if (adView != null)
    	{
    		Log.i(getClass().getSimpleName(), "LoadBannerTask: Destroy AdMob");
    		adView.destroy();
    	}
    }
}
