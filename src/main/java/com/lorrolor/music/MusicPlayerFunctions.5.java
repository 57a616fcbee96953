/*
 * Drives the player screen on behalf of the media player service: it takes playback callbacks
 * (stop, buffering progress, end of track, error, duration) and updates the play/pause button,
 * mini player, seekbar and time labels to match. nextTrack and previousTrack read the current
 * selection and list length from the FeedAccount singleton. They then move the shared iTrack and
 * selection indexes, refresh the forward/back button images and call loadCurrentTrack. The list
 * length comes from a different FeedAccount collection per account type, chosen by the same switch
 * in four methods, so a new account type must be added to each of them. The repeat flag is static
 * and shared by every instance, and the class also resolves stream URLs, checks a local database
 * for saved downloads and asks before deleting a song.
 */
package com.lorrolor.music;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.util.Log;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import com.lorrolor.BVActivity;
import com.lorrolor.R;
import com.lorrolor.SearchTask;

/**
 * Methods used for handling audio playback functionality.
 */
@SuppressLint("InlinedApi")
public class MusicPlayerFunctions implements MediaPlayerService.MediaPlayerServiceDelegate, SearchTask.SearchTaskDelegate, GetAudioMackStreamTask.GetAudioMackStreamTaskDelegate, DownloadFileTask.DownloadFileTaskDelegate
{
	//Lookup table from account type ordinal to switch case number
	private static int[] $SWITCH_TABLE$com$lorrolor$music$FeedAccount$AccountType;

	//Handler for updating the seekbar position
	private Handler handler;

	//Loading interstial spinner
	private ProgressDialog loadingDialog;

	//Flag for indicating if repeat has been enabled
	private static boolean repeat = false;

	//URL for downloading/streaming track
	private String sDownloadURL;

	//playr activity
	private BVActivity activity;

	//Track indexes
	private int iTrack = 1;

	/**
	 * Set to true on every call to nextTrack or previousTrack.
	 */
	private boolean bNextTrack = false;

	/**
	 * Read only by nextTrack, where true skips the branch that restarts the current item at
	 * sub-track 1 when repeat is on.
	 */
	private boolean bIgnoreRepeat = false;
	/**
	 * When true, playAudioMackStream calls downloadSong right after handing the URL to the
	 * service.
	 */
	private boolean bAutoDownload = false;

	//Called when the current track is manually stopped
	@Override
	public void trackStopped()
	{
		// Resets the controls to the stopped state but leaves the selection and iTrack untouched,
		// so play can resume on the same item.
		Log.i(getClass().getSimpleName(), "trackStopped()");

		final ImageButton playPauseButton = (ImageButton) activity.findViewById(R.id.playPauseButton);

		// equals is case-sensitive, so only an exact "Y" gives the circular icon, while the mini
		// player check below also accepts "y".
		if(activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y"))
			playPauseButton.setImageResource(R.drawable.play_flat_circle);
		else
			playPauseButton.setImageResource(R.drawable.play_flat);

		if( activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y"))
		{
			PlayPauseView mPlayPauseView = (PlayPauseView)activity.findViewById(R.id.bottombar_play);
			mPlayPauseView.Pause();
		}

		NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		// Cancels notification id 10, the same id cancelled by the end-of-track and error paths.
		mNotificationManager.cancel(10);

		SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekBarPlayer);
		// With the listener removed, moving the seekbar while stopped reaches no listener.
		seekBar.setOnSeekBarChangeListener(null);
	}

	//Called to update the advanced player seekbar barpositions based on streaming data from the service
	@Override
	public void trackUpdated(int upTo)
	{
		SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekBarPlayer);

		// The seekbar may be absent from the current layout, in which case buffering updates are
		// dropped.
		if(seekBar != null)
			seekBar.setSecondaryProgress(upTo);
	}

