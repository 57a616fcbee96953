package com.lorrolor.music;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.lorrolor.AdListener;
import com.lorrolor.AnalyticsApplication;
import com.lorrolor.BVActivity;
import com.lorrolor.Connectivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.MainActivity;
import com.lorrolor.OAuthRequest;
import com.lorrolor.R;
import com.lorrolor.RefreshHandler;
import com.lorrolor.SearchTask;
import com.lorrolor.ShareItem;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;
import com.soundcloud.api.Stream;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Activity that plays tracks through the shared MediaPlayerService singleton and receives its
 * callbacks as delegate. It picks its layout and colors from the FeedAccount account type, the
 * large-player flag and the saved primary color.
 */
@SuppressLint("InlinedApi")
public class MusicPlayerActivity extends BVActivity implements MediaPlayerService.MediaPlayerServiceDelegate, SearchTask.SearchTaskDelegate {

	public static final int NOTIFICATION_ID = 10;
	/**
	 * Artwork URL most recently passed to DownloadImageTask; the Mixcloud path sets it from
	 * artwork_url_large instead.
	 *
	 * Sharing downloads the cover from this address only when it is non-null and non-empty and the
	 * album view yields no bitmap.
	 */
	private String strImageURL = null;
	
	private MMAdView adViewMM;
	private RefreshHandler mmHandler;
	private String mAdType = "";

	/**
	 * Publisher ID of the banner currently shown. It starts empty, so the first usable stored ID
	 * always loads an ad.
	 */
	private String sCurrentPubID = "";

	/**
	 * Defaults to 1 and is replaced by the "trackNum" intent extra, which also falls back to 1
	 * when the key is absent.
	 *
	 * One-based position inside an album's "tracks" array; loadCurrentTrack subtracts one to get
	 * the array index, so the default 1 selects element 0.
	 *
	 * One-based position inside the current list entry, compared against
	 * FeedAccount.getTrackLength() for the playlist and dict account types. It is set back to 1
	 * whenever the selection moves to another entry.
	 *
	 * Compared with FeedAccount's track length; with the default 1, the song-or-mixtape choice
	 * appears only when there are at least two tracks.
	 */
	private int iTrack = 1;
	
	/**
	 * when set, the current selection is reloaded even if it is already playing
	 *
	 * Set to true before loadCurrentTrack when a thumbnail is tapped.
	 */
	private boolean bNextTrack = false;
	
	/**
	 * Set by the forward button before nextTrack and cleared on each fresh load; it holds whether
	 * the user skipped rather than the track ending.
	 *
	 * When true, nextTrack skips the repeat branch that resets iTrack without moving the index.
	 */
	private boolean bIgnoreRepeat = false;
	/**
	 * Identifier of the track being loaded: a downloadId for saved files, the Audiomack id for
	 * single tracks, or the song_id for album entries.
	 *
	 * Single key for the Downloads row, the saved "<id>.mp3" and the cached "<id>.jpg".
	 */
	private String currentTrackId = "";
	
	private AdView adView;
	/**
	 * Replaced with a new Handler on every loadCurrentTrack call.
	 *
	 * Schedules the repeating updateSeekBarProgress calls.
	 */
	private Handler handler;
	/**
	 * Spinner shown while audio or the widget loads; every error path dismisses it, so it must
	 * exist before loadCurrentTrack runs.
	 *
	 * Shown by downloadAgain, so it must be created before that method can run.
	 */
	private ProgressDialog loadingDialog;
	/**
	 * Analytics tracker that receives "Songs", "Listen Live" and "Buy Song" events;
	 * loadCurrentTrack calls send on it with no null check, so it must be set before the first
	 * load.
	 *
	 * Analytics tracker; the background task sends a "Download Song" event through it after the
	 * copy finishes.
	 */
	private com.google.android.gms.analytics.Tracker myTracker;
	/**
	 * Static, so the value is shared by every instance of this screen; onCreate sets it back to
	 * false each time the screen is created.
	 *
	 * Static, so the repeat choice is shared by every instance of this activity for the life of
	 * the process; the repeat button toggles it.
	 *
	 * Static, so it is shared by every instance of this activity and outlives a recreated one.
	 * When true, navigation wraps past either end of the list instead of stopping there.
	 *
	 * Static, so every instance of this activity shares the value; when it is true, finishing the
	 * last track does not reset the seek bar.
	 */
	private static boolean repeat = false;
	
	/**
	 * WebView that hosts the Mixcloud widget page; it is only set on the Mixcloud load path.
	 */
	private WebView mWebMixcloud;
		
	/**
	 * Reset to false at the start of every loadCurrentTrack call.
	 */
	private boolean bAutoDownload = false;
	private static final int MAX_SEARCH = 5;
	/**
	 * Compared with AT_LISTENLIVE in the play/pause handler, so a live stream that is not playing
	 * gets reloaded instead of toggled.
	 */
	private FeedAccount.AccountType mFeedType;
	
	/**
	 * sDownloadURL is the source for the rewritten stream URL in playAudioMackStream, so it must
	 * be set before a matching URL is played there.
	 *
	 * sPermalink: Link to the current item: permalink_url for JSON tracks, the feed guid for RSS items, the
	 * site string for live streams, and the Mixcloud page that the SSL-error handler opens.
	 *
	 * sDownloadURL: Filled from a JSON track's download_url when the field exists; it is not cleared between
	 * tracks, so it can keep the value from an earlier track.
	 *
	 * sArtist: Artist text for the current item, taken from the JSON artist field, the RSS itunes:author,
	 * or the musictitle / app_name strings as fallbacks; it is also the default search term for
	 * related tracks.
	 */
	private String sDownloadURL, sArtist, sTitle, sPermalink;
	
	/**
	 * Bundle.getString returns null for a missing key, so this can become null once extras exist
	 * without "origin".
	 *
	 * Compared with "SavedActivity" to decide whether search results are used and whether deleting
	 * closes the activity.
	 */
	private String sExtraOrigin = "";

	/**
	 * Maps account type ordinals to the case numbers used in loadCurrentTrack
	 *
	 * Read through the same-named method in trackEndedPlaying, which turns an AccountType ordinal
	 * into the case number that the switch tests.
	 *
	 * Maps an AccountType ordinal to its case number in getCurrentTrackArray()
	 */
	private static int[] $SWITCH_TABLE$com$lorrolor$music$FeedAccount$AccountType;
	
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
			sPrimaryColor = getResources().getString(R.color.action_bar_bg_color).replace("#", "");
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



	/*
	 * Builds the music player screen for the account selected in the FeedAccount singleton, and starts
	 * or resumes playback through the MediaPlayerService singleton. loadCurrentTrack chooses a path by
	 * account type and playback state: JSON track lists, RSS feed items, a live radio stream, or an
	 * embedded Mixcloud widget. If the current selection is already playing or paused, it only redraws
	 * the metadata; otherwise it resolves a playable URL or local file and hands it to the service.
	 * Stream resolution runs in the nested SoundCloudAPIResolveTask, which reports back through its
	 * delegate. After loading, it wires the transport, repeat and buy/download buttons from the same
	 * selection.
	 *
	 * Player activity that receives MediaPlayerService callbacks and SearchTask results, and keeps the
	 * current track's title, artist, permalink and artwork URL in its fields. loadCurrentTrack is its
	 * single entry point for showing the selected track and is also re-entered from the play/pause
	 * button.
	 */
	
	/**
	 * Runs FeedAccount.preformStreamResolve off the UI thread and passes the resolved Stream to
	 * the delegate on the UI thread. An IOException is reported from the background thread itself,
	 * so the delegate's resolveError has to post any UI work back to the main thread.
	 *
	 * Static, so it holds no activity reference and reports only through the delegate.
	 */
	public static class SoundCloudAPIResolveTask extends AsyncTask<String, Void, Stream> {
		/**
		 * Callback target; every callback is invoked through it without a null check, so the
		 * constructor argument must be non-null.
		 */
		private SoundCloudAPIResolveStreamDelegate delegate = null;
		
		/**
		 * Two callbacks with different threads: resolveResult arrives on the UI thread via
		 * onPostExecute, resolveError on the worker thread inside doInBackground.
		 */
		public interface SoundCloudAPIResolveStreamDelegate {
			public void resolveResult(Stream result);
			public void resolveError(Exception err);
		}
		
		public SoundCloudAPIResolveTask(SoundCloudAPIResolveStreamDelegate poststreamResolve) {
			delegate = poststreamResolve;
		}
		
		/**
		 * Resolves only the first URL argument. On IOException the error is reported at once and
		 * null is returned, so onPostExecute skips resolveResult and the delegate receives exactly
		 * one callback.
		 */
		@Override
	     protected Stream doInBackground(String... strSCUrl) {
			Stream strResponse = null;
			try {
				// Blocking network call, which is why it sits in doInBackground rather than
				// onPostExecute.
				strResponse = FeedAccount.getInstance().preformStreamResolve(strSCUrl[0]);
			} catch (IOException err) {
				delegate.resolveError(err);
			}
			return strResponse;

		}
		/**
		 * A null result means resolveError has already fired, or the resolve returned nothing; in
		 * either case no success callback is made.
		 */
		@Override
	     protected void onPostExecute(Stream result) {
	    	 if( result != null )
	    		 delegate.resolveResult(result);
	     }
	}
	
