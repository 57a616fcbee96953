package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.preference.PreferenceManager;

import com.lorrolor.stubs.Device;
import com.lorrolor.stubs.WebHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class NewContentNoticeTest {

    private static final String LATEST = "GET www.appmaker.example/feeds/latestblogid.asp?x=1&id=1024&username=keianna";

    private final Context app = RuntimeEnvironment.getApplication();
    private final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    private final ShadowNotificationManager notices = shadowOf(manager);

    private void settleUntilNoticed() throws Exception {
        Device.settle(new Callable<Boolean>() {
            public Boolean call() {
                return notices.size() > 0;
            }
        });
    }

    private void assertNoticeOfPost1006() {
        Notification notice = notices.getNotification(1006);
        assertEquals("Live at the Lounge: the winter season is on", notice.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Every Saturday night this winter, live from the Lounge. Tap to read more.", notice.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(MainActivity.class.getName(), shadowOf(notice.contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(WebHost.requests().contains(LATEST));
        assertTrue(WebHost.requests().contains("GET www.appmaker.example/feeds/blogdetails.asp?x=1&id=1024&username=keianna&blogid=1006"));
    }

    @Test
    public void alarmAnnouncesANewerPostOnce() throws Exception {
        WebHost.start();
        final ServiceController<AlarmService> alarm = Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
        settleUntilNoticed();
        assertNoticeOfPost1006();

        // The next alarm finds nothing newer than the post announced.
        manager.cancelAll();
        final int asked = WebHost.requests().lastIndexOf(LATEST);
        final ServiceController<AlarmService> next = Robolectric.buildService(AlarmService.class).create().startCommand(0, 1);
        Device.settle(new Callable<Boolean>() {
            public Boolean call() {
                return shadowOf(next.get()).isStoppedBySelf();
            }
        });
        assertTrue(shadowOf(alarm.get()).isStoppedBySelf());
        assertTrue(WebHost.requests().lastIndexOf(LATEST) > asked);
        assertEquals(0, notices.size());
    }

    @Test
    public void pushServiceRemembersThePostItAnnounced() throws Exception {
        WebHost.start();
        ServiceController<PushService> push = Robolectric.buildService(PushService.class).create().startCommand(0, 1);
        settleUntilNoticed();
        push.destroy();
        assertNoticeOfPost1006();
        assertEquals("1006", PreferenceManager.getDefaultSharedPreferences(app).getString("LATEST_BLOGID", ""));
    }
}
