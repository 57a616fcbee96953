package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.lorrolor.liveevent.LiveEventActivity;
import com.lorrolor.music.MusicPlayerActivity;
import com.lorrolor.stubs.Device;
import com.surveymonkey.surveymonkeyandroidsdk.SMFeedbackActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SurveyTest {

    @Test
    public void theSurveyRowsOutcomeIsThankedAndTheLiveEventsResultIsNoSurvey() throws Exception {
        final MainActivity main = Device.launch(MainActivity.class, null);
        final AbsListView list = Device.list(main.findViewById(R.id.pager));
        Device.settle(() -> BlogsTabTest.rows(list).toString().contains("Listen Now"));
        Intent splash = ArticleReaderTest.started(main, LiveEventActivity.class);
        List<String> rows = BlogsTabTest.rows(list);
        assertEquals("Tell us what you think of the app\n", rows.get(1));
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);

        Intent start = ArticleReaderTest.started(main, SMFeedbackActivity.class);
        assertEquals("KNA24SRV", start.getStringExtra("surveyHash"));
        Activity survey = Robolectric.buildActivity(SMFeedbackActivity.class, start).setup().get();
        ViewGroup form = (ViewGroup) ((ViewGroup) survey.findViewById(android.R.id.content)).getChildAt(0);
        form.getChildAt(1).performClick();
        shadowOf(main).receiveResult(start, shadowOf(survey).getResultCode(), shadowOf(survey).getResultIntent());
        AlertDialog thanks = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Survey Complete", shadowOf(thanks).getTitle().toString());
        assertEquals(main.getString(R.string.survey_thanks), ((TextView) thanks.findViewById(android.R.id.message)).getText().toString());

        // The splash's result after a purchase goes to the blogs tab, which plays the event; it is no survey
        ShadowAlertDialog.reset();
        shadowOf(main).receiveResult(splash, Activity.RESULT_OK, new Intent().putExtra("function", "launchEvent"));
        Device.settle(null);
        assertNotNull(ArticleReaderTest.started(main, MusicPlayerActivity.class));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
