package com.lorrolor.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.Screens;
import com.lorrolor.stubs.Device;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class VideosTest {

    @Before
    public void newStart() throws Exception {
        Screens.newProcess();
    }

    @Test
    @Config(qualifiers = "mcc812")
    public void theVideosTabListsThePlaylistAndAVideoOpensSharesAndPlays() throws Exception {
        MainActivity main = Screens.start();
        ListView videos = (ListView) Screens.tab(main, 1, YoutubeListFragment.class).getView().findViewById(R.id.listView);
        Screens.rows(videos, 4);
        assertEquals("Midnight Signal (Lyric Video)", Screens.title(videos, 0));
        assertEquals("Night Drive (Official Video)", Screens.title(videos, 1));

        // a slider video opened earlier left its list's key behind
        FeedAccount.getInstance().setItemArrayDict("slider1", new JSONArray("[{}, {videoid: 'Kp3sWq9ZtYu', title: 'Acoustic', description: ''}]"));
        FeedAccount.getInstance().setJsonKey("slider1");
        videos.performItemClick(null, 1, 1);
        YoutubeActivity video = Device.launch(YoutubeActivity.class, shadowOf(main).getNextStartedActivity());
        String page = shadowOf((WebView) video.findViewById(R.id.titleDescWebView)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<h2 style=\"color:#ffffff;\">Night Drive (Official Video)</h2>"));
        assertTrue(page, page.contains("The official video for Night Drive. Directed by Sam Ortega."));
        final ImageView thumbnail = (ImageView) video.findViewById(R.id.youtubeView);
        Device.settle(new Callable<Boolean>() {
            public Boolean call() {
                return thumbnail.getDrawable() != null;
            }
        });
        assertNotNull(thumbnail.getDrawable());

        shadowOf(video).clickMenuItem(R.id.shareButtonMenu);
        assertEquals("Share via", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        video.findViewById(R.id.playButton).performClick();
        Intent play = shadowOf(video).getNextStartedActivity();
        assertEquals("nD7rVq2LmXk", play.getStringExtra("video_id"));
        YouTubePlayerActivity player = Device.launch(YouTubePlayerActivity.class, play);
        assertEquals("https://www.youtube.com/embed/nD7rVq2LmXk", shadowOf((WebView) player.findViewById(R.id.webView)).getLastLoadedUrl());
    }
}
