package com.lorrolor.music;

import static com.lorrolor.music.MusicListTest.rows;
import static com.lorrolor.music.MusicListTest.shows;
import static com.lorrolor.music.MusicListTest.tap;
import static com.lorrolor.music.MusicListTest.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MusicGridTest {

    static View withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    @After
    public void leave() {
        MusicScreens.leave();
    }

    @Test
    @Config(qualifiers = "mcc821")
    public void theGridTabListsItsAudioMackSourceWithTheSliderAndPagesOnScroll() throws Exception {
        MainActivity activity = MusicScreens.start();
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(2).select();
        AbsListView grid = (AbsListView) activity.findViewById(R.id.gridView);
        assertTrue(shows(grid, "Night Drive"), rows(grid).contains("City Lights"));
        grid.scrollListBy(2000);                                            // to the end: the next page
        AbsListView.OnScrollListener scrolls = ReflectionHelpers.getField(grid, "mOnScrollListener");
        scrolls.onScroll(grid, 0, 0, 0);                                    // still at the end while it loads
        assertTrue(shows(grid, "Late Train"), WebHost.requests().contains("GET api.audiomack.com/v1/artist/keianna/uploads/page/2"));
        assertFalse(WebHost.requests().contains("GET api.audiomack.com/v1/artist/keianna/uploads/page/3"));

        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(SavedMusicTest.NIGHT_DRIVE), new ShadowMediaPlayer.MediaInfo(185000, 0));
        tap(grid, "Night Drive");
        assertEquals(FeedAccount.AccountType.AT_AUDIOMACK3, FeedAccount.getInstance().getAcctTypePlayer());
        assertEquals(1, FeedAccount.getInstance().getSelectionIndexPlayer());
        MusicPlayerActivityTest.playing(SavedMusicTest.NIGHT_DRIVE);       // in the mini player

        ((View) withText(grid, "SEE MORE").getParent()).performClick();
        Intent more = shadowOf(activity).getNextStartedActivity();
        Activity tapes = Device.launch(MusicListingActivity.class, more);
        assertEquals("slider3", more.getStringExtra("dictKey"));
        assertTrue(shows((AbsListView) tapes.findViewById(R.id.musicListView), "Blue Hour").contains("City Lights"));
    }
}
