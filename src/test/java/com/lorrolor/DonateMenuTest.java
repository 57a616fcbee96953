package com.lorrolor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.TextView;

import com.lorrolor.donation.DonationActivity;
import com.lorrolor.stubs.Device;
import com.lorrolor.stubs.WebHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class DonateMenuTest {

    @Test
    public void theDonateMenuItemTakesACardWhosePaymentTheServerDeclines() throws Exception {
        MainActivity main = Device.launch(MainActivity.class, null);
        shadowOf(main).clickMenuItem(R.id.action_donate);
        DonationActivity donation = Device.launch(DonationActivity.class, ArticleReaderTest.started(main, DonationActivity.class));
        int[] fields = {R.id.amountEditText, R.id.descriptionEditText, R.id.nameEditText, R.id.emailEditText,
                R.id.cardNumberEditText, R.id.cardMonthEditText, R.id.cardYearEditText, R.id.cardCvcEditText};
        String[] values = {"10", "Tour", "Sam Lee", "sam@mail.example", "4000000000000002", "12", "2030", "123"};
        for (int i = 0; i < fields.length; i++) ((EditText) donation.findViewById(fields[i])).setText(values[i]);
        ShadowAlertDialog.reset();
        donation.findViewById(R.id.btnDonate).performClick();
        Device.settle(() -> ShadowAlertDialog.getLatestAlertDialog() != null);

        AlertDialog declined = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Payment Declined", shadowOf(declined).getTitle().toString());
        assertEquals("Invalid response from the server.  Please try again. (code: 1003)",
                ((TextView) declined.findViewById(android.R.id.message)).getText().toString());
        String payment = WebHost.requests().get(WebHost.requests().size() - 1);
        assertTrue(payment, payment.startsWith("POST www.server.example/s/process.asp ") && payment.contains("\"stripeToken\" : \"tok_keianna0001\",\"amount\" : 10,"));
    }
}
