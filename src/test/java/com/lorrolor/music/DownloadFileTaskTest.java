package com.lorrolor.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.os.Looper;

import com.lorrolor.R;
import com.lorrolor.stubs.WebHost;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DownloadFileTaskTest {

    @Test
    public void savesThePlayingTrackUnderItsIdAndRecordsIt() throws Exception {
        WebHost.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FeedAccount account = FeedAccount.getInstance();
        account.setAmTrackArray(new JSONArray().put(new JSONObject().put("id", "7201").put("title", "Night Drive")));
        account.setAcctType(FeedAccount.AccountType.AT_AUDIOMACK);
        account.setSelectionIndex(0);
        final List<String> progress = new ArrayList<String>();

        DownloadFileTask task = new DownloadFileTask(activity, new DownloadFileTask.DownloadFileTaskDelegate() {
            public void toggleDownloadProgress(boolean visible, int drawableId) { progress.add(visible + " " + drawableId); }
        });
        task.execute("https://audiomack.com/streaming/7201.mp3");
        task.get();
        shadowOf(Looper.getMainLooper()).idle();

        File mp3 = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), activity.getPackageName() + "/7201.mp3");
        assertTrue(new String(Files.readAllBytes(mp3.toPath()), "ISO-8859-1").endsWith("song 7201"));
        assertEquals("[true 0, false " + R.drawable.trash_default + "]", progress.toString());
        SQLiteDatabase db = activity.openOrCreateDatabase(activity.getString(R.string.dbName), 0, null);
        Cursor rs = db.rawQuery("SELECT downloadId FROM Downloads", null);
        assertTrue(rs.moveToNext());
        assertEquals("7201", rs.getString(0));
        rs.close();
        db.close();
    }
}
