package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrolor.music.FeedAccount;
import com.lorrolor.music.MediaPlayerService;
import com.lorrolor.music.SongDownloaderService;
import com.lorrolor.stubs.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    @Config(qualifiers = "mcc851")
    public void buildsTheOwnersTabsStylesTheBarAndStartsItsServices() throws Exception {
        MainActivity activity = Device.launch(MainActivity.class, null);

        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        int[] icons = {R.drawable.tab_icon_about, R.drawable.tab_icon_twitter, R.drawable.tab_icon_web};
        assertEquals(icons.length, tabs.getTabCount());
        for (int i = 0; i < icons.length; i++) {
            ImageView icon = (ImageView) ((ViewGroup) tabs.getTabAt(i).getCustomView()).getChildAt(0);
            assertEquals(icons[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }

        Toolbar bar = (Toolbar) activity.findViewById(R.id.toolbarCommon);
        Spanned title = (Spanned) bar.getTitle();
        assertEquals("Keianna", title.toString());
        assertEquals(1, title.getSpans(0, title.length(), TypefaceSpan.class).length);
        assertEquals(0xff6a1b9a, ((ColorDrawable) bar.getBackground()).getColor());
        assertEquals(0xff6a1b9a, activity.getWindow().getStatusBarColor());

        assertNotNull(activity.findViewById(R.id.sliding_layout));
        assertTrue(activity.findViewById(1996).findViewById(R.id.pager) != null);

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
        assertTrue(prefs.getString("URL_GETBLOGS", ""), prefs.getString("URL_GETBLOGS", "").startsWith(
                "http://www.appmaker.example/feeds/blogs.asp?x=1&id=1024&username=keianna&device=2&pin="));
        assertEquals("http://www.appmaker.example/feeds/latestblogid.asp?id=1024&username=keianna",
                prefs.getString("URL_GETLATESTBLOGID", ""));

        Application app = RuntimeEnvironment.getApplication();
        assertEquals(SongDownloaderService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        String registrationId = null;
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.google.android.c2dm.intent.REGISTRATION".equals(sent.getAction())) registrationId = sent.getStringExtra("registration_id");
        }
        assertEquals(UUID.nameUUIDFromBytes("com.lorrolor.keianna:123456789012".getBytes()).toString(), registrationId);
    }

    @Test
    @Config(qualifiers = "mcc851")
    public void reopensTheMiniPlayerWhileAStationIsStillPlaying() throws Exception {
        com.lorrolor.radio.FeedAccount.getInstance().setTitleArray(new String[] {"Keianna Radio"});
        com.lorrolor.radio.FeedAccount.getInstance().setSelectionIndex(0);
        FeedAccount.getInstance().setAcctTypePlayer(FeedAccount.AccountType.AT_LISTENLIVE);
        MediaPlayerService.getInstance().setPlayerOpen(true);
        try {
            MainActivity activity = Device.launch(MainActivity.class, null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            assertEquals("Keianna Radio", ((TextView) activity.findViewById(R.id.miniPlayerSongName)).getText().toString());
        } finally {
            MediaPlayerService.getInstance().setPlayerOpen(false);
            FeedAccount.getInstance().setAcctTypePlayer(null);
        }
    }
}
