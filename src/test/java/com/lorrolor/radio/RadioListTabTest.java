package com.lorrolor.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.music.MediaPlayerService;
import com.lorrolor.music.MusicPlayerActivity;
import com.lorrolor.stubs.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RadioListTabTest {

    /** A fresh start of the app: none of the last run's stations or tab fragments in memory. */
    @Before
    public void freshStart() {
        ReflectionHelpers.setStaticField(MainActivity.class, "radioListFragment", null);
        FeedAccount.getInstance().setTitleArray(null);
        FeedAccount.getInstance().setFirstLoad(true);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://stream.radiohost.example/midnight"), new ShadowMediaPlayer.MediaInfo(3600000, 0));
    }

    @After
    public void stopPlaying() {
        MediaPlayerService.getInstance().reset();
        MediaPlayerService.getInstance().clearInstance();
    }

    private static ListView stations(final MainActivity activity, final int rows) throws Exception {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(3).select();
        final ListView[] list = new ListView[1];
        Device.settle(new Callable<Boolean>() {
            public Boolean call() {
                for (Fragment f : activity.getSupportFragmentManager().getFragments())
                    if (f instanceof RadioListFragment) list[0] = (ListView) f.getView().findViewById(R.id.listView);
                return list[0] != null && list[0].getChildCount() == rows && list[0].getChildAt(rows - 1).findViewById(R.id.titleTextView) != null;
            }
        });
        assertEquals("Radio Stations", activity.getSupportActionBar().getTitle());
        assertEquals("Keianna Radio", ((TextView) list[0].getChildAt(0).findViewById(R.id.titleTextView)).getText().toString());
        assertEquals("Midnight Signal FM", ((TextView) list[0].getChildAt(1).findViewById(R.id.titleTextView)).getText().toString());
        return list[0];
    }

    @Test
    @Config(qualifiers = "mcc841")
    public void theStationsDownloadAndOnePlaysInTheMiniPlayerWithItsTitle() throws Exception {
        final MainActivity activity = Device.launch(MainActivity.class, null);
        ListView list = stations(activity, 2);
        assertTrue(activity.getFileStreamPath("radiolist.xml").exists());

        list.performItemClick(list.getChildAt(1), 1, 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        final TextView streamTitle = (TextView) activity.findViewById(R.id.miniPlayerArtistName);
        Device.settle(new Callable<Boolean>() {
            public Boolean call() {
                return streamTitle.getText().toString().equals("Midnight Signal FM - Night Drive");
            }
        });
        assertEquals("Midnight Signal FM - Night Drive", streamTitle.getText().toString());
        assertEquals("Midnight Signal FM", ((TextView) activity.findViewById(R.id.miniPlayerSongName)).getText().toString());
        assertTrue(MediaPlayerService.getInstance().getMediaPlayer().isPlaying());
        assertEquals("http://stream.radiohost.example/midnight", MediaPlayerService.getInstance().getCurrentURL());
    }

    @Test
    @Config(qualifiers = "mcc842")
    public void offlineTheCachedStationsShowAndOnePlaysInTheFullPlayer() throws Exception {
        FileOutputStream cache = RuntimeEnvironment.getApplication().openFileOutput("radiolist.xml", Context.MODE_PRIVATE);
        cache.write(java.nio.file.Files.readAllBytes(new java.io.File(
                "stubs/content/www.appmaker.example/xml/radio/getradiolist.asp?id=1024&username=keianna").toPath()));
        cache.close();
        MainActivity activity = Device.launch(MainActivity.class, null);
        ListView list = stations(activity, 2);
        assertEquals("Network Error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());

        list.performItemClick(list.getChildAt(1), 1, 1);
        Intent player = shadowOf(activity).getNextStartedActivity();
        assertEquals(MusicPlayerActivity.class.getName(), player.getComponent().getClassName());
        assertEquals("listenlive", player.getStringExtra("accttype"));
        Device.launch(MusicPlayerActivity.class, player);
        Device.settle(new Callable<Boolean>() {
            public Boolean call() {
                return MediaPlayerService.getInstance().getMediaPlayer().isPlaying();
            }
        });
        assertEquals("http://stream.radiohost.example/midnight", MediaPlayerService.getInstance().getCurrentURL());
    }
}
