package com.lorrolor.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.lorrolor.R;
import com.lorrolor.stubs.WebHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LoginTaskTest {

    private Activity activity;
    private Boolean valid;
    private String message;

    private final LoginTask.LoginTaskDelegate delegate = new LoginTask.LoginTaskDelegate() {
        public void loginTaskComplete(Boolean bValidLogin, String strMessage) {
            valid = bValidLogin;
            message = strMessage;
        }
    };

    @Before
    public void setUp() throws Exception {
        WebHost.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private void run(LoginTask task) throws Exception {
        task.execute(activity.getString(R.string.loginUrl));
        task.get();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int storedLogins() {
        SQLiteDatabase db = activity.openOrCreateDatabase(activity.getString(R.string.dbName), 0, null);
        Cursor rs = db.rawQuery("SELECT userId, username, token FROM Login WHERE username = ?", new String[] {"fan"});
        int count = rs.getCount();
        if (rs.moveToNext()) {
            assertEquals("2041", rs.getString(0));
            assertEquals("tok-fan-5f2c", rs.getString(2));
        }
        rs.close();
        db.close();
        return count;
    }

    @Test
    public void signsInStoresTheLoginSignsInAgainWithItAndLogoutDeletesIt() throws Exception {
        run(new LoginTask(activity, delegate, "fan", "0neLove!"));
        assertTrue(valid);
        assertEquals(1, storedLogins());

        run(new LoginTask(activity, delegate, true));
        assertTrue(valid);

        new LoginTask(activity, delegate, true).logout();
        assertEquals(0, storedLogins());
        run(new LoginTask(activity, delegate, true));
        assertFalse(valid);
        assertEquals("No Login Stored", message);
    }

    @Test
    public void aWrongPasswordIsRefused() throws Exception {
        run(new LoginTask(activity, delegate, "fan", "0neLove"));
        assertFalse(valid);
        assertEquals("Invalid Username/Password. Please try again", message);
    }
}
