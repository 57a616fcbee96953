package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import com.lorrolor.donation.DonationActivity;
import com.lorrolor.music.SavedActivity;
import com.lorrolor.stubs.Device;
import com.lorrolor.stubs.WebHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc852")
public class OptionsMenuTest {

    private MainActivity activity;

    /** Picks an item of the menu the bar shows, as a tap on it does, and returns the screen it starts. */
    private Intent pick(int id) {
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbarCommon)).getMenu();
        assertTrue("item " + id + " shown", menu.findItem(id) != null && menu.findItem(id).isVisible());
        menu.performIdentifierAction(id, 0);
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(activity).getNextStartedActivity();
    }

    private void tab(int index) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(index).select();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int blogsRequests() {
        int count = 0;
        for (String request : WebHost.requests()) if (request.contains("/feeds/blogs.asp")) count++;
        return count;
    }

    @Test
    public void eachItemOfEachTabDoesItsAction() throws Exception {
        activity = Device.launch(MainActivity.class, null);
        Device.settle(new Callable<Boolean>() {
            public Boolean call() {
                return MainActivityTest.texts(activity.findViewById(R.id.pager)).contains("Live at the Lounge");
            }
        });
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbarCommon)).getMenu();
        assertFalse(menu.findItem(R.id.logoutButtonMenu).isVisible());
        assertEquals("Recommend App", menu.findItem(1237).getTitle());

        final int before = blogsRequests();
        pick(R.id.action_refresh);
        Device.settle(new Callable<Boolean>() {
            public Boolean call() {
                return blogsRequests() > before;
            }
        });
        assertTrue(blogsRequests() > before);
        assertEquals("http://www.appmaker.example/keianna/tickets", pick(R.id.action_home_menu).getDataString());
        assertEquals("https://play.google.com/store/apps/details?id=com.lorrolor.keianna", pick(1236).getDataString());
        Intent email = pick(1237).getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(email.getStringExtra(Intent.EXTRA_TEXT).contains("http://appmaker.example/keianna"));
        assertEquals(DonationActivity.class.getName(), pick(R.id.action_donate).getComponent().getClassName());
        assertFalse(activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.copy)));

        tab(1);
        pick(1235);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("https://www.twitter.com/keianna", shadowOf(activity).getNextStartedActivity().getDataString());
        assertEquals("http://www.appmaker.example/keianna/tickets", pick(1238).getDataString());

        tab(2);
        assertEquals(SavedActivity.class.getName(), pick(R.id.action_saved).getComponent().getClassName());
        assertEquals(SearchActivity.class.getName(), pick(R.id.action_search).getComponent().getClassName());

        tab(3);
        pick(R.id.shareButtonMenu);
        Device.settle(new Callable<Boolean>() {
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
            }
        });
        AlertDialog share = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(share).clickOnItem(0);
        Intent sent = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("Keianna Radio", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("http://www.appmaker.example/keianna", sent.getStringExtra(Intent.EXTRA_TEXT));
    }
}
