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
import android.support.design.widget.TabLayout;
import android.widget.TextView;

import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.music.MediaPlayerService;
import com.lorrolor.stubs.Device;
import com.lorrolor.stubs.WebHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class RadioTabTest {

    @After
    public void dropThePlayer() {
        MediaPlayerService.getInstance().reset();
        MediaPlayerService.getInstance().clearInstance();
    }

    @Test
    public void playsTheOwnersStreamWithItsTitleNotificationHeaderAndShareThenPauses() throws Exception {
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("http://stream.radiohost.example/live"), new ShadowMediaPlayer.MediaInfo(3600000, 0));
        final MainActivity activity = Device.launch(MainActivity.class, null);
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(3).select();
        Device.settle(null);
        final TextView title = (TextView) activity.findViewById(R.id.titleTextViewPlayerRadio);
        assertEquals("Keianna Radio", activity.getSupportActionBar().getTitle());

        activity.findViewById(R.id.playPauseButtonRadio).performClick();
        Device.settle(new Callable<Boolean>() {
            public Boolean call() {
                return title.getText().toString().equals("Keianna - Midnight Signal");
            }
        });
        assertEquals("Keianna - Midnight Signal", title.getText().toString());
        assertTrue(MediaPlayerService.getInstance().getMediaPlayer().isPlaying());
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification playing = shadowOf(notifications).getNotification(RadioFragment.NOTIFICATION_ID);
        assertEquals("Keianna Radio", shadowOf(playing).getContentTitle());
        assertTrue((playing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(WebHost.requests().contains("GET www.media-host.example/images/headers/1024-radio.jpg"));
        assertTrue(activity.getFileStreamPath("radio_photo.jpg").exists());

        shadowOf(activity).clickMenuItem(R.id.shareButtonMenu);
        Device.settle(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null;
            }
        });
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Keianna - Midnight Signal", email.getStringExtra(Intent.EXTRA_SUBJECT));

        activity.findViewById(R.id.playPauseButtonRadio).performClick();
        Device.settle(null);
        assertFalse(MediaPlayerService.getInstance().getMediaPlayer().isPlaying());
        assertNull(shadowOf(notifications).getNotification(RadioFragment.NOTIFICATION_ID));
    }
}
