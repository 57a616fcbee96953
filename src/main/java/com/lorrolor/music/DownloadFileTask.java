/*
 * Downloads one audio track from a URL on a background thread into a subfolder of the public
 * Downloads directory named after the app package, and records the result. The file name comes
 * from the item currently selected in the FeedAccount singleton, chosen by account type. The album
 * art shown in the activity is saved beside it as a JPEG in app-private storage, and an analytics
 * event is sent. doInBackground sets downloadId, and onPostExecute later reads it as the database
 * key. On success that key is added to Downloads and removed from DownloadsQueue; on either
 * outcome a toast appears and the delegate hides its progress indicator with a new icon.
 */
package com.lorrolor.music;

import android.app.Activity;
import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;
import android.widget.ImageView;
import android.widget.Toast;

import com.lorrolor.AnalyticsApplication;
import com.lorrolor.R;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URL;
import java.util.Map;

public class DownloadFileTask extends AsyncTask<String, Void, Boolean> {

	/**
	 * Taken from the application in the constructor, which casts getApplication() to
	 * AnalyticsApplication, so the activity must belong to that application class.
	 */
	private Tracker myTracker;

	private Activity activity;
	/**
	 * Written in doInBackground and read in onPostExecute only when the result is true, by which
	 * point the account-type switch has always assigned it.
	 */
	private String downloadId;
	private DownloadFileTaskDelegate delegate;

	/**
	 * The delegate is told to show progress, with drawable 0, as soon as the task is built, before
	 * execute is called.
	 */
	public DownloadFileTask(Activity activity, DownloadFileTaskDelegate delegate) {
		// Obtain a reference to the myTracker object which can be used to send hits to Google Analytics.
		AnalyticsApplication application = (AnalyticsApplication) activity.getApplication();
		myTracker = application.getDefaultTracker();

		this.activity = activity;
		this.delegate = delegate;
		if (delegate != null) {
			delegate.toggleDownloadProgress(true, 0);
		}
	}

