package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrolor.stubs.Device;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.concurrent.Callable;

/** Test steps through the app's screens: start, tabs, lists, More rows. */
public class Screens {

    /**
     * The app's process-wide state as a new process has it (tests share one process): no tab
     * fragments kept by MainActivity, no More rows built, new feed accounts.
     */
    public static void newProcess() throws Exception {
        for (Field f : MainActivity.class.getDeclaredFields()) {
            if (Modifier.isStatic(f.getModifiers()) && Fragment.class.isAssignableFrom(f.getType())) set(f, null);
        }
        for (String name : new String[] {"moreTitles", "moreIcons", "moreIdentifiers"}) {
            set(MoreFragment.class.getDeclaredField(name), null);
        }
        for (Class<?> account : new Class<?>[] {com.lorrolor.photo.FeedAccount.class, com.lorrolor.video.FeedAccount.class}) {
            Constructor<?> create = account.getDeclaredConstructor();
            create.setAccessible(true);
            set(account.getDeclaredField("ourInstance"), create.newInstance());
        }
    }

    private static void set(Field field, Object value) throws Exception {
        field.setAccessible(true);
        field.set(null, value);
    }

    /** Starts the app and waits until the blogs feed has written the owner's settings. */
    public static MainActivity start() throws Exception {
        final MainActivity main = Device.launch(MainActivity.class, null);
        Device.settle(new Callable<Boolean>() {
            public Boolean call() {
                return !PreferenceManager.getDefaultSharedPreferences(main).getString("OWNER_PLAYLISTID", "").isEmpty();
            }
        });
        return main;
    }

    /** Selects the tab at index and returns its fragment of the given type. */
    public static <T extends Fragment> T tab(MainActivity main, int index, Class<T> type) {
        ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(index).select();
        return fragment(main, type);
    }

    public static <T extends Fragment> T fragment(AppCompatActivity activity, Class<T> type) {
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        for (Fragment f : fragments) {
            if (type.isInstance(f)) return type.cast(f);
        }
        return null;
    }

    /** Waits until the list holds the given number of rows. */
    public static void rows(final AbsListView list, final int rows) throws Exception {
        Device.settle(new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() == rows;
            }
        });
        assertEquals(rows, list.getAdapter().getCount());
    }

    public static String title(AbsListView list, int row) {
        return ((TextView) list.getAdapter().getView(row, null, list).findViewById(R.id.titleTextView)).getText().toString();
    }

    /** Taps the More row with the title (the More tab is the last tab) and returns what it starts. */
    public static Intent more(MainActivity main, String title) {
        return more(main, title, 0);
    }

    /** Taps the More row with the title that comes after as many others with that title. */
    public static Intent more(MainActivity main, String title, int after) {
        TabLayout tabs = (TabLayout) main.findViewById(R.id.tabs);
        MoreFragment more = tab(main, tabs.getTabCount() - 1, MoreFragment.class);
        ListView rows = (ListView) more.getView().findViewById(R.id.moreListView);
        int row = -1;
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            TextView text = (TextView) rows.getAdapter().getView(i, null, rows).findViewById(R.id.rowTextView);
            if (text.getText().toString().equals(title) && after-- == 0) row = i;
        }
        rows.performItemClick(null, row, row);
        return shadowOf(main).getNextStartedActivity();
    }
}
