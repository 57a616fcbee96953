package com.lorrolor.music;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.webkit.WebView;
import com.lorrolor.AnalyticsApplication;
import com.lorrolor.BVActivity;
import com.lorrolor.R;
import com.lorrolor.RefreshHandler;
import com.lorrolor.SearchTask;
import com.google.android.gms.ads.AdView;
import com.millennialmedia.android.MMAdView;

/**
 * Activity that plays tracks through the shared MediaPlayerService singleton and receives its
 * callbacks as delegate. It picks its layout and colors from the FeedAccount account type, the
 * large-player flag and the saved primary color.
 */
@SuppressLint("InlinedApi")
public class MusicPlayerActivity extends BVActivity implements MediaPlayerService.MediaPlayerServiceDelegate, SearchTask.SearchTaskDelegate {

	
	public static final int NOTIFICATION_ID = 10;
	private String strImageURL = null;
	
	private MMAdView adViewMM;
	private RefreshHandler mmHandler;
	private String mAdType = "";

	private String sCurrentPubID = "";

	/**
	 * Defaults to 1 and is replaced by the "trackNum" intent extra, which also falls back to 1
	 * when the key is absent.
	 */
	private int iTrack = 1;
	
	private boolean bNextTrack = false;
	
	private boolean bIgnoreRepeat = false;
	private String currentTrackId = "";
	
	private AdView adView;
	private Handler handler;
	private ProgressDialog loadingDialog;
	private com.google.android.gms.analytics.Tracker myTracker;
	/**
	 * Static, so the value is shared by every instance of this screen; onCreate sets it back to
	 * false each time the screen is created.
	 */
	private static boolean repeat = false;
	
	private WebView mWebMixcloud;
		
	private boolean bAutoDownload = false;
	private static final int MAX_SEARCH = 5;
	private FeedAccount.AccountType mFeedType;
	
	/**
	 * sDownloadURL is the source for the rewritten stream URL in playAudioMackStream, so it must
	 * be set before a matching URL is played there.
	 */
	private String sDownloadURL, sArtist, sTitle, sPermalink;
	
	/**
	 * Bundle.getString returns null for a missing key, so this can become null once extras exist
	 * without "origin".
	 */
	private String sExtraOrigin = "";
	
