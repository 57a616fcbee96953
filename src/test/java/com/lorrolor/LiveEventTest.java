package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.widget.AbsListView;
import android.widget.TextView;

import com.lorrolor.liveevent.LiveEventActivity;
import com.lorrolor.music.MusicPlayerActivity;
import com.lorrolor.stubs.Device;
import com.lorrolor.stubs.Store;
import com.lorrolor.stubs.WebHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class LiveEventTest {

    @Test
    public void theLiveEventIsOfferedItsBuyEndsUnpaidAndOnlyWhenOwnedItPlays() throws Exception {
        final MainActivity main = Device.launch(MainActivity.class, null);
        final AbsListView list = Device.list(main.findViewById(R.id.pager));
        Device.settle(() -> BlogsTabTest.rows(list).toString().contains("Listen Now"));
        assertEquals("Keianna Live \nListen Now\n", BlogsTabTest.rows(list).get(0));

        // The event is on now and not owned, so its splash opens by itself
        LiveEventActivity splash = Device.launch(LiveEventActivity.class, ArticleReaderTest.started(main, LiveEventActivity.class));
        assertEquals("$4.99", ((TextView) splash.findViewById(R.id.priceTextView)).getText().toString());
        splash.findViewById(R.id.btnBuy).performClick();
        ShadowActivity shadowSplash = shadowOf(splash);
        Activity store = Robolectric.buildActivity(Store.BuyScreen.class, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup().get();
        shadowSplash.callOnActivityResult(shadowSplash.getLastIntentSenderRequest().requestCode,
                shadowOf(store).getResultCode(), shadowOf(store).getResultIntent());
        assertEquals("Your purchase was unsuccessful.\n\nPlease try again.",
                ((TextView) ShadowAlertDialog.getLatestAlertDialog().findViewById(android.R.id.message)).getText().toString());

        // Nothing unlocked: the row opens the splash again
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        assertEquals(LiveEventActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        // Owned (set by this test only): the app offers to listen and opens the player on the event's stream
        Store.install(RuntimeEnvironment.getApplication(), new Store(RuntimeEnvironment.getApplication()) {{ owned.add("keianna_live"); }});
        ShadowAlertDialog.reset();
        final MainActivity owner = Robolectric.buildActivity(MainActivity.class).setup().get();
        Device.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog listen = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Would you like to listen to the event?", ((TextView) listen.findViewById(android.R.id.message)).getText().toString());
        listen.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.settle(null);
        Intent player = ArticleReaderTest.started(owner, MusicPlayerActivity.class);
        assertEquals("listenlive", player.getStringExtra("accttype"));
        assertEquals("http://stream.radiohost.example/event", com.lorrolor.radio.FeedAccount.getInstance().getStreamArray()[0]);
        assertTrue(WebHost.requests().contains("GET www.appmaker.example/feeds/liveevents.asp?id=1024&username=keianna"));
    }
}
