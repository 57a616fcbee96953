/*
 * Runs the music player's background work: it places a banner ad, fetches an AudioMack stream URL,
 * and resolves a SoundCloud stream. The banner task reads a stored publisher ID and picks the ad
 * network from it. It hands view creation to the main thread and keeps the current ID and ad views
 * in the activity's fields, so the same ID is not loaded twice. The AudioMack task sends an OAuth
 * POST and returns the cleaned URL to the activity. The static SoundCloud task reports through its
 * own delegate interface.
 */
package com.lorrolor.music;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.widget.RelativeLayout;

import com.lorrolor.AdListener;
import com.lorrolor.BVActivity;
import com.lorrolor.OAuthRequest;
import com.lorrolor.R;
import com.lorrolor.RefreshHandler;
import com.lorrolor.SearchTask;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;
import com.soundcloud.api.Stream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

@SuppressLint("InlinedApi")
public class MusicPlayerActivity extends BVActivity implements MediaPlayerService.MediaPlayerServiceDelegate, SearchTask.SearchTaskDelegate {
	
	private AdView adView;
	private MMAdView adViewMM;
	/**
	 * Publisher ID of the banner currently shown. It starts empty, so the first usable stored ID
	 * always loads an ad.
	 */
	private String sCurrentPubID = "";
	
	public class LoadBannerTask extends AsyncTask<String, Void, String> {
		
		private MusicPlayerActivity activity;
		
		/**
		 * Ad placement sizes in dp. canFit converts them to pixels before comparing them with the
		 * screen.
		 */
		private static final int BANNER_AD_WIDTH = 320;
		private static final int BANNER_AD_HEIGHT = 50;
		private static final int MED_BANNER_WIDTH = 480;
		private static final int MED_BANNER_HEIGHT = 60;
		private static final int IAB_LEADERBOARD_WIDTH = 728;
		private static final int IAB_LEADERBOARD_HEIGHT = 90;
		
		public LoadBannerTask(MusicPlayerActivity activity) {
            this.activity = activity;
        }
		
		@Override
        protected String doInBackground(String... arg0) {
			// A resource flag of "Y" means no banners are loaded at all.
			if (!getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
				// Banner views must be created on the UI thread
				Handler mainHandler = new Handler(Looper.getMainLooper());
		        Runnable myRunnable = new Runnable() {
		            @Override
		            public void run(){
		                showBanner();
		            }
		        };
		        // showBanner runs later on the main looper, so this task returns null before any
		        // banner exists.
		        mainHandler.post(myRunnable);
			} else {
				Log.i(this.getClass().getSimpleName(), "Don't Load Banners for Large Music Player");
			}
			return null;
		}
		
