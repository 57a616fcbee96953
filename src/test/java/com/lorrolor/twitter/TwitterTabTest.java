package com.lorrolor.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.stubs.Device;
import com.lorrolor.stubs.WebHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class TwitterTabTest {

    private static final String PAGE = "GET api.twitter.com/1.1/statuses/user_timeline.json?screen_name=keianna"
            + "&include_my_retweet=true&page=%d&include_entities=true&include_ext_alt_text=true&tweet_mode=extended";

    /** A fresh start of the app: no timeline or tab fragment of the last run in memory. */
    @Before
    public void freshStart() {
        ReflectionHelpers.setStaticField(MainActivity.class, "twitterFragment", null);
        ReflectionHelpers.setStaticField(TwitterFragment.class, "twitterStatuses", null);
    }

    /** The timeline shown by the activity once both pages (five tweets, with gap rows) are in. */
    private static ListView timeline(final Activity activity) throws Exception {
        final ListView list = (ListView) activity.findViewById(R.id.twitterListView);
        Device.settle(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == 9 && list.getChildCount() > 0;
            }
        });
        assertEquals(9, list.getAdapter().getCount());
        assertTrue(WebHost.requests().contains(String.format(PAGE, 2)));
        TextView newest = (TextView) list.getChildAt(0).findViewById(R.id.tweetTextView);
        assertEquals("New single out Friday! #NightDrive https://www.musicsite.example/keianna/night-drive ", newest.getText().toString());
        return list;
    }

    private static AlertDialog dialog() throws Exception {
        Device.settle(null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    @Config(qualifiers = "mcc844")
    public void theTabShowsTheTimelineWithItsLinksAndTweetOptionsAndTheMenuOpensTheProfile() throws Exception {
        MainActivity activity = Device.launch(MainActivity.class, null);
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(3).select();
        ListView list = timeline(activity);
        assertEquals("@keianna", activity.getSupportActionBar().getTitle());

        TextView newest = (TextView) list.getChildAt(0).findViewById(R.id.tweetTextView);
        Spanned text = (Spanned) newest.getText();
        int tag = text.toString().indexOf("#NightDrive");
        text.getSpans(tag, tag + 1, ClickableSpan.class)[0].onClick(newest);
        assertEquals("Leave the app to see #NightDrive on Twitter?", shadowOf(dialog()).getMessage().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle(null);
        assertEquals("https://www.twitter.com/hashtag/NightDrive", shadowOf(activity).getNextStartedActivity().getDataString());

        list.getChildAt(0).findViewById(R.id.optionsButton).performClick();
        shadowOf(dialog()).clickOnItem(2);
        assertEquals("https://www.twitter.com/keianna/status/1100000000000000005", shadowOf(activity).getNextStartedActivity().getDataString());

        Menu overflow = shadowOf(activity).getOptionsMenu();
        MenuItem twitter = overflow.getItem(overflow.size() - 1).getSubMenu().getItem(0);
        assertEquals("Twitter", twitter.getTitle());
        activity.onOptionsItemSelected(twitter);
        assertEquals("Would you like to open @keianna's Twitter page?", shadowOf(dialog()).getMessage().toString());
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.settle(null);
        Intent profile = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, profile.getAction());
        assertEquals("https://www.twitter.com/keianna", profile.getDataString());
    }

    @Test
    public void theMoreRowOpensTwitterActivityWithTheTimeline() throws Exception {
        MainActivity activity = Device.launch(MainActivity.class, null);
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(4).select();
        Device.settle(null);
        ListView more = (ListView) activity.findViewById(R.id.moreListView);
        int row = 0;
        while (!texts(more.getChildAt(row)).contains("@keianna")) row++;
        more.performItemClick(more.getChildAt(row), row, row);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(TwitterActivity.class.getName(), intent.getComponent().getClassName());

        TwitterActivity twitter = Device.launch(TwitterActivity.class, intent);
        timeline(twitter);
        assertEquals("@keianna", twitter.getSupportActionBar().getTitle());
    }

    @Test
    @Config(qualifiers = "mcc844")
    public void withNoOwnerTwitterTheTabShowsTheAppsTwitterAccount() throws Exception {
        MainActivity activity = Device.launch(MainActivity.class, null);
        PreferenceManager.getDefaultSharedPreferences(activity).edit().remove("OWNER_TWITTER").commit();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(3).select();
        timeline(activity);
        assertEquals("@keianna", activity.getSupportActionBar().getTitle());
    }

    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
