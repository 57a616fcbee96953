/*
 * The device's part of the start (README, "Start"): starts the stand-in web host, installs the
 * store's stand-in, launches MainActivity under Robolectric as the device, lets it load, then
 * prints what the screen shows (title, tabs, the rows of the tab shown) and saves a picture of it
 * as target/screen.png. Run it with:
 *   mvn -q -B test -Dtest=Device -Dsurefire.failIfNoSpecifiedTests=false
 * Tests start the app the same way, through launch() and settle().
 */
package com.lorrolor.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.lorrolor.MainActivity;
import com.lorrolor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Device {

    /** Starts an activity as the device does, with the web host and the store ready, and lets it load. */
    public static <T extends Activity> T launch(Class<T> activity, Intent intent) throws Exception {
        WebHost.start();
        Store.install(RuntimeEnvironment.getApplication());
        T started = Robolectric.buildActivity(activity, intent).setup().get();
        settle(null);
        return started;
    }

    /** Runs the main thread's work, and the background work it waits for, until done (or 30 s). */
    public static void settle(Callable<Boolean> done) throws Exception {
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done == null ? i >= 10 : done.call()) return;
            Thread.sleep(100);
        }
    }

    /** The first list shown under a view, or null. */
    public static AbsListView list(View view) {
        if (view instanceof AbsListView && view.isShown()) return (AbsListView) view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AbsListView list = list(((ViewGroup) view).getChildAt(i));
                if (list != null) return list;
            }
        }
        return null;
    }

    @Test
    public void start() throws Exception {
        final AppCompatActivity activity = launch(MainActivity.class, null);
        settle(new Callable<Boolean>() {
            public Boolean call() {
                AbsListView rows = list(activity.findViewById(R.id.pager));
                return rows != null && rows.getChildCount() > 2;
            }
        });
        System.out.println("Title: " + activity.getSupportActionBar().getTitle());
        TabLayout tabs = (TabLayout) activity.findViewById(R.id.tabs);
        Field names = MainActivity.class.getDeclaredField("aTabNames");
        names.setAccessible(true);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            System.out.println("Tab " + (i + 1) + ": " + ((List<?>) names.get(activity)).get(i)
                    + (tabs.getSelectedTabPosition() == i ? " (shown)" : ""));
        }
        print(list(activity.findViewById(R.id.pager)), "");
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        FileOutputStream out = new FileOutputStream("target/screen.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Screen saved: target/screen.png");
    }

    /** Prints the texts that are shown, one line per row of a list. */
    private static void print(View view, String indent) {
        if (view == null || view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                print(group.getChildAt(i), view instanceof AbsListView ? indent + "Row " + (i + 1) + ": " : indent);
            }
        }
    }
}
