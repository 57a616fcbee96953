package com.lorrolor.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.VideoView;

import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.Screens;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class LiveAndEmbeddedVideoTest {

    @Before
    public void newStart() throws Exception {
        Screens.newProcess();
    }

    @Test
    @Config(qualifiers = "mcc814")
    public void theLiveTabPlaysTheStreamAndTheEmbedTabShowsTheOwnersPlayer() throws Exception {
        MainActivity main = Screens.start();
        VideoStreamingFragment live = Screens.tab(main, 1, VideoStreamingFragment.class);
        assertEquals("Keianna TV", main.getSupportActionBar().getTitle().toString());
        ShadowVideoView video = shadowOf((VideoView) live.getView().findViewById(R.id.videoView));
        assertEquals("http://stream.radiohost.example/tv/keianna.m3u8", video.getVideoURIString());
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());

        VideoEmbedFragment embed = Screens.tab(main, 2, VideoEmbedFragment.class);
        String page = shadowOf((WebView) embed.getView().findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(page, page.contains("<body><video src=\"http://stream.radiohost.example/tv/keianna.m3u8\""));
    }
}
