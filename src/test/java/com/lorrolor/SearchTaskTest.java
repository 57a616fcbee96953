package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SearchTaskTest {

    private JSONArray found;

    @Test
    public void savedDownloadsAreFoundWithEachKeyFromItsOwnColumn() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        SQLiteDatabase db = activity.openOrCreateDatabase(activity.getString(R.string.dbName), 0, null);
        db.execSQL("CREATE TABLE Tracks(trackId TEXT PRIMARY KEY ASC, audioSource TEXT, artist TEXT, title TEXT, artworkURL TEXT, permalinkUrl TEXT, trackDate INTEGER, purchaseUrl TEXT, trackType TINYINT);");
        db.execSQL("CREATE TABLE Songs(songId TEXT PRIMARY KEY ASC, songTitle TEXT, songNum INTEGER, trackId TEXT);");
        db.execSQL("CREATE TABLE Downloads(downloadId TEXT PRIMARY KEY ASC);");
        db.execSQL("INSERT INTO Tracks VALUES('t1','sc','Keianna','Night Drive','http://img/1.jpg','http://link/1',1700000000,'http://buy/1',0)");
        db.execSQL("INSERT INTO Tracks VALUES('t2','sc','Other','Morning','http://img/2.jpg','http://link/2',1700000001,'http://buy/2',0)");
        db.execSQL("INSERT INTO Downloads VALUES('t1')");
        db.close();

        SearchTask task = new SearchTask(new SearchTask.SearchTaskDelegate() {
            public void searchMusicComplete(JSONArray success, String searchTerm) { found = success; }
            public void searchVideosComplete(JSONArray success, String searchTerm) { }
        }, activity, SearchTask.SearchType.ST_DOWNLOADS, "Night", 10);
        task.execute();
        task.get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, found.length());
        JSONObject track = found.getJSONObject(0);
        assertEquals("t1", track.getString("id"));
        assertEquals("Keianna", track.getString("artist"));
        assertEquals("Night Drive", track.getString("title"));
        assertEquals("0", track.getString("track_type"));
        assertEquals("http://img/1.jpg", track.getString("artwork_url"));
        assertEquals("http://link/1", track.getString("permalink_url"));
        assertEquals("http://buy/1", track.getString("purchase_url"));
        assertEquals("t1", track.getString("downloadId"));
    }
}