	@SuppressLint("NewApi")
	@Override
	public void onCreate (Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		
		// Stops and resets any current playback and puts the radio play button back to its play
		// image before this screen takes over; a failure is only logged so creation continues.
		try {
			if (com.lorrolor.radio.FeedAccount.getRadioPlayBtn() != null){
				com.lorrolor.radio.FeedAccount.getRadioPlayBtn().setImageResource(R.drawable.play_flat_circle);
			}
			MediaPlayerService.getInstance().stop();
			MediaPlayerService.getInstance().reset();
		} catch (Exception e){
			e.printStackTrace();
		}


		// Check whether the screen was opened to listen live
		String sExtraAcctType = null;
		if (getIntent().getExtras() != null) {
			sExtraAcctType = getIntent().getExtras().getString("accttype");

			sExtraOrigin = getIntent().getExtras().getString("origin");
			
			iTrack = getIntent().getExtras().getInt("trackNum", 1);
		}
        if (sExtraAcctType != null) {
            Log.i(getClass().getSimpleName(), "Extra: " + sExtraAcctType);
            // A non-empty listenlive string selects the fixed live title; otherwise the title is
            // taken from the radio FeedAccount title array at its selection index.
            if (sExtraAcctType.equals("listenlive") &&
            		!getResources().getString(R.string.listenlive).equals("")) {
            	FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_LISTENLIVE);
            	FeedAccount.getInstance().setFeedTitle(getResources().getString(R.string.listenlivetitle));
				MediaPlayerService.getInstance().setTrackIndex(-1);
            } else if (sExtraAcctType.equals("listenlive")) {
            	// check to see if we have array of strings to work with
            	if (com.lorrolor.radio.FeedAccount.getInstance().getTitleArray()!= null && 
            			com.lorrolor.radio.FeedAccount.getInstance().getStreamArray() != null) {
            		// The track index is set to -1 whenever both arrays exist, even when the title
            		// array is empty and the account type is left unchanged.
            		if (com.lorrolor.radio.FeedAccount.getInstance().getTitleArray().length > 0) {
		            	FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_LISTENLIVE);
		            	FeedAccount.getInstance().setFeedTitle(com.lorrolor.radio.FeedAccount.getInstance().getTitleArray()[com.lorrolor.radio.FeedAccount.getInstance().getSelectionIndex()]);
            		}
	            	MediaPlayerService.getInstance().setTrackIndex(-1);
            	}
            }
        }

		Log.i(getClass().getSimpleName(), "Account Type: " + FeedAccount.getInstance().getAcctType());
		// Read after the listenlive handling above, so it holds the account type that handling may
		// have set.
		mFeedType = FeedAccount.getInstance().getAcctType();
				
		// When no color is saved, the color resource's string form is used instead; later code
		// prefixes it with "#", so a saved "3366CC" is parsed as "#3366CC".
		String sPrimaryColor = PreferenceManager.getDefaultSharedPreferences(this)
	            .getString("OWNER_PRIMARYCOLOR", "");
		if ( sPrimaryColor == null || sPrimaryColor.equalsIgnoreCase("")) {
			sPrimaryColor = getResources().getString(R.color.action_bar_bg_color);
		}

		if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
			if ( FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_MIXCLOUD ) {
				setContentView(R.layout.music_player_mixcloud);
			} else {
				try {
					if ( FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_LISTENLIVE ) {
						setContentView(R.layout.listen_live_large_with_toolbar);
					} else {
						setContentView(R.layout.music_player_large);
					}
					// Builds a darker shade by halving the HSV value component; for "#3366CC" the
					// value drops from 0.8 to 0.4 while hue and saturation stay the same.
					final float[] hsv = new float[3];
					int colorDark = Color.parseColor("#"+sPrimaryColor);
					Color.colorToHSV(colorDark, hsv);
					hsv[2] *= 0.5f; // value component
					colorDark = Color.HSVToColor(hsv);

		            View vBottom = findViewById(R.id.player_bottom_section);
					if (vBottom != null) {

				        // Vertical gradient from the primary color at the top to the darker shade
				        // at the bottom, with square corners.
				        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
				            	new int[] {Color.parseColor("#"+sPrimaryColor),colorDark});
				        gd.setCornerRadius(0f);
				        // setBackground exists from API 16; older releases need
				        // setBackgroundDrawable.
				        if (android.os.Build.VERSION.SDK_INT >= 16) {
				        	vBottom.setBackground(gd);
				        } else {
				        	vBottom.setBackgroundDrawable(gd);
				        }
					}
				} catch (OutOfMemoryError e) { e.printStackTrace(); } catch (Exception e) { e.printStackTrace(); }
			}
		} else {
			if ( FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_LISTENLIVE ) {
				setContentView(R.layout.listen_live);
			} else {
			
		    	setContentView(R.layout.music_player);
		    	
			}
		}	        		
		
		// Every layout chosen above must contain toolbarCommon, because the support action bar is
		// used straight after this without a null check.
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbarCommon);
	    setSupportActionBar(toolbar);
	    
	    final ActionBar actionBar = getSupportActionBar();
	    actionBar.setDisplayHomeAsUpEnabled(true);

	    if ( getIntent().getExtras() != null ) {
	    	setTitle(getIntent().getExtras().getString("btnBack"));
	    }
	    
	    if (sPrimaryColor != null && !sPrimaryColor.equalsIgnoreCase("")) {
			try {
				// Stripping "#" first lets both "#3366CC" and "3366CC" parse once the prefix is
				// added back.
				sPrimaryColor = sPrimaryColor.replace("#", "");
				
				ColorDrawable colorDrawable = new ColorDrawable(Color.parseColor("#"+sPrimaryColor));
				actionBar.setBackgroundDrawable(colorDrawable);
				// setStatusBarColor is only available from API 21, so older releases keep their
				// default status bar.
				if (android.os.Build.VERSION.SDK_INT >= 21) {
					getWindow().setStatusBarColor(Color.parseColor("#"+sPrimaryColor));
				}
			} catch (Exception e) { e.printStackTrace(); }
    	}

 		// Cancelable so the user can close it; the error path in playAudioMackStream dismisses it.
 		loadingDialog = new ProgressDialog(this);
 		loadingDialog.setCancelable(true);
 		loadingDialog.setMessage("Loading...");
	
 		AnalyticsApplication application = (AnalyticsApplication) getApplication();
 		myTracker = application.getDefaultTracker();
 		
        // Registered before loadCurrentTrack so that callbacks raised while the track loads reach
        // this instance.
        MediaPlayerService.getInstance().setDelegate(this);
        MediaPlayerService.getInstance().setActivity(this);
 		
 		repeat = false;
 		loadCurrentTrack();
     
        // Load banner ad, if supported
        if (FeedAccount.getInstance().getAcctType() != FeedAccount.AccountType.AT_MIXCLOUD ) {
        	// Mixcloud accounts get no banner ad; every other account type loads one in the
        	// background.
        	new LoadBannerTask(this).execute();
        }
		
	}
	
	private void playAudioMackStream(String mp3Url) { 
        try {
			   // Tell the MediaPlayer to start streaming the mp3 file
        	   
        	   Log.i(getClass().getSimpleName(), "Load Track URL: " + mp3Url);
        	   if ( mp3Url.contains("soundcloud") && !mp3Url.contains(".mp3")) {
        		   mp3Url = sDownloadURL.replace("\\/", "/").replace("\"", "").replace("/download", "/stream");
        		   Log.i(getClass().getSimpleName(), "New Track URL: " + mp3Url);
        	   }
        	   MediaPlayerService.getInstance().loadTrackURL(mp3Url);
        	   
               Log.i(getClass().getSimpleName(), "Auto Download: " + bAutoDownload);
               // Download starts only after the track URL has been handed to the player, and only
               // when auto download is on.
               if ( bAutoDownload ) {
            	   downloadSong();
               }
               
        } catch (Exception e) {
    	  // The error dialog is posted to the UI thread because this method may run off it;
    	  // pressing OK closes the whole activity.
    	  runOnUiThread(new Runnable() {
    		@Override
    		public void run() {
    			AlertDialog.Builder builder;
                // On Lollipop and later the dialog uses the light Material alert theme; earlier
                // releases use the default dialog theme.
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                     builder = new AlertDialog.Builder(MusicPlayerActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
                } else {
                     builder = new AlertDialog.Builder(MusicPlayerActivity.this);
                }

                builder.setTitle("Error")
                                    .setMessage("There was an error loading the specified track. Please try again later.")
                                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {
                                           finish();
                                        }
                                     })
                                    .show();
    			loadingDialog.dismiss();
    		}
    	  });
    	  e.printStackTrace();
       }
	}
	
    /**
     * Converts the ad width from dp to pixels with the display density, e.g. 320 dp at density 2.0
     * gives 640 px, and reports a fit when the screen width is at least that, so equal widths
     * count as fitting.
     */
    protected boolean canFit(int adWidth) {
        // convert the adWidth from device independent pixels (dp) to pixels
        int adWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth, getResources().getDisplayMetrics());

        // fetch the screen density
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return metrics.widthPixels >= adWidthPx;
    }

}
