/*
 * Runs a live radio stream screen. It builds the player view with a gradient made from the primary
 * color and shows a cached header image, then routes play/pause taps to the shared
 * MediaPlayerService. loadCurrentTrack registers the fragment as the service's delegate, so the
 * track and update callbacks drive the loading spinner, the button image, an ongoing notification
 * and the elapsed-time label. onPageSelected refreshes the title and colors and starts
 * RefreshHeaderTask, which can download a newer header into radio_photo.jpg. Once per fragment
 * instance it also starts LoadBannerTask, whose ad state (sCurrentPubID, mAdType, adView,
 * adViewMM, mmHandler) is also read by onPause and onResume.
 */
package com.lorrolor.radio;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lorrolor.AdListener;
import com.lorrolor.AnalyticsApplication;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.RefreshHandler;
import com.lorrolor.music.MediaPlayerService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.millennialmedia.android.MMAdView;
import com.millennialmedia.android.MMRequest;
import com.millennialmedia.android.MMSDK;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * This fragment controls the live radio stream player. The header image is stored in the
 * app's internal files directory.
 */

@SuppressLint("NewApi")
public class RadioFragment extends Fragment implements MediaPlayerService.MediaPlayerServiceDelegate {

	/**
	 * Applied to both the connect and read timeouts of the header check request; TimeUnit converts
	 * 20 seconds to 20000 ms.
	 */
	private static final int timeoutSeconds = 20;	
	/**
	 * Stream display name from preferences; updateMetadata uses it as the fallback title, and so
	 * does getCurrentTitle.
	 */
	private String mStreamName;

	/**
	 * Created in loadCurrentTrack on the calling thread; updateSeekBarProgress posts its
	 * one-second loop onto it, so it is null until playback is first requested.
	 */
	private Handler handler;
	private Tracker myTracker; 
	private ImageButton playPauseButton;
	private ProgressBar loadingBar; 
	private ImageView albumImageView; 
	private RelativeLayout layoutTop;
	
	private AdView adView;
	/**
	 * After showBanner picks a provider it sets the other view field to null, so at most one of
	 * adView and adViewMM is non-null.
	 */
	private MMAdView adViewMM;

	/**
	 * Refresh helper for the Millennial view; onPause and onResume forward to it while it is
	 * non-null.
	 */
	private RefreshHandler mmHandler;


	/**
	 * ID of the banner currently shown; showBanner skips rebuilding when the stored ID matches,
	 * and an empty value means no banner.
	 */
	private String sCurrentPubID = "";
	
	/**
	 * Holds "admob", "millennial" or ""; onResume and onPause touch adView only when it is
	 * "admob".
	 */
	private String mAdType = "";
	/**
	 * Stops onPageSelected from starting LoadBannerTask more than once per fragment instance.
	 */
	private boolean bAdLoaded = false;
	
	/**
	 * One fixed ID, so every cancel in the pause, stop, end, error and destroy paths removes the
	 * notification posted by trackStartedPlaying.
	 */
	public static final int NOTIFICATION_ID = 10; 
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The user ID and username from string resources go onto FeedAccount.getInstance() before
		// RefreshHeaderTask later asks that instance for its header URL.
		FeedAccount.getInstance().setUserID(getResources().getString(R.string.userid));
		FeedAccount.getInstance().setUsername(getResources().getString(R.string.username));