	/**
	 * Expects the URL as the first parameter and ignores any others; returns true only after the
	 * file, the optional artwork and the analytics hit are all done.
	 */
	@Override
	protected Boolean doInBackground(String... param) {
		String url = param[0];

		String trackId;
		BufferedInputStream input = null;
		FileOutputStream output = null;
		try {
			// The stream is opened before any directory or file is created, so an unreachable URL
			// fails with nothing written to storage.
			input = new BufferedInputStream(new URL(url).openStream());

            // The path is the Downloads directory plus "/" plus the package name. The result of
            // mkdirs is not checked; if the directory is missing, the later FileOutputStream
            // throws and the task returns false.
            String SDCardRoot = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).getAbsolutePath() + "/" + activity.getPackageName();

            File downloadDirectory = new File(SDCardRoot);
            downloadDirectory.mkdirs();
            Log.i(getClass().getSimpleName(), "Download Path: " + SDCardRoot);

			// The same selection index is used to look up the item in whichever list matches the
			// account type.
			int trackIndex = FeedAccount.getInstance().getSelectionIndex();

			switch (FeedAccount.getInstance().getAcctType()) {
			case AT_BLOGTALK:
			case AT_MUSICFEED: {
				trackId = (String) FeedAccount.getInstance().getFeedItems().get(trackIndex).get("title");
				downloadId = (String) FeedAccount.getInstance().getFeedItems().get(trackIndex).get("guid");;
				// Strips every non-digit character, so a guid such as "item-42/7" becomes "427".
				downloadId = downloadId.replaceAll("[\\D]", "");		// keep just numerals
				break;
			}
			case AT_MUSICFEED2: {
				trackId = (String) FeedAccount.getInstance().getFeedItems2().get(trackIndex).get("title");
				downloadId = (String) FeedAccount.getInstance().getFeedItems2().get(trackIndex).get("guid");;
				downloadId = downloadId.replaceAll("[\\D]", "");		// keep just numerals
				break;
			}
			// Starts with the item's own id, then switches to the nested song_id when the item has
			// a tracks array. getTrackIndex is treated as 1-based: a track index of 3 needs at
			// least 3 entries and reads tracks[2].
			case AT_AUDIOMACK: {
				trackId = FeedAccount.getInstance().getAmTrackArray().optJSONObject(trackIndex).optString("title");
				downloadId = FeedAccount.getInstance().getAmTrackArray().optJSONObject(trackIndex).optString("id");
				if (FeedAccount.getInstance().getAmTrackArray().optJSONObject(trackIndex).has("tracks") &&
						FeedAccount.getInstance().getAmTrackArray().optJSONObject(trackIndex).optJSONArray("tracks").length() >= FeedAccount.getInstance().getTrackIndex() &&
						FeedAccount.getInstance().getAmTrackArray().optJSONObject(trackIndex).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex()-1).has("song_id")) {
					downloadId = FeedAccount.getInstance().getAmTrackArray().optJSONObject(trackIndex).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex()-1).optString("song_id");
				}
				break;
			}
			// Same lookup as the block above, applied to a different track array; the next three
			// cases and the dictionary case follow the same pattern.
			case AT_AUDIOMACK2: {
				trackId = FeedAccount.getInstance().getAmTrackArray2().optJSONObject(trackIndex).optString("title");
				downloadId = FeedAccount.getInstance().getAmTrackArray2().optJSONObject(trackIndex).optString("id");
				if (FeedAccount.getInstance().getAmTrackArray2().optJSONObject(trackIndex).has("tracks") &&
						FeedAccount.getInstance().getAmTrackArray2().optJSONObject(trackIndex).optJSONArray("tracks").length() >= FeedAccount.getInstance().getTrackIndex() &&
						FeedAccount.getInstance().getAmTrackArray2().optJSONObject(trackIndex).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex()-1).has("song_id")) {
					downloadId = FeedAccount.getInstance().getAmTrackArray2().optJSONObject(trackIndex).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex()-1).optString("song_id");
				}
				break;
			}
			case AT_AUDIOMACK3: {
				trackId = FeedAccount.getInstance().getAmTrackArray3().optJSONObject(trackIndex).optString("title");
				downloadId = FeedAccount.getInstance().getAmTrackArray3().optJSONObject(trackIndex).optString("id");
				if (FeedAccount.getInstance().getAmTrackArray3().optJSONObject(trackIndex).has("tracks") &&
						FeedAccount.getInstance().getAmTrackArray3().optJSONObject(trackIndex).optJSONArray("tracks").length() >= FeedAccount.getInstance().getTrackIndex() &&
						FeedAccount.getInstance().getAmTrackArray3().optJSONObject(trackIndex).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex()-1).has("song_id")) {
					downloadId = FeedAccount.getInstance().getAmTrackArray3().optJSONObject(trackIndex).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex()-1).optString("song_id");
				}
				break;
			}
			case AT_AUDIOMACK4: {
				trackId = FeedAccount.getInstance().getAmTrackArray4().optJSONObject(trackIndex).optString("title");
				downloadId = FeedAccount.getInstance().getAmTrackArray4().optJSONObject(trackIndex).optString("id");
				if (FeedAccount.getInstance().getAmTrackArray4().optJSONObject(trackIndex).has("tracks") &&
						FeedAccount.getInstance().getAmTrackArray4().optJSONObject(trackIndex).optJSONArray("tracks").length() >= FeedAccount.getInstance().getTrackIndex() &&
						FeedAccount.getInstance().getAmTrackArray4().optJSONObject(trackIndex).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex()-1).has("song_id")) {
					downloadId = FeedAccount.getInstance().getAmTrackArray4().optJSONObject(trackIndex).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex()-1).optString("song_id");
				}
				break;
			}
			case AT_AUDIOMACK5: {
				trackId = FeedAccount.getInstance().getAmTrackArray5().optJSONObject(trackIndex).optString("title");
				downloadId = FeedAccount.getInstance().getAmTrackArray5().optJSONObject(trackIndex).optString("id");
				if (FeedAccount.getInstance().getAmTrackArray5().optJSONObject(trackIndex).has("tracks") &&
						FeedAccount.getInstance().getAmTrackArray5().optJSONObject(trackIndex).optJSONArray("tracks").length() >= FeedAccount.getInstance().getTrackIndex() &&
						FeedAccount.getInstance().getAmTrackArray5().optJSONObject(trackIndex).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex()-1).has("song_id")) {
					downloadId = FeedAccount.getInstance().getAmTrackArray5().optJSONObject(trackIndex).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex()-1).optString("song_id");
				}
				break;
			}
			// Selects the array by the account's current JSON key, then applies the same id and
			// song_id lookup.
			case AT_AUDIOMACK_DICT: {
				trackId = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(trackIndex).optString("title");
				downloadId = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(trackIndex).optString("id");
				if (FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(trackIndex).has("tracks") &&
						FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(trackIndex).optJSONArray("tracks").length() >= FeedAccount.getInstance().getTrackIndex() &&
						FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(trackIndex).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex()-1).has("song_id")) {
					downloadId = FeedAccount.getInstance().getAmTrackArrayDict(FeedAccount.getInstance().getJsonKey()).optJSONObject(trackIndex).optJSONArray("tracks").optJSONObject(FeedAccount.getInstance().getTrackIndex()-1).optString("song_id");
				}
				break;
			}
			// Every other account type reads title and id directly from getScTrackArray, with no
			// nested tracks lookup.
			default: {
				trackId = FeedAccount.getInstance().getScTrackArray().optJSONObject(trackIndex).optString("title");
				downloadId = FeedAccount.getInstance().getScTrackArray().optJSONObject(trackIndex).optString("id");
				break;
			}
			}

			// When the allowSaved resource equals "Y" in any case, the file is named by the
			// numeric download id so it can be matched to database rows. Otherwise the title is
			// used, falling back to "track_" plus the index; index 4 gives "track_4".
			if (activity.getResources().getString(R.string.allowSaved).equalsIgnoreCase("Y")) {
				trackId = downloadId;
			}
			else if (trackId == null || trackId.length() == 0) {
				trackId = "track_" + Integer.toString(trackIndex);
			}

			// Output stream
			File file = new File(downloadDirectory, trackId + ".mp3");		// Overwrite existing
			// A name that resolves outside the download directory is rejected, so the task returns
			// false. For example, "../x" resolves to Downloads/x, which lacks the
			// directory-plus-separator prefix.
			if (!file.getCanonicalPath().startsWith(downloadDirectory.getCanonicalPath() + File.separator)) {
				throw new IOException("Invalid track file name: " + trackId);
			}
			// FileOutputStream truncates an existing file, so downloading the same name again
			// replaces it.
			output = new FileOutputStream(file);

			byte data[] = new byte[8192];

			int count;
			// Copies in 8192-byte chunks until read returns -1 at end of stream.
			while ((count = input.read(data)) != -1) {
				output.write(data, 0, count);
			}

			Bitmap albumImage = null;
			// Artwork is saved only if the activity has this view and it currently shows a
			// drawable.
			if (activity.findViewById(R.id.albumImageView) != null) {
				ImageView albumImageView = (ImageView) activity.findViewById(R.id.albumImageView);
				BitmapDrawable drawable = (BitmapDrawable) albumImageView.getDrawable();

				if (drawable != null) {
					albumImage = drawable.getBitmap();

					// Stored in the app's private files directory under the same base name as the
					// mp3, with a .jpg extension.
					File file2 = activity.getFileStreamPath(trackId + ".jpg");	// Overwrite existing
					if (file2.exists()) file2.delete();
					FileOutputStream out = null;
					try {
						out = new FileOutputStream(file2);
						// JPEG at quality 100. Errors here are only printed, so a failed artwork
						// save still counts as a successful download.
						albumImage.compress(Bitmap.CompressFormat.JPEG, 100, out);
						out.flush();
					} catch (Exception e) {
						e.printStackTrace();
					} finally {
						try{
							if (out != null) {
								out.close();
							}
						} catch(IOException e2){
							e2.printStackTrace();
						}
					}
				}
			}

            Log.v(getClass().getSimpleName(), "Track Event: Download Song, " + trackId);
			// Event category is the app name, action "Download Song", and label the name used for
			// the file.
			myTracker.send(new HitBuilders.EventBuilder()
            .setCategory(activity.getResources().getString(R.string.app_name))
            .setAction("Download Song")
            .setLabel(trackId)
            .build());
            
    		// The finally block closes both streams before this value is returned.
    		return true;
		} catch (IOException e) {
			// failure is reported below
		} catch (Exception e) {
			// failure is reported below
		} finally {
			// Errors on close are swallowed, so they never change the returned result.
			try {
				if (output != null) {
					output.close();
				}
				if (input != null) {
					input.close();
				}
			} catch (IOException e) {
				// ignore close failures
            } catch (Exception e) {
                // ignore close failures
            }
		}

		// Reached whenever anything in the try block throws.
		return false;
	}

	@Override
	protected void onPostExecute(Boolean result) {
		// AsyncTask calls this on the UI thread with the value from doInBackground. The database
		// is opened and closed within each call.
		if (result) {
			SQLiteDatabase appDB = null;
			try {
				appDB = activity.openOrCreateDatabase(activity.getResources().getString(R.string.dbName), Context.MODE_PRIVATE, null);

				// Both tables are created if absent, so the insert and delete below work on first
				// use.
				appDB.execSQL("CREATE TABLE IF NOT EXISTS Downloads(downloadId TEXT PRIMARY KEY ASC);");
				appDB.execSQL("CREATE TABLE IF NOT EXISTS DownloadsQueue(downloadId TEXT PRIMARY KEY ASC);");

				// INSERT OR REPLACE keeps a single row per downloadId when the same track is
				// downloaded more than once.
				String sql = "INSERT OR REPLACE INTO Downloads(downloadId) VALUES(?);";
				Log.i(getClass().getSimpleName(), "SQL: " + sql);
				appDB.execSQL(sql, new Object[] { downloadId });

				// Removes the id from the pending queue now that the file exists.
				sql = "DELETE FROM DownloadsQueue WHERE downloadId = ?;";
				Log.i(getClass().getSimpleName(), "SQL: " + sql);
				appDB.execSQL(sql, new Object[] { downloadId });
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (appDB != null) {
					appDB.close();
				}
			}

			// onPostExecute already runs on the UI thread, so runOnUiThread runs this block
			// immediately.
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(activity, "Track downloaded to /Downloads", Toast.LENGTH_SHORT).show();
					if (delegate != null) {
						// The trash drawable tells the delegate the track is now stored locally.
						delegate.toggleDownloadProgress(false, R.drawable.trash_default);						
					}
				}
			});
		}
		else {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Toast.makeText(activity, "Failed to download track", Toast.LENGTH_SHORT).show();
					if (delegate != null) {
						// Restores the download drawable so the user can retry.
						delegate.toggleDownloadProgress(false, R.drawable.download_default);						
					}
				}
			});
		}
	}

	/**
	 * Callback for the screen that started the task: visible toggles the progress display, and
	 * drawableId is the icon to show when it stops; 0 is passed when showing progress.
	 */
	public interface DownloadFileTaskDelegate {
		public void toggleDownloadProgress(boolean visible, int drawableId);
	}
}
