package com.lorrolor.music;

import static com.lorrolor.music.MixtapeTest.row;
import static com.lorrolor.music.MusicPlayerActivityTest.playing;
import static com.lorrolor.music.MusicListTest.rows;
import static com.lorrolor.music.MusicListTest.shows;
import static com.lorrolor.music.MusicListTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SearchView;
import android.widget.AbsListView;
import android.widget.PopupWindow;

import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.SearchActivity;
import com.lorrolor.stubs.Device;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.util.concurrent.Callable;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc821")
public class SavedMusicTest {
    static final String NIGHT_DRIVE = "https://audiomack.com/streaming/7201.mp3";

    /** The music grid 3 tab, pulled to refresh: its AudioMack tracks are recorded in the Tracks table (allowSaved=Y). */
    static MainActivity gridTab() throws Exception {
        MainActivity main = MusicScreens.start();
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(2).select();
        final AbsListView grid = (AbsListView) main.findViewById(R.id.gridView);
        shows(grid, "Night Drive");
        for (Fragment tab : main.getSupportFragmentManager().getFragments()) {
            if (tab instanceof MusicGridFragment) ((MusicGridFragment) tab).onRefresh();
        }
        Device.settle(new Callable<Boolean>() {
            public Boolean call() {
                SQLiteDatabase db = grid.getContext().openOrCreateDatabase(grid.getContext().getString(R.string.dbName), 0, null);
                try {
                    return DatabaseUtils.queryNumEntries(db, "Tracks", "trackId = '7201'") > 0;   // the last of the page
                } catch (SQLiteException notYet) {
                    return false;
                } finally {
                    db.close();
                }
            }
        });
        return main;
    }

    /** Waits until no row of the list shows the text, and returns its rows' texts. */
    static String hides(final AbsListView list, final String text) throws Exception {
        Device.settle(new Callable<Boolean>() {
            public Boolean call() {
                return !rows(list).contains(text);
            }
        });
        return rows(list);
    }

    /** The saved RSS episode "Studio Talk" (5501, without an image), as the player's save leaves it: its rows, its mp3 and the player's picture. */
    static File studioTalk(MainActivity main) throws Exception {
        SQLiteDatabase db = main.openOrCreateDatabase(main.getString(R.string.dbName), 0, null);
        db.execSQL("CREATE TABLE IF NOT EXISTS Downloads(downloadId TEXT PRIMARY KEY ASC);");
        db.execSQL("INSERT OR REPLACE INTO Downloads VALUES('5501')");
        db.execSQL("INSERT INTO Tracks(trackId, artist, title, trackDate, trackType) VALUES('5501', 'Keianna', 'Studio Talk', 1600000000, 0)");
        db.close();
        File mp3 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), main.getPackageName() + "/5501.mp3");
        mp3.getParentFile().mkdirs();
        mp3.createNewFile();
        OutputStream art = main.openFileOutput("5501.jpg", 0);
        Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 100, art);
        art.close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mp3.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        return mp3;
    }

    @After
    public void leave() {
        MusicScreens.leave();
    }

    @Test
    public void savedListsTheSavedSingleAndTheOneMixtapeSearchesDeletesAndPlays() throws Exception {
        MainActivity main = gridTab();
        File mp3 = studioTalk(main);
        SQLiteDatabase db = main.openOrCreateDatabase(main.getString(R.string.dbName), 0, null);
        db.execSQL("INSERT OR REPLACE INTO Downloads VALUES('7201'), ('7101')");   // as the player's save and the download service record them
        db.close();

        assertNotNull(shadowOf(main).getOptionsMenu().findItem(R.id.action_saved));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_saved));
        SavedActivity saved = Device.launch(SavedActivity.class, shadowOf(main).getNextStartedActivity());
        AbsListView list = (AbsListView) saved.findViewById(R.id.listView);
        assertTrue(rows(list), shows(list, "City Lights").contains("Night Drive\n"));
        assertTrue(rows(list), rows(list).contains("Mixtapes/Albums"));

        SearchView search = (SearchView) shadowOf(saved).getOptionsMenu().findItem(R.id.action_search).getActionView();
        search.setQuery("city", false);
        assertTrue(rows(list), hides(list, "Night Drive").contains("City Lights"));
        search.setQuery("", false);
        shows(list, "Night Drive");

        tap(list, "City Lights");
        assertEquals(MixtapeActivity.class.getName(), shadowOf(saved).getNextStartedActivity().getComponent().getClassName());
        tap(list, "Night Drive");
        assertEquals("savedsingles", FeedAccount.getInstance().getJsonKeyPlayer());
        assertEquals(0, FeedAccount.getInstance().getSelectionIndexPlayer());
        tap(list, "Studio Talk");
        playing(mp3.getAbsolutePath());                                      // in the standard player's mini player

        row(list, "Studio Talk").findViewById(R.id.moreButton).performClick();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        AbsListView menu = Device.list(popup.getContentView());
        menu.performItemClick(menu.getChildAt(0), 0, 0);                    // "Delete"
        assertTrue(rows(list), hides(list, "Studio Talk").contains("Night Drive"));
    }

    @Test
    public void searchFindsTheMusicAndPlaysASavedSongFromItsFile() throws Exception {
        MainActivity main = gridTab();
        File mp3 = studioTalk(main);
        assertNotNull(shadowOf(main).getOptionsMenu().findItem(R.id.action_search));
        main.onOptionsItemSelected(new RoboMenuItem(R.id.action_search));
        Intent next = shadowOf(main).getNextStartedActivity();
        SearchActivity search = Device.launch(SearchActivity.class, next);
        ((SearchView) search.findViewById(R.id.searchView)).setQuery("night", false);
        AbsListView list = (AbsListView) search.findViewById(R.id.listView);
        assertFalse(shows(list, "Night Drive").contains("City Lights"));

        tap(list, "Night Drive");
        Intent play = shadowOf(search).getNextStartedActivity();
        assertEquals(MusicPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals("search", FeedAccount.getInstance().getJsonKeyPlayer());
        assertEquals("7201", FeedAccount.getInstance().getAmTrackArrayDict("search").getJSONObject(0).getString("id"));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(NIGHT_DRIVE), new ShadowMediaPlayer.MediaInfo(185000, 0));
        Device.launch(MusicPlayerActivity.class, play);
        playing(NIGHT_DRIVE);                                                // the standard player's screen streams it

        ((SearchView) search.findViewById(R.id.searchView)).setQuery("studio", false);
        shows(list, "Studio Talk");
        tap(list, "Studio Talk");
        Device.launch(MusicPlayerActivity.class, shadowOf(search).getNextStartedActivity());
        playing(mp3.getAbsolutePath());                                      // not asked of AudioMack
    }
}
