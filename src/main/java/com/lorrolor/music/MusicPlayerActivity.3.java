/*
 * Drives the screen of a music player whose track list and current selection live in the shared
 * FeedAccount singleton and whose playback runs through the MediaPlayerService singleton.
 * nextTrack and previousTrack work out the list length for the current account type and move
 * either the selection index or the sub-track counter iTrack. They store the index back, refresh
 * the forward and back button images, then call loadCurrentTrack. When the service reports that
 * playback has begun, trackStartedPlaying updates the play button, looks up the title, posts an
 * ongoing notification, starts the once-per-second seek bar refresh and attaches a seek listener.
 * onDestroy undoes the notification, playback, service binding and singleton state.
 */
package com.lorrolor.music;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.util.Log;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.lorrolor.BVActivity;
import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.RefreshHandler;
import com.lorrolor.SearchTask;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Acts as the delegate for both the player service and SearchTask callbacks. Its navigation state
 * is split between the instance fields here and the selection index held in FeedAccount.
 */
@SuppressLint("InlinedApi")
public class MusicPlayerActivity extends BVActivity implements MediaPlayerService.MediaPlayerServiceDelegate, SearchTask.SearchTaskDelegate {
	
	private String mAdType = "";
	
	/**
	 * Static, so it is shared by every instance of this activity and outlives a recreated one.
	 * When true, navigation wraps past either end of the list instead of stopping there.
	 */
	private static boolean repeat = false;
	
	/**
	 * One-based position inside the current list entry, compared against
	 * FeedAccount.getTrackLength() for the playlist and dict account types. It is set back to 1
	 * whenever the selection moves to another entry.
	 */
	private int iTrack = 1;
	private boolean bNextTrack = false;
	/**
	 * When true, nextTrack skips the repeat branch that resets iTrack without moving the index.
	 */
	private boolean bIgnoreRepeat = false;
	
	private ProgressDialog loadingDialog;
	
	private AdView adView;
	private WebView mWebMixcloud;
	
	/**
	 * Schedules the repeating updateSeekBarProgress calls.
	 */
	private Handler handler;;
	
	private RefreshHandler mmHandler;
	
