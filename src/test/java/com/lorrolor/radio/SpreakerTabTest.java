package com.lorrolor.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.TextView;

import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.music.MediaPlayerService;
import com.lorrolor.stubs.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc843")
public class SpreakerTabTest {

    private static final String LIVE = "http://api.spreaker.com/listen/episode/31415926/shoutcast?force_http=true&preroll=false";
    private MainActivity activity;
    private Button listenNow;

    /** A fresh start of the app (no tab fragment or player of the last run) with the Spreaker tab shown. */
    @Before
    public void showTheLiveTab() throws Exception {
        ReflectionHelpers.setStaticField(MainActivity.class, "spreakerFragment", null);
        stopPlaying();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(LIVE), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        activity = Device.launch(MainActivity.class, null);
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(3).select();
        listenNow = (Button) activity.findViewById(R.id.btnListenNow);
        Device.settle(new Callable<Boolean>() {
            public Boolean call() {
                return listenNow.getVisibility() == View.VISIBLE;
            }
        });
    }

    @After
    public void stopPlaying() {
        MediaPlayerService.getInstance().reset();
        MediaPlayerService.getInstance().clearInstance();
    }

    private void listenNow(final String label) throws Exception {
        listenNow.performClick();
        Device.settle(new Callable<Boolean>() {
            public Boolean call() {
                return listenNow.getText().toString().equals(label);
            }
        });
    }

    @Test
    public void theLiveEpisodeShowsPlaysWithItsNotificationAndFollowOpensThePage() throws Exception {
        assertEquals("Live", activity.getSupportActionBar().getTitle());
        assertEquals("Keianna live from the Lounge every Saturday night: new songs, guests and your requests.",
                ((TextView) activity.findViewById(R.id.titleDescWebView)).getText().toString());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.txtStatus).getVisibility());

        listenNow("Stop Stream");
        assertTrue(MediaPlayerService.getInstance().getMediaPlayer().isPlaying());
        assertEquals(LIVE, MediaPlayerService.getInstance().getCurrentURL());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification playing = shadowOf(notifications).getNotification(SpreakerFragment.NOTIFICATION_ID);
        assertEquals("LIVE", shadowOf(playing).getContentTitle());
        assertEquals("Saturday Night at the Lounge", shadowOf(playing).getContentText());

        listenNow("Listen Now");
        assertFalse(MediaPlayerService.getInstance().getMediaPlayer().isPlaying());
        assertNull(shadowOf(notifications).getNotification(SpreakerFragment.NOTIFICATION_ID));

        activity.findViewById(R.id.btnFollow).performClick();
        Intent follow = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, follow.getAction());
        assertEquals("http://www.spreaker.com/follow/user/8675309", follow.getDataString());
    }

    @Test
    public void afterTheStreamFailsListenNowLoadsItAgain() throws Exception {
        listenNow("Stop Stream");
        ShadowMediaPlayer device = shadowOf(MediaPlayerService.getInstance().getMediaPlayer());
        device.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        device.invokeErrorListener(MediaPlayer.MEDIA_ERROR_SERVER_DIED, 0);
        Device.settle(null);
        assertEquals("Listen Now", listenNow.getText().toString());

        listenNow("Stop Stream");
        assertTrue(MediaPlayerService.getInstance().getMediaPlayer().isPlaying());
    }

    @Test
    public void afterASongInTheMiniPlayerListenNowStillReportsTheStream() throws Exception {
        for (String song : new String[] {"https://api.soundcloud.com/tracks/3001/stream.mp3", "https://api.soundcloud.com/tracks/3002/stream.mp3"}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song), new ShadowMediaPlayer.MediaInfo(185000, 0));
        }
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).select();
        final AbsListView songs = (AbsListView) activity.findViewById(R.id.musicListView);
        Device.settle(new Callable<Boolean>() {
            public Boolean call() {
                return songs.getChildCount() > 0;
            }
        });
        songs.performItemClick(songs.getChildAt(0), 0, 0);
        for (int i = 0; i < 50 && !MediaPlayerService.getInstance().getMediaPlayer().isPlaying(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));    // the mini player's delayed load
            Thread.sleep(100);
        }
        assertTrue(String.valueOf(MediaPlayerService.getInstance().getCurrentURL()).contains("soundcloud"));

        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(3).select();
        listenNow("Stop Stream");
        assertEquals(LIVE, MediaPlayerService.getInstance().getCurrentURL());
        assertEquals("Stop Stream", listenNow.getText().toString());
    }
}
