package com.lorrolor.music;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.lorrolor.stubs.WebHost;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FeedAccountSoundCloudTest {

    @Test
    public void logsInResolvesTheOwnersProfileAndListsTheTracks() throws Exception {
        WebHost.start();
        com.lorrolor.photo.FeedAccount.getInstance().setBaseContext(Robolectric.buildActivity(Activity.class).setup().get());
        FeedAccount account = FeedAccount.getInstance();

        account.loginSoundCloud();
        long userId = account.preformResolve("http://soundcloud.com/keianna");
        JSONArray tracks = new JSONArray(account.preformRequest("/users/" + userId + "/tracks?limit=50"));

        assertEquals("1-1001-keianna-token", account.getScToken().access);
        assertEquals(1001, userId);
        assertEquals(2, tracks.length());
        assertEquals("Night Drive", tracks.getJSONObject(0).getString("title"));
    }
}
