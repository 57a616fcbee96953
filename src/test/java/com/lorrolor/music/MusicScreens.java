package com.lorrolor.music;

import com.lorrolor.MainActivity;
import com.lorrolor.stubs.Device;
import com.lorrolor.stubs.Store;
import com.lorrolor.stubs.WebHost;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The music tests' start: MainActivity as Device.launch starts it, and its end when the user leaves the app. */
class MusicScreens {
    private static ActivityController<MainActivity> main;

    static MainActivity start() throws Exception {
        WebHost.start();
        Store.install(RuntimeEnvironment.getApplication());
        main = Robolectric.buildActivity(MainActivity.class).setup();
        Device.settle(null);
        return main.get();
    }

    /** Leaves the app: MainActivity is destroyed, as the next test's start finds it on a device. */
    static void leave() {
        if (main != null) main.pause().stop().destroy();
        main = null;
    }
}
