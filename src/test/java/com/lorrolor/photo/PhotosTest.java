package com.lorrolor.photo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorrolor.MainActivity;
import com.lorrolor.R;
import com.lorrolor.Screens;
import com.lorrolor.stubs.Device;
import com.lorrolor.stubs.WebHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class PhotosTest {

    @Before
    public void newStart() throws Exception {
        Screens.newProcess();
    }

    @Test
    public void albumsFromThePhotosTabOpenTheGridAndTheViewer() throws Exception {
        final MainActivity main = Screens.start();
        PhotoGalleryFragment gallery = Screens.tab(main, 1, PhotoGalleryFragment.class);
        ListView albums = (ListView) gallery.getView().findViewById(R.id.listView);
        Screens.rows(albums, 3);
        assertEquals("Studio", Screens.title(albums, 0));
        assertEquals("On Tour", Screens.title(albums, 1));
        assertEquals("Instagram", Screens.title(albums, 2));
        Device.settle(new Callable<Boolean>() {
            public Boolean call() {
                return main.getFileStreamPath("photos_header.jpg").exists();
            }
        });
        assertNotNull(((ImageView) gallery.getView().findViewById(R.id.logoImageView)).getDrawable());

        albums.performItemClick(null, 1, 1);
        PhotoAlbumActivity album = Device.launch(PhotoAlbumActivity.class, shadowOf(main).getNextStartedActivity());
        assertEquals("On Tour", album.getTitle().toString());
        GridView grid = (GridView) album.findViewById(R.id.gridView);
        assertEquals(2, grid.getAdapter().getCount());
        grid.performItemClick(null, 1, 1);

        PhotoPageActivity page = Device.launch(PhotoPageActivity.class, shadowOf(album).getNextStartedActivity());
        assertEquals("2 of 2", page.getTitle().toString());
        View caption = page.findViewById(1 + 1234);
        assertEquals("The Lounge crowd", ((TextView) caption).getText().toString());
        final ImageView image = (ImageView) ((ViewGroup) caption.getParent()).getChildAt(0);
        Device.settle(new Callable<Boolean>() {
            public Boolean call() {
                return image.getDrawable() != null && image.isLongClickable();
            }
        });
        image.performLongClick();
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Save Image to Photo Gallery?", shadowOf(save).getTitle().toString());
        save.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("album_11_photo_1", shadowOf(page.getContentResolver()).getInsertStatements().get(0)
                .getContentValues().getAsString(MediaStore.MediaColumns.DISPLAY_NAME));

        shadowOf(page).clickMenuItem(R.id.shareButtonMenu);
        Device.settle(new Callable<Boolean>() {
            public Boolean call() {
                return "Share via".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
            }
        });
        assertEquals("Share via", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    /* The next opening shows the kept albums, the Instagram album among them, and only asks whether there are newer ones. */
    @Test
    @Config(qualifiers = "mcc811")
    public void fromMoreTheKeptAlbumsShowAndOnlyTheUpdateCheckIsAsked() throws Exception {
        MainActivity main = Screens.start();
        Intent photos = Screens.more(main, "Photos");
        assertEquals(PhotoGalleryActivity.class.getName(), photos.getComponent().getClassName());
        PhotoGalleryActivity first = Device.launch(PhotoGalleryActivity.class, photos);
        Screens.rows((ListView) first.findViewById(R.id.listView), 3);

        List<String> requests = WebHost.requests();
        int before = requests.size();
        PhotoGalleryActivity next = Device.launch(PhotoGalleryActivity.class, photos);
        ListView albums = (ListView) next.findViewById(R.id.listView);
        Screens.rows(albums, 3);
        assertEquals("Instagram", Screens.title(albums, 2));
        String asked = requests.subList(before, requests.size()).toString();
        assertTrue(asked, asked.contains("GET www.photohost.example/common/getlatestalbumupdate.asp?aid=1024&datetime="));
        assertFalse(asked, asked.contains("get-artistpics.asp"));
    }
}
