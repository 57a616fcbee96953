package com.lorrolor.donation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrolor.R;
import com.lorrolor.stubs.WebHost;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DonationActivityTest {

    private DonationActivity activity;

    @Before
    public void setUp() throws Exception {
        WebHost.start();
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = Robolectric.buildActivity(DonationActivity.class).setup().get();
        type(R.id.amountEditText, "25");
        type(R.id.descriptionEditText, "For the tour");
        type(R.id.nameEditText, "Sam \"Fan\" Lee");
        type(R.id.emailEditText, "sam@mail.example");
        type(R.id.cardNumberEditText, "4000000000000002");
        type(R.id.cardMonthEditText, "12");
        type(R.id.cardYearEditText, "2030");
        type(R.id.cardCvcEditText, "123");
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private AlertDialog donate() {
        activity.findViewById(R.id.btnDonate).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    private String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void theCardsTokenReachesThePaymentServerWhichDeclines() throws Exception {
        AlertDialog dialog = donate();

        assertEquals("Payment Declined", shadowOf(dialog).getTitle().toString());
        assertEquals("Invalid response from the server.  Please try again. (code: 1003)", message(dialog));
        List<String> requests = WebHost.requests();
        String payment = requests.get(requests.size() - 1);
        assertTrue(payment, payment.startsWith("POST www.server.example/s/process.asp "));
        JSONObject body = new JSONObject(payment.substring(payment.indexOf('{')));
        assertEquals("tok_keianna0001", body.getString("stripeToken"));
        assertEquals("Sam \"Fan\" Lee", body.getString("name"));
        assertEquals(25, body.getInt("amount"));
    }

    @Test
    public void withNoNetworkTheTaskSaysSo() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);

        assertEquals("No Connection.  Please try again", message(donate()));
    }
}
