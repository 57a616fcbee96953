/*
 * Runs the music player's side actions on a host activity: sharing the current song or mixtape,
 * downloading and deleting saved tracks, writing now-playing titles, and closing or collapsing the
 * player panel. It is the delegate for the media player service, the search task, the stream
 * lookup task and the file download task, so those components call back into it to swap the
 * download button and update titles. The current track id, artist, title and permalink are kept in
 * fields and read by the menu, share and delete paths, so they must be set before those paths run.
 * Downloads and deletions keep a Downloads table in the app database and files on external storage
 * in step, then ask the activity to refresh its content.
 */
package com.lorrolor.music;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;
import com.lorrolor.BVActivity;
import com.lorrolor.R;
import com.lorrolor.SearchTask;
import com.lorrolor.ShareItem;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import java.io.File;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressLint("InlinedApi")
public class MusicPlayerFunctions implements
		MediaPlayerService.MediaPlayerServiceDelegate,
		SearchTask.SearchTaskDelegate,
		GetAudioMackStreamTask.GetAudioMackStreamTaskDelegate,
		DownloadFileTask.DownloadFileTaskDelegate {
	
	/**
	 * Host activity that supplies views, resources, the database and the sliding player panel; it
	 * must be set before the menu, share, download or delete paths run.
	 */
	private BVActivity activity;
	/**
	 * Keys the Downloads row, the saved mp3 name and the cached jpg name in deleteItem, and is the
	 * id sent to the stream lookup in downloadAgain; it starts empty rather than null.
	 */
	private String currentTrackId = "";
	private String sArtist;

	private String sTitle;
	private String sPermalink;
	
	private boolean bAutoDownload = false;
	private ProgressDialog loadingDialog;
		
	/**
	 * When this equals SavedActivity, deleteItem does not reload the current track after deleting;
	 * a null value takes the reload path.
	 */
	private String sExtraOrigin = "";
	private boolean bNextTrack = false;
	
	/**
	 * Swaps the download button and its spinner. Showing the spinner hides the button; hiding it
	 * shows the button with iResource as its image, and that image picks the click action:
	 * download_default starts a download, trash_default asks to delete, and any other resource
	 * keeps the old listener. A missing button returns before the refresh; a missing spinner skips
	 * straight to the refresh.
	 */
	@Override
	public void toggleDownloadProgress(boolean bShowSpinner, int iResource) {
		try {
			View view = activity.findViewById(R.id.progressBarDownload);
			if(view != null){
				ProgressBar pbDownload = (ProgressBar)view;
				ImageButton btnImage = (ImageButton)activity.findViewById(R.id.buyDownloadImageButton);
				if(btnImage == null)
					return;
				if(bShowSpinner) {
					btnImage.setVisibility(View.INVISIBLE);
					pbDownload.setVisibility(View.VISIBLE);
				}
				else {
					pbDownload.setVisibility(View.INVISIBLE);
					btnImage.setVisibility(View.VISIBLE);
					if(iResource == R.drawable.download_default){
						btnImage.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								downloadSong();
							}
						});
					}
					else if(iResource == R.drawable.trash_default){
						btnImage.setOnClickListener(new View.OnClickListener() {
							
							@Override
							public void onClick(View v) {
								promptDelete();
							}
						});
					}
					btnImage.setImageResource(iResource);
				}
			}
			if(activity != null)
				activity.refreshActivityContent();
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Compared with the feed's track length in shareItem; at 1, the song-or-mixtape choice appears
	 * only when the feed holds two or more tracks.
	 */
	private int iTrack = 1;

	/**
	 * Shows the loading dialog, which must already be created, and requests a fresh stream for the
	 * current track with the app's client credentials; the result arrives through the stream task
	 * delegate callback.
	 */
	private void downloadAgain(){
		loadingDialog.show();
		bAutoDownload = true;
		GetAudioMackStreamTask task = new GetAudioMackStreamTask(this, activity.getString(R.string.clientID_AM), activity.getString(R.string.clientSecret_AM));
		task.execute(new String[]{ currentTrackId });
	}
	

	/**
	 * Removes a saved track in three steps: the Downloads row, the mp3 on public storage, then the
	 * cached cover image. Errors, including running out of memory, are only logged, and the
	 * database is closed in every case.
	 */
	private void deleteItem() {

		SQLiteDatabase appDB = null;

		try {

			Toast.makeText(activity, "Deleting song...", Toast.LENGTH_SHORT).show();
			
			appDB = activity.openOrCreateDatabase(activity.getResources().getString(R.string.dbName), 0, null);
			
			String query = "DELETE FROM  Downloads where downloadId = ?;";
			
			Log.i(getClass().getSimpleName(), "SQL: " + query);
			// The track id is bound as a parameter, not joined into the SQL text.
			appDB.execSQL(query, new Object[]{ currentTrackId });
	
			File sdCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
			
			// For track id 42 this gives the public Downloads folder, then a folder named after
			// the package, then 42.mp3.
			String file_path = sdCard.getAbsolutePath() + "/" + activity.getPackageName() + "/" + currentTrackId    + ".mp3";

			File file = new File(file_path);
			
			if(file.exists()){
				Log.v(getClass().getSimpleName(), "Deleted File: " + file.toString());
				file.delete();
			}
			
			// Cover art lives in app-private file storage, named by track id with a .jpg suffix.
			File fileImage = activity.getFileStreamPath(currentTrackId + ".jpg");
			
			if(fileImage.exists())
				fileImage.delete();
			
			if(activity != null)
				activity.refreshActivityContent();

	
		} catch (SQLException e) {
			e.printStackTrace();
	
		} catch (OutOfMemoryError err) {
			err.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if(appDB != null)
				appDB.close();
		}
		
		
		// This step runs after the database is closed, whether or not the deletion succeeded; from
		// the saved list a delayed task is posted to the main looper instead of reloading the
		// track.
		if(sExtraOrigin != null && sExtraOrigin.equals("SavedActivity")){
			Handler mainHandler = new Handler(Looper.getMainLooper());
			Runnable myRunnable = new Runnable() {
				@Override
				public void run() {
				}
			};
			mainHandler.postDelayed(myRunnable, 1000);
		}
		else {
			loadCurrentTrack();
		}
	}
	
	/**
	 * Downloads the URL the media player service currently holds; a null URL only shows a failure
	 * toast. The download task reports progress and completion through the download task delegate.
	 */
	private void downloadSong() {
		String sDownloadFile = MediaPlayerService.getInstance().getCurrentURL();
	
		if(sDownloadFile == null) {
			Toast.makeText(activity, "Failed to download track.", Toast.LENGTH_SHORT).show();
		}
		else {
			String state = Environment.getExternalStorageState();		
			boolean mExternalStorageAvailable;
		    boolean mExternalStorageWriteable;
		    if (Environment.MEDIA_MOUNTED.equals(state)) {
		        // We can read and write the media
		        mExternalStorageAvailable = mExternalStorageWriteable = true;
		    } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
		        mExternalStorageAvailable = true;
		        mExternalStorageWriteable = false;
		    } else {
		        // Something else is wrong. It may be one of many other states, but all we need
		        //  to know is we can neither read nor write
		        mExternalStorageAvailable = mExternalStorageWriteable = false;
		    }
		    
		    // Both flags must be true, so a read-only mount counts as unavailable and no download
		    // starts.
		    if(mExternalStorageAvailable && mExternalStorageWriteable){
		    	try {
		    		Toast.makeText(activity, "Downloading current track in background", Toast.LENGTH_SHORT).show();
		    		new DownloadFileTask(activity,this).execute(sDownloadFile);
		    	}
		    	catch (Exception e) {
		    		Toast.makeText(activity, "Failed to download track", Toast.LENGTH_SHORT).show();
		    	}			
		    }
		    else {
		    	Toast.makeText(activity, "Failed to download track.  External storage not available.  If your device is connected via USB, please disconnect.", Toast.LENGTH_SHORT).show();
		    }
		}
	}
	
	/**
	 * With more tracks than iTrack, asks whether to share the song or the whole mixtape; otherwise
	 * shares at once. Share text is "Artist - Title" when an artist is known, else just the title,
	 * and the album image's bitmap is attached when one is shown.
	 */
	private void shareItem(){

		if(FeedAccount.getInstance().getTrackLength() > iTrack) {
			AlertDialog.Builder builder;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				// Lollipop
				builder = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
			} else {
				builder = new AlertDialog.Builder(activity);
			}
			builder
					.setTitle("Share Options")
					.setMessage("Would you like to share this song or the entire mixtape?")
					.setNegativeButton("Song", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// The song choice reads its title from the on-screen title view, and
							// that text is also passed as the song name.
							TextView view = (TextView) activity.findViewById(R.id.titleTextViewPlayer);
							String sTitle = (String) view.getText();
							String sShareText = sTitle;
							if (sArtist != null && !sArtist.equalsIgnoreCase("")) {
								sShareText = sArtist + " - " + sShareText;
							}
							Bitmap img = null;
							try {
								ImageView albumImage = (ImageView) activity.findViewById(R.id.albumImageView);
								BitmapDrawable bitDraw = (BitmapDrawable) albumImage.getDrawable();

								if (bitDraw != null)
									img = bitDraw.getBitmap();
							} catch (Exception e) {
								e.printStackTrace();
							}

							ShareItem shareItem = new ShareItem(activity);
							shareItem.setArtist(sArtist);
							shareItem.setSong(sTitle);
							shareItem.setCustomCaption(activity.getResources().getString(R.string.shareMusicCaption), activity.getResources().getString(R.string.shareMusicCaptionMaxLength));
							shareItem.Share(sShareText, sPermalink, img);
						}
					})
					.setPositiveButton("Mixtape", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							// The mixtape choice uses the stored title field rather than the
							// on-screen text.
							String sShareText = sTitle;
							if (sArtist != null && !sArtist.equalsIgnoreCase("")) {
								sShareText = sArtist + " - " + sShareText;
							}
							Bitmap img = null;
							try {
								ImageView albumImage = (ImageView) activity.findViewById(R.id.albumImageView);
								BitmapDrawable bitDraw = (BitmapDrawable) albumImage.getDrawable();

								if (bitDraw != null)
									img = bitDraw.getBitmap();
							} catch (Exception e) {
								e.printStackTrace();
							}

							ShareItem shareItem = new ShareItem(activity);
							shareItem.setArtist(sArtist);
							shareItem.setSong(sTitle);
							shareItem.setCustomCaption(activity.getResources().getString(R.string.shareMusicCaption), activity.getResources().getString(R.string.shareMusicCaptionMaxLength));
							shareItem.Share(sShareText, sPermalink, img);
						}
					}).show();
		}
		else {
			String sShareText;
			// For live radio the on-screen title is shared as it stands, since updateMetadata
			// writes the stream's now-playing text there; it falls back to the stored title when
			// the view is absent.
			if(FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_LISTENLIVE){
				TextView view = (TextView)activity.findViewById(R.id.titleTextViewPlayer);
				if(view != null)
					sShareText = (String)view.getText();
				else
					sShareText = sTitle;
			}
			else {
				sShareText = sTitle;
				if(sArtist != null && !sArtist.equalsIgnoreCase(""))
					sShareText = sArtist + " - " + sShareText;
			}
			
			Bitmap img = null;
			try {
				// A drawable of another type makes the cast throw; the catch leaves img null and
				// sharing goes on without an image.
				ImageView albumImage = (ImageView)activity.findViewById(R.id.albumImageView);
				BitmapDrawable bitDraw = (BitmapDrawable)albumImage.getDrawable();

				if(bitDraw != null)		        
					img = bitDraw.getBitmap();				
			}
			catch (Exception e) {
				e.printStackTrace();
			}



			ShareItem shareItem = new ShareItem(activity);
			shareItem.setArtist(sArtist);
			shareItem.setSong(sTitle);
			shareItem.setCustomCaption(activity.getResources().getString(R.string.shareMusicCaption), activity.getResources().getString(R.string.shareMusicCaptionMaxLength));
			shareItem.Share(sShareText, sPermalink, img);
		}
	}

	/**
	 * Collapses the sliding panel without touching playback; it does nothing without an activity
	 * or a panel.
	 */
	private void collapseMiniPlayer(){
		if(activity != null) {
			SlidingUpPanelLayout mMiniPlayer = activity.mMiniPlayer;
			if(mMiniPlayer != null)
			   mMiniPlayer.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
		}
	}
	
	/**
	 * Stops and resets the player service and marks the player closed, then clears the padding on
	 * the main frame and on each pager page's main frame, and hides the player layout.
	 */
	public void closeMiniPlayer(){
		MediaPlayerService.getInstance().stop();
		MediaPlayerService.getInstance().reset();
		MediaPlayerService.getInstance().setPlayerOpen(false);
		if(activity != null) {
			SlidingUpPanelLayout miniPlayer = activity.mMiniPlayer;		

			View tempView = activity.findViewById(R.id.mainFrame);

			if (tempView != null) {
				RelativeLayout rLayout = (RelativeLayout) tempView;
				rLayout.setPadding(0, 0, 0, 0);
			}
			tempView = activity.findViewById(R.id.pager);
			if (tempView != null) {
				ViewPager pager = (ViewPager) tempView;

				View view = null;
				for (int i = 0; i <= pager.getChildCount(); i++) {
					// FragmentPagerAdapter tags its pages as android:switcher:<pager
					// id>:<position>, so each page's fragment is found by its position.
					Fragment f = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" +
							R.id.pager + ":" + i);
					if (f instanceof Fragment)
						view = ((Fragment) f).getView();

					if (view != null) {
						tempView = view.findViewById(R.id.mainFrame);

						if (tempView != null) {
							RelativeLayout rLayout = (RelativeLayout) tempView;
							rLayout.setPadding(0, 0, 0, 0);
						}
					}
				}
			}
			if(miniPlayer != null) {
				// With the panel shadow at zero height and the player layout gone, no player area
				// remains on screen.
				miniPlayer.setShadowHeight(0);
				LinearLayout layout = (LinearLayout) activity.findViewById(R.id.playerLayout);
				layout.setVisibility(View.GONE);
			}
		}
	}
    
    /**
     * Builds an options list whose middle favorite entry appears only when the allowSaved string
     * is Y; its label depends on whether the current track is already downloaded.
     */
    private void showMiniPlayerMenu(){
    	AlertDialog.Builder alert = new AlertDialog.Builder(activity);

    	alert.setTitle("Options");
    	String[] aOptions;
    	if(activity.getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y"))
    		aOptions = new String[]{
    			"Share",
    			isDownloaded(currentTrackId) ? "Remove as Favorite": "Set as Favorite",
    			"Close Player"
    		};
    	else
    		aOptions = new String[] {
    			"Share",
    			"Close Player"
    		};

    	alert.setItems(aOptions, new DialogInterface.OnClickListener() {    		
    		@Override
    		public void onClick(DialogInterface dialog, int id) {
    			
    			// For example, without favorites, tapping Close Player gives index 1, which
    			// becomes 2 and reaches the close case; Share at index 0 is never shifted.
    			int iSelection = id;
    			
    			// Without the favorite option, later entries map one index further
    			if(iSelection > 0 && !activity.getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y"))
    				iSelection++;
    			
    			switch (iSelection) {
				case 0:
					shareItem();
					break;
				case 1:
					// The download state is checked again at tap time, so the action matches what
					// is saved when the user taps, not when the menu was built.
					if(isDownloaded(currentTrackId)){
						promptDelete();
					}
					else {
						downloadSong();
					}
					break;
				case 2:
					closeMiniPlayer();
					break;
				}		
    			
    		}
    		
    	});
    	
    	alert.show();
    }
    
    public void setNextTrack(boolean bNextTrack){
    	this.bNextTrack = bNextTrack;
    }
   
    /**
     * A null or empty title falls back to the radio feed's title for the selected station, so that
     * index must be within the title array. Views are changed through runOnUiThread, so callers on
     * any thread can use it; the mini player label is set only when bMiniPlayer is Y.
     */
    @Override
    public void updateMetadata(String title) {	
    	if(title == null || title.equalsIgnoreCase(""))
    		title = com.lorrolor.radio.FeedAccount.getInstance().getTitleArray()[com.lorrolor.radio.FeedAccount.getInstance().getSelectionIndex()];
    	
    	final String titleFinal = title;
    	
    	activity.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				if(activity != null){
					if(activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
						TextView title = (TextView) activity.findViewById(R.id.miniPlayerArtistName);
						if(title != null)
							title.setText(titleFinal);
					}

					TextView title = (TextView) activity.findViewById(R.id.titleTextViewPlayer);
					if(title != null)
						title.setText(titleFinal);
				}
			}
		});
    }

    /**
     * Fills a mixtape object's tracks array from the local Songs table, matching its id, with
     * song_id and title per row. Objects without an id, or that already have tracks, are left as
     * they are, so a second call adds no duplicates.
     */
    private void loadMixtapeSongs(JSONObject trackObject){
    	if(trackObject == null){
    		return;
    	}

    	SQLiteDatabase appDB = null;
    	Cursor rs = null;

    	try {
    		if(!trackObject.has("id"))
    			return;

    		if(trackObject.has("tracks"))
    			return;

    		
    		JSONArray aSongs = new JSONArray();

    		appDB = activity.openOrCreateDatabase(activity.getResources().getString(R.string.dbName), android.content.Context.MODE_PRIVATE, null);
    		String query = "SELECT songId, songTitle FROM Songs where trackId = ?";
    		Log.i(getClass().getSimpleName(), "SQL: " + query);
    		rs = appDB.rawQuery(query, new String[]{ trackObject.getString("id") });

    		while (rs.moveToNext()) {
    			JSONObject song = new JSONObject();
    			song.put("song_id", rs.getString(0));
    			song.put("title", rs.getString(1));
    			aSongs.put(song);
    			Log.i(getClass().getSimpleName(), "Load Pending Song: " + rs.getString(0));
    		}

    		// Written even when no rows matched, which leaves an empty tracks array; later calls
    		// then return early on the tracks check.
    		trackObject.put("tracks", aSongs);

    	} catch (SQLException e) {
    		e.printStackTrace();

    	} catch (Exception e) {
    		e.printStackTrace();
    	} finally {
    		// The cursor is closed before the database that owns it.
    		if(rs != null && !rs.isClosed())
    			rs.close();

    		if(appDB != null)
    			appDB.close();
    	}

    }
    
    /**
     * Always hides the buy/download button; for live radio it also hides the seek bar, repeat,
     * forward and backward controls and shows them for other account types. Any view absent from
     * the layout is skipped.
     */
    private void setPlayerControls(){
    	boolean bRadio = FeedAccount.getInstance().getAcctTypePlayer() == FeedAccount.AccountType.AT_LISTENLIVE;

        View v = activity.findViewById(R.id.buyDownloadButton);
        if(v != null)
            v.setVisibility(View.GONE);

        v = activity.findViewById(R.id.seekBarPlayer);
        if(v != null)
            v.setVisibility(bRadio ? View.GONE : View.VISIBLE);

        v = activity.findViewById(R.id.repeatButton);
        if(v != null)
            v.setVisibility(bRadio ? View.GONE: View.VISIBLE);

        v = activity.findViewById(R.id.fowardButton);
        if(v != null)
            v.setVisibility(bRadio ? View.GONE: View.VISIBLE);

        v = activity.findViewById(R.id.backwardButton);
        if(v != null)
            v.setVisibility(bRadio ? View.GONE: View.VISIBLE);
    }
}
