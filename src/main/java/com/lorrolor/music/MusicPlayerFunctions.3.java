/*
 * Loads the selected track into the player screen and wires up its controls. It also acts as
 * delegate for the media service, search, stream-resolution and download tasks. loadCurrentTrack
 * reads the player account type and selection index from the FeedAccount singleton. For a
 * selection that is already playing or paused, it only refreshes the screen. Otherwise it fills
 * the title, artist, artwork, duration, date and description views and hands a URL or local file
 * path to the MediaPlayerService singleton, with RSS feed items, JSON track arrays, a live radio
 * list and an embedded web widget each taking their own branch. Afterwards it attaches play, next,
 * previous, repeat and buy/download/delete handlers, while the fields bNextTrack, bIgnoreRepeat
 * and iTrack carry state from a button press into the next load.
 */
package com.lorrolor.music;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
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
import com.lorrolor.BVActivity;
import com.lorrolor.Connectivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.R;
import com.lorrolor.SearchTask;
import com.lorrolor.music.FeedAccount.AccountType;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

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
 * Keeps per-screen player state in instance fields, except repeat, which is static and so survives
 * across instances. The activity, tracker and loading dialog are used on every branch of
 * loadCurrentTrack without a null check, so they must be set before it runs.
 */
@SuppressLint("InlinedApi")
public class MusicPlayerFunctions implements MediaPlayerService.MediaPlayerServiceDelegate, SearchTask.SearchTaskDelegate, GetAudioMackStreamTask.GetAudioMackStreamTaskDelegate, DownloadFileTask.DownloadFileTaskDelegate {

	// Lookup from AccountType ordinal to the case index used in loadCurrentTrack
	private static int[] $SWITCH_TABLE$com$lorrolor$music$FeedAccount$AccountType;

	/**
	 * Views are looked up on this activity by id on every load. Only the artist labels,
	 * description web view, layout search strip and buy buttons are null-checked, so the other
	 * views must exist in the layout.
	 */
	private BVActivity activity;
	
	/**
	 * The play button compares this with AT_LISTENLIVE to decide whether a stopped player restarts
	 * the stream by reloading.
	 */
	private AccountType mFeedType;
	
	// Audio Player
	private static boolean repeat = false;
	
	/**
	 * 1-based position inside a collection's "tracks" array. The JSON branch subtracts one before
	 * indexing, so the value 1 reads element 0.
	 */
	private int iTrack = 1;
	
	/**
	 * When true, loadCurrentTrack reloads even if the current selection is playing or paused. It
	 * is cleared as soon as such a reload starts.
	 */
	private boolean bNextTrack = false;
	/**
	 * Set by the forward button just before nextTrack, and cleared at the start of every reload,
	 * so it lasts for one transition only.
	 */
	private boolean bIgnoreRepeat = false;
	
	/**
	 * Receives one "Songs", "Listen Live" or "Buy Song" event per load or purchase tap, with the
	 * app name as category.
	 */
	private Tracker myTracker;
	
	/**
	 * Shown before a network load. The failure dialogs here dismiss it, and the widget branch
	 * dismisses it when page progress reaches 100.
	 */
	private ProgressDialog loadingDialog;
	
	/**
	 * Web view used by the widget branch. It is reassigned and reconfigured on each widget load.
	 */
	private WebView mWebMixcloud;
	
	/**
	 * Details of the loaded track. Branches only overwrite the keys the item actually has, so a
	 * value can carry over from an earlier track.
	 */
	private String sArtist;
	private String sPermalink;
	private String sTitle;
	private String sDownloadURL;
	
	/**
	 * Id of the track being loaded: the digits of the feed guid, the JSON "id", or a collection's
	 * "song_id". It names the local download file and feeds the downloaded checks for the
	 * buy/download button.
	 */
	private String currentTrackId = "";
	
	/**
	 * Replaced with a fresh Handler on every load that gets past the account check.
	 */
	private Handler handler;
	
	/**
	 * Reset to false on each load, before any branch runs.
	 */
	private boolean bAutoDownload = false;
	
