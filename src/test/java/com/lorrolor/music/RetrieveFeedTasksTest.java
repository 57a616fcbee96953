package com.lorrolor.music;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lorrolor.stubs.WebHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RetrieveFeedTasksTest {

    private Activity activity;
    private String key, title;
    private JSONArray tracks;

    @Before
    public void setUp() throws Exception {
        WebHost.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void audioMackUploadsBecomeTracksInTheAppsKeys() throws Exception {
        RetrieveAudioMackTask task = new RetrieveAudioMackTask(new RetrieveAudioMackTask.RetrieveAudioMackDelegate() {
            public void audioMackComplete(String k, JSONArray trackArray, String t) { key = k; tracks = trackArray; title = t; }
        }, activity, "slider3", "keianna", null, 1, 10);
        task.execute(FeedAccount.getInstance().getAudioMackTracksURL("keianna", 1));
        task.get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("slider3", key);
        assertEquals("Keianna", title);
        assertEquals(2, tracks.length());       // the SoundCloud song without a download link is left out
        JSONObject mixtape = tracks.getJSONObject(0);
        assertEquals("https://audiomack.com/images/7001.png", mixtape.getString("artwork_url"));
        assertEquals("https://audiomack.com/images/7001.png", mixtape.getJSONObject("user").getString("avatar_url"));
        assertEquals("7102", mixtape.getJSONArray("tracks").getJSONObject(1).getString("song_id"));
        JSONObject song = tracks.getJSONObject(1);
        assertEquals(185000, song.getInt("duration"));
        assertEquals("https://www.audiomack.com/song/keianna/night-drive", song.getString("permalink_url"));
        assertEquals("Keianna", song.getString("artist_name"));
    }

    @Test
    public void jsonFeedTracksComeUnderTheFeedKeyWithTheFeedsTitle() throws Exception {
        String url = "https://www.appmaker.example/music/feed.json";
        RetrieveJsonFeedTask task = new RetrieveJsonFeedTask(new RetrieveJsonFeedTask.RetrieveJsonFeedDelegate() {
            public void jsonFeedComplete(String k, JSONArray trackArray, String t) { key = k; tracks = trackArray; title = t; }
        }, activity, url, null, 1);
        task.execute(url);
        task.get();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(url, key);
        assertEquals("Keianna Mixes", title);
        assertEquals(2, tracks.length());
        assertEquals("https://audiomack.com/streaming/7201.mp3", tracks.getJSONObject(0).getString("streaming_url"));
    }
}
