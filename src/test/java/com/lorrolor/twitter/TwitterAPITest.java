package com.lorrolor.twitter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.lorrolor.stubs.WebHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import twitter4j.Status;

@RunWith(RobolectricTestRunner.class)
public class TwitterAPITest {

    private List<Status> timeline;
    private boolean failed;

    @Test
    public void theOwnersTimelineComesFromTheTwitterApi() throws Exception {
        WebHost.start();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        com.lorrolor.photo.FeedAccount.getInstance().setBaseContext(activity);
        TwitterAPI.twitterUser = "keianna";
        TwitterAPI.downloadUserTweets(new TwitterAPI.TwitterAPIListener() {
            public void twitterTimelineDownloadFinished(List<Status> statuses) { timeline = statuses; }
            public void twitterTimelineDownloadFailed() { failed = true; }
        });
        for (int i = 0; i < 200 && timeline == null && !failed; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(3, timeline.size());
        assertEquals("keianna", timeline.get(0).getUser().getScreenName());
        assertEquals("Thank you @studiolights for a great session tonight", timeline.get(1).getText());
        timeline.add(timeline.get(0));
    }
}
