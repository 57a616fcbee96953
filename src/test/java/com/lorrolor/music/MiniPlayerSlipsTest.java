package com.lorrolor.music;

import static com.lorrolor.music.MusicPlayerActivitySlipsTest.SONG_7101;
import static com.lorrolor.music.MusicPlayerActivitySlipsTest.SONG_7201;
import static com.lorrolor.music.MusicPlayerActivityTest.launchMusicTab;
import static com.lorrolor.music.MusicPlayerActivityTest.playing;
import static com.lorrolor.music.MusicPlayerActivityTest.tapRow;
import static com.lorrolor.music.MusicPlayerActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.stubs.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** The mini player's JSON feed and feed durations, each from an owner's tab. */
@RunWith(RobolectricTestRunner.class)
public class MiniPlayerSlipsTest {

    @Before
    public void setUp() {
        for (String url : new String[] {SONG_7101, SONG_7201}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(185000, 0));
        }
        MusicPlayerActivityTest.freshStart();
    }

    @Test
    @Config(qualifiers = "mcc834")
    public void aJsonFeedPlaysOnWhileAnotherListIsBrowsed() throws Exception {
        MainActivity main = launchMusicTab(3);
        tapRow(main, 2);
        playing(SONG_7201);
        FeedAccount.getInstance().setAcctType(FeedAccount.AccountType.AT_SOUNDCLOUD);   // as a tap on another list sets it
        main.findViewById(R.id.repeatButton).performClick();
        main.findViewById(R.id.fowardButton).performClick();
        playing(SONG_7101);
        assertEquals("Session One", text(main, R.id.miniPlayerSongName));
        main.findViewById(R.id.repeatButton).performClick();
    }

    @Test
    @Config(qualifiers = "mcc836")
    public void anotherScreensMiniPlayerShowsAnEpisodesHours() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SONG_7101), new ShadowMediaPlayer.MediaInfo(3723000, 0));
        MainActivity main = launchMusicTab(2);
        tapRow(main, 0);
        playing(SONG_7101);
        assertEquals("62:03", text(main, R.id.timeLeftTextView));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_saved));
        SavedActivity saved = Device.launch(SavedActivity.class, shadowOf(main).getNextStartedActivity());
        MusicPlayerActivitySlipsTest.idle();
        assertEquals("Talk One", text(saved, R.id.miniPlayerSongName));
        assertEquals("62:03", text(saved, R.id.timeLeftTextView));
    }
}