		@SuppressLint("CutPasteId")
		private void showBanner() {
			
			final SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(activity);
			String sZoneID = sharedPrefs.getString("AdPublisherID", "");
			try {
				// A new ad is built only when the override flag is not "Y", the stored ID is
				// neither "0" nor empty, and the ID differs, ignoring case, from the one already
				// shown.
				if ( !getResources().getString(R.string.bOverrideAd).equalsIgnoreCase("Y") &&
						!sZoneID.equalsIgnoreCase("0") &&
						!sZoneID.equalsIgnoreCase("") &&
						!sZoneID.equalsIgnoreCase(sCurrentPubID)) {
					Log.i(this.getClass().getSimpleName(), "Load AdView for Publisher ID: (" + sZoneID + ")");
					RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.admob);
					layout.removeAllViews();
					// An "mm" prefix selects Millennial Media; any other ID is used directly as an
					// AdMob ad unit.
					if (sZoneID.startsWith("mm") ){
						
						Log.i(this.getClass().getSimpleName(), "Load Millennial Media");
						sCurrentPubID = sZoneID;
						// Instantiate an MMAdView object.
						adViewMM = new MMAdView(activity);
						// Every "mm" in the ID is removed, not only the prefix; "mm12345" becomes
						// "12345".
						String sZoneIDalt = sZoneID.replace("mm","");
						adViewMM.setApid(sZoneIDalt);
						adViewMM.setId(MMSDK.getDefaultAdId());

						int placementWidth = BANNER_AD_WIDTH;
				        int placementHeight = BANNER_AD_HEIGHT;

				        // Picks the widest placement that fits. At density 2.0 on a 1080px-wide
				        // screen, 728dp is 1456px and does not fit, but 480dp is 960px and does,
				        // so the size is 480x60.
				        if (canFit(IAB_LEADERBOARD_WIDTH)) {
				            placementWidth = IAB_LEADERBOARD_WIDTH;
				            placementHeight = IAB_LEADERBOARD_HEIGHT;
				        } else if (canFit(MED_BANNER_WIDTH)) {
				            placementWidth = MED_BANNER_WIDTH;
				            placementHeight = MED_BANNER_HEIGHT;
				        }
				        
						adViewMM.setWidth(placementWidth);
				        adViewMM.setHeight(placementHeight);
				        Log.i(this.getClass().getSimpleName(),"Placement Width = " + placementWidth + ", Height = " + placementHeight);
				        
		        		// The ad view is given its size in dp, while the layout params need
		        		// pixels. At density 2.0 a 320x50 placement becomes 640x100.
		        		int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placementWidth, getResources().getDisplayMetrics());
		        		int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placementHeight, getResources().getDisplayMetrics());
		        		RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
		        		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		        		layoutParams.addRule( RelativeLayout.CENTER_HORIZONTAL );
			            layout.addView(adViewMM, layoutParams);
						
						Map<String, String> metaData = new HashMap<String, String>();
						metaData.put( "keywords", getResources().getString(R.string.description) );
						MMRequest request = new MMRequest();
						request.setMetaValues(metaData);
						adViewMM.setMMRequest(request);
						
				        // The listener gets the container and the pixel height.
				        adViewMM.setListener(new AdListener(layout, height));
				        adViewMM.getAd();
				        if (adViewMM != null) {
				        	setMmHandler( new RefreshHandler( adViewMM ) );
				        }
				        // Only one network's view is kept; the AdMob reference is dropped.
				        adView = null;
					} else {
						Log.i(this.getClass().getSimpleName(), "Load AdMob");
						sCurrentPubID = sZoneID;
				    
						// Create the adView.
					    adView = new AdView(activity);
					    adView.setAdUnitId(sZoneID);
					    // A smart banner sizes itself to the screen width, so the container uses
					    // MATCH_PARENT and WRAP_CONTENT.
					    adView.setAdSize(AdSize.SMART_BANNER);
				
					    // Initiate a generic request to load it with an ad.
					    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					    layout.addView(adView, params);
					    AdRequest adRequest = new AdRequest.Builder().build();
					    adView.loadAd(adRequest);
					    adViewMM = null;
					    // Clearing the handler stops any Millennial refresh tied to the replaced
					    // view.
					    setMmHandler( null );
					}
		        }
		        // A stored ID of "0" or empty clears the container and both ad references, and
		        // records that ID as current.
		        if ( (sZoneID.equals("0") || sZoneID.equals("")) &&
		        		(!sCurrentPubID.equalsIgnoreCase("0") || !sCurrentPubID.equalsIgnoreCase(""))) {		        	
		        	Log.i(this.getClass().getSimpleName(), "Remove Banner");
		        	RelativeLayout layout = (RelativeLayout) activity.findViewById(R.id.admob);
					layout.removeAllViews();
		        	sCurrentPubID = sZoneID;
		        	adView = null;
		        	adViewMM = null;
		        	setMmHandler( null );
		        }
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Compares the ad width, converted from dp to pixels with the display density, against the
		 * screen's pixel width.
		 */
		protected boolean canFit(int adWidth) {
	        // Convert the ad width in DP to pixels.
	        int adWidthPx = (int) TypedValue.applyDimension(
	                TypedValue.COMPLEX_UNIT_DIP, adWidth,
	                getResources().getDisplayMetrics());
	        // Get the screen width in pixels.
	        DisplayMetrics metrics = getResources().getDisplayMetrics();
	        return metrics.widthPixels >= adWidthPx;
	    }
	}
	
	public class GetAudioMackStreamTask extends AsyncTask<String, Void, String> {
		
		private MusicPlayerActivity activity;
		
		public GetAudioMackStreamTask(MusicPlayerActivity activity) {
            this.activity = activity;
        }
		
		@Override
		protected String doInBackground(String... ids) {
			
			String streamURL = "";
			// At least one ID must be passed; the index is read outside the try block.
			String strId = ids[0];
			try {
				Log.i(this.getClass().getSimpleName(), "Retreiving URL from AudioMack for ID: " + strId);
				String sURL = FeedAccount.getInstance().getAudioMackPlayURL(strId);
				OAuthRequest oAuthRequest = new OAuthRequest(sURL, activity.getString(R.string.clientID_AM), activity.getString(R.string.clientSecret_AM), "");
				oAuthRequest.setRequestMethod("POST");

				streamURL = oAuthRequest.sendRequest();
				// Strip JSON escaping and quotes from the returned URL
				streamURL = streamURL.replace("\\/", "/");
				streamURL = streamURL.replace("\"", "");

			} catch ( Exception e ) {
				e.printStackTrace();
			}
			// If the request throws, an empty string is returned and still passed to
			// playAudioMackStream.
			return streamURL;
		}

		@Override
		protected void onPostExecute(String streamUrl) {
			activity.playAudioMackStream(streamUrl);
		}
	}
	
	/**
	 * Static, so it holds no activity reference and reports only through the delegate.
	 */
	public static class SoundCloudAPIResolveTask extends AsyncTask<String, Void, Stream> {

        private SoundCloudAPIResolveStreamDelegate delegate;

        public interface SoundCloudAPIResolveStreamDelegate {
            void resolveResult(Stream stream);
            void resolveError(Exception e);
        }

        public SoundCloudAPIResolveTask(SoundCloudAPIResolveStreamDelegate delegate) {
            this.delegate = delegate;
        }

        @Override
        protected Stream doInBackground(String... s) {
        	Stream stream = null;
            try {
                stream = FeedAccount.getInstance().preformStreamResolve(s[0]);
            } catch ( IOException e ) {
                // The error callback runs on the background thread, not the UI thread. The null
                // result that follows means resolveResult is never called.
                delegate.resolveError(e);
            }
            return stream;
        }

        @Override
        protected void onPostExecute(Stream stream) {
            // A null stream, after an error or a null resolve, produces no callback here.
            if (stream != null) {
                delegate.resolveResult(stream);
            }
        }
    }
	
}