	/**
	 * Shows the selected item and starts or resumes its audio. If the selection is already playing
	 * or paused and bNextTrack is false, it only refreshes the labels, art and description, then
	 * resumes a paused track. Otherwise it resets the skip flags, shows loadingDialog and begins a
	 * fresh load whose playable URL goes to MediaPlayerService. Error paths show a dialog and
	 * return before the buttons are wired. Anything uncaught is passed on by the outer catch.
	 */
	@SuppressLint({ "NewApi", "SetJavaScriptEnabled" })
	public void loadCurrentTrack() {
		try {
		// With no account type there is no way to pick a data source, so the user is told to
		// reload, and OK closes the activity.
		if(FeedAccount.getInstance().getAcctType() == null) {
			AlertDialog.Builder builder;
			// Material alert theme from API 21 on; older devices get the default dialog theme. The
			// same choice is repeated for every dialog below.
			if( Build.VERSION.SDK_INT >= 21 ) {
				builder = new AlertDialog.Builder(MusicPlayerActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
			} else {
				builder = new AlertDialog.Builder(MusicPlayerActivity.this);
			}
    	    builder.setTitle("Error")
    	           .setMessage("Please reload the track.")
    	           .setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								MusicPlayerActivity.this.finish();
							}
						}).show();
    	    // The caller may already have shown the spinner, so it is dismissed here as well.
    	    loadingDialog.dismiss();
		} else {
			// A bDarkTheme string of "Y" turns the description frame black; the description HTML
			// later gets a matching stylesheet or inline style.
			if (getResources().getString(R.string.bDarkTheme).equals("Y")) {
    			Log.v(getClass().getSimpleName(),"Set Dark Theme");
    			LinearLayout descFrame = (LinearLayout) findViewById(R.id.descFrame);
    			descFrame.setBackgroundColor(0xFF000000); // Black
    		}
			// Read once, so both branches and the buy/download section below all index the same
			// item even if the selection changes meanwhile.
			final int selectionIndex = FeedAccount.getInstance().getSelectionIndex();
			handler = new Handler();
			
			bAutoDownload = false;
			
			// Refresh-only branch: the service already holds this selection, so nothing is
			// reloaded unless bNextTrack forces a fresh load.
			if( bNextTrack == false && ( MediaPlayerService.getInstance().isCurrentSelectionPlaying() || MediaPlayerService.getInstance().isCurrentSelectionPaused() ) ) {
				// The lookup table turns the account type's ordinal into a case number. Cases 1
				// and 7–13 read JSON track arrays, 2/3/5 read RSS feed items, 4 is the live
				// stream, and 6 (only in the load branch) is Mixcloud.
				switch($SWITCH_TABLE$com$lorrolor$music$FeedAccount$AccountType()[FeedAccount.getInstance().getAcctType().ordinal()]) {
					case 1:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
					case 12:
					case 13: {
						JSONArray aTrackArray;
						JSONObject trackObject;
						
						try {
							// Picks the JSON array that belongs to the account type, with the
							// track array from getScTrackArray as the fallback for the remaining
							// types in this group. optJSONObject yields null for an index outside
							// the array, and the has call below then throws, ending in the generic
							// error dialog.
							if( FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK ) {
								aTrackArray = FeedAccount.getInstance().getAmTrackArray();
								trackObject = aTrackArray.optJSONObject(selectionIndex);
							}else if( FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK2 ) {
								aTrackArray = FeedAccount.getInstance().getAmTrackArray2();
								trackObject = aTrackArray.optJSONObject(selectionIndex);
							}else if( FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK3 ) {
								aTrackArray = FeedAccount.getInstance().getAmTrackArray3();
								trackObject = aTrackArray.optJSONObject(selectionIndex);
							}else if( FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK4 ) {
								aTrackArray = FeedAccount.getInstance().getAmTrackArray4();
								trackObject = aTrackArray.optJSONObject(selectionIndex);
							}else if( FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK5 ) {
								aTrackArray = FeedAccount.getInstance().getAmTrackArray5();
								trackObject = aTrackArray.optJSONObject(selectionIndex);
							}else if( FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK_DICT ) {
								aTrackArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey());
								trackObject = aTrackArray.optJSONObject(selectionIndex);
							}else if( FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_JSONFEED ) {
								aTrackArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL());
								trackObject = aTrackArray.optJSONObject(selectionIndex);
							}else {
								aTrackArray = FeedAccount.getInstance().getScTrackArray();
								trackObject = aTrackArray.optJSONObject(selectionIndex);
							}
							
							// Load image
							String artworkURL = "";
							// artwork_url is optional; "id" on the next line is required, and a
							// missing id throws JSONException, which goes to the error dialog.
							if( trackObject.has("artwork_url") )
								artworkURL = trackObject.getString("artwork_url");
							final String trackId = trackObject.getString("id");
							final ImageView albumImageView = (ImageView)findViewById(R.id.albumImageView);
	
							boolean bLocalCopy = false;
							
							// Prefer a locally saved copy of the artwork
							File imageFile = getFileStreamPath(trackId  + ".jpg");
							if( imageFile.exists() ) {
								FileInputStream imageStream = null;
							 	try {
							 		imageStream = new FileInputStream(imageFile);
						            Bitmap img = BitmapFactory.decodeStream(imageStream);
					
						            albumImageView.setImageBitmap(img);
						         
						            bLocalCopy = true;
							 	} catch (OutOfMemoryError oomError) {
									oomError.printStackTrace();
								} catch (IOException fileError) {
						            fileError.printStackTrace();
						        } finally { 
						            // The stream is closed whether or not decoding succeeded.
						            if (imageStream != null) {
						                try {
						                	imageStream.close();
						                } catch (IOException ioExcep) {
						                    ioExcep.printStackTrace();
						                }
						            }
						        }
							}
							
							
							if( bLocalCopy == false ) {
								// JSON null comes back from getString as the text "null", so that
								// value falls back to the avatar_url of the first track's user.
								// The first track is used, not the selected one.
								if( artworkURL == null || artworkURL.equals("null")) {
									JSONObject oUser = aTrackArray.getJSONObject(0).optJSONObject("user");
									artworkURL = (oUser != null) ? oUser.getString("avatar_url") : null;
								}
								if( artworkURL != null ) {
									// The large player asks for a bigger image by swapping
									// "-large" for "-crop" in the URL, e.g. "a-large.jpg" becomes
									// "a-crop.jpg".
									if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
										artworkURL = artworkURL.replace("-large", "-crop");
									}
									Log.i(getClass().getSimpleName(), "Download Image: " + artworkURL);
									strImageURL = artworkURL;
									// No delegate here; the refresh path does not resize the image
									// view the way the fresh load does.
									new DownloadImageTask(albumImageView, null).execute(artworkURL);
								}
							}
							
							
							// Title and artist are reset to empty first, so a track without those
							// fields does not show the previous track's text.
							sTitle = "";
							if( trackObject.has("title") )
								sTitle = trackObject.getString("title");
							((TextView)findViewById(R.id.titleTextViewPlayer)).setText(sTitle);
							
							sArtist = "";
							if( trackObject.has("artist") )
								sArtist = trackObject.getString("artist");
							
							// Some player layouts have no artist label, so the view is only set
							// when it exists.
							View tempView = findViewById(R.id.artistTextView);
							if( tempView != null ) {
								TextView artistView = (TextView)tempView;
								artistView.setText(sArtist);
							}
							
							// Duration, date and description are shown only in the compact layout;
							// each one is guarded by has() in this branch.
							if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y") == false) {
							
			    				if( trackObject.has("duration") ) {
									// Duration is in milliseconds and shown as m:ss. For example,
									// 185000 gives 185 s, so 5 seconds and 3 minutes, shown as
									// "3:05"; seconds below 10 get a leading zero.
									int duration = trackObject.getInt("duration");
									long seconds = (duration / 1000) % 60;
									long minutes = (duration / 1000) / 60;
									
									((TextView)findViewById(R.id.timeLeftTextView)).setText(minutes + ":" + (seconds < 10 ? "0" + seconds : seconds));
								}
								
								if( trackObject.has("created_at") ) {
									String createdDate = trackObject.getString("created_at");
									// created_at must match "yyyy/MM/dd HH:mm:ss ZZZ" with US
									// month names; a ParseException goes to the generic error
									// dialog.
									SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ZZZ", Locale.US);
									Date date = format.parse(createdDate);
									String dateStr = DateFormat.format("MMM dd, yyyy", date).toString();
									((TextView)findViewById(R.id.dateTextView)).setText(dateStr);
								}
								
								if( trackObject.has("description") ) {
									String desc = trackObject.getString("description");
									// The literal "null" text is skipped. Newlines become <br/>
									// because the text is rendered as HTML in a WebView.
									if( desc != null && desc.equals("null") == false ) {
										Log.v(getClass().getSimpleName(), "Desc 2: " + desc);
										desc = desc.replace("\n", "<br/>");
										if (getResources().getString(R.string.bDarkTheme).equals("Y")) {
						    				// In dark theme a stylesheet link to local.css in the
						    				// app's drawable resources is placed before the
						    				// description HTML.
						    				desc = "<link rel=\"stylesheet\" href=\"file:///android_res/drawable/local.css\" type=\"text/css\" charset=\"iso-8859-1\" />" + desc;
						    			}
										WebView webView = (WebView)findViewById(R.id.descTextView);
										webView.setWebChromeClient(new WebChromeClient());
										// The activity is locked to portrait whenever a
										// description is loaded.
										setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
										webView.loadData(desc, "text/html; charset=UTF-8", null);
				    				}
								}
							}
							
							if( trackObject.has("permalink_url") )
								sPermalink = trackObject.getString("permalink_url");
							
							if( trackObject.has("download_url") )
								sDownloadURL = trackObject.getString("download_url");
							
							// An analytics event is sent on every refresh as well as on fresh
							// loads, labelled with the track title.
							Log.v(getClass().getSimpleName(),"Track Event: Songs, " + sTitle);
				            myTracker.send(new HitBuilders.EventBuilder()
	    				        .setCategory(getResources().getString(R.string.app_name))
	    				        .setAction("Songs")
	    				        .setLabel(sTitle)
	    				        .build());
	
						} catch (OutOfMemoryError oomError) {
							
							// An OutOfMemoryError during art or text setup ends the screen: the
							// dialog's OK finishes the activity, and the return skips the resume
							// and button wiring below.
							AlertDialog.Builder builder;
							if( Build.VERSION.SDK_INT >= 21 ) {
								builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
							} else {
								builder = new AlertDialog.Builder(this);
							}
			    			builder.setTitle("Error")
			    			.setMessage("The memory on your phone is low so we can't load this audio right now.  Please close your app and try again.")
			    			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										MusicPlayerActivity.this.finish();
									}
								}).show();
			    			loadingDialog.dismiss();
							oomError.printStackTrace();
							return;
						} catch (Exception err) {
							
							// Any other failure (missing fields, parse errors, a null track
							// object) gets the generic playback error and also closes the activity
							// on OK.
							AlertDialog.Builder builder;
							if( Build.VERSION.SDK_INT >= 21 ) {
								builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
							} else {
								builder = new AlertDialog.Builder(this);
							}
			    			builder.setTitle("Error")
			    			.setMessage("There was an error playing the specified track. Please try again later.")
			    			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										MusicPlayerActivity.this.finish();
									}
								}).show();
			    			loadingDialog.dismiss();
							err.printStackTrace();
							return;
						}
						
						break;
					}
					// RSS-based accounts. AT_MUSICFEED2 uses the second item list and feed URL;
					// the other types in this group use the first.
					case 2:
					case 3:
					case 5: {
						List<Map<String, String>> feedItems;
				    	String sFeedURL;
				    	if ( FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_MUSICFEED2 ) {
				    		feedItems = FeedAccount.getInstance().getFeedItems2();
				    		sFeedURL = FeedAccount.getInstance().getFeedURL2();
				    	} else {
				    		feedItems = FeedAccount.getInstance().getFeedItems();
				    		sFeedURL = FeedAccount.getInstance().getFeedURL();
				    	}
						
						// This lookup is outside the inner try, so an index past the end of the
						// list is not turned into a dialog but leaves the method through the outer
						// catch.
						Map<String, String> item = feedItems.get(selectionIndex);
						
						String title = item.get("title");
		        		((TextView)findViewById(R.id.titleTextViewPlayer)).setText(title);
		        		
						try {
							// Per-item iTunes artwork is preferred; otherwise the feed-level image
							// is used, and with neither the default album drawable is shown.
							String artworkURL = item.get("itunes:image:href");
							if (artworkURL == null) {
								artworkURL = FeedAccount.getInstance().getFeedImageURL();
							}
							// Load Image
							if (artworkURL != null) {
								// The URL is rewritten to request a smaller size: any "1400x1400"
								// becomes "320x240".
								artworkURL = artworkURL.replace("1400x1400", "320x240");
								// For the large player on the matching host, the "-s" suffix is
								// removed, e.g. "cover-s.jpg" becomes "cover.jpg".
								if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y") && artworkURL.contains("media-host.example")) {
									artworkURL = artworkURL.replace("-s.jpg", ".jpg");
								}
								strImageURL = artworkURL;
								new DownloadImageTask((ImageView)findViewById(R.id.albumImageView), null).execute(artworkURL);
							} else {
								ImageView albumImage = (ImageView)findViewById(R.id.albumImageView);
								albumImage.setImageResource(R.drawable.default_album);
							}
							
							// Artist falls back from itunes:author to the musictitle string and
							// then to the app name, each time when the value is null or empty.
							sArtist = item.get("itunes:author");
							if( sArtist == null || sArtist.equals("")) sArtist = getResources().getString(R.string.musictitle);
							if( sArtist == null || sArtist.equals("")) sArtist = getResources().getString(R.string.app_name);
							((TextView)findViewById(R.id.artistTextView)).setText(sArtist);
							
							String duration = item.get("itunes:duration");
							if( duration != null && duration.equals("") == false )  {
								// Feeds whose URL contains these host names give itunes:duration
								// as plain seconds. For example, "125" gives 2 minutes, 125 − 120
								// = 5 seconds, shown as "2:05". A value that Integer.parseInt
								// rejects lands in the catch below.
								if (sFeedURL.contains("podomatic") || sFeedURL.contains("spreaker")) {
									// Duration given in seconds
									int iMins = Integer.parseInt(duration) / 60;
									float fSec = Float.parseFloat(duration);
									fSec = Math.round(fSec - (iMins * 60));
									((TextView)findViewById(R.id.timeLeftTextView)).setText(iMins + ":" + (fSec < 10 ? "0" +  (int)fSec : (int)fSec));
			    				} else {									
									// Other feeds give HH:mm:ss, and hours are folded into
									// minutes. For example, "01:02:03" gives 1×60+2 = 62 minutes
									// and 3 seconds, shown as "62:03"; "45:09" shows as "45:09".
									int total = FeedAccount.durationSeconds(duration);
									int seconds = total % 60;
									int minutes = total / 60;
									((TextView)findViewById(R.id.timeLeftTextView)).setText(minutes + ":" + (seconds < 10 ? "0" + seconds : seconds));
			    				}
							}
							
							String createdDate = item.get("pubDate");
							// pubDate is parsed as an RFC 822-style date with US day and month
							// names and shown as "MMM dd, yyyy".
							SimpleDateFormat format2 = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
			    			Date date = format2.parse(createdDate);
			    			String dateStr = DateFormat.format("MMM dd, yyyy", date).toString();
			    			
							((TextView)findViewById(R.id.dateTextView)).setText(dateStr);
							
							// itunes:summary is optional; if it is present, it gets the same
							// newline and dark-theme handling as JSON descriptions.
							String desc = item.get("itunes:summary");
			    			if (desc != null ) {
			    				Log.v(getClass().getSimpleName(), "Desc 1: " + desc);
			    				desc = desc.replace("\n", "<br/>");
			    				if (getResources().getString(R.string.bDarkTheme).equals("Y")) {
			    					desc = "<link rel=\"stylesheet\" href=\"file:///android_res/drawable/local.css\" type=\"text/css\" charset=\"iso-8859-1\" />" + desc;
			    				}
			    				
								WebView webView = (WebView)findViewById(R.id.descTextView);
								webView.setWebChromeClient(new WebChromeClient());
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
								webView.loadData(desc, "text/html; charset=UTF-8", null);
			    			}
			    			
							// For feed items the guid is kept as the permalink.
							sPermalink = item.get("guid");
							
							sTitle = item.get("title");
							
							Log.v(getClass().getSimpleName(),"Permalink: " + sPermalink);
							
							Log.v(getClass().getSimpleName(),"Track Event: Songs, " + title);
				            myTracker.send(new HitBuilders.EventBuilder()
	    				        .setCategory(getResources().getString(R.string.app_name))
	    				        .setAction("Songs")
	    				        .setLabel(title)
	    				        .build());
			            	
						} catch (OutOfMemoryError oomError) {
							// Memory errors here also close the activity once the dialog is
							// confirmed.
							AlertDialog.Builder builder;
							if( Build.VERSION.SDK_INT >= 21 ) {
								builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
							} else {
								builder = new AlertDialog.Builder(this);
							}
			    			builder.setTitle("Error")
			    			.setMessage("The memory on your phone is low so we can't load this audio right now.  Please close your app and try again.")
			    			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										MusicPlayerActivity.this.finish();
									}
								}).show();
			    			loadingDialog.dismiss();
							oomError.printStackTrace();
							return;
						} catch (Exception err) {
							// The generic feed error closes the activity on OK, the same as for
							// JSON tracks.
							AlertDialog.Builder builder;
							if( Build.VERSION.SDK_INT >= 21 ) {
								builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
							} else {
								builder = new AlertDialog.Builder(this);
							}
			    			builder.setTitle("Error")
			    			.setMessage("There was an error playing the specified track. Please try again later.")
			    			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										MusicPlayerActivity.this.finish();
									}
								}).show();
			    			loadingDialog.dismiss();
							err.printStackTrace();
							return;
						}
						break;
					}
					// Live stream refresh: the title comes from the feed title, and the large
					// player gets the listen-live artwork.
					case 4: {
						String title = FeedAccount.getInstance().getFeedTitle();
						((TextView)findViewById(R.id.titleTextViewPlayer)).setText(title);
						
						try {
							if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
								ImageView albumImage = (ImageView)findViewById(R.id.albumImageView);
								albumImage.setImageResource(R.drawable.listenlive_large);
							}
							((TextView)findViewById(R.id.artistTextView)).setText("Live Stream");
							// The stored OWNER_DESCRIPTION preference, defaulting to "", is shown
							// as the stream description.
							SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);
							String desc = preferences.getString("OWNER_DESCRIPTION", "");
			    			if (desc != null ) {
			    				desc = desc.replace("\n", "<br/>");
								WebView webView = (WebView)findViewById(R.id.descTextView);
								webView.setWebChromeClient(new WebChromeClient());
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
								webView.loadData(desc, "text/html; charset=UTF-8", null);
			    			}
							// The live stream has no per-item link, so the site string stands in
							// as the permalink.
							sPermalink = getResources().getString(R.string.site);
							sTitle = FeedAccount.getInstance().getFeedTitle();
							Log.v(getClass().getSimpleName(),"Permalink: " + sPermalink);
							
							// Live listens are tracked under their own action with no label.
							myTracker.send(new HitBuilders.EventBuilder()
						        .setCategory(getResources().getString(R.string.app_name))
						        .setAction("Listen Live")
						        .setLabel(null)
						        .build());
							
						} catch (OutOfMemoryError oomError) {
							AlertDialog.Builder builder;
							if( Build.VERSION.SDK_INT >= 21 ) {
								builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
							} else {
								builder = new AlertDialog.Builder(this);
							}
			    			builder.setTitle("Error")
			    			.setMessage("The memory on your phone is low so we can't load this stream right now.  Please close your app and try again.")
			    			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										MusicPlayerActivity.this.finish();
									}
								}).show();
			    			loadingDialog.dismiss();
							oomError.printStackTrace();
							return;
						} catch (Exception err2) {
							// Unlike track errors, a stream error leaves the activity open: the OK
							// button does nothing.
							AlertDialog.Builder builder;
							if( Build.VERSION.SDK_INT >= 21 ) {
								builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
							} else {
								builder = new AlertDialog.Builder(this);
							}
		    			    builder.setTitle("Error")
		    			    .setMessage("There was an error playing the stream. Please try again later.")
		    			    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    						public void onClick(DialogInterface dialog, int whichButton) {
	    							
	    						}
	    			        }).show();
		    			    loadingDialog.dismiss();
							err2.printStackTrace();
							return;
						}
						
						break;
					}
					default:
						break;
				}
				
				// A paused selection is resumed; one that is still playing only needs
				// updateSeekBarProgress called again.
				if (MediaPlayerService.getInstance().isCurrentSelectionPaused()) {
					MediaPlayerService.getInstance().play();
				} else {
					updateSeekBarProgress();
				}
				
				// Playback is running in both cases, so the button shows the pause icon in the
				// variant that matches the layout size.
				ImageButton btnPlayPause = (ImageButton) findViewById(R.id.playPauseButton);
				if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
					btnPlayPause.setImageResource(R.drawable.pause_flat_circle);
				} else {
					btnPlayPause.setImageResource(R.drawable.pause_flat);
				}
			} else {
				// Both flags are cleared before the load so that a later call, without a new
				// request, takes the refresh-only branch.
				bNextTrack = false;
				bIgnoreRepeat = false;
				
				// Fresh-load switch; it uses the same case numbering as above and adds case 6 for
				// Mixcloud.
				switch($SWITCH_TABLE$com$lorrolor$music$FeedAccount$AccountType()[FeedAccount.getInstance().getAcctType().ordinal()]) {
					case 1:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
					case 12:
					case 13: {
						try {
							
							JSONArray aTrackArray;
							JSONObject trackObject;
							
							// Same array selection as in the refresh branch.
							if( FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK ) {
								aTrackArray = FeedAccount.getInstance().getAmTrackArray();
								trackObject = aTrackArray.optJSONObject(selectionIndex);
							}else if( FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK2 ) {
								aTrackArray = FeedAccount.getInstance().getAmTrackArray2();
								trackObject = aTrackArray.optJSONObject(selectionIndex);
							}else if( FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK3 ) {
								aTrackArray = FeedAccount.getInstance().getAmTrackArray3();
								trackObject = aTrackArray.optJSONObject(selectionIndex);
							}else if( FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK4 ) {
								aTrackArray = FeedAccount.getInstance().getAmTrackArray4();
								trackObject = aTrackArray.optJSONObject(selectionIndex);
							}else if( FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK5 ) {
								aTrackArray = FeedAccount.getInstance().getAmTrackArray5();
								trackObject = aTrackArray.optJSONObject(selectionIndex);
							}else if( FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK_DICT ) {
								aTrackArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey());
								trackObject = aTrackArray.optJSONObject(selectionIndex);
							}else if( FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_JSONFEED ) {
								aTrackArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL());
								trackObject = aTrackArray.optJSONObject(selectionIndex);
							}else {
								aTrackArray = FeedAccount.getInstance().getScTrackArray();
								trackObject = aTrackArray.optJSONObject(selectionIndex);
							}
							
							// Tracks with a downloadId play from a local file, so the loading
							// dialog is shown only for streamed tracks.
							if( trackObject.has("downloadId") == false )
								loadingDialog.show();
							
							// Load image
							String artworkURL = null;
							if( trackObject.has("artwork_url") )
								artworkURL = trackObject.getString("artwork_url");
							final String trackId = trackObject.getString("id");
							final ImageView albumImageView = (ImageView)findViewById(R.id.albumImageView);
	
							boolean bLocalCopy = false;
							
							// Prefer a locally saved copy of the artwork
							File imageFile = getFileStreamPath(trackId  + ".jpg");
							
							// Saved artwork is preferred, the same as in the refresh branch;
							// decode or read failures fall back to downloading.
							if( imageFile.exists() ) {
								FileInputStream imageStream = null;
							 	try {
							 		imageStream = new FileInputStream(imageFile);
						            Bitmap img = BitmapFactory.decodeStream(imageStream);
					
						            albumImageView.setImageBitmap(img);
						         
						            bLocalCopy = true;
							 	} catch (OutOfMemoryError oomError) {
									oomError.printStackTrace();
								} catch (IOException fileError) {
						            fileError.printStackTrace();
						        } finally { 
						            if (imageStream != null) {
						                try {
						                	imageStream.close();
						                } catch (IOException ioExcep) {
						                    ioExcep.printStackTrace();
						                }
						            }
						        }
							}
							
							
							if( bLocalCopy == false ) {
								// JSON null artwork or a missing field falls back to the first
								// track's user avatar.
								if( artworkURL == null || artworkURL.equals("null")) {
									JSONObject oUser = aTrackArray.getJSONObject(0).optJSONObject("user");
									artworkURL = (oUser != null) ? oUser.getString("avatar_url") : null;
								}
								if( artworkURL != null ) {
									if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
										artworkURL = artworkURL.replace("-large", "-crop");
									}
									Log.i(getClass().getSimpleName(), "Download Image: " + artworkURL);
									strImageURL = artworkURL;
									// After the download, the image view's layout height is set to
									// its current width so that the art is shown square.
									new DownloadImageTask(albumImageView, new DownloadImageTask.DownloadImageDelegate() {
										public void imageDownloadFinished(ImageView vImg, Bitmap imgBitmap) {
											ImageView albumImageView = (ImageView)findViewById(R.id.albumImageView);
											ViewGroup.LayoutParams params = albumImageView.getLayoutParams();
									        params.height = albumImageView.getWidth();
										}
									}).execute(artworkURL);
								}
							}
							
							
							String title = "";
							// Here the title label is updated only when the field exists;
							// otherwise the previous text stays.
							if( trackObject.has("title") ) {
								title = trackObject.getString("title");
								((TextView)findViewById(R.id.titleTextViewPlayer)).setText(title);
							}
							
							sArtist = "";
							if( trackObject.has("artist") ) {
								sArtist = trackObject.getString("artist");
								
								View tempView = findViewById(R.id.artistTextView);
								if( tempView != null ) {
									TextView artistView = (TextView)tempView;
									artistView.setText(sArtist);
								}
							}
							
							// In the compact layout the JSON artist is replaced by the musictitle
							// string, or the app name if that is empty. Duration, created_at and
							// description are each guarded by has(), as in the refresh branch.
							if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y") == false) {
								sArtist = getResources().getString(R.string.musictitle);
								if( sArtist.equals("")) sArtist = getResources().getString(R.string.app_name);
								((TextView)findViewById(R.id.artistTextView)).setText(sArtist); 
								
								if( trackObject.has("duration") ) {
									// Milliseconds to m:ss, as in the refresh path: for example, 61000
									// gives "1:01".
									int duration = trackObject.getInt("duration");
									long seconds = (duration / 1000) % 60;
									long minutes = (duration / 1000) / 60;
								
									((TextView)findViewById(R.id.timeLeftTextView)).setText(minutes + ":" + (seconds < 10 ? "0" + seconds : seconds));
								}
								
								if( trackObject.has("created_at") ) {
									String createdDate = trackObject.getString("created_at");
									SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ZZZ", Locale.US);
									
				    				Date date = format.parse(createdDate);
				    				String dateStr = DateFormat.format("MMM dd, yyyy", date).toString();
				    			
									((TextView)findViewById(R.id.dateTextView)).setText(dateStr);
								}
				    			
				    			String desc = trackObject.has("description") ? trackObject.getString("description") : null;
				    			if (desc != null && desc.equals("null") == false) {
				    				Log.v(getClass().getSimpleName(), "Desc 4: " + desc);
				    				desc = desc.replace("\n", "<br/>");
				    				if (getResources().getString(R.string.bDarkTheme).equals("Y")) {
				    					// The dark theme here uses an inline black background with
				    					// white text instead of the local.css link.
				    					desc = "<style>body, html {\tbackground: #000000; color:white;}</style>" + desc;
				    				}
				    				
									WebView webView = (WebView)findViewById(R.id.descTextView);
									webView.setWebChromeClient(new WebChromeClient());
									setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
									webView.loadData(desc, "text/html; charset=UTF-8", null);
				    			}
				    		}
							
							// Permalink, title and download URL are copied only when present;
							// fields that are absent keep their earlier values.
							if( trackObject.has("permalink_url") )
								sPermalink = trackObject.getString("permalink_url");
							
							if( trackObject.has("title") )
								sTitle = trackObject.getString("title");
							
							if( trackObject.has("download_url") )
								sDownloadURL = trackObject.getString("download_url");
							
							// The analytics label is the title read above, or "" when the track
							// has none.
							Log.v(getClass().getSimpleName(),"Track Event: Songs, " + title);
				            myTracker.send(new HitBuilders.EventBuilder()
	    				        .setCategory(getResources().getString(R.string.app_name))
	    				        .setAction("Songs")
	    				        .setLabel(title)
	    				        .build());
				            
				            // The seek bar is reset before the new audio starts so that it does
				            // not show the previous track's position.
				            SeekBar seekBar = (SeekBar)findViewById(R.id.seekBarPlayer);
					        seekBar.setProgress(0);
					        
					        // Only layouts that contain layoutSearch show related tracks. The row
					        // is cleared and starts with a square spacer that is 92% of a fifth of
					        // the screen width; for example, 1080 px gives 216, then 198 px.
					        if( findViewById(R.id.layoutSearch) != null ) {
								LinearLayout layoutSearch = (LinearLayout)findViewById(R.id.layoutSearch);
								layoutSearch.removeAllViews();

								DisplayMetrics displaymetrics = new DisplayMetrics();
							    ((MusicPlayerActivity)this).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
							    int screenWidth = displaymetrics.widthPixels;
							    
							    int spacerWidth = (screenWidth / 5);
							    spacerWidth = (int)(spacerWidth * 0.92);
							    
								LinearLayout layoutSpacer = new LinearLayout(this);
								LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(spacerWidth, spacerWidth);
								layoutSpacer.setLayoutParams(params);
								
								layoutSearch.addView(layoutSpacer);
						        
								String searchTerm = sArtist;
				            	String searchId = trackObject.getString("id");
				            	// For the "search" JSON key the artist is cut at the first "-",
				            	// e.g. "Band - Song" gives "Band". split always returns at least
				            	// one element, so aSearch[0] exists.
				            	if( FeedAccount.getInstance().getJsonKey() != null && FeedAccount.getInstance().getJsonKey().equalsIgnoreCase("search") ) {
				            		String[] aSearch = sArtist.split("-");
			            			if( aSearch != null && aSearch.length > 0 )
			            				searchTerm = aSearch[0].trim();
				            	} 
				            	// trackid, when present, replaces id as the identifier passed to
				            	// the search.
				            	if( trackObject.has("trackid") ) {
				            		searchId = trackObject.getString("trackid");
				            	}
				            	
				            	// This activity is both the context and the SearchTaskDelegate, so
				            	// the results come back to this class.
				            	new SearchTask(this, this, SearchTask.SearchType.ST_MUSIC, searchTerm, 50, searchId).execute("");
					        }
					        
				            // Saved tracks play from the public Downloads directory at
				            // "<package>/<downloadId>.mp3". A present file is loaded directly; a
				            // missing one prompts the user to delete the entry or download it
				            // again. Either way, break skips streaming.
				            if( trackObject.has("downloadId") ) {
				            	try {
				            		String downloadId = trackObject.getString("downloadId");
				            		// An empty downloadId is treated as absent, and the code goes
				            		// on to stream the track.
				            		if( downloadId != null && downloadId.equalsIgnoreCase("") == false ) {
					        			currentTrackId = downloadId;
					        			
						            	File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
						        		String path = sdCard.getAbsolutePath() +  "/" + getPackageName() + "/" + downloadId + ".mp3";
						        		
						        		File file = new File(path);
						        		if( file.exists() ) {
						        			MediaPlayerService.getInstance().loadTrackURL(path);
						        			// break leaves the switch, so none of the streaming
						        			// code below runs for a local file.
						        			break;
						        		} else {
						        			AlertDialog.Builder builder;
					            			if( Build.VERSION.SDK_INT >= 21 ) {
					            				builder = new AlertDialog.Builder(MusicPlayerActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
					            			} else {
					            				builder = new AlertDialog.Builder(MusicPlayerActivity.this);
					            			}
											builder.setTitle("File Not Available")
									        	.setMessage("The local verison of this file is not available.")
									        	.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														deleteItem();
													}
												})
												.setNegativeButton("Download Again",new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int whichButton) {
														downloadAgain();
													}
												}).show();
						        		}
						        		
						        		break;
					            	}
				            	} catch (JSONException jsonErr) {
				            		jsonErr.printStackTrace();
				            	} catch (Exception err) {
				            		err.printStackTrace();
				            	}
				            	
				            }
					        
					        // Audiomack-style accounts play through GetAudioMackStreamTask and
					        // never reach the stream_url code below, because each path here ends
					        // in break.
					        if( FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK || FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK2 || FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK3 || FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK4 || FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK5 || FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK_DICT) {
					        	
					        	// An entry without a "tracks" array is a single song: it streams
					        	// by its id, and the track count is set to 1.
					        	if ( trackObject.has("tracks") == false) {
					        		if( trackObject.has("id") ) {
					        			currentTrackId = trackObject.getString("id");
					        			
					        			GetAudioMackStreamTask getStreamTask = new GetAudioMackStreamTask(this);
					        			getStreamTask.execute(trackObject.getString("id"));
					        		}
					        		
					        		FeedAccount.getInstance().setTrackLength(1);
					        		
					        		break;
					        	}
					        	
					        	// Album entry: iTrack picks the song. An iTrack past the end makes
					        	// optJSONObject return null, so the has call throws and the
					        	// generic error dialog is shown.
					        	int iTrackIndex = iTrack - 1;
					        	
					        	JSONArray aTracks = trackObject.getJSONArray("tracks");
					        	
					        	JSONObject oTrack = aTracks.optJSONObject(iTrackIndex);
					        	
					        	if( oTrack.has("title") ) {
									title = oTrack.getString("title");
									((TextView)findViewById(R.id.titleTextViewPlayer)).setText(title);
								}
					        	
					        	// The album size and current index are stored on FeedAccount for
					        	// use by other code.
					        	FeedAccount.getInstance().setTrackLength(aTracks.length());
					        	FeedAccount.getInstance().setTrackIndex(iTrack);
					        	
				            	// Album songs are matched by song_id. A saved file for the song is
				            	// used if it exists; otherwise the song is streamed.
				            	if( oTrack.has("song_id") ) {
				            		currentTrackId = oTrack.getString("song_id");
				            		
				            		if ( oTrack.has("downloadId")) {
				            			try {
							            	if( oTrack.getString("downloadId") != null && oTrack.getString("downloadId").equalsIgnoreCase("") == false ) {
							            		File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
							            		String path = sdCard.getAbsolutePath() +  "/" + getPackageName() + "/" + oTrack.getString("downloadId") + ".mp3";
							            		
							            		File file = new File(path);
							            		if( file.exists() ) {
							            			MediaPlayerService.getInstance().loadTrackURL(path);
							            			// This break happens only when the file exists; an
							            			// empty downloadId or a missing file goes on to the
							            			// stream task below.
							            			break;
							            		}
						            		}
				            			} catch (JSONException jsonErr) {
				            				jsonErr.printStackTrace();
				            			} catch (Exception err) {
				            				err.printStackTrace();
				            			}
				            		}
				            		
					            	new GetAudioMackStreamTask(this).execute(oTrack.getString("song_id"));
					            }
				            	
					        	break;
					        }
					        
					        // JSON feed tracks carry a direct streaming_url, which goes straight
					        // to the service without a resolve step.
					        if( FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_JSONFEED ) {
					        	
					        	String streamURL = trackObject.getString("streaming_url");
					        	if( System.getProperty("os.name").equalsIgnoreCase("qnx") || Build.MANUFACTURER.equalsIgnoreCase("amazon") ) {
					        		streamURL = streamURL.replace("https://", "http://");
				 				}
					        	
					        	Log.i(getClass().getSimpleName(), "Load Track URL: " + streamURL);
								MediaPlayerService.getInstance().loadTrackURL(streamURL);
								
					        } else {
					        	// Other JSON accounts give a stream_url that must be resolved
					        	// first; the resolve task calls back into this anonymous delegate.
					        	String streamURL = trackObject.getString("stream_url");
								
					        	if( System.getProperty("os.name").equalsIgnoreCase("qnx") || Build.MANUFACTURER.equalsIgnoreCase("amazon") ) {
					        		streamURL = streamURL.replace("https://", "http://");
				 				}
								SoundCloudAPIResolveTask resolveStart = new SoundCloudAPIResolveTask(new SoundCloudAPIResolveTask.SoundCloudAPIResolveStreamDelegate() {
									
									@Override
									public void resolveResult(Stream result) {
										// The delegate runs on the UI thread via onPostExecute, so
										// it can build the dialog directly. Code [3] marks a
										// failure to load the resolved URL.
										String url = result.streamUrl;
										try {
											Log.i(getClass().getSimpleName(), "Load Track URL: " + url);
											MediaPlayerService.getInstance().loadTrackURL(url);
										} catch (Exception err) {
											AlertDialog.Builder builder;
											if( Build.VERSION.SDK_INT >= 21 ) {
												builder = new AlertDialog.Builder(MusicPlayerActivity.this, android.R.style.Theme_Material_Light_Dialog_Alert);
											} else {
												builder = new AlertDialog.Builder(MusicPlayerActivity.this);
											}
						    			    builder.setTitle("Error")
						    			    .setMessage("There was an error loading the specified track. Please try again later.\n\nCode [3]:" + err.getMessage())
						    			    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				    						public void onClick(DialogInterface dialog, int whichButton) {
				    							MusicPlayerActivity.this.finish();
				    						}
				    			       }).show();
						    			loadingDialog.dismiss();
											err.printStackTrace();
										}
									}
									
									@Override
									public void resolveError(Exception errObj) {
										// This delegate is called from doInBackground, so the
										// dialog is posted to the UI thread. Code [4] marks a
										// failure of the resolve itself.
										final String strErrMsg = errObj.getMessage();
										final MusicPlayerActivity activity = MusicPlayerActivity.this;
										
										activity.runOnUiThread(new Runnable() {
					            		     public void run() {
					            		    	 AlertDialog.Builder builder;
												if( Build.VERSION.SDK_INT >= 21 ) {
													builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
												} else {
													builder = new AlertDialog.Builder(activity);
												}
							    			    builder.setTitle("Error")
							    			    .setMessage("There was an error loading the specified track. Please try again later.\n\nCode [4]:" + strErrMsg)
							    			    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
				            						public void onClick(DialogInterface dialog, int whichButton) {
				            							activity.finish();
				            						}
				            			        }).show();
							    			    loadingDialog.dismiss();
					            		     }
					            		});
									}
								});
								// execute starts the resolve; the audio begins only when
								// resolveResult hands the URL to the service.
								resolveStart.execute(streamURL);
					        }
							
						} catch (OutOfMemoryError oomError) {
							// Memory errors during a fresh JSON load close the activity once the
							// dialog is confirmed.
							AlertDialog.Builder builder;
							if( Build.VERSION.SDK_INT >= 21 ) {
								builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
							} else {
								builder = new AlertDialog.Builder(this);
							}
			    			builder.setTitle("Error")
			    			.setMessage("The memory on your phone is low so we can't load this audio right now.  Please close your app and try again.")
			    			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										MusicPlayerActivity.this.finish();
									}
								}).show();
			    			loadingDialog.dismiss();
							oomError.printStackTrace();
							return;
						} catch (final Exception err) {
							
							// The error dialog is posted through runOnUiThread; the return skips
							// the button wiring.
							final MusicPlayerActivity activity = this;
							activity.runOnUiThread(new Runnable() {
			            		     public void run() {
			            		    	 
			                    	AlertDialog.Builder builder;
			        				if ( Build.VERSION.SDK_INT >= 21 ) {
			        					builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
			        				} else {
			        					builder = new AlertDialog.Builder(activity);
			        				}
			    			    builder.setTitle("Error")
				    			    .setMessage("There was an error playing the specified track. Please try again later.")
				    			    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		            					public void onClick(DialogInterface dialog, int whichButton) {
		            						activity.finish();
		            					}
				                  }).show();
				    			    loadingDialog.dismiss();
			            		     }
			            	});
							err.printStackTrace();
							return;
						}
						
						break;
					}
					// RSS fresh load: the same metadata handling as in the refresh branch,
					// followed by playback of the item's media:url.
					case 2:
					case 3:
					case 5: {
						
						// The spinner is shown before any parsing because every path after it
						// either starts loading or dismisses it in an error handler.
						loadingDialog.show();
						
						List<Map<String, String>> feedItems;
				    	String sFeedURL;
				    	if ( FeedAccount.getInstance().getAcctType() == FeedAccount.AccountType.AT_MUSICFEED2 ) {
				    		feedItems = FeedAccount.getInstance().getFeedItems2();
				    		sFeedURL = FeedAccount.getInstance().getFeedURL2();
				    	} else {
				    		feedItems = FeedAccount.getInstance().getFeedItems();
				    		sFeedURL = FeedAccount.getInstance().getFeedURL();
				    	}
						
						// As in the refresh branch, this index lookup is outside the inner try.
						Map<String, String> item = feedItems.get(selectionIndex);
						
						String title = item.get("title");
		        		((TextView)findViewById(R.id.titleTextViewPlayer)).setText(title);
		        		
						try {
							String artworkURL = item.get("itunes:image:href");
							if (artworkURL == null) {
								artworkURL = FeedAccount.getInstance().getFeedImageURL();
							}
							// Load Image
							if (artworkURL != null) {
								// The same artwork size rewrite as in the refresh branch:
								// "1400x1400" becomes "320x240", and "-s.jpg" becomes ".jpg" on
								// the matching host in the large layout.
								artworkURL = artworkURL.replace("1400x1400", "320x240");
								if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y") && artworkURL.contains("media-host.example")) {
									artworkURL = artworkURL.replace("-s.jpg", ".jpg");
								}
								strImageURL = artworkURL;
								new DownloadImageTask((ImageView)findViewById(R.id.albumImageView), null).execute(artworkURL);
							} else {
								ImageView albumImage = (ImageView)findViewById(R.id.albumImageView);
								albumImage.setImageResource(R.drawable.default_album);
							}
							
							// Same artist fallback chain: itunes:author, then musictitle, then app
							// name.
							sArtist = item.get("itunes:author");
							if( sArtist == null || sArtist.equals("")) sArtist = getResources().getString(R.string.musictitle);
							if( sArtist == null || sArtist.equals("")) sArtist = getResources().getString(R.string.app_name);
							((TextView)findViewById(R.id.artistTextView)).setText(sArtist);
							
							String duration = item.get("itunes:duration");
			    			int seconds;
			    			int minutes;
							if( duration != null && duration.equals("") == false )  {
								// Duration in seconds for these hosts: for example, "3725" gives
								// 62 minutes and 5 seconds, shown as "62:05".
								if (sFeedURL.contains("podomatic") || sFeedURL.contains("spreaker")) {
									// Duration given in seconds
									int iMins = Integer.parseInt(duration) / 60;
									float fSec = Float.parseFloat(duration);
									fSec = Math.round(fSec - (iMins * 60));
									((TextView)findViewById(R.id.timeLeftTextView)).setText(iMins + ":" + (fSec < 10 ? "0" +  (int)fSec : (int)fSec));
			    				} else {									
									// HH:mm:ss durations: for example, "00:45:09" gives 0×60 + 45
									// = 45 minutes and 9 seconds, shown as "45:09".
									int total = FeedAccount.durationSeconds(duration);
									seconds = total % 60;
									minutes = total / 60;
									((TextView)findViewById(R.id.timeLeftTextView)).setText(minutes + ":" + (seconds < 10 ? "0" + seconds : seconds));
			    				}
							}
							
							String createdDate = item.get("pubDate");
							// Same pubDate handling as in the refresh branch, with the day name
							// parsed by the "EEE" pattern.
							SimpleDateFormat format2 = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
			    			Date date = format2.parse(createdDate);
			    			String dateStr = DateFormat.format("MMM dd, yyyy", date).toString();
			    			
							((TextView)findViewById(R.id.dateTextView)).setText(dateStr);
							
							// The description gets the same <br/> conversion and the same optional
							// local.css link.
							String desc = item.get("itunes:summary");
			    			if (desc != null ) {
			    				Log.v(getClass().getSimpleName(), "Desc 3: " + desc);
			    				desc = desc.replace("\n", "<br/>");
			    				if (getResources().getString(R.string.bDarkTheme).equals("Y")) {
			    					desc = "<link rel=\"stylesheet\" href=\"file:///android_res/drawable/local.css\" type=\"text/css\" charset=\"iso-8859-1\" />" + desc;
			    				}
			    				
								WebView webView = (WebView)findViewById(R.id.descTextView);
								webView.setWebChromeClient(new WebChromeClient());
								setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
								webView.loadData(desc, "text/html; charset=UTF-8", null);
			    			}
			    			
							sPermalink = item.get("guid");
							
							sTitle = item.get("title");
							
							Log.v(getClass().getSimpleName(),"Permalink: " + sPermalink);
							
							Log.v(getClass().getSimpleName(),"Track Event: Songs, " + title);
				            myTracker.send(new HitBuilders.EventBuilder()
	    				        .setCategory(getResources().getString(R.string.app_name))
	    				        .setAction("Songs")
	    				        .setLabel(title)
	    				        .build());
			    			
			    			// The seek bar goes back to zero before the new item loads.
			    			SeekBar seekBar = (SeekBar)findViewById(R.id.seekBarPlayer);
					        seekBar.setProgress(0);
					        
					        // media:url is the enclosure the service plays.
					        String url = item.get("media:url");

			            	try {
			            		MediaPlayerService.getInstance().loadTrackURL(url);
		            		} catch (Exception err) {
		            			// A load failure gets its own "loading" error dialog; OK closes
		            			// the activity.
		            			final MusicPlayerActivity activity = this;
		            			
		            			activity.runOnUiThread(new Runnable() {
		            		     public void run() {
		            		    	 AlertDialog.Builder builder;
									if( Build.VERSION.SDK_INT >= 21 ) {
										builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
									} else {
										builder = new AlertDialog.Builder(activity);
									}
                				     builder.setTitle("Error")
                				     .setMessage("There was an error loading the specified track. Please try again later.")
                				     .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                						public void onClick(DialogInterface dialog, int whichButton) {
                							activity.finish();
                						}
                				     }).show();
                				     loadingDialog.dismiss();
		            		     }
		            		});
		            			
		            			err.printStackTrace();
		            			return;
		            		}
			            	
						} catch (OutOfMemoryError oomError) {
							// Memory errors close the activity once the dialog is confirmed.
							AlertDialog.Builder builder;
							if( Build.VERSION.SDK_INT >= 21 ) {
								builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
							} else {
								builder = new AlertDialog.Builder(this);
							}
			    			builder.setTitle("Error")
			    			.setMessage("The memory on your phone is low so we can't load this audio right now.  Please close your app and try again.")
			    			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										MusicPlayerActivity.this.finish();
									}
								}).show();
			    			loadingDialog.dismiss();
							oomError.printStackTrace();
							return;
						} catch (Exception err) {
							
							// Any other failure in the feed load shows the playback error and
							// closes the activity on OK.
							final MusicPlayerActivity activity = this;
							activity.runOnUiThread(new Runnable() {
		            		     public void run() {
		            		    	 AlertDialog.Builder builder;
									if( Build.VERSION.SDK_INT >= 21 ) {
										builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
									} else {
										builder = new AlertDialog.Builder(activity);
									}
								    builder.setTitle("Error")
				    			    .setMessage("There was an error playing the specified track. Please try again later.")
				    			    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	            						public void onClick(DialogInterface dialog, int whichButton) {
	            							activity.finish();
	            						}
	            			        }).show();
				    			    loadingDialog.dismiss();
	    				     }
	    			     }); 
							err.printStackTrace();
							return;
						}
						break;
					}
					// Live stream fresh load: the artwork and stream URL come from the radio
					// package's FeedAccount, indexed by that singleton's own selection index
					// rather than selectionIndex.
					case 4: {
						
						loadingDialog.show();
						
						String title = FeedAccount.getInstance().getFeedTitle();
						((TextView)findViewById(R.id.titleTextViewPlayer)).setText(title);
						
						try {
							String artworkURL = com.lorrolor.radio.FeedAccount.getInstance().getPicArray()[com.lorrolor.radio.FeedAccount.getInstance().getSelectionIndex()];
							
							// In the large layout the listen-live image is shown first and is then
							// replaced by the station artwork, when its URL is non-empty.
							if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
								ImageView albumImage = (ImageView)findViewById(R.id.albumImageView);
								albumImage.setImageResource(R.drawable.listenlive_large);
								if( !artworkURL.equalsIgnoreCase("") ) {
									Log.i(getClass().getSimpleName(), "Download Image: " + artworkURL);
									strImageURL = artworkURL;
									new DownloadImageTask((ImageView)findViewById(R.id.albumImageView), null).execute(artworkURL);
								}
							}
							
							// No per-item link exists for live streams, so the site string is used
							// as the permalink.
							sPermalink = getResources().getString(R.string.site);
							sTitle = FeedAccount.getInstance().getFeedTitle();
							((TextView)findViewById(R.id.titleTextViewPlayer)).setText(sTitle);
							Log.v(getClass().getSimpleName(),"Permalink: " + sPermalink);

							myTracker.send(new HitBuilders.EventBuilder()
						        .setCategory(getResources().getString(R.string.app_name))
						        .setAction("Listen Live")
						        .setLabel(null)
						        .build());

							final String url = com.lorrolor.radio.FeedAccount.getInstance().getStreamArray()[com.lorrolor.radio.FeedAccount.getInstance().getSelectionIndex()];
							
            				try {
					    		
					    		// Metadata retrieval is switched on before loadTrackURL so that
					    		// the service can read stream metadata while it plays.
					    		MediaPlayerService.getInstance().retreiveMetadata(true);
		
					    		MediaPlayerService.getInstance().loadTrackURL(url);
			
			            	} catch (Exception err) {
			            		// A stream load error leaves the activity open: OK does nothing.
			            		final MusicPlayerActivity activity = this;
			            		activity.runOnUiThread(new Runnable() {
			            		     public void run() {
			            		    	 
										AlertDialog.Builder builder;
										if( Build.VERSION.SDK_INT >= 21 ) {
											builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
										} else {
											builder = new AlertDialog.Builder(activity);
										}
									    builder.setTitle("Error")
	    				     		    .setMessage("There was an error loading the stream. Please try again later.")
	    				     		    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	    						    	    public void onClick(DialogInterface dialog, int whichButton) {
	    						    	    
	    						    	    }
	    				     		    }).show();
	    				     		    loadingDialog.dismiss();
			            		     }
			            		});
								err.printStackTrace();
								return;
			            	}
		            	
						} catch (OutOfMemoryError oomError) {
							
							// Memory errors close the activity once the dialog is confirmed, as on
							// the track paths.
							AlertDialog.Builder builder;
							if( Build.VERSION.SDK_INT >= 21 ) {
								builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
							} else {
								builder = new AlertDialog.Builder(this);
							}
			    			builder.setTitle("Error")
			    			.setMessage("The memory on your phone is low so we can't load this stream right now.  Please close your app and try again.")
			    			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int whichButton) {
										MusicPlayerActivity.this.finish();
									}
								}).show();
			    			loadingDialog.dismiss();
							oomError.printStackTrace();
							return;
						} catch (Exception err2) {
							// Other live-stream errors show a dialog whose OK does nothing, so the
							// user stays on the screen.
							final MusicPlayerActivity activity = this;
		            		activity.runOnUiThread(new Runnable() {
		            		     public void run() {
		            		    	 AlertDialog.Builder builder;
		            		    	 if( Build.VERSION.SDK_INT >= 21 ) {
		            		    		builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
		            		    	 } else {
		            		    		builder = new AlertDialog.Builder(activity);
									 }
		     	    				    builder.setTitle("Error")
		     	    				    .setMessage("There was an error playing the stream. Please try again later.")
		     	    				    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
		     	    						public void onClick(DialogInterface dialog, int whichButton) {
		     	    						
		     	    						}
		     	    			        }).show();
		     	    				    loadingDialog.dismiss();
		            		     }
		            		});
		            		err2.printStackTrace();
		            		return;
						}
						break;
					}
					// Mixcloud: playback happens inside an embedded web widget instead of
					// MediaPlayerService.
					case 6: {
						
						loadingDialog.show();
						
						String strUsername = "";
						String strKey = "";
						// A JSONException here is only logged, so the widget may be built with
						// empty username and slug and with earlier permalink and title values.
						try {
							JSONArray aTrackArray = FeedAccount.getInstance().getMcTrackArray();
							JSONObject trackObject = aTrackArray.optJSONObject(selectionIndex);
							
							strUsername = trackObject.getJSONObject("user").getString("username");
							strKey = trackObject.getString("slug");
							sPermalink = trackObject.getString("permalink_url");
							sTitle = trackObject.getString("name");
							strImageURL = trackObject.getString("artwork_url_large");
							
							Log.v(getClass().getSimpleName(),"Track Event: Songs, " + sTitle);
				            myTracker.send(new HitBuilders.EventBuilder()
	    				        .setCategory(getResources().getString(R.string.app_name))
	    				        .setAction("Songs")
	    				        .setLabel(sTitle)
	    				        .build());
							
						} catch (JSONException jsonErr) {
							jsonErr.printStackTrace();
						}
	        			
						// Offline: the user gets a dialog and a visible retry button, and the
						// widget is not loaded.
						if (!Connectivity.isNetworkOnline(this)) {
							final MusicPlayerActivity activity = this;
							activity.runOnUiThread(new Runnable() {
	            		     public void run() {
	            		    	 AlertDialog.Builder builder;
	            		    	 if( Build.VERSION.SDK_INT >= 21 ) {
	            		    		builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
	            		    	 } else {
	            		    		builder = new AlertDialog.Builder(activity);
								 }
	     	    				    builder.setTitle("Error")
	     	    				    .setMessage("No Internet Connection. Please try again later.")
	     	    				    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
	     	    						public void onClick(DialogInterface dialog, int whichButton) {
	     	    						
	     	    						}
	     	    			        }).show();
	     	    				    loadingDialog.dismiss();
	     	    				    ((Button)findViewById(R.id.retryButton)).setVisibility(View.VISIBLE);
	            		     }
	            		});
	        			    break;
	        			}
	        			
				        // The screen width is converted to density-independent pixels for the page
				        // viewport; for example, 1080 px at density 2.625 gives 411.
				        DisplayMetrics displaymetrics = new DisplayMetrics();
				        ((MusicPlayerActivity)this).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
				        
				        int height = displaymetrics.heightPixels;
				        int width = displaymetrics.widthPixels;
				           
				        // Convert pixels to density independent pixels
				        float density = displaymetrics.density;
				        height = (int)(height / density);
				        width = (int)(width / density);
				         Log.i(getClass().getSimpleName(),"Width = " + width + ". Height = " + height);
	        			
	        			// The page is a full-size iframe of the Mixcloud standard widget. Its feed
	        			// parameter is the URL-encoded path "/<username>/<slug>/".
	        			String strMixcloud = "<html><head><style>*{margin:0;padding:0} html, body {height:100%;width:100%;overflow:hidden} table {height:100%;width:100%;table-layout:static;border-collapse:collapse} iframe {height:100%;width:100%} .header {border-bottom:1px solid #000} .content {height:100%}</style><meta name = \"viewport\" content = \"initial-scale = 1.0, user-scalable = no, width = " + width + "\"/></head><body style=\"background:#000000;margin-top:0px;margin-left:0px\"><center><iframe src=\"https://www.mixcloud.com/widget/iframe/?embed_type=widget_standard&amp;embed_uuid=8b23e775-7fe3-4777-ad59-c92b3098b777&amp;feed=https%3A%2F%2Fwww.mixcloud.com%2F" + strUsername + "%2F" + strKey + "%2F&amp;hide_cover=0&amp;hide_tracklist=0&amp;replace=0\" frameborder=\"0\"></iframe></center></body></html>";
	        			
	        			// Captured as a final local so that the SSL handler below can open it.
	        			final String strMixcloudURL = sPermalink;
	        			mWebMixcloud = (WebView)findViewById(R.id.webView);
	    				// On any SSL error the load is cancelled, the Mixcloud page is opened with
	    				// ACTION_VIEW in another app, and this activity closes.
	    				mWebMixcloud.setWebViewClient(new WebViewClient() {
	    					@Override
	    					public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
	    						// Open the page in the browser instead of accepting the certificate
	    						Intent i = new Intent(Intent.ACTION_VIEW);
	    		            	i.setData(Uri.parse(strMixcloudURL));
	    		            	startActivity(i);
	    		            	handler.cancel();
	    		            	MusicPlayerActivity.this.finish();
	    					}
	    					
	    					@Override
	    	                public void onReceivedError(WebView view, int errorCod, String description, String failingUrl) {
	    	                	Log.i(getClass().getSimpleName(), "onErrorReceived (" + failingUrl + "): " + description);
	    				    }
	    	        	});
	    				mWebMixcloud.setWebChromeClient(new WebChromeClient() {
	    		           public void onProgressChanged(WebView view, int newProgress) {
	    		        	   Log.i(getClass().getSimpleName(), "Progress Loading: " + newProgress);
	    		        	   // Reaching 100% progress is the only point where the Mixcloud path
	    		        	   // dismisses the spinner.
	    		        	   if (newProgress == 100) {
	    		        		   MusicPlayerActivity.this.loadingDialog.dismiss();
	    		        	   }
	    		           }
	    		        });
	    				// JavaScript and DOM storage are enabled for the embedded widget page, and
	    				// scrollbars are hidden because the iframe fills the view.
	    				mWebMixcloud.getSettings().setJavaScriptEnabled(true);
	    				mWebMixcloud.setVerticalScrollBarEnabled(false);
	    				mWebMixcloud.getSettings().setDefaultTextEncodingName("utf-8");
	    				mWebMixcloud.getSettings().setDomStorageEnabled(true);
	    				mWebMixcloud.getSettings().setAllowUniversalAccessFromFileURLs(true);
	    	        	
	    				// The page is loaded from a string rather than by URL, with utf-8
	    				// encoding.
	    				mWebMixcloud.loadDataWithBaseURL("", strMixcloud, "text/html", "utf-8", null);
						break;
					}
					default:
						break;
				}
			}
			// Native controls are wired for every account type except Mixcloud, whose widget has
			// its own controls.
			if( FeedAccount.getInstance().getAcctType() != FeedAccount.AccountType.AT_MIXCLOUD ) {
				final ImageButton btnPlayPause = (ImageButton) findViewById(R.id.playPauseButton);
				btnPlayPause.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {

						// If a live stream is not playing, it is reloaded from scratch. For other
						// audio, a prepared player is toggled, and an unprepared one is reloaded
						// through loadCurrentTrack.
						if( mFeedType == FeedAccount.AccountType.AT_LISTENLIVE &&  MediaPlayerService.getInstance().getMediaPlayer().isPlaying() == false) {
							loadCurrentTrack();
						} else {
							Log.i(getClass().getSimpleName(), "isPrepared: " + MediaPlayerService.getInstance().isPrepared());
							if (MediaPlayerService.getInstance().isPrepared()) {
								MediaPlayerService.getInstance().togglePlayPause();
							} else {
								loadCurrentTrack();
							}
						}
					}
				});
				
				// Some layouts have a tappable top frame; a tap there performs the play/pause
				// button's click.
				RelativeLayout btnTopFrame = (RelativeLayout) findViewById(R.id.btnTopFrame);
				if (btnTopFrame != null) {
			    	btnTopFrame.setOnClickListener(new View.OnClickListener() {
			            public void onClick(View v) {
			            	ImageButton btnPlayPause = (ImageButton) findViewById(R.id.playPauseButton);
			            	btnPlayPause.callOnClick();
			            }
			        });
				}
				
				// Skip and repeat controls are wired for every type except live streams.
				if( FeedAccount.getInstance().getAcctType() != FeedAccount.AccountType.AT_LISTENLIVE ) {
					((ImageButton)findViewById(R.id.fowardButton)).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// The flag is set before nextTrack so that a manual skip can be told
							// apart from the track ending.
							bIgnoreRepeat = true;
							nextTrack();
						}
					});
			    	
			    	((ImageButton)findViewById(R.id.backwardButton)).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							previousTrack();
						}
					});

			    	((ImageButton)findViewById(R.id.repeatButton)).setOnClickListener(new View.OnClickListener() {
						public void onClick(View v) {
							// Toggling the static flag changes repeat for every instance, and the
							// icon is swapped to match; the previous/forward buttons are then
							// refreshed.
							repeat = !repeat;
							if(repeat) {
				    			((ImageButton)findViewById(R.id.repeatButton)).setImageResource(R.drawable.repeat);
				    		} else {
				    			((ImageButton)findViewById(R.id.repeatButton)).setImageResource(R.drawable.repeat_default);
				    		}
							updatePreviousForwardButtons();
						}
					});
			    	
			    	// These flags choose the buy/download button's text and icon after the
			    	// account-specific checks below.
			    	boolean buyEnabled = false;
			    	boolean downloadEnabled = false;
			    	boolean alreadyDownloaded = false;
			    	
			    	FeedAccount.AccountType acctType = FeedAccount.getInstance().getAcctType();
			    	
			    	// Accounts backed by JSON arrays supply buy and download fields on each track.
			    	if (acctType == FeedAccount.AccountType.AT_SOUNDCLOUD || acctType == FeedAccount.AccountType.AT_AUDIOMACK || acctType == FeedAccount.AccountType.AT_AUDIOMACK2 || acctType == FeedAccount.AccountType.AT_AUDIOMACK3 || acctType == FeedAccount.AccountType.AT_AUDIOMACK4  || acctType == FeedAccount.AccountType.AT_AUDIOMACK5 || acctType == FeedAccount.AccountType.AT_AUDIOMACK_DICT) {
			    		try {
			    			String strBuyLink = null;
			    			JSONArray aTrackArray;
			    			JSONObject trackObject;
			    			
			    			boolean bDownloadable = false;
			    			
			    			// Audiomack-style entries carry buy_link, and a non-empty download_url
			    			// marks them downloadable; the same test repeats for each array
			    			// variant.
			    			if (acctType == FeedAccount.AccountType.AT_AUDIOMACK) {
			    				aTrackArray = FeedAccount.getInstance().getAmTrackArray();
			    				trackObject = aTrackArray.optJSONObject(selectionIndex);
			    				
			    				if( trackObject.has("buy_link") ) {
									strBuyLink = trackObject.getString("buy_link");
								}
			    				
			    				if( trackObject.has("download_url") ) {
			    					if (trackObject.getString("download_url").equalsIgnoreCase("") == false) {
				    					bDownloadable = true;
				    				} else {
				    					bDownloadable = false;
				    				}
			    				}
			    			}else if (acctType == FeedAccount.AccountType.AT_AUDIOMACK2) {
			    				aTrackArray = FeedAccount.getInstance().getAmTrackArray2();
			    				trackObject = aTrackArray.optJSONObject(selectionIndex);
			    				
			    				if( trackObject.has("buy_link") ) {
									strBuyLink = trackObject.getString("buy_link");
								}
			    				
			    				if( trackObject.has("download_url") ) {
			    					if (trackObject.getString("download_url").equalsIgnoreCase("") == false) {
				    					bDownloadable = true;
				    				} else {
				    					bDownloadable = false;
				    				}
			    				}
			    			}else if (acctType == FeedAccount.AccountType.AT_AUDIOMACK3) {
			    				aTrackArray = FeedAccount.getInstance().getAmTrackArray3();
			    				trackObject = aTrackArray.optJSONObject(selectionIndex);
			    				
			    				if( trackObject.has("buy_link") ) {
									strBuyLink = trackObject.getString("buy_link");
								}
			    				
			    				if( trackObject.has("download_url") ) {
			    					if (trackObject.getString("download_url").equalsIgnoreCase("") == false) {
				    					bDownloadable = true;
				    				} else {
				    					bDownloadable = false;
				    				}
			    				}
			    			}else if (acctType == FeedAccount.AccountType.AT_AUDIOMACK4) {
			    				aTrackArray = FeedAccount.getInstance().getAmTrackArray4();
			    				trackObject = aTrackArray.optJSONObject(selectionIndex);
			    				
			    				if( trackObject.has("buy_link") ) {
									strBuyLink = trackObject.getString("buy_link");
								}
			    				
			    				if( trackObject.has("download_url") ) {
			    					if (trackObject.getString("download_url").equalsIgnoreCase("") == false) {
				    					bDownloadable = true;
				    				} else {
				    					bDownloadable = false;
				    				}
			    				}
			    			}else if (acctType == FeedAccount.AccountType.AT_AUDIOMACK5) {
			    				aTrackArray = FeedAccount.getInstance().getAmTrackArray5();
			    				trackObject = aTrackArray.optJSONObject(selectionIndex);
			    				
			    				if( trackObject.has("buy_link") ) {
									strBuyLink = trackObject.getString("buy_link");
								}
			    				
			    				if( trackObject.has("download_url") ) {
			    					if (trackObject.getString("download_url").equalsIgnoreCase("") == false) {
				    					bDownloadable = true;
				    				} else {
				    					bDownloadable = false;
				    				}
			    				}
			    			}else if (acctType == FeedAccount.AccountType.AT_AUDIOMACK_DICT) {
			    				aTrackArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey());
			    				trackObject = aTrackArray.optJSONObject(selectionIndex);
			    				
			    				if( trackObject.has("buy_link") ) {
									strBuyLink = trackObject.getString("buy_link");
								}
			    				
			    				if( trackObject.has("download_url") ) {
			    					if (trackObject.getString("download_url").equalsIgnoreCase("") == false) {
				    					bDownloadable = true;
				    				} else {
				    					bDownloadable = false;
				    				}
			    				}
			    			} else {
			    				// For the remaining type, purchase_url is the buy link and the
			    				// boolean "downloadable" field decides downloads.
			    				aTrackArray = FeedAccount.getInstance().getScTrackArray();
			    				trackObject = aTrackArray.optJSONObject(selectionIndex);
			    				
			    				if ( trackObject.has("purchase_url") ) {
			    					strBuyLink = trackObject.getString("purchase_url");
			    				}
			    				
			    				if ( trackObject.has("downloadable") ) {
			    					bDownloadable = trackObject.getBoolean("downloadable");
			    				}
			    			}
							
							final String purchaseURL = strBuyLink;
							boolean bAllowSaved = false;
							// allowSaved "Y" turns on in-app saving and also hides the buy button,
							// even when a purchase link exists.
							if (getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y")) {
								bAllowSaved = true;
							}
							
			    			// A buy link must be longer than 4 characters, so "http" alone or an
			    			// empty value is ignored.
			    			if( purchaseURL != null && purchaseURL.length() > 4 && bAllowSaved == false ) {
			    				buyEnabled = true;
			    				// Layouts use either a text button or an image button for
			    				// buy/download, and the code looks for the text button first.
			    				View vBuy = findViewById(R.id.buyDownloadButton);
			    				if (vBuy == null) {
			    					vBuy = findViewById(R.id.buyDownloadImageButton);
			    				}
			    				if (vBuy != null) {
			    					
			    					vBuy.setOnClickListener(new View.OnClickListener() {
			    						public void onClick(View v) {
			    							String strPurchaseFinal = purchaseURL;
			    							Log.v(getClass().getSimpleName(),"Purchase URL: " + purchaseURL);
			    							// Add the affiliate parameter for the store
			    							if( strPurchaseFinal.contains("itunes.apple.com") ) {
			    								if ( strPurchaseFinal.contains("?") ) {
			    									strPurchaseFinal = strPurchaseFinal.replace("?", "?at=YOUR_ITUNES_AFFILIATE_TOKEN&");
			    								} else {
			    									strPurchaseFinal = strPurchaseFinal + "?at=YOUR_ITUNES_AFFILIATE_TOKEN";
			    								}
			    							} else if ( strPurchaseFinal.contains("amazon.com")) {
			    								if ( strPurchaseFinal.contains("?") ) {
			    									if( strPurchaseFinal.contains("tag=") == false) {
			    										strPurchaseFinal = strPurchaseFinal.replace("?", "?tag=YOUR_AMAZON_ASSOCIATE_TAG&");
			    									}
			    								} else {
			    									strPurchaseFinal = strPurchaseFinal + "?linkCode=as2&tag=YOUR_AMAZON_ASSOCIATE_TAG";
			    								}
			    							}
			    							// The final link is opened with ACTION_VIEW, and the
			    							// purchase is tracked with the full URL as its label.
			    							Intent i = new Intent(Intent.ACTION_VIEW);
			    			            	i.setData(Uri.parse(strPurchaseFinal));
			    			            	startActivity(i);
			    			            	Log.v(getClass().getSimpleName(),"Track Event: Buy Song, " + strPurchaseFinal);
			    			            	myTracker.send(new HitBuilders.EventBuilder()
				    				        .setCategory(getResources().getString(R.string.app_name))
				    				        .setAction("Buy Song")
				    				        .setLabel(strPurchaseFinal)
				    				        .build());
			    			            }
			    			        });
			    				}
			    				
			    			} else if (bDownloadable || bAllowSaved) {
			    				downloadEnabled = true;
			    				
			    				View vBuy = findViewById(R.id.buyDownloadButton);
			    				if (vBuy == null) {
			    					vBuy = findViewById(R.id.buyDownloadImageButton);
			    				}
			    				if (vBuy != null) {
			    					
			    					// A track already on the device turns the button into a delete
			    					// prompt; otherwise a tap starts downloadSong.
			    					alreadyDownloaded = isDownloaded();
			    					
			    					if( alreadyDownloaded == true ) {
			    					
				    					vBuy.setOnClickListener(new View.OnClickListener() {
											public void onClick(View v) {
												promptDelete();
											}
										});
				    				} else {
				    					vBuy.setOnClickListener(new View.OnClickListener() {
											public void onClick(View v) {
												downloadSong();
											}
										});

				    				}
			    				}
			    				
			    			}
			    			
			    		} catch (Exception err) {
			    			// Any failure while reading buy/download fields hides the download
			    			// option.
			    			err.printStackTrace();
			    			downloadEnabled = false;
			    		}
			    	} else if ( acctType == FeedAccount.AccountType.AT_MUSICFEED || acctType == FeedAccount.AccountType.AT_MUSICFEED2 ) {
			    		
			    		List<Map<String, String>> feedItems;
			    		if ( acctType == FeedAccount.AccountType.AT_MUSICFEED2 ) {
			    			feedItems = FeedAccount.getInstance().getFeedItems2();
			    		} else {
			    			feedItems = FeedAccount.getInstance().getFeedItems();
			    		}
			    		
						Map<String, String> item = feedItems.get(selectionIndex);
						
						try { 
							
							// These are final so that the click listeners can use them after this
							// method has returned.
							final String purchaseURL = item.get("purchase:href");
							final String downloadURL = item.get("download:url");
							if( purchaseURL != null && purchaseURL.length() > 4 ) {
			    				buyEnabled = true;
			    				((Button)findViewById(R.id.buyDownloadButton)).setOnClickListener(new View.OnClickListener() {
			    			        public void onClick(View v) {
			    			            Intent i = new Intent(Intent.ACTION_VIEW);
			    			            i.setData(Uri.parse(purchaseURL));
			    			            startActivity(i);
			    			            
			    			            Log.v(getClass().getSimpleName(),"Track Event: Buy Song, " + purchaseURL);
			    			            myTracker.send(new HitBuilders.EventBuilder()
			    				        .setCategory(getResources().getString(R.string.app_name))
			    				        .setAction("Buy Song")
			    				        .setLabel(purchaseURL)
			    				        .build());
			    			        }
			    			    });
			    			} else if (downloadURL != null && !downloadURL.equals("")){
			    				downloadEnabled = true;
			    				final MusicPlayerActivity activity = this;
			    				((Button)findViewById(R.id.buyDownloadButton)).setOnClickListener(new View.OnClickListener() {
			    					public void onClick(View v) {
					    				
			    						// Downloading requires external storage mounted
			    						// read-write; a read-only or missing volume shows a toast
			    						// instead.
			    						String state = Environment.getExternalStorageState();
			    						boolean mExternalStorageAvailable = false;
			    						boolean mExternalStorageWriteable = false;
			    						if (Environment.MEDIA_MOUNTED.equals(state)) {
			    							// We can read and write the media
			    							mExternalStorageAvailable = mExternalStorageWriteable = true;
			    						} else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
			    							// We can only read the media
			    							mExternalStorageAvailable = true;
			    							mExternalStorageWriteable = false;
			    						} else {
			    							// We can neither read nor write
			    							mExternalStorageAvailable = mExternalStorageWriteable = false;
			    						}
			    						if (mExternalStorageAvailable && mExternalStorageWriteable) {
			    							try {
			    								// DownloadFileTask runs in the background; the toast
			    								// only announces that it has started.
			    								Toast.makeText(activity, "Downloading current track in background", Toast.LENGTH_SHORT).show();
			    								new DownloadFileTask(activity).execute(downloadURL);
							            	} catch (Exception toastError) {
							            		Toast.makeText(activity, "Failed to download track", Toast.LENGTH_SHORT).show();
							            	}
			    						} else {
			    							Toast.makeText(activity, "Failed to download track.  External storage not available.  If your device is connected via USB, please disconnect.", Toast.LENGTH_SHORT).show();
			    						}
			    			        }
			    			    });
			    				
			    			}
						} catch (Exception err) {
			    			// Errors while reading feed buy/download fields hide the download
			    			// option.
			    			downloadEnabled = false;
			    		}
			    		
			    	}
					
			    	// The text button reads "Buy" or "Download". When it is visible the title is
			    	// limited to 2 lines; when it is hidden the title gets 4 lines.
			    	View vBuy = findViewById(R.id.buyDownloadButton);
					if (vBuy != null) {
						Button btnBuy = (Button) vBuy;
				    	btnBuy.setText(buyEnabled ? "Buy" : "Download");
				    	if( buyEnabled || downloadEnabled ) { 
				    		((TextView)findViewById(R.id.titleTextViewPlayer)).setMaxLines(2);
				    		btnBuy.setVisibility(View.VISIBLE);
				    	} else {
				    		((TextView)findViewById(R.id.titleTextViewPlayer)).setMaxLines(4);
				    		btnBuy.setVisibility(View.GONE);
				    	}
					}
					
					// The image button icon follows a fixed priority: buy, then trash for a saved
					// track, then download, then blank.
					vBuy = findViewById(R.id.buyDownloadImageButton);
					if (vBuy != null) {
						
						ImageButton btnImgBuy = (ImageButton) vBuy;
				    	if( buyEnabled ) {
			    			btnImgBuy.setImageResource(R.drawable.buy_default);
			    		} else if( alreadyDownloaded ) {
			    			btnImgBuy.setImageResource(R.drawable.trash_default);
			    		} else if( downloadEnabled ) {
			    			btnImgBuy.setImageResource(R.drawable.download_default);
			    		} else {
			    			btnImgBuy.setImageResource(R.drawable.blank_image);
			    		}
					}
			    	
			    	// Previous/forward buttons are refreshed for every type except live streams,
			    	// after all the listeners above are set.
			    	if( FeedAccount.getInstance().getAcctType() != FeedAccount.AccountType.AT_LISTENLIVE ) {
			    		updatePreviousForwardButtons();
				    }
				}
			}
		}
		} catch (Throwable thrown) {
			// Pass on anything thrown without declaring it
			throw rethrow$(thrown);
		}
	}


	/*
	 * Drives the screen of a music player whose track list and current selection live in the shared
	 * FeedAccount singleton and whose playback runs through the MediaPlayerService singleton.
	 * nextTrack and previousTrack work out the list length for the current account type and move
	 * either the selection index or the sub-track counter iTrack. They store the index back, refresh
	 * the forward and back button images, then call loadCurrentTrack. When the service reports that
	 * playback has begun, trackStartedPlaying updates the play button, looks up the title, posts an
	 * ongoing notification, starts the once-per-second seek bar refresh and attaches a seek listener.
	 * onDestroy undoes the notification, playback, service binding and singleton state.
	 *
	 * Acts as the delegate for both the player service and SearchTask callbacks. Its navigation state
	 * is split between the instance fields here and the selection index held in FeedAccount.
	 */
	
	@Override
    public void onStop() { 
        super.onStop();
    }
	
	/**
	 * Cancels the notification posted by trackStartedPlaying and resets the player only if it is
	 * still playing. It unbinds from the service at most once, then clears the service singleton,
	 * which must come last because the earlier steps still call getInstance().
	 */
	@Override
	public void onDestroy() {
		
		Log.i(getClass().getSimpleName(), "onDestroy()");
		
		if (adView != null) {
			adView.destroy();
		}
		
		if (mWebMixcloud != null) {
			mWebMixcloud.destroy();
		}
		
		if (loadingDialog != null) {
			loadingDialog.dismiss();
		}
		
		NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		// Id 10 matches the notify call in trackStartedPlaying. That notification is ongoing, so
		// the user cannot swipe it away, and it would stay without this cancel.
		notificationManager.cancel(10);
		
		if (MediaPlayerService.getInstance().getMediaPlayer().isPlaying()) {
		
			MediaPlayerService.getInstance().reset();
			
		}
		
		// The static flag is cleared before unbinding, so a later onDestroy does not try to unbind
		// again. unbindService throws on a connection that is not bound.
		if (MediaPlayerService.mBound) {
			MediaPlayerService.mBound = false;
			unbindService(MediaPlayerService.mConnection);
		}
		
		MediaPlayerService.getInstance().clearInstance();
		
		super.onDestroy();
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		if (mmHandler != null) {
			mmHandler.onResume();
		}
		
		// The admob comparison ignores case, and the same check guards pause in onPause so the ad
		// view's pause and resume calls stay paired.
		if (mAdType.equalsIgnoreCase("admob")) {
			adView.resume();
		}
		
		// Each resume sends one screen view hit, using the app name as the screen name.
		if (myTracker != null) {            
	        // Set screen name.
	        myTracker.setScreenName(getResources().getString(R.string.app_name));

	        // Send a screen view.
	        myTracker.send(new HitBuilders.ScreenViewBuilder().build());
	    }
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();

		if (mmHandler != null) {
			mmHandler.onPause();
		}
		
		if (mAdType.equalsIgnoreCase("admob")) {
			adView.pause();
		}
		
	}
	
	/**
	 * Advances within a multi-track entry first, and only then moves to the next list entry. Where
	 * the list ends, it either wraps or stops, depending on repeat.
	 */
	public void nextTrack() {
		
		int songIndex = FeedAccount.getInstance().getSelectionIndex();
		
		int listLength = 0;
		// Defaults to 1 so that account types without sub-tracks never take the iTrack++ branch.
		int trackLength = 1;
		
		bNextTrack = true;
		
		// The SPRN types count feed items, the AM types count their JSON track arrays and also
		// read getTrackLength, and any other type falls back to the SoundCloud array.
		switch (FeedAccount.getInstance().getAcctType()) {
		case AT_SOUNDCLOUD:
			listLength = FeedAccount.getInstance().getScTrackArray().length();
			break;
		case AT_MUSICFEED:
			listLength = FeedAccount.getInstance().getFeedItems().size();
			break;
		case AT_BLOGTALK:
			listLength = FeedAccount.getInstance().getFeedItems().size();
			break;
		case AT_MUSICFEED2:
			listLength = FeedAccount.getInstance().getFeedItems2().size();
			break;
		case AT_AUDIOMACK: {
			listLength = FeedAccount.getInstance().getAmTrackArray().length();
			trackLength = FeedAccount.getInstance().getTrackLength();
			break;
        }
		case AT_AUDIOMACK2: {
			listLength = FeedAccount.getInstance().getAmTrackArray2().length();
			trackLength = FeedAccount.getInstance().getTrackLength();
			break;
        }
		case AT_AUDIOMACK3: {
			listLength = FeedAccount.getInstance().getAmTrackArray3().length();
			trackLength = FeedAccount.getInstance().getTrackLength();
			break;
        }
		case AT_AUDIOMACK4: {
			listLength = FeedAccount.getInstance().getAmTrackArray4().length();
			trackLength = FeedAccount.getInstance().getTrackLength();
			break;
        }
		case AT_AUDIOMACK5: {
			listLength = FeedAccount.getInstance().getAmTrackArray5().length();
			trackLength = FeedAccount.getInstance().getTrackLength();
			break;
        }
		case AT_AUDIOMACK_DICT: {
			listLength = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).length();
			trackLength = FeedAccount.getInstance().getTrackLength();
			break;
        }
		case AT_JSONFEED: {
			listLength = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()).length();
			trackLength = FeedAccount.getInstance().getTrackLength();
			break;
        }
		default:
			listLength = FeedAccount.getInstance().getScTrackArray().length();
			break;
		}					
		
		// The first matching branch wins. With 5 entries, index 4, iTrack 1, trackLength 1 and
		// repeat off, only the fourth branch matches, so it returns with nothing changed. With
		// trackLength 3 and iTrack 1, iTrack becomes 2 and the same index is reloaded. With repeat
		// on, index 2 and iTrack equal to trackLength, the second branch sets iTrack to 1 and
		// keeps index 2.
		if (trackLength > iTrack) {
			iTrack++;
			bNextTrack = true;
		} else if (!bIgnoreRepeat && (songIndex != listLength - 1) && repeat) {
			iTrack = 1;
			if (trackLength > 0) bNextTrack = true;
		} else if (songIndex == listLength - 1 && repeat) {
			iTrack = 1;
			songIndex = 0;
		} else if (songIndex == (listLength - 1) && !repeat) {
			return;
		} else if (songIndex < listLength) {
			iTrack = 1;
			songIndex++;
		}
		
		FeedAccount.getInstance().setSelectionIndex(songIndex);
		
		updatePreviousForwardButtons();
		
		loadCurrentTrack();
		
	}
	
	/**
	 * Steps back through the sub-tracks before leaving the entry. Stepping to an earlier entry
	 * keeps iTrack at 1, because that branch runs only when iTrack is at most 1.
	 */
	public void previousTrack() {
		
		int songIndex = FeedAccount.getInstance().getSelectionIndex();
		
		int listLength = 0;
		
		bNextTrack = true;
		
		switch (FeedAccount.getInstance().getAcctType()) {
		case AT_SOUNDCLOUD:
			listLength = FeedAccount.getInstance().getScTrackArray().length();
			break;
		case AT_MUSICFEED:
			listLength = FeedAccount.getInstance().getFeedItems().size();
			break;
		case AT_BLOGTALK:
			listLength = FeedAccount.getInstance().getFeedItems().size();
			break;
		case AT_MUSICFEED2:
			listLength = FeedAccount.getInstance().getFeedItems2().size();
			break;
		case AT_AUDIOMACK: {
			listLength = FeedAccount.getInstance().getAmTrackArray().length();
			break;
        }
		case AT_AUDIOMACK2: {
			listLength = FeedAccount.getInstance().getAmTrackArray2().length();
			break;
        }
		case AT_AUDIOMACK3: {
			listLength = FeedAccount.getInstance().getAmTrackArray3().length();
			break;
        }
		case AT_AUDIOMACK4: {
			listLength = FeedAccount.getInstance().getAmTrackArray4().length();
			break;
        }
		case AT_AUDIOMACK5: {
			listLength = FeedAccount.getInstance().getAmTrackArray5().length();
			break;
        }
		case AT_AUDIOMACK_DICT: {
			listLength = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).length();
			break;
        }
		case AT_JSONFEED: {
			listLength = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()).length();
			break;
        }
		default:
			listLength = FeedAccount.getInstance().getScTrackArray().length();
			break;
		}				
		
		// If iTrack is 3, it becomes 2 and the same entry is reloaded; the index only moves once
		// iTrack is back to 1.
		if (iTrack > 1) {
			iTrack--;
			bNextTrack = true;
		} else if (songIndex == 0 && repeat) {
			// With 5 entries, index 0 and repeat on, the selection wraps to index 4.
			songIndex = listLength - 1;
		} else if (songIndex == 0 && !repeat) {
			return;
		} else if (songIndex > 0) {
			songIndex--;
		}
		
		FeedAccount.getInstance().setSelectionIndex(songIndex);
		
		updatePreviousForwardButtons();
		
		loadCurrentTrack();
		
	}
	
	/**
	 * Matches the stop conditions in nextTrack and previousTrack, so a button shows as disabled
	 * exactly when pressing it would return without moving. It only swaps images and never blocks
	 * clicks.
	 */
	public void updatePreviousForwardButtons() {
		
		int songIndex = FeedAccount.getInstance().getSelectionIndex();
		
		int listLength = 0;
		int trackLength = 1;
		
		switch (FeedAccount.getInstance().getAcctType()) {
		case AT_SOUNDCLOUD:
			listLength = FeedAccount.getInstance().getScTrackArray().length();
			break;
		case AT_MUSICFEED:
			listLength = FeedAccount.getInstance().getFeedItems().size();
			break;
		case AT_BLOGTALK:
			listLength = FeedAccount.getInstance().getFeedItems().size();
			break;
		case AT_MUSICFEED2:
			listLength = FeedAccount.getInstance().getFeedItems2().size();
			break;
		case AT_AUDIOMACK: {
			listLength = FeedAccount.getInstance().getAmTrackArray().length();
			trackLength = FeedAccount.getInstance().getTrackLength();
			break;
        }
		case AT_AUDIOMACK2: {
			listLength = FeedAccount.getInstance().getAmTrackArray2().length();
			trackLength = FeedAccount.getInstance().getTrackLength();
			break;
        }
		case AT_AUDIOMACK3: {
			listLength = FeedAccount.getInstance().getAmTrackArray3().length();
			trackLength = FeedAccount.getInstance().getTrackLength();
			break;
        }
		case AT_AUDIOMACK4: {
			listLength = FeedAccount.getInstance().getAmTrackArray4().length();
			trackLength = FeedAccount.getInstance().getTrackLength();
			break;
        }
		case AT_AUDIOMACK5: {
			listLength = FeedAccount.getInstance().getAmTrackArray5().length();
			trackLength = FeedAccount.getInstance().getTrackLength();
			break;
        }
		case AT_AUDIOMACK_DICT: {
			listLength = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).length();
			trackLength = FeedAccount.getInstance().getTrackLength();
			break;
        }
		case AT_JSONFEED: {
			listLength = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()).length();
			trackLength = FeedAccount.getInstance().getTrackLength();
			break;
        }
		default:
			listLength = FeedAccount.getInstance().getScTrackArray().length();
			break;
		}				
		
		// Forward is disabled only at the last entry, on its last sub-track, with repeat off. For
		// example, index 4 of 5, iTrack 3 and trackLength 3 disables it, while iTrack 2 does not.
		if (((songIndex == listLength - 1) && !(iTrack < trackLength)) && !repeat) ((ImageButton)findViewById(R.id.fowardButton)).setImageResource(R.drawable.next_flat_disabled);
		else {
			((ImageButton)findViewById(R.id.fowardButton)).setImageResource(R.drawable.next_flat);
		}
		
		// Back is disabled only at index 0 on sub-track 1 with repeat off.
		if (songIndex == 0 && iTrack == 1 && !repeat) ((ImageButton)findViewById(R.id.backwardButton)).setImageResource(R.drawable.previous_flat_diabled);
		else {
			((ImageButton)findViewById(R.id.backwardButton)).setImageResource(R.drawable.previous_flat);
		}
		
	}
	
	/**
	 * Converts the player position to whole seconds for both the bar percentage and the m:ss
	 * label. It reschedules itself one second later only while the player is playing, so the chain
	 * ends on pause or stop, and the next trackStartedPlaying restarts it.
	 */
	public void updateSeekBarProgress() {

		MediaPlayer mp = MediaPlayerService.getInstance().getMediaPlayer();
				
		if (mp.isPlaying()) {
		
			long iCurrentPositionSec = (mp.getCurrentPosition()) / 1000;
			long iElapsedTimeMin = iCurrentPositionSec / 60;
			long iTotalDurationSec = mp.getDuration() / 1000;
			// Position 95,500 ms and duration 240,000 ms give 95 s and 240 s, and (95/240)*100 =
			// 39.58 is truncated to progress 39.
			int iProgress = (int)(((double)iCurrentPositionSec / iTotalDurationSec) * 100);
			
			SeekBar seekBarPlayer = (SeekBar)findViewById(R.id.seekBarPlayer);
			if (seekBarPlayer != null) seekBarPlayer.setProgress(iProgress);
			
			// Seconds below 10 get a leading zero, so 62 s shows as 1:02 and 95 s as 1:35.
			long iElapsedTimeSec = iCurrentPositionSec % 60;
			((TextView)findViewById(R.id.timeElapsedTextView)).setText(iElapsedTimeMin + ":" + ((iElapsedTimeSec < 10) ? ("0" + iElapsedTimeSec) : (iElapsedTimeSec)));
			
			// Refresh again in one second while the track keeps playing
			Runnable notification = new Runnable() {
	            @Override
	            public void run() {
	            	updateSeekBarProgress();
	            }
	        };
	        handler.postDelayed(notification, 1000);			
		}
		
	}
		
	@Override
	public void trackStartedLoading() {
	}
	
	/**
	 * Expects loadingDialog to have been created before playback starts, since it is dismissed
	 * without a null check.
	 */
	@Override
	public void trackStartedPlaying() {
		
		Log.i(getClass().getSimpleName(), "trackStatedPlaying()");
		
		//dismiss progress
		loadingDialog.dismiss();
		
		
		ImageButton playPauseBtn = ((ImageButton)findViewById(R.id.playPauseButton));
		
		if (playPauseBtn != null) {
		
			// A resource string of "Y" selects the large player layout, which uses the circle
			// pause icon and a 100x100 notification image.
			if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
				playPauseBtn.setImageResource(R.drawable.pause_flat_circle);
			} else {
				playPauseBtn.setImageResource(R.drawable.pause_flat);
			}
			
		}
		
		String strTitle = "";
		
		JSONArray scTrackArray;
		JSONObject scObject; 
		
		boolean bException = false;
		
		// For the JSON-backed types, optJSONObject gives null for an index out of range, so
		// getString fails, the catch sets bException, and no notification is posted.
		switch (FeedAccount.getInstance().getAcctType()) {
			case AT_SOUNDCLOUD: 
				scTrackArray = FeedAccount.getInstance().getScTrackArray();
				scObject = scTrackArray.optJSONObject(FeedAccount.getInstance().getSelectionIndex());
				try {
					strTitle = scObject.getString("title");
				} catch(Exception e) {
					bException = true;
				}
				break;
			case AT_MUSICFEED: {
				List<Map<String, String>> feedItems = FeedAccount.getInstance().getFeedItems();				
				Map<String, String> feedMap = (Map<String, String>) feedItems.get(FeedAccount.getInstance().getSelectionIndex());
				strTitle = feedMap.get("title");
				
				break;
			}
			case AT_BLOGTALK: {
				List<Map<String, String>> feedItems = FeedAccount.getInstance().getFeedItems();				
				Map<String, String> feedMap = (Map<String, String>) feedItems.get(FeedAccount.getInstance().getSelectionIndex());
				strTitle = feedMap.get("title");
				break;
			}
			case AT_MUSICFEED2: {
				List<Map<String, String>> feedItems = FeedAccount.getInstance().getFeedItems2();				
				Map<String, String> feedMap = (Map<String, String>) feedItems.get(FeedAccount.getInstance().getSelectionIndex());
				strTitle = feedMap.get("title");
				break;
			}
			case AT_AUDIOMACK:
			{
				try {
					JSONArray amTrackArray = FeedAccount.getInstance().getAmTrackArray();				
					JSONObject amObject = amTrackArray.optJSONObject(FeedAccount.getInstance().getSelectionIndex());
					strTitle = amObject.getString("title");
				} catch (Exception e) {
					bException = true;
				}
				break;
			}
			case AT_AUDIOMACK2:
			{
				try {
					JSONArray amTrackArray = FeedAccount.getInstance().getAmTrackArray2();				
					JSONObject amObject = amTrackArray.optJSONObject(FeedAccount.getInstance().getSelectionIndex());
					strTitle = amObject.getString("title");
				} catch (Exception e) {
					bException = true;
				}
				break;
			}
			case AT_AUDIOMACK3:
			{
				try {
					JSONArray amTrackArray = FeedAccount.getInstance().getAmTrackArray3();				
					JSONObject amObject = amTrackArray.optJSONObject(FeedAccount.getInstance().getSelectionIndex());
					strTitle = amObject.getString("title");
				} catch (Exception e) {
					bException = true;
				}
				break;
			}
			case AT_AUDIOMACK4:
			{
				JSONArray amTrackArray = FeedAccount.getInstance().getAmTrackArray4();				
				JSONObject amObject = amTrackArray.optJSONObject(FeedAccount.getInstance().getSelectionIndex());				
				try {
					strTitle = amObject.getString("title");
				} catch (Exception e) {
					bException = true;
				}
				break;
			}
			case AT_AUDIOMACK5:
			{
				try {
					JSONArray amTrackArray = FeedAccount.getInstance().getAmTrackArray5();				
					JSONObject amObject = amTrackArray.optJSONObject(FeedAccount.getInstance().getSelectionIndex());
					strTitle = amObject.getString("title");
				} catch (Exception e) {
					bException = true;
				}
				break;
			}
			case AT_AUDIOMACK_DICT:
				try {
					JSONArray amTrackArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey());				
					JSONObject amObject = amTrackArray.optJSONObject(FeedAccount.getInstance().getSelectionIndex());
					strTitle = amObject.getString("title");
				} catch (Exception e) {
					bException = true;
				}
				break;
			case AT_JSONFEED:
			{
				try {
					JSONArray amTrackArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL());				
					JSONObject amObject = amTrackArray.optJSONObject(FeedAccount.getInstance().getSelectionIndex());
					strTitle = amObject.getString("title");
				} catch (Exception e) {
					bException = true;
				}
				break;
			}
			// Mixcloud and StreamGuys have no per-track title, so a fixed label is shown.
			case AT_MIXCLOUD: {
				strTitle = "Mixes";
				break;
			}
			case AT_LISTENLIVE:
			{	
				strTitle = "Listen Live";
				break;
			}
		}
		
		Log.i(getClass().getSimpleName(), "Track Duration: " + MediaPlayerService.getInstance().getMediaPlayer().getDuration());
		
		updateDuration(MediaPlayerService.getInstance().getMediaPlayer().getDuration());
		
		if (!bException) {
		
			ImageView imgView = ((ImageView)findViewById(R.id.albumImageView));
			
			// Returning here also skips starting the seek bar refresh and attaching the seek
			// listener below.
			if (imgView == null) return;
			
			// The album view must hold a BitmapDrawable for this cast to succeed.
			Bitmap bitmap = ((BitmapDrawable)imgView.getDrawable()).getBitmap();
			
			if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
				bitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, false);
			}
			
			NotificationCompat.Builder mBuilder =
			    new NotificationCompat.Builder(this)
			    .setSmallIcon(R.drawable.ic_launcher)
				.setLargeIcon(bitmap)				
			    .setContentTitle(strTitle)
			    .setContentText(getResources().getString(R.string.app_name))
			    .setOngoing(true);
			
			// ACTION_MAIN with CATEGORY_LAUNCHER makes a tap on the notification open MainActivity
			// the same way the launcher icon does.
			Intent notificationIntent = new Intent(this, MainActivity.class);
			notificationIntent.setAction(Intent.ACTION_MAIN);
			notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			PendingIntent contentIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
			
			mBuilder.setContentIntent(contentIntent);
			
			NotificationManager mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			// Id 10 is the one cancelled in onDestroy().
			mNotificationManager.notify(10, mBuilder.build());
			
		}
		
		// Starts the one-second refresh chain for this track.
		updateSeekBarProgress();
		
		// Live streams get no seek listener, so dragging the bar does not seek.
		if (FeedAccount.getInstance().getAcctType() != FeedAccount.AccountType.AT_LISTENLIVE) {
		
			((SeekBar)findViewById(R.id.seekBarPlayer)).setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {          
	            @Override       
	            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	            	            	
	            	// Only drags made by the user seek, and only while the current selection is
	            	// playing or paused. Progress 25 on a 240,000 ms track gives 0.25 * 240,000 =
	            	// 60,000 ms.
	            	if (fromUser && (MediaPlayerService.getInstance().isCurrentSelectionPlaying() || MediaPlayerService.getInstance().isCurrentSelectionPaused())) {
	            		float per = (float)progress / 100;
	            		int iLocation = (int)(MediaPlayerService.getInstance().getMediaPlayer().getDuration() * per);
	                    MediaPlayerService.getInstance().getMediaPlayer().seekTo(iLocation);
	                    // Redraws the bar and the elapsed time right away instead of waiting up to
	                    // a second for the next scheduled refresh.
	                    updateSeekBarProgress();
	            	}
	            }       
		
			@Override       
	        public void onStartTrackingTouch(SeekBar seekBar) {         
	        }        
	                       
	        @Override       
	        public void onStopTrackingTouch(SeekBar seekBar) {       
	        }     
	        });   
		
		}
		
	}
	


    /*
     * Runs the playback screen of a music player. It reacts to MediaPlayerService callbacks (pause,
     * stop, progress, duration, end of track, error) by updating the play/pause button, the seek bar
     * and the time label, and it cancels notification 10 whenever playback halts. Track-list state
     * lives in the FeedAccount singleton; when a track ends, the code sizes the list for the current
     * account type and advances with nextTrack. The share menu builds "artist - title" text and takes
     * the cover from the album view, downloading it from strImageURL when the view has none, before
     * handing everything to ShareItem.
     */

    @Override
    public void trackPaused() {
        // Pausing swaps in the play icon; the string resource equal to "Y" selects the circular
        // variant for the large layout.
        ImageButton playPauseButton = (ImageButton) findViewById(R.id.playPauseButton);
        if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
            playPauseButton.setImageResource(R.drawable.play_flat_circle);
        } else {
            playPauseButton.setImageResource(R.drawable.play_flat);
        }
        ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(10);
        // The seek listener is installed here and removed in trackStopped, so dragging seeks only
        // after a pause has happened.
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekBarPlayer);
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // Only drags made by the user act, and only while the current selection is
                    // playing or paused; progress set by code is ignored here.
                    if (fromUser && (MediaPlayerService.getInstance().isCurrentSelectionPlaying() || MediaPlayerService.getInstance().isCurrentSelectionPaused())) {
                        // Progress is treated as a percentage. For example, 25 over a 200000 ms
                        // duration gives 0.25 * 200000 = 50000 ms as the seek target.
                        float percent = progress / 100.0f;
                        int seekTo = (int) (MediaPlayerService.getInstance().getMediaPlayer().getDuration() * percent);
                        MediaPlayerService.getInstance().getMediaPlayer().seekTo(seekTo);
                        updateSeekBarProgress();
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
        }
    }

    @Override
    public void trackUpdated(int position) {
        // The service's position value goes straight into secondary progress, so both must use the
        // same scale.
        SeekBar seekBar = (SeekBar) findViewById(R.id.seekBarPlayer);
        if (seekBar != null) {
            seekBar.setSecondaryProgress(position);
        }
    }

    @Override
    public void updateDuration(int iDuration) {
        // A zero or negative duration leaves the label as it was.
        if (iDuration > 0) {
            long duration = iDuration;
            // For example, 125000 ms gives 125 s: seconds = 125 % 60 = 5 and minutes = 2, shown as
            // "2:05" with the zero padding below.
            long seconds = duration / 1000 % 60;
            long minutes = duration / 1000 / 60;
            if (findViewById(R.id.timeLeftTextView) != null) {
                ((TextView) findViewById(R.id.timeLeftTextView)).setText(minutes + ":" + (seconds < 10 ? "0" + seconds : seconds));
            }
        }
    }

    @Override
    public void trackEndedPlaying() {
        // A negative index, such as the -1 set by trackError, means no selection, so the whole
        // end-of-track step is skipped.
        if (MediaPlayerService.getInstance().getTrackIndex() >= 0) {
            ImageButton playPauseButton = (ImageButton) findViewById(R.id.playPauseButton);
            if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
                playPauseButton.setImageResource(R.drawable.play_flat_circle);
            } else {
                playPauseButton.setImageResource(R.drawable.play_flat);
            }
            ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(10);
            int selectionIndex = FeedAccount.getInstance().getSelectionIndex();
            int listLength;
            // Length of the track list that belongs to the current account type
            switch ($SWITCH_TABLE$com$lorrolor$music$FeedAccount$AccountType()[FeedAccount.getInstance().getAcctType().ordinal()]) {
                // Cases 2 and 3 share one list; cases 12 and 13 read the same dictionary lookup,
                // keyed by the JSON key and by the feed URL respectively.
                case 2:
                case 3:
                    listLength = FeedAccount.getInstance().getFeedItems().size();
                    break;
                case 5:
                    listLength = FeedAccount.getInstance().getFeedItems2().size();
                    break;
                case 7:
                    listLength = FeedAccount.getInstance().getAmTrackArray().length();
                    break;
                case 8:
                    listLength = FeedAccount.getInstance().getAmTrackArray2().length();
                    break;
                case 9:
                    listLength = FeedAccount.getInstance().getAmTrackArray3().length();
                    break;
                case 10:
                    listLength = FeedAccount.getInstance().getAmTrackArray4().length();
                    break;
                case 11:
                    listLength = FeedAccount.getInstance().getAmTrackArray5().length();
                    break;
                case 12:
                    listLength = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).length();
                    break;
                case 13:
                    listLength = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()).length();
                    break;
                default:
                    listLength = FeedAccount.getInstance().getScTrackArray().length();
                    break;
            }
            // The bar is reset only when the finished track was the last one and repeat is off;
            // for 5 items, that is selection index 4. nextTrack runs in every case.
            if (selectionIndex == listLength - 1 && !repeat) {
                ((SeekBar) findViewById(R.id.seekBarPlayer)).setProgress(0);
            }
            nextTrack();
        }
    }

    @Override
    public void trackError(int errorID, int extra) {
        ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(10);
        // Captured so that the dialog's click listener can close this activity.
        final MusicPlayerActivity activity1 = this;
        // Any exception while building or showing the dialog is swallowed, so the dismissal and
        // index reset below still run.
        try {
            AlertDialog.Builder builder;
            // API 21 and above get the Material light alert theme; older versions use the default
            // dialog.
            if (Build.VERSION.SDK_INT >= 21) {
                builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
            } else {
                builder = new AlertDialog.Builder(this);
            }
            builder.setTitle("Error").setMessage("There was an error playing the specified audio (" + errorID + "/" + extra + "). Please try again later.").setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // OK closes the screen for every account type except live listening, which
                    // keeps the player open.
                    if (FeedAccount.getInstance().getAcctType() != FeedAccount.AccountType.AT_LISTENLIVE) {
                        activity1.finish();
                    }
                }
            }).show();
        } catch (Exception e) {
        }
        loadingDialog.dismiss();
        // Setting -1 makes later trackEndedPlaying callbacks do nothing until a new index is set.
        MediaPlayerService.getInstance().setTrackIndex(-1);
    }

    @Override
    public void trackStopped() {
        Log.i(this.getClass().getSimpleName(), "trackStopped()");
        // Besides resetting the icon and notification, stopping detaches the seek listener, so
        // drags no longer seek until trackPaused installs it again.
        ImageButton playPauseButton = (ImageButton) findViewById(R.id.playPauseButton);
        if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
            playPauseButton.setImageResource(R.drawable.play_flat_circle);
        } else {
            playPauseButton.setImageResource(R.drawable.play_flat);
        }
        ((NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(10);
        ((SeekBar) findViewById(R.id.seekBarPlayer)).setOnSeekBarChangeListener(null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu1) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.music_player_menu, menu1);
        // The player menu is inflated first; the superclass result decides whether the menu is
        // shown.
        return super.onCreateOptionsMenu(menu1);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.v(this.getClass().getSimpleName(), "Menu Pressed:" + item.getItemId());
        // Home finishes the activity but does not return, so the checks below and the superclass
        // call still run.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        if (item.getItemId() == R.id.shareButtonMenu) {
            final MusicPlayerActivity activity1 = this;
            // The two-option dialog appears only when the mixtape-list resource is "Y" and the
            // track count exceeds iTrack; otherwise the single-track share below runs directly.
            if(getResources().getString(R.string.bMixtapeList).equalsIgnoreCase("Y") && FeedAccount.getInstance().getTrackLength() > iTrack) {
            	 AlertDialog.Builder builder;
                 if (Build.VERSION.SDK_INT >= 21) {
                     builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
                 } else {
                     builder = new AlertDialog.Builder(this);
                 }
                 // "Song" sits on the negative button and "Mixtape" on the positive one; both
                 // build the share text the same way.
                 builder.setTitle("Share Options").setMessage("Would you like to share this song or the entire mixtape?")
                 .setNegativeButton("Song", new DialogInterface.OnClickListener() {
                 	public void onClick(DialogInterface dialog, int whichButton) {
                         // The song option takes its title from the on-screen view into a local
                         // that hides the field, yet setSong below still receives the field's
                         // value.
                         String sTitle = (String) ((TextView) findViewById(R.id.titleTextViewPlayer)).getText();
                         String sShareText = sTitle;
                         // An artist "A" and title "T" give "A - T"; a null or empty artist leaves
                         // just the title.
                         if (sArtist != null && !sArtist.equalsIgnoreCase("")) sShareText = sArtist + " - " + sShareText;
                         Bitmap img = null;
                         try {
                             ImageView albumImage = (ImageView) activity1.findViewById(R.id.albumImageView);
                             if (albumImage != null) {
                                 // A drawable that is not a BitmapDrawable throws on this cast;
                                 // the catch below logs it and leaves img null, which leads to the
                                 // download path.
                                 BitmapDrawable bitDraw = (BitmapDrawable) albumImage.getDrawable();
                                 if (bitDraw != null) {
                                     img = bitDraw.getBitmap();
                                 }
                             }
                         } catch (Exception e) {
                             e.printStackTrace();
                         }
                         // The share waits for the download and happens in its callback; the task
                         // gets no target view, only the delegate.
                         if (img == null && strImageURL != null && !strImageURL.equalsIgnoreCase("")) {
                             // Copied to a final local so the anonymous delegate can read it.
                             final String sShareTextFinal = sShareText;
                             new DownloadImageTask(null, new DownloadImageTask.DownloadImageDelegate() {
                                 @Override
                                 public void imageDownloadFinished(ImageView imgView, Bitmap img) {
                                     ShareItem shareItem = new ShareItem(activity1);
                                     shareItem.setArtist(sArtist);
                                     shareItem.setSong(sTitle);
                                     // Only the song option applies the custom caption and its
                                     // maximum-length resource; the mixtape and single-track paths
                                     // share without it.
                                     shareItem.setCustomCaption(getResources().getString(R.string.shareMusicCaption), getResources().getString(R.string.shareMusicCaptionMaxLength));
                                     shareItem.Share(sShareTextFinal, sPermalink, img);
                                 }
                             }).execute(strImageURL);
                         } else {
                             ShareItem shareItem = new ShareItem(activity1);
                             shareItem.setArtist(sArtist);
                             shareItem.setSong(sTitle);
                             shareItem.setCustomCaption(getResources().getString(R.string.shareMusicCaption), getResources().getString(R.string.shareMusicCaptionMaxLength));
                             shareItem.Share(sShareText, sPermalink, img);
                         }
                     }
                 }).setPositiveButton("Mixtape", new DialogInterface.OnClickListener() {
                     public void onClick(DialogInterface dialog, int whichButton) {
                         // The mixtape option uses the sTitle field rather than the text shown on
                         // screen.
                         String sShareText = sTitle;
                         if(sArtist != null && !sArtist.equalsIgnoreCase("")) sShareText = sArtist + " - " + sShareText;
                         Bitmap img = null;
                         try {
                             ImageView albumImage = (ImageView) activity1.findViewById(R.id.albumImageView);
                             if(albumImage != null) {
                                 BitmapDrawable bitDraw = (BitmapDrawable) albumImage.getDrawable();
                                 if(bitDraw != null) {
                                     img = bitDraw.getBitmap();
                                 }
                             }
                         } catch (Exception e) {
                             e.printStackTrace();
                         }
                         if(img == null && strImageURL != null && !strImageURL.equalsIgnoreCase("")) {
                             final String sShareTextFinal = sShareText;
                             new DownloadImageTask(null, new DownloadImageTask.DownloadImageDelegate() {
                                 public void imageDownloadFinished(ImageView imgView, Bitmap img) {
                                     ShareItem shareItem = new ShareItem(activity1);
                                     shareItem.setArtist(sArtist);
                                     shareItem.setSong(sTitle);
                                     shareItem.Share(sShareTextFinal, sPermalink, img);
                                 }
                             }).execute(strImageURL);
                         } else {
                             ShareItem shareItem = new ShareItem(activity1);
                             shareItem.setArtist(sArtist);
                             shareItem.setSong(sTitle);
                             shareItem.Share(sShareText, sPermalink, img);
                         }
                     }
                 }).show();
            } else {
	            // The same steps as the mixtape option, run at once because there is only one
	            // thing to share.
	            String sShareText = sTitle;
	            if(sArtist != null && !sArtist.equalsIgnoreCase("")) sShareText = sArtist + " - " + sShareText;
	            Bitmap img = null;
	            try {
	                ImageView albumImage = (ImageView) findViewById(R.id.albumImageView);
	                if(albumImage != null) {
	                    BitmapDrawable bitDraw = (BitmapDrawable) albumImage.getDrawable();
	                    if(bitDraw != null) {
	                        img = bitDraw.getBitmap();
	                    }
	                }
	            } catch (Exception e) {
	                e.printStackTrace();
	            }
	            if(img == null && strImageURL != null && !strImageURL.equalsIgnoreCase("")) {
	                final String sShareTextFinal = sShareText;
	                new DownloadImageTask(null, new DownloadImageTask.DownloadImageDelegate() {
	                    public void imageDownloadFinished(ImageView imgView, Bitmap img) {
	                        ShareItem shareItem = new ShareItem(activity1);
	                        shareItem.setArtist(sArtist);
	                        shareItem.setSong(sTitle);
	                        shareItem.Share(sShareTextFinal, sPermalink, img);
	                    }
	                }).execute(strImageURL);
	            } else {
	                ShareItem shareItem = new ShareItem(activity1);
	                shareItem.setArtist(sArtist);
	                shareItem.setSong(sTitle);
	                shareItem.Share(sShareText, sPermalink, img);
	            }
            }
        }
        // Reached for every item, including home and share after their handling above.
        return super.onOptionsItemSelected(item);
    }

    public void onBackPressed() {
        Log.i(this.getClass().getSimpleName(), "onBackPressed()");
        super.onBackPressed();
    }

    /**
     * Hides the retry button and reloads the current track.
     */
    public void retryButton_onclick(View v) {
        ((Button) findViewById(R.id.retryButton)).setVisibility(View.INVISIBLE);
        loadCurrentTrack();
    }

    public RefreshHandler getMmHandler() {
        return mmHandler;
    }

    public void setMmHandler(RefreshHandler mmHandler) {
        this.mmHandler = mmHandler;
    }

    /**
     * Looks up the platform dimension by name; an identifier of 0 means not found, and the method
     * then returns 0 pixels.
     */
    public int getStatusBarHeight() {
        int result = 0;
        int resourceId = this.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = this.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }


	/*
	 * Builds a row of up to five track thumbnails under the player and manages the saved copy of the
	 * current track. searchMusicComplete fills the row in two steps. It first takes search results,
	 * but only when the activity was opened from "SavedActivity" and the network is up. It then fills
	 * the free slots by walking forward through the current account's track array. Tapping a thumbnail
	 * rewrites the shared FeedAccount selection and reloads the track. The download button's state,
	 * the Downloads table, the saved mp3 and the cached jpg are all keyed by currentTrackId.
	 *
	 * This class plays music for a feed account
	 *
	 */

	/**
	 * Adds one square thumbnail to layoutSearch. Each side is 92% of a fifth of the screen width,
	 * and 8% of that fifth goes to each horizontal padding. For example, a 1080 px screen gives
	 * 216, then padding (int)17.28 = 17 and side (int)198.72 = 198.
	 */
	private void addThumbnail(JSONObject track, final int selectionIndex, final JSONArray aTracks)
	{
		String trackId = "";

		try
		{
			// Read before any view is made, so a track without "artwork_url" throws into the outer
			// catch and adds no thumbnail.
			String strImage = track.getString("artwork_url");
			DisplayMetrics displaymetrics = new DisplayMetrics();
			getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			int screenWidth = displaymetrics.widthPixels;
			int imgWidth = (int) (screenWidth/5);
			int imgPadding = (int) (imgWidth * 0.08);
			imgWidth = (int) (imgWidth * 0.92);
			Log.i(getClass().getSimpleName(), "Screen Width: " + screenWidth);
			Log.i(getClass().getSimpleName(), "Thumbnail Image Width: " + imgWidth);
			Log.i(getClass().getSimpleName(), "Thumbnail Padding Width: " + imgPadding);
			ImageView imageView = new ImageView(this);

			trackId = track.getString("id");
			// Final copy so the click listener can capture the id.
			final String trackId2 = trackId;

			ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(imgWidth, imgWidth);
			imageView.setLayoutParams(params);
			imageView.setPadding(imgPadding, 0, imgPadding, 0);
			imageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.default_album));
			imageView.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					Log.i(getClass().getSimpleName(), "Image Clicked: " + trackId2);
					// Points the shared FeedAccount at this exact array under the "search_player"
					// key. The tapped position becomes the selection index, so the next load
					// resolves the track from the thumbnail list.
					FeedAccount.getInstance().setJsonKey("search_player");
					FeedAccount.getInstance().setAmTrackArrayDict("search_player", aTracks);
					FeedAccount.getInstance().setSelectionIndex(selectionIndex);
					FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK_DICT);
					bNextTrack = true;
					loadCurrentTrack();
					
				}
			});

			LinearLayout layoutSearch = (LinearLayout) findViewById(R.id.layoutSearch);
			layoutSearch.addView(imageView);

			boolean bLocalCopy = false;
			// Looks for a cached image in the app's private files, named by track id, before going
			// to the network.
			File imageFile = getFileStreamPath(trackId + ".jpg");
			if (imageFile.exists())
			{
				FileInputStream fis = null;
				try
				{
					fis = new FileInputStream(imageFile);
					Bitmap img = BitmapFactory.decodeStream(fis);
					imageView.setImageBitmap(img);
					bLocalCopy = true;
				}
				catch (OutOfMemoryError e)
				{
					e.printStackTrace();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
				finally
				{
					if (fis != null)
					{
						try { fis.close(); } catch (IOException e) { e.printStackTrace(); }
					}
				}
			}
			// Falls back to downloading when there is no cached file or decoding ran out of
			// memory. The download callback does nothing here.
			if (!bLocalCopy)
			{
				DownloadImageTask downloadTask = new DownloadImageTask(imageView, new DownloadImageTask.DownloadImageDelegate()
				{
					@Override
					public void imageDownloadFinished(ImageView imgView, Bitmap img)
					{
						
					}
				});
				
				downloadTask.execute(new String[] { strImage });
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
	}
	
	@Override
	public void searchMusicComplete(JSONArray items, String searchTerm)
	{
		// A null result leaves the existing thumbnails untouched.
		if (items != null)
		{
			LinearLayout layoutSearch = (LinearLayout) findViewById(R.id.layoutSearch);
			// Clears the previous row so repeated searches never stack thumbnails.
			layoutSearch.removeAllViews();

			int i = 0;

			if ("SavedActivity".equalsIgnoreCase(sExtraOrigin) && Connectivity.isNetworkOnline(this))
			{
				// Caps the row at five, so i ends at min(results, 5).
				for (i=0; i < items.length() && i < 5; i++)
				{
					try
					{
						JSONObject track = items.getJSONObject(i);
						if (track.has("id") && track.has("artwork_url"))
						{
							//Add Thumbnail
							addThumbnail(track, i, items);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
			}
			else
			{
				// Discards the results otherwise, and the empty array then only gathers the tracks
				// added below for duplicate checks.
				items = new JSONArray();
			}

			// Fills the remaining slots from the current account's list, starting just after the
			// selected track.
			if (i < 5)
			{
				int iStart = FeedAccount.getInstance().getSelectionIndex();
				JSONArray aTracks = getCurrentTrackArray();
				if (aTracks != null)
				{
					for (; i < 5; i++)
					{
						// Increments before reading, so the selected track itself is skipped on
						// the first pass, and wraps to 0 at the end. For example, selection 8 in a
						// list of 10 gives indexes 9, 0, 1, 2, 3.
						iStart++;
						
						try
						{
							if (iStart >= aTracks.length())
							{
								iStart = 0;
							}
							JSONObject track = aTracks.getJSONObject(iStart);
							// A duplicate still uses up a slot, so short lists give fewer than
							// five thumbnails. For example, with a 3-track list and selection 0,
							// the indexes are 1, 2, 0, 1, 2, and the last two are skipped.
							if (track.has("id") && track.has("artwork_url") && !isTrackIncluded(track, items))
							{
								//Add Thumbnail
								items.put(track);
								addThumbnail(track, items.length() - 1, items);
							}
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}

		}
	}
	
	/**
	 * Linear scan comparing "id" values without regard to case. Null inputs give false. Any JSON
	 * error also gives false, even if a later entry would have matched.
	 */
	public boolean isTrackIncluded(JSONObject track, JSONArray tracksAdded)
	{
		try
		{
			if (track != null && tracksAdded != null)
			{
				String trackId = track.getString("id");
				if (trackId != null	)
				{
					for (int i=0; i < tracksAdded.length(); i++)
					{
						JSONObject searchTrack = tracksAdded.getJSONObject(i);
						if (searchTrack != null)
						{
							if (trackId.equalsIgnoreCase(searchTrack.getString("id")))
							{
								return true;
							}
						}
					}
				}
			}
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		
		return false;
	}
	
	/**
	 * Video results are ignored by this player.
	 */
	@Override
	public void searchVideosComplete(JSONArray items, String searchTerm)
	{
		
		
	}
	
	/**
	 * Picks the shared track list for the current account type. Types that reach no listed case
	 * return null, so callers must check.
	 */
	private JSONArray getCurrentTrackArray()
	{
		JSONArray trackArray = null;

		// Case numbers follow the declaration order of FeedAccount.AccountType
		switch ($SWITCH_TABLE$com$lorrolor$music$FeedAccount$AccountType()[FeedAccount.getInstance().getAcctType().ordinal()])
		{
			case 1:
			{
				trackArray = FeedAccount.getInstance().getScTrackArray();
				break;
			}
			case 7:
			{
				trackArray = FeedAccount.getInstance().getAmTrackArray();
				break;
			}
			case 8:
			{
				trackArray = FeedAccount.getInstance().getAmTrackArray2();
				break;
			}
			case 9:
			{
				trackArray = FeedAccount.getInstance().getAmTrackArray3();
				break;
			}
			case 10:
			{
				trackArray = FeedAccount.getInstance().getAmTrackArray4();
				break;
			}
			case 11:
			{
				trackArray = FeedAccount.getInstance().getAmTrackArray5();
				break;
			}
			case 12:
			{
				trackArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey());
				break;
			}
			case 13:
			{
				// This type keys its dictionary entry by the feed URL instead of the JSON key.
				trackArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL());
				break;
			}
			default:
			{
				break;
			}
		}
		return trackArray;
	}
	
	/**
	 * Opens the app database named in resources on each call and reports whether any Downloads row
	 * has the current id. Any error logs and reports false, and the database is always closed in
	 * finally.
	 */
	private boolean isDownloaded()
	{
		boolean bDownloaded = false;
		SQLiteDatabase appDB = null;
		try
		{
			appDB = openOrCreateDatabase(getResources().getString(R.string.dbName), MODE_PRIVATE, null);
			String sql = "SELECT downloadId FROM Downloads WHERE downloadId = ?";
			Log.i(getClass().getSimpleName(), "SQL: " + sql);
			Cursor cursor = appDB.rawQuery(sql, new String[] { String.valueOf(currentTrackId) });
			
			if (cursor != null)
			{
				if (cursor.getCount() > 0)
				{
					bDownloaded = true;
				}
			}
			if (!cursor.isClosed()) { cursor.close(); }
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (appDB != null) { appDB.close(); }
		}
		Log.i(getClass().getSimpleName(), "isDownloaded: " + bDownloaded);
		return bDownloaded;
	}
	
	/**
	 * Uses the Material light alert theme on Lollipop and later. Only the Delete button acts.
	 */
	private void promptDelete()
	{
		AlertDialog.Builder builder = null;
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			builder = new AlertDialog.Builder(this, android.R.style.Theme_Material_Light_Dialog_Alert);
		}
		else
		{
			builder = new AlertDialog.Builder(this);
		}
		
		builder.setTitle("Delete Song")
		.setMessage("Are you sure you want to delete this song?")
		.setPositiveButton("Delete", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				deleteItem();
			}
		})
		.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				//Do Nothing
			}
		})
		.show();
	}
	
	/**
	 * Removes the Downloads row, then the mp3 under the public Downloads folder in a subfolder
	 * named after the package, then the cached jpg. An exception skips the remaining steps, but
	 * the finish-or-reload step below still runs.
	 */
	private void deleteItem()
	{ 
		SQLiteDatabase appDB = null;
		try
		{
			Toast.makeText(this, "Deleting song...", Toast.LENGTH_SHORT).show();
			appDB = openOrCreateDatabase(getResources().getString(R.string.dbName), MODE_PRIVATE, null);
			String sql = "DELETE FROM  Downloads where downloadId = ?;";
			Log.i(getClass().getSimpleName(), "SQL: " + sql);
			appDB.execSQL(sql, new Object[] { String.valueOf(currentTrackId) });
			
			File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
		    String path = sdCard.getAbsolutePath() + "/" + getPackageName() + "/" + currentTrackId + ".mp3";
		    File file = new File(path);
		    if (file.exists())
		    {
		    	Log.v(getClass().getSimpleName(), "Deleted File: " + file.toString());
		        file.delete();
		    }
		    
		    File fileImage = getFileStreamPath(currentTrackId + ".jpg");
			if (fileImage.exists())
			{
				fileImage.delete(); 
			}
		}
		catch (SQLException e)
		{
			e.printStackTrace();
		}
		catch (OutOfMemoryError e)
		{
			e.printStackTrace();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		finally
		{
			if (appDB != null) { appDB.close(); }
		}
		
		// When opened from the saved list, the activity closes on the main looper after one
		// second, which leaves time for the toast. Otherwise the current track is reloaded.
		if (sExtraOrigin != null && sExtraOrigin.equals("SavedActivity"))
		{
			Handler mainHandler = new Handler(Looper.getMainLooper());
			Runnable myRunnable = new Runnable() {
			     @Override
			     public void run() {
			    	 finish();
			    } 
			};
			mainHandler.postDelayed(myRunnable, 1000);
		}
		else
		{
			loadCurrentTrack();
		}
	}
	
	/**
	 * Swaps between the spinner and the download button. imageResource only matters when the
	 * spinner is hidden. download_default binds downloadSong and trash_default binds promptDelete.
	 * Any other resource keeps the previous click listener.
	 */
	private void toggleDownloadProgress(boolean bShowSpinner, int imageResource)
	{
		try
		{
			ProgressBar spinner = null;
			View spinnerView = (View) findViewById(R.id.progressBarDownload);
			if (spinnerView != null)
			{
				spinner = (ProgressBar) spinnerView;
				ImageButton btnImage = (ImageButton) findViewById(R.id.buyDownloadImageButton);
				if (btnImage != null)
				{
					if (bShowSpinner)
					{
						btnImage.setVisibility(View.INVISIBLE);
						spinner.setVisibility(View.VISIBLE);
					}
					else
					{
						spinner.setVisibility(View.INVISIBLE);
						btnImage.setVisibility(View.VISIBLE);
						
						if (imageResource == R.drawable.download_default)
						{
							btnImage.setOnClickListener(new View.OnClickListener()
							{
								public void onClick(final View v)
								{
									downloadSong();
								}
							});
						}
						else if (imageResource == R.drawable.trash_default)
						{
							btnImage.setOnClickListener(new View.OnClickListener()
							{
								public void onClick(final View v)
								{
									promptDelete();
								}
							});
						}
						
						btnImage.setImageResource(imageResource);
					}
				}
						
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}
	
	/**
	 * Shows the loading dialog and sets bAutoDownload before starting the stream lookup for the
	 * current id.
	 */
	private void downloadAgain()
	{
		loadingDialog.show();
		bAutoDownload = true;
		new GetAudioMackStreamTask(this).execute(new String[] { currentTrackId });
	}


	/*
	 * Plays a track from a feed account and lets the user save it to the device. downloadSong checks
	 * that external storage is writable, then starts a DownloadFileTask with the URL the
	 * MediaPlayerService is currently playing. The task copies that stream into a folder named after
	 * the package under the public Downloads directory. It names the file from the item selected in
	 * the FeedAccount singleton, saves the displayed album cover and sends an analytics event. On
	 * success it records the item id in a Downloads table of the app database and ends the progress
	 * state through toggleDownloadProgress. updateMetadata is the service callback that shows the
	 * current title.
	 */
 
	/**
	 * Starts a background download of whatever the player service is currently playing; each early
	 * exit shows a toast and starts no task.
	 */
	private void downloadSong() {
		
		String url = MediaPlayerService.getInstance().getCurrentURL();
		
		// A null URL leaves nothing to fetch, so no task is created.
		if (url == null) {
			Toast.makeText(this, "Failed to download track.", Toast.LENGTH_SHORT).show();
			return;
		}
		
		String state = Environment.getExternalStorageState();
	    boolean mExternalStorageAvailable = false;
	    boolean mExternalStorageWriteable = false;
	    
	    // Only MEDIA_MOUNTED sets both flags; a read-only mount sets available but not writable,
	    // and any other state leaves both false, so the check below passes only for fully mounted
	    // storage.
	    if (Environment.MEDIA_MOUNTED.equals(state)) {
	        mExternalStorageAvailable = mExternalStorageWriteable = true;
	    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
	        mExternalStorageAvailable = true;
	        mExternalStorageWriteable = false;
	    }
	    
	    if (!mExternalStorageAvailable || !mExternalStorageWriteable) {
	        Toast.makeText(this, "Failed to download track.  External storage not available.  If your device is connected via USB, please disconnect.", Toast.LENGTH_SHORT).show();
	        return;
	    }
	    
		try {
			Toast.makeText(this, "Downloading current track in background", Toast.LENGTH_SHORT).show();
			// Constructing the task already calls toggleDownloadProgress(true, 0), so the progress
			// state begins before execute; the catch turns a failure to start the task into a
			// toast.
			DownloadFileTask dt = new DownloadFileTask(this);
			dt.execute(url);
		} catch (Exception e) {
			Toast.makeText(this, "Failed to download track", Toast.LENGTH_SHORT).show();
		}
		
	}	
	
	@Override
	public void updateMetadata(String title){
		// A null or empty title falls back to the feed's title, so the label is never left blank
		// by the callback.
		final String titleFinal = (title == null || title.equalsIgnoreCase(""))?FeedAccount.getInstance().getFeedTitle():title;
		// Posting to the UI thread keeps the view update there whichever thread delivers the
		// callback; a missing view is skipped.
		runOnUiThread(new Runnable() {
			public void run() {  
		    	TextView tv = (TextView)findViewById(R.id.titleTextViewPlayer);
				if (tv != null){ 
			    	tv.setText(titleFinal);
			    }
			}
		});
	}
	
	/**
	 * Copies one URL to disk off the UI thread and reports the outcome to onPostExecute as a
	 * Boolean.
	 */
	public class DownloadFileTask extends AsyncTask<String, Void, Boolean> {

	    private Activity activity;
	    /**
	     * Id of the selected item, set in doInBackground and read in onPostExecute to record the
	     * download.
	     */
	    private String downloadId;

	    public DownloadFileTask(Activity activity) {
	        this.activity = activity;
	        toggleDownloadProgress(true, 0);
	    }  

	    @Override
	    protected Boolean doInBackground(String... urls) {
	    	
	        // Only the first URL is used; downloadSong passes exactly one.
	        String url = urls[0];
	        
	        BufferedInputStream bis = null;
	        FileOutputStream f = null;
	        File file = null;
	        String title = null;
	        
	        try {
	        	// mkdirs does nothing when the folder already exists, so repeated downloads reuse
	        	// the same directory.
	        	File sdCard = Environment.getExternalStoragePublicDirectory (Environment.DIRECTORY_DOWNLOADS);
	        	
	        	String path = sdCard.getAbsolutePath() + "/" + getPackageName();
	        	File dir = new File(path);
	        	dir.mkdirs();

	        	Log.i(getClass().getSimpleName(), "Download Path: " + path);
	        	
	        	// Title and id come from the currently selected index, read from the list or JSON
	        	// array matching the account type; any type not listed falls to getScTrackArray.
	        	int selIndex = FeedAccount.getInstance().getSelectionIndex();
	        	
	        	switch (FeedAccount.getInstance().getAcctType())
				{
				case AT_BLOGTALK:
				case AT_MUSICFEED:
					title = (String)FeedAccount.getInstance().getFeedItems().get(selIndex).get("title");
					downloadId = (String)FeedAccount.getInstance().getFeedItems().get(selIndex).get("guid").replaceAll("[\\D]","");
					break;
				case AT_MUSICFEED2:
					title = (String)FeedAccount.getInstance().getFeedItems2().get(selIndex).get("title");
					downloadId = (String)FeedAccount.getInstance().getFeedItems2().get(selIndex).get("guid").replaceAll("[\\D]","");
					break;
				case AT_AUDIOMACK:
					title = FeedAccount.getInstance().getAmTrackArray().optJSONObject(selIndex).optString("title");
					downloadId = FeedAccount.getInstance().getAmTrackArray().optJSONObject(selIndex).optString("id");
					break;
				case AT_AUDIOMACK2:
					title = FeedAccount.getInstance().getAmTrackArray2().optJSONObject(selIndex).optString("title");
					downloadId = FeedAccount.getInstance().getAmTrackArray2().optJSONObject(selIndex).optString("id");
					break;
				case AT_AUDIOMACK3:
					title = FeedAccount.getInstance().getAmTrackArray3().optJSONObject(selIndex).optString("title");
					downloadId = FeedAccount.getInstance().getAmTrackArray3().optJSONObject(selIndex).optString("id");
					break;
				case AT_AUDIOMACK4:
					title = FeedAccount.getInstance().getAmTrackArray4().optJSONObject(selIndex).optString("title");
					downloadId = FeedAccount.getInstance().getAmTrackArray4().optJSONObject(selIndex).optString("id");
					break;
				case AT_AUDIOMACK5:
					title = FeedAccount.getInstance().getAmTrackArray5().optJSONObject(selIndex).optString("title");
					downloadId = FeedAccount.getInstance().getAmTrackArray5().optJSONObject(selIndex).optString("id");
					break;
				case AT_AUDIOMACK_DICT:
					title = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(selIndex).optString("title");
					downloadId = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(selIndex).optString("id");
					break;
				case AT_JSONFEED:
					title = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()).optJSONObject(selIndex).optString("title");
					downloadId = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()).optJSONObject(selIndex).optString("id");
					break;
				default:
					title = FeedAccount.getInstance().getScTrackArray().optJSONObject(selIndex).optString("title");
					downloadId = FeedAccount.getInstance().getScTrackArray().optJSONObject(selIndex).optString("id");
					break;
				}
	        	
	        	// When the allowSaved string is "Y" the file is named by item id, so id "42" gives
	        	// "42.mp3"; otherwise an empty title at index 3 gives "track_3.mp3".
	        	if (getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y")){
	        		// Saved tracks are stored under their id
	        		title = downloadId;
	        	}
	        	else if ((title == null) || (title.length() == 0))
	        	{
	        		title = "track_"+selIndex;
	        	}
	        	
	        	file = new File(dir, title+".mp3");
	        	// Comparing canonical paths rejects names that resolve outside dir, e.g. a title
	        	// of "../x" resolves to the parent folder, so the task returns false before any
	        	// output file is opened.
	        	String dirPath = dir.getCanonicalPath() + File.separator;
	        	if (!file.getCanonicalPath().startsWith(dirPath)) {
	        		Log.w(getClass().getSimpleName(), "Download Path outside of download directory: " + file.getPath());
	        		return false;
	        	}
	        	URL u = new URL(url);
	        	bis = new BufferedInputStream(u.openStream());
	        } catch (IOException e) {
	        	return false;
	        }
	        
	        try {
	            f = new FileOutputStream(file);
	            byte[] buf = new byte[8192];
	            int len = 0;
	            // Copies in 8 KB chunks until read returns -1 at end of stream.
	            while ( (len=bis.read(buf)) != -1){
	                f.write(buf, 0, len);
	            }
	            
	            //Save cover image if possible
	            if (activity.findViewById(R.id.albumImageView) != null) {
                	
                	ImageView albumImageView = (ImageView)activity.findViewById(R.id.albumImageView);
                	BitmapDrawable bmpDraw = (BitmapDrawable)albumImageView.getDrawable();
                	
                	if (bmpDraw != null) {
                		Bitmap albumImage = bmpDraw.getBitmap();
                		File albumImageFile = getFileStreamPath(title+".jpg");
                		if (albumImageFile.exists()) {
                			albumImageFile.delete();
                		}
                		FileOutputStream out = null;

                		try {
                			out = new FileOutputStream(albumImageFile);
                			albumImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
                			out.flush();
                		} catch (Exception e) {
                			e.printStackTrace();
                		} finally {
                			try {
                				if (out != null) {
                					out.close();
                				}
                			} catch (IOException e) {
                				e.printStackTrace();
                			}
                		}
                	}
	            }
	            
	            Log.v(getClass().getSimpleName(),"Track Event: Download Song, "+title);
	            // One event per download, labelled with the file's base name.
	            myTracker.send(new HitBuilders.EventBuilder().setCategory(getResources().getString(R.string.app_name)).setAction("Download Song").setLabel(title).build());
	            
	        } catch (IOException e) {
	        	// A copy error returns false; onPostExecute shows the failure toast.
	        	return false;
	        } finally {
	            // Output is closed before input; if either close throws, the task returns false.
	            try {
	            	if (f != null) {
	            		f.close();
	            	}
	                if (bis != null) {
	                	bis.close();
	                }
	            } catch (IOException e) {
	            	return false;
	            }
	        }
	        
	        return true;
	    }

	    @Override
	    protected void onPostExecute(Boolean success) {
	    	// On success the id is recorded before the UI is updated.
	    	if (success) {
	    		
	    		SQLiteDatabase appDB = null;
	    		try {
	    			appDB = activity.openOrCreateDatabase(activity.getResources().getString(R.string.dbName),0,null);
	    			// The table is created on first use; INSERT OR REPLACE with downloadId as
	    			// primary key keeps one row per id, so saving the same item twice leaves a
	    			// single entry.
	    			appDB.execSQL("CREATE TABLE IF NOT EXISTS Downloads(downloadId TEXT PRIMARY KEY ASC);");
	    			String sql = "INSERT OR REPLACE INTO Downloads(downloadId) VALUES(?)"; 
	    			Log.i(getClass().getSimpleName(), "SQL Insert: "+sql);
	    			appDB.execSQL(sql, new Object[]{String.valueOf(downloadId)});
	    		}
	    		catch(SQLException sqle){
	    			sqle.printStackTrace();
	    		}
	    		catch (Exception e) {
	    			e.printStackTrace();
	    		} finally {
	    			// The database is closed whether or not the insert succeeded.
	    			if (appDB != null)
	    				appDB.close();
	    		}

	    		activity.runOnUiThread(new Runnable() {
		    	    public void run() {
		    	    	Toast.makeText(activity, "Track downloaded to /Downloads", Toast.LENGTH_SHORT).show();
		    	    	// After success the button takes the trash drawable, ending the progress
		    	    	// state begun in the constructor.
		    	    	toggleDownloadProgress(false,R.drawable.trash_default);
		    	    }
		    	});
	    	}
	    	else {
	    		activity.runOnUiThread(new Runnable() {
		    	    public void run() {
		    	    	Toast.makeText(activity, "Failed to download track", Toast.LENGTH_SHORT).show();
		    	    	// After failure the download drawable is restored so the user can try
		    	    	// again.
		    	    	toggleDownloadProgress(false,R.drawable.download_default);
		    	    }
		    	});
	    	}
	    }
	}


	/*
	 * Runs the music player's background work: it places a banner ad, fetches an AudioMack stream URL,
	 * and resolves a SoundCloud stream. The banner task reads a stored publisher ID and picks the ad
	 * network from it. It hands view creation to the main thread and keeps the current ID and ad views
	 * in the activity's fields, so the same ID is not loaded twice. The AudioMack task sends an OAuth
	 * POST and returns the cleaned URL to the activity. The static SoundCloud task reports through its
	 * own delegate interface.
	 */
	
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
				        mAdType = "";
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
					    mAdType = "admob";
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
		        	mAdType = "";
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
	 * Case numbers 1-13 of the account-type switches, indexed by AccountType ordinal and built
	 * once: 1 SoundCloud, 2/3/5 RSS feeds, 4 live stream, 6 Mixcloud, 7-11 AudioMack lists 1-5,
	 * 12 dictionary by JSON key, 13 dictionary by feed URL.
	 */
	private static int[] $SWITCH_TABLE$com$lorrolor$music$FeedAccount$AccountType() {
		if ($SWITCH_TABLE$com$lorrolor$music$FeedAccount$AccountType != null)
			return $SWITCH_TABLE$com$lorrolor$music$FeedAccount$AccountType;
		int[] table = new int[FeedAccount.AccountType.values().length];
		table[FeedAccount.AccountType.AT_SOUNDCLOUD.ordinal()] = 1;
		table[FeedAccount.AccountType.AT_MUSICFEED.ordinal()] = 2;
		table[FeedAccount.AccountType.AT_BLOGTALK.ordinal()] = 3;
		table[FeedAccount.AccountType.AT_LISTENLIVE.ordinal()] = 4;
		table[FeedAccount.AccountType.AT_MUSICFEED2.ordinal()] = 5;
		table[FeedAccount.AccountType.AT_MIXCLOUD.ordinal()] = 6;
		table[FeedAccount.AccountType.AT_AUDIOMACK.ordinal()] = 7;
		table[FeedAccount.AccountType.AT_AUDIOMACK2.ordinal()] = 8;
		table[FeedAccount.AccountType.AT_AUDIOMACK3.ordinal()] = 9;
		table[FeedAccount.AccountType.AT_AUDIOMACK4.ordinal()] = 10;
		table[FeedAccount.AccountType.AT_AUDIOMACK5.ordinal()] = 11;
		table[FeedAccount.AccountType.AT_AUDIOMACK_DICT.ordinal()] = 12;
		table[FeedAccount.AccountType.AT_JSONFEED.ordinal()] = 13;
		$SWITCH_TABLE$com$lorrolor$music$FeedAccount$AccountType = table;
		return table;
	}

	/**
	 * Lets loadCurrentTrack pass on anything it catches without declaring it: an Error is thrown
	 * as it is, a RuntimeException is returned as it is, anything else is wrapped in one.
	 */
	private static RuntimeException rethrow$(Throwable thrown) {
		if (thrown instanceof Error)
			throw (Error) thrown;
		if (thrown instanceof RuntimeException)
			return (RuntimeException) thrown;
		return new RuntimeException(thrown);
	}
}
