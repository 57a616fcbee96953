/*
 * Builds the music player screen for the account selected in the FeedAccount singleton, and starts
 * or resumes playback through the MediaPlayerService singleton. loadCurrentTrack chooses a path by
 * account type and playback state: JSON track lists, RSS feed items, a live radio stream, or an
 * embedded Mixcloud widget. If the current selection is already playing or paused, it only redraws
 * the metadata; otherwise it resolves a playable URL or local file and hands it to the service.
 * Stream resolution runs in the nested SoundCloudAPIResolveTask, which reports back through its
 * delegate. After loading, it wires the transport, repeat and buy/download buttons from the same
 * selection.
 */
package com.lorrolor.music;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.util.DisplayMetrics;
import android.util.Log;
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
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import com.lorrolor.BVActivity;
import com.lorrolor.Connectivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;
import com.lorrolor.SearchTask;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.soundcloud.api.Stream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Player activity that receives MediaPlayerService callbacks and SearchTask results, and keeps the
 * current track's title, artist, permalink and artwork URL in its fields. loadCurrentTrack is its
 * single entry point for showing the selected track and is also re-entered from the play/pause
 * button.
 */
@SuppressLint("InlinedApi") 
public class MusicPlayerActivity extends BVActivity implements MediaPlayerService.MediaPlayerServiceDelegate, SearchTask.SearchTaskDelegate {
	
	// Maps account type ordinals to the case numbers used in loadCurrentTrack
	private static int[] $SWITCH_TABLE$com$lorrolor$music$FeedAccount$AccountType;
	
	/**
	 * Analytics tracker that receives "Songs", "Listen Live" and "Buy Song" events;
	 * loadCurrentTrack calls send on it with no null check, so it must be set before the first
	 * load.
	 */
	private Tracker myTracker;
	
	/**
	 * Link to the current item: permalink_url for JSON tracks, the feed guid for RSS items, the
	 * site string for live streams, and the Mixcloud page that the SSL-error handler opens.
	 */
	private String sPermalink;
	private String sTitle;
	/**
	 * Filled from a JSON track's download_url when the field exists; it is not cleared between
	 * tracks, so it can keep the value from an earlier track.
	 */
	private String sDownloadURL;
	/**
	 * Replaced with a new Handler on every loadCurrentTrack call.
	 */
	private Handler handler;
	/**
	 * One-based position inside an album's "tracks" array; loadCurrentTrack subtracts one to get
	 * the array index, so the default 1 selects element 0.
	 */
	private int iTrack = 1;
	
	/**
	 * Static, so the repeat choice is shared by every instance of this activity for the life of
	 * the process; the repeat button toggles it.
	 */
	private static boolean repeat = false;
	
	/**
	 * Artwork URL most recently passed to DownloadImageTask; the Mixcloud path sets it from
	 * artwork_url_large instead.
	 */
	private String strImageURL = null;

	/**
	 * WebView that hosts the Mixcloud widget page; it is only set on the Mixcloud load path.
	 */
	private WebView mWebMixcloud;
	
	/**
	 * Artist text for the current item, taken from the JSON artist field, the RSS itunes:author,
	 * or the musictitle / app_name strings as fallbacks; it is also the default search term for
	 * related tracks.
	 */
	private String sArtist;
	
	/**
	 * Spinner shown while audio or the widget loads; every error path dismisses it, so it must
	 * exist before loadCurrentTrack runs.
	 */
	private ProgressDialog loadingDialog;
	
	// when set, the current selection is reloaded even if it is already playing
	private boolean bNextTrack = false;
	/**
	 * Set by the forward button before nextTrack and cleared on each fresh load; it holds whether
	 * the user skipped rather than the track ending.
	 */
	private boolean bIgnoreRepeat = false;
	
	/**
	 * Identifier of the track being loaded: a downloadId for saved files, the Audiomack id for
	 * single tracks, or the song_id for album entries.
	 */
	private String currentTrackId = "";
	/**
	 * Reset to false at the start of every loadCurrentTrack call.
	 */
	private boolean bAutoDownload = false;
	
	/**
	 * Compared with AT_LISTENLIVE in the play/pause handler, so a live stream that is not playing
	 * gets reloaded instead of toggled.
	 */
	private FeedAccount.AccountType mFeedType;
	
	/**
	 * Runs FeedAccount.preformStreamResolve off the UI thread and passes the resolved Stream to
	 * the delegate on the UI thread. An IOException is reported from the background thread itself,
	 * so the delegate's resolveError has to post any UI work back to the main thread.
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
									artworkURL = aTrackArray.getJSONObject(0).getJSONObject("user").getString("avatar_url");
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
							
							SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.US);
							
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
									// and 3 seconds, shown as "62:03". A value without all three
									// fields throws ParseException and shows the error dialog.
									Date date = format.parse(duration);
									
									Calendar cal = Calendar.getInstance();
								    cal.setTime(date);
									
									int seconds = cal.get(Calendar.SECOND) % 60;
									int minutes = cal.get(Calendar.MINUTE) + cal.get(Calendar.HOUR) * 60;
									((TextView)findViewById(R.id.timeLeftTextView)).setText(minutes + ":" + (seconds < 10 ? "0" + seconds : seconds));
			    				}
							}
							
							String createdDate = item.get("pubDate");
							// pubDate is parsed as an RFC 822-style date with US day and month
							// names and shown as "MMM dd, yyyy".
							SimpleDateFormat format2 = new SimpleDateFormat("ccc, d MMM yyyy HH:mm:ss z", Locale.US);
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
									artworkURL = aTrackArray.getJSONObject(0).getJSONObject("user").getString("avatar_url");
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
							// string, or the app name if that is empty. Here duration, created_at
							// and description are read without has() checks, so a track missing
							// any of them shows the error dialog.
							if (getResources().getString(R.string.bMusicPlayerLarge).equals("Y") == false) {
								sArtist = getResources().getString(R.string.musictitle);
								if( sArtist.equals("")) sArtist = getResources().getString(R.string.app_name);
								((TextView)findViewById(R.id.artistTextView)).setText(sArtist); 
								
								// Milliseconds to m:ss, as in the refresh path: for example, 61000
								// gives "1:01".
								int duration = trackObject.getInt("duration");
								long seconds = (duration / 1000) % 60;
								long minutes = (duration / 1000) / 60;
								
								((TextView)findViewById(R.id.timeLeftTextView)).setText(minutes + ":" + (seconds < 10 ? "0" + seconds : seconds));
								
								String createdDate = trackObject.getString("created_at");
								SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ZZZ", Locale.US);
									
				    			Date date = format.parse(createdDate);
				    			String dateStr = DateFormat.format("MMM dd, yyyy", date).toString();
				    			
								((TextView)findViewById(R.id.dateTextView)).setText(dateStr);
				    			
				    			String desc = trackObject.getString("description");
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
					        	FeedAccount.getInstance().setTrackIndex(iTrackIndex);
					        	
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
							
							SimpleDateFormat format = new SimpleDateFormat("HH:mm:ss", Locale.US);
							
							String duration = item.get("itunes:duration");
			    			int seconds;
			    			int minutes;
			    			int hours;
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
									Date date = format.parse(duration);
									
									Calendar cal = Calendar.getInstance();
								    cal.setTime(date);
									
									seconds = cal.get(Calendar.SECOND) % 60;
									minutes = cal.get(Calendar.MINUTE);
									hours  = cal.get(Calendar.HOUR) * 60;
									minutes += hours;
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
}
