package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.widget.ListView;

import com.lorrolor.stubs.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {

    /** Launches the app, lets the blogs feed set the owner's settings, and shows the More tab (tab5). */
    static ListView moreRows(final MainActivity activity) throws Exception {
        Device.settle(new Callable<Boolean>() {
            public Boolean call() {
                return !PreferenceManager.getDefaultSharedPreferences(activity).getString("OWNER_VIDEO_STREAM_LINK", "").equals("");
            }
        });
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(4).select();
        Device.settle(null);
        return (ListView) activity.findViewById(R.id.moreListView);
    }

    /** Clicks a row as the user does and returns the screen or link it opens. */
    static Intent click(MainActivity activity, ListView rows, int position) {
        rows.performItemClick(rows.getAdapter().getView(position, null, rows), position, position);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void everyRowDoesItsAction() throws Exception {
        MainActivity activity = Device.launch(MainActivity.class, null);
        ListView rows = moreRows(activity);
        StringBuilder actions = new StringBuilder();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            String title = MainActivityTest.texts(rows.getAdapter().getView(i, null, rows)).trim();
            Intent intent = click(activity, rows, i);
            if (Intent.ACTION_CHOOSER.equals(intent.getAction())) intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
            actions.append(title).append(": ").append(intent.getComponent() != null
                    ? intent.getComponent().getShortClassName() + (intent.getExtras() != null ? " " + intent.getExtras() : "")
                    : intent.getAction() + " " + intent.getDataString()
                        + (intent.getStringArrayExtra(Intent.EXTRA_EMAIL) != null ? " " + intent.getStringArrayExtra(Intent.EXTRA_EMAIL)[0] : "")).append("\n");
        }
        assertEquals("About: com.lorrolor.AboutActivity\n"
                + "@keianna: com.lorrolor.twitter.TwitterActivity\n"
                + "/keianna: android.intent.action.VIEW http://www.facebook.com/keianna\n"
                + "@keianna: android.intent.action.VIEW http://www.instagram.com/keianna\n"
                + "@keianna: android.intent.action.VIEW http://www.periscope.tv/keianna\n"
                + "Buy Music: android.intent.action.VIEW http://www.appmaker.example/keianna/store\n"
                + "Call 4045550123: android.intent.action.DIAL tel:4045550123\n"
                + "Tickets: android.intent.action.VIEW http://www.appmaker.example/keianna/tickets\n"
                + "Contact Keianna: android.intent.action.SEND null keianna@appmaker.example\n"
                + "Mixtapes: com.lorrolor.music.MusicListingActivity Bundle[{bSecondMusicTab=Y}]\n"
                + "Website: android.intent.action.VIEW http://www.appmaker.example/keianna\n"
                + "Tour Dates: android.intent.action.VIEW http://www.appmaker.example/keianna/tour\n"
                + "Links: com.lorrolor.LinksActivity\n"
                + "Text 4045550124: android.intent.action.SENDTO sms:4045550124\n"
                + "Videos: com.lorrolor.video.YoutubeListActivity\n"
                + "Videos: com.lorrolor.video.VideoChannelsListActivity\n"
                + "Keianna TV: android.intent.action.VIEW http://stream.radiohost.example/tv/keianna.m3u8\n"
                + "Merch: android.intent.action.VIEW http://www.appmaker.example/keianna/merch\n"
                + "Settings: com.lorrolor.SettingsPage\n", actions.toString());
    }
}
