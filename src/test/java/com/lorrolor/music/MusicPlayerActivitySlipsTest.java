package com.lorrolor.music;

import static com.lorrolor.music.MusicPlayerActivityTest.launchMusicTab;
import static com.lorrolor.music.MusicPlayerActivityTest.playing;
import static com.lorrolor.music.MusicPlayerActivityTest.tapRow;
import static com.lorrolor.music.MusicPlayerActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.LinearLayout;

import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.stubs.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

/** The player screen's mixtape index, thumbnails, saved RSS name and feed durations, each from an owner's tab. */
@RunWith(RobolectricTestRunner.class)
public class MusicPlayerActivitySlipsTest {
    static final String SONG_7101 = "https://audiomack.com/streaming/7101.mp3";
    static final String SONG_7102 = "https://audiomack.com/streaming/7102.mp3";
    static final String SONG_7201 = "https://audiomack.com/streaming/7201.mp3";

    @Before
    public void setUp() {
        for (String url : new String[] {SONG_7101, SONG_7102, SONG_7201}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(185000, 0));
        }
        MusicPlayerActivityTest.freshStart();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    @Config(qualifiers = "mcc832")
    public void anAlbumsNextSongIsStoredOneBased() throws Exception {
        MusicPlayerActivity player = Device.launch(MusicPlayerActivity.class, tapRow(launchMusicTab(2), 0));
        playing(SONG_7101);
        assertEquals(1, FeedAccount.getInstance().getTrackIndex());
        player.findViewById(R.id.fowardButton).performClick();
        playing(SONG_7102);
        assertEquals(2, FeedAccount.getInstance().getTrackIndex());
    }

    @Test
    @Config(qualifiers = "mcc833")
    public void aThumbnailAfterAnEntryWithoutArtworkPlaysItsOwnTrack() throws Exception {
        MusicPlayerActivity player = Device.launch(MusicPlayerActivity.class, tapRow(launchMusicTab(3), 0));
        playing(SONG_7101);
        LinearLayout thumbnails = (LinearLayout) player.findViewById(R.id.layoutSearch);
        for (int i = 0; i < 50 && thumbnails.getChildCount() < 2; i++) idle();
        thumbnails.getChildAt(0).performClick();
        playing(SONG_7201);
        assertEquals("Session Three", text(player, R.id.titleTextViewPlayer));
    }

    @Test
    @Config(qualifiers = "mcc835")
    public void aSavedFeedEpisodeIsNamedAfterItsGuidDigits() throws Exception {
        MusicPlayerActivity player = Device.launch(MusicPlayerActivity.class, tapRow(launchMusicTab(2), 1));
        playing(SONG_7102);
        player.findViewById(R.id.buyDownloadButton).performClick();
        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), player.getPackageName() + "/402.mp3");
        for (int i = 0; i < 50 && !saved.isFile(); i++) idle();
        assertTrue(saved.isFile());
    }

    @Test
    @Config(qualifiers = "mcc835")
    public void aFeedEpisodeTimedInMinutesAndSecondsShowsItsLengthAndPlays() throws Exception {
        MainActivity main = launchMusicTab(2);
        assertTrue(MusicListTest.shows((AbsListView) main.findViewById(R.id.musicListView), "Talk Two").contains("4:07"));
        Device.launch(MusicPlayerActivity.class, tapRow(main, 1));
        playing(SONG_7102);
    }

    static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Thread.sleep(100);
    }
}
