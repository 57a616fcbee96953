/*
 * Queues songs for SongDownloaderService: a mixtape object {id, tracks[{song_id, title}], ...}
 * queues each of its songs not saved yet, a song object {song_id, title} queues that song. The
 * service downloads only queued songs it can join to a Songs row and the mixtape's Tracks row,
 * so those rows are written too (kept when they exist); for a lone song the mixtape is the one
 * FeedAccount has selected, the one MixtapeActivity shows. Then the service is started, since it
 * stops whenever its queue is empty.
 */
package com.lorrolor.music;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.lorrolor.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class SongDownloader {

	private Activity activity;

	public SongDownloader(Activity activity) {
		this.activity = activity;
	}

	public void queueDownload(JSONObject item) {
		JSONObject mixtape = item.has("tracks") ? item : getSelectedMixtape();
		SQLiteDatabase appDB = null;
		try {
			appDB = activity.openOrCreateDatabase(activity.getString(R.string.dbName), Context.MODE_PRIVATE, null);
			appDB.execSQL("CREATE TABLE IF NOT EXISTS Tracks(trackId TEXT PRIMARY KEY ASC, audioSource TEXT, artist TEXT, title TEXT, artworkURL TEXT, permalinkUrl TEXT, trackDate INTEGER, purchaseUrl TEXT, trackType TINYINT);");
			appDB.execSQL("CREATE TABLE IF NOT EXISTS Songs(songId TEXT PRIMARY KEY ASC, songTitle TEXT, songNum INTEGER, trackId TEXT);");
			appDB.execSQL("CREATE TABLE IF NOT EXISTS Downloads(downloadId TEXT PRIMARY KEY ASC);");
			appDB.execSQL("CREATE TABLE IF NOT EXISTS DownloadsQueue(downloadId TEXT PRIMARY KEY ASC);");

			if (mixtape != item)
				queueSong(appDB, item.getString("song_id"));
			if (mixtape != null) {
				appDB.execSQL("INSERT OR IGNORE INTO Tracks(trackId, artist, title, artworkURL, permalinkUrl, purchaseUrl, trackType) VALUES(?,?,?,?,?,?,1);",
						new Object[] { mixtape.getString("id"), mixtape.optString("artist"), mixtape.optString("title"),
								mixtape.optString("artwork_url"), mixtape.optString("permalink_url"), mixtape.optString("buy_link") });
				JSONArray aSongs = mixtape.getJSONArray("tracks");
				for (int i = 0; i < aSongs.length(); i++) {
					JSONObject song = aSongs.getJSONObject(i);
					appDB.execSQL("INSERT OR IGNORE INTO Songs(songId, songTitle, songNum, trackId) VALUES(?,?,?,?);",
							new Object[] { song.getString("song_id"), song.optString("title"), i + 1, mixtape.getString("id") });
					if (mixtape == item)
						queueSong(appDB, song.getString("song_id"));
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (appDB != null)
				appDB.close();
		}

		activity.startService(new Intent(activity, SongDownloaderService.class));
	}

	private void queueSong(SQLiteDatabase appDB, String songId) {
		Log.i(getClass().getSimpleName(), "Queue Song: " + songId);
		appDB.execSQL("INSERT OR IGNORE INTO DownloadsQueue(downloadId) SELECT ? WHERE NOT EXISTS (SELECT downloadId FROM Downloads WHERE downloadId = ?);",
				new Object[] { songId, songId });
	}

	private JSONObject getSelectedMixtape() {
		FeedAccount account = FeedAccount.getInstance();
		JSONArray aTrackArray = account.getScTrackArray();
		if (account.getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK)
			aTrackArray = account.getAmTrackArray();
		else if (account.getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK2)
			aTrackArray = account.getAmTrackArray2();
		else if (account.getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK3)
			aTrackArray = account.getAmTrackArray3();
		else if (account.getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK4)
			aTrackArray = account.getAmTrackArray4();
		else if (account.getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK5)
			aTrackArray = account.getAmTrackArray5();
		else if (account.getAcctType() == FeedAccount.AccountType.AT_AUDIOMACK_DICT)
			aTrackArray = account.getAmTrackArrayDict(account.getJsonKey());
		return aTrackArray != null ? aTrackArray.optJSONObject(account.getSelectionIndex()) : null;
	}
}