	/**
	 * Shows the current selection and starts playback when needed, in a fixed order: controls are
	 * set, content is loaded by account type, then handlers are attached. Every failure path shows
	 * a dialog, dismisses loadingDialog and returns before the handlers are attached; the
	 * no-account path skips them too.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	public void loadCurrentTrack() {
		
		// Runs first on every path, including the no-account error path below.
		setPlayerControls();
		
		// Without a player account type nothing can be loaded, so an error is shown and its OK
		// button collapses the mini player.
		if(FeedAccount.getInstance().getAcctTypePlayer() == null) {
        	//Show Error
			AlertDialog.Builder builder;
			// Lollipop and later get the Material light alert theme, while older releases get the
			// default theme. Every dialog in this method makes the same choice.
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		        builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
		    } else {
		        builder = new AlertDialog.Builder(activity);
		    }
        	builder	.setTitle("Error")
	        		.setMessage("Please reload the track.")
	        		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	        			public void onClick(DialogInterface dialog, int which) {
	        				collapseMiniPlayer();
	        			}
	        		})
	        		.show();
        	
        	// show() returns at once, so the loading dialog is dismissed while the alert is still
        	// on screen.
        	loadingDialog.dismiss();
        	
		} else {
			
			// Resource flags in this method are string values compared against "Y". The dark theme
			// only blackens descFrame here; each branch styles its description HTML on its own.
			if(activity.getResources().getString(R.string.bDarkTheme).equals("Y")) {
				Log.v(getClass().getSimpleName(), "Set Dark Theme");
				
				// Dark background for the description frame
				LinearLayout descFrame = (LinearLayout) activity.findViewById(R.id.descFrame);
				descFrame.setBackgroundColor(Color.BLACK);
			}
			
			// Indexes whichever list the account type selects below. It is not range-checked at
			// this point.
			int selectionIndex = FeedAccount.getInstance().getSelectionIndexPlayer();
			
			//Load Song
			handler = new Handler();
			
			bAutoDownload = false;
			
			// When the same selection is already playing or paused and no next-track load was
			// requested, loadTrackURL is not called and setPlayerContent only refreshes the
			// screen. Reopening the player therefore does not restart the track.
			if(!bNextTrack && (MediaPlayerService.getInstance().isCurrentSelectionPlaying() || MediaPlayerService.getInstance().isCurrentSelectionPaused())) {
				setPlayerContent();
			} else {
			
				// Both flags are consumed here, so the next plain open of the player will not
				// force another reload.
				bNextTrack = false;
				bIgnoreRepeat = false;
				
				// Dispatches on the case index mapped from the player account type's ordinal.
				// Types with no case hit default, load nothing, and still get the control
				// handlers.
				switch ($SWITCH_TABLE$com$lorrolor$music$FeedAccount$AccountType()[FeedAccount.getInstance().getAcctTypePlayer().ordinal()]) {
				
					// RSS music feeds
					case 2:
					case 3:
					case 5: {
						
						// Shown for every feed item, because feed audio is always loaded from its
						// media URL.
						loadingDialog.show();
						
						// The mini player artwork goes back to the default so the previous track's
						// image does not stay up while the new one loads.
						if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
							// Reset mini player artwork
							ImageView miniPlayerAlbum = (ImageView) activity.findViewById(R.id.miniPlayerAlbum);
							miniPlayerAlbum.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.default_album));
						}
						
						List<Map<String, String>> feedItems;
						String sFeedURL;
						// The second feed slot has its own item list and feed URL; every other
						// feed type here reads the first slot.
						if(FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_MUSICFEED2) {
							feedItems = FeedAccount.getInstance().getFeedItems2();
							sFeedURL = FeedAccount.getInstance().getFeedURL2();
						} else {
							feedItems = FeedAccount.getInstance().getFeedItems();
							sFeedURL = FeedAccount.getInstance().getFeedURL();
						}
						
						// Feed items are maps keyed by tag names such as "title", "guid",
						// "itunes:image:href", "itunes:duration" and "media:url".
						Map<String, String> item = feedItems.get(selectionIndex);
						String title = item.get("title");
						
						// The title is set before any file or network work, so it stays visible
						// even if a later step fails into an error dialog.
						TextView titleTextView = (TextView) activity.findViewById(R.id.titleTextViewPlayer);
	                	titleTextView.setText(title);
	                	
	                	if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
	            			
	                		TextView miniPlayerSongName = (TextView) activity.findViewById(R.id.miniPlayerSongName);
	                    	miniPlayerSongName.setText(title);
	        			}
	                	
	                	try {
							String trackId = item.get("guid");
							if(trackId != null) {
	                        	// Keeps only the digits of the guid, e.g. "track-12/ab3" becomes
	                        	// "123"; a missing guid gives the empty string. The result names
	                        	// the cached artwork file "<id>.jpg" and becomes currentTrackId.
	                        	trackId = trackId.replaceAll("[\\D]","");
	                        } else {
								trackId = "";
							}
							currentTrackId = trackId;

	                    	ImageView albumImageView = (ImageView) activity.findViewById(R.id.albumImageView);
	                    	
	                    	boolean bLocalCopy = false;
	                    	
	                    	// getFileStreamPath resolves the name inside the app's private files
	                    	// directory. A cached image there is shown without a network fetch.
	                    	File newFile = activity.getFileStreamPath(trackId + ".jpg");
	        				if(newFile.exists() == true) {
	        					
	        					FileInputStream in = null;
	    	                    try {   
	    	                    	in = new FileInputStream(newFile);
	    	                    	
	    	                    	// decodeStream returns null for data it cannot decode, which
	    	                    	// clears the image; bLocalCopy still becomes true in that
	    	                    	// case, so no download is tried.
	    	                    	Bitmap img = BitmapFactory.decodeStream(in);
	    	                    	albumImageView.setImageBitmap(img);
	    	                    	
	    	                    	if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
	                        			
	                        			// Set Mini Player Image
	                    				ImageView miniPlayerAlbum = (ImageView) activity.findViewById(R.id.miniPlayerAlbum);
	                    				miniPlayerAlbum.setImageBitmap(img);
	                    			}
	    	                    	bLocalCopy = true;
	    	                    } catch (OutOfMemoryError e) {
	    	                       
	    	                    	// Running out of memory while decoding, or an I/O error, is
	    	                    	// only logged. bLocalCopy stays false, so the artwork is
	    	                    	// downloaded instead.
	    	                    	e.printStackTrace();
	    	                    	
	    	                    } catch (IOException e) {
	    	                    	
	    	                        e.printStackTrace();
	    	                    } finally {
	    	                        // The stream is closed whether decoding succeeded or not; a
	    	                        // failure to close is only logged.
	    	                        if (in != null) {
	    	                        	try {
	                                      in.close();
	                                  } catch (IOException e) {
	                                      e.printStackTrace();
	                                  }
	    	                        }
	    	                        
	    	                    }
	        				}
	        				
	        				// Runs only when no local copy was shown. It tries the item artwork
	        				// first, then the feed-level image; with neither, the album view keeps
	        				// whatever it already showed.
	        				if(bLocalCopy == false) {
	                        	String artworkURL = item.get("itunes:image:href");
								
								// If the artwork is not available from the item, use the feed
								if(artworkURL == null) {
									artworkURL = FeedAccount.getInstance().getFeedImageURL();
								}
								
								if(artworkURL != null) {
									if(activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
			                        	// The large player requests the variant whose URL has
			                        	// "-crop" in place of "-large". A URL without "-large" is
			                        	// left unchanged.
			                        	artworkURL = artworkURL.replace("-large", "-crop");
			                        }
			
			                        Log.i(getClass().getSimpleName(), "Download Image: " + artworkURL);
			                        // The task is handed the album view to fill, and the delegate
			                        // below receives the downloaded bitmap.
			                        DownloadImageTask fetchImage = new DownloadImageTask(albumImageView, new DownloadImageTask.DownloadImageDelegate()
			                        {
			                            public void imageDownloadFinished(ImageView imgView, Bitmap img)
			                            {
			                            	ImageView albumImageView = (ImageView) activity.findViewById(R.id.albumImageView);
			    				        	ViewGroup.LayoutParams params = albumImageView.getLayoutParams();
			    				        	// Copies the view's current width into its layout
			    				        	// height to make it square, e.g. a 720-pixel-wide view
			    				        	// gets a height of 720.
			    				        	params.height = albumImageView.getWidth();
			                            	
			                            	if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
			                        			
			                        			// Set Mini Player Image
			                    				ImageView miniPlayerAlbum = (ImageView) activity.findViewById(R.id.miniPlayerAlbum);
			                    				miniPlayerAlbum.setImageBitmap(img);
			                    			}
			                            }
			                        });
			                        fetchImage.execute(artworkURL);
								}
	                        }
	                    	
	                    	// The artist falls back first to the musictitle string, then to
	                    	// app_name when that is empty too.
	                    	sArtist = item.get("itunes:author");
							
							// Fall back to the music title if no author is given
							if(sArtist == null || sArtist.equals("")) {
								sArtist = activity.getResources().getString(R.string.musictitle);
							}
							
							// Set App Name if artist doesn't exist
							if(sArtist == null || sArtist.equals("")) {
								sArtist = activity.getResources().getString(R.string.app_name);
							}

							// Artist labels are looked up before casting because a layout may lack
							// them; a missing view is simply skipped.
							View tempView = activity.findViewById(R.id.artistTextViewPlayer);
							if(tempView != null) {
								TextView artistView = (TextView) tempView;
								artistView.setText(sArtist);
							}

							if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
	        					
								tempView = activity.findViewById(R.id.miniPlayerArtistName);
								if(tempView != null) {
									TextView artistView = (TextView) tempView;
									artistView.setText(sArtist);
								}
	                		}
							
							// Duration, date and description are filled only for the standard
							// player; the large layout shows none of them.
							if(!activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
		                    	SimpleDateFormat df = new SimpleDateFormat("HH:mm:ss", Locale.US);
		                    	
		                		String duration = item.get("itunes:duration");
		               		 	if(duration != null && !duration.equals("")) {
		               		 		
		               		 		// For feeds whose URL contains either of the two host names
		               		 		// checked, itunes:duration is a plain count of seconds. For
		               		 		// example, "185" gives 3 minutes and round(185 - 180) = 5
		               		 		// seconds, shown as "3:05". A non-integer value makes parseInt
		               		 		// throw into the generic error dialog.
		               		 		if(sFeedURL.contains("podomatic") || sFeedURL.contains("spreaker")) {
			                		 		
		               		 			int iMins = (int) Integer.parseInt(duration)/60;

		               		 			float fSec = Float.parseFloat(duration);
		               		 			fSec = Math.round(fSec - (iMins * 60));

		               		 			TextView timeLeft = (TextView) activity.findViewById(R.id.timeLeftTextView);
		               		 			// Seconds below 10 get a leading zero, so the label always
		               		 			// reads minutes, a colon and two second digits.
		               		 			timeLeft.setText(iMins + ":" + ((fSec < 10) ? ("0" + (int)fSec) : ((int)fSec)));

		               		 		} else {

		               		 			// Other feeds give HH:mm:ss, which is read back through a
		               		 			// Calendar, e.g. "00:04:07" shows as "4:07". A value in
		               		 			// any other shape throws ParseException and ends in the
		               		 			// generic error dialog.
		               		 			Date date = df.parse(duration);	
		               		 			Calendar cal = Calendar.getInstance();
		               		 			cal.setTime(date);

		               		 			int seconds = cal.get(Calendar.SECOND) % 60;
		               		 			int minutes = cal.get(Calendar.MINUTE) + (cal.get(Calendar.HOUR) * 60);

		               		 			TextView timeLeft = (TextView) activity.findViewById(R.id.timeLeftTextView);
		               		 			timeLeft.setText(minutes + ":" + ((seconds < 10) ? ("0" + seconds) : (seconds)));
		               		 		}

		               		 	}
		                		 
		                		String createdDate = item.get("pubDate");
			               		 
			               		// pubDate must match the day-name, day, month-name, year, time and
			               		// zone pattern; it is shown again as abbreviated month, two-digit
			               		// day and year. A missing or differently shaped value throws and
			               		// reaches the error dialog.
			               		SimpleDateFormat sdf = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss z", Locale.US);
			               		Date date = sdf.parse(createdDate);
			               		String dateStr = DateFormat.format("MMM dd, yyyy", date).toString();
			               		
			               		TextView dateTextView = (TextView) activity.findViewById(R.id.dateTextView);
			               		dateTextView.setText(dateStr);
		                		 
		                		String desc = item.get("itunes:summary");
		
		                		if(desc != null && activity.findViewById(R.id.descTextView) != null) {
		                			
		                			Log.v(getClass().getSimpleName(), "Desc 3: " + desc);
		                			
		                			// Newlines become <br/> because HTML rendering would otherwise
		                			// collapse them into spaces.
		                			desc = desc.replace("\n", "<br/>");

		                			if(activity.getResources().getString(R.string.bDarkTheme).equals("Y")) {
			                			// The dark theme pulls a stylesheet from the app's
			                			// drawable resources through a file URL; the light theme
			                			// renders the summary unstyled.
			                			desc = "<link rel=\"stylesheet\" href=\"file:///android_res/drawable/local.css\" type=\"text/css\" charset=\"iso-8859-1\" />" + desc;
			                		}
			                		
			                		WebView webView = (WebView) activity.findViewById(R.id.descTextView);
			                		webView.setWebChromeClient(new WebChromeClient());
			                		// After the chrome client is attached, the activity is fixed
			                		// to portrait before the HTML loads.
			                		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
			                		// The charset travels in the MIME type. Passing null as the
			                		// encoding means the HTML is taken as text, not base64.
			                		webView.loadData(desc, "text/html; charset=UTF-8", null);
		                		}
	                    	}
	                    	
	                    	// The permalink is the raw guid, not the digit-only id derived above.
	                    	sPermalink = item.get("guid");
	                    	sTitle = item.get("title");
	                    	
	                    	Log.v(getClass().getSimpleName(), "Permalink: " + sPermalink);
	                    	
	                    	Log.v(getClass().getSimpleName(), "Track Event: Songs, " + title);
			                myTracker.send(new HitBuilders.EventBuilder().setCategory(activity.getResources().getString(R.string.app_name)).setAction("Songs").setLabel(title).build());
	    					
	    					SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBarPlayer);
	    					// Reset so the seek bar does not keep the previous track's position
	    					// while the new one loads.
	    					seekBar.setProgress(0);
	                    	
							String url = item.get("media:url");
							
	                    	try {
								// A failure from the media service here gets its own "loading"
								// message, distinct from the "playing" message that the outer
								// catch shows.
								MediaPlayerService.getInstance().loadTrackURL(url);
								
	                    	} catch(final Exception e) {
								
								// The dialog is posted through runOnUiThread so it is built on the
								// UI thread; the return that follows skips attaching the control
								// handlers.
								activity.runOnUiThread(new Runnable() {
									public void run() {
	                            		AlertDialog.Builder builder;
	                        			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	                        		        builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
	                        		    } else {
	                        		        builder = new AlertDialog.Builder(activity);
	                        		    }
		                            	builder	.setTitle("Error")
		    	                        		.setMessage("There was an error loading the specified track. Please try again later.")
		    	                        		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		    	                        			public void onClick(DialogInterface dialog, int which) {
		    	                        		        collapseMiniPlayer();
		    	                        			}
		    	                        		})
		    	                        		.show();
	                            	
										loadingDialog.dismiss();
									}
								});
		                    		
	                    		e.printStackTrace();
	                    		return;
	                    	}
						} catch(OutOfMemoryError e) {
							
							// On running out of memory the dialog is shown directly, not posted,
							// and the method returns before any handlers are attached.
							AlertDialog.Builder builder;
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						        builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
						    } else {
						        builder = new AlertDialog.Builder(activity);
						    }
							builder .setTitle("Error")
					    			.setMessage("The memory on your phone is low so we can't load this audio right now.  Please close your app and try again.")
					    			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					    				public void onClick(DialogInterface dialog, int which) {
					    			        collapseMiniPlayer();
					    				}
					    			})
					    			.show();
							
							loadingDialog.dismiss();
							
							e.printStackTrace();
							return;
							
						} catch(final Exception e) {
							
							// Any other exception from the item, such as a parse error or a
							// missing value, shows the "playing" error on the UI thread and
							// returns.
							activity.runOnUiThread(new Runnable() {
			        			public void run() {
			                    		//Show Error Message
		                    			AlertDialog.Builder builder;
		                    			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		                    		        builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
		                    		    } else {
		                    		        builder = new AlertDialog.Builder(activity);
		                    		    }
		                    			
		                        		builder	.setTitle("Error")
		                        				.setMessage("There was an error playing the specified track. Please try again later.")
		                        				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
		                        		    		public void onClick(DialogInterface dialog, int which) {
		                        		                collapseMiniPlayer();
		                        		            }
		                        				})
		                        				.show();
			                        		
			        					loadingDialog.dismiss();
			        					
			        				}
			                    });
							
							e.printStackTrace();
							return;
						}
						break;
					}
						
					// JSON track lists
					case 1:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
					case 12:
					case 13:

						// Covers the JSON track types: the numbered AT_AUDIOMACK slots, the keyed
						// dictionary slot, the generic JSON feed and the default track array.
						try {
							if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
								// Reset mini player artwork
								ImageView miniPlayerAlbum = (ImageView) activity.findViewById(R.id.miniPlayerAlbum);
								miniPlayerAlbum.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.default_album));
							}
							
							JSONArray aTrackArray;
							JSONObject trackObject;
							
							// Each account type reads its own array. optJSONObject returns null
							// for an index outside the array, and a null trackObject then fails at
							// getString below, ending in the generic error dialog.
							if(FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK) {
								aTrackArray = FeedAccount.getInstance().getAmTrackArray();
								if(aTrackArray != null) {
									trackObject = aTrackArray.optJSONObject(selectionIndex);
								} else {
									trackObject = null;
								}							
							} else if(FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK2) {

								aTrackArray = FeedAccount.getInstance().getAmTrackArray2();
								if(aTrackArray != null) {
									trackObject = aTrackArray.optJSONObject(selectionIndex);
								} else {
									trackObject = null;
								}	
							} else if(FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK3) {

								aTrackArray = FeedAccount.getInstance().getAmTrackArray3();
								if(aTrackArray != null) {
									trackObject = aTrackArray.optJSONObject(selectionIndex);
								} else {
									trackObject = null;
								}
							} else if(FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK4) {

								aTrackArray = FeedAccount.getInstance().getAmTrackArray4();
								if(aTrackArray != null) {
									trackObject = aTrackArray.optJSONObject(selectionIndex);
								} else {
									trackObject = null;
								}
							} else if(FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK5) {

								aTrackArray = FeedAccount.getInstance().getAmTrackArray5();
								if(aTrackArray != null) {
									trackObject = aTrackArray.optJSONObject(selectionIndex);
								} else {
									trackObject = null;
								}
							} else if(FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK_DICT) {

								// The dictionary slot is keyed by the player's JSON key, while the
								// generic JSON feed uses its feed URL as the key.
								aTrackArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKeyPlayer());
								if(aTrackArray != null) {
									trackObject = aTrackArray.optJSONObject(selectionIndex);
								} else {
									trackObject = null;
								}
							} else if(FeedAccount.getInstance().getAcctType() == AccountType.AT_JSONFEED) {

								aTrackArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL());
								if(aTrackArray != null) {
									trackObject = aTrackArray.optJSONObject(selectionIndex);
								} else {
									trackObject = null;
								}
							} else {
								
								// Any other type in this case reads getScTrackArray.
								aTrackArray = FeedAccount.getInstance().getScTrackArray();
								if(aTrackArray != null) {
									trackObject = aTrackArray.optJSONObject(selectionIndex);
								} else {
									trackObject = null;
								}
							}

							String id = trackObject.getString("id");
							// A track that isDownloaded reports as saved skips the loading dialog,
							// since the code below tries its local file first.
							boolean bDownloaded = isDownloaded(id);
							
							if(!bDownloaded) {
								loadingDialog.show();
							}
							
							// A track_type of "1" marks a collection; without an embedded "tracks"
							// array it is passed to loadMixtapeSongs. Later branches choose
							// single-track or per-track playback by whether "tracks" is present at
							// that point.
							if(trackObject.has("track_type") && trackObject.getString("track_type").equalsIgnoreCase("1")) {
								if(!trackObject.has("tracks")) {
									loadMixtapeSongs(trackObject);
								}
							}
							
							String artworkURL = null;
							if(trackObject.has("artwork_url")) {
								artworkURL = trackObject.getString("artwork_url");
							}
							
							String trackId = trackObject.getString("id");
							
							ImageView albumImageView = (ImageView) activity.findViewById(R.id.albumImageView);
	                    	boolean bLocalCopy = false;
	                    	
							// Same cache lookup as the feed branch, keyed by the JSON id instead
							// of guid digits.
							File newFile = activity.getFileStreamPath(trackId + ".jpg");
	        				if(newFile.exists() == true) {
	        					
	        					FileInputStream in = null;
	    	                    try {   
	    	                    	in = new FileInputStream(newFile);
	    	                    	
	    	                    	Bitmap img = BitmapFactory.decodeStream(in);
	    	                    	albumImageView.setImageBitmap(img);
	    	                    	
	    	                    	if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
	                        			
	                        			// Set Mini Player Image
	                    				ImageView miniPlayerAlbum = (ImageView) activity.findViewById(R.id.miniPlayerAlbum);
	                    				miniPlayerAlbum.setImageBitmap(img);
	                    			}
	    	                    	bLocalCopy = true;
	    	                    } catch (OutOfMemoryError e) {
	    	                       
	    	                    	e.printStackTrace();
	    	                    	
	    	                    } catch (IOException e) {
	    	                    	
	    	                        e.printStackTrace();
	    	                    } finally {
	    	                        if (in != null) {
	    	                        	try {
	                                      in.close();
	                                  } catch (IOException e) {
	                                      e.printStackTrace();
	                                  }
	    	                        }
	    	                        
	    	                    }
	        				}
	    					
							if(bLocalCopy == false) {
	            				// When there is no usable artwork_url, the avatar of the first
	            				// track's user is used, even if another track is selected.
	            				// Unusable means absent, or the JSON null that getString renders
	            				// as "null".
	            				if(artworkURL == null || artworkURL.equals("null")) {
	            					artworkURL = aTrackArray.getJSONObject(0).getJSONObject("user").getString("avatar_url");
	            				}
	                        
	            				if(artworkURL != null) {  
	            					if(activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {
	            						artworkURL = artworkURL.replace("-large", "-crop");
	            					}

	            					Log.i(getClass().getSimpleName(), "Download Image: " + artworkURL);
	            					DownloadImageTask fetchImage = new DownloadImageTask(albumImageView, new DownloadImageTask.DownloadImageDelegate() {
	            						public void imageDownloadFinished(ImageView imgView, Bitmap img) {
	            	
	            							ImageView albumImageView = (ImageView) activity.findViewById(R.id.albumImageView);
	            							ViewGroup.LayoutParams params = albumImageView.getLayoutParams();
	            							params.height = albumImageView.getWidth();

	            							if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {

	            								// Set Mini Player Image
	            								ImageView miniPlayerAlbum = (ImageView) activity.findViewById(R.id.miniPlayerAlbum);
	            								miniPlayerAlbum.setImageBitmap(img);
	            							}
	            						}
	            					});

	            					fetchImage.execute(artworkURL);
	            				}
							}
							
							// The title stays empty when absent, and is still used as the
							// analytics label below.
							String title = "";
	                    	if(trackObject.has("title")) {
	                    		title = trackObject.getString("title");
	                    		
	                    		TextView titleTextView = (TextView) activity.findViewById(R.id.titleTextViewPlayer);
	                        	titleTextView.setText(title);
	                		
	                    		if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {

	                    			TextView miniPlayerSongName = (TextView) activity.findViewById(R.id.miniPlayerSongName);
	                    			miniPlayerSongName.setText(title);
	                    		}
	                    	}

	                    	sArtist = "";
	                    	if(trackObject.has("artist")) {
	                    		sArtist = trackObject.getString("artist");
	                    	} else {
	                    		// With no "artist" key the app name is shown instead.
	                    		sArtist = activity.getResources().getString(R.string.app_name);
	                    	}

	                    	View tempView = activity.findViewById(R.id.artistTextViewPlayer);
							if(tempView != null) {
								TextView artistView = (TextView) tempView;
								artistView.setText(sArtist);
							}
							
	                    	if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {

	                    		TextView miniPlayerArtistName = (TextView) activity.findViewById(R.id.miniPlayerArtistName);
	                    		miniPlayerArtistName.setText(sArtist);
	                    	}

	                    	if(!activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {

	                    		// In the standard player the artist label is overwritten with
	                    		// musictitle, or app_name when that is empty. Since sArtist is
	                    		// reassigned, the related-songs search below uses this string too,
	                    		// while the mini player keeps the track's own artist.
	                    		sArtist = activity.getResources().getString(R.string.musictitle);
	                    		if(sArtist.equals("")) {
	                    			sArtist = activity.getResources().getString(R.string.app_name);
	                    		}
	                    		
	                    		TextView artistNameTextView = (TextView) activity.findViewById(R.id.artistTextViewPlayer);
	                    		artistNameTextView.setText(sArtist);
	                    		
	                    		// duration is in milliseconds, e.g. 245000 gives 245 s, shown as
	                    		// "4:05". A missing key throws into the generic error dialog.
	                    		int iDuration = trackObject.getInt("duration");
	                    		long seconds = (iDuration / 1000) % 60;
	                    		long minutes = (iDuration / 1000) / 60;

	                    		TextView timeLeft = (TextView) activity.findViewById(R.id.timeLeftTextView);
	                    		timeLeft.setText(minutes + ":" + ((seconds < 10) ? ("0" + seconds) : (seconds)));
	                    		
	                    		String createdDate = trackObject.getString("created_at");
	                    		// created_at is parsed as year/month/day, time and numeric zone,
	                    		// then shown as abbreviated month, day and year.
	                    		SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss ZZZ", Locale.US);
	                    		Date date = sdf.parse(createdDate);
	                    		String dateStr = DateFormat.format("MMM dd, yyyy", date).toString();
	                    		
	                    		TextView dateTextView = (TextView) activity.findViewById(R.id.dateTextView);
	                    		dateTextView.setText(dateStr);
	                    		
	                    		String desc = trackObject.getString("description");
	                    		
	                    		// getString renders JSON null as "null", so that text counts as no
	                    		// description.
	                    		if(desc != null && !desc.equals("null") && activity.findViewById(R.id.descTextView) != null) {
	                    			
	                    			Log.v(getClass().getSimpleName(), "Desc 4: " + desc);
	                        		
	                    			desc = desc.replace("\n", "<br/>");
	                    			
	                    			if(activity.getResources().getString(R.string.bDarkTheme).equals("Y")) {
	                        			
	                    				// The dark theme injects an inline style with a black
	                    				// background and white text, rather than the stylesheet
	                    				// link the feed branch uses.
	                    				desc = "<style>body, html {\tbackground: #000000; color:white;}</style>" + desc;
	                    			}
	                    			
	                    			WebView webView = (WebView) activity.findViewById(R.id.descTextView);
	                        		webView.setWebChromeClient(new WebChromeClient());
	                        		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	                        		webView.loadData(desc, "text/html; charset=UTF-8", null);
	                    		}
	                    		
	                    	}
	                    	
	                    	// Keys that are absent leave these fields holding values from an
	                    	// earlier track.
	                    	if(trackObject.has("permalink_url")) {
	                    		sPermalink = trackObject.getString("permalink_url");
	                    	}
	                    	
	                    	if(trackObject.has("title")) {
	                    		sTitle = trackObject.getString("title");
	                    	}

	                		if(trackObject.has("download_url")) {
	                			sDownloadURL = trackObject.getString("download_url");
	                		}
	                	
	                    	Log.v(getClass().getSimpleName(), "Track Event: Songs, " + title);
			                myTracker.send(new HitBuilders.EventBuilder().setCategory(activity.getResources().getString(R.string.app_name)).setAction("Songs").setLabel(title).build());

			                SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBarPlayer);
							seekBar.setProgress(0);
				        	
							// Display Artist's Songs
							if(activity.findViewById(R.id.layoutSearch) != null && activity.getResources().getString(R.string.bShowLayoutSearch).equals("Y")) {
	                        	LinearLayout layoutSearch = (LinearLayout) activity.findViewById(R.id.layoutSearch);
	                        	layoutSearch.removeAllViews();
	                        	
	                        	DisplayMetrics displaymetrics = new DisplayMetrics();
	                        	activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
	                        	int screenWidth = displaymetrics.widthPixels;
	                        	// The leading spacer is a square whose side is 92% of a fifth of
	                        	// the screen width, e.g. 1080 px gives 216, then 198 px.
	                        	screenWidth = screenWidth / 5;
	                        	screenWidth = (int) (screenWidth * 0.92);
	                        	
	                        	LinearLayout spacerLayout = new LinearLayout(activity);
	            				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(screenWidth, screenWidth);
	            		        spacerLayout.setLayoutParams(params);
	                        	layoutSearch.addView(spacerLayout);
	                        	
	                        	String searchTerm = sArtist;
	                    		String searchId = trackObject.getString("id");
								// For the "search" key, the artist is cut at the first '-', e.g.
								// "Name - Song" searches for "Name". split returns at least one
								// element, so the first piece is always taken.
								if(FeedAccount.getInstance().getJsonKeyPlayer() != null && FeedAccount.getInstance().getJsonKeyPlayer().equalsIgnoreCase("search")) {
			                        String[] aSearch = sArtist.split("-");
									if(aSearch != null && aSearch.length > 0) {
										searchTerm = aSearch[0].trim();
									}
								}
								
								// A "trackid" field, when present, replaces the id passed to the
								// search.
								if(trackObject.has("trackid")) {
									searchId = trackObject.getString("trackid");
								}

	                        	// Searches music for the term, passing 50 and the search id;
	                        	// results come back through this object in its SearchTaskDelegate
	                        	// role.
	                        	SearchTask search = new SearchTask(this, activity, SearchTask.SearchType.ST_MUSIC, searchTerm, 50, searchId);
	            				search.execute("");
	                        }
							
							// A saved single track plays from Downloads/<package name>/<id>.mp3.
							// The break leaves the switch, so no stream is requested.
							if(bDownloaded) {

								if(!trackObject.has("tracks")) {

									// Try to play the local version of the song
									try {
										String downloadId = trackObject.getString("id");
										// An empty id skips the local attempt and falls through to
										// streaming.
										if(downloadId != null && !downloadId.equalsIgnoreCase("")) {
											currentTrackId = downloadId;
											
											File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
											String path = sdCard.getAbsolutePath() + "/"+activity.getPackageName()+"/"+downloadId+".mp3";
											
											File newFile2 = new File(path);
					        				// If the saved file is gone, the user picks deleteItem
					        				// or downloadAgain. The break still skips streaming,
					        				// so nothing is loaded until then.
					        				if(newFile2.exists() == true) {
					        					MediaPlayerService.getInstance().loadTrackURL(path);
					        					break;
					        				} else {

					        					AlertDialog.Builder builder;
					                			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
					                		        builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
					                		    } else {
					                		        builder = new AlertDialog.Builder(activity);
					                		    }

					        					builder	.setTitle("File Not Available")
			        									.setMessage("The local verison of this file is not available.")
							        					.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
							        		                public void onClick(DialogInterface dialog, int whichButton) {
							        		                	deleteItem();
							        		                }
							        		            })
							        		            .setNegativeButton("Download Again", new DialogInterface.OnClickListener() {
							        		                public void onClick(DialogInterface dialog, int whichButton) {
							        		                	downloadAgain();
							        		                }
							        		            })
							        		            .show();
					        					break;
					        				}

										}

									} catch(Exception e) {
										// Errors in the local attempt are only logged, and control
										// falls through to streaming.
										e.printStackTrace();
									}

								}
								
							}
							
	                    	// Start Playing Audio
	                    	if(FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK || 
									FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK2 || 
									FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK3 || 
									FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK4 || 
									FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK5 || 
									FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK_DICT) {

								// Without a "tracks" array the object is one track. Its id is
								// resolved to a stream by GetAudioMackStreamTask, whose result
								// returns through this object's delegate role, and the track
								// length is set to 1.
								if(!trackObject.has("tracks")) {

									if(trackObject.has("id")) {
										currentTrackId = trackObject.getString("id");

										// The stream task is built with the client id and secret
										// from string resources.
										GetAudioMackStreamTask streamTask = new GetAudioMackStreamTask(this, activity.getString(R.string.clientID_AM), activity.getString(R.string.clientSecret_AM));
										streamTask.execute(trackObject.getString("id"));
									}

									FeedAccount.getInstance().setTrackLength(1);

								} else {

									// For a collection, iTrack picks the element, e.g. iTrack 3
									// reads tracks[2]. An index past the end yields null, and
									// nothing is loaded.
									int iTrackIndex = iTrack - 1;

									JSONArray aTracks = trackObject.getJSONArray("tracks");
									JSONObject oTrack = null;
									if(aTracks != null) {
										oTrack = aTracks.optJSONObject(iTrackIndex);
									}
									
									// The collection size is recorded in FeedAccount as the track
									// length.
									FeedAccount.getInstance().setTrackLength(aTracks.length());

									if(oTrack != null) {
										if(oTrack.has("title")) {
											title = oTrack.getString("title");
				                    		
				                    		TextView titleTextView = (TextView) activity.findViewById(R.id.titleTextViewPlayer);
				                        	titleTextView.setText(title);
				                		
				                    		if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {

				                    			TextView miniPlayerSongName = (TextView) activity.findViewById(R.id.miniPlayerSongName);
				                    			miniPlayerSongName.setText(title);
				                    		}
				                    	}
										
										// The song_id replaces currentTrackId, so the download
										// state and file name follow the individual song, not the
										// collection.
										if(oTrack.has("song_id")) {
											currentTrackId = oTrack.getString("song_id");
											bDownloaded = isDownloaded(currentTrackId);
											
											if(!bDownloaded) {
												loadingDialog.show();
											}
											
											// A saved song plays from its local file and breaks
											// out of the switch. If the file is missing or loading
											// it throws, the stream is requested instead.
											if(bDownloaded) {
												// Try to play the local version of the song
												try {
													
													File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
													
													String path = sdCard.getAbsolutePath() + "/"+activity.getPackageName()+"/"+currentTrackId+".mp3";
													File newFile2 = new File(path);
							        				if(newFile2.exists() == true) {
							        					MediaPlayerService.getInstance().loadTrackURL(path);
							        					break;
							        				}
							        				
												} catch (Exception e) {
													e.printStackTrace();
												}
											}
											
											GetAudioMackStreamTask streamTask = new GetAudioMackStreamTask(this, activity.getString(R.string.clientID_AM), activity.getString(R.string.clientSecret_AM));
											streamTask.execute(currentTrackId);
										}

									}
								}

							} else if(FeedAccount.getInstance().getAcctType() == AccountType.AT_JSONFEED) {
								String streamURL = trackObject.getString("streaming_url");

								// On QNX systems and for the one manufacturer checked, https is
								// rewritten to http before the stream URL is loaded.
								if(System.getProperty("os.name").equalsIgnoreCase("qnx") || Build.MANUFACTURER.equalsIgnoreCase("amazon")) {
									streamURL = streamURL.replace("https://", "http://");
								}

								Log.i(getClass().getSimpleName(), "Load Track URL: " + streamURL);
								MediaPlayerService.getInstance().loadTrackURL(streamURL);
							}

						} catch(OutOfMemoryError e) {
							
							AlertDialog.Builder builder;
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						        builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
						    } else {
						        builder = new AlertDialog.Builder(activity);
						    }
							builder .setTitle("Error")
					    			.setMessage("The memory on your phone is low so we can't load this audio right now.  Please close your app and try again.")
					    			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					    				public void onClick(DialogInterface dialog, int which) {
					    			        collapseMiniPlayer();
					    				}
					    			})
					    			.show();
							
							loadingDialog.dismiss();
							
							e.printStackTrace();
							return;
							
						} catch(final Exception e) {
							
							activity.runOnUiThread(new Runnable() {
			        			public void run() {
			                    	try {
			                    		//Show Error Message
			                    		AlertDialog.Builder builder;
			                			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			                		        builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
			                		    } else {
			                		        builder = new AlertDialog.Builder(activity);
			                		    }
			                            builder	.setTitle("Error")
												.setMessage("There was an error playing the specified track. Please try again later.")
												.setPositiveButton("OK", new DialogInterface.OnClickListener() {
													public void onClick(DialogInterface dialog, int which) {
														collapseMiniPlayer();
													}
												})
												.show();
			                            
			        					loadingDialog.dismiss();
			                    	} catch(Exception e) {
										e.printStackTrace();
									}
			        				}
			                    });
							
							e.printStackTrace();
							return;
						}
						
						break;
						
					// Live stream
					case 4:

						// Live stream: the title, artwork and stream URL come from the radio
						// FeedAccount's parallel arrays, at that account's own selection index
						// rather than the music selection index.
						loadingDialog.show();
						
						//Play Stream
						try {
							// An out-of-range radio index throws here, and the outer catch shows
							// the stream error.
							sTitle = com.lorrolor.radio.FeedAccount.getInstance().getTitleArray()[com.lorrolor.radio.FeedAccount.getInstance().getSelectionIndex()];
							
							TextView titleTextView = (TextView) activity.findViewById(R.id.titleTextViewPlayer);
	                    	titleTextView.setText(sTitle);
							
							if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {

		                		TextView miniPlayerSongName = (TextView) activity.findViewById(R.id.miniPlayerSongName);
		                		miniPlayerSongName.setText(sTitle);
		                	}

							// The mini player's artist line also shows the stream title.
							if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {

	                    		TextView miniPlayerArtistName = (TextView) activity.findViewById(R.id.miniPlayerArtistName);
	                    		miniPlayerArtistName.setText(sTitle);
	                    	}

							String artworkURL = com.lorrolor.radio.FeedAccount.getInstance().getPicArray()[com.lorrolor.radio.FeedAccount.getInstance().getSelectionIndex()];
							// Only the large player shows artwork here: a bundled image goes in
							// first, then a download replaces it when the artwork entry is
							// non-empty.
							if(activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {

								ImageView albumImage = (ImageView) activity.findViewById(R.id.albumImageView);
								albumImage.setImageResource(R.drawable.listenlive_large);

								if(artworkURL.equalsIgnoreCase("")) {
									// No Default Image
								} else {
									Log.i(getClass().getSimpleName(), "Download Image: " + artworkURL);
									DownloadImageTask fetchImage = new DownloadImageTask((ImageView) activity.findViewById(R.id.albumImageView), new DownloadImageTask.DownloadImageDelegate()
									{
										public void imageDownloadFinished(ImageView imgView, Bitmap img)
										{
											ImageView albumImageView = (ImageView) activity.findViewById(R.id.albumImageView);
					    					ViewGroup.LayoutParams params = albumImageView.getLayoutParams();
					    					params.height = albumImageView.getWidth();
											
					    					if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
					    						
					    						// Set Mini Player Image
					    						ImageView miniPlayerAlbum = (ImageView) activity.findViewById(R.id.miniPlayerAlbum);
					    						miniPlayerAlbum.setImageBitmap(img);
					    					}
										}
									});
									fetchImage.execute(artworkURL);
								}
							}

							// For a live stream, the permalink is the app's site string.
							sPermalink = activity.getResources().getString(R.string.site);

	                    	titleTextView.setText(sTitle);

	                    	Log.v(getClass().getSimpleName(), "Permalink: " + sPermalink);
	                    	
	                    	// Logged as "Listen Live" with no label.
	                    	myTracker.send(new HitBuilders.EventBuilder().setCategory(activity.getResources().getString(R.string.app_name)).setAction("Listen Live").setLabel(null).build());

	                    	String url = com.lorrolor.radio.FeedAccount.getInstance().getStreamArray()[com.lorrolor.radio.FeedAccount.getInstance().getSelectionIndex()];

	                    	try {
								// Metadata retrieval is switched on before the stream URL is
								// loaded.
								MediaPlayerService.getInstance().retreiveMetadata(true);
								MediaPlayerService.getInstance().loadTrackURL(url);

	                    	} catch(final Exception e) {
								
								activity.runOnUiThread(new Runnable() {
									public void run() {
										
										AlertDialog.Builder builder;
		                    			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		                    		        builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
		                    		    } else {
		                    		        builder = new AlertDialog.Builder(activity);
		                    		    }
			                            builder	.setTitle("Error")
			    	                        		.setMessage("There was an error loading the stream. Please try again later.")
			    	                        		.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			    	                        			// Unlike the track errors, closing the stream error
			    	                        			// dialogs leaves the mini player open.
			    	                        			public void onClick(DialogInterface dialog, int which) {
			    	                        			}
			    	                        		})
			    	                        		.show();
	                            	
										loadingDialog.dismiss();
									}
								});
		                    		
	                    		e.printStackTrace();
	                    		return;
	                    	}

						} catch(OutOfMemoryError e) {
							
							AlertDialog.Builder builder;
							if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
						        builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
						    } else {
						        builder = new AlertDialog.Builder(activity);
						    }
							builder .setTitle("Error")
					    			.setMessage("The memory on your phone is low so we can't load this stream right now.  Please close your app and try again.")
					    			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					    				public void onClick(DialogInterface dialog, int which) {
					    			        collapseMiniPlayer();
					    				}
					    			})
					    			.show();
							
							loadingDialog.dismiss();
							
							e.printStackTrace();
							return;
							
						} catch(final Exception e) {
							
							activity.runOnUiThread(new Runnable() {
			        			public void run() {
		                    		//Show Error Message
		                    		AlertDialog.Builder builder;
		                			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
		                		        builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
		                		    } else {
		                		        builder = new AlertDialog.Builder(activity);
		                		    }
	                    			builder	.setTitle("Error")
	                            			.setMessage("There was an error playing the stream. Please try again later.")
	                            			.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                            		    	public void onClick(DialogInterface dialog, int which) {
	                            		        	//nothing
	                            		        }
	                            			})
	                            			.show();
		                    	
		                    		loadingDialog.dismiss();
			        				}
			                    });
							
							e.printStackTrace();
							return;
						}
						break;
						
					// Mixcloud
					case 6: {
						
						// Widget branch: the selected object supplies the user name and slug that
						// form the embedded player's feed path.
						loadingDialog.show();
						
						String strUsername = "";
						String strKey = "";
						
						try {
							JSONArray mcTrackArray = FeedAccount.getInstance().getMcTrackArray();
							JSONObject trackObject = null;
							if(mcTrackArray != null) {
								trackObject = mcTrackArray.optJSONObject(selectionIndex);
							} 
							if(trackObject != null) {
								strUsername = trackObject.getJSONObject("user").getString("username");
								strKey = trackObject.getString("slug");
								
								sPermalink = trackObject.getString("permalink_url");
								sTitle = trackObject.getString("name");
							}

							Log.v(getClass().getSimpleName(), "Track Event: Songs, " + sTitle);
			                myTracker.send(new HitBuilders.EventBuilder().setCategory(activity.getResources().getString(R.string.app_name)).setAction("Songs").setLabel(sTitle).build());
		                	
						} catch (JSONException e) {
							// A JSON error is only logged. The user name and key then stay empty,
							// and the widget is still built with them.
							e.printStackTrace();
						}
						
				        // When offline, the error dialog and the retry button are shown on the UI
				        // thread, and the break skips building the widget.
				        if(!Connectivity.isNetworkOnline(activity)) {
				        	
				        	activity.runOnUiThread(new Runnable() {
	                            public void run() {
	                            		AlertDialog.Builder builder;
	                            		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
	                            	        builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
	                            	    } else {
	                            	        builder = new AlertDialog.Builder(activity);
	                            	    }
	                            		builder	.setTitle("Error")
	                            				.setMessage("No Internet Connection. Please try again later.")
	                            				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
	                            		         public void onClick(DialogInterface dialog, int which) { }
	                            		     	})
	                            			.show();
										loadingDialog.dismiss();
										
										Button retryButton = (Button) activity.findViewById(R.id.retryButton);
										retryButton.setVisibility(View.VISIBLE);
	                            }
	                        });
				        	
				        	break;
				        }
				        
					   	DisplayMetrics displaymetrics = new DisplayMetrics();
						activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
						final int height = displaymetrics.heightPixels;
						final int width = displaymetrics.widthPixels;
						final float density = displaymetrics.density;

						// Pixels are converted to density-independent units for the viewport
						// width, e.g. 1080 px at density 2.75 gives 392.
						int nHeight = (int) (height / density);
						int nWidth = (int) (width / density);
						
						Log.i(getClass().getSimpleName(), "Width = " + nWidth + ". Height = " + nHeight);
												
						// The page removes margins and overflow and stretches a single iframe over
						// the whole view. The user name and slug are inserted into its URL-encoded
						// feed parameter.
						String strMixcloud = "<html>" +
												"<head>" +
												"<style>" +
													"*{margin:0;padding:0} " +
													"html, body {height:100%;width:100%;overflow:hidden} " +
													"table {height:100%;width:100%;table-layout:static;border-collapse:collapse} " +
													"iframe {height:100%;width:100%} " +
													".header {border-bottom:1px solid #000} " +
													".content {height:100%}" +
												"</style>" +
												"<meta name = \"viewport\" content = \"initial-scale = 1.0, user-scalable = no, width = " + nWidth + "\"/>" +
												"</head>" +
												"<body style=\"background:#000000;margin-top:0px;margin-left:0px\">" +
													"<center>" +
														"<iframe src=\"https://www.mixcloud.com/widget/iframe/?embed_type=widget_standard&amp;embed_uuid=8b23e775-7fe3-4777-ad59-c92b3098b777&amp;feed=https%3A%2F%2Fwww.mixcloud.com%2F" + strUsername + "%2F" + strKey + "%2F&amp;hide_cover=0&amp;hide_tracklist=0&amp;replace=0\" frameborder=\"0\"></iframe>" +
													"</center>" +
												"</body>" +
											"</html>";
							
						// Copied into a final local so the client callback below can open the
						// permalink.
						final String strMixcloudURL = sPermalink;
						
						mWebMixcloud = (WebView) activity.findViewById(R.id.webView);
						mWebMixcloud.setWebViewClient(new WebViewClient() {
							
							@Override
				            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
								// On an SSL error, the permalink is opened through an external
								// ACTION_VIEW intent and the page load is cancelled.
								Intent i = new Intent(Intent.ACTION_VIEW);
						        i.setData(Uri.parse(strMixcloudURL));
						        activity.startActivity(i);
				                handler.cancel();
				            }
							
							@Override
				            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				                Log.i(getClass().getSimpleName(), "onErrorReceived (" + failingUrl + "): " + description);
				            }
				        });
						
						mWebMixcloud.setWebChromeClient(new WebChromeClient() {
							@Override
							public void onProgressChanged(WebView view, int newProgress){
							      Log.i(getClass().getSimpleName(), "Progress Loading: " + newProgress);
							      // The loading dialog closes only when the page reports full
							      // progress.
							      if(newProgress == 100) {
							    	  loadingDialog.dismiss();
							      }
							} 
						});
						
						// JavaScript and DOM storage are turned on for the widget page, and the
						// vertical scroll bar is hidden.
						mWebMixcloud.getSettings().setJavaScriptEnabled(true);			
						mWebMixcloud.setVerticalScrollBarEnabled(false);
						mWebMixcloud.getSettings().setDefaultTextEncodingName("utf-8");
						mWebMixcloud.getSettings().setDomStorageEnabled(true);
						mWebMixcloud.getSettings().setAllowUniversalAccessFromFileURLs(true);
						
						// The HTML string is loaded with an empty base URL.
						mWebMixcloud.loadDataWithBaseURL("", strMixcloud, "text/html", "utf-8", null);
						break;
					}
						
					default:
						break;
				}
			}
			
			// Play Button
			if(FeedAccount.getInstance().getAcctTypePlayer() != AccountType.AT_MIXCLOUD) {
				
				// Native controls are wired for every type except the widget.
				ImageButton playPauseButton = (ImageButton) activity.findViewById(R.id.playPauseButton);
				playPauseButton.setOnClickListener(new View.OnClickListener() {
		        	
					public void onClick(View view) {
						
						// A stopped live stream restarts through a full reload rather than
						// resuming. For other types, an unprepared player also triggers a reload;
						// otherwise play and pause toggle.
						if(mFeedType == AccountType.AT_LISTENLIVE && !MediaPlayerService.getInstance().getMediaPlayer().isPlaying()) {
	                		//Start LiveStream Again
	                	   loadCurrentTrack();
	                	} else {
	                		
	                		Log.i(getClass().getSimpleName(), "isPrepared: " + MediaPlayerService.getInstance().isPrepared());
	                		if(MediaPlayerService.getInstance().isPrepared()) {
								MediaPlayerService.getInstance().togglePlayPause();
	                		} else {
	                			loadCurrentTrack();
	                		}
	                	}
					}
				});
				
				// The larger top frame, when present, forwards taps to the play button so both act
				// the same.
				RelativeLayout playPauseButtonTop = (RelativeLayout) activity.findViewById(R.id.btnTopFrame);
				
				if(playPauseButtonTop != null) {
					playPauseButtonTop.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View view) {
							ImageButton playPauseButton = (ImageButton) activity.findViewById(R.id.playPauseButton);
							playPauseButton.callOnClick();
						}
					});
				}
				
				// Live streams get no next, previous, repeat or buy controls.
				if(FeedAccount.getInstance().getAcctTypePlayer() != AccountType.AT_LISTENLIVE) {
					
					// Fowards Button
					ImageButton nextButton = (ImageButton) activity.findViewById(R.id.fowardButton);
					nextButton.setOnClickListener(new View.OnClickListener() {
			        	
						public void onClick(View view) {
							
							// The forward button sets bIgnoreRepeat before calling nextTrack; the
							// previous button leaves it alone.
							bIgnoreRepeat = true;
							nextTrack();
						}
					});
					
					// Backwards Button
					ImageButton previousButton = (ImageButton) activity.findViewById(R.id.backwardButton);
					previousButton.setOnClickListener(new View.OnClickListener() {
			        	
						public void onClick(View view) {
							
							previousTrack();
						}
					});
					
					//Repeat Button
					ImageButton repeatButton = (ImageButton) activity.findViewById(R.id.repeatButton);
					repeatButton.setOnClickListener(new View.OnClickListener() {
			        	
						public void onClick(View view) {
							
							// repeat is static, so toggling it affects every instance. The icon
							// shows the new state, and updatePreviousForwardButtons is called
							// afterwards.
							repeat = !repeat;
							
							if(repeat) {
								ImageButton repeatButton = (ImageButton) activity.findViewById(R.id.repeatButton);
								repeatButton.setImageResource(R.drawable.repeat);
							} else {
								ImageButton repeatButton = (ImageButton) activity.findViewById(R.id.repeatButton);
								repeatButton.setImageResource(R.drawable.repeat_default);
							}
							
							updatePreviousForwardButtons();
						}
					});
					
					// bEnabled means a buy link applies and bEnabled2 that download or delete
					// applies; bDownloaded chooses delete over download.
					boolean bEnabled = false;
					boolean bEnabled2 = false;
					boolean bDownloadable = false;
					boolean bDownloaded = false;
					
					// When saving is allowed the buy path is never taken, and the download or
					// delete option is offered instead.
					boolean bAllowSaved = activity.getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y");
					
					if(FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_SOUNDCLOUD || 
							FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK || 
							FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK2 || 
							FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK3 || 
							FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK4 || 
							FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK5 || 
							FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK_DICT) {

						try {
							
							String strBuyLink = null;
							
							JSONArray aTrackArray;
							JSONObject trackObject = null;
							
							// AT_AUDIOMACK-style objects use "buy_link" and a non-empty
							// "download_url"; the default array uses "purchase_url" and a boolean
							// "downloadable".
							if(FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK) {
								aTrackArray = FeedAccount.getInstance().getAmTrackArray();
								if(aTrackArray != null) {
									trackObject = aTrackArray.optJSONObject(selectionIndex);
								} 
								
								if(trackObject != null) {
									
									if(trackObject.has("buy_link")) {
										strBuyLink = trackObject.getString("buy_link");
									}
									
									if(trackObject.has("download_url")) {
										if(trackObject.getString("download_url").equalsIgnoreCase("")) {
											bDownloadable = false;
										} else {
											bDownloadable = true;
										}
									}
								}
							} else if(FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK2) {
								aTrackArray = FeedAccount.getInstance().getAmTrackArray2();
								if(aTrackArray != null) {
									trackObject = aTrackArray.optJSONObject(selectionIndex);
								} 
								
								if(trackObject != null) {
									
									if(trackObject.has("buy_link")) {
										strBuyLink = trackObject.getString("buy_link");
									}
									
									if(trackObject.has("download_url")) {
										if(trackObject.getString("download_url").equalsIgnoreCase("")) {
											bDownloadable = false;
										} else {
											bDownloadable = true;
										}
									}
								}
							} else if(FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK3) {
								aTrackArray = FeedAccount.getInstance().getAmTrackArray3();
								if(aTrackArray != null) {
									trackObject = aTrackArray.optJSONObject(selectionIndex);
								} 
								
								if(trackObject != null) {
									
									if(trackObject.has("buy_link")) {
										strBuyLink = trackObject.getString("buy_link");
									}
									
									if(trackObject.has("download_url")) {
										if(trackObject.getString("download_url").equalsIgnoreCase("")) {
											bDownloadable = false;
										} else {
											bDownloadable = true;
										}
									}
								}
							} else if(FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK4) {
								aTrackArray = FeedAccount.getInstance().getAmTrackArray4();
								if(aTrackArray != null) {
									trackObject = aTrackArray.optJSONObject(selectionIndex);
								} 
								
								if(trackObject != null) {
									
									if(trackObject.has("buy_link")) {
										strBuyLink = trackObject.getString("buy_link");
									}
									
									if(trackObject.has("download_url")) {
										if(trackObject.getString("download_url").equalsIgnoreCase("")) {
											bDownloadable = false;
										} else {
											bDownloadable = true;
										}
									}
								}
							} else if(FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK5) {
								aTrackArray = FeedAccount.getInstance().getAmTrackArray5();
								if(aTrackArray != null) {
									trackObject = aTrackArray.optJSONObject(selectionIndex);
								} 
								
								if(trackObject != null) {
									
									if(trackObject.has("buy_link")) {
										strBuyLink = trackObject.getString("buy_link");
									}
									
									if(trackObject.has("download_url")) {
										if(trackObject.getString("download_url").equalsIgnoreCase("")) {
											bDownloadable = false;
										} else {
											bDownloadable = true;
										}
									}
								}
							} else if(FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_AUDIOMACK_DICT) {
								aTrackArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKeyPlayer());
								if(aTrackArray != null) {
									trackObject = aTrackArray.optJSONObject(selectionIndex);
								} 
								
								if(trackObject != null) {
									
									if(trackObject.has("buy_link")) {
										strBuyLink = trackObject.getString("buy_link");
									}
									
									if(trackObject.has("download_url")) {
										if(trackObject.getString("download_url").equalsIgnoreCase("")) {
											bDownloadable = false;
										} else {
											bDownloadable = true;
										}
									}
								}
							} else {
								
								aTrackArray = FeedAccount.getInstance().getScTrackArray();
								if(aTrackArray != null) {
									trackObject = aTrackArray.optJSONObject(selectionIndex);
								} 
								
								if(trackObject != null) {
									
									if(trackObject.has("purchase_url")) {
										strBuyLink = trackObject.getString("purchase_url");
									}
									
									if(trackObject.has("downloadable")) {
										bDownloadable = trackObject.getBoolean("downloadable");
									}
								}
							}
							
							final String purchaseURL = strBuyLink;
							
							// A purchase link longer than four characters wins when saving is not
							// allowed; otherwise the download rule applies.
							if(purchaseURL != null && purchaseURL.length() > 4 && bAllowSaved == false) {
							
								bEnabled = true;
								
								// Either a text button or an image button can carry the action,
								// whichever the layout defines.
								View vBuy = activity.findViewById(R.id.buyDownloadButton);
								if(vBuy == null) {
									vBuy = activity.findViewById(R.id.buyDownloadImageButton);
								}
								if(vBuy != null) {
									vBuy.setOnClickListener(new View.OnClickListener() {
							        	
										public void onClick(View view) {
											
											String strPurchaseFinal = purchaseURL;
											
											Log.v(getClass().getSimpleName(), "Purchase URL: " + purchaseURL);
											
											// Links on the two recognized store hosts get tracking
											// parameters. When a '?' exists, the parameter goes
											// after it, and String.replace changes every '?', e.g.
											// "a?b=1" becomes "a?at=...&b=1". Otherwise the
											// parameter is appended, and a link that already has
											// tag= is left as it is.
											if(strPurchaseFinal.contains("itunes.apple.com")) {
												if(strPurchaseFinal.contains("?")) {
													strPurchaseFinal = strPurchaseFinal.replace("?", "?at=ITUNES_AFFILIATE_TOKEN&");
												} else {
													strPurchaseFinal += "?at=ITUNES_AFFILIATE_TOKEN";
												}
											} else if(strPurchaseFinal.contains("amazon.com")) {
												if(strPurchaseFinal.contains("?")) {
													if(strPurchaseFinal.contains("tag=")) {
														// Do nothing, tag already set
													} else {
														strPurchaseFinal = strPurchaseFinal.replace("?", "?tag=AMAZON_ASSOCIATE_TAG&");
													}											
												} else {
													strPurchaseFinal += "?linkCode=as2&tag=AMAZON_ASSOCIATE_TAG";
												}
											}
											
											Intent i = new Intent(Intent.ACTION_VIEW);
									        i.setData(Uri.parse(strPurchaseFinal));
									        activity.startActivity(i);
									        
									        Log.v(getClass().getSimpleName(), "Track Event: Buy Song, " + strPurchaseFinal);
							                myTracker.send(new HitBuilders.EventBuilder().setCategory(activity.getResources().getString(R.string.app_name)).setAction("Buy Song").setLabel(strPurchaseFinal).build());
										}
									});
								}
							} else {
								if(bDownloadable || bAllowSaved) {
									
									bEnabled2 = true;
									
									View vBuy = activity.findViewById(R.id.buyDownloadButton);
									if(vBuy == null) {
										vBuy = activity.findViewById(R.id.buyDownloadImageButton);
									}
									if(vBuy != null) {

										// currentTrackId comes from the load above, so the delete
										// or download choice is fixed when the handler is
										// attached.
										bDownloaded = isDownloaded(currentTrackId);

										if(bDownloaded) {
											// Set Delete
											vBuy.setOnClickListener(new View.OnClickListener() {

												public void onClick(View view) {

													promptDelete();
												}
											});

										} else {

											// Set Download
											vBuy.setOnClickListener(new View.OnClickListener() {

												public void onClick(View view) {

													downloadSong();
												}
											});
										}
									}

								}
							}
						} catch(Exception e) {
							// Any failure here turns off the download option, while bEnabled keeps
							// whatever value it had already.
							e.printStackTrace();
							bEnabled2 = false;
						}
						
					} else if(FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_MUSICFEED || FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_MUSICFEED2) {
						
						List<Map<String, String>> feedItems;
						if(FeedAccount.getInstance().getAcctTypePlayer() == AccountType.AT_MUSICFEED2) {
							feedItems = FeedAccount.getInstance().getFeedItems2();
						} else {
							feedItems = FeedAccount.getInstance().getFeedItems();
						}
						
						Map<String, String> item = feedItems.get(selectionIndex);
						
						try {
							// RSS items carry "purchase:href" and "download:url", and the same
							// buy-first rule applies to them.
							final String purchaseURL = item.get("purchase:href");
							final String downloadURL = item.get("download:url");
							
							if((purchaseURL != null && purchaseURL.length() > 4) && bAllowSaved == false) {
							
								bEnabled = true;
								
								Button buyButton = (Button) activity.findViewById(R.id.buyDownloadButton);
								buyButton.setOnClickListener(new View.OnClickListener() {
						        	
									public void onClick(View view) {
										
										Intent i = new Intent(Intent.ACTION_VIEW);
								        i.setData(Uri.parse(purchaseURL));
								        activity.startActivity(i);
								        
								        Log.v(getClass().getSimpleName(), "Track Event: Buy Song, " + purchaseURL);
						                myTracker.send(new HitBuilders.EventBuilder().setCategory(activity.getResources().getString(R.string.app_name)).setAction("Buy Song").setLabel(purchaseURL).build());
									}
								});
							} else {
								if((downloadURL != null && !downloadURL.equals("")) || bAllowSaved) {
									
									bEnabled2 = true;

									bDownloaded = isDownloaded(currentTrackId);

									Button buyButton = (Button) activity.findViewById(R.id.buyDownloadButton);
									buyButton.setOnClickListener(new View.OnClickListener() {

										public void onClick(View view) {

											// This handler re-checks the download state on every
											// tap, so it switches between delete and download
											// without a reload.
											boolean bDownloaded = isDownloaded(currentTrackId);

											if(bDownloaded) {
												// Set Delete
												promptDelete();
											} else {
												downloadSong();
											}
										}
									});
								}
							}
						} catch(Exception e) {
							bEnabled2 = false;
						}
					}

					// The text button reads Buy, Download or Delete. With nothing available it is
					// hidden and the title may use four lines instead of two.
					Button btnBuy = (Button) activity.findViewById(R.id.buyDownloadButton);
					if(btnBuy != null) {
						btnBuy.setText((bEnabled) ? "Buy" : "Download");
						if(bEnabled == false && bEnabled2 == false) {
							TextView titleTextView = (TextView) activity.findViewById(R.id.titleTextViewPlayer);
							titleTextView.setMaxLines(4);

							btnBuy.setVisibility(View.GONE);
						} else {
							if(bDownloaded) {
								btnBuy.setText("Delete");
							}
							TextView titleTextView = (TextView) activity.findViewById(R.id.titleTextViewPlayer);
							titleTextView.setMaxLines(2);

							btnBuy.setVisibility(View.VISIBLE);
						}
					}
					
					View viewBtnBuy = activity.findViewById(R.id.buyDownloadImageButton);
					if(viewBtnBuy != null) {
						ImageButton imgBtnBuy = (ImageButton) viewBtnBuy;
						// The image button shows, in priority order, buy, trash, download, and
						// otherwise a blank image.
						if(bEnabled) {
							imgBtnBuy.setImageResource(R.drawable.buy_default);
						} else {
							if(bDownloaded) {
								imgBtnBuy.setImageResource(R.drawable.trash_default);
							} else {
								if(bEnabled2) {
									imgBtnBuy.setImageResource(R.drawable.download_default);
								} else {
									imgBtnBuy.setImageResource(R.drawable.blank_image);
								}
							}
						}
					}
					
					if(FeedAccount.getInstance().getAcctTypePlayer() != AccountType.AT_LISTENLIVE) {
						// The navigation buttons are refreshed last, after the buy state has been
						// set.
						updatePreviousForwardButtons();
					}
				}
			}
		}

	}

}
