package com.lorrolor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.widget.AbsListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.stubs.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.time.Duration;
import java.util.concurrent.Callable;

/** The player screen, for an owner whose bMiniPlayer is N (values-mcc831), opened from the music tab. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc831")
public class MusicPlayerActivityTest {
    static final String NIGHT_DRIVE = "https://api.soundcloud.com/tracks/3001/stream.mp3";
    static final String MORNING_LIGHT = "https://api.soundcloud.com/tracks/3002/stream.mp3";

    @Before
    public void setUp() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(NIGHT_DRIVE), new ShadowMediaPlayer.MediaInfo(185000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MORNING_LIGHT), new ShadowMediaPlayer.MediaInfo(201000, 0));
        freshStart();
    }

    @Test
    public void playsAMusicTabTrackWithItsControls() throws Exception {
        final MusicPlayerActivity player = Device.launch(MusicPlayerActivity.class, tapRow(launchMusicTab(2), 0));
        playing(NIGHT_DRIVE);
        assertEquals("Night Drive", text(player, R.id.titleTextViewPlayer));
        assertEquals("Nov 02, 2025", text(player, R.id.dateTextView));
        Notification shown = shadowOf((NotificationManager) player.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(10);
        assertEquals("Night Drive", shadowOf(shown).getContentTitle());

        player.findViewById(R.id.playPauseButton).performClick();
        assertFalse(MediaPlayerService.getInstance().getMediaPlayer().isPlaying());
        player.findViewById(R.id.playPauseButton).performClick();
        assertTrue(MediaPlayerService.getInstance().getMediaPlayer().isPlaying());

        SeekBar seek = (SeekBar) player.findViewById(R.id.seekBarPlayer);
        ReflectionHelpers.callInstanceMethod(seek, "setProgressInternal", ClassParameter.from(int.class, 50),
                ClassParameter.from(boolean.class, true), ClassParameter.from(boolean.class, false));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(92500, MediaPlayerService.getInstance().getMediaPlayer().getCurrentPosition());

        player.findViewById(R.id.fowardButton).performClick();
        playing(MORNING_LIGHT);
        assertEquals("Morning Light", text(player, R.id.titleTextViewPlayer));
        player.findViewById(R.id.backwardButton).performClick();
        playing(NIGHT_DRIVE);

        player.onOptionsItemSelected(new RoboMenuItem(R.id.shareButtonMenu));
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent email = shadowOf(player).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("https://soundcloud.com/keianna/night-drive", email.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("Keianna - Night Drive", email.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /** A new process: no player and none of MainActivity's music tabs kept from an earlier test. */
    static void freshStart() {
        MediaPlayerService.getInstance().clearInstance();
        ReflectionHelpers.setStaticField(MainActivity.class, "musicFragment", null);
        ReflectionHelpers.setStaticField(MainActivity.class, "musicFragment2", null);
    }

    /** MainActivity with its music tab shown and at least the given number of rows loaded. */
    static MainActivity launchMusicTab(final int rows) throws Exception {
        final MainActivity main = Device.launch(MainActivity.class, null);
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        Device.settle(new Callable<Boolean>() {
            public Boolean call() {
                AbsListView list = (AbsListView) main.findViewById(R.id.pager).findViewById(R.id.musicListView);
                return list != null && list.getChildCount() >= rows;
            }
        });
        return main;
    }

    /** Taps a row of the music tab; returns the MusicPlayerActivity intent it started, if any. */
    static Intent tapRow(MainActivity main, int row) {
        AbsListView list = (AbsListView) main.findViewById(R.id.pager).findViewById(R.id.musicListView);
        list.performItemClick(list.getChildAt(row), row, row);
        Intent next;
        while ((next = shadowOf(main).getNextStartedActivity()) != null) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(MusicPlayerActivity.class.getName())) return next;
        }
        return null;
    }

    /** Lets the player load (its delayed work included) until it plays the given stream. */
    static void playing(final String url) throws Exception {
        for (int i = 0; i < 50 && !(url.equals(MediaPlayerService.getInstance().getCurrentURL())
                && MediaPlayerService.getInstance().getMediaPlayer().isPlaying()); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
            Thread.sleep(100);
        }
        assertEquals(url, MediaPlayerService.getInstance().getCurrentURL());
        assertTrue(MediaPlayerService.getInstance().getMediaPlayer().isPlaying());
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
