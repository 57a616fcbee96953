package com.lorrolor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.stubs.Device;
import com.lorrolor.stubs.WebHost;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MusicListTest {

    static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    /** The texts of a list's rows, as its adapter gives them. */
    static String rows(AbsListView list) {
        StringBuilder all = new StringBuilder();
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            all.append(texts(list.getAdapter().getView(i, null, list)));
        }
        return all.toString();
    }

    /** Waits until the list has a row showing the text, and returns its rows' texts. */
    static String shows(final AbsListView list, final String text) throws Exception {
        Device.settle(new Callable<Boolean>() {
            public Boolean call() {
                return rows(list).contains(text);
            }
        });
        return rows(list);
    }

    /** Taps the row of the list that shows the text. */
    static void tap(AbsListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            View row = list.getAdapter().getView(i, null, list);
            if (texts(row).contains(text)) {
                list.performItemClick(row, i, i);
                return;
            }
        }
        throw new AssertionError(text + " not in " + rows(list));
    }

    @After
    public void leave() {
        MusicScreens.leave();
    }

    @Test
    public void theMusicTabListsTheOwnersSoundCloudTracksAndMoresSecondMusicRowItsFeed() throws Exception {
        final MainActivity activity = MusicScreens.start();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).select();
        AbsListView list = (AbsListView) activity.findViewById(R.id.musicListView);
        assertTrue(shows(list, "Morning Light"), shows(list, "Night Drive").contains("3:05"));
        assertEquals(View.VISIBLE, ((View) activity.findViewById(R.id.logoImageView).getParent()).getVisibility());

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(MusicPlayerActivityTest.MORNING_LIGHT), new ShadowMediaPlayer.MediaInfo(201000, 0));
        tap(list, "Morning Light");                                         // bMiniPlayer=Y: the mini player plays it
        assertEquals(FeedAccount.AccountType.AT_SOUNDCLOUD, FeedAccount.getInstance().getAcctTypePlayer());
        assertEquals(1, FeedAccount.getInstance().getSelectionIndexPlayer());

        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(4).select();
        Device.settle(null);
        tap((AbsListView) activity.findViewById(R.id.moreListView), activity.getString(R.string.SecondMusicTabName));
        Intent more = shadowOf(activity).getNextStartedActivity();
        Activity second = Device.launch(MusicListingActivity.class, more);
        AbsListView feed = (AbsListView) second.findViewById(R.id.musicListView);
        assertTrue(shows(feed, "Episode 1: Hello"), rows(feed).contains("Episode 2: On the Road"));
        assertTrue(WebHost.requests().toString(), WebHost.requests().contains("GET www.appmaker.example/music/keianna-feed.xml"));
    }

    @Test
    public void aSeeMoreListNotYetLoadedPagesOnScrollAndOpensAMixtapeOfItsNextPage() throws Exception {
        MusicScreens.start();
        Intent seeMore = new Intent(RuntimeEnvironment.getApplication(), MusicListingActivity.class)   // as the grid's slider sends it
                .putExtra("title", "Music 4").putExtra("bRemoveRegHeader", "Y")
                .putExtra("dictKey", "slider4").putExtra("dictSource", "keianna-tapes")
                .putExtra("rowAdapter", R.layout.music_listing_row_albums);
        Activity tapes = Device.launch(MusicListingActivity.class, seeMore);
        AbsListView list = (AbsListView) tapes.findViewById(R.id.musicListView);
        shows(list, "Blue Hour");
        list.scrollListBy(2000);
        assertTrue(shows(list, "Rain Tape"), rows(list).contains("City Lights"));

        tap(list, "Rain Tape");
        assertEquals(MixtapeActivity.class.getName(), shadowOf(tapes).getNextStartedActivity().getComponent().getClassName());
        assertEquals("7003", FeedAccount.getInstance().getAmTrackArrayDict("slider4").getJSONObject(2).getString("id"));
    }

    @Test
    @Config(qualifiers = "mcc823")
    public void theSecondMusicTabListsTheOwnersMixcloudShows() throws Exception {
        MainActivity activity = MusicScreens.start();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).select();
        AbsListView list = (AbsListView) activity.findViewById(R.id.musicListView);
        assertTrue(shows(list, "Saturday Session"), rows(list).contains("Friday Session"));

        tap(list, "Friday Session");
        assertEquals(FeedAccount.AccountType.AT_MIXCLOUD, FeedAccount.getInstance().getAcctTypePlayer());
        assertEquals("friday-session", FeedAccount.getInstance().getMcTrackArray().getJSONObject(0).getString("id"));
    }
}
