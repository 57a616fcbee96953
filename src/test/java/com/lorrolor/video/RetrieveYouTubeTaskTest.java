package com.lorrolor.video;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.lorrolor.R;
import com.lorrolor.stubs.WebHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class RetrieveYouTubeTaskTest {

    private JSONArray videos;

    @Test
    public void aPlaylistPageIsParsedCachedAndKeptInTheVideosTable() throws Exception {
        WebHost.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        com.lorrolor.photo.FeedAccount.getInstance().setBaseContext(activity);
        RetrieveYouTubeTask task = new RetrieveYouTubeTask(new RetrieveYouTubeTask.RetrieveYouTubeDelegate() {
            public void youTubeComplete(String strKey, JSONArray itemArray) { videos = itemArray; }
        }, activity, "slider1", "2", null, "", 5);
        task.execute(FeedAccount.getInstance().youtubeJSONURL("PLkeiannaSlider01", "", 5));
        task.get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(3, videos.length());
        JSONObject first = videos.getJSONObject(0);
        assertEquals("Night Drive (Official Video)", first.getString("title"));
        assertEquals("nD7rVq2LmXk", first.getString("videoid"));
        assertEquals("The official video for Night Drive.\nDirected by Sam Ortega.", first.getString("description"));
        assertEquals("https://i.ytimg.com/vi/nD7rVq2LmXk/default.jpg", first.getString("imageUrl"));

        String cached = new String(Files.readAllBytes(new File(activity.getFilesDir(), "videos_slider1.xml").toPath()), "UTF-8");
        assertEquals(videos.toString(), new RetrieveYouTubeTask().parseJSON(cached, true).toString());

        SQLiteDatabase db = activity.openOrCreateDatabase(activity.getString(R.string.dbName), 0, null);
        Cursor rows = db.rawQuery("SELECT VideoId, ChannelId, VideoName FROM Videos ORDER BY VideoDate DESC", null);
        assertEquals(3, rows.getCount());
        rows.moveToFirst();
        assertEquals("nD7rVq2LmXk", rows.getString(0));
        assertEquals("2", rows.getString(1));
        assertEquals("Night Drive (Official Video)", rows.getString(2));
        rows.close();
        db.close();
    }
}
