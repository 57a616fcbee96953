package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import com.lorrolor.stubs.Device;
import com.lorrolor.stubs.WebHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "mcc853")
public class LoginTabsTest {

    private static final String LOCKED = "tab_icon_home tab_icon_login tab_icon_microphone tab_icon_more";
    private static final String UNLOCKED = "tab_icon_home tab_icon_pictures tab_icon_music tab_icon_microphone tab_icon_more";

    /** The tabs' icons once the sign-in's result has reached the tabs and the first tab shows. */
    private static String tabs(final MainActivity activity) throws Exception {
        Device.settle(null);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Callable<Boolean> shown = new Callable<Boolean>() {
            public Boolean call() {
                return MainActivityTest.texts(activity.findViewById(R.id.pager)).contains("Live at the Lounge");
            }
        };
        Device.settle(shown);
        assertTrue(shown.call());
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < tabs.getTabCount(); i++) {
            ImageView icon = (ImageView) ((ViewGroup) tabs.getTabAt(i).getCustomView()).getChildAt(0);
            names.append(activity.getResources().getResourceEntryName(shadowOf(icon.getDrawable()).getCreatedFromResId())).append(" ");
        }
        return names.toString().trim();
    }

    private ActivityController<MainActivity> started;

    /** Starts MainActivity as the device does, after the one started before has closed. */
    private MainActivity start() throws Exception {
        if (started != null) started.pause().stop().destroy();
        started = Robolectric.buildActivity(MainActivity.class).setup();
        return started.get();
    }

    @Test
    public void theLoginTabSignsInUnlocksTheTabsAndTheStoredLoginKeepsThemUntilLogOut() throws Exception {
        WebHost.start();
        MainActivity activity = start();
        assertEquals(LOCKED, tabs(activity));

        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        ((EditText) activity.findViewById(R.id.usernameEditText)).setText("fan");
        ((EditText) activity.findViewById(R.id.passwordEditText)).setText("0neLove!");
        activity.findViewById(R.id.loginButton).performClick();
        assertEquals(UNLOCKED, tabs(activity));

        MainActivity again = start();
        assertEquals(UNLOCKED, tabs(again));

        MenuItem logOut = ((Toolbar) again.findViewById(R.id.toolbarCommon)).getMenu().findItem(R.id.logoutButtonMenu);
        assertTrue(logOut.isVisible());
        ((Toolbar) again.findViewById(R.id.toolbarCommon)).getMenu().performIdentifierAction(R.id.logoutButtonMenu, 0);
        assertEquals(LOCKED, tabs(again));
        assertEquals(LOCKED, tabs(start()));
    }
}
