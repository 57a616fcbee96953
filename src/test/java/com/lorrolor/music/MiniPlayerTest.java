package com.lorrolor.music;

import static com.lorrolor.music.MusicPlayerActivityTest.MORNING_LIGHT;
import static com.lorrolor.music.MusicPlayerActivityTest.NIGHT_DRIVE;
import static com.lorrolor.music.MusicPlayerActivityTest.launchMusicTab;
import static com.lorrolor.music.MusicPlayerActivityTest.playing;
import static com.lorrolor.music.MusicPlayerActivityTest.tapRow;
import static com.lorrolor.music.MusicPlayerActivityTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.View;

import com.lorrolor.MainActivity;
import com.lorrolor.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

/** The mini player of the shipped settings (bMiniPlayer Y), loaded by a music tab row. */
@RunWith(RobolectricTestRunner.class)
public class MiniPlayerTest {

    @Before
    public void setUp() {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(NIGHT_DRIVE), new ShadowMediaPlayer.MediaInfo(185000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MORNING_LIGHT), new ShadowMediaPlayer.MediaInfo(201000, 0));
        MusicPlayerActivityTest.freshStart();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    @Test
    public void playsAMusicTabTrackWithItsControlsMenuAndClose() throws Exception {
        MainActivity main = launchMusicTab(2);
        assertNull(tapRow(main, 0));
        playing(NIGHT_DRIVE);
        assertEquals("Night Drive", text(main, R.id.miniPlayerSongName));

        main.findViewById(R.id.bottombar_play).performClick();
        assertFalse(MediaPlayerService.getInstance().getMediaPlayer().isPlaying());
        main.findViewById(R.id.bottombar_play).performClick();
        assertTrue(MediaPlayerService.getInstance().getMediaPlayer().isPlaying());

        main.findViewById(R.id.fowardButton).performClick();
        playing(MORNING_LIGHT);
        assertEquals("Morning Light", text(main, R.id.miniPlayerSongName));

        File saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), main.getPackageName() + "/3002.mp3");
        menu(main, "Set as Favorite");
        for (int i = 0; i < 50 && !saved.isFile(); i++) idle();
        assertTrue(saved.isFile());
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(saved.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(201000, 0));
        main.findViewById(R.id.backwardButton).performClick();
        playing(NIGHT_DRIVE);
        main.findViewById(R.id.fowardButton).performClick();
        playing(saved.getAbsolutePath());
        menu(main, "Remove as Favorite");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(saved.exists());

        menu(main, "Close Player");
        assertFalse(MediaPlayerService.getInstance().isPlayerOpen());
        assertEquals(View.GONE, main.findViewById(R.id.playerLayout).getVisibility());
    }

    /** Opens the mini player's menu and picks the named option. */
    private static void menu(MainActivity main, String option) {
        main.findViewById(R.id.miniPlayerMenu).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < options.getListView().getCount(); i++) {
            if (option.equals(options.getListView().getItemAtPosition(i))) {
                shadowOf(options).clickOnItem(i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        throw new AssertionError(option + " not offered");
    }

    private static void idle() throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Thread.sleep(100);
    }
}
