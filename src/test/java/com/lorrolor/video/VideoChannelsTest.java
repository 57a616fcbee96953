package com.lorrolor.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.Configuration;
import android.view.ViewGroup;
import android.widget.ListView;

import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.Screens;
import com.lorrolor.stubs.Device;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class VideoChannelsTest {

    @Before
    public void newStart() throws Exception {
        Screens.newProcess();
    }

    /* More's second Videos row lists the channels, a channel its own videos; its refresh keeps its cache; back in More, the first Videos row shows the owner's videos again. */
    @Test
    public void aChannelFromMoreListsItsOwnVideos() throws Exception {
        MainActivity main = Screens.start();
        VideoChannelsListActivity channels = Device.launch(VideoChannelsListActivity.class, Screens.more(main, "Videos", 1));
        ListView list = (ListView) channels.findViewById(R.id.listView);
        Screens.rows(list, 3);
        assertEquals("Live Sessions", Screens.title(list, 0));
        list.performItemClick(null, 0, 0);

        ActivityController<YoutubeListActivity> channel = Robolectric.buildActivity(YoutubeListActivity.class,
                shadowOf(channels).getNextStartedActivity()).setup();
        final ListView videos = (ListView) channel.get().findViewById(R.id.listView);
        Screens.rows(videos, 2);
        assertEquals("Live Sessions", channel.get().getSupportActionBar().getTitle().toString());
        assertEquals("Midnight Signal (Acoustic)", Screens.title(videos, 0));
        for (int i = 0; i < 2; i++) {
            shadowOf(channel.get()).clickMenuItem(R.id.action_refresh);
            Device.settle(new Callable<Boolean>() {
                public Boolean call() {
                    return videos.isEnabled();
                }
            });
        }
        String files = Arrays.toString(channel.get().fileList());
        assertTrue(files, files.contains("listing21.xml") && !files.contains("listing2121"));

        // Turned sideways, the screen keeps the channel in one list.
        Configuration sideways = new Configuration(channel.get().getResources().getConfiguration());
        sideways.orientation = Configuration.ORIENTATION_LANDSCAPE;
        channel.configurationChange(sideways);
        Screens.rows((ListView) channel.get().findViewById(R.id.listView), 2);
        assertEquals(1, ((ViewGroup) channel.get().findViewById(R.id.mainFrame)).getChildCount());
        assertEquals("Midnight Signal (Acoustic)", Screens.title((ListView) channel.get().findViewById(R.id.listView), 0));
        channel.pause().stop().destroy();

        YoutubeListActivity owner = Device.launch(YoutubeListActivity.class, Screens.more(main, "Videos"));
        ListView ownerVideos = (ListView) owner.findViewById(R.id.listView);
        Screens.rows(ownerVideos, 4);
        assertEquals("Videos", owner.getSupportActionBar().getTitle().toString());
        assertEquals("Midnight Signal (Lyric Video)", Screens.title(ownerVideos, 0));
    }
}
