package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.TabLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.lorrolor.stubs.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsWithItsTabsAndTheFirstFilledFromTheWebHost() throws Exception {
        final MainActivity activity = Device.launch(MainActivity.class, null);
        Device.settle(new Callable<Boolean>() {
            public Boolean call() {
                return texts(Device.list(activity.findViewById(R.id.pager))).contains("Live at the Lounge");
            }
        });
        assertEquals(5, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());
        AbsListView rows = Device.list(activity.findViewById(R.id.pager));
        assertTrue(texts(rows), texts(rows).contains("Live at the Lounge: the winter season is on"));
    }

    static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder all = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }
}
