package com.lorrolor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;

import com.lorrolor.R;
import com.lorrolor.stubs.WebHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class SongDownloaderServiceTest {

    private Activity activity;

    private String rows(String table) {
        SQLiteDatabase db = activity.openOrCreateDatabase(activity.getString(R.string.dbName), 0, null);
        Cursor rs = db.rawQuery("SELECT group_concat(downloadId) FROM " + table, null);
        rs.moveToNext();
        String ids = rs.getString(0);
        rs.close();
        db.close();
        return ids;
    }

    @Test
    public void aQueuedMixtapeSongIsFetchedThroughAudioMackAndSaved() throws Exception {
        WebHost.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        JSONObject song = new JSONObject().put("song_id", "7101").put("title", "Intro");
        JSONObject mixtape = new JSONObject().put("id", "7001").put("title", "City Lights").put("artist", "Keianna")
                .put("artwork_url", "https://audiomack.com/images/7001.png")
                .put("tracks", new JSONArray().put(song).put(new JSONObject().put("song_id", "7102").put("title", "City Lights")));
        FeedAccount.getInstance().setAmTrackArray(new JSONArray().put(mixtape));
        FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_AUDIOMACK);
        FeedAccount.getInstance().setSelectionIndex(0);

        new SongDownloader(activity).queueDownload(song);     // the mixtape screen's download button
        assertEquals("7101", rows("DownloadsQueue"));
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(SongDownloaderService.class.getName(), started.getComponent().getClassName());

        Robolectric.buildService(SongDownloaderService.class, started).create().startCommand(0, 1);
        for (int i = 0; i < 100 && rows("DownloadsQueue") != null; i++) Thread.sleep(100);

        assertEquals(null, rows("DownloadsQueue"));
        assertEquals("7101", rows("Downloads"));
        assertTrue(WebHost.requests().contains("POST api.audiomack.com/v1/music/play/7101"));
        assertTrue(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), activity.getPackageName() + "/7101.mp3").length() > 0);
        assertTrue(activity.getFileStreamPath("7001.jpg").length() > 0);
    }

    @Test
    public void queueingAWholeMixtapeLeavesOutTheSongsAlreadySaved() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SQLiteDatabase db = activity.openOrCreateDatabase(activity.getString(R.string.dbName), 0, null);
        db.execSQL("CREATE TABLE Downloads(downloadId TEXT PRIMARY KEY ASC);");
        db.execSQL("INSERT INTO Downloads VALUES('7101')");
        db.close();
        JSONObject mixtape = new JSONObject().put("id", "7001").put("tracks", new JSONArray()
                .put(new JSONObject().put("song_id", "7101").put("title", "Intro"))
                .put(new JSONObject().put("song_id", "7102").put("title", "City Lights")));

        new SongDownloader(activity).queueDownload(mixtape);

        assertEquals("7102", rows("DownloadsQueue"));
        assertEquals(SongDownloaderService.class.getName(), shadowOf(activity).getNextStartedService().getComponent().getClassName());
    }
}
