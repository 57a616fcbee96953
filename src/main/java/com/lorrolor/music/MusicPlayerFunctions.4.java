/*
 * Connects playback, search and download callbacks to the views of one BVActivity, with shared
 * player state kept in the FeedAccount singleton. Search results become up to five clickable
 * thumbnails. Empty slots are filled with the tracks that follow the current selection. A click
 * writes that selection into FeedAccount under the "search_player" key and calls loadCurrentTrack.
 * When playback starts, the code swaps the play and pause icons, posts an ongoing notification and
 * installs a seek-bar listener. Pausing swaps the icons back and removes the notification.
 */
package com.lorrolor.music;

import android.annotation.SuppressLint;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import com.lorrolor.BVActivity;
import com.lorrolor.Connectivity;
import com.lorrolor.DownloadImageTask;
import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.SearchTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object is the delegate for the media service, the search task, the stream task and the file
 * download task, so all their callbacks read and write the same fields and the same activity.
 */
@SuppressLint("InlinedApi")
public class MusicPlayerFunctions  implements MediaPlayerService.MediaPlayerServiceDelegate,
		SearchTask.SearchTaskDelegate,
		GetAudioMackStreamTask.GetAudioMackStreamTaskDelegate,
		DownloadFileTask.DownloadFileTaskDelegate {

	/**
	 * Every view lookup, resource read, cache file and system service goes through this activity,
	 * and nothing checks it for null, so it must be set before any callback arrives.
	 */
	private BVActivity activity;
	/**
	 * Dismissed in trackStartedPlaying, so it must exist by the time playback begins.
	 */
	private ProgressDialog loadingDialog;
	/**
	 * Fallback title for AT_CURRENT_TITLE when the title view is absent. trackStartedPlaying
	 * declares a local sTitle of its own, so it reaches this field through this.sTitle.
	 */
	private String sTitle;
	/**
	 * Reset to 1 and passed to FeedAccount.setTrackIndex each time a thumbnail is clicked.
	 */
	private int iTrack = 1;
	/**
	 * Set to true by a thumbnail click just before loadCurrentTrack runs.
	 */
	private boolean bNextTrack = false;
	/**
	 * The search results are kept only when this equals "SavedActivity" (in any case). Otherwise
	 * they are discarded and every slot comes from the current player list.
	 */
	private String sExtraOrigin = "";

	@Override
	public void searchMusicComplete(JSONArray tracks, final String searchTerm) {
		if (tracks != null) {
			LinearLayout layoutSearch = (LinearLayout) activity.findViewById(R.id.layoutSearch);
			// The row is cleared first so that repeated searches replace the thumbnails instead of
			// stacking them.
			layoutSearch.removeAllViews();

			// i is declared outside both loops so that the fill loop below starts at the first
			// slot the search results did not use.
			int i = 0;

			if (sExtraOrigin.equalsIgnoreCase("SavedActivity") && Connectivity.isNetworkOnline(activity)) {

				// i counts positions checked, not thumbnails added, so a result without "id" or
				// "artwork_url" still uses up one of the five slots.
				for (i = 0; (i < tracks.length()) && (i < 5); i++) {
					try {
						JSONObject track = tracks.getJSONObject(i);

						if (track.has("id") && track.has("artwork_url")) {
							addThumbnail(track, i, tracks);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}

				}
			} else {
				// Replacing the results with an empty array leaves i at 0. The fill loop then
				// supplies all five slots, and the duplicate check starts from an empty list.
				tracks = new JSONArray();
			}

			// Fill the remaining thumbnail slots with the tracks following the current one
			if (i < 5) {

				// The index is incremented before each read, so the current track is skipped at
				// first: with selection 3 in a list of 10, the slots take indexes 4, 5, 6, 7 and
				// 8.
				int iIndex = FeedAccount.getInstance().getSelectionIndexPlayer();

				JSONArray aCurrentTracks = getCurrentTrackArray();

				if (aCurrentTracks != null) {

					for (; i < 5; i++) {

						iIndex++;

						try {

							// Wraps to the start of the list: when the selection is 9 in a list of
							// 10, the increment gives 10, which is reset to 0.
							if (iIndex >= aCurrentTracks.length())
								iIndex = 0;

							JSONObject track = aCurrentTracks.getJSONObject(iIndex);

							// Stops short lists from repeating after the wrap: with three tracks
							// and selection 0, the indexes read are 1, 2, 0, 1, 2, and only the
							// first three are added.
							if (track.has("id") && track.has("artwork_url") && (!isTrackIncluded(track, tracks))) {
								// The track is appended before the thumbnail is built, so the
								// position passed to addThumbnail is exactly where the click
								// handler will find it in the array it stores.
								tracks.put(track);

								addThumbnail(track, tracks.length() - 1, tracks);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
	}

	/**
	 * Compares "id" values without regard to case. Null arguments, or a JSON error anywhere during
	 * the scan, end the check with false.
	 */
	public boolean isTrackIncluded(JSONObject track, JSONArray tracksAdded) {

		try {
			if ((track != null) && (tracksAdded != null) ) {

				String sId = track.getString("id");

				if (sId != null) {

					for (int i = 0; i < tracksAdded.length(); i++) {

						JSONObject trackAdded = tracksAdded.getJSONObject(i);

						if ((trackAdded != null) && (sId.equalsIgnoreCase(trackAdded.getString("id")))) {
							return true;
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Builds one thumbnail, appends it to layoutSearch and captures i and aTracks for the click
	 * handler.
	 */
	private void addThumbnail(JSONObject track, final int i, final JSONArray aTracks) {
		try {
			String strImage = track.getString("artwork_url");

			// Get screen width to calculate thumbnails widths & padding
			DisplayMetrics displaymetrics = new DisplayMetrics();
			activity.getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			int iScreenWidth = displaymetrics.widthPixels;
			// Each of the five slots gets a fifth of the screen width, split 8% to padding and 92%
			// to the image: a 1080 px screen gives 216 per slot, 17 px of padding and a 198 px
			// image.
			int iThumbnailWidth = iScreenWidth / 5;
			int iPaddingWidth = (int) (iThumbnailWidth * 0.08);
			iThumbnailWidth = (int) (iThumbnailWidth * 0.92);

			Log.i(this.getClass().getSimpleName(), "Screen Width: " + iScreenWidth);
			Log.i(this.getClass().getSimpleName(), "Thumbnail Image Width: " + iThumbnailWidth);
			Log.i(this.getClass().getSimpleName(), "Thumbnail Padding Width: " + iPaddingWidth);

			ImageView imageView = new ImageView(activity);
			final String trackId = track.getString("id");
			ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(iThumbnailWidth, iThumbnailWidth);
			imageView.setLayoutParams(layoutParams);
			imageView.setPadding(iPaddingWidth, 0, iPaddingWidth, 0);
			// The default album art stays in place until a cached file or a download replaces it.
			imageView.setImageDrawable(ContextCompat.getDrawable(activity, R.drawable.default_album));
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Log.i(this.getClass().getSimpleName(),"Image Clicked: " + trackId);

					// The selection is written to both the browse fields and the player fields
					// under "search_player" with type AT_AUDIOMACK_DICT. That way
					// getCurrentTrackArray and trackStartedPlaying resolve to aTracks at position
					// i, and this must happen before loadCurrentTrack.
					FeedAccount.getInstance().setJsonKey("search_player");
					FeedAccount.getInstance().setAmTrackArrayDict("search_player", aTracks);
					FeedAccount.getInstance().setSelectionIndex(i);
					FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK_DICT);

					FeedAccount.getInstance().setAcctTypePlayer(FeedAccount.AccountType.AT_AUDIOMACK_DICT);
					FeedAccount.getInstance().setSelectionIndexPlayer(i);
					FeedAccount.getInstance().setJsonKeyPlayer("search_player");

					bNextTrack = true;

					iTrack = 1;
					FeedAccount.getInstance().setTrackIndex(iTrack);

					loadCurrentTrack();

				}
			});

			LinearLayout layoutSearch = (LinearLayout) activity.findViewById(R.id.layoutSearch);
			layoutSearch.addView(imageView);

			boolean bImageFound = false;

			// The cache file is named after the track id plus ".jpg" in the app's private files
			// directory.
			File file = activity.getFileStreamPath(trackId + ".jpg");

			if (file.exists()) {
				FileInputStream fin = null;

				try {
					fin = new FileInputStream(file);
					Bitmap img = BitmapFactory.decodeStream(fin);
					imageView.setImageBitmap(img);
					bImageFound = true;
				} catch (OutOfMemoryError e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					// The stream is closed in finally, whether or not decoding succeeded.
					if (fin != null)
						try {
							fin.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
				}
			}
			if (! bImageFound) {
				// The task is handed the ImageView itself. The completion callback here is empty,
				// so this class does nothing further once the download ends.
				new DownloadImageTask(
						imageView, new DownloadImageTask.DownloadImageDelegate() {
					@Override
					public void imageDownloadFinished(ImageView imgView, Bitmap img) {

					}

				}).execute(strImage);
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Maps the player's account type to its track list. AT_AUDIOMACK_DICT looks the list up by the
	 * player's JSON key, while AT_AUDIOMACK_DICT_2 looks it up by the feed URL. Every other type,
	 * such as live, YouTube or podcast, returns null.
	 */
	private JSONArray getCurrentTrackArray() {

		JSONArray aTracks = null;

		switch (FeedAccount.getInstance().getAcctTypePlayer()) {

			case AT_SOUNDCLOUD:
				aTracks = FeedAccount.getInstance().getScTrackArray();
				break;
			case AT_AUDIOMACK:
				aTracks = FeedAccount.getInstance().getAmTrackArray();
				break;
			case AT_AUDIOMACK_2:
				aTracks = FeedAccount.getInstance().getAmTrackArray2();
				break;
			case AT_AUDIOMACK_3:
				aTracks = FeedAccount.getInstance().getAmTrackArray3();
				break;
			case AT_AUDIOMACK_4:
				aTracks = FeedAccount.getInstance().getAmTrackArray4();
				break;
			case AT_AUDIOMACK_5:
				aTracks = FeedAccount.getInstance().getAmTrackArray5();
				break;
			case AT_AUDIOMACK_DICT:
				aTracks = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKeyPlayer());
				break;
			case AT_AUDIOMACK_DICT_2:
				aTracks = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL());
				break;
			default:
				break;
		}

		return  aTracks;
	}

	@Override
	public void searchVideosComplete(JSONArray jaVideos, String searchTerm) {

	}

	@Override
	public void trackStartedLoading() {

	}

	@Override
	public void trackStartedPlaying() {

		Log.i(this.getClass().getSimpleName(), "trackStatedPlaying()");

		loadingDialog.dismiss();
		ImageButton playButton = (ImageButton) activity.findViewById(R.id.playPauseButton);

		if (playButton != null) {
			// The string resource bMusicPlayerLarge equal to "Y" selects the circular icons used
			// by the large player layout. Any other value selects the flat icons.
			if (activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {

				playButton.setImageResource(R.drawable.pause_flat_circle);

			} else {

				playButton.setImageResource(R.drawable.pause_flat);
			}
		}

		if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
			PlayPauseView pausePlayButton = (PlayPauseView) activity.findViewById(R.id.bottombar_play);
			pausePlayButton.Play();
		}

		String sTitle = "";
		boolean bDefaultTitle = false;

		// For the JSON-backed types, a missing array or an out-of-range index makes optJSONObject
		// return null. The getString call then throws, and the catch sets bDefaultTitle, which
		// suppresses the notification. A track without "title" has the same effect.
		switch (FeedAccount.getInstance().getAcctTypePlayer()) {

				case AT_SOUNDCLOUD:

				try {

					JSONArray scTracks = FeedAccount.getInstance().getScTrackArray();

					JSONObject track = null;

					if (scTracks != null) {
						track = scTracks.optJSONObject(FeedAccount.getInstance().getSelectionIndexPlayer());
					}

					sTitle = track.getString("title");

				} catch (Exception e) {

					bDefaultTitle = true;
				}

				break;

				case AT_AUDIOMACK:

				try {
					JSONArray amTracks = FeedAccount.getInstance().getAmTrackArray();

					JSONObject track = null;

					if (amTracks != null) {
						track = amTracks.optJSONObject(FeedAccount.getInstance().getSelectionIndexPlayer());
					}

					sTitle = track.getString("title");

				} catch (Exception e) {

					bDefaultTitle = true;
				}

				break;

			case AT_AUDIOMACK_2:

				try {
					JSONArray amTracks = FeedAccount.getInstance().getAmTrackArray2();

					JSONObject track = null;

					if (amTracks != null) {
						track = amTracks.optJSONObject(FeedAccount.getInstance().getSelectionIndexPlayer());
					}

					sTitle = track.getString("title");

				} catch (Exception e) {

					bDefaultTitle = true;
				}

				break;
			case AT_AUDIOMACK_3:

				try {
					JSONArray amTracks = FeedAccount.getInstance().getAmTrackArray3();

					JSONObject track = null;

					if (amTracks != null) {
						track = amTracks.optJSONObject(FeedAccount.getInstance().getSelectionIndexPlayer());
					}

					sTitle = track.getString("title");

				} catch (Exception e) {

					bDefaultTitle = true;
				}

				break;
			case AT_AUDIOMACK_4:

				try {
					JSONArray amTracks = FeedAccount.getInstance().getAmTrackArray4();

					JSONObject track = null;

					if (amTracks != null) {
						track = amTracks.optJSONObject(FeedAccount.getInstance().getSelectionIndexPlayer());
					}

					sTitle = track.getString("title");

				} catch (Exception e) {

					bDefaultTitle = true;
				}
				break;
			case AT_AUDIOMACK_5:

				try {
					JSONArray amTracks = FeedAccount.getInstance().getAmTrackArray5();

					JSONObject track = null;

					if (amTracks != null) {
						track = amTracks.optJSONObject(FeedAccount.getInstance().getSelectionIndexPlayer());
					}

					sTitle = track.getString("title");

				} catch (Exception e) {

					bDefaultTitle = true;
				}

				break;

			case AT_AUDIOMACK_DICT:

				try {
					JSONArray amTracks = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKeyPlayer());

					JSONObject track = null;

					if (amTracks != null) {
						track = amTracks.optJSONObject(FeedAccount.getInstance().getSelectionIndexPlayer());
					}

					sTitle = track.getString("title");

				} catch (Exception e) {

					bDefaultTitle = true;
				}

				break;

			case AT_AUDIOMACK_DICT_2:

				try {
					JSONArray amTracks = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getFeedURL());

					JSONObject track = null;

					if (amTracks != null) {
						track = amTracks.optJSONObject(FeedAccount.getInstance().getSelectionIndexPlayer());
					}

					sTitle = track.getString("title");

				} catch (Exception e) {

					bDefaultTitle = true;
				}

				break;

			// List-based sources read "title" from the map at the player's selection index. Unlike
			// the JSON cases, there is no catch around these reads.
			case AT_LISTENLIVE:

				List<Map<String, String>> items = FeedAccount.getInstance()
						.getFeedItems();

				Map<String, String> currentTrack = items.get(FeedAccount
						.getInstance().getSelectionIndexPlayer());

				sTitle = currentTrack.get("title");

				break;


			case AT_YOUTUBE:

				List<Map<String, String>> items2 = FeedAccount.getInstance()
						.getFeedItems();

				Map<String, String> currentTrack2 = items2.get(FeedAccount
						.getInstance().getSelectionIndexPlayer());

				sTitle = currentTrack2.get("title");

				break;

			case AT_CURRENT_TITLE:
				// Reuses whatever title the player view is already showing.
				TextView textTitleView = (TextView) activity.findViewById(R.id.titleTextViewPlayer);

				if (textTitleView != null) {
					sTitle = (String) textTitleView.getText();
				} else {
					sTitle = this.sTitle;
				}
				break;

				case AT_PODCAST1:

				List<Map<String, String>> items3 = FeedAccount.getInstance()
						.getFeedItems2();

				Map<String, String> currentTrack3 = items3.get(FeedAccount
						.getInstance().getSelectionIndexPlayer());

				sTitle = currentTrack3.get("title");

				break;

				case AT_MIXES:

				// Mixes always use this fixed title.
				sTitle = "Mixes";

				break;

			default:
				break;
		}

		Log.i(this.getClass().getSimpleName(), "Track Duration: " + MediaPlayerService.getInstance()
				.getMediaPlayer().getDuration());

		updateDuration(MediaPlayerService.getInstance().getMediaPlayer().getDuration());

		// Only the JSON cases can set bDefaultTitle, so the other types always reach the
		// notification step.
		if (! bDefaultTitle) {

			ImageView imgView = (ImageView) activity.findViewById(R.id.albumImageView);

			// With no album view the method returns here, which also skips updateSeekBarProgress
			// and the seek-bar listener below.
			if (imgView==null)
				return;
			Bitmap bitmap = ((BitmapDrawable) imgView.getDrawable()).getBitmap();

			if (activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {

				// The large player's art is scaled to 100x100 before it is used as the
				// notification's large icon.
				bitmap = Bitmap.createScaledBitmap(bitmap, 100, 100, false);
			}

			NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
					activity).setSmallIcon(R.drawable.ic_launcher)
					.setLargeIcon(bitmap).setContentTitle(sTitle)
					.setContentText(activity.getResources().getString(R.string.app_name))
					.setOngoing(true);

			Intent notificationIntent = new Intent(activity,
					MainActivity.class);

			// The MAIN action and LAUNCHER category match a start from the home screen, so tapping
			// the notification opens MainActivity that way.
			notificationIntent.setAction(Intent.ACTION_MAIN);
			notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
			PendingIntent contentIntent = PendingIntent.getActivity(activity, 0,
					notificationIntent, 0);

			mBuilder.setContentIntent(contentIntent);

			NotificationManager mNotificationManager = (NotificationManager) activity
					.getSystemService(Context.NOTIFICATION_SERVICE);

			// The id 10 must match the one cancelled in trackPaused, or pausing will leave the
			// notification showing.
			mNotificationManager.notify(10, mBuilder.build());
		}

		updateSeekBarProgress();

		// Live streams get no seek listener, so dragging the bar has no effect on them.
		if (FeedAccount.getInstance().getAcctTypePlayer() != FeedAccount.AccountType.AT_LISTENLIVE) {

			SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBarPlayer);

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onProgressChanged(SeekBar seekBar, int progress,
											  boolean fromUser) {

					if (fromUser) {

						if ((MediaPlayerService.getInstance().isCurrentSelectionPlaying())
								|| (MediaPlayerService.getInstance().isCurrentSelectionPaused())) {

							// Progress is treated as a percentage from 0 to 100: a progress of 25
							// on a 200000 ms track gives 0.25 and a seek to 50000 ms. Seeking
							// happens only for user drags and only while the service reports the
							// current selection as playing or paused.
							float fPercentage = progress / 100.0f;
							int iSeek = (int) (MediaPlayerService.getInstance().getMediaPlayer()
									.getDuration() * fPercentage);

							MediaPlayerService.getInstance().getMediaPlayer().seekTo(iSeek);

							updateSeekBarProgress();
						}
					}
				}
			});
		}
	}


	@Override
	public void trackPaused() {

		ImageButton playButton = (ImageButton) activity.findViewById(R.id.playPauseButton);
		if (activity.getResources().getString(R.string.bMusicPlayerLarge).equals("Y")) {

			// Uses the same bMusicPlayerLarge switch as trackStartedPlaying, with the play icons
			// in place of the pause icons.
			playButton.setImageResource(R.drawable.play_flat_circle);

		} else {

			playButton.setImageResource(R.drawable.play_flat);
		}

		if (activity.getResources().getString(R.string.bMiniPlayer).equalsIgnoreCase("Y")) {
			PlayPauseView pausePlayButton = (PlayPauseView) activity.findViewById(R.id.bottombar_play);
			pausePlayButton.Pause();
		}

		NotificationManager mNotificationManager = (NotificationManager) activity
				.getSystemService(Context.NOTIFICATION_SERVICE);

		mNotificationManager.cancel(10);

        SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekBarPlayer);

		// Unlike trackStartedPlaying, this branch has no account-type check, so the listener is
		// installed for every type, AT_LISTENLIVE included, while paused.
		if (seekBar != null) {

			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

				public void onStopTrackingTouch(SeekBar seekBar) {
				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onProgressChanged(SeekBar seekBar, int progress,
											  boolean fromUser) {

					if (fromUser) {

						if ((MediaPlayerService.getInstance().isCurrentSelectionPlaying())
								|| (MediaPlayerService.getInstance().isCurrentSelectionPaused())) {

							// Uses the same percentage-to-milliseconds mapping as the playing
							// listener, so a paused track can be scrubbed before it resumes.
							float fPercentage = progress / 100.0f;
							int iSeek = (int) (MediaPlayerService.getInstance().getMediaPlayer()
									.getDuration() * fPercentage);

							MediaPlayerService.getInstance().getMediaPlayer().seekTo(iSeek);

							updateSeekBarProgress();
						}
					}
				}
			});
		}
	}

}
