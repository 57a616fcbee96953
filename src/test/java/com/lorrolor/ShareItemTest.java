package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;

import com.lorrolor.stubs.WebHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class ShareItemTest {

    private Intent shareVia(int choice) throws Exception {
        WebHost.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        new ShareItem(activity).ShareDownloadImage("Night Drive", "https://www.youtube.com/watch?v=nD7rVq2LmXk",
                "http://i.ytimg.com/vi/nD7rVq2LmXk/hqdefault.jpg");
        for (int i = 0; i < 200 && ShadowAlertDialog.getLatestAlertDialog() == null; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(choice);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void emailAttachesTheDownloadedImageComposedOnTheTemplate() throws Exception {
        Intent chooser = shareVia(0);
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("message/rfc822", email.getType());
        assertEquals("Night Drive", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("https://www.youtube.com/watch?v=nD7rVq2LmXk", email.getStringExtra(Intent.EXTRA_TEXT));
        Uri image = email.getParcelableExtra(Intent.EXTRA_STREAM);
        Bitmap shared = BitmapFactory.decodeFile(image.getPath());
        assertEquals(600, shared.getWidth());
        assertEquals(600, shared.getHeight());
        assertTrue(WebHost.requests().contains("GET i.ytimg.com/vi/nD7rVq2LmXk/hqdefault.jpg"));
    }

    @Test
    public void twitterWithoutItsAppOpensTheSharePage() throws Exception {
        Intent browser = shareVia(2);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://twitter.com/share?count=horizontal&original_referer=http%3A%2F%2Fwww.sharesource.example%2Fkeianna%2F"
                + "&url=https%3A%2F%2Fwww.youtube.com%2Fwatch%3Fv%3DnD7rVq2LmXk&text=Night+Drive&via=keianna", browser.getDataString());
    }
}