	//Called when the end of the current track has been reached
	@Override
	public void trackEndedPlaying()
	{
		// A negative index, which trackError sets to -1, means playback failed, so the icon reset
		// and auto-advance are skipped.
		if(MediaPlayerService.getInstance().getTrackIndex() >= 0)
		{
			ImageButton playPauseButton = (ImageButton)activity.findViewById(R.id.playPauseButton);

			if(activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y"))
				playPauseButton.setImageResource(R.drawable.play_flat_circle);
			else
				playPauseButton.setImageResource(R.drawable.play_flat);

			if( activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y"))
			{
				PlayPauseView mPlayPauseView = (PlayPauseView)activity.findViewById(R.id.bottombar_play);
				mPlayPauseView.Pause();
			}

			NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
			mNotificationManager.cancel(10);

			int selectedIndex = FeedAccount.getInstance().getSelectionIndexPlayer();
			int arrayLength = 0;

			// The account type is mapped through the lookup to a case number. Cases 2 and 3 share
			// the feed items, 5 uses the second feed list, 7 to 11 the five track arrays, and 12
			// and 13 a dictionary array keyed by the JSON key or the feed URL. Every other type
			// falls back to the Sc track array.
			switch ($SWITCH_TABLE$com$lorrolor$music$FeedAccount$AccountType()[FeedAccount.getInstance().getAcctTypePlayer().ordinal()])
			{
				case 2:
				case 3:
					arrayLength = FeedAccount.getInstance().getFeedItems().size();
					break;
				case 5:
					arrayLength = FeedAccount.getInstance().getFeedItems2().size();
					break;
				case 7:
					arrayLength = FeedAccount.getInstance().getAmTrackArray().length();
					break;
				case 8:
					arrayLength = FeedAccount.getInstance().getAmTrackArray2().length();
					break;
				case 9:
					arrayLength = FeedAccount.getInstance().getAmTrackArray3().length();
					break;
				case 10:
					arrayLength = FeedAccount.getInstance().getAmTrackArray4().length();
					break;
				case 11:
					arrayLength = FeedAccount.getInstance().getAmTrackArray5().length();
					break;
				case 12:
					arrayLength = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKeyPlayer()).length();
					break;
				case 13:
					arrayLength = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()).length();
					break;
				default:
					arrayLength = FeedAccount.getInstance().getScTrackArray().length();
					break;
			}

			// On the last item with repeat off, nextTrack loads nothing more unless sub-tracks
			// remain, so the seekbar is rewound to 0 here; for example, with 5 items at index 4.
			if((selectedIndex == arrayLength - 1) && !repeat)
			{
				SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekBarPlayer);
				seekBar.setProgress(0);
			}

			nextTrack();
		}
	}

	//Called when an error occurs on the current track
	@Override
	public void trackError(int what, int extra)
	{
		NotificationManager mNotificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		mNotificationManager.cancel(10);

		// Any exception from building or showing the dialog is swallowed, so the cleanup below
		// still runs.
		try
		{
			AlertDialog.Builder adb;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
				adb = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
			else
				adb = new AlertDialog.Builder(activity);
			adb.setTitle("Error");
			adb.setMessage("There was an error playing the specified audio ("+what+"/"+extra+"). Please try again later.");
			adb.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// For live listening the mini player stays open after the error; for all other
					// types it is collapsed.
					if( FeedAccount.getInstance().getAcctTypePlayer() != FeedAccount.AccountType.AT_LISTENLIVE )
						collapseMiniPlayer();
				}
			});

			adb.show();
		}
		catch(Exception e) {}

		// loadingDialog must already exist here, because it is dismissed without a null check.
		loadingDialog.dismiss();
		// -1 marks the failure, so a later end-of-track callback does not advance to another item.
		MediaPlayerService.getInstance().setTrackIndex(-1);
	}

	//Called to update the time left text as the progress bar is updated
	@Override
	public void updateDuration(int duration)
	{
		// duration is in milliseconds: 125400 gives 125 whole seconds, so 2 minutes and 5 seconds,
		// shown as 2:05. Zero or negative values leave the label unchanged.
		if(duration > 0)
		{
			long seconds = duration / 1000 % 60;
			long minutes = duration / 1000 / 60;

			if(activity.findViewById(R.id.timeLeftTextView) != null)
				((TextView)activity.findViewById(R.id.timeLeftTextView)).setText(minutes+":"+(seconds < 10 ? "0"+seconds : seconds));
		}
	}

	//Method that updates advanced player seebar position every second and time elapsed text
	public void updateSeekBarProgress()
	{
		// Each run posts itself again one second later while the player is playing, so a single
		// call keeps the seekbar and elapsed time moving.
		final MediaPlayer mp = MediaPlayerService.getInstance().getMediaPlayer();

		// Once playback stops no new callback is posted, so the loop ends by itself and has to be
		// started again after playback resumes.
		if(mp.isPlaying())
		{
			// Positions are cut to whole seconds before the percentage is worked out.
			long seconds = mp.getCurrentPosition() / 1000;
			long minutes = seconds / 60;

			int totalTime = mp.getDuration()/1000;
			// Progress is a 0 to 100 percentage of whole seconds: 90 s into a 180 s track gives
			// 50.
			int progress = (int) (( (double)seconds / (double)totalTime) * 100);

			SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekBarPlayer);

			if(seekBar != null)
				seekBar.setProgress(progress);

			// minutes was taken from the full second count first, so 130 s shows as 2:10.
			seconds = seconds % 60;
			((TextView)activity.findViewById(R.id.timeElapsedTextView)).setText(minutes+":"+(seconds < 10 ? "0"+seconds : seconds));

			Runnable notification = new Runnable()
			{
				@Override
				public void run()
				{
					updateSeekBarProgress();
				}
			};

			// The handler is created on first use and bound to the looper of the calling thread,
			// which must have one.
			if(handler == null)
				handler = new Handler();

			// Each pass schedules only one follow-up, so one chain runs per call that finds the
			// player playing.
			handler.postDelayed(notification, 1000);
		}
	}

	//Moves to the next track in the current search
	public void nextTrack()
	{
		int selectedList = FeedAccount.getInstance().getSelectionIndexPlayer();
		// Types without sub-tracks keep numTracks at 1, so for them the sub-track branch below
		// only runs if iTrack is below 1.
		int numTracks = 1;
		int arrayLength = 0;
		int nextRS = selectedList;

		bNextTrack = true;

		// Same account-type mapping as in trackEndedPlaying; only the dictionary and track-array
		// cases (7 to 13) also read a sub-track count.
		switch ($SWITCH_TABLE$com$lorrolor$music$FeedAccount$AccountType()[FeedAccount.getInstance().getAcctTypePlayer().ordinal()])
		{
			case 2:
			case 3:
				arrayLength = FeedAccount.getInstance().getFeedItems().size();
				break;
			case 5:
				arrayLength = FeedAccount.getInstance().getFeedItems2().size();
				break;
			case 7:
				arrayLength = FeedAccount.getInstance().getAmTrackArray().length();
				numTracks = FeedAccount.getInstance().getTrackLength();
				break;
			case 8:
				arrayLength = FeedAccount.getInstance().getAmTrackArray2().length();
				numTracks = FeedAccount.getInstance().getTrackLength();
				break;
			case 9:
				arrayLength = FeedAccount.getInstance().getAmTrackArray3().length();
				numTracks = FeedAccount.getInstance().getTrackLength();
				break;
			case 10:
				arrayLength = FeedAccount.getInstance().getAmTrackArray4().length();
				numTracks = FeedAccount.getInstance().getTrackLength();
				break;
			case 11:
				arrayLength = FeedAccount.getInstance().getAmTrackArray5().length();
				numTracks = FeedAccount.getInstance().getTrackLength();
				break;
			case 12:
				arrayLength = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKeyPlayer()).length();
				numTracks = FeedAccount.getInstance().getTrackLength();
				break;
			case 13:
				arrayLength = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()).length();
				numTracks = FeedAccount.getInstance().getTrackLength();
				break;
			default:
				arrayLength = FeedAccount.getInstance().getScTrackArray().length();
				break;
		}

		// Sub-tracks come first: while the item has more tracks than iTrack, only iTrack moves and
		// the selection stays; for example, numTracks 3 with iTrack 2 becomes 3.
		if(numTracks > iTrack)
		{
			iTrack++;

			bNextTrack = true;
		}
		else if(!bIgnoreRepeat && (selectedList != arrayLength - 1) && repeat)
		{
			// Reached with the sub-tracks used up, repeat on and an item that is not the last: the
			// same item restarts at sub-track 1 instead of moving on.
			iTrack= 1;
			nextRS = selectedList;

			if(numTracks > 0)
				bNextTrack = true;
		}
		else if((selectedList == arrayLength - 1) && repeat)
		{
			// On the last item with repeat on, playback wraps to item 0 and iTrack keeps its
			// value.
			nextRS = 0;
		}
		else if((selectedList == arrayLength - 1) && !repeat)
		{
			// On the last item with repeat off nothing changes and no track is loaded.
			return;
		}
		else if((selectedList < arrayLength))
		{
			// Otherwise playback moves to the next item at sub-track 1; with 5 items, index 2
			// becomes 3.
			iTrack= 1;
			nextRS = selectedList + 1;
		}

		// updatePreviousForwardButtons reads the player index back from FeedAccount, so these
		// writes must come before it.
		FeedAccount.getInstance().setSelectionIndex( nextRS );
		FeedAccount.getInstance().setSelectionIndexPlayer( nextRS );

		FeedAccount.getInstance().setTrackIndex( iTrack );

		updatePreviousForwardButtons();

		loadCurrentTrack();
	}

	//Moves to the previous track in the current search
	public void previousTrack()
	{
		// Mirrors nextTrack, but it never reads a sub-track count, because stepping back only
		// needs iTrack and the list length.
		int selectedList = FeedAccount.getInstance().getSelectionIndexPlayer();
		int arrayLength = 0;
		int nextRS = selectedList;

		bNextTrack = true;

		switch ($SWITCH_TABLE$com$lorrolor$music$FeedAccount$AccountType()[FeedAccount.getInstance().getAcctTypePlayer().ordinal()])
		{
			case 2:
			case 3:
				arrayLength = FeedAccount.getInstance().getFeedItems().size();
				break;
			case 5:
				arrayLength = FeedAccount.getInstance().getFeedItems2().size();
				break;
			case 7:
				arrayLength = FeedAccount.getInstance().getAmTrackArray().length();
				break;
			case 8:
				arrayLength = FeedAccount.getInstance().getAmTrackArray2().length();
				break;
			case 9:
				arrayLength = FeedAccount.getInstance().getAmTrackArray3().length();
				break;
			case 10:
				arrayLength = FeedAccount.getInstance().getAmTrackArray4().length();
				break;
			case 11:
				arrayLength = FeedAccount.getInstance().getAmTrackArray5().length();
				break;
			case 12:
				arrayLength = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKeyPlayer()).length();
				break;
			case 13:
				arrayLength = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()).length();
				break;
			default:
				arrayLength = FeedAccount.getInstance().getScTrackArray().length();
				break;
		}

		// Stepping back goes through the item's sub-tracks first: iTrack 3 becomes 2 on the same
		// item.
		if(iTrack > 1)
		{
			iTrack--;

			bNextTrack = true;
		}
		else if((selectedList == 0) && repeat)
		{
			// On the first item with repeat on, playback wraps to the last item.
			nextRS = arrayLength-1;
		}
		else if((selectedList == 0) && !repeat)
		{
			// On the first item with repeat off nothing changes and no track is loaded.
			return;
		}
		else if((selectedList > 0 ))
		{
			// iTrack is 1 or less here, so the previous item is entered at its first sub-track.
			nextRS = selectedList - 1;
		}

		FeedAccount.getInstance().setSelectionIndex( nextRS );
		FeedAccount.getInstance().setSelectionIndexPlayer( nextRS );

		FeedAccount.getInstance().setTrackIndex( iTrack );

		updatePreviousForwardButtons();

		loadCurrentTrack();
	}

	/**
	 * Shows forward as disabled on the last sub-track of the last item, and back as disabled on
	 * the first sub-track of the first item. Both apply only with repeat off, because repeat wraps
	 * in both directions.
	 */
	public void updatePreviousForwardButtons()
	{
		int selectedList = FeedAccount.getInstance().getSelectionIndexPlayer();
		int numTracks = 1;
		int arrayLength = 0;

		switch ($SWITCH_TABLE$com$lorrolor$music$FeedAccount$AccountType()[FeedAccount.getInstance().getAcctTypePlayer().ordinal()])
		{
			case 2:
			case 3:
				arrayLength = FeedAccount.getInstance().getFeedItems().size();
				break;
			case 5:
				arrayLength = FeedAccount.getInstance().getFeedItems2().size();
				break;
			case 7:
				arrayLength = FeedAccount.getInstance().getAmTrackArray().length();
				numTracks = FeedAccount.getInstance().getTrackLength();
				break;
			case 8:
				arrayLength = FeedAccount.getInstance().getAmTrackArray2().length();
				numTracks = FeedAccount.getInstance().getTrackLength();
				break;
			case 9:
				arrayLength = FeedAccount.getInstance().getAmTrackArray3().length();
				numTracks = FeedAccount.getInstance().getTrackLength();
				break;
			case 10:
				arrayLength = FeedAccount.getInstance().getAmTrackArray4().length();
				numTracks = FeedAccount.getInstance().getTrackLength();
				break;
			case 11:
				arrayLength = FeedAccount.getInstance().getAmTrackArray5().length();
				numTracks = FeedAccount.getInstance().getTrackLength();
				break;
			case 12:
				arrayLength = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKeyPlayer()).length();
				numTracks = FeedAccount.getInstance().getTrackLength();
				break;
			case 13:
				arrayLength = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL()).length();
				numTracks = FeedAccount.getInstance().getTrackLength();
				break;
			default:
				arrayLength = FeedAccount.getInstance().getScTrackArray().length();
				break;
		}

		// With 4 items at index 3 and iTrack 2 of 2, forward shows disabled; with repeat on it
		// never does.
		if((selectedList == arrayLength - 1 && iTrack >= numTracks) && !repeat)
			((ImageButton)activity.findViewById(R.id.fowardButton)).setImageResource(R.drawable.next_flat_disabled);
		else
			((ImageButton)activity.findViewById(R.id.fowardButton)).setImageResource(R.drawable.next_flat);

		if((selectedList == 0 && iTrack == 1) && !repeat)
			((ImageButton)activity.findViewById(R.id.backwardButton)).setImageResource(R.drawable.previous_flat_diabled);
		else
			((ImageButton)activity.findViewById(R.id.backwardButton)).setImageResource(R.drawable.previous_flat);
	}

	//Called when the playback URL is ready for playback
	@Override
	public void playAudioMackStream(String iStream)
	{
		try
		{
			final String streamUrl = iStream;

			Log.i(getClass().getSimpleName(), "Load Track URL: "+streamUrl);

			String dUrl = streamUrl;
			// For URLs containing "soundcloud" but not ".mp3", the given URL is ignored and the
			// playable URL is rebuilt from sDownloadURL. Escaped slashes are unescaped, quotes are
			// removed and "/download" becomes "/stream". If sDownloadURL is null, the exception
			// lands in the catch below.
			if(streamUrl.contains("soundcloud") && !streamUrl.contains(".mp3"))
			{
				dUrl = sDownloadURL.replace("\\/", "/").replace("\"", "").replace("/download", "/stream");

				Log.i(getClass().getSimpleName(), "New Track URL: "+dUrl);
			}

			// The service receives the resolved URL; any exception thrown up to here leads to the
			// error dialog.
			MediaPlayerService.getInstance().loadTrackURL(dUrl);

			Log.i(getClass().getSimpleName(), "Auto Download: "+bAutoDownload);

			// The download starts only after the track has been handed to the service, so a
			// failure there skips it.
			if(bAutoDownload)
			{
				downloadSong();
			}

		}
		catch(Exception e)
		{
			// The error dialog is built through runOnUiThread, so this path works from whichever
			// thread delivers the callback.
			activity.runOnUiThread(new Runnable()
			{
				@Override
				public void run()
				{

					AlertDialog.Builder adb;
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
						adb = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
					else
						adb = new AlertDialog.Builder(activity);
					adb.setTitle("Error");
					adb.setMessage("There was an error loading the specified track. Please try again later.");
					adb.setPositiveButton("OK", new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							// After a load error the mini player is always collapsed, whatever the
							// account type.
							collapseMiniPlayer();
						}
					});

					adb.show();

					loadingDialog.dismiss();
				}
			});

			e.printStackTrace();
		}
	}

	//Checks if the given track ID was already downloaded
	private boolean isDownloaded(String iStreamURL)
	{
		// Returns false when saving is turned off in resources or when any step of the lookup
		// fails.
		boolean isSaved = false;

		if(activity.getResources().getString(R.string.allowSaved).equals("Y"))
		{
			SQLiteDatabase appDB = null;
			// The whole URL passed in is the key looked up in Downloads.
			String trackID = iStreamURL;

			try
			{
				appDB = activity.openOrCreateDatabase(activity.getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);

				// Both tables are created if missing, so the query works against a new database;
				// DownloadsQueue is not read here.
				appDB.execSQL("CREATE TABLE IF NOT EXISTS Downloads(downloadId TEXT PRIMARY KEY ASC);");
				appDB.execSQL("CREATE TABLE IF NOT EXISTS DownloadsQueue(downloadId TEXT PRIMARY KEY ASC);");

				String sql = "SELECT downloadId FROM Downloads WHERE downloadId = ?";
				Log.i(getClass().getSimpleName(), "SQL: " + sql);
				// The id is bound as a parameter rather than joined into the SQL text.
				Cursor resultSet = appDB.rawQuery(sql, new String[] { trackID });

				// One matching row is enough; downloadId is the primary key, so at most one row
				// can match.
				if (resultSet != null && resultSet.getCount() > 0)
					isSaved = true;

				if (!resultSet.isClosed())
					resultSet.close();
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
				// The database is closed on every path, including after caught errors.
				if (appDB != null)
					appDB.close();
			}

			Log.i(getClass().getSimpleName(), "isDownloaded: " + isSaved);
		}

		return isSaved;
	}

	//Shows dialog prompting user to confirm deletion of the current song
	private void promptDelete()
	{
		// Uses the Material light alert theme on Lollipop and later and the default dialog theme
		// before that, like the other dialogs here.
		AlertDialog.Builder adb;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
			adb = new AlertDialog.Builder(activity, android.R.style.Theme_Material_Light_Dialog_Alert);
		else
			adb = new AlertDialog.Builder(activity);

		adb.setTitle("Delete Song");
		adb.setMessage("Are you sure you want to delete this song?");
		adb.setPositiveButton("Delete", new AlertDialog.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Deletion runs only after the user confirms.
				deleteItem();
			}
		});

		// Cancel only closes the dialog; nothing is deleted.
		adb.setNegativeButton("Cancel", new AlertDialog.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
			}
		});

		adb.show();
	}

}