	private Tracker myTracker;
    
	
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
		case AT_SPRN_CATEGORY:
			listLength = FeedAccount.getInstance().getFeedItems().size();
			break;
		case AT_SPRN_ALBUM:
			listLength = FeedAccount.getInstance().getFeedItems().size();
			break;
		case AT_SPRN_FEED:
			listLength = FeedAccount.getInstance().getFeedItems2().size();
			break;
		case AT_AM_PLAYLIST: {
			listLength = FeedAccount.getInstance().getAmTrackArray().length();
			trackLength = FeedAccount.getInstance().getTrackLength();
			break;
        }
		case AT_AM_PLAYLIST2: {
			listLength = FeedAccount.getInstance().getAmTrackArray2().length();
			trackLength = FeedAccount.getInstance().getTrackLength();
			break;
        }
		case AT_AM_PLAYLIST3: {
			listLength = FeedAccount.getInstance().getAmTrackArray3().length();
			trackLength = FeedAccount.getInstance().getTrackLength();
			break;
        }
		case AT_AM_PLAYLIST4: {
			listLength = FeedAccount.getInstance().getAmTrackArray4().length();
			trackLength = FeedAccount.getInstance().getTrackLength();
			break;
        }
		case AT_AM_PLAYLIST5: {
			listLength = FeedAccount.getInstance().getAmTrackArray5().length();
			trackLength = FeedAccount.getInstance().getTrackLength();
			break;
        }
		case AT_AM_DICT: {
			listLength = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).length();
			trackLength = FeedAccount.getInstance().getTrackLength();
			break;
        }
		case AT_AM_DICT2: {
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
		case AT_SPRN_CATEGORY:
			listLength = FeedAccount.getInstance().getFeedItems().size();
			break;
		case AT_SPRN_ALBUM:
			listLength = FeedAccount.getInstance().getFeedItems().size();
			break;
		case AT_SPRN_FEED:
			listLength = FeedAccount.getInstance().getFeedItems2().size();
			break;
		case AT_AM_PLAYLIST: {
			listLength = FeedAccount.getInstance().getAmTrackArray().length();
			break;
        }
		case AT_AM_PLAYLIST2: {
			listLength = FeedAccount.getInstance().getAmTrackArray2().length();
			break;
        }
		case AT_AM_PLAYLIST3: {
			listLength = FeedAccount.getInstance().getAmTrackArray3().length();
			break;
        }
		case AT_AM_PLAYLIST4: {
			listLength = FeedAccount.getInstance().getAmTrackArray4().length();
			break;
        }
		case AT_AM_PLAYLIST5: {
			listLength = FeedAccount.getInstance().getAmTrackArray5().length();
			break;
        }
		case AT_AM_DICT: {
			listLength = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).length();
			break;
        }
		case AT_AM_DICT2: {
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
		case AT_SPRN_CATEGORY:
			listLength = FeedAccount.getInstance().getFeedItems().size();
			break;
		case AT_SPRN_ALBUM:
			listLength = FeedAccount.getInstance().getFeedItems().size();
			break;
		case AT_SPRN_FEED:
			listLength = FeedAccount.getInstance().getFeedItems2().size();
			break;
		case AT_AM_PLAYLIST: {
			listLength = FeedAccount.getInstance().getAmTrackArray().length();
			trackLength = FeedAccount.getInstance().getTrackLength();
			break;
        }
		case AT_AM_PLAYLIST2: {
			listLength = FeedAccount.getInstance().getAmTrackArray2().length();
			trackLength = FeedAccount.getInstance().getTrackLength();
			break;
        }
		case AT_AM_PLAYLIST3: {
			listLength = FeedAccount.getInstance().getAmTrackArray3().length();
			trackLength = FeedAccount.getInstance().getTrackLength();
			break;
        }
		case AT_AM_PLAYLIST4: {
			listLength = FeedAccount.getInstance().getAmTrackArray4().length();
			trackLength = FeedAccount.getInstance().getTrackLength();
			break;
        }
		case AT_AM_PLAYLIST5: {
			listLength = FeedAccount.getInstance().getAmTrackArray5().length();
			trackLength = FeedAccount.getInstance().getTrackLength();
			break;
        }
		case AT_AM_DICT: {
			listLength = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).length();
			trackLength = FeedAccount.getInstance().getTrackLength();
			break;
        }
		case AT_AM_DICT2: {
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
		// getString fails, the catch sets bException, and no notification is posted. Account types
		// not listed here, such as AT_LISTENLIVE, keep the empty title.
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
			case AT_SPRN_CATEGORY: {
				List<Map<String, String>> feedItems = FeedAccount.getInstance().getFeedItems();				
				Map<String, String> feedMap = (Map<String, String>) feedItems.get(FeedAccount.getInstance().getSelectionIndex());
				strTitle = feedMap.get("title");
				
				break;
			}
			case AT_SPRN_ALBUM: {
				List<Map<String, String>> feedItems = FeedAccount.getInstance().getFeedItems();				
				Map<String, String> feedMap = (Map<String, String>) feedItems.get(FeedAccount.getInstance().getSelectionIndex());
				strTitle = feedMap.get("title");
				break;
			}
			case AT_SPRN_FEED: {
				List<Map<String, String>> feedItems = FeedAccount.getInstance().getFeedItems2();				
				Map<String, String> feedMap = (Map<String, String>) feedItems.get(FeedAccount.getInstance().getSelectionIndex());
				strTitle = feedMap.get("title");
				break;
			}
			case AT_AM_PLAYLIST:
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
			case AT_AM_PLAYLIST2:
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
			case AT_AM_PLAYLIST3:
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
			case AT_AM_PLAYLIST4:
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
			case AT_AM_PLAYLIST5:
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
			case AT_AM_DICT:
				try {
					JSONArray amTrackArray = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey());				
					JSONObject amObject = amTrackArray.optJSONObject(FeedAccount.getInstance().getSelectionIndex());
					strTitle = amObject.getString("title");
				} catch (Exception e) {
					bException = true;
				}
				break;
			case AT_AM_DICT2:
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
			case AT_STREAMGUYS:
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
	
	
	
}
