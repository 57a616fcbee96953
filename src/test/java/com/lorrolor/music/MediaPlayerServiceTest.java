package com.lorrolor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerServiceTest {
    private static final String TRACK1 = "https://audiomack.com/streaming/7101.mp3";
    private static final String TRACK2 = "https://audiomack.com/streaming/7102.mp3";

    private final List<String> events = new ArrayList<String>();
    private Activity activity;
    private MediaPlayerService service;

    @Before
    public void setUp() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK1), new ShadowMediaPlayer.MediaInfo(185000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(TRACK2), new ShadowMediaPlayer.MediaInfo(90000, 0));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        service = new MediaPlayerService();
        service.setActivity(activity);
        service.setDelegate(new MediaPlayerService.MediaPlayerServiceDelegate() {
            public void trackStartedLoading() { events.add("loading"); }
            public void trackStartedPlaying() { events.add("playing"); }
            public void trackStopped() { events.add("stopped"); }
            public void trackUpdated(int percent) { }
            public void trackEndedPlaying() { events.add("ended"); }
            public void trackError(int errorID, int extra) { events.add("error"); }
            public void trackPaused() { events.add("paused"); }
            public void updateMetadata(String streamTitle) { }
            public void updateDuration(int duration) { events.add("duration " + duration); }
        });
    }

    private void load(String url) throws Exception {
        service.loadTrackURL(url);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void buffered(int percent) {
        MediaPlayer.OnBufferingUpdateListener listener = ReflectionHelpers.getField(service.getMediaPlayer(), "mOnBufferingUpdateListener");
        listener.onBufferingUpdate(service.getMediaPlayer(), percent);
    }

    @Test
    public void playsTheUrlOfThePlayerSelectionAndReportsIt() throws Exception {
        FeedAccount.getInstance().setSelectionIndex(5);     // the list shows another entry
        FeedAccount.getInstance().setSelectionIndexPlayer(2);

        load(TRACK1);
        buffered(100);

        assertEquals("[loading, playing, duration 185000]", events.toString());
        assertTrue(service.getMediaPlayer().isPlaying());
        assertTrue(service.isCurrentSelectionPlaying());
        assertEquals(TRACK1, service.getCurrentURL());
    }

    @Test
    public void theNextTrackReportsItsDurationToo() throws Exception {
        load(TRACK1);
        buffered(100);
        load(TRACK2);
        buffered(100);

        assertEquals("[loading, playing, duration 185000, loading, playing, duration 90000]", events.toString());
    }

    @Test
    public void aTransientFocusLossResumesOnGainButTheUsersPauseStays() throws Exception {
        load(TRACK1);
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener focus = shadowOf(am).getLastAudioFocusRequest().listener;
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertFalse(service.getMediaPlayer().isPlaying());
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(service.getMediaPlayer().isPlaying());

        service.pause();
        focus.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertFalse(service.getMediaPlayer().isPlaying());
    }

    @Test
    public void permanentAudioFocusLossStopsPlayback() throws Exception {
        load(TRACK1);
        AudioManager am = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(am).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);

        assertEquals("[loading, playing, stopped]", events.toString());
        assertFalse(service.getMediaPlayer().isPlaying());
        assertFalse(service.isPrepared());
    }
}