		View rootView = inflater.inflate(R.layout.listen_live_large, container, false);
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());

		String sPrimaryColor = sharedPrefs.getString("OWNER_PRIMARYCOLOR", "");
		// A missing or empty preference falls back to black, "000000".
		if(sPrimaryColor == null || sPrimaryColor.equalsIgnoreCase("")) {
			sPrimaryColor = "000000";
		}
		

		// A malformed color string makes Color.parseColor throw IllegalArgumentException, which is
		// caught here, so the layout keeps its default background.
		try {
			final float[] hsv = new float[3];
			
			int iColorTop = Color.parseColor("#" + sPrimaryColor);
			Color.colorToHSV(iColorTop, hsv);
			// Halving the HSV value darkens the bottom color while keeping hue and saturation; for
			// "3366CC" the value drops from 0.8 to 0.4, giving roughly #1A3366.
			hsv[2] *= 0.5f;
			int iColorBottom = Color.HSVToColor(hsv);

			View vBottom = (View) rootView.findViewById(R.id.player_bottom_section);

			GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {Color.parseColor("#" + sPrimaryColor), iColorBottom});
			gd.setCornerRadius(0f);

			// View.setBackground exists only from API 16; older devices use setBackgroundDrawable.
			if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
				vBottom.setBackground(gd);
			} else {
				vBottom.setBackgroundDrawable(gd);
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		mStreamName = sharedPrefs.getString("OWNER_AUDIOSTREAMNAME", "");
		
		final TextView titleTextView = (TextView) rootView.findViewById(R.id.titleTextViewPlayerRadio);
		titleTextView.setText(mStreamName);

		AnalyticsApplication application = (AnalyticsApplication) getActivity().getApplication();
		myTracker = application.getDefaultTracker();

		loadingBar = (ProgressBar) rootView.findViewById(R.id.listProgressBarRadio);
		albumImageView = (ImageView) rootView.findViewById(R.id.albumImageViewRadio);
		playPauseButton = (ImageButton) rootView.findViewById(R.id.playPauseButtonRadio);
		layoutTop = (RelativeLayout) rootView.findViewById(R.id.btnTopFrameRadio);
		
		FeedAccount.setRadioPlayBtn(playPauseButton);

	    //Load Top Image
	    File file = getActivity().getFileStreamPath("radio_photo.jpg");
	    // Shows the header saved by an earlier download right away; RefreshHeaderTask may replace
	    // the file afterwards.
	    if(file.exists()) {		    	
	    	FileInputStream in = null;
			try {
				in = getActivity().openFileInput("radio_photo.jpg");

				// decodeStream returns null for undecodable data, which leaves the image view
				// empty. OutOfMemoryError on a very large image is caught below.
				Bitmap bm = BitmapFactory.decodeStream(in);

		    	if(albumImageView != null) {
		    		albumImageView.setImageBitmap(bm);
		    	}
			} catch (OutOfMemoryError e) {
				e.printStackTrace();
			} catch (IOException e) {				
				e.printStackTrace();
			} finally {
				try {
					if(in != null) {
						in.close();
					}
				} catch (IOException e) {				
					e.printStackTrace();		
				} 
			}
	    }

		playPauseButton.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				// When nothing is playing, a tap starts a full stream load through
				// loadCurrentTrack; otherwise togglePlayPause is called.
				if(MediaPlayerService.getInstance().getMediaPlayer().isPlaying() == false) {									
					loadCurrentTrack();
				} else {						
					MediaPlayerService.getInstance().togglePlayPause();
				}

			}
		});

		// The top frame is a second tap target with the same play/pause logic as the button.
		layoutTop.setOnClickListener(new View.OnClickListener() {			
			public void onClick(View v) {
				if(MediaPlayerService.getInstance().getMediaPlayer().isPlaying() == false) {									
					loadCurrentTrack();
				} else {						
					MediaPlayerService.getInstance().togglePlayPause();
				}

			}
		});
		
		return rootView;
		
	}
	
	/**
	 * Rereads the stream name on each selection so that preference changes reach the action bar
	 * title.
	 */
	public void onPageSelected() {				
		Log.i(getClass().getSimpleName(), "onPageSelected: " + this.getClass().getCanonicalName());
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
				
		mStreamName =  sharedPrefs.getString("OWNER_AUDIOSTREAMNAME", "");					
		((AppCompatActivity) getActivity()).getSupportActionBar().setTitle(mStreamName);
				
		if(getView() != null) {
			
			String sTitle = (String) ((TextView) getView().findViewById(R.id.titleTextViewPlayerRadio)).getText();
			
			// The label is filled only when empty, so a metadata title already set by
			// updateMetadata is not overwritten.
			if(sTitle.equalsIgnoreCase("")) {
				((TextView) getView().findViewById(R.id.titleTextViewPlayerRadio)).setText(mStreamName);
			}
			
			View parentView = (View) getView().findViewById(R.id.albumImageViewRadio).getParent();
			
			if(parentView != null) {
				// Shows the spinner next to the album image while the header refresh runs;
				// RefreshHeaderTask hides it when it finishes or when the download callback
				// returns.
				ProgressBar spinner = (ProgressBar) parentView.findViewById(R.id.progressBar);

				if(spinner != null) {
					spinner.setVisibility(View.VISIBLE);
				}
			}
						
			//Override Default Colors for Specific Black Theme
			String sPrimaryColor = sharedPrefs.getString("OWNER_PRIMARYCOLOR", "");
			if(sPrimaryColor == null || sPrimaryColor.equalsIgnoreCase("")) {
				sPrimaryColor = "000000";
			}
			
			try {
				
				int iColorTop;
				int iColorBottom;
				
				// Halving the value of pure black still gives black, so the black theme uses a
				// fixed #232323 to #000000 gradient to keep a visible fade.
				if(sPrimaryColor.equalsIgnoreCase("000000") || sPrimaryColor.equalsIgnoreCase("black")) {	
					iColorTop = Color.parseColor("#232323");	
					iColorBottom = Color.parseColor("#000000");								
				} else {
					
					final float[] hsv = new float[3];
					
					iColorTop = Color.parseColor("#" + sPrimaryColor);
					Color.colorToHSV(iColorTop, hsv);
					hsv[2] *= 0.5f;
					iColorBottom = Color.HSVToColor(hsv);
					iColorTop = Color.parseColor("#" + sPrimaryColor);
				}
				
				View vBottom = (View) getView().findViewById(R.id.player_bottom_section);

				GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {iColorTop, iColorBottom});
				gd.setCornerRadius(0f);

				if(android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN) {
					vBottom.setBackground(gd);
				} else {
					vBottom.setBackgroundDrawable(gd);
				}	
			
			} catch (Exception e) {
				e.printStackTrace();
			}
						
								
			// The black theme also gives the album area a dark gray background so it stands out
			// from the black gradient.
			if(sPrimaryColor.equalsIgnoreCase("000000") || sPrimaryColor.equalsIgnoreCase("black")) {
				if(albumImageView == null) {
		    		albumImageView = (ImageView) getView().findViewById(R.id.albumImageViewRadio);
		    	}
				albumImageView.setBackgroundColor(Color.DKGRAY);
			}
			
		}
		
		//Load Top Image from URL		
		RefreshHeaderTask refreshHeaderTask = new RefreshHeaderTask(this);
		// Runs on every selection; the task itself decides whether a download is needed.
		refreshHeaderTask.execute();
		
		//Load Ad if Needed
		if(this.bAdLoaded == false) {
			LoadBannerTask loadBannerTask = new LoadBannerTask();
			loadBannerTask.execute();
			
			this.bAdLoaded = true;
		}
		
		// Sends a screen-view hit named after the app every time the page is selected.
		myTracker.setScreenName(getResources().getString(R.string.app_name)); 		
		myTracker.send(new HitBuilders.ScreenViewBuilder().build());
				
	}

	/**
	 * true disables both tap targets, dims the button to alpha 170 of 255 (about 67%) and shows
	 * the pause icon; false restores full alpha and the play icon.
	 */
	public void setLoading(boolean bLoading) {

		if(loadingBar != null) {
			if(bLoading == true) {
				loadingBar.setVisibility(View.VISIBLE);
			} else {
				loadingBar.setVisibility(View.INVISIBLE);
			}
		}

		// Checks only playPauseButton, but layoutTop is also used; onCreateView assigns both.
		if(playPauseButton != null) {
			if(bLoading == true) {
				this.layoutTop.setClickable(false);
				this.layoutTop.setFocusable(false);
				this.layoutTop.setEnabled(false);
				
				this.playPauseButton.setClickable(false);
				this.playPauseButton.setFocusable(false);
				this.playPauseButton.setEnabled(false);
				
				playPauseButton.setImageAlpha(170);
				
				playPauseButton.setImageResource(R.drawable.pause_flat_circle);
			} else {
				this.layoutTop.setClickable(true);
				this.layoutTop.setFocusable(true);
				this.layoutTop.setEnabled(true);
				
				this.playPauseButton.setClickable(true);
				this.playPauseButton.setFocusable(true);
				this.playPauseButton.setEnabled(true);
				
				playPauseButton.setImageAlpha(255);
				
				playPauseButton.setImageResource(R.drawable.play_flat_circle);
				
			}
		}

	}

	/**
	 * setLoading runs first so taps are blocked during the load. The delegate is set before
	 * loadTrackURL so that the service's callbacks reach this fragment.
	 */
	public void loadCurrentTrack() {		
		this.setLoading(true);

		MediaPlayerService.getInstance().setDelegate(this);		
		MediaPlayerService.getInstance().setActivity(getActivity());
		// Bound to the looper of the calling thread, which is the UI thread for a click; each load
		// replaces it.
		handler = new Handler();

		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// The stream URL is read on every load, so a changed preference takes effect on the next
		// tap.
		String sAudioStreamURL = sharedPrefs.getString("OWNER_AUDIOSTREAM", "");
		
		Log.i(getClass().getSimpleName(), "Load Stream: " + sAudioStreamURL);
		
		try {					
			myTracker.send(new HitBuilders.EventBuilder()
			.setCategory(getResources().getString(R.string.app_name))       
			.setAction("Listen Live") 
			.setLabel(this.mStreamName).build()); 
			
			// Failures inside the service calls show the "loading" message; exceptions from the
			// tracker call in the outer try show the "playing" message instead.
			try {
				MediaPlayerService.getInstance().retreiveMetadata(true);
				MediaPlayerService.getInstance().loadTrackURL(sAudioStreamURL);
			} catch (Exception e) {
				
				this.setLoading(false);
				// On the UI thread, runOnUiThread runs the runnable at once; from another thread
				// it posts it.
				getActivity().runOnUiThread(new Runnable(){

					public void run() {
						AlertDialog.Builder builder;
						// The Material alert theme exists only from API 21.
						if(Build.VERSION.SDK_INT >= 21){
						    builder = new AlertDialog.Builder(getActivity(), android.R.style.Theme_Material_Light_Dialog_Alert);
						} else {
						    builder = new AlertDialog.Builder(getActivity());
						}
						builder.setTitle("Error")
						.setMessage("There was an error loading the stream. Please try again later.")
						.setPositiveButton("OK", new DialogInterface.OnClickListener() 
						{
							public void onClick(DialogInterface dialog, int which) {
							}
						})
						.show();
					}
				});
	
				e.printStackTrace();
			}

		} catch(Exception e) {
			this.setLoading(false);
			getActivity().runOnUiThread(new Runnable(){

				public void run() {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("Error")
					.setMessage("There was an error playing the stream. Please try again later.")
					.setPositiveButton("OK", new DialogInterface.OnClickListener() 
					{
						public void onClick(DialogInterface dialog, int which) {
						}
					})
					.show();
				}
			});

			e.printStackTrace();
		}

	}

	/**
	 * Does nothing beyond the framework call; playback continues after the fragment stops.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
	}
	

	@Override
	public void onDestroy() {
		Log.i(getClass().getSimpleName(), "onDestroy()");
		
		// Ad and notification cleanup come first, then the player is reset if it is playing, and
		// last the service is unbound.
		if(adView != null) {
			adView.destroy();
		}
		
		NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_ID);

		if(MediaPlayerService.getInstance().getMediaPlayer().isPlaying()) {
			MediaPlayerService.getInstance().reset();
		}

		// The static flag is cleared before unbinding, so a second destroy does not unbind again.
		if(MediaPlayerService.mBound) {
			MediaPlayerService.mBound = false;
			getActivity().unbindService(MediaPlayerService.mConnection);		
		}
            
        super.onDestroy();

	}

	@Override
	public void onResume() {		
		super.onResume();
		
	    if(mmHandler != null) {			
			mmHandler.onResume();
		} 
	    
	    // Only the AdMob view is paused and resumed here; the Millennial banner goes through
	    // mmHandler.
	    if(mAdType.equalsIgnoreCase("admob")) {
	    		adView.resume();
	    } 
	    
	}
	
	@Override
	public void onPause() {		
		super.onPause();
		
		if(mmHandler != null) {			
			mmHandler.onPause();
		} 
		
		if(mAdType.equalsIgnoreCase("admob")) {
    		adView.pause();
		} 

	}
	
    /**
     * Formats the position as m:ss and reschedules itself every 1000 ms while playing. Example:
     * 125300 ms gives 125 s, so minute 2 and second 5 become "2:05". The loop stops once isPlaying
     * is false, or when an exception is caught.
     */
    public void updateSeekBarProgress() {
    	
        final MediaPlayer mediaPlayer = MediaPlayerService.getInstance().getMediaPlayer();
        		         
        if(mediaPlayer != null && mediaPlayer.isPlaying()) {
	        try {
	        	// Integer division truncates milliseconds; seconds below 10 are zero-padded below.
	        	long second = (mediaPlayer.getCurrentPosition() / 1000) % 60;
	        	long minute = (mediaPlayer.getCurrentPosition() / 1000) / 60;	
	        	
	        	((TextView) getView().findViewById(R.id.timeElapsedTextViewRadio)).setText(new StringBuilder().append(minute).append(":").append(second < 10 ? ("0" + second) : second).toString());
			
	        	final Runnable notification = new Runnable() {
	        		public void run() {
	        			updateSeekBarProgress();
	        		}
		    	};
			
		    	// Relies on handler from loadCurrentTrack; the runnable calls back into this
		    	// method, which forms the loop.
		    	handler.postDelayed(notification, 1000);
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
        }
    }

	/**
	 * Delegate callback: the service is buffering, so taps are blocked and the spinner is shown.
	 */
	public void trackStartedLoading() {
		setLoading(true);
	}

	public void trackStartedPlaying() {
		Log.i(getClass().getSimpleName(), "trackStatedPlaying()");
		
		// setLoading(false) sets the play icon, so the pause icon must be set after it.
		setLoading(false);
		
		//Set Play Button Image
		if(getView() != null) {
			ImageButton playPauseButton = (ImageButton) this.getView().findViewById(R.id.playPauseButtonRadio);
			
			// The string resource bMusicPlayerLarge equal to "Y" picks the circular pause icon.
			if(getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
				playPauseButton.setImageResource(R.drawable.pause_flat_circle);
			} else {
				playPauseButton.setImageResource(R.drawable.pause_flat);
			}
		}
				
		//Update Notification
		boolean bShowNotification = true;
		String sTitle = "Listen Live";
		
		// Uses the label text, which may hold stream metadata, and falls back to "Listen Live"
		// when the view is gone.
		TextView titleTextView = getView() != null ? (TextView) getView().findViewById(R.id.titleTextViewPlayerRadio) : null;
		
		if(titleTextView != null) {
			sTitle = (String) titleTextView.getText();
		}
		
		
		if(bShowNotification == true) {
			
			 Bitmap largeIcon = null;
			
			// The album bitmap is scaled to 100x100 px for the large icon; without a drawable, the
			// launcher icon is used instead.
			if(albumImageView != null) {
				BitmapDrawable bitDraw = (BitmapDrawable) albumImageView.getDrawable();
	
				if(bitDraw != null) {
					largeIcon = bitDraw.getBitmap();
					largeIcon = Bitmap.createScaledBitmap(largeIcon, 100, 100, false); 
				}
			}
			
			if(largeIcon == null) {
				BitmapDrawable bitDraw = (BitmapDrawable) ContextCompat.getDrawable(getActivity(), R.drawable.ic_launcher);
				largeIcon = bitDraw.getBitmap();
			}
			
			// Ongoing, so the user cannot swipe it away; only the cancel calls elsewhere in the
			// class remove it.
			NotificationCompat.Builder mBuilder =
			        new NotificationCompat.Builder(getActivity())
			        .setSmallIcon(R.drawable.ic_launcher)			        
			        .setLargeIcon(largeIcon)
			        .setContentTitle(sTitle)
			        .setContentText(getActivity().getResources().getString(R.string.app_name))			        
			        .setOngoing(true);
	
	
			// Creates an Intent for the Activity
			Intent notifyIntent = new Intent(getActivity(), MainActivity.class);
			
			// The intent uses the launcher's action and category, so a tap on the notification
			// opens MainActivity.
			notifyIntent.setAction(Intent.ACTION_MAIN);
			notifyIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			
			// Creates the PendingIntent
			PendingIntent notifyPendingIntent =
			        PendingIntent.getActivity(
			        		getActivity(),
			        0,
			        notifyIntent,
			        0
			);
			
			mBuilder.setContentIntent(notifyPendingIntent);
			
			NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
	        
			notificationManager.notify(NOTIFICATION_ID, mBuilder.build());
		}
		
		// Starts the elapsed-time loop for the new playback.
		updateSeekBarProgress();

	}

	/**
	 * Delegate callback: shows the play icon and removes the notification.
	 */
	public void trackPaused() {
		if(playPauseButton != null) {
			playPauseButton.setImageResource(R.drawable.play_flat_circle);
		}	
				
		NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_ID);
	}

	/**
	 * No-op; a live stream has no progress to show here.
	 */
	public void trackUpdated(int position) {
		
	}

	
	/**
	 * Decides in the background which header URL, if any, to download. onPostExecute then
	 * downloads the image and saves it as radio_photo.jpg for onCreateView to load next time.
	 */
	public class RefreshHeaderTask extends AsyncTask<String, Void, String> {	
			
	 @SuppressWarnings("unused")
	public RefreshHeaderTask(RadioFragment activity) {
	 }
	 
	 @Override
	 protected String doInBackground(String... urls) {
	  
	  // Stays null when no newer header is found or any step fails; null means no download.
	  String headerURL = null;
	  
	  Log.v(getClass().getSimpleName(), "Radio sHeaderDate:  " + FeedAccount.getHeaderDate());	 
	  Log.v(getClass().getSimpleName(), "Radio sHeaderURL: " + FeedAccount.getHeaderURL());
	  
	  // Without a stored header date or URL it fetches and parses the XML at refreshHeaderURL;
	  // otherwise it only compares the stored date through shouldUpdateHeader.
	  if(FeedAccount.getHeaderDate().equalsIgnoreCase("") || FeedAccount.getHeaderURL().equalsIgnoreCase("")) {
			  
		  String refreshCheckURL = FeedAccount.getInstance().refreshHeaderURL();			 
		  String str = "";
		  InputStream inStream = null;
	    
			  Log.v(getClass().getSimpleName(), "refreshCheckURL: " + refreshCheckURL);
			  
			  if(refreshCheckURL != null) {
		    try {
		     URL url = new URL(refreshCheckURL);
		     URLConnection con = url.openConnection();
		             // Both timeouts are set, so a stalled server frees this thread after about 20
		             // seconds per phase.
		             con.setConnectTimeout((int) TimeUnit.SECONDS.toMillis(RadioFragment.timeoutSeconds));
		             con.setReadTimeout((int) TimeUnit.SECONDS.toMillis(RadioFragment.timeoutSeconds));
		     inStream = con.getInputStream();
		     
		     BufferedReader in = new BufferedReader(new InputStreamReader(inStream));
		     String nextLine;
		        
		     // Lines are joined without their line breaks before parsing.
		     while ((nextLine = in.readLine()) != null) {
		             str = str + nextLine;		             
		        }
		     	
		     in.close();

		        // Parse and network exceptions are caught below, so headerURL stays null.
		        headerURL = parseHeaderURL(str);	        
		    } catch(Exception e) {
		     e.printStackTrace();
		    } finally {
		     if(inStream != null) {
		      try {
		       inStream.close();
		      } catch (IOException e) {
		       e.printStackTrace();
		      }
		     }
		    }
			  } 
	  } else {
		  Log.v(getClass().getSimpleName(), "Use Stored Values to check header");
		  
		  try {
			// A ParseException from the date comparison is caught and leaves headerURL null.
			if(FeedAccount.getInstance().shouldUpdateHeader(getActivity(), FeedAccount.getHeaderDate()) == true) {
				Log.v(getClass().getSimpleName(), "More recent header available.  Update It.");
				headerURL = FeedAccount.getHeaderURL();
			} else {
				Log.v(getClass().getSimpleName(), "Checked Header Date.  No need to update");
			}
		} catch (ParseException e1) {					
			e1.printStackTrace();
		}
		  
	  }
	  
	  return headerURL;
	 }
	 
	 /**
	  * Walks the XML for a radiophoto element. If its lastupdate attribute is not newer according
	  * to shouldUpdateHeader, it returns null at once; otherwise it returns the first
	  * non-whitespace text inside it. An element without lastupdate has its text returned
	  * unconditionally. Returns null at the end of the document if none is found.
	  */
	 private String parseHeaderURL(String feedStr) throws Exception {
	  
	  	Log.v(getClass().getSimpleName(), "parseHeaderURL");
	  
	  	String foundURL = null;	  
	    XmlPullParserFactory pullParserFactory;
	    	    
        pullParserFactory = XmlPullParserFactory.newInstance();
        XmlPullParser parser =  pullParserFactory.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(feedStr));
	    	    
        int eventType = parser.getEventType();
	          
        String currentTag = "";
	          
        while (eventType != XmlPullParser.END_DOCUMENT){
        	
        	// TEXT events have no name, so currentTag keeps the last start or end tag name seen.
        	if(parser.getName() != null) {
        		currentTag = parser.getName();
        	}
	    
	        switch(eventType){
	        case XmlPullParser.START_TAG:
	         if(currentTag.equalsIgnoreCase("radiophoto")){
	          //Check the "lastupdate" attribute to see if the header changed
	         	for (int i = 0; i < parser.getAttributeCount(); i++) {
	         		String attrib = parser.getAttributeName(i);
	         		
	         		if(attrib.equalsIgnoreCase("lastupdate")) {
	         			// A null namespace works for the lookup because namespace processing is
	         			// turned off above.
	         			String updateDate = parser.getAttributeValue(null, attrib);
		         		
	         			if(FeedAccount.getInstance().shouldUpdateHeader(getActivity(), updateDate) == false) {
		        		  	Log.v(getClass().getSimpleName(), "Checked Header Date.  No need to update");
		        		  	return foundURL;
	         			}	    
	         		}
	         	}	         		            
	         }
	         
	         break;
	        case XmlPullParser.TEXT:
	         if(currentTag.equalsIgnoreCase("radiophoto") && !parser.isWhitespace()){
	          //The image URL is the text inside the radiophoto tag
	         	Log.v(getClass().getSimpleName(), "More recent header available.  Update It.");
	          
	         	foundURL = parser.getText();
	         	return foundURL;
	         }
	         break;
	        }        

	        //Loop
	        eventType = parser.next();
        }
	          
		Log.v(getClass().getSimpleName(), "Reached End of Document so Return");	 	     
	    return foundURL;
	    
	 }
	 
	 /**
	  * Runs on the UI thread; returns early if the fragment's view has already been destroyed.
	  */
	 @Override
	 protected void onPostExecute(String url) {
		 
	  if(getView() == null) {
		  return;
	  }

	  // With no URL there is nothing to download, so only the spinner from onPageSelected is
	  // hidden.
	  if(url == null) {
		  
		  View parentView = (View) getView().findViewById(R.id.albumImageViewRadio).getParent();
			
			if(parentView != null) {
				ProgressBar spinner = (ProgressBar) parentView.findViewById(R.id.progressBar);

				if(spinner != null) {
					spinner.setVisibility(View.INVISIBLE);
				}
			}
	  } else {
		  // The delegate receives the downloaded bitmap, or null, once the download finishes.
		  new DownloadImageTask((ImageView) getView().findViewById(R.id.albumImageViewRadio),
		     new DownloadImageTask.DownloadImageDelegate() {
		      
		      public void imageDownloadFinished(ImageView imgView, Bitmap img) {
		    	  
		    	  // Checked again because the download can finish after the fragment has been
		    	  // detached.
		    	  if(getView() == null || getActivity() == null) {
		    		  return;
		    	  }
		    	  
		    	  View parentView = (View) getView().findViewById(R.id.albumImageViewRadio).getParent();
		    	  
		    	  if(img == null) {
		    		  if(parentView != null) {
							ProgressBar spinner = (ProgressBar) parentView.findViewById(R.id.progressBar);

							if(spinner != null) {
								spinner.setVisibility(View.INVISIBLE);
							}
						}
		    	  } else {
		    		  //Save Image to local storage
		    		  File file = getActivity().getFileStreamPath("radio_photo.jpg");
		    		  
		    		  // Any old file is deleted, then the bitmap is written as JPEG at quality 100
		    		  // in MODE_PRIVATE internal storage.
		    		  if(file.exists()) {
		    			  file.delete();
		    		  }
		    		  
		    		  FileOutputStream out = null;
		    		  try{
		    		      
		    		      out = getActivity().openFileOutput("radio_photo.jpg", Context.MODE_PRIVATE);
		    		      img.compress(Bitmap.CompressFormat.JPEG, 100, out);
		    		      out.flush();
		    	          
		    		  } catch (Exception e) {
		    		      e.printStackTrace();
		    		  } finally {
		    		      try {
		    		    	  if(out != null) {
		    		    		  out.close();
		    		    	  }
		    		      } catch (IOException e) {
		    		          e.printStackTrace();
		    		      }
		    		  }
		    		  
					 if(parentView != null) {
						ProgressBar spinner = (ProgressBar) parentView.findViewById(R.id.progressBar);

						if(spinner != null) {
							spinner.setVisibility(View.INVISIBLE);
						}
					}
		    	  }
		      }
		     }
		    ).execute(url);
	  }
	 }
	}
	
	/**
	 * Delegate callback: resets the button, removes the notification and unblocks taps.
	 */
	public void trackEndedPlaying() {				
		Log.i(getClass().getSimpleName(), "trackEndedPlaying");
		
		if(playPauseButton != null) {
			playPauseButton.setImageResource(R.drawable.play_flat_circle);
		}		
		
		NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_ID);		
		
		this.setLoading(false);
	}

	/**
	 * Shows both codes as "errorID/extra" in the dialog. The dialog is wrapped in try because the
	 * fragment may no longer have a usable activity. Finally it sets the service's track index to
	 * -1.
	 */
	public void trackError(int errorID, int extra) {
		
		NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_ID);
		
		try {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		builder.setTitle("Error")
		.setMessage("There was an error playing the specified audio (" + errorID + "/" + extra + "). Please try again later.")
		.setPositiveButton("OK", new DialogInterface.OnClickListener() 
		{
			public void onClick(DialogInterface dialog, int which) {
			}
		})
		.show();
		} catch(Exception e) {
			//Do nothing here.
		}

		this.setLoading(false);
		
		if(playPauseButton != null) {
			playPauseButton.setImageResource(R.drawable.play_flat_circle);
		}
		
		MediaPlayerService.getInstance().setTrackIndex(-1);
	}
	
	/**
	 * Delegate callback: shows the play icon and removes the notification, but leaves the loading
	 * state as it is.
	 */
	public void trackStopped() {			
		Log.i(getClass().getSimpleName(), "trackStopped()");
		
		if(playPauseButton != null) {
			playPauseButton.setImageResource(R.drawable.play_flat_circle);
		}
		
		NotificationManager notificationManager = (NotificationManager) getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancel(NOTIFICATION_ID);
		
	}

	/**
	 * Posts showBanner to the main looper from doInBackground because views may be touched only on
	 * the UI thread; the result is always null.
	 */
	public class LoadBannerTask extends AsyncTask<String, Void, String> {
			
		/**
		 * Ad sizes are in dp and are converted to pixels with the screen density before use.
		 */
		private static final int BANNER_AD_WIDTH = 320;
	    private static final int BANNER_AD_HEIGHT = 50;
	    
	    private static final int MED_BANNER_WIDTH = 480;    
	    private static final int MED_BANNER_HEIGHT = 60;
	    
	    private static final int IAB_LEADERBOARD_WIDTH = 728;
	    private static final int IAB_LEADERBOARD_HEIGHT = 90;
	    		
	 @Override
	 protected String doInBackground(String... params) {
		    	  
	  Handler mainHandler = new Handler(Looper.getMainLooper());
			 
	  Runnable myRunnable = new Runnable() {
	      @Override
	      public void run() {	    	  
	     showBanner();
	      }
	  };
	  mainHandler.post(myRunnable);
	  
	  return null;   
	 }
	 
	 @SuppressLint("CutPasteId")
	private void showBanner() {
		String sZoneID = "";
		
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
						
		sZoneID = sharedPrefs.getString("AdPublisherID", "");							
		
		try {
			// A banner is built only when the bOverrideAd resource is not "Y", the ID is neither
			// "0" nor empty, and it differs from the current ID, ignoring case.
			if(!(getResources().getString(R.string.bOverrideAd).equals("Y")) && !sZoneID.equals("0") && !sZoneID.equals("") && !sZoneID.equalsIgnoreCase(sCurrentPubID)) {

				Log.i(getClass().getSimpleName(), "Load AdView for Publisher ID: (" + sZoneID + ")");
												
				RelativeLayout layout = (RelativeLayout) getView().findViewById(R.id.admob);
				layout.removeAllViews();
				
				// A zone ID starting with "mm" selects the Millennial view; String.replace strips
				// every "mm" in the ID, not only the leading one.
				if(sZoneID.startsWith("mm")) {
					
					Log.i(getClass().getSimpleName(), "Load Millennial Media");
					
					sCurrentPubID = sZoneID;
					
					adViewMM = new MMAdView(getActivity());
					String sZoneIDalt = sZoneID.replace("mm", "");
					adViewMM.setApid(sZoneIDalt);
					adViewMM.setId(MMSDK.getDefaultAdId()); 
					
					int placementWidth = BANNER_AD_WIDTH;
					int placementHeight = BANNER_AD_HEIGHT;

					// Picks the widest size the screen fits. Example: 1080 px at density 3.0 fits
					// neither 2184 px nor 1440 px, so 320x50 is used; 1536 px at density 2.0 fits
					// 1456 px, so 728x90 is used.
					if (canFit(IAB_LEADERBOARD_WIDTH)) {
						placementWidth = IAB_LEADERBOARD_WIDTH;
						placementHeight = IAB_LEADERBOARD_HEIGHT;

					} else if (canFit(MED_BANNER_WIDTH)) {
						placementWidth = MED_BANNER_WIDTH;
						placementHeight = MED_BANNER_HEIGHT;
					}		
					
					adViewMM.setWidth(placementWidth);
					adViewMM.setHeight(placementHeight);
					
					Log.i(getClass().getSimpleName(), "Placement Width = " + placementWidth + ", Height = " + placementHeight);
					
					// Converts dp to px; for example, 50 dp at density 2.0 becomes 100 px.
					int width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placementWidth, getResources().getDisplayMetrics());
					int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, placementHeight, getResources().getDisplayMetrics());
					
					RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, height);
	            	layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		            layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
	            	layout.addView(adViewMM, layoutParams);
	            	
	            	Map<String, String> metaData = new HashMap<String, String>();
					metaData.put("keywords", getResources().getString(R.string.description));
					
					MMRequest request = new MMRequest();
					request.setMetaValues(metaData);
					adViewMM.setMMRequest(request);	
					
					// The listener gets the container and the pixel height of the placement.
					adViewMM.setListener(new AdListener(layout, height) );  
							
					adViewMM.getAd();
					
					//Refresh Handler
					if(adViewMM != null) {
						// adViewMM was just assigned, so this check always passes.
						mmHandler = new RefreshHandler(adViewMM);
					} 
					
					mAdType = "millennial";
					
					//Clear the AdMob Ad Views
					adView = null;

				} else {
					Log.i(getClass().getSimpleName(), "Load AdMob");
					sCurrentPubID = sZoneID;
					
					adView = new AdView(getActivity());
					adView.setAdUnitId(sZoneID);
					adView.setAdSize(AdSize.SMART_BANNER);
			    
				    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				    
				    layout.addView(adView, params);		    
				    
				    adView.loadAd(new AdRequest.Builder().build());
				    
				    mAdType = "admob";
				    
				  	//Clear the Millennial Ad Views
					adViewMM = null;					
					mmHandler = null;
				}
				
				
			}
			
			// An empty or "0" ID removes a banner only if one is recorded. Storing the new ID
			// makes later calls skip this branch.
			if(sZoneID.equals("0") || sZoneID.equals("")) {
				if(!sCurrentPubID.equalsIgnoreCase("0") && !sCurrentPubID.equalsIgnoreCase("")) {
					Log.i(getClass().getSimpleName(), "Remove Banner");
					
					//Remove Current Ad
					RelativeLayout layout = (RelativeLayout) getView().findViewById(R.id.admob);
					layout.removeAllViews();
					
					mAdType = "";
					sCurrentPubID = sZoneID;
					
					//Clear the AdMob Ad Views
					adView = null;
					//Clear the Millennial Ad Views
					adViewMM = null;					
					mmHandler = null;
				}
			} 
    	} catch(Exception ex) {
    		ex.printStackTrace();
    	}
	 }
	 
	 /**
	  * Converts the ad width from dp to px and compares it with the screen width in pixels.
	  */
	 protected boolean canFit(int adWidth) {
    	int adWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, adWidth, getResources().getDisplayMetrics());
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        return metrics.widthPixels >= adWidthPx;
    }
	}
	
	/**
	 * Forwards the tap to the play button's listener; callOnClick needs API 15.
	 */
	public void btnTopFrame_onClick(View v) {
		ImageButton playPauseButton = (ImageButton) this.getView().findViewById(R.id.playPauseButtonRadio);
		playPauseButton.callOnClick();
	}

	/**
	 * No-op; a live stream has no duration to show.
	 */
	public void updateDuration(int iDuration) {

	}
	
	
	/**
	 * May be called from any thread, so the label update is posted to the UI thread. A null or
	 * empty title falls back to the stream name.
	 */
	public void updateMetadata(final String title)	{		
		
	    if(getActivity() != null) {	
	    	
	    	final String titleFinal;
	    
	    	if(title == null || title.equalsIgnoreCase("")) {
	    		titleFinal = mStreamName;
	    	} else {
	    		titleFinal = title;
	    	}
	    	
			getActivity().runOnUiThread(new Runnable(){
	
				public void run() {
					if(getView() != null) {								
						final TextView titleTextView = (TextView) getView().findViewById(R.id.titleTextViewPlayerRadio);
						
						if(titleTextView != null) {
							titleTextView.setText(titleFinal);
						}
					}
				}
			});
	    }		
	}    	
    
    /**
     * Requires a non-null view. The label text wins over mStreamName whenever the label exists.
     */
    public String getCurrentTitle() {
    	String sTitle = mStreamName;
    	
    	TextView titleTextView = (TextView) getView().findViewById(R.id.titleTextViewPlayerRadio);
		
		if(titleTextView != null) {
			sTitle = (String) titleTextView.getText();
		}
    	
    	return sTitle;
    }
    
}
