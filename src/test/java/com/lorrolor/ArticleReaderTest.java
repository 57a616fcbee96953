package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.provider.MediaStore;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorrolor.stubs.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ArticleReaderTest {

    /** The next screen this activity started of the given class (others, like the live event's splash, are passed over). */
    static Intent started(Activity activity, Class<?> screen) {
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && next.getComponent().getClassName().equals(screen.getName())) return next;
        }
        return null;
    }

    /** Shares the post shown by email, as a user picks it, and returns the email's subject. */
    static String shareByEmail(Activity activity) throws Exception {
        ShadowAlertDialog.reset();
        shadowOf(activity).clickMenuItem(R.id.shareButtonMenu);
        Device.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        Intent email = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        return email.getStringExtra(Intent.EXTRA_SUBJECT);
    }

    @Test
    public void aRowOpensItsPostWhosePhotoOpensFullScreenAndSavesToTheGallery() throws Exception {
        final MainActivity main = Device.launch(MainActivity.class, null);
        final AbsListView list = Device.list(main.findViewById(R.id.pager));
        Device.settle(() -> BlogsTabTest.rows(list).toString().contains("Midnight Signal"));
        List<String> rows = BlogsTabTest.rows(list);
        int row = 0;
        while (!rows.get(row).contains("Midnight Signal")) row++;
        list.performItemClick(list.getAdapter().getView(row, null, list), row, row);

        Intent article = started(main, BlogActivity.class);
        final BlogActivity reader = Device.launch(BlogActivity.class, article);
        TabLayout tabs = (TabLayout) reader.findViewById(R.id.tabs);
        assertEquals(5, tabs.getTabCount());
        assertEquals("New single \"Midnight Signal\" out now", tabs.getTabAt(0).getText().toString());
        assertEquals("Welcome to the new Keianna app", tabs.getTabAt(4).getText().toString());
        ViewPager pager = (ViewPager) reader.findViewById(R.id.pager);
        View page = ((BlogFragment) pager.getAdapter().instantiateItem(pager, 0)).getView();
        assertEquals("Fri, December 11, 2026", ((TextView) page.findViewById(R.id.dateTextView)).getText().toString());
        String story = shadowOf((WebView) page.findViewById(R.id.webView)).getLastLoadDataWithBaseURL().data;
        assertTrue(story, story.contains("<img id=\"bvimg1\" class=\"divBlogPage_Image_ImgTag\" onload=\"handleStoryImage('divBlogPage_Image1', 'bvimg1');\""));

        assertEquals("New single \"Midnight Signal\" out now", shareByEmail(reader));

        tabs.getTabAt(3).select();
        assertEquals("Studio diary: week one", shareByEmail(reader));

        page.findViewById(R.id.logoImageView).performClick();
        final BlogPhotoActivity photo = Device.launch(BlogPhotoActivity.class, started(reader, BlogPhotoActivity.class));
        assertEquals("New single \"Midnight Signal\" out now", photo.getTitle().toString());
        final ImageView image = (ImageView) ((ViewGroup) ((ViewPager) photo.findViewById(R.id.pagerView)).getChildAt(0)).getChildAt(0);
        Device.settle(() -> image.getDrawable() != null);
        image.performLongClick();
        AlertDialog save = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Save Image to Photo Gallery?", shadowOf(save).getTitle().toString());
        save.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Device.settle(() -> !shadowOf(photo.getContentResolver()).getInsertStatements().isEmpty());
        ContentValues saved = shadowOf(photo.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals("1024-1005-s.jpg", saved.getAsString(MediaStore.Images.Media.DISPLAY_NAME));

        // Restored by the system, each page keeps its own post.
        ActivityController<BlogActivity> restored = Robolectric.buildActivity(BlogActivity.class, article).setup();
        ((TabLayout) restored.get().findViewById(R.id.tabs)).getTabAt(3).select();
        restored.recreate();
        pager = (ViewPager) restored.get().findViewById(R.id.pager);
        page = ((BlogFragment) pager.getAdapter().instantiateItem(pager, 3)).getView();
        assertEquals("Studio diary: week one", ((TextView) page.findViewById(R.id.titleTextView)).getText().toString());
    }
}
