package com.lorrolor.music;

import static com.lorrolor.music.MusicListTest.rows;
import static com.lorrolor.music.MusicListTest.shows;
import static com.lorrolor.music.MusicListTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.AbsListView;

import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.stubs.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MixtapeTest {

    static String downloads(Activity activity) {
        SQLiteDatabase db = activity.openOrCreateDatabase(activity.getString(R.string.dbName), 0, null);
        Cursor rs = db.rawQuery("SELECT group_concat(downloadId) FROM Downloads", null);
        rs.moveToNext();
        String ids = rs.getString(0);
        rs.close();
        db.close();
        return ids;
    }

    /** The row of the list that shows the text, as its adapter makes it. */
    static View row(AbsListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (MusicListTest.texts(row).contains(text)) return row;
        }
        throw new AssertionError(text + " not in " + rows(list));
    }

    /** Opens the mixtape of the music tab's list or grid (tab 3) that shows the title. */
    static MixtapeActivity open(String title) throws Exception {
        MainActivity main = MusicScreens.start();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        AbsListView list = (AbsListView) (main.findViewById(R.id.gridView) != null ? main.findViewById(R.id.gridView) : main.findViewById(R.id.musicListView));
        shows(list, title);
        tap(list, title);
        Intent mixtape = shadowOf(main).getNextStartedActivity();
        assertEquals(MixtapeActivity.class.getName(), mixtape.getComponent().getClassName());
        return Device.launch(MixtapeActivity.class, mixtape);
    }

    @After
    public void leave() {
        MusicScreens.leave();
    }

    @Test
    @Config(qualifiers = "mcc821")
    public void aMixtapesSongIsQueuedDownloadedByTheServiceDeletedAndTheMixtapeShared() throws Exception {
        final MixtapeActivity activity = open("City Lights");
        AbsListView songs = (AbsListView) activity.findViewById(R.id.itemsListView);
        assertTrue(rows(songs), shows(songs, "Intro").contains("2.\nCity Lights"));

        tap(songs, "Intro");                                    // plays the song: the player's selection
        assertEquals(1, FeedAccount.getInstance().getTrackIndex());

        row(songs, "Intro").findViewById(R.id.btnSave).performClick();
        Intent service = shadowOf(activity).getNextStartedService();
        assertEquals(SongDownloaderService.class.getName(), service.getComponent().getClassName());
        Robolectric.buildService(SongDownloaderService.class, service).create().startCommand(0, 1);
        Device.settle(new Callable<Boolean>() {
            public Boolean call() {
                return "7101".equals(downloads(activity));
            }
        });
        File mp3 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), activity.getPackageName() + "/7101.mp3");
        assertTrue(mp3.exists());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));  // the page refreshes while a song is pending
        row(songs, "Intro").findViewById(R.id.btnSave).performClick();     // now the trash
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, downloads(activity));
        assertFalse(mp3.exists());

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shareButtonMenu));
        assertEquals("Share via", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }

    @Test
    @Config(qualifiers = "mcc822")
    public void aJsonFeedMixtapeWithoutAnArtistShowsItsSongsAndShares() throws Exception {
        MixtapeActivity activity = open("Weekend Tape");
        assertTrue(shows((AbsListView) activity.findViewById(R.id.itemsListView), "Night Drive").contains("1."));

        activity.onOptionsItemSelected(new RoboMenuItem(R.id.shareButtonMenu));
        assertEquals("Share via", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
    }
}
